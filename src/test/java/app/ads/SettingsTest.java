/*
 * Checks how the settings held by FileController reach and leave disk. A config file in the
 * settings folder is imported by the audio engine's setup, whether plain or Base64-encoded, and
 * deleted in every case. Values saved through the setters are read back by a fresh FileController
 * after loadSettings. Each test creates a new MainActivity and changes its settings directly.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import app.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity app;

    @Before
    public void create() {
        app = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    private File writeConfig(String text) throws Exception {
        // Writes to the path FileController reads. The folder is created first because the write
        // fails without it.
        File config = new File(FileController.settingsDir, FileController.configFileName);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return config;
    }

    @Test
    public void engineSetupImportsConfigIniPlainOrEncodedAndDeletesIt() throws Exception {
        // Fields are separated by "**". The asserts pin the second field as pitch and the third as
        // sweep speed: 7 and 2 here, 8 and 1 in the encoded text below.
        File config = writeConfig("3**7**2**0**1**4");
        app.getAudio().setup();
        assertEquals(7, app.getSettings().getPitch());
        assertEquals(2, app.getSettings().getSweepSpeed());
        assertTrue(app.getSettings().getModeFlag());
        assertFalse(config.exists());

        // The same layout, Base64-encoded, must be imported too, so setup decodes the text before
        // splitting it.
        writeConfig(Base64.getEncoder().encodeToString("4**8**1**0**0**5".getBytes(StandardCharsets.UTF_8)));
        app.getAudio().setup();
        assertEquals(8, app.getSettings().getPitch());
        assertEquals(1, app.getSettings().getSweepSpeed());
        assertFalse(app.getSettings().getModeFlag());
        assertFalse(config.exists());
    }

    @Test
    public void configThatIsNotBase64KeepsTheStoredSettingsAndIsDeleted() throws Exception {
        app.getSettings().setPitch(3);
        // Text that is neither Base64 nor usable leaves the stored pitch of 3 alone. The file is
        // still removed, so it cannot be read again on a later setup.
        File config = writeConfig("not base64!");
        app.getAudio().setup();
        assertEquals(3, app.getSettings().getPitch());
        assertFalse(config.exists());
    }

    @Test
    public void settingSavedBySetterIsReadBackByANewFileController() {
        app.getSettings().setPitch(5);
        app.getSettings().setSweepSpeed(1);
        app.getSettings().setModeFlag(true);
        app.getSettings().setRecordingEnabled(true);
        app.getSettings().setEnabled(true);
        // a restarted app holds only the defaults until it loads
        ReflectionHelpers.setStaticField(FileController.class, "recordingEnabled", false);
        // With both statics back at their defaults, the asserts below can only pass if
        // loadSettings reads the saved values from disk.
        ReflectionHelpers.setStaticField(FileController.class, "flashEnabled", false);

        FileController settings = new FileController(app);
        settings.loadSettings();
        assertEquals(5, settings.getPitch());
        assertEquals(1, settings.getSweepSpeed());
        assertTrue(settings.getModeFlag());
        assertTrue(settings.getRecordingEnabled());
        // flashEnabled has no getter here, so it is read by reflection. The test expects
        // setEnabled above to have saved it.
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(FileController.class, "flashEnabled"));
    }
}
