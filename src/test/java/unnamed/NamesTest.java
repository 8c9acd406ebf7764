/*
 * Checks three parts of shared game state: the order a DrawQueue gives its sprites, a unit leaving
 * its draw layer, and variables saved to a stream and read back. The last two tests use Game's
 * static layers and variable table, so each resets them first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The rules the joined names carry: the draw layers, a unit leaving its layer, the variables. */
public class NamesTest {

    /**
     * Follows the chain from head through next until -1 and collects each item in that order, so
     * an empty queue gives an empty array.
     */
    private static Object[] drawOrder(DrawQueue queue) {
        Vector order = new Vector();
        for (int node = queue.head; node != -1; node = queue.next[node]) {
            order.addElement(queue.items[node]);
        }
        Object[] result = new Object[order.size()];
        order.copyInto(result);
        return result;
    }

    private static AnimatedSprite at(int x, int y) {
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.posX = x;
        sprite.posY = y;
        return sprite;
    }

    @Test
    public void layerDrawsRowByRowThenLeftToRightAfterMoves() {
        DrawQueue queue = new DrawQueue();
        AnimatedSprite a = at(50, 20), b = at(10, 30), c = at(5, 20);
        queue.insert(a);
        queue.insert(b);
        queue.insert(c);
        // The order is by row, then by x: c and a share row 20, with c at x 5 before a at 50, and
        // b on row 30 comes last.
        assertArrayEquals(new Object[] { c, a, b }, drawOrder(queue));
        queue.moveTo(b, 0, 10);
        queue.moveTo(c, 60, 20);
        // After the moves b is on row 10 and goes first, while c, now at x 60, follows a at x 50.
        assertArrayEquals(new Object[] { b, a, c }, drawOrder(queue));
        assertEquals(60, c.posX);
    }

    @Test
    public void unitTakenOutOfItsLayerIsNoLongerDrawn() {
        Game.middleLayer = new DrawQueue();
        Game.bottomLayer = new DrawQueue();
        Game.topLayer = new DrawQueue();
        Unit monster = new Unit();
        // With a melee template, moveTo puts the monster in bottomLayer, as the next assertion
        // checks.
        monster.template = new MapData();
        monster.template.melee = true;
        monster.moveTo(30, 40);
        assertArrayEquals(new Object[] { monster }, drawOrder(Game.bottomLayer));
        monster.removeFromLayer();
        assertEquals(0, drawOrder(Game.bottomLayer).length);
        assertEquals(0, drawOrder(Game.middleLayer).length);
    }

    @Test
    public void variablesComeBackFromTheSaveAndNonPositiveOnesAsZero() throws Exception {
        Game.variables.clear();
        Game.setVariable("answer", 5);
        Game.addVariable("answer", 2);
        Game.setVariable("zero", 0);
        Game.setVariable("debt", -3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Game.saveVariables(new DataOutputStream(bytes));
        Game.setVariable("answer", 99);
        Game.setVariable("other", 4);
        // Loading replaces the whole table. answer returns to the saved 5 + 2 = 7 and other is
        // dropped. zero and debt are not among the entries, so both read as 0, and one entry is
        // left.
        Game.loadVariables(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, Game.getVariable("answer"));
        assertEquals(0, Game.getVariable("zero"));
        assertEquals(0, Game.getVariable("debt"));
        assertEquals(0, Game.getVariable("other"));
        assertEquals(1, Game.variables.size());
    }
}
