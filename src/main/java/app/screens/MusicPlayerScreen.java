/*
 * Plays randomly chosen tracks from a sound bank and draws two reels, a slider and a waveform
 * strip, with play, stop and support buttons. onUpdate passes touch events to handleInput once the
 * base screen is ready. handleInput loads a track on a background thread, switches its volume on
 * and off in frame cycles set by sweepPercent, and reads taps and slider drags. onDraw paints the
 * fixed layout and then calls drawScene, which turns the reels and plots the waveform snapshot
 * that handleInput copied. The loader thread shares track and isPlaying with the screen's thread
 * through the screen's monitor, so a track that finishes loading after playback stops is disposed
 * instead of kept.
 */
package app.screens;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import app.core.Assets;
import app.core.Screen;
import app.framework.Canvas;
import app.framework.GameHost;
import app.framework.InputEvents.TouchEvent;
import app.framework.SoundTrack;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;

public class MusicPlayerScreen extends Screen {
	private GameHost host;

	private boolean isDragging = false;
	private boolean hasLoaded = false;
	/**
	 * Set by a play tap and cleared by stop, back and exit. While it is true, handleInput keeps a
	 * track loaded and drives its volume, and drawScene turns the reels. The loader thread reads
	 * it under the screen's monitor.
	 */
	private boolean isPlaying = false;

	SoundTrack track;
	/**
	 * Copy of the track's waveform, retaken on each update while playing and null while no track
	 * is loaded; drawScene reads it.
	 */
	private byte[] waveData;

	/**
	 * Reusable buffer holding four floats per segment (x0, y0, x1, y1). It is replaced only when
	 * it is too small for the current waveform.
	 */
	private float[] waveVertices;

	/**
	 * Inner area of the waveform panel, inset 3 px on every side.
	 */
	private Rect waveBounds = new Rect();
	Paint textBlackLeft, textWhiteLeft, bigTextCenter,
			textBlackCenter, textWhite40, bigTextWhite,
			textWhiteCenter, brownFill, lightBrownFill;

	/**
	 * trackRight is used as a width: waveBounds puts the right edge at trackLeft + trackRight - 3,
	 * and drawPanel receives it beside trackHeight.
	 */
	private int trackLeft, trackTop, trackRight, trackHeight;
	private int playX, playY, playWidth, playHeight, stopX, stopY, stopWidth, stopHeight;
	private int supportX, supportY, supportWidth, supportHeight, optionX, optionY, optionWidth, optionHeight;
	private boolean playPressed, stopPressed, supportPressed, optionOn;

	/**
	 * 1 when the first sample of the last drawn waveform maps to a non-zero offset, otherwise 0;
	 * it selects the left reel image.
	 */
	int peakState = 0;

	/**
	 * Only ever 0 or 1; it is applied to the track on each update while playing.
	 */
	float volumeScale = 1.0f;

	/**
	 * Left edge of the slider knob in pixels; sweepPercent is derived from it.
	 */
	int sliderX = 0;

	/**
	 * Length of each muted stretch in update frames; 0 turns muting off. The slider caps it at
	 * 100, and drawScene also uses it to slow the reels.
	 */
	int sweepPercent = 0;
	/**
	 * Counts frames within the muted stretch. During the audible stretch it keeps growing, which
	 * keeps the counter test passing on every frame.
	 */
	int frameCounter = 0;
	int silenceCounter = 0;
	int pauseCounter = 0;
	/**
	 * Counts audible frames. When it passes cycleLength + cycleJitter the track is muted, and a
	 * new jitter in 0..29 is drawn.
	 */
	int cycleCounter = 0;
	int cycleLength = 30;
	int cycleJitter = 0;

	boolean sliderTouched = false;

	Random random = new Random();
	Random spawnRandom = new Random();
	/**
	 * Counts stops that interrupted playback. The fifth one (hitCounter 5 > hitLimit 4) calls
	 * host.onStopLimitReached and restarts the count.
	 */
	private int hitCounter = 0;
	private int hitLimit = 4;
	private String version = "V5.0.0";
	private boolean isSilent = false;
	/**
	 * Reel angle in radians, advanced once per drawn frame while playing.
	 */
	float wheelAngle = 0f;
	float angleOffset = 0;
	float wheelRadius = 140;
	float trackRadius = 330;
	float leftSpokeX = 0, leftSpokeY = 0, rightSpokeX = 0, rightSpokeY = 0;
	float markerX = 0, markerY = 0, markerX2 = 0, markerY2 = 0;

