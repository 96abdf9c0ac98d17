/*
 * Covers soundbank downloads from the served data. The tests check when the support screen offers
 * a newer bank, getting a bank by rewarded video or by paying, and a failed download. They also
 * check the download screen with no video loaded and zip extraction that refuses entries outside
 * the bank folder. The sweep menu and the title screen's update check, followed by the advert
 * prompt, are covered too. The served folder is swapped by starting the server on another folder.
 * The settings' pitch value rises by one with each bank fetched, and the tests read it that way.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.Host;
import app.PlayStore;
import app.RunningApp;
import app.ads.FileController;
import app.core.Assets;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SoundbankTest extends RunningApp {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Whether the support screen's status bar offers a download, by tapping where its button is.
     */
    private boolean offersDownload() throws InterruptedException {
        // Shows a new support screen on each call and gives it 1.5 seconds to load its status
        // before tapping. It gives true only if the tap opens the download screen within a second.
        show(new SupportScreen(app));
        Host.run(app, 1500);
        Host.tap(app, 540, 1030);
        return Host.waitFor(app, () -> app.getScreen() instanceof SoundbankDownloadScreen, 1000);
    }

    @Test
    public void supportStatusOffersOnlyANewerSoundbankFromAReachableServer() throws Exception {
        // Pitch 0 gets an offer and pitch 2 does not, so the offer depends on the stored pitch.
        assertTrue(offersDownload());
        app.getSettings().setPitch(2);
        assertFalse(offersDownload());

        app.getSettings().setPitch(0);
        // A served folder that holds only a tutorial file has no bank to offer.
        File noSoundbanks = folder.newFolder("no-soundbanks");
        Files.write(new File(noSoundbanks, "tutorial.txt").toPath(), "link".getBytes());
        StandInServer.start(noSoundbanks);
        assertFalse(offersDownload());

        StandInServer.start(Host.SERVER_DATA);
        // With the full data back but Wi-Fi off, there is no offer either.
        Host.setWifi(false);
        assertFalse(offersDownload());
    }

    @Test
    public void rewardVideoThenPayingDownloadFetchTheNextSoundbanks() throws Exception {
        // The test expects the app to open on the download screen.
        assertScreen(SoundbankDownloadScreen.class);
        Host.tap(app, 540, 315);
        // The video route ends on the support screen with pitch at 1. The next bank must be
        // extracted into the bank folder and listed, with a completion toast and the reward flag
        // cleared again.
        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof SupportScreen && app.getSettings().getPitch() == 1, 10000));
        assertTrue(new File(FileController.soundBankDir, "GhostBox3.mp3").isFile());
        assertTrue(Assets.soundBankFiles.contains("GhostBox3.mp3"));
        assertTrue(ShadowToast.showedToast("Soundbank download complete"));
        assertFalse(app.getAdController().rewardEarned);

        PlayStore.install(app).purchasesGoThrough = true;
        app.subscribeMonthly();
        assertTrue(Host.waitFor(app, () -> app.getSettings().getModeFlag(), 10000));
        // Paying is shown by the mode flag. Marking the adverts uninitialised means no video can
        // run, so this second download has to go through the paid route.
        app.getAdController().initialised = false;
        show(new SoundbankDownloadScreen(app));
        Host.tap(app, 540, 390);
        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof SupportScreen && app.getSettings().getPitch() == 2, 10000));
        assertTrue(new File(FileController.soundBankDir, "GhostBox4.mp3").isFile());
        // After the second bank, nothing newer is offered.
        assertFalse(offersDownload());
    }

    @Test
    public void failedDownloadKeepsTheSoundbankAndSaysSo() throws Exception {
        // Serving an empty folder makes the download fail. Pitch stays 0 and a failure toast
        // shows, yet the screen still returns to support.
        StandInServer.start(folder.newFolder("no-soundbanks"));
        Host.tap(app, 540, 315);
        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof SupportScreen, 10000));
        assertEquals(0, app.getSettings().getPitch());
        assertTrue(ShadowToast.showedToast("Soundbank download failed"));
    }

    @Test
    public void withoutALoadedVideoOnlyMaybeLaterAndBackLeave() throws Exception {
        // Uninitialised adverts mean no video is loaded. The video tap must then neither earn a
        // reward nor leave the screen.
        app.getAdController().initialised = false;
        SoundbankDownloadScreen download = show(new SoundbankDownloadScreen(app));
        Host.tap(app, 540, 315);
        assertFalse(app.getAdController().rewardEarned);
        assertTrue(app.getScreen() == download);
        // Only the maybe-later tap and back leave this screen, and both go to support.
        Host.tap(app, 540, 430);
        assertScreen(SupportScreen.class);

        show(new SoundbankDownloadScreen(app));
        app.onBackPressed();
        assertScreen(SupportScreen.class);
    }

    @Test
    public void zipEntryLeavingTheSoundbankFolderIsRefused() throws Exception {
        File data = folder.newFolder("evil");
        new File(data, "soundbanks").mkdir();
        // Builds a bank zip whose only entry points one folder above the extraction target.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(data, "soundbanks/soundbank1.zip")))) {
            zip.putNextEntry(new ZipEntry("../escaped.mp3"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        StandInServer.start(data);
        try {
            // Called directly on a new screen so that the SecurityException reaches the test.
            // Reaching fail means the entry was extracted.
            new SoundbankDownloadScreen(app).downloadSoundbank("https://downloads.example/downloadsoundbank.php?soundbankid=1", "TempSoundBank.zip");
            fail("the entry was extracted");
        } catch (SecurityException expected) {
            // The escaped file must not exist next to the bank folder, which is where the entry
            // pointed.
            assertFalse(new File(new File(FileController.soundBankDir).getParentFile(), "escaped.mp3").exists());
        }
    }

    @Test
    public void sweepMenuSelectsEitherSweepOrTogglesItForPayers() throws Exception {
        SoundbankMenuScreen menu = show(new SoundbankMenuScreen(app));
        // For any user, the two top buttons select sweep speed 1 and sweep speed 0.
        Host.tap(app, 810, 500);
        assertEquals(1, app.getSettings().getSweepSpeed());
        Host.tap(app, 270, 500);
        assertEquals(0, app.getSettings().getSweepSpeed());

        // With the mode flag on, the middle button toggles between the two speeds.
        app.getSettings().setModeFlag(true);
        Host.tap(app, 540, 700);
        assertEquals(1, app.getSettings().getSweepSpeed());
        Host.tap(app, 540, 700);
        assertEquals(0, app.getSettings().getSweepSpeed());

        // The tab reopens the menu as a new screen object, and back from that menu goes to the
        // music player.
        Host.tap(app, 675, 300);
        assertTrue(Host.waitFor(app, () -> app.getScreen() instanceof SoundbankMenuScreen && app.getScreen() != menu, 3000));
        app.onBackPressed();
        assertScreen(MusicPlayerScreen.class);
    }

    private AlertDialog advertPrompt() throws InterruptedException {
        // Runs the app for 1.5 seconds so the update check can end and the prompt appear. It then
        // finds the prompt by title among all dialogs shown, or gives null if it never appeared.
        Host.run(app, 1500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "Fed up of Adverts?".contentEquals(shadowOf((AlertDialog) dialog).getTitle()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void titleUpdateCheckThenAdvertPromptRemembersDontShowAgain() throws Exception {
        show(new TitleScreen(app, true));
        AlertDialog prompt = advertPrompt();
        // The first dialog shown is the update check, which must be gone by the time the prompt is
        // up.
        ProgressDialog check = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Checking For Updates", shadowOf(check).getTitle().toString());
        assertFalse(check.isShowing());
        // The neutral button must make shouldPromptAdverts false, and a new title screen must then
        // skip the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.waitFor(app, () -> !app.getBilling().shouldPromptAdverts(), 2000));

        // Clears the record of shown dialogs so that the search below sees only what the new title
        // screen shows.
        ShadowDialog.reset();
        show(new TitleScreen(app, true));
        assertEquals(null, advertPrompt());
    }

    @Test
    public void advertPromptYesOpensTheMenuAndPayersAreNotAsked() throws Exception {
        show(new TitleScreen(app, true));
        // The positive button opens the soundbank menu.
        advertPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertScreen(SoundbankMenuScreen.class);

        ShadowDialog.reset();
        // With the mode flag on, the title screen does not prompt.
        app.getSettings().setModeFlag(true);
        show(new TitleScreen(app, true));
        assertEquals(null, advertPrompt());
    }
}
