import javax.microedition.lcdui.Graphics;

/**
 * Every actor. Positions are 8-bit fixed point units (256 a unit, 16 units a 22-pixel tile):
 * the feet (bottom centre) for most, the top-left for boxes and cells (triggers, signs, doors,
 * crates). The type (the low byte of kind) picks the role; the variant is the sprite drawn.
 */
public final class GameObject
{

	private static final int PICKUP = 1;
	private static final int HERO = 2;
	private static final int COMPANION = 3;
	private static final int ALT_HERO = 4;
	private static final int WALKER = 5;
	private static final int BOSS = 7;
	private static final int SPAWNER = 8;
	private static final int TRIGGER = 9;
	private static final int SIGN = 10;
	private static final int DOOR = 11;
	private static final int CRATE = 12;
	private static final int CHECKPOINT = 37;
	public static GameObject sharedObject, hero, boss, targetObject, companion, altHero, trackedObject, linkedObject, attachedObject, cachedObject;
	public static int activeCount, tickCount;
	public static boolean allowLoop;
	public static short sinTable[];
	private static int spawnLimit;
	public int uid, layer, kind, flags, objectId, energy, mode, subMode, timer, posX, posY, velX, velY, actionId, queuedActionId, actionStep;
	public int vars[] = new int[24];
	public GameObject anchor;
	private int type, variant, width, height, screenX, screenY;
	private int params[] = new int[14];
	private boolean corner, onGround, blocked;

	/**
	 * A level object at x, y in units. params are copied, as loadLevel reuses its array.
	 */
	public GameObject(int kind, int variant, int x, int y, int params[])
	{
		if(params != null)
			System.arraycopy(params, 0, this.params, 0, 14);
		init(kind, variant, x, y);
		objectId = this.params[0];
		// Layer 0 is the backdrop list, 1 is never drawn, 2 to 4 draw in order.
		layer = kind == 0x400015 ? 0 : type == SPAWNER || type == TRIGGER ? 1 : (kind & 0x20000) != 0 ? 4 : (kind & 0x80000) != 0 || type == COMPANION ? 3 : 2;
		// The player, companion, doors, the boss and counted enemies think even when far away.
		if((kind & 0x20000) != 0 || (kind & 0x80000) != 0 && (this.params[1] & 2) != 0 || type == BOSS || type == COMPANION || type == DOOR)
			flags |= 0x40000000;
		if(type == TRIGGER || type == SIGN)
		{
			corner = true;
			width = this.params[2] * 4096 / 22;
			height = this.params[3] * 4096 / 22;
		}
		if(type == DOOR || type == CRATE)
		{
			corner = true;
			width = (this.params[2] > 0 ? this.params[2] : 1) << 12;
			height = (this.params[3] > 0 ? this.params[3] : 1) << 12;
			posX = posX >> 12 << 12;
			posY = posY >> 12 << 12;
			if(type == CRATE)
				GameCanvas.markTiles(posX >> 12, posY >> 12, width >> 12, height >> 12);
		}
		if(type == PICKUP && this.params[2] != 0)
			actionId = 12;
		if(type == WALKER || type == WALKER + 1)
			energy = 60;
		GameCanvas.addObject(this);
		// An object removed before the checkpoint is not filed, and takes no role.
		if(layer == 0 || GameCanvas.objectCount == 0 || GameCanvas.objects[GameCanvas.objectCount - 1] != this)
			return;
		if(type == HERO)
			hero = this;
		if(type == ALT_HERO)
			altHero = this;
		if(type == COMPANION)
			companion = this;
		if(type == BOSS)
		{
			boss = this;
			energy = GameCanvas.levelIndex == 5 ? 500 : 700;
		}
		if((this.params[1] & 1) != 0)
			targetObject = this;
	}

	/**
	 * A script actor (command 21): the type's look, no role, kept in scriptObjects only.
	 */
	public GameObject(int type, int x, int y, int layer)
	{
		int def = definition(type);
		init(def < 0 ? type : GameCanvas.readInt(GameCanvas.objectDefinitions, def) & 0xffffff, def < 0 ? 0 : GameCanvas.objectDefinitions[def + 3], x, y);
		this.layer = layer;
	}

