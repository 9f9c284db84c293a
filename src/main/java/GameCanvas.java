/*
 * Runs a full-screen MIDP game. The thread started by the constructor loads packed resources,
 * plays the intro, then loops about every 83 ms asking for a repaint. paint then dispatches on the
 * static state number to update and draw one frame of the logo, menus, loading steps, level play,
 * pause menu or text pages. Nearly all data is static and shared with GameObject, Sprite and
 * SoundPlayer: object lists, tile maps, camera, a cut-scene script interpreter, HUD timers, a menu
 * screen stack and a chunked resource reader. Key events set bit masks that renderFrame turns into
 * per-frame presses, and progress persists in one record.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * The single instance. The constructor sets it before starting the worker thread, and the
	 * static frame code reaches repaint, serviceRepaints and needsResume through it.
	 */
	private static GameCanvas gameCanvas;
	public static Random random = new Random();
	public static String version;
	/**
	 * Screen number that renderFrame switches on: 1 logo, 2 intro text, 4 fade, 5 main menu, 6
	 * loading, 7 level intro, 8 play, 9 pause menu, 11 text pages, 12 the other-games screen.
	 * Setting it to 0 ends gameLoop and the application.
	 */
	public static int state;
	/**
	 * Step counter within the current screen. Most screens repaint their full background when it
	 * is 0 or below. updatePauseMenu increments it before testing, so setting it to -1 asks that
	 * screen for a full redraw.
	 */
	public static int stateStep;
	/**
	 * Set by onPause so that resumeDisplay makes this canvas current again only once.
	 */
	public static boolean displayPending = false;
	public static boolean hidden = false;
	/**
	 * Re-entry guard: a paint call that arrives while a frame is still being drawn returns without
	 * drawing.
	 */
	public static boolean painting = false;
	public static Sprite splashSprite;
	public static Sprite introSprite;
	public static Sprite fontSprite;
	public static AdSplashScreen adScreen;
	public static Sprite sprites[];
	public static GameObject player;
	/**
	 * 0 while a level is in play. 1 asks updateRunning to raise the defeat message on its next
	 * frame. 2 once an end message has been raised; from then on the pause key and event 248 no
	 * longer act.
	 */
	public static int levelEndState;
	/**
	 * Bits from mapKey that must be pressed one after another on menu page 0; any other key
	 * restarts the match from the first entry.
	 */
	private static int cheatSequence[] = {
		262144, 524288, 2, 512, 256, 8, 4, 128, 524288
	};
	private static int cheatIndex;
	private static boolean cheatsEnabled;
	/**
	 * Set by onPause and showNotify. paint clears it, and while it is set gameLoop skips its
	 * frame-rate wait.
	 */
	private boolean needsResume;
	/**
	 * Tells paint to restart sound once after showNotify; onPause alone does not set it.
	 */
	private boolean needsSoundResume;
	public static Graphics graphics;
	/**
	 * Objects with layer 0, at most 64. drawWorld draws them between the backdrop and main tile
	 * passes.
	 */
	public static GameObject uiObjects[];
	public static int uiCount;
	/**
	 * Every other object, at most 200, in insertion order. updateObjects compacts out entries
	 * flagged 0x1000 once per frame.
	 */
	public static GameObject objects[];
	public static int objectCount;
	/**
	 * Objects whose kind has bit 0x80000. Each is also in objects, and removeObject takes it out
	 * of this list by moving the last entry into its slot.
	 */
	public static GameObject flaggedObjects[];
	public static int flaggedCount;
	/**
	 * Objects of kind 0x800019, also held in objects.
	 */
	public static GameObject specialObjects[];
	public static int specialCount;
	public static byte levelData[];
	/**
	 * Source of object uids. It is 0 or more while loadLevel builds a level, so uids follow record
	 * order. At all other times it is -1, so later objects get uid -1 and are never recorded for
	 * checkpoints.
	 */
	public static int idCounter;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Tile frame numbers for the backdrop, decoded by bytesToShorts; loadImages turns each one
	 * into an entry of backTileImages.
	 */
	public static short tileIndex[];
	public static byte backdropMap[];
	/**
	 * Tile frame numbers for the main map. Bytes 0 and 1 of the chunk they come from give the map
	 * size in tiles.
	 */
	public static short tileRefs[];
	public static byte mainMap[];
	/**
	 * One byte per map cell. Bit 0 is set by markTiles; bits 1 to 3 hold the type that tileAt
	 * reads and pushTile writes.
	 */
	public static byte collisionGrid[];
	public static Image tileImages[];
	public static Image backTileImages[];
	/**
	 * Level whose data is in memory, or -1 for none. updateLoading skips reloading when it equals
	 * requestedLevel.
	 */
	public static int levelIndex;
	/**
	 * Read from spriteTable. Type 0 draws a fixed 11x11 backdrop and scales script pixels. Type 1
	 * does not scroll and moves the view a screen at a time. Type 2 fills the backdrop with one
	 * colour and adds a star field.
	 */
	public static int levelType;
	public static int requestedLevel;
	/**
	 * Level that savedObjects and savedIds belong to, or -1 for none. restoreCheckpoint applies
	 * them only when it equals requestedLevel.
	 */
	public static int checkpointLevel;
	public static int maxLevelReached;
	/**
	 * Level last started from the menu, kept in the saved record. A negative value hides the first
	 * title item, and finishLevel with 255 sets it to -2.
	 */
	public static int unlockedStage;
	public static byte spriteTable[];
	public static byte objectDefinitions[];
	public static byte resourceIndex[];
	/**
	 * Pairs pushed by pushTile, the old cell byte and then the cell index, so that popTiles can
	 * undo collision changes. 32 shorts hold 16 changes, and undoTop -1 means empty.
	 */
	public static short undoStack[];
	public static int undoTop;
	/**
	 * Script to start when bossCountdown runs out, or -1 for none.
	 */
	public static int bossScript;
	/**
	 * Frames left before bossScript starts, or -1 when idle.
	 */
	public static int bossCountdown;
	/**
	 * Consecutive frames of riding with each facing; updateCamera ramps a 12288 offset over the
	 * first 6 of them.
	 */
	public static int rideLeftFrames;
	public static int rideRightFrames;
	/**
	 * Set by event 254 with value 1. It stops updateCamera from following the player in scrolling
	 * levels.
	 */
	public static boolean scriptPaused;
	public static boolean scrolling;
	/**
	 * Target camera offset in 8-bit fixed point world units. It is stored negated, so 0 shows the
	 * map's top-left corner, and drawWorld eases cameraOriginX towards it.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Frames of shake left. drawWorld also uses it as the amplitude, so the shake shrinks as it
	 * counts down.
	 */
	public static int shakeAmount;
	public static boolean shakeVertical;
	/**
	 * Width in pixels of the black bars drawWorld paints at both sides, from 0 to 32, changed by
	 * zoomSpeed each frame.
	 */
	public static int zoomLevel;
	public static int zoomSpeed;
	/**
	 * Height in pixels of the bars at top and bottom, from 0 to 8, changed by panSpeed each frame.
	 */
	public static int panLevel;
	public static int panSpeed;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	/**
	 * Camera offset actually drawn. It is eased from cameraX, or taken from the script focus while
	 * a script runs, then snapped to whole pixels and clamped to the map.
	 */
	public static int cameraOriginX;
	public static int cameraOriginY;
	private static int starX[];
	private static int starY[];
	private static int starSpeed[];
	private static byte starSize[];
	private static boolean starsEnabled;
	/**
	 * Redraw requests for overlay parts: 1 top script bar, 2 bottom script bar, 0x10000 HUD panel
	 * or caption, 0x20000 energy bar, 0x40000 second bar, 0x80000 boss bar. Setting the high half,
	 * or -1, requests everything, and drawHud clears the high half each frame.
	 */
	public static int overlayFlags;
	/**
	 * Last drawn lengths of the three HUD bars and their flash timers. A length of -1 forces a
	 * redraw without flashing, and an odd timer value draws the bar highlighted.
	 */
	public static int lastEnergyBar;
	public static int energyBarTimer;
	public static int lastSecondBar;
	public static int secondBarTimer;
	public static int lastBossBar;
	public static int bossBarTimer;
	/**
	 * Caption text number in table 3 and icon frame in sprite 27, each -1 for none. While a
	 * caption shows, it replaces the HUD panel.
	 */
	public static int captionId;
	public static int captionIcon;
	/**
	 * HUD sprite frame shown as a prompt, or -1 for none. A hintTimer above 1 counts a timed
	 * prompt down, while values 0 and 1 alternate for an animated prompt.
	 */
	public static int hintIndex;
	public static int hintTimer;
	/**
	 * -1 when no bonus event runs. Otherwise its meaning depends on bonusType (1 dial, 2 tap
	 * gauge, 3 countdown), and drawHud counts it down.
	 */
	public static int bonusTimer;
	public static int bonusValue;
	public static int dialVelocity;
	public static int needleVelocity;
	public static int bonusType;
	public static int lastViewY;
	public static int lastViewX;
	public static Image backgroundImage = null;
	public static int menuChoice;
	/**
	 * Text number of the end message, or -1 when none shows. While it is 0 or more, updateRunning
	 * and updateMainMenu only draw the message.
	 */
	public static int endValue;
	/**
	 * Selects the message text table and what closeMessage does: 1 is the retry prompt, 3 and 4 go
	 * to the title, 5 loads requestedLevel.
	 */
	public static int endType;
	/**
	 * Bar animation step of the message screen: below 6 the black bars grow, and from 6 the
	 * message text shows.
	 */
	public static int transitionStep;
	/**
	 * Script bytecode of the current level; selectScript finds a script by walking the length
	 * fields from byte 1.
	 */
	public static byte scriptData[];
	/**
	 * True while a cut-scene script runs; updateRunning then drives only the script and draws bars
	 * instead of the HUD.
	 */
	public static boolean scriptRunning;
	/**
	 * Countdown of the letterbox bar animation; 0 means the bars are at rest.
	 */
	public static int scriptBarFrame;
	public static int scriptIndex;
	/**
	 * First command byte of the selected script; a looping script restarts here.
	 */
	public static int scriptPosition;
	/**
	 * Absolute position the skip key jumps to, or negative if skipping ends the script.
	 */
	public static int scriptJump;
	/**
	 * Absolute position just past the script's last command.
	 */
	public static int scriptEnd;
	public static int scriptCursor;
	/**
	 * Commands run since the script started or last looped.
	 */
	public static int scriptCount;
	/**
	 * Frames left before runScript reads the next command.
	 */
	public static int scriptWait;
	public static boolean scriptLooping;
	/**
	 * Camera offset used while a script runs, in the same negated fixed point as cameraX.
	 */
	public static int focusX;
	public static int focusY;
	/**
	 * Point that focusX and focusY move towards over moveFrames frames.
	 */
	public static int moveTargetX;
	public static int moveTargetY;
	public static int moveFrames;
	/**
	 * Objects addressed by script slot number, 0 to 255; the array is created anew for each
	 * script.
	 */
	public static GameObject scriptObjects[];
	/**
	 * Frame of sprite 27 drawn next to the script caption, or 255 for none.
	 */
	public static int scriptIcon;
	public static int scriptCaptionTimer;
	public static int scriptCaption;
	/**
	 * State arrays from GameObject.saveState for the kinds saved at the checkpoint; element 0 of
	 * each is the object's uid.
	 */
	public static int savedObjects[][];
	public static int savedCount;
	public static int savedChoice;
	/**
	 * Player position for the next level build in 8-bit fixed point, or -1 and -1 when there is no
	 * checkpoint; pendingFlip is its facing.
	 */
	public static int pendingX;
	public static int pendingY;
	public static boolean pendingFlip;
	/**
	 * Event number sent with value 1 after a checkpoint rebuild, or 0 for none.
	 */
	public static int pendingValue;
	/**
	 * True once a checkpoint has been saved; applyLevelSetup then skips script 1.
	 */
	public static boolean levelSaved;
	/**
	 * Number of uids in removedIds: objects removed since the level started, at most 200.
	 */
	public static int removedCount;
	public static int removedIds[];
	/**
	 * removedIds as they stood at the last checkpoint; addObject drops any new object whose uid
	 * appears here.
	 */
	public static int savedIdCount;
	public static int savedIds[];
	/**
	 * Row of menuTable being shown; menuItem indexes into it.
	 */
	public static int menuPage;
	public static int menuItem;
	/**
	 * Item label shown before a change, used while the labels slide or the arrows animate.
	 */
	public static int menuLastItem;
	/**
	 * Index 0 is a heading (39 for none), indexes 1 to length-3 are selectable, and the last two
	 * are the left and right key actions. openMenu points it at a menuTable row, so changing
	 * hidden bits here changes the table itself.
	 */
	public static int menuItems[];
	public static int menuCount;
	/**
	 * Positive while a confirmed choice blinks before menuAction runs. Negative, counting up from
	 * -7, while the arrows close and reopen around a new page.
	 */
	public static int menuAnimTimer;
	public static int menuAnimTarget;
	public static int menuAnimDir;
	/**
	 * Frames left of a 6-step slide between two labels; menuSlideDir gives its direction.
	 */
	public static int menuSlideStep;
	public static int menuSlideDir;
	/**
	 * X positions of the two arrows beside the main-menu label, 48 and 192 at rest.
	 */
	public static int menuLeftX;
	public static int menuRightX;
	/**
	 * Frame count for the blink of the selected item: 4 frames lit, then 4 plain.
	 */
	public static int blinkTimer;
	// Item 39 marks an empty slot; bit 0x20000 hides an item
	private static int menuTable[][] = {
		{
			39, 1, 2, 3, 5, 6, 7, 39, 36
		}, {
			39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
			17, 18, 35, 36
		}, {
			3, 19, 21, 35, 36
		}, {
			39, 23, 3, 5, 24, 25, 7, 35, 36
		}, {
			39, 26, 28, 27
		}, {
			39, 32, 34, 33
		}, {
			39, 29, 31, 30
		}
	};
	public static boolean hintsEnabled = true;
	public static boolean soundEnabled = true;
	/**
	 * Stack of saved screens, eight deep, each entry holding state, menu page and item.
	 * screenDepthIndex is -1 when the stack is empty.
	 */
	private static int screenStack[] = new int[8];
	private static int screenMenuStack[] = new int[8];
	private static int screenItemStack[] = new int[8];
	private static int screenDepthIndex;
	/**
	 * Which updateLoading step runs next. One step runs per frame, so the progress bar repaints
	 * between slow loads.
	 */
	public static int loadStep;
	/**
	 * True when a level is loaded to be played. False when returnToTitle loads a level only to
	 * build its backdrop objects behind the title fade.
	 */
	public static boolean loadingFromMenu;
	public static int introPage;
	public static int introTextId;
	public static int introTextMax;
	/**
	 * 0 draws the title dividers still, 1 animates them apart, 3 keeps drawing without counting.
	 */
	public static int fadeMode;
	public static int fadeStep;
	/**
	 * Y positions of the two divider lines. They move by the step fields during a fade, and
	 * computeClip uses them as the view edges.
	 */
	public static int dividerTop;
	public static int dividerBottom;
	public static int dividerTopStep;
	public static int dividerBottomStep;
	public static boolean fadeWithSprite;
	/**
	 * Frames shown by waitFrames, starting at -1; drawLogo times its effect from it.
	 */
	public static int frameCounter;
	/**
	 * Flame colours, one per drawn layer, dropped after the intro.
	 */
	public static int palette[] = {
		3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
	};
	/**
	 * 8 layers of 20 rows, each row a pair of left and right insets in pixels for the logo's flame
	 * lines.
	 */
	public static int backdropPoints[] = new int[320];
	/**
	 * Key bits from mapKey. heldKeys is as seen last frame, pressedKeys is down this frame but not
	 * last, currentKeys is as set by key events, releasedKeys holds keys released before any frame
	 * saw them.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int currentKeys;
	public static int releasedKeys;
	/**
	 * Frames during which key events are ignored; gameLoop counts it down.
	 */
	public static int inputDelay;
	/**
	 * 3 after a tap on the 0x1010 keys and 4 after a second tap within 500 ms; 5 and 6 likewise
	 * for the 0x2040 keys.
	 */
	public static int tapCount;
	public static long lastTapTime;
	/**
	 * Five string tables: 0 and 1 from /d2, 2 from /d1 for the intro, 3 from the current level.
	 * Each offset entry is the position just after a string's end byte.
	 */
	private static byte textData[][] = new byte[5][];
	private static short textOffsets[][] = new short[5][];
	/**
	 * Chunked resource file being read. chunkPositions holds start offsets, chunkCache holds every
	 * chunk when cached, and otherwise chunkStream is a forward-only reader with chunkReadPos the
	 * next unread chunk.
	 */
	public static String chunkName;
	public static int chunkCount;
	public static int chunkReadPos;
	public static int chunkPositions[];
	public static byte chunkCache[][];
	public static InputStream chunkStream;
	/**
	 * Two bytes per sound. Bits 0xa of the first byte mark ADPCM data; pauseSound tests the
	 * second.
	 */
	public static byte soundFlags[];
	public static String soundTypes[] = {
		"audio/x-wav", "audio/midi", "audio/vnd.qcelp"
	};
	public static SoundPlayer soundPlayerThread;
	/**
	 * Sound to replay on resume when no player thread exists, or -1 for none.
	 */
	public static int pendingSound = -1;
	public static int soundSlot;
	public static ByteArrayInputStream soundStreams[];
	public static Player currentPlayer;
	/**
	 * playSound refuses any sound within 1000 ms of this time; callers set it to now minus 1000 so
	 * that a sound can start at once.
	 */
	public static long lastSoundTime = 0L;
	/**
	 * Chunk 6 of /d2. It holds 40 bytes of WAV header, 16 shorts from offset 40 giving the step
	 * index change for each 4-bit code, and step sizes as shorts from offset 72.
	 */
	public static byte adpcmTable[];

	/**
	 * Makes this canvas current and starts the worker thread that runs run. gameCanvas is set
	 * first because that thread's static code uses it.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		gameCanvas = this;
		Display.getDisplay(GloftKIKO.midlet).setCurrent(this);
		(new Thread(this)).start();
	}

	/**
	 * Called after onPause. It puts this canvas back on the display only if onPause asked for it,
	 * and asks for a repaint either way.
	 */
	public final void resumeDisplay()
	{
		if(displayPending)
		{
			displayPending = false;
			Display.getDisplay(GloftKIKO.midlet).setCurrent(this);
		}
		repaint();
	}

	/**
	 * Runs on the worker thread. loadStartup provides the font and intro strings that runIntro
	 * draws, and gameLoop returns only once state becomes 0.
	 */
	public final void run()
	{
		Thread.yield();
		loadStartup();
		runIntro();
		gameLoop();
	}

	/**
	 * Draws one frame. All game logic runs inside renderFrame here, on the display thread, while
	 * the worker thread waits in serviceRepaints.
	 */
	public final void paint(Graphics g)
	{
		if(painting)
			return;
		painting = true;
		// Sound restarts only after showNotify, which sets both flags; onPause sets only
		// needsResume.
		if(needsResume)
		{
			if(needsSoundResume)
			{
				resumeSound();
				needsSoundResume = false;
			}
			needsResume = false;
		}
		renderFrame(g);
		painting = false;
	}

	/**
	 * Marks the canvas for re-display and stops sound; the next paint clears needsResume.
	 */
	public final void onPause()
	{
		needsResume = true;
		displayPending = true;
		pauseSound();
		stopSound();
	}

	public static void shutdown()
	{
		stopSound();
		if(soundPlayerThread != null)
			SoundPlayer.requestStop();
		Display.getDisplay(GloftKIKO.midlet).setCurrent(null);
	}

	/**
	 * Runs when the canvas is hidden. waitFrames and gameLoop stop requesting frames until
	 * showNotify, and overlayFlags -1 makes the HUD redraw in full afterwards.
	 */
	public final void hideNotify()
	{
		hidden = true;
		pauseSound();
		stopSound();
		overlayFlags = -1;
		stateStep = 0;
		// During play with no end state and no message up, the pause menu opens so that play is
		// still paused on return, and stateStep -1 makes updatePauseMenu redraw in full. The pause
		// menu itself also gets -1.
		switch(state)
		{
		case 8:
			if(levelEndState == 0)
			{
				if(endValue >= 0)
					return;
				pushScreen();
				state = 9;
				openMenu(3, 1);
				break;
			}
			return;

		case 9:
			break;

		default:
			return;
		}
		stateStep = -1;
	}

	/**
	 * Ignores keys for 5 frames and has the next paint restart sound.
	 */
	public final void showNotify()
	{
		setInputDelay(5);
		hidden = false;
		needsResume = true;
		needsSoundResume = true;
	}

	/**
	 * Reads /d1 fully into memory. Chunks 0 to 2 are the splash, intro and font sprites, 3 to 6
	 * the Sprite data, per-level sprite list, object definitions and resource index, and 7 and 8
	 * text table 2. Any exception is swallowed and leaves the later fields null.
	 */
	private static void loadStartup()
	{
		try
		{
			Sprite.animOffsets[0] = 0;
			GameObject.sharedObject = null;
			SoundPlayer.requestedTrack = -1;
			System.gc();
			openResource("/d1", true);
			Sprite.dataTable = getChunk(3, false);
			spriteTable = getChunk(4, false);
			objectDefinitions = getChunk(5, false);
			resourceIndex = getChunk(6, false);
			splashSprite = new Sprite();
			splashSprite.load(getChunk(0, false), 0);
			introSprite = new Sprite();
			introSprite.load(getChunk(1, false), 0);
			loadTextTable(2, getChunk(7, false), getChunk(8, false));
			fontSprite = new Sprite();
			fontSprite.load(getChunk(2, false), 0);
			fontSprite.init();
			closeResource();
		}
		catch(Exception ex) { }
	}

	/**
	 * Repaints frames plus one times, since frameCounter starts at -1, with each frame at least
	 * delay ms apart. While hidden it spins without counting. A negative time difference ends the
	 * wait early, so a clock set back cannot stall it. Example: waitFrames(168, 20) draws
	 * frameCounter -1 to 167, about 3.4 s.
	 */
	private static void waitFrames(int frames, int delay)
	{
		long startTime = System.currentTimeMillis();
		frameCounter = -1;
		while(frameCounter < frames)
		{
			Thread.yield();
			if(hidden)
				continue;
			flushFrame();
			frameCounter++;
			long timeDiff;
			do
			{
				Thread.yield();
			} while((timeDiff = System.currentTimeMillis() - startTime) < delay && timeDiff >= 0L);
			startTime = System.currentTimeMillis();
		}
	}

	/**
	 * Shows the logo, then intro pages 0, 1 and 2 for 11, 14 and 31 frames at 100, 100 and 50 ms.
	 * It then loads the main data and leaves menu page 5 showing, whose key actions 34 and 33 turn
	 * sound off or on and go to the title. Intro-only data is dropped afterwards.
	 */
	private static void runIntro()
	{
		state = 1;
		waitFrames(168, 20);
		state = 2;
		introPage = 0;
		waitFrames(10, 100);
		introPage = 1;
		waitFrames(13, 100);
		introPage = 2;
		waitFrames(30, 50);
		loadResources();
		stateStep = 0;
		state = 5;
		fadeMode = 0;
		openMenu(5, 1);
		introSprite = null;
		splashSprite = null;
		palette = null;
		backdropPoints = null;
		unloadTextTable(2);
	}

	/**
	 * Loads /d2 (sine table, text tables 0 and 1, sounds), the sprites kept for the whole game
	 * from /s, and the saved settings, then allocates the object lists and clears level state.
	 * releaseChunk after each text table lets the cache drop its reference while the table keeps
	 * the array.
	 */
	private static void loadResources()
	{
		openResource("/d2", true);
		GameObject.sinTable = new short[181];
		byte data[] = getChunk(0, false);
		// Chunk 0 holds 181 little-endian shorts for GameObject.sinTable.
		for(int i = 0; i < 181; i++)
			GameObject.sinTable[i] = readShort(data, i << 1);

		loadTextTable(0, getChunk(1, false), getChunk(2, false));
		releaseChunk(1);
		releaseChunk(2);
		loadTextTable(1, getChunk(3, false), getChunk(4, false));
		releaseChunk(3);
		releaseChunk(4);
		loadSounds();
		closeResource();
		sprites = new Sprite[30];
		try
		{
			openResource("/s", true);
			int i = 0;
			int entry = 0;
			while(i < 30)
			{
				// Negative pack number: sprite stays loaded for the whole game
				if(resourceIndex[entry] < 0)
				{
					sprites[i] = new Sprite();
					sprites[i].load(getChunk(resourceIndex[entry + 1], false), 0);
					releaseChunk(resourceIndex[entry + 1]);
				}
				i++;
				entry += 4;
			}
			closeResource();
			System.gc();
		}
		catch(Exception ex) { }
		accessSettings(false);
		version = GloftKIKO.midlet.getAppProperty("MIDlet-Version");
		uiObjects = new GameObject[64];
		objects = new GameObject[200];
		flaggedObjects = new GameObject[200];
		specialObjects = new GameObject[200];
		removedIds = new int[200];
		savedIds = new int[200];
		undoStack = new short[32];
		undoTop = -1;
		levelIndex = -1;
		resetScreenStack();
		// levelIndex is -1 here and requestedLevel starts at 0, so every level field starts null.
		unloadLevelIfChanged();
		System.gc();
	}

	/**
	 * Each frame lasts at least 83 ms, about 12 a second, but the wait is skipped until paint
	 * clears needsResume. On exit the settings are saved before the MIDlet is destroyed.
	 */
	private static void gameLoop()
	{
		while(state != 0)
		{
			Thread.yield();
			if(hidden)
				continue;
			if(inputDelay > 0)
				inputDelay--;
			long frameStart = System.currentTimeMillis();
			flushFrame();
			if(!gameCanvas.needsResume)
			{
				long elapsed;
				do
				{
					Thread.yield();
				} while((elapsed = System.currentTimeMillis() - frameStart) < 83L && elapsed >= 0L);
			}
		}

		accessSettings(true);
		GloftKIKO.midlet.destroyApp(true);
	}

	private static void flushFrame()
	{
		gameCanvas.repaint();
		gameCanvas.serviceRepaints();
	}

	private static void renderFrame(Graphics g)
	{
		// pressedKeys holds bits that are down now but were not down last frame. With currentKeys
		// 0x20 and heldKeys 0, pressed is 0x20 this frame and 0 the next.
		pressedKeys = ~heldKeys & currentKeys;
		heldKeys = currentKeys;
		graphics = g;
		setClip(0, 0, 240, 300);
		switch(state)
		{
		case 1:
			drawLogo();
			break;

		case 2:
			drawIntroText();
			break;

		case 4:
			updateFade();
			break;

		case 5:
			updateMainMenu();
			break;

		case 6:
			updateLoading();
			break;

		case 7:
			updateLevelIntro();
			break;

		case 8:
			updateRunning();
			break;

		case 9:
			updatePauseMenu();
			break;

		case 11:
			updateTextPages();
			break;

		// The other-games screen, in the game's 240x300 area; a new one loads from step 0.
		case 12:
			if(adScreen == null)
			{
				adScreen = new AdSplashScreen(240, 300, GloftKIKO.midlet, AdOverlay.overlay, 3, true, "KK", new String[] {"GAME1", "GAME2", "GAME3"},
						new String[] {getString(1, 50), getString(1, 51), getString(1, 52), getString(1, 53)}, getString(1, 54), getString(1, 55));
				AdOverlay.texts = new String[] {getString(1, 56), getString(0, 27), getString(0, 28)};
			}
			// Its actions from the menus' key groups: 3 LEFT, 4 RIGHT, 5 UP, 6 DOWN, 7 SELECT; the
			// left soft key (1) opens and answers the prompt, the right one (2) closes it.
			if(adScreen.loadStep(g, (pressedKeys & 0x1010) != 0 ? 3 : (pressedKeys & 0x2040) != 0 ? 4 : (pressedKeys & 0x404) != 0 ? 5
					: (pressedKeys & 0x900) != 0 ? 6 : (pressedKeys & 0x4020) != 0 ? 7 : (pressedKeys & 0x8000) != 0 ? 1
					: (pressedKeys & 0x10000) != 0 ? 2 : 0))
			{
				adScreen = null;
				popScreen();
			}
			break;

		default:
			break;
		}
		// A key released before any frame saw it stays in currentKeys for exactly this one frame,
		// so a quick tap still counts as a press.
		if(releasedKeys != 0)
			currentKeys = 0;
		releasedKeys = 0;
		graphics = null;
	}

	/**
	 * 39 means no label.
	 */
	private static void drawButtonHints(Graphics g, int leftItem, int rightItem)
	{
		fontSprite.highlight = 0;
		if(leftItem != 39)
			fontSprite.drawString(g, getString(0, leftItem), 2, 298, Graphics.BOTTOM | Graphics.LEFT);
		if(rightItem != 39)
			fontSprite.drawString(g, getString(0, rightItem), 238, 298, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Linear search of objects by objectId, which is not the uid; returns the first match or null.
	 */
	public static GameObject findObjectById(int objectId)
	{
		for(int i = 0; i < objectCount; i++)
			if(objects[i].objectId == objectId)
				return objects[i];

		return null;
	}

	/**
	 * Adds a new object to the lists that match its layer and kind. uids are handed out even to
	 * objects skipped because of a checkpoint, so the third object added during a build gets uid 3
	 * on every build.
	 */
	public static void addObject(GameObject obj)
	{
		if(idCounter >= 0)
		{
			obj.uid = ++idCounter;
			// Objects removed before the checkpoint are not spawned again
			for(int j = 0; j < savedIdCount; j++)
				if(obj.uid == savedIds[j])
					return;

		}
		else
			obj.uid = -1;
		if(obj.layer == 0)
		{
			// Past 64 layer-0 objects, or 200 others, new objects are left out of every list.
			if(uiCount < 64)
			{
				uiObjects[uiCount] = obj;
				uiCount++;
			}
			return;
		}
		if(objectCount < 200)
		{
			objects[objectCount] = obj;
			objectCount++;
			if((obj.kind & 0x80000) != 0)
			{
				flaggedObjects[flaggedCount] = obj;
				flaggedCount++;
				return;
			}
			if(obj.kind == 0x800019)
			{
				specialObjects[specialCount] = obj;
				specialCount++;
			}
		}
	}

	/**
	 * Marks an object removed; it leaves objects at the next compaction in updateObjects. Its uid
	 * is remembered for checkpoints unless it has none or is the player or the companion.
	 */
	public static void removeObject(GameObject obj)
	{
		if(obj == null)
			return;
		if(obj.uid != -1 && removedCount < removedIds.length && obj != player && obj != GameObject.companion)
			removedIds[removedCount++] = obj.uid;
		if((obj.kind & 0x80000) != 0)
		{
			for(int i = 0; i < flaggedCount; i++)
			{
				if(flaggedObjects[i] != obj)
					continue;
				flaggedObjects[i] = flaggedObjects[flaggedCount - 1];
				flaggedObjects[flaggedCount - 1] = null;
				flaggedCount--;
				break;
			}

			if((obj.flags & 0x8000) != 0)
			{
				GameObject.activeCount--;
				// When the last 0x8000 object goes while bossScript is 0 or more, a 13-frame
				// countdown starts, and updateRunning then runs script bossScript.
				if(GameObject.activeCount <= 0 && bossScript >= 0)
					bossCountdown = 13;
			}
		}
		obj.flags |= 0x1000;
	}

	/**
	 * Flag bits: 1 clears the checkpoint and the objects; 2 builds the level objects; 8 starts
	 * play with level music and, unless resumed from a checkpoint, script 1; 0x10 builds backdrop
	 * objects only; 0x20 starts the title fade and its music. Menu item 24 passes 11, 1+2+8, which
	 * restarts the level from scratch.
	 */
	private static void applyLevelSetup(int flags)
	{
		// Collision cells changed by pushTile go back to their loaded values before anything is
		// rebuilt.
		popTiles();
		if((flags & 1) != 0)
		{
			resetCheckpoint();
			clearObjects();
		}
		if((flags & 2) != 0)
		{
			loadLevel(false);
			GameObject.allowLoop = levelIndex != 1;
		}
		if((flags & 8) != 0)
		{
			state = 8;
			// Level types 0 and 2 play sound 1, and type 1 plays sound 2.
			if(levelType != 0 && levelType != 2)
			{
				if(levelType == 1)
					playSound(2);
			}
			else
				playSound(1);
			if(!levelSaved)
				startScript(1, false);
			setInputDelay(10);
		}
		if((flags & 0x10) != 0)
		{
			loadLevel(true);
			sprites[28].prepareFrame(0, 0, -1, -1);
		}
		if((flags & 0x20) != 0)
		{
			startFade(0, -11, 11, true);
			stopSound();
			// Pushes lastSoundTime back one second so that the 1000 ms gap in playSound cannot
			// block the title music.
			lastSoundTime = System.currentTimeMillis() - 1000L;
			playSound(0);
			setInputDelay(10);
		}
	}

	/**
	 * Clears the camera and objects. When a different level is requested, it also drops per-level
	 * sprites, maps, images, stars, script and text so their memory is freed before the next load.
	 * A checkpoint survives only if it belongs to the requested level.
	 */
	private static void unloadLevelIfChanged()
	{
		cameraOriginX = 0;
		cameraOriginY = 0;
		cameraX = 0;
		cameraY = 0;
		if(levelIndex != requestedLevel)
		{
			undoTop = -1;
			int i = 0;
			int entry = 0;
			while(i < 30)
			{
				// Non-negative pack numbers mark sprites loaded per level; sprites with negative
				// ones stay.
				if(resourceIndex[entry] >= 0)
					sprites[i] = null;
				i++;
				entry += 4;
			}

			tileIndex = null;
			backdropMap = null;
			tileRefs = null;
			mainMap = null;
			tileImages = null;
			starX = null;
			starY = null;
			starSpeed = null;
			starSize = null;
			collisionGrid = null;
			scriptData = null;
			levelData = null;
			unloadTextTable(3);
			levelIndex = -1;
		}
		if(checkpointLevel != requestedLevel)
			resetCheckpoint();
		// Drops the frames prepared for sprite 28 by applyLevelSetup flag 0x10.
		if(sprites[28] != null)
			sprites[28].frames = null;
		clearObjects();
	}

	/**
	 * Drops every object and every special object reference, then resets per-level HUD, camera and
	 * script state.
	 */
	private static void clearObjects()
	{
		player = null;
		GameObject.sharedObject = null;
		GameObject.hero = null;
		GameObject.boss = null;
		GameObject.targetObject = null;
		GameObject.companion = null;
		GameObject.altHero = null;
		GameObject.trackedObject = null;
		GameObject.linkedObject = null;
		GameObject.attachedObject = null;
		GameObject.cachedObject = null;
		for(int i = 0; i < 64; i++)
			uiObjects[i] = null;
		uiCount = 0;
		for(int i = 0; i < 200; i++)
			objects[i] = null;
		objectCount = 0;
		for(int i = 0; i < 200; i++)
			flaggedObjects[i] = null;
		flaggedCount = 0;
		for(int i = 0; i < 200; i++)
			specialObjects[i] = null;
		specialCount = 0;
		resetState();
		System.gc();
	}

	/**
	 * Most fields go to -1, meaning none. endScript acts only if a script is still running.
	 */
	private static void resetState()
	{
		GameObject.activeCount = 0;
		GameObject.tickCount = 0;
		levelEndState = 0;
		lastViewX = -1;
		lastViewY = -1;
		overlayFlags = -1;
		zoomLevel = 0;
		zoomSpeed = 0;
		panLevel = 0;
		panSpeed = 0;
		shakeAmount = 0;
		menuChoice = -1;
		bossScript = -1;
		bossCountdown = -1;
		endValue = -1;
		hintIndex = -1;
		bonusTimer = -1;
		captionId = -1;
		captionIcon = -1;
		scriptPaused = false;
		starsEnabled = true;
		lastEnergyBar = -1;
		energyBarTimer = 0;
		lastSecondBar = -1;
		secondBarTimer = 0;
		lastBossBar = -1;
		bossBarTimer = 0;
		endScript();
	}

	/**
	 * A record is a count byte followed by that many little-endian shorts: type, x, y in pixels,
	 * then up to 14 params. Pixels become units via *16/22, so 44 becomes 32. With backdropOnly set, only
	 * kind 0x400015 objects are built. While idCounter is 0 or more, addObject numbers objects in
	 * file order, so the same level gives the same uids on every load and checkpoint data can find
	 * them again.
	 */
	private static void loadLevel(boolean backdropOnly)
	{
		idCounter = 0;
		int pos = 0;
		byte data[];
		if((data = levelData) == null)
			return;
		int values[] = new int[17];
		int params[] = new int[14];
		while(pos < data.length) 
		{
			for(int i = 0; i < 17; i++)
				values[i] = 0;
			// Every value is read as a signed short; values a record leaves out stay 0.
			int count = data[pos++] & 0xff;
			for(int i = 0; i < count; i++)
				values[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

			int type = values[0];
			// Example: a record at pixel 220 lands at 220*16/22 = 160 units, ten 16-unit tiles.
			int x = values[1] * 16 / 22;
			int y = values[2] * 16 / 22;
			for(int i = 0; i < 14; i++)
				params[i] = values[i + 3];
			int def;
			// objectDefinitions has 37 four-byte entries, and byte 0 of each is compared with
			// type; records whose type is not found build nothing.
			for(def = 0; def < 148 && type != (objectDefinitions[def] & 0xff); def += 4);
			if(def < 148)
			{
				// Bytes 0 to 2 form the 24-bit kind, so its low byte equals the type; byte 3 is
				// the variant.
				int kind = readInt(objectDefinitions, def) & 0xffffff;
				byte variant = objectDefinitions[def + 3];
				if(backdropOnly && kind != 0x400015)
					continue;
				// Kind bit 0x20000 is the player. It starts at the checkpoint position if one is
				// pending, otherwise at this record's position with its facing from the first
				// parameter. The camera jumps there without easing.
				if((kind & 0x20000) != 0)
				{
					if(pendingX == -1 && pendingY == -1)
					{
						pendingX = x << 8;
						pendingY = y << 8;
						pendingFlip = params[0] != 0;
					}
					player = new GameObject(kind, variant, 0, 0, null);
					player.place(pendingX, pendingY, pendingFlip);
					updateCamera();
					cameraOriginX = cameraX;
					cameraOriginY = cameraY;
					continue;
				}
				// This kind is placed 16 units beside the player's start, on the side chosen by
				// pendingFlip.
				if(kind == 0x50003)
				{
					x = (pendingX >> 8) - (pendingFlip ? -16 : 16);
					y = pendingY >> 8;
				}
				new GameObject(kind, variant, x, y, params);
			}
		}
		idCounter = -1;
		GameObject.setSpawnLimit(levelType == 2 ? 256 : 5);
		// Runs after all objects exist, so the saved states can find their uids.
		restoreCheckpoint();
		// A checkpoint's event number is sent through handleEvent with value 1, except for
		// backdrop-only builds.
		if(pendingValue != 0 && !backdropOnly)
			handleEvent(pendingValue, 1);
		System.gc();
	}

	/**
	 * Decodes a count at byte 2 and that many little-endian shorts from byte 3. Bytes 0 and 1 are
	 * skipped here; in refData they hold the map size. A null chunk gives null.
	 */
	private static short[] bytesToShorts(byte data[])
	{
		if(data == null)
			return null;
		int count;
		short values[] = new short[count = data[2] & 0xff];
		int pos = 3;
		for(int i = 0; i < count; i++)
			values[i] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));

		return values;
	}

	/**
	 * Per level, spriteTable holds a level type byte, a count byte and that many sprite ids, so an
	 * earlier level is skipped by 2 + count bytes. resourceIndex has four bytes per sprite: pack
	 * number, first chunk, number of frame chunks, and a flag for pre-rendering.
	 */
	private static void loadLevelSprites()
	{
		int pos = 0;
		int level = 0;
		// Example: for levelIndex 2 with counts 3 and 4 in the first two entries, pos becomes
		// (2+3)+(2+4) = 11.
		while(level++ < levelIndex)
			pos += 2 + spriteTable[pos + 1];
		levelType = spriteTable[pos++];
		byte count = spriteTable[pos++];
		byte openPack = -1;
		for(int i = 0; i < count; i++)
		{
			byte spriteId = spriteTable[pos++];
			int entry = spriteId << 2;
			// A pack file is reopened only when the pack number changes, and streamed packs read
			// only forwards. Sprites listed from one pack must therefore come in rising chunk
			// order, or getChunk returns null.
			if(openPack != resourceIndex[entry])
			{
				openPack = resourceIndex[entry];
				openResource(new StringBuffer().append("/s").append(resourceIndex[entry]).toString(), false);
			}
			entry++;
			sprites[spriteId] = new Sprite();
			sprites[spriteId].load(getChunk(resourceIndex[entry], false), 0);
			entry++;
			// A positive frame count loads frame 0 with no extra data, then frames 1 to count-1
			// from the chunks after the sprite's first chunk.
			if(resourceIndex[entry] > 0)
			{
				sprites[spriteId].loadFrames(0, null);
				for(int j = 1; j < resourceIndex[entry]; j++)
				{
					byte frameData[] = getChunk(resourceIndex[entry - 1] + j, false);
					sprites[spriteId].loadFrames(j, frameData);
				}
			}
		}

		closeResource();
		// For sprites 0 to 24 whose fourth resource byte is positive, every frame is prepared up
		// front and the source caches are dropped to save memory.
		int i = 0;
		int entry = 3;
		while(i < 25)
		{
			if(sprites[i] != null && resourceIndex[entry] > 0)
			{
				for(int k = 0; k < sprites[i].frameCount; k++)
					sprites[i].prepareFrame(k, 0, -1, -1);

				sprites[i].frameCache = null;
				sprites[i].paletteCache = null;
				sprites[i].paletteTable = null;
				System.gc();
			}
			i++;
			entry += 4;
		}
	}

	/**
	 * /l0a has five chunks per level (tiles, refs, backdropMap, mainMap, collision). /l0b has
	 * four per level (objects, script, text, text offsets).
	 */
	private static void loadLevelData()
	{
		openResource("/l0a", false);
		int base = levelIndex * 5;
		byte tileData[] = getChunk(0 + base, false);
		byte refData[] = getChunk(1 + base, false);
		backdropMap = getChunk(2 + base, false);
		mainMap = getChunk(3 + base, false);
		collisionGrid = getChunk(4 + base, false);
		// Levels 0 to 8 without their own backdropMap use shared chunks. The highest per-level chunk
		// read above is 8*5+4 = 44, so chunks 55 to 58 still lie ahead of the forward-only stream.
		if(levelIndex < 9 && backdropMap == null)
		{
			int shared = levelIndex != 1 && levelIndex != 2 && levelIndex != 6 ? 0 : 1;
			tileData = getChunk(shared != 0 ? 57 : 55, false);
			backdropMap = getChunk(shared != 0 ? 58 : 56, false);
		}
		closeResource();
		// refData bytes 0 and 1 are the map size in tiles; bytesToShorts skips them.
		mapWidth = refData[0] & 0xff;
		mapHeight = refData[1] & 0xff;
		openResource("/l0b", false);
		base = levelIndex * 4;
		levelData = getChunk(0 + base, false);
		scriptData = getChunk(1 + base, false);
		loadTextTable(3, getChunk(2 + base, false), getChunk(3 + base, false));
		closeResource();
		tileIndex = bytesToShorts(tileData);
		tileRefs = bytesToShorts(refData);
		System.gc();
		cameraOriginX = 0;
		cameraOriginY = 0;
	}

	/**
	 * Runs one loading step. Step 2 reads level data, 3 its sprites, 4 the main tile images from
	 * /t plus levelType, and 5 the backdrop tiles from /ts, with palette 1 on level 2. Steps 3 to
	 * 5 rely on levelType, tileRefs and tileIndex set by the earlier steps.
	 */
	private static void loadResourceType(int level, int step)
	{
		switch(step)
		{
		case 2:
			levelIndex = level;
			loadLevelData();
			return;

		case 3:
			loadLevelSprites();
			return;

		case 4:
			{
				String s = new StringBuffer().append("/t").append(levelType).toString();
				scrolling = levelType != 1;
				tileImages = loadImages(s, tileRefs, 0);
				if(levelType == 2)
				{
					initStars();
					return;
				}
				break;
			}

		case 5:
			backTileImages = loadImages("/ts", tileIndex, levelIndex == 2 ? 1 : 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Sets bit 0 in a rectangle of collision cells given in tiles.
	 */
	public static void markTiles(int left, int top, int width, int height)
	{
		for(int y = 0; y < height; y++)
		{
			int pos = left + (top + y) * mapWidth;
			for(int x = 0; x < width; x++)
				collisionGrid[pos++] |= 1;
		}
	}

	/**
	 * Builds one image per reference from the first sprite in the file. Negative references leave
	 * null entries, which drawTiles skips. After an exception the result may be partly filled or
	 * null.
	 */
	private static Image[] loadImages(String path, short refs[], int paletteIndex)
	{
		Image images[] = null;
		try
		{
			openResource(path, true);
			Sprite sprite = new Sprite();
			sprite.load(getChunk(0, false), 0);
			closeResource();
			images = new Image[refs.length];
			sprite.highlight = paletteIndex;
			for(int i = 0; i < refs.length; i++)
			{
				if(refs[i] >= 0)
					images[i] = sprite.frameImage(refs[i]);
			}
		}
		catch(Exception ex) { }
		System.gc();
		return images;
	}

	/**
	 * Returns bits 1 to 3 of the cell as 0 to 7, or -1 off the map. Example: a cell byte of 0x0b
	 * gives (0x0b & 0xf) >> 1 = 5.
	 */
	public static int tileAt(int x, int y)
	{
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight)
			return (collisionGrid[x + y * mapWidth] & 0xf) >> 1;
		return -1;
	}

	/**
	 * Saves the old byte, then replaces bits 1 to 3 of the cell with type, keeping bit 0 and the
	 * high nibble. type is OR-ed in unshifted, so tileAt later reads type >> 1. At most 16 changes
	 * fit before popTiles runs.
	 */
	public static void pushTile(int x, int y, int type)
	{
		int index = x + y * mapWidth;
		undoStack[++undoTop] = collisionGrid[index];
		undoStack[++undoTop] = (short)index;
		collisionGrid[index] &= 0xf1;
		collisionGrid[index] |= type;
	}

	/**
	 * Pops pairs in reverse order, so a cell changed twice ends with its first saved byte.
	 */
	private static void popTiles()
	{
		while(undoTop >= 0)
		{
			short index = undoStack[undoTop--];
			collisionGrid[index] = (byte)undoStack[undoTop--];
		}
	}

	/**
	 * Dispatches numbered events from script command 43, checkpoint rebuilds and outside callers.
	 * Keys 1 to 3 set the script icon, caption timer and caption. 100 to 199 signal the objects
	 * with that objectId. 200 to 205 drive menu choices, boss scripts, messages and bonus events.
	 * 230, 232 and 248 to 255 handle stars, target removal, sounds, level end, scripts, shake and
	 * camera pause. Other keys do nothing.
	 */
	public static void handleEvent(int key, int value)
	{
		if(key == 1)
		{
			scriptIcon = value;
			overlayFlags |= 2;
			return;
		}
		if(key == 2)
		{
			scriptCaptionTimer = value;
			return;
		}
		if(key == 3)
		{
			scriptCaption = value;
			overlayFlags |= 2;
			return;
		}
		if(key >= 100 && key <= 199)
		{
			for(int j = 0; j < objectCount; j++)
				if(objects[j].objectId == key)
					objects[j].onSignal(value);

			return;
		}
		if(key == 250)
		{
			playSound(value);
			return;
		}
		if(key == 249)
		{
			// Value 100 kills the player with 1000 damage, 0 raises the defeat message through
			// levelEndState, and other values end play showing that message text.
			if(value == 100)
			{
				player.damage(1000, 1);
				return;
			}
			if(value == 0)
			{
				levelEndState = 1;
				return;
			}
			levelEndState = 2;
			showMessage(1, value);
			return;
		}
		if(key == 248)
		{
			// Ends the level only when the player has already run out of energy.
			if(levelEndState == 0 && player != null && player.energy <= 0)
				levelEndState = 1;
			return;
		}
		if(key == 251)
		{
			startScript(value, false);
			return;
		}
		if(key == 255)
		{
			finishLevel(value);
			return;
		}
		if(key == 253)
		{
			setShake(value);
			return;
		}
		if(key == 254)
		{
			// Pausing first snaps the camera target to the player.
			if(value == 1)
				updateCamera();
			scriptPaused = value == 1;
			return;
		}
		if(key == 200)
		{
			menuChoice = value;
			GameObject.activeCount = 0;
			// Choice 4 also starts a countdown from 300 with bonusTimer 4.
			if(menuChoice == 4)
				startBonus(3, 4);
			return;
		}
		if(key == 201)
		{
			// Choices 1 to 3 send the companion to mode 4 when the choice is cleared.
			if(menuChoice == 1 || menuChoice == 2 || menuChoice == 3)
				GameObject.companion.mode = 4;
			menuChoice = -1;
			bonusTimer = -1;
			return;
		}
		if(key == 203)
		{
			showMessage(2, value);
			return;
		}
		if(key == 204)
		{
			if(value == 255)
			{
				bossCountdown = -1;
				bossScript = -1;
				return;
			}
			// Clearing activeCount makes the next removal of a 0x8000 object start bossCountdown,
			// which then runs this script.
			GameObject.activeCount = 0;
			bossScript = value;
			return;
		}
		if(key == 205)
		{
			showCaption(2, -1);
			// Starts the dial bonus with bonusTimer 6 and holds the player in mode 13, sub mode 4,
			// for 20 timer ticks.
			startBonus(1, 6);
			player.mode = 13;
			player.subMode = 4;
			player.timer = 20;
			player.setAnim(56);
			return;
		}
		if(key == 230)
		{
			starsEnabled = value == 1;
			return;
		}
		if(key == 232)
		{
			removeObject(GameObject.targetObject);
			GameObject.targetObject = null;
		}
	}

	/**
	 * Value 255 ends the game with message type 3, which returns to the title, and sets
	 * unlockedStage to -2 so Continue is hidden. Other values name the next level. After levels 2
	 * and 4 it loads at once; otherwise message type 5 shows first and starts the load when
	 * closed. Progress is saved either way.
	 */
	private static void finishLevel(int level)
	{
		if(level == 255)
		{
			showMessage(3, 18);
			unlockedStage = -2;
			playSound(6);
		}
		else
		{
			if(levelIndex != 2 && levelIndex != 4)
			{
				showMessage(5, levelIndex);
				playSound(5);
			}
			else
			{
				state = 6;
				loadStep = 0;
				stateStep = 0;
				loadingFromMenu = true;
			}
			requestedLevel = level;
			checkpointLevel = -1;
			if(maxLevelReached < level)
				maxLevelReached = level;
		}
		accessSettings(true);
	}

	/**
	 * Runs think on every live object that has flag 0x40000000 or passes matches(1), then compacts
	 * the list in order. Objects added during the loop are reached in the same frame, because
	 * objectCount is read on each pass. An exception stops both the loop and the compaction for
	 * that frame.
	 */
	private static void updateObjects()
	{
		try
		{
			for(int i = 0; i < objectCount; i++)
			{
				if((objects[i].flags & 0x1000) == 0 && ((objects[i].flags & 0x40000000) != 0 || objects[i].matches(1)))
					objects[i].think();
			}

			// Compact the list, dropping removed objects
			int j = 0;
			for(int k = 0; k < objectCount; k++)
			{
				if((objects[k].flags & 0x1000) != 0)
				{
					objects[k] = null;
					continue;
				}
				if(j != k)
				{
					objects[j] = objects[k];
					objects[k] = null;
				}
				j++;
			}

			objectCount = j;
		}
		catch(Exception ex) { }
	}

	/**
	 * Runs update after drawing, with the same filter as the think pass in updateObjects.
	 */
	private static void tickObjects()
	{
		for(int i = 0; i < objectCount; i++)
		{
			if((objects[i].flags & 0x40000000) != 0 || objects[i].matches(1))
				objects[i].update();
		}
	}

	/**
	 * Sets cameraX and cameraY from the player, as negated 8-bit fixed point units. 22528, which
	 * is 88 << 8, is half of the 176-unit view. Scrolling levels centre or lead the player
	 * depending on mode and facing; other levels move by whole screens.
	 */
	private static void updateCamera()
	{
		GameObject gameObject = player;
		if(scrolling)
		{
			if(scriptPaused)
				return;
			int riding = gameObject.actionId == 17 ? 1 : 0;
			if(gameObject.mode == 16)
			{
				int bb[] = gameObject.anchor.bounds();
				cameraX = -(bb[0] + bb[2]) / 2 + ((gameObject.flags & 1) == 0 ? 14848 : 29952);
				cameraY = -(bb[1] + bb[3]) / 2 + 8960;
			}
			else if(zoomLevel <= 0 && gameObject.mode != 13 && riding == 0)
			{
				// The lead side follows the facing bit, reversed in mode 10.
				int lookAhead = ((gameObject.flags & 1) == 0 ? 1 : 0) ^ (gameObject.mode == 10 ? 1 : 0);
				if(riding != 0)
					cameraX = -gameObject.posX + (lookAhead != 0 ? 8960 : 35840);
				else if(gameObject.mode != 15 && gameObject.actionId != 77 && gameObject.actionId != 76 && gameObject.actionId != 80 && gameObject.actionId != 79)
					cameraX = -gameObject.posX + (lookAhead != 0 ? 14848 : 29952);
				else
				{
					int bb[] = gameObject.bounds();
					cameraX = -(bb[0] + bb[2]) / 2 + 22528;
				}
				cameraY = -gameObject.posY;
				if((gameObject.flags & 0x400) != 0)
					cameraY += 33792;
				else if((gameObject.flags & 0x800) != 0)
					cameraY += 14848;
				else if(gameObject.mode != 10 && gameObject.mode != 9)
					cameraY = -gameObject.posY + 33792;
				else
					cameraY += 22528;
			}
			else
			{
				int bb[] = gameObject.bounds();
				cameraX = -(bb[0] + bb[2]) / 2 + 22528;
				cameraY = -(bb[1] + bb[3]) / 2 + (clipH / 2 << 8);
			}
			// While riding, the view is shifted by up to 12288, added when the facing bit is set
			// and subtracted otherwise, ramping over 6 frames. After 3 frames the offset is
			// 12288*3/6 = 6144.
			if((gameObject.vars[18] > 4 || riding != 0) && zoomLevel == 0)
			{
				if(riding != 0 && (gameObject.flags & 1) != 0)
					rideLeftFrames++;
				else
					rideLeftFrames = 0;
				if(riding != 0 && (gameObject.flags & 1) == 0)
					rideRightFrames++;
				else
					rideRightFrames = 0;
				cameraX += rideLeftFrames < 6 ? 12288 * rideLeftFrames / 6 : 12288;
				cameraX -= rideRightFrames < 6 ? 12288 * rideRightFrames / 6 : 12288;
				return;
			}
		}
		else
		{
			// Without scrolling the view jumps a whole screen at a time
			int bb[] = gameObject.bounds();
			int x = gameObject.posX;
			int centerY = bb[1] + bb[3] >> 1;
			// Java's remainder keeps the sign, so this rounds towards zero to a multiple of 45056,
			// which is 176 << 8. Example: posX 50000 gives -50000 - (-4944) = -45056, the second
			// screen.
			cameraX = -x;
			cameraX -= cameraX % 45056;
			cameraY = -centerY;
			cameraY -= cameraY % 45056;
		}
	}

	/**
	 * Positive amounts shake vertically, and from 10 upwards also play sound 3; zero or negative
	 * amounts shake horizontally by their magnitude.
	 */
	public static void setShake(int amount)
	{
		if(amount > 0)
		{
			shakeAmount = amount;
			shakeVertical = true;
			if(amount >= 10)
			{
				playSound(3);
				return;
			}
		}
		else
		{
			shakeAmount = -amount;
			shakeVertical = false;
		}
	}

	/**
	 * The zoom bars grow 4 pixels a frame until they reach 32, which takes 8 frames; startZoomOut
	 * also retracts the pan bars.
	 */
	public static void startZoomIn()
	{
		zoomSpeed = 4;
	}

	public static void startZoomOut()
	{
		zoomSpeed = -4;
		panSpeed = -4;
	}

	public static void startPanIn()
	{
		panSpeed = 4;
		hintIndex = -1;
	}

	public static void startPanOut()
	{
		panSpeed = -4;
	}

	/**
	 * Play states use the 242-pixel square, cut to rows 22 to 175 while the script bars rest and
	 * to 240 rows under a caption. The fade and main menu use the space between the dividers, less
	 * 2 pixels at each edge. Example: dividers at 60 and 240 give top 62 and height 174.
	 */
	private static void computeClip()
	{
		int top;
		int height;
		if(state != 4 && state != 5)
		{
			top = 0;
			height = 242;
			if(scriptRunning && scriptBarFrame == 0)
			{
				top = 22;
				height = 154;
			}
			if(captionId >= 0 && height > 240)
				height = 240;
		}
		else
		{
			top = dividerTop + 2;
			height = dividerBottom - dividerTop - 4;
		}
		clipX = 0;
		clipY = top;
		clipW = 242;
		clipH = height;
	}

	/**
	 * Updates the drawn camera, then draws the backdrop tiles, layer-0 objects, main tiles,
	 * objects of layers 2 to 4 or the script objects, stars, and the zoom, pan and shake borders.
	 * In the pause menu the camera is left as it was.
	 */
	private static void drawWorld()
	{
		int shake = 0;
		if(state != 9)
		{
			// Lowest camera offset: the map size in pixels less one view, converted to units. A
			// 30-tile-wide map gives -((660-242) << 8)*16/22 = -77824.
			int minX = -(mapWidth * 22 - 242 << 8) * 16 / 22;
			int minY = -(mapHeight * 22 - 242 << 8) * 16 / 22;
			if(scriptRunning)
			{
				cameraOriginX = focusX;
				cameraOriginY = focusY;
			}
			else if(scrolling)
			{
				if(cameraX > 0)
					cameraX = 0;
				if(cameraX < minX)
					cameraX = minX;
				if(cameraY > 0)
					cameraY = 0;
				if(cameraY < minY)
					cameraY = minY;
				// Eases halfway to the target each frame.
				cameraOriginY = (cameraOriginY + cameraY) / 2;
				cameraOriginX = (cameraOriginX + cameraX) / 2;
			}
			else
			{
				cameraOriginX = cameraX;
				cameraOriginY = cameraY;
			}
			if(shakeAmount > 0)
			{
				// The offset flips sign each frame and shrinks with the count: an amount of 5
				// gives -640, then 4 gives 512.
				shake = shakeAmount << 7;
				if((shakeAmount & 1) != 0)
					shake = -shake;
				if(shakeVertical)
					cameraOriginY += shake;
				else
					cameraOriginX += shake;
				shakeAmount--;
			}
			// Snap the view to whole screen pixels
			cameraOriginX = cameraOriginX * 22 / 16;
			cameraOriginX &= ~0xff;
			cameraOriginX = cameraOriginX * 16 / 22;
			cameraOriginY = cameraOriginY * 22 / 16;
			cameraOriginY &= ~0xff;
			cameraOriginY = cameraOriginY * 16 / 22;
			if(cameraOriginX > 0)
				cameraOriginX = 0;
			if(cameraOriginX < minX)
				cameraOriginX = minX;
			if(cameraOriginY > 0)
				cameraOriginY = 0;
			if(cameraOriginY < minY)
				cameraOriginY = minY;
			zoomLevel += zoomSpeed;
			panLevel += panSpeed;
			if(zoomLevel < 0)
			{
				zoomLevel = 0;
				zoomSpeed = 0;
			}
			if(zoomLevel > 32)
			{
				zoomLevel = 32;
				zoomSpeed = 0;
			}
			if(panLevel < 0)
			{
				panLevel = 0;
				panSpeed = 0;
			}
			if(panLevel > 8)
			{
				panLevel = 8;
				panSpeed = 0;
			}
		}
		int viewX = -(cameraOriginX >> 8);
		int viewY = -(cameraOriginY >> 8);
		try
		{
			// uiObjects get new screen positions only when the view changed; objects are refreshed
			// every frame.
			if(viewX != lastViewX || viewY != lastViewY)
			{
				for(int i = 0; i < uiCount; i++)
					uiObjects[i].refreshScreenPos();
			}
			for(int i = 0; i < objectCount; i++)
				objects[i].refreshScreenPos();
		}
		catch(Exception ex) { }
		computeClip();
		try
		{
			setClip(clipX, clipY, clipW, clipH);
			drawTiles(viewX, viewY, true);
			for(int i = 0; i < uiCount; i++)
			{
				if(uiObjects[i].matches(2))
					uiObjects[i].draw(graphics);
			}
			drawTiles(viewX, viewY, false);
		}
		catch(Exception ex) { }
		try
		{
			setClip(clipX, clipY, clipW, clipH);
			// While the bars are still closing, with scriptBarFrame at 10 or more,
			// drawScriptObjects draws nothing, so only tiles show.
			if(scriptRunning && scriptBarFrame < 10)
			{
				drawScriptObjects();
			}
			else
			{
				for(int layer = 2; layer <= 4; layer++)
				{
					for(int i = 0; i < objectCount; i++)
					{
						// Bit 0x80000000 draws an object even when matches(2) fails.
						if(objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].matches(2)))
							objects[i].draw(graphics);
					}
				}
			}
		}
		catch(Exception ex) { }
		if(levelType == 2)
			drawStars();
		if(zoomLevel > 0)
		{
			setClip(0, 0, 242, 242);
			graphics.setColor(0);
			graphics.fillRect(0, clipY, zoomLevel, clipH);
			graphics.fillRect(242 - zoomLevel, clipY, zoomLevel, clipH);
		}
		if(panLevel > 0)
		{
			setClip(0, 0, 242, 242);
			graphics.setColor(4456448);
			graphics.fillRect(0, 0, 242, panLevel);
			graphics.fillRect(0, 242 - panLevel, 242, panLevel);
		}
		// Levels that do not scroll hide the shaken edges with black 3-pixel strips.
		if(!scrolling && shake != 0)
		{
			setClip(clipX, clipY, clipW, clipH);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 242, 3);
			graphics.fillRect(0, 239, 242, 3);
		}
	}

	/**
	 * Coordinates come from nextInt() % 100, which is -99 to 99, scaled to -239 to 239 and wrapped
	 * when drawn. Speeds are -10 to -6. Sizes are -1, 0 or 1, and any non-zero size draws 2x2.
	 */
	private static void initStars()
	{
		starX = new int[80];
		starY = new int[80];
		starSpeed = new int[80];
		starSize = new byte[80];
		for(int i = 0; i < 80; i++)
		{
			starX[i] = random.nextInt() % 100 * 242 / 100;
			starY[i] = random.nextInt() % 100 * 242 / 100;
			starSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
			starSize[i] = (byte)(random.nextInt() % 2);
		}
		starsEnabled = true;
	}

	/**
	 * Moves each star left by its speed and down 2 pixels unless stars are stopped or the game is
	 * paused, then wraps it into 0 to 241.
	 */
	private static void drawStars()
	{
		for(int i = 0; i < 80; i++)
		{
			if(starsEnabled && state != 9)
			{
				starX[i] += starSpeed[i];
				starY[i] += 2;
			}
			int x = starX[i];
			int y = starY[i];
			while(x < 0)
				x += 242;
			while(x >= 242)
				x -= 242;
			while(y < 0)
				y += 242;
			while(y >= 242)
				y -= 242;
			starX[i] = x;
			starY[i] = y;
			graphics.setColor(16777215);
			if(starSize[i] != 0)
				graphics.fillRect(x, y, 2, 2);
			else
				graphics.fillRect(x, y, 1, 1);
		}
	}

	/**
	 * Draws one tile layer, offset by the sub-tile remainder; viewX and viewY are in units, 16 per
	 * 22-pixel tile. Example: viewX 40 gives offsetX -(55 % 22) = -11, tileX 2 and cols
	 * (40+175)/16 - 2 = 11, so 12 columns cover the 242 pixels. The backdrop wraps on a 22x22
	 * grid.
	 */
	private static void drawTiles(int viewX, int viewY, boolean background)
	{
		setClip(clipX, clipY, clipW, clipH);
		// Level type 2 uses a solid colour for the backdrop.
		if(background && levelType == 2)
		{
			graphics.setColor(2441297);
			graphics.fillRect(0, 0, 242, 242);
			return;
		}
		int offsetX = 0 - viewX * 22 / 16 % 22;
		int offsetY = 0 - viewY * 22 / 16 % 22;
		int tileX = viewX / 16;
		int tileY = viewY / 16;
		int cols = (viewX + 176 - 1) / 16 - tileX;
		int rows = (viewY + 176 - 1) / 16 - tileY;
		if(background && levelType == 0)
		{
			// Fixed 11x11 backdrop that does not scroll
			for(int col = 0; col < 11; col++)
			{
				for(int row = 0; row < 11; row++)
				{
					int tile = backdropMap[col + row * 11] & 0xff;
					graphics.drawImage(backTileImages[tile], col * 22, row * 22, Graphics.TOP | Graphics.LEFT);
				}
			}
			return;
		}
		for(int row = 0; row <= rows; row++)
		{
			int index = (background ? tileX % 22 : tileX) + (background ? (tileY + row) % 22 : tileY + row) * (background ? 22 : mapWidth);
			int y = offsetY + row * 22;
			for(int col = 0; col <= cols; col++)
			{
				int x = offsetX + col * 22;
				int tile;
				if(background)
					tile = backdropMap[index] & 0xff;
				else
					tile = mainMap[index] & 0xff;
				if(background)
				{
					if(tile >= 0 && backTileImages[tile] != null)
						graphics.drawImage(backTileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
				}
				else if(tile >= 0 && tileImages[tile] != null)
					graphics.drawImage(tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
				index++;
			}
		}
	}

	/**
	 * Setting the high overlay bits redraws the whole HUD area next frame.
	 */
	public static void showCaption(int textId, int iconId)
	{
		captionId = textId;
		captionIcon = iconId;
		overlayFlags |= 0xffff0000;
	}

	public static void hideCaption()
	{
		captionId = -1;
		captionIcon = -1;
		overlayFlags |= 0xffff0000;
	}

	/**
	 * A new prompt replaces the current one only when no timed prompt is running. Prompts above 4
	 * are timed: they start at 8, and drawHud counts them down to 1 and then clears them.
	 */
	public static void showPrompt(int index)
	{
		if(hintTimer <= 1)
			hintIndex = index;
		if(index > 4)
			hintTimer = 8;
	}

	/**
	 * Type 1 starts the needle at speed 256, one step a frame. Type 2 starts the gauge at 25 of
	 * 50. Type 3 starts a countdown at 300.
	 */
	public static void startBonus(int type, int time)
	{
		bonusType = type;
		bonusTimer = time;
		switch(bonusType)
		{
		case 1:
			bonusValue = 0;
			dialVelocity = 0;
			needleVelocity = 256;
			return;

		case 2:
			bonusValue = 25;
			dialVelocity = 1;
			return;

		case 3:
			bonusValue = 300;
			break;

		default:
			break;
		}
	}

	/**
	 * Returns true on the frame an event step ends: the needle hitting an end, or the gauge
	 * emptying.
	 */
	public static boolean updateBonus()
	{
		switch(bonusType)
		{
		case 1:
			if((pressedKeys & 0x1010) != 0)
				dialVelocity -= 512;
			if((pressedKeys & 0x2040) != 0)
				dialVelocity += 512;
			if(Math.abs(dialVelocity) > 1024)
			{
				if(dialVelocity < 0)
					dialVelocity = -1024;
				else
					dialVelocity = 1024;
			}
			// Input pushes dialVelocity by 512, clamped to 1024, and it decays by 1/8 each frame.
			// The needle speed grows by 1/24 of itself each frame and is clamped to 1024, i.e. 4
			// steps per frame; 256 moves the needle 1 per frame. Reaching 74 either way costs one
			// bonusTimer.
			dialVelocity -= dialVelocity / 8;
			// Example: after one press dialVelocity is -512 and decays to -448, so needleVelocity
			// goes 256 + 10 - 112 = 154 and bonusValue adds 154 >> 8 = 0 this frame.
			needleVelocity = needleVelocity + needleVelocity / 24 + dialVelocity / 4;
			if(needleVelocity > 1024)
				needleVelocity = 1024;
			else if(needleVelocity < -1024)
				needleVelocity = -1024;
			else if(needleVelocity == 0)
				needleVelocity = 64;
			bonusValue += needleVelocity >> 8;
			if(Math.abs(bonusValue) > 74)
			{
				if(bonusValue < 0)
					bonusValue = -74;
				else
					bonusValue = 74;
				needleVelocity = 0;
				bonusTimer--;
				return true;
			}
			break;

		case 2:
			// Taps add 6, capped at 50; otherwise the gauge drains 1 per frame. Reaching 0 ends
			// the event. At 50 it holds, and drawHud counts bonusTimer down.
			if(bonusValue < 50)
				showPrompt(1);
			if((pressedKeys & 0x4020) != 0)
			{
				// Taps count only below 49, so 48 + 6 = 54 is cut back to 50.
				if(bonusValue < 49)
					bonusValue += 6;
				if(bonusValue > 50)
					bonusValue = 50;
				break;
			}
			if(bonusValue < 50 && bonusValue > 0)
				bonusValue--;
			if(bonusValue == 0)
			{
				bonusTimer = -1;
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Draws a 45-pixel bar, three lines tall, filled up to length in the style's colours and empty
	 * beyond. An odd flash value repaints the filled part light. Styles 1 and 2 change the
	 * colours; any other value uses the default set.
	 */
	private static void drawBar(int x, int y, int style, int length, int flash)
	{
		int edgeColor;
		int middleColor;
		int emptyEdgeColor;
		int emptyMiddleColor;
		switch(style)
		{
		case 1:
			edgeColor = 28592;
			middleColor = 41215;
			emptyEdgeColor = 470582;
			emptyMiddleColor = 538432;
			break;

		case 2:
			edgeColor = 7078145;
			middleColor = 12058624;
			emptyEdgeColor = 4002308;
			emptyMiddleColor = 5838342;
			break;

		default:
			edgeColor = 9699584;
			middleColor = 16711680;
			emptyEdgeColor = 5838342;
			emptyMiddleColor = 6691335;
			break;
		}
		if(length > 0)
		{
			graphics.setColor(edgeColor);
			graphics.drawLine(x, y, x + length, y);
			graphics.drawLine(x, y + 2, x + length, y + 2);
			graphics.setColor(middleColor);
			graphics.drawLine(x, y + 1, x + length, y + 1);
		}
		if(length < 45)
		{
			graphics.setColor(emptyEdgeColor);
			graphics.fillRect(x + length, y, 45 - length + 1, 3);
			graphics.setColor(emptyMiddleColor);
			graphics.drawLine(x + length, y + 1, x + 45, y + 1);
		}
		if((flash & 1) == 1)
		{
			graphics.setColor(13421772);
			graphics.drawLine(x, y, x + length, y);
			graphics.drawLine(x, y + 2, x + length, y + 2);
			graphics.setColor(16777215);
			graphics.drawLine(x, y + 1, x + length, y + 1);
		}
	}

	/**
	 * Scales value against max into 0 to 45, and raises any non-zero value whose result is below 1
	 * to 1. Example: 30 of 100 gives 13, and 1 of 700 gives 1.
	 */
	private static int barLength(int value, int max)
	{
		if(value == 0)
			return 0;
		int length;
		if((length = value * 45 / max) <= 0)
			length = 1;
		if(length > 45)
			length = 45;
		return length;
	}

	/**
	 * Draws prompts and bonus widgets every frame, then either a caption box or the HUD panel with
	 * its three bars, each only on frames that request it through overlayFlags. animate stops the
	 * timers from moving while paused or under a message.
	 */
	private static void drawHud()
	{
		int altActive = player == GameObject.altHero ? 1 : 0;
		int hasCompanion = GameObject.companion != null ? 1 : 0;
		int hasBoss = GameObject.boss != null ? 1 : 0;
		int animate = state != 9 && endValue < 0 ? 1 : 0;
		int panelFrame = 0;
		int overlayFrame = -1;
		if(altActive != 0)
		{
			panelFrame = 2;
			if(hasCompanion != 0)
				overlayFrame = 3;
		}
		else if(hasBoss != 0)
			overlayFrame = 1;
		int energyBar = barLength(player.energy, 100);
		if(lastEnergyBar != energyBar)
		{
			overlayFlags |= 0x20000;
			if(lastEnergyBar >= 0)
				energyBarTimer = 6 - (energyBarTimer & 1);
		}
		if(energyBarTimer > 0)
		{
			energyBarTimer--;
			overlayFlags |= 0x20000;
		}
		int secondBar;
		if(altActive != 0)
		{
			// While player is GameObject.altHero, the second bar shows the companion's energy;
			// otherwise it shows player.vars[14] out of 50.
			if(hasCompanion != 0)
				secondBar = barLength(GameObject.companion.energy, 100);
			else
				secondBar = 0;
		}
		else
			secondBar = barLength(player.vars[14], 50);
		if(lastSecondBar != secondBar)
		{
			overlayFlags |= 0x40000;
			if(lastSecondBar >= 0)
				secondBarTimer = 6 - (secondBarTimer & 1);
		}
		if(secondBarTimer > 0)
		{
			secondBarTimer--;
			overlayFlags |= 0x40000;
		}
		int bossBar = 0;
		if(altActive == 0 && hasBoss != 0)
			bossBar = barLength(GameObject.boss.energy, levelIndex == 5 ? 500 : 700);
		if(lastBossBar != bossBar)
		{
			overlayFlags |= 0x80000;
			if(lastBossBar >= 0)
				bossBarTimer = 6 - (bossBarTimer & 1);
		}
		if(bossBarTimer > 0)
		{
			bossBarTimer--;
			overlayFlags |= 0x80000;
		}
		setClip(0, 0, 240, 300);
		Sprite hud = sprites[29];
		if(hintIndex >= 0)
		{
			if(hintTimer > 1)
			{
				if(bonusTimer >= 0 && (hintIndex == 5 || hintIndex == 13))
					hud.drawFrame(graphics, hintIndex, 120, 240, 0, 0, 0);
				else if(bonusTimer >= 0 && (hintIndex == 7 || hintIndex == 15))
					hud.drawFrame(graphics, hintIndex, 120, 240, 0, 0, 0);
				else
					hud.drawFrame(graphics, hintIndex, 120, 240, 0, 0, 0);
				if(animate != 0)
				{
					hintTimer--;
					if(hintTimer == 1)
						hintIndex = -1;
				}
			}
			else
			{
				int frame = hintIndex;
				// On animated prompt frame 1 with a boss present, frame 2 or 0 is shown instead,
				// depending on which side of the boss the player is.
				if(hasBoss != 0 && frame == 1 && player.vars[23] > 0 && player.vars[23] < 4 && player.vars[16] != 1)
				{
					if(player.posX < GameObject.boss.posX)
						frame = 2;
					else
						frame = 0;
				}
				hud.drawAnimFrame(graphics, frame, hintTimer, 120, 240, 0, 0, 0);
				// Toggles the animation phase between 0 and 1.
				if(animate != 0)
					hintTimer = 1 - hintTimer;
			}
		}
		if(bonusTimer >= 0)
		{
			switch(bonusType)
			{
			case 1:
				if(bonusTimer < 6 && animate != 0)
					bonusTimer--;
				if((bonusTimer & 1) == 0)
				{
					hud.drawFrame(graphics, 16, 120, 232, 0, 0, 0);
					// The needle colour follows |bonusValue|, and three lines one step apart in
					// angle give the needle its width.
					graphics.setColor(128 + Math.abs(bonusValue) * 127 / 90, 255 - Math.abs(bonusValue) * 250 / 90, Math.abs(bonusValue) * 64 / 90);
					graphics.drawLine(120, 232, 120 + (GameObject.cos(bonusValue - 90) * 30 >> 8), 232 + (GameObject.sin(bonusValue - 90) * 30 >> 8));
					graphics.drawLine(120, 232, 120 + (GameObject.cos(bonusValue - 90 - 1) * 30 >> 8),
							232 + (GameObject.sin(bonusValue - 90 - 1) * 30 >> 8));
					graphics.drawLine(120, 232, 120 + (GameObject.cos(bonusValue - 90 + 1) * 30 >> 8),
							232 + (GameObject.sin(bonusValue - 90 + 1) * 30 >> 8));
				}
				break;

			case 2:
				hud.drawFrame(graphics, 17, 120, 212, 0, 0, 0);
				if(bonusValue == 50 && animate != 0)
					bonusTimer--;
				if((bonusTimer & 1) == 0)
				{
					graphics.setColor(Sprite.blendColor(16711680, 255, bonusValue, 50));
					graphics.fillRect(118, 213 - bonusValue, 6, bonusValue);
				}
				break;

			case 3:
				{
					// Countdown in tenths of a second, shown as m:ss
					graphics.setColor(0);
					graphics.fillRect(105, 0, 30, 17);
					fontSprite.highlight = 0;
					// Example: 300 shows "00:30" and 50 shows "00:05".
					String text = new StringBuffer().append("0").append(bonusValue / 600).append(":").toString();
					if(bonusValue < 100)
						text = new StringBuffer().append(text).append("0").toString();
					String timeText = new StringBuffer().append(text).append("").append(bonusValue % 600 / 10).toString();
					if((bonusTimer & 1) == 0)
						fontSprite.drawString(graphics, timeText, 120, 1, Graphics.HCENTER | Graphics.TOP);
					if(bonusValue > 0)
					{
						if(animate != 0)
							bonusValue--;
						break;
					}
					// After the count reaches zero, bonusTimer counts the remaining frames while
					// the text blinks, and at 0 ends the level with message 1.
					if(animate != 0)
					{
						bonusTimer--;
						if(bonusTimer == 0)
						{
							levelEndState = 2;
							showMessage(1, 1);
						}
					}
					break;
				}

			default:
				break;
			}
		}
		if(captionId >= 0)
		{
			// In level types 0 and 1, and during a bonus event, the caption box is redrawn every
			// frame.
			if((overlayFlags & 0x10000) != 0 || bonusTimer >= 0 || levelType == 0 || levelType == 1)
			{
				graphics.setColor(2826511);
				graphics.fillRect(0, 240, 240, 60);
				graphics.setColor(6112796);
				graphics.drawLine(0, 241, 240, 241);
				graphics.setColor(0);
				graphics.drawLine(0, 240, 240, 240);
				fontSprite.highlight = 0;
				if(captionIcon >= 0)
				{
					graphics.setColor(-8076544);
					graphics.drawRect(11, 250, 34, 42);
					sprites[27].drawFrame(graphics, captionIcon, 12, 251, 0, 0, 0);
					fontSprite.drawTextBlock(graphics, getString(3, captionId), 148, 270, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
					fontSprite.drawTextBlock(graphics, getString(3, captionId), 120, 270, Graphics.HCENTER | Graphics.VCENTER);
				drawButtonHints(graphics, 39, 36);
			}
		}
		else
		{
			if((overlayFlags & 0x10000) != 0)
			{
				graphics.setColor(0);
				graphics.fillRect(0, 242, 240, 58);
				hud.drawFrame(graphics, panelFrame, 120, 242, 0, 0, 0);
				if(overlayFrame >= 0)
					hud.drawFrame(graphics, overlayFrame, 120, 242, 0, 0, 0);
				drawButtonHints(graphics, 39, 36);
			}
			if((overlayFlags & 0x20000) != 0)
			{
				if(altActive != 0)
					drawBar(29, 275, 0, energyBar, energyBarTimer);
				else
					drawBar(37, 267, 0, energyBar, energyBarTimer);
				lastEnergyBar = energyBar;
			}
			if((overlayFlags & 0x40000) != 0)
			{
				if(altActive != 0)
				{
					if(hasCompanion != 0)
						drawBar(111, 275, 0, secondBar, secondBarTimer);
				}
				else
					drawBar(37, 275, 1, secondBar, secondBarTimer);
				lastSecondBar = secondBar;
			}
			if((overlayFlags & 0x80000) != 0)
			{
				if(hasBoss != 0)
					drawBar(163, 268, 2, bossBar, bossBarTimer);
				lastBossBar = bossBar;
			}
		}
		// The high half is one-shot; the script bar bits stay until drawScriptFrame clears them.
		overlayFlags &= 0xffff;
	}

	/**
	 * Shows an end or info message. The bars close from step 2, or jump straight to step 6 while a
	 * script runs. Zoom and prompts are cleared, and keys are ignored for 10 frames.
	 */
	public static void showMessage(int type, int value)
	{
		endValue = value;
		endType = type;
		transitionStep = 2;
		overlayFlags |= 0xffff0000;
		if(scriptRunning)
			transitionStep = 6;
		zoomSpeed = 0;
		zoomLevel = 0;
		hintIndex = -1;
		setInputDelay(10);
	}

	/**
	 * Types 3 and 4 return to the title, type 5 starts loading requestedLevel with its intro, and
	 * other types only close.
	 */
	private static void closeMessage()
	{
		if(endType != 3 && endType != 4)
		{
			if(endType == 5)
			{
				state = 6;
				loadStep = 0;
				stateStep = 0;
				loadingFromMenu = true;
			}
		}
		else
			returnToTitle();
		endValue = -1;
		overlayFlags |= 0xffff0000;
	}

	/**
	 * Steps below 6 grow black bars by 22 pixels a step from the top and bottom, and step 6 shows
	 * the text screen. Type 1 waits for a key in 0x14020, which rebuilds the level from the
	 * checkpoint, or 0x8000, which goes to the title. Other types close on any held key.
	 */
	private static void drawMessage()
	{
		setClip(0, 0, 240, 300);
		if(transitionStep >= 6 && transitionStep < 46)
		{
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 300);
			fontSprite.highlight = 0;
			if(endType == 1)
			{
				fontSprite.drawTextBlock(graphics, getString(1, endValue), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
				drawButtonHints(graphics, 31, 30);
				if((pressedKeys & 0x14020) != 0)
				{
					clearObjects();
					loadLevel(false);
					applyLevelSetup(8);
				}
				else if((pressedKeys & 0x8000) != 0)
					menuAction(30);
			}
			else
			{
				if(endType == 3)
					fontSprite.drawTextBlock(graphics, getString(1, 18), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
				else if(endType == 4)
					fontSprite.drawTextBlock(graphics, getString(1, endValue), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
				else if(endType == 5)
					fontSprite.drawTextBlock(graphics, getString(1, 19), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
				else
					fontSprite.drawTextBlock(graphics, getString(3, endValue), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
				drawButtonHints(graphics, 39, 36);
				if(heldKeys != 0)
				{
					closeMessage();
					return;
				}
			}
		}
		else
		{
			int barHeight;
			// Example: step 5 gives bars 110 pixels tall, leaving 80 pixels in the middle.
			if(transitionStep < 6)
				barHeight = transitionStep * 22;
			else
				barHeight = (52 - transitionStep) * 22;
			int bottom = 300 - barHeight;
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, barHeight);
			graphics.fillRect(0, bottom, 240, barHeight);
			graphics.setColor(-8076544);
			graphics.drawLine(0, barHeight, 240, barHeight);
			graphics.drawLine(0, bottom, 240, bottom);
		}
		if(transitionStep < 6)
			transitionStep++;
		if(transitionStep > 52)
			closeMessage();
	}

	/**
	 * A non-looping script starts at scriptBarFrame 21. The bars close while it runs 19 to 11,
	 * with the script held, then open over 9 to 1 and rest at 22 px top and 124 px bottom. Script
	 * 1 starts at 9 and runs its first step at once. Looping scripts start with the bars at rest.
	 */
	public static void startScript(int script, boolean loop)
	{
		scriptRunning = true;
		if(loop)
		{
			scriptLooping = true;
			scriptBarFrame = 0;
		}
		else
		{
			scriptLooping = false;
			scriptBarFrame = 21;
		}
		zoomSpeed = 0;
		zoomLevel = 0;
		panLevel = 0;
		hintIndex = -1;
		selectScript(script);
		overlayFlags = -1;
		if(script == 1)
		{
			scriptBarFrame = 9;
			updateScript();
		}
	}

	/**
	 * Scripts are stored from byte 1, each as a signed length short; a positive length is followed
	 * by a jump offset short and that many command bytes, otherwise nothing follows. Example: with
	 * lengths 10 then 0, script 2's length sits at 1 + 14 + 2 = 17, and its commands, if any,
	 * start at 21. scriptJump is made absolute unless it is negative.
	 */
	public static void selectScript(int script)
	{
		scriptIndex = 0;
		scriptPosition = 1;
		scriptEnd = readShort(scriptData, 1);
		while(scriptIndex < script)
		{
			scriptIndex++;
			if(scriptEnd > 0)
				scriptPosition += 4 + scriptEnd;
			else
				scriptPosition += 2;
			scriptEnd = readShort(scriptData, scriptPosition);
		}
		scriptPosition += 2;
		if(scriptEnd > 0)
		{
			scriptJump = readShort(scriptData, scriptPosition);
			scriptPosition += 2;
			if(scriptJump >= 0)
				scriptJump += scriptPosition;
		}
		scriptEnd += scriptPosition;
		scriptCursor = scriptPosition;
		scriptCount = 0;
		scriptWait = 0;
		// The focus starts at the current view, cut to a whole unit.
		focusX = cameraOriginX & ~0xff;
		focusY = cameraOriginY & ~0xff;
		moveTargetX = 0;
		moveTargetY = 0;
		moveFrames = 0;
		scriptCaption = -1;
		scriptIcon = 255;
		scriptObjects = new GameObject[256];
	}

	/**
	 * Hands control back to the player. Its flags 0xc00, which updateCamera reads for vertical
	 * offsets, are cleared, and it goes to mode 4 unless it is in mode 13 and is not
	 * GameObject.altHero. The drawn camera jumps to cameraX so play resumes without easing, and
	 * the top 21 pixels are painted black over the script bar.
	 */
	public static void endScript()
	{
		if(!scriptRunning)
			return;
		scriptRunning = false;
		scriptLooping = false;
		overlayFlags |= 0xffff0000;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 21);
		if(player != null && (player == GameObject.altHero || player.mode != 13))
		{
			player.flags &= ~0xc00;
			player.mode = 4;
			player.subMode = 0;
			updateCamera();
			setInputDelay(5);
		}
		scriptObjects = null;
		GameObject.resetAfterScript();
		cameraOriginX = cameraX;
		cameraOriginY = cameraY;
		shakeAmount = 0;
	}

	/**
	 * True when every command has run and no wait is left.
	 */
	public static boolean isScriptDone()
	{
		if(scriptCursor == scriptEnd && scriptWait == 0)
			return true;
		return false;
	}

	/**
	 * Nothing runs while scriptBarFrame is 10 or more, i.e. while the bars are closing.
	 */
	private static void updateScript()
	{
		if(scriptBarFrame >= 10)
			return;
		// The caption timer runs only once the bars are at rest.
		if(scriptBarFrame == 0 && scriptCaptionTimer > 0)
		{
			scriptCaptionTimer--;
			if(scriptCaptionTimer == 0)
			{
				scriptCaption = -1;
				overlayFlags |= 2;
			}
		}
		// Skipping needs at least one command to have run. The jump only goes forward, so a cursor
		// already past the jump point keeps going.
		if(!scriptLooping && scriptCursor > scriptPosition)
		{
			if((heldKeys & 0x4020) != 0)
			{
				// Skip to the script's jump point, or end it
				if(scriptJump < 0)
				{
					endScript();
					return;
				}
				if(scriptCursor <= scriptJump)
				{
					scriptCursor = scriptJump;
					scriptWait = 0;
				}
			}
			else if((pressedKeys & 0x10000) != 0)
			{
				pushScreen();
				state = 9;
				openMenu(3, 1);
				stateStep = -1;
				return;
			}
		}
		if(moveFrames > 0)
		{
			// Each frame the focus covers 1/moveFrames of the remaining distance and lands exactly
			// on the target: from 0 to 300 over 3 frames it goes 100, 200, 300.
			focusX = ((moveFrames - 1) * focusX + moveTargetX) / moveFrames;
			focusY = ((moveFrames - 1) * focusY + moveTargetY) / moveFrames;
			moveFrames--;
		}
		// Objects with kind bit 0x800000 keep updating during scripts.
		for(int i = 0; i < objectCount; i++)
		{
			if((objects[i].kind & 0x800000) != 0 && objects[i].matches(2))
				objects[i].update();
		}
		for(int i = 0; i < 256; i++)
		{
			GameObject obj;
			if((obj = scriptObjects[i]) != null)
			{
				// Spawned script objects move to the next action when the current one completes,
				// and stop moving.
				if((obj.flags & 0x8000000) != 0 && obj.actionStep >= 0 && obj.isActionComplete())
				{
					obj.advanceAction();
					obj.velX = 0;
					obj.velY = 0;
				}
				obj.refreshScreenPos();
				// Flag 0x20000000 freezes a script object. Otherwise, non-player objects that pass
				// matches(2) also think, and kind 0x88022 always thinks.
				if((obj.flags & 0x20000000) == 0)
				{
					if(obj.matches(2) && obj != player && obj != GameObject.companion || obj.kind == 0x88022)
						obj.think();
					obj.update();
				}
			}
		}
		runScript();
	}

	/**
	 * Executes commands until one waits or the script ends; a looping script restarts from
	 * scriptPosition on its next call. Command bytes not listed take no operands and are skipped.
	 */
	public static void runScript()
	{
		while(true)
		{
			// Example: command 42 with 3 sets the wait, and this check decrements it at once.
			// Three calls return, leaving 2, 1 and 0, and the fourth reads on.
			if(scriptWait > 0)
			{
				scriptWait--;
				return;
			}
			if(scriptCursor >= scriptEnd)
			{
				if(scriptLooping)
				{
					scriptCursor = scriptPosition;
					scriptCount = 0;
					scriptWait = 0;
					return;
				}
				endScript();
				return;
			}
			byte command = scriptData[scriptCursor++];
			scriptCount++;
			switch(command)
			{
			case 11:
				{
					// Move the focus point
					int x = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int y = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int frames = scriptData[scriptCursor++] & 0xff;
					// Scripts for levelType 0 give pixels. 4096/5632 equals 16/22, so 22 becomes
					// 16 units.
					if(levelType == 0)
					{
						x = x * 4096 / 5632;
						y = y * 4096 / 5632;
					}
					// Targets are negated and shifted into camera fixed point; a frame count of 0
					// places the focus at once.
					moveTargetX = -(x << 8);
					moveTargetY = -(y << 8);
					if(frames == 0)
					{
						focusX = moveTargetX;
						focusY = moveTargetY;
					}
					moveFrames = frames;
					continue;
				}

			case 21:
				{
					// Spawn a script object
					int slot = scriptData[scriptCursor++] & 0xff;
					// Operands: slot, one ignored byte, type, x and y as shorts, then one more
					// ignored byte.
					scriptCursor++;
					int type = scriptData[scriptCursor++] & 0xff;
					int x = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int y = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					if(levelType == 0)
					{
						x = x * 4096 / 5632;
						y = y * 4096 / 5632;
					}
					scriptCursor++;
					// New script objects start in mode -1 with flag 0x8000000, so updateScript
					// steps their actions.
					scriptObjects[slot] = new GameObject(type, x, y, 4);
					scriptObjects[slot].mode = -1;
					scriptObjects[slot].flags |= 0x8000000;
					continue;
				}

			case 22:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					scriptObjects[slot] = null;
					continue;
				}

			case 23:
				{
					// Commands 23 and 24 set and clear flag bits given as a little-endian int.
					int slot = scriptData[scriptCursor++] & 0xff;
					int mask = readInt(scriptData, scriptCursor);
					scriptCursor += 4;
					scriptObjects[slot].flags |= mask;
					continue;
				}

			case 24:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int mask = readInt(scriptData, scriptCursor);
					scriptCursor += 4;
					scriptObjects[slot].flags &= ~mask;
					continue;
				}

			case 25:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int action;
					// A byte of 255 stands for -1. If both values are -1, the object's current
					// action restarts at step 0; otherwise the action and the one queued after it
					// are set, with actionStep -1.
					if((action = scriptData[scriptCursor++] & 0xff) == 255)
						action = -1;
					int nextAction;
					if((nextAction = scriptData[scriptCursor++] & 0xff) == 255)
						nextAction = -1;
					if(action < 0 && nextAction < 0)
					{
						scriptObjects[slot].actionStep = 0;
						continue;
					}
					scriptObjects[slot].actionId = action;
					scriptObjects[slot].queuedActionId = nextAction;
					scriptObjects[slot].actionStep = -1;
					continue;
				}

			case 26:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int anim = scriptData[scriptCursor++] & 0xff;
					scriptObjects[slot].setAnim(anim);
					continue;
				}

			case 27:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int anim = scriptData[scriptCursor++] & 0xff;
					// Same as 26, with one ignored trailing byte.
					scriptCursor++;
					scriptObjects[slot].setAnim(anim);
					continue;
				}

			case 29:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					scriptObjects[slot].advanceAction();
					continue;
				}

			case 30:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int x = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					int y = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					if(levelType == 0)
					{
						x = x * 4096 / 5632;
						y = y * 4096 / 5632;
					}
					scriptObjects[slot].posX = x << 8;
					scriptObjects[slot].posY = y << 8;
					continue;
				}

			case 31:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					short first = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					short second = readShort(scriptData, scriptCursor);
					scriptCursor += 2;
					// Kind 20 gets its two values in vars 0 and 1, creating vars if needed; other
					// kinds use vars 1 and 2.
					if(scriptObjects[slot].kind == 20)
					{
						if(scriptObjects[slot].vars == null)
							scriptObjects[slot].vars = new int[2];
						scriptObjects[slot].vars[0] = first << 8;
						scriptObjects[slot].vars[1] = second << 8;
						continue;
					}
					scriptObjects[slot].vars[1] = first << 8;
					scriptObjects[slot].vars[2] = second << 8;
					continue;
				}

			case 33:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					int subMode = scriptData[scriptCursor++] & 0xff;
					scriptObjects[slot].subMode = subMode;
					continue;
				}

			case 34:
				{
					int slot = scriptData[scriptCursor++] & 0xff;
					// Binds a slot to a level object by objectId; no match leaves the slot null.
					int objectId = scriptData[scriptCursor++] & 0xff;
					scriptObjects[slot] = findObjectById(objectId);
					continue;
				}

			case 42:
				scriptWait = scriptData[scriptCursor++] & 0xff;
				continue;

			case 43:
				// The event key and the value are one byte each, so this command can only send
				// events 0 to 255.
				handleEvent(scriptData[scriptCursor++] & 0xff, scriptData[scriptCursor++] & 0xff);
				continue;

			default:
				continue;
			}
		}
	}

	/**
	 * Draws only once the bars are open: marked level objects first, then the script slots in
	 * order.
	 */
	private static void drawScriptObjects()
	{
		if(scriptBarFrame >= 10)
			return;
		try
		{
			for(int i = 0; i < objectCount; i++)
			{
				if((objects[i].kind & 0x800000) != 0 && objects[i].matches(2))
					objects[i].draw(graphics);
			}
			for(int i = 0; i < 256; i++)
			{
				if(scriptObjects[i] != null && scriptObjects[i].matches(2))
					scriptObjects[i].draw(graphics);
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * With an icon, the text sits left-aligned beside it; without one it is centred.
	 */
	private static void drawScriptCaption()
	{
		if(state == 9)
			return;
		if(scriptCaption != -1)
		{
			fontSprite.highlight = 0;
			if(scriptIcon < 255)
			{
				graphics.setColor(-8076544);
				graphics.drawRect(11, 216, 34, 42);
				sprites[27].drawFrame(graphics, scriptIcon, 12, 217, 0, 0, 0);
				fontSprite.drawTextBlock(graphics, getString(3, scriptCaption), 57, 238, Graphics.VCENTER | Graphics.LEFT);
				return;
			}
			fontSprite.drawTextBlock(graphics, getString(3, scriptCaption), 121, 238, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * At rest the top bar is 22 pixels and the bottom one 124, leaving rows 22 to 175, the same
	 * area computeClip gives the script view.
	 */
	private static void drawScriptFrame()
	{
		setClip(0, 0, 240, 300);
		int topHeight = 22;
		int bottomHeight = 124;
		// The bars animate only outside the pause menu, so pausing freezes them.
		if(scriptBarFrame > 1)
		{
			if(state != 9)
				scriptBarFrame -= 2;
			// 15 px per step, capped at 150. scriptBarFrame 17 gives progress 3, which is 45 px.
			int progress = scriptBarFrame >= 10 ? 20 - scriptBarFrame : scriptBarFrame + 2;
			int size = progress * 15;
			if(size > 150)
				size = 150;
			if(scriptBarFrame >= 10)
			{
				topHeight = size;
				bottomHeight = size;
			}
			else
			{
				if(size > 22)
					topHeight = size;
				if(size > 124)
					bottomHeight = size;
			}
			overlayFlags |= 0xf;
		}
		else if(scriptBarFrame == 1)
		{
			overlayFlags |= 0xf;
			scriptBarFrame = 0;
		}
		if((overlayFlags & 1) != 0)
		{
			overlayFlags &= ~1;
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 242, topHeight - 1);
			graphics.setColor(-8076544);
			graphics.drawLine(0, topHeight - 1, 241, topHeight - 1);
			if(scriptBarFrame == 0)
			{
				fontSprite.highlight = 0;
				fontSprite.drawString(graphics, getString(1, 21), 120, 4, Graphics.HCENTER | Graphics.TOP);
			}
		}
		if((overlayFlags & 2) != 0)
		{
			overlayFlags &= ~2;
			graphics.setColor(-16777216);
			graphics.fillRect(0, 300 - bottomHeight, 242, bottomHeight);
			graphics.setColor(-8076544);
			graphics.drawLine(0, 300 - bottomHeight, 241, 300 - bottomHeight);
			drawScriptCaption();
			drawButtonHints(graphics, 39, 36);
		}
	}

	/**
	 * Forgets the checkpoint; pendingX and pendingY at -1 make loadLevel use the position in the
	 * player's record.
	 */
	private static void resetCheckpoint()
	{
		pendingX = -1;
		pendingY = -1;
		pendingFlip = false;
		pendingValue = 0;
		savedChoice = -1;
		savedObjects = null;
		removedCount = 0;
		savedCount = 0;
		savedIdCount = 0;
		levelSaved = false;
	}

	/**
	 * Snapshots objects of kind 37 or 65537, or with kind bit 0x200000, together with the removal
	 * list. The next build of this level skips the removed uids and restores the snapshots.
	 */
	private static void saveCheckpoint()
	{
		levelSaved = true;
		checkpointLevel = requestedLevel;
		savedCount = 0;
		savedObjects = new int[200][];
		System.gc();
		for(int i = 0; i < objectCount; i++)
		{
			if(objects[i].kind == 37 || objects[i].kind == 65537 || (objects[i].kind & 0x200000) != 0)
			{
				savedObjects[savedCount] = objects[i].saveState();
				savedCount++;
			}
		}
		for(int i = 0; i < removedCount; i++)
			savedIds[i] = removedIds[i];
		savedIdCount = removedCount;
		savedChoice = menuChoice;
	}

	/**
	 * Runs inside loadLevel after all objects exist. It matches snapshots by uid, which stays
	 * stable because idCounter numbers the objects in record order.
	 */
	private static void restoreCheckpoint()
	{
		if(checkpointLevel != requestedLevel)
			return;
		for(int i = 0; i < savedIdCount; i++)
			removedIds[i] = savedIds[i];
		removedCount = savedIdCount;
		for(int i = 0; i < objectCount; i++)
		{
			for(int j = 0; j < savedCount; j++)
			{
				if(savedObjects[j][0] == objects[i].uid)
					objects[i].restoreState(savedObjects[j]);
			}
		}
		menuChoice = savedChoice;
	}

	/**
	 * x and y are in units; they are stored as fixed point for the player's next placement.
	 */
	public static void setCheckpoint(int x, int y, boolean flip, int value)
	{
		pendingX = x << 8;
		pendingY = y << 8;
		pendingFlip = flip;
		pendingValue = value;
		saveCheckpoint();
	}

	/**
	 * Order within a play frame: debug keys and boss countdown first, then exactly one of the
	 * script, the message, the pause menu, or object thinking followed by camera, drawing and
	 * object updates.
	 */
	private static void updateRunning()
	{
		if(cheatsEnabled)
		{
			// With cheats on, key bit 0x80 refills energy, and 0x200 finishes the level, or the
			// whole game from level 10 onwards.
			if((pressedKeys & 0x80) != 0)
			{
				player.energy = 100;
				if(player == GameObject.hero)
					GameObject.hero.vars[14] = 50;
			}
			if((pressedKeys & 0x200) != 0)
			{
				endScript();
				bossScript = -1;
				if(levelIndex < 10)
					handleEvent(255, levelIndex + 1);
				else
					handleEvent(255, 255);
			}
		}
		if(bossCountdown >= 0)
		{
			bossCountdown--;
			// A player in mode 1 delays the boss script; a countdown of 1 re-checks two frames
			// later.
			if(bossCountdown < 0 && player.energy > 0 && levelEndState == 0)
			{
				if(player.mode != 1)
				{
					startScript(bossScript, false);
					bossScript = -1;
				}
				else
					bossCountdown = 1;
			}
		}
		if(scriptRunning)
		{
			updateScript();
			// endScript may have run inside updateScript, in which case nothing is drawn this
			// frame.
			if(scriptRunning)
			{
				drawWorld();
				drawScriptFrame();
			}
			return;
		}
		if(endValue >= 0)
		{
			drawWorld();
			drawHud();
			drawMessage();
			return;
		}
		if(levelEndState == 0 && (pressedKeys & 0x10000) != 0)
		{
			pushScreen();
			state = 9;
			openMenu(3, 1);
			stateStep = -1;
			return;
		}
		updateObjects();
		// updateObjects can change state, as finishLevel does, and then drawing is skipped.
		if(state == 8 && !scriptRunning)
		{
			updateCamera();
			drawWorld();
			drawHud();
			tickObjects();
			if(levelEndState == 1)
			{
				levelEndState = 2;
				showMessage(1, 0);
			}
		}
	}

	/**
	 * Step 0 redraws the frozen world with hatching and the menu frame. Items are drawn once at
	 * step 1, and the blinking selection every frame. A confirmed choice runs at once rather than
	 * blinking first.
	 */
	private static void updatePauseMenu()
	{
		stateStep++;
		if(stateStep == 0)
		{
			overlayFlags = -1;
			drawWorld();
			if(scriptRunning)
				drawScriptFrame();
			else
				drawHud();
			setClip(0, 0, 240, 300);
			graphics.setColor(0);
			for(int x = -300; x < 240; x += 2)
				graphics.drawLine(x, 0, x + 300, 300);
			graphics.fillRect(0, 0, 240, 32);
			graphics.fillRect(0, 240, 240, 60);
			drawDividers(32, 240);
			drawButtonHints(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
			stateStep++;
		}
		setClip(0, 0, 240, 300);
		if(stateStep == 1)
			drawMenuItems(graphics, 120, 150);
		drawMenuSelection(graphics, 120, 150);
		handleMenuInput();
		if(menuAnimTimer > 0)
		{
			menuAction(menuAnimTarget);
			stateStep = -1;
			menuAnimTimer = 0;
		}
	}

	/**
	 * Remembers the current label for the arrow animation, saves the current screen, and opens
	 * page at item 1 with the arrows starting from -7.
	 */
	private static void openSubMenu(int page)
	{
		menuLastItem = menuItems[menuItem] & 0xffff;
		pushScreen();
		openMenu(page, 1);
		menuAnimTimer = -7;
	}

	/**
	 * Hidden items carry bit 0x20000 in the table row itself, and page 1 shows levels up to
	 * maxLevelReached + 1. The cursor moves forward past hidden items, wrapping around, and stays
	 * put when nothing is visible.
	 */
	private static void openMenu(int page, int item)
	{
		menuPage = page;
		menuItem = item;
		menuItems = menuTable[page];
		menuCount = 0;
		if(page == 1)
		{
			// Only unlocked levels are selectable
			for(int i = 1; i <= menuItems.length - 3; i++)
			{
				if(i <= maxLevelReached + 1)
					menuItems[i] &= ~0x20000;
				else
					menuItems[i] |= 0x20000;
			}
		}
		for(int i = 1; i <= menuItems.length - 3; i++)
		{
			if((menuItems[i] & 0x20000) == 0)
				menuCount++;
		}
		if(menuCount > 0)
		{
			while((menuItems[menuItem] & 0x20000) != 0)
			{
				menuItem++;
				if(menuItem > menuItems.length - 3)
					menuItem = 1;
			}
		}
		menuSlideStep = 0;
		menuSlideDir = 0;
		menuAnimTimer = 0;
		menuAnimTarget = -1;
		menuLeftX = 48;
		menuRightX = 192;
	}

	/**
	 * Main-menu frame. It checks the cheat sequence on page 0 and redraws the title background
	 * through updateFade. Then it draws either the message, a label slide, or the still label with
	 * its arrows, and handles input.
	 */
	private static void updateMainMenu()
	{
		if(menuPage == 0 && pressedKeys != 0)
		{
			if((pressedKeys & cheatSequence[cheatIndex]) != 0)
			{
				cheatIndex++;
				if(cheatIndex == cheatSequence.length)
				{
					cheatIndex = 0;
					cheatsEnabled = true;
					maxLevelReached = 10;
					showMessage(4, 23);
				}
			}
			else
				cheatIndex = 0;
		}
		updateFade();
		if(stateStep == 1)
		{
			setClip(0, 0, 240, 300);
			drawButtonHints(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
			if(menuCount > 1 || menuAnimTimer != 0)
			{
				fontSprite.highlight = menuSlideDir > 0 ? 1 : 0;
				fontSprite.drawString(graphics, "b", menuLeftX, 257, Graphics.VCENTER | Graphics.RIGHT);
				fontSprite.highlight = menuSlideDir < 0 ? 1 : 0;
				fontSprite.drawString(graphics, "a", menuRightX, 257, Graphics.VCENTER | Graphics.LEFT);
			}
			stateStep++;
		}
		if(endValue >= 0)
		{
			drawMessage();
			return;
		}
		if(menuSlideStep == 0)
		{
			setClip(menuLeftX + 2, 250, menuRightX - menuLeftX - 4, 15);
			fontSprite.highlight = (menuAnimTimer & 1) == 1 && menuAnimTimer > 0 && menuAnimDir == 0 ? 1 : 0;
			if(menuAnimTimer < -3)
				fontSprite.drawString(graphics, getMenuLabel(menuLastItem), 120, 257, Graphics.HCENTER | Graphics.VCENTER);
			else
				fontSprite.drawString(graphics, getMenuLabel(menuItems[menuItem] & 0xffff), 120, 257, Graphics.HCENTER | Graphics.VCENTER);
			// menuAction runs when the blink reaches 1, or at once when the target is not the
			// current item, as with key actions. A target of -1 matches no case and does nothing.
			if(menuAnimTimer == 1 || menuAnimTarget != menuItems[menuItem])
			{
				menuAction(menuAnimTarget);
				menuAnimTarget = -1;
			}
			if(menuAnimTimer > 0)
			{
				menuAnimTimer--;
				return;
			}
			if(menuAnimTimer >= 0)
			{
				menuAnimDir = 0;
				handleMenuInput();
				return;
			}
			// Negative timer: the arrows slide into place
			stateStep = 0;
			// From -7 to -4 the arrows close in, left X going from 48 to 118, while the old label
			// shows. From -3 to -1 they open out again, 118 to 71, with the new label, and reach
			// 48 at 0.
			if(menuAnimTimer < -3)
			{
				menuLeftX = 48 + 140 * (7 + menuAnimTimer) / 6;
				menuRightX = 192 - 140 * (7 + menuAnimTimer) / 6;
			}
			else
			{
				menuLeftX = 48 + 140 * -menuAnimTimer / 6;
				menuRightX = 192 - 140 * -menuAnimTimer / 6;
			}
			menuAnimTimer++;
			if(menuAnimTimer == 0)
			{
				menuLeftX = 48;
				menuRightX = 192;
			}
		}
		else
		{
			graphics.setColor(0);
			setClip(50, 250, 140, 15);
			graphics.fillRect(50, 250, 140, 15);
			fontSprite.highlight = 0;
			// Each slide step moves the labels 140/6 pixels; menuSlideDir sets the side the new
			// label enters from.
			int currentX = 120 - menuSlideDir * 140 * menuSlideStep / 6;
			fontSprite.drawString(graphics, getMenuLabel(menuItems[menuItem] & 0xffff), currentX, 257, Graphics.HCENTER | Graphics.VCENTER);
			int previousX = currentX + 140 * menuSlideDir;
			fontSprite.drawString(graphics, getMenuLabel(menuLastItem), previousX, 257, Graphics.HCENTER | Graphics.VCENTER);
			menuSlideStep--;
			if(menuSlideStep == 0)
			{
				stateStep = 0;
				menuSlideDir = 0;
			}
		}
	}

	/**
	 * Draws 16 lines on one row, each narrower and brighter than the last (shade 15 to 255), so
	 * the line fades towards its ends.
	 */
	private static void drawGradientLine(Graphics g, int centerX, int y, int halfWidth)
	{
		for(int i = 0; i < 16; i++)
		{
			int shade = 15 + (i << 4);
			g.setColor(shade, shade, shade);
			int width = halfWidth - (i * halfWidth >> 4);
			g.drawLine(centerX - width, y, centerX + width - 1, y);
		}
	}

	/**
	 * The heading sits above a gradient rule, and visible items follow 16 pixels apart, centred on
	 * centerY. Example: 5 items at 150 with no heading start at 150 - 40 - 13 + 16 = 113.
	 */
	private static void drawMenuItems(Graphics g, int centerX, int centerY)
	{
		clipGraphics(g, 0, 0, 240, 300);
		int top = centerY - menuCount * 16 / 2;
		if((menuItems[0] & 0xffff) != 39)
		{
			top += 10;
			fontSprite.highlight = 0;
			fontSprite.drawString(g, getMenuLabel(menuItems[0] & 0xffff), centerX, top - 20, Graphics.HCENTER | Graphics.TOP);
			drawGradientLine(g, 120, top - 4, 60);
		}
		top -= 13;
		fontSprite.highlight = 0;
		int row = 1;
		for(int i = 1; i <= menuItems.length - 3; i++)
		{
			int item;
			if(((item = menuItems[i]) & 0x20000) == 0)
			{
				fontSprite.drawString(g, getMenuLabel(item & 0xffff), centerX, top + row * 16, Graphics.HCENTER | Graphics.TOP);
				row++;
			}
		}
	}

	/**
	 * The selection's row is its index less the hidden items before it, matching the rows of
	 * drawMenuItems.
	 */
	private static void drawMenuSelection(Graphics g, int centerX, int centerY)
	{
		if(menuCount <= 0)
			return;
		int top = centerY - menuCount * 16 / 2 - 13;
		if((menuItems[0] & 0xffff) != 39)
			top += 10;
		int row = menuItem;
		for(int i = 1; i < menuItem; i++)
		{
			if((menuItems[i] & 0x20000) != 0)
				row--;
		}
		fontSprite.highlight = blinkTimer % 8 < 4 ? 1 : 0;
		fontSprite.drawString(g, getMenuLabel(menuItems[menuItem] & 0xffff), centerX, top + row * 16, Graphics.HCENTER | Graphics.TOP);
		blinkTimer++;
	}

	/**
	 * Items 19 and 21 show the following string when their switch is off; item 2 shows string 0
	 * once any level beyond 0 has been reached.
	 */
	private static String getMenuLabel(int id)
	{
		if(id == 19)
			return getString(0, soundEnabled ? id : id + 1);
		if(id == 21)
			return getString(0, hintsEnabled ? id : id + 1);
		if(id == 2)
			return getString(0, maxLevelReached == 0 ? 2 : 0);
		return getString(0, id);
	}

	/**
	 * Keys in 0x1414 move back and keys in 0x2940 move forward, skipping hidden items with
	 * wrap-around and starting a 6-step slide. 0x8000 and 0x10000 pick the row's last two actions
	 * unless they are 39, and run them at once when only one item is visible. 0x4020 picks the
	 * highlighted item.
	 */
	private static void handleMenuInput()
	{
		if(menuCount > 1)
		{
			if((pressedKeys & 0x1414) != 0)
			{
				menuLastItem = menuItems[menuItem] & 0xffff;
				do
				{
					menuItem--;
					if(menuItem <= 0)
						menuItem = menuItems.length - 3;
				} while((menuItems[menuItem] & 0x20000) != 0);
				blinkTimer = 0;
				stateStep = 0;
				menuSlideStep = 6;
				menuSlideDir = 1;
			}
			else if((pressedKeys & 0x2940) != 0)
			{
				menuLastItem = menuItems[menuItem] & 0xffff;
				do
				{
					menuItem++;
					if(menuItem > menuItems.length - 3)
						menuItem = 1;
				} while((menuItems[menuItem] & 0x20000) != 0);
				blinkTimer = 0;
				stateStep = 0;
				menuSlideStep = 6;
				menuSlideDir = -1;
			}
		}
		if((pressedKeys & 0x8000) != 0)
		{
			if(menuItems[menuItems.length - 2] != 39)
			{
				menuAnimTarget = menuItems[menuItems.length - 2];
				menuAnimTimer = 3;
				menuAnimDir = 1;
				if(menuCount == 1)
				{
					menuAction(menuAnimTarget);
					return;
				}
			}
		}
		else if((pressedKeys & 0x10000) != 0)
		{
			if(menuItems[menuItems.length - 1] != 39)
			{
				menuAnimTarget = menuItems[menuItems.length - 1];
				menuAnimTimer = 3;
				if(menuCount == 1)
				{
					menuAction(menuAnimTarget);
					return;
				}
			}
		}
		else if((pressedKeys & 0x4020) != 0 && menuCount > 1)
		{
			menuAnimTarget = menuItems[menuItem];
			menuAnimTimer = 3;
		}
	}

	private static void menuAction(int action)
	{
		int item;
		switch(item = action & 0xffff)
		{
		// Continue maps unlockedStage onto the level items from 8 upwards.
		case 1:
			menuAction(8 + unlockedStage);
			return;

		case 2:
			// With no progress, the level list is skipped and level 0 starts.
			if(maxLevelReached == 0)
			{
				menuAction(8);
				return;
			}
			openSubMenu(1);
			return;

		case 3:
			openSubMenu(2);
			return;

		case 4:
			pushScreen();
			state = 12;
			return;

		case 5:
			showTextPages(25, 5);
			return;

		case 6:
			showTextPages(30, 9);
			return;

		case 7:
			openSubMenu(4);
			return;

		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			// Items 8 to 18 load levels 0 to 10 with their intro screen, clearing any checkpoint.
			pushScreen();
			requestedLevel = item - 8;
			checkpointLevel = -1;
			state = 6;
			loadStep = 0;
			stateStep = 0;
			loadingFromMenu = true;
			break;

		case 19:
			soundEnabled = !soundEnabled;
			if(!soundEnabled)
				stopSound();
			else if(state == 5)
				playSound(0);
			stateStep = 0;
			return;

		case 21:
			hintsEnabled = !hintsEnabled;
			accessSettings(true);
			stateStep = 0;
			if(!hintsEnabled)
			{
				hideCaption();
				return;
			}
			break;

		// Resume restores the screen saved when the pause menu opened.
		case 23:
			setInputDelay(2);
			popScreen();
			overlayFlags = -1;
			return;

		case 24:
			// Restart: flags 11 clear the checkpoint, rebuild the level and start it.
			popScreen();
			applyLevelSetup(11);
			lastSoundTime = System.currentTimeMillis() - 1000L;
			return;

		case 25:
			openSubMenu(6);
			return;

		// Quitting ends gameLoop.
		case 27:
			state = 0;
			return;

		case 35:
			// In the pause menu, going back means resuming.
			if(state == 9)
			{
				menuAction(23);
				return;
			}
			// falls through

		case 28:
		case 31:
			menuLastItem = menuItems[menuItem] & 0xffff;
			popScreen();
			stateStep = -1;
			menuAnimTimer = -7;
			return;

		case 33:
		case 34:
			// Answers the sound question of page 5, then goes to the title.
			soundEnabled = item == 33;
			// falls through

		case 30:
			returnToTitle();
			return;

		// Action 36 acts on the highlighted item.
		case 36:
			if(menuCount > 0)
			{
				menuAction(menuItems[menuItem]);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the title menu and pushes it, then loads the title backdrop. applyLevelSetup 32 at
	 * the end starts the fade, whose popScreen returns to this menu.
	 */
	private static void returnToTitle()
	{
		setInputDelay(10);
		resetScreenStack();
		state = 5;
		updateContinueItem();
		openMenu(0, 1);
		pushScreen();
		state = 6;
		loadStep = 0;
		stateStep = 0;
		loadingFromMenu = false;
	}

	/**
	 * Hides the first title item while unlockedStage is negative.
	 */
	private static void updateContinueItem()
	{
		if(unlockedStage < 0)
		{
			menuTable[0][1] |= 0x20000;
			return;
		}
		menuTable[0][1] &= ~0x20000;
	}

	/**
	 * Saves state, page and item at the next depth and resets the cursor to item 1.
	 */
	private static void pushScreen()
	{
		screenDepthIndex++;
		screenStack[screenDepthIndex] = state;
		screenMenuStack[screenDepthIndex] = menuPage;
		screenItemStack[screenDepthIndex] = menuItem;
		menuItem = 1;
		stateStep = 0;
	}

	/**
	 * Restores the saved screen and reopens its menu at the saved item.
	 */
	private static void popScreen()
	{
		state = screenStack[screenDepthIndex];
		openMenu(screenMenuStack[screenDepthIndex], screenItemStack[screenDepthIndex]);
		screenDepthIndex--;
		stateStep = 0;
	}

	private static void resetScreenStack()
	{
		screenDepthIndex = -1;
		stateStep = 0;
	}

	/**
	 * Step 0 stops sound and saves a stage chosen from the menu. Step 1 drops the old level. Steps
	 * 2 to 5 load data, sprites and tile images. Step 6 builds the objects or the backdrop, and
	 * step 7 opens the level intro or the title fade. The bar fills 80*loadStep/7 pixels.
	 * Reloading the same level jumps from step 2 to step 6, keeping sprites and images.
	 */
	private static void updateLoading()
	{
		if(stateStep <= 0)
		{
			setClip(0, 0, 240, 300);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 300);
			if(loadingFromMenu)
			{
				fontSprite.highlight = 0;
				fontSprite.drawTextBlock(graphics, getString(1, 39 + requestedLevel), 120, 120, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
				drawDividers(148, 152);
			graphics.setColor(4337419);
			graphics.drawRect(78, 280, 84, 6);
			graphics.drawRect(80, 282, 80, 2);
			stateStep = 1;
		}
		fontSprite.highlight = 0;
		fontSprite.drawString(graphics, getString(1, 20), 120, 278, Graphics.HCENTER | Graphics.BOTTOM);
		int progress = 80 * loadStep / 7;
		graphics.setColor(9204786);
		graphics.fillRect(80, 282, progress, 2);
		if(loadStep == 0)
		{
			stopSound();
			if(loadingFromMenu)
			{
				unlockedStage = requestedLevel;
				accessSettings(true);
			}
			System.gc();
		}
		else if(loadStep == 1)
		{
			System.gc();
			unloadLevelIfChanged();
		}
		else if(loadStep >= 2 && loadStep <= 5)
		{
			// Level data already loaded: skip straight to the last step
			if(loadStep == 2 && levelIndex != -1 && levelIndex == requestedLevel)
				loadStep = 5;
			else
				loadResourceType(requestedLevel, loadStep);
		}
		else
		{
			if(loadStep != 6)
			{
				if(loadingFromMenu)
				{
					setInputDelay(5);
					stateStep = 0;
					state = 7;
				}
				else
					applyLevelSetup(32);
				System.gc();
				return;
			}
			if(loadingFromMenu)
			{
				applyLevelSetup(2);
				accessSettings(true);
			}
			else
				applyLevelSetup(16);
		}
		loadStep++;
	}

	/**
	 * Shows the level title and subtitle (no subtitle on levels 2 and 4) and blinks a prompt,
	 * drawn at step 8 of every 16 and erased at step 0. Any key starts play.
	 */
	private static void updateLevelIntro()
	{
		if(stateStep == 0)
		{
			setClip(0, 0, 240, 300);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 300);
			fontSprite.highlight = 0;
			fontSprite.drawString(graphics, getString(1, 7 + requestedLevel), 120, 158, Graphics.HCENTER | Graphics.BOTTOM);
			if(levelIndex != 2 && levelIndex != 4)
				fontSprite.drawString(graphics, getString(0, 8 + requestedLevel), 120, 142, Graphics.HCENTER | Graphics.BOTTOM);
		}
		if(stateStep % 16 == 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 284, 240, 300);
		}
		else if(stateStep % 16 == 8)
		{
			fontSprite.highlight = 1;
			fontSprite.drawTextBlock(graphics, getString(1, 22), 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
		}
		stateStep++;
		if(pressedKeys != 0)
			applyLevelSetup(8);
	}

	/**
	 * Pushes the screen and shows pageCount pages of table 1, starting at firstText.
	 */
	private static void showTextPages(int firstText, int pageCount)
	{
		pushScreen();
		introTextId = firstText;
		introTextMax = pageCount;
		introPage = 0;
		state = 11;
	}

	/**
	 * The 0x1010 keys page back, 0x12040 pages forward, and 0x8000 leaves; going past either end
	 * also pops the screen.
	 */
	private static void updateTextPages()
	{
		if(stateStep <= 0)
		{
			setClip(0, 0, 240, 300);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, 240, 300);
			fontSprite.highlight = 0;
			String text = getString(1, introTextId + introPage);
			if(introTextId == 30 && introPage == 0)
			{
				// The first about page shows the version in place of '*'
				int starPos = text.indexOf("*");
				text = new StringBuffer().append(text.substring(0, starPos)).append(version).append(text.substring(starPos + 1))
						.toString();
			}
			fontSprite.drawTextBlock(graphics, text, 120, 150, Graphics.HCENTER | Graphics.VCENTER);
			drawButtonHints(graphics, 37, 38);
			stateStep = 1;
		}
		if((pressedKeys & 0x1010) != 0)
		{
			stateStep = 0;
			introPage--;
			if(introPage < 0)
			{
				popScreen();
				stateStep = -1;
				return;
			}
		}
		else if((pressedKeys & 0x12040) != 0)
		{
			introPage++;
			stateStep = 0;
			if(introPage >= introTextMax)
			{
				popScreen();
				stateStep = -1;
				return;
			}
		}
		else if((pressedKeys & 0x8000) != 0)
		{
			stateStep = 0;
			introPage = 0;
			popScreen();
			stateStep = -1;
		}
	}

	/**
	 * Enters state 4 and runs the given script in a loop behind the dividers; updateFade pops the
	 * screen after 19 frames.
	 */
	private static void startFade(int script, int topStep, int bottomStep, boolean withSprite)
	{
		state = 4;
		fadeMode = 1;
		fadeStep = 0;
		dividerTopStep = topStep;
		dividerBottomStep = bottomStep;
		fadeWithSprite = withSprite;
		startScript(script, true);
	}

	private static void drawDividers(int top, int bottom)
	{
		graphics.setColor(2630173);
		graphics.fillRect(0, top - 1, 240, 3);
		graphics.fillRect(0, bottom - 1, 240, 3);
		graphics.setColor(3878952);
		graphics.drawLine(0, top, 240, top);
		graphics.drawLine(0, bottom, 240, bottom);
	}

	/**
	 * Mode 0 draws still dividers and the logo. Modes 1 and 3 run the looping script and the world
	 * between moving dividers. In mode 1 fadeStep counts every frame, and steps 11 to 18 move each
	 * divider by its step, so -11 and 11 take 148 and 152 to 60 and 240. At 19 the saved screen
	 * returns. Without a logo the count starts at 10.
	 */
	private static void updateFade()
	{
		Sprite logo = sprites[28];
		int showLogo = fadeWithSprite && logo != null ? 1 : 0;
		if(stateStep <= 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 300);
		}
		switch(fadeMode)
		{
		case 0:
			stateStep = 1;
			drawDividers(148, 152);
			if(showLogo != 0)
			{
				logo.drawFrame(graphics, 0, 120, 152, 0, 0, 0);
				logo.drawFrame(graphics, 1, 120, 215, 0, 0, 0);
			}
			break;

		case 1:
		case 3:
			if(fadeStep == 0)
			{
				dividerTop = 148;
				dividerBottom = 152;
				if(!fadeWithSprite)
					fadeStep = 10;
			}
			else if(fadeStep >= 11 && fadeStep <= 18)
			{
				dividerTop += dividerTopStep;
				dividerBottom += dividerBottomStep;
			}
			updateScript();
			drawWorld();
			if(stateStep <= 0)
			{
				setClip(0, 0, 240, 300);
				drawDividers(dividerTop, dividerBottom);
				if(showLogo != 0)
					logo.drawFrame(graphics, 1, 120, dividerBottom + 65, 0, 0, 0);
				stateStep = 1;
			}
			if(showLogo != 0)
				logo.drawFrame(graphics, 0, 120, dividerTop + 2, 0, 0, 0);
			break;

		default:
			break;
		}
		if(fadeMode == 1)
		{
			stateStep = 0;
			fadeStep++;
			if(fadeStep >= 19)
			{
				fadeMode = 3;
				popScreen();
			}
		}
	}

	/**
	 * Page 2 shows the intro picture, with strings 2 and 3 above and below it; the other pages
	 * show one centred string.
	 */
	private static void drawIntroText()
	{
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 240, 300);
		fontSprite.highlight = 0;
		if(introPage == 2)
		{
			if(introSprite != null)
				introSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
			fontSprite.drawTextBlock(graphics, getString(2, introPage), 120, 104, Graphics.HCENTER | Graphics.BOTTOM);
			fontSprite.drawTextBlock(graphics, getString(2, introPage + 1), 120, 182, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		fontSprite.drawTextBlock(graphics, getString(2, introPage), 120, 150, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Each layer's 20 rows get random insets of 0 to 49, plus 20 per layer, plus (row - 10)
	 * squared, so the rows near the middle are the widest.
	 */
	private static void initFlames()
	{
		int pos = 0;
		for(int layer = 0; layer < 8; layer++)
		{
			for(int row = 0; row < 20; row++)
			{
				int distance;
				if((distance = row - 10) < 0)
					distance = -distance;
				int curve = distance * distance;
				backdropPoints[pos++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
				backdropPoints[pos++] = Math.abs(random.nextInt() % 50) + layer * 20 + curve;
			}
		}
	}

	/**
	 * Draws the first layers layers, each row from its left inset to 240 less its right inset,
	 * both widened by spread*10; rows whose ends cross are skipped.
	 */
	private static void drawFlames(int layers, int spread)
	{
		int pos = 0;
		for(int layer = 0; layer < layers; layer++)
		{
			graphics.setColor(palette[layer]);
			for(int row = 0; row < 20; row++)
			{
				int left = backdropPoints[pos++] - spread * 10;
				int right = 240 - backdropPoints[pos++] + spread * 10;
				if(left < right)
					graphics.drawLine(left, 140 + row, right, 140 + row);
			}
		}
	}

	/**
	 * Clears at frame 10. Frames 11 to 14 draw 2, 4, 6 and 8 flame layers with spread 14, 10, 6
	 * and 2; frames 15 to 18 draw 2 to 8 layers again with spread equal to the count. From frame
	 * 19 the splash picture is drawn.
	 */
	private static void drawLogo()
	{
		if(frameCounter == 10 || stateStep == 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 300);
			stateStep++;
		}
		if(frameCounter == 10)
			initFlames();
		if(frameCounter >= 11 && frameCounter <= 19)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 130, 240, 40);
		}
		if(frameCounter >= 11 && frameCounter <= 14)
		{
			int layers = (frameCounter - 10) * 2;
			drawFlames(layers, 2 * (9 - layers));
		}
		if(frameCounter >= 15 && frameCounter <= 18)
		{
			int layers = (frameCounter - 14) * 2;
			drawFlames(layers, layers);
		}
		if(frameCounter >= 19 && splashSprite != null)
			splashSprite.drawFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	private static final void clipGraphics(Graphics g, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	/**
	 * Clips the frame's Graphics, which is set only while renderFrame runs.
	 */
	private static final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Also clears all key bits, so a key still held across a screen change is not seen as a new
	 * press.
	 */
	public static void setInputDelay(int delay)
	{
		inputDelay = delay;
		heldKeys = 0;
		pressedKeys = 0;
		currentKeys = 0;
	}

	/**
	 * Only the latest key is kept in currentKeys. A second tap on the same side within 500 ms
	 * turns tapCount 3 into 4, or 5 into 6, and resets the time so that a third tap starts a new
	 * pair.
	 */
	public final void keyPressed(int keyCode)
	{
		if(inputDelay > 0)
			return;
		currentKeys = mapKey(keyCode);
		// Double-tap detection for left and right
		if((currentKeys & 0x1010) != 0)
		{
			long now = System.currentTimeMillis();
			if(tapCount == 3 && now - lastTapTime < 500L)
			{
				tapCount = 4;
				lastTapTime = 0L;
			}
			else
			{
				tapCount = 3;
				lastTapTime = now;
			}
		}
		if((currentKeys & 0x2040) != 0)
		{
			long now = System.currentTimeMillis();
			if(tapCount == 5 && now - lastTapTime < 500L)
			{
				tapCount = 6;
				lastTapTime = 0L;
				return;
			}
			tapCount = 5;
			lastTapTime = now;
		}
	}

	public final void keyRepeated(int keyCode)
	{
		if(inputDelay > 0)
			return;
		currentKeys = mapKey(keyCode);
	}

	/**
	 * A key that some frame has already seen clears at once; one released before any frame saw it
	 * is kept for one frame by renderFrame.
	 */
	public final void keyReleased(int keyCode)
	{
		int key = mapKey(keyCode);
		if((heldKeys & key) != 0)
		{
			currentKeys &= ~key;
			return;
		}
		releasedKeys |= key;
	}

	/**
	 * Each handled key code maps to one bit; any other code gives 0 and is ignored.
	 */
	private static int mapKey(int keyCode)
	{
		switch(keyCode)
		{
		case -22:
			return 65536;
		case -21:
			return 32768;
		case -20:
			return 16384;
		case -6:
			return 2048;
		case -5:
			return 8192;
		case -2:
			return 4096;
		case -1:
			return 1024;
		case KEY_POUND:
			return 524288;
		case KEY_STAR:
			return 262144;
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM3:
			return 8;
		case KEY_NUM4:
			return 16;
		case KEY_NUM5:
			return 32;
		case KEY_NUM6:
			return 64;
		case KEY_NUM7:
			return 128;
		case KEY_NUM8:
			return 256;
		case KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * The offset chunk holds a count short and then count shorts, each the end of a string plus
	 * one; without it, a zero byte ends each string. Example: offsets 5 and 9 give strings of
	 * bytes 0 to 3 and 5 to 7.
	 */
	private static void loadTextTable(int table, byte data[], byte offsets[])
	{
		textData[table] = data;
		if(offsets != null)
		{
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			textOffsets[table] = new short[count];
			int pos = 2;
			for(int i = 0; i < count; i++)
				textOffsets[table][i] = (short)((offsets[pos++] & 0xff) + ((offsets[pos++] & 0xff) << 8));
		}
		else
		{
			// Without an offset table strings are separated by zero bytes
			int count = 0;
			for(int i = 0; i < textData[table].length; i++)
			{
				if(textData[table][i] == 0)
					count++;
			}
			textOffsets[table] = new short[count];
			int index = 0;
			for(int i = 0; i < textData[table].length; i++)
			{
				if(textData[table][i] == 0)
					textOffsets[table][index++] = (short)(i + 1);
			}
		}
	}

	private static void unloadTextTable(int table)
	{
		textOffsets[table] = null;
		textData[table] = null;
	}

	/**
	 * Bytes become chars one to one; an index out of range gives "".
	 */
	private static String getString(int table, int index)
	{
		if(index >= 0 && index < textOffsets[table].length)
		{
			int start = index == 0 ? 0 : textOffsets[table][index - 1] & 0xffff;
			int length;
			if((length = (textOffsets[table][index] & 0xffff) - start - 1) == 0)
				return "";
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < length; i++)
				buffer.append((char)(textData[table][start + i] & 0xff));
			return buffer.toString();
		}
		return "";
	}

	/**
	 * Settings are one 3-byte record in the store "KK". Saving overwrites the first record or adds
	 * one, and loading without a record gives defaults. Errors are swallowed, and the store is
	 * closed in a separate step.
	 */
	private static void accessSettings(boolean save)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("KK", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if(save)
			{
				// Record: highest level, last stage, hints flag
				byte data[] = new byte[3];
				data[0] = (byte)maxLevelReached;
				data[1] = (byte)unlockedStage;
				data[2] = hintsEnabled ? (byte)1 : (byte)0;
				if(enumeration.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				else
					store.addRecord(data, 0, data.length);
			}
			else if(enumeration.hasNextElement())
			{
				byte record[] = store.getRecord(enumeration.nextRecordId());
				maxLevelReached = record[0];
				unlockedStage = record[1];
				hintsEnabled = record[2] != 0;
			}
			else
			{
				maxLevelReached = 0;
				unlockedStage = -1;
				hintsEnabled = true;
			}
			enumeration.destroy();
		}
		catch(Exception ex) { }
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch(Exception ex) { }
		System.gc();
	}

	/**
	 * Writes value little-endian and returns the position after it.
	 */
	private static int writeInt(byte data[], int pos, int value)
	{
		data[pos++] = (byte)(value & 0xff);
		data[pos++] = (byte)(value >>> 8 & 0xff);
		data[pos++] = (byte)(value >>> 16 & 0xff);
		data[pos++] = (byte)(value >>> 24 & 0xff);
		return pos;
	}

	/**
	 * Little-endian signed short; readInt does the same for 32 bits.
	 */
	public static short readShort(byte data[], int pos)
	{
		return (short)(data[pos++] & 0xff | (data[pos] & 0xff) << 8);
	}

	public static int readInt(byte data[], int pos)
	{
		return data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16 | (data[pos] & 0xff) << 24;
	}

	/**
	 * The header is a 16-bit chunk count and then that many 32-bit offsets, the last marking the
	 * end, so count-1 chunks exist. Offsets are only compared with each other, so chunk 0 must
	 * follow the header directly. cacheAll reads every chunk and closes the file; otherwise
	 * getChunk reads forward on demand.
	 */
	private static void openResource(String name, boolean cacheAll)
	{
		closeResource();
		chunkName = name;
		try
		{
			// Header: chunk count, then one start offset per chunk
			chunkStream = "a".getClass().getResourceAsStream(name);
			chunkCount = chunkStream.read() & 0xff;
			chunkCount += (chunkStream.read() & 0xff) << 8;
			chunkPositions = new int[chunkCount];
			for(int i = 0; i < chunkCount; i++)
			{
				chunkPositions[i] = chunkStream.read() & 0xff;
				chunkPositions[i] += (chunkStream.read() & 0xff) << 8;
				chunkPositions[i] += (chunkStream.read() & 0xff) << 16;
				chunkPositions[i] += (chunkStream.read() & 0xff) << 24;
			}
			if(cacheAll)
			{
				chunkCache = new byte[chunkCount][];
				// Chunks are read back to back in order; empty ones take no bytes.
				for(int i = 0; i < chunkCount - 1; i++)
				{
					int size;
					if((size = chunkPositions[i + 1] - chunkPositions[i]) > 0)
					{
						chunkCache[i] = new byte[size];
						chunkStream.read(chunkCache[i]);
					}
				}
				chunkStream.close();
				chunkStream = null;
				System.gc();
			}
			else
				chunkReadPos = 0;
		}
		catch(Exception ex) { }
		System.gc();
	}

	private static void closeResource()
	{
		if(chunkStream != null)
		{
			try
			{
				chunkStream.close();
				chunkStream = null;
			}
			catch(Exception ex) { }
		}
		chunkName = null;
		chunkPositions = null;
		chunkCache = null;
		chunkCount = 0;
		System.gc();
	}

	/**
	 * Drops the cache's reference so the chunk can be collected once the caller is done with it.
	 */
	private static void releaseChunk(int index)
	{
		if(index >= 0 && index < chunkCount - 1 && chunkCache != null)
			chunkCache[index] = null;
	}

	/**
	 * Empty chunks and out-of-range indexes give null. Cached chunks come back shared unless copy
	 * is set.
	 */
	private static byte[] getChunk(int index, boolean copy)
	{
		if(index >= 0 && index < chunkCount - 1)
		{
			int size;
			if((size = chunkPositions[index + 1] - chunkPositions[index]) == 0)
				return null;
			if(chunkCache != null)
			{
				if(copy)
				{
					byte data[] = new byte[size];
					System.arraycopy(chunkCache[index], 0, data, 0, size);
					return data;
				}
				return chunkCache[index];
			}
			// Streamed resources can only be read forwards
			byte data[] = null;
			try
			{
				// Example: after chunk 0 is read, chunkReadPos is 1, so reading chunk 2 skips the
				// bytes of chunk 1, and asking for chunk 0 again returns null.
				if(index < chunkReadPos)
					return null;
				int skip;
				if((skip = chunkPositions[index] - chunkPositions[chunkReadPos]) > 0)
					chunkStream.skip(skip);
				data = new byte[size];
				chunkStream.read(data);
				chunkReadPos = index + 1;
			}
			catch(Exception ex) { }
			System.gc();
			return data;
		}
		return null;
	}

	// Decodes one 4-bit ADPCM block into 8-bit PCM
	private static void decodeAdpcmBlock(byte src[], byte dst[], int srcPos, int dstPos)
	{
		// Block header: a 16-bit first sample, a step index byte and one unused byte. 252 bytes
		// follow, read high nibble first, giving 504 more samples, 505 in all.
		int sample = readShort(src, srcPos);
		int stepIndex = src[srcPos + 2];
		dst[dstPos] = (byte)(sample >>> 8);
		// The high byte of each 16-bit sample is stored with its top bit flipped, turning signed
		// values into the unsigned 8-bit samples WAV uses.
		dst[dstPos] = (byte)(dst[dstPos] & 0x7f | ~dst[dstPos] & 0x80);
		dstPos++;
		srcPos += 4;
		int lowNibble = 0;
		byte packed = 0;
		short step = readShort(adpcmTable, 72 + (stepIndex << 1));
		for(int i = 504; i > 0; i--)
		{
			int code;
			if(lowNibble != 0)
				code = packed & 0xf;
			else
				code = (packed = src[srcPos++]) >> 4 & 0xf;
			lowNibble = lowNibble != 0 ? 0 : 1;
			// The step index moves by the table entry for the code and stays within 0 to 88; the
			// delta uses the step from before this change.
			if((stepIndex += readShort(adpcmTable, 40 + (code << 1))) < 0)
				stepIndex = 0;
			if(stepIndex > 88)
				stepIndex = 88;
			int sign = code & 8;
			int magnitude = code & 7;
			// Example: code 5 with step 16 adds 16/8 + 16 + 16/4 = 22, and code 13 subtracts the
			// same amount.
			int delta = step >> 3;
			if((magnitude & 4) != 0)
				delta += step;
			if((magnitude & 2) != 0)
				delta += step >> 1;
			if((magnitude & 1) != 0)
				delta += step >> 2;
			if(sign != 0)
				sample -= delta;
			else
				sample += delta;
			step = readShort(adpcmTable, 72 + (stepIndex << 1));
			dst[dstPos] = (byte)(sample >>> 8);
			dst[dstPos] = (byte)(dst[dstPos] & 0x7f | ~dst[dstPos] & 0x80);
			dstPos++;
		}
	}

	// Builds a WAV file from ADPCM blocks, using the stored 40-byte header
	private static byte[] decodeAdpcm(byte data[])
	{
		// Byte 0 is the block count, and each block takes 256 source bytes. Example: 2 blocks give
		// 1010 samples and a 1054-byte file, with 1046 in the RIFF size and 1010 in the data size.
		int srcPos = 1;
		int blocks = data[0] & 0xff;
		int size = 505 * blocks;
		byte wav[] = new byte[size + 44];
		System.arraycopy(adpcmTable, 0, wav, 0, 40);
		writeInt(wav, 4, size + 44 - 8);
		writeInt(wav, 40, size);
		int dstPos = 44;
		for(int i = 0; i < blocks; i++)
		{
			decodeAdpcmBlock(data, wav, srcPos, dstPos);
			srcPos += 256;
			dstPos += 505;
		}
		return wav;
	}

	/**
	 * Sounds are chunks 8 to 33 of /d2. Those flagged as ADPCM are decoded to WAV once at load,
	 * and missing chunks leave null streams that playSound ignores.
	 */
	private static void loadSounds()
	{
		soundFlags = getChunk(7, false);
		adpcmTable = getChunk(6, false);
		soundStreams = new ByteArrayInputStream[26];
		for(int i = 0; i < 26; i++)
		{
			try
			{
				byte data[];
				if((data = getChunk(8 + i, false)) == null)
					soundStreams[i] = null;
				else if((soundFlags[(i << 1) + 0] & 0xa) != 0)
					soundStreams[i] = new ByteArrayInputStream(decodeAdpcm(data));
				else
					soundStreams[i] = new ByteArrayInputStream(data);
			}
			catch(Exception ex) { }
			System.gc();
		}
		soundPlayerThread = new SoundPlayer();
		new Thread(soundPlayerThread).start();
	}

	private static boolean isSoundPlaying()
	{
		if(soundPlayerThread != null)
			return SoundPlayer.isPlaying();
		return false;
	}

	/**
	 * A sound is skipped when sound is off, the sound is missing, one is already playing, or less
	 * than a second has passed since lastSoundTime. Except for sound 4, it is also skipped while
	 * the hero is in a non-zero sub mode with either vars[14] above 38 but not 50, or vars[21]
	 * positive.
	 */
	public static void playSound(int sound)
	{
		if(soundEnabled && sound >= 0)
		{
			if(soundStreams[sound] == null)
				return;
			if(sound == -1)
				return;
			if(player != null && player == GameObject.hero && player.subMode != 0 && sound != 4
					&& (player.vars[14] > 38 && player.vars[14] != 50 || player.vars[21] > 0))
				return;
			if(isSoundPlaying())
				return;
			if(System.currentTimeMillis() - lastSoundTime < 1000L)
				return;
			if(soundPlayerThread != null)
				SoundPlayer.requestTrack(sound);
		}
	}

	public static void stopSound()
	{
		if(soundPlayerThread != null)
			SoundPlayer.release();
	}

	/**
	 * With a player thread, the thread remembers the current track; otherwise the slot is kept
	 * when its second flag byte is 0.
	 */
	private static void pauseSound()
	{
		if(soundPlayerThread != null)
		{
			soundPlayerThread.rememberCurrent();
			return;
		}
		if(isSoundPlaying() && soundFlags[(soundSlot << 1) + 1] == 0)
			pendingSound = soundSlot;
	}

	/**
	 * Restarts the remembered track, or replays pendingSound when there is no thread.
	 */
	private static void resumeSound()
	{
		if(soundPlayerThread != null)
		{
			soundPlayerThread.restoreRemembered();
			return;
		}
		playSound(pendingSound);
	}
}
