/*
 * Runs a support screen that shows the subscription state or a plan list, a soundbank download
 * status bar and two tabs. The constructor fixes paints and hit rectangles from the screen size
 * and bitmap sizes. onUpdate passes the touch events to handleTouches, which starts
 * checkSoundbankUpdate on its first run once ready is set, and onDraw paints the frame from the
 * shared fields. A background thread writes the volatile soundbank flags that drawing and touch
 * handling read. showingPlans switches the panel for users without the mode flag between a banner
 * and the plans, and the back key or the player tab lead to MusicPlayerScreen.
 */
package app.screens;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import app.core.Assets;
import app.core.Screen;
import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;
import app.main.MainActivity;

@SuppressWarnings("FieldCanBeLocal")
public class SupportScreen extends Screen {

	public SupportScreen(GameHost game) {
		super(game);

		highlightPaint = new Paint();
		highlightPaint.setTextSize(45);
		highlightPaint.setTextAlign(Align.CENTER);
		highlightPaint.setColor(Color.YELLOW);
		highlightPaint.setAntiAlias(true);

		smallWhitePaint = new Paint();
		smallWhitePaint.setTextSize(30);
		smallWhitePaint.setTextAlign(Align.CENTER);
		smallWhitePaint.setAntiAlias(true);
		smallWhitePaint.setColor(Color.WHITE);

		blackLeftPaint = new Paint();
		blackLeftPaint.setTextSize(30);
		blackLeftPaint.setTextAlign(Align.LEFT);
		blackLeftPaint.setAntiAlias(true);
		blackLeftPaint.setColor(Color.BLACK);

		titlePaint = new Paint();
		titlePaint.setTextSize(80);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(Color.BLACK);

		blackCenterPaint = new Paint();
		blackCenterPaint.setTextSize(30);
		blackCenterPaint.setTextAlign(Align.CENTER);
		blackCenterPaint.setAntiAlias(true);
		blackCenterPaint.setColor(Color.BLACK);

		whiteLeftPaint = new Paint();
		whiteLeftPaint.setTextSize(40);
		whiteLeftPaint.setTextAlign(Align.LEFT);
		whiteLeftPaint.setAntiAlias(true);
		whiteLeftPaint.setColor(Color.WHITE);

		bigWhitePaint = new Paint();
		bigWhitePaint.setTextSize(100);
		bigWhitePaint.setTextAlign(Align.CENTER);
		bigWhitePaint.setAntiAlias(true);
		bigWhitePaint.setColor(Color.WHITE);

		whiteCenterPaint = new Paint();
		whiteCenterPaint.setTextSize(30);
		whiteCenterPaint.setTextAlign(Align.CENTER);
		whiteCenterPaint.setAntiAlias(true);
		whiteCenterPaint.setColor(Color.WHITE);

		darkBrownPaint = new Paint();
		darkBrownPaint.setColor(Color.rgb(101, 67, 33));

		lightBrownPaint = new Paint();
		lightBrownPaint.setColor(Color.rgb(151, 117, 83));

		// Each element is centred by subtracting half its bitmap width from the screen centre; a
		// width of 1080 and a 300-wide icon give iconX 390.
		iconX = width / 2 - Assets.iconButton.getWidth() / 2;
		iconY = 450;
		iconWidth = Assets.iconButton.getWidth();
		iconHeight = Assets.iconButton.getHeight();

		secondX = width / 2 - Assets.secondButtonPressed.getWidth() / 2;
		secondY = iconY + Assets.iconButton.getHeight() + 20;
		secondWidth = Assets.secondButton.getWidth();
		secondHeight = Assets.secondButton.getHeight();

		// The tabs sit on either side of the centre with a 20-pixel gap, since thirdX starts 10
		// right of centre and fourthX ends 10 left of it; with a 100-tall tab, thirdY is 450 - 100
		// - 110 = 240, just below the divider drawn at y 220.
		thirdX = width / 2 + 10;
		thirdY = iconY - Assets.supportTab.getHeight() - 110;
		thirdWidth = Assets.supportTab.getWidth();
		thirdHeight = Assets.supportTab.getHeight();

		fourthX = width / 2 - Assets.playerTab.getWidth() - 10;
		fourthY = thirdY;
		fourthWidth = Assets.playerTab.getWidth();
		fourthHeight = Assets.playerTab.getHeight();

		// thirdAlt is never cleared, so the support tab always shows as selected; only fourthAlt
		// changes, and only while the player tab is held.
		thirdAlt = true;
		fourthAlt = false;

		panelX = 10;
		panelY = 360;
		panelWidth = width - 20;
		panelHeight = 500;

		// Centres the manage button in the left quarter of the panel: with a width of 1080,
		// panelWidth is 1060 and the centre is 1060/4 + 10 = 275.
		buttonX = panelWidth / 4 + panelX - Assets.manageSubscriptionButton.getWidth() / 2;
		buttonY = panelY + 410;
		buttonWidth = Assets.manageSubscriptionButton.getWidth();
		buttonHeight = Assets.manageSubscriptionButton.getHeight();

		barX = 10;
		// The soundbank bar starts 20 pixels under the panel, at 360 + 500 + 20 = 880.
		barY = panelY + panelHeight + 20;
		barWidth = panelWidth;
		barHeight = 210;

	}

