package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Unit template (role file) loaded by RoleCache. Actions, bounds, settings, objects and events
 * must be read in file order.
 */
public final class MapData {
	public short sheetId;
	public short roleId;
	public boolean melee;
	public boolean ranged;
	public boolean isPlayer;
	public boolean passive;
	public int moneyReward;
	public int baseHealth;
	public int startIndex;
	public Effect action1;
	public Effect action2;
	public Effect action3;
	public Effect action4;
	public Effect action5;
	public Effect action7;
	public short[] drops;
	public int boundsLeft;
	public int boundsTop;
	public int boundsRight;
	public int boundsBottom;
	public int statLevel;
	public boolean lockScroll;
	public boolean isBoss;
	public boolean enableRespawn;
	public boolean isHostile;
	public boolean freeMove;
	public EventScript[] objects;

	public MapData() {
		super();
		this.enableRespawn = true;
	}

	/**
	 * The action of state 6 is not stored, so it and unknown numbers return null.
	 */
	public final Effect getAction(final int state) {
		switch (state) {
		case 1: {
			return this.action1;
		}
		case 2: {
			return this.action2;
		}
		case 3: {
			return this.action3;
		}
		case 4: {
			return this.action4;
		}
		case 5: {
			return this.action5;
		}
		case 7: {
			return this.action7;
		}
		default: {
			return null;
		}
		}
	}

	/**
	 * A leading short and a UTF string are skipped. Any read error is swallowed, leaving the
	 * fields read so far in place; the stream is closed either way.
	 */
	public final void load(final String fileName) {
		DataInputStream in = null;
		try {
			this.sheetId = (in = RoleCache.getInstance().openStream(fileName)).readShort();
			in.readUTF();
			this.readActions(in);
			this.readBounds(in);
			this.readSettings(in);
			this.readObjects(in);
			this.readEvents(in);
			in.close();
		} catch (Exception ex) {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private void readEvents(final DataInputStream in) throws IOException {
		// Each event is a type short plus one short of data. Only type 0 is kept, as startIndex. A
		// type outside 0–4 has no data read.
		for (int numEvents = in.readShort(), i = 0; i < numEvents; ++i) {
			switch (in.readShort()) {
			case 0: {
				this.startIndex = in.readShort();
				continue;
			}
			case 1: {
				in.readShort();
				continue;
			}
			case 2: {
				in.readShort();
				continue;
			}
			case 3: {
				in.readShort();
				continue;
			}
			case 4: {
				in.readShort();
				continue;
			}
			}
		}
	}

	private void readObjects(final DataInputStream in) throws IOException {
		final int numObjects = (this.objects = new EventScript[in.readShort()]).length;
		for (int i = 0; i < numObjects; ++i) {
			final EventScript object = new EventScript();
			object.load(in);
			this.objects[i] = object;
		}
	}

	/**
	 * The action of state 3 is read later, inside readSettings, after the flags.
	 */
	private void readActions(final DataInputStream in) throws IOException {
		this.action1 = Effect.read(in);
		this.action2 = Effect.read(in);
		this.action4 = Effect.read(in);
		this.action5 = Effect.read(in);
		this.action7 = Effect.read(in);
	}

	private void readBounds(final DataInputStream in) throws IOException {
		this.boundsLeft = in.readShort();
		this.boundsTop = in.readShort();
		this.boundsRight = in.readShort();
		this.boundsBottom = in.readShort();
	}

	private void readSettings(final DataInputStream in) throws IOException {
		this.moneyReward = in.readShort();
		// The layer byte: 1 draws the unit in the bottom layer (melee), 2 in the top layer (ranged).
		final int layer = in.read();
		this.melee = layer == 1;
		this.ranged = layer == 2;
		this.baseHealth = in.readShort();
		this.isPlayer = in.read() == 1;
		in.readShort();
		this.statLevel = in.readByte();
		in.readByte();
		this.passive = in.readBoolean();
		this.lockScroll = in.readBoolean();
		this.isBoss = in.readBoolean();
		this.enableRespawn = in.readBoolean();
		this.isHostile = in.readBoolean();
		this.freeMove = in.readBoolean();
		this.action3 = Effect.read(in);
		// Three shorts per drop entry, so a count of 4 reads 12 shorts.
		final short[] drops = this.drops = new short[in.readShort() * 3];
		for (int i = 0; i < drops.length; ++i) {
			drops[i] = in.readShort();
		}
	}

	// runs the role's behaviour objects (EventScript) for the given unit
	public final void think(final Unit unit) {
		if (this.objects == null) {
			return;
		}
		// A placed unit keeps running its current object. Once its steps pass the opcode count, it
		// is released and a new object is searched for.
		if (unit.placed) {
			if (!this.objects[unit.objectIndex].isStepDone(unit)) {
				this.objects[unit.objectIndex].execute(unit);
				return;
			}
			this.objects[unit.objectIndex].finishStep(unit);
			unit.currentOpcode = -1;
			unit.stepIndex++;
			if (unit.stepIndex >= this.objects[unit.objectIndex].opcodes.length) {
				unit.placed = false;
			} else {
				this.objects[unit.objectIndex].perform(unit);
				return;
			}
		}
		// find the first object whose conditions match
		final int count = this.objects.length;
		for (int i = 0; i < count; i++) {
			if (this.objects[i].checkConditions(unit)) {
				unit.placed = true;
				unit.objectIndex = i;
				unit.stepIndex = 0;
				// Stamps the frame time so the script can time movement from the moment it was
				// picked.
				unit.moveTimer = GameClock.lastFrameTime;
				this.objects[i].perform(unit);
				return;
			}
		}
	}
}
