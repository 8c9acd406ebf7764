/*
 * Keeps cached role definitions and the live set of units for a scene, and runs the per-frame unit
 * logic against them. Role data is loaded on first request from an archive and kept in a table by
 * id. Live units sit in an array whose used length is the size of a name-keyed table, so adding
 * and removing go through addEntity and removeEntity to keep both in step. Units that are defeated
 * and hidden leave that set during updateEntities; those reporting isActive wait in a second array
 * with a frame stamp and return after 300 frames, or hold stamp -1 until flushActive. resolveHits
 * and several other methods share two scratch rectangles that each call overwrites, and save and
 * load write and read both sets in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Single shared instance: the constructor is private, so getInstance is the only way to obtain it.
 */
public final class RoleCache {
   public ResourceArchive roleFile;
   public ShortSortedMap roleTable;
   /**
    * Keyed by unit name, and its size is the used length of entries, so names must be distinct for
    * the array and the table to stay in step.
    */
   public Hashtable entriesByKey;
   /**
    * reset makes this 80 slots long; slots from index size() upward are unused, and an 81st live
    * unit would overflow the array.
    */
   public Unit[] entries;
   public boolean paused;
   /**
    * Units taken off the live set and waiting to return; activeStamps at the same index holds the
    * frame they were queued at, or -1 for no expiry.
    */
   public Unit[] activeEntries;
   public int[] activeStamps;
   public int activeCount;
   /**
    * Packed with x in the high 16 bits and y in the low 16; the sign bit flags a point ahead of a
    * hero that did not move (see resolveHits).
    */
   public int lastTarget;
   /**
    * Only slot 0 is written in this class, by setSelected.
    */
   public Unit[] pendingSlots;
   public Unit target;
   /**
    * viewport and scratchRect are scratch space overwritten by updateEntities, fitsPlacement,
    * isClearAt and resolveHits, so no caller may rely on their contents across those calls.
    */
   public Rect viewport;
   public Rect scratchRect;
   /**
    * Packed hit positions from the latest resolveHits; hitMarkCount says how many are valid.
    */
   public int[] hitMarks;
   public int hitMarkCount;
   public boolean finisherReady;
   private static RoleCache instance;

   /**
    * Creates the instance on the first call and returns that same object on every later call.
    */
   public static RoleCache getInstance() {
      if (instance == null) {
         instance = new RoleCache();
      }

      return instance;
   }

   /**
    * Only enabled units whose template is a player are stored; any other unit leaves slot 0
    * unchanged.
    */
   public final void setSelected(Unit unit) {
      if (!unit.template.isPlayer) {
         return;
      } else if (!unit.enabled) {
         return;
      } else {
         pendingSlots[0] = unit;
      }
   }

   /**
    * viewport and scratchRect are built once here and survive reset, while everything reset builds
    * is replaced on each call.
    */
   private RoleCache() {
      this.viewport = new Rect();
      this.scratchRect = new Rect();
      this.hitMarks = new int[5];
      this.roleFile = new ResourceArchive("/role.idx", "/role.pkg");
      this.reset();
   }

   /**
    * Drops the role cache and all live and queued units without disposing them; roleFile, paused
    * and finisherReady keep their values.
    */
   public final void reset() {
      this.lastTarget = 0;
      this.hitMarks = new int[5];
      this.roleTable = new ShortSortedMap(30);
      this.entriesByKey = new Hashtable();
      this.entries = new Unit[80];
      this.activeEntries = new Unit[80];
      this.activeStamps = new int[80];
      this.activeCount = 0;
      this.pendingSlots = new Unit[5];
      this.target = null;
   }

   /**
    * Entries come from the archive opened with the role index and package paths.
    */
   public final DataInputStream openStream(String name) throws IOException {
      return this.roleFile.openEntry(name);
   }

   // "roleNNN.dat" -> NNN
   private static short parseRoleId(String fileName) {
      // A name not in that form, or with a non-numeric middle, makes parseInt throw
      // NumberFormatException.
      return (short)Integer.parseInt(fileName.substring(4, fileName.length() - 4));
   }

