/*
 * Runs an in-game shop whose purchases are paid by SMS through Game.costHelper, with this class
 * receiving the helper's CostListener callbacks. initialize loads the SMS catalog from a resource,
 * then the saved purchase flags and per-item sent counts from two record stores. paint and onKey
 * then drive a set of screens, each selected by a boolean field: the menu, a confirm/option
 * screen, a message, a detail screen, a sent-result screen and a sending indicator. A menu row
 * maps to a category and a catalog item; showOption builds the prompt and confirming calls
 * startCost. The helper reports back through changeSmsData, remindProcess and remindResult, and a
 * success result applies the reward and saves state.
 */
package unnamed;

import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The cost helper talks back through the CostListener methods at the end of the class.
 * changeSmsData supplies card text and cost overrides, remindProcess reports each step, and
 * remindResult reports the outcome.
 */
public final class SmsShop implements CostListener {

	public boolean visible;

	public boolean showingConfirm;

	public boolean showingMessage;

	public int fontSize;

	public int barHeight = 82;

	/**
	 * Computed once, at construction, from the line spacing in effect then; for example a spacing
	 * of 16 gives 82 / 16 = 5 lines per page jump in handleOptionKeys.
	 */
	public int scrollStep = this.barHeight / BitmapFont.lineSpacing;

	public int scrollPos;

	/**
	 * Notified with onCallback(0, 0, null) when a message or confirm screen is closed, after which
	 * most paths clear it so it fires once.
	 */
	public ScriptRunner callback;

	public char[][] menuItems;

	public int firstVisible;

	public int selected;

	/**
	 * Maps each menu row to the category passed to onItemChosen: rows 0..7 give 0, 1, 2, 4, 5, 6,
	 * 7, 8, so category 3 is never reached from the menu.
	 */
	public int[] menuIds = {0, 1, 2, 4, 5, 6, 7, 8};

	public int menuCount = 8;

	public int visibleRows = 0;

	public char[] okLabel;

	public char[] backLabel;

	public char[] promptText;

	public char[] messageText;

	public BitmapFont textRenderer;

	/**
	 * Number of catalog records read from /sms.fs; sizes smsTexts, smsFlags and sentCounts.
	 */
	public int recordCount;

	/**
	 * One display text per catalog record, indexed by selectedItem.
	 */
	public char[][] smsTexts;

	// low 16 bits: index of the first channel entry; bit 0x10000: a second entry follows
	public int[] smsFlags;

	public int catalogVersion;

	/**
	 * Address, content, price and count arrays are indexed by channel entry, not by record; map a
	 * record through the low bits of smsFlags.
	 */
	public char[][] smsAddresses;

	public char[][] smsContents;

	public int[] smsPrices;

	public int[] smsCounts;

	/**
	 * Per-record progress in units toward price * unitCount; advanceSent wraps it to 0 once the
	 * full amount is reached.
	 */
	public int[] sentCounts;

	/**
	 * Units sent across all items, passed to every cost call and saved as a short.
	 */
	public int totalSent;

	/**
	 * Catalog record index for the current purchase, distinct from category, which selects the
	 * reward in applyPurchase.
	 */
	public int selectedItem;

	/**
	 * The static purchase flags below, together with purchaseLevel and extraFlag, are the values
	 * written by saveFlags and restored by readFlags.
	 */
	public static boolean boughtFirst;

	public static boolean boughtUnlock;

	public static boolean levelCapRemoved;

	public static boolean fullStoryBought;

	/**
	 * Record id in the "fsg4sms" store; -1 until loadFlags finds a record or saveFlags adds one,
	 * after which saves overwrite it.
	 */
	public int recordId = -1;

	public boolean sending;

	public char[] sendingText;

	/**
	 * Cycles 0, 1, 2 to animate the trailing dots of sendingText.
	 */
	public int dotFrame = 0;

	public boolean resultShowing;

	public char[] sentText;

	public char[] confirmSendText;

	public char[] sendLeftLabel;

	public char[] sendRightLabel;

	public char[] confirmLeftLabel;

	public char[] confirmRightLabel;

	public char[] sendLabel;

	public char[] giveUpLabel;

	public boolean detailShowing;

	public char[] detailText;

	/**
	 * Count of completed level purchases; onItemChosen and applyPurchase both derive the level
	 * tier from it.
	 */
	public static int purchaseLevel;

	public static boolean extraFlag = true;

	public boolean showingOptions;

	public char[][] optionTexts;

	public char[][] optionDescs;

	public int selectedOption;

	/**
	 * Item ids; category 2 rewards pick one of these at random per stone.
	 */
	public final short[] keyCodes = {34, 35, 36, 38};

	public boolean showingHelp;

	public int category;

	public DialogBox frameRenderer;

	/**
	 * extraCost, cardText and priceOverride are set only by changeSmsData and are read by
	 * startCost, advanceSent and the card-text builders.
	 */
	private int extraCost;

	private String cardText;

	private int priceOverride;

	/**
	 * Zeroes the four Skill counters; unlockSkills reads maxA and maxB, so after a reset it queues
	 * three of each item.
	 */
	public static void resetCounters() {
		Skill.maxA = 0;
		Skill.maxB = 0;
		Skill.maxC = 0;
		Skill.maxD = 0;
	}

