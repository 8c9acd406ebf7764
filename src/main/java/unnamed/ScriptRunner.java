/*
 * Interprets a compiled event script. The data starts with a short op count, and each op is a
 * short length, a one-byte opcode and its operands. run executes ops in order until one halts the
 * runner; that op hands this runner to the scene, a dialog or actors, and onCallback later
 * finishes the wait by dispatching on the opcode of the halting op, usually resuming. Conditional
 * ops and jumps only move forward, skipping whole ops by their stored length. While a sub-script
 * is set, it runs in place of the halted parent until it ends. The ops read and change shared game
 * state in Game, the scene, the role cache and the hero.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptRunner
{

	/**
	 * Raw bytes of the script as read from the archive; the reader walks over this same array.
	 */
	public byte[] scriptData;
	/**
	 * Cursor over scriptData; run saves and restores its pos when an op throws.
	 */
	public ByteReader reader;
	/**
	 * Number of ops, read from the first short of the data; pc reaching it means the script has
	 * ended.
	 */
	public int opCount;
	/**
	 * Index of the current op, not a byte offset; it is compared with opCount, which counts
	 * ops.
	 */
	public int pc;
	/**
	 * Opcode of the op last executed. It stays unchanged while the runner is halted, so onCallback
	 * can tell which op is waiting; the next op overwrites it.
	 */
	public int opcode = 0;
	/**
	 * Set by ops that wait for the scene or actors; run stops after the current op when it is set,
	 * and resume clears it.
	 */
	public boolean halted;
	public String scriptName;
	/**
	 * Runner started by 0x1b; while it is set, canRun, run and resume act on it instead of on this
	 * runner.
	 */
	public ScriptRunner subScript;
	/**
	 * Archive opened by loadScript and dropped again after reading, so every load opens a new one.
	 */
	public ResourceArchive loader;
	/**
	 * Shared scratch field whose meaning depends on the pending op: the number of path walkers
	 * (0x07), the actors finished (0x14), the packed item and count (0x1e) or the stat id (0x2b).
	 */
	public int targetCount;
	/**
	 * Another scratch field shared by ops: the walkers done for 0x07, the actors to wait for in
	 * 0x14, and the item level in 0x1e.
	 */
	public int counter;
	/**
	 * Prompt state of handleEquip and handleEquipAlt: 0 before the prompt, 2 while waiting for the
	 * answer, 3 after the level message, 1 after a direct equip.
	 */
	public int equipStep;
	/**
	 * For 0x33, set when the sequence holds the script until its callback. For 0x1e, set when the
	 * item is gained, so that the callback gives it.
	 */
	public boolean blocked;
	/**
	 * Name of the variable that showDialog clears and onSelect fills with the chosen row.
	 */
	public String choiceVariable;
	/**
	 * Whether the last 0x14 op waits for its actors; onActorDone resumes only when it is set.
	 */
	private boolean waitForActors;

	public ScriptRunner()
	{
	}

	public ScriptRunner(String name)
	{
		this.loadScript(name);
		this.reader = new ByteReader();
		this.reader.setBuffer(this.scriptData);
		// The op count is read last, so the reader is left on the first op.
		this.opCount = this.reader.readShort();
	}

	/**
	 * A runner with a sub-script reports the sub-script's state, because the parent stays halted
	 * until the child ends; a finished sub-script lets the parent run, which clears it.
	 */
	public final boolean canRun()
	{
		if (this.subScript != null)
		{
			return this.subScript.canRun() || this.subScript.isFinished();
		}
		return !this.isFinished() && !this.halted;
	}

	public final void restart()
	{
		// After the reset, skip(2) moves past the op count, so the reader sits on op 0 again,
		// matching pc = 0.
		this.reader.reset();
		this.halted = false;
		this.pc = 0;
		this.reader.skip(2);
	}

	private void loadScript(String name)
	{
		this.scriptName = name;
		try
		{
			if (this.loader == null)
			{
				this.loader = new ResourceArchive("/out.idx", "/out.pkg");
			}
			this.scriptData = this.loader.readEntry(this.scriptName);
			// The loader is dropped after each read, so the null check above finds it null on
			// every call.
			this.loader = null;
		}
		catch (Exception e)
		{
		}
	}

	private void halt()
	{
		this.halted = true;
	}

	private void resume()
	{
		// While a sub-script can run, the resume goes to it, since it is the one halted; only
		// otherwise is this runner's own flag cleared.
		if (this.subScript != null && this.subScript.canRun())
		{
			this.subScript.resume();
			return;
		}
		this.halted = false;
	}

	public final void run()
	{
		if (!this.canRun())
		{
			return;
		}
		if (this.subScript != null)
		{
			this.subScript.run();
			// The parent's opcode is still 0x1b, the op that started the child, so this callback
			// reaches endSubScript, which clears the child and resumes the parent.
			if (this.subScript.isFinished())
			{
				this.onCallback(0, 0, null);
			}
			return;
		}
		// pc advances even when an op throws, so a failing op is skipped rather than retried, and
		// the reader moves past it by its length. An op that halts leaves pc pointing past itself,
		// and resume continues with the next op.
		while (this.pc < this.opCount)
		{
			int start = this.reader.pos;
			try
			{
				this.executeOp();
			}
			catch (Exception e)
			{
				// Rewinding and re-reading the length puts the reader on the next op, however many
				// operands the failing op had consumed. Example: an op at pos 40 with length 12
				// leaves the reader at 42 + 12 = 54.
				this.reader.pos = start;
				this.reader.skip(this.reader.readShort());
			}
			this.pc++;
			if (this.halted)
			{
				return;
			}
		}
	}

	public final boolean isFinished()
	{
		// A halted runner is not finished even past its last op, so a halting last op still waits
		// for its callback.
		return this.pc >= this.opCount && !this.halted;
	}

	private void executeOp()
	{
		// The length is needed only for skipping, so here it is read and dropped.
		this.reader.readShort();
		this.opcode = this.reader.readByte();
		switch (this.opcode)
		{
			case 0x02:
			{
				this.initRole();
				break;
			}
			case 0x03:
			{
				this.spawnNpc();
				break;
			}
			case 0x04:
			{
				this.setNpcDirection();
				break;
			}
			case 0x05:
			{
				this.setNpcMove();
				break;
			}
			case 0x06:
			{
				this.setNpcInPlay();
				break;
			}
			case 0x07:
			{
				this.setActorPaths();
				break;
			}
			case 0x08:
			{
				this.startDialogue();
				break;
			}
			case 0x09:
			{
				this.setMenuEnabled();
				break;
			}
			case 0x0a:
			{
				this.setAutoMode();
				break;
			}
			case 0x0b:
			{
				this.loadMap();
				break;
			}
			case 0x0c:
			{
				this.checkCondition();
				break;
			}
			case 0x0d:
			{
				this.retryCheck();
				break;
			}
			case 0x10:
			{
				this.setVariable();
				break;
			}
			case 0x11:
			{
				this.addVariable();
				break;
			}
			case 0x12:
			{
				this.moveCameraToPoint();
				break;
			}
			case 0x13:
			{
				this.setNpcPersistent();
				break;
			}
			case 0x14:
			{
				this.playActorAnimations();
				break;
			}
			case 0x15:
			{
				this.setTileScripts();
				break;
			}
			case 0x16:
			{
				this.runNpcScript();
				break;
			}
			case 0x1b:
			{
				this.startSubScript();
				break;
			}
			case 0x1c:
			{
				this.showDialog();
				break;
			}
			case 0x1d:
			{
				// Ends the script: setting pc to opCount makes both the run loop and isFinished
				// stop.
				this.pc = this.opCount;
				break;
			}
			case 0x1e:
			{
				this.showItem();
				break;
			}
			case 0x21:
			{
				this.toggleLoading();
				break;
			}
			case 0x24:
			{
				this.setHudVisible();
				break;
			}
			case 0x25:
			{
				this.loadMusic();
				break;
			}
			case 0x26:
			{
				this.setFade();
				break;
			}
			case 0x27:
			{
				this.restoreActorAnimations();
				break;
			}
			case 0x2a:
			{
				this.waitForEvent();
				break;
			}
			case 0x2b:
			{
				this.changeStat();
				break;
			}
			case 0x2d:
			{
				this.showSpeech();
				break;
			}
			case 0x2e:
			{
				this.refreshUi();
				break;
			}
			case 0x30:
			{
				this.moveCameraToHero();
				break;
			}
			case 0x31:
			{
				this.setNpcPaused();
				break;
			}
			case 0x32:
			{
				this.preloadImages();
				break;
			}
			case 0x33:
			{
				this.playSequence();
				break;
			}
			case 0x34:
			{
				this.stopSequence();
				break;
			}
			case 0x35:
			{
				this.showActorMarkers();
				break;
			}
			case 0x39:
			{
				this.toggleSwitch();
				break;
			}
			case 0x3d:
			{
				this.buyPlot();
				break;
			}
			case 0x4b:
			{
				this.jump();
				break;
			}
			case 0x4c:
			{
				this.placeMapObject();
				break;
			}
			case 0x4e:
			{
				this.setInDialogue();
				break;
			}
			case 0x4f:
			{
				this.drawText();
				break;
			}
			case 0x50:
			{
				this.removeNpc();
				break;
			}
			case 0x51:
			{
				this.setTimer();
				break;
			}
			case 0x53:
			{
				this.setHudHidden();
				break;
			}
			case 0x55:
			{
				this.setMapId();
				break;
			}
			case 0x59:
			{
				this.setNpcFrames();
				break;
			}
			case 0x5b:
			{
				this.startWaiting();
				break;
			}
			case 0x5c:
			{
				this.showText();
				break;
			}
			case 0x63:
			{
				this.triggerEvent();
				break;
			}
		}
	}

	private void triggerEvent()
	{
		// Only sub-code 0 does anything: it halts with the dialogue cleared, and the 0x63 callback
		// resumes.
		switch (this.reader.readByte())
		{
			case 0x00:
			{
				Game.gameScene.currentScript = this;
				Game.gameScene.clearDialogue();
				this.halt();
				break;
			}
		}
	}

	private void startWaiting()
	{
		// The 0x5b callback resumes through stopWaiting, which also turns waiting off in the
		// scene.
		this.halt();
		Game.gameScene.currentScript = this;
		Game.gameScene.setWaiting(true);
	}

	private void stopWaiting()
	{
		Game.gameScene.setWaiting(false);
		this.resume();
	}

	private void setMapId()
	{
		short value = this.reader.readShort();
		Game.sceneMap.mapId = value;
		Game.gameScene.refreshHud();
	}

	private void setHudHidden()
	{
		boolean hidden = this.reader.readBoolean();
		Game.gameScene.hideHud = hidden;
	}

	private void placeMapObject()
	{
		Audio audio = Audio.getInstance();
		short x = this.reader.readShort();
		short y = this.reader.readShort();
		byte group = this.reader.readByte();
		AnimatedSprite sprite = new AnimatedSprite();
		// The same sprite id 32 is bound for every placed object; only the group from the script
		// varies.
		audio.bindSprite((short) 32, sprite);
		sprite.groupId = group;
		sprite.posX = x;
		sprite.posY = y;
		sprite.reset();
		Game.topLayer.insert(sprite);
		// The object is drawn on the top layer and also recorded in the map at the same position.
		Game.sceneMap.addObject(x, y, group);
	}

	private void setTimer()
	{
		// A time of 0 is replaced by a value from Game.randomRange(1, 8); the 0x51 callback
		// resumes the script.
		int time = this.reader.readSignedByte();
		Game.gameScene.currentScript = this;
		if (time == 0)
		{
			time = Game.randomRange(1, 8);
		}
		Game.gameScene.startTimer(time);
		this.halt();
	}

	private void drawText()
	{
		// Halts until the message is done; 0x4f is among the callback opcodes that only resume.
		int x = this.reader.readInt();
		int y = this.reader.readInt();
		char[] text = this.reader.readString().toCharArray();
		GameScene scene;
		(scene = Game.gameScene).currentScript = this;
		scene.showMessageAt(text, x, y);
		this.halt();
	}

	private void setInDialogue()
	{
		// true begins a choice and false ends it; either way the script waits for the 0x4e
		// callback.
		boolean begin = this.reader.readBoolean();
		Game.gameScene.currentScript = this;
		if (begin)
		{
			Game.gameScene.beginChoice();
		}
		else
		{
			Game.gameScene.endChoice();
		}
		this.halt();
	}

	private void waitForEvent()
	{
		// halt only sets a flag, so it may come before the operands are read.
		this.halt();
		short roleId = this.reader.readShort();
		Game.gameScene.waitForTrigger(this, roleId);
	}

	private void toggleSwitch()
	{
		// true flushes the active roles from the cache; false clears all of them.
		boolean flag = this.reader.readBoolean();
		RoleCache cache = RoleCache.getInstance();
		if (flag)
		{
			cache.flushActive();
		}
		else
		{
			cache.clearAll();
		}
	}

	private void stopSequence()
	{
		String name = this.reader.readString();
		// A null sprite with the wait flag set asks the scene to stop the named sequence; this op
		// does not halt the runner.
		Game.gameScene.playSequence(null, name, true, false, false);
	}

	private void playSequence()
	{
		String name = this.reader.readString();
		short spriteId = this.reader.readShort();
		short groupId = this.reader.readShort();
		short x = this.reader.readShort();
		short y = this.reader.readShort();
		boolean wait = this.reader.readBoolean();
		// Only a blocking sequence halts the script; the 0x33 callback then resumes it.
		this.blocked = this.reader.readBoolean();
		if (this.blocked)
		{
			this.halt();
		}
		boolean loop = this.reader.readBoolean();
		AnimatedSprite sprite = new AnimatedSprite();
		Audio.getInstance().bindSprite(spriteId, sprite);
		sprite.groupId = groupId;
		sprite.posX = x;
		sprite.posY = y;
		sprite.restart();
		Game.gameScene.currentScript = this;
		Game.gameScene.playSequence(sprite, name, wait, this.blocked, loop);
	}

	public final void resumeScript()
	{
		this.resume();
	}

	/**
	 * Restores each actor's sheet and group saved by playActorAnimations, then clears the saved
	 * copy. Actors not found fall back to the hero.
	 */
	private void restoreActorAnimations()
	{
		short count = this.reader.readShort();
		RoleCache cache = RoleCache.getInstance();
		for (int i = 0; i < count; i++)
		{
			Mover actor;
			if ((actor = cache.findEntity(this.reader.readString())) == null)
			{
				actor = Game.player;
			}
			if (actor.pendingSheet != null)
			{
				if (actor.sheet != actor.pendingSheet)
				{
					Audio.getInstance();
				}
				actor.sheet = actor.pendingSheet;
				actor.groupId = actor.pendingGroup;
				actor.restart();
				actor.pendingSheet = null;
				actor.refresh();
				actor.finished = false;
			}
		}
	}

	private void setHudVisible()
	{
		boolean visible = this.reader.readBoolean();
		Game.gameScene.setHudVisible(visible);
	}

	/**
	 * Moves forward to op target by skipping the ops in between by their lengths, leaving pc one
	 * short because run adds one after the op. Example: at op 3 with target 6, ops 4 and 5 are
	 * skipped, pc ends at 5 and run makes it 6. A target at or before the current op skips every
	 * remaining op, which ends the script.
	 */
	private void skipTo(int target)
	{
		while (++this.pc != target && this.pc < this.opCount)
		{
			short length = this.reader.readShort();
			this.reader.skip(length);
		}
		this.pc--;
	}

	/**
	 * Finishes the wait of the halting op, chosen by opcode. Handlers that need the result, the
	 * data or a count of completions resume on their own; 0x08 and the grouped opcodes fall
	 * through to a plain resume, and any other opcode leaves the runner as it is.
	 */
	public final void onCallback(int result, int data, Object obj)
	{
		switch (this.opcode)
		{
			case 0x07:
			{
				this.onStepDone();
				return;
			}
			case 0x08:
			{
				// 0x08 logs a line, then resumes like the grouped cases.
				System.out.println("\u8bf4\u8bdd\u53cd\u6094\u4e86");
				break; 
			}
			case 0x12:
			case 0x21:
			case 0x2a:
			case 0x2b:
			case 0x2d:
			case 0x30:
			case 0x35:
			case 0x3d:
			case 0x4e:
			case 0x4f:
			case 0x51:
			case 0x63:
			{
				break;
			}
			case 0x14:
			{
				this.onActorDone(obj);
				return;
			}
			case 0x1b:
			{
				this.endSubScript();
				return;
			}
			case 0x1c:
			{
				this.onSelect(result);
				return;
			}
			case 0x1e:
			{
				this.onResult(result);
				return;
			}
			case 0x32:
			{
				this.onPreloadProgress(result);
				return;
			}
			case 0x33:
			{
				this.resumeScript();
				return;
			}
			case 0x5b:
			{
				this.stopWaiting();
				return;
			}
			default:
			{
				return;
			}
		}
		this.resume();
	}

	private void retryCheck()
	{
		this.checkCondition();
	}

	private void checkCondition()
	{
		ConditionNode condition;
		(condition = new ConditionNode()).load(this.reader);
		// The condition is loaded first, so the jump target follows it in the operands.
		short target = this.reader.readShort();
		// A nonzero result goes on with the next op; zero jumps to target, so the target is where
		// the false branch begins.
		if (condition.evaluate() != 0)
		{
			return;
		}
		this.skipTo(target);
	}

	private void showActorMarkers()
	{
		// The 0x35 callback resumes once the scene is done with the markers.
		this.halt();
		byte count;
		AnimatedSprite[] sprites = new AnimatedSprite[count = this.reader.readByte()];
		Audio audio = Audio.getInstance();
		RoleCache cache = RoleCache.getInstance();
		Rect rect = new Rect();
		for (int i = 0; i < count; i++)
		{
			String name = this.reader.readString();
			short group = this.reader.readByte();
			Mover actor;
			if ((actor = cache.findEntity(name)) == null)
			{
				actor = Game.player;
			}
			AnimatedSprite sprite = new AnimatedSprite();
			sprites[i] = sprite;
			audio.bindSprite((short) 33, sprite);
			sprite.groupId = group;
			sprite.restart();
			sprite.posX = actor.posX;
			// The marker is placed one bounds height above the actor's position. Example: an actor
			// at y 200 with a height of 48 gets a marker at 152.
			actor.fillBounds(rect);
			sprites[i].posY = actor.posY - rect.height();
		}
		Game.gameScene.bindSprites(sprites, this);
	}

	private void preloadImages()
	{
		this.halt();
		short count;
		short[] ids = new short[count = this.reader.readShort()];
		for (int i = 0; i < count; i++)
		{
			ids[i] = this.reader.readShort();
		}
		short[] filtered = new short[count];
		int length = 0;
		int total = filtered.length;
		for (int i = 0; i < total; i++)
		{
			// Ids 0x51 and 0x7f are dropped and the rest keep their order. Example: 3, 0x51, 9
			// gives 3, 9.
			if (ids[i] != 0x51 && ids[i] != 0x7f)
			{
				filtered[length] = ids[i];
				length++;
			}
		}
		short[] result = new short[length];
		System.arraycopy(filtered, 0, result, 0, length);
		Game.gameScene.currentScript = this;
		Game.gameScene.preloadImages(result);
	}

	private void onPreloadProgress(int percent)
	{
		// Progress comes as a percentage, and only 100 resumes the script.
		if (percent != 100)
		{
			return;
		}
		this.resume();
	}

	private void setNpcPaused()
	{
		String name = this.reader.readString();
		boolean paused = this.reader.readBoolean();
		Unit unit;
		// Unknown names are ignored.
		if ((unit = RoleCache.getInstance().findEntity(name)) == null)
		{
			return;
		}
		unit.setPaused(paused);
	}

	private void moveCameraToHero()
	{
		this.halt();
		// The hero's position is taken when the op runs, not when the camera arrives.
		boolean instant = this.reader.readBoolean();
		this.moveCameraTo(Game.player.posX, Game.player.posY, instant);
	}

	private void refreshUi()
	{
		byte mode = this.reader.readByte();
		// Mode 2 also switches the HUD to mode 0; every mode is stored as the hero's move state.
		if (mode == 2)
		{
			Game.gameScene.setHudMode(0);
		}
		Game.player.moveState = mode;
		Game.player.refresh();
		Game.gameScene.sequencer.showPendingSpeech();
	}

	private void showSpeech()
	{
		this.halt();
		String text = this.reader.readString();
		boolean hasSpeed = this.reader.readBoolean();
		Game.gameScene.currentScript = this;
		if (hasSpeed)
		{
			// The speed byte is present only when the flag is set, and is read just to keep the
			// reader on the next operand.
			this.reader.readByte();
		}
		Game.gameScene.dialog.show(text.toCharArray());
	}

	/**
	 * Halts, adds or subtracts the amount and shows a message; the dialog's callback on 0x2b
	 * resumes the script. Stat 0x0b resumes at once with no reward and no message.
	 */
	private void changeStat()
	{
		this.halt();
		boolean gain = this.reader.readBoolean();
		short statId = this.reader.readShort();
		short amount = this.reader.readShort();
		StringBuffer buffer = new StringBuffer();
		if (statId == 0x0b)
		{
			this.resume();
			return;
		}
		if (gain)
		{
			buffer.append("\u83b7\u5f97");
		}
		else
		{
			buffer.append("\u5931\u53bb");
		}
		// A loss negates the amount, so addStat gets one signed value.
		Game.player.addStat(statId, gain ? amount : -amount);
		Game.gameScene.currentScript = this;
		buffer.append(Hero.getStatName(statId)).append(amount);
		Game.gameScene.dialog.show(buffer.toString().toCharArray());
		this.targetCount = statId;
	}

	private void setFade()
	{
		boolean fadeOut = this.reader.readBoolean();
		int step = this.reader.readInt();
		Game.gameScene.fadeTo(fadeOut, step);
	}

	private void loadMusic()
	{
		// The first flag is read and not used.
		this.reader.readBoolean();
		String name = this.reader.readString();
		MusicPlayer.getInstance().play(name);
		System.out.println(new StringBuffer().append("LoadMusic ").append(name).toString());
	}

	/**
	 * Reapplies factions from saved scene data for the current map. The data is a list of records,
	 * each a short size followed by that many bytes, and the variable progess divided by 100 picks
	 * the record. Example: a value of 250 gives step 2, so one record is skipped and the second is
	 * read.
	 */
	private static void loadProgress()
	{
		byte[] bytes;
		if ((bytes = (byte[]) Game.sceneData.get(String.valueOf(Game.sceneMap.mapId))) == null)
		{
			return;
		}
		int steps;
		// A step below 1 or above sceneTotal leaves the units untouched.
		if ((steps = Game.getVariable("progess") / 100) < 1 || steps > Game.sceneTotal)
		{
			return;
		}
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
			int skipped = 0;
			// skip the records of the earlier progress steps
			while (skipped < steps - 1)
			{
				short size;
				if ((size = stream.readShort()) != 0)
				{
					stream.skip(size);
				}
				skipped++;
			}
			// A zero size marks an empty record for this step.
			if (stream.readShort() == 0)
			{
				return;
			}
			short defaultFaction = stream.readShort();
			short overrideCount = stream.readShort();
			RoleCache cache = RoleCache.getInstance();
			// Every persistent or respawning unit gets the default faction before the named
			// overrides below.
			for (int i = 0; i < cache.entriesByKey.size(); i++)
			{
				Unit unit;
				if ((unit = cache.entries[i]) != null && (unit.persistent || unit.template.enableRespawn))
				{
					unit.faction = defaultFaction;
					unit.loadStats();
				}
			}
			if (overrideCount == 0)
			{
				stream.close();
				return;
			}
			// Overrides name units by cache key; names not in the cache are passed over.
			for (int i = 0; i < overrideCount; i++)
			{
				String name = stream.readUTF();
				short faction = stream.readShort();
				Unit unit;
				if ((unit = (Unit) cache.entriesByKey.get(name)) != null)
				{
					unit.faction = faction;
					unit.loadStats();
				}
			}
			stream.close();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * true removes the loading screen if input is locked, resumes play and reapplies saved progress.
	 * false, unless input is locked, stops the music and starts loading.
	 */
	private void toggleLoading()
	{
		boolean finished = this.reader.readBoolean();
		GameScene scene = Game.gameScene;
		if (finished)
		{
			if (scene.inputLocked)
			{
				scene.endLoading();
			}
			scene.resumeGame();
			loadProgress();
			return;
		}
		if (scene.inputLocked)
		{
			return;
		}
		MusicPlayer.getInstance().stopRequested = true;
		scene.clearAll();
		scene.startLoading();
	}

	/**
	 * Halts. Reads whether the item is gained, the item id, a count and a level. When it is not
	 * gained, the item is removed from the hero at once. The item id and count are packed into
	 * targetCount for onResult. Example: item 5 with count 3 gives 0x00050003.
	 */
	private void showItem()
	{
		this.halt();
		this.blocked = this.reader.readBoolean();
		short itemId = this.reader.readShort();
		byte count = this.reader.readSignedByte();
		byte level = this.reader.readSignedByte();
		if (!this.blocked)
		{
			Game.player.removeItem(itemId, count);
		}
		Game.gameScene.currentScript = this;
		Game.gameScene.dialog.showItemResult(this.blocked, Game.getItem(itemId), count);
		this.targetCount = itemId << 16 | count & 65535;
		// The level travels in counter, and equipStep restarts so that the first callback begins
		// the prompt.
		this.counter = level;
		this.equipStep = 0;
	}

	/**
	 * Gives the item and resumes. Items used at once are removed again and their primary effect is
	 * applied once per unit of count.
	 */
	private void handleItem(short itemId, int count)
	{
		Hero hero = Game.player;
		GameScene scene = Game.gameScene;
		hero.gainItem(itemId, count);
		this.resume();
		// resume is called before blocked is cleared; both happen before any auto-use or equip.
		this.blocked = false;
		if (Skill.isAutoUsedItem(itemId))
		{
			hero.removeItem(itemId, count);
			for (int i = 0; i < count; i++)
			{
				Skill.defaultInstance.template = Game.getItem(itemId);
				Skill.defaultInstance.applyPrimary();
			}
			return;
		}
		// An equippable item goes into its slot from the bag unless the bag is full; otherwise it
		// only stays in the bag.
		if (scene.canEquip(itemId) && !GameScene.bagFull)
		{
			scene.equipFromBag(itemId);
			return;
		}
	}

	/**
	 * Equips a weapon, called once per 0x1e callback. When the prompt is skipped, the item is
	 * equipped directly. Otherwise the first call asks for confirmation, and the next call equips
	 * only when the code is 200 and the hero's level is high enough. If the level is too low, a
	 * message is shown and the callback after it resumes.
	 */
	private void handleEquip(short itemId, short level, int code)
	{
		Hero hero = Game.player;
		GameScene scene = Game.gameScene;
		// The item is created if the hero lacks it, so every step finds it; its level is set again
		// on each call.
		if (hero.getItem(itemId) == null)
		{
			hero.obtainItem(itemId);
		}
		Skill skill;
		(skill = hero.getItem(itemId)).skillLevel = level;
		switch (this.equipStep)
		{
			case 0:
			{
				if (GameScene.skipEquipPrompt)
				{
					hero.weapon = skill;
					skill.applyStats();
					hero.recalcStats();
					this.blocked = false;
					scene.onEquip(itemId);
					this.resume();
					this.equipStep = 1;
					return;
				}
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("\u83b7\u5f97");
				buffer.append(skill.template.name);
				buffer.append(",\u662f\u5426\u88c5\u5907");
				// extraState 7 marks the confirm dialog for the scene; the next 0x1e callback
				// brings the answer in as code.
				scene.dialog.extraState = 7;
				scene.currentScript = this;
				scene.dialog.showConfirm(buffer.toString().toCharArray());
				this.equipStep = 2;
				return;
			}
			case 2:
			{
				// Any code other than 200 skips equipping and resumes with the item kept.
				if (code == 200)
				{
					if (skill.template.requiredLevel > Game.player.level)
					{
						// One of two level messages is shown, chosen by the map id and the
						// full-story purchase flag; the next callback, in step 3, resumes.
						if (Game.currentMapId != 2 || SmsShop.fullStoryBought)
						{
							scene.dialog.showText("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907! \u53ef\u901a\u8fc7\u5546\u57ce\u8d2d\u4e70\u76f4\u63a5\u63d0\u5347\u4eba\u7269\u7b49\u7ea7\uff0c\u88c5\u5907\u795e\u5175\u5229\u5668\u65a9\u5996\u6e21\u52ab!");
						}
						else
						{
							scene.dialog.showText("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907! ");
						}
						this.equipStep = 3;
						return;
					}
					Skill previousSlot;
					if ((previousSlot = hero.weapon) != null)
					{
						previousSlot.revert();
					}
					hero.weapon = skill;
					skill.applyStats();
					hero.recalcStats();
				}
				this.blocked = false;
				this.resume();
				return;
			}
			case 3:
			{
				this.blocked = false;
				this.resume();
				return;
			}
			case 4:
			{
				this.blocked = false;
				this.resume();
				return;
			}
		}
	}

	/**
	 * Same prompt steps as handleEquip, for armour.
	 */
	private void handleEquipAlt(short itemId, short level, int code)
	{
		Hero hero = Game.player;
		GameScene scene = Game.gameScene;
		if (hero.getItem(itemId) == null)
		{
			hero.obtainItem(itemId);
		}
		Skill skill;
		(skill = hero.getItem(itemId)).skillLevel = level;
		switch (this.equipStep)
		{
			case 0:
			{
				if (GameScene.skipEquipPrompt)
				{
					hero.armour = skill;
					skill.applyStats();
					hero.recalcStats();
					this.blocked = false;
					scene.onEquip(itemId);
					this.resume();
					this.equipStep = 1;
					return;
				}
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("\u83b7\u5f97");
				buffer.append(skill.template.name);
				buffer.append("\u662f\u5426\u88c5\u5907");
				scene.dialog.extraState = 7;
				scene.currentScript = this;
				scene.dialog.showConfirm(buffer.toString().toCharArray());
				this.equipStep = 2;
				return;
			}
			case 2:
			{
				if (code == 200)
				{
					if (skill.template.requiredLevel > Game.player.level)
					{
						if (Game.currentMapId != 2 || SmsShop.fullStoryBought)
						{
							scene.dialog.showText("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907! \u53ef\u901a\u8fc7\u5546\u57ce\u8d2d\u4e70\u76f4\u63a5\u63d0\u5347\u4eba\u7269\u7b49\u7ea7\uff0c\u88c5\u5907\u795e\u5175\u5229\u5668\u65a9\u5996\u6e21\u52ab!");
						}
						else
						{
							scene.dialog.showText("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907! ");
						}
						this.equipStep = 3;
						return;
					}
					Skill previousSlot;
					if ((previousSlot = hero.armour) != null)
					{
						previousSlot.revert();
					}
					hero.armour = skill;
					skill.applyStats();
					hero.recalcStats();
				}
				this.blocked = false;
				this.resume();
				return;
			}
			case 3:
			{
				this.blocked = false;
				this.resume();
				return;
			}
			case 4:
			{
				this.blocked = false;
				this.resume();
				return;
			}
		}
	}

	/**
	 * Kind 3 goes to the hero's treasure slot, applies its stats, then resumes.
	 */
	private void setSelectedItem(short itemId)
	{
		Hero hero;
		(hero = Game.player).obtainItem(itemId);
		hero.treasure = hero.getItem(itemId);
		hero.treasure.applyStats();
		this.blocked = false;
		this.resume();
	}

	/**
	 * Kind 4 becomes the hero's divine weapon; the slots are refreshed only while spirit is at
	 * most 100, the HUD every time.
	 */
	private void useItem(short itemId)
	{
		Hero hero = Game.player;
		GameScene scene = Game.gameScene;
		hero.obtainItem(itemId);
		hero.divineWeapon = hero.getItem(itemId);
		if (hero.spirit <= 100)
		{
			scene.refreshSlots();
		}
		scene.refreshHud();
		this.blocked = false;
		this.resume();
	}

	/**
	 * Unpacks the item id and count packed by showItem. The level taken from counter is
	 * raised to at least 1. Stackable kinds are given as items; kinds 1 to 4 go to the matching
	 * slot handler. Other kinds neither resume nor clear blocked.
	 */
	private void onResult(int value)
	{
		// blocked is false when showItem removed the item, so there is nothing to give and the
		// script resumes.
		if (!this.blocked)
		{
			this.resume();
			return;
		}
		short itemId = (short) (this.targetCount >> 16 & 65535);
		int count = this.targetCount & 65535;
		int level;
		if ((level = this.counter) < 1)
		{
			level = 1;
		}
		byte kind;
		if (Skill.isStackableKind(kind = Game.getItem(itemId).kind))
		{
			this.handleItem(itemId, count);
			return;
		}
		switch (kind)
		{
			case 0x01:
			{
				this.handleEquip(itemId, (short) level, value);
				return;
			}
			case 0x02:
			{
				this.handleEquipAlt(itemId, (short) level, value);
				return;
			}
			case 0x03:
			{
				this.setSelectedItem(itemId);
				return;
			}
			case 0x04:
			{
				this.useItem(itemId);
				return;
			}
		}
	}

	/**
	 * Halts and shows the options joined with "$". The choice variable is cleared to 0 here, and
	 * onSelect later stores the chosen row in it.
	 */
	private void showDialog()
	{
		this.halt();
		String title = this.reader.readString();
		this.choiceVariable = this.reader.readString();
		Game.setVariable(this.choiceVariable, 0);
		// A count of zero or less shows a menu with no options. Example: options A and B give the
		// text A$B$.
		byte count = this.reader.readSignedByte();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			buffer.append(this.reader.readString());
			buffer.append("$");
		}
		Game.gameScene.currentScript = this;
		Game.gameScene.dialog.showMenu(buffer.toString().toCharArray(), title.toCharArray());
	}

	private void onSelect(int choice)
	{
		// The chosen row comes from the dialog's callback result.
		Game.setVariable(this.choiceVariable, choice);
		this.resume();
	}

	private void startSubScript()
	{
		String name = this.reader.readString();
		// The second string is read and not used.
		this.reader.readString();
		// The child runs on the next call to run, which hands control to it while this runner
		// stays halted.
		this.subScript = new ScriptRunner(name);
		this.halt();
	}

	private void endSubScript()
	{
		this.subScript = null;
		this.resume();
	}

	/**
	 * Reads actor moves. When waitForActors is set and input is not locked, the script halts and
	 * targetCount counts the finished actors until it reaches counter. The first move saves each
	 * actor's earlier sheet and group for restoreActorAnimations. The two flags choose the state:
	 * neither means finished at once; flag B alone means queued; flag A alone means running; both
	 * mean the actor is removed when done.
	 */
	private void playActorAnimations()
	{
		this.waitForActors = this.reader.readBoolean();
		this.counter = this.reader.readShort();
		// When input is locked the script does not halt, and the actors play without holding it.
		if (this.waitForActors && !Game.gameScene.inputLocked)
		{
			this.targetCount = 0;
			this.halt();
		}
		RoleCache cache = RoleCache.getInstance();
		Audio audio = Audio.getInstance();
		for (int i = 0; i < this.counter; i++)
		{
			String name = this.reader.readString();
			short spriteId = this.reader.readShort();
			short groupId = this.reader.readShort();
			boolean flagA = this.reader.readBoolean();
			boolean flagB = this.reader.readBoolean();
			Mover unit;
			if ((unit = cache.findEntity(name)) == null)
			{
				unit = Game.player;
			}
			if (unit.pendingSheet == null)
			{
				unit.pendingSheet = unit.sheet;
				unit.pendingGroup = unit.groupId;
			}
			unit.finished = false;
			unit.queued = false;
			unit.reversible = false;
			audio.bindSprite(spriteId, unit);
			unit.groupId = groupId;
			unit.active = this.waitForActors;
			unit.restart();
			// Each actor reports to this runner; onCallback on 0x14 passes the actor to
			// onActorDone.
			unit.completionListener = this;
			if (!flagA && !flagB)
			{
				unit.finished = true;
				unit.queued = false;
			}
			else if (!flagA && flagB)
			{
				unit.finished = false;
				unit.queued = true;
			}
			else if (flagA && !flagB)
			{
				unit.finished = false;
				unit.queued = false;
			}
			else if (flagA && flagB)
			{
				unit.reversible = true;
			}
		}
	}

	/**
	 * Counts one finished actor. Example: with counter 3 and waiting on, the third call resumes
	 * the script and resets the count. An actor marked reversible is found again by name and
	 * removed from the cache and its layer.
	 */
	public final void onActorDone(Object obj)
	{
		// Counted before the null check, so a call with no actor still counts toward counter.
		this.targetCount++;
		Mover unit = (Mover) obj;
		if (obj == null)
		{
			return;
		}
		unit.completionListener = null;
		if (unit.reversible)
		{
			Unit actor = RoleCache.getInstance().findEntity(unit.name);
			RoleCache.getInstance().removeEntity(actor);
			actor.removeFromLayer();
			actor.dispose();
		}
		if (this.targetCount >= this.counter && this.waitForActors)
		{
			this.resume();
			this.targetCount = 0;
		}
	}

	private void setTileScripts()
	{
		String name = this.reader.readString();
		// One runner is shared by every listed tile.
		ScriptRunner script = new ScriptRunner(name);
		byte count = this.reader.readByte();
		for (int i = 0; i < count; i++)
		{
			short x = this.reader.readShort();
			short y = this.reader.readShort();
			// Positions are shifted right by 4 into 16-pixel tiles. Example: x 50 and y 33 mark
			// tile 3, 2.
			Game.sceneMap.setTileScript(script, x >> 4, y >> 4);
		}
	}

	private void runNpcScript()
	{
		String name = this.reader.readString();
		byte slot = this.reader.readSignedByte();
		String slotScriptName = this.reader.readString();
		RoleCache cache = RoleCache.getInstance();
		// A fixed name selects every cached unit, and each gets its own runner so their states
		// stay apart.
		if (name.equals("\u6240\u6709NPC"))
		{
			for (int i = 0; i < cache.entriesByKey.size(); i++)
			{
				Unit unit;
				if ((unit = cache.entries[i]) != null)
				{
					unit.setSlot(new ScriptRunner(slotScriptName), slot);
				}
			}
			return;
		}
		// Otherwise the named unit must be in the cache.
		cache.findEntity(name).setSlot(new ScriptRunner(slotScriptName), slot);
	}

	private void setNpcFrames()
	{
		short count = this.reader.readShort();
		for (int i = 0; i < count; i++)
		{
			String name = this.reader.readString();
			short faction = this.reader.readShort();
			RoleCache cache;
			Unit unit;
			if ((unit = (cache = RoleCache.getInstance()).findEntity(name)) == null)
			{
				// The fixed all-units name applies only when no unit has that name; other unknown
				// names are ignored.
				if (name.equals("\u6240\u6709NPC"))
				{
					int size = cache.entriesByKey.size();
					for (int j = 0; j < size; j++)
					{
						Unit each;
						(each = cache.entries[j]).faction = faction;
						each.loadStats();
					}
				}
			}
			else
			{
				unit.faction = faction;
				unit.loadStats();
			}
		}
	}

	private void setNpcPersistent()
	{
		String name = this.reader.readString();
		boolean persistent = this.reader.readBoolean();
		RoleCache.getInstance().findEntity(name).persistent = persistent;
	}

	/**
	 * With instant set, the camera jumps and the script resumes at once. Otherwise the scene moves
	 * the camera and resumes the script when done.
	 */
	private void moveCameraTo(int x, int y, boolean instant)
	{
		if (instant)
		{
			Game.gameScene.centerCamera(x, y);
			Game.gameScene.updateGame();
			this.resume();
			return;
		}
		Game.gameScene.moveCameraTo(this, x, y);
	}

	private void moveCameraToPoint()
	{
		this.halt();
		// Java evaluates the arguments left to right, so x, y and the instant flag are read in
		// that order.
		this.moveCameraTo(this.reader.readShort(), this.reader.readShort(), this.reader.readBoolean());
	}

	private void addVariable()
	{
		// The name is read before the value, following Java's left-to-right argument order.
		Game.addVariable(this.reader.readString(), this.reader.readInt());
	}

	private void setVariable()
	{
		Game.setVariable(this.reader.readString(), this.reader.readInt());
	}

	private void loadMap()
	{
		String name = this.reader.readString();
		// The new map replaces the current one at once, and the script keeps running.
		Game.sceneMap = new TileMap(name);
	}

	private void setAutoMode()
	{
		boolean flag = this.reader.readBoolean();
		Game.gameScene.autoMode = flag;
	}

	private void setMenuEnabled()
	{
		boolean flag;
		// Disabling the menu also closes it; enabling leaves its open state as it is.
		if (!(flag = this.reader.readBoolean()))
		{
			Game.gameScene.menuOpen = false;
		}
		Game.gameScene.menuEnabled = flag;
	}

	private void startDialogue()
	{
		// Halts; the 0x08 callback resumes after the dialogue.
		this.halt();
		GameScene scene = Game.gameScene;
		String name = this.reader.readString();
		String text = this.reader.readString();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("{").append(name).append("}").append(":").append(text);
		scene.speechText = buffer.toString().toCharArray();
		// the remaining fields of this op are read but not used
		this.reader.readShort();
		this.reader.readByte();
		this.reader.readBoolean();
		scene.resetPlayer();
		scene.currentScript = this;
		System.out.println(new StringBuffer().append("\u5bf9\u8bdd\u5f00\u59cb\u7684\u811a\u672c=").append(scene.currentScript).append(";name=").append(scene.currentScript.scriptName).append(";pc=").append(scene.currentScript.pc).toString());
		scene.sequencer.showPendingSpeech();
	}

	private void setActorPaths()
	{
		this.halt();
		short count = this.reader.readShort();
		RoleCache cache = RoleCache.getInstance();
		for (int i = 0; i < count; i++)
		{
			String name = this.reader.readString();
			int length;
			// The point count is an unsigned byte and the coordinates unsigned shorts, so a path
			// has 0 to 255 points with coordinates from 0 to 65535.
			int[] xs = new int[length = this.reader.readByte() & 255];
			int[] ys = new int[length];
			for (int j = 0; j < length; j++)
			{
				xs[j] = this.reader.readShort() & 65535;
				ys[j] = this.reader.readShort() & 65535;
			}
			Unit unit;
			if ((unit = cache.findEntity(name)) != null)
			{
				unit.startPath(this, xs, ys);
			}
			else
			{
				// Names not in the cache move the hero.
				Game.player.startPath(this, xs, ys);
			}
		}
		// Each walker reports once through the 0x07 callback, and onStepDone resumes when counter
		// reaches this count.
		this.targetCount = count;
		this.counter = 0;
	}

	public final void onStepDone()
	{
		// Example: with 2 walkers, the first call makes counter 1 and the second makes it 2 and
		// resumes.
		this.counter++;
		if (this.counter >= this.targetCount)
		{
			this.resume();
		}
	}

	private void setNpcInPlay()
	{
		String name = this.reader.readString();
		boolean inPlay = this.reader.readBoolean();
		RoleCache cache = RoleCache.getInstance();
		Unit unit;
		if ((unit = cache.findEntity(name)) != null)
		{
			if (!inPlay)
			{
				unit.removeFromLayer();
				unit.inPlay = false;
				return;
			}
			// A unit already in play is not inserted again.
			if (!unit.inPlay)
			{
				unit.inPlay = true;
				RoleCache.getInstance().setSelected(unit);
				// The layer follows the template: melee units go to the bottom layer, ranged units
				// to the top, all others to the middle.
				if (unit.template.melee)
				{
					Game.bottomLayer.insert(unit);
					return;
				}
				if (unit.template.ranged)
				{
					Game.topLayer.insert(unit);
					return;
				}
				Game.middleLayer.insert(unit);
				return;
			}
		}
		else if (name.equals(Game.player.name))
		{
			if (!inPlay)
			{
				Game.middleLayer.remove(Game.player);
				Game.player.inPlay = false;
				return;
			}
			if (!Game.player.inPlay)
			{
				// Removing before inserting keeps the hero in the middle layer only once.
				Game.middleLayer.remove(Game.player);
				Game.player.inPlay = true;
				Game.middleLayer.insert(Game.player);
				return;
			}
		}
	}

	private void removeNpc()
	{
		String name = this.reader.readString();
		RoleCache cache = RoleCache.getInstance();
		Unit unit;
		if ((unit = cache.findEntity(name)) != null)
		{
			unit.removeFromLayer();
			unit.inPlay = false;
			cache.removeEntity(unit);
			unit.dispose();
			// The unit is also cleared from the first pending slot, so the cache keeps no
			// reference to it.
			if (unit == cache.pendingSlots[0])
			{
				cache.pendingSlots[0] = null;
			}
			return;
		}
		if (name.equals(Game.player.name))
		{
			// For the hero, only the layer and inPlay change.
			Game.middleLayer.remove(Game.player);
			Game.player.inPlay = false;
			return;
		}
	}

	/**
	 * Builds the hero only once; later 0x02 ops read the name and do nothing. The hero starts with
	 * item 0 as its weapon and full qi.
	 */
	private void initRole()
	{
		// The name is read first, so the operand is consumed even when the hero already exists.
		String name = this.reader.readString();
		if (Game.player != null)
		{
			return;
		}
		Hero hero;
		(hero = new Hero()).name = name;
		Game.player = hero;
		hero.loadFromFile("role1.dat");
		hero.resetState();
		hero.direction = 1;
		hero.refresh();
		// Item 0 becomes the starting weapon and is also added to the hero's items.
		Skill skill = new Skill((short) 0);
		if (hero.weapon != null)
		{
			hero.weapon.revert();
		}
		hero.weapon = skill;
		skill.applyStats();
		hero.addItem(skill);
		hero.recalcStats();
		hero.speedBase = hero.baseQi;
		hero.qi = hero.maxQi;
	}

	private void spawnNpc()
	{
		String name = this.reader.readString();
		String title = this.reader.readString();
		byte faction = this.reader.readByte();
		RoleCache cache;
		MapData template = (cache = RoleCache.getInstance()).loadRole(name);
		Unit unit;
		(unit = new Unit()).template = template;
		unit.name = title;
		unit.faction = faction;
		unit.setHealth(template.baseHealth);
		unit.persistent = template.enableRespawn;
		unit.moveState = 2;
		unit.restartMove();
		unit.loadStats();
		// The unit is cached but put in no layer; 0x06 does that.
		cache.addEntity(unit);
	}

	private void setNpcDirection()
	{
		String name = this.reader.readString();
		// A signed byte masked with 255 gives a direction from 0 to 255.
		int direction = this.reader.readSignedByte() & 255;
		Unit unit;
		if ((unit = RoleCache.getInstance().findEntity(name)) != null)
		{
			unit.direction = direction;
			unit.refresh();
			return;
		}
		if (name.equals(Game.player.name))
		{
			Game.player.direction = direction;
			Game.player.refresh();
			return;
		}
	}

	private void setNpcMove()
	{
		String name = this.reader.readString();
		short x = this.reader.readShort();
		short y = this.reader.readShort();
		boolean flag = this.reader.readBoolean();
		Unit unit;
		if ((unit = RoleCache.getInstance().findEntity(name)) != null)
		{
			unit.moveTo(x, y);
			// The spawn position moves along with the unit.
			unit.setSpawnPosition(x, y);
			// The flag only changes an active unit; an inactive one stays inactive.
			if (unit.isActive())
			{
				unit.setActive(flag);
			}
			return;
		}
		if (name.equals(Game.player.name))
		{
			Game.player.moveTo(x, y);
			// For the hero, the view is refreshed after the move.
			Game.gameScene.refreshView();
			return;
		}
	}

	private void buyPlot()
	{
		this.halt();
		byte kind = this.reader.readByte();
		String text = "\u77ed\u4ee3\u6210\u529f";
		// When the purchase for this kind is already made, the result variable is set to 1 and the
		// script goes on at once.
		if (kind == 0 && SmsShop.fullStoryBought)
		{
			Game.setVariable(text, 1);
			this.resume();
			return;
		}
		if (kind == 5 && SmsShop.boughtUnlock)
		{
			Game.setVariable(text, 1);
			this.resume();
			return;
		}
		// Otherwise the variable starts at 0 and a confirm is shown; Game.resources gets the kind
		// and this runner, and the 0x3d callback resumes.
		Game.setVariable(text, 0);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append("\u662f\u5426");
		// Only kinds 0 and 5 add text to the question.
		if (kind == 0)
		{
			buffer.append("\u8d2d\u4e70\u5168\u90e8\u5267\u60c5");
		}
		else if (kind == 5)
		{
			buffer.append("\u5b66\u4e60\u4ed9\u9501\u51b3");
		}
		buffer.append("?");
		Game.gameScene.dialog.extraState = 20;
		Game.gameScene.dialog.showConfirm(buffer.toString().toCharArray());
		Game.resources.category = kind;
		Game.resources.callback = this;
	}

	private void jump()
	{
		short target = this.reader.readShort();
		// An unconditional forward jump through skipTo.
		this.skipTo(target);
		System.out.println(new StringBuffer().append("Jump ").append(target).toString());
	}

	private void showText()
	{
		String text = this.reader.readString();
		// Shows the message without halting, so the next op runs at once.
		Game.gameScene.showMessage(text.toCharArray());
	}
}
