/*
 * Runs the screen that gates a soundbank download behind either a paid-mode flag or a rewarded
 * video advert. A paying user's tap sets the ad controller's rewardEarned flag directly, while a
 * nonpaying user's tap on the video button calls showRewardVideo. Either way, onUpdate polls that
 * flag each frame and starts the download once. The start shows a progress dialog on the UI
 * thread, then runs runDownloadTask on a new thread. That task calls downloadSoundbank to fetch
 * and unpack a zip, reloads the soundbank list, shows a toast and returns to SupportScreen. The
 * adWatched and downloadStarted flags are shared between drawing, touch handling and the worker
 * thread.
 */
package app.screens;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import app.framework.Bitmap;
import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;
import app.ads.FileController;
import app.core.Assets;
import app.core.Screen;
import app.main.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class SoundbankDownloadScreen extends Screen
{
    /**
     * Geometry of the grey text panel: it starts at (20, 550) and is 440 tall, so it ends at y
     * 990.
     */
    private int textMargin;
    private int textTop;
    private int textWidth;
    private int panelHeight;
    Paint whiteCenterPaint;
    Paint greenTextPaint;
    /**
     * Bounds of the watch-video button, used both to draw it and to hit-test taps on it.
     */
    private int videoAdX;
    private int videoAdY;
    private int videoAdWidth;
    private int videoAdHeight;
    /**
     * Bounds of the Maybe Later button, which is the only way out of this screen for nonpaying
     * users besides Back.
     */
    private int watchAdX;
    private int watchAdY;
    private int watchAdWidth;
    private int watchAdHeight;
    private int downloadX;
    private int downloadY;
    private int downloadWidth;
    private int downloadHeight;
    /**
     * Paying users' download button position; its width and height are read from Assets at touch
     * time instead of being stored.
     */
    private int payingDownloadX;
    private int payingDownloadY;

    /**
     * Created on the UI thread by showProgressDialog and dismissed from the download worker
     * thread; it stays null until the first download starts.
     */
    private ProgressDialog progressDialog;
    /**
     * Set before the download threads are launched, because rewardEarned stays true until
     * runDownloadTask clears it and every frame in between would otherwise start another download.
     */
    private boolean downloadStarted = false; // To track whether the download has started
    private boolean downloadFinished = false; // To track whether the download has finished
    /**
     * Once true, onDraw shows a nonpaying user the downloading image instead of the video and
     * Maybe Later buttons, and the video button no longer reacts.
     */
    private boolean adWatched = false; // To track whether the video ad has been requested

    private String rewardKey = "REWARDADDOWNLOAD";


    /**
     * Builds the paints and works out every button position once from screenWidth and the asset
     * sizes. For example, a 1080-wide screen and a 400-wide button give a centred x of 540 - 200 =
     * 340.
     */
    public SoundbankDownloadScreen(GameHost host)
    {
        super(host);

        greenTextPaint = new Paint();
        greenTextPaint.setTextSize(30);
        greenTextPaint.setTextAlign(Paint.Align.LEFT);
        greenTextPaint.setAntiAlias(true);
        greenTextPaint.setColor(0xFF00FF00);

        whiteCenterPaint = new Paint();
        whiteCenterPaint.setTextSize(30);
        whiteCenterPaint.setTextAlign(Paint.Align.CENTER);
        whiteCenterPaint.setAntiAlias(true);
        whiteCenterPaint.setColor(0xFFFFFFFF);

        textMargin = 20;
        textTop = 550;

        // Subtracting 40 leaves the same 20-pixel margin on the right as textMargin leaves on the
        // left.
        textWidth = screenWidth - 40;
        panelHeight = 440;

        videoAdX = (screenWidth / 2) - (Assets.watchVideoButton.getWidth() / 2);
        videoAdY = 275;
        videoAdWidth = Assets.watchVideoButton.getWidth();
        videoAdHeight = Assets.watchVideoButton.getHeight();

        watchAdX = (screenWidth / 2) - (Assets.maybeLaterButton.getWidth() / 2);
        watchAdY = videoAdY + 100;
        watchAdWidth = Assets.maybeLaterButton.getWidth();
        watchAdHeight = Assets.maybeLaterButton.getHeight();

        downloadX = (screenWidth / 2) - (Assets.downloadingImage.getWidth() / 2);
        downloadY = 950;
        downloadWidth = Assets.downloadingImage.getWidth();
        downloadHeight = Assets.downloadingImage.getHeight();

        payingDownloadX = (screenWidth / 2) - (Assets.downloadButton.getWidth() / 2);
        payingDownloadY = 330;

        // Final positions are 950 + 100 = 1050, below the panel that ends at 990, and 275 + 100 +
        // 15 = 390 for Maybe Later; both drawing and hit tests use these adjusted values.
        downloadY = downloadY + 100;
        watchAdY = watchAdY + 15;
    }

    @Override
    public void onEnter()
    {

    }

    @Override
    public void onExit()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onBackPressed()
    {
        // Back goes to SupportScreen, the same destination as Maybe Later and the end of a
        // download.
        game.setScreen(new SupportScreen(game), false);
    }

    @Override
    public void onDraw()
    {
        Canvas g = game.getCanvas();

        g.clear(0xFF000000);

        // Draw background image
        g.drawImage(Assets.background, 0, 0);

        // Draw title
        g.drawImage(Assets.titleImage, (screenWidth / 2) - (Assets.titleImage.getWidth() / 2), 0);

        g.drawImage(Assets.subtitleImage, (screenWidth / 2) - (Assets.subtitleImage.getWidth() / 2), 100);

        // Thin black rule under the title and subtitle images.
        g.drawRect(10, 220, screenWidth - 20, 5, 0xFF000000);

        g.drawPanel(textMargin, textTop, textWidth, panelHeight);

        // The paint is recoloured light grey every frame, so the text draws grey even though the
        // constructor set it to green.
        greenTextPaint.setColor(0xFFCCCCCC);

        // The same mode flag also picks the button below and the branch taken in onUpdate's touch
        // handling, so text, button and taps stay consistent.
        if (game.getSettings().getModeFlag())
        {
            g.drawText("You are a Paying Subscriber", textMargin + 20, textTop + 35, greenTextPaint);
            g.drawText("This will use up your Data Allowance, unless", textMargin + 20, textTop + 105, greenTextPaint);
            g.drawText("you are connected to the Internet via WIFI.", textMargin + 20, textTop + 140, greenTextPaint);
            g.drawText("Please make sure you have got at least 3MB of", textMargin + 20, textTop + 210, greenTextPaint);
            g.drawText("memory available on your device for the files.", textMargin + 20, textTop + 245, greenTextPaint);
            g.drawText("Click 'DOWNLOAD' when you are ready.", textMargin + 20, textTop + 245 + 70, greenTextPaint);
        }
        else
        {
            g.drawText("In order to download the New Soundbank, you", textMargin + 20, textTop + 35, greenTextPaint);
            g.drawText("will need to watch a Rewarded Video Advert.", textMargin + 20, textTop + 70, greenTextPaint);
            g.drawText("The download will start automatically after", textMargin + 20, textTop + 120, greenTextPaint);
            g.drawText("the video advert has finished.", textMargin + 20, textTop + 155, greenTextPaint);
            g.drawText("This will use up your Data Allowance, unless", textMargin + 20, textTop + 205, greenTextPaint);
            g.drawText("you are connected to the Internet via WIFI.", textMargin + 20, textTop + 240, greenTextPaint);
            g.drawText("Please make sure you have got at least 3MB of", textMargin + 20, textTop + 290, greenTextPaint);
            g.drawText("memory available on your device for the files.", textMargin + 20, textTop + 325, greenTextPaint);
            g.drawText("Click on Watch Video when you are ready.", textMargin + 20, textTop + 375, greenTextPaint);
            g.drawText("Otherwise click back or Maybe Later.", textMargin + 20, textTop + 375 + 45, greenTextPaint);
        }

        // Every branch below assigns an image, so the single drawImage call at the end always has
        // one to draw.
        Bitmap buttonImage = null;
        int buttonX = 0;
        int buttonY = 0;

        if (game.getSettings().getModeFlag())
        {
            // Paying subscriber
            buttonImage = Assets.downloadButton;
            buttonX = payingDownloadX;
            buttonY = payingDownloadY;
        }
        else if (!adWatched)
        {
            // Nonpaying subscriber who hasn't watched ad yet
            if (((MainActivity) game).isRewardVideoAdLoaded())
            {
                g.drawImage(Assets.watchVideoButton, videoAdX, videoAdY);
            }
            else
            {
                g.drawText("Video Ad not loaded, please try again later", screenWidth / 2, videoAdY + 70, whiteCenterPaint);
            }
            buttonImage = Assets.maybeLaterButton;
            buttonX = watchAdX;
            buttonY = watchAdY;
        }
        else
        {
            // Nonpaying subscriber who has watched ad
            buttonImage = Assets.downloadingImage;
            buttonX = downloadX;
            buttonY = downloadY;
        }

        g.drawImage(buttonImage, buttonX, buttonY);
    }

    @Override
    public void onUpdate()
    {
        try
        {
            // Polled every frame: rewardEarned starts the download, and downloadStarted makes sure
            // a single reward starts it only once.
            if (game.getAdController().rewardEarned && !downloadStarted)
            {
                downloadStarted = true;

                // Start the download once the reward flag is set
                ((MainActivity) game).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgressDialog();

                        // Start a new thread to run the download task
                        new Thread()
                        {
                            public void run()
                            {
                                runDownloadTask();
                            }
                        }.start();
                    }
                });
            }

            // Only touch-up events (type 1) are acted on below.
            List<TouchEvent> theTouchEvents = game.getInput().getTouchEvents();
            int e = theTouchEvents.size();

            for (int i = 0; i < e; i++)
            {
                TouchEvent touchEvent = theTouchEvents.get(i);

                // touch up
                if (touchEvent.type == 1)
                {
                    if (game.getSettings().getModeFlag())
                    {
                        // Paying subscriber: the download button starts the download with no
                        // advert, through the same flag that onUpdate polls
                        if (inBounds(touchEvent, payingDownloadX, payingDownloadY, Assets.downloadButton.getWidth(), Assets.downloadButton.getHeight()))
                        {
                            adWatched = true;
                            game.getAdController().rewardEarned = true;
                            // Returning drops the rest of this batch of touch events, so one tap
                            // cannot both start the download and leave the screen.
                            return;
                        }
                    }
                    else if (!adWatched)
                    {
                        // Nonpaying subscriber who hasn't watched ad yet
                        if (((MainActivity) game).isRewardVideoAdLoaded() && inBounds(touchEvent, videoAdX, videoAdY, videoAdWidth, videoAdHeight))
                        {
                            // adWatched is set before the video plays, so the screen switches to
                            // the downloading image straight away; the download itself still waits
                            // until rewardEarned becomes true.
                            adWatched = true;
                            game.showRewardVideo();
                            return;
                        }
                    }

                    // Nonpaying users can use Maybe Later whether or not the advert has been
                    // watched.
                    if (!game.getSettings().getModeFlag() && inBounds(touchEvent, watchAdX, watchAdY, watchAdWidth, watchAdHeight))
                    {
                        game.setScreen(new SupportScreen(game), false);
                        return;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from polling or touch handling is printed, and the next frame runs as
            // normal.
            e.printStackTrace();
        }
    }



    /**
     * Fetches a zip name from downloadPhpUrl, downloads that zip into musicPath as
     * destinationFileName and extracts every file entry next to it. Returns false on an
     * IOException; only that is caught here, so a SecurityException from the entry check reaches
     * the caller.
     */
    public boolean downloadSoundbank(String downloadPhpUrl, String destinationFileName)
    {
        // The zip and all extracted files go into this one directory; any missing parent
        // directories are created first.
        String musicPath = FileController.soundBankDir;
        File destinationDir = new File(musicPath + File.separator);

        if (!destinationDir.exists())
        {
            destinationDir.mkdirs();
        }

        try
        {
            // Step 1: Connect to the provided URL
            URL phpUrl = new URL(downloadPhpUrl);
            HttpsURLConnection conn = (HttpsURLConnection) phpUrl.openConnection();
            conn.setConnectTimeout(30000); // Set timeout to 30 seconds

            InputStream inputStream = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(reader);

            // Step 2: Read the name of the zip file to download from the response
            String zipUrlString = "";
            String line;
            // Lines are joined with no separator, so a response of "a.zip" followed by a newline
            // becomes "a.zip".
            while ((line = bufferedReader.readLine()) != null)
            {
                zipUrlString += line;
            }
            bufferedReader.close();
            String temp;

            // The server's reply is appended to a fixed base path to form the URL of the zip.
            temp = "https://downloads.example/soundbanks/" + zipUrlString;

            zipUrlString = temp;

            URL zipUrl = new URL(zipUrlString);

            // Step 3: Download the zip file from the URL
            File zipFile = new File(destinationDir, destinationFileName);
            HttpsURLConnection zipFileConn = (HttpsURLConnection) zipUrl.openConnection();
            InputStream zipInputStream = zipFileConn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(zipInputStream);

            // Step 4: Read the entire zip file into memory
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The download is read in 4 KB chunks and the whole zip is held in memory before it is
            // written out in one call.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, bytesRead);
            }
            bis.close();
            byte[] zipFileData = baos.toByteArray();

            // Step 5: Write the zip file to disk
            FileOutputStream fos = new FileOutputStream(zipFile);
            fos.write(zipFileData);
            fos.flush();
            fos.close();

            // Step 6: Extract the contents of the zip file
            String filePath = destinationDir + File.separator + zipFile.getName();
            FileInputStream fis = new FileInputStream(filePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            // getNextEntry moves the stream to the start of the next entry. Directory entries are
            // skipped, so only file entries are written.
            while ((ze = zis.getNextEntry()) != null)
            {
                if (ze.isDirectory())
                {
                    continue;
                }

                String entryName = ze.getName();
                File newFile = new File(destinationDir, entryName);

                // Entries that resolve outside destinationDir are rejected. For example,
                // "../x.mp3" canonicalises to the parent directory, fails the prefix test and
                // throws, which abandons every remaining entry.
                String destDirPath = destinationDir.getCanonicalPath();
                String destFilePath = newFile.getCanonicalPath();
                if (!destFilePath.startsWith(destDirPath))
                {
                    throw new SecurityException("SECURITY EXCEPTION: creating zip file entry: " + newFile.getCanonicalPath() + " : " + newFile.getName());
                }

                // Write the file contents to disk
                String absoluteFilePath = destinationDir + File.separator + ze.getName();
                FileOutputStream fileFos = new FileOutputStream(absoluteFilePath);
                BufferedOutputStream bos = new BufferedOutputStream(fileFos);
                int bufferSize = 1024;
                byte[] extractBuffer = new byte[bufferSize];
                int extractBytesRead;
                // read returns -1 at the end of the current entry, not at the end of the archive,
                // so this copies exactly one file.
                while ((extractBytesRead = zis.read(extractBuffer)) != -1)
                {
                    bos.write(extractBuffer, 0, extractBytesRead);
                }
                zis.closeEntry();
                bos.close();
                fileFos.close();

                try
                {
                    // Each extracted file is handed to the media scanner as mp3 so media libraries
                    // can see it. Scan failures are ignored so they never stop the extraction.
                    MediaScannerConnection.scanFile((MainActivity) game, new String[]{destinationDir + File.separator + ze.getName()},
                            new String[]{"audio/mp3"}, null);
                }
                catch (Exception ex)
                {

                }
            }

            zis.close();
            // Returned only after every entry has been extracted.
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs on the worker thread started from onUpdate, after showProgressDialog has created the
     * dialog it dismisses.
     */
    public void runDownloadTask()
    {
        // The requested id is one above the current pitch setting; for example, pitch 2 downloads
        // soundbank 3.
        int soundbankId = game.getSettings().getPitch() + 1;

        // Construct the PHP URL using the actual soundbank ID
        String phpUrl = "https://downloads.example/downloadsoundbank.php?soundbankid=" + soundbankId;

        // The name to use when saving the zip file to the device
        String zipFileName = "TempSoundBank.zip";

        // Download the soundbank from the PHP URL
        final boolean downloaded = downloadSoundbank(phpUrl, zipFileName);

        // The list is reloaded whatever the outcome, so it reflects whatever files ended up on
        // disk.
        game.getSettings().loadSoundBankList();

        // Update the current soundbank ID, only once it has been downloaded
        if (downloaded)
            game.getSettings().setPitch(soundbankId);

        progressDialog.dismiss();

        ((MainActivity) game).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Show a toast message to indicate whether the download is complete
                Toast.makeText(((MainActivity) game), downloaded ? "Soundbank download complete" : "Soundbank download failed", Toast.LENGTH_LONG).show();
            }
        });

        game.setScreen(new SupportScreen(game), false);
        // rewardEarned is cleared before downloadStarted is reset, so onUpdate never sees this
        // finished reward as new and restarts the download.
        game.getAdController().rewardEarned = false;
        downloadStarted = false;
        downloadFinished = true;
    }


    /**
     * Called on the UI thread from onUpdate. The dialog cannot be cancelled, so it stays up until
     * runDownloadTask dismisses it, and each call replaces the field with a new dialog.
     */
    public void showProgressDialog()
    {
        progressDialog = new ProgressDialog(((MainActivity) game));
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Downloading Soundbank File");

        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}
