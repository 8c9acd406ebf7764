/*
 * Builds a binary expression tree from a byte stream and evaluates it to an integer truth value.
 * Each node reads its left operand, an operator code and its right operand in that order; each
 * operand is either another ConditionNode or a Requirement, chosen by a leading type code.
 * Evaluation recurses through both operands and yields 1 for true and 0 for false.
 */
package unnamed;

public final class ConditionNode implements Loadable {

    public Loadable left;
    public int op;
    public Loadable right;

    /**
     * The read order must match the stream layout: left subtree, then operator, then right
     * subtree, each consumed completely before the next.
     */
    public final void load(ByteReader r) {
        left = readNode(r);
        op = r.readShort();
        right = readNode(r);
    }

    /**
     * Operator codes 0 to 5 compare the two operand values and 6 and 7 combine them logically. An
     * unknown code evaluates to 0, so it counts as false.
     */
    public final int evaluate() {
        switch (op) {
            case 0:
                return evalEquals();
            case 1:
                return evalNotEquals();
            case 2:
                return evalLess();
            case 3:
                return evalLessEq();
            case 4:
                return evalGreater();
            case 5:
                return evalGreaterEq();
            case 6:
                return evalAnd();
            case 7:
                return evalOr();
            default:
                return 0;
        }
    }

    // Type 2 is a nested condition, anything else a requirement
    private static Loadable readNode(ByteReader r) {
        short type = r.readShort();
        Loadable loadable;
        if (type == 2) {
            loadable = new ConditionNode();
        } else {
            loadable = new Requirement(type);
        }

        loadable.load(r);
        return loadable;
    }

    private int evalEquals() { // 0
        return left.evaluate() == right.evaluate() ? 1 : 0;
    }

    private int evalNotEquals() { // 1
        return left.evaluate() != right.evaluate() ? 1 : 0;
    }

    private int evalLess() { // 2
        return left.evaluate() < right.evaluate() ? 1 : 0;
    }

    private int evalLessEq() { // 3
        return left.evaluate() <= right.evaluate() ? 1 : 0;
    }

    private int evalGreater() { // 4
        return left.evaluate() > right.evaluate() ? 1 : 0;
    }

    private int evalGreaterEq() { // 5
        return left.evaluate() >= right.evaluate() ? 1 : 0;
    }

    /**
     * Any value above 0 counts as true, so negative results count as false. The right side is
     * skipped when the left is already false.
     */
    private int evalAnd() { // 6
        return left.evaluate() > 0 && right.evaluate() > 0 ? 1 : 0;
    }

    /**
     * The right side is evaluated only when the left is not above 0.
     */
    private int evalOr() { // 7
        return left.evaluate() > 0 || right.evaluate() > 0 ? 1 : 0;
    }
}