	public MusicPlayerScreen(GameHost host) {
		super(host);
		this.host = host;
		// Picks 0 or 1 to set the reel spin direction.
		trackIndex = spawnRandom.nextInt(2);
		textWhiteLeft = new Paint();
		textWhiteLeft.setTextSize(30);
		textWhiteLeft.setTextAlign(Paint.Align.LEFT);
		textWhiteLeft.setAntiAlias(true);
		textWhiteLeft.setColor(Color.WHITE);

		textBlackLeft = new Paint();
		textBlackLeft.setTextSize(30);
		textBlackLeft.setTextAlign(Paint.Align.LEFT);
		textBlackLeft.setAntiAlias(true);
		textBlackLeft.setColor(Color.BLACK);

		bigTextCenter = new Paint();
		bigTextCenter.setTextSize(80);
		bigTextCenter.setTextAlign(Paint.Align.CENTER);
		bigTextCenter.setAntiAlias(true);
		bigTextCenter.setColor(Color.BLACK);

		textBlackCenter = new Paint();
		textBlackCenter.setTextSize(30);
		textBlackCenter.setTextAlign(Paint.Align.CENTER);
		textBlackCenter.setAntiAlias(true);
		textBlackCenter.setColor(Color.BLACK);

		textWhite40 = new Paint();
		textWhite40.setTextSize(40);
		textWhite40.setTextAlign(Paint.Align.LEFT);
		textWhite40.setAntiAlias(true);
		textWhite40.setColor(Color.WHITE);

		bigTextWhite = new Paint();
		bigTextWhite.setTextSize(100);
		bigTextWhite.setTextAlign(Paint.Align.CENTER);
		bigTextWhite.setAntiAlias(true);
		bigTextWhite.setColor(Color.WHITE);

		textWhiteCenter = new Paint();
		textWhiteCenter.setTextSize(30);
		textWhiteCenter.setTextAlign(Paint.Align.CENTER);
		textWhiteCenter.setAntiAlias(true);
		textWhiteCenter.setColor(Color.WHITE);

		brownFill = new Paint();
		brownFill.setColor(Color.rgb(101, 67, 33));

		lightBrownFill = new Paint();
		lightBrownFill.setColor(Color.rgb(151, 117, 83));

		// Centres the knob and derives the starting sweepPercent from it. For example, with
		// screenWidth 1080 and a 100 px knob: sliderX = 490, volnumb = 380 + 50 = 420, and the
		// divisor is 880 - 50 = 830, giving 50.6, which truncates to 50.
		sliderX = (screenWidth / 2) - Assets.sliderKnob.getWidth() / 2;
		double volnumb = (sliderX - 110) + (Assets.sliderKnob.getWidth() / 2);
		Log.e("TAG", "Volnumb: " + volnumb);
		double percent = (volnumb / ((screenWidth - 200) - Assets.sliderKnob.getWidth() / 2)) * 100;
		Log.e("TAG", "percent: " + percent);
		sweepPercent = (int) percent;
		Log.e("TAG", "sweep: " + sweepPercent);
		// Waveform panel 10 px from the left, 380 px above the bottom and 200 px tall; the slider
		// line sits 100 px above it.
		trackLeft = 10;
		trackTop = screenHeight - 380;
		trackRight = screenWidth - 20;
		trackHeight = 200;
		waveBounds.set(trackLeft + 3, trackTop + 3, trackRight + trackLeft - 3, trackTop + trackHeight - 3);

		// Play button is centred at y 450, with stop 20 px below it. Support sits right of centre
		// and option left of centre, both with their bottom edge 110 px above play.
		playX = (screenWidth / 2) - (Assets.playButton.getWidth() / 2);
		playY = 450;
		playWidth = Assets.playButton.getWidth();
		playHeight = Assets.playButton.getHeight();

		stopX = (screenWidth / 2) - (Assets.stopButtonPressed.getWidth() / 2);
		stopY = playY + Assets.playButton.getHeight() + 20;
		stopWidth = Assets.stopButton.getWidth();
		stopHeight = Assets.stopButton.getHeight();

		supportX = (screenWidth / 2) + 10;
		supportWidth = Assets.supportButton.getWidth();
		supportHeight = Assets.supportButton.getHeight();
		supportY = playY - supportHeight - 110;

		optionX = (screenWidth / 2) - Assets.optionButton.getWidth() - 10;
		optionY = supportY;
		optionWidth = Assets.optionButton.getWidth();
		optionHeight = Assets.optionButton.getHeight();
		supportPressed = false;
		optionOn = true;
	}

