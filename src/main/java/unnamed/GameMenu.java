/*
 * Draws and drives the in-game menu that overlays the play screen, holding one current page, a
 * selected row and the row count for that page. pause and showShop open it and set
 * GameScene.menuOpen; keyPressed moves the selection or calls choose, which acts on the selected
 * row or switches page through open. paint asks rowText and detailText for each visible row and
 * the selection's detail, reading the same page and selection state. The right soft key (-7)
 * clears menuOpen from the main or shop page and returns to the main page from any other page.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu over the play screen, opened by the left soft key while the scripts allow it
 * (GameScene.menuEnabled) and closed by the right soft key: items and equipment, skills, missions,
 * the shop, saving, and the way back to the title menu. Hiding the canvas opens it (pause).
 */
public final class GameMenu {
    /**
     * Row labels of the main page, whose index order choose follows: 0 items, 1 skills, 2
     * missions, 3 resources screen, 4 save, 5 return to title.
     */
    private static final String[] PAGES = { "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1", "\u5546\u57ce", "\u5b58\u6863", "\u8fd4\u56de\u6807\u9898" };
    private static final int MAIN = -1;
    private static final int ITEMS = 0;
    private static final int SKILLS = 1;
    private static final int MISSIONS = 2;
    /**
     * Shop page id; it is not a PAGES index, because the shop is reached only through showShop and
     * never from a main-menu row.
     */
    private static final int BUY = 6;

    /**
     * Current page: MAIN, ITEMS, SKILLS, MISSIONS or BUY; rowText and detailText switch on it.
     */
    private int page = MAIN;
    private int selected;
    /**
     * Row count of the page; selection wraps modulo this and is bounded by it, so it must be reset
     * by open whenever the page or its list changes.
     */
    private int rowCount;
    /**
     * Snapshot of the hero's items built by listItems when the items page opens; row indexes refer
     * to this array, not to hero.items.
     */
    private Skill[] items;
    /**
     * Item type ids on sale, kept as given to showShop and looked up with Game.getItem per row.
     */
    private short[] goods;

    /** Opens the menu on its first page when play is on screen and the menu may open. */
    public final void pause() {
        GameScene scene = Game.gameScene;
        // Opens only when the play scene is the top of GameClock's stack, its scripts enable the
        // menu and a player exists; otherwise the call does nothing.
        if (GameClock.stackSize > 0 && GameClock.screenStack[GameClock.stackSize - 1] == scene && scene.menuEnabled
                && Game.player != null) {
            this.open(MAIN, PAGES.length);
            scene.menuOpen = true;
        }
    }

    /** Opens the menu on a page selling these items for money. */
    public final void showShop(short[] ids) {
        this.goods = ids;
        this.open(BUY, ids.length);
        Game.gameScene.menuOpen = true;
    }

