/*
 * Shows a loading screen with a rotating two-dot spinner over a speaker graphic and a status log,
 * while a chain of background threads prepares the app. On its first call, onUpdate loads the few
 * images that onDraw needs and flags the rest as pending. The first onDraw that sees the flag
 * starts loadImages, and each stage then starts the next on a new thread: images, audio engine,
 * permissions, update check, subscription, and adverts for non-subscribers, before switching to
 * the next screen. Each stage logs a label and then a result, drawn as paired rows, and the log
 * lists share the instance lock with onDraw.
 */
package app.screens;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.core.Assets;
import app.core.Screen;
import app.framework.Canvas;
import app.framework.Canvas.PixelFormat;
import app.framework.GameHost;
import app.main.MainActivity;
import util.LoadProgress;

public class LoadingScreen extends Screen
{
	/**
	 * Stays true until the first onUpdate, which uses it to load the logo images exactly once.
	 */
	private boolean firstRun = true;
	/**
	 * Set by onUpdate after loadLogos and cleared by onDraw as it starts loadImages, so the
	 * background load begins only at the end of a drawn frame.
	 */
	private boolean assetsPending = false;
	private boolean logoPending = false;
	/**
	 * Direction of the pulseGreen ramp in onDraw: true climbs toward 180, false falls toward 0.
	 */
	private boolean pulseUp = false;
	/**
	 * Stepped once per onDraw and wrapped within 0..16; spinForward picks whether it counts up or
	 * down.
	 */
	int frame = 0;
	Random random = new Random();
	boolean spinForward = false;
	private final String logTag = "LOADINGSCREEN";
	/**
	 * Initialised after the superclass constructor returns, so it captures the inherited game
	 * reference as set at that point; every worker thread reaches the host through it.
	 */
	private final GameHost host = game;
	/**
	 * Green channel for pulsePaint, kept within 0..180 by the ramp in onDraw.
	 */
	private int pulseGreen = 180;
	/**
	 * Stage labels and their results, matched by index: row i shows leftLines[i] at the left edge
	 * and rightLines[i] at the right edge.
	 */
	private List<String> leftLines = new ArrayList<String>();
	private List<String> rightLines = new ArrayList<String>();
	
	// Engine checks
	private boolean permissionsChecking = false;
	private boolean subscriptionChecking = false;
	private boolean advertsChecking = false;
	private boolean engineStarting = false;
	
	// Arc variables
	float spinAngle = 0;
	float spinAngleOffset = 0;
	/**
	 * Distance in pixels from the speaker centre to each spinner dot.
	 */
	float spinRadius = 140.0f;
	float spinnerCenterY = 330.0f;
	
	/**
	 * Recomputed from spinAngle every onDraw before the dots are drawn.
	 */
	float dot1X = 0;
	float dot1Y = 0;
	float dot2X = 0;
	float dot2Y = 0;
	float dot3X = 0;
	float dot3Y = 0;
	float dot4X = 0;
	float dot4Y = 0;
	
	int selectedIndex = 0;
	boolean firstFrame = true;
	boolean skipIntro = false;
	
	DecimalFormat decimalFormat = new DecimalFormat("#.##");
	
	// Screen text paint
	Paint titlePaint;
	Paint pulsePaint;
	Paint leftPaint;
	Paint rightPaint;
	
	/**
	 * Clip rectangle for the status log, set in the constructor from the screen size.
	 */
	private int logX = 0;
	private int logY = 0;
	private int logWidth = 0;
	private int logHeight = 0;
	
