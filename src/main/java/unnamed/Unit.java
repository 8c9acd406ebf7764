/*
 * Represents a map unit that updateUnit drives each frame. A defeated unit grants its rewards and
 * runs its defeat script. Any other unit applies its buff, may let its template think, and then
 * either steps or chooses a new move. Draw-layer placement follows the template: melee units go in
 * the bottom layer, ranged ones in the top layer and the rest in the middle, and the methods that
 * insert, move or remove the unit repeat that choice. Hits from units or the hero share one damage
 * formula and can put the unit into hit or death states, which onAnimationEnd resolves. Stats come
 * from a shared static table row scaled by faction, and save and load use one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Mover {
    public int currentOpcode;

    public String followName;

    // Stat table rows; each row holds statStride values
    public static int[] statTable;
    public static int statRows;
    public static int statStride;

    /**
     * Role data: layer choice (melee, ranged), actions per state, movement bounds, rewards and
     * thinking behaviour.
     */
    public MapData template;

    /**
     * Multiplies the per-faction columns of the stat row in loadStats, and spawned clones copy it
     * from their source.
     */
    public int faction;

    // Script slots; slot1 runs when the unit is defeated
    public ScriptRunner slot0;
    public ScriptRunner slot1;
    public ScriptRunner slot2;
    public ScriptRunner slot3;
    public ScriptRunner extraScript;

    /**
     * Gates thinking in updateUnit: aggressive units think only outside the blocked move states,
     * while others think when ranged or not hostile.
     */
    public boolean aggressive;

    /**
     * Engaged units keep drawing and taking hits during dialogue and show the marker; an expired
     * buff clears this flag.
     */
    public boolean engaged;

    /**
     * Half of this value is subtracted from incoming damage before the random spread.
     */
    public int defense;

    // Experience granted on defeat
    public int expReward;

    // Health percentage (0-100)
    public int hpPercent = 100;

    /**
     * Reset to zero by followTarget when the unit stops or comes within two thresholds of its
     * target.
     */
    public long moveTimer;

    public int extraCounter;

    public boolean hitFlag;

    /**
     * Reset to zero whenever a hit puts the unit into state 4.
     */
    public int approachTicks;

    public int auxValue;

    /**
     * Only buffKind 6 is read here; with a positive buffPercent it raises getAttackPower.
     */
    public int buffKind;
    public int buffPercent;
    public int stepDuration;

    /**
     * While set, both hit methods return before any damage is applied.
     */
    public boolean dead;

    // Spawn position: x in the upper 16 bits, y in the lower 16 bits
    public int spawnPos;

    /**
     * A stationary unit takes damage but never switches into the state 4 hit reaction.
     */
    public boolean stationary;

    /**
     * Drawn over the unit and advanced once per draw call, then dropped after its last frame.
     */
    public AnimatedSprite hitAnim;

    public int spawnCount;

    /**
     * Applied every update while health is above zero; cleared in updateUnit once it reports
     * inactive.
     */
    public TriggerEvent buff;

    public TriggerEvent queuedBuff;

    /**
     * Bit flags: bit 7 hidden, bit 6 blocked, bit 5 active, bit 4 defeated, bit 2 paused.
     */
    public int flags;

    public final void setHidden(boolean b) {
        if (b) {
            this.flags |= 0x80;
        } else {
            this.flags &= 0x7f;
        }
    }

    public final boolean isHidden() {
        return ((this.flags >> 7) & 0x01) == 1;
    }

    public final void setBlocked(boolean b) {
        if (b) {
            this.flags |= 0x40;
        } else {
            this.flags &= 0xbf;
        }
    }

    public final boolean isBlocked() {
        return ((this.flags >> 6) & 0x01) == 1;
    }

    public final void setActive(boolean b) {
        if (b) {
            this.flags |= 0x20;
        } else {
            this.flags &= 0xdf;
        }
    }

    public final boolean isActive() {
        return ((this.flags >> 5) & 0x01) == 1;
    }

    public final void setDefeated(boolean b) {
        if (b) {
            this.flags |= 0x10;
        } else {
            this.flags &= 0xef;
        }
    }

    public final boolean isDefeated() {
        return ((this.flags >> 4) & 0x01) == 1;
    }

    public final void setPaused(boolean b) {
        if (b) {
            this.flags |= 0x04;
        } else {
            this.flags &= 0xfb;
        }
    }

    /**
     * When false, hero hits only count while the matching treasure is equipped; save writes the
     * treasure fields only in that case.
     */
    public boolean unrestricted = true;

    /**
     * Compared with the type of the hero's equipped treasure in takeHeroHit.
     */
    public short requiredTreasureId;

    public ScriptRunner wrongTreasureScript;

    /**
     * Any value other than -1 makes an unrestricted unit's health stop at 1 instead of going
     * negative, until the finisher hint has been shown.
     */
    public int targetIndex = -1;

    /**
     * Length of the current wander run (2 to 8 once set); wanderIndex counts the steps taken in
     * it, and both go back to zero when the run ends.
     */
    public int wanderSteps;
    public int wanderIndex;

    // The behaviour object this unit is running (MapData.think) and the step reached in it
    public boolean placed;
    public int objectIndex;
    public int stepIndex;
    public boolean persistent;

    /**
     * A new unit starts with the active flag (bit 5) set.
     */
    public Unit() { setActive(true); }

    /**
     * speedLevel holds current health and pendingCount the maximum; a positive value sets both, so
     * hpPercent becomes 100. A value of zero or less leaves the maximum untouched.
     */
    public final void setHealth(int val) {
        if (val <= 0) {
            this.speedLevel = 0;
            this.hpPercent = 0;
        } else {
            this.speedLevel = this.pendingCount = val;
            this.hpPercent = this.speedLevel * 100 / this.pendingCount;
        }
    }

    /**
     * pendingCount must be nonzero; with 30 of 120, hpPercent is 30 * 100 / 120 = 25.
     */
    private void updateHealthPercent() {
        if (this.speedLevel < 0) {
            this.hpPercent = 0;
            return;
        }
        this.hpPercent = this.speedLevel * 100 / this.pendingCount;
    }

    /**
     * Slot numbers other than 0 to 3 are ignored.
     */
    public final void setSlot(ScriptRunner script, int slot) {
        switch (slot) {
            case 0: slot0 = script; break;
            case 1: slot1 = script; break;
            case 2: slot2 = script;
                // Setting slot 2 also records the current position as the spawn point used by
                // respawn.
                this.spawnPos = (this.posX << 16) | (this.posY & 0xFFFF);
                break;
            case 3: slot3 = script; break;
        }
    }

    /**
     * Unknown slot numbers return null.
     */
    public final ScriptRunner getSlot(int i) {
        switch (i) {
            case 0:
                return slot0;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
        }
        return null;
    }

    public final void setSpawnPosition(int x, int y) {
        // x in the upper 16 bits, y in the lower 16 bits
        this.spawnPos = (x << 16) | (y & 0xFFFF);
    }

    /**
     * A disabled unit only has its coordinates overwritten and is not moved in any draw layer; the
     * melee check comes first, so a template flagged both melee and ranged uses the bottom layer.
     */
    public final void moveTo(int x, int y) {
        if (!this.enabled) {
            posX = x;
            posY = y;
            return;
        }

        if (template.melee) {
            Game.bottomLayer.moveTo(this, x, y);
            return;
        } else if (template.ranged) {
            Game.topLayer.moveTo(this, x, y);
            return;
        }
        Game.middleLayer.moveTo(this, x, y);
    }

    /**
     * Selects the template action that matches the current moveState as the running stage.
     */
    public final void onStart() {
        stage = template.getAction(moveState);
    }

    /**
     * The hit animation is drawn before the locked check, so it still plays while the unit's own
     * sprite is hidden.
     */
    public final void draw(Graphics g, int x, int y) {
        GameScene gameScene = Game.gameScene;

        // While the scene flag is set, only engaged units and template 23 are drawn
        if (gameScene.inDialogue && !this.engaged && this.template.roleId != 23) {
            return;
        }

        if (this.hitAnim != null) {
            this.hitAnim.draw(g, x, y);
            this.hitAnim.advanceTick();
            if (this.hitAnim.isLastFrame())
                this.hitAnim = null;
        }

        if (locked) {
            return;
        }

        // Draw unit sprite
        drawAt(g, x, y);

        if (this.buff != null) {
            buff.draw(g);
        }

        // Draw the marker above the unit (only while engaged)
        if (this.moveState == 7
                || (Game.activeScript != null && !Game.activeScript.isFinished())
                || gameScene.inDialogue || !this.engaged) {
            return;
        }

        // finisherReady follows whether the hero currently has a treasure equipped.
        if (Game.player.treasure == null) {
            RoleCache.getInstance().finisherReady = false;
        } else {
            RoleCache.getInstance().finisherReady = true;
        }
        // scratchRect receives the unit's bounds, so the shared marker is placed one sprite height
        // above the unit's position.
        fillBounds(scratchRect);
        gameScene.marker.posX = this.posX;
        gameScene.marker.posY = this.posY - scratchRect.height();
        gameScene.marker.drawAt(g, x, y);
    }

    /**
     * Re-registers the unit at its current coordinates in its layer, for use after position fields
     * were set directly.
     */
    public final void applyMove() {
        if (!this.enabled) {
            return;
        }

        if (template.melee) {
            Game.bottomLayer.moveTo(this, this.posX, this.posY);
            return;
        } else if (this.template.ranged) {
            Game.topLayer.moveTo(this, this.posX, this.posY);
            return;
        }
        Game.middleLayer.moveTo(this, this.posX, this.posY);
    }

    /**
     * Returns the unit to its spawn point with full HP and idle state, clears the defeated and
     * hidden flags, and adds it to the draw layer for its template kind.
     */
    public final void respawn() {
        interruptible = false;
        moveState = 2;
        // Restores health to the maximum, so updateHealthPercent yields 100.
        this.speedLevel = this.pendingCount;
        updateHealthPercent();
        this.engaged = false;
        this.finisherMarked = false;
        // Decodes spawnPos; coordinates come back as unsigned 16-bit values.
        this.posX = this.spawnPos >> 16 & 0xffff;
        this.posY = this.spawnPos & 0xffff;
        this.setDefeated(false);
        this.setHidden(false);
        // restartMove runs after moveState is set to 2, so the idle action is the one that
        // restarts.
        restartMove();
        if (this.template.melee) {
            Game.bottomLayer.insert(this);
        } else if (this.template.ranged) {
            Game.topLayer.insert(this);
        } else {
            Game.middleLayer.insert(this);
        }
    }

    /**
     * Runs from updateUnit while the unit is flagged defeated.
     */
    private void giveReward() {
        // Drop entries are triples: item id, unused, drop chance
        int stride = 3;
        Hero hero = Game.player;
        int exp = this.expReward;
        // Experience is doubled when SmsShop.boughtFirst is set: a reward of 15 becomes 30.
        if (SmsShop.boughtFirst) {
            exp *= 2;
        }
        hero.addExp(exp);
        int moneyReward = this.template.moneyReward;
        // moneyBonusPercent acts as a percent bonus on money: 50 with a base of 40 gives 60.
        moneyReward += moneyReward * hero.moneyBonusPercent / 100;
        Game.gameScene.showMessage(new StringBuffer().append("\u83b7\u5f97").append(moneyReward).append("\u91d1\u94b1").toString().toCharArray());
        hero.money += moneyReward;

        // Roll for each drop
        for (int i = 0, len = this.template.drops.length; i < len; i += stride) {
            // An item drops when the roll does not exceed its chance value; drops must hold whole
            // triples, or the index at i + 2 runs past the end.
            int roll = Game.randomRange(0, 100);
            int dropChance = this.template.drops[i + 2];
            if (roll > dropChance) {
                continue;
            }
            short itemId = this.template.drops[i];
            ItemInfo item = Game.getItem(itemId);
            Game.gameScene.showMessage(new StringBuffer().append("\u83b7\u5f97").append(item.name).toString().toCharArray());
            hero.obtainItem(itemId);
        }
    }

    /**
     * Checks run in a fixed order: disabled units and units with a pendingSheet do nothing,
     * defeated units take the reward path and return, and only then do buffs, thinking and
     * movement happen.
     */
    public final void updateUnit() {
        if (!this.enabled) {
            return;
        }
        if (this.pendingSheet != null) {
            return;
        }

        // Defeated: grant rewards and run the defeat script
        if (this.isDefeated()) {
            setHidden(true);
            if (this.template.isBoss) {
                Game.setVariable("BOSSX", this.posX);
                Game.setVariable("BOSSY", this.posY);
                // For a boss, the defeat position is stored in the BOSSX and BOSSY variables
                // before the level restart is requested.
                RoleCache.getInstance().restartLevel();
            }
            giveReward();
            if (this.slot1 != null) {
                // Restart then (re)run defeat script
                this.slot1.restart();
                this.slot1.run();

                // A defeat script that does not finish in one run becomes the active script, so it
                // can continue on later frames.
                if (!this.slot1.isFinished()) {
                    Game.activeScript = this.slot1;
                }
            }
            return;
        }
        GameScene gameScene = Game.gameScene;
        if ((this.buff != null) && (!buff.active)) {
            this.buff = null;
            RoleCache.getInstance().finisherReady = false;
            this.engaged = false;
        }
        // Role 23 keeps updating while the scene is paused or in dialogue; all other units stop
        // here.
        if ((gameScene.paused || gameScene.inDialogue) && this.template.roleId != 23) {
            return;
        }

        // The buff is applied before the interruptible check, so it still acts on a unit that is
        // not moving itself.
        tryTriggerBuff();
        if (this.interruptible) {
            return;
        }

        // Aggressive units think only when the scene is not frozen and the state is not 3, 4, 7 or
        // 23. Non-aggressive units think when ranged or not hostile, and role 23 always thinks.
        if ((!gameScene.frozen && this.moveState != 4 && this.moveState != 7
                && this.moveState != 3 && this.moveState != 23 && this.aggressive)
                || (!this.aggressive && this.template.ranged)
                || (!this.aggressive && !this.template.isHostile)
                || this.template.roleId == 23) {
            // Exceptions from think are discarded, so the movement step below still runs this
            // frame.
            try {
                template.think(this);
            } catch (Exception e) {
            }
        }

        // A unit already moving keeps stepping; otherwise chooseMove plans the next step from the
        // stage.
        if (this.moving) {
            moveStep(template.melee, template.ranged);
        } else {
            chooseMove();
        }
    }

    /**
     * The frame is captured before update so that a frame change can be detected afterwards.
     */
    public final void tick() {
        byte oldFrame = this.frame;
        update();
        int actorId;
        // A new actor is shown only when the frame changed and the stage has an actor for this
        // frame.
        if ((this.frame != oldFrame) && ((actorId = this.stage.getFrameIndex(this.actionStep, this.frame)) >= 0)) {
            // Actor for the new frame
            Game.gameScene.showActor(actorId);
        }
    }

    // Apply the active trigger effect while alive
    private void tryTriggerBuff() {
        // Units at zero or negative health get no buff effect.
        if (this.speedLevel <= 0) {
            return;
        }
        if (buff != null) {
            buff.apply(this);
        }
    }

    /**
     * Bounds are read as left/top plus width/height. A target that does not lie strictly inside
     * them cancels the move and returns the unit to idle.
     */
    private void clampToArea() {
        if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
            return;
        }

        // An all-zero area means no bounds
        if ((this.template.boundsLeft == 0) && (this.template.boundsTop == 0)
                && (this.template.boundsRight == 0) && (this.template.boundsBottom == 0)) {
            return;
        }

        // For example, with boundsLeft 32 and boundsRight 64, targetX must be between 33 and 95.
        if ((this.targetX <= this.template.boundsLeft)
                || (this.targetX >= this.template.boundsLeft + this.template.boundsRight)
                || (this.targetY <= this.template.boundsTop)
                || (this.targetY >= this.template.boundsTop + this.template.boundsBottom)) {
            this.targetY = this.posY;
            this.targetX = this.posX;
            this.moveState = 2; // idle
            restartMove();
        }
    }

    /**
     * Works out a target from the stage's direction and speed, limits it, then moves either freely
     * through the layer or through sceneMap's movement check.
     */
    private void chooseMove() {
        if (isDefeated()) {
            return;
        }

        this.stage.apply(this);
        // computeTarget sets targetX and targetY one arriveThreshold step along the current
        // direction.
        computeTarget(this.direction, this.arriveThreshold);

        // A unit marked for the finisher stays in place
        if (this.finisherMarked) {
            this.targetY = this.posY;
            this.targetX = this.posX;
        }

        // Clamping comes after the finisher override, so a unit held in place is left alone
        // because its target equals its position.
        clampToArea();

        // Without free movement the target must be enterable
        if (!(this.template.freeMove) && (!RoleCache.getInstance().isClearAt(this.targetX, this.targetY))) {
            return;
        }

        if (this.template.freeMove) {
            if (this.template.melee) {
                Game.bottomLayer.moveTo(this, this.targetX, this.targetY);
                return;
            } else if (this.template.ranged) {
                Game.topLayer.moveTo(this, this.targetX, this.targetY);
                return;
            }
            Game.middleLayer.moveTo(this, this.targetX, this.targetY);
            return;
        }

        // A blocked move falls through without a call when the clamped target is the current
        // position.
        if ((this.posX != this.targetX) || (this.posY != this.targetY)) {
            Game.sceneMap.moveActor(this, this.direction, this.posX, this.posY, this.targetX, this.targetY, this.template.melee, this.template.ranged);
        }
    }

    /**
     * Must pick the same layer as the insert did, or the unit stays in the layer it was first put
     * in.
     */
    public final void removeFromLayer() {
        if (this.template.melee) {
            Game.bottomLayer.remove(this);
            return;
        } else if (this.template.ranged) {
            Game.topLayer.remove(this);
            return;
        }
        Game.middleLayer.remove(this);
    }

    /**
     * First continues an unfinished wander run in the current direction. Otherwise it starts a new
     * run, may turn, and tries up to four directions until one can be stepped into.
     */
    public final void pickNextDirection() {
        // Continue current wander run if available
        if (this.wanderSteps > 0) {
            if (canStep(this.direction)) {
                this.moveState = 1; // walk
                restartMove();
                this.wanderIndex++;
                // Once the run length is reached, both counters reset, so the next call starts a
                // fresh run.
                if (this.wanderIndex >= this.wanderSteps) {
                    this.wanderSteps = 0;
                    this.wanderIndex = 0;
                }
                return;
            }
            this.wanderSteps = 0;
            this.wanderIndex = 0;
        }

        // Randomize wander distance (2-8 steps)
        if (this.wanderSteps == 0) {
            this.wanderSteps = Game.randomRange(2, 8);
            this.wanderIndex = 0;
        }

        // 50% chance to pick a new wander direction
        int currentDir = this.direction;
        int allDirFlags = 0; // bit-mask of tried directions
        int numDirs = 4;
        int randomRange = Game.randomRange(1, 100);
        // A targetIdx past the third other direction matches nothing, so the current direction is
        // kept.
        if (randomRange > 50) {
            // 在当前方向以外的方向中，挑选第k个为新方向
            int targetIdx = Game.randomRange(1, 4);
            for (int iDir = 0, k = 0, n = 4; iDir < n; ++iDir) {
                if (iDir == currentDir) continue;
                if (++k != targetIdx) continue;
                currentDir = iDir;
                break;
            }
        }
        // Each failed direction is recorded in allDirFlags, and the next one is picked at random
        // among the directions not yet tried. When all four tries fail, the unit's state is left
        // unchanged.
        int iTry = 0;
        while (iTry < 4) {
            if (canStep(currentDir)) {
                this.direction = currentDir;
                this.moveState = 1; // walk
                restartMove();
                return;
            }
            allDirFlags |= 1 << currentDir;
            randomRange = Game.randomRange(1, numDirs--);
            for (int j = 0, k = 0; j < 4; ++j) {
                if ((allDirFlags & 1 << j) != 0 || ++k != randomRange) continue;
                currentDir = j;
                break;
            }
            ++iTry;
        }
    }

    /**
     * Directions are 0 up, 1 down, 2 left, 3 right, and tiles are 16 pixels. canStep overwrites
     * targetX and targetY even when it returns false.
     */
    private boolean canStep(int dir) {
        // A zero walk speed in this direction means the unit cannot move that way.
        int dx = this.template.getAction(1).getSpeed(dir);
        if (dx == 0)
            return false;
        computeTarget(dir, dx);
        // Check the target cell and the next cell in that direction
        TileMap walkMap = Game.sceneMap;
        // Both the target tile and the tile one step beyond it must be walkable; units without
        // freeMove also need the target to be clear of other units.
        if (walkMap.isWalkable(this.targetX >> 4, this.targetY >> 4)) {
            int adjX = this.targetX;
            int adjY = this.targetY;
            switch (dir) {
                case 0: adjY -= 16; break;
                case 1: adjY += 16; break;
                case 2: adjX -= 16; break;
                case 3: adjX += 16; break;
            }
            if (walkMap.isWalkable(adjX >> 4, adjY >> 4)) {
                if (this.template.freeMove) {
                    return true;
                } else
                    return RoleCache.getInstance().isClearAt(this.targetX, this.targetY);
            }
        }
        return false;
    }

    /**
     * Moves through the stage's action steps; after the last step, the move state decides whether
     * the unit is defeated, returns to idle or loops.
     */
    public final void onAnimationEnd() {
        if (this.actionStep < this.stage.stride - 1) {
            ++this.actionStep;
            this.groupId = this.stage.lookup(this.direction, this.actionStep);
            restart();
            this.stage.apply(this);
            return;
        }

        this.stage.apply(this);

        // States 7 and 5 only set the defeated flag here, once their animation ends; updateUnit
        // then grants the rewards.
        if (moveState == 7 || moveState == 5) {
            setDefeated(true);
            hitFlag = false;
        } else if (moveState == 4) {
            this.moveState = 2;
            this.restartMove();
        } else {
            restart();
        }
    }

    /**
     * Uses the row at template.statLevel only when it lies between 0 and statRows - 2; any other
     * value, including the last index, falls back to the last row.
     */
    public final void loadStats()
    {
        int row = statRows - 1;
        if (this.template.statLevel < statRows - 1 && this.template.statLevel >= 0) {
            row = this.template.statLevel;
        }

        int baseIdx = row * statStride;  // index into statTable
        // Each stat is base + faction * bonus; for example, base 100 and bonus 20 at faction 3
        // give health 160.
        this.pendingCount = (this.speedLevel = statTable[baseIdx + 0] + (faction * statTable[baseIdx + 1]));  // HP = base + factionBonus
        this.attackPower = statTable[baseIdx + 2] + (faction * statTable[baseIdx + 3]);
        this.defense = statTable[baseIdx + 4] + (faction * statTable[baseIdx + 5]);
        this.expReward = statTable[baseIdx + 6] + (faction * statTable[baseIdx + 7]);
        // Column 8 is a faction threshold and column 9 an extra per-faction health bonus, so
        // statStride must be at least 10. With threshold 2 and bonus 10, faction 3 adds 30.
        if (faction - statTable[baseIdx + 8] >= 0) {  // threshold check
            this.pendingCount = (this.speedLevel += statTable[baseIdx + 9] * faction);
        }
        this.hpPercent = 100;
    }

    /**
     * Walks along the axis with the larger distance and snaps an axis that is already within
     * arriveThreshold; the value 10 marks that both axes snapped, which makes the unit idle.
     */
    public final void startWalkTo(int tx, int ty) {
        int absX = Math.abs(this.posX - tx);
        int absY = Math.abs(this.posY - ty);
        int horizontalDir = this.posX < tx ? 3 : 2;
        int verticalDir = this.posY < ty ? 1 : 0;
        this.direction = absX > absY ? horizontalDir : verticalDir;
        // Example with threshold 4 from (100,100) to (103,101): horizontal wins, x snaps to 103
        // and direction becomes down. Then y snaps to 101, direction becomes 10 and the unit
        // idles.
        if ((absX < arriveThreshold) && (this.direction == 2 || this.direction == 3)) {
            this.posX = tx;
            // 10 marks "arrived" if the vertical check snaps too
            horizontalDir = 10;
            this.direction = verticalDir;
        }
        // Snapping y while horizontalDir is still 2 or 3 turns the walk horizontal, with x left
        // unsnapped.
        if ((absY < arriveThreshold) && (this.direction == 0 || this.direction == 1)) {
            this.posY = ty;
            this.direction = horizontalDir;
        }
        if (this.direction == 10) {
            this.moveState = 2;
            restartMove();
            return;
        }
        this.moveState = 1;
        restartMove();
    }

    /**
     * Like moveTo, but it also places disabled units in their layer.
     */
    public final void notifyPosition(int x, int y)
    {
        if (template.melee) {
            Game.bottomLayer.moveTo(this, x, y);
            return;
        }

        if (this.template.ranged) {
            Game.topLayer.moveTo(this, x, y);
            return;
        }

        Game.middleLayer.moveTo(this, x, y);
    }

    /**
     * Units without freeMove only turn to face the target, checking horizontal before vertical.
     * freeMove units are shifted one arriveThreshold step toward the target on each axis that
     * still differs.
     */
    public final void followTarget(int tx, int ty) {
        int dx = tx - this.posX;
        int dy = ty - this.posY;

        // if target is at current position, stop moving
        if ((dx == 0) && (dy == 0)) {
            if (this.moveState != 2) {
                this.moveState = 2;
                restartMove();
                this.moveTimer = 0L;
            }
            return;
        }

        // reset X when within arrive threshold
        if ((Math.abs(dx) < arriveThreshold) && (dx != 0)) {
            this.targetX = tx;
            this.targetY = this.posY;
            notifyPosition(this.targetX, this.targetY);
            dx = 0;
        }
        // reset Y when within arrive threshold
        if ((Math.abs(dy) < arriveThreshold) && (dy != 0)) {
            this.targetY = ty;
            this.targetX = this.posX;
            notifyPosition(this.targetX, this.targetY);
            dy = 0;
        }

        int direction = 0;

        // For freeMove units the direction field is set to 10 while the target is still far away;
        // the local direction only picks the sign of each step.
        if (this.template.freeMove) {
            if (dx != 0) {
                direction = this.posX >= tx ? 2 : 3;
                if (direction == 2) {
                    this.targetX = this.posX - arriveThreshold;
                } else {
                    this.targetX = this.posX + arriveThreshold;
                }
            }

            if (dy != 0) {
                direction = this.posY >= ty ? 0 : 1;
                if (direction == 0) {
                    this.targetY = this.posY - arriveThreshold;
                } else {
                    this.targetY = this.posY + arriveThreshold;
                }
            }

            notifyPosition(this.targetX, this.targetY);
            dx = Math.abs(this.posX - tx);
            dy = Math.abs(this.posY - ty);

            // Within twice the threshold on both axes the unit counts as arrived, and the
            // direction field is left unchanged.
            if ((dx < arriveThreshold << 1) && (dy < arriveThreshold << 1)) {
                this.moveTimer = 0L;
                return;
            }
            this.direction = 10;
            return;
        }

        // A horizontal difference returns after facing, so vertical facing is considered only once
        // x matches.
        if (dx != 0) {
            direction = this.posX >= tx ? 2 : 3;

            if (direction != this.direction) {
                this.direction = direction;
                refresh();
                return;
            }
            return;
        }
        if (dy != 0) {
            direction = this.posY >= ty ? 0 : 1;

            if (direction != this.direction) {
                this.direction = direction;
                refresh();
            }
        }
    }

    // Face opposite to the given unit's direction (0<->1, 2<->3)
    private void turnAround(Mover other) {
        // Directions outside 0 to 3 also take the subtraction branch.
        if ((other.direction == 0) || (other.direction == 2)) {
            this.direction = (other.direction + 1);
            return;
        }
        this.direction = (other.direction - 1);
    }

    /**
     * Damage from another unit: ignored while dead, disabled, already dying, or during dialogue
     * for a unit that is not engaged.
     */
    public final void takeHitFrom(Unit attacker) {
        if (this.dead)
            return;
        if (!this.enabled) {
            return;
        }

        if ((Game.gameScene.inDialogue && !this.engaged)
                || (this.moveState == 7) || (this.moveState == 5)) {
            return;
        }

        int damage = attacker.getAttackPower();
        if (damage == 0) {
            return;
        }

        boolean critical = false;
        // Bit 31 of the attack value marks a critical hit, and only the low 24 bits hold its size.
        if ((damage >> 31 & 0x01) == 1) {
            critical = true;
        }
        damage &= 16777215;
        damage -= (this.defense >> 1);
        // The spread is at most plus or minus 10%: attack 100 against defense 40 gives 80, and a
        // roll of 25 adds 80 * 25 / 500 = 4, for 84.
        damage += damage * Game.randomRange(-50, 50) / 500;

        // Only negative results are raised to 1; a result of exactly 0 still deals no damage.
        if (damage < 0) {
            damage = 1;
        }

        if (critical) {
            damage <<= 1;
            Game.gameScene.showDamage(this, damage, true);
        } else {
            Game.gameScene.showDamage(this, damage, false);
        }
        this.speedLevel -= damage;
        // The floor applies only below zero, so health that lands exactly on 0 still goes through
        // the death handling.
        if (this.unrestricted && this.targetIndex != -1 && !GameScene.finisherHintShown && this.speedLevel < 0) {
            this.speedLevel = 1;
        }
        updateHealthPercent();

        // Handle death or flash/knockback
        if (this.speedLevel <= 0) {
            // A unit with this particular name never goes below 1 health.
            if (this.name.equals("\u5996\u4ed9")) {
                this.speedLevel = 1;
            } else {
                // Without a state 7 action, the unit is defeated at once; otherwise it enters
                // state 5 from state 3, or state 7 from any other state, and onAnimationEnd
                // finishes the defeat.
                if (this.template.getAction(7) == null) {
                    speedLevel = 0;
                    setDefeated(true);
                    this.hitFlag = false;
                } else if (this.moveState == 3) {
                    this.moveState = 5;
                    restartMove();
                } else {
                    this.moveState = 7;
                    restartMove();
                }
            }
        } else if ((!this.stationary) && (!this.template.melee)) {
            if ((this.moveState == 4) || (this.moveState == 5) || (this.moveState == 3)) {
                return;
            }
            // The hit reaction needs a non-trivial state 4 action and is skipped for units already
            // in states 3, 4 or 5.
            if ((this.template.getAction(4) != null) && (this.template.getAction(4).isTrivial())) {
                return;
            }
            if (this.template.getAction(4) == null) {
                return;
            }
            this.moveState = 4;
            this.hitFlag = false;
            this.approachTicks = 0;
            restartMove();
        }
    }

    /**
     * Hero hits add treasure rules, a one-time finisher hint, buff transfer and a different
     * critical multiplier on top of the shared damage formula.
     */
    public final void takeHeroHit(Hero h) {
        if (this.dead) {
            return;
        }
        if ((this.moveState == 7) || (this.moveState == 5)) {
            return;
        }
        GameScene gameScene = Game.gameScene;
        Skill skill = h.treasure;
        // A restricted unit only takes damage while the hero wears the treasure requiredTreasureId;
        // any other hit runs wrongTreasureScript instead.
        if (!this.unrestricted) {
            if ((skill == null) || (skill.getType() != this.requiredTreasureId)) {
                if (this.wrongTreasureScript != null) {
                    Game.activeScript = this.wrongTreasureScript;
                }
                return;
            }
        } else {
            // With a treasure equipped and health below 30%, the first such hit only shows the
            // hint, sets the static flag and deals no damage.
            boolean hpLow = this.hpPercent < 30;
            if(!(skill == null || GameScene.finisherHintShown)) {
                if (hpLow) {
                    gameScene.dialog.showText("\u5f53\u7279\u5b9a\u6761\u4ef6\u6ee1\u8db3\u5e76\u4e14\u771f\u6c14\u8db3\u591f\u65f6\uff0c\u63093\u952e\u53d1\u52a8\u7ec8\u7ed3\u6280");
                    GameScene.finisherHintShown = true;
                    return;
                }
            }
        }
        int damage = h.rollAttack();
        if (damage == 0) {
            return;
        }
        // Non-boss units that have a state 3 action receive a copy of the hero's effect panel; a
        // kind 3 buff engages the unit and enables the finisher.
        if ((!this.template.isBoss) && (h.effectPanel != null) && (this.template.getAction(3) != null)) {
            this.buff = h.effectPanel.copy();
            if ((this.buff != null) && (this.buff.kind == 3)) {
                RoleCache.getInstance().finisherReady = true;
                this.engaged = true;
            }
        }
        boolean critical = false;
        if ((damage >> 31 & 0x01) == 1) {
            critical = true;
        }
        damage &= 16777215;
        damage -= (this.defense >> 1);
        damage += damage * Game.randomRange(-50, 50) / 500;
        if (damage < 0) {
            damage = 1;
        }

        if (critical) {
            // Hero criticals deal 1.5x when critBonus is zero and 2x otherwise; 40 becomes
            // 60 or 80.
            damage = h.critBonus == 0 ? damage * 3 >> 1 : damage << 1;
            Game.gameScene.showDamage(this, damage, true);
        } else {
            Game.gameScene.showDamage(this, damage, false);
        }
        this.speedLevel -= damage;
        if (this.unrestricted && this.targetIndex != -1 && !GameScene.finisherHintShown && this.speedLevel < 0) {
            this.speedLevel = 1;
        }
        updateHealthPercent();
        // Units that are not yet engaged are offered to the hero for finisher marking after every
        // damaging hit.
        if (!this.engaged) {
            Game.player.tryMarkForFinisher(this);
        }

        // Handle death or flash/knockback
        if (this.speedLevel <= 0) {
            if (this.name.equals("\u5996\u4ed9")) {
                this.speedLevel = 1;
            } else {
                if (this.template.getAction(7) == null) {
                    speedLevel = 0;
                    setDefeated(true);
                    this.hitFlag = false;
                } else if (this.moveState == 3) {
                    this.moveState = 5;
                    restartMove();
                } else {
                    this.moveState = 7;
                    restartMove();
                }
            }
        } else if ((!this.stationary) && (!this.template.melee)) {
            if ((this.moveState == 4) || (this.moveState == 5) || (this.moveState == 3)) {
                return;
            }
            if ((this.template.getAction(4) != null) && (this.template.getAction(4).isTrivial())) {
                return;
            }
            if (this.template.getAction(4) == null) {
                return;
            }
            this.moveState = 4;
            // The unit takes the direction opposite to the hero's facing before its hit reaction
            // starts.
            turnAround(h);
            this.hitFlag = false;
            this.approachTicks = 0;
            restartMove();
        }
    }

    // Attack value, raised by the attack buff (buffKind 6)
    public final int getAttackPower() {
        int ap = this.attackPower;
        // A percentage bonus: attack 50 with buffPercent 20 gives 50 + 10 = 60.
        if (this.buffKind == 6 && this.buffPercent > 0) {
            ap += ap * this.buffPercent / 100;
        }
        return ap;
    }

    /**
     * The field order must match load exactly. The owner fields are written only for restricted
     * units, and the action state only when pendingSheet is set.
     */
    public final void save(DataOutputStream dos) throws IOException {
        dos.writeShort(template.roleId);
        dos.writeByte(faction);
        // The spawn point is stored in the position fields, so a loaded unit starts at its spawn
        // point.
        dos.writeShort(spawnPos >> 16 & 0xFFFF);
        dos.writeShort(spawnPos & 0xFFFF);
        dos.writeByte(direction);
        dos.writeUTF(name);
        dos.writeBoolean(aggressive);
        dos.writeBoolean(enabled);
        dos.writeBoolean(this.isActive());
        RoleCache.writeScript(dos,slot0);
        RoleCache.writeScript(dos,slot1);
        RoleCache.writeScript(dos,slot2);
        RoleCache.writeScript(dos,slot3);
        dos.writeBoolean(unrestricted);
        if (!unrestricted) {
            dos.writeShort(requiredTreasureId);
            RoleCache.writeScript(dos, wrongTreasureScript);
        }
        dos.writeShort(targetIndex);
        dos.writeBoolean(engaged);
        // The current sheet id and frame are written only while a sprite sheet is pending.
        if (this.pendingSheet != null) {
            dos.writeBoolean(true);
            dos.writeShort(this.stage.sheetId);
            dos.writeShort(frame);
            dos.writeBoolean(this.finished);
            dos.writeBoolean(this.queued);
        } else {
            dos.writeBoolean(false);
        }
    }

    /**
     * Units whose walk action has a stride of 1, and roles 22 and 23, keep their template.
     */
    public final void dispose() {
        if (template == null) {
            return;
        }
        if (template.getAction(1).stride == 1) {
            return;
        }

        if ((template.roleId != 23) && (template.roleId != 22)) {
            RoleCache roleCache = RoleCache.getInstance();
            // Looks for another cached unit whose template sheet resolves to the same image id as
            // this one.
            for (int i = 0; i < roleCache.entriesByKey.size(); ++i) {
                Unit other = roleCache.entries[i];
                if (other != this && other.template != null && ((ResourceEntry) Audio.getInstance().entries.get(other.template.sheetId)).imageId == ((ResourceEntry) Audio.getInstance().entries.get(this.template.sheetId)).imageId) {
                    this.template = null;
                    return;
                }
            }
            Audio.getInstance();
            this.template = null;
            if (this.pendingSheet != null) {
                Audio.getInstance();
                Audio.getInstance();
            }
        }
    }

    /**
     * Reads fields in the same order as save. Health is not stored, so loadStats gives the unit
     * full stats again, which needs template and faction to be read first.
     */
    public final void load(DataInputStream dis) throws IOException
    {
        short id = dis.readShort();
        template = RoleCache.getInstance().getRole(id);
        faction = dis.readByte();
        posX = dis.readShort();
        posY = dis.readShort();
        direction = dis.readByte();
        name = dis.readUTF();
        aggressive = dis.readBoolean();
        enabled = dis.readBoolean();
        setActive(dis.readBoolean());
        moveState = 2;
        restartMove();
        loadStats();
        // The spawn point is rebuilt from the loaded position, matching what save wrote.
        spawnPos = posX << 16 | (posY & 0xffff);
        slot0 = RoleCache.readScript(dis);
        slot1 = RoleCache.readScript(dis);
        slot2 = RoleCache.readScript(dis);
        slot3 = RoleCache.readScript(dis);
        unrestricted = dis.readBoolean();
        if (!unrestricted)
        {
            requiredTreasureId = dis.readShort();
            wrongTreasureScript = RoleCache.readScript(dis);
        }
        targetIndex = dis.readShort();
        engaged = dis.readBoolean();
        if (dis.readBoolean())
        {
            short actionId = dis.readShort();
            short frameVal = dis.readShort();
            finished = dis.readBoolean();
            queued = dis.readBoolean();
            // The current sheet and frame are kept in the pending fields before bindSprite, and
            // the saved frame is applied after binding, before the frame ticks are reloaded.
            pendingSheet = sheet;
            pendingGroup = frame;
            Audio.getInstance().bindSprite(actionId, this);
            frame = (byte) frameVal;
            loadFrameTicks();
        }
    }
}