	Paint highlightPaint, smallWhitePaint, blackLeftPaint, titlePaint,
			blackCenterPaint, whiteLeftPaint, bigWhitePaint, whiteCenterPaint;
	Paint darkBrownPaint, lightBrownPaint;
	private final int width = screenWidth, height = screenHeight;
	private int iconX, iconY, iconWidth, iconHeight, secondX, secondY, secondWidth, secondHeight;
	private int thirdX, thirdY, thirdWidth, thirdHeight, fourthX, fourthY, fourthWidth, fourthHeight;
	private boolean thirdAlt, fourthAlt;

	private int panelX, panelY, panelWidth, panelHeight;
	private int buttonX, buttonY, buttonWidth, buttonHeight;
	private int barX, barY, barWidth, barHeight;

	/**
	 * Chooses one of three messages from the flags written by the check thread; checkingSoundbank
	 * is tested first, so the checking text wins while a check runs. The download button sits at
	 * height - 340, the strip handleTouches tests.
	 */
	private void drawSoundbankStatus() {
		Canvas g = game.getCanvas();

		g.drawPanel(barX, barY, barWidth, barHeight);

		if (checkingSoundbank) {
			g.drawText("Checking for downloadable Soundbank", width / 2, height - 330, smallWhitePaint);
		} else if (soundbankAvailable) {
			g.drawText("Soundbank available for download", width / 2, height - 350, smallWhitePaint);
			g.drawImage(Assets.downloadSoundbankButton, width / 2 - Assets.downloadSoundbankButton.getWidth() / 2, height - 340);
		} else {
			g.drawText("NO Soundbank available for download", width / 2, height - 310, smallWhitePaint);
			g.drawText("Please check again later", width / 2, height - 270, smallWhitePaint);
		}
	}
	private boolean unusedFlag = false;
	private boolean showingPlans;

