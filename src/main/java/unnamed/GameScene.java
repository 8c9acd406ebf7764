package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen. Each update runs the current script, the hero, the units and the draw layers,
 * and keeps the camera on the hero; halted script ops are resumed through their onCallback when
 * the box, timer, camera move or sequence they wait for ends. The shared DialogBox calls back here:
 * takeWaitingScript is the script waiting for a box, onYes and onNo answer the confirm prompts by
 * their tag (DialogBox.extraState).
 */
public final class GameScene extends BaseScreen implements CallbackProvider {
    /** The opening script of a new game, in the script archive. */
    private static final String OPENING_SCRIPT = "start";
    /** The spirit each enemy ended by the finishing skill gives, before the 神力 skill's bonus. */
    private static final int FINISHER_SPIRIT = 10;

    public static boolean finisherHintShown;
    public static boolean bagFull;
    public static boolean skipEquipPrompt;
    public static boolean enhanceEnabled;

    /** The script the next closed box, timer or sequence calls back. */
    public ScriptRunner currentScript;
    public DialogBox dialog;
    public InputState input = new InputState();
    public Sequencer sequencer = new Sequencer();
    public GameMenu overlay = new GameMenu();
    /** 3 when the scene is started from the save. */
    public int state;
    public int cameraX;
    public int cameraY;

    public boolean hideHud;
    public boolean statsChanged;
    public boolean autoMode;
    public boolean menuOpen;
    public boolean menuEnabled;
    public boolean inputLocked;
    public boolean inputBlocked;
    public boolean dialogOpen;
    public boolean inDialogue;
    public boolean frozen;
    public boolean hideSprites;
    public boolean suppressMusic;
    public boolean spiritBlocked;
    public boolean quickSlotReady;
    public boolean actionPending;
    public boolean skipInteractive;
    public boolean storyUnlocked;
    public boolean flagA;
    public boolean flagB;

    public AnimatedSprite marker = new AnimatedSprite();
    public char[] speechText;
    /** The unit talked to, and the direction it faced before it turned to the hero. */
    public Unit focus;
    public int focusDirection;
    /** Positions (x << 16 | y) of the units the hero's last swing hit, drawn as hit marks. */
    public int[] hitMarks;
    private int hitTicks;

    private long timerEnd;
    private boolean waiting;
    private boolean callbackDue;
    private char[] noteText;
    private int noteX;
    private int noteY;
    private ScriptRunner triggerScript;
    private short triggerRole;
    private ScriptRunner cameraScript;
    private int cameraTargetX;
    private int cameraTargetY;
    private AnimatedSprite[] boundSprites;
    private ScriptRunner boundScript;
    private short[] preloadIds;
    private int preloadIndex;
    private TipScreen loadingScreen;

    private int fadeLevel;
    private int fadeStep;
    private int[] fadeRow;
    private char[] storyText;

    private Vector messages = new Vector();
    private long messageTime;
    Vector damages = new Vector();
    private int levelUpTicks;

    public GameScene() {
        this.opaque = true;
        this.dialog = DialogBox.getInstance();
        Audio.getInstance().bindSprite((short) 33, this.marker);
        this.marker.restart();
    }

    /** Clears what a previous game left in the shared layers, units and map cache. */
    public static void prepareScene() {
        TileMap.initCache();
        Game.middleLayer.clear();
        Game.bottomLayer.clear();
        Game.topLayer.clear();
        RoleCache.getInstance().reset();
        Game.activeScript = null;
        finisherHintShown = false;
    }

    /** A new game: the opening script builds the hero, loads the map and places the units. */
    public final void enter() {
        this.dialog.callbackProvider = this;
        Game.gameScene = this;
        // The opening script builds the hero, so none is kept from before.
        Game.player = null;
        Game.variables.clear();
        Game.activeScript = new ScriptRunner(OPENING_SCRIPT);
        Game.activeScript.restart();
    }