   /**
    * Inverse of parseRoleId: id 12 gives "role12.dat".
    */
   private static String roleFileName(short id) {
      StringBuffer buffer;
      (buffer = new StringBuffer("role")).append(id);
      buffer.append(".dat");
      return buffer.toString();
   }

   /**
    * Loads each role at most once per id; a later call whose file name maps to the same id returns
    * the cached MapData, even if getRole created it.
    */
   public final MapData loadRole(String fileName) {
      short id = parseRoleId(fileName);
      MapData role;
      if ((role = (MapData)this.roleTable.get(id)) == null) {
         role = new MapData();
         role.roleId = id;
         role.load(fileName);
         this.roleTable.put(id, role);
      }

      return role;
   }

   /**
    * Shares the cache with loadRole; the file name is rebuilt from the id, so both paths yield one
    * MapData per id.
    */
   public final MapData getRole(short id) {
      MapData role;
      if ((role = (MapData)this.roleTable.get(id)) == null) {
         String fileName = roleFileName(id);
         role = new MapData();
         role.roleId = id;
         role.load(fileName);
         this.roleTable.put(id, role);
      }

      return role;
   }

   /**
    * The slot index is the table size, which only grows when a new name is put, so every unit
    * added must have a name not already present.
    */
   public final void addEntity(Unit unit) {
      int count = this.entriesByKey.size();
      this.entries[count] = unit;
      if (unit.template.isPlayer) {
         this.setSelected(unit);
      }

      this.entriesByKey.put(unit.name, unit);
   }

   /**
    * Records the current frame so expireActive returns the unit once 300 frames have passed;
    * nothing checks the 80-slot bound.
    */
   private void addActiveTimed(Unit unit) {
      this.activeStamps[this.activeCount] = GameClock.frameCount;
      this.activeEntries[this.activeCount] = unit;
      ++this.activeCount;
   }

   // a stamp of -1 never expires
   private void addActiveUntimed(Unit unit) {
      this.activeStamps[this.activeCount] = -1;
      this.activeEntries[this.activeCount] = unit;
      ++this.activeCount;
   }

   private void expireActive() {
      // Nothing expires while an unfinished script runs or while paused, so respawns wait until
      // play resumes.
      if (Game.activeScript != null && !Game.activeScript.isFinished()) {
         return;
      } else if (this.paused) {
         return;
      } else {
         for(int i = 0; i < this.activeCount; ++i) {
            Unit unit = this.activeEntries[i];
            // Example: a stamp of 700 expires once frameCount reaches 1000; a stamp of -1 fails
            // the first test and is skipped.
            if (this.activeStamps[i] >= 0 && GameClock.frameCount - this.activeStamps[i] >= 300) {
               this.removeActiveAt(unit, i);
               unit.respawn();
               this.addEntity(unit);
               // Revisits slot i, which removeActiveAt has just filled with the former last entry.
               --i;
            }
         }

      }
   }

   /**
    * The last stamp moves into index while removeFromArray moves the last unit into the unit's
    * slot, so index must be where unit sits for stamps and units to stay aligned.
    */
   private void removeActiveAt(Unit unit, int index) {
      this.activeStamps[index] = this.activeStamps[this.activeCount - 1];
      this.activeStamps[this.activeCount - 1] = 0;
      if (removeFromArray(this.activeEntries, this.activeCount, unit) && this.activeCount > 0) {
         --this.activeCount;
      }
   }

   /**
    * The count is read before the name is removed, because removeFromArray needs the old length to
    * find the last slot to swap in.
    */
   public final void removeEntity(Unit unit) {
      int count = this.entriesByKey.size();
      this.entriesByKey.remove(unit.name);
      removeFromArray(this.entries, count, unit);
   }

   /**
    * Returns null when no live unit has that name.
    */
   public final Unit findEntity(String name) {
      return (Unit)this.entriesByKey.get(name);
   }

   // places every enabled unit again in its draw layer
   public final void refresh() {
      int count = this.entriesByKey.size();

      for(int i = 0; i < count; ++i) {
         this.entries[i].applyMove();
      }

   }