	public LoadingScreen(GameHost host)
	{
		super(host);
		
		// Setup our paints
		titlePaint = new Paint();
		titlePaint.setTextSize(40);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setAntiAlias(true);
		// titlePaint and pulsePaint start at the same green (0, 180, 0); only pulsePaint is
		// recoloured each frame.
		titlePaint.setColor(Color.rgb(0, pulseGreen, 0));
		
		pulsePaint = new Paint();
		pulsePaint.setTextSize(40);
		pulsePaint.setTextAlign(Align.CENTER);
		pulsePaint.setAntiAlias(true);
		pulsePaint.setColor(Color.rgb(0, pulseGreen, 0));
		
		leftPaint = new Paint();
		leftPaint.setTextSize(30);
		leftPaint.setTextAlign(Align.LEFT);
		leftPaint.setAntiAlias(true);
		leftPaint.setColor(Color.rgb(180, 180, 180));
		
		rightPaint = new Paint();
		rightPaint.setTextSize(30);
		rightPaint.setTextAlign(Align.RIGHT);
		rightPaint.setAntiAlias(true);
		rightPaint.setColor(Color.rgb(180, 180, 180));
		
		// The log box is inset 10 px from each side and ends 180 px above the bottom: on a
		// 1280-pixel-high screen logY is 900 and the box covers 900 to 1100.
		logX = 10;
		logY = screenHeight-380;
		logWidth = screenWidth-20;
		logHeight = 200;
	}
	
