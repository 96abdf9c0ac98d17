/*
 * Keeps the app's settings in static fields backed by a private SharedPreferences file, and builds
 * the external directory paths used for sound banks and an older settings file. loadSettings fills
 * the fields from preferences. If an old config file exists, it overrides them from that file's
 * "**"-separated values, deletes the file and its directory, and writes everything back. Each
 * setter except setSubscriptionType changes one field and then saves the whole set, while
 * subscriptionType lives only in memory. The fields and the preferences handle are static, so
 * every instance shares them and an instance must be constructed before the static methods run.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import app.core.Assets;
import app.main.MainActivity;
import x0.ConfigCipher;

/**
 * The type File controller.
 */
public class FileController {

    /**
     * The Base dir.
     */
    public static String baseDir,
    /**
     * The Sound bank dir.
     */
    soundBankDir,
    /**
     * The Settings dir.
     */
    settingsDir;

    /**
     * The Config file name.
     */
    public static String configFileName = "config.ini";

    /**
     * Static but assigned by the constructor, so each new instance replaces the activity used by
     * loadSoundBankList for asset access.
     */
    private static MainActivity activity;
    private final File baseDirFile;
    private final File soundBanksFile;
    /**
     * The only one of the three directory files read here, as the existence check that starts the
     * config migration in loadSettings.
     */
    private final File settingsFile;
    private String prefFileName = "com.SpottedGhosts.SpiritBoxSG1.PrefFile";
    /**
     * Null until the first instance is constructed; saveSettings and loadSettings both use it.
     */
    private static SharedPreferences prefs;

    /**
     * All default to 0. modeFlag is stored as 0 or 1 and exposed as a boolean through getModeFlag.
     */
    private static int pitch, sweepSpeed, modeFlag, selectedBank, extraSetting, intensity;
    /**
     * These defaults match the fallbacks loadSettings passes to the preferences, so a fresh
     * install reads the same values either way.
     */
    private static boolean soundEnabled = true;
    private static boolean recordingEnabled = false;
    private static boolean flashEnabled = false;
    /**
     * 0 monthly, 1 yearly.
     */
    private static int subscriptionType = 0;

    /**
     * Instantiates a new File controller.
     *
     * @param activity the activity
     */
    public FileController(MainActivity activity) {

        // Writes the shared static field through this.
        this.activity = activity;

        prefs = this.activity.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

        // Above API 28 the root is the app's external Documents folder, and at 28 or below it is
        // the root of shared external storage; two fixed folder names are then appended.
        baseDir = (Build.VERSION.SDK_INT > 28 ? this.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS) : android.os.Environment.getExternalStorageDirectory()) + File.separator + "SpottedGhosts" + File.separator + "SpiritBox";
        // Both subdirectories sit directly under baseDir and are only built as paths here, not
        // created.
        soundBankDir = baseDir + File.separator + "SoundBanks";
        settingsDir = baseDir + File.separator + "Settings";

