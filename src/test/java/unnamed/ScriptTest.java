package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The script runner's rules for sub-scripts and failing ops, and a unit behaviour's wait. */
public class ScriptTest {

    /**
     * One op: its opcode and operands, each a String (UTF), Integer (int), Short (short), Byte
     * (byte) or Boolean.
     */
    static byte[] op(int opcode, Object... operands) throws Exception {
        // Integer is the fall-through, so an operand of any other type throws ClassCastException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(opcode);
        for (Object operand : operands) {
            if (operand instanceof String) {
                out.writeUTF((String) operand);
            } else if (operand instanceof Short) {
                out.writeShort((Short) operand);
            } else if (operand instanceof Byte) {
                out.writeByte((Byte) operand);
            } else if (operand instanceof Boolean) {
                out.writeBoolean((Boolean) operand);
            } else {
                out.writeInt((Integer) operand);
            }
        }
        return bytes.toByteArray();
    }

    /** A runner over the given ops, read as the ScriptRunner(name) constructor reads a script. */
    static ScriptRunner script(byte[]... ops) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short op count, then each op as a short length and its bytes; the length lets a
        // failing op be skipped whole.
        out.writeShort(ops.length);
        for (byte[] op : ops) {
            out.writeShort(op.length);
            out.write(op);
        }
        ScriptRunner runner = new ScriptRunner();
        runner.reader = new ByteReader(bytes.toByteArray());
        // Reads the count back as the constructor does, leaving the reader at the first op.
        runner.opCount = runner.reader.readShort();
        return runner;
    }

    @Test
    public void opFailingHalfwayIsSkippedWhole() throws Exception {
        // 0x27 reads its actor names one by one; with no such actor and no hero it fails after
        // the first name. 0x10 sets a variable.
        ScriptRunner runner = script(op(0x27, (short) 2, "nobody", "either"), op(0x10, "after", 7));
        runner.run();
        assertEquals(7, Game.getVariable("after"));
        assertTrue(runner.isFinished());
    }

    @Test
    public void subScriptHaltedOnItsLastOpHandsBackWhenResumed() throws Exception {
        // 0x1b starts the "mon_die" sub-script, so the first run stops with subScript set.
        ScriptRunner parent = script(op(0x1b, "mon_die", ""), op(0x10, "resumed", 1));
        parent.run();
        ScriptRunner sub = parent.subScript;
        // The sub-script halts on its last op (0x51, a timer), and the timer's callback resumes it.
        sub.pc = sub.opCount;
        sub.opcode = 0x51;
        sub.halted = true;
        sub.onCallback(0, 0, null);
        assertTrue(sub.isFinished());
        // This run only hands back from the finished sub-script; 0x10 runs on the next one.
        parent.run();
        assertNull(parent.subScript);
        parent.run();
        assertEquals(1, Game.getVariable("resumed"));
        assertTrue(parent.isFinished());
    }

    @Test
    public void behaviourStepWaitsForItsLoadedValue() throws Exception {
        // No conditions, one opcode: 27 with high 0, mid 0, low 5.
        byte[] data = { 0, 1, 27, 0, 0, 0, 0, 0, 5 };
        EventScript behaviour = new EventScript();
        behaviour.load(new DataInputStream(new ByteArrayInputStream(data)));
        Unit unit = new Unit();
        behaviour.perform(unit);
        // The buff is set after perform; isStepDone reads its value.
        unit.buff = new TriggerEvent();
        unit.buff.value = 4;
        // 4 is not yet done; the loaded 5 is.
        assertFalse(behaviour.isStepDone(unit));
        unit.buff.value = 5;
        assertTrue(behaviour.isStepDone(unit));
    }
}