   /**
    * Units are updated in array order, then defeated hidden units are pruned and expired queue
    * entries return, so a unit respawned here is first updated on the next call.
    */
   public final void updateEntities() {
      int count = this.entriesByKey.size();
      int cameraX = Game.gameScene.cameraX;
      int cameraY = Game.gameScene.cameraY;

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.entries[i]) != null && unit.enabled) {
            // units outside the walkable view are not updated
            if ((Game.activeScript == null || Game.activeScript.isFinished()) && unit.template.roleId != 23 && unit.template.roleId != 22 && !unit.template.isPlayer && !unit.isDefeated()) {
               // Bounds are moved to screen coordinates by offsetting by position minus camera and
               // then tested against the screen; this culling applies only while no script runs,
               // and never to players, defeated units, or templates with role id 22 or 23.
               unit.fillBounds(this.viewport);
               int dx = unit.posX - cameraX;
               int dy = unit.posY - cameraY;
               this.viewport.offset(dx, dy);
               if (!GameClock.screenBounds.intersects(this.viewport)) {
                  continue;
               }
            }

            unit.updateUnit();
         }
      }

      this.pruneEntities();
      this.expireActive();
   }

   /**
    * Marks enabled non-player melee units and every role 22 or 23 unit as defeated and hidden, so
    * the next pruneEntities removes them; the hero is then stopped with moveState 2, the same
    * state findInteractable sets.
    */
   public final void restartLevel() {
      this.pendingSlots = new Unit[5];
      this.target = null;

      for(int i = 0; i < this.entriesByKey.size(); ++i) {
         Unit unit;
         if (!(unit = this.entries[i]).template.isPlayer && unit.template.melee && unit.enabled) {
            unit.setDefeated(true);
            unit.setHidden(true);
         }

         if (unit.template.roleId == 23 || unit.template.roleId == 22) {
            unit.setDefeated(true);
            unit.setHidden(true);
         }
      }

      Game.gameScene.selectIndex(0);
      Game.player.moveState = 2;
      Game.player.restartMove();
   }

   private void pruneEntities() {
      int markedCount = 0;
      Unit unit = null;

      // The bound re-reads the table size on each pass because removeEntity shrinks it inside the
      // loop.
      for(int i = 0; i < this.entriesByKey.size(); ++i) {
         if (!(unit = this.entries[i]).isDefeated()) {
            if (unit.finisherMarked) {
               ++markedCount;
            }
         } else if (unit.isHidden()) {
            // Clearing target here keeps it from referring to a unit outside the live set.
            if (unit == this.target) {
               this.target = null;
            }

            this.removeEntity(unit);
            unit.removeFromLayer();
            // Rechecks slot i, which now holds the unit swapped in from the end.
            --i;
            // Units reporting isActive wait in the queue with the current frame as stamp; the rest
            // are disposed and dropped.
            if (unit.isActive()) {
               this.addActiveTimed(unit);
            } else {
               unit.dispose();
            }
         }
      }

      // finisherReady is also cleared here, once no undefeated entry is marked.
      if (markedCount == 0) {
         this.finisherReady = false;
      }

   }

   /**
    * Builds a swept box from the mover's position to the target, padded 5 on x for directions 0
    * and 1 and 4 on y otherwise, and tests it against a 10 by 8 box around each unit; the first
    * overlap pulls the target back and returns false.
    */
   public final boolean fitsPlacement(Mover mover, int targetX, int targetY) {
      int direction;
      if ((direction = mover.direction) <= 1) {
         this.viewport.set(mover.posX - 5, mover.posY, targetX + 5, targetY);
      } else {
         this.viewport.set(mover.posX, mover.posY - 4, targetX, targetY + 4);
      }

      int count = this.entriesByKey.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         // Skips blocked melee units, disabled units, ranged units, and units whose template has
         // objects unless it also locks scroll.
         if ((!(unit = this.entries[i]).template.melee || !unit.isBlocked()) && (!unit.template.lockScroll || !unit.template.melee || !unit.isBlocked()) && unit.enabled && !unit.template.ranged && (unit.template.lockScroll || unit.template.objects.length == 0)) {
            this.scratchRect.set(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY + 4);
            if (this.viewport.intersects(this.scratchRect)) {
               // push the mover back out of the blocking unit
               switch(direction) {
               // Example: moving in direction 0 against a unit at y 100 sets targetY to 109;
               // direction 2 against a unit at x 50 sets targetX to 61.
               case 0:
                  mover.targetY = unit.posY + 8 + 1;
                  break;
               case 1:
                  mover.targetY = unit.posY - 8 - 1;
                  break;
               case 2:
                  mover.targetX = unit.posX + 10 + 1;
                  break;
               case 3:
                  mover.targetX = unit.posX - 10 - 1;
                  break;
               default:
                  break;
               }

               return false;
            }
         }
      }

      return true;
   }

   /**
    * True when a box 10 wide and 4 tall ending at y does not touch the same-shaped box at the
    * player's position; both scratch rectangles are overwritten.
    */
   public final boolean isClearAt(int x, int y) {
      this.viewport.set(x - 5, y - 4, x + 5, y);
      this.scratchRect.set(Game.player.posX - 5, Game.player.posY - 4, Game.player.posX + 5, Game.player.posY);
      return !this.viewport.intersects(this.scratchRect);
   }

   // swaps the last element into the removed slot
   private static boolean removeFromArray(Object[] array, int count, Object item) {
      if (count == 0) {
         return false;
      } else if (count == 1) {
         array[0] = null;
         return true;
      } else {
         int found = -1;

         int i;
         for(i = 0; i < count; ++i) {
            if (item == array[i]) {
               found = i;
               break;
            }
         }

         if (found < 0) {
            return false;
         } else {
            array[found] = array[count - 1];
            array[count - 1] = null;
            return true;
         }
      }
   }

   /**
    * Runs three passes in order: the hero's attack against melee units, melee units' attacks
    * against the hero, then non-melee units' attacks against melee units. Nothing happens while a
    * script runs or there is no player.
    */
   public final void resolveHits() {
      Hero hero;
      if ((hero = Game.player) == null) {
         return;
      } else if (Game.activeScript != null && !Game.activeScript.isFinished()) {
         return;
      } else {
         int startX = hero.posX;
         int startY = hero.posY;
         this.hitMarkCount = 0;
         // A new array each call means slots not written this time are zero.
         this.hitMarks = new int[5];
         if (hero.moveState == 0) {
            this.viewport.clear();
            hero.fillAttackBox(this.viewport);
            if (!this.viewport.isEmpty()) {
               this.viewport.offset(hero.posX, hero.posY);
               int count = this.entriesByKey.size();

               for(int i = 0; i < count; ++i) {
                  Unit unit;
                  // While skipInteractive is set only finisher-marked units can be hit.
                  if ((unit = this.entries[i]).template.melee && unit.enabled && !unit.locked && (!Game.gameScene.skipInteractive || unit.finisherMarked)) {
                     unit.fillBodyBox(this.scratchRect);
                     this.scratchRect.offset(unit.posX, unit.posY);
                     if (this.viewport.intersects(this.scratchRect)) {
                        unit.takeHeroHit(hero);
                        this.target = unit;
                        // x in the high 16 bits, y in the low 16 bits
                        this.hitMarks[this.hitMarkCount] = unit.posX << 16 | unit.posY - (this.scratchRect.height() >> 1) & 0xFFFF;
                        ++this.hitMarkCount;
                        // The count stops at 4, so with six hits slots 0 to 3 hold the first four,
                        // slot 4 holds the last one written, and five marks are passed on.
                        if (this.hitMarkCount >= this.hitMarks.length) {
                           this.hitMarkCount = this.hitMarks.length - 1;
                        }
                     }
                  }
               }
            }

            if (this.hitMarkCount != 0) {
               // One more than hitMarkCount is passed, so the copy includes the zeroed slot after
               // the last mark.
               Game.gameScene.showHitMarks(this.hitMarks, this.hitMarkCount + 1);
            }
         }

         // If the hero has not moved since the start, lastTarget is a point 30 pixels ahead in the
         // facing direction with the sign bit set; otherwise it is the start point without the
         // flag. Example: facing 0 at (100, 200) packs x 100 and y 170, flag set.
         if (!this.viewport.isEmpty() && startX == hero.posX && startY == hero.posY) {
            switch(hero.direction) {
            case 0:
               this.lastTarget = hero.posX << 16 | hero.posY - 30 & 0xFFFF;
               break;
            case 1:
               this.lastTarget = hero.posX << 16 | hero.posY + 30 & 0xFFFF;
               break;
            case 2:
               this.lastTarget = hero.posX - 30 << 16 | hero.posY & 0xFFFF;
               break;
            case 3:
               this.lastTarget = hero.posX + 30 << 16 | hero.posY & 0xFFFF;
               break;
            default:
               break;
            }

            this.lastTarget |= Integer.MIN_VALUE;
         } else if (!this.viewport.isEmpty()) {
            this.lastTarget = startX << 16 | startY & 0xFFFF;
         }

         // The player's body box in world coordinates is tested against every enabled melee unit's
         // attack box.
         Game.player.fillBodyBox(this.viewport);
         this.viewport.offset(hero.posX, hero.posY);
         int count = this.entriesByKey.size();

         for(int i = 0; i < count; ++i) {
            Unit unit;
            if ((unit = this.entries[i]).template.melee && unit.enabled) {
               unit.fillAttackBox(this.scratchRect);
               if (!this.scratchRect.isEmpty()) {
                  this.scratchRect.offset(unit.posX, unit.posY);
                  if (this.viewport.intersects(this.scratchRect)) {
                     Game.player.onHit(unit);
                  }
               }
            }
         }

         int total = this.entriesByKey.size();

         // Each non-melee unit's attack box is tested against every other enabled melee unit's
         // body box, so one source can hit several units in one call.
         for(int i = 0; i < total; ++i) {
            Unit source;
            if (!(source = this.entries[i]).template.melee) {
               source.fillAttackBox(this.viewport);
               this.viewport.offset(source.posX, source.posY);
               if (!this.viewport.isEmpty()) {
                  for(int j = 0; j < total; ++j) {
                     Unit other;
                     if ((other = this.entries[j]) != source && other.template.melee && other.enabled) {
                        other.fillBodyBox(this.scratchRect);
                        this.scratchRect.offset(other.posX, other.posY);
                        if (!this.scratchRect.isEmpty() && this.viewport.intersects(this.scratchRect)) {
                           other.takeHitFrom(source);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Returns the slot-0 script of the first enabled non-melee unit in front of the hero; if that
    * unit has no such script the search stops with null instead of trying later units.
    */
   public final ScriptRunner findInteractable() {
      int count = this.entriesByKey.size();
      Hero hero;
      int direction = (hero = Game.player).direction;
      int heroX = hero.posX;
      int heroY = hero.posY;

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if (!(unit = this.entries[i]).template.melee && unit.enabled) {
            // Example: facing 0, a unit is accepted when dx is from -16 to 15 and dy from -32 to
            // 0, so the reach is 32 ahead and 16 to each side.
            int dx = unit.posX - heroX;
            int dy = unit.posY - heroY;
            // unit must lie in front of the hero in the facing direction
            if (direction == 0 && dx >= -16 && dx < 16 && dy >= -32 && dy <= 0 || direction == 1 && dx >= -16 && dx < 16 && dy <= 32 && dy >= 0 || direction == 2 && dy >= -16 && dy < 16 && dx >= -32 && dx <= 0 || direction == 3 && dy >= -16 && dy < 16 && dx <= 32 && dx >= 0) {
               ScriptRunner dialog;
               if ((dialog = unit.getSlot(0)) == null) {
                  return null;
               }

               dialog.restart();
               hero.moveState = 2;
               hero.restartMove();
               // focusDirection keeps the unit's facing from before the turn below.
               Game.gameScene.focus = unit;
               Game.gameScene.focusDirection = unit.direction;
               // Turns the unit toward the hero: hero direction 0 gives 1, 1 gives 0, 2 gives 3,
               // and 3 gives 2.
               if (direction != 0 && direction != 2) {
                  unit.direction = hero.direction - 1;
               } else {
                  unit.direction = hero.direction + 1;
               }

               unit.refresh();
               return dialog;
            }
         }
      }

      return null;
   }

   /**
    * Disposes the live units but leaves them in the array and the table.
    */
   public final void disposeAll() {
      int count = this.entriesByKey.size();

      for(int i = 0; i < count; ++i) {
         this.entries[i].dispose();
      }

   }

   /**
    * Disposes the queued units but leaves them in the queue.
    */
   public final void disposeActive() {
      for(int i = 0; i < this.activeCount; ++i) {
         this.activeEntries[i].dispose();
      }

   }

   /**
    * Brings back every queued unit at once, whatever its stamp, and lets expireActive run again.
    */
   public final void flushActive() {
      this.paused = false;

      for(int i = 0; i < this.activeCount; ++i) {
         Unit unit;
         (unit = this.activeEntries[i]).respawn();
         this.addEntity(unit);
         this.activeEntries[i] = null;
      }

      this.activeCount = 0;
   }

   /**
    * Moves every melee unit out of the live set into the queue with no expiry and pauses expiry;
    * flushActive reverses this.
    */
   public final void clearAll() {
      this.paused = true;
      int count = this.entriesByKey.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.entries[i]).template.melee) {
            unit.removeFromLayer();
            this.addActiveUntimed(unit);
            this.removeEntity(unit);
            // count and i are adjusted because removeEntity shrinks the table and swaps the last
            // unit into slot i.
            count = this.entriesByKey.size();
            --i;
         }
      }

   }

   /**
    * Layout: a short live count, each live unit, a short queue count, each queued unit followed by
    * its int stamp, then a short 0; load reads the same order.
    */
   public final void save(DataOutputStream out) throws IOException {
      out.writeShort(this.entriesByKey.size());
      int count = this.entriesByKey.size();

      int i;
      for(i = 0; i < count; ++i) {
         this.entries[i].save(out);
      }

      out.writeShort(this.activeCount);

      for(i = 0; i < this.activeCount; ++i) {
         Unit unit;
         (unit = this.activeEntries[i]).finisherMarked = false;
         unit.save(out);
         out.writeInt(this.activeStamps[i]);
      }

      out.writeShort(0);
   }

   /**
    * Appends to the current contents without calling reset; each enabled live unit goes into the
    * bottom, top or middle layer by its template.
    */
   public final void load(DataInputStream in) throws IOException {
      short count = in.readShort();

      int i;
      for(i = 0; i < count; ++i) {
         Unit unit;
         (unit = new Unit()).load(in);
         this.addEntity(unit);
         if (unit.enabled) {
            if (unit.template.melee) {
               Game.bottomLayer.insert(unit);
            } else if (unit.template.ranged) {
               Game.topLayer.insert(unit);
            } else {
               Game.middleLayer.insert(unit);
            }
         }
      }

      count = in.readShort();

      for(i = 0; i < count; ++i) {
         Unit unit;
         (unit = new Unit()).load(in);
         // Queued units with a negative stamp go back to the queue with no expiry; any other stamp
         // is dropped and the unit returns straight to the live set.
         if (in.readInt() < 0) {
            this.addActiveUntimed(unit);
         } else {
            this.addEntity(unit);
            if (unit.enabled) {
               if (unit.template.melee) {
                  Game.bottomLayer.insert(unit);
               } else if (unit.template.ranged) {
                  Game.topLayer.insert(unit);
               } else {
                  Game.middleLayer.insert(unit);
               }
            }
         }
      }

      // The trailing short is read and ignored.
      in.readShort();
   }

   public static ScriptRunner readScript(DataInputStream in) throws IOException {
      String name;
      // An empty name, as written for a null script, reads back as null.
      return (name = in.readUTF()) != null && name.length() != 0 ? new ScriptRunner(name) : null;
   }

   /**
    * A null script is written as an empty string, which readScript turns back into null.
    */
   public static void writeScript(DataOutputStream out, ScriptRunner script) throws IOException {
      if (script == null) {
         out.writeUTF("");
      } else {
         out.writeUTF(script.scriptName);
      }
   }
}
