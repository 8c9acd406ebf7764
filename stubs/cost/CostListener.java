/*
 * Stand-in for the SMS billing SDK's listener interface, which no registry serves: the answers
 * the billing side gives the game, and the soft-key labels (UTF-8) the game shows on its send and
 * confirm pages.
 */
package cost;

public interface CostListener {

    /** "发送" */
    byte[] sendLeftSoftKey = { (byte) 0xE5, (byte) 0x8F, (byte) 0x91, (byte) 0xE9, (byte) 0x80, (byte) 0x81 };
    /** "返回" */
    byte[] sendRightSoftKey = { (byte) 0xE8, (byte) 0xBF, (byte) 0x94, (byte) 0xE5, (byte) 0x9B, (byte) 0x9E };
    /** "放弃" */
    byte[] confirmLeftSoftKey = { (byte) 0xE6, (byte) 0x94, (byte) 0xBE, (byte) 0xE5, (byte) 0xBC, (byte) 0x83 };
    /** "继续" */
    byte[] confirmRightSoftKey = { (byte) 0xE7, (byte) 0xBB, (byte) 0xA7, (byte) 0xE7, (byte) 0xBB, (byte) 0xAD };

    /** One message of a purchase was sent. */
    void remindProcess(int sent, int remaining, int item);

    /** 0 paid, 1 send failed, 2 refused, 3 the user must confirm the text given, 4 given up. */
    void remindResult(int result, String text);

    /** The text and price figures for the offer asked about in flashSmsData. */
    void changeSmsData(int extraCost, String cardText, int priceOverride);
}
