/*
 * Holds process-wide static slots that screens read directly instead of passing images around: a
 * Bitmap field for every drawable image, the sound bank name list, and an ad flag. Nothing here
 * loads or checks anything, so every field stays null or false until other code assigns it, and a
 * screen that draws one earlier hands null to Canvas.drawImage.
 */
package app.core;

import java.util.List;

import app.framework.Bitmap;

/**
 * The images the screens draw and the list of playable tracks.
 */
public class Assets {

    /**
     * One Bitmap per image; being static, each is shared by every screen instance for as long as
     * the class is loaded.
     */
    public static Bitmap home1, home2, about1, about2, play1, play2, stop1, stop2, stop3, menu,
            logo3, userRecorder, volume, knob, facebook, twitter, web, youtube, amazonAppImage,
            googleAppImage, rateApp, remindMeLater, dontShowAgain, downloadSoundbank, watchVideo,
            maybeLater, subscription, monthly, yearly, threePound, twentyFivePound,
            googlePlaySubscribe, addTax, pleaseSubscribe, alreadyHaveMonthly, alreadyHaveYearly,
            perMonth, perYear, download, removeAds, removeAdverts, settings1, settings2, clickBack,
            manageSubscription, logo, title, background, backgroundTitle, speakerMesh, speaker,
            speaker2, logoYellowMesh;

    public static Bitmap alternateSweepButton, alternateSweepInfo, alternateSweepLabel, backButton,
            downloadButton, downloadSoundbankButton, downloadingImage, freeSweepInfo,
            freeSweepLabel, headerLogo, headerTitle, iconButton, leftOptionLabel,
            manageSubscriptionButton, maybeLaterButton, monthlyPlanTitle, monthlyPrice,
            monthlyPriceNote, nextButton, nextButtonPressed, normalSweepButton, normalSweepInfo,
            normalSweepLabel, optionButton, optionButtonOn, optionFrame, plansFooter, playButton,
            playButtonActive, playerTab, playerTabPressed, reel, reelIdle, reelPeak,
            rightOptionLabel, rightReelBack, secondButton, secondButtonPressed, sliderKnob,
            sliderLabel, soundbankButton, soundbankButtonSelected, soundbankHeader, startButton,
            startButtonSelected, stopButton, stopButtonActive, stopButtonPressed, subscribeButton,
            subtitle, subtitleImage, supportBanner, supportBannerFooter, supportButton,
            supportButtonPressed, supportTab, supportTabSelected, titleImage, watchVideoButton,
            yearlyPlanTitle, yearlyPrice, yearlyPriceNote;

    /**
     * Bundled tracks as "dds/...", downloaded ones as bare file names; FileController fills it.
     */
    public static List<String> soundBankFiles;

    /**
     * A plain static with no synchronization; it starts false and only other code changes it.
     */
    public static boolean adFree;
}