	private void init(int kind, int variant, int x, int y)
	{
		this.kind = kind;
		type = kind & 0xff;
		this.variant = variant;
		posX = x << 8;
		posY = y << 8;
		energy = 100;
		mode = 4;
		actionId = type == 21 || type == 20 ? 13 : 5;
		queuedActionId = -1;
		vars[14] = 50;
		width = 12 << 8;
		height = 22 << 8;
		if((kind & 0x80000) != 0)
			height = 19 << 8;
		if(type == BOSS)
		{
			width = 24 << 8;
			height = 30 << 8;
		}
		if(type == PICKUP)
			width = height = 10 << 8;
	}

	/**
	 * The offset of type's entry in objectDefinitions, or -1.
	 */
	private static int definition(int type)
	{
		for(int def = 0; def < 148; def += 4)
			if(type == (GameCanvas.objectDefinitions[def] & 0xff))
				return def;

		return -1;
	}

	public void place(int x, int y, boolean flip)
	{
		posX = x;
		posY = y;
		flags = flip ? flags | 1 : flags & ~1;
	}

	public void think()
	{
		GameObject p = GameCanvas.player;
		if((flags & 0x8000000) != 0)
		{
			// Script actors move at the velocity command 31 gave.
			int i = kind == 20 ? 0 : 1;
			velX = vars[i];
			velY = vars[i + 1];
			return;
		}
		if(this == p)
		{
			thinkPlayer();
			return;
		}
		if(p == null)
			return;
		if((kind & 0x80000) != 0)
		{
			thinkEnemy(p);
			return;
		}
		boolean touching = touches(p.bounds());
		switch(type)
		{
		case COMPANION:
			thinkCompanion(p);
			return;

		case SPAWNER:
			// vars[0] counts the living enemies made, vars[1] all made.
			if(++timer < (params[3] > 0 ? params[3] : 48) || vars[0] >= spawnLimit || !allowLoop && vars[1] >= spawnLimit)
				return;
			timer = 0;
			int def = definition(params[2]);
			if(def < 0)
				return;
			GameObject enemy = new GameObject(GameCanvas.readInt(GameCanvas.objectDefinitions, def) & 0xffffff, GameCanvas.objectDefinitions[def + 3], posX >> 8, posY >> 8, null);
			enemy.anchor = this;
			vars[0]++;
			vars[1]++;
			return;

		case TRIGGER:
			if(touching)
			{
				GameCanvas.removeObject(this);
				GameCanvas.handleEvent(params[4], params[5]);
			}
			return;

		case SIGN:
			touching &= GameCanvas.hintsEnabled;
			if(touching && params[4] < 0)
				GameCanvas.showPrompt(params[5]);
			else if(touching && subMode == 0)
				GameCanvas.showCaption(params[4], params[5]);
			else if(!touching && subMode != 0)
			{
				GameCanvas.hideCaption();
				GameCanvas.hintIndex = -1;
			}
			subMode = touching ? 1 : 0;
			return;

		case PICKUP:
			if(touching)
			{
				if(params[2] == 0)
					p.energy = Math.min(100, p.energy + 40);
				else
					p.vars[14] = Math.min(50, p.vars[14] + 25);
				GameCanvas.removeObject(this);
				GameCanvas.playSound(11);
			}
			return;

		case DOOR:
			// 2 = opened by a checkpoint reload; the tiles are pushed here, after popTiles ran.
			if(subMode == 2)
				openDoor();
			return;

		case CHECKPOINT:
			if(touching && subMode == 0)
			{
				subMode = 1;
				setAnim(12);
				GameCanvas.playSound(12);
				GameCanvas.setCheckpoint(posX >> 8, posY >> 8, (p.flags & 1) != 0, params[2]);
			}
			return;

		default:
			return;
		}
	}