    /**
     * Continue: the hero, the units, the map, the music and the variables are read back from
     * Game.saveData in the order save() writes them.
     */
    public final void start() {
        this.dialog.callbackProvider = this;
        Game.gameScene = this;
        // Layers and units from a previous game are emptied before the save is read into them.
        prepareScene();
        try {
            // Reads must follow the order save() writes: hero, units, map, music, variables.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.saveData));
            Hero hero = new Hero();
            Game.player = hero;
            // The hero's template comes from the file, and the saved state is then read over it.
            hero.loadFromFile("role1.dat");
            hero.readState(in);
            hero.refreshQuickSlots();
            RoleCache.getInstance().load(in);
            Game.sceneMap = new TileMap();
            Game.sceneMap.load(in);
            MusicPlayer.getInstance().restore(in);
            Game.loadVariables(in);
            this.menuEnabled = true;
            this.refreshView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the game for start() to read back, and keeps it in the record store. */
    public final void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This order must match the reads in start().
        Game.player.writeState(out);
        RoleCache.getInstance().save(out);
        Game.sceneMap.save(out);
        MusicPlayer.getInstance().save(out);
        Game.saveVariables(out);
        out.flush();
        Game.writeSaveRecord(bytes.toByteArray());
    }

    /**
     * While a box, the shop, the menu or the story is up, play stands still; under the loading
     * screen the scripts run but the hero takes no keys and hostile units do not act.
     */
    public final void update() {
        if (this.dialog.isActive()) {
            this.dialog.update();
        }
        // The box advances before this check, so it can close and let play resume on the same
        // update. Ending the input frame still clears key edges while play is held.
        if (this.dialog.isActive() || this.storyText != null || Game.resources.isBusy() || this.menuOpen) {
            this.input.endFrame();
            return;
        }
        // These follow inputLocked, which startLoading sets and endLoading clears.
        this.inputBlocked = this.inputLocked;
        this.frozen = this.inputLocked;
        this.runScript();
        this.updateWaits();
        Hero hero = Game.player;
        // A null tileScripts means no map is loaded yet. Until the opening script loads one, the
        // hero and units do not move.
        if (hero != null && Game.sceneMap.tileScripts != null) {
            hero.updateHero();
            RoleCache roles = RoleCache.getInstance();
            // Units move before hits are resolved, so hits use this update's positions.
            roles.updateEntities();
            roles.resolveHits();
        }
        Game.bottomLayer.tickAll();
        Game.middleLayer.tickAll();
        Game.topLayer.tickAll();
        this.sequencer.update();
        this.updateCamera();
        this.input.endFrame();
    }

    // Runs the current script; a talk that ends turns the unit talked to back.
    private void runScript() {
        ScriptRunner script = Game.activeScript;
        if (script == null) {
            return;
        }
        script.run();
        // This only clears the script if it is still the current one. A run that started another
        // script leaves the new one in place. When a talk ends, the unit talked to gets back the
        // direction it faced before.
        if (script.isFinished() && Game.activeScript == script) {
            Game.activeScript = null;
            this.dialogOpen = false;
            if (this.focus != null) {
                this.focus.direction = this.focusDirection;
                this.focus.refresh();
                this.focus = null;
            }
        }
    }

    // Ends the timer, trigger, marker and preload waits of halted ops.
    private void updateWaits() {
        // callbackDue is set by clearDialogue, beginChoice and endChoice. A timerEnd of 0 means no
        // timer is running. Both are reset before the callback, so the resumed script can start a
        // new wait.
        if (this.callbackDue || (this.timerEnd != 0 && GameClock.lastFrameTime >= this.timerEnd)) {
            this.callbackDue = false;
            this.timerEnd = 0;
            this.callBack(0);
        }
        // Only enabled, undefeated units of the role count. The trigger is cleared before the
        // callback, so the script can set a new one.
        if (this.triggerScript != null && this.countRole(this.triggerRole) == 0) {
            ScriptRunner script = this.triggerScript;
            this.triggerScript = null;
            script.onCallback(0, 0, null);
        }
        if (this.boundSprites != null) {
            boolean done = true;
            for (int i = 0; i < this.boundSprites.length; i++) {
                this.boundSprites[i].update();
                // The &= does not short-circuit, so every sprite still advances. A sprite with
                // lastFrame 0 has a single frame and counts as done at once.
                done &= this.boundSprites[i].isLastFrame() || this.boundSprites[i].lastFrame == 0;
            }
            if (done) {
                ScriptRunner script = this.boundScript;
                this.boundSprites = null;
                this.boundScript = null;
                script.onCallback(0, 0, null);
            }
        }
        if (this.preloadIds != null) {
            if (this.preloadIndex < this.preloadIds.length) {
                // One image is loaded per update. With 4 ids, the script is called with 25, 50, 75
                // and 100. An empty array reports 100 at once.
                ImageBank.getInstance().getImage(this.preloadIds[this.preloadIndex++]);
            }
            int percent = this.preloadIds.length == 0 ? 100 : this.preloadIndex * 100 / this.preloadIds.length;
            if (percent >= 100) {
                this.preloadIds = null;
            }
            ScriptRunner script = this.currentScript;
            if (script != null) {
                // The script stays waiting until 100 is reported, so it gets every percentage.
                // With no waiting script, loading still runs to the end.
                if (percent >= 100) {
                    this.currentScript = null;
                }
                script.onCallback(percent, 0, null);
            }
        }
        if (this.hitTicks > 0 && --this.hitTicks == 0) {
            this.hitMarks = null;
        }
    }

    private int countRole(short roleId) {
        RoleCache roles = RoleCache.getInstance();
        int found = 0;
        for (int i = roles.entriesByKey.size() - 1; i >= 0; --i) {
            Unit unit = roles.entries[i];
            if (unit != null && unit.enabled && !unit.isDefeated() && unit.template.roleId == roleId) {
                ++found;
            }
        }
        return found;
    }

    // Hands the result to the script waiting for it, once.
    private void callBack(int result) {
        ScriptRunner script = this.currentScript;
        if (script != null) {
            this.currentScript = null;
            script.onCallback(result, 0, null);
        }
    }

    public final ScriptRunner takeWaitingScript() {
        ScriptRunner script = this.currentScript;
        this.currentScript = null;
        return script;
    }

    /**
     * Yes on a confirm prompt. 7 equips the item offered, 20 opens the offer a script asked about,
     * 13 the level-cap offer, 109 the revive offer, 114 the shop with qi potions and 115 the spirit
     * water offer.
     */
    public final void onYes() {
        SmsShop shop = Game.resources;
        switch (this.dialog.extraState) {
            case 7:
                // A yes resumes the script with 200 and a no with 0, so the script can tell the
                // answers apart.
                this.callBack(200);
                break;
            case 20:
                shop.onItemChosen(shop.category);
                break;
            case 13:
                shop.onItemChosen(8);
                break;
            case 109:
                shop.onItemChosen(3);
                break;
            case 114:
                SmsShop.unlockSkills();
                break;
            case 115:
                shop.onItemChosen(6);
                break;
        }
    }

    /** No on a confirm prompt: play goes on; a hero who refuses the revive is out. */
    public final void onNo() {
        switch (this.dialog.extraState) {
            case 7:
                this.callBack(0);
                break;
            case 20:
                if (Game.resources.callback != null) {
                    Game.resources.callback.onCallback(0, 0, null);
                    // Cleared after the call, so the shop's callback runs only once.
                    Game.resources.callback = null;
                }
                break;
            case 109:
                this.backToTitle();
                break;
        }
    }

    /** Leaves play for the title menu. */
    public final void backToTitle() {
        this.menuOpen = false;
        Game.activeScript = null;
        MusicPlayer.getInstance().stopPlayback();
        GameClock.popScreen();
        MenuScreen menu = new MenuScreen();
        GameClock.pushScreen(menu);
        menu.showLoadingTips();
    }

    public final void keyPressed(int keyCode) {
        // While story text is up, any key leaves play.
        if (this.storyText != null) {
            this.storyText = null;
            this.backToTitle();
            return;
        }
        if (this.dialog.isActive()) {
            this.input.press(keyCode);
            return;
        }
        SmsShop shop = Game.resources;
        if (shop.isBusy()) {
            shop.onKey(keyCode);
            return;
        }
        if (this.menuOpen) {
            this.overlay.keyPressed(keyCode);
            return;
        }
        this.input.press(keyCode);
        boolean confirm = keyCode == -5 || keyCode == 53 || keyCode == -6;
        // waiting stays on until setWaiting(false). Later confirms find no waiting script, so
        // nothing resumes twice.
        if (this.waiting && confirm) {
            this.callBack(0);
            return;
        }
        if (this.noteText != null && confirm) {
            this.noteText = null;
            this.callBack(0);
            return;
        }
        // The menu opens only from the left soft key, only once enabled, and never while a script
        // runs.
        if (keyCode == -6 && this.menuEnabled && Game.activeScript == null) {
            this.overlay.pause();
            return;
        }
        if (Game.player != null) {
            Game.player.keyPressed(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        this.input.release(keyCode);
        // Releases always reach the input state. The hero gets them only when no box or menu
        // covers play.
        if (Game.player != null && !this.dialog.isActive() && !this.menuOpen) {
            Game.player.keyReleased(keyCode);
        }
    }

    public final void paint(Graphics g) {
        if (this.storyText != null) {
            GfxUtil.fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            BitmapFont.wrapText(g, this.storyText, 10, 20, 156);
            return;
        }
        GfxUtil.fillScreen(g, 0);
        if (Game.sceneMap.tileScripts != null) {
            Game.sceneMap.render(g, this.cameraX, this.cameraY);
        }
        Game.bottomLayer.drawAll(g, this.cameraX, this.cameraY);
        Game.middleLayer.drawAll(g, this.cameraX, this.cameraY);
        Game.topLayer.drawAll(g, this.cameraX, this.cameraY);
        this.sequencer.paint(g, this.cameraX, this.cameraY);
        if (this.boundSprites != null) {
            for (int i = 0; i < this.boundSprites.length; i++) {
                this.boundSprites[i].drawAt(g, this.cameraX, this.cameraY);
            }
        }
        this.paintEffects(g);
        if (!this.hideHud) {
            this.paintHud(g);
        }
        this.paintFade(g);
        if (this.noteText != null) {
            g.setColor(0xFFFFFF);
            // The wrap width keeps a 10-pixel right margin on the 176-pixel screen.
            BitmapFont.wrapText(g, this.noteText, this.noteX, this.noteY, 166 - this.noteX);
        }
        if (this.menuOpen) {
            this.overlay.paint(g);
        }
        if (Game.resources.isBusy()) {
            Game.resources.paint(g);
        }
        if (this.dialog.isActive()) {
            this.dialog.draw(g);
        }
    }

    // Hit marks, damage numbers, messages and the level-up banner.
    private void paintEffects(Graphics g) {
        if (this.hitMarks != null) {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < this.hitMarks.length; i++) {
                int packed = this.hitMarks[i];
                if (packed == 0) {
                    continue;
                }
                // Each position packs x in the high 16 bits and y in the low 16. For example,
                // (100, 50) is 0x00640032. A 0 marks an unused slot.
                int x = (packed >> 16 & 0xFFFF) - this.cameraX;
                int y = (packed & 0xFFFF) - this.cameraY;
                g.drawLine(x - 4, y - 4, x + 4, y + 4);
                g.drawLine(x - 4, y + 4, x + 4, y - 4);
            }
        }
        for (int i = this.damages.size() - 1; i >= 0; --i) {
            int[] d = (int[]) this.damages.elementAt(i);
            g.setColor(d[3] != 0 ? 0xFFFF00 : 0xFF4040);
            // Each entry is x, y - 20, damage, critical flag and ticks left (12 at first). The
            // text rises 2 pixels a frame: 0 at 12 ticks, 22 at 1 tick.
            g.drawString(String.valueOf(d[2]), d[0] - this.cameraX, d[1] - this.cameraY - (12 - d[4]) * 2, Graphics.HCENTER | Graphics.BOTTOM);
            if (--d[4] <= 0) {
                this.damages.removeElementAt(i);
            }
        }
        if (this.messages.size() > 0) {
            // The clock starts when a message is first drawn. Messages show one at a time, in
            // order, for 1500 ms each.
            if (this.messageTime == 0) {
                this.messageTime = GameClock.lastFrameTime;
            }
            char[] text = (char[]) this.messages.elementAt(0);
            g.setColor(0);
            g.fillRect(0, 40, 176, BitmapFont.lineSpacing + 2);
            g.setColor(0xFFFFFF);
            g.drawChars(text, 0, text.length, 88, 41, Graphics.HCENTER | Graphics.TOP);
            if (GameClock.lastFrameTime - this.messageTime >= 1500L) {
                this.messages.removeElementAt(0);
                this.messageTime = 0;
            }
        }
        if (this.levelUpTicks > 0) {
            --this.levelUpTicks;
            g.setColor(0xFFE040);
            g.drawString("LEVEL UP", 88, 80, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // HP, qi and spirit gauges, level and money; the left soft key badge when the menu can open.
    private void paintHud(Graphics g) {
        Hero hero = Game.player;
        if (hero == null) {
            return;
        }
        paintBar(g, 4, 4, hero.speedLevel, hero.pendingCount, 0xE03030);
        paintBar(g, 4, 10, hero.qi, hero.maxQi, 0x3060E0);
        if (hero.divineWeapon != null) {
            paintBar(g, 4, 16, hero.spirit, 100, this.quickSlotReady ? 0xFFFFFF : 0xE0C030);
        }
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer("Lv").append(hero.level).toString(), 172, 2, Graphics.RIGHT | Graphics.TOP);
        g.drawString(String.valueOf(hero.money), 172, 2 + BitmapFont.lineSpacing, Graphics.RIGHT | Graphics.TOP);
        if (this.menuEnabled && !this.dialog.isActive()) {
            this.dialog.drawHud(g, 0, -1);
        }
    }

    private static void paintBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0);
        g.fillRect(x, y, 62, 5);
        if (max > 0 && value > 0) {
            g.setColor(color);
            // The value is capped at max over a 60-pixel inner bar. For example, 45 of 90 fills 30
            // pixels. A max of 0 draws only the frame.
            g.fillRect(x + 1, y + 1, Math.min(value, max) * 60 / max, 3);
        }
    }

    private void paintFade(Graphics g) {
        if (this.fadeStep != 0) {
            // The fade advances once per paint and stops at 0 or 255.
            this.fadeLevel += this.fadeStep;
            if (this.fadeLevel >= 255 || this.fadeLevel <= 0) {
                this.fadeLevel = this.fadeLevel <= 0 ? 0 : 255;
                this.fadeStep = 0;
            }
        }
        if (this.fadeLevel == 0) {
            return;
        }
        if (this.fadeRow == null) {
            // Allocated on the first fade and kept afterwards.
            this.fadeRow = new int[176 * 16];
        }
        // The fade level is the alpha of black, and 255 is fully opaque. One 176 by 16 strip is
        // reused 13 times to cover 208 rows.
        int argb = this.fadeLevel << 24;
        for (int i = 0; i < this.fadeRow.length; i++) {
            this.fadeRow[i] = argb;
        }
        for (int y = 0; y < 208; y += 16) {
            g.drawRGB(this.fadeRow, 0, 176, 0, y, 176, 16, true);
        }
    }

    /** Fades to black (true) or back from it, by step (of 255) each frame. */
    public final void fadeTo(boolean out, int step) {
        // A step of 0 or less jumps straight to the end. A step of 15 reaches 255 in 17 frames.
        if (step <= 0) {
            this.fadeLevel = out ? 255 : 0;
            this.fadeStep = 0;
            return;
        }
        this.fadeStep = out ? step : -step;
    }

    // ---- camera

    private void updateCamera() {
        if (this.cameraScript != null) {
            int dx = this.cameraTargetX - this.cameraX;
            int dy = this.cameraTargetY - this.cameraY;
            // The camera moves at most 8 pixels per axis each update. The targets are clamped, so
            // both axes always arrive.
            this.cameraX += dx > 8 ? 8 : (dx < -8 ? -8 : dx);
            this.cameraY += dy > 8 ? 8 : (dy < -8 ? -8 : dy);
            if (this.cameraX == this.cameraTargetX && this.cameraY == this.cameraTargetY) {
                ScriptRunner script = this.cameraScript;
                this.cameraScript = null;
                script.onCallback(0, 0, null);
            }
        }
    }

    private int clampX(int x) {
        int max = Game.sceneMap.pixelWidth - 176;
        // A map narrower than the screen keeps the view at 0. A 400-pixel map allows x up to 224.
        return x > max ? (max < 0 ? 0 : max) : (x < 0 ? 0 : x);
    }

    private int clampY(int y) {
        int max = Game.sceneMap.pixelHeight - 208;
        return y > max ? (max < 0 ? 0 : max) : (y < 0 ? 0 : y);
    }

    /** Puts the point in the middle of the screen, as far as the map allows. */
    public final void centerCamera(int x, int y) {
        // 88 and 104 are half of the 176 by 208 screen.
        this.cameraX = this.clampX(x - 88);
        this.cameraY = this.clampY(y - 104);
    }

    /** Pans the camera to centre the point, then calls the script back. */
    public final void moveCameraTo(ScriptRunner script, int x, int y) {
        this.cameraScript = script;
        this.cameraTargetX = this.clampX(x - 88);
        this.cameraTargetY = this.clampY(y - 104);
    }

    /** Brings the layers up to date with the camera before the next frame. */
    public final void updateGame() {
        RoleCache.getInstance().refresh();
    }

    /** The camera follows the hero. */
    public final void refreshView() {
        // A running camera pan is not overridden by following the hero.
        if (Game.player != null && this.cameraScript == null) {
            this.centerCamera(Game.player.posX, Game.player.posY);
        }
    }

    /** A new map is loading: the view starts again at its corner. */
    public final void resetCamera() {
        this.cameraX = 0;
        this.cameraY = 0;
        this.cameraScript = null;
    }

    // ---- what halted script ops wait for

    /** Closes any open box and resumes the script on the next update. */
    public final void clearDialogue() {
        this.dialog.kind = 0;
        this.dialog.text = null;
        this.callbackDue = true;
    }

    /** While waiting, the next fire, 5 or left soft key resumes the script. */
    public final void setWaiting(boolean on) {
        this.waiting = on;
    }

    /** Resumes the script after the given number of seconds. */
    public final void startTimer(int seconds) {
        // The 1000L keeps the product in long arithmetic. The end time is compared to the frame
        // clock in updateWaits.
        this.timerEnd = GameClock.lastFrameTime + seconds * 1000L;
    }

    /** Shows text at a screen position until fire, 5 or the left soft key, then resumes. */
    public final void showMessageAt(char[] text, int x, int y) {
        this.noteText = text;
        this.noteX = x;
        this.noteY = y;
    }

    /** Starts a scene in which only engaged units are drawn and units stand still. */
    public final void beginChoice() {
        this.inDialogue = true;
        this.callbackDue = true;
    }

    public final void endChoice() {
        this.inDialogue = false;
        this.callbackDue = true;
    }

    /** Resumes the script once no unit of the role is left on the map. */
    public final void waitForTrigger(ScriptRunner script, short roleId) {
        this.triggerScript = script;
        this.triggerRole = roleId;
    }

    /** Plays a named sprite sequence; a null sprite ends the sequence of that name. */
    public final void playSequence(AnimatedSprite sprite, String name, boolean wait, boolean blocked, boolean loop) {
        if (sprite == null) {
            this.sequencer.stop(name);
            return;
        }
        // With blocked set, the sequencer takes the waiting script and calls it back when the
        // sequence ends. It is cleared here so a closing box, timer or preload cannot resume it a
        // second time.
        this.sequencer.play(sprite, name, blocked ? this.currentScript : null, loop);
        if (blocked) {
            this.currentScript = null;
        }
    }

    /** Shows the sprites until their animations end, then resumes the script. */
    public final void bindSprites(AnimatedSprite[] sprites, ScriptRunner script) {
        this.boundSprites = sprites;
        this.boundScript = script;
    }

    /** Loads the images one a frame and reports the percentage to the script. */
    public final void preloadImages(short[] ids) {
        this.preloadIds = ids;
        this.preloadIndex = 0;
    }

    public final void setHudVisible(boolean visible) {
        this.hideHud = !visible;
    }

    public final void setHudMode(int mode) {
        this.hideHud = mode != 0;
    }

    public final void refreshHud() {
        this.statsChanged = true;
    }

    // ---- map changes

    /** Shows the loading screen over play while a script builds the next map. */
    public final void startLoading() {
        if (this.loadingScreen == null) {
            this.loadingScreen = new TipScreen();
            GameClock.pushScreen(this.loadingScreen);
        }
        this.inputLocked = true;
    }

    /**
     * Removes the loading screen. Keys released under it never reached play, so the held input is
     * cleared and the hero stands idle.
     */
    public final void endLoading() {
        // Pop only when the loading screen is on top, so a screen pushed over it is not removed in
        // its place.
        if (this.loadingScreen != null && GameClock.screenStack[GameClock.stackSize - 1] == this.loadingScreen) {
            GameClock.popScreen();
        }
        this.loadingScreen = null;
        this.inputLocked = false;
        // Clearing held keys here stops a key released under the loading screen from staying down.
        this.input.consume();
        this.resetPlayer();
    }

    public final void resumeGame() {
        this.inDialogue = false;
        this.refreshView();
    }

    /** Empties the layers and the units for the next map. */
    public final void clearAll() {
        Game.middleLayer.clear();
        Game.bottomLayer.clear();
        Game.topLayer.clear();
        RoleCache.getInstance().reset();
        this.sequencer.clear();
    }

    // ---- items and equipment

    public final boolean canEquip(short itemId) {
        return Skill.isQuickSlotItem(itemId);
    }

    public final void equipFromBag(short itemId) {
        Game.player.refreshQuickSlots();
    }

    public final void onEquip(short itemId) {
        this.showMessage(new StringBuffer("\u88c5\u5907").append(Game.getItem(itemId).name).toString().toCharArray());
    }

    public final void refreshSlots() {
        // A spirit of 100 fills the spirit gauge, which paintHud draws against a max of 100.
        this.quickSlotReady = Game.player.spirit >= 100;
    }

    /** Opens the shop page of the in-game menu with these items for sale. */
    public final void unlockItems(short[] ids) {
        this.overlay.showShop(ids);
    }

    // ---- the hero

    public final void resetPlayer() {
        Hero hero = Game.player;
        if (hero != null) {
            hero.fireReleased = false;
            hero.moveState = 2;
            hero.restartMove();
        }
    }

    /**
     * Frame actions of the hero: 17 the finishing skill, which ends the marked enemies and gives
     * spirit; 5 the special, which strikes every enemy on screen; 0 ends an action.
     */
    public final void sendAction(int action) {
        Hero hero = Game.player;
        RoleCache roles = RoleCache.getInstance();
        switch (action) {
            case 0:
                this.actionPending = false;
                break;
            case 17:
                for (int i = roles.entriesByKey.size() - 1; i >= 0; --i) {
                    Unit unit = roles.entries[i];
                    // Each enemy ended gives 10 plus the hero's bonus. Three enemies with a bonus
                    // of 5 give 45 spirit.
                    if (unit.finisherMarked && unit.enabled && !unit.isDefeated()) {
                        unit.speedLevel = 0;
                        unit.setDefeated(true);
                        hero.addSpirit(FINISHER_SPIRIT + hero.finisherSpiritBonus);
                    }
                }
                this.actionPending = false;
                break;
            case 5:
                for (int i = roles.entriesByKey.size() - 1; i >= 0; --i) {
                    Unit unit = roles.entries[i];
                    if (unit.template.melee && unit.enabled && !unit.isDefeated()
                            && Math.abs(unit.posX - hero.posX) < 88 && Math.abs(unit.posY - hero.posY) < 104) {
                        unit.takeHeroHit(hero);
                    }
                }
                break;
        }
    }

    /** A unit's frame action; the shipped roles have none. */
    public final void showActor(int action) {
    }

    /** Remembers where the hero's swing hit, for the hit marks. */
    public final void showHitMarks(int[] positions, int count) {
        // Copying keeps the marks unchanged if the caller's array changes later. They last 3
        // updates.
        this.hitMarks = new int[count];
        System.arraycopy(positions, 0, this.hitMarks, 0, count);
        this.hitTicks = 3;
    }

    /** Play keeps no selected target or boss phase for these to reset. */
    public final void selectIndex(int index) {
    }

    public final void setPhase(int phase) {
    }

    // ---- messages

    public final void showMessage(char[] text) {
        this.messages.addElement(text);
    }

    public final void showLevelUp() {
        // The banner shows for 20 paints.
        this.levelUpTicks = 20;
    }

    public final void showDamage(Unit unit, int damage, boolean critical) {
        this.damages.addElement(new int[] { unit.posX, unit.posY - 20, damage, critical ? 1 : 0, 12 });
    }

    /** Full-screen story text ('|' breaks lines); any key then leaves play for the title menu. */
    public final void showStory(String text) {
        this.storyText = text.toCharArray();
    }
}