	/**
	 * Paints either the banner or plan list for users without the mode flag, or the current
	 * subscription type with an offer to switch; subscription types other than 0 and 1 leave the
	 * panel empty.
	 */
	private void drawSubscriptionPanel() {
		Canvas g = game.getCanvas();
		g.drawPanel(panelX, panelY, panelWidth, panelHeight);
		// smallWhitePaint is shared with drawSoundbankStatus, so the size and alignment changed in
		// the branches below are set back to 30 and centre before returning.
		smallWhitePaint.setColor(Color.WHITE);
		panelX = 10;
		panelWidth = width - 20;

		if (!game.getSettings().getModeFlag()) {
			if (!showingPlans) {
				g.drawImage(Assets.supportBanner, width / 2 - Assets.supportBanner.getWidth() / 2, panelY + 30);
				g.drawImage(Assets.supportBannerFooter, width / 2 - Assets.supportBannerFooter.getWidth() / 2, panelY + 380);
			} else {
				// Plan columns are centred at one quarter and three quarters of the screen width.
				g.drawImage(Assets.monthlyPlanTitle, width / 4 - Assets.monthlyPlanTitle.getWidth() / 2, panelY + 30);
				g.drawImage(Assets.yearlyPlanTitle, width / 2 + width / 4 - Assets.yearlyPlanTitle.getWidth() / 2, panelY + 30);
				g.drawImage(Assets.monthlyPrice, width / 4 - Assets.monthlyPrice.getWidth() / 2, panelY + 60);
				g.drawImage(Assets.yearlyPrice, width / 2 + width / 4 - Assets.yearlyPrice.getWidth() / 2, panelY + 60);
				g.drawImage(Assets.subscribeButton, width / 4 - Assets.subscribeButton.getWidth() / 2, panelY + 190);
				g.drawImage(Assets.subscribeButton, width / 2 + width / 4 - Assets.subscribeButton.getWidth() / 2, panelY + 190);
				g.drawImage(Assets.plansFooter, width / 2 - Assets.plansFooter.getWidth() / 2, panelY + 290);
			}
		} else {
			// 0 = monthly, 1 = yearly subscription
			if (game.getSettings().getSubscriptionType() == 0) {
				smallWhitePaint.setTextSize(35);
				smallWhitePaint.setTextAlign(Align.LEFT);
				g.drawText("Thank you for your support", panelX + 20, panelY + 55, smallWhitePaint);
				g.drawText("It is greatly appreciated!", panelX + 20, panelY + 95, smallWhitePaint);

				smallWhitePaint.setTextAlign(Align.CENTER);
				g.drawText("You have a", panelX + panelWidth / 4, panelY + 200, smallWhitePaint);
				g.drawText("MONTHLY", panelX + panelWidth / 4, panelY + 273, highlightPaint);
				g.drawText("Subscription", panelX + panelWidth / 4, panelY + 340, smallWhitePaint);
				g.drawImage(Assets.manageSubscriptionButton, buttonX, buttonY);

				// The right column is centred at width/2 + panelWidth/4, the middle of the panel's
				// right half (540 + 265 = 805 for a width of 1080).
				g.drawText("Upgrade now", width / 2 + panelWidth / 4, panelY + 90, smallWhitePaint);
				g.drawText("for only", width / 2 + panelWidth / 4, panelY + 140, smallWhitePaint);

				g.drawImage(Assets.yearlyPrice, width / 2 + panelWidth / 4 - Assets.yearlyPrice.getWidth() / 2, panelY + 140);
				g.drawImage(Assets.yearlyPriceNote, width / 2 + panelWidth / 4 - Assets.yearlyPriceNote.getWidth() / 2, panelY + 260);
				g.drawImage(Assets.subscribeButton, width / 2 + panelWidth / 4 - Assets.subscribeButton.getWidth() / 2, panelY + 320);

				smallWhitePaint.setTextSize(30);
				g.drawText("(£2 yearly saving)", width / 2 + panelWidth / 4, panelY + 440, smallWhitePaint);
			} else if (game.getSettings().getSubscriptionType() == 1) {
				smallWhitePaint.setTextSize(35);
				smallWhitePaint.setTextAlign(Align.LEFT);
				g.drawText("Thank you for your support", panelX + 20, panelY + 55, smallWhitePaint);
				g.drawText("It is greatly appreciated!", panelX + 20, panelY + 95, smallWhitePaint);

				smallWhitePaint.setTextAlign(Align.CENTER);
				g.drawText("You have a", panelX + panelWidth / 4, panelY + 200, smallWhitePaint);
				g.drawText("YEARLY", panelX + panelWidth / 4, panelY + 273, highlightPaint);
				g.drawText("Subscription", panelX + panelWidth / 4, panelY + 340, smallWhitePaint);
				g.drawImage(Assets.manageSubscriptionButton, buttonX, buttonY);

				g.drawText("You can", width / 2 + panelWidth / 4, panelY + 90, smallWhitePaint);
				g.drawText("downgrade for", width / 2 + panelWidth / 4, panelY + 140, smallWhitePaint);

				g.drawImage(Assets.monthlyPrice, width / 2 + panelWidth / 4 - Assets.monthlyPrice.getWidth() / 2, panelY + 140);
				g.drawImage(Assets.monthlyPriceNote, width / 2 + panelWidth / 4 - Assets.monthlyPriceNote.getWidth() / 2, panelY + 260);
				g.drawImage(Assets.subscribeButton, width / 2 + panelWidth / 4 - Assets.subscribeButton.getWidth() / 2, panelY + 320);

				smallWhitePaint.setTextSize(30);
			}
		}
	}

