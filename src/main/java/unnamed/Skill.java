/*
 * Interprets an item's byte script against the player. The script from the ItemInfo template
 * starts with a short entry count; each entry is a short length (counting the 2-byte opcode but
 * not itself), a short opcode and its body, and extraData holds extraCount more entries with no
 * leading count. The same entries run in several modes: applyPrimary changes base stats and
 * current pools, applyStats and revert add and remove equipment bonuses, computeBonuses sums them
 * into an array, and describe builds text. Opcode 15 nests one block per level, chosen by
 * skillLevel, and every mode shares one static reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Skill {
   public ItemInfo template;
   public short skillLevel = 1;
   /**
    * Number of entries stored in extraData; they are interpreted only when this is positive.
    */
   public int extraCount;
   public byte[] extraData;
   public int quantity = 1;
   /**
    * Shared by every interpreting method and rebound by each public entry point, so one
    * interpretation must finish before another starts.
    */
   private static ByteReader scriptReader = new ByteReader();
   public static Skill defaultInstance = new Skill();
   public static boolean debugMode;
   public static int maxA;
   public static int maxB;
   public static int maxC;
   public static int maxD;
   /**
    * Flat amounts added to the player's attack, defense, crit and dodge bonuses by applyStats and
    * taken off again by revert.
    */
   public int deltaA;
   public int deltaB;
   public int deltaC;
   public int deltaD;

   public Skill(ItemInfo template) {
      this.template = template;
   }

   /**
    * Resolves the template from the type id through Game.getItem.
    */
   public Skill(short type) {
      this.template = Game.getItem(type);
   }

   public Skill() {
   }

   public final short getType() {
      return this.template.typeId;
   }

   public final int getKind() {
      return this.template.kind;
   }

   private void applyLeveledBlock(ByteReader r) {
      this.readLeveledBlock(r, 0);
   }

   private void revertLeveledBlock(ByteReader r) {
      this.readLeveledBlock(r, 1);
   }

   private String describeLeveledBlock(ByteReader r) {
      return this.readLeveledBlock(r, 2);
   }

   /**
    * Opcode-15 layout: a byte levelCount, then levelCount blocks, each a short byte length
    * followed by that many bytes. The level is clamped to levelCount; earlier blocks are skipped,
    * the chosen block's entries are read, and later blocks are skipped so the reader ends past the
    * whole entry. Example: skillLevel 2 with levelCount 3 skips block 1, reads block 2 and skips
    * block 3; skillLevel 5 reads block 3.
    */
   private String readLeveledBlock(ByteReader r, int mode) {
      short level = this.skillLevel;
      byte levelCount = r.readByte();
      if (level >= levelCount) {
         level = levelCount;
      }

      // skip the blocks of the lower levels
      for (int i = 1; i < level; ++i) {
         r.skip(r.readShort());
      }

      // The chosen block's length and three header fields are consumed unused before the entry
      // count.
      r.readShort();
      r.readByte();
      r.readShort();
      r.readByte();
      byte count = r.readByte();
      StringBuffer buffer = new StringBuffer();

      for (int i = 0; i < count; ++i) {
         // The entry length is passed on to describeEntry only; each apply and describe method
         // reads the opcode itself.
         short length = r.readShort();
         // Mode 0 applies and mode 1 reverts equipment entries, returning an empty string; mode 2
         // joins descriptions with a space after every entry but the last, empty ones included.
         switch(mode) {
            case 0:
               this.applyEquipEntry(r);
               break;
            case 1:
               this.revertEquipEntry(r);
               break;
            case 2:
               String description;
               if ((description = this.describeEntry(r, length)) != null) {
                  buffer.append(description);
                  if (i != count - 1) {
                     buffer.append(" ");
                  }
               }
         }
      }

      // skip the blocks of the higher levels
      for (int i = level + 1; i <= levelCount; ++i) {
         r.skip(r.readShort());
      }

      return buffer.toString();
   }

   /**
    * Usable-item effects run from the template and then from extraData; recalcStats comes after
    * both so derived stats see every base change, and type 28 also calls fillSpirit.
    */
   public final void applyPrimary() {
      Hero hero = Game.player;
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();
      this.applyUsableEntries(scriptReader, count);
      if (this.extraCount > 0) {
         scriptReader.setBuffer(this.extraData);
         this.applyUsableEntries(scriptReader, this.extraCount);
      }

      hero.recalcStats();
      if (this.template.typeId == 28) {
         Game.player.fillSpirit();
      }

   }

   /**
    * Each entry is handed to applyStatic, which acts on Game.player.
    */
   public final void applyTo(Skill other) {
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();
      this.applyEffectsTo(other, scriptReader, count);
      if (this.extraCount > 0) {
         scriptReader.setBuffer(this.extraData);
         this.applyEffectsTo(other, scriptReader, this.extraCount);
      }

   }

   /**
    * The entry length is discarded because the handler reads the opcode and exactly its body.
    */
   private void applyUsableEntries(ByteReader r, int count) {
      for(int i = 0; i < count; ++i) {
         r.readShort();
         this.applyUsableEntry(r);
      }

   }

   private void applyEffectsTo(Skill other, ByteReader r, int count) {
      for(int i = 0; i < count; ++i) {
         r.readShort();
         applyStatic(r);
      }

   }

   /**
    * The level is swapped in temporarily so leveled blocks read the requested level, then
    * restored; the slots are filled by collectHpBonus to collectDodgeBonus.
    */
   public final int[] computeBonuses(int level) {
      short savedLevel = this.skillLevel;
      this.skillLevel = (short)level;
      // No Player field is touched here. Slot layout: 0 attack, 1 defense, 2 hp, 3 qi, 4 hit, 5
      // crit, 6 dodge.
      int[] bonuses = new int[7];
      this.collectBonuses(bonuses);
      if (this.extraCount > 0) {
         scriptReader.setBuffer(this.extraData);
         this.collectBonusList(scriptReader, this.extraCount, bonuses);
      }

      this.skillLevel = savedLevel;
      return bonuses;
   }

   private void collectBonuses(int[] bonuses) {
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();
      this.collectBonusList(scriptReader, count, bonuses);
   }

   private void collectBonusList(ByteReader r, int count, int[] bonuses) {
      for(int i = 0; i < count; ++i) {
         this.collectBonusEntry(r, bonuses, r.readShort());
      }

   }

   /**
    * For opcodes 4 to 10 the body is one int, so length is 6; any other opcode except 15 is
    * skipped by length minus the 2 opcode bytes already read, so a length of 10 skips 8 bytes.
    */
   private void collectBonusEntry(ByteReader r, int[] bonuses, int length) {
      switch(r.readShort()) {
         case 4:
            collectHpBonus(r, bonuses);
            break;
         case 5:
            collectQiBonus(r, bonuses);
            break;
         case 6:
            collectAttackBonus(r, bonuses);
            break;
         case 7:
            collectDefenseBonus(r, bonuses);
            break;
         case 8:
            collectCritBonus(r, bonuses);
            break;
         case 9:
            collectHitBonus(r, bonuses);
            break;
         case 10:
            collectDodgeBonus(r, bonuses);
            break;
         case 15:
            // A leveled block recurses through readBonusEntries into the same array, adding the
            // chosen level's entries.
            this.readBonusEntries(r, bonuses);
            break;
         default:
            r.skip(length - 2);
      }

   }

   /**
    * Adds equipment entries from the template and extraData to the player's bonus fields, then the
    * four deltas; crit and dodge bonuses are capped at 100, so 95 plus a deltaC of 10 stays 100.
    */
   public final void applyStats() {
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();
      this.applyEquipEntries(scriptReader, count);
      if (this.extraCount > 0) {
         scriptReader.setBuffer(this.extraData);
         this.applyEquipEntries(scriptReader, this.extraCount);
      }

      Hero h = Game.player;
      h.attackBonus += this.deltaA;
      h.defenseBonus += this.deltaB;
      h.critBonus += this.deltaC;
      if (h.critBonus > 100) {
         h.critBonus = 100;
      }

      h.dodgeFlatBonus += this.deltaD;
      if (h.dodgeFlatBonus > 100) {
         h.dodgeFlatBonus = 100;
      }

   }

   private void applyEquipEntries(ByteReader r, int count) {
      for(int i = 0; i < count; ++i) {
         r.readShort();
         this.applyEquipEntry(r);
      }

   }

   public final boolean isStackable() {
      return isStackableKind(this.template.kind);
   }

   public static boolean isStackableKind(int kind) {
      return kind == 0 || kind == 8 || kind == 9 || kind == 7;
   }

   public static boolean isAutoUsedItem(short kind) {
      return kind == 21 || kind == 30 || kind == 32 || kind == 33;
   }

   public static boolean isQuickSlotItem(short kind) {
      return kind == 17 || kind == 19 || kind == 160 || kind == 161;
   }

   private static boolean isBaseKind(int kind) {
      return kind == 0 || kind == 8 || kind == 9;
   }

   public final boolean isUsable() {
      return isBaseKind(this.template.kind) && this.template.typeId != 127;
   }

   // true when the first leveled entry has more levels than the current one
   public final boolean hasLevelGate() {
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();

      for (int i = 0; i < count; ++i) {
         short length = scriptReader.readShort();
         // Entries before the first opcode 15 are skipped by their length minus the opcode bytes;
         // if none is found the result is false.
         if (scriptReader.readShort() != 15) {
            scriptReader.skip(length - 2);
         } else {
            byte levelCount = scriptReader.readByte();
            return this.skillLevel < levelCount;
         }
      }

      return false;
   }

   /**
    * Mirror of applyStats: subtracts the same entries and deltas, flooring crit and dodge bonuses
    * at 0.
    */
   public final void revert() {
      scriptReader.setBuffer(this.template.script);
      short count = scriptReader.readShort();
      this.revertEquipEntries(scriptReader, count);
      if (this.extraCount > 0) {
         scriptReader = new ByteReader(this.extraData);
         this.revertEquipEntries(scriptReader, this.extraCount);
      }

      Hero h = Game.player;
      h.attackBonus -= this.deltaA;
      h.defenseBonus -= this.deltaB;
      h.critBonus -= this.deltaC;
      if (h.critBonus < 0) {
         h.critBonus = 0;
      }

      h.dodgeFlatBonus -= this.deltaD;
      if (h.dodgeFlatBonus < 0) {
         h.dodgeFlatBonus = 0;
      }

   }

   private void revertEquipEntries(ByteReader r, int count) {
      for(int i = 0; i < count; ++i) {
         r.readShort();
         this.revertEquipEntry(r);
      }

   }

   /**
    * Template descriptions come first, then one space and the extraData descriptions.
    */
   public final String describe() {
      scriptReader.setBuffer(this.template.script);
      StringBuffer buffer = new StringBuffer();
      short count = scriptReader.readShort();
      this.describeEntries(scriptReader, count, buffer);
      if (this.extraCount > 0) {
         buffer.append(' ');
         scriptReader = new ByteReader(this.extraData);
         this.describeEntries(scriptReader, this.extraCount, buffer);
      }

      return buffer.toString();
   }

   /**
    * A separator follows only a non-empty description that is not the last, so opcodes without
    * text add no extra spaces.
    */
   private void describeEntries(ByteReader r, int count, StringBuffer buffer) {
      int last = count - 1;

      for(int i = 0; i < count; ++i) {
         String description;
         if ((description = this.describeEntry(r, r.readShort())) != null) {
            buffer.append(description);
            if (description.length() > 0 && i != last) {
               buffer.append(" ");
            }
         }
      }

   }

   private String describeEntry(ByteReader r, int length) {
      return this.describeEffect(r, r.readShort());
   }

   private void applyUsableEntry(ByteReader r) {
      // Opcodes 0 to 3 act on current life and qi; 4 to 10 add to base stats.
      switch(r.readShort()) {
         case 0:
            healHpBy(r);
            break;
         case 1:
            fullRestoreLife();
            break;
         case 2:
            healQiBy(r);
            break;
         case 3:
            fullRestoreQi();
            break;
         case 4:
            raiseBaseHp(r);
            break;
         case 5:
            raiseBaseQi(r);
            break;
         case 6:
            raiseBaseAttack(r);
            break;
         case 7:
            raiseBaseDefense(r);
            break;
         case 8:
            addCrit(r);
            break;
         case 9:
            addHitRate(r);
            break;
         case 10:
            addEvade(r);
      }

   }

   /**
    * Opcodes 4 to 10 raise the player's bonus fields; opcode 15 descends into the leveled block in
    * apply mode, which calls back here for the chosen level's entries.
    */
   private void applyEquipEntry(ByteReader r) {
      switch(r.readShort()) {
         case 4:
            addMaxLife(r);
            break;
         case 5:
            addQiBonus(r);
            break;
         case 6:
            addAttackBonus(r);
            break;
         case 7:
            addDefense(r);
            break;
         case 8:
            addCritBonus(r);
            break;
         case 9:
            addHitBonus(r);
            break;
         case 10:
            addDodgeBonus(r);
            break;
         case 15:
            this.applyLeveledBlock(r);
      }

   }

   /**
    * Undoes applyEquipEntry opcode by opcode from the same body bytes, so the same template,
    * extraData and skillLevel must be in place for the amounts to match.
    */
   private void revertEquipEntry(ByteReader r) {
      switch(r.readShort()) {
         case 4:
            subMaxLife(r);
            break;
         case 5:
            subQiBonus(r);
            break;
         case 6:
            subAttackBonus(r);
            break;
         case 7:
            subDefense(r);
            break;
         case 8:
            subCritBonus(r);
            break;
         case 9:
            subHitBonus(r);
            break;
         case 10:
            subDodgeBonus(r);
            break;
         case 15:
            this.revertLeveledBlock(r);
      }

   }

   /**
    * Record layout read back by read: short type, short level, int quantity, boolean flag, then a
    * short length and the bytes when extraData is present. The length is read back as a signed
    * short, so the layout holds arrays up to 32767 bytes.
    */
   public final void write(DataOutputStream out) throws IOException {
      out.writeShort(this.template.typeId);
      out.writeShort(this.skillLevel);
      out.writeInt(this.quantity);
      if (this.extraData != null) {
         out.writeBoolean(true);
         out.writeShort(this.extraData.length);
         out.write(this.extraData);
      } else {
         out.writeBoolean(false);
      }

   }

   /**
    * The leading type short selects the template through Game.getItem before the rest is read.
    */
   public final void read(DataInputStream in) throws IOException {
      this.readBody(in, in.readShort());
   }

   private void readBody(DataInputStream in, short type) throws IOException {
      this.template = Game.getItem(type);
      this.skillLevel = in.readShort();
      this.quantity = in.readInt();
      // When the flag is false, extraData keeps whatever it held.
      if (in.readBoolean()) {
         this.extraData = new byte[in.readShort()];
         in.readFully(this.extraData);
      }

   }

   /**
    * Maps an opcode to a fixed label plus its int value; opcodes with no text give an empty
    * string.
    */
   private String describeEffect(ByteReader r, int opcode) {
      switch(opcode) {
         case 0:
            return describeLifeRestore(r);
         case 1:
            return describeFullLife();
         case 2:
            return describeQiRestore(r);
         case 3:
            return describeFullQi();
         case 4:
            return describeLifeCap(r);
         case 5:
            return describeQiCap(r);
         case 6:
            return describeAttack(r);
         case 7:
            return describeDefense(r);
         case 8:
            return describeCrit(r);
         case 9:
            return describeHitRate(r);
         case 10:
            return describeEvade(r);
         case 15:
            return this.describeLeveledBlock(r);
         case 23:
            return describeSpirit(r);
         default:
            return "";
      }
   }

   /**
    * Each opcode body below is a single int read from the script; the handlers differ only in
    * which player field or bonus slot receives it.
    */
   private static void healHpBy(ByteReader r) {
      int value = r.readInt();
      Game.player.healHp(value);
   }

   private static String describeLifeRestore(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u8865\u5145\u751f\u547d:").append(value).toString();
   }

   private static void healQiBy(ByteReader r) {
      int value = r.readInt();
      Game.player.healQi(value);
   }

   private static String describeQiRestore(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u8865\u5145\u771f\u6c14").append(value).toString();
   }

   private static void fullRestoreLife() {
      Game.player.restoreHp();
   }

   private static String describeFullLife() {
      return "\u8865\u6ee1\u751f\u547d";
   }

   private static void fullRestoreQi() {
      Game.player.restoreQi();
   }

   private static String describeFullQi() {
      return "\u8865\u6ee1\u771f\u6c14";
   }

   /**
    * Equipment handlers like this change bonus fields that revert undoes, while raiseBaseHp and
    * its siblings change base fields for usable items and have no reverse handler.
    */
   private static void addMaxLife(ByteReader r) {
      int value = r.readInt();
      Game.player.hpBonus += value;
   }

   private static void subMaxLife(ByteReader r) {
      int value = r.readInt();
      Game.player.hpBonus -= value;
   }

   private static void raiseBaseHp(ByteReader r) {
      int value = r.readInt();
      Game.player.baseHp += value;
   }

   private static String describeLifeCap(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650").append(value).toString();
   }

   private static void collectHpBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[2] += value;
   }

   private static void addQiBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.qiBonus += value;
   }

   private static void subQiBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.qiBonus -= value;
   }

   private static void raiseBaseQi(ByteReader r) {
      int value = r.readInt();
      Game.player.baseQi += value;
   }

   private static String describeQiCap(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u771f\u6c14\u4e0a\u9650").append(value).toString();
   }

   private static void collectQiBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[3] += value;
   }

   private static void addAttackBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.attackBonus += value;
   }

   private static void subAttackBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.attackBonus -= value;
   }

   private static void raiseBaseAttack(ByteReader r) {
      int value = r.readInt();
      Game.player.attackBase += value;
   }

   private static String describeAttack(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u653b\u51fb\u529b").append(value).toString();
   }

   private static void collectAttackBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[0] += value;
   }

   private static void addDefense(ByteReader r) {
      int value = r.readInt();
      Game.player.defenseBonus += value;
   }

   private static void subDefense(ByteReader r) {
      int value = r.readInt();
      Game.player.defenseBonus -= value;
   }

   private static void raiseBaseDefense(ByteReader r) {
      int value = r.readInt();
      Game.player.defenseBase += value;
   }

   private static String describeDefense(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u9632\u5fa1\u529b").append(value).toString();
   }

   private static void collectDefenseBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[1] += value;
   }

   private static void addCritBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.critBonus += value;
   }

   private static void subCritBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.critBonus -= value;
   }

   private static void addCrit(ByteReader r) {
      int value = r.readInt();
      Game.player.critBase += value;
   }

   private static String describeCrit(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u66b4\u51fb\u7387").append(value).toString();
   }

   private static void collectCritBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[5] += value;
   }

   private static void addHitBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.hitFlatBonus += value;
   }

   private static void subHitBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.hitFlatBonus -= value;
   }

   private static void addHitRate(ByteReader r) {
      int value = r.readInt();
      Game.player.hitBase += value;
   }

   private static String describeHitRate(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u547d\u4e2d\u7387").append(value).toString();
   }

   private static void collectHitBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[4] += value;
   }

   private static void addDodgeBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.dodgeFlatBonus += value;
   }

   private static void subDodgeBonus(ByteReader r) {
      int value = r.readInt();
      Game.player.dodgeFlatBonus -= value;
   }

   private static String describeSpirit(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u7075\u529b").append(value).toString();
   }

   /**
    * Base dodge is clamped at 100 after each addition, so 97 plus 5 gives 100.
    */
   private static void addEvade(ByteReader r) {
      int value = r.readInt();
      Game.player.dodgeBase += value;
      if (Game.player.dodgeBase > 100) {
         Game.player.dodgeBase = 100;
      }

   }

   private static String describeEvade(ByteReader r) {
      int value = r.readInt();
      return new StringBuffer().append("\u589e\u52a0\u95ea\u907f\u7387").append(value).toString();
   }

   private static void collectDodgeBonus(ByteReader r, int[] bonuses) {
      int value = r.readInt();
      bonuses[6] += value;
   }

   /**
    * Same level selection as readLeveledBlock, but each chosen entry is summed into bonuses, and a
    * nested opcode 15 recurses again.
    */
   private void readBonusEntries(ByteReader r, int[] bonuses) {
      short level = this.skillLevel;
      byte levelCount = r.readByte();
      if (level >= levelCount) {
         level = levelCount;
      }

      // skip the blocks of the lower levels
      for (int i = 1; i < level; ++i) {
         r.skip(r.readShort());
      }

      // Block length and three header fields, consumed unused.
      r.readShort();
      r.readByte();
      r.readShort();
      r.readByte();
      byte count = r.readByte();

      for (int i = 0; i < count; ++i) {
         this.collectBonusEntry(r, bonuses, r.readShort());
      }

      // skip the blocks of the higher levels
      for (int i = level + 1; i <= levelCount; ++i) {
         r.skip(r.readShort());
      }

   }

   /**
    * Opcode 3 refills qi to maxQi with no body; opcode 23 adds its int plus the player's
    * costReduction to energy, so 10 with costReduction 3 adds 13; other opcodes read nothing more.
    */
   private static void applyStatic(ByteReader r) {
      switch(r.readShort()) {
         case 3:
            Game.player.qi = Game.player.maxQi;
            break;
         case 23:
            Game.player.addEnergy(r.readInt() + Game.player.costReduction);
      }

   }
}