	/**
	 * vars[0] counts attack frames, vars[1] frames of harmlessness after a hit.
	 */
	private void thinkPlayer()
	{
		tickCount++;
		if(vars[1] > 0)
			vars[1]--;
		// The phone reports one key at a time, so a jump keeps the last frame's speed.
		int speed = velX;
		if(onGround || mode == 3 || mode == 13)
			velX = 0;
		if(mode == 3)
		{
			if(--timer == 0)
				GameCanvas.handleEvent(248, 0);
			return;
		}
		if(mode == 13)
		{
			if(subMode == 4)
			{
				GameCanvas.startZoomIn();
				subMode = 5;
			}
			boolean hit = GameCanvas.updateBonus();
			if(hit)
				GameCanvas.playSound(4);
			// The dial ends when timer runs out, either event when bonusTimer does. Its timer
			// steps every fourth frame, so the needle left alone reaches the edge first.
			if(subMode == 5 && (tickCount & 3) == 0 && --timer <= 0 || GameCanvas.bonusTimer < 0)
			{
				endBonus();
				if(hit)
					damage(20, 0);
			}
			else if(hit)
				damage(10, 0);
			return;
		}
		int keys = GameCanvas.heldKeys;
		int run = 0;
		if(vars[0] > 0)
			vars[0]--;
		else if((keys & 0x3050) != 0)
		{
			boolean left = (keys & 0x1010) != 0;
			flags = left ? flags | 1 : flags & ~1;
			run = GameCanvas.tapCount == (left ? 4 : 6) ? 1 : 0;
			velX = (run != 0 ? 5 << 8 : 3 << 8) * (left ? -1 : 1);
		}
		if(onGround || (keys & 0x3050) != 0)
			vars[18] = run != 0 ? vars[18] + 1 : 0;
		if(onGround && (GameCanvas.pressedKeys & 0x404) != 0)
		{
			velY = -9 << 8;
			velX += velX == 0 ? speed : 0;
			onGround = false;
			GameCanvas.playSound(7);
		}
		if(vars[0] == 0 && (GameCanvas.pressedKeys & 0x4020) != 0 && vars[14] >= 2)
		{
			vars[14] -= 2;
			vars[0] = 4;
			velX = 0;
			GameCanvas.playSound(8);
			int reach = (flags & 1) != 0 ? -20 << 8 : 20 << 8;
			int box[] = {
				posX + Math.min(0, reach), posY - height, posX + Math.max(0, reach), posY
			};
			// Downward, because removeObject swaps the last enemy into the freed slot.
			for(int i = GameCanvas.flaggedCount - 1; i >= 0; i--)
				if(GameCanvas.flaggedObjects[i].touches(box))
					GameCanvas.flaggedObjects[i].damage(40, 0);

		}
		mode = onGround ? 4 : 1;
		showAnim(vars[0] > 0 ? 9 : vars[1] > 8 ? 10 : !onGround ? 8 : velX == 0 ? 5 : run != 0 ? 7 : 6);
	}

	private void endBonus()
	{
		if(mode != 13)
			return;
		if(subMode == 2)
		{
			GameCanvas.startPanOut();
			// The grabber lets go for two seconds.
			if(anchor != null)
				anchor.timer = 24;
			anchor = null;
		}
		else
		{
			GameCanvas.startZoomOut();
			GameCanvas.hideCaption();
		}
		GameCanvas.bonusTimer = -1;
		mode = 4;
		subMode = 0;
	}

	private void thinkEnemy(GameObject p)
	{
		// Counted enemies join activeCount once a boss script is set (event 204).
		if((params[1] & 2) != 0 && (flags & 0x8000) == 0 && GameCanvas.bossScript >= 0)
		{
			flags |= 0x8000;
			activeCount++;
		}
		if(vars[1] > 0)
			vars[1]--;
		if(timer > 0)
			timer--;
		velX = 0;
		int dx = p.posX - posX;
		if(timer == 0 && vars[1] == 0 && p.energy > 0 && p.mode != 13 && Math.abs(dx) < 100 << 8 && Math.abs(p.posY - posY) < 48 << 8)
		{
			flags = dx < 0 ? flags | 1 : flags & ~1;
			velX = dx < 0 ? -(2 << 8) : 2 << 8;
			if(p.vars[1] == 0 && touches(p.bounds()))
			{
				vars[2] ^= 1;
				// Walkers hurt; the grabber and every other boss touch start the tap gauge.
				if(type != WALKER && (type != BOSS || vars[2] != 0) && GameCanvas.bonusTimer < 0)
				{
					int n = params[type == BOSS ? 4 : 2];
					p.mode = 13;
					p.subMode = 2;
					p.anchor = this;
					p.setAnim(10);
					GameCanvas.startBonus(2, n > 0 ? n : 6);
					GameCanvas.startPanIn();
				}
				else
					p.damage(type == BOSS ? 15 : 10, 0);
				timer = 12;
			}
		}
		showAnim(p.anchor == this ? 9 : velX != 0 ? 6 : 5);
	}

