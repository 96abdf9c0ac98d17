/*
 * Shows the title menu with branding, a subscription button, a player button and social icons, and
 * routes taps to other screens or to a browser. When update checking is on, the first onUpdate
 * shows a blocking progress dialog on the UI thread and starts a thread that asks a server for the
 * latest soundbank id. When that finishes it sets updateFinished, which lets onUpdate offer a
 * one-time advert-removal dialog to non-subscribers. onDraw only renders and steps the blink
 * counter.
 */
package app.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Random;

import app.core.Assets;
import app.core.Screen;
import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;
import app.main.MainActivity;

public class TitleScreen extends Screen
{	
	Paint titlePaint;
	Paint copyrightPaint;
	Paint taglinePaint;
	private ProgressDialog updateDialog;
	int blinkFrame = 0;
	Random random = new Random();
	boolean blinkUp = false;
	/**
	 * True means no server check will be started: it is set in the constructor when
	 * checkForUpdates is false, or by the first onUpdate once the check has been launched.
	 */
	private boolean updateChecked = false;
	/**
	 * Set by the check thread after dismissing the dialog, whether the request succeeded or not;
	 * gates the advert prompt.
	 */
	private boolean updateFinished = false;
	/**
	 * Cleared the first time the advert prompt is posted, so the prompt appears at most once per
	 * screen instance.
	 */
	private boolean adsPending = true;
	private boolean promptPending = false;

	private int screenWidth;
	private int screenHeight;
	private final GameHost host = game;
	
	public TitleScreen(GameHost host, boolean checkForUpdates)
	{
		super(host);
		
		// Setup our paints
    	titlePaint = new Paint();
    	titlePaint.setTextSize(30);
    	titlePaint.setTextAlign(Align.CENTER);
    	titlePaint.setAntiAlias(true);
    	titlePaint.setColor(Color.WHITE);
    	
    	copyrightPaint = new Paint();
    	copyrightPaint.setTextSize(30);
    	copyrightPaint.setTextAlign(Align.CENTER);
    	copyrightPaint.setAntiAlias(true);
    	copyrightPaint.setColor(Color.BLACK);
    	
    	taglinePaint = new Paint();
    	taglinePaint.setTextSize(25);
    	taglinePaint.setTextAlign(Align.CENTER);
    	taglinePaint.setAntiAlias(true);
    	taglinePaint.setColor(Color.BLACK);
    	
    	// Width and height are read from the canvas once and reused for all layout and hit
    	// testing.
    	screenWidth = host.getCanvas().getWidth();
		screenHeight = host.getCanvas().getHeight();
		
		// Random the blink frame a bit
		if (random.nextInt(2) == 1)
		{
			blinkUp = true;
			blinkFrame = 16;
		}
		
		if (!checkForUpdates)
		{
			updateChecked = true;
		}
	}

	@Override
	public void onPause()
	{
		
	}

	@Override
	public void onEnter()
	{
		
	}

	@Override
	public void onDraw()
	{
		// Grab canvas & clear screen
    	Canvas canvas = host.getCanvas();
    	canvas.clear(Color.BLACK);
    	
    	canvas.drawImage(Assets.backgroundTitle, 0, 0);
    	canvas.drawImage(Assets.logo, screenWidth/2-Assets.logo.getWidth()/2, 20);
    	canvas.drawImage(Assets.title, 0, 150);
    	
    	canvas.drawImage(Assets.subscription, screenWidth/2-Assets.subscription.getWidth()/2, 400);
    	canvas.drawImage(Assets.userRecorder, screenWidth/2-Assets.userRecorder.getWidth()/2, 500);
    	
    	canvas.drawText("Copyright \u00a9 2014 - All Rights Reserved", screenWidth/2, 970, copyrightPaint);
    	canvas.drawText("Acme: Sounds (R) - www.AcmeSounds.example", screenWidth/2, 1010, copyrightPaint);
    	canvas.drawText("Leading Innovation in ITC Mobile Software", screenWidth/2, 1050, taglinePaint);
    	
    	// Draw the logo
    	canvas.drawImage(Assets.logo3, screenWidth-128-20, 1027);
    	canvas.drawImage(Assets.logo3, 20, 1027);
    	
    	// Draw the social media icons
    	canvas.drawImage(Assets.facebook, screenWidth/2-225, 1070);
    	canvas.drawImage(Assets.twitter, screenWidth/2-100, 1070);
    	canvas.drawImage(Assets.web, screenWidth/2+25, 1070);
    	canvas.drawImage(Assets.youtube, screenWidth/2+150, 1070);
		
		// Check blink frame...
		if (blinkUp)
		{
			// Wraps within 0..16 in either direction: counting down from 0 gives -1, which resets
			// to 16.
			blinkFrame--;
			if (blinkFrame < 0)
			{
				blinkFrame = 16;
			}
		}
		else
		{
			blinkFrame++;
			if (blinkFrame > 16)
			{
				blinkFrame = 0;
			}
		}
		
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onExit()
	{
		
	}

	@Override
	public void onBackPressed()
	{
		
	}

	@Override
	public void onUpdate()
	{
		try
		{
			// Have we allowed a server check for the latest soundbank?
			if (!updateChecked)
			{			
				updateChecked = true;
				
				((MainActivity)host).runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Show dialog
						showUpdateDialog();
						
						// Start server check for the latest soundbank id
						Thread updateThread = new Thread()
						{
							public void run()
							{
								checkSoundBankUpdate();
				        	}
						};
						updateThread.start();
					}
				});
			}
			
