/*
 * Runs a menu screen with a soundbank/start button pair and sweep-mode options that are changed
 * through the audio object. With the mode flag set, it draws one toggle button whose image and
 * effect depend on the settings' sweep speed, 0 or 1. Without the flag, it draws two side-by-side
 * options. onUpdate passes each frame's touches to handleTouches, where touch-downs change the
 * sweep mode and a touch-up on the soundbank button opens a fresh SoundbankMenuScreen. Back
 * returns to MusicPlayerScreen.
 */
package app.screens;

import android.graphics.Color;
import android.graphics.Paint;

import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;
import app.core.Assets;
import app.core.Screen;

import java.util.List;

public class SoundbankMenuScreen extends Screen
{
    Paint whiteLeftPaint;
    Paint blackLeftPaint;
    Paint blackCenterPaint;
    Paint blackTitlePaint;
    Paint whiteTitlePaint;
    Paint whiteCenterPaint;
    Paint blackCenterSmallPaint;
    Paint brownPaint;
    Paint lightBrownPaint;

    private boolean menuLocked = false;
    /**
     * Bounds of the four buttons, fixed in the constructor from screenWidth and the asset sizes.
     */
    private int backButtonX, backButtonY, backButtonWidth, backButtonHeight;
    private int nextButtonX, nextButtonY, nextButtonWidth, nextButtonHeight;
    private int soundbankButtonX, soundbankButtonY, soundbankButtonWidth, soundbankButtonHeight;
    private int startButtonX, startButtonY, startButtonWidth, startButtonHeight;
    /**
     * These flags choose between the normal and selected image of each button in onDraw.
     */
    private boolean soundbankButtonSelected, startButtonSelected;

    public SoundbankMenuScreen(GameHost host)
    {
        super(host);

        whiteLeftPaint = new Paint();
        whiteLeftPaint.setTextSize(40);
        whiteLeftPaint.setTextAlign(Paint.Align.LEFT);
        whiteLeftPaint.setAntiAlias(true);
        whiteLeftPaint.setColor(0xFFFFFFFF);

        blackLeftPaint = new Paint();
        blackLeftPaint.setTextSize(30);
        blackLeftPaint.setTextAlign(Paint.Align.LEFT);
        blackLeftPaint.setAntiAlias(true);
        blackLeftPaint.setColor(0xFF000000);

        whiteTitlePaint = new Paint();
        whiteTitlePaint.setTextSize(100);
        whiteTitlePaint.setTextAlign(Paint.Align.CENTER);
        whiteTitlePaint.setAntiAlias(true);
        whiteTitlePaint.setColor(0xFFFFFFFF);

        blackTitlePaint = new Paint();
        blackTitlePaint.setTextSize(80);
        blackTitlePaint.setTextAlign(Paint.Align.CENTER);
        blackTitlePaint.setAntiAlias(true);
        blackTitlePaint.setColor(0xFF000000);

        blackCenterPaint = new Paint();
        blackCenterPaint.setTextSize(30);
        blackCenterPaint.setTextAlign(Paint.Align.CENTER);
        blackCenterPaint.setAntiAlias(true);
        blackCenterPaint.setColor(0xFF000000);

        whiteCenterPaint = new Paint();
        whiteCenterPaint.setTextSize(30);
        whiteCenterPaint.setTextAlign(Paint.Align.CENTER);
        whiteCenterPaint.setAntiAlias(true);
        whiteCenterPaint.setColor(0xFFFFFFFF);

        blackCenterSmallPaint = new Paint();
        blackCenterSmallPaint.setTextSize(30);
        blackCenterSmallPaint.setTextAlign(Paint.Align.CENTER);
        blackCenterSmallPaint.setAntiAlias(true);
        blackCenterSmallPaint.setColor(0xFF000000);

        brownPaint = new Paint();
        brownPaint.setColor(Color.rgb(101, 67, 33));

        lightBrownPaint = new Paint();
        lightBrownPaint.setColor(Color.rgb(151, 117, 83));

        // back button
        backButtonX = ( screenWidth / 2 ) - ( Assets.backButton.getWidth() / 2);
        backButtonY = 450;
        backButtonWidth = Assets.backButton.getWidth();
        backButtonHeight = Assets.backButton.getHeight();

        // next button
        nextButtonX = ( screenWidth / 2) - ( Assets.nextButton.getWidth() / 2);
        // The next button sits 20 pixels below the back button; its hit size is taken from the
        // pressed image.
        nextButtonY = backButtonY + Assets.backButton.getHeight() + 20;
        nextButtonWidth = Assets.nextButtonPressed.getWidth();
        nextButtonHeight = Assets.nextButtonPressed.getHeight();

        // button for soundbank
        soundbankButtonX = ( screenWidth / 2 ) + 10;
        soundbankButtonWidth = Assets.soundbankButton.getWidth();
        soundbankButtonHeight = Assets.soundbankButton.getHeight();
        // The button is placed 110 pixels above the back button's top; for example, a height of
        // 100 gives 450 - 100 - 110 = 240.
        soundbankButtonY = backButtonY - soundbankButtonHeight - 110;

        // start button, level with the soundbank button
        startButtonX = ( screenWidth / 2 ) - Assets.startButton.getWidth() - 10;
        startButtonY = soundbankButtonY;
        startButtonWidth = Assets.startButton.getWidth();
        startButtonHeight = Assets.startButton.getHeight();

        // A new screen always opens with the soundbank button highlighted.
        soundbankButtonSelected = true;
        startButtonSelected = false;
    }