	/**
	 * Follows behind the player in mode 4; waits in mode 2 while menuChoice is 1 to 3, until
	 * event 201 sets mode 4 again.
	 */
	private void thinkCompanion(GameObject p)
	{
		velX = 0;
		if(mode == 4 && GameCanvas.menuChoice >= 1 && GameCanvas.menuChoice <= 3)
			mode = 2;
		int dx = p.posX - posX + ((p.flags & 1) != 0 ? 20 << 8 : -(20 << 8));
		if(mode == 4 && Math.abs(dx) > 8 << 8)
		{
			flags = dx < 0 ? flags | 1 : flags & ~1;
			velX = (Math.abs(dx) > 64 << 8 ? 5 << 8 : 3 << 8) * (dx < 0 ? -1 : 1);
			if(blocked && onGround)
				velY = -9 << 8;
		}
		showAnim(!onGround ? 8 : velX != 0 ? 6 : 5);
	}

	/**
	 * Animation, then movement: with gravity and tile collision for characters, plain otherwise.
	 */
	public void update()
	{
		actionStep++;
		if((flags & 0x8000000) != 0 || (kind & 0xa0000) == 0 && type != COMPANION)
		{
			posX += velX;
			posY += velY;
			return;
		}
		velY = Math.min(velY + 256, 10 << 8);
		int x = posX + velX;
		int half = width / 2;
		blocked = false;
		if(velX != 0)
		{
			int column = (velX > 0 ? x + half - 1 : x - half) >> 12;
			for(int row = posY - height >> 12; row <= posY - 1 >> 12; row++)
				if(solid(column, row, false))
					blocked = true;

			if(blocked)
				x = velX > 0 ? (column << 12) - half : (column + 1 << 12) + half;
		}
		posX = x;
		int y = posY + velY;
		onGround = false;
		int row = (velY > 0 ? y : y - height) >> 12;
		boolean hit = false;
		for(int column = posX - half >> 12; column <= posX + half - 1 >> 12; column++)
			hit |= solid(column, row, velY > 0 && posY <= row << 12);

		if(hit && velY > 0)
		{
			y = row << 12;
			onGround = true;
		}
		else if(hit)
			y = (row + 1 << 12) + height;
		if(hit)
			velY = 0;
		posY = y;
	}

	/**
	 * Tile values: 0 empty, 2 a platform solid only when landing, any other value solid, as are
	 * the cells markTiles set and everything outside the map.
	 */
	private static boolean solid(int column, int row, boolean landing)
	{
		int tile = GameCanvas.tileAt(column, row);
		if(tile < 0)
			return true;
		return tile == 1 || tile > 2 || landing && tile == 2 || (GameCanvas.collisionGrid[column + row * GameCanvas.mapWidth] & 1) != 0;
	}

	private boolean touches(int box[])
	{
		int b[] = bounds();
		return b[0] < box[2] && box[0] < b[2] && b[1] < box[3] && box[1] < b[3];
	}

	public void draw(Graphics g)
	{
		Sprite sprite = GameCanvas.sprites[variant];
		// The player blinks while harmless after a hit.
		if(sprite == null || actionId < 0 || this == GameCanvas.player && (vars[1] & 1) != 0)
			return;
		if(type == DOOR || type == CRATE)
		{
			// One frame a cell; an open door draws nothing.
			for(int x = 0; x < width >> 12 && subMode == 0; x++)
				for(int y = 0; y < height >> 12; y++)
					sprite.drawFrame(g, 0, screenX + x * 22, screenY + y * 22, 0, 0, 0);

			return;
		}
		int x = screenX;
		int y = screenY;
		// A sign stands at the bottom centre of its box.
		if(type == SIGN)
		{
			x += (width >> 8) * 11 / 16;
			y += (height >> 8) * 22 / 16;
		}
		// Enemies flash in the highlight palette when hit.
		sprite.highlight = (kind & 0x80000) != 0 ? vars[1] & 1 : 0;
		sprite.drawAnimFrame(g, actionId, actionStep < 0 ? 0 : actionStep, x, y, flags & 1, 0, 0);
		sprite.highlight = 0;
	}

