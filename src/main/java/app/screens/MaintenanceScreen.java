/*
 * Shows a fixed maintenance notice. The constructor sets up one centred white text paint, and
 * onDraw repaints the whole frame each time. Every lifecycle and back-press hook is empty, so
 * input never moves away from this screen.
 */
package app.screens;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import app.core.Assets;
import app.core.Screen;
import app.framework.Canvas;
import app.framework.GameHost;

public class MaintenanceScreen extends Screen {

	private Paint textPaint;
	/**
	 * Screen size is copied once, at construction, from the inherited fields.
	 */
	private final int width = screenWidth, height = screenHeight;

	public MaintenanceScreen(GameHost game) {
		super(game);

		textPaint = new Paint();
		textPaint.setTextSize(50);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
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

	}

	@Override
	public void onDraw() {
		Canvas g = game.getCanvas();
		g.clear(Color.BLACK);
		// The source rectangle is the whole background bitmap, so the image is stretched to fill
		// width by height whatever its own size.
		g.drawScaledImage(Assets.background, 0, 0, width, height, 0, 0, Assets.background.getWidth(), Assets.background.getHeight());

		g.drawImage(Assets.headerLogo, width / 2 - Assets.headerLogo.getWidth() / 2, 00);
		g.drawImage(Assets.headerTitle, width / 2 - Assets.headerTitle.getWidth() / 2, 100);
		g.drawRect(10, 220, width - 20, 5, Color.BLACK);

		// textPaint is centre-aligned, so x is the middle of each line; the lines run 60 pixels
		// apart downward from the vertical midpoint.
		g.drawText("Under Maintenance", width / 2, height / 2, textPaint);
		g.drawText("Sorry for the inconvenience", width / 2, height / 2 + 60, textPaint);
		g.drawText("Please try again later", width / 2, height / 2 + 120, textPaint);
	}

	@Override
	public void onBackPressed() {

	}
}