        baseDirFile = new File(baseDir);
        soundBanksFile = new File(soundBankDir);
        settingsFile = new File(settingsDir);
    }

    /**
     * Gets file text.
     *
     * @param directory the directory
     * @param fileName  the file name
     * @return the file text
     */
    public static String readFileText(String directory, String fileName) {

        // Returns an empty string when the file is missing or any read fails, so callers cannot
        // tell an empty file from an error.
        String fileContent = "";

        try {
            FileInputStream is = new FileInputStream(new File(directory + File.separator + fileName));
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks and none are added back, so "3**5" on one line and
                // "**2" on the next become "3**5**2".
                sb.append(line);
            }
            is.close();

            fileContent = sb.toString();
        } catch (IOException e) {
        }

        return fileContent;
    }

    /**
     * Saves the settings to the preferences.
     */
    public static void saveSettings() {
        // Writes all nine persisted values in one editor; the keys are fixed strings shared with
        // loadSettings and must stay identical in both methods.
        SharedPreferences.Editor ed = prefs.edit();

        ed.putInt("VyMLUXqxwCDCX4Rf", intensity);
        ed.putInt("Lfgn0w6k2LqfPEkh", pitch);
        ed.putInt("MxWgg4TPU6h95Yqr", modeFlag);
        ed.putInt("QUp8ELwfCRXkbMw0", sweepSpeed);
        ed.putInt("QKIDxpTabT0XmYaI", selectedBank);
        ed.putInt("rp8X4b8EoCgXzgUA", extraSetting);
        ed.putBoolean("dkpE1ghZGC2YYsUM", soundEnabled);
        ed.putBoolean("RYRL4ixu4DYZwK5j", recordingEnabled);
        ed.putBoolean("dK8PVUIEbBhUwi1J", flashEnabled);

        ed.putBoolean("dkpE1ghZGC2YYsUM", soundEnabled);

        ed.apply();
        ed.commit();
    }

    /**
     * Gets recording enabled.
     *
     * @return the recording enabled
     */
    public boolean getRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Gets sound enabled.
     *
     * @return the sound enabled
     */
    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Sets recording enabled.
     *
     * @param enabled the enabled
     */
    public void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
        saveSettings();
    }

    /**
     * Load sound bank list boolean.
     *
     * @return the boolean
     */
    public boolean loadSoundBankList() {
        // Replaces the shared list on every call. Bundled entries keep the asset folder prefix,
        // while downloaded entries are stored as bare file names.
        Assets.soundBankFiles = new ArrayList<>();

        String[] assets = null;
        try {
            assets = activity.getAssets().list("dds");
        } catch (IOException e) {
            e.printStackTrace();
            // Returns with the list still empty if the asset folder cannot be listed.
            return false;
        }

        if (assets != null) {
            for (String assetName : assets) {
                // The match is case-sensitive; for example "GhostBox2.mp3" is added and
                // "ghostbox2.mp3" is not.
                if (assetName.startsWith("GhostBox") && assetName.endsWith(".mp3")) {
                    Assets.soundBankFiles.add("dds" + File.separator + assetName);
                    Log.v("names", assetName);
                }
            }
        }

        assets = null;
        try {
            // File.list returns null when the directory does not exist, which the null check below
            // skips, so a missing download folder still yields true.
            assets = new File(soundBankDir).list();
        } catch (Exception ex) {
            ex.printStackTrace();
            // On this failure the list still holds the bundled entries, even though false is
            // returned.
            return false;
        }

        if (assets != null) {
            for (String assetName : assets) {
                if (assetName.startsWith("GhostBox") && assetName.endsWith(".mp3")) {
                    Assets.soundBankFiles.add(assetName);
                }
            }
        }

        return true;
    }

    /**
     * Gets pitch.
     *
     * @return the pitch
     */
    public int getPitch() {
        return pitch;
    }

    /**
     * Gets sweep speed.
     *
     * @return the sweep speed
     */
    public int getSweepSpeed() {
        return sweepSpeed;
    }

    /**
     * Gets mode flag.
     *
     * @return the mode flag
     */
    public boolean getModeFlag() {
        // Only a stored 1 counts as true; any other number reads as false.
        return modeFlag == 1;
    }

    /**
     * Sets sound enabled.
     *
     * @param soundEnabled the sound enabled
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        saveSettings();
    }

    /**
     * Sets pitch.
     *
     * @param pitch the pitch
     */
    public void setPitch(int pitch) {
        this.pitch = pitch;
        saveSettings();
    }

    /**
     * Sets mode flag.
     *
     * @param scanning the scanning
     */
    public void setModeFlag(boolean scanning) {
        // Stores the boolean as 1 or 0 so it fits the int preference and the integer slot in the
        // old config file.
        this.modeFlag = (scanning ? 1 : 0);
        saveSettings();
    }

    /**
     * Sets sweep speed.
     *
     * @param speed the speed
     */
    public void setSweepSpeed(int speed) {
        this.sweepSpeed = speed;
        saveSettings();
    }

    /**
     * Sets selected bank.
     *
     * @param selectedBank the selected bank
     */
    public void setSelectedBank(int selectedBank) {
        this.selectedBank = selectedBank;
        saveSettings();
    }

    /**
     * Is default bank boolean.
     *
     * @return the boolean
     */
    public boolean isDefaultBank() {
        // Bank index 0 is the default.
        return selectedBank == 0;
    }

    /**
     * Load settings.
     */
    public void loadSettings() {
        // The preferences supply the base values; an old config file, if present, overrides them
        // below.
        intensity = prefs.getInt("VyMLUXqxwCDCX4Rf", 0);
        pitch = prefs.getInt("Lfgn0w6k2LqfPEkh", 0);
        modeFlag = prefs.getInt("MxWgg4TPU6h95Yqr", 0);
        sweepSpeed = prefs.getInt("QUp8ELwfCRXkbMw0", 0);
        selectedBank = prefs.getInt("QKIDxpTabT0XmYaI", 0);
        extraSetting = prefs.getInt("rp8X4b8EoCgXzgUA", 0);
        soundEnabled = prefs.getBoolean("dkpE1ghZGC2YYsUM", true);
        recordingEnabled = prefs.getBoolean("RYRL4ixu4DYZwK5j", false);
        flashEnabled = prefs.getBoolean("dK8PVUIEbBhUwi1J", false);

        // The migration runs only when the settings directory and the config file inside it both
        // exist.
        if (settingsFile.exists()) {
            File sDir = new File(settingsDir);
            File infoFile = new File(sDir.getAbsolutePath(), configFileName);
            if (infoFile.exists()) {
                try {
                    String fileContent = readFileText(sDir.getAbsolutePath(), configFileName);

                    // content without separators is stored encoded
                    if (!fileContent.equalsIgnoreCase("") && !fileContent.contains("**"))
                        fileContent = ConfigCipher.decrypt(fileContent);

                    // Guards against a null result from the decode step.
                    if (fileContent != null) {

                        // StringTokenizer treats each '*' as a delimiter and merges runs of them.
                        // Example: "3**5**2**1**0**4" gives intensity 3, pitch 5, sweepSpeed 2,
                        // selectedBank 1, modeFlag 0, extraSetting 4. Missing trailing tokens
                        // leave those fields at their preference values.
                        StringTokenizer st = new StringTokenizer(fileContent, "**");

                        if (st.hasMoreElements())
                            intensity = Integer.parseInt(st.nextElement().toString());

                        if (st.hasMoreElements())
                            pitch = Integer.parseInt(st.nextElement().toString());

                        if (st.hasMoreElements())
                            sweepSpeed = Integer.parseInt(st.nextElement().toString());

                        if (st.hasMoreElements())
                            selectedBank = Integer.parseInt(st.nextElement().toString());

                        if (st.hasMoreElements())
                            modeFlag = Integer.parseInt(st.nextElement().toString());

                        if (st.hasMoreElements())
                            extraSetting = Integer.parseInt(st.nextElement().toString());
                    }
                } catch (Exception ex) {
                    // A non-numeric token stops parsing here; fields parsed before it keep their
                    // new values.
                    Log.e("FileController", ex.getMessage());
                }
                // Runs whether or not parsing succeeded, so the file is read at most once. The
                // directory delete only succeeds once the directory is empty.
                infoFile.delete();
                sDir.delete();
            }

        }

        // Saves the values, merged or not, so preferences stay the single store from here on.
        saveSettings();
    }

    /**
     * Sets the flash flag.
     *
     * @param enabled the enabled
     */
    public void setEnabled(boolean enabled) {
        flashEnabled = enabled;
        saveSettings();
    }

    /**
     * Gets the subscription type: 0 monthly, 1 yearly.
     *
     * @return the subscription type
     */
    public int getSubscriptionType() {
        return subscriptionType;
    }

    /**
     * Sets the subscription type.
     *
     * @param type 0 monthly, 1 yearly
     */
    public void setSubscriptionType(int type) {
        // Not written by saveSettings, so the value resets to 0 on a new process until billing
        // sets it again.
        subscriptionType = type;
    }
}
