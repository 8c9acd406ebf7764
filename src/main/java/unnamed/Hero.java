/*
 * Models the player character: stats and levelling, inventory and equipment slots, skill bonuses,
 * per-frame control and taking and dealing damage. recalcStats is the hub. Level-ups, save
 * loading, file loading and resetState all end in it, and it rebuilds max HP, max qi, attack,
 * defense, hit and evade from base values, flat bonuses and the percentages that
 * recalcSkillBonuses derives from skillLevels. Each frame updateHero runs regeneration, automatic
 * potion use, input, movement and tile scripts, while tick turns animation frame changes into
 * scene actions. writeState and readState must keep one field order, and items must be read before
 * equipment is resolved by type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Mover {

    /**
     * Starts at 1; levelUp raises it by one per call and stops at 35 unless
     * SmsShop.levelCapRemoved is set.
     */
    public int level = 1;
    public int defense;
    public int qi;
    /**
     * Cap for qi, rebuilt by recalcStats as baseQi + qiBonus; healQi and autoUseQi measure against
     * it.
     */
    public int maxQi; // max
    public int dodge;
    public int hitChance;
    public int evadeChance;
    public int expProgress;
    /**
     * 150 matches the recalcStats formula at level 1: 10 + 80 + 60.
     */
    public int expNeeded = 150;
    public int qiRegen;
    public int hpRegen;
    public int damageReduction;

    public Effect animations[];
    public int hpBonus, qiBonus;
    public int attackBonus;
    public int defenseBonus;
    public int hitBase;
    public int critBase;
    public int dodgeBase;
    public int speedBase;
    public int baseHp = 400;
    public int baseQi = 200;
    public int attackBase = 300;
    public int defenseBase = 5;

    public int hitPerLevel = 10;
    public int critPerLevel = 20;
    public int dodgePerLevel = 10;

    /**
     * fireHeld is only turned into fireReleased by keyReleased, so a press cancelled by an open
     * dialog never starts an attack.
     */
    public boolean fireHeld;           // fire key is held down
    public boolean fireReleased;       // fire key was released, attack on next update
    public boolean invincible;
    public int invincibleStart;        // tick when invincibility started
    public int invincibleDuration;     // invincibility length in ticks
    /**
     * Inventory keyed by item type, so each type has one entry; stackable kinds count copies in
     * quantity.
     */
    public ShortSortedMap items; // Items
    public Skill armour, weapon; // Equipment Slots
    public Skill divineWeapon, treasure;
    public int attackPercentBonus;
    public int hitFlatBonus;
    public int dodgeFlatBonus;
    public int critBonus;
    public boolean dead;

    /**
     * A status effect copied from an enemy's queuedBuff in onHit; each updateHero applies it and
     * draw paints it.
     */
    public TriggerEvent buff;
    public TriggerEvent effectPanel;
    public int money = 0; // Money
    public int reward = 0;

    /**
     * Chosen by refreshQuickSlots from fixed item ids and consumed by autoHeal, autoUseQi and
     * autoUseSpirit.
     */
    public Skill hpPotion, qiPotion;
    public Skill spiritPotion; // used automatically to refill spirit

    /**
     * Shared role cache; also holds finisherReady, which tryMarkForFinisher sets and
     * handleSkillInput clears.
     */
    public RoleCache roles = null;

    public int spirit = 0; // Spirit
    public int energy = 500; // Energy
    /**
     * HP just before the last hit or heal, refreshed by recalcStats, levelUp, onHit and autoHeal.
     */
    public int prevHp;
    /**
     * Skill-derived percentages, zeroed by resetCombatBonus and then filled by recalcSkillBonuses
     * on every recalcStats.
     */
    public int attackPercent, hitPercent, dodgePercent, finisherSpiritBonus, defensePercent, moneyBonusPercent;
    public int costReduction;
    public int bonusHit;
    public int levelUps;
    // requirement type << 16 | second skill << 8 | first skill
    private int skillRequirements[] = new int[]{
            0,
            0x10000,
            0x10104,
            0,
            0x10003,
            0x10002
    };

    /**
     * Indexed like skillLevels, skillMaxLevels and skillMasks. The six max levels add up to 26,
     * and skillDescriptions and skillBonusTable each hold 26 entries laid out skill by skill in
     * the same order.
     */
    public static final String[] skillNames = new String[]{"剑技", "气力", "神力", "防护", "灵", "掠夺"};
    public static final String[] skillDescriptions = new String[]{
        "提高连续技2%的攻击力",
        "提高连续技4%的攻击力",
        "提高连续技6%的攻击力",
        "提高连续技8%的攻击力",
        "提高连续技10%的攻击力",
            
        "提高1%暴击几率，1%闪避几率。",
        "提高2%暴击几率，2%闪避几率。",
        "提高3%暴击几率，3%闪避几率。",
        "提高4%暴击几率，4%闪避几率。",
        "提高5%暴击几率，5%闪避几率。",
            
        "提高通过终结技获得的神力值，增加1点。",
        "提高通过终结技获得的神力值，增加2点。",
        "提高通过终结技获得的神力值，增加3点。",
        "提高通过终结技获得的神力值，增加4点。",
        "提高通过终结技获得的神力值，增加5点。",
            
        "提高1%的防御力。",
        "提高2%的防御力。",
        "提高3%的防御力。",
        "提高4%的防御力。",
        "提高5%的防御力。",
            
        "降低终结技消耗的真气2点。",
        "降低终结技消耗的真气4点。",
        "降低终结技消耗的真气6点。",
        "杀死怪物后获得金钱增加30%。",
        "杀死怪物后获得金钱增加60%。",
        "杀死怪物后获得金钱增加100%。"
    };
    /**
     * Each mask bit names a field that recalcSkillBonuses sets to the skill's bonus: bit 0 attack,
     * 1 hit, 2 dodge, 3 finisher spirit, 4 defense, 6 money, 12 finisher cost. A mask with two
     * bits, such as 0x6, gives the same value to both fields.
     */
    private int skillMasks[] = new int[]{
            0x1,     // 攻击力加成
            0x6,     // 暴击，闪避加成
            0x8,     // 神力加成
            0x10,    // 防御加成
            0x1000,  // 降低终结技真气消耗
            0x40
    };
    /**
     * Learned level per skill, 0 meaning not learned; saved and loaded as shorts by
     * writeSkillLevels and readSkillLevels.
     */
    public int skillLevels[] = new int[skillNames.length];
    public int[] skillMaxLevels = new int[]{
            5, 5, 5, 5, 3, 3
    };

    /**
     * Bonus per skill and level, flattened. The row for a skill starts at the sum of the max
     * levels of the skills before it, so getSkillBonus(4, 1) reads index 5+5+5+5+1 = 21, which is
     * 4.
     */
    private int skillBonusTable[] = new int[] {
        2, 4, 6, 8, 10,
        1, 2, 3, 4, 5, 
        1, 2, 3, 4, 5,
        1, 2, 3, 4, 5,
        2, 4, 6,
        30, 60, 100
    };

    /**
     * Brings up the shared image bank, role cache and audio before any loading, and starts with an
     * empty inventory and no money.
     */
    public Hero() {
        ImageBank.init();
        roles = RoleCache.getInstance();
        Audio.init();
        items = new ShortSortedMap(30);
        money = 0;
    }

    /**
     * Slot numbers are 1 weapon, 2 armour, 3 treasure, 4 divine weapon; any other number gives
     * null.
     */
    public final Skill getSlot(int pos) {
        switch (pos) {
            case 1:
                return this.weapon;

            case 2:
                return this.armour;

            case 3:
                return this.treasure;

            case 4:
                return this.divineWeapon;
        }
        return null;
    }

    public final boolean isEquipped(Skill item) {
        if (item == null) {
            return false;
        }

        // Only a weapon or armour can count as equipped, and only when the same type is in that
        // slot.
        switch (item.getKind()) {
            case 1:
                // Is an item of this type worn as the weapon?
                return this.weapon != null && this.weapon.getType() == item.getType();

            case 2:
                // Is an item of this type worn as the armour?
                return this.armour != null && this.armour.getType() == item.getType();
        }

        return false;
    }

    /**
     * The item's kind picks the slot, with the same numbering as getSlot. A kind outside 1 to 4
     * equips nothing. The item must not be null, since getKind is called on it at once.
     */
    public final void equipItem(Skill item) {
        switch (item.getKind()) {
            case 1:
                this.weapon = item;
                break;

            case 2:
                this.armour = item;
                break;

            case 3:
                this.treasure = item;
                break;

            case 4:
                this.divineWeapon = item;
                break;
        }
    }

    public final void unequipSlot(int pos) {
        switch (pos) {
            case 1:
                this.weapon = null;
                break;

            case 2:
                this.armour = null;
                break;

            case 3:
                this.treasure = null;
                break;

            case 4:
                this.divineWeapon = null;
                break;
        }
    }

    /**
     * Only a disabled hero skips this; the middle layer is told the current position again.
     */
    public final void updateMove() {
        if (!this.enabled) {
            return;
        }

        Game.middleLayer.moveTo(this, this.posX, this.posY);
    }

    /**
     * Capped at 500 from above only, so a negative amount can take energy below zero.
     */
    public final void addEnergy(int amount) {
        this.energy += amount;
        if (this.energy >= 500) {
            this.energy = 500;
        }
    }

    private int countItems() {
        return this.items.size;
    }

    /**
     * Each step is a full levelUp, with message and stat rebuild, but expProgress is left as it
     * is.
     */
    public final void levelUpBy(int count) {
        for (int i = 0; i < count; ++i) {
            levelUp();
        }
    }

    /**
     * Spirit is gained only with a divine weapon equipped and is capped at 100.
     */
    public final void addSpirit(int amount) {
        // Without a divine weapon the gain is dropped, not stored. The HUD is refreshed only when
        // the cap is reached.
        if (this.divineWeapon == null) {
            return;
        }

        this.spirit += amount;
        if (this.spirit >= 100) {
            this.spirit = 100;
            Game.gameScene.refreshHud();
        }
    }

    public final void fillSpirit() {
        this.spirit = 100;
        Game.gameScene.refreshHud();
    }

    private void resetBonuses() {
        this.hitFlatBonus = 0;
        this.dodgeFlatBonus = 0;
        this.critBonus = 0;
    }

    /**
     * The field order here is the save format and must match readState exactly. HP (speedLevel)
     * and most stats are shorts, while defense, qi, maxQi and money are ints. Items and equipment
     * come next, then skill levels, the four static Skill maxima and the game rank.
     */
    public final void writeState(DataOutputStream out) throws Exception {
        out.writeUTF(this.name);
        out.writeShort(this.posX);
        out.writeShort(this.posY);
        out.writeByte(direction);
        out.writeShort(this.levelUps);
        out.writeShort(this.speedLevel);  // HP 
        out.writeInt(this.defense);
        out.writeShort(this.damageReduction);
        out.writeInt(this.qi);            // MP
        out.writeInt(this.maxQi);
        out.writeShort(this.dodge);
        out.writeShort(this.hitChance);
        out.writeShort(this.evadeChance);
        out.writeShort(this.level);
        out.writeShort(this.expProgress);
        out.writeShort(this.hpBonus);
        out.writeShort(this.qiBonus);
        out.writeShort(this.attackBonus);
        out.writeShort(this.defenseBonus);
        out.writeShort(this.hitBase);
        out.writeShort(this.critBase);
        out.writeShort(this.dodgeBase);
        out.writeShort(this.speedBase);
        out.writeShort(this.baseHp);
        out.writeShort(this.baseQi);
        out.writeShort(this.attackBase);
        out.writeShort(this.defenseBase);
        out.writeShort(this.hitPerLevel);
        out.writeShort(this.critPerLevel);
        out.writeShort(this.dodgePerLevel);
        out.writeShort(this.hpRegen);
        out.writeShort(this.qiRegen);
        out.writeInt(this.money);
        out.writeShort(this.energy);
        writeItems(out);

        // 关于技能的两个数据
        this.writeSkillLevels(out);
        out.writeShort(Skill.maxA);
        out.writeShort(Skill.maxB);
        out.writeShort(Skill.maxC);
        out.writeShort(Skill.maxD);
        out.writeShort(Game.gameState.rank);
    }

    /**
     * Refills spirit to 100 with one spirit potion when spirit is below 100, a potion is held and
     * the story variable "progess" is at least 205. Unlike the HP and qi helpers it uses one
     * potion per call and does not recurse, since one potion fills spirit to the cap.
     */
    private void autoUseSpirit() {
        if (this.spirit == 100) {
            return;
        }

        if (this.spiritPotion == null) {
            return;
        }

        if (Game.getVariable("progess") < 205) {
            return;
        }

        this.fillSpirit();
        --this.spiritPotion.quantity;
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("自动使用");
        strbuf.append(this.spiritPotion.template.name);
        strbuf.append("恢复神力");
        Game.gameScene.showMessage(strbuf.toString().toCharArray());

        if (this.spiritPotion.quantity == 0) {
            this.items.remove(this.spiritPotion.getType());
            this.spiritPotion = null;
        }
    }

    /**
     * Can level several times in one call, because each levelUp lets recalcStats set a new
     * expNeeded. From level 1 with 0 exp, adding 500 gives 350 at level 2 (need 260), then 90 at
     * level 3 (need 390). Past the level cap, each full chunk raises the rank instead.
     */
    public final void addExp(int amount) {
        this.expProgress += amount;
        while (this.expProgress >= this.expNeeded) {
            this.expProgress -= this.expNeeded;
            levelUp();
        }
    }

    /**
     * Below the cap, attack base grows by 5 and defense base by 2 per level. Below level 10,
     * hitPerLevel and dodgePerLevel each grow by one per level. From level 10, while both are
     * under 40, they grow only when level % v == v - 1 with v = level / 10 + 1, so at level 11 (v
     * = 2) they grow and at 12 they do not.
     */
    private void levelUp() {
        if (SmsShop.levelCapRemoved || this.level < 35) {
            ++this.levelUps;
            this.attackBase += 5;
            this.defenseBase += 2;

            ++this.level;

            if (this.level < 10) {
                ++hitPerLevel;
                ++dodgePerLevel;
            } else {
                if (hitPerLevel < 40 && dodgePerLevel < 40) {
                    int v = this.level / 10 + 1;
                    if (this.level % v == v - 1) {
                        ++hitPerLevel;
                        ++dodgePerLevel;
                    }
                }
            }

            // recalcStats, called a few lines below, sets expNeeded again from its own formula,
            // and that value is the one addExp compares against.
            this.expNeeded = 100 * (this.level * this.level);

            StringBuffer strbuf = new StringBuffer();
            strbuf.append(this.name);
            strbuf.append("升级到");
            strbuf.append(this.level);
            strbuf.append("级");
            Game.gameScene.showMessage(strbuf.toString().toCharArray());
            // HP and qi are refilled only after recalcStats, so they fill to the new maxima.
            recalcStats();
            this.speedLevel = this.pendingCount;
            this.qi = this.maxQi;
            this.prevHp = this.speedLevel;

            if (!Options.quietLevelUp) {
                Game.gameScene.showLevelUp();
            }
        } else {
            // At the cap a level-up raises the game rank instead and pins level at 35.
            Game.gameState.rank++;
            this.level = 35;
            Game.gameScene.statsChanged = true;
        }

    }

    /**
     * Sets the starting profile for a new game and replaces Game.variables with an empty table, so
     * every story variable starts unset. hitPerLevel, critPerLevel and dodgePerLevel are set
     * twice; the later values 12, 20 and 12 are the ones kept.
     */
    public final void resetState() {
        this.level = 1;
        this.defense = 0;
        this.qi = 8;
        this.maxQi = 300;
        this.dodge = 0;
        this.hitChance = 0;
        this.evadeChance = 0;
        this.expProgress = 0;
        this.expNeeded = 150;

        this.hpBonus = 0;
        this.qiBonus = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;

        this.hitBase = 0;
        this.critBase = 0;
        this.dodgeBase = 0;

        this.hitPerLevel = 0;
        this.critPerLevel = 0;
        this.dodgePerLevel = 0;

        this.baseHp = 300;
        this.baseQi = 300;
        this.attackBase = 25;
        this.defenseBase = 10;

        this.hitPerLevel = 12;
        this.critPerLevel = 20;
        this.dodgePerLevel = 12;

        this.effectPanel = null;

        Game.variables = new Hashtable();
        recalcStats();
    }

    /**
     * Reads fields in writeState's exact order. After reading, the flat bonuses are zeroed, the
     * base refresh runs, and recalcStats clamps HP and qi to the rebuilt maxima. Only then is the
     * stage queried with the current scene index.
     */
    public final void readState(DataInputStream in) throws Exception {
        this.name = in.readUTF();
        moveTo(in.readShort(), in.readShort());
        this.direction = in.readByte();
        this.levelUps = in.readShort();
        this.speedLevel = in.readShort();  // HP
        this.defense = in.readInt();
        this.damageReduction = in.readShort();
        this.qi = in.readInt();            // MP
        this.maxQi = in.readInt();
        this.dodge = in.readShort();
        this.hitChance = in.readShort();
        this.evadeChance = in.readShort();
        this.level = in.readShort();
        this.expProgress = in.readShort();
        this.hpBonus = in.readShort();
        this.qiBonus = in.readShort();
        this.attackBonus = in.readShort();
        this.defenseBonus = in.readShort();
        this.hitBase = in.readShort();
        this.critBase = in.readShort();
        this.dodgeBase = in.readShort();
        this.speedBase = in.readShort();
        this.baseHp = in.readShort();
        this.baseQi = in.readShort();
        this.attackBase = in.readShort();
        this.defenseBase = in.readShort();
        this.hitPerLevel = in.readShort();
        this.critPerLevel = in.readShort();
        this.dodgePerLevel = in.readShort();
        this.hpRegen = in.readShort();
        this.qiRegen = in.readShort();
        this.money = in.readInt();
        this.energy = in.readShort();
        // Must come before readSkillLevels and the Skill statics, because readItems consumes the
        // item and equipment bytes that writeItems wrote at this point.
        readItems(in);

        // 关于技能的两个数据
        this.readSkillLevels(in);
        Skill.maxA = in.readShort();
        Skill.maxB = in.readShort();
        Skill.maxC = in.readShort();
        Skill.maxD = in.readShort();

        Game.gameState.rank = in.readShort();

        this.resetBonuses();

        super.refresh();

        recalcStats();
        this.stage.getSpeed(Game.sceneIndex);
    }

    /**
     * Writes the item count, then each item in map index order, then one reference per equipment
     * slot in the order weapon, armour, divine weapon, treasure, which readItems relies on.
     */
    private void writeItems(DataOutputStream out) throws Exception {
        int count = countItems();
        out.writeShort(count);

        Skill item;
        for (int i = 0; i < count; ++i) {
            item = (Skill) this.items.valueAt(i);
            item.write(out);
        }

        writeItemRef(this.weapon, out);
        writeItemRef(this.armour, out);
        writeItemRef(this.divineWeapon, out);
        writeItemRef(this.treasure, out);
    }

    /**
     * A boolean presence flag, followed by the item type as a short only when an item is present.
     */
    private static void writeItemRef(Skill item, DataOutputStream out) throws IOException {
        if (item == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeShort(item.getType());
        }
    }

    /**
     * Clears the inventory, then rebuilds it from the stream keyed by type. Equipment references
     * are looked up by type in the freshly read inventory, so an equipped item is the same object
     * as its inventory entry. The treasure and the divine weapon get revert and then applyStats.
     */
    private void readItems(DataInputStream in) throws Exception {
        this.items.clear();
        short count = in.readShort();

        Skill item;
        for (int i = 0; i < count; ++i) {
            item = new Skill();
            item.read(in);
            this.items.put(item.getType(), item);
        }

        this.weapon = readItemRef(in);
        this.armour = readItemRef(in);
        this.divineWeapon = readItemRef(in);
        this.treasure = readItemRef(in);

        if (this.treasure != null) {
            this.treasure.revert();
            this.treasure.applyStats();
        }
        if (this.divineWeapon != null) {
            this.divineWeapon.revert();
            this.divineWeapon.applyStats();
        }

    }

    /**
     * Returns null when the flag is false; otherwise the item of the stored type from the
     * inventory, or null if that type is not held.
     */
    private Skill readItemRef(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        return this.getItem(in.readShort());
    }

    /**
     * Only type 9 (money) and type 10 (reward) change anything; every other type is ignored.
     */
    public final void addStat(int type, int amount) {
        switch (type) {
            case 9:
                this.money += amount;
                return;

            case 10:
                this.reward += amount;
                break;
        }
    }

    /**
     * Type 4 has no case and falls to the default label.
     */
    public static String getStatName(int type) {
        switch (type) {
            case 0:
                return "生命";

            case 1:
                return "防御力";

            case 2:
                return "攻击力";

            case 3:
                return "怒气";

            case 5:
                return "暴击";

            case 6:
                return "命中";

            case 7:
                return "闪避";

            case 8:
                return "经验";

            case 9:
                return "金钱";

            case 10:
                return "精铁";

            case 11:
                return "新技能";

            default:
                return "不知道";
        }
    }

    /**
     * Rebuilds derived stats in a fixed order: skill percentages, expNeeded, maxima, clamping of
     * current HP and qi, then attack, defense, hit and evade. Percentages use integer division, so
     * defense 10 with defensePercent 3 stays 10 (10 * 3 / 100 = 0). At level 2, expNeeded is 10*4
     * + 80*2 + 60 = 260.
     */
    public final void recalcStats() {
        recalcSkillBonuses();

        this.expNeeded = 10 * this.level * this.level + 80 * this.level + 60;
        this.pendingCount = this.baseHp + this.hpBonus;
        this.maxQi = this.baseQi + this.qiBonus;
        // Current HP is only lowered to the new maximum here, never raised; levelUp and restoreHp
        // do the refilling.
        this.speedLevel = this.speedLevel > this.pendingCount ? this.pendingCount : this.speedLevel;
        this.prevHp = this.speedLevel;
        this.qi = this.qi > this.maxQi ? this.maxQi : this.qi;
        this.attackPower = this.attackBase + this.attackBonus;
        // This uses attackPercentBonus; the skill-derived attackPercent is applied later, in
        // rollAttack.
        this.attackPower += this.attackPower * this.attackPercentBonus / 100;

        this.defense = this.defenseBase + this.defenseBonus;
        this.defense += this.defense * this.defensePercent / 100;

        this.hitChance = this.hitBase + this.hitPerLevel + this.hitFlatBonus;
        this.evadeChance = this.dodgeBase + this.dodgePerLevel + this.dodgeFlatBonus;

        // 增加命中，会闪避几率
        this.evadeChance += this.evadeChance * this.dodgePercent / 100;
        this.hitChance += this.hitChance * this.hitPercent / 100;
    }

    /**
     * Reads a role file from the role cache: a short that is skipped, stat overrides, animations,
     * three skipped bytes, then a name list that is read and discarded. Any exception is
     * swallowed, which skips the close and recalcStats and leaves whatever was read so far.
     * restartMove runs with direction 1 once the animations exist.
     */
    public final void loadFromFile(String name) {
        try {
            DataInputStream in;
            
            in = this.roles.openStream(name);
            
            in.readShort();
            readStatChanges(in);
            readAnimations(in);

            this.direction = 1;

            restartMove();

            skipHeader(in);
            readNames(in);

            in.close();

            recalcStats();

        } catch (Exception ignored) {
        }

    }

    /**
     * The first byte is skipped and the animation count is an unsigned byte. An optional trailing
     * effect is read only to move past it.
     */
    private void readAnimations(DataInputStream in) throws IOException {
        in.read();
        int animationCount = in.read() & 255;
        this.animations = new Effect[animationCount];

        for (int i = 0; i < animationCount; ++i) {
            this.animations[i] = Effect.read(in);
        }

        if (in.readBoolean()) {
            Effect.read(in);
        }
    }

    /**
     * Each entry is a short stat id followed by whatever value applyStat reads for that id.
     */
    private void readStatChanges(DataInputStream in) throws IOException {
        short statCount = in.readShort();

        for (int i = 0; i < statCount; ++i) {
            short statId = in.readShort();
            applyStat(in, statId);
        }
    }

    /**
     * Ids 0 and 3 set both the current value and its maximum. An id without a case reads no value,
     * so the next short in the stream is taken as the following stat id.
     */
    private void applyStat(DataInputStream in, int statId) throws IOException {
        switch (statId) {
            case 0:
                this.speedLevel = in.readShort();  // HP
                this.pendingCount = this.speedLevel;
                break;

            case 1:
                this.defense = in.readShort();
                break;

            case 2:
                this.attackPower = in.readShort();
                break;

            case 3:
                this.qi = in.readShort();
                this.maxQi = this.qi;
                break;

            case 5:
                this.hitChance = in.readShort();
                break;

            case 6:
                this.dodge = in.readShort();
                break;

            case 7:
                this.evadeChance = in.readShort();
        }

    }

    private static void skipHeader(DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        in.readByte();
    }

    /**
     * The names are only read to advance the stream; the array is not kept.
     */
    private static void readNames(DataInputStream in) throws IOException {
        int nameCount = in.readByte() & 255;
        String[] names = new String[nameCount];

        for (int index = 0; index < nameCount; ++index) {
            names[index] = in.readUTF();
        }

    }

    /**
     * Adds to current HP (speedLevel) and clamps to max HP (pendingCount); no lower bound is
     * applied to a negative amount.
     */
    public final void healHp(int amount) {
        // HP
        this.speedLevel += amount;
        if (this.speedLevel >= this.pendingCount) {
            this.speedLevel = this.pendingCount;
        }
    }

    /**
     * Uses a qi potion while qi is under half of maxQi, for example under 150 with maxQi 300. It
     * recurses, one potion per call, until qi reaches half or the potions run out. When the stack
     * empties, the entry is removed and the quick slots are chosen again, which may pick the other
     * qi potion id.
     */
    private void autoUseQi() {
        if (this.qi >= this.maxQi >> 1 || this.qiPotion == null || this.qiPotion.quantity <= 0) {
            return;
        } else {
            this.qiPotion.applyPrimary();
            --this.qiPotion.quantity;
            StringBuffer strbuf = new StringBuffer();
            strbuf.append("自动使用");
            strbuf.append(this.qiPotion.template.name);
            strbuf.append("恢复真气");
            Game.gameScene.showMessage(strbuf.toString().toCharArray());

            if (this.qiPotion.quantity == 0) {
                this.items.remove(this.qiPotion.getType());
                this.qiPotion = null;
                this.refreshQuickSlots();
            }

            this.autoUseQi();
        }
    }

    public final void healQi(int amount) {
        // MP
        this.qi += amount;
        if (this.qi >= this.maxQi) {
            this.qi = this.maxQi;
        }
    }

    public final void restoreHp() {
        this.speedLevel = this.pendingCount;
    }

    public final void restoreQi() {
        this.qi = this.maxQi;
    }

    /**
     * Picks the animation for the current moveState, so loadFromFile must have filled animations
     * first.
     */
    public final void onStart() {
        super.stage = this.animations[this.moveState];
    }

    /**
     * Automatic potions and the buff run even when input is blocked; skill input, animation,
     * movement, invincibility expiry and tile scripts run only when it is not.
     */
    public final void updateHero() {

        // Regen applies once every 16 ticks.
        if ((GameClock.frameCount & 15) == 0) {
            healHp(this.hpRegen);
            healQi(this.qiRegen);
        }

        autoHeal();
        autoUseQi();
        autoUseSpirit();
        updateEffect();

        // if blocked return
        if (Game.gameScene.inputBlocked) {
            return;
        }

        if (!Game.gameScene.menuOpen && !this.dead) {
            handleSkillInput();
        }

        try {
            // Exceptions from the stage are swallowed so one bad animation step cannot stop the
            // frame.
            this.stage.apply(this);
        } catch (Exception ignored) {
        }

        if (moving) {
            // 执行移动
            moveStep(false, false);
            Game.gameScene.refreshView();
        } else {
            this.checkPickup();
        }

        updateInvincible();

        //剧情调用
        if (Game.activeScript != null && !Game.activeScript.isFinished()) {
            return;
        }

        // A tile script starts only when no other script is still running. It is restarted and run
        // at once, and dropped again if it finishes within that run.
        ScriptRunner script = Game.sceneMap.getTileScript(posX, posY);
        if (script == null) {
            return;
        }

        script.restart();
        Game.activeScript = script;
        script.run();
        
        if (Game.activeScript.isFinished()) {
            Game.activeScript = null;
        }
    }

    /**
     * After the base update, a change of animation frame is mapped through the current combo step;
     * a non-negative result is sent to the scene as an action.
     */
    public final void tick() {
        byte previousFrame = this.frame;
        update();
        if (previousFrame != this.frame) {
            int action = this.stage.getFrameIndex(this.actionStep, this.frame);
            if (action >= 0) {
                Game.gameScene.sendAction(action);
            }

        }
    }

    private void updateEffect() {
        if (this.buff != null) {
            this.buff.apply(this);
        }
    }

    /**
     * Does nothing when arriveThreshold is 0. Otherwise it computes a target that far ahead in the
     * facing direction. If the role cache rejects that spot, the middle layer is moved there
     * unless the hero already stands on it; if it fits, the scene map moves the actor and the view
     * is refreshed.
     */
    private void checkPickup() {
        if (this.arriveThreshold == 0) {
            return;
        }

        this.computeTarget(this.direction, this.arriveThreshold);

        if (!this.roles.fitsPlacement(this, this.targetX, this.targetY)) {
            if (this.posX == this.targetX && this.posY == this.targetY) {
                return;
            }
            Game.middleLayer.moveTo(this, this.targetX, this.targetY);
            return;
        }
        Game.sceneMap.moveActor(this, this.direction, this.posX, this.posY, this.targetX, this.targetY, false, false);
        Game.gameScene.refreshView();
    }

    /**
     * States 4, 5 and 6 fall back to state 2. Any other non-zero state just resets. State 0 is an
     * attack: the combo moves to the next step only if fire was released during the swing, and it
     * ends once actionStep reaches the stage stride.
     */
    public final void onAnimationEnd() {
        if (this.moveState == 4 || this.moveState == 5 || this.moveState == 6) {
            this.moveState = 2;
            restartMove();
            return;
        }

        if (this.moveState != 0) {
            reset();
            return;
        }

        // 攻击状态
        if (!this.fireReleased) {
            resetAttack();
            return;
        }

        // continue the attack combo with the next step
        this.fireReleased = false;
        ++this.actionStep;

        if (this.actionStep >= this.stage.stride) {
            resetAttack();
            return;
        }

        // The next combo step's group depends on direction and step, and the stage is applied at
        // once so the next swing starts this frame.
        this.groupId = this.stage.lookup(this.direction, this.actionStep);
        reset();
        this.stage.apply(this);
    }

    /**
     * Ends the combo: step back to 0, action 0 sent, and the move state returned to 2.
     */
    private void resetAttack() {
        this.actionStep = 0;
        Game.gameScene.sendAction(0);
        this.moveState = 2;
        restartMove();
    }

    /**
     * Turns the hero toward nearby enemies when an attack starts. A living unit counts for one
     * direction when it is within 48 px along an axis and 16 px across it, with left, right, up
     * and down checked in that order. The hero keeps facing as is when the current direction
     * already has a unit or none was found. Otherwise it takes the direction with the most units,
     * and a tie goes to the lower index because the comparison is strict.
     */
    private void updateTargetDir() {
        byte[] dirs;
        boolean found;
        int sameColumn, sameRow;
        int dx, dy;
        int i, bestDir;
        int bestCount;
        Unit unit;

        // Skipped while the role cache has a pending slot.
        if (this.roles.pendingSlots[0] != null) {
            return;
        }

        dirs = new byte[4];
        found = false;

        int n = this.roles.entriesByKey.size();

        for (i = 0; i < n; ++i) {
            unit = this.roles.entries[i];

            if (!unit.enabled || unit.dead) {
                continue;
            }

            dx = unit.posX - this.posX;
            dy = unit.posY - this.posY;
            
            sameColumn = Math.abs(dx) <= 16 ? 1 : 0;
            sameRow = Math.abs(dy) <= 16 ? 1 : 0;
            
            if (dx <= 0 && dx >= -48 && sameRow != 0) {
                // 左方
                ++dirs[2];
                found = true;
                continue;
            }

            if (dx >= 0 && dx <= 48 && sameRow != 0) {
                // 右方
                ++dirs[3];
                found = true;
                continue;
            }

            if (dy <= 0 && dy >= -48 && sameColumn != 0) {
                // 上方
                ++dirs[0];
                found = true;
                continue;
            }

            if (dy >= 0 && dy <= 48 && sameColumn != 0) {
                // 下方
                ++dirs[1];
                found = true;
            }
        }

        if (dirs[this.direction] != 0 || !found) {
            return;
        }

        bestDir = -1;
        bestCount = 0;

        for (int index = 0; index < dirs.length; ++index) {
            if (dirs[index] > bestCount) {
                bestCount = dirs[index];
                bestDir = index;
            }
        }

        if (bestDir != this.direction) {
            this.direction = bestDir;
            super.refresh();
        }

    }

    /**
     * Checked in priority order: the finishing skill, the special, starting an attack on a
     * released fire key, then direction keys. Each branch that acts returns, so at most one
     * happens per frame. Pairs of key indices map to directions: 11 or 2 gives 0, 13 or 8 gives 1,
     * 10 or 4 gives 2, and 12 or 6 gives 3.
     */
    private void handleSkillInput() {
        int cost;
        InputState inputState;

        inputState = Game.gameScene.input;

        // finishing skill, costs qi
        if (roles.finisherReady && inputState.isPressed(3)
                && (moveState == 0 || moveState == 4 || moveState == 1 || moveState == 2)) { 
            
            // The finishing skill costs 40 qi minus the skill reduction, and it grants 15 ticks of
            // invincibility. It also clears finisherReady, so it needs a new tryMarkForFinisher mark before it
            // can be used again.
            cost = 40 - this.costReduction;
            // With costReduction 4 the cost is 36, so qi 30 cannot pay. On map 2 without the full
            // story bought this only shows a message; elsewhere it opens a purchase confirm tagged
            // with extraState 114.
            if (qi < cost) {
                if (Game.currentMapId == 2 && !SmsShop.fullStoryBought) {
                    Game.gameScene.dialog.showText("真气不足无法发动终结技。");
                } else {
                    Game.gameScene.dialog.extraState = 114;
                    Game.gameScene.dialog.showConfirm("真气不足，是否购买天仙玉露补充真气？".toCharArray());
                }
                
                return;
            }
            
            qi -= cost;
            if (qi < 0) {
                qi = 0;
            }
            
            roles.finisherReady = false;
            Game.gameScene.actionPending = true;
            Game.gameScene.sendAction(17);
            inputState.consume();
            setInvincible(15);
            return;
        }
        
        // special skill, costs full spirit
        if (!Game.gameScene.menuOpen && !Game.gameScene.actionPending && divineWeapon != null 
                && inputState.isPressed(9) 
                && (moveState == 0 || moveState == 4 || moveState == 1 || moveState == 2)) { 
            // The special needs spirit at exactly 100 and a divine weapon. It resets spirit
            // to 0.
            if (spirit < 100) {
                if (Game.currentMapId == 2 && !SmsShop.fullStoryBought) {
                    Game.gameScene.dialog.showText("神力不足无法发动必杀技。");
                } else {                    
                    Game.gameScene.dialog.extraState = 115;
                    Game.gameScene.dialog.showConfirm("神力不足，是否购买神水补充神力？".toCharArray());
                }
                
                return;
            }
            
            // When spirit is blocked, the press is left unconsumed and nothing changes.
            if (Game.gameScene.spiritBlocked) {
                return;
            }
            
            spirit = 0;
            Game.gameScene.quickSlotReady = false;
            castSpecial();
            inputState.consume();
            return;
        }
        
        // A released fire key starts an attack from any other state: state 0, restart, turn toward
        // enemies, then clear the flag so one release gives one attack.
        if (fireReleased && moveState != 0 && !Game.gameScene.menuOpen) {
            moveState = 0;
            restartMove();
            updateTargetDir();
            fireReleased = false;
            return;
        }
        
        // direction keys
        if (moveState != 0 && moveState != 4) {
            if (inputState.isPressed(11) || inputState.isPressed(2)) {
                setState(1, 0);
                return;
            }

            if (inputState.isPressed(13) || inputState.isPressed(8)) {
                setState(1, 1);
                return;
            }

            if (inputState.isPressed(10) || inputState.isPressed(4)) {
                setState(1, 2);
                return;
            }

            if (inputState.isPressed(12) || inputState.isPressed(6)) {
                setState(1, 3);
                return;
            }

            if (this.moveState == 2) {
                inputState.consume();
                return;
            }

            if (!inputState.isPressed(11) && !inputState.isPressed(2) 
                    && !inputState.isPressed(13) && !inputState.isPressed(8) 
                    && !inputState.isPressed(10) && !inputState.isPressed(4) 
                    && !inputState.isPressed(12) && !inputState.isPressed(6)) {
                this.moveState = 2;
                restartMove();
                inputState.consume();
            }
            return;
        }
            
    }

    /**
     * Sends action 5 and gives 15 frames of invincibility; spirit has already been zeroed by the
     * caller.
     */
    private void castSpecial() {
        Game.gameScene.sendAction(5);
        this.setInvincible(15);
    }

    /**
     * restartMove runs only when the state or the direction actually changes, so holding a key
     * does not restart the animation every frame.
     */
    private void setState(int state, int direction) {
        if (this.moveState != state || this.direction != direction) {
            this.moveState = state;
            this.direction = direction;
            restartMove();
        }
    }

    public final void moveTo(int targetX, int targetY) {
        Game.middleLayer.moveTo(this, targetX, targetY);
    }

    public final void draw(Graphics g, int x, int y) {
        // During invincibility the hero is skipped on odd frames, which makes it blink.
        if (this.invincible && (GameClock.frameCount & 1) == 1) {
            return;
        }

        drawAt(g, x, y);
        if (this.buff != null) {
            this.buff.draw(g);
        }

    }

    /**
     * 53 is the MIDP KEY_NUM5 code; it and -5 both act as fire. Pressing one also tries to open an
     * interaction. If a dialog is open or input is locked after that, the held flag is dropped
     * again.
     */
    public final void keyPressed(int keyCode) {
        if (this.dead) {
            return;
        }

        switch (keyCode) {
            case -5:
            case 53:
                this.fireHeld = true;
                tryOpenMenu();
                break;
        }

        if (Game.gameScene.dialogOpen || Game.gameScene.inputLocked) {
            this.fireHeld = false;
            return;
        }

    }

    /**
     * Does nothing while a dialog is open, input is locked or another script is still running.
     * Otherwise an interactable script found by the role cache becomes the active script and the
     * dialog is marked open.
     */
    private void tryOpenMenu() {
        ScriptRunner script;
        if (Game.gameScene.dialogOpen || Game.gameScene.inputLocked) {
            return;
        }
        if (Game.activeScript != null && !Game.activeScript.isFinished()) {
            return;
        }
        script = this.roles.findInteractable();

        if (script != null) {
            Game.gameScene.dialogOpen = true;
            Game.activeScript = script;
        }

    }

    /**
     * Fire only counts as released when it was held, which keeps a release with no matching press
     * from starting an attack.
     */
    public final void keyReleased(int keyCode) {
        if (this.dead) {
            return;
        }
        if (Game.gameScene.dialogOpen || Game.gameScene.inputLocked) {
            this.fireHeld = false;
            return;
        }

        switch (keyCode) {
            case -5:
            case 53:
                if (this.fireHeld) {
                    this.fireReleased = true;
                    this.fireHeld = false;
                }
                break;
        }
    }

    /**
     * Damage flow: invincibility blocks everything, then there is an evade roll of evadeChance/5 +
     * 10 percent out of 0-99. Damage is attack minus defense, varied by up to ±10%, then cut by
     * damageReduction percent. Any negative result becomes 1.
     */
    public final void onHit(Unit caster) {
        int attack, evadeRoll;

        if (this.invincible) {
            return;
        }

        // An enemy's queued buff is copied onto the hero once and then cleared from the enemy,
        // even if the evade roll succeeds.
        if (caster.queuedBuff != null) {
            this.buff = caster.queuedBuff.copy();
            caster.queuedBuff = null;
        }

        // face opponent when hit
        if (this.moveState != 0 && caster.template.roleId != 24 && caster.template.roleId != 25 && caster.template.roleId != 28 && caster.template.roleId != 38) {
            // The hero turns to face the caster. With 0 up, 1 down, 2 left and 3 right, caster
            // direction 0 gives 1, 1 gives 0, 2 gives 3 and 3 gives 2.
            if (caster.direction != 0 && caster.direction != 2) {
                this.direction = caster.direction - 1;
            } else {
                this.direction = caster.direction + 1;
            }
        }

        attack = caster.getAttackPower();
        evadeRoll = Game.randomRange(0, 100);

        // With evadeChance 50 the threshold is 50 / 5 + 10 = 20, so rolls below 20 evade.
        if ((this.evadeChance / 5 + 10) > evadeRoll) {
            return;
        }

        int damage = attack - this.defense;
        
        // Attack 200 against defense 50 gives 150. A random 25 adds 150 * 25 / 500 = 7 for 157,
        // and damageReduction 20 then takes off 31, leaving 126. A result of exactly 0 stays 0.
        damage = damage + damage * Game.randomRange(-50, 50) / 500;
        // cut by the damage reduction percent
        damage = damage - damage * this.damageReduction / 100;
        
        if (damage < 0) {
            damage = 1;
        }

        this.prevHp = this.speedLevel;
        // Only the low 24 bits of damage are subtracted from current HP.
        this.speedLevel -= damage & 16777215;
        autoHeal();

        if (Game.currentMapId == 2 && !SmsShop.fullStoryBought && this.speedLevel < 0) {
            this.speedLevel = 1;
        }

        // With HP below zero the revive confirm is shown and the hit action and knockback are
        // skipped.
        if (this.speedLevel < 0) {
            promptRevive();
            return;
        }

        Game.gameScene.sendAction(0);
        // A blocked caster puts the hero into state 5, which onAnimationEnd later turns back into
        // state 2.
        if (caster.isBlocked()) {
            this.moveState = 5;
            restartMove();
        }

    }

    /**
     * Uses an HP potion while HP is under half of max HP, for example under 200 of 400. It
     * recurses, one potion per call, until HP reaches half or the stack is gone. prevHp is lifted
     * to the healed value so a later drop is measured from there.
     */
    private void autoHeal() {
        if (this.hpPotion == null) {
            return;
        }

        if (this.speedLevel >= (this.pendingCount >> 1)) {
            return;
        }

        this.hpPotion.applyPrimary();
        --this.hpPotion.quantity;
        if (this.prevHp < this.speedLevel) {
            this.prevHp = this.speedLevel;
        }

        StringBuffer strbuf = new StringBuffer();
        strbuf.append("自动使用");
        strbuf.append(this.hpPotion.template.name);
        strbuf.append("恢复生命");
        Game.gameScene.showMessage(strbuf.toString().toCharArray());

        if (this.hpPotion.quantity == 0) {
            this.items.remove(this.hpPotion.getType());
            this.hpPotion = null;
            this.refreshQuickSlots();
        }

        this.autoHeal();
    }

    /**
     * Picks the first owned item from each candidate list. The earlier id wins for HP (17 before
     * 19) and qi (0xA0 before 0xA1).
     */
    public final void refreshQuickSlots() {
        int i;
        Skill item;

        this.hpPotion = null;
        this.qiPotion = null;
        this.spiritPotion = null;

        short hpIds[] = {17, 19};
        for (i = 0; i < hpIds.length; i++) {
            item = this.getItem(hpIds[i]);
            if (item != null) {
                this.hpPotion = item;
                break;
            }
        }

        short qiIds[] = {0xA0, 0xA1};
        for (i = 0; i < qiIds.length; ++i) {
            item = this.getItem(qiIds[i]);
            if (item != null) {
                this.qiPotion = item;
                break;
            }
        }

        // The spirit potion is type 127 only, or null when none is held.
        this.spiritPotion = this.getItem((short) 127);
    }

    /**
     * Drops the running script and the scene's hit marks before asking; extraState 109 tags the
     * answer for the dialog.
     */
    private static void promptRevive() {
        Game.activeScript = null;
        Game.gameScene.hitMarks = null;
        Game.gameScene.dialog.extraState = 109;
        Game.gameScene.dialog.showConfirm("是否原地复活？".toCharArray());
    }

    /**
     * Invincibility lasts whole frames: started at frame 100 for 15 frames, it ends at the first
     * update at frame 115 or later.
     */
    private void updateInvincible() {
        if (!this.invincible) {
            return;
        }
        if (GameClock.frameCount - this.invincibleStart < this.invincibleDuration) {
            return;
        }
        this.invincible = false;
        this.invincibleStart = 0;
        this.invincibleDuration = 0;
    }

    public final void setInvincible(int duration) {
        this.invincible = true;
        this.invincibleStart = GameClock.frameCount;
        this.invincibleDuration = duration;
    }

    /**
     * A non-stackable item replaces any entry of its type. A stackable type already held gains
     * exactly one, whatever quantity the passed item carries. A new stackable type is stored as
     * given and the quick slots are chosen again.
     */
    public final void addItem(Skill item) {
        if (!item.isStackable()) {
            this.items.put(item.getType(), item);
        } else {
            Skill existing = (Skill) this.items.get(item.getType());
            if (existing != null) {
                ++existing.quantity;
            } else {
                this.items.put(item.getType(), item);
                this.refreshQuickSlots();
            }
        }

    }

    public final void obtainItem(short id) {
        // Item 26 also sets the first skill to level 1.
        if (id == 26) { // 解锁剑技
            skillLevels[0] = 1;
        }

        this.gainItem(id, 1);
    }

    /**
     * Kinds that do not stack are kept as one entry and the amount is ignored. Stackable kinds
     * stack by amount, and the quick slots refresh only when the type is new.
     */
    public final void gainItem(short type, int amount) {
        // Game.getItem must return info for the type, since its kind is read without a null check.
        ItemInfo item = Game.getItem(type);
        Skill has = (Skill) this.items.get(type);

        if (!Skill.isStackableKind(item.kind)) {
            if (has == null) {
                this.items.put(type, new Skill(item));
            }
            return;
        }

        if (has == null) {
            has = new Skill(type);
            has.quantity = amount;
            this.items.put(type, has);

            this.refreshQuickSlots();
            return;
        }

        has.quantity += amount;
    }

    /**
     * A marked enemy is not rolled again. When a treasure is equipped and an active enemy is
     * within 176x208 px and under 30% HP, a 50% roll marks it and enables the finishing skill.
     */
    public final void tryMarkForFinisher(Unit enemy) {
        int dy, dx;
        int roll;

        if (this.treasure == null) {
            return;
        }

        if (enemy.template.passive) {
            return;
        }

        if (enemy.finisherMarked) {
            return;
        }

        dx = Math.abs(enemy.posX - this.posX);
        dy = Math.abs(enemy.posY - this.posY);

        if (dx >= 176 || dy >= 208) {
            return;
        }

        // Enemies with no HP left are skipped before the roll.
        if (enemy.hpPercent <= 0) {
            return;
        }

        roll = Game.randomRange(0, 100);

        if (enemy.hpPercent < 30 && roll < 50) {
            this.roles.finisherReady = true;
            enemy.finisherMarked = true;
        }

    }

    /**
     * Returns the inventory entry for the type, or null when it is not held.
     */
    public final Skill getItem(short type) {
        return (Skill) this.items.get(type);
    }

    /**
     * Quantity of a held type, or 0 when none is held.
     */
    public final int countOf(short type) {

        Skill skill = (Skill) this.items.get(type);

        if (skill == null) {
            return 0;
        }

        return skill.quantity;
    }

    /**
     * Counts first, then fills an array of exactly that size in map index order. It returns null,
     * not an empty array, when nothing stacks.
     */
    public final Skill[] getStackableItems() {
        int skillCount = 0, count = countItems();
        Skill skill;
        for (int i = 0; i < count; ++i) {
            skill = (Skill) this.items.valueAt(i);
            if (skill.isStackable()) {
                ++skillCount;
            }
        }

        if (skillCount == 0) {
            return null;
        }

        Skill[] collected = new Skill[skillCount];
        int index = 0;

        for (int i = 0; i < count; ++i) {
            skill = (Skill) this.items.valueAt(i);

            if (skill.isStackable()) {
                collected[index] = skill;
                ++index;
            }
        }

        return collected;
    }

    /**
     * Same two passes as getStackableItems, filtered by isUsable; null when no item is usable.
     */
    public final Skill[] getUsableItems() {
        Skill item;
        int usableCount = 0;
        int count = countItems();
        for (int i = 0; i < count; ++i) {
            item = (Skill) this.items.valueAt(i);
            if (item.isUsable()) {
                ++usableCount;
            }
        }

        if (usableCount == 0) {
            return null;
        }

        Skill[] usable = new Skill[usableCount];
        int index = 0;

        for (int i = 0; i < count; ++i) {
            item = (Skill) this.items.valueAt(i);
            if (item.isUsable()) {
                usable[index] = item;
                ++index;
            }
        }

        return usable;
    }

    /**
     * Stackable entries lose count and are removed at zero or below. A non-stackable entry is
     * removed whatever count is given.
     */
    public final void removeItem(short id, int count) {
        Skill item = (Skill) this.items.get(id);

        if (item == null) {
            return;
        }

        if (item.isStackable()) {
            item.quantity -= count;
            if (item.quantity <= 0) {
                this.items.remove(id);
            }
        } else {
            this.items.remove(id);
        }

    }

    /**
     * attackPower 100 with attackPercent 10 gives (100 + 10) * 2 = 220. The critical roll uses
     * hitChance: hitChance 50 means a roll below 20.
     */
    public final int rollAttack() {
        int result = (this.attackPower + this.attackPower * this.attackPercent / 100) * 2;
        
        // the top bit marks a critical hit
        if (Game.randomRange(0, 100) < (this.hitChance / 5 + 10)) {
            // Setting bit 31 makes the result negative, so callers must mask it off before using
            // the value as damage.
            result |= -2147483648;
        }

        return result;
    }

    public final void removeItemOne(short id) {
        this.removeItem(id, 1);
    }

    private void resetCombatBonus() {
        this.bonusHit = 0;
        this.attackPercent = 0;
        this.hitPercent = 0;
        this.dodgePercent = 0;
        this.finisherSpiritBonus = 0;
        this.defensePercent = 0;
        this.moneyBonusPercent = 0;
        this.costReduction = 0;
    }

    /**
     * Returns null when the skill can be learned, otherwise a hint. 0x10104 decodes to type 1 with
     * reqA 4 and reqB 1, so both skills 4 and 1 must be learned. 0x10000 has both fields 0 and
     * asks for skill 0. Type 2 needs an item of type reqA in the inventory, and type 3 always
     * points to the story.
     */
    public final String  getSkillHint(int skillIndex) {
        int requirementType, reqA, reqB;
        StringBuffer strbuf;

        strbuf = new StringBuffer();

        if (skillLevels[skillIndex] >= skillMaxLevels[skillIndex]) {
            return strbuf.append("已经达到最高级了").toString();
        }

        if (skillRequirements[skillIndex] == 0) {
            return null;
        }

        requirementType = (skillRequirements[skillIndex] >> 16) & 255;
        reqA = skillRequirements[skillIndex] & 255;
        reqB = (skillRequirements[skillIndex] >> 8) & 255;

        if (requirementType == 1) {
            if (skillLevels[reqA] > 0 && skillLevels[reqB] > 0) {
                return null;
            }

            // Both fields 0 means the requirement is skill 0, which the check above already found
            // unlearned.
            if (reqA == 0 && reqB == 0) {
                return strbuf.append("需要习得:").append(skillNames[reqA]).toString();
            }

            // A single requirement in reqA is met when that skill is learned; reqB is 0 in this
            // case.
            if (reqA != 0 && reqB == 0 && skillLevels[reqA] > 0) {
                return null;
            }

            strbuf.append("需要习得:");
            if (reqA != 0) {
                strbuf.append(skillNames[reqA]);
            }

            if (reqB != 0) {
                strbuf.append(',').append(skillNames[reqB]);
            }

            return strbuf.toString();
        }

        if (requirementType == 2) {
            if (countOf((short) reqA) > 0) {
                return null;
            }

            return strbuf.append("需要通过剧情才可习得").toString();
        }

        if (requirementType == 3) {
            return strbuf.append("需要通过剧情才可习得").toString();
        }

        return null;
    }

    /**
     * Levels are stored from 1, so level - 1 is the index into a skill's bonus row. Each set mask
     * bit assigns the bonus, so two skills writing the same field would leave the later skill's
     * value.
     */
    private void recalcSkillBonuses() {
        int length = skillLevels.length;
        int skillBonus;
        int bitmask;
        int bitIndex;

        resetCombatBonus();

        // Read every skill and calculate their bonus
        for (int i = 0; i < length; ++i) {
            int level = skillLevels[i] - 1;

            // Skip skills that have not been unlocked yet
            if (level < 0) {
                continue;
            }

            // the fields this skill raises
            bitmask = skillMasks[i];
            
            // the skill's bonus at this level
            skillBonus = getSkillBonus(i, level);
            
            for (bitIndex = 0; bitIndex < 16; ++bitIndex) {
                // only the bits set in the mask
                if (((bitmask >> bitIndex) & 1) != 1) {
                    continue;
                }

                switch (bitIndex) {
                    case 0:// Increase attack power
                        this.attackPercent = skillBonus;
                        break;
                        
                    case 1:// Increase hit chance
                        this.hitPercent = skillBonus;
                        break;
                        
                    case 2:// Increase dodge chance
                        this.dodgePercent = skillBonus;
                        break;
                        
                    case 3:// Spirit gained by finishing skills
                        this.finisherSpiritBonus = skillBonus;
                        break;
                        
                    case 4:// Increase defense
                        this.defensePercent = skillBonus;
                        break;
                        
                    case 6:
                        this.moneyBonusPercent = skillBonus;
                        break;
                        
                    case 12:// Reduce qi cost of the finishing skill
                        this.costReduction = skillBonus;
                        break;
                        
                    default:
                        break;
                }
            }
        }
       
        
    }

    public final int getSkillCost(int skillIndex) {
        if (skillIndex == 0) {
            return 0;
        }

        // The price grows with the current level: a skill at level 2 costs 200 + 500 * 2 = 1200
        // for the next level, and skill 0 is always free.
        return 200 + 500 * this.skillLevels[skillIndex];
    }

    public final void paySkillCost(int skillIndex) {
        // Money is not checked here and can go negative; callers must check it first.
        this.money -= getSkillCost(skillIndex);
    }

    private void writeSkillLevels(DataOutputStream out) throws Exception {
        int length = skillLevels.length;

        for (int i = 0; i < length; ++i) {
            out.writeShort(skillLevels[i]);
        }
    }

    private void readSkillLevels(DataInputStream in) throws Exception {
        int length = skillLevels.length;
        for (int i = 0; i < length; ++i) {
            skillLevels[i] = in.readShort();
        }
    }
    
    /**
     * An unlearned skill shows its level 1 text, since level 0 keeps index 0. The row offset is
     * computed like getSkillBonus, so skill 5 at level 3 reads index 23 + 2 = 25.
     */
    public final String getSkillDesc(int index) {
        int descIndex;
        int level = skillLevels[index]; // 默认显示1级的描述
        
        if (level > 0) {
            --level;
        }
        
        descIndex = 0;
        for (int i = 0; i < index; ++i) {
            descIndex += skillMaxLevels[i];
        }
        
        descIndex += level;
        
        return skillDescriptions[descIndex];
    }
    
    /**
     * Sums the max levels of the earlier skills to find the row start, then adds the 0-based
     * level; the level must be below the skill's max or the lookup reads another skill's row.
     */
    private int getSkillBonus(int skill, int level) {
        int tableIndex = 0;
        for (int i = 0; i < skill; ++i) {
            tableIndex += skillMaxLevels[i];
        }
        
        tableIndex += level;
        
        return skillBonusTable[tableIndex];
    }
}