	/**
	 * Runs the audio engine stage on its own thread: it sets the engine up, starts it, then polls
	 * MainActivity every 100 ms with no timeout until the engine reports ready. Whether this
	 * succeeds or throws, the thread ends by starting checkPermissions, so the chain carries on
	 * even if the engine stage fails.
	 */
	private void initEngine()
	{
		Thread engineThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Mark engine as currently starting
					engineStarting = true;
					
					// Pause a tad for natural time
					Thread.sleep(100);
					
					// Set up the engine
					host.getAudio().setup();
						
					// Start the engine
					host.getAudio().start();
		
					// Wait for the engine to be ready
					while (!((MainActivity)host).isEngineReady())
					{
						Thread.sleep(100);
					}
				}
				catch (Exception e)
				{
					// Any failure, including a ClassCastException when host is not a MainActivity,
					// is printed and absorbed, and control falls through to the permission stage.
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
				
				// Mark engine as finished starting
				engineStarting = false;
				
				// Continue with permission checks
				checkPermissions();					
			}
		};
		
		engineThread.start();
	}
	
	/**
	 * Requests seven permission steps strictly in order, issuing each one only after the previous
	 * step's done flag turns true. Each wait polls every 100 ms with no timeout, so a step that
	 * never completes holds the whole loading chain at this point.
	 */
	private void checkPermissions()
	{
		Thread updateThread = new Thread()
		{
			public void run()
			{
				try
				{
					permissionsChecking = true;
					
					LoadProgress.show(host, logTag, "Checking Permissions");
					addLeftLine("Checking Permissions");
					
					// Pause a tad for natural time
					Thread.sleep(100);
					
					// Each requestStepN receives the host cast to MainActivity.
					host.getPermissions().requestStep1((MainActivity)host);
					while (!host.getPermissions().step1Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep2((MainActivity)host);
					while (!host.getPermissions().step2Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep3((MainActivity)host);
					while (!host.getPermissions().step3Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep4((MainActivity)host);
					while (!host.getPermissions().step4Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep5((MainActivity)host);
					while (!host.getPermissions().step5Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep6((MainActivity)host);
					while (!host.getPermissions().step6Done)
					{
						Thread.sleep(100);
					}
					
					host.getPermissions().requestStep7((MainActivity)host);
					while (!host.getPermissions().step7Done)
					{
						Thread.sleep(100);
					}
					
					// Permissions done
					LoadProgress.hide(host, logTag);
					// Pairs with the "Checking Permissions" label added above; if any step throws,
					// no result is added for that row.
					addRightLine("DONE");
				}
				catch (Exception e)
				{
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
				// Reached on both success and failure, so the update check always follows the
				// permission stage.
				checkUpdates();
			}
		};
		
		updateThread.start();
	}
	
	/**
	 * Asks MainActivity to start the subscription check and polls isSubscriptionChecked every 100
	 * ms. getModeFlag() then decides both the logged result and the next step: true logs
	 * SUBSCRIBED and goes straight to the next screen, while false logs "No Subscription" and runs
	 * initAdverts first.
	 */
	private void checkSubscription()
	{
		Thread subscriptionThread = new Thread("Check Subscription Status Thread")
		{
			public void run()
			{
				try
				{		
					LoadProgress.show(host, logTag, "Checking Subscription Status");
					addLeftLine("Checking Subscription Status");
					subscriptionChecking = true;
					
					// Start the subscription check
					((MainActivity)host).startSubscriptionCheck();
					
					// Wait for checks to be finished
					while (!((MainActivity)host).isSubscriptionChecked())
					{
						Thread.sleep(100);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
				
				// Runs after the catch, so a result is logged and the flow continues even if the
				// check threw.
				subscriptionChecking = false;
				LoadProgress.hide(host, logTag);
				addRightLine(host.getSettings().getModeFlag() ? "SUBSCRIBED" : "No Subscription");
				
				// Update the settings button state
				host.getSettings().setEnabled(false);
				
				// Continue check adverts
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (!host.getSettings().getModeFlag())
				{
					initAdverts();
				}
				else
				{
					// Picks SoundbankDownloadScreen when MainActivity.billingHelper is non-null,
					// otherwise MusicPlayerScreen; the switch is requested from this worker
					// thread.
					host.setScreen(((MainActivity)host).billingHelper != null?new SoundbankDownloadScreen(host):new MusicPlayerScreen(host), false);
				}
			}
		};
		
		subscriptionThread.start();
	}
	
	/**
	 * Reached only for non-subscribers. Keeps MainActivity.advertsBusy true from the start of the
	 * stage until the result is logged. It starts the adverts, polls the ad controller's
	 * initialised flag every 100 ms, then shows them. Whatever happens in the try, it clears the
	 * flag and moves to the same next-screen choice as the subscribed path.
	 */
	private void initAdverts()
	{
		Thread advertThread = new Thread("Init Adverts Thread")
		{
			public void run()
			{
				try
				{	
					((MainActivity)host).advertsBusy = true;
					LoadProgress.show(host, logTag, "Initialising Adverts");
					addLeftLine("Initialising Adverts");
					advertsChecking = true;
					
					((MainActivity)host).startAdverts();
					
					// Wait for checks to be finished
					while (!host.getAdController().initialised)
					{
						Thread.sleep(100);
					}
					
					((MainActivity)host).showAdverts();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
				
				advertsChecking = false;
				LoadProgress.hide(host, logTag);
				addRightLine("DONE");
				
				((MainActivity)host).advertsBusy = false;
				
				// Continue to the next screen
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Same choice as the subscribed branch in checkSubscription: the download screen
				// when billingHelper exists, otherwise the music player.
				host.setScreen(((MainActivity)host).billingHelper != null?new SoundbankDownloadScreen(host):new MusicPlayerScreen(host), false);
			}
		};
		
		advertThread.start();
	}
	
	/**
	 * Decodes every remaining image into the static Assets fields as RGB565 on a background
	 * thread. Unlike the other stages, the call to the next stage is inside the try. A failure on
	 * any image therefore skips the remaining decodes and never starts initEngine, leaving the
	 * screen on the spinner.
	 */
	private void loadImages()
	{
		Thread loadingThread = new Thread("Load Assets Thread")
		{
			public void run()
			{
				try
				{
					LoadProgress.show(host, logTag, "Loading Assets");
					addLeftLine("Loading Assets");
					
					// Pause for a tad
					Thread.sleep(100);
					
					// All decodes go through the host canvas, and each result is stored in its own
					// field, independent of the others.
					Canvas canvas = host.getCanvas();
			    	Assets.home1 = canvas.loadBitmap("home1.png", PixelFormat.RGB565);
			    	Assets.home2 = canvas.loadBitmap("home2.png", PixelFormat.RGB565);
			    	Assets.about1 = canvas.loadBitmap("about1.png", PixelFormat.RGB565);
			    	Assets.about2 = canvas.loadBitmap("about2.png", PixelFormat.RGB565);
			    	Assets.play1 = canvas.loadBitmap("play1.png", PixelFormat.RGB565);
			    	Assets.play2 = canvas.loadBitmap("play2.png", PixelFormat.RGB565);
			    	Assets.stop1 = canvas.loadBitmap("stop1.png", PixelFormat.RGB565);
			    	Assets.stop2 = canvas.loadBitmap("stop2.png", PixelFormat.RGB565);
			    	Assets.stop3 = canvas.loadBitmap("stop3.png", PixelFormat.RGB565);
			    	Assets.menu = canvas.loadBitmap("menu.png", PixelFormat.RGB565);
			    	
			    	Assets.logo3 = canvas.loadBitmap("logo3.png", PixelFormat.RGB565);
			    	
			    	Assets.userRecorder = canvas.loadBitmap("userecorder.png", PixelFormat.RGB565);
			    	
			    	Assets.volume = canvas.loadBitmap("volume.png", PixelFormat.RGB565);
			    	Assets.knob = canvas.loadBitmap("knob.png", PixelFormat.RGB565);
			    	
			    	Assets.facebook = canvas.loadBitmap("facebook.png", PixelFormat.RGB565);
			    	Assets.twitter = canvas.loadBitmap("twitter.png", PixelFormat.RGB565);
			    	Assets.web = canvas.loadBitmap("web.png", PixelFormat.RGB565);
			    	Assets.youtube = canvas.loadBitmap("youtube.png", PixelFormat.RGB565);
			    	
			    	Assets.amazonAppImage = canvas.loadBitmap("amazonappimage.png", PixelFormat.RGB565);
			    	Assets.googleAppImage = canvas.loadBitmap("googleappimage.png", PixelFormat.RGB565);
			    	Assets.rateApp = canvas.loadBitmap("rateapp.png", PixelFormat.RGB565);
			    	Assets.remindMeLater = canvas.loadBitmap("remindmelater.png", PixelFormat.RGB565);
			    	Assets.dontShowAgain = canvas.loadBitmap("dontshowagain.png", PixelFormat.RGB565);
			    	Assets.downloadSoundbank = canvas.loadBitmap("downloadsoundbank.png", PixelFormat.RGB565);
			    	
			    	// Advert images
			    	Assets.watchVideo = canvas.loadBitmap("watchvideo.png", PixelFormat.RGB565);
			    	Assets.maybeLater = canvas.loadBitmap("maybelater.png", PixelFormat.RGB565);
			    	
			    	// Subscription images
			    	Assets.subscription = canvas.loadBitmap("subscription.png", PixelFormat.RGB565);
			    	Assets.monthly = canvas.loadBitmap("monthly.png", PixelFormat.RGB565);
			    	Assets.yearly = canvas.loadBitmap("yearly.png", PixelFormat.RGB565);
			    	Assets.threePound = canvas.loadBitmap("3pound.png", PixelFormat.RGB565);
			    	Assets.twentyFivePound = canvas.loadBitmap("25pound.png", PixelFormat.RGB565);
			    	Assets.googlePlaySubscribe = canvas.loadBitmap("googleplaysubscribe.png", PixelFormat.RGB565);
			    	Assets.addTax = canvas.loadBitmap("addtax.png", PixelFormat.RGB565);
			    	Assets.pleaseSubscribe = canvas.loadBitmap("pleasesubscribe.png", PixelFormat.RGB565);
			    	Assets.alreadyHaveMonthly = canvas.loadBitmap("alreadyhavemonthly.png", PixelFormat.RGB565);
			    	Assets.alreadyHaveYearly = canvas.loadBitmap("alreadyhaveyearly.png", PixelFormat.RGB565);
			    	Assets.perMonth = canvas.loadBitmap("permonth.png", PixelFormat.RGB565);
			    	Assets.perYear = canvas.loadBitmap("peryear.png", PixelFormat.RGB565);
			    	
			    	Assets.download = canvas.loadBitmap("download.png", PixelFormat.RGB565);
			    	Assets.removeAds = canvas.loadBitmap("removeads.png", PixelFormat.RGB565);
			    	Assets.removeAdverts = canvas.loadBitmap("removeadverts.png", PixelFormat.RGB565);
			    	
			    	Assets.settings1 = canvas.loadBitmap("settings1.png", PixelFormat.RGB565);
			    	Assets.settings2 = canvas.loadBitmap("settings2.png", PixelFormat.RGB565);
			    	Assets.clickBack = canvas.loadBitmap("clickback.png", PixelFormat.RGB565);
			    	Assets.manageSubscription = canvas.loadBitmap("managesubscription.png", PixelFormat.RGB565);

			    	// Screen images
			    	Assets.alternateSweepButton = canvas.loadBitmap("alternatesweepbutton.png", PixelFormat.RGB565);
			    	Assets.alternateSweepInfo = canvas.loadBitmap("alternatesweepinfo.png", PixelFormat.RGB565);
			    	Assets.alternateSweepLabel = canvas.loadBitmap("alternatesweeplabel.png", PixelFormat.RGB565);
			    	Assets.backButton = canvas.loadBitmap("backbutton.png", PixelFormat.RGB565);
			    	Assets.downloadButton = canvas.loadBitmap("downloadbutton.png", PixelFormat.RGB565);
			    	Assets.downloadSoundbankButton = canvas.loadBitmap("downloadsoundbankbutton.png", PixelFormat.RGB565);
			    	Assets.downloadingImage = canvas.loadBitmap("downloadingimage.png", PixelFormat.RGB565);
			    	Assets.freeSweepInfo = canvas.loadBitmap("freesweepinfo.png", PixelFormat.RGB565);
			    	Assets.freeSweepLabel = canvas.loadBitmap("freesweeplabel.png", PixelFormat.RGB565);
			    	Assets.headerLogo = canvas.loadBitmap("headerlogo.png", PixelFormat.RGB565);
			    	Assets.headerTitle = canvas.loadBitmap("headertitle.png", PixelFormat.RGB565);
			    	Assets.iconButton = canvas.loadBitmap("iconbutton.png", PixelFormat.RGB565);
			    	Assets.leftOptionLabel = canvas.loadBitmap("leftoptionlabel.png", PixelFormat.RGB565);
			    	Assets.manageSubscriptionButton = canvas.loadBitmap("managesubscriptionbutton.png", PixelFormat.RGB565);
			    	Assets.maybeLaterButton = canvas.loadBitmap("maybelaterbutton.png", PixelFormat.RGB565);
			    	Assets.monthlyPlanTitle = canvas.loadBitmap("monthlyplantitle.png", PixelFormat.RGB565);
			    	Assets.monthlyPrice = canvas.loadBitmap("monthlyprice.png", PixelFormat.RGB565);
			    	Assets.monthlyPriceNote = canvas.loadBitmap("monthlypricenote.png", PixelFormat.RGB565);
			    	Assets.nextButton = canvas.loadBitmap("nextbutton.png", PixelFormat.RGB565);
			    	Assets.nextButtonPressed = canvas.loadBitmap("nextbuttonpressed.png", PixelFormat.RGB565);
			    	Assets.normalSweepButton = canvas.loadBitmap("normalsweepbutton.png", PixelFormat.RGB565);
			    	Assets.normalSweepInfo = canvas.loadBitmap("normalsweepinfo.png", PixelFormat.RGB565);
			    	Assets.normalSweepLabel = canvas.loadBitmap("normalsweeplabel.png", PixelFormat.RGB565);
			    	Assets.optionButton = canvas.loadBitmap("optionbutton.png", PixelFormat.RGB565);
			    	Assets.optionButtonOn = canvas.loadBitmap("optionbuttonon.png", PixelFormat.RGB565);
			    	Assets.optionFrame = canvas.loadBitmap("optionframe.png", PixelFormat.RGB565);
			    	Assets.plansFooter = canvas.loadBitmap("plansfooter.png", PixelFormat.RGB565);
			    	Assets.playButton = canvas.loadBitmap("playbutton.png", PixelFormat.RGB565);
			    	Assets.playButtonActive = canvas.loadBitmap("playbuttonactive.png", PixelFormat.RGB565);
			    	Assets.playerTab = canvas.loadBitmap("playertab.png", PixelFormat.RGB565);
			    	Assets.playerTabPressed = canvas.loadBitmap("playertabpressed.png", PixelFormat.RGB565);
			    	Assets.reel = canvas.loadBitmap("reel.png", PixelFormat.RGB565);
			    	Assets.reelIdle = canvas.loadBitmap("reelidle.png", PixelFormat.RGB565);
			    	Assets.reelPeak = canvas.loadBitmap("reelpeak.png", PixelFormat.RGB565);
			    	Assets.rightOptionLabel = canvas.loadBitmap("rightoptionlabel.png", PixelFormat.RGB565);
			    	Assets.rightReelBack = canvas.loadBitmap("rightreelback.png", PixelFormat.RGB565);
			    	Assets.secondButton = canvas.loadBitmap("secondbutton.png", PixelFormat.RGB565);
			    	Assets.secondButtonPressed = canvas.loadBitmap("secondbuttonpressed.png", PixelFormat.RGB565);
			    	Assets.sliderKnob = canvas.loadBitmap("sliderknob.png", PixelFormat.RGB565);
			    	Assets.sliderLabel = canvas.loadBitmap("sliderlabel.png", PixelFormat.RGB565);
			    	Assets.soundbankButton = canvas.loadBitmap("soundbankbutton.png", PixelFormat.RGB565);
			    	Assets.soundbankButtonSelected = canvas.loadBitmap("soundbankbuttonselected.png", PixelFormat.RGB565);
			    	Assets.soundbankHeader = canvas.loadBitmap("soundbankheader.png", PixelFormat.RGB565);
			    	Assets.startButton = canvas.loadBitmap("startbutton.png", PixelFormat.RGB565);
			    	Assets.startButtonSelected = canvas.loadBitmap("startbuttonselected.png", PixelFormat.RGB565);
			    	Assets.stopButton = canvas.loadBitmap("stopbutton.png", PixelFormat.RGB565);
			    	Assets.stopButtonActive = canvas.loadBitmap("stopbuttonactive.png", PixelFormat.RGB565);
			    	Assets.stopButtonPressed = canvas.loadBitmap("stopbuttonpressed.png", PixelFormat.RGB565);
			    	Assets.subscribeButton = canvas.loadBitmap("subscribebutton.png", PixelFormat.RGB565);
			    	Assets.subtitle = canvas.loadBitmap("subtitle.png", PixelFormat.RGB565);
			    	Assets.subtitleImage = canvas.loadBitmap("subtitleimage.png", PixelFormat.RGB565);
			    	Assets.supportBanner = canvas.loadBitmap("supportbanner.png", PixelFormat.RGB565);
			    	Assets.supportBannerFooter = canvas.loadBitmap("supportbannerfooter.png", PixelFormat.RGB565);
			    	Assets.supportButton = canvas.loadBitmap("supportbutton.png", PixelFormat.RGB565);
			    	Assets.supportButtonPressed = canvas.loadBitmap("supportbuttonpressed.png", PixelFormat.RGB565);
			    	Assets.supportTab = canvas.loadBitmap("supporttab.png", PixelFormat.RGB565);
			    	Assets.supportTabSelected = canvas.loadBitmap("supporttabselected.png", PixelFormat.RGB565);
			    	Assets.titleImage = canvas.loadBitmap("titleimage.png", PixelFormat.RGB565);
			    	Assets.watchVideoButton = canvas.loadBitmap("watchvideobutton.png", PixelFormat.RGB565);
			    	Assets.yearlyPlanTitle = canvas.loadBitmap("yearlyplantitle.png", PixelFormat.RGB565);
			    	Assets.yearlyPrice = canvas.loadBitmap("yearlyprice.png", PixelFormat.RGB565);
			    	Assets.yearlyPriceNote = canvas.loadBitmap("yearlypricenote.png", PixelFormat.RGB565);
			    	
		    		// Reached only after every decode above has succeeded.
		    		LoadProgress.hide(host, logTag);
					addRightLine("DONE");
					
					Thread.sleep(100);
					
					// Starts the engine stage on its own new thread, so this thread ends right
					// after.
					initEngine();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
			}
		};
		
		loadingThread.start();
	}
	
	/**
	 * Runs synchronously on the caller's thread from onUpdate. It loads every image that onDraw
	 * dereferences (background, logo, title, speaker mesh and yellow mesh), so it must run before
	 * the first onDraw.
	 */
	private void loadLogos(Canvas canvas)
	{
		// Load logo
    	Assets.logo = canvas.loadBitmap("logo.png", PixelFormat.RGB565);
    	Assets.title = canvas.loadBitmap("title.png", PixelFormat.RGB565);
    	Assets.background = canvas.loadBitmap("background.png", PixelFormat.RGB565);
    	Assets.backgroundTitle = canvas.loadBitmap("backgroundtitle.png", PixelFormat.RGB565);
    	
		// Load speaker mesh and logo
    	Assets.speakerMesh = canvas.loadBitmap("speakermesh.png", PixelFormat.RGB565);
    	Assets.speaker = canvas.loadBitmap("speaker.png", PixelFormat.RGB565);
    	Assets.speaker2 = canvas.loadBitmap("speaker2.png", PixelFormat.RGB565);
    	
    	// Load yellow speaker mesh
    	Assets.logoYellowMesh = canvas.loadBitmap("logoYellow300Mesh.png", PixelFormat.RGB565);
	}
	
	/**
	 * Appends a stage label and keeps at most five rows. When a sixth label arrives, the list
	 * grows to 6 and index 0 is removed from both lists, so every row shifts up by one and left
	 * and right stay paired. Synchronized with onDraw so the rows do not change mid-draw.
	 */
	private synchronized void addLeftLine(String line)
	{
		leftLines.add(line);
		if (leftLines.size() > 5)
		{
			leftLines.remove(0);
			rightLines.remove(0);
		}
	}
	
	/**
	 * Adds the result for the latest label; pairing by index relies on each stage adding its label
	 * first.
	 */
	private synchronized void addRightLine(String line)
	{
		rightLines.add(line);
	}
	
	/**
	 * Queries app status through the network helper, then reads the sound-enabled setting. When it
	 * is off, the thread switches to MaintenanceScreen and returns, which skips checkSubscription
	 * and ends the chain. When it is on, the thread starts a soundbank check, pings the tutorial
	 * link, loads the soundbank list and reports to billing that updates were checked. Any
	 * exception is printed, and the subscription stage still runs.
	 */
	public void checkUpdates()
	{
		Thread checkThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{	
					LoadProgress.show(host, logTag, "Checking for Updates");
					addLeftLine("Checking for Updates");
					
					// Pause for a tad
					Thread.sleep(100);
					
					host.getNetwork().checkAppStatus((MainActivity)host);
					
					if (!host.getSettings().getSoundEnabled())
					{
						host.setScreen(new MaintenanceScreen(host), false);
						// Returning inside the try bypasses the checkSubscription call after the
						// catch.
						return;
					}
					else
					{
						// Force a download check
						host.getBilling().beginSoundbankCheck();
					}
					
					host.getNetwork().pingTutorialLink();
					host.getSettings().loadSoundBankList();
					host.getBilling().onUpdatesChecked();
					
			    	LoadProgress.hide(host, logTag);
		    		addRightLine("DONE");
		    		
		    		Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter( writer );
					e.printStackTrace( printWriter );
					writer.toString();
				}
				
				checkSubscription();
			}
		};
		
		checkThread.start();
	}
	
	@Override
	public void onPause()
	{

	}

	@Override
	public void onEnter()
	{

	}

	/**
	 * Draws the background, logo, title and divider, then the spinner, then the clipped status
	 * log, and advances the animation counters once per call. It is synchronized with the two add
	 * methods, so the log lists cannot change while they are being iterated. The final block
	 * starts the background loading chain on the first frame after loadLogos.
	 */
	@Override
	public synchronized void onDraw()
	{
		// Grab canvas & draw background
    	Canvas canvas = host.getCanvas();
    	canvas.drawScaledImage(Assets.background, 0, 0, screenWidth, screenHeight, 0, 0, Assets.background.getWidth(), Assets.background.getHeight());
    	
    	// Draw logo and title
    	canvas.drawImage(Assets.logo, screenWidth/2-Assets.logo.getWidth()/2, 0);
    	canvas.drawImage(Assets.title, screenWidth/2-Assets.title.getWidth()/2, 100);
    	
    	canvas.drawRect(10, 220, screenWidth-20, 5, Color.BLACK);
    	
    	// Spinner effect
    	dot1X = (float)(screenWidth/2-spinRadius*Math.cos(spinAngle));
    	dot1Y = (float)(Assets.speakerMesh.getHeight()/2+410+spinRadius*Math.sin(spinAngle));
    	dot2X = (float)(screenWidth/2+spinRadius*Math.cos(spinAngle));
    	dot2Y = (float)(Assets.speakerMesh.getHeight()/2+410-spinRadius*Math.sin(spinAngle));
    	// Subtracting 0.09 rad per frame turns the pair one full revolution in about 70 frames (2π
    	// / 0.09 ≈ 69.8).
    	spinAngle -= 0.09;
    	
    	// Fill the spinner center
    	canvas.drawCircle(screenWidth/2, Assets.speakerMesh.getHeight()/2+410, Assets.speakerMesh.getWidth()/2, Color.BLACK);
    	
    	// Draw the yellow mesh
    	canvas.drawImage(Assets.logoYellowMesh, screenWidth/2-Assets.speakerMesh.getWidth()/2, 410);
    	
    	// Draw the speaker mesh
    	canvas.drawImage(Assets.speakerMesh, screenWidth/2-Assets.speakerMesh.getWidth()/2, 410);
    	
    	canvas.drawCircle((int)dot1X, (int)dot1Y, 4, Color.WHITE);
    	canvas.drawCircle((int)dot2X, (int)dot2Y, 4, Color.WHITE);
    	
    	// The clip keeps log text inside the box. Rows are 33 px apart starting 40 px below its
    	// top, so the fifth row sits at logY + 172, within the 200 px height.
    	canvas.setClip(logX, logY, logWidth, logHeight);
    	for (int i = 0; i < leftLines.size(); i++)
    	{
    		canvas.drawText(leftLines.get(i), 40, logY + 40 + i*33, leftPaint);
    	}
    	
    	for (int i = 0; i < rightLines.size(); i++)
    	{
    		// Results are right-aligned at screenWidth - 40, mirroring the labels at x 40, so each
    		// row's label and result sit at opposite edges.
    		canvas.drawText(rightLines.get(i), screenWidth-40, logY + 40 + i*33, rightPaint);
    	}
		
		// Get spinner value
		if (spinForward)
		{
			frame--;
			if (frame < 0)
			{
				frame = 16;
			}
		}
		else
		{
			frame++;
			if (frame > 16)
			{
				frame = 0;
			}
		}
		
		// Do next pulse for green
		if (pulseUp)
		{
			pulseGreen += 15;
			if (pulseGreen > 180)
			{
				pulseUp = false;
				pulseGreen = 180;
			}
		}
		else
		{
			pulseGreen -= 15;
			if (pulseGreen < 0)
			{
				pulseUp = true;
				pulseGreen = 0;
			}
		}
		
		pulsePaint.setColor(Color.rgb(0, pulseGreen, 0));
		
	    // Check if stage was changed
		if (assetsPending)
		{
			// Clearing the flag before the call ensures loadImages is started only once.
			assetsPending = false;
			
			// Start loading images
			loadImages();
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

	/**
	 * On its first call only, loads the logo images synchronously and sets assetsPending, so the
	 * next onDraw launches the rest of the load; later calls only fetch the canvas.
	 */
	@Override
	public void onUpdate()
	{
		// Get canvas
    	Canvas canvas = host.getCanvas();
    	
		// Load the logos on the first run
		if (firstRun)
		{
			firstRun = false;
			loadLogos(canvas);
			
			// Mark as pending until this frame completes drawing
			assetsPending = true;
		}
	}
}