	/**
	 * Calls initSmsData first, then sets selectedItem to the catalog record for this category and
	 * opens the confirm screen through showOption. Options-based categories (1 and 3) fill
	 * optionTexts and optionDescs before showOption, because showOption takes its option path only
	 * when showingOptions is already true.
	 */
	public final void onItemChosen(int category) {
		this.category = category;
		this.showingOptions = false;
		Game.costHelper.initSmsData();
		String successEvent = "\u77ed\u4ee3\u6210\u529f";
		switch (category) {
			case 0:
				// When the full story is already bought, nothing is charged: the event variable is
				// set and a halted script callback is resumed.
				if (fullStoryBought) {
					Game.setVariable(successEvent, 1);
					if (this.callback != null && this.callback.halted) {
						this.callback.onCallback(0, 0, null);
						return;
					}
					break;
				}
				this.selectedItem = 0;
				this.showOption(this.selectedItem);
				return;
			// Two price options; the prompt comes from record 1 and the descriptions from records
			// 2 and 3, which refreshOption switches between.
			case 1: {
				this.selectedOption = 0;
				this.selectedItem = 1;
				this.optionTexts = new char[2][];
				this.optionTexts[0] = "2\u5143\u83b7\u5f973\u4e07\u91d1\u94b1".toCharArray();
				this.optionTexts[1] = "4\u5143\u83b7\u5f9710\u4e07\u91d1\u94b1".toCharArray();
				this.optionDescs = new char[2][];
				String firstDesc = new String(this.smsTexts[2]);
				this.optionDescs[0] = firstDesc.toCharArray();
				String secondDesc = new String(this.smsTexts[3]);
				this.optionDescs[1] = secondDesc.toCharArray();
				this.showingOptions = true;
				this.showOption(this.selectedItem);
				return;
			}
			case 2: {
				// Levels granted by the next purchase, using the same tiers as applyPurchase
				// before its increment: purchaseLevel 0 gives 2, 1 gives 4, anything else 6.
				int levels = 6;
				if (purchaseLevel == 0) {
					levels = 2;
				} else if (purchaseLevel == 1) {
					levels = 4;
				}

				// Without the cap removed, level + levels must stay at or below 35: level 33 with
				// 2 levels passes (35), level 34 fails (36) and a confirm dialog with extraState
				// 13 is shown instead.
				if (!levelCapRemoved && Game.player.level + levels > 35) {
					Game.gameScene.dialog.extraState = 13;
					Game.gameScene.dialog.showConfirm("\u5f53\u524d\u7b49\u7ea7\u52a0\u4e0a\u8d2d\u4e70\u7684\u7b49\u7ea7\u5c06\u4f1a\u8d85\u8fc7\u7b49\u7ea7\u4e0a\u9650\uff0c\u662f\u5426\u8d2d\u4e70\u63d0\u5347\u7b49\u7ea7\u4e0a\u9650\uff1f".toCharArray());
					return;
				}
				this.selectedItem = 4;
				this.showOption(this.selectedItem);
				return;
			}
			case 3: {
				this.selectedOption = 0;
				this.selectedItem = 5;
				this.optionTexts = new char[2][];
				// The same cap test as applyPurchase's case 3, so the option text matches what the
				// reward will actually do.
				if (!levelCapRemoved && Game.player.level + 3 > 35) {
					this.optionTexts[0] = "\u539f\u5730\u590d\u6d3b,\u5e76\u8d60\u90011\u4e2a\u795e\u6c34".toCharArray();
					this.optionTexts[1] = "\u539f\u5730\u590d\u6d3b,\u5e76\u8d60\u900110000\u91d1\u94b1".toCharArray();
				} else {
					this.optionTexts[0] = "\u8fde\u5347 3\u7ea7,\u5e76\u8d60\u90011\u4e2a\u795e\u6c34".toCharArray();
					this.optionTexts[1] = "\u8fde\u5347 3\u7ea7,\u5e76\u8d60\u900110000\u91d1\u94b1".toCharArray();
				}

				this.showingOptions = true;
				this.optionDescs = new char[2][];
				String desc = new String(this.smsTexts[6]);
				this.optionDescs[0] = desc.toCharArray();
				// Both options share one description until refreshOption rebuilds the selected
				// one.
				this.optionDescs[1] = this.optionDescs[0];
				this.showOption(this.selectedItem);
				return;
			}
			// Categories 4 to 8 map straight to catalog records 7 to 11 with no options.
			case 4:
				this.selectedItem = 7;
				this.showOption(this.selectedItem);
				return;
			case 5:
				this.selectedItem = 8;
				this.showOption(this.selectedItem);
				return;
			case 6:
				this.selectedItem = 9;
				this.showOption(this.selectedItem);
				return;
			case 7:
				this.selectedItem = 10;
				this.showOption(this.selectedItem);
				return;
			case 8:
				this.selectedItem = 11;
				this.showOption(this.selectedItem);
				break;
			default:
				break;
		}
	}

	/**
	 * Grants the reward for this.category once the SMS payment succeeded, and shows what was given
	 * in the scene dialog; only categories 1 and 3 read selectedOption.
	 */
	private void applyPurchase() {
		Hero hero = Game.player;
		GameScene scene = Game.gameScene;
		Object none = null;
		String successEvent = "\u77ed\u4ee3\u6210\u529f";
		switch (this.category) {
			case 0: {
				Game.setVariable(successEvent, 1);
				fullStoryBought = true;
				hero.money += 20000;

				// Applies each of the two items five times, matching the counts in the message
				// below.
				for (int i = 0; i < 5; ++i) {
					(new Skill(Game.getItem((short) 32))).applyPrimary();
					(new Skill(Game.getItem((short) 33))).applyPrimary();
				}

				hero.gainItem((short) 19, 3);
				hero.gainItem((short) 81, 3);
				StringBuffer buffer = new StringBuffer();
				buffer.append("\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u83b7\u5f9720000\u91d1\uff0c5\u4e2a\u529b\u91cf\u7075\u77f3\uff0c5\u4e2a\u5b88\u62a4\u7075\u77f3\uff0c3\u4e2a\u771f\u5143\u4ed9\u4e39\uff0c3\u4e2a\u5f3a\u5316\u795e\u77f3,\u529b\u91cf\u7075\u77f3\u548c\u5b88\u62a4\u7075\u77f3\u5df2\u7ecf\u81ea\u52a8\u4f7f\u7528\u4e86");
				scene.dialog.show(buffer.toString().toCharArray());
				return;
			}
			case 1:
				if (this.selectedOption == 0) {
					hero.money += 30000;
					scene.dialog.show("\u83b7\u5f9730000\u91d1".toCharArray());
				} else {
					hero.money += 100000;
					scene.dialog.show("\u83b7\u5f97100000\u91d1".toCharArray());
				}

				// Informs the running script, if any, with code 200 after gold is added.
				if (Game.gameScene.currentScript != null) {
					Game.gameScene.currentScript.onCallback(200, 0, null);
				}
				return;
			case 2: {
				// Incremented before the tier is chosen, so the first purchase uses tier 1: 2
				// levels, 3 stones, 2000 gold; the second 4, 4, 3000; every later one 6, 5, 5000.
				++purchaseLevel;
				int stones;
				int gold;
				int levels;
				switch (purchaseLevel) {
					case 1:
						stones = 3;
						gold = 2000;
						levels = 2;
						break;
					case 2:
						stones = 4;
						gold = 3000;
						levels = 4;
						break;
					default:
						stones = 5;
						gold = 5000;
						levels = 6;
						break;
				}

				// Stats are recalculated after the level change so they reflect the new level.
				hero.levelUpBy(levels);
				hero.recalcStats();
				hero.money += gold;

				for (int i = 0; i < stones; ++i) {
					// Each stone is an item id drawn from keyCodes by an index between 0 and
					// length - 1.
					int index = Game.randomRange(0, this.keyCodes.length - 1);
					hero.gainItem(this.keyCodes[index], 1);
				}

				StringBuffer buffer;
				(buffer = new StringBuffer()).append("\u8fde\u5347");
				buffer.append(levels);
				buffer.append("\u7ea7,");
				buffer.append("\u83b7\u5f97");
				buffer.append(stones);
				buffer.append("\u4e2a\u5f3a\u5316\u77f3,");
				buffer.append(gold);
				buffer.append("\u91d1");
				scene.dialog.show(buffer.toString().toCharArray());
				return;
			}
			case 3: {
				StringBuffer buffer = new StringBuffer();
				// Levels are granted only when the cap allows them; the chosen bonus below is
				// given either way.
				if (levelCapRemoved || Game.player.level + 3 <= 35) {
					hero.levelUpBy(3);
					hero.recalcStats();
					buffer.append("\u8fde\u53473\u7ea7,");
				}

				if (this.selectedOption == 0) {
					buffer.append("\u83b7\u5f971\u4e2a\u795e\u6c34");
					hero.gainItem((short) 127, 1);
				} else {
					buffer.append("\u83b7\u5f9710000\u91d1");
					hero.money += 10000;
				}

				// Copies pendingCount into speedLevel and grants 80 units of invincibility along
				// with the reward.
				hero.speedLevel = hero.pendingCount;
				Game.player.setInvincible(80);
				scene.dialog.show(buffer.toString().toCharArray());
				return;
			}
			case 4:
				// Sets the flag only; no dialog is shown for this category.
				boughtFirst = true;
				return;
			case 5:
				boughtUnlock = true;
				scene.dialog.show("\u5b66\u4f1a\u4ed9\u9501\u51b3\uff0c\u53ef\u5f00\u542f\u7a00\u4e16\u5b9d\u7bb1".toCharArray());
				Game.setVariable(successEvent, 1);
				return;
			case 6:
				hero.gainItem((short) 127, 10);
				scene.dialog.show("\u83b7\u5f9710\u4e2a\u795e\u6c34".toCharArray());
				return;
			case 7:
				hero.gainItem((short) 81, 5);
				scene.dialog.show("\u83b7\u5f975\u4e2a\u5f3a\u5316\u795e\u77f3".toCharArray());
				return;
			case 8:
				levelCapRemoved = true;
				hero.money += 10000;
				scene.dialog.show("\u73b0\u5728\u5df2\u7ecf\u6ca1\u6709\u7b49\u7ea7\u9650\u5236\u4e86,\u5e76\u83b7\u5f9710000\u91d1\u94b1".toCharArray());
				return;
			default:
				return;
		}
	}

