/*
 * Runs the title menu. Its first update calls load game data and menu art in stages; then it plays
 * the menu music, pops the screen above it and starts taking keys. Up and down keys move menuIndex
 * through the entries. Fire either opens a page drawn as a sub menu (settings, help, about, login)
 * or asks a question through the shared DialogBox. The answers come back through onYes and onNo,
 * which read the extraState tag set before the question to start a new game or load a save.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen implements CallbackProvider {
	public AnimatedSprite leftButton;
	public AnimatedSprite rightButton;
	public AnimatedSprite iconSprite;
	public Image titleImage;
	public int menuIndex;
	public boolean inSubMenu;
	public int slotIndex;
	public MusicPlayer musicPlayer;
	/**
	 * Stays true until runInitStep has run every step. While it is set, update does no dialog
	 * work.
	 */
	public boolean needsInit;
	public int initStep;
	public DialogBox dialogManager;
	public final String[] menuItems = { "新游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏" };
	public Image footerImage;
	public Image buttonImage;
	public int maxScroll;
	public int scrollOffset;
	public char[] musicPromptText;
	public char[] onText;
	public char[] offText;
	public char[] cancelText;
	/**
	 * Set in buildLoginPrompt. When true, the login page takes index 10 in the menu cycle, between
	 * entries 4 and 5.
	 */
	private boolean isDesktopLink;
	private char[] loginPromptText;
	private String loginName;

	public MenuScreen() {
		needsInit = true;
		initStep = 0;
		isDesktopLink = false;
		loginPromptText = null;
		loginName = null;
		// Because the screen is opaque, GameClock paints from this screen upward and nothing below
		// it shows.
		opaque = true;
		dialogManager = DialogBox.getInstance();
		// DialogBox is a shared instance, so the menu registers itself to receive the yes and no
		// answers.
		dialogManager.callbackProvider = this;
	}

	public final void showLoadingTips() {
		GameClock.pushScreen(new TipScreen());
		// initStep is not reset here, so update carries on from the step already reached. If that
		// step is 4, the next update finishes at once and pops the top screen, which is the
		// TipScreen just pushed.
		needsInit = true;
	}

	/**
	 * dialogManager.extraState works as a tag set before showConfirm: 13 comes from the overwrite-save
	 * prompt, 6 from the load-save prompt. Any other value does nothing.
	 */
	public final void onYes() {
		// This runs the same steps as starting a game with no save in selectMenuItem: prepare the
		// scene, release the menu sprites, replace the menu with the scene on the stack, then
		// enter it.
		if (dialogManager.extraState == 13) {
			if (Game.gameScene == null)
				Game.gameScene = new GameScene();
			inSubMenu = false;
			GameScene scene = Game.gameScene;
			GameScene.prepareScene();
			releaseSprites();
			GameClock.popScreen();
			GameClock.pushScreen(Game.gameScene);
			scene.enter();
		} else {
			if (dialogManager.extraState != 6)
				return;
			releaseSprites();
			GameClock.popScreen();
			GameScene gameScene = new GameScene();
			gameScene.state = 3;
			// The load path sets state 3 before the scene is pushed and started. The new-game path
			// reuses Game.gameScene and calls enter() instead.
			GameClock.pushScreen(gameScene);
			Game.gameScene = gameScene;
			gameScene.start();
		}
	}

	public final ScriptRunner takeWaitingScript() {
		// The menu never hands a waiting script to the dialog.
		return null;
	}

	private void initNewGame() {
		Game.player = null;
		if (Game.sceneMap != null)
			Game.sceneMap.releaseAll();
		Game.gameScene = new GameScene();
		ImageBank images = ImageBank.getInstance();
		Audio audio = Audio.getInstance();
		RoleCache.getInstance().roleFile.close();
		buttonImage = images.getImage((short) 103);
		footerImage = images.getImage((short) 110);
		iconSprite = new AnimatedSprite();
		audio.bindSprite((short) 34, iconSprite);
		iconSprite.posX = 87;
		iconSprite.posY = 90;
		titleImage = images.getImage((short) 128);
		int stringWidth = BitmapFont.defaultFont.stringWidth("QQ游戏中心");
		leftButton = new AnimatedSprite();
		audio.bindSprite((short) 4, leftButton);
		leftButton.restart();
		// The buttons sit on each side of a label centred at x 88. With a label width of 60, left
		// is (110 >> 1) - 8 = 47 and right is (242 >> 1) + 8 = 129.
		leftButton.posX = (176 - stringWidth - 6 >> 1) - 8;
		leftButton.posY = 188;
		rightButton = new AnimatedSprite();
		audio.bindSprite((short) 4, rightButton);
		// The right button uses group 1, while the left button keeps its default group.
		rightButton.groupId = 1;
		rightButton.restart();
		rightButton.posX = (176 + stringWidth + 6 >> 1) + 8;
		rightButton.posY = 188;
	}

	private void releaseSprites() {
		ImageBank.getInstance();
		ImageBank.getInstance();
		ImageBank.getInstance();
		// The sprites are created in initNewGame, so this must not run before initNewGame has run,
		// or the fields are null.
		iconSprite.dispose();
		leftButton.dispose();
		rightButton.dispose();
	}

	private void initResources() {
		BitmapFont.getInstance();
		musicPlayer = MusicPlayer.getInstance();
		musicPromptText = "是否开启音乐?".toCharArray();
		onText = "开启".toCharArray();
		offText = "关闭".toCharArray();
		cancelText = "取消".toCharArray();
	}

	private static void loadSaveRecord() {
		Game.loadSaveRecord();
	}

	public final void paint(Graphics graphics) {
		GfxUtil.fillScreen(graphics, 0xFFFFFF);
		paintMenu(graphics);
		if (inSubMenu)
			paintSubMenu(graphics);
		if (dialogManager.isActive())
			dialogManager.draw(graphics);
	}

	private final void paintSubMenu(Graphics graphics) {
		switch (menuIndex) {
		case 2:
			paintSettings(graphics);
			break;

		case 3:
			paintHelp(graphics);
			break;

		case 4:
			paintAbout(graphics);
			break;

		case 10:
			paintLogin(graphics);
			break;
		}
	}

	private final void paintFrame(Graphics graphics) {
		dialogManager.drawColoredFrame(graphics, 4, 15, 170, 164, 0);
	}

	private final void paintMenu(Graphics graphics) {
		graphics.setColor(13104126);
		graphics.fillRect(0, 46, 176, 23);
		graphics.setColor(7331316);
		graphics.fillRect(0, 73, 176, 6);
		// The anchor is HCENTER|TOP, so the footer is centred at x 88 and its bottom edge sits on y
		// 208.
		graphics.drawImage(footerImage, 88, 208 - footerImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
		iconSprite.draw(graphics, 0, 0);
		graphics.drawImage(titleImage, 176 - titleImage.getWidth() >> 1, 100, 0);
		int leftX = leftButton.posX;
		int rightX = rightButton.posX;
		// The strip between the buttons is three lines at y 163 to 165, then a band of font height
		// plus 2, then four lines. With a 12 pixel font the band covers 166 to 179, the lines sit
		// at 180 to 183, and lineY ends at 183.
		int lineHeight = BitmapFont.defaultFont.getHeight() + 2;
		graphics.setColor(1126453);
		graphics.drawLine(leftX, 163, rightX, 163);
		graphics.setColor(511733);
		graphics.drawLine(leftX, 164, rightX, 164);
		graphics.setColor(529945);
		graphics.drawLine(leftX, 165, rightX, 165);
		graphics.setColor(928470);
		graphics.fillRect(leftX, 166, rightX - leftX, lineHeight);
		int lineY = 166 + lineHeight;
		graphics.setColor(2913157);
		graphics.drawLine(leftX, lineY, rightX, lineY);
		lineY++;
		graphics.setColor(1588807);
		graphics.drawLine(leftX, lineY, rightX, lineY);
		lineY++;
		graphics.setColor(4236991);
		graphics.drawLine(leftX, lineY, rightX, lineY);
		lineY++;
		graphics.setColor(1191733);
		graphics.drawLine(leftX, lineY, rightX, lineY);
		leftButton.draw(graphics, 0, 0);
		rightButton.draw(graphics, 0, 0);
		// buttonImage is drawn 16 pixels above the band, and a copy drawn with transform 3 goes 3
		// pixels below the last line.
		graphics.drawImage(buttonImage, 80, lineY - lineHeight - 16, 0);
		GfxUtil.drawTransformedImage(graphics, buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 3,
				80, lineY + 3, 0);
		// The button animations advance once per paint, not once per update.
		leftButton.tick();
		rightButton.tick();
		graphics.setColor(0xFEF221);
		// Index 10 is the login entry, which has no slot in menuItems, so loginName is drawn
		// instead.
		if (menuIndex == 10)
			graphics.drawString(loginName, 88, 167, Graphics.HCENTER | Graphics.TOP);
		else
			graphics.drawString(menuItems[menuIndex], 88, 167, Graphics.HCENTER | Graphics.TOP);
	}

	private void updateDialog() {
		if (dialogManager.isActive())
			dialogManager.update();
	}

	public final void update() {
		if (needsInit) {
			runInitStep();
			// The dialog box is shared, so each init tick claims it back as the callback receiver.
			dialogManager.callbackProvider = this;
		} else {
			updateDialog();
		}
	}

	private void runInitStep() {
		switch (initStep) {
		// Step 0 has no break, so it runs initGame and then initNewGame. Step 1 runs initNewGame
		// again.
		case 0:
			MusicPlayer.getInstance().stopPlayback();
			GameClock.initGame();

		case 1:
			initNewGame();
			break;

		case 2:
			initResources();
			buildLoginPrompt();
			break;

		case 3:
			loadSaveRecord();
			break;
		}
		// Steps 0 to 3 each take one update call. The fifth call, at step 4, selects index 1 when
		// a save exists, ends init, starts the menu music and pops the top screen.
		if (initStep < 4) {
			initStep++;
			return;
		}
		if (Game.hasSaveData())
			menuIndex = 1;
		needsInit = false;
		MusicPlayer.getInstance().play("main.mid");
		GameClock.popScreen();
	}

	private final void paintSettings(Graphics graphics) {
		paintFrame(graphics);
		graphics.setColor(0xF3E9C6);
		graphics.drawString(new String(musicPromptText), 38, 42, 0);
		// onText sits on the left badge and offText on the right, matching keys -6 and -7 in
		// handleSoundKey.
		paintChoiceTexts(graphics, onText, offText, 180);
	}

	private final void paintChoices(Graphics graphics, int leftValue, int rightValue, int y) {
		// A negative value skips that side; paintText passes -1 to draw only the right gauge.
		if (leftValue >= 0)
			dialogManager.drawGauge(graphics, leftValue, 9, y);
		if (rightValue >= 0)
			dialogManager.drawGauge(graphics, rightValue, 125, y);
	}

	private final void paintChoiceTexts(Graphics graphics, char[] leftText, char[] rightText, int y) {
		if (leftText != null)
			dialogManager.drawNamedBadge(graphics, leftText, 9, y);
		if (rightText != null)
			dialogManager.drawNamedBadge(graphics, rightText, 125, y);
	}

	private final void paintHelp(Graphics graphics) {
		paintFrame(graphics);
		paintText(graphics, Game.helpText);
	}

	private final void paintAbout(Graphics graphics) {
		paintFrame(graphics);
		paintText(graphics, Game.infoText);
	}

	private final void paintText(Graphics graphics, char[] text) {
		if (text == null) {
			paintChoices(graphics, -1, 1, 180);
		} else {
			// The clip keeps scrolled text inside the text box. It is then restored to the full
			// 176 by 208 screen.
			graphics.setClip(10, 22, 156, 150);
			graphics.setColor(0xFFFFFF);
			dialogManager.drawScrollingText(graphics, text, 10, 22, 156, 150);
			graphics.setClip(0, 0, 176, 208);
			paintChoices(graphics, -1, 1, 180);
		}
	}

	public final void keyPressed(int keyCode) {
		// An open sub menu takes keys before the dialog check here. Inside the sub menu,
		// handleSubmenuKey gives the dialog the first turn.
		if (inSubMenu) {
			handleSubmenuKey(keyCode);
			return;
		}
		if (dialogManager.isActive()) {
			dialogManager.onKey(keyCode);
			return;
		}
		switch (keyCode) {
		default:
			break;

		// Down is key -2 or 56 (the 8 key). With isDesktopLink the order is 0, 1, 2, 3, 4, 10, 5
		// and back to 0: 4 + 1 becomes 10, 10 + 1 = 11 becomes 5, and 5 + 1 = 6 wraps to 0.
		// Without it, the six entries wrap from 5 to 0.
		case -2:
		case 56:
			menuIndex++;
			if (isDesktopLink && menuIndex == 5) {
				menuIndex = 10;
				break;
			}
			if (isDesktopLink && menuIndex == 11) {
				menuIndex = 5;
				break;
			}
			if (isDesktopLink && menuIndex > 6) {
				menuIndex = 0;
				break;
			}
			if (menuIndex >= 6)
				menuIndex = 0;
			break;

		// Up is key -1 or 50 (the 2 key) and walks the same cycle in reverse: 5 - 1 becomes 10, 10
		// - 1 = 9 becomes 4, and -1 wraps to 5.
		case -1:
		case 50:
			menuIndex--;
			if (isDesktopLink && menuIndex == 4) {
				menuIndex = 10;
				break;
			}
			if (isDesktopLink && menuIndex == 9) {
				menuIndex = 4;
				break;
			}
			if (menuIndex < 0)
				menuIndex = 5;
			break;

		case -5:
		case 53:
			selectMenuItem();
			break;
		}
	}

	private final void handleSubmenuKey(int keyCode) {
		if (dialogManager.isActive()) {
			dialogManager.onKey(keyCode);
			return;
		}
		switch (menuIndex) {
		case 2:
			handleSoundKey(keyCode);
			break;

		case 3:
			handleScrollKey(keyCode);
			break;

		case 4:
			handleScrollKey(keyCode);
			break;

		case 1:
			handleSlotKey(keyCode);
			break;

		case 10:
			handleLoginKey(keyCode);
			break;
		}
	}

	private final void handleSoundKey(int keyCode) {
		switch (keyCode) {
			case -6:
				musicPlayer.enabled = true;
				inSubMenu = false;
				break;

			case -7:
				musicPlayer.enabled = false;
				inSubMenu = false;
				break;
		}
	}

	private final void handleScrollKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			// Text with maxScroll of 170 or less does not scroll. Otherwise each press moves 14
			// pixels, clamped to 0 through maxScroll - 28, so with maxScroll 200 a down press at
			// 168 stops at 172.
			if (maxScroll <= 170) {
				break;
			}
			scrollOffset -= 14;
			if (scrollOffset < 0)
				scrollOffset = 0;
			break;

		case -2:
		case 56:
			if (maxScroll <= 170) {
				break;
			}
			scrollOffset += 14;
			if (scrollOffset >= maxScroll - 28)
				scrollOffset = maxScroll - 28;
			break;

		case -7:
			// Closing resets scrollOffset, so the next help or about page starts at the top.
			inSubMenu = false;
			scrollOffset = 0;
			break;
		}
	}

	private final void handleSlotKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50:
			if (slotIndex > 0)
				slotIndex--;
			break;

		case -2:
		case 56:
			// slotIndex stays within 0 to 2, one value per dialog text line.
			if (slotIndex < 2)
				slotIndex++;
			break;

		case -7:
			inSubMenu = false;
			break;

		case -5:
		case -6:
		case 53:
			// A null text line means an empty slot. A filled slot tags the question with 6, so
			// onYes takes the load path.
			if (dialogManager.textLines[slotIndex] == null) {
				char[] message = "没有存档".toCharArray();
				dialogManager.show(message);
				return;
			} else {
				dialogManager.extraState = 6;
				char[] question = "是否读取存档?".toCharArray();
				dialogManager.showConfirm(question);
				return;
			}
		}
	}

	private final void selectMenuItem() {
		switch (menuIndex) {
		case 10:
			inSubMenu = true;
			dialogManager.reset();
			break;

		case 0:
			// With a save present, the player must confirm overwriting it. The question is tagged
			// 13 for onYes and onNo.
			if (Game.hasSaveData()) {
				inSubMenu = true;
				dialogManager.showConfirm("开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray());
				dialogManager.extraState = 13;
				break;
			}
			if (Game.gameScene == null)
				Game.gameScene = new GameScene();
			GameScene scene = Game.gameScene;
			GameScene.prepareScene();
			releaseSprites();
			GameClock.popScreen();
			GameClock.pushScreen(Game.gameScene);
			scene.enter();
			return;

		case 1:
			if (!Game.hasSaveData()) {
				char[] message = "没有存档".toCharArray();
				dialogManager.show(message);
				return;
			} else {
				dialogManager.extraState = 6;
				char[] question = "是否读取存档?".toCharArray();
				dialogManager.showConfirm(question);
				return;
			}

		case 3:
			inSubMenu = true;
			dialogManager.reset();
			break;

		case 4:
			inSubMenu = true;
			dialogManager.reset();
			break;

		case 5:
			// Exit goes to the login page only when linkUrl is set and is not the literal text
			// "null". Otherwise it stops the run loop.
			if (Game.linkUrl != null && !Game.linkUrl.equals("null")) {
				menuIndex = 10;
				inSubMenu = true;
				dialogManager.reset();
				break;
			} else {
				Game.canvas.isRunning = false;
				return;
			}

		case 2:
			// Settings opens without resetting the dialog, unlike help, about and login.
			inSubMenu = true;
			break;
		}
	}

	public final void onNo() {
		// Declining the overwrite closes the sub menu. Declining a load changes nothing.
		if (dialogManager.extraState == 13)
			inSubMenu = false;
	}

	/**
	 * Runs during init step 2, so loginName and isDesktopLink are unset before that. A desktop
	 * link name replaces Game.linkName.
	 */
	private void buildLoginPrompt() {
		loginName = Game.linkName;
		isDesktopLink = Game.costHelper.isDesktopLink();
		if (isDesktopLink)
			loginName = Game.costHelper.desktopLinkName();
		StringBuffer buffer = new StringBuffer();
		buffer.append("是否登录“");
		buffer.append(loginName);
		buffer.append("”？会自动打开网络链接，");
		buffer.append("是否确定？");
		loginPromptText = buffer.toString().toCharArray();
	}

	private final void paintLogin(Graphics graphics) {
		paintFrame(graphics);
		paintText(graphics, loginPromptText);
		// paintText has already drawn the right gauge. With a desktop link both gauges are drawn;
		// otherwise text badges go on both sides.
		if (isDesktopLink)
			paintChoices(graphics, 0, 1, 180);
		else
			paintChoiceTexts(graphics, onText, cancelText, 180);
	}

	private final void handleLoginKey(int keyCode) {
		switch (keyCode) {
		case -6:
			openDesktopLink();
			return;

		case -7:
			// Without a desktop link, the right key on the login page clears Game.canvas.isRunning
			// instead of returning to the menu.
			if (isDesktopLink) {
				inSubMenu = false;
				return;
			} else {
				Game.canvas.isRunning = false;
				return;
			}
		}
	}

	/**
	 * The non-desktop branch stops the run loop before requesting linkUrl. Any exception from
	 * platformRequest is swallowed.
	 */
	private final void openDesktopLink() {
		try {
			if (isDesktopLink)
				Game.midlet.platformRequest(Game.costHelper.desktopLink());
			else {
				Game.canvas.isRunning = false;
				Game.midlet.platformRequest(Game.linkUrl);
			}
		} catch (Exception exception) {
		}
	}

}
