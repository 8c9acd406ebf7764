/*
 * Loads one scripted behaviour from a stream and runs it against a Unit. The behaviour has two
 * parts: a flat short array of trigger conditions and a list of opcodes, each with a parallel
 * operand. checkConditions walks the condition array with condCursor and passes only when every
 * condition passes. While the unit's stepIndex points at an opcode, perform starts that step,
 * execute does its ongoing work, and isStepDone reports when it has ended. finishStep then resets
 * the unit's movement before the next step. The opcodes and the unit fields they use
 * (stepDuration, moveTimer, extraCounter, extraScript) have to match across all four methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EventScript {
    /**
     * Bit index handed to the next type-15 condition that is loaded; it is static, so it keeps
     * counting across every script loaded.
     */
    public static short nextOnceBit;

    // sequential operand list
    public Object[] operands;
    // sequential operation-code list
    public short[] opcodes;
    // condition bytecode
    public short[] conditions;
    /**
     * Read position in conditions, shared between checkConditions and checkCondition; each call of
     * checkCondition consumes its type and arguments, which keeps the cursor on the next
     * condition's type.
     */
    public int condCursor;

    public final void load(DataInputStream inputStream) throws IOException {
        short[] tempBuffer = new short[100];
        // The condition data is first read into a 100-short scratch array, and the returned offset
        // is the number of shorts used, so conditions is trimmed to that length.
        int offset = readSection(inputStream, tempBuffer, 0);
        // Layout: conditions[0] is the count, then each condition is its type followed by its
        // arguments. For example, distance 10..0 and a 30% chance give {2, 0,10,0, 7,30}.
        this.conditions = new short[offset];
        System.arraycopy(tempBuffer, 0, this.conditions, 0, offset);
        // The opcode count is one byte; opcodes and operands are parallel arrays indexed by step.
        int opcodeCount = inputStream.read();
        this.opcodes = new short[opcodeCount];
        this.operands = new Object[opcodeCount];
        for (int i = 0; i < opcodeCount; ++i) {
            readOperand(inputStream, i);
        }
    }

    private void readOperand(DataInputStream in, int index) throws IOException {
        // Opcodes not listed below read nothing more and leave their operand null.
        int opcode = in.read();
        this.opcodes[index] = (short) opcode;
        switch (opcode) {
            case 6:
                ScriptEntry entry = new ScriptEntry();
                entry.readFrom(in);
                this.operands[index] = entry;
                break;
            case 8:
                int delayMs = in.readInt() ;
                this.operands[index] = new Integer(delayMs);
                break;
            case 12:
                UnitSpawner spawner = new UnitSpawner();
                spawner.read(in);
                this.operands[index] = spawner;
                break;
            case 22:
                TimedEffect effect = new TimedEffect();
                effect.read(in);
                this.operands[index] = effect;
                break;
            case 23:
                // Example: x=100, y=200 gives 100<<16 | 200 = 6553800. perform treats a stored 0
                // as a move to the player instead of to (0,0).
                int targetPos = in.readShort() << 16 | in.readShort() & 0xFFFF;//目标坐标: 高16位x, 低16位y
                this.operands[index] = new Integer(targetPos);
                break;
            case 25:
                String dialogId = in.readUTF();
                this.operands[index] = new ScriptRunner(dialogId);//触发对话
                break;
            case 26:
                boolean enabled = in.readBoolean();
                this.operands[index] = new Boolean(enabled);
                break;
            case 27:
                short high = in.readShort();
                short mid = in.readShort();
                short low = in.readShort();
                int value = high << 16 | mid << 8 | low & 255;//三个short合成一个值
                this.operands[index] = new Integer(value);
                break;
            case 28:
                String targetName = in.readUTF();
                short tickCount = in.readShort();
                // This is stored as "name|count". perform splits it at the first '|', so a name
                // containing '|' is cut short.
                this.operands[index] = new StringBuffer().append(targetName).append("|").append(tickCount).toString();
        }
    }

    private int readSection(DataInputStream inputStream, short[] dest, int offset) throws IOException {
        // The count is stored as the first short so that checkConditions knows how many conditions
        // to walk.
        short count = (short) inputStream.read();
        dest[offset] = count;
        ++offset;
        for (int i = 0; i < count; ++i) {
            offset = readCondition(inputStream, dest, offset);
        }
        return offset;
    }

    private int readCondition(DataInputStream reader, short[] buffer, int offset)
            throws IOException {
        short condType = (short) reader.read();
        buffer[offset] = condType;
        ++offset;
        // Argument counts per type are 2 for type 0, 1 for type 7, 2 for type 12 (threshold and
        // 0/1 flag), 1 for type 15, and 0 for all others; checkCondition must consume exactly the
        // same counts.
        switch (condType) {
            case 0:
                buffer[offset] = reader.readShort();//最小距离
                ++offset;
                buffer[offset] = reader.readShort();//最大距离
                ++offset;
                break;
            case 7:
                // After storing the chance, type 7 falls through to the argument-less cases and
                // their break.
                buffer[offset] = reader.readShort();//触发概率(百分比)
                ++offset;
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            default:
                break;
            case 12:
                buffer[offset] = reader.readShort();
                ++offset;
                offset = readFlag(reader, buffer, offset);
                break;
            case 15:
                // Type 15 reads nothing from the stream. It stores the next value of the static
                // nextOnceBit, so each one-shot condition loaded by any script gets its own bit in
                // unit.flags.
                buffer[offset] = nextOnceBit;
                ++offset;
                ++nextOnceBit;
        }
        return offset;
    }

    private static int readFlag(DataInputStream dis, short[] buffer, int offset) throws IOException {
        // A boolean from the stream is stored as 1 or 0 in the short array.
        buffer[offset] = (short) (dis.readBoolean() ? 1 : 0);
        ++offset;
        return offset;
    }

    //检测触发表达式
    public final boolean checkConditions(Unit unit) {
        // All conditions must pass, and checking stops at the first failure; a count of 0 passes.
        // The cursor is reset to 1 on each check, so a check that stopped early does not disturb
        // the next one.
        short count = this.conditions[0];
        this.condCursor = 1;
        for (int i = 0; i < count; ++i) {
            if (!this.checkCondition(unit)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkCondition(Unit unit) {
        short condType = this.conditions[this.condCursor];
        ++this.condCursor;
        switch (condType) {
            case 0:
                // The unit fails when both axis distances to the player are under minDist. A
                // maxDist of 0 sets no upper bound; otherwise both distances must be at most
                // maxDist. Example: min 50, max 200, dx 30, dy 80 passes.
                short minDist = this.conditions[this.condCursor];
                ++this.condCursor;
                short maxDist = this.conditions[this.condCursor];
                ++this.condCursor;
                int nearbyDx = Math.abs(unit.posX - Game.player.posX);
                int nearbyDy = Math.abs(unit.posY - Game.player.posY);
                if (nearbyDx < minDist && nearbyDy < minDist) return false;
                if (maxDist == 0) return true;
                if (nearbyDx <= maxDist && nearbyDy <= maxDist) return true;
                break;
            case 5:
                return true;
            case 7:
                short chance = this.conditions[this.condCursor];
                ++this.condCursor;
                // randomRange(0, 100) gives 101 possible values, so a chance of 100 always passes
                // and a chance of 0 passes only on a draw of 0.
                return Game.randomRange(0, 100) <= chance;
            case 12:
                short hpThreshold = this.conditions[this.condCursor];
                ++this.condCursor;
                short atOrAbove = this.conditions[this.condCursor];
                ++this.condCursor;
                // A flag of 1 passes at or above the threshold; a flag of 0 passes only below it.
                if (atOrAbove == 1) {
                    return unit.hpPercent >= hpThreshold;
                }
                if (unit.hpPercent < hpThreshold) {
                    return true;
                }
                break;
            case 15:
                short onceBit = this.conditions[this.condCursor];
                ++this.condCursor;
                // The bit is set the first time the check passes, so this condition passes once
                // per unit.
                if (((unit.flags >>> onceBit) & 1) == 0) {
                    unit.flags |= 1 << onceBit;
                    return true;
                }
                return false;
            // Types 1–4, 6, 8–11, 13 and 14 carry no arguments and always fail.
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
        }
        return false;
    }

    /**
     * This decides whether the current opcode has finished. Timed cases compare the time since
     * moveTimer with unit.stepDuration. Opcodes 21, 24 and any unlisted ones never finish.
     */
    public final boolean isStepDone(Unit unit) {
        // Opcode 6 with a zero duration and opcode 0 wait for the unit's animation to reach its
        // last frame.
        int scriptIndex = unit.stepIndex;
        int duration;
        switch (this.opcodes[scriptIndex]) {
            case 0:
                return unit.isLastFrame();
            case 6:
                if (unit.stepDuration == 0) {
                    return unit.isLastFrame();
                }
                duration = (int) (GameClock.lastFrameTime - unit.moveTimer);
                return duration >= unit.stepDuration;
            case 8:
                duration = (int) (GameClock.lastFrameTime - unit.moveTimer);
                return duration >= unit.stepDuration;
            case 22:
                if (unit.stepDuration > 0) {
                    duration = (int) (GameClock.lastFrameTime - unit.moveTimer);
                    return duration >= unit.stepDuration;
                }
                // With no duration, opcode 22 ends only when the unit stands exactly on the
                // effect's target point.
                TimedEffect effect = (TimedEffect) this.operands[scriptIndex];
                return unit.posX == effect.targetX && unit.posY == effect.targetY;
            case 12:
            case 20:
            case 23:
            case 26:
                return true;
            case 27:
                // auxValue is the target value set by perform for opcode 27; the step ends once
                // the unit's buff value reaches it.
                return unit.buff.value >= unit.auxValue;
            case 25:
                if (unit.extraScript == null) return true;
                // A finished dialog script is cleared here, so the unit no longer holds it.
                if (unit.extraScript.isFinished()) {
                    unit.extraScript = null;
                    return true;
                }
                return false;
            case 19:
                return unit.isLastFrame();
            case 21:
            case 24:
            default:
                return false;
            case 28:
                // execute decrements the count once per call, so opcode 28 finishes after that
                // many calls.
                return unit.extraCounter <= 0;
        }
    }

    // Called once the current step has finished, before the unit moves on to the next step.
    public final void finishStep(Unit unit) {
        // Zeroing stepDuration and approachTicks undoes what perform set from the ScriptEntry
        // before the move restarts in state 2.
        switch (this.opcodes[unit.stepIndex]) {
            case 6:
                unit.stepDuration = 0;
                unit.approachTicks = 0;
                unit.moveState = 2;
                unit.restartMove();
                break;
            case 25:
                unit.extraScript = null;
                break;
            case 22:
            case 0:
            case 19:
                unit.moveState = 2;
                unit.restartMove();
        }
    }

    //单位执行时
    public final void execute(Unit unit) {
        // With zero stepDuration, opcode 22 follows the effect's fixed target; otherwise it keeps
        // following the player's current position.
        int idx = unit.stepIndex;
        switch (this.opcodes[idx]) {
            case 22:
                TimedEffect effect = (TimedEffect) this.operands[idx];
                if (unit.stepDuration == 0) {
                    unit.followTarget(effect.targetX, effect.targetY);
                    break;
                }
                unit.followTarget(Game.player.posX, Game.player.posY);
                break;
            case 28:
                RoleCache cache = RoleCache.getInstance();
                // The unit follows the entity named by perform, or the player if no such entity is
                // found.
                Mover target = cache.findEntity(unit.followName);
                if (target == null) target = Game.player;
                unit.notifyPosition(target.posX, target.posY);
                unit.extraCounter--;
                break;
            case 27:
                break;
            case 26:
        }
    }

    //执行当前行为
    public final void perform(Unit unit) {
        // When load has not run there are no opcodes, and the call does nothing.
        if (this.opcodes == null)
            return;
        int scriptIndex = unit.stepIndex;
        int scriptOpcode = this.opcodes[scriptIndex];
        // currentOpcode records which step was last started.
        unit.currentOpcode = scriptOpcode;
        switch (scriptOpcode) {
            case 0:
                Hero player = Game.player;
                unit.startWalkTo(player.posX, player.posY);
                break;
            case 6:
                ScriptEntry entry = (ScriptEntry) this.operands[scriptIndex];
                int dx = unit.posX - Game.player.posX;
                int dy = unit.posY - Game.player.posY;
                // 根据与玩家的相对位置设置朝向
                if (Math.abs(dx) < Math.abs(dy)) {
                    unit.direction = dy > 0 ? 0 : 1;
                } else {
                    unit.direction = dx > 0 ? 2 : 3;
                }
                unit.moveState = 0;
                unit.stage = entry.effect;
                unit.setBlocked(entry.knocksBack);
                unit.queuedBuff = entry.hitBuff;
                unit.finished = false;
                // The unit is prepared and enters its stage before approachTicks and stepDuration
                // are set, which the timed check in isStepDone then uses.
                unit.prepareStep(true);
                unit.enterStage();
                unit.approachTicks = entry.delay;
                unit.stepDuration = entry.durationMs;
                break;
            case 8:
                // Opcode 8 is a pure wait: isStepDone compares elapsed time against this duration.
                unit.stepDuration = (int) this.operands[scriptIndex];
                break;
            case 12:
                UnitSpawner spawner = (UnitSpawner) this.operands[scriptIndex];
                spawner.spawnAround(unit);
                break;
            case 19:
                unit.pickNextDirection();
                break;
            case 22:
                TimedEffect effect = (TimedEffect) this.operands[scriptIndex];
                unit.stepDuration = effect.duration;
                // This writes into the shared operand, so isStepDone and execute then use the
                // point 60 above the player instead of the loaded one.
                if (effect.enabled && effect.duration != 0) {
                    effect.targetX = Game.player.posX;
                    effect.targetY = Game.player.posY - 60;
                }
                unit.startWalkTo(effect.targetX, effect.targetY);
                break;
            case 23:
                int targetPosition = (int) this.operands[scriptIndex];
                // A packed value of 0 means move to the player's position.
                if (targetPosition == 0) {
                    unit.moveTo(Game.player.posX, Game.player.posY);
                    break;
                }
                unit.moveTo(targetPosition >> 16, targetPosition & 0xFFFF);
                break;
            case 27:
                unit.auxValue = ((Integer) this.operands[scriptIndex]).intValue();
                break;
            case 25:
                unit.extraScript = (ScriptRunner) this.operands[scriptIndex];
                // The dialog script is restarted and made the game's active script; isStepDone
                // then waits for it to finish.
                unit.extraScript.restart();
                Game.activeScript = unit.extraScript;
                RoleCache.getInstance().refresh();
                break;
            case 20:
                // Role ids 23 and 22 each clear their own scene flag and reset the scene phase to
                // 0 before the unit is marked defeated and hidden.
                if (unit.template.roleId == 23) {
                    Game.gameScene.flagA = false;
                    Game.gameScene.setPhase(0);
                }
                if (unit.template.roleId == 22) {
                    Game.gameScene.flagB = false;
                    Game.gameScene.setPhase(0);
                }
                unit.setDefeated(true);
                unit.setHidden(true);
                break;
            case 26:
                unit.enabled = ((Boolean) this.operands[scriptIndex]).booleanValue();
                break;
            case 28:
                String triggerInfo = (String) this.operands[scriptIndex];
                // Only the text before the first '|' becomes the name; the text after it is parsed
                // as the step count.
                unit.followName = triggerInfo.substring(0, triggerInfo.indexOf("|"));
                unit.extraCounter = Integer.parseInt(triggerInfo.substring(triggerInfo.indexOf("|") + 1));
                unit.moveState = 2;
                unit.restartMove();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 21:
            case 24:
            default:
                // Opcodes without a starting action throw, with the opcode number in the message.
                throw new RuntimeException(new StringBuffer().append("没有实现这个行为:").append(scriptOpcode).toString());
        }
    }
}