	/**
	 * Reads the first non-null record of "fsg4sms" into the static flags and remembers its id so
	 * saveFlags overwrites it. Any exception is swallowed, leaving the flags at their defaults.
	 */
	private void loadFlags() {
		try {
			RecordStore store = RecordStore.openRecordStore("fsg4sms", true);
			if (store.getNumRecords() == 0) {
				return;
			}

			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				this.recordId = id;
				byte[] record = store.getRecord(id);
				if (record != null) {
					readFlags(record);
					break;
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Keys on the detail screen: -7 continues the cost with true and shows the sending indicator,
	 * and -6 gives the cost up.
	 */
	private void handleCostKey(int key) {
		switch (key) {
			case -7:
				Game.costHelper.continueCost(true);
				this.sending = true;
				return;
			case -6:
				Game.costHelper.giveUpCost();
				return;
			default:
				return;
		}
	}

	/**
	 * Field order must match saveFlags exactly: three booleans, a short, then two booleans, 7
	 * bytes in all.
	 */
	private static void readFlags(byte[] data) throws IOException {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		boughtFirst = input.readBoolean();
		fullStoryBought = input.readBoolean();
		levelCapRemoved = input.readBoolean();
		purchaseLevel = input.readShort();
		extraFlag = input.readBoolean();
		boughtUnlock = input.readBoolean();
		input.close();
		byteStream.close();
	}

	/**
	 * Writes the persisted flags in readFlags order, adding a new record on first save and
	 * overwriting recordId afterwards; failures are ignored.
	 */
	public final void saveFlags() {
		try {
			RecordStore store = RecordStore.openRecordStore("fsg4sms", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			output.writeBoolean(boughtFirst);
			output.writeBoolean(fullStoryBought);
			output.writeBoolean(levelCapRemoved);
			output.writeShort(purchaseLevel);
			output.writeBoolean(extraFlag);
			output.writeBoolean(boughtUnlock);
			byte[] data = byteStream.toByteArray();
			if (this.recordId < 0) {
				this.recordId = store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(this.recordId, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Adds the unit count, or priceOverride when non-zero, to the item's progress. For example,
	 * unit count 2 and price 4 give a full amount of 8: sent 6 + 2 = 8 reaches it and resets to 0.
	 * totalSent still grows by 2.
	 */
	private void advanceSent(int item) {
		this.sentCounts[item] += this.priceOverride == 0 ? this.getUnitCount(item) : this.priceOverride;
		if (this.sentCounts[item] >= this.getPrice(item) * this.getUnitCount(item)) {
			this.sentCounts[item] = 0;
		}

		this.totalSent += this.priceOverride == 0 ? this.getUnitCount(item) : this.priceOverride;
	}

	/**
	 * Keeps everything in record 1 of "smsCount". On first use a placeholder is added so that
	 * record id 1, the first id the record store assigns, exists for setRecord. Layout: a short
	 * array length, one short per item, then a short totalSent, all stored in 16 bits.
	 */
	private void saveSentCounts() {
		try {
			RecordStore store = RecordStore.openRecordStore("smsCount", true);
			if (store.getNumRecords() == 0) {
				byte[] empty = new byte[2];
				store.addRecord(empty, 0, empty.length);
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteStream);
			output.writeShort(this.sentCounts.length);
			int length = this.sentCounts.length;

			for (int i = 0; i < length; ++i) {
				output.writeShort(this.sentCounts[i]);
			}

			output.writeShort(this.totalSent);
			byte[] data = byteStream.toByteArray();
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Replaces the array allocated by loadCatalog with the stored one, sized by the saved length,
	 * so it must run after loadCatalog; on an empty store or error the catalog's zeroed array
	 * stays.
	 */
	private void loadSentCounts() {
		try {
			RecordStore store = RecordStore.openRecordStore("smsCount", true);
			if (store.getNumRecords() == 0) {
				return;
			}

			byte[] record = store.getRecord(1);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
			this.sentCounts = new int[input.readShort()];
			int length = this.sentCounts.length;

			for (int i = 0; i < length; ++i) {
				this.sentCounts[i] = input.readShort();
			}

			this.totalSent = input.readShort();
			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Sets up labels and renderers, then loads the catalog, flags and sent counts in that order,
	 * since loadSentCounts overrides the array loadCatalog creates.
	 */
	public final void initialize() {
		this.frameRenderer = DialogBox.getInstance();
		String[] labels = {"\u968f\u8eab\u5546\u5e97", "\u8d2d\u4e70\u91d1\u5e01", "\u8d2d\u4e70\u5347\u7ea7",
				"\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c", "\u5f00\u542f\u4ed9\u9501\u51b3", "\u8d2d\u4e70\u795e\u6c34",
				"\u8d2d\u4e70\u5f3a\u5316\u795e\u77f3", "\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650"};
		this.okLabel = "\u786e\u5b9a".toCharArray();
		this.backLabel = "\u8fd4\u56de".toCharArray();
		this.textRenderer = BitmapFont.getInstance();
		"\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e86".toCharArray();
		this.sendingText = "\u53d1\u9001\u4e2d...".toCharArray();
		"\u662f".toCharArray();
		"\u5426".toCharArray();
		this.confirmSendText = "\u662f\u5426\u53d1\u9001\u77ed\u4fe1".toCharArray();
		this.sendLabel = "\u53d1\u9001".toCharArray();
		this.giveUpLabel = "\u653e\u5f03".toCharArray();

		try {
			// The soft-key captions come as UTF-8 bytes from CostListener; on a decoding error the
			// labels stay null and paintButton skips them.
			this.sendLeftLabel = (new String(CostListener.sendLeftSoftKey, "UTF-8")).toCharArray();
			this.sendRightLabel = (new String(CostListener.sendRightSoftKey, "UTF-8")).toCharArray();
			this.confirmLeftLabel = (new String(CostListener.confirmLeftSoftKey, "UTF-8")).toCharArray();
			this.confirmRightLabel = (new String(CostListener.confirmRightSoftKey, "UTF-8")).toCharArray();
		} catch (Exception e) {
		}

		this.loadCatalog();
		this.loadFlags();
		this.loadSentCounts();
		// On map 2 the last menu row is dropped and the level cap is treated as removed.
		if (Game.currentMapId == 2) {
			this.menuIds = new int[]{0, 1, 2, 4, 5, 6, 7};
			this.menuCount = 7;
			levelCapRemoved = true;
		}

		// As many rows as fit in 188 pixels, clamped to the menu size so the scroll bar appears
		// only when rows overflow.
		this.visibleRows = 188 / BitmapFont.lineSpacing;
		if (this.visibleRows >= this.menuCount) {
			this.visibleRows = this.menuCount;
		}

		this.menuItems = new char[this.menuCount][];

		for (int i = 0; i < this.menuCount; ++i) {
			this.menuItems[i] = labels[i].toCharArray();
		}

	}

	/**
	 * Parses /sms.fs: a short record count and a short version, then per record a text, an
	 * address, a content, a short price, a short count, a boolean, and a second address, content,
	 * price and count when that boolean is true. Channel entries go into temporary arrays sized
	 * for two per record and are then trimmed to the entries read. Any failure leaves the catalog
	 * fields unset.
	 */
	private final void loadCatalog() {
		try {
			Object none = null;
			byte[] data = GfxUtil.parseEmbeddedData(GfxUtil.loadBytes("/sms.fs"));
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);
			this.recordCount = input.readShort();
			this.catalogVersion = input.readShort();
			int capacity = this.recordCount << 1;
			this.smsTexts = new char[this.recordCount][];
			this.smsFlags = new int[this.recordCount];
			char[][] addresses = new char[capacity][];
			char[][] contents = new char[capacity][];
			int[] prices = new int[capacity];
			int[] counts = new int[capacity];
			int entryCount = 0;

			for (int i = 0; i < this.recordCount; ++i) {
				this.smsTexts[i] = input.readUTF().toCharArray();
				addresses[entryCount] = input.readUTF().toCharArray();
				contents[entryCount] = input.readUTF().toCharArray();
				prices[entryCount] = input.readShort();
				counts[entryCount] = input.readShort();
				// smsFlags holds the index of the record's first entry; a second entry sets bit
				// 0x10000. For example, three records with a second entry only in record 1 give
				// flags 0, 1 | 0x10000 and 3, and 4 entries.
				this.smsFlags[i] = entryCount;
				++entryCount;
				boolean hasSecond;
				if (hasSecond = input.readBoolean()) {
					addresses[entryCount] = input.readUTF().toCharArray();
					contents[entryCount] = input.readUTF().toCharArray();
					prices[entryCount] = input.readShort();
					counts[entryCount] = input.readShort();
					this.smsFlags[i] |= 65536;
					++entryCount;
				}
			}

			this.sentCounts = new int[this.recordCount];
			this.smsAddresses = new char[entryCount][];
			System.arraycopy(addresses, 0, this.smsAddresses, 0, entryCount);
			this.smsContents = new char[entryCount][];
			System.arraycopy(contents, 0, this.smsContents, 0, entryCount);
			this.smsPrices = new int[entryCount];
			System.arraycopy(prices, 0, this.smsPrices, 0, entryCount);
			this.smsCounts = new int[entryCount];
			System.arraycopy(counts, 0, this.smsCounts, 0, entryCount);
		} catch (Exception e) {
		}

	}

	/**
	 * Opens the menu with its first row highlighted.
	 */
	public final void show() {
		this.visible = true;
		this.selected = 0;
	}

	/**
	 * Draws each active layer in a fixed order so later ones overlay earlier ones: menu, detail,
	 * purchase screen, sent result, then the sending indicator.
	 */
	public final void paint(Graphics g) {
		if (this.visible) {
			this.paintFrame(g);
		}

		if (this.detailShowing) {
			this.paintDetail(g);
		}

		if (this.showingConfirm || this.showingMessage) {
			this.paintPurchase(g);
		}

		if (this.resultShowing) {
			this.paintSent(g);
		}

		if (this.sending) {
			this.paintSendingDots(g);
		}

	}

	/**
	 * Draws a 176x208 bordered panel and the visible menu rows starting at firstVisible,
	 * highlighting the selected one.
	 */
	private final void paintFrame(Graphics g) {
		g.setColor(0);
		g.drawRect(0, 0, 176, 208);
		g.drawRect(1, 1, 174, 206);
		g.setColor(16375634);
		g.drawRect(2, 2, 172, 204);
		g.setColor(8394752);
		g.fillRect(3, 3, 171, 203);
		this.frameRenderer.drawHud(g, 0, 1);
		int y = 8;
		int lineHeight = BitmapFont.lineSpacing;
		Font font = BitmapFont.defaultFont;
		g.setFont(font);
		int row = 0;

		for (int item = this.firstVisible; row < this.visibleRows && item < this.menuCount; ++item) {
			if (item == this.selected) {
				g.setColor(3114459);
				g.fillRect(4, y - 1, 169, lineHeight);
				g.setColor(16777215);
			} else {
				g.setColor(16374580);
			}

			int width = font.charsWidth(this.menuItems[item], 0, this.menuItems[item].length);
			// Centered by (176 - width) >> 1, since shifting binds looser than subtraction; a
			// 64-pixel label starts at x 56.
			g.drawChars(this.menuItems[item], 0, this.menuItems[item].length, 176 - width >> 1, y, 0);
			y += lineHeight;
			++row;
		}

		if (this.visibleRows < this.menuCount) {
			BitmapFont.drawScrollBar(g, 162, 8, 176, this.selected, this.menuCount, 16777215, 8394752, 16374580);
		}

	}

	/**
	 * Places two 37-pixel buttons 20 pixels above the bottom edge, one 6 pixels from each side;
	 * for width 176 the right one starts at 133.
	 */
	private final void paintButtons(Graphics g, int x, int y, int width, int height, char[] leftLabel, char[] rightLabel) {
		g.setColor(16777215);
		int buttonY = y + height - 20;
		this.paintButton(g, leftLabel, x + 6, buttonY);
		this.paintButton(g, rightLabel, x + width - 6 - 37, buttonY);
	}

	/**
	 * A null label draws nothing, which paintPurchase uses to show only a right button.
	 */
	private final void paintButton(Graphics g, char[] label, int x, int y) {
		if (label == null) {
			return;
		}
		g.setColor(16641679);
		g.drawRect(x, y, 37, 18);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, 35, 16);
		g.setColor(15113249);
		g.fillRect(x + 2, y + 2, 34, 15);
		int width = this.textRenderer.measureWidth(label);
		this.textRenderer.drawTextShadow(g, label, x + (37 - width >> 1), y + 4, 16379310, 0);
	}

	/**
	 * Draws nested rectangles, each moved in one pixel on every side by incrementing y and
	 * shrinking height by 2, then fills the inside.
	 */
	private static void paintBorder(Graphics g, int y, int height) {
		g.setColor(0);
		g.drawRect(0, y, 176, height);
		g.setColor(16375890);
		g.drawRect(1, ++y, 174, height -= 2);
		g.setColor(8394752);
		g.drawRect(2, ++y, 172, height -= 2);
		g.drawRect(3, ++y, 170, height -= 2);
		g.setColor(0);
		g.drawRect(4, ++y, 168, height -= 2);
		g.setColor(2039322);
		g.fillRect(5, ++y, 167, --height);
	}

	/**
	 * Shows either the message text with one OK button, or the prompt, the option list and the
	 * description bar for the selected option. The help overlay is drawn last.
	 */
	private final void paintPurchase(Graphics g) {
		paintBorder(g, 0, 208);
		if (this.showingMessage) {
			g.setColor(15789528);
			// Text is shifted up by scrollPos lines to page through long content.
			this.textRenderer.drawScrollableText(g, this.messageText, 10, 20, 153, 20 - this.scrollPos * BitmapFont.lineSpacing, 156, 15789528, true);
			this.paintButton(g, this.okLabel, 70, 188);
			return;
		}

		g.setColor(10263179);
		if (this.showingOptions) {
			this.textRenderer.drawScrollableText(g, this.promptText, 10, 20, 153, 20, 172, 16050905, true);
		} else {
			this.textRenderer.drawScrollableText(g, this.promptText, 10, 20, 153, 20 - this.scrollPos * BitmapFont.lineSpacing, 156, 13613888, true);
		}

		if (this.showingOptions) {
			int y = 70;
			int length = this.optionTexts.length;

			for (int i = 0; i < length; ++i) {
				if (i == this.selectedOption) {
					g.setColor(7294096);
					g.fillRect(6, y - 1, 164, 14);
				}

				g.setColor(16050905);
				this.textRenderer.drawTextLeft(g, this.optionTexts[i], 10, y);
				y += 16;
			}

			g.setColor(5393219);
			g.fillRect(2, 104, 172, this.barHeight);
			this.textRenderer.drawScrollableText(g, this.optionDescs[this.selectedOption], 10, 107, this.barHeight, 107 - this.scrollPos * BitmapFont.lineSpacing, 156, 13613888, false);
		}

		// On map 2, while more pages follow, only the back button is drawn, so the send button
		// appears once the last page is reached.
		if (Game.currentMapId == 2 && this.textRenderer.pageCount != 0 && (this.textRenderer.pageCount == 0 || this.scrollPos < this.textRenderer.pageCount - 1)) {
			this.paintButtons(g, 0, 0, 176, 208, (char[]) null, this.backLabel);
		} else {
			this.paintButtons(g, 0, 0, 176, 208, this.sendLeftLabel, this.sendRightLabel);
		}

		if (this.showingHelp) {
			this.paintConfirm(g);
		}
	}

	/**
	 * Draws the detail text given by remindResult with the confirm soft-key captions.
	 */
	private final void paintDetail(Graphics g) {
		g.setColor(0);
		g.drawRect(0, 0, 176, 208);
		g.setColor(4100866);
		g.drawRect(1, 1, 174, 206);
		g.drawRect(2, 2, 172, 204);
		g.setColor(2370090);
		g.fillRect(3, 3, 170, 202);
		g.setColor(9554832);
		BitmapFont.wrapText(g, this.detailText, 5, 10, 166);
		this.paintButtons(g, 0, 0, 176, 208, this.confirmLeftLabel, this.confirmRightLabel);
	}

	/**
	 * Shows the progress text built in remindProcess with the send soft-key captions.
	 */
	private final void paintSent(Graphics g) {
		paintBorder(g, 0, 208);
		this.textRenderer.drawScrollableText(g, this.sentText, 10, 20, 153, 20 - this.scrollPos * BitmapFont.lineSpacing, 156, 13613888, true);
		this.paintButtons(g, 0, 0, 176, 208, this.sendLeftLabel, this.sendRightLabel);
	}

	private final void paintSendingDots(Graphics g) {
		if (!this.sending) {
			return;
		}

		g.setColor(16777215);
		g.fillRect(36, 102, 104, 15);
		g.setColor(3943975);
		g.fillRect(38, 104, 100, 11);
		g.setColor(16777215);
		// Draws the text minus its last three characters plus dotFrame of them, so frames 0, 1 and
		// 2 show zero, one and two trailing dots.
		this.textRenderer.drawTextCentered(g, this.sendingText, 0, this.sendingText.length - 3 + this.dotFrame, 88, 104);
		++this.dotFrame;
		if (this.dotFrame >= 3) {
			this.dotFrame = 0;
		}

	}

	/**
	 * Routes a key to the topmost active screen. Nothing is handled while sending, then in
	 * priority order: sent result, message, confirm, detail, menu.
	 */
	public final void onKey(int key) {
		if (this.sending) {
			return;
		}
		if (this.resultShowing) {
			this.handleDetailKey(key);
			return;
		}
		if (this.showingMessage) {
			this.handleConfirmKey(key);
			return;
		}
		if (this.showingConfirm) {
			this.handleOptionKey(key);
			return;
		}
		if (this.detailShowing) {
			this.handleCostKey(key);
			return;
		}
		if (this.visible) {
			this.handleMenuKey(key);
		}

	}

	/**
	 * Keys on the sent-result screen: -7 continues the cost with false, -6 continues with true and
	 * shows the sending indicator, and up/down page through the text within pageCount.
	 */
	private final void handleDetailKey(int key) {
		switch (key) {
			case -7:
				Game.costHelper.continueCost(false);
				return;
			case -6:
				Game.costHelper.continueCost(true);
				this.sending = true;
				return;
			case -2:
			case 56:
				if (this.textRenderer.pageCount != 0 && this.scrollPos < this.textRenderer.pageCount - 1) {
					++this.scrollPos;
				}
				return;
			case -1:
			case 50:
				if (this.textRenderer.pageCount != 0 && this.scrollPos > 0) {
					--this.scrollPos;
				}
				return;
			default:
				return;
		}

	}

	/**
	 * An active scene dialog, such as the level-cap confirm, takes keys first.
	 */
	private final void handleMenuKey(int key) {
		if (Game.gameScene.dialog.isActive()) {
			Game.gameScene.dialog.onKey(key);
			return;
		}
		switch (key) {
			case -7:
				this.visible = false;
				return;
			case -6:
			case -5:
			case 53:
				this.activateItem();
				return;
			case -2:
			case 56:
				// Moving down scrolls the window once the selection passes the last visible row;
				// from the bottom row it wraps to the top.
				if (this.selected < this.menuCount - 1) {
					++this.selected;
					if (this.selected - this.firstVisible >= this.visibleRows) {
						++this.firstVisible;
					}

					return;
				}

				this.selected = 0;
				this.firstVisible = 0;
				return;
			case -1:
			case 50:
				if (this.selected > 0) {
					--this.selected;
					if (this.firstVisible > this.selected) {
						this.firstVisible = this.selected;
					}

					return;
				}

				// Wrapping up shows the last page: with 8 items and 6 visible rows, firstVisible
				// becomes 2.
				this.selected = this.menuCount - 1;
				this.firstVisible = this.menuCount - this.visibleRows;
				return;
			default:
				return;
		}
	}

	/**
	 * Row 0 unlocks skills and closes the menu without any SMS. Rows 3, 4 and 7 refuse when
	 * already bought, and row 6 refuses until enhancement is enabled. Other rows go through
	 * menuIds to onItemChosen.
	 */
	private final void activateItem() {
		switch (this.selected) {
			case 0:
				unlockSkills();
				this.visible = false;
				return;
			case 3:
				if (boughtFirst) {
					Game.gameScene.dialog.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
					return;
				}
				break;
			case 4:
				if (boughtUnlock) {
					Game.gameScene.dialog.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
					return;
				}
				break;
			case 6:
				if (!GameScene.enhanceEnabled) {
					Game.gameScene.dialog.showText("\u5f3a\u5316\u529f\u80fd\u672a\u5f00\u542f");
					return;
				}
				break;
			case 7:
				if (levelCapRemoved) {
					Game.gameScene.dialog.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
					return;
				}
				break;
			default:
				break;
		}

		this.onItemChosen(this.menuIds[this.selected]);
	}

	/**
	 * Marks the story unlocked and passes the scene a list of item ids. It holds 3 - maxA copies
	 * of 21, 3 - maxB copies of 30 and ten fixed ids; for example, maxA 1 and maxB 3 give 2 + 0 +
	 * 10 = 12 entries. With both counters at 0 there are at most 16, within the 20-slot buffer.
	 */
	public static void unlockSkills() {
		GameScene scene;
		(scene = Game.gameScene).storyUnlocked = true;
		short[] items = new short[20];
		int count = 0;

		for (int i = Skill.maxA; i < 3; ++i) {
			items[count] = 21;
			++count;
		}

		for (int i = Skill.maxB; i < 3; ++i) {
			items[count] = 30;
			++count;
		}

		items[count] = 17;
		++count;
		items[count] = 19;
		++count;
		items[count] = 160;
		++count;
		items[count] = 161;
		++count;
		items[count] = 32;
		++count;
		items[count] = 33;
		++count;
		items[count] = 34;
		++count;
		items[count] = 35;
		++count;
		items[count] = 36;
		++count;
		items[count] = 38;
		++count;
		short[] result = new short[count];
		System.arraycopy(items, 0, result, 0, count);
		scene.unlockItems(result);
	}

	/**
	 * Keys on the message screen: confirm closes it and fires the callback once, and up/down page
	 * the text.
	 */
	private final void handleConfirmKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case 53:
				this.showingMessage = false;
				if (this.callback != null) {
					this.callback.onCallback(0, 0, null);
					this.callback = null;
				}
				return;
			case -2:
			case 56:
				if (this.textRenderer.pageCount != 0 && this.scrollPos < this.textRenderer.pageCount - 1) {
					++this.scrollPos;
				}
				return;
			case -1:
			case 50:
				if (this.textRenderer.pageCount != 0 && this.scrollPos > 0) {
					--this.scrollPos;
				}
				return;
			default:
				return;
		}

	}

	/**
	 * Resets paging so the new text starts at its first page.
	 */
	private final void showMessage(char[] text) {
		this.messageText = text;
		this.showingMessage = true;
		this.textRenderer.pageCount = 0;
		this.scrollPos = 0;
	}

	/**
	 * Keys on the confirm screen. The help overlay handles -7 (dismiss) and -6 (start the cost);
	 * otherwise option keys go first, then -7 backs out and -6 opens the overlay.
	 */
	private final void handleOptionKey(int key) {
		if (this.sending) {
			return;
		}
		if (this.showingHelp) {
			switch (key) {
				case -7:
					this.showingHelp = false;
					return;
				case -6:
					this.confirmOption();
					this.showingHelp = false;
					return;
				default:
					return;
			}
		}

		if (this.showingOptions && this.handleOptionKeys(key)) {
			return;
		}

		switch (key) {
			case -7:
				// Backing out clears the option state and notifies the callback. For category 3 it
				// also shows the story text.
				this.showingConfirm = false;
				this.showingOptions = false;
				this.optionTexts = (char[][]) null;
				this.selectedOption = 0;
				if (this.callback != null) {
					this.callback.onCallback(0, 0, null);
					this.callback = null;
				}

				if (this.category == 3) {
					Game.gameScene.showStory("\u4e00\u4ee3\u82f1\u6770|\u9b42\u98de\u4e5d\u5929|\u82f1\u5bb9\u72b9\u5728|\u97ec\u97ec\u4e0d\u5f52\uff01|\u6768\u5c0f\u98ce\u6218\u6b7b\u4e8e\u4fee\u4ed9\u754c\u7684\u8fd9\u573a\u5f02\u53d8\u4e4b\u4e2d\uff01|\u6b63\u53ef\u8c13\uff1a\u5929\u5730\u82f1\u96c4\uff01|\u751f\u4e8e\u5927\u5730\uff0c\u6b7b\u540e\u878d\u4e8e\u65e0\u57a0\u82cd\u7a79\uff01");
				}
				return;
			case -6:
				// On map 2 confirming is ignored until the last page of text is shown.
				if (Game.currentMapId == 2 && this.textRenderer.pageCount != 0 && this.scrollPos < this.textRenderer.pageCount - 1) {
					return;
				}

				this.showingHelp = true;
				this.textRenderer.pageCount = 0;
				this.scrollPos = 0;
				return;
			case -2:
			case 56:
				if (this.textRenderer.pageCount != 0 && this.scrollPos < this.textRenderer.pageCount - 1) {
					++this.scrollPos;
				}
				return;
			case -1:
			case 50:
				if (this.textRenderer.pageCount != 0 && this.scrollPos > 0) {
					--this.scrollPos;
				}
				return;
			default:
				return;
		}
	}

	private final void paintConfirm(Graphics g) {
		int width = this.textRenderer.measureWidth(this.confirmSendText);
		paintBorder(g, 79, 50);
		g.setColor(13613888);
		this.textRenderer.drawTextLeft(g, this.confirmSendText, 176 - width >> 1, 92);
		this.textRenderer.drawTextLeft(g, this.sendLabel, 6, 112);
		this.textRenderer.drawTextLeft(g, this.giveUpLabel, 146, 112);
	}

	/**
	 * Every category from 0 to 8 starts the SMS cost; other values do nothing.
	 */
	private final void confirmOption() {
		switch (this.category) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				this.startCost();
				break;
			default:
				break;
		}

	}

	/**
	 * Returns true when the key was consumed, so handleOptionKey skips its own handling.
	 * Left/right page by scrollStep, clamping at 0 going back, and up/down change the option and
	 * rebuild its description.
	 */
	private final boolean handleOptionKeys(int key) {
		switch (key) {
			case -4:
			case 54:
				if (this.textRenderer.pageCount != 0 && this.scrollPos < this.textRenderer.pageCount - 1) {
					this.scrollPos += this.scrollStep;
				}
				return true;
			case -3:
			case 52:
				if (this.textRenderer.pageCount != 0 && this.scrollPos - this.scrollStep >= 0) {
					this.scrollPos -= this.scrollStep;
				} else if (this.textRenderer.pageCount != 0) {
					this.scrollPos = 0;
				}
				return true;
			case -2:
			case 56:
				if (this.selectedOption < this.optionTexts.length - 1) {
					++this.selectedOption;
					this.textRenderer.pageCount = 0;
					this.scrollPos = 0;
					this.refreshOption();
				}

				return true;
			case -1:
			case 50:
				if (this.selectedOption > 0) {
					--this.selectedOption;
					this.textRenderer.pageCount = 0;
					this.scrollPos = 0;
					this.refreshOption();
				}

				return true;
			default:
				return false;
		}
	}

	/**
	 * Points selectedItem at the record for the current option: category 1 uses records 2 and 3,
	 * and category 3 uses record 6. Other categories return unchanged. The description is then
	 * rebuilt as card text.
	 */
	private final void refreshOption() {
		if (this.category == 1 && this.selectedOption == 0) {
			Game.costHelper.initSmsData();
			this.selectedItem = 2;
		} else if (this.category == 1 && this.selectedOption == 1) {
			Game.costHelper.initSmsData();
			this.selectedItem = 3;
		} else {
			if (this.category != 3) {
				return;
			}

			Game.costHelper.initSmsData();
			this.selectedItem = 6;
		}

		this.optionDescs[this.selectedOption] = (new String(this.smsTexts[this.selectedItem])).toCharArray();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(this.optionDescs[this.selectedOption]);
		Game.costHelper.flashSmsData(buffer, this.selectedItem, this.getUnitCount(this.selectedItem) * this.getPrice(this.selectedItem), this.sentCounts[this.selectedItem], this.smsCounts[this.selectedItem]);
		// Relies on cardText having been set through changeSmsData, its only setter in this class,
		// during the flashSmsData call.
		this.optionDescs[this.selectedOption] = this.cardText.toCharArray();
	}

	/**
	 * Works out how many more messages are needed and passes them to the cost helper. For example,
	 * unit count 2 and price 4 give a total of 8; with 2 already sent, (8 - 2) / 2 = 3, plus
	 * extraCost. A non-zero priceOverride replaces the divisor.
	 */
	private final void startCost() {
		this.sending = true;
		this.dotFrame = 0;
		int unit = this.getUnitCount(this.selectedItem);
		if (this.priceOverride != 0) {
			unit = this.priceOverride;
		}

		int total = this.getUnitCount(this.selectedItem) * this.getPrice(this.selectedItem);
		int remaining = total - this.sentCounts[this.selectedItem];
		remaining = remaining / unit + this.extraCost;
		Game.costHelper.cost(unit, remaining, this.selectedItem, this.totalSent, this.catalogVersion, this.getContent(this.selectedItem), new String(this.getAddress(this.selectedItem)));
	}

	private final void finishPurchase() {
		this.applyPurchase();
	}

	/**
	 * Without options, the prompt is the card text built for this item. With options, the raw
	 * record text becomes the prompt and refreshOption builds the option description. Paging is
	 * reset either way.
	 */
	private void showOption(int item) {
		this.selectedItem = item;
		if (!this.showingOptions) {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(this.smsTexts[item]);
			Game.costHelper.flashSmsData(buffer, item, this.getUnitCount(item) * this.getPrice(item), this.sentCounts[item], this.smsCounts[item]);
			this.promptText = this.cardText.toCharArray();
		} else {
			this.promptText = this.smsTexts[item];
			this.refreshOption();
		}

		this.showingConfirm = true;
		this.textRenderer.pageCount = 0;
		this.scrollPos = 0;
	}

	/**
	 * These four getters resolve a record to its first channel entry through the low 16 bits of
	 * smsFlags; the 0x10000 bit is masked off.
	 */
	private int getUnitCount(int item) {
		int index = this.smsFlags[item] & '\uffff';
		return this.smsCounts[index];
	}

	private int getPrice(int item) {
		int index = this.smsFlags[item] & '\uffff';
		return this.smsPrices[index];
	}

	private String getAddress(int item) {
		int index = this.smsFlags[item] & '\uffff';
		return (new StringBuffer("sms://")).append(this.smsAddresses[index]).toString();
	}

	private String getContent(int item) {
		int index = this.smsFlags[item] & '\uffff';
		return new String(this.smsContents[index]);
	}

	private void showSendFailed() {
		this.sending = false;
		this.showingConfirm = false;
		this.showMessage("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u624b\u673a\u662f\u5426\u7981\u6b62\u4e86Java\u7a0b\u5e8f\u53d1\u9001\u77ed\u4fe1\u529f\u80fd\uff1b\u60a8\u7684\u624b\u673a\u5361\u662f\u5426\u6709\u8db3\u591f\u7684\u4f59\u989d\u3002".toCharArray());
	}

	/**
	 * True while any shop screen is shown; the sending flag alone does not count.
	 */
	public final boolean isBusy() {
		return this.visible || this.showingConfirm || this.showingMessage || this.resultShowing || this.detailShowing;
	}

	/**
	 * Called after a message step: records the units sent, saves the counts, rebuilds the progress
	 * text and switches from the confirm or detail screen to the sent-result screen.
	 */
	public final void remindProcess(int arg0, int arg1, int arg2) {
		this.advanceSent(this.selectedItem);
		this.saveSentCounts();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(this.smsTexts[this.selectedItem]);
		Game.costHelper.flashSmsData(buffer, this.selectedItem, this.getUnitCount(this.selectedItem) * this.getPrice(this.selectedItem), this.sentCounts[this.selectedItem], this.smsCounts[this.selectedItem]);
		this.sentText = this.cardText.toCharArray();
		this.sending = false;
		this.showingConfirm = false;
		this.detailShowing = false;
		this.resultShowing = true;
		this.textRenderer.pageCount = 0;
		this.scrollPos = 0;
	}

	/**
	 * Result 0 applies the reward and saves both stores before showing the success message.
	 * Results 1, 2 and 4 are failures: category 3 shows the story text, category 0 only closes
	 * screens and notifies the callback, and the rest show the failure message. Result 3 opens the
	 * detail screen with the given text.
	 */
	public final void remindResult(int result, String text) {
		switch (result) {
			case 0:
				this.sending = false;
				this.resultShowing = false;
				this.showingConfirm = false;
				this.detailShowing = false;
				this.finishPurchase();
				this.saveFlags();
				this.saveSentCounts();
				this.showMessage("\u53d1\u9001\u6210\u529f\uff01\u8bf7\u5373\u65f6\u5b58\u6863,\u4ee5\u514d\u6570\u636e\u4e22\u5931".toCharArray());
				return;
			case 1:
			case 2:
			case 4:
				if (this.category == 3) {
					Game.gameScene.showStory("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u624b\u673a\u662f\u5426\u7981\u6b62\u4e86Java\u7a0b\u5e8f\u53d1\u9001\u77ed\u4fe1\u529f\u80fd\uff1b\u60a8\u7684\u624b\u673a\u5361\u662f\u5426\u6709\u8db3\u591f\u7684\u4f59\u989d\u3002||\u4e00\u4ee3\u82f1\u6770|\u9b42\u98de\u4e5d\u5929|\u82f1\u5bb9\u72b9\u5728|\u97ec\u97ec\u4e0d\u5f52\uff01|\u6768\u5c0f\u98ce\u6218\u6b7b\u4e8e\u4fee\u4ed9\u754c\u7684\u8fd9\u573a\u5f02\u53d8\u4e4b\u4e2d\uff01|\u6b63\u53ef\u8c13\uff1a\u5929\u5730\u82f1\u96c4\uff01|\u751f\u4e8e\u5927\u5730\uff0c\u6b7b\u540e\u878d\u4e8e\u65e0\u57a0\u82cd\u7a79\uff01");
					return;
				}

				if (this.category == 0) {
					this.sending = false;
					this.resultShowing = false;
					this.showingConfirm = false;
					this.detailShowing = false;
					if (this.callback != null) {
						this.callback.onCallback(0, 0, null);
					}

					return;
				}

				this.sending = false;
				this.resultShowing = false;
				this.showingConfirm = false;
				this.detailShowing = false;
				this.showSendFailed();
				return;
			case 3:
				this.sending = false;
				this.resultShowing = false;
				this.showingConfirm = false;
				this.detailShowing = true;
				this.detailText = text.toCharArray();
				this.textRenderer.pageCount = 0;
				this.scrollPos = 0;
				return;
			default:
				return;
		}

	}

	/**
	 * Called by the cost helper with values that later card text, cost and progress calculations
	 * read; a zero priceOverride means the item's own unit count is used.
	 */
	public final void changeSmsData(int extraCost, String cardText, int priceOverride) {
		this.extraCost = extraCost;
		this.cardText = cardText;
		this.priceOverride = priceOverride;
	}

}
