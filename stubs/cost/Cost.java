/*
 * Stand-in for the SMS billing SDK, which no registry serves and which would send paid text
 * messages. It sends nothing and takes no money: every purchase is answered as not paid. Only a
 * test's own call to setPaid may make it answer paid. It has no desktop link.
 */
package cost;

public final class Cost {

    public static final int PAID = 0;
    public static final int SEND_FAILED = 1;
    public static final int GIVEN_UP = 4;

    private static boolean paid;

    private CostListener listener;
    private int pendingSteps;
    private int pendingItem;

    /** For tests only: makes every later purchase answer paid (true) or not paid (false). */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public void init(Object midlet, Object display, CostListener listener, Object canvas, int a, int b,
            int c, int d, Object e, Object f, Object g, Object h) {
        this.listener = listener;
    }

    public boolean isDesktopLink() {
        return false;
    }

    public String desktopLinkName() {
        return null;
    }

    public String desktopLink() {
        return null;
    }

    /** Forgets the offer asked about before. */
    public void initSmsData() {
        pendingSteps = 0;
        pendingItem = -1;
    }

    /** Builds the offer's card text: its description, the price and how much of it is paid. */
    public void flashSmsData(StringBuffer text, int item, int price, int sent, int count) {
        StringBuffer card = new StringBuffer(text.toString());
        card.append('&').append(price).append("\u5143");
        if (sent > 0) {
            card.append(",\u5df2\u4ed8").append(sent).append("\u5143");
        }
        if (listener != null) {
            listener.changeSmsData(0, card.toString(), 0);
        }
    }

    /** Would send steps messages for the item; answers paid only when a test asked for it. */
    public void cost(int unit, int steps, int item, int totalSent, int version, String content, String address) {
        pendingSteps = steps;
        pendingItem = item;
        answer();
    }

    /** After a confirmation: true goes on with the purchase, false gives it up. */
    public void continueCost(boolean goOn) {
        if (goOn) {
            answer();
        } else {
            giveUpCost();
        }
    }

    public void giveUpCost() {
        pendingSteps = 0;
        listener.remindResult(GIVEN_UP, null);
    }

    private void answer() {
        if (!paid) {
            listener.remindResult(SEND_FAILED, null);
            return;
        }
        for (int i = 1; i < pendingSteps; i++) {
            listener.remindProcess(i, pendingSteps - i, pendingItem);
        }
        pendingSteps = 0;
        listener.remindResult(PAID, null);
    }
}
