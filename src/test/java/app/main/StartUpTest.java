/*
 * Launches MainActivity through Host and checks where the start-up chain ends. Against the served
 * data, it draws the loading screen into the canvas's frame buffer. It then runs every permission
 * step, the engine, the sound bank list, the subscription check and the adverts before opening the
 * soundbank download screen. Against the maintenance folder, it stops on the maintenance screen
 * with sound and the subscription check never run. Each test must set controller, which close
 * tears down afterwards.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import app.Host;
import app.core.Assets;
import app.screens.LoadingScreen;
import app.screens.MaintenanceScreen;
import app.screens.SoundbankDownloadScreen;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        // Runs after every test, so a test that never assigns controller fails here.
        controller.pause().stop().destroy();
    }

    @Test
    public void loadingScreenIsDrawnOnTheFrameBuffer() throws Exception {
        controller = Host.launch(Host.SERVER_DATA);
        MainActivity app = controller.get();
        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof LoadingScreen, 5000));
        // Lets the app draw for 300 ms so that a frame is in the buffer before any pixel is read.
        Host.run(app, 300);

        synchronized (app.getCanvas()) {
            // the logo placeholder at the top centre, the yellow mesh in the spinner
            int logo = app.getCanvas().getFrameBuffer().getPixel(350, 45);
            int mesh = app.getCanvas().getFrameBuffer().getPixel(540, 560);
            // Each colour channel may differ by up to 8, so small shifts from scaling or blending
            // still pass.
            assertEquals(120, Color.red(logo), 8);
            assertEquals(140, Color.blue(logo), 8);
            assertEquals(230, Color.red(mesh), 8);
            assertEquals(200, Color.green(mesh), 8);
        }
    }

    @Test
    public void startUpChainRunsEachStepToTheNextScreen() throws Exception {
        controller = Host.launch(Host.SERVER_DATA);
        MainActivity app = controller.get();

        // Host.started waits for the chain to reach its next screen. Every step checked below has
        // run by the time the download screen opens.
        assertTrue(Host.started(app) instanceof SoundbankDownloadScreen);
        Permissions permissions = app.getPermissions();
        assertTrue(permissions.step1Done && permissions.step2Done && permissions.step3Done && permissions.step4Done
                && permissions.step5Done && permissions.step6Done && permissions.step7Done);
        assertTrue(app.isEngineReady());
        assertTrue(app.getSettings().getSoundEnabled());
        // At start the list holds only the two bundled banks.
        assertEquals(Arrays.asList("dds/GhostBox1.mp3", "dds/GhostBox2.mp3"), Assets.soundBankFiles);
        assertTrue(app.isSubscriptionChecked());
        // With nothing owned, the subscription check leaves the mode flag off. The adverts are
        // initialised, the banner is up and nothing is left busy.
        assertFalse(app.getSettings().getModeFlag());
        assertTrue(app.getAdController().initialised);
        assertTrue(app.getAdController().isBannerShown());
        assertFalse(app.advertsBusy);
    }

    @Test
    public void appUnderMaintenanceEndsTheChainOnTheMaintenanceScreen() throws Exception {
        // Launches against this data folder instead of the served data.
        controller = Host.launch(new File("stubs/maintenance"));
        MainActivity app = controller.get();

        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof MaintenanceScreen, 30000));
        // An extra second of running confirms the chain stays on the maintenance screen and never
        // turns sound on or checks the subscription.
        Host.run(app, 1000);
        assertFalse(app.getSettings().getSoundEnabled());
        assertFalse(app.isSubscriptionChecked());
        assertTrue(app.getScreen() instanceof MaintenanceScreen);
    }
}