	public void refreshScreenPos()
	{
		screenX = (posX + GameCanvas.cameraOriginX) * 22 / 16 >> 8;
		screenY = (posY + GameCanvas.cameraOriginY) * 22 / 16 >> 8;
	}

	/**
	 * 1: should think, within a screen around the view. 2: is drawn, near the view and not on
	 * layer 1.
	 */
	public boolean matches(int what)
	{
		int margin = what == 1 ? 242 : 80;
		return (what == 1 || layer != 1) && screenX > -margin && screenX < 242 + margin && screenY > -margin && screenY < 242 + margin;
	}

	public int[] bounds()
	{
		if(corner)
			return new int[] {
				posX, posY, posX + width, posY + height
			};
		return new int[] {
			posX - width / 2, posY - height, posX + width / 2, posY
		};
	}

	/**
	 * Type 1 ignores the harmless frames after a hit. At zero energy the player falls and raises
	 * event 248; others are removed, and the boss raises the event its params name.
	 */
	public void damage(int amount, int damageType)
	{
		if(energy <= 0 || vars[1] > 0 && damageType == 0)
			return;
		energy -= amount;
		vars[1] = this == GameCanvas.player ? 12 : 4;
		GameCanvas.playSound(this == GameCanvas.player ? 10 : 9);
		if(energy > 0)
			return;
		energy = 0;
		if(this == GameCanvas.player)
		{
			endBonus();
			mode = 3;
			timer = 12;
			setAnim(11);
			GameCanvas.playSound(15);
			return;
		}
		if(anchor != null)
			anchor.vars[0]--;
		GameCanvas.removeObject(this);
		GameCanvas.playSound(14);
		if(this == boss)
		{
			boss = null;
			GameCanvas.handleEvent(params[2], params[3]);
		}
	}

	/**
	 * Only doors listen: any signal opens them.
	 */
	public void onSignal(int value)
	{
		if(type == DOOR && subMode == 0)
		{
			openDoor();
			GameCanvas.playSound(13);
		}
	}

	private void openDoor()
	{
		subMode = 1;
		for(int x = 0; x < width >> 12; x++)
			for(int y = 0; y < height >> 12; y++)
				GameCanvas.pushTile((posX >> 12) + x, (posY >> 12) + y, 0);

	}

	public void setAnim(int anim)
	{
		actionId = anim;
		actionStep = 0;
	}

	private void showAnim(int anim)
	{
		if(anim != actionId)
			setAnim(anim);
	}

	/**
	 * An action is an animation; it is complete once its last frame has shown.
	 */
	public boolean isActionComplete()
	{
		if(actionId < 0)
			return true;
		return actionStep >= (Sprite.dataTable[Sprite.animOffsets[1 + actionId]] & 0xff) - 1;
	}

	/**
	 * Starts the queued action, or the current one again.
	 */
	public void advanceAction()
	{
		if(queuedActionId >= 0)
			actionId = queuedActionId;
		queuedActionId = -1;
		actionStep = 0;
	}

	/**
	 * uid, then 1 for a used checkpoint or an open door.
	 */
	public int[] saveState()
	{
		return new int[] {
			uid, subMode != 0 ? 1 : 0
		};
	}

	public void restoreState(int state[])
	{
		if(state[1] == 0)
			return;
		subMode = type == DOOR ? 2 : 1;
		if(type == CHECKPOINT)
			setAnim(12);
	}

	public static void setSpawnLimit(int n)
	{
		spawnLimit = n;
	}

	/**
	 * Objects a script held (0x20000000) return to play.
	 */
	public static void resetAfterScript()
	{
		for(int i = 0; i < GameCanvas.objectCount; i++)
			GameCanvas.objects[i].flags &= ~0x20000000;

	}

	/**
	 * From sinTable (0 to 180 degrees), 256 = 1.
	 */
	public static int sin(int deg)
	{
		deg %= 360;
		if(deg < 0)
			deg += 360;
		return deg > 180 ? -sinTable[deg - 180] : sinTable[deg];
	}

	public static int cos(int deg)
	{
		return sin(deg + 90);
	}
}