			// Prompt to remove adverts
			if (updateFinished && adsPending && !host.getSettings().getModeFlag() && host.getBilling().shouldPromptAdverts())
			{
				// Don't prompt again
				adsPending = false;
	    		
	    		new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
						{
						    @Override
						    public void onClick(DialogInterface dialog, int which) 
						    {
						        // Yes opens the soundbank menu, "Don't show again" stores choice 1
						        // with billing, and No only closes the dialog.
						        switch (which)
						        {
						        case DialogInterface.BUTTON_POSITIVE:
					        		// Open the subscription screen
					        		host.setScreen(new SoundbankMenuScreen(host), false);
						            break;
						        case DialogInterface.BUTTON_NEUTRAL:
						        	// Remember decision
						        	host.getBilling().setAdvertChoice(1);
						        	break;
						        case DialogInterface.BUTTON_NEGATIVE:
						            // No button clicked
						            break;
						        }
						    }
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity)host));
						builder.setTitle("Fed up of Adverts?")
							   .setMessage("Setup a Monthly or Yearly Subscription to remove all adverts, get FREE Theme Downloads, and get some cool subscriber only features")
							   .setPositiveButton("Yes", dialogClickListener)
						    .setNegativeButton("No", dialogClickListener)
						    .setNeutralButton("Don't show again", dialogClickListener).show();
					}
				});
			}
			
			List<TouchEvent> touches = host.getInput().getTouchEvents();
			int len = touches.size();
			for (int i = 0; i < len; i++) 
			{
				TouchEvent touch = touches.get(i);
				// Touch released
				if (touch.type == 1)
				{	
					// The player button's hit box is 250 px tall from y 500. When Assets.adFree is
					// true, a tap here is consumed without leaving the screen. Each handled tap
					// returns, so the remaining events in this batch are not examined.
					if (inBounds(touch, screenWidth/2-Assets.userRecorder.getWidth()/2, 500, Assets.userRecorder.getWidth(), 250))
					{
						if (!Assets.adFree)
						{
							// Load the music player screen
							host.setScreen(new MusicPlayerScreen(host), true);
						}
						return;
					}
					else if (inBounds(touch, screenWidth/2-Assets.subscription.getWidth()/2, 375, Assets.subscription.getWidth(), 100))
					{
						// Load soundbank menu screen
						host.setScreen(new SoundbankMenuScreen(host), false);
						return;
					}
					
					inBounds(touch, screenWidth/2, 800, 200, 50);
					
					// Icon hit boxes are 77 px squares starting 10 px above where the icons are
					// drawn at y 1070, at the same x positions.
					if (inBounds(touch, screenWidth/2-225, 1060, 77, 77))
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/AcmeSounds"));
						((MainActivity)host).startActivity(browserIntent);
						return;
					}
					else if (inBounds(touch, screenWidth/2-100, 1060, 77, 77))
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/AcmeSounds"));
						((MainActivity)host).startActivity(browserIntent);
						return;
					}
					else if (inBounds(touch, screenWidth/2+150, 1060, 77, 77))
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/AcmeSounds"));
						((MainActivity)host).startActivity(browserIntent);
						return;
					}
					else if (inBounds(touch, screenWidth/2+25, 1060, 77, 77))
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.acmesounds.example"));
						((MainActivity)host).startActivity(browserIntent);
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the worker thread. Reads the server response line by line into one string with no
	 * separators, and tells billing the soundbank is ready only when that text parses as an
	 * integer. Network and parse failures are ignored; afterwards the dialog is dismissed and
	 * updateFinished is set either way.
	 */
	public void checkSoundBankUpdate()
	{
		// Flag the soundbank check as started
		host.getBilling().beginSoundbankCheck();
		
		try
		{
	         // Create a URL for the desired page
	         URL url = new URL("http://www.acmesounds.example/getlatestsoundbankforsg1.php");

	         // Read all the text returned by the server
	         BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	         String str = "";
	         String answer = "";
	         while ((str = in.readLine()) != null)
	         {
	            answer += str;
	         }
	         
	         in.close();
	         
	         // The answer must be a number
	         Integer.parseInt(answer);
	         
	         // Continue
	         host.getBilling().soundbankReady();
		}
		catch (Exception e)
		{
			// Issue with internet - ignore
		}
		
		// Finish with update check!
		updateDialog.dismiss();
		updateFinished = true;
	}
	
	/**
	 * Non-cancelable, so the dialog stays on screen until checkSoundBankUpdate dismisses it.
	 */
	public void showUpdateDialog()
	{
		updateDialog = new ProgressDialog((MainActivity)host);
    	updateDialog.setTitle("Checking For Updates");
    	updateDialog.setMessage("Please wait...");
    	updateDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
    	updateDialog.show();
	}
}