	/**
	 * Handles the events gathered since the last frame, treating type 0 as a press and 1 as a
	 * release. It returns right after any screen change or external activity, so later events are
	 * not applied to this screen.
	 */
	private void handleTouches(List<TouchEvent> touched) {
		// checkSoundbankUpdate clears canCheckSoundbank, so the check starts only once per screen
		// instance, on the first update after ready is set.
		if (ready && canCheckSoundbank) {
			checkSoundbankUpdate();
		}

		for (int i = 0, len = touched.size(); i < len; i++) {
			TouchEvent t = touched.get(i);
			// 0 = touch down
			if (t.type == 0) {
				// Without the mode flag, a press anywhere in the panel opens the plan list, and
				// the same press then reaches the subscribe tests below.
				if (!game.getSettings().getModeFlag()) {
					if (inBounds(t, panelX, panelY, panelWidth, panelHeight)) {
						showingPlans = true;
					}
				}

				if (showingPlans) {
					if (inBounds(t, width / 4 - Assets.subscribeButton.getWidth() / 2, panelY + 30, Assets.subscribeButton.getWidth(), panelY + 320 + Assets.subscribeButton.getHeight())) {
						((MainActivity) game).subscribeMonthly();
					}

					if (inBounds(t, width / 2 + width / 4, panelY + 30, Assets.subscribeButton.getWidth(), panelY + 320 + Assets.subscribeButton.getHeight())) {
						((MainActivity) game).subscribeYearly();
					}
				}

				// Reachable only after the check thread has found a newer soundbank; the rectangle
				// matches the 50-pixel strip where the button is drawn.
				if (soundbankAvailable) {
					if (inBounds(t, width / 2 - Assets.downloadSoundbankButton.getWidth() / 2, height - 340, Assets.downloadSoundbankButton.getWidth(), 50)) {
						game.setScreen(new SoundbankDownloadScreen(game), false);
						return;
					}
				}

				// The manage button is tested before the right half, so a press on it opens the
				// store page instead of changing plan.
				if (((MainActivity) game).getSettings().getModeFlag()) { // subscribed...

					if (inBounds(t, buttonX, buttonY, buttonWidth, buttonHeight)) {
						// The SKU for the current type and this app's package name form the
						// store's subscription-management address, which an ACTION_VIEW intent
						// then opens.
						String url = "";

						if (game.getSettings().getSubscriptionType() == 0) {
							url = "https://play.google.com/store/account/subscriptions?sku=" + game.getBilling().MONTHLY_SKU + "&package=" + ((MainActivity) game).getApplicationContext().getPackageName();
						} else if (game.getSettings().getSubscriptionType() == 1) {
							url = "https://play.google.com/store/account/subscriptions?sku=" + game.getBilling().YEARLY_SKU + "&package=" + ((MainActivity) game).getApplicationContext().getPackageName();
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						((MainActivity) game).startActivity(intent);
						return;
					}

					// A press anywhere in the panel's right half, where the switch offer is drawn,
					// upgrades a monthly plan or downgrades a yearly one.
					if (inBounds(t, panelX + panelWidth / 2, panelY, panelWidth / 2, panelHeight)) {
						if (game.getSettings().getSubscriptionType() == 0) {
							((MainActivity) game).upgradeToYearly();
						} else if (game.getSettings().getSubscriptionType() == 1) {
							((MainActivity) game).downgradeToMonthly();
						}
						return;
					}
				}

				// The support tab only closes the plan list, which returns the panel to the
				// banner.
				if (inBounds(t, thirdX, thirdY, thirdWidth, thirdHeight)) {
					if (showingPlans) {
						showingPlans = false;
					}
				}

				// A press on the player tab only shows its pressed image; leaving the screen waits
				// for the release.
				if (inBounds(t, fourthX, fourthY, fourthWidth, fourthHeight)) {
					fourthAlt = true;
				}
			}

			// 1 = touch up
			if (t.type == 1) {
				// Every release clears the pressed image, so letting go outside the tab cancels
				// the switch.
				fourthAlt = false;
				if (inBounds(t, fourthX, fourthY, fourthWidth, fourthHeight)) {
					game.setScreen(new MusicPlayerScreen(game),false);
					return;
				}
			}
		}
	}

	/**
	 * canCheckSoundbank is touched only from the update path; the two volatile flags are written
	 * by the check thread and read by onDraw and handleTouches.
	 */
	private boolean canCheckSoundbank = true;
	private volatile boolean checkingSoundbank = false;
	private volatile boolean soundbankAvailable = false;

	/**
	 * Both flags are set on the calling thread before the worker starts, so the next frame already
	 * shows the checking message and no second check can begin.
	 */
	public void checkSoundbankUpdate() {
		canCheckSoundbank = false;
		checkingSoundbank = true;

		new Thread() {
			public void run() {
				// The reachability probe's lastResponseOk decides whether the version request is
				// made at all; restorePurchases runs either way.
				game.getNetwork().checkServerReachable();
				game.getBilling().restorePurchases();

				if (game.getNetwork().lastResponseOk) {

					// Any failure, including a body that is not a number, skips the comparison and
					// leaves soundbankAvailable false; checkingSoundbank is cleared once the try
					// block finishes or fails.
					try {

						URL website = new URL("https://www.app-updates.example/getlatestsoundbankforsg1.php");
						BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));

						String inputLine;
						String serverVersion = "";
						// All response lines are joined and parsed as one integer; a body of "7"
						// against a getPitch() value of 5 marks a soundbank as available, while an
						// equal or lower value does not.
						while ((inputLine = in.readLine()) != null) {
							serverVersion += inputLine;
						}
						in.close();

						int serverVersionValue = Integer.parseInt(serverVersion);

						if (serverVersionValue > game.getSettings().getPitch()) {
							soundbankAvailable = true;
						}

						// On success, the checking message stays up for about another half second.
						Thread.sleep(500);
					} catch (Exception e) {

					}
				}

				checkingSoundbank = false;
			}
		}.start();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onEnter() {

	}