    private void open(int page, int rows) {
        this.page = page;
        this.selected = 0;
        this.rowCount = rows;
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            // 50, 56 and 53 are the characters '2', '8' and '5', handled the same as -1, -2 and
            // -5/-6.
            case 50:
                if (this.rowCount > 0) {
                    // Adding rowCount before the modulo keeps the result non-negative: with 6 rows
                    // and row 0 selected, (0 + 6 - 1) % 6 gives 5, wrapping to the bottom.
                    this.selected = (this.selected + this.rowCount - 1) % this.rowCount;
                }
                break;
            case -2:
            case 56:
                if (this.rowCount > 0) {
                    this.selected = (this.selected + 1) % this.rowCount;
                }
                break;
            case -5:
            case -6:
            case 53:
                // Guards empty pages: with rowCount 0 and selected 0 the test fails, so choose
                // never indexes an empty items, goods or names array.
                if (this.selected < this.rowCount) {
                    this.choose();
                }
                break;
            case -7:
                // The shop was opened straight from showShop, not from the main page, so backing
                // out of it closes the menu instead of returning to MAIN.
                if (this.page == MAIN || this.page == BUY) {
                    Game.gameScene.menuOpen = false;
                } else {
                    this.open(MAIN, PAGES.length);
                }
                break;
        }
    }

    private void choose() {
        GameScene scene = Game.gameScene;
        Hero hero = Game.player;
        switch (this.page) {
            case MAIN:
                switch (this.selected) {
                    case 0:
                        this.items = this.listItems(hero);
                        this.open(ITEMS, this.items.length);
                        break;
                    case 1:
                        this.open(SKILLS, Hero.skillNames.length);
                        break;
                    case 2:
                        // Missions may not be loaded; a null name list opens the page with zero
                        // rows.
                        this.open(MISSIONS, Game.missionNames == null ? 0 : Game.missionNames.length);
                        break;
                    case 3:
                        // The menu is closed before the resources screen is shown, so play is not
                        // left with the menu flagged open.
                        scene.menuOpen = false;
                        Game.resources.show();
                        break;
                    case 4:
                        try {
                            scene.save();
                            scene.dialog.showText("\u5b58\u6863\u6210\u529f");
                        } catch (Exception e) {
                            scene.dialog.showText("\u5b58\u6863\u5931\u8d25");
                        }
                        break;
                    case 5:
                        scene.backToTitle();
                        break;
                }
                break;
            case ITEMS:
                this.useItem(scene, hero, this.items[this.selected]);
                // The list is rebuilt after use because equipping changes labels and using
                // consumes items; the old row is kept when still in range, else reset. With 3
                // rows, row 2 chosen and that item used up, 2 rows remain and selection drops to
                // 0.
                int keep = this.selected;
                this.items = this.listItems(hero);
                this.open(ITEMS, this.items.length);
                this.selected = keep < this.rowCount ? keep : 0;
                break;
            case SKILLS:
                this.learnSkill(scene, hero, this.selected);
                break;
            case BUY:
                ItemInfo item = Game.getItem(this.goods[this.selected]);
                int price = item.getPrice();
                // Money is checked against the full price first, so hero.money never goes negative
                // here; each buy adds one item.
                if (hero.money < price) {
                    scene.dialog.showText("\u91d1\u94b1\u4e0d\u8db3");
                } else {
                    hero.money -= price;
                    hero.gainItem(item.typeId, 1);
                    scene.showMessage(new StringBuffer("\u83b7\u5f97").append(item.name).toString().toCharArray());
                }
                break;
        }
    }

    // The equipment (kinds 1 to 4) first, then the items that can be used or carried.
    private Skill[] listItems(Hero hero) {
        int count = hero.items.size;
        Skill[] stacks = hero.getStackableItems();
        int extra = stacks == null ? 0 : stacks.length;
        Skill[] list = new Skill[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            Skill skill = (Skill) hero.items.valueAt(i);
            if (!skill.isStackable()) {
                list[n++] = skill;
            }
        }
        for (int i = 0; i < extra; i++) {
            list[n++] = stacks[i];
        }
        Skill[] result = new Skill[n];
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }

    // Equipment goes into its slot, replacing what was there, or comes off when it is already on;
    // a usable item takes effect once.
    private void useItem(GameScene scene, Hero hero, Skill skill) {
        // Kinds 1 to 4 double as equipment slot numbers for getSlot and unequipSlot.
        int slot = skill.getKind();
        if (slot >= 1 && slot <= 4) {
            // Choosing the piece already in its slot takes it off: its stat changes are reverted
            // before the slot is cleared and stats recomputed.
            if (hero.getSlot(slot) == skill) {
                skill.revert();
                hero.unequipSlot(slot);
                hero.recalcStats();
                scene.showMessage(new StringBuffer("\u5378\u4e0b").append(skill.template.name).toString().toCharArray());
                return;
            }
            if (skill.template.requiredLevel > hero.level) {
                scene.dialog.showText("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907! ");
                return;
            }
            Skill previous = hero.getSlot(slot);
            // The replaced piece's stats are reverted before the new one is equipped and applied,
            // so recalcStats does not count both.
            if (previous != null) {
                previous.revert();
            }
            hero.equipItem(skill);
            skill.applyStats();
            hero.recalcStats();
            scene.onEquip(skill.getType());
        } else if (skill.isUsable()) {
            skill.applyPrimary();
            hero.removeItemOne(skill.getType());
            hero.refreshQuickSlots();
            scene.showMessage(new StringBuffer("\u4f7f\u7528").append(skill.template.name).toString().toCharArray());
        }
    }

    // A skill is learned when its requirement is met and the money its level costs is there.
    private void learnSkill(GameScene scene, Hero hero, int index) {
        // A non-null hint means the skill cannot be learned yet; it is shown and nothing is paid.
        String hint = hero.getSkillHint(index);
        if (hint != null) {
            scene.dialog.showText(hint);
            return;
        }
        if (hero.money < hero.getSkillCost(index)) {
            scene.dialog.showText("\u91d1\u94b1\u4e0d\u8db3");
            return;
        }
        // Cost is charged before the level increases, so getSkillCost and paySkillCost see the
        // same current level.
        hero.paySkillCost(index);
        ++hero.skillLevels[index];
        hero.recalcStats();
        scene.showMessage(new StringBuffer("\u4e60\u5f97").append(Hero.skillNames[index]).toString().toCharArray());
    }

    String rowText(int row) {
        Hero hero = Game.player;
        switch (this.page) {
            case ITEMS: {
                Skill skill = this.items[row];
                StringBuffer text = new StringBuffer().append(skill.template.name);
                // Stackable items show their count; equipment shows a marker only when it is the
                // piece in its kind's slot.
                if (skill.isStackable()) {
                    text.append(" x").append(skill.quantity);
                } else if (hero.getSlot(skill.getKind()) == skill) {
                    text.append(" (\u5df2\u88c5\u5907)");
                }
                return text.toString();
            }
            case SKILLS:
                return new StringBuffer(Hero.skillNames[row]).append(' ').append(hero.skillLevels[row]).append('/')
                        .append(hero.skillMaxLevels[row]).toString();
            case MISSIONS:
                return new String(Game.missionNames[row]);
            case BUY: {
                ItemInfo item = Game.getItem(this.goods[row]);
                return new StringBuffer().append(item.name).append(' ').append(item.getPrice()).toString();
            }
        }
        // Reached only on the main page, where rows index PAGES directly.
        return PAGES[row];
    }

    private char[] detailText() {
        Hero hero = Game.player;
        // Returns null for an empty page, and the catch below turns any failed lookup into null,
        // so paint simply draws no detail.
        if (this.selected >= this.rowCount) {
            return null;
        }
        try {
            switch (this.page) {
                case ITEMS:
                    return this.items[this.selected].describe().toCharArray();
                case SKILLS:
                    return new StringBuffer(hero.getSkillDesc(this.selected)).append('&')
                            .append(hero.getSkillCost(this.selected)).toString().toCharArray();
                case MISSIONS:
                    return new StringBuffer(new String(Game.missionDescs[this.selected])).append("&Lv")
                            .append(Game.missionLevels[this.selected]).toString().toCharArray();
                case BUY:
                    return Game.getItem(this.goods[this.selected]).description;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public final void paint(Graphics g) {
        DialogBox box = Game.gameScene.dialog;
        box.drawColoredFrame(g, 4, 4, 168, 200, 0x2A2030);
        Font font = BitmapFont.defaultFont;
        g.setFont(font);
        int lineHeight = BitmapFont.lineSpacing;
        // Sub-pages get fewer rows so the list stays above the divider at y 126 where the detail
        // text is drawn.
        int rows = (this.page == MAIN ? 180 : 110) / lineHeight;
        // Scrolls so the selection is the last visible row once past the first screen: with
        // 16-pixel lines, 110 / 16 gives 6 rows, and row 8 selected shows rows 3 to 8.
        int first = this.selected >= rows ? this.selected - rows + 1 : 0;
        int y = 12;
        for (int row = first; row < this.rowCount && row < first + rows; row++) {
            if (row == this.selected) {
                g.setColor(0x6458A2);
                g.fillRect(10, y - 1, 156, lineHeight);
                g.setColor(0x73E2F5);
            } else {
                g.setColor(0xF3E9C6);
            }
            g.drawString(this.rowText(row), 14, y, Graphics.LEFT | Graphics.TOP);
            y += lineHeight;
        }
        char[] detail = this.page == MAIN ? null : this.detailText();
        if (detail != null) {
            g.setColor(0xCAB851);
            g.drawLine(10, 126, 166, 126);
            BitmapFont.wrapText(g, detail, 12, 130, 150);
        }
        // The HUD is drawn last so it stays on top of the menu frame.
        box.drawHud(g, 0, 1);
    }
}