    /**
     * Any handled touch returns at once, so the rest of that frame's events are dropped.
     */
    private void handleTouches(List<TouchEvent> theTouchEvents)
    {
        int e = theTouchEvents.size();

        for(int i = 0; i < e; i++)
        {
            TouchEvent touchEvent = (TouchEvent) theTouchEvents.get(i);
            // touch down
            if (touchEvent.type == 0)
            {
                if(game.getSettings().getModeFlag())
                {
                    // The hit box starts at y 630, where onDraw places the toggle button, and is
                    // optionFrame's height plus 200 tall, so it also covers the info image and
                    // frame drawn below it.
                    if (inBounds(touchEvent, (screenWidth / 2) - (Assets.normalSweepButton.getWidth() / 2), 630,
                            Assets.normalSweepButton.getWidth(),
                            Assets.optionFrame.getHeight() + 200))
                    {
                        int sweepSpeed = game.getSettings().getSweepSpeed();
                        game.getSettings();
                        // Speed 0 switches to the alternate sweep and speed 1 back to the normal
                        // one, so the single button toggles. The second read is reached only when
                        // the first value was not 0, and any other value does nothing.
                        if(sweepSpeed == 0)
                        {
                            game.getAudio().selectAlternateSweep();
                            return;
                        }
                        int currentSweepSpeed = game.getSettings().getSweepSpeed();
                        game.getSettings();
                        if(currentSweepSpeed == 1)
                        {
                            game.getAudio().selectNormalSweep();
                            return;
                        }
                    }
                }
                else
                {
                    // The left and right options are centred at a quarter and three quarters of
                    // the width. For example, with a 1080-wide screen and a 300-wide frame, the
                    // boxes start at x 120 and x 660, each 200 tall from y 400.
                    if (inBounds(touchEvent, (screenWidth / 4) - (Assets.optionFrame.getWidth() / 2),
                            400,
                            Assets.optionFrame.getWidth(),
                            200))
                    {
                        game.getAudio().selectNormalSweep();
                        return;
                    }
                    else if (inBounds(touchEvent, (screenWidth / 2) + (screenWidth / 4) - (Assets.optionFrame.getWidth() / 2),
                            400,
                            Assets.optionFrame.getWidth(),
                            200))
                    {
                        game.getAudio().selectAlternateSweep();
                        return;
                    }
                }
            }

            // touch up
            if (touchEvent.type == 1)
            {
                // The touch-up replaces this screen with a new SoundbankMenuScreen, whose
                // constructor sets the soundbank button as selected again.
                if(inBounds(touchEvent, soundbankButtonX, soundbankButtonY, soundbankButtonWidth, soundbankButtonHeight))
                {
                    soundbankButtonSelected = false;
                    game.setScreen(new SoundbankMenuScreen(game), true);
                    return;
                }
            }
        }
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
        // Back always returns to the music player screen.
        game.setScreen(new MusicPlayerScreen(game), false);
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

        g.drawRect(10, 220, screenWidth - 20, 5, 0xFF000000);
        g.drawRect(20, 220, screenWidth - 40, 4, 0xFF000000);

        // The images come from the selection flags, so only the soundbank button is highlighted
        // unless startButtonSelected is set.
        g.drawImage(soundbankButtonSelected ? Assets.soundbankButtonSelected : Assets.soundbankButton, soundbankButtonX, this.soundbankButtonY);
        g.drawImage(startButtonSelected ? Assets.startButtonSelected : Assets.startButton, startButtonX, startButtonY);


        // The header and sweep options are drawn only while ready is true; the button pair above
        // is drawn regardless.
        if(ready)
        {
            // screen title
            g.drawImage(Assets.soundbankHeader, (screenWidth / 2) - (Assets.soundbankHeader.getWidth() / 2), 250);

            if(game.getSettings().getModeFlag())
            {
                // sweep speed
                int sweepSpeed = game.getSettings().getSweepSpeed();
                game.getSettings();
                // Speed 0 shows the normal label with the alternate button, offering the switch,
                // and speed 1 shows the reverse; any other value draws no option.
                if(sweepSpeed == 0)
                {
                    g.drawImage(Assets.normalSweepLabel, (screenWidth / 2) - (Assets.normalSweepLabel.getWidth() / 2), 350);

                    g.drawImage(Assets.alternateSweepButton, (screenWidth / 2) - (Assets.alternateSweepButton.getWidth() / 2), 630);
                    g.drawImage(Assets.normalSweepInfo, (screenWidth / 2) - (Assets.normalSweepInfo.getWidth() / 2), 760);
                    g.drawImage(Assets.optionFrame, (screenWidth / 2) - (Assets.optionFrame.getWidth() / 2), 830);

                }
                else
                {
                    int currentSweepSpeed = game.getSettings().getSweepSpeed();
                    game.getSettings();
                    if(currentSweepSpeed == 1)
                    {
                        g.drawImage(Assets.alternateSweepLabel, (screenWidth / 2) - (Assets.alternateSweepLabel.getWidth() / 2), 350);
                        g.drawImage(Assets.normalSweepButton, (screenWidth / 2) - (Assets.normalSweepButton.getWidth() / 2), 630);
                        g.drawImage(Assets.alternateSweepInfo, (screenWidth / 2) - (Assets.alternateSweepInfo.getWidth() / 2), 760);
                        g.drawImage(Assets.optionFrame, (screenWidth / 2) - (Assets.optionFrame.getWidth() / 2), 830);

                    }
                }
            }
            else
            {
                // labels at y 350
                g.drawImage(Assets.leftOptionLabel, (screenWidth / 4) - (Assets.leftOptionLabel.getWidth() / 2), 350);
                g.drawImage(Assets.rightOptionLabel, (screenWidth / 2) + (screenWidth / 4) - (Assets.rightOptionLabel.getWidth() / 2), 350);

                // buttons at y 400
                g.drawImage(Assets.normalSweepButton, (screenWidth / 4) - (Assets.normalSweepButton.getWidth() / 2), 400);
                g.drawImage(Assets.alternateSweepButton, (screenWidth / 2) + (screenWidth / 4) - (Assets.alternateSweepButton.getWidth() / 2), 400);

                g.drawImage(Assets.optionFrame, (screenWidth / 4) - (Assets.optionFrame.getWidth() / 2), 530);
                g.drawImage(Assets.optionFrame, (screenWidth / 2) + (screenWidth / 4) - (Assets.optionFrame.getWidth() / 2), 530);

                g.drawImage(Assets.freeSweepLabel, (screenWidth / 2) - (Assets.freeSweepLabel.getWidth() / 2), 630);

                g.drawImage(Assets.freeSweepInfo, (screenWidth / 2) - (Assets.freeSweepInfo.getWidth() / 2), 760);
            }
        }
    }

    @Override
    public void onUpdate()
    {
        // Events are fetched outside the try block; any exception in handleTouches is swallowed,
        // which drops that frame's remaining touches.
        List<TouchEvent> theTouchEvents = game.getInput().getTouchEvents();
        try
        {
            handleTouches(theTouchEvents);
        }
        catch (Exception e)
        {
        }
    }
}