	@Override
	public void onUpdate() {
		// Events are fetched on every update but handled only once ready. Any exception is logged
		// so that one bad frame does not end the update loop.
		List<TouchEvent> events = host.getInput().getTouchEvents();
		if (ready) {
			try {
				handleInput(events);
			} catch (Exception e) {
				Log.e("UPDATE EXCEPTION ERROR", e.getMessage());
			}
		}
	}

	@Override
	public void onDraw() {
		// Clear color
		Canvas c = host.getCanvas();
		c.clear(Color.BLACK);

		if (ready) {
			c.drawImage(Assets.background, 0, 0);
			c.drawImage(Assets.title, screenWidth / 2 - Assets.title.getWidth() / 2, 0);
			c.drawImage(Assets.subtitle, screenWidth / 2 - Assets.subtitle.getWidth() / 2, 100);
			c.drawRect(10, 220, screenWidth - 20, 5, Color.BLACK);
			c.drawRect(100, trackTop - 100, screenWidth - 200, 10, Color.BLACK);
			c.drawImage(Assets.sliderLabel, screenWidth / 2 - Assets.sliderLabel.getWidth() / 2, (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 - Assets.sliderLabel.getHeight() + 15);
			// The knob's y here matches the hit area that handleInput tests for slider touches.
			c.drawImage(Assets.sliderKnob, sliderX, (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 + 5);

			try {
				drawScene();
			} catch (Exception e) {
				Log.e("DRAW EXCEPTION ERROR", e.getMessage());
			}
		}
	}

	/**
	 * Stops a playing track without disposing it, unlike onExit.
	 */
	@Override
	public void onPause() {
		try {
			if (track != null && track.isPlaying())
				track.stop();
		} catch (Exception e) {
		}
	}

	@Override
	public void onEnter() {
	}

	/**
	 * Synchronized on the screen, the same monitor the loader thread takes before storing a track,
	 * so the two never interleave their checks of isPlaying and track.
	 */
	private synchronized void handleInput(List<TouchEvent> touchEvents) {

		if (isPlaying) {
			if (track == null) {
				// isFetching blocks a second loader while one is in flight. It stays true after a
				// successful load until the track finishes or is stopped.
				if (!isFetching) {
					isFetching = true;
					new Thread() {
						@Override
						public void run() {
							// Chosen and loaded off the update thread, because creating the track
							// may block.
							String track = pickTrack();
							try {
								SoundTrack loaded = MusicPlayerScreen.this.host.getAudio().newTrack(track);
								// A track made after a stop or after leaving the screen is not kept.
								synchronized (MusicPlayerScreen.this) {
									if (isPlaying) {
										MusicPlayerScreen.this.track = loaded;
									} else {
										loaded.stop();
										loaded.dispose();
										isFetching = false;
									}
								}
							} catch (Exception e) {
								// Clearing isFetching lets the next update start a fresh load
								// after a failure.
								MusicPlayerScreen.this.track = null;
								isFetching = false;
								e.printStackTrace();
							}
						}
					}.start();
				}
			} else {
				// A finished track is released. Because track is now null, the next update starts
				// loading another one, and the reel direction is re-rolled.
				if (track != null && track.isFinished()) {
					track.setVolume(0);
					track.dispose();
					track = null;
					isFetching = false;
					autoStart = false;
					trackIndex = random.nextInt(2);
				}
			}

			waveData = null;

			if (track != null) {
				// A cloned snapshot gives drawScene a stable array even if the track refills its
				// own buffer.
				waveData = track.getWaveform().clone();
			}
			if (isPlaying) {
				// Mutes for sweepPercent frames, then plays for cycleLength + cycleJitter frames
				if (sweepPercent > 0) {
					// Worked trace with sweepPercent 2: at the end of an audible stretch the track
					// is muted and frameCounter becomes 0. Frames 1 and 2 stay muted. Frame 3
					// clears isSilent and resets the counter. Two more muted frames follow, then
					// audible frames start, so the quiet gap is 2 × sweepPercent + 2 frames. The
					// audible stretch lasts cycleLength + cycleJitter frames.
					if (++frameCounter > sweepPercent) {
						if (isSilent) {
							volumeScale = 0;
							isSilent = false;
							frameCounter = 0;
						} else {
							cycleCounter++;
							volumeScale = 1;

							if (cycleCounter > cycleLength + cycleJitter) {
								volumeScale = 0;
								isSilent = true;
								cycleCounter = 0;
								frameCounter = 0;
								cycleJitter = random.nextInt(30);
							}
						}

					}
				} else {
					volumeScale = 1;
				}
				if (track != null) track.setVolume(volumeScale);
			}
		}

		int len = touchEvents.size();
		for (int i = 0; i < len; i++) {
			TouchEvent event = touchEvents.get(i);
			// released
			if (event.type == 1) {
				// Playback starts on release inside the play button; the loader runs on the next
				// update.
				if (inBounds(event, playX, playY, playWidth, playHeight)) {
					if (!isPlaying) {
						isPlaying = true;
					}
				}
				if (inBounds(event, stopX, stopY, stopWidth, stopHeight)) {
					stopPressed = false;
					// Only a stop that interrupts playback counts. If a load is still in flight,
					// clearing isPlaying makes the loader dispose its track.
					if (isPlaying) {
						isPlaying = false;
						if (track != null) {
							track.stop();
							track.setVolume(0);
							track.dispose();
							track = null;
							isFetching = false;
							autoStart = false;
							trackIndex = random.nextInt(2);
						}

						hitCounter++;
						if (hitCounter > hitLimit) {
							hitCounter = 0;
							host.onStopLimitReached();
						}
					}
				}
				if (inBounds(event, supportX, supportY, supportWidth, supportHeight)) {
					supportPressed = false;
					// resetTrack releases the track only if it has finished. The return drops any
					// remaining events from this update.
					MusicPlayerScreen.this.resetTrack();
					host.setScreen(new SupportScreen(host), true);
					return;
				}
			}
			// pressed
			if (event.type == 0) {
				int touchX = event.x;
				int touchY = event.y;
				if (inBounds(event, playX, playY, playWidth, playHeight)) {
					playPressed = true;
				}
				if (inBounds(event, stopX, stopY, stopWidth, stopHeight)) {
					stopPressed = true;
				}
				if (inBounds(event, supportX, supportY, supportWidth, supportHeight)) {
					supportPressed = true;
				}

				// The press must land on the knob's current rectangle. The knob is then centred on
				// the touch x and clamped to a minimum of 110 - half its width, which maps to
				// sweepPercent 0.
				if (touchX > sliderX && touchX < sliderX + Assets.sliderKnob.getWidth()) {
					if (touchY > (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 + 5 && touchY < (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 + 5 + Assets.sliderKnob.getHeight()) {
						sliderTouched = true;
						sliderX = touchX - Assets.sliderKnob.getWidth() / 2;
						if (sliderX < 110 - Assets.sliderKnob.getWidth() / 2) {
							sliderX = 110 - Assets.sliderKnob.getWidth() / 2;
						}
						if (sliderX > (screenWidth - 200) + Assets.sliderKnob.getWidth() / 2) {
							sliderX = (screenWidth - 200) + Assets.sliderKnob.getWidth() / 2;
						}
						// At the maximum, with a 1080 px screen and 100 px knob: sliderX = 930,
						// (820 + 50) / 830 = 104.8, truncated to 104 and capped to 100.
						sweepPercent = (int) ((((sliderX - 110) + Assets.sliderKnob.getWidth() / 2) / (double) ((screenWidth - 200) - Assets.sliderKnob.getWidth() / 2)) * 100);
						if (sweepPercent > 100) sweepPercent = 100;
					}
				}

			}

			// dragged
			if (event.type == 2) {
				// A drag repeats the press logic, so the knob follows only while the finger stays
				// inside its rectangle.
				int touchX = event.x;
				int touchY = event.y;
				if (touchX > sliderX && touchX < sliderX + Assets.sliderKnob.getWidth()) {
					if (touchY > (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 + 5 && touchY < (trackTop - 100) - Assets.sliderKnob.getHeight() / 2 + 5 + Assets.sliderKnob.getHeight()) {
						sliderTouched = true;
						sliderX = touchX - Assets.sliderKnob.getWidth() / 2;
						if (sliderX < 110 - Assets.sliderKnob.getWidth() / 2) {
							sliderX = 110 - Assets.sliderKnob.getWidth() / 2;
						}
						if (sliderX > (screenWidth - 200) + Assets.sliderKnob.getWidth() / 2) {
							sliderX = (screenWidth - 200) + Assets.sliderKnob.getWidth() / 2;
						}
						sweepPercent = (int) ((((sliderX - 110) + Assets.sliderKnob.getWidth() / 2) / (double) ((screenWidth - 200) - Assets.sliderKnob.getWidth() / 2)) * 100);
						if (sweepPercent > 100) sweepPercent = 100;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Clearing the flag under the monitor makes a loader that finishes later dispose its
		// track.
		synchronized (this) {
			isPlaying = false;
		}
		try {
			if (track != null && track.isPlaying())
				track.stop();
		} catch (Exception e) {
		}
		host.setScreen(new TitleScreen(host, false), false);
	}

	/**
	 * Returns a random entry of Assets.soundBankFiles. If nextInt throws (it rejects a bound of
	 * 0), the exception is swallowed and index 0 is used.
	 */
	public String pickTrack() {
		String file = "";
		int next = 0;
		try {
			next = random.nextInt(Assets.soundBankFiles.size());
		} catch (Exception e) {

		}
		file = Assets.soundBankFiles.get(next);
		return file;
	}

	/**
	 * Like all field initializers, these run before the constructor body, so the constructor's
	 * random pick of trackIndex is kept.
	 */
	boolean autoStart = true;
	int trackIndex = 0;

	@Override
	public void onExit() {
		// Cleared under the monitor so that a track loaded after leaving the screen is disposed by
		// the loader.
		synchronized (this) {
			isPlaying = false;
		}
		try {
			// Only a playing track is stopped, and any failure is ignored. The track is released
			// and the reference dropped either way.
			if (track != null && track.isPlaying())
				track.stop();
			if (track != null)
				track.dispose();
		} catch (Exception e) {

		}
		track = null;
	}

	private void drawScene() {
		Canvas c = host.getCanvas();
		// cx and cx2 both give the right reel's centre. The two spoke dots sit at opposite ends of
		// a 140 px radius, placed using the angle from before this frame's advance.
		float cx = screenWidth - Assets.reel.getWidth() - 10 + Assets.reel.getWidth() / 2;
		float cy = (Assets.reel.getHeight() / 2) + 410;
		leftSpokeX = (float) (cx - wheelRadius * Math.cos(wheelAngle));
		leftSpokeY = (float) (cy + wheelRadius * Math.sin(wheelAngle));
		float cx2 = screenWidth - Assets.reel.getWidth() - 10 + Assets.reel.getWidth() / 2;
		float cy2 = (Assets.reel.getHeight() / 2) + 410;
		rightSpokeX = (float) (cx2 + wheelRadius * Math.cos(wheelAngle));
		rightSpokeY = (float) (cy2 - wheelRadius * Math.sin(wheelAngle));
		// Step per frame is (0.10 - min(sweepPercent / 1000, 0.09)) × 3 radians: 0.30 at 0, 0.15
		// at 50, and 0.03 at 90 or above.
		double turnSlowdown = (double) sweepPercent / 1000;
		if (turnSlowdown > 0.09) turnSlowdown = 0.09;
		if (turnSlowdown < 0) turnSlowdown = 0;

		if (isPlaying) {
			if (trackIndex == 1) {
				wheelAngle -= (0.10 - turnSlowdown) * 3;
			} else {
				wheelAngle += (0.10 - turnSlowdown) * 3;
			}
		}

		// Draw order matters: the backing circles, the left reel state image and the panel go
		// first, then the reel images, then the spoke dots on top.
		c.drawCircle(Assets.reel.getWidth() / 2 + 10, (Assets.reel.getHeight() / 2) + 410, (Assets.reel.getWidth() / 2), Color.BLACK);
		c.drawCircle((screenWidth - Assets.reel.getWidth() - 10) + Assets.reel.getWidth() / 2, (Assets.reel.getHeight() / 2) + 410, (Assets.reelPeak.getWidth() / 2), Color.BLACK);
		c.drawImage(peakState == 0 ? Assets.reelIdle : Assets.reelPeak, 10, 410);
		c.drawPanel(trackLeft, trackTop, trackRight, trackHeight);
		c.drawImage(Assets.reel, 10, 410);
		c.drawImage(Assets.rightReelBack, screenWidth - Assets.reel.getWidth() - 10, 410);
		c.drawImage(Assets.reel, screenWidth - Assets.reel.getWidth() - 10, 410);
		c.drawCircle((int) leftSpokeX, (int) leftSpokeY, 4, Color.WHITE);
		c.drawCircle((int) rightSpokeX, (int) rightSpokeY, 4, Color.WHITE);

		c.drawImage(isPlaying ? Assets.playButtonActive : Assets.playButton, playX, playY);

		// The pressed image is shown whenever stopPressed is set. Otherwise it shows the active
		// image while playing and the plain one while stopped. stopPressed clears only on a
		// release inside the stop button.
		c.drawImage(isPlaying ? !stopPressed ? Assets.stopButtonActive : Assets.stopButtonPressed : !stopPressed ? Assets.stopButton : Assets.stopButtonPressed, stopX, stopY);
		c.drawImage(supportPressed ? Assets.supportButtonPressed : Assets.supportButton, supportX, supportY);
		c.drawImage(optionOn ? Assets.optionButtonOn : Assets.optionButton, optionX, optionY);

		if (track != null && track.isPlaying()) {
			if (waveData != null && isPlaying) {
				try {
					// Compute waveform vertices
					if (waveVertices == null || waveVertices.length < waveData.length * 4) {
						waveVertices = new float[waveData.length * 4];
					}
					int i;
					for (i = 0; i < waveData.length - 1; i++) {
						// Integer arithmetic spreads the length - 1 segments across the panel
						// width.
						waveVertices[i * 4 + 0] = i * waveBounds.width() / (waveData.length - 1);
						// Adding 128 and casting to byte flips the top bit. With a panel height of
						// 194: raw -128 gives 0, drawn at the centre (y 97); raw 0 gives -128,
						// drawn at the top (y 0); raw -1 gives 127, drawn near the bottom (y 193).
						int nd = (byte) (waveData[i] + 128);
						waveVertices[i * 4 + 1] = waveBounds.height() / 2 +
								nd * (waveBounds.height() / 2) / 128;
						waveVertices[i * 4 + 2] = (i + 1) * waveBounds.width() / (waveData.length - 1);
						waveVertices[i * 4 + 3] = waveBounds.height() / 2 +
								(byte) (waveData[i + 1] + 128) * (waveBounds.height() / 2) / 128;
						// Only the first sample decides peakState.
						if (i == 0) {
							float n = (byte) (waveData[i] + 128) * (waveBounds.height() / 2) / 128;
							if (n != 0) {
								peakState = 1;
							} else {
								peakState = 0;
							}
						}
					}

					if (waveVertices != null) {
						for (i = 0; i < waveData.length - 1; i++) {
							// Adding trackLeft + 3 and trackTop + 3 moves the panel-relative
							// points to waveBounds' top-left corner.
							c.drawLine(trackLeft + 3 + (int) waveVertices[i * 4], trackTop + 3 + (int) waveVertices[i * 4 + 1],
									(int) waveVertices[i * 4 + 2] + trackLeft + 3, trackTop + 3 + (int) waveVertices[i * 4 + 3], Color.rgb(255, 255, 0));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Releases the track only if it has finished, leaving a playing track alone, and re-rolls the
	 * reel direction.
	 */
	public void resetTrack() {
		if (track != null && track.isFinished()) {
			track.setVolume(0);
			track.dispose();
			track = null;
			isFetching = false;
			autoStart = false;
			trackIndex = random.nextInt(2);
		}
	}

	DecimalFormat percentFormat = new DecimalFormat("#.##");
	Random extraRandom = new Random();
	Random shakeRandom = new Random();
	boolean playMidi = false;
	private boolean loadFailed = false;
	private boolean showGauge = true;
	/**
	 * Set while a loader thread is running or a loaded track is held; cleared when the track is
	 * released or loading fails.
	 */
	private boolean isFetching = false;
	private boolean hasPendingStop = false;
	private boolean doPendingStop = false;
	private boolean wasTouched = false;
	private boolean isBlinking = false;
}
