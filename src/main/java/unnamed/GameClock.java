/*
 * Runs the game loop. The constructor starts a background thread that repaints and then updates a
 * stack of screens within an 80 ms frame budget, and key events go to the topmost screen. Screens
 * push and pop themselves through the static stack with pushScreen and popScreen. The state field
 * gates the loop: 0 runs frames, 1 draws a continue prompt once and moves to 2, and a key release
 * in state 2 returns to 0. Clearing isRunning ends the thread, which then releases the music and
 * destroys the MIDlet.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameClock extends FullCanvas implements Runnable {

	public boolean isRunning;
	public int state;
	public String pauseText;
	/**
	 * Holds at most 5 screens. Index 0 is the bottom screen and index stackSize - 1 is the one
	 * that receives keys.
	 */
	public static BaseScreen[] screenStack = new BaseScreen[5];
	public static int stackSize = 0;
	public static MusicPlayer soundManager = null;
	public static Rect screenBounds = new Rect(0, 0, 176, 208);
	/**
	 * Set at the start of each updateScreens pass. MapData.think copies it into a unit's moveTimer
	 * when a behaviour object starts.
	 */
	public static long lastFrameTime = 0L;
	public static int frameCount;
	public static int pendingFrames;

	public GameClock() {
		this.pauseText = null;
		this.isRunning = true;
		final String s = Game.midlet.getAppProperty("MIDlet-Version");
		// Only the text before the first dot is parsed, so a version of 2.1.0 sets currentMapId to
		// 2.
		Game.currentMapId = Integer.parseInt(s.substring(0, s.indexOf(".")));
		new Thread(this).start();
	}

	public static void initGame() {
		ImageBank.getInstance();
		Audio.getInstance();
		if (soundManager == null)
			soundManager = MusicPlayer.getInstance();
		Game.loadItems();
		Game.loadLevelData();
		// Each layer is created on the first call and cleared on later calls, so repeated
		// initialisation reuses the same queues.
		if (Game.bottomLayer == null) {
			Game.bottomLayer = new DrawQueue();
		} else {
			Game.bottomLayer.clear();
		}
		if (Game.middleLayer == null) {
			Game.middleLayer = new DrawQueue();
		} else {
			Game.middleLayer.clear();
		}
		if (Game.topLayer == null) {
			Game.topLayer = new DrawQueue();
		} else {
			Game.topLayer.clear();
		}
		ImageBank.getInstance().releaseCache();
		BitmapFont.getInstance();
		// resources are created and initialised only once. Later calls keep the existing instance.
		if (Game.resources == null) {
			Game.resources = new SmsShop();
			Game.resources.initialize();
		}
		Game.loadSaveRecord();
		Game.loadHelpText();
		Game.loadMissions();
		RoleCache.getInstance().reset();
	}

	public static void showIntro() {
		pushIntroScreen();
	}

	private static void pushIntroScreen() {
		pushScreen(new IntroScreen());
	}

	public static void pushScreen(final BaseScreen screen) {
		GameClock.screenStack[GameClock.stackSize] = screen;
		++GameClock.stackSize;
	}

	public static void popScreen() {
		if (GameClock.stackSize <= 0) {
			return;
		}
		GameClock.screenStack[GameClock.stackSize - 1] = null;
		--GameClock.stackSize;
	}

	public final void paint(final Graphics graphics) {
		graphics.setFont(BitmapFont.defaultFont);
		// In state 1 the continue prompt is drawn once and state moves to 2. Later repaints in
		// state 2 draw nothing, so the prompt stays on screen.
		if (this.state == 1) {
			GfxUtil.fillScreen(graphics, 0);
			graphics.setColor(0xFFFFFF);
			if (this.pauseText == null) {
				this.pauseText = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
			}
			graphics.drawString(this.pauseText, 88, 104, Graphics.HCENTER | Graphics.TOP);
			++this.state;
			return;
		}
		if (this.state != 0) {
			return;
		}
		// paint from the topmost opaque screen upwards
		int topIndex = -1;
		// Screens below the highest opaque one are hidden. If no screen is opaque, nothing is
		// painted.
		for (int i = stackSize - 1; i >= 0; --i) {
			if (screenStack[i].opaque) {
				topIndex = i;
				break;
			}
		}
		if (topIndex >= 0) {
			for (int i = topIndex; i < stackSize; ++i) {
				screenStack[i].paint(graphics);
			}
		}
	}

	/**
	 * serviceRepaints waits for paint to run, so in tickFrame each update follows a finished
	 * paint.
	 */
	private void repaintNow() {
		this.repaint();
		this.serviceRepaints(); // This forces the screen to update
	}


	private void tickFrame() throws Exception {
		final long start = System.currentTimeMillis();
		repaintNow();
		updateScreens();
		final long elapsed = System.currentTimeMillis() - start;
		// For example, 30 ms of work sleeps 50 ms. 75 ms of work would sleep 5 ms but is raised to
		// 10 ms. 80 ms or more skips the sleep.
		if (elapsed < 80L) {
			long sleep = 80L - elapsed;
			if (sleep < 10L) {
				sleep = 10L;
			}
			Thread.sleep(sleep);
		}
	}

	public static void sleep(final int n) {
		try {
			Thread.sleep(n);
		} catch (Exception ex) {
		}
	}

	public final void run() {
		while (this.isRunning) {
			try {
				
			// Exceptions from a frame are dropped, so one failing screen does not end the loop.
			while (this.isRunning && this.state == 0) {
				try {
					tickFrame();
				} catch (Exception ex) {
				}
			}
			// In state 1 this repaint lets paint draw the prompt and move to state 2. In state 2
			// the thread idles until keyReleased sets state 0.
			if (this.state == 1) {
				repaintNow();
				sleep(100);
			} else {
				sleep(100);
			}

			} catch (Exception ex) {
			}
		}
		// The game was killed. Now release the music, destroy the app and then notify it's been destroyed.
		MusicPlayer.getInstance().release();
		Game.midlet.destroyApp(false);
		Game.midlet.notifyDestroyed();

	}

	public final void hideNotify() {
		pause();
	}

	public final void pause() {
		// Only a running game moves to state 1, so pausing again while paused does not redraw the
		// prompt. Overlays and music are paused either way.
		if (this.state == 0) {
			this.state = 1;
		}
		// pause overlays
		if (Game.gameScene != null && Game.gameScene.overlay != null)
			Game.gameScene.overlay.pause();
		// stop music
		MusicPlayer.getInstance().pause();
		MusicPlayer.getInstance().stopPlayback();

	}

	public final void keyPressed(final int key) {
		// While the prompt shows, key presses are swallowed. The matching release resumes the
		// game.
		if (this.state > 1) {
			return;
		}
		if (GameClock.stackSize == 0) {
			return;
		}
		screenStack[stackSize - 1].keyPressed(key);
	}

	public final void keyReleased(final int key) {
		if (this.state > 1) {
			// Any key release dismisses the prompt and resumes the music. That release is not
			// passed on to a screen.
			this.state = 0;
			MusicPlayer.getInstance().resume();
			return;
		}
		if (GameClock.stackSize == 0) {
			return;
		}
		GameClock.screenStack[GameClock.stackSize - 1].keyReleased(key);
	}

	private void updateScreens() {
		if (stackSize == 0) {
			return;
		}
		GameClock.lastFrameTime = System.currentTimeMillis();
		++GameClock.frameCount;
		int i = 0;
		// stackSize is read again on each pass, so a screen pushed during update is updated in the
		// same frame. Paused screens skip update but are still painted.
		while (i < GameClock.stackSize) {
			if (!screenStack[i].paused) {
				GameClock.screenStack[i].update();
			}
			++i;
		}
		if (GameClock.soundManager != null) {
			GameClock.soundManager.update();
		}
	}

}