	@Override
	public void onExit() {

	}

	@Override
	public void onUpdate() {
		List<TouchEvent> touched = game.getInput().getTouchEvents();

		// Exceptions from touch handling are caught and ignored, and the rest of that frame's
		// events are skipped.
		try {
			handleTouches(touched);
		} catch (Exception e) {

		}
	}

	@Override
	public void onDraw() {
		Canvas g = game.getCanvas();

		g.clear(Color.BLACK);

		// The background is drawn at its own size here, not scaled to the screen.
		g.drawImage(Assets.background, 0, 0);
		g.drawImage(Assets.headerLogo, width / 2 - Assets.headerLogo.getWidth() / 2, 00);
		g.drawImage(Assets.headerTitle, width / 2 - Assets.headerTitle.getWidth() / 2, 100);
		g.drawRect(10, 220, width - 20, 5, Color.BLACK);
		g.drawRect(20, 220, width - 40, 4, Color.BLACK);

		g.drawImage(thirdAlt ? Assets.supportTabSelected : Assets.supportTab, thirdX, thirdY);
		g.drawImage(fourthAlt ? Assets.playerTabPressed : Assets.playerTab, fourthX, fourthY);

		// The status bar and panel appear only once ready is set; until then only the header and
		// tabs are drawn.
		if (ready) {
			drawSoundbankStatus();
			drawSubscriptionPanel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the plan list and leaves for the player screen only when the list is
		// already closed.
		if (showingPlans) {
			showingPlans = false;
		} else {
			game.setScreen(new MusicPlayerScreen(game),false);
		}
	}

}
