/*
 * Runs the whole game on one full-screen canvas. run() drives a fixed 80 ms frame loop that
 * repaints, and paint switches on gameMode to the title, stage intro, play, stage clear, story,
 * score, name entry, help, about and continue screens. Key events only set bits in keyState; paint
 * copies them once per frame with setKeyBits, and the is...Key queries read that copy and most of
 * them consume it. A stage change is requested through pendingState and carried out by startLevel
 * between frames: it rebuilds the parallax layers from resources, reads the level script and fills
 * the sprite sheet cache while a loading bar is painted. The player's shots live in parallel
 * arrays indexed by slot, and high scores and options are kept in one record store record.
 */
package game.strike;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import PZ7210.PZ;

public class StrikeCanvas extends FullCanvas implements Runnable {
	static int counter = 0;

	static Random random = new Random();

	int shakeX;

	int shakeY;

	/**
	 * Continues left. NEW GAME sets it to 2 and the continue screen (mode 20) spends one. After a
	 * game over that screen is shown only while this is above zero; otherwise the game goes
	 * straight to the game over screen.
	 */
	static int credits;

	public static int screenWidth = 128;

	public static int screenHeight = 128;

	public static int tileWidth = 96;

	public static int tileHeight = 104;

	public static Image barImage;

	public static Image bulletA;

	public static Image bulletB;

	public static Image bulletC;

	public static Image bombImageA;

	public static Image bombImageB;

	public static Image iconImage;

	public static Image healthBar;

	/**
	 * Fourteen tone sequences, filled in the constructor from consecutive chunks of /sound.bin;
	 * the index is the id passed to playSound.
	 */
	private static final byte[][] soundData = new byte[14][];

	static Sound sound;

	static short[] tableA;

	static short[] tableB;

	static int carryover;

	static int introTicks;

	static int flashCount;

	static int flashTimer;

	static int hudMode = 0;

	static boolean firstFrame = true;

	static boolean pendingScoreReset = false;

	static boolean musicOn = false;

	int helpPage = 0;

	/**
	 * Frame counter for the stage intro and stage clear screens; setGameMode zeroes it and
	 * drawStageIntro advances it once per paint.
	 */
	static int stateFrame = -1;

	int medalCount = 0;

	int gameOverTicks = -1;

	String[] copyrightLines = { "COPYRIGHT 2003", "ACME", "VERSION 1.1.5",
			"INFO AND SUPPORT", "WWW.ACME.EXAMPLE", "SUPPORT@",
			"ACME.EXAMPLE" };

	static int splashFrame = 0;

	static boolean autoFireOn = false;

	static int unusedValue = 0;

	static int unusedCount = 0;

	static int unusedTotal = 0;

	/**
	 * Raw held-key bits written by keyPressed and keyReleased from the event thread; the bit
	 * layout is listed on keyPressed.
	 */
	public static int keyState = 0;

	/**
	 * Per-frame copy of keyState taken by setKeyBits at the start of paint; the key queries read
	 * this copy, not keyState.
	 */
	public static int keyPressedBits = 0;

	/**
	 * Bits set in this frame's copy that were clear in the previous one, so a held key is seen as
	 * new only once.
	 */
	public static int newKeys = 0;

	public static int keyEdge = 0;

	/**
	 * Set by a 5 or 999 press and cleared by isFireKey, so during play a tap that is released
	 * before the next paint still fires.
	 */
	static boolean fireTapped = false;

	static byte finalStage = 10;

	static byte stageCount = 11;

	/**
	 * Stage number that indexes the per-stage tables. startLevel turns 5 and 6 into 7, and the end
	 * credits set it to -1 so that leaving the credits does not start another stage.
	 */
	static int stage = 0;

	// per-stage scroll step along x
	static byte[] stageDx = { 1, 1, 1, 1, 0, 0, 2, 1, 1, 1, 1 };

	// per-stage scroll step along y
	static byte[] stageDy = { 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0 };

	// 1 for the vertically scrolling stages
	static byte[] stageLocked = { 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0 };

	/**
	 * Layer and sprite group derived from stage by levelIndex. It selects the scrollDivisors and
	 * bandOffsets rows, and any value above 2 uses layer set 1. drawSplash and setGameMode switch
	 * it to 1 for a moment to draw or build the title background.
	 */
	static int imageGroup = -1;

	static int enemiesKilled;

	/**
	 * Item drop code for each level script entry, or -1 for none; scatterItems fills it.
	 */
	static byte[] spawnTable;

	static int idleTicks = 0;

	static int nextSpawnAt;

	/**
	 * After 40 ticks of updateBlink's flash, shakeActive freezes the background's x scroll at
	 * shakeBase until startLevel clears it.
	 */
	static boolean flashActive = false;

	static int flashTicks = 0;

	static boolean shakeActive = false;

	int scrollSpeed = 1;

	final int baseSlots = 10;

	final static int[] waveOffsets = { 20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0,
			-3, -6, -9, -11, -14, -16, -17, -19, -19, -19, -19, -19, -17, -16,
			-14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19 };

	int lastKey = -1;

	static Graphics mainGraphics;

	static Graphics backGraphics;

	public static boolean titleMenu = true;

	public static boolean soundOn = true;

	public static boolean vibrationOn = true;

	public static boolean menuActive = false;

	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	public static int menuSelection = 0;

	public static byte[] menuEntries = null;

	private int scrollTimer;

	boolean scrolling = false;

	private int scrollTargetX;

	private int scrollTargetY;

	private Frame tempFrame = null;

	boolean canContinue = true;

	String[] highScoreNames = { "COM", "COM", "COM", "COM", "COM" };

	int[] highScoreValues = { 60, 50, 40, 30, 20 };

	char[] nameChars = { 'A', 'A', 'A' };

	private int menuCursor = -1;

	public static boolean menuStarted = false;

	public int scrollCopy = -1;

	static StrikeCanvas instance;

	int screenTimer = -1;

	boolean unusedFlag = false;

	/**
	 * Screen id switched on in paint: 0 title, 1 stage intro, 2 play, 3 stage clear, 10 high
	 * scores, 12 and 13 story screens, 14 game over, 15 name entry, 16 controls, 18 about and
	 * credits, 20 continue. Change it through setGameMode so the per-screen counters are reset.
	 */
	static byte gameMode;

	static long unusedTime = 0L;

	/**
	 * Camera position in world pixels. advanceScroll adds the stage's step every play frame; the
	 * ship and shots keep world coordinates and are drawn at those minus scrollX and scrollY.
	 */
	static int scrollX;

	static int scrollY;

	EffectPool effects;

	Level level;

	static Frame pendingFrame;

	static Frame tempFrameA = null;

	static Frame tempFrameB = null;

	static Font textFont;

	static Font titleFont;

	static Image[] sheetImages = new Image[3];

	static Image[] selectSheets = new Image[2];

	static Image tileSheet = null;

	static Image layerImage = null;

	static Image wallLeftImage = null;

	static Image wallRightImage = null;

	static short[] layerDataA;

	static short[] layerDataB;

	static short[] layerDataC;

	static Image spareImage = null;

	/**
	 * One 8-row strip of screenWidth pixels in the 16-bit ARGB 4444 format. The constructor fills
	 * it once, and drawPixelRows and drawMenu draw it several times to cover larger areas.
	 */
	static short[] pixelBuffer = new short[screenWidth * 8];

	static Image warningImage = Image.createImage(2, 1);

	static Frame warningFrame;

	// true while a level is being loaded
	static boolean loading = false;

	/**
	 * Entry count read from the start of gfx.bin by loadSpriteIndex. loadLevelTable takes the HUD
	 * atlas from entry gfxEntries - 2, whose end is the following offset in the table.
	 */
	static int gfxEntries;

	int spareCount = 10;

	/**
	 * The last eight key codes pressed on the title screen, oldest first; handleMenuInput compares
	 * them with cheatCode.
	 */
	static int[] recentKeys = { 0, 0, 0, 0, 0, 0, 0, 0 };

	static int[] recentKeysTmp = { 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Key sequence that, once typed on the title screen, sets PZ.cheatEntered when the menu next
	 * handles input. With that flag set no lives are lost, and during play the pound and star keys
	 * jump to the stage clear screen.
	 */
	static int[] cheatCode = { -1, -1, -2, -2, KEY_STAR, KEY_STAR, -2, -1 };

	/**
	 * World x at which the next random shake fires in the late part of stages 1 and 6, or -1 while
	 * none is scheduled.
	 */
	public static int pendingTick = -1;

	public static int shakeCount = -1;

	public int shakeTicks = -1;

	/**
	 * Set while paint runs a mode handler, so that a paint arriving in the meantime returns at
	 * once.
	 */
	boolean painting = false;

	Image menuLogo = null;

	Image selectImage = null;

	static DirectGraphics directGraphics = null;

	static final int[][] explosionOffsets = { { 21, 15 }, { 42, 15 },
			{ 21, 25 }, { 70, 25 } };

	final int[][] ringOffsets = { { 21, 15 }, { 32, 22 }, { 14, 50 } };

	/**
	 * Requests one overlay of pixelBuffer on the play area in the next play frame.
	 * drawScrollEffect sets it for megabomb ticks 2 to 10, and drawPixelRows clears it.
	 */
	static boolean pixelFlash = false;

	long animTick = 0L;

	/**
	 * Index values are stored in menuEntries and switched on in activateMenuItem.
	 */
	public final static String[] menuItems = {
	/* 0 */"NEW GAME",
	/* 1 */"CONTINUE",
	/* 2 */"SOUND:ON",
	/* 3 */"SOUND:OFF",
	/* 4 */"VIB:ON",
	/* 5 */"VIB:OFF",
	/* 6 */"HIGH SCORES",
	/* 7 */"EXIT",
	/* 8 */"MAIN MENU",
	/* 9 */"RESUME",
	/* 10 */"CONTROLS",
	/* 11 */"AUTOFIRE:ON",
	/* 12 */"AUTOFIRE:OFF",
	/* 13 */"ABOUT" };

	static int newScoreIndex = -1;

	/**
	 * Level start request that run() checks after each frame: -10 means none, -1 means the next
	 * stage, and any other value is the stage to start.
	 */
	int pendingState = -10;

	long frameDuration;

	long lastFrameTime;

	boolean running = true;

	public static long frameCount = 0L;

	public static long frameTimeStart = 0L;

	Image logoImage = null;

	static boolean spareFlag = false;

	static int textExtra = 0;

	/**
	 * Offset table of gfx.bin, relative to the first byte after the table. loadImage reads entry i
	 * as the bytes from resourceOffsets[i] up to resourceOffsets[i + 1].
	 */
	static int[] resourceOffsets = null;

	/**
	 * For each imageGroup, the divisor of each of the three background bands. The band shift is
	 * viewX * 8 / divisor, so 8 moves a band one pixel per scroll pixel, 16 half as fast, 2 four
	 * times as fast and 400 barely at all. Group 2 uses viewY * 2 instead.
	 */
	final static int[][] scrollDivisors = { { 400, 8, 3 }, { 8, 16, 8 },
			{ 2, 4, 2 }, { 8, 400, 2 }, { 8, 16, 8 }, { 8, 16, 8 } };

	/**
	 * Only column 1 is read, by drawScrollLayers, to derive shakeBaseY from the middle band.
	 */
	final static byte[][] bandOffsets = { { 0, 21, 52 }, { 10, 0, 66 },
			{ 4, 0, 88 }, { 0, 21, 52 }, { 10, 0, 66 }, { 10, 0, 66 } };

	/**
	 * Width and height in pixels of each layer group's tile sheet. They are needed to find where a
	 * tile lands when the whole sheet is drawn mirrored.
	 */
	public final static short[][] anchorPoints = { { 48, 104 }, { 48, 88 },
			{ 48, 88 } };

	/**
	 * For each layer group: the tile sheet image, then three tile map files for the top, middle
	 * and bottom bands, or for the left wall, middle and right wall in group 2.
	 */
	public static final String[][] layerFiles = {
			{ "/level01.png", "/space_up.inx", "/space_mid.inx",
					"/space_down.inx" },
			{ "/base.png", "/base_up.inx", "/base_mid.inx", "/base_down.inx" },
			{ "/base.png", "/base_v_left.inx", "/base_v_mid.inx",
					"/base_v_right.inx" } };

	/**
	 * Tile rows in each horizontal band. Each row of this table sums to 13 rows of 8 px, which is
	 * the 104 px tileHeight. Group 2's entries are not used because loadLayers gives it fixed
	 * sizes.
	 */
	public static final byte[][] layerTileCounts = { { 4, 5, 4 }, { 2, 9, 2 },
			{ -1, -1, -1 } };

	static int shakeBase = 0;

	static int shakeBaseY = 0;

	/**
	 * Band boundaries in pixels. For groups 0 and 1 they are y positions matching layerTileCounts
	 * times 8: 4, 9 and 13 rows give 32, 72 and 104. For group 2 they are x positions of an 8 px
	 * wall, the 112 px middle and the other 8 px wall.
	 */
	public static final short[][] layerOffsets = { { 0, 32, 72, 104 },
			{ 0, 16, 88, 104 }, { 0, 8, 120, 128 } };

	static int progressStep = 0;

	static int progressDone = 0;

	boolean drawGuard = true;

	/**
	 * Ticks that each ship state 0 to 4 lasts; startShipState copies the entry into stateTimeLeft.
	 */
	int[] stateDurations = { 200, 150, 5, 100, 300 };

	int stateTicks = 0;

	/**
	 * Timed ship power-up state 0 to 4, or -1 for none. startShipState enters it, tickShipState
	 * counts it down and stopBoss undoes it.
	 */
	int shipState = -1;

	int stateTimeLeft = -1;

	int savedFireDelay = -1;

	int savedBoxLeft = -1;

	int savedBoxTop = -1;

	int savedBoxRight = -1;

	int savedBoxBottom = -1;

	int burstTicks = -1;

	int burstX = -1;

	int burstY = -1;

	int burstUpId = -1;

	int burstDownId = -1;

	boolean canFire;

	boolean readyFlag = true;

	boolean moveBlocked = false;

	int unusedCounter = 0;

	/**
	 * Same object as instance; initSpriteArray sets it so that static code can reach the ship
	 * fields.
	 */
	static StrikeCanvas player;

	static int nextStage;

	static int endCountdown;

	boolean bossActive;

	static Frame bossPartFrame;

	/**
	 * Megabomb stock shown at the right of the HUD. resetStageStats sets it to 2, key 0 spends
	 * one, a 10-medal stage bonus adds one and loadLevelTable caps it at 9.
	 */
	int hudTimer = 0;

	boolean exiting = false;

	/**
	 * Ship sprite frame: 0 level, 1 moving up, 2 moving down.
	 */
	int fireDir = 0;

	/**
	 * Hit box values that ship state 1 widens by 3 px on each side; stopBoss restores them from
	 * the saved copies.
	 */
	int boxLeft = 3;

	int boxTop = 4;

	int boxRight = 17;

	int boxBottom = 9;

	int playerX = 0;

	int playerY = 0;

	public int bulletX = 0;

	public int bulletY = 0;

	/**
	 * Number of slots in the spriteX through spriteKind arrays. A shot that finds no free slot is
	 * dropped.
	 */
	static byte maxSprites = 22;

	int[] spriteX = new int[maxSprites];

	int[] spriteId = new int[maxSprites];

	int[] spriteY = new int[maxSprites];

	int[] spriteVx = new int[maxSprites];

	int[] spriteVy = new int[maxSprites];

	/**
	 * A value above 0 marks a slot in use. updateBullets clears it when the shot leaves the view
	 * plus its margin.
	 */
	byte[] spriteActive = new byte[maxSprites];

	static int[] spriteSlots = new int[maxSprites];

	int[] spriteHp = new int[maxSprites];

	int[] spriteTimer = new int[maxSprites];

	/**
	 * The weaponLevel a shot was fired with, which picks its image in drawBullets, or 7 for the
	 * diagonal burst missiles.
	 */
	byte[] spriteKind = new byte[maxSprites];

	static byte weaponLevel;

	static byte bulletDir;

	byte shotSpeedA = 11;

	byte shotSpeedB = 11;

	byte fireGap = 4;

	byte fireDelayMax = 3;

	static byte playState = -1;

	static byte livesLeft;

	/**
	 * Pixels the ship moves per frame in movePlayer. restartPlayer sets it to 6, and ship state 1
	 * saves it and overrides it.
	 */
	static int fireDelay;

	static int velX = 0;

	static int velY = 0;

	static int sequenceClock = 0;

	static int fireRate;

	final int hitCooldown = 6;

	final int maxHealth = 6;

	/**
	 * Option pods beside the ship, 0 to maxBombs. A pod absorbs one fatal hit in handleShipDeath,
	 * and picking one up at the maximum scores 1000 instead.
	 */
	static byte bombCount = 0;

	static byte maxBombs = 3;

	/**
	 * Pod position in world and screen coordinates; updateBulletPos writes only index 0.
	 */
	int[] hitBoxX = new int[maxBombs];

	int[] hitBoxY = new int[maxBombs];

	int[] hitBoxScreenX = new int[maxBombs];

	int[] hitBoxScreenY = new int[maxBombs];

	boolean[] spriteFlag = new boolean[maxSprites];

	final int playerSpeed = 25;

	boolean introPending = false;

	static int shotTicks = 0;

	static int shotCounter = 0;

	static byte lastHit = 0;

	int flashColor = 0;

	int blinkTick = 0;

	int starCount = 4;

	/**
	 * Corner start points of the four stars that converge on the ship while playState is 0.
	 */
	int[] starX = { 0, 96, 96, 0 };

	int[] starY = { 0, 0, 64, 64 };

	final int shieldMax = 8;

	/**
	 * Per-stage amount subtracted from the script length when drawSequence computes the kill rate.
	 */
	private int[] stageScores = { 20, 30, 15, 40, 20, 20, 40, 20, 30, 25, 5 };

	public int sequenceStep = -100;

	private boolean introSequence = true;

	public static Frame creditFrame = null;

	public int sequenceTimer = -1;

	private int unusedStep = 0;

	/**
	 * Indexed by levelIndex(stage); drawLevelTitle shows these on the loading screen.
	 */
	final String[] stageDates = { "APRIL 22ND", "MAY 13TH", "MAY 14TH",
			"JUNE 17TH", "AUGUST 23RD", "AUGUST 24TH " };

	final String[] stageTimes = { "10:53 PM", "8:00 PM", "0:18 AM", "9:15 AM",
			"1:03 PM", "7:20 PM" };

	final String[] stageNames = { "SPACE", "ALIEN BASE", "ENERGY PIPELINE",
			"RING OF SATURN", "POWER STATION", "MOTHER SHIP" };

	private final String[] introLines = { "2019 AD. AN ALIEN",
			"SPECIES DECIDES TO", "HIJACK EARTH'S", "ENERGY SOURCE",
			"THE SUN, FOR ITS", "OWN ENDS. MANKIND", "EMBARKS ON A",
			"SAVAGE STRUGGLE", "FOR SURVIVAL." };

	private final String[] endingLines = { "THE THREAT HANGING",
			"OVER MANKIND HAS", "BEEN WIPED OUT.A", "TRIUMPHANT RECEPTION",
			"AWAITS YOU ON EARTH", "AND FUTURE", "GENERATIONS WILL",
			"ALWAYS REMEMBER YOU." };

	private final String[][] creditLines = {
			{ "EXECUTIVE PRODUCER", "", "ALEX GRAY" },
			{ "GAME DESIGN", "", "ALEX GRAY", "SAM REED" },
			{ "GRAPHICS", "", "JORDAN LEE", "CASEY WOOD", "ROBIN HALE" },
			{ "ART DIRECTION", "", "MORGAN PIKE" },
			{ "CODE", "", "TAYLOR FROST", "JAMIE COLE", "DREW LANE",
					"RILEY MOSS" },
			{ "TEST", "", "AVERY STONE", "QUINN PARK", "REESE HOLT" },
			{ "TEST", "", "PAT BROOKS", "KIM WELLS", "LOGAN SHAW",
					"BLAKE MARSH" },
			{ "SOUND DESIGN", "", "DANA FOX" },
			{ "PRODUCER", "", "ELLIS WARD" } };

	/**
	 * Number of credit groups that drawCredits scrolls; it equals the length of creditLines.
	 */
	public final short maxLevel = 9;

	/**
	 * Credit group now scrolling, or -1 while the CREDITS title is shown.
	 */
	public short creditIndex = -1;

	// sprite ids to preload per level group
	public static final int[][] levelLayouts = {
			{ 9, 10, 11, 12, 13, 14, 15, 16, 21, 20 },
			{ 9, 22, 23, 24, 25, 16, 34 },
			{ 40, 24, 71, 13, 9, 27, 16, 34, 37 },
			{ 9, 10, 11, 12, 14, 15, 27, 28, 21, 41, 16, 34 },
			{ 9, 22, 23, 24, 25, 28, 21, 41, 27, 29, 16, 34 },
			{ 9, 25, 23, 13, 30, 14, 15, 20, 21 },
			{ 1, 84, 2, 3, 17, 32, 19, 7, 8, 43, 4, 5, 6, 81, 82, 83, 65, 47,
					48, 44, 45, 49, 51 },
			{ 9, 25, 23, 30, 16, 27, 21, 35, 36, 50, 75 } };

	/**
	 * Indexed by the sheet slot in column 0 of spriteRegions, not by sprite id.
	 */
	static Frame[] spriteCache = null;

	// per sprite id: sheet slot, source x, source y, width, height
	public static final short[][] spriteRegions = { { 29, 0, 0, 37, 31 },
			{ 0, 0, 0, 66, 15 }, { -1, 0, 0, 144, 16 }, { 0, 89, 15, 5, 5 },
			{ 1, 129, 0, 22, 11 }, { 1, 106, 12, 16, 9 }, { 1, 106, 0, 22, 11 },
			{ 1, 0, 0, 105, 21 }, { 1, 125, 15, 8, 4 }, { 21, 0, 0, 42, 7 },
			{ 4, 34, 0, 33, 11 }, { 4, 34, 12, 16, 16 }, { 4, 0, 0, 33, 27 },
			{ 21, 0, 0, 24, 24 }, { 6, 25, 0, 32, 18 }, { 6, 0, 0, 24, 18 },
			{ 2, 13, 61, 28, 14 }, { 23, 0, 0, 110, 11 }, { 27, 0, 0, 37, 31 },
			{ 0, 72, 14, 16, 8 }, { 9, 0, 0, 53, 56 }, { 8, 9, 0, 16, 8 },
			{ 13, 0, 0, 34, 32 }, { 14, 0, 0, 51, 24 }, { 15, 0, 0, 14, 64 },
			{ 24, 0, 0, 114, 19 }, { 28, 0, 0, 37, 31 }, { 18, 0, 0, 42, 15 },
			{ 26, 0, 0, 64, 16 }, { 12, 0, 0, 52, 58 }, { 2, 44, 64, 11, 10 },
			{ -1, 0, 0, 37, 31 }, { 22, 0, 0, 44, 11 }, { -1, 0, 0, 37, 31 },
			{ 16, 0, 0, 69, 23 }, { 17, 0, 0, 36, 48 }, { 5, 0, 0, 51, 55 },
			{ 19, 0, 0, 77, 19 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ 25, 0, 0, 114, 19 }, { 8, 0, 0, 8, 16 }, { -1, 0, 0, 37, 31 },
			{ 1, 133, 12, 13, 9 }, { 2, 44, 60, 12, 3 }, { 2, 25, 35, 24, 12 },
			{ -1, 0, 0, 37, 31 }, { 2, 0, 0, 72, 10 }, { 2, 0, 35, 24, 12 },
			{ 7, 0, 0, 270, 18 }, { 17, 37, 0, 48, 52 }, { 0, 0, 32, 92, 17 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { 2, 0, 60, 12, 13 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { 11, 0, 0, 96, 65 }, { -1, 0, 0, 37, 31 },
			{ -1, 0, 0, 37, 31 }, { 20, 0, 0, 77, 18 }, { 3, 0, 0, 208, 7 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { 2, 49, 35, 9, 18 },
			{ -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 }, { -1, 0, 0, 37, 31 },
			{ 0, 71, 2, 22, 11 }, { 10, 0, 0, 94, 21 }, { 2, 0, 48, 24, 12 },
			{ 2, 25, 48, 24, 12 }, { 2, 0, 11, 60, 24 }, { 0, 0, 15, 66, 15 } };

	/**
	 * Drops everything that belongs to a level before a screen change: effects, level sprites, the
	 * lookup tables, the sprite sheets not needed at startup, and the script data. Level.frame is
	 * replaced with a fresh empty Frame rather than left null, so later drawing code still finds
	 * an object.
	 */
	public static void reset() {
		instance.effects.clear();
		instance.level.clearAll();
		Level.frame = null;
		Level.frame = new Frame();
		tableB = null;
		tableA = null;
		freeSpriteCache();
		freeSheets();
		freeLevelData();
	}

	/**
	 * Nothing plays while soundOn is false, and menu entries 2 and 3 toggle that flag. One
	 * Sound object is reused: whatever is playing is stopped before the next tone is loaded.
	 * Errors are ignored.
	 */
	public static void playSound(int soundId) {
		if (!soundOn) {
			return;
		}
		try {
			if (sound == null) {
				sound = new Sound(soundData[soundId], Sound.FORMAT_TONE);
				sound.play(1);
			} else {
				if (sound.getState() == Sound.SOUND_PLAYING) {
					sound.stop();
				}
				sound.init(soundData[soundId], Sound.FORMAT_TONE);
				sound.play(1);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the text four times in the outline colour, offset by one pixel left, right, up and
	 * down, and then once in the fill colour on top. The fill must come last or the outline copies
	 * would cover it.
	 */
	public static void drawOutlinedText(Graphics g, Font font, int fillR,
			int fillG, int fillB, String text, int outlineR, int outlineG,
			int outlineB, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(outlineR, outlineG, outlineB);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillR, fillG, fillB);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Uses splashFrame as the scroll position, so the title background drifts one step per call.
	 * imageGroup is set to 1 only for the drawScrollLayers call and then back to 0, because that
	 * method picks divisors and band offsets by imageGroup.
	 */
	public void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		imageGroup = 1;
		drawScrollLayers(g, splashFrame++, 8, screenWidth, 102);
		imageGroup = 0;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		g.drawString("(c) ACME 2003", screenWidth / 2, 118,
				Graphics.HCENTER | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Opens "/" + filename, skips offset bytes and reads length bytes in one call. Exceptions are
	 * swallowed; if one occurs after the array is allocated, the caller still gets that array,
	 * with zeros where nothing was read.
	 */
	public byte[] loadBytes(String filename, int offset, int length) {
		byte[] result = null;
		try {
			InputStream stream = getClass().getResourceAsStream(
					new StringBuffer().append("/").append(filename).toString());
			result = new byte[length];
			if (offset > 0) {
				stream.skip(offset);
			}
			stream.read(result);
			stream.close();
		} catch (Exception ex) {
		}
		return result;
	}

	// entry data starts after the count word and the offset table
	public Image loadImage(String filename, int index) {
		int skip = resourceOffsets[index];
		int headerBytes = (resourceOffsets.length + 1) * 4;
		byte[] data = loadBytes(filename, skip + headerBytes,
				resourceOffsets[index + 1] - resourceOffsets[index]);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * The value is passed as both the frequency and the duration, and nothing happens while
	 * vibrationOn is false.
	 */
	static void vibrate(int duration) {
		try {
			if (vibrationOn) {
				DeviceControl.startVibra(duration, duration);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * instance is set first because loadLevelTable(-1) reaches preloadSprites, which repaints
	 * through instance. The sprite index and startup sheets must be loaded before setGameMode(0),
	 * which writes into spriteCache. Each sound chunk is read into a 200-byte scratch buffer and
	 * copied to an array of its exact size; a chunk that fails to read gives an empty array. Any
	 * exception skips the rest of the constructor.
	 */
	public StrikeCanvas() {
		instance = this;
		try {
			loadLevelTable(-1);
			textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			initSpriteArray();
			level = new Level();
			effects = new EffectPool();
			screenTimer = 0;
			byte[] soundBuffer = new byte[200];
			for (int i = 0; i < soundData.length; i++) {
				byte[] chunk = new byte[readResourceChunk("/sound.bin", i,
						soundBuffer)];
				System.arraycopy(soundBuffer, 0, chunk, 0, chunk.length);
				soundData[i] = chunk;
			}
			for (int i = 0; i < screenWidth * 8; i++) {
				pixelBuffer[i] = -20481;
			}
			setGameMode(0);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called by the MIDlet once the game thread runs: reads the stored record.
	 */
	public void start() {
		loadHighScores();
	}

	/**
	 * Ends the game loop and stops the sound.
	 */
	public void release() {
		running = false;
		stopSound();
	}

	/**
	 * run() picks this up after the current frame and calls startLevel, which puts it back to -10.
	 * Deferring the start keeps the slow load out of paint.
	 */
	void setPendingState(int state) {
		pendingState = state;
	}

	static void stopSound() {
		if (sound != null && sound.getState() == Sound.SOUND_PLAYING) {
			sound.stop();
		}
	}

	/**
	 * A record in data.bin is: top limit byte, bottom limit byte, a 16-bit count stored low byte
	 * first, then count entries of 4 bytes each (kind, 16-bit time low byte first, signed x). For
	 * example count bytes 0xC8 0x00 give 200 entries, which read bytes 4 to 803. The 1024-byte
	 * buffer holds at most 255 entries; failures are swallowed and scriptPos is rewound either
	 * way.
	 */
	void loadLevelData() {
		System.gc();
		byte[] buffer = new byte[1024];
		try {
			freeLevelData();
			readResourceChunk("/data.bin", 0 + stage, buffer);
			int cursor = 0;
			Level.topLimit = buffer[cursor++];
			Level.bottomLimit = buffer[cursor++];
			byte countLow = buffer[cursor++];
			short levelLen = (short) (((buffer[cursor++] & 0xFF) << 8) + (countLow & 0xFF));
			Level.scriptLength = levelLen;
			Level.scriptKinds = new byte[levelLen];
			Level.scriptTimes = new short[levelLen];
			Level.scriptX = new short[levelLen];
			for (int i = 0; i < levelLen; i++) {
				int q = cursor + i * 4;
				Level.scriptKinds[i] = buffer[q];
				Level.scriptTimes[i] = (short) (((buffer[q + 2] & 0xFF) << 8) + (buffer[q + 1] & 0xFF));
				Level.scriptX[i] = (short) buffer[q + 3];
			}
		} catch (Exception ex) {
		}
		System.gc();
		Level.scriptPos = 0;
	}

	// scatters item drops over random positions of the level
	void scatterItems() {
		Level.tickIndex = 0;
		Level.aliveCount = 0;
		Level.counter = 0;
		spawnTable = new byte[Level.scriptLength];
		for (int i = 0; i < Level.scriptLength; i++) {
			spawnTable[i] = -1;
		}
		Level.btIndex = 0;
		long seed = System.currentTimeMillis();
		long modulus = Level.scriptLength - 2L;
		for (int i = 0; i < 20; i++) {
			seed += 15L;
			int position = (int) (seed % modulus);
			spawnTable[position] = 104;
		}
		for (int i = 0; i < 4; i++) {
			seed += 15L;
			int position = (int) (seed % modulus);
			spawnTable[position] = 102;
		}
		for (int i = 0; i < 10; i++) {
			seed += 5L;
			int position = (int) (seed % modulus);
			spawnTable[position] = 103;
		}
		for (int i = 0; i < 1; i++) {
			seed += 5L;
			int position = (int) (seed % modulus);
			spawnTable[position] = 100;
			seed += 5L;
			position = (int) (seed % modulus);
			spawnTable[position] = 101;
			seed += 5L;
			position = (int) (seed % modulus);
			spawnTable[position] = 101;
		}
	}

	/**
	 * Creates the Level's shared animation Script objects from numbered ids; a failure leaves the
	 * remaining ones unset.
	 */
	void loadSprites() {
		try {
			Level.attackAnim = new Script(11);
			Level.deathAnim = new Script(22);
			Level.dropAnim = new Script(12);
			Level.doorAnim = new Script(13);
			Level.laughAnim = new Script(23);
			Level.runAnim = new Script(14);
			Level.fleeAnim = new Script(15);
			Level.idleAnim = new Script(16);
			Level.walkAnim = new Script(17);
			Level.sitAnim = new Script(18);
			Level.endAnim = new Script(19);
			Level.pauseAnim = new Script(20);
			Level.spawnAnim = new Script(21);
		} catch (Exception ex) {
		}
	}

	/**
	 * With -1 (startup) it indexes gfx.bin, preloads sprite group 6, builds the scripts and cuts
	 * HUD images out of one atlas entry. Each cut draws the atlas at a negative offset into a
	 * small image: bulletB draws at x -11, so atlas columns 11 to 21 land in its 11x11 pixels. For
	 * a real stage it builds the layers, reads the script, caps lives and megabombs at 9 and
	 * preloads the stage's sprite group, group 7 for stage 10.
	 */
	void loadLevelTable(int stageArg) {
		if (stageArg == -1) {
			loadSpriteIndex("/gfx.bin");
			preloadSprites(6);
			loadSprites();
			int imageIndex = gfxEntries - 2;
			Image atlas = loadImage("gfx.bin", imageIndex++);
			bulletA = DirectUtils.createImage(11, 11, 0);
			bulletA.getGraphics().drawImage(atlas, 0, 0, Graphics.LEFT | Graphics.TOP);
			bulletB = DirectUtils.createImage(11, 11, 0);
			bulletB.getGraphics().drawImage(atlas, -11, 0, Graphics.LEFT | Graphics.TOP);
			bulletC = DirectUtils.createImage(11, 11, 0);
			bulletC.getGraphics().drawImage(atlas, -22, 0, Graphics.LEFT | Graphics.TOP);
			barImage = DirectUtils.createImage(23, 9, 0);
			barImage.getGraphics().drawImage(atlas, -110, 0, Graphics.LEFT | Graphics.TOP);
			bombImageA = DirectUtils.createImage(18, 18, 0);
			bombImageA.getGraphics().drawImage(atlas, -35, 0, Graphics.LEFT | Graphics.TOP);
			bombImageB = DirectUtils.createImage(18, 18, 0);
			bombImageB.getGraphics().drawImage(atlas, -54, 0, Graphics.LEFT | Graphics.TOP);
			iconImage = DirectUtils.createImage(16, 16, 0);
			iconImage.getGraphics().drawImage(atlas, -72, -6, Graphics.LEFT | Graphics.TOP);
			healthBar = DirectUtils.createImage(32, 6, 0);
			healthBar.getGraphics().drawImage(atlas, 0, -11, Graphics.LEFT | Graphics.TOP);
			warningFrame = wrapImage(warningImage);
			atlas = null;
			System.gc();
			return;
		}
		loadLayers();
		loadLevelData();
		if (livesLeft > 9) {
			livesLeft = 9;
		}
		if (player.hudTimer > 9) {
			player.hudTimer = 9;
		}
		if (stage == 10) {
			preloadSprites(7);
		} else {
			preloadSprites(imageGroup);
		}
	}

	void loadMenuImages() {
		try {
			menuLogo = Image.createImage("/logo.png");
			selectImage = Image.createImage("/menu.png");
		} catch (Exception ex) {
		}
	}

	void loadSelectImage() {
		try {
			selectImage = Image.createImage("/select.png");
		} catch (Exception ex) {
		}
	}

	/**
	 * The three composed layer images are dropped before reset so that the following gc can
	 * reclaim them together with the sheets.
	 */
	void clearImages() {
		layerImage = null;
		wallLeftImage = null;
		wallRightImage = null;
		reset();
		System.gc();
	}

	/**
	 * The order matters. imageGroup is set before loadLevelTable because loadLayers and
	 * preloadSprites read it. scatterItems runs after loadLevelData because it sizes its table
	 * from Level.scriptLength. introPending is set before setPlayState, which reads it. loading
	 * stays true for the whole load, so paint draws only the loading screen.
	 */
	void startLevel(int levelArg) {
		clearBlack(backGraphics);
		pendingTick = -1;
		shakeTicks = -1;
		pixelFlash = false;
		loading = true;
		flashTimer = 0;
		flashCount = 0;
		introTicks = 0;
		carryover = 0;
		hudMode = 0;
		// For example, after stage 4 a request of -1 gives 5, which the next check turns into 7.
		if (levelArg == -1) {
			stage++;
		} else {
			stage = levelArg;
		}
		if (stage == 6 || stage == 5) {
			stage = 7;
		}
		// imageGroup must be set here, before loadLevelTable, because loadLayers and
		// preloadSprites read it.
		imageGroup = levelIndex(stage);
		menuLogo = null;
		selectImage = null;
		loadLevelTable(stage);
		effects.clear();
		level.clearAll();
		clearSprites();
		scatterItems();
		Level.markerIndex = -1;
		Level.pendingReset = false;
		flashActive = false;
		shakeActive = false;
		flashTicks = 0;
		// A high value so that no scheduled spawn is due at the start of the stage.
		nextSpawnAt = 999;
		if (stage == 0) {
			instance.resetScore();
			introPending = true;
		} else {
			introPending = false;
		}
		setPlayState((byte) 0);
		enemiesKilled = 0;
		medalCount = 0;
		gameOverTicks = -1;
		endBoss();
		Level.energyBarIndex = -1;
		stopSound();
		scrolling = false;
		exiting = false;
		scrollX = 0;
		scrollY = 8;
		Level.warningIndex = -1;
		scrollSpeed = 1;
		screenTimer = -1;
		lastKey = -1;
		firstFrame = false;
		// Saving here also records the stage just started, which is written as the first field of
		// the record.
		saveHighScores();
		updateShipPos();
		setGameMode(1);
		pendingState = -10;
		clearKeyBits();
		loading = false;
	}

	/**
	 * For stages whose stageLocked entry is 0, scrollY is clamped to the range 0 to 0, which pins
	 * it at 0 even though startLevel sets it to 8. On stage 4, stageDx is 0, so scrollX stays at 0
	 * and only scrollY advances, one pixel per frame.
	 */
	private void advanceScroll() {
		scrollX += stageDx[stage];
		scrollY += stageDy[stage];
		if (stageLocked[stage] == 0) {
			if (scrollY < 0) {
				scrollY = 0;
			}
			int maxY = 0;
			if (scrollY > maxY) {
				scrollY = maxY;
			}
		}
	}

	/**
	 * For example, if the previous copy was 0x01 (left) and keyState is now 0x21, newKeys becomes
	 * 0x20: only fire is new. It must run once per paint, before any query, because each call
	 * overwrites the previous copy.
	 */
	public static void setKeyBits(int currentKeys) {
		newKeys = currentKeys & (currentKeys ^ keyPressedBits);
		keyEdge &= ~currentKeys;
		keyPressedBits = currentKeys;
	}

	/**
	 * keyState is cleared as well, so a key that is still held is not seen again until keyPressed
	 * sets its bit once more.
	 */
	public static void clearKeyBits() {
		keyState = 0;
		newKeys = 0;
		keyEdge = 0;
		keyPressedBits = 0;
	}

	/**
	 * These queries consume input: a true result clears all key state, so one press answers at
	 * most one query in a frame.
	 */
	public static boolean isLeftKey() {
		if ((keyPressedBits & 0x1) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	public static boolean isRightKey() {
		if ((keyPressedBits & 0x2) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	public static boolean isUpKey() {
		if ((keyPressedBits & 0x4) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	public static boolean isDownKey() {
		if ((keyPressedBits & 0x8) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	/**
	 * True for either soft key, bits 0x80 and 0x200.
	 */
	public static boolean isMenuKey() {
		if ((keyPressedBits & 0x80) != 0 || (keyPressedBits & 0x200) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	public static boolean isAnyNewKey() {
		if (newKeys != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	/**
	 * Accepts fire (5), key 9 or either soft key.
	 */
	public static boolean isSelectKey() {
		if ((keyPressedBits & 0x20) != 0 || (keyPressedBits & 0x10) != 0
				|| (keyPressedBits & 0x80) != 0
				|| (keyPressedBits & 0x200) != 0) {
			clearKeyBits();
			return true;
		}
		return false;
	}

	/**
	 * Reads the held state without clearing anything, so it stays true for as long as the key is
	 * down.
	 */
	public static boolean isFireHeld() {
		if ((keyPressedBits & 0x20) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True for a new 5 press, or for a tap during play that was released before this frame. It
	 * clears only newKeys and fireTapped, so held-key movement in the same frame still works.
	 */
	public static boolean isFireKey() {
		if ((newKeys & 0x20) != 0 || (fireTapped && gameMode == 2)) {
			newKeys = 0;
			fireTapped = false;
			return true;
		}
		return false;
	}

	/**
	 * Shifts the window one place left through a temporary array and puts the new code last,
	 * keeping the eight most recent codes in order.
	 */
	static void pushRecentKey(int key) {
		System.arraycopy(recentKeys, 1, recentKeysTmp, 0, 7);
		System.arraycopy(recentKeysTmp, 0, recentKeys, 0, 7);
		recentKeys[7] = key;
	}

	static boolean cheatMatched() {
		for (int i = 0; i < 8; i++) {
			if (recentKeys[i] != cheatCode[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * keyPressed and keyReleased keep keyState as a bit set: 0x1 for 4/-3, 0x2 for 6/-4, 0x4 for
	 * 2/-1, 0x8 for 8/-2, 0x10 for 9, 0x20 for 5/999, 0x40 for 0, 0x80 for -7 and 0x200 for -6.
	 * On the title screen every code is also pushed into the sequence that cheatMatched checks.
	 */
	protected void keyPressed(int keyCode) {
		if (gameMode == 0) {
			pushRecentKey(keyCode);
		}
		switch (keyCode) {
		case KEY_NUM0:
			keyState |= 0x40;
			break;
		case -6:
			keyState |= 0x200;
			return;
		case -7:
			keyState |= 0x80;
			return;
		// 999 is treated as key 5. Setting fireTapped records the tap even if the key is released
		// before the next paint takes its copy.
		case 999:
		case KEY_NUM5:
			keyState |= 0x20;
			if (!fireTapped) {
				fireTapped = true;
			}
			return;
		case -3:
		case KEY_NUM4:
			keyState |= 0x1;
			return;
		case -4:
		case KEY_NUM6:
			keyState |= 0x2;
			return;
		case -2:
		case KEY_NUM8:
			keyState |= 0x8;
			return;
		case KEY_NUM9:
			keyState |= 0x10;
			return;
		case -1:
		case KEY_NUM2:
			keyState |= 0x4;
			return;
		// With the cheat flag set during play, pound also sets the stage to 9 before switching to
		// the clear screen, and star only switches.
		case KEY_POUND:
			if (gameMode == 2 && PZ.cheatEntered) {
				stage = 9;
				gameMode = 3;
				return;
			}
			break;
		case KEY_STAR:
			if (gameMode == 2 && PZ.cheatEntered) {
				gameMode = 3;
			}
		}
	}

	/**
	 * Each mask is the complement of the bit that keyPressed sets for the same key, so only that
	 * bit is cleared.
	 */
	protected void keyReleased(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			keyState &= ~0x40;
			return;
		case -6:
			keyState &= ~0x200;
			return;
		case -7:
			keyState &= ~0x80;
			return;
		case KEY_NUM5:
		case 999:
			keyState &= ~0x20;
			return;
		case -3:
		case KEY_NUM4:
			keyState &= ~0x1;
			return;
		case -4:
		case KEY_NUM6:
			keyState &= ~0x2;
			return;
		case -2:
		case KEY_NUM8:
		case KEY_NUM7:
			keyState &= ~0x8;
			return;
		case KEY_NUM9:
			keyState &= ~0x10;
			return;
		case -1:
		case KEY_NUM2:
		case KEY_NUM1:
			keyState &= ~0x4;
			return;
		}
	}

	/**
	 * Each screen change resets the shared counters and closes any menu. The sheet of sprite 80,
	 * which is drawn only on the title screen, is released on every change and reloaded in case 0.
	 * Case 0 also rebuilds the title background by building the layers with imageGroup 1, then
	 * puts imageGroup back to 0. Case 1 blanks the back buffer before the stage intro wipe.
	 */
	void setGameMode(int mode) {
		gameMode = (byte) mode;
		stateFrame = 0;
		instance.screenTimer = -1;
		instance.menuCursor = 0;
		instance.helpPage = 0;
		frameTimeStart = frameCount;
		short slot = spriteRegions[80][0];
		spriteCache[slot] = null;
		System.gc();
		closeMenu();
		switch (mode) {
		case 0:
			newScoreIndex = -1;
			creditFrame = null;
			System.gc();
			if (sheetImages[0] != null) {
				reset();
			}
			loadSpriteSlot(80);
			imageGroup = 1;
			loadLayers();
			imageGroup = 0;
			stage = 0;
			musicOn = false;
			firstFrame = true;
			break;
		case 1:
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(0, 0, 128, 128);
			stopSound();
			break;
		case 18:
			resetBossFlag();
			break;
		default:
			break;
		}
	}

	/**
	 * In mode 1 it reveals the stage and shows its label, then switches to play at frame 30. In
	 * mode 3 it shows GREAT!, wipes to black and starts the stage end sequence.
	 */
	void drawStageIntro(Graphics g) {
		if (gameMode == 1) {
			int frame = stateFrame++;
			g.setClip(0, 0, 128, 128);
			if (frame == 0) {
				playSound(13);
			}
			// Wipe: row r (8 px high) gets a black bar of 15 - frame - r pixels, clamped to 0..8.
			// At frame 5, row 0 is fully black, row 7 has 3 px and rows 10 and below are clear, so
			// the screen opens from the bottom up over 16 frames.
			if (frame < 16) {
				for (int row = 0; row < 16; row++) {
					int rowHeight = 15 - frame - row;
					if (rowHeight > 8) {
						rowHeight = 8;
					} else if (rowHeight < 0) {
						rowHeight = 0;
					}
					g.setColor(0, 0, 0);
					g.fillRect(0, row * 8, 128, rowHeight);
				}
			}
			int textY = 14;
			int slide = 0;
			if (frame < 22) {
				if (frame * 12 - 35 - 4 > 16) {
					int limit = 16;
				}
			} else {
				if (frame >= 30) {
					setGameMode(2);
					firstFrame = true;
					return;
				}
				int limit = 16 - (frame - 30) * 12;
			}
			g.setColor(0);
			int variant;
			if (stage <= 4) {
				int rowY = stage / 2 * 15 + 51;
				if (stage % 2 == 0) {
					variant = 153;
				} else {
					variant = 170;
				}
			} else {
				int next = stage + 1;
				int rowY = next / 2 * 15 + 51;
				if (next % 2 == 0) {
					variant = 153;
				} else {
					variant = 170;
				}
			}
			if (stage == 4) {
				textY += 10;
			}
			textY += 51;
			// Label example: stage 3 has imageGroup 1 and is odd, giving "STAGE 2-B"; stage 7 has
			// imageGroup 4, so 5 - 1 = 4, and 7 + 1 is even, giving "STAGE 4-A". Stage 4 gets no
			// suffix.
			int displayNumber = imageGroup + 1;
			if (imageGroup > 3) {
				displayNumber--;
			}
			String suffix = "";
			if (stage != 4) {
				if (variant == 153) {
					suffix = "-A";
				} else if (variant == 170) {
					suffix = "-B";
				}
			}
			String stageText = new StringBuffer().append("STAGE ")
					.append(displayNumber).append(suffix).toString();
			g.setFont(titleFont);
			g.setColor(255, 255, 255);
			g.drawString(stageText, screenWidth >> 1,
					(screenHeight >> 1) - 16, Graphics.HCENTER | Graphics.TOP);
		} else if (gameMode == 3 && gameOverTicks < 0) {
			int frame = stateFrame++;
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			if (frame == 20) {
				playSound(11);
			}
			if (frame > 20) {
				g.setFont(titleFont);
				g.setColor(255, 255, 255);
				g.drawString("GREAT!", screenWidth >> 1,
						(screenHeight >> 1) - 16, Graphics.HCENTER
								| Graphics.TOP);
			}
			// Closing wipe: from frame 36 the bars grow from the top row down, one pixel per frame
			// per row, until the screen is black.
			if (frame > 35) {
				int wipe = frame - 35;
				for (int row = 0; row < 16; row++) {
					int rowHeight = wipe - row;
					if (rowHeight > 8) {
						rowHeight = 8;
					} else if (rowHeight < 0) {
						rowHeight = 0;
					}
					g.setColor(0, 0, 0);
					g.fillRect(0, row * 8, 128, rowHeight);
				}
			}
			if (frame > 43) {
				hudMode = 0;
			}
			// The play data is freed before the sequence screen starts, so that screen runs
			// without the level in memory.
			if (frame > 51) {
				clearImages();
				freeLevelData();
				startSequence(0, false);
				setGameMode(13);
			}
		}
	}

	/**
	 * 4444 is DirectGraphics' ARGB 4444 pixel type, and the strip is drawn with transparency on.
	 * Thirteen 8-row copies cover y 13 to 116, the play area between the HUD bars. pixelFlash is
	 * cleared so each request gives one overlay.
	 */
	public void drawPixelRows(DirectGraphics dg, boolean twoCalls) {
		if (twoCalls && shakeTicks > 0) {
			return;
		}
		pixelFlash = false;
		for (int i = 0; i < 13; i++) {
			dg.drawPixels(pixelBuffer, true, 0, screenWidth, 0, 13 + (i << 3),
					screenWidth, 8, 0, 4444);
		}
		if (twoCalls) {
			if (shakeCount-- == 0) {
			}
		}
	}

	protected void paint(Graphics gfx) {
		if (logoImage != null) {
			gfx.drawImage(logoImage, 17, 40, 0);
		}
		// Taken before the menu and mode handlers so that every query in this frame sees the same
		// copy.
		setKeyBits(keyState);
		// While the menu is open it is handled and drawn first. openMenu sets PZ.repaintPending,
		// so on that first frame the flag is cleared and the mode below runs once more; on later
		// frames paint returns after the menu.
		if (menuActive) {
			handleMenuInput();
			drawMenu(gfx);
			if (!PZ.repaintPending) {
				painting = false;
				return;
			}
			PZ.repaintPending = false;
		}
		// While startLevel runs, preloadSprites forces repaints that land here. The bar is
		// progressDone * progressStep pixels of the 90 px frame: with 10 sprites the step is 9, so
		// 4 loaded sprites give 36 px.
		if (loading) {
			int currentGroup = levelIndex(stage);
			drawLevelTitle(backGraphics, currentGroup);
			backGraphics.setColor(109, 36, 255);
			backGraphics.fillRect(19, 85, progressDone * progressStep, 4);
			backGraphics.setColor(255, 255, 255);
			backGraphics.drawRect(19, 85, 90, 4);
			return;
		}
		if (painting) {
			return;
		}
		painting = true;
		switch (gameMode) {
		case 0:
			if (logoImage != null) {
				logoImage = null;
			}
			// The title screen caches the Graphics passed to paint in mainGraphics and
			// backGraphics, and the later modes draw through these cached references.
			mainGraphics = gfx;
			backGraphics = gfx;
			directGraphics = DirectUtils.getDirectGraphics(mainGraphics);
			// Frames 0 to 39 show the logo on white. Frame 40 loads the menu images and starts the
			// intro tune once. After that any new key opens the title menu.
			if (splashFrame < 40) {
				gfx.setColor(255, 255, 255);
				gfx.fillRect(0, 0, screenWidth, screenHeight);
				drawSpriteFrame(backGraphics, 80, 17, 40, 0, 1);
			} else if (splashFrame == 40) {
				loadMenuImages();
				if (!musicOn) {
					stopAndPlayIntro();
					musicOn = true;
				}
			} else {
				if (isAnyNewKey()) {
					// titleMenu picks the menu type: true builds the title menu and false builds the
					// pause menu.
					titleMenu = true;
					refreshMenu(true);
					loadSelectImage();
					openMenu();
				}
				drawSplash(backGraphics);
			}
			if (menuLogo != null) {
				gfx.drawImage(menuLogo, 28, 55, 0);
			}
			// The select image is visible for 5 frames out of every 10, which makes it blink.
			if (selectImage != null && splashFrame % 10 < 5) {
				gfx.drawImage(selectImage, 96, 118, 0);
			}
			splashFrame++;
			break;
		case 1:
		case 2:
		case 3:
			// The soft key opens the pause menu. The frame returns before any game update, so play
			// is frozen while the menu is shown.
			if (isMenuKey()) {
				titleMenu = false;
				refreshMenu(true);
				openMenu();
				return;
			}
			// Update order: scroll, ship, shots, hit tests and effects, then the level, which is
			// skipped on the clear screen so nothing new appears. Drawing follows back to front:
			// background, enemies, shots, ship, effects.
			advanceScroll();
			updateState();
			updateBullets();
			level.resolvePlayerAttacks();
			Level.updateEffects();
			if (gameMode != 3) {
				level.update();
			}
			drawScrollEffect();
			drawScrollLayers(mainGraphics, scrollX, scrollY, 96, 102);
			level.paintSprites(mainGraphics);
			drawBullets(mainGraphics);
			drawPlayState(mainGraphics);
			Level.paintEffects(mainGraphics);
			if (stage == 1 || stage == 6) {
				if (stage == 1 && scrollX < 780) {
					hudMode = 0;
				} else if (stage == 6 && scrollX > 2200) {
					hudMode = 0;
				} else {
					hudMode = 2;
				}
			}
			Level.paintDropEffect(mainGraphics);
			effects.draw(mainGraphics);
			int showIndex = Level.warningIndex;
			if (showIndex >= 0 && Level.spriteKind[showIndex] == 105) {
				level.paintSprite(showIndex, mainGraphics);
				level.deselect(showIndex);
			}
			if (pixelFlash) {
				drawPixelRows(directGraphics, false);
			}
			// The HUD bars are painted after the play area so they cover anything drawn past its
			// top and bottom edges.
			gfx.setColor(0);
			gfx.fillRect(0, 0, screenWidth, 13);
			gfx.fillRect(0, screenHeight - 13 + 2, screenWidth, 11);
			gfx.setColor(255, 255, 255);
			gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			drawFrameSimple(gfx, true);
			DirectUtils.getDirectGraphics(gfx).fillTriangle(117, 120, 123,
					120, 120, 123, -1);
			// handleShipDeath sets gameOverTicks to 0. From tick 20 GAME OVER is shown, and after
			// tick 48 the game moves to the continue screen if credits remain, otherwise to the
			// game over screen.
			if (gameOverTicks >= 0 && !menuActive) {
				pendingScoreReset = true;
				gameOverTicks++;
				if (gameOverTicks >= 20) {
					drawGameOver(mainGraphics);
					if (gameOverTicks > 48) {
						if (credits > 0) {
							setGameMode(20);
						} else {
							setGameMode(14);
						}
					}
				}
			}
			drawStageIntro(mainGraphics);
			drawEnergyBar(mainGraphics);
			// The random shake runs only on stage 1 once scrollX reaches 1100, and on stage 6
			// while scrollX is at most 2200.
			if (stage != 1 && stage != 6 || stage == 1 && scrollX < 1100
					|| stage == 6 && scrollX > 2200) {
				break;
			}
			// random.nextInt() % 256 lies between -255 and 255, so the next shake comes 17 to 527
			// px of scrolling ahead. At scrollX 1200 that is anywhere from 1217 to 1727.
			if (pendingTick == -1) {
				pendingTick = scrollX + (screenWidth << 1)
						+ random.nextInt() % (screenWidth << 1) + 16;
				int scheduled = pendingTick;
				break;
			}
			if (scrollX >= pendingTick) {
				pendingTick = -1;
				shakeTicks = 5;
				shakeX = screenWidth / 2 + random.nextInt() % 15;
				shakeY = shakeBaseY - 10 + random.nextInt() % 4;
				shakeCount = 4 + random.nextInt() % 3;
			}
			break;
		case 10:
			if (isAnyNewKey()) {
				loadMenuImages();
				setGameMode(0);
			}
			clearBlack(gfx);
			gfx.setFont(textFont);
			gfx.setColor(255, 255, 255);
			gfx.drawString("HIGH SCORES", screenWidth >> 1, 18,
					Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < 5; i++) {
				// The entry just added blinks: it is hidden on the frames where frameCount % 10 is
				// above 5.
				if (i != newScoreIndex || frameCount % 10L <= 5L) {
					gfx.drawString(highScoreNames[i], 30, 37 + 15 * i,
							Graphics.LEFT | Graphics.TOP);
					gfx.drawString(Integer.toString(highScoreValues[i]), 98,
							37 + 15 * i, Graphics.RIGHT | Graphics.TOP);
				}
			}
			gfx.drawString("Back", 102, 117, Graphics.LEFT | Graphics.TOP);
			break;
		case 12:
			drawSequence(mainGraphics);
			break;
		case 13:
			drawSequence(mainGraphics);
			break;
		case 14:
			if (isAnyNewKey()) {
				freeLevelData();
				// A score that at least ties the fifth place goes to name entry.
				if (Level.score >= highScoreValues[4]) {
					setGameMode(15);
				} else {
					setGameMode(0);
				}
			}
			drawGameOver(mainGraphics);
			break;
		case 15:
			// Left and right move the cursor over the three letters (0 to 2). Up steps the letter
			// back and down steps it forward, clamped to A..Z. Select moves on to the next letter,
			// and after the third it stores the score.
			if (isLeftKey()) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 0;
				}
			} else if (isRightKey()) {
				menuCursor++;
				if (menuCursor > 2) {
					menuCursor = 2;
				}
			} else if (isUpKey()) {
				nameChars[menuCursor]--;
				if (nameChars[menuCursor] < 'A') {
					nameChars[menuCursor] = 'A';
				}
			} else if (isDownKey()) {
				nameChars[menuCursor]++;
				if (nameChars[menuCursor] > 'Z') {
					nameChars[menuCursor] = 'Z';
				}
			} else if (isSelectKey()) {
				enterHighScore();
				if (menuCursor > 2) {
					break;
				}
			}
			// screenTimer drives the blink below: the letter under the cursor is blank when
			// screenTimer % 8 is 5, 6 or 7.
			screenTimer++;
			char[] displayName = new char[3];
			for (int i = 0; i < 3; i++) {
				displayName[i] = nameChars[i];
			}
			// blink the letter under the cursor
			if (screenTimer % 8 > 4) {
				displayName[menuCursor] = ' ';
			}
			String displayNameStr = new String(displayName);
			clearBlack(backGraphics);
			backGraphics.setColor(255, 255, 255);
			backGraphics.setFont(textFont);
			drawCenteredText(Integer.toString(Level.score), 0, 6,
					backGraphics, 2);
			drawCenteredText("ENTER YOUR NAME", 0, 30, backGraphics, 2);
			char[] nameSingle = { 'A' };
			int[] xPositions = { 43, 59, 75 };
			for (int i = 0; i < 3; i++) {
				nameSingle[0] = displayNameStr.charAt(i);
				drawCenteredText(new String(nameSingle), xPositions[i], 60,
						backGraphics, 0);
			}
			backGraphics.drawString("Next", 102, 117, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 16:
			// Any new key turns the page; past the second page the game returns to the title.
			if (isAnyNewKey()) {
				helpPage++;
			}
			if (helpPage > 1) {
				loadMenuImages();
				setGameMode(0);
				break;
			}
			clearBlack(backGraphics);
			backGraphics.setColor(255, 255, 255);
			String[][] helpPages = {
					{ "MOVEMENTS", "-PAD, 2, 4, 6, 8 KEYS", "", "WEAPONS",
							"-LASER   5 KEY", "-MEGABOMB   0 KEY" },
					{ "CHANGE FIRE", "DIRECTION", "-9 KEY", "", "CALL MENU",
							"-LEFT OR RIGHT SOFT", " KEY" } };
			int lineX = 10;
			int lineY = 37;
			gfx.setFont(textFont);
			backGraphics.drawString("CONTROLS", screenWidth >> 1, 18,
					Graphics.HCENTER | Graphics.TOP);
			for (int i = 0; i < helpPages[helpPage].length; i++) {
				backGraphics.drawString(helpPages[helpPage][i], lineX,
						lineY, Graphics.LEFT | Graphics.TOP);
				lineY += 12;
			}
			if (helpPage == 0) {
				DirectUtils.getDirectGraphics(backGraphics).fillTriangle(61,
						113, 67, 113, 64, 117, -1);
			}
			if (helpPage == 1) {
				backGraphics.drawString("Back", 102, 117, Graphics.LEFT
						| Graphics.TOP);
			}
			break;
		case 18:
			if (isSelectKey()) {
				creditFrame = null;
				System.gc();
				loadMenuImages();
				setGameMode(0);
				break;
			}
			screenTimer++;
			if (screenTimer < 60) {
				clearBlack(backGraphics);
				gfx.setFont(textFont);
				gfx.setColor(255, 255, 255);
				gfx.drawString("PLANET ZERO", screenWidth >> 1, 15,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.setColor(255, 255, 255);
				for (int i = 0; i < copyrightLines.length; i++) {
					gfx.drawString(copyrightLines[i], screenWidth >> 1, 15
							+ (i < 3 ? 5 : 10) + (i + 1) * 12,
							Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				drawCredits(backGraphics);
			}
			gfx.setColor(255, 255, 255);
			gfx.setFont(textFont);
			gfx.drawString("Back", 102, 117, Graphics.LEFT | Graphics.TOP);
			break;
		case 20:
			gfx.setColor(0, 0, 0);
			gfx.fillRect(0, 0, screenWidth, screenHeight);
			// Soft key bit 0x200 declines. Soft key bit 0x80 or a held fire key falls through to
			// the continue code after this block.
			if ((keyPressedBits & 0x80) == 0 && !isFireHeld()) {
				if ((keyPressedBits & 0x200) != 0) {
					clearKeyBits();
					clearImages();
					loadMenuImages();
					gameOverNext();
					break;
				}
				gfx.setColor(240, 240, 240);
				gfx.setFont(titleFont);
				gfx.drawString("CONTINUE ?", screenWidth >> 1, 18,
						Graphics.HCENTER | Graphics.TOP);
				// frameTimeStart was set when this screen opened. Five frames are subtracted and
				// the count drops every 12 frames: at elapsed 0 it shows 9 and plays the tick, and
				// at elapsed 120 it reaches -1 and gives up. For the first five frames elapsed is
				// negative, and the integer division still gives 9.
				long elapsed = frameCount - frameTimeStart - 5L;
				if (elapsed % 12L == 0L) {
					playSound(12);
				}
				long countdown = 9L - elapsed / 12L;
				if (countdown < 0L) {
					clearImages();
					loadMenuImages();
					gameOverNext();
					break;
				}
				String countdownText = Long.toString(countdown);
				gfx.setColor(240, 100, 100);
				gfx.drawString(countdownText, screenWidth / 2, 40,
						Graphics.HCENTER | Graphics.TOP);
				gfx.setColor(255, 255, 255);
				gfx.setFont(textFont);
				gfx.setClip(0, 0, screenWidth, screenHeight);
				gfx.drawString(
						new StringBuffer().append("CREDITS ").append(credits)
								.toString(), 38, 80, Graphics.LEFT
								| Graphics.TOP);
				gfx.drawString("NO", 6, 113, Graphics.LEFT | Graphics.TOP);
				gfx.drawString(" YES", screenWidth - 24, 113, Graphics.LEFT
						| Graphics.TOP);
				int triX = 8;
				int triY = 122;
				for (int i = 0; i < 2; i++) {
					directGraphics.fillTriangle(triX + i * 105, triY, triX + 4
							+ i * 105, triY, triX + 2 + i * 105, triY + 4,
							-1153948);
				}
				break;
			}
			// Continuing costs a credit, resets the score, lives and weapons, and gives one pod.
			// Most stages restart directly through pendingState.
			credits--;
			clearKeyBits();
			reset();
			closeMenu();
			instance.resetScore();
			resetShooting();
			bombCount = 1;
			if (stage != 3 && stage != 5) {
				instance.setPendingState(stage);
				break;
			}
			// On stages 3 and 5 the stage is stepped back and transition sequence 1 is played. For
			// stages 2 and 4 that is the weapon hint screen, and leaving it requests the next
			// stage, which brings the player back to the stage they died on.
			stage--;
			startSequence(1, false);
			setGameMode(13);
			clearImages();
			break;
		default:
			break;
		}
		// updateBlink advances the megabomb ramp and the flash timer only in these modes.
		if (gameMode == 1 || gameMode == 2 || gameMode == 3
				|| gameMode == 14) {
			updateBlink();
		}
		painting = false;
	}

	/**
	 * Both icons come from the one healthBar image through a clip window: the left clip shows its
	 * first 16 columns, and the right one, drawn at x 84 and clipped at 100, shows columns 16 to
	 * 25. The score is padded with zeros to 7 digits, so 1234 shows as 0001234.
	 */
	void drawHud(Graphics g) {
		g.setClip(1, 4, 16, 6);
		g.drawImage(healthBar, 1, 4, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (livesLeft >= 0) {
			g.drawString(new StringBuffer().append("x")
					.append(Integer.toString(livesLeft)).toString(), 17, 3,
					Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(100, 4, 10, 6);
		g.drawImage(healthBar, 84, 4, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
		int bombsDisplay = player.hudTimer;
		g.drawString(new StringBuffer().append("x")
				.append(Integer.toString(bombsDisplay)).toString(), 111, 3,
				Graphics.LEFT | Graphics.TOP);
		String scoreText = Integer.toString(Level.score);
		while (scoreText.length() < 7) {
			scoreText = new StringBuffer().append('0').append(scoreText)
					.toString();
		}
		g.drawString(scoreText, screenWidth >> 1, 3, Graphics.HCENTER
				| Graphics.TOP);
	}

	/**
	 * The store is deleted and recreated so that the single record is always the first one, which
	 * loadHighScores reads as record 1. Field order: stage, five name and score pairs, sound,
	 * vibration and autofire flags. loadHighScores must read them in the same order.
	 */
	public void saveHighScores() {
		try {
			RecordStore.deleteRecordStore("satrunStrike");
		} catch (Exception e) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore("satrunStrike",
					true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(stage);
			for (int i = 0; i < 5; i++) {
				dataOut.writeUTF(highScoreNames[i]);
				dataOut.writeInt(highScoreValues[i]);
			}
			dataOut.writeBoolean(soundOn);
			dataOut.writeBoolean(vibrationOn);
			dataOut.writeBoolean(autoFireOn);
			byte[] data = byteOut.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * If the store is missing or unreadable, the scores reset to 1000 down to 600 in steps of 100,
	 * and autofire and vibrationOn are switched off.
	 */
	public void loadHighScores() {
		try {
			RecordStore store = RecordStore.openRecordStore("satrunStrike",
					false);
			byte[] buffer = new byte[store.getRecordSize(1)];
			store.getRecord(1, buffer, 0);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);
			stage = dataIn.readInt();
			highScoreNames = new String[5];
			highScoreValues = new int[5];
			for (int i = 0; i < 5; i++) {
				highScoreNames[i] = dataIn.readUTF();
				highScoreValues[i] = dataIn.readInt();
			}
			soundOn = dataIn.readBoolean();
			vibrationOn = dataIn.readBoolean();
			autoFireOn = dataIn.readBoolean();
			store.closeRecordStore();
		} catch (Exception e) {
			for (int i = 0; i < 5; i++) {
				highScoreNames[i] = "COM";
				highScoreValues[i] = 1000 - i * 100;
			}
			autoFireOn = false;
			vibrationOn = false;
		}
	}

	/**
	 * Starts the megabomb timeline, which drawScrollEffect and updateBlink then advance through
	 * scrollTimer. A call while one is already running is ignored.
	 */
	public void startScroll(int targetX, int targetY) {
		if (scrolling) {
			return;
		}
		scrollTargetX = targetX;
		scrollTargetY = targetY;
		scrollTimer = 0;
		scrolling = true;
		scrollSpeed = 1;
	}

	public void stopScroll() {
		scrolling = false;
		scrollSpeed = 1;
	}

	public void drawScrollEffect() {
		if (!scrolling) {
			return;
		}
		// Timeline: tick 1 clears enemy effects, plays sound 5 and places four explosions; ticks 2
		// to 10 request the pixel overlay; tick 11 places three more explosions. updateBlink ends
		// the run at tick 40.
		scrollTimer++;
		if (scrollTimer == 1) {
			Level.clearEffects();
			playSound(5);
			for (int i = 0; i < explosionOffsets.length; i++) {
				// Adding scrollX % 50 to the x offset moves the burst pattern with the scroll, so
				// it does not always appear at the same screen spot.
				EffectPool.effects.add(7, 5, explosionOffsets[i][0]
						+ scrollX % 50, explosionOffsets[i][1] + scrollY, 1, 1,
						(short) 0);
			}
			Level.instance.clearOffscreen(false);
			Level.clearEffects();
			return;
		}
		if (scrollTimer > 1 && scrollTimer < 11) {
			Level.clearEffects();
			pixelFlash = true;
		} else {
			if (scrollTimer == 11) {
				Level.clearEffects();
				for (int i = 0; i < ringOffsets.length; i++) {
					EffectPool.effects.add(7, 5, ringOffsets[i][0] + scrollX
							% 50, ringOffsets[i][1] + scrollY % 50 + scrollY,
							1, 1, (short) 0);
				}
				Level.instance.clearOffscreen(false);
				return;
			}
			if (scrollTimer > 25) {
			}
		}
	}

	// menu entries for the title screen
	private static void fillTitleMenu() {
		menuEntries = new byte[7];
		int idx = 0;
		menuEntries[idx++] = 0;
		if (soundOn) {
			menuEntries[idx++] = 2;
		} else {
			menuEntries[idx++] = 3;
		}
		if (autoFireOn) {
			menuEntries[idx++] = 11;
		} else {
			menuEntries[idx++] = 12;
		}
		menuEntries[idx++] = 10;
		menuEntries[idx++] = 6;
		menuEntries[idx++] = 13;
		menuEntries[idx++] = 7;
	}

	// menu entries for the in-game pause menu
	private static void fillPauseMenu() {
		menuEntries = new byte[5];
		menuEntries[0] = 9;
		menuEntries[1] = 8;
		if (soundOn) {
			menuEntries[2] = 2;
		} else {
			menuEntries[2] = 3;
		}
		if (autoFireOn) {
			menuEntries[3] = 11;
		} else {
			menuEntries[3] = 12;
		}
		menuEntries[4] = 7;
	}

	/**
	 * With reset the selection returns to the first entry. A false argument keeps the current
	 * selection, which activateMenuItem relies on when it toggles an option.
	 */
	public void refreshMenu(boolean reset) {
		if (reset) {
			menuSelection = 0;
			if (pendingScoreReset) {
				menuSelection = 0;
				pendingScoreReset = false;
			}
		}
		if (titleMenu) {
			fillTitleMenu();
		} else {
			try {
				selectImage = Image.createImage("/select.png");
			} catch (Exception ex) {
			}
			fillPauseMenu();
		}
	}

	public void handleMenuInput() {
		// recentKeys is fed only on the title screen, so the sequence has to be typed there; sound
		// 11 confirms it once.
		if (cheatMatched() && !PZ.cheatEntered) {
			playSound(11);
			PZ.cheatEntered = true;
		}
		if (isLeftKey() || isUpKey()) {
			menuPrev();
			clearKeyBits();
		} else if (isRightKey() || isDownKey()) {
			menuNext();
			clearKeyBits();
		} else if (isSelectKey()) {
			activateMenuItem();
		}
	}

	/**
	 * The pause menu redraws the frozen background at the current scroll and lays two strips of
	 * pixelBuffer (y 98 to 113) under the text. The title menu draws the splash and shifts its
	 * content up 8 px. Only the selected entry is shown, between two arrows.
	 */
	public void drawMenu(Graphics g) {
		if (!menuActive) {
			return;
		}
		int selection = menuSelection;
		instance.screenTimer++;
		int offset = instance.screenTimer / 2;
		int menuY = 0;
		if (!titleMenu) {
			drawScrollLayers(mainGraphics, scrollX, scrollY, screenWidth, 102);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, 13);
			g.fillRect(0, screenHeight - 13 + 2, screenWidth, 11);
			for (int i = 0; i < 2; i++) {
				directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth, 0,
						99 + (i << 3) - 1, screenWidth, 8, 0, 4444);
			}
		} else {
			menuY = -8;
			drawSplash(backGraphics);
			if (menuLogo != null) {
				g.drawImage(menuLogo, 28, 55, 0);
			}
		}
		if (selectImage != null && instance.screenTimer % 10 < 5) {
			g.drawImage(selectImage, 96, 118, 0);
		}
		drawOutlinedText(g, textFont, 240, 250, 20,
				menuItems[menuEntries[selection]], 0, 0, 0, screenWidth / 2,
				102 + menuY, Graphics.HCENTER | Graphics.TOP);
		int[] triX = new int[6];
		int[] triY = new int[6];
		// offset % 2 << 1 is 0 or 2 and changes every second frame, so both arrows move 2 px
		// outward and back. The left arrow's tip is at x 11 and the right arrow's tip at x 115,
		// and 13 is added to every y when they are drawn.
		triX[0] = 11 - (offset % 2 << 1);
		triY[0] = 93 + menuY;
		triX[1] = 17 - (offset % 2 << 1);
		triY[1] = 87 + menuY;
		triX[2] = 17 - (offset % 2 << 1);
		triY[2] = 99 + menuY;
		triX[3] = -8 + screenWidth - 2 - 2 - 1 + (offset % 2 << 1);
		triY[3] = 93 + menuY;
		triX[4] = -8 + screenWidth - 2 - 2 - 7 + (offset % 2 << 1);
		triY[4] = 87 + menuY;
		triX[5] = -8 + screenWidth - 2 - 2 - 7 + (offset % 2 << 1);
		triY[5] = 99 + menuY;
		for (int i = 0; i < 2; i++) {
			directGraphics.fillTriangle(triX[0 + i * 3], 13 + triY[0 + i * 3],
					triX[1 + i * 3], 13 + triY[1 + i * 3], triX[2 + i * 3],
					13 + triY[2 + i * 3], -984556);
			directGraphics.drawTriangle(triX[0 + i * 3], 13 + triY[0 + i * 3],
					triX[1 + i * 3], 13 + triY[1 + i * 3], triX[2 + i * 3],
					13 + triY[2 + i * 3], 0xFF000000);
		}
	}

	/**
	 * Adding the length before the modulo keeps the result non-negative: at entry 0 of 5, (0 - 1 +
	 * 5) % 5 = 4.
	 */
	public static void menuPrev() {
		menuSelection = (menuSelection - 1 + menuEntries.length)
				% menuEntries.length;
	}

	public static void menuNext() {
		menuSelection = (menuSelection + 1) % menuEntries.length;
	}

	/**
	 * The switch uses menuItems indices, so menuEntries, menuItems and these cases must keep the
	 * same numbering.
	 */
	public void activateMenuItem() {
		switch (menuEntries[menuSelection]) {
		// A new game gets two continues and starts the intro story; leaving the story requests
		// stage 0.
		case 0:
			credits = 2;
			startSequence(0, true);
			setGameMode(12);
			closeMenu();
			break;
		case 2:
		case 3:
			soundOn = !soundOn;
			if (!soundOn) {
				stopSound();
			}
			refreshMenu(false);
			break;
		case 6:
			instance.setGameMode(10);
			closeMenu();
			break;
		// Ending the loop makes run() fall through to destroyApp.
		case 7:
			running = false;
			break;
		// splashFrame 40 skips the logo and makes the next title frame reload the menu images and
		// restart the tune, since setGameMode(0) clears musicOn.
		case 8:
			splashFrame = 40;
			instance.screenTimer = 0;
			clearImages();
			instance.setGameMode(0);
			imageGroup = 1;
			loadLayers();
			closeMenu();
			break;
		case 9:
			closeMenu();
			break;
		case 10:
			instance.setGameMode(16);
			closeMenu();
			break;
		case 11:
		case 12:
			autoFireOn = !autoFireOn;
			refreshMenu(false);
			break;
		case 13:
			instance.setGameMode(18);
			closeMenu();
			break;
		default:
			break;
		}
	}

	public static void openMenu() {
		menuStarted = true;
		menuActive = true;
		PZ.repaintPending = true;
	}

	public static void closeMenu() {
		menuActive = false;
		instance.screenTimer = -1;
		PZ.repaintPending = false;
	}

	/**
	 * Each select moves to the next letter; after the third the score is inserted. Entries 3 down
	 * to 0 that are equal to or lower than the new score move down one place, so a new score goes
	 * above any tie and the old fifth entry drops out. For example, with 1000, 900, 800, 700, 600
	 * and a score of 850, 700 and 800 move down and 850 goes to index 2. paint then waits two
	 * seconds, yielding, before the table is shown.
	 */
	public void enterHighScore() {
		menuCursor++;
		if (menuCursor > 2) {
			int sv = Level.score;
			int j;
			for (j = 3; j >= 0 && highScoreValues[j] <= sv; j--) {
				highScoreValues[j + 1] = highScoreValues[j];
				highScoreNames[j + 1] = highScoreNames[j];
			}
			highScoreValues[j + 1] = sv;
			highScoreNames[j + 1] = new String(nameChars);
			newScoreIndex = j + 1;
			long until = System.currentTimeMillis() + 2000L;
			saveHighScores();
			while (System.currentTimeMillis() < until) {
				Thread.yield();
			}
			setGameMode(10);
		}
	}

	/**
	 * Each pass repaints, waits until 80 ms have passed since the pass began, and only then starts
	 * a requested level. The load therefore runs on this thread between frames, with loading set
	 * so that the repaints it forces show the progress bar. gc runs every fourth frame.
	 */
	public void run() {
		try {
			logoImage = Image.createImage("/gl.png");
		} catch (Exception ex) {
		}
		while (running) {
			lastFrameTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			while (lastFrameTime + 80L > System.currentTimeMillis()) {
				Thread.yield();
			}
			if (pendingState > -10) {
				startLevel(pendingState);
			}
			if ((frameCount & 3L) == 0L) {
				System.gc();
			}
			++frameCount;
			frameDuration = System.currentTimeMillis() - lastFrameTime;
		}
		PZ.instance.destroyApp(false);
	}

	// draws text split into lines at '&'; alignment 2 centers each line
	static void drawCenteredText(String text, int x, int y, Graphics g,
			int alignment) {
		y += 13;
		textExtra = 0;
		int lineStart = 0;
		int idx = 0;
		int xPos = x;
		int yPos = y;
		while (true) {
			while (idx >= text.length() || text.charAt(idx) == '&') {
				String line = text.substring(lineStart, idx);
				int lineWidth = 6 * line.length() + textExtra;
				if (alignment == 2) {
					xPos = (128 - lineWidth) / 2;
				} else if (alignment == 1) {
					xPos -= lineWidth;
				}
				if (alignment == 2) {
					g.drawString(line, xPos + lineWidth / 2, yPos,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(line, xPos, yPos, Graphics.LEFT
							| Graphics.TOP);
				}
				xPos = x;
				yPos += 13;
				lineStart = ++idx;
				if (idx >= text.length()) {
					return;
				}
			}
			++idx;
		}
	}

	// little-endian 32-bit read
	static int readInt32(byte[] buffer, int offset) {
		int result = 0;
		for (int i = 3; i >= 0; i--) {
			result = (result << 8) + buffer[i + offset];
			if (buffer[i + offset] < 0) {
				result += 256;
			}
		}
		return result;
	}

	/**
	 * Layout: a count word, count offset words, then the data, with offsets counted from the end
	 * of the table. A chunk runs up to the next offset, so the last offset only marks the end and
	 * chunkIndex must be below count - 1. It returns the chunk size, or 0 on a short read or any
	 * error. outBuf must be at least as large as the chunk.
	 */
	static int readResourceChunk(String filename, int chunkIndex, byte[] outBuf) {
		byte[] header = new byte[4];
		try {
			InputStream stream = filename.getClass().getResourceAsStream(
					filename);
			stream.read(header);
			int entries = readInt32(header, 0);
			int[] offsets = new int[entries];
			byte[] table = new byte[4 * entries];
			stream.read(table);
			for (int i = 0; i < entries; i++) {
				offsets[i] = readInt32(table, 4 * i);
			}
			int offset = offsets[chunkIndex];
			int chunkSize = offsets[chunkIndex + 1] - offsets[chunkIndex];
			stream.skip(offset);
			int bytesRead = stream.read(outBuf, 0, chunkSize);
			stream.close();
			stream = null;
			if (bytesRead != chunkSize) {
				return 0;
			}
			return chunkSize;
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Only the first 2048 bytes are read, which is room for the count word and 511 offsets.
	 */
	int loadSpriteIndex(String filename) {
		byte[] word = new byte[4];
		byte[] buffer = new byte[2048];
		try {
			InputStream stream = filename.getClass().getResourceAsStream(
					filename);
			stream.read(buffer);
			stream.close();
			stream = null;
			int entryCount;
			gfxEntries = entryCount = readInt32(buffer, 0);
			resourceOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				resourceOffsets[i] = readInt32(buffer, 4 * i + 4);
			}
			return 0;
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Sheet slots above 21 are given a blank 1x1 image instead of gfx.bin data.
	 */
	Image makeImage(int index) {
		if (index <= 21) {
			return loadImage("gfx.bin", index);
		}
		return Image.createImage(1, 1);
	}

	static void freeLevelData() {
		Level.scriptKinds = null;
		Level.scriptTimes = null;
		Level.scriptX = null;
		spawnTable = null;
		Level.loaded = false;
		Level.bossDead = false;
		Level.stepCount = 0;
		System.gc();
	}

	// tile code: low 14 bits tile index, bit 14 horizontal flip, bit 15 vertical flip
	void buildHorizontalLayer() {
		// The tile sheet is 6 tiles (48 px) wide. For example, frame 14 comes from srcTx 16, srcTy
		// 16. A flipped tile is made by drawing the whole sheet mirrored into the 8x8 scratch
		// image. anchorPoints gives the sheet size, so with width 48 the mirrored copy of column
		// 16 starts at 48-16-8 = 24. The clip set on each destination cell is what limits an
		// unflipped whole-sheet draw to one tile.
		if (layerImage == null) {
			return;
		}
		Image scratch = Image.createImage(8, 8);
		Graphics scratchGfx = scratch.getGraphics();
		Graphics canvasGfx = layerImage.getGraphics();
		scratchGfx.setClip(0, 0, 8, 8);
		// Groups above 2 reuse layer set 1.
		int groupIdx = imageGroup > 2 ? 1 : imageGroup;
		// The three bands stack into one image: for group 0, rows 0 to 3 come from layerDataA, 4
		// to 8 from layerDataB and 9 to 12 from layerDataC, each map 12 tiles (96 px) wide.
		for (int row = 0; row < layerTileCounts[groupIdx][0]; row++) {
			for (int col = 0; col < 12; col++) {
				short tile = layerDataA[col + row * 12];
				int frame = tile & 0x3FFF;
				int srcTy = frame / 6 << 3;
				int srcTx = frame % 6 << 3;
				int dstX = col << 3;
				int dstY = row << 3;
				canvasGfx.setClip(dstX, dstY, 8, 8);
				if ((tile & 0x4000) != 0 && (tile & 0x8000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x4000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -srcTy, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x8000) != 0) {
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcTx, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else {
					canvasGfx.drawImage(tileSheet, dstX - srcTx, dstY - srcTy,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// Same tile drawing as the first band; the row number minus the first band's rows gives
		// the row within layerDataB.
		for (int row = layerTileCounts[groupIdx][0]; row < layerTileCounts[groupIdx][0]
				+ layerTileCounts[groupIdx][1]; row++) {
			for (int col = 0; col < 12; col++) {
				short tile = layerDataB[col
						+ (row - layerTileCounts[groupIdx][0]) * 12];
				int frame = tile & 0x3FFF;
				int srcTy = frame / 6 << 3;
				int srcTx = frame % 6 << 3;
				int dstX = col << 3;
				int dstY = row << 3;
				canvasGfx.setClip(dstX, dstY, 8, 8);
				if ((tile & 0x4000) != 0 && (tile & 0x8000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x4000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -srcTy, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x8000) != 0) {
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcTx, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else {
					canvasGfx.drawImage(tileSheet, dstX - srcTx, dstY - srcTy,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// Third band; rows are counted from the end of the second band to index layerDataC.
		for (int row = layerTileCounts[groupIdx][0]
				+ layerTileCounts[groupIdx][1]; row < layerTileCounts[groupIdx][0]
				+ layerTileCounts[groupIdx][1] + layerTileCounts[groupIdx][2]; row++) {
			for (int col = 0; col < 12; col++) {
				short tile = layerDataC[col
						+ (row - layerTileCounts[groupIdx][0] - layerTileCounts[groupIdx][1])
						* 12];
				int frame = tile & 0x3FFF;
				int srcTy = frame / 6 << 3;
				int srcTx = frame % 6 << 3;
				int dstX = col << 3;
				int dstY = row << 3;
				canvasGfx.setClip(dstX, dstY, 8, 8);
				if ((tile & 0x4000) != 0 && (tile & 0x8000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x4000) != 0) {
					int offX = anchorPoints[groupIdx][0] - srcTx - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offX, -srcTy, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else if ((tile & 0x8000) != 0) {
					int offY = anchorPoints[groupIdx][1] - srcTy - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcTx, -offY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					canvasGfx.drawImage(scratch, dstX, dstY, Graphics.LEFT | Graphics.TOP);
				} else {
					canvasGfx.drawImage(tileSheet, dstX - srcTx, dstY - srcTy,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	// builds the left wall, middle and right wall images of the vertical stages
	void buildVerticalLayers() {
		// Group 2 tiles make three images: a 1-column by 10-row left wall, a 14 by 9 middle
		// (112x72 px) and a 1 by 10 right wall. The flip handling is the same as for the
		// horizontal layers. With a single column, index tx + ty equals the row.
		if (layerImage == null) {
			return;
		}
		Image scratch = Image.createImage(8, 8);
		Graphics scratchGfx = scratch.getGraphics();
		scratchGfx.setClip(0, 0, 8, 8);
		int group = imageGroup;
		Graphics wallLeftGfx = wallLeftImage.getGraphics();
		for (int ty = 0; ty < 10; ty++) {
			for (int tx = 0; tx < 1; tx++) {
				short code = layerDataA[tx + ty];
				int tileIndex = code & 0x3FFF;
				int srcY = tileIndex / 6 << 3;
				int srcX = tileIndex % 6 << 3;
				int destX = tx << 3;
				int destY = ty << 3;
				wallLeftGfx.setClip(destX, destY, 8, 8);
				if ((code & 0x4000) != 0 && (code & 0x8000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					wallLeftGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x4000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -srcY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					wallLeftGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x8000) != 0) {
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					wallLeftGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else {
					wallLeftGfx.drawImage(tileSheet, destX - srcX, destY
							- srcY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		Graphics middleGfx = layerImage.getGraphics();
		for (int ty = 0; ty < 9; ty++) {
			for (int tx = 1; tx < 15; tx++) {
				// Middle tiles: column tx - 1 of a 14-wide map.
				short code = layerDataB[tx - 1 + ty * 14];
				int tileIndex = code & 0x3FFF;
				int srcY = tileIndex / 6 << 3;
				int srcX = tileIndex % 6 << 3;
				int destX = tx - 1 << 3;
				int destY = ty << 3;
				middleGfx.setClip(destX, destY, 8, 8);
				if ((code & 0x4000) != 0 && (code & 0x8000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					middleGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x4000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -srcY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					middleGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x8000) != 0) {
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					middleGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else {
					middleGfx.drawImage(tileSheet, destX - srcX, destY - srcY,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		Graphics wallRightGfx = wallRightImage.getGraphics();
		for (int ty = 0; ty < 10; ty++) {
			for (int tx = 15; tx < 16; tx++) {
				short code = layerDataC[tx - 15 + ty];
				int tileIndex = code & 0x3FFF;
				int srcY = tileIndex / 6 << 3;
				int srcX = tileIndex % 6 << 3;
				int destX = tx - 15 << 3;
				int destY = ty << 3;
				wallRightGfx.setClip(destX, destY, 8, 8);
				if ((code & 0x4000) != 0 && (code & 0x8000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
					wallRightGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x4000) != 0) {
					int offsetX = anchorPoints[group][0] - srcX - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -offsetX, -srcY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
					wallRightGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else if ((code & 0x8000) != 0) {
					int offsetY = anchorPoints[group][1] - srcY - 8;
					DirectUtils.getDirectGraphics(scratchGfx).drawImage(
							tileSheet, -srcX, -offsetY, Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_VERTICAL);
					wallRightGfx.drawImage(scratch, destX, destY, Graphics.LEFT | Graphics.TOP);
				} else {
					wallRightGfx.drawImage(tileSheet, destX - srcX, destY
							- srcY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Builds the background images for imageGroup and keeps only those: the tile sheet and the
	 * three maps are released once the images are composed. Each .inx file has a 4-byte header
	 * that is skipped, then one 16-bit tile code per cell, low byte first, in row order.
	 * Horizontal groups get one 96x104 image; group 2 gets the middle and the two wall images.
	 */
	void loadLayers() {
		tileSheet = null;
		layerImage = null;
		wallLeftImage = null;
		wallRightImage = null;
		System.gc();
		int groupIdx = imageGroup;
		if (groupIdx > 2) {
			groupIdx = 1;
		}
		try {
			tileSheet = Image.createImage(layerFiles[groupIdx][0]);
		} catch (Exception ex) {
		}
		// Group 2 has fixed map sizes: 1 x 10 for each wall and 14 x 9 for the middle.
		int cols1 = groupIdx != 2 ? 12 : 1;
		short rows1 = groupIdx != 2 ? (short) layerTileCounts[groupIdx][0]
				: (short) 10;
		int cols2 = groupIdx != 2 ? 12 : 14;
		short rows2 = groupIdx != 2 ? (short) layerTileCounts[groupIdx][1]
				: (short) 9;
		int cols3 = groupIdx != 2 ? 12 : 1;
		short rows3 = groupIdx != 2 ? (short) layerTileCounts[groupIdx][2]
				: (short) 10;
		layerDataA = new short[cols1 * rows1];
		layerDataB = new short[cols2 * rows2];
		layerDataC = new short[cols3 * rows3];
		byte[] hdr = new byte[2];
		try {
			InputStream s;
			s = getClass().getResourceAsStream(layerFiles[groupIdx][1]);
			s.skip(4L);
			for (int i = 0; i < rows1 * cols1; i++) {
				s.read(hdr);
				layerDataA[i] = (short) ((hdr[1] << 8) + hdr[0]);
			}
			s.close();
			s = getClass().getResourceAsStream(layerFiles[groupIdx][2]);
			s.skip(4L);
			for (int i = 0; i < rows2 * cols2; i++) {
				s.read(hdr);
				layerDataB[i] = (short) ((hdr[1] << 8) + hdr[0]);
			}
			s.close();
			s = getClass().getResourceAsStream(layerFiles[groupIdx][3]);
			s.skip(4L);
			for (int i = 0; i < rows3 * cols3; i++) {
				s.read(hdr);
				layerDataC[i] = (short) ((hdr[1] << 8) + hdr[0]);
			}
			s.close();
		} catch (Exception ex) {
		}
		if (groupIdx != 2) {
			layerImage = Image.createImage(tileWidth, tileHeight);
			buildHorizontalLayer();
		} else {
			layerImage = Image.createImage(112, 72);
			wallLeftImage = Image.createImage(8, 80);
			wallRightImage = Image.createImage(8, 80);
			buildVerticalLayers();
		}
		tileSheet = null;
		layerDataA = null;
		layerDataB = null;
		layerDataC = null;
	}

	// parallax background: three bands scrolling at different speeds
	void drawScrollLayers(Graphics g, int viewX, int viewY, int width,
			int height) {
		// Each band draws layerImage up to three times side by side, clipped to that band's rows, so
		// the band repeats every 96 px. For example, viewX 100 with divisor 16 gives (800/16)%96 =
		// 50, so copies go at -50 and 46. A third copy is needed only when the offset is below
		// -64: viewX 70 with divisor 8 gives -70, and a 6 px sliver is drawn at 122.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (layerImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		if (imageGroup != 2) {
			int effectiveGroup = imageGroup > 2 ? 1 : imageGroup;
			int[] bandX = new int[3];
			// While shakeActive is set, every band stays at the x frozen in shakeBase.
			if (shakeActive) {
				viewX = shakeBase;
			}
			for (int band = 0; band < 3; band++) {
				// Example for group 0, band 1 at viewX 100: (100 * 8) / 8 = 100, 100 % 96 = 4, so
				// the band is drawn from x -4.
				bandX[band] = (viewX << 3) / scrollDivisors[imageGroup][band];
				bandX[band] %= tileWidth;
				bandX[band] = -bandX[band];
			}
			for (int band = 0; band < 3; band++) {
				g.setClip(
						0,
						13 + layerOffsets[effectiveGroup][band],
						bandX[band] + tileWidth,
						layerOffsets[effectiveGroup][band + 1]
								- layerOffsets[effectiveGroup][band]);
				g.drawImage(layerImage, bandX[band], 13, Graphics.LEFT | Graphics.TOP);
				g.setClip(
						bandX[band] + tileWidth,
						13 + layerOffsets[effectiveGroup][band],
						tileWidth,
						layerOffsets[effectiveGroup][band + 1]
								- layerOffsets[effectiveGroup][band]);
				g.drawImage(layerImage, bandX[band] + tileWidth, 13, Graphics.LEFT | Graphics.TOP);
				if (bandX[band] + (tileWidth << 1) < screenWidth) {
					g.setClip(
							bandX[band] + (tileWidth << 1),
							13 + layerOffsets[effectiveGroup][band],
							screenWidth - (tileWidth << 1) - bandX[band],
							layerOffsets[effectiveGroup][band + 1]
									- layerOffsets[effectiveGroup][band]);
					g.drawImage(layerImage, bandX[band] + (tileWidth << 1), 13,
							Graphics.LEFT | Graphics.TOP);
				}
				// shakeBaseY follows the middle band's offset; group 0 at viewY 0 gives 21. paint
				// uses it to place the random shake.
				if (band == 1) {
					shakeBaseY = -viewY + bandOffsets[imageGroup][band];
				}
			}
		} else if (imageGroup == 2) {
			int[] bandY = new int[3];
			for (int band = 0; band < 3; band++) {
				// Walls wrap every 80 px and the middle column every 72 px, matching the wall and
				// layerImage heights. For example, viewY 100 with divisor 8 gives 200/8 = 25, so the
				// band is shifted up 25 px. Three stacked copies cover the play area.
				bandY[band] = (viewY << 1) / scrollDivisors[imageGroup][band];
				bandY[band] %= band != 1 ? 80 : 72;
				bandY[band] = -bandY[band];
			}
			Image[] wallImages = { wallLeftImage, layerImage, wallRightImage };
			for (int band = 0; band < 3; band++) {
				int hSlice;
				if (band == 1) {
					hSlice = 72;
				} else {
					hSlice = 80;
				}
				g.setClip(layerOffsets[imageGroup][band], 13,
						layerOffsets[imageGroup][band + 1]
								- layerOffsets[imageGroup][band], hSlice
								+ bandY[band]);
				g.drawImage(wallImages[band], layerOffsets[imageGroup][band],
						13 + bandY[band], Graphics.LEFT | Graphics.TOP);
				g.setClip(layerOffsets[imageGroup][band],
						13 + bandY[band] + hSlice,
						layerOffsets[imageGroup][band + 1]
								- layerOffsets[imageGroup][band], hSlice);
				g.drawImage(wallImages[band], layerOffsets[imageGroup][band],
						13 + bandY[band] + hSlice, Graphics.LEFT | Graphics.TOP);
				g.setClip(layerOffsets[imageGroup][band],
						13 + bandY[band] + (hSlice << 1),
						layerOffsets[imageGroup][band + 1]
								- layerOffsets[imageGroup][band], hSlice);
				g.drawImage(wallImages[band], layerOffsets[imageGroup][band],
						13 + bandY[band] + (hSlice << 1), Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * The yellow width is life * 88 / max: 30 of 120 gives 22 px. An energyBarIndex of -1 hides
	 * the bar.
	 */
	void drawEnergyBar(Graphics g) {
		if (Level.energyBarIndex > -1) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(252, 30, 0);
			g.fillRect(20, 121, 88, 3);
			int width = Level.spriteLife[Level.energyBarIndex] * 88 / Level.lifeBarMax;
			g.setColor(255, 255, 0);
			g.fillRect(20, 121, width, 3);
			g.setColor(255, 255, 255);
			g.drawRect(20, 121, 88, 3);
		}
	}

	/**
	 * During a megabomb scrollSpeed rises by one per frame until tick 19, falls back to at least 1
	 * by tick 39, and at tick 40 the megabomb ends. Otherwise, when a flash is running, tick 40
	 * freezes the background's x scroll and sets Level.pendingReset, and tick 80 ends the flash.
	 */
	void updateBlink() {
		if (flashActive || scrolling) {
			if (scrolling) {
				scrollCopy = scrollTimer;
				if (scrollCopy < 20) {
					scrollSpeed++;
				} else if (scrollCopy < 40) {
					scrollSpeed--;
					if (scrollSpeed < 1) {
						scrollSpeed = 1;
					}
				} else {
					stopScroll();
				}
				for (int i = 0; i < 11; i++) {
					int index = (scrollCopy + i) % waveOffsets.length;
					Math.abs(waveOffsets[index] * scrollSpeed / 25);
				}
				return;
			}
			int tick = flashTicks++;
			if (tick >= 40) {
				if (tick < 41) {
					shakeActive = true;
					shakeBase = scrollX;
					Level.pendingReset = true;
				} else if (tick >= 80) {
					flashActive = false;
				}
			}
		}
	}

	void drawFrameSimple(Graphics g, boolean unused) {
		drawHud(g);
	}

	/**
	 * Adding n keeps small negative steps in range: base 0, idx -1, n 5 gives 4.
	 */
	static int wrapIndex(int base, int n, int idx) {
		return (base + idx + n) % n;
	}

	static void clearBlack(Graphics g) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, 128, 128);
		g.fillRect(0, 0, 128, 128);
	}

	void resetScore() {
		Level.score = 0;
		resetStageStats();
	}

	static void stopAndPlayIntro() {
		stopSound();
		playSound(0);
	}

	/**
	 * Both ends are inclusive.
	 */
	static boolean inRange(int value, int min, int max) {
		if (value >= min && value <= max) {
			return true;
		}
		return false;
	}

	public static Frame makeSprite(int width, int height) {
		Frame f = new Frame();
		f.image = Image.createImage(width, height);
		return f;
	}

	public Frame wrapImage(Image image) {
		Frame f = new Frame();
		f.image = image;
		return f;
	}

	/**
	 * The cache has 30 sheet slots and is created on first use. Several sprite ids share a slot,
	 * so a sheet is loaded only once; ids with slot -1 have no sheet and are skipped.
	 */
	public void loadSpriteSlot(int idx) {
		if (spriteCache == null) {
			spriteCache = new Frame[30];
		}
		short slot = spriteRegions[idx][0];
		if (slot == -1) {
			return;
		}
		if (spriteCache[slot] == null) {
			try {
				spriteCache[slot] = wrapImage(makeImage(slot));
			} catch (Exception e) {
			}
		}
	}

	// loads the sprites of a group while updating the loading bar
	void preloadSprites(int group) {
		// 90 is the loading bar's width, so progressStep is the pixels per sprite: a group of 23
		// gives 3 px, filling 69 px. Stage 7 skips sprite 29. Each step forces a repaint, which
		// the loading branch of paint turns into progress.
		System.gc();
		progressStep = 90 / levelLayouts[group].length;
		progressDone = 0;
		for (int i = 0; i < levelLayouts[group].length; i++) {
			if (stage != 7 || levelLayouts[group][i] != 29) {
				loadSpriteSlot(levelLayouts[group][i]);
			}
			progressDone = i + 1;
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	public void initSpriteArray() {
		player = this;
		for (int i = 0; i < maxSprites; i++) {
			spriteActive[i] = 0;
		}
	}

	public void resetStageStats() {
		livesLeft = 3;
		exiting = false;
		resetShooting();
		clearAllSprites();
	}

	/**
	 * The ship starts 25 px right of the view's left edge and 47 px below its top.
	 */
	void updateShipPos() {
		if (stageLocked[stage] != 1) {
			playerX = scrollX + 25;
			playerY = scrollY + 51 - 4;
		} else {
			playerX = scrollX + 25;
			playerY = scrollY + 51 - 4;
		}
	}

	/**
	 * Puts the ship back at its start spot with no shots, no power-up, movement step 6 and the
	 * fire direction reset without sound.
	 */
	void restartPlayer() {
		updateShipPos();
		clearSprites();
		sequenceClock = 0;
		endBoss();
		setFireDelay(6);
		velX = 0;
		velY = 0;
		shotCounter = 0;
		setFireDirection(0, true);
	}

	void resetShooting() {
		setWeaponLevel(0);
		clearAllSprites();
		bombCount = 0;
	}

	/**
	 * State 0 is the arrival animation, with firing off; when introPending is set, weapons are
	 * also reset and one pod is given. State 1 is the blinking phase after arrival, and state 2 is
	 * normal play. drawPlayState moves from 0 to 1 after 23 ticks, and updateState moves from 1 to
	 * 2 after 30. sequenceClock restarts at every change.
	 */
	void setPlayState(byte state) {
		playState = state;
		sequenceClock = 0;
		switch (state) {
		case 0:
			Level.setMode(false, false, true);
			if (introPending) {
				resetShooting();
				bombCount = 1;
			}
			restartPlayer();
			canFire = false;
			break;
		case 1:
			canFire = true;
			Level.setMode(false, true, true);
			break;
		case 2:
			canFire = true;
			Level.setMode(true, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Only counts during play and outside ship state 1. Unless ship state 3 is active, a pod
	 * absorbs the hit. Otherwise the power-up ends, the ship explodes and a life is lost unless
	 * the cheat flag is set. Below zero lives the game over countdown starts; otherwise the ship
	 * respawns through state 0 with weapons reset.
	 */
	void handleShipDeath() {
		if (player.shipState != 1 && gameMode == 2) {
			// an option pod absorbs the hit
			if (shipState != 3 && bombCount > 0) {
				vibrate(30);
				bombCount--;
				return;
			}
			player.stopBoss();
			if (player.shipState == 3) {
				resetShooting();
			}
			playSound(6);
			EffectPool.effects.add(7, 5, bulletX + 10, playerY + 4, 2, 1,
					(short) -2);
			vibrate(60);
			if (!PZ.cheatEntered) {
				livesLeft--;
			}
			if (livesLeft < 0) {
				instance.gameOverTicks = 0;
				exiting = true;
				Level.setMode(false, false, true);
				canFire = false;
			} else {
				introPending = true;
				setPlayState((byte) 0);
			}
			return;
		}
	}

	void setFireDelay(int value) {
		fireDelay = value;
	}

	// value -1 cycles the fire direction
	static void setFireDirection(int value, boolean silent) {
		int limit = 2;
		if (stage < 3) {
			limit = 0;
		} else if (stage < 5) {
			limit = 1;
		}
		if (value == -1) {
			bulletDir++;
		} else {
			bulletDir = (byte) value;
		}
		if (bulletDir > limit) {
			bulletDir = 0;
		}
		if (!silent && stage >= 3) {
			playSound(4);
			player.fireShot();
		}
	}

	/**
	 * A pod over the limit of three becomes 1000 points instead.
	 */
	void addBomb() {
		bombCount++;
		if (bombCount > maxBombs) {
			bombCount = maxBombs;
			Level.score += 1000;
		}
		updateBulletPos();
	}

	/**
	 * -1 upgrades by one level; the level never goes above 4.
	 */
	void setWeaponLevel(int value) {
		if (value == -1) {
			weaponLevel++;
		} else {
			weaponLevel = (byte) value;
		}
		if (weaponLevel > 4) {
			weaponLevel = 4;
		}
		switch (weaponLevel) {
		case 0:
			shotSpeedA = 9;
			shotSpeedB = 3;
			fireRate = 4;
			break;
		case 1:
		case 2:
			shotSpeedA = 9;
			shotSpeedB = 5;
			fireRate = 5;
			break;
		case 3:
		case 4:
			shotSpeedA = 9;
			shotSpeedB = 11;
			fireRate = 11;
			break;
		default:
			break;
		}
	}

	/**
	 * A shot is removed once it is more than 5 px outside the view horizontally or 30 px
	 * vertically. Shots get the stage's scroll step added so their speed stays relative to the
	 * screen, except burst missiles on the scrolling axis.
	 */
	void updateBullets() {
		shotTicks++;
		int minX = scrollX - 5;
		int maxX = scrollX + 128 + 5;
		int minY = scrollY - 30;
		int maxY = scrollY + 102 + 30;
		byte moveX = stageDx[stage];
		byte moveY = stageDy[stage];
		updateMissiles();
		for (int i = 0; i < maxSprites; i++) {
			if (spriteActive[i] > 0) {
				if (stageDx[stage] != 0) {
					spriteY[i] += spriteVy[i] + moveY;
					if (spriteKind[i] == 7) {
						spriteX[i] += spriteVx[i];
					} else {
						spriteX[i] += spriteVx[i] + moveX;
					}
				} else if (stageDy[stage] != 0) {
					spriteX[i] += spriteVx[i] + moveX;
					if (spriteKind[i] == 7) {
						spriteY[i] += spriteVy[i];
					} else {
						spriteY[i] += spriteVy[i] + moveY;
					}
				}
				if (spriteX[i] > maxX || spriteY[i] < minY
						|| spriteY[i] > maxY || spriteX[i] < minX) {
					spriteActive[i] = 0;
				}
			}
		}
		// In ship state 4, every 30 state ticks the ship's position is stored and, for 5 frames,
		// an up and a down diagonal missile are spawned from it. startShipState sets stateTicks to
		// 29, so the first burst comes on the next tick.
		if (shipState == 4) {
			if (stateTicks % 30 == 0) {
				burstTicks = 5;
				burstX = playerX;
				burstY = playerY;
				burstUpId = playerX + playerY;
				burstDownId = playerX + playerY + 1;
			}
			if (burstTicks > 0) {
				burstTicks--;
				spawnBullet(5, -5, 18, -3, burstUpId);
				spawnBullet(5, 5, 18, 3, burstDownId);
			}
		}
		// Autofire shoots every fireGap frames, one frame more at weapon levels 2 and 3 and four
		// more at level 4: every 8 frames at level 4. Manual fire needs a new press and at least
		// fireDelayMax frames since the last shot.
		if (autoFireOn) {
			int shootDelay = fireGap;
			if (weaponLevel == 4) {
				shootDelay += 4;
			} else if (weaponLevel == 3 || weaponLevel == 2) {
				shootDelay++;
			}
			if (shotTicks % shootDelay == 0) {
				fireShot();
			}
		} else if (isFireKey() && shotTicks >= fireDelayMax) {
			fireShot();
			shotTicks = 0;
		}
	}

	/**
	 * Missiles start at the stored burst origin plus the offset, not at the ship's current
	 * position. With no free slot the missile is dropped.
	 */
	void spawnBullet(int vx, int vy, int ox, int oy, int id) {
		int baseX = burstX;
		int baseY = burstY;
		for (int slot = 0; slot < maxSprites; slot++) {
			if (spriteActive[slot] <= 0) {
				spriteKind[slot] = 7;
				spriteId[slot] = id;
				spriteActive[slot] = 1;
				spriteX[slot] = baseX + ox;
				spriteY[slot] = baseY + oy;
				spriteVx[slot] = (byte) vx;
				spriteVy[slot] = (byte) vy;
				return;
			}
		}
	}

	/**
	 * Shots start at the ship's nose: 10 px right of playerX, and 5 px down for levels 0 to 2 or 1
	 * px down for levels 3 and 4. At (100, 50) a level 0 forward shot starts at (118, 55) moving
	 * 12 px per frame. Level 2 fires two parallel shots 6 px apart, level 4 fires two in a row 9
	 * px apart, and direction 1 sends a set up and a set down.
	 */
	void fireShot() {
		if (!canFire) {
			return;
		}
		int shipGlobalX = playerX + 10;
		int shipGlobalY = playerY
				+ (weaponLevel != 3 && weaponLevel != 4 ? 3 : -1) + 2;
		if (weaponLevel == 0 || weaponLevel == 1 || weaponLevel == 3) {
			int speed;
			if (weaponLevel == 1) {
				speed = 12;
			} else if (weaponLevel == 3) {
				speed = 12;
			} else {
				speed = 12;
			}
			if (bulletDir == 0) {
				spawnShot(shipGlobalX + 8, shipGlobalY, speed, 0);
			} else if (bulletDir == 2) {
				spawnShot(shipGlobalX - 11 - 8, shipGlobalY, -speed, 0);
			} else {
				spawnShot(shipGlobalX - 5, shipGlobalY - 11 - 2
						+ (weaponLevel == 3 ? 5 : 0), 0, -speed);
				spawnShot(shipGlobalX - 5, shipGlobalY + 2
						+ (weaponLevel == 3 ? 5 : 0), 0, speed);
			}
		} else if (weaponLevel == 4) {
			int spread = 2;
			if (bulletDir == 0) {
				spawnShot(shipGlobalX + 8, shipGlobalY, 12, 0);
				spawnShot(shipGlobalX + 8 + 7 + spread, shipGlobalY, 12, 0);
			} else if (bulletDir == 2) {
				spawnShot(shipGlobalX - 11 - 8, shipGlobalY, -12, 0);
				spawnShot(shipGlobalX - 11 - 8 - 7 - spread, shipGlobalY, -12, 0);
			} else if (bulletDir == 1) {
				spawnShot(shipGlobalX - 5, shipGlobalY - 11 - 2
						+ (weaponLevel == 4 ? 5 : 0), 0, -12);
				spawnShot(shipGlobalX - 5, shipGlobalY - 11 - 2 - 6
						+ (weaponLevel == 4 ? 5 : 0), 0, -12);
				spawnShot(shipGlobalX - 5, shipGlobalY + 2
						+ (weaponLevel == 4 ? 5 : 0), 0, 12);
				spawnShot(shipGlobalX - 5, shipGlobalY + 2 + 6
						+ (weaponLevel == 4 ? 5 : 0), 0, 12);
			}
		} else if (weaponLevel == 2) {
			if (bulletDir == 0) {
				spawnShot(shipGlobalX + 8, shipGlobalY + 3, 12, 0);
				spawnShot(shipGlobalX + 8, shipGlobalY - 3, 12, 0);
			} else if (bulletDir == 2) {
				spawnShot(shipGlobalX - 11 - 8, shipGlobalY + 3, -12, 0);
				spawnShot(shipGlobalX - 11 - 8, shipGlobalY - 3, -12, 0);
			} else {
				spawnShot(shipGlobalX - 6, shipGlobalY - 11 - 3, 0, -12);
				spawnShot(shipGlobalX, shipGlobalY - 11 - 3, 0, -12);
				spawnShot(shipGlobalX - 6, shipGlobalY + 3, 0, 12);
				spawnShot(shipGlobalX, shipGlobalY + 3, 0, 12);
			}
		}
	}

	/**
	 * The slot's kind is the current weapon level, which decides its image in drawBullets.
	 */
	void spawnShot(int x, int y, int vx, int vy) {
		for (int i = 0; i < maxSprites; i++) {
			if (spriteActive[i] <= 0) {
				spriteKind[i] = weaponLevel;
				spriteActive[i] = 1;
				spriteX[i] = x;
				spriteY[i] = y;
				spriteVx[i] = (byte) vx;
				spriteVy[i] = (byte) vy;
				return;
			}
		}
	}

	/**
	 * flashColor is 4 on 2 of every 6 frames, switching the level 3 and 4 shots to their alternate
	 * frames. Kind 0 uses sprite 32, kinds 1 and 2 sprite 17 frames 0 to 3, and kinds 3 and 4
	 * sprite 17 frames 4 to 9. Kind 7 is two cyan 8 px diagonal lines whose slope follows the sign
	 * of vx * vy.
	 */
	void drawBullets(Graphics g) {
		blinkTick++;
		if (blinkTick % 6 > 3) {
			flashColor = 4;
		} else {
			flashColor = 0;
		}
		int vx = scrollX;
		int vy = scrollY;
		for (int i = 0; i < maxSprites; i++) {
			if (spriteActive[i] > 0) {
				int rx = spriteX[i] - vx;
				int ry = spriteY[i] - vy;
				if (spriteKind[i] == 0) {
					if (spriteVx[i] > 0) {
						drawSpriteFrame(g, 32, rx, ry - 3, 1, 4);
					} else if (spriteVx[i] < 0) {
						drawSpriteFrame(g, 32, rx, ry - 3, 0, 4);
					} else if (spriteVy[i] > 0) {
						drawSpriteFrame(g, 32, rx, ry, 2, 4);
					} else {
						drawSpriteFrame(g, 32, rx, ry, 3, 4);
					}
				} else if (spriteKind[i] <= 2) {
					if (spriteVx[i] > 0) {
						drawSpriteFrame(g, 17, rx, ry - 3, 1, 10);
					} else if (spriteVx[i] < 0) {
						drawSpriteFrame(g, 17, rx, ry - 3, 0, 10);
					} else if (spriteVy[i] > 0) {
						drawSpriteFrame(g, 17, rx, ry, 2, 10);
					} else {
						drawSpriteFrame(g, 17, rx, ry, 3, 10);
					}
				} else if (spriteKind[i] == 3 || spriteKind[i] == 4) {
					if (spriteVx[i] > 0) {
						drawSpriteFrame(g, 17, rx, ry, 5 + flashColor, 10);
					} else if (spriteVx[i] == 0) {
						if (spriteVy[i] > 0) {
							drawSpriteFrame(g, 17, rx, ry, 7, 10);
						} else {
							drawSpriteFrame(g, 17, rx, ry, 6, 10);
						}
					} else {
						drawSpriteFrame(g, 17, rx, ry, 4 + flashColor, 10);
					}
				} else if (spriteKind[i] == 7) {
					g.setColor(0, 255, 255);
					g.setClip(0, 0, 128, 128);
					if (spriteVx[i] * spriteVy[i] > 0) {
						for (int k = 0; k < 2; k++) {
							g.drawLine(rx, 13 + ry + k, rx + 7, 13 + ry + 7 + k);
						}
					} else {
						for (int k = 0; k < 2; k++) {
							g.drawLine(rx, 13 + ry + 7 + k, rx + 7, 13 + ry + k);
						}
					}
				}
			}
		}
	}

	// ship flies on by itself after the level end
	void autoMoveShip() {
		if (stageDy[stage] == 1) {
			playerY++;
		} else {
			playerX += 3;
		}
		bulletX = playerX - scrollX;
		bulletY = playerY - scrollY;
		updateBulletPos();
	}

	/**
	 * Each held direction moves the ship fireDelay pixels. Key 9 cycles the fire direction. Key 0
	 * starts a megabomb when the ship is out of the arrival state and not in ship state 3, no game
	 * over is running, a megabomb is left and none is active. The ship is then clamped to the
	 * view: x from 1 to 108 (128 minus its 20 px width) and y from 0 to 93 (102 minus 9) relative
	 * to the camera.
	 */
	void movePlayer() {
		int viewX = scrollX;
		int viewY = scrollY;
		if ((keyPressedBits & 1) != 0) {
			if (velX > -fireDelay) {
				velX -= 2;
			}
			playerX -= fireDelay;
		} else if ((keyPressedBits & 2) != 0) {
			if (velX < fireDelay) {
				velX += 2;
			}
			playerX += fireDelay;
		} else if (velX != 0) {
			if (velX > 0) {
				velX -= 2;
			} else {
				velX += 2;
			}
		}
		fireDir = 0;
		if ((keyPressedBits & 4) != 0) {
			fireDir = 1;
			if (velY > -fireDelay) {
				velY -= 2;
			}
			playerY -= fireDelay;
		} else if ((keyPressedBits & 8) != 0) {
			fireDir = 2;
			if (velY < fireDelay) {
				velY += 2;
			}
			playerY += fireDelay;
		} else if (velY != 0) {
			if (velY > 0) {
				velY -= 2;
			} else {
				velY += 2;
			}
		}
		// The direction and megabomb bits are removed from keyState so that holding key 9 cycles
		// only once and holding key 0 spends one megabomb.
		if ((keyPressedBits & 0x10) != 0) {
			setFireDirection(-1, false);
			keyState &= ~0x10;
		}
		if ((keyPressedBits & 0x40) != 0) {
			if (playState != 0 && shipState != 3 && instance.gameOverTicks < 0
					&& player.hudTimer > 0 && !instance.scrolling) {
				instance.startScroll(player.bulletX, player.bulletY);
				player.hudTimer--;
			}
			keyState &= ~0x40;
		}
		if (playerX < viewX + 1) {
			playerX = viewX + 1;
		} else if (playerX > viewX + 128 - 20) {
			playerX = viewX + 128 - 20;
		}
		if (playerY < scrollY) {
			playerY = scrollY;
		} else if (playerY > scrollY + 102 - 9) {
			playerY = scrollY + 102 - 9;
		}
		bulletX = playerX - viewX;
		bulletY = playerY - viewY;
		updateBulletPos();
		tickShipState();
		if (shipState == 1) {
			return;
		}
		if (!Level.wallsActive) {
			return;
		}
		// A limit of 0 means no wall. On horizontal stages scrollY is pinned at 0, so playerY is
		// also a screen position: with bottomLimit 10 the ship dies once playerY + 9 > 92. On
		// vertical stages scrollX stays 0 and the limits are tested against x.
		byte top = Level.topLimit;
		byte bottom = Level.bottomLimit;
		if (stageLocked[stage] != 1) {
			if (top != 0 && playerY < top) {
				handleShipDeath();
			} else if (bottom != 0 && playerY + 9 > 102 - bottom) {
				handleShipDeath();
			}
		} else if (top != 0 && playerX < top) {
			handleShipDeath();
		} else if (bottom != 0 && playerX + 20 > 128 - bottom) {
			handleShipDeath();
		}
	}

	/**
	 * The ship is carried along by the scroll every frame. Steering happens only in play states 1
	 * and 2, and on the clear screen it flies off by itself instead.
	 */
	public void updateState() {
		sequenceClock++;
		playerX += stageDx[stage];
		playerY += stageDy[stage];
		switch (playState) {
		case 1:
		case 2:
			if (exiting) {
				break;
			}
			if (gameMode == 3) {
				autoMoveShip();
				return;
			}
			movePlayer();
			if (playState == 1 && sequenceClock > 30) {
				setPlayState((byte) 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The pod sits 14 px left of and 7 px above the ship centre; with the ship at (100, 50) that
	 * is (96, 47).
	 */
	void updateBulletPos() {
		try {
			int viewX = scrollX;
			int viewY = scrollY;
			if (bombCount > 0) {
				int centerX = playerX + 10;
				int centerY = playerY + 4;
				int slot = 0;
				hitBoxX[slot] = centerX - 3 - 11;
				hitBoxY[slot] = centerY - 3 - 4;
				hitBoxScreenX[slot] = hitBoxX[slot] - viewX;
				hitBoxScreenY[slot] = hitBoxY[slot] - viewY;
			}
		} catch (Exception ex) {
		}
	}

	public void drawPlayState(Graphics g) {
		if (exiting) {
			return;
		}
		switch (playState) {
		case 0:
			if (sequenceClock < 15) {
			}
			// Between clock 15 and 22 each star moves (target - start) * (clock - 15) / 8 from its
			// corner towards (25, 47). At clock 19 the (96, 64) star is at 96 + (-284 >> 3) = 60
			// and 64 + (-68 >> 3) = 55.
			if (sequenceClock < 23) {
				int targetY = 47;
				for (int i = 0; i < starCount; i++) {
					drawSpriteFrame(g, 3, starX[i]
							+ ((25 - starX[i]) * (sequenceClock - 15) >> 3),
							starY[i]
									+ ((targetY - starY[i])
											* (sequenceClock - 15) >> 3), 0, 1);
				}
				break;
			}
			setPlayState((byte) 1);
			break;
		case 1:
		case 2:
			// the ship blinks while it is invulnerable after a respawn
			if (playState == 1) {
				if ((sequenceClock & 1) == 0) {
					drawSpriteFrame(g, 1, bulletX, bulletY - 1, fireDir, 3);
				}
			} else {
				drawSpriteFrame(g, 1, bulletX, bulletY - 1, fireDir, 3);
			}
			// Sprite 49 is 270 px wide with 9 frames of 30 px; the pod count picks a group of
			// three frames and (playerX + playerY) % 3 the frame within it, so frames 0 to 8 cover
			// 1 to 3 pods.
			if (drawGuard && bombCount > 0) {
				drawSpriteFrame(g, 49, hitBoxScreenX[0] - 2,
						hitBoxScreenY[0] + 1, (bombCount - 1) * 3
								+ (playerX + playerY) % 3, 9);
			}
			drawShipState(g);
			break;
		default:
			break;
		}
	}

	void clearSprites() {
		for (int i = 0; i < maxSprites; i++) {
			spriteActive[i] = 0;
		}
	}

	/**
	 * Sets the megabomb stock to 2; nothing else is cleared.
	 */
	void clearAllSprites() {
		hudTimer = 2;
	}

	void endBoss() {
		if (shipState > -1) {
			stopBoss();
		}
	}

	/**
	 * Ends the timed ship state, undoing what startShipState changed: state 1 gets its movement
	 * step and hit box back and may fire again, state 3 re-enables hits and firing and resets
	 * weapons, and state 4 stops the burst.
	 */
	void stopBoss() {
		if (shipState == -1) {
			return;
		}
		switch (shipState) {
		case 1:
			setFireDelay(savedFireDelay);
			savedFireDelay = -1;
			canFire = true;
			drawGuard = true;
			boxLeft = savedBoxLeft;
			boxTop = savedBoxTop;
			boxRight = savedBoxRight;
			boxBottom = savedBoxBottom;
			break;
		case 3:
			canFire = true;
			drawGuard = true;
			Level.hitEnabled = true;
			resetShooting();
			break;
		case 4:
			burstTicks = -1;
			break;
		default:
			break;
		}
		shipState = -1;
	}

	/**
	 * Entering any state first ends the current one and ends the blinking arrival phase. State 1
	 * slows movement, stops firing and widens the hit box by 3 px on each side. State 2 clears
	 * offscreen enemies once. State 3 turns off Level hits and firing. State 4 starts the missile
	 * bursts. Values outside 0 to 4 are ignored.
	 */
	void startShipState(int state) {
		if (playState == 1) {
			setPlayState((byte) 2);
		}
		if (state > -1 && state < 5) {
			endBoss();
			stateTimeLeft = stateDurations[state];
			shipState = state;
			switch (shipState) {
			case 1:
				savedFireDelay = fireDelay;
				fireDelay = 6;
				canFire = false;
				drawGuard = false;
				savedBoxLeft = boxLeft;
				savedBoxTop = boxTop;
				savedBoxRight = boxRight;
				savedBoxBottom = boxBottom;
				boxLeft -= 3;
				boxTop -= 3;
				boxRight += 3;
				boxBottom += 3;
				break;
			case 2:
				instance.level.clearOffscreen(true);
				Level.clearEffects();
				break;
			case 3:
				canFire = false;
				drawGuard = false;
				Level.hitEnabled = false;
				break;
			case 4:
				burstTicks = 5;
				stateTicks = 29;
				break;
			default:
				break;
			}
			return;
		}
	}

	void tickShipState() {
		if (shipState <= -1) {
			return;
		}
		stateTicks++;
		// stateTimeLeft counts down from its stateDurations entry; state 2, at 5, ends on the
		// sixth tick.
		stateTimeLeft--;
		if (stateTimeLeft < 0) {
			stopBoss();
		}
	}

	void drawShipState(Graphics g) {
		if (shipState <= -1) {
			return;
		}
		switch (shipState) {
		case 1:
			drawSpriteFrame(g, 44, bulletX - 5, bulletY + 4, playerX % 2, 2);
			// In the last 30 ticks the overlay is drawn only when stateTimeLeft % 3 is 0, so it
			// flickers as a warning.
			if (stateTimeLeft > 30) {
				drawSpriteFrame(g, 83, bulletX - 5, bulletY - 5,
						stateTimeLeft % 2, 2);
				break;
			}
			if (stateTimeLeft % 3 == 0) {
				drawSpriteFrame(g, 83, bulletX - 5, bulletY - 5,
						stateTimeLeft % 2, 2);
			}
			break;
		case 3:
			if (stateTimeLeft > 30) {
				drawSpriteFrame(g, 84, bulletX, bulletY, fireDir, 3);
				break;
			}
			if (stateTimeLeft % 3 == 0) {
				drawSpriteFrame(g, 84, bulletX, bulletY, fireDir, 3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * flipX negates the vertical velocity and flipY the horizontal one.
	 */
	void flipX(int idx) {
		spriteVy[idx] = -spriteVy[idx];
	}

	void flipY(int idx) {
		spriteVx[idx] = -spriteVx[idx];
	}

	// bounces the diagonal missiles off the level walls
	void updateMissiles() {
		int hudX = -1;
		int hudY = -1;
		for (int i = 0; i < maxSprites; i++) {
			if (spriteActive[i] > 0 && spriteKind[i] == 7) {
				// Stages 0, 1 and 6 have no bounce. Stages 4 and 5 bounce off the left and right
				// limits, the others off the top and bottom. Each bounce adds spark effect 47 at
				// the contact point.
				if (stage != 0 && stage != 1 && stage != 6) {
					if (stage != 4 && stage != 5) {
						if (spriteVy[i] < 0) {
							if (spriteY[i] < Level.topLimit + 4) {
								flipX(i);
								spriteY[i] -= spriteVy[i];
								hudX = spriteX[i] - scrollX + 4;
								hudY = Level.topLimit - scrollY + 2;
							}
						} else if (spriteY[i] + 7 > 102 - Level.bottomLimit - 4) {
							flipX(i);
							spriteY[i] -= spriteVy[i];
							hudX = spriteX[i] - scrollX + 4;
							hudY = 102 - Level.bottomLimit + 0 - 4;
						}
					} else if (spriteVx[i] < 0) {
						if (spriteX[i] < Level.topLimit) {
							flipY(i);
							hudX = Level.topLimit;
							hudY = spriteY[i] - scrollY;
						}
					} else if (spriteX[i] > 128 - Level.bottomLimit) {
						flipY(i);
						hudX = 128 - Level.bottomLimit + 4;
						hudY = spriteY[i] - scrollY;
					}
				}
				if (hudX > -1) {
					EffectPool.effects.add(47, 4, hudX, hudY, 1, 1, (short) 0);
					hudX = -1;
				}
			}
		}
	}

	/**
	 * Clears every slot whose spriteId matches the given slot's, removing one whole missile
	 * stream.
	 */
	void clearSameId(int idx) {
		int targetId = spriteId[idx];
		for (int i = 0; i < maxSprites; i++) {
			if (spriteId[i] == targetId) {
				spriteActive[i] = 0;
			}
		}
	}

	public void startSequence(int seq, boolean intro) {
		sequenceStep = seq;
		introSequence = intro;
		sequenceTimer = 0;
	}

	/**
	 * Returns false when the sequence is over. The intro has steps 0 and 1. The stage end always
	 * has step 0 (results); step 1 exists for stages 0, 2 and 4 (hints) and for the final stage
	 * (ending text); step 2 (credits) exists only for the final stage. On stage 3, for example,
	 * advancing from step 0 returns false at once.
	 */
	public boolean advanceSequence() {
		boolean result = false;
		sequenceStep++;
		sequenceTimer = 0;
		if (introSequence) {
			if (sequenceStep <= 1) {
				result = true;
			}
		} else if (sequenceStep < 1) {
			result = true;
		} else if (sequenceStep < 2
				&& (stage == 2 || stage == 4 || stage == 0)) {
			result = true;
		} else if (sequenceStep < 3 && stage == finalStage) {
			result = true;
			if (sequenceStep == 2) {
				resetBossFlag();
			}
		}
		return result;
	}

	public void drawSequence(Graphics g) {
		// Story screens run with the sprite sheets released.
		if (sheetImages[0] != null) {
			reset();
		}
		g.setColor(255, 255, 255);
		if (introSequence) {
			if (isSelectKey()) {
				if (!advanceSequence()) {
					instance.setPendingState(0);
				}
				return;
			}
			switch (sequenceStep) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.setClip(0, 0, 128, 128);
				g.setFont(textFont);
				int y = 12;
				for (int i = 0; i < introLines.length; i++) {
					g.drawString(introLines[i], screenWidth / 2, y,
							Graphics.HCENTER | Graphics.TOP);
					y += 12;
				}
				break;
			case 1:
				g.setClip(0, 0, 128, 128);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(textFont);
				g.setColor(255, 255, 255);
				drawCenteredText("YOUR FIGHT", 16, 16, g, 2);
				drawCenteredText("STARTS HERE!", 30, 30, g, 2);
				sequenceTimer++;
				if (sequenceTimer > 10) {
					// The ship enters after 10 ticks at 3t - 40 px and speeds up by one more pixel
					// per tick after 20: at t 30 it is at 90 - 40 + 10 = 60.
					int shipX = sequenceTimer - 10 - 30 + sequenceTimer * 2;
					if (sequenceTimer > 20) {
						shipX += sequenceTimer - 20;
					}
					drawSpriteFrame(g, 1, shipX, 46, 0, 3);
				}
				if (sequenceTimer > 138) {
					// 53 is the code for key 5, so this simulated press makes the next frame's
					// select check advance the intro by itself.
					keyPressed(53);
				}
				break;
			default:
				break;
			}
		} else {
			if (isSelectKey()) {
				// A select during the first 30 ticks jumps to tick 29, so the bonus page and the
				// bonus grant at tick 30 still happen.
				if (sequenceStep == 0 && sequenceTimer < 30) {
					sequenceTimer = 29;
				} else if (!advanceSequence()) {
					// After the credits the stage is -1, so next is 0; that fails the range check
					// and the game goes to name entry or the title instead of another stage.
					int nextStage = stage + 1;
					if (nextStage <= finalStage && nextStage > 0) {
						instance.setPendingState(-1);
					} else if (Level.score >= instance.highScoreValues[4]) {
						PZ.canvas.setGameMode(15);
					} else {
						instance.setGameMode(0);
					}
					return;
				}
			}
			g.setFont(textFont);
			switch (sequenceStep) {
			case 0:
				System.gc();
				sequenceTimer++;
				// Waits until a level script has been loaded before drawing the results.
				if (Level.scriptLength <= 0) {
					return;
				}
				clearBlack(backGraphics);
				g.setColor(255, 255, 255);
				g.setClip(0, 0, 128, 128);
				if (sequenceTimer % 10 < 7) {
					g.drawString("LEVEL CLEARED!", 64, 18, Graphics.HCENTER
							| Graphics.TOP);
				}
				g.drawLine(10, 35, 118, 35);
				int row = 0;
				g.drawString("SCORE:", 10, 46, Graphics.LEFT | Graphics.TOP);
				g.drawString(Long.toString(Level.score), 118, 46,
						Graphics.RIGHT | Graphics.TOP);
				int medals = instance.medalCount;
				row++;
				int showMedals = 0;
				if (medals < 10 || sequenceTimer % 10 < 7) {
					showMedals = 1;
				}
				if (showMedals != 0) {
					g.drawString("MEDALS:", 10, 46 + row * 18, Graphics.LEFT
							| Graphics.TOP);
					g.drawString(Integer.toString(medals), 118, 46 + row * 18,
							Graphics.RIGHT | Graphics.TOP);
				}
				row++;
				g.drawString("ENEMY KILLED:", 10, 46 + row * 18, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(Integer.toString(enemiesKilled), 118,
						46 + row * 18, Graphics.RIGHT | Graphics.TOP);
				row++;
				// The divisor is the script length minus the stage's stageScores entry plus 10: a
				// 120-entry script on stage 0 gives 110, so 55 kills show 50%.
				int killRate = enemiesKilled * 100
						/ (Level.scriptLength - stageScores[stage] + 10);
				g.drawString("KILL RATE:", 10, 46 + row * 18, Graphics.LEFT
						| Graphics.TOP);
				g.drawString(new StringBuffer()
						.append(Integer.toString(killRate)).append("%")
						.toString(), 118, 46 + row * 18, Graphics.RIGHT
						| Graphics.TOP);
				int line = 0;
				if (sequenceTimer >= 30 && stage != finalStage) {
					clearBlack(g);
					g.setColor(255, 255, 255);
					// The bonus is granted once, on tick 30: 15 or more medals give a life, and 10
					// to 14 give a megabomb.
					if (sequenceTimer == 30) {
						if (medals >= 15) {
							livesLeft++;
						} else if (medals >= 10) {
							player.hudTimer++;
						}
					}
					if (medals >= 15) {
						g.drawString("WONDERFUL!", 64, 46 + line * 18,
								Graphics.HCENTER | Graphics.TOP);
						line++;
						if (sequenceTimer % 10 < 7) {
							g.drawString("1UP GRANTED", 64, 46 + line * 18,
									Graphics.HCENTER | Graphics.TOP);
						}
						break;
					}
					if (medals >= 10) {
						g.drawString("GOOD!", screenWidth / 2, 46 + line * 18,
								Graphics.HCENTER | Graphics.TOP);
						line++;
						if (sequenceTimer % 10 < 7) {
							g.drawString("1 BOMB GRANTED", screenWidth / 2,
									46 + line * 18, Graphics.HCENTER
											| Graphics.TOP);
						}
						break;
					}
					g.drawString("GET 10 MEDALS", screenWidth / 2,
							46 + line * 18, Graphics.HCENTER | Graphics.TOP);
					line++;
					g.drawString("TO WIN A BONUS", screenWidth / 2,
							46 + line * 18, Graphics.HCENTER | Graphics.TOP);
				}
				break;
			case 1:
				sequenceTimer++;
				if (stage == 0) {
					clearBlack(g);
					g.setColor(255, 255, 255);
					String[] hint = { "PRESS 0 TO USE", "YOUR MEGABOMB" };
					if (sequenceTimer % 10 < 7) {
						for (int i = 0; i < hint.length; i++) {
							g.drawString(hint[i], screenWidth / 2, 46 + 18 * i,
									Graphics.HCENTER | Graphics.TOP);
						}
					}
					break;
				}
				if (stage == 2) {
					clearBlack(g);
					g.setColor(255, 255, 255);
					if (sequenceTimer % 10 < 7) {
						g.drawString("GREAT!", 64, 10, Graphics.HCENTER
								| Graphics.TOP);
						g.drawString("WEAPON UPGRADE", 64, 22,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (sequenceTimer == 10) {
						playSound(3);
					}
					// 2 * t % 15 repeats every 7 or 8 ticks; for phases below 10 the demo shots
					// move apart from the ship, up and down.
					int phase = 2 * sequenceTimer % 15;
					if (phase < 10) {
						int upY = -phase + 30 + 5;
						int upX = 60;
						drawSpriteFrame(g, 17, upX, upY + 6, 3, 10);
						drawSpriteFrame(g, 17, upX, upY - 9, 3, 10);
						int downY = phase + 46 + 6;
						int downX = 60;
						drawSpriteFrame(g, 17, downX, downY, 2, 10);
						drawSpriteFrame(g, 17, downX, downY + 15, 2, 10);
					}
					drawSpriteFrame(g, 1, 53, 48, 0, 3);
					String[] hint = { "PRESS '9' TO SHOOT", "UP AND DOWN" };
					for (int i = 0; i < 2; i++) {
						g.drawString(hint[i], 64, 100 + i * 12,
								Graphics.HCENTER | Graphics.TOP);
					}
					break;
				}
				if (stage == 4) {
					clearBlack(g);
					g.setColor(255, 255, 255);
					g.drawString("WEAPON UPGRADE", 64, 10, Graphics.HCENTER
							| Graphics.TOP);
					drawSpriteFrame(g, 1, 63, 40, 0, 3);
					String[] hint = { "PRESS '9' TO SHOOT", "BEHIND YOU" };
					for (int i = 0; i < 2; i++) {
						g.drawString(hint[i], 64, 100 + i * 12,
								Graphics.HCENTER | Graphics.TOP);
					}
					if (sequenceTimer == 10) {
						playSound(3);
					}
					// The multiplication binds first, so the shot moves left from x 35 to 11 and
					// restarts every 13 ticks.
					drawSpriteFrame(g, 17, 35 - 2 * sequenceTimer % 25, 40, 0, 10);
					break;
				}
				if (stage == finalStage) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(255, 255, 255);
					g.setClip(0, 0, 128, 128);
					g.setFont(textFont);
					int endY = 15;
					for (int i = 0; i < endingLines.length; i++) {
						g.drawString(endingLines[i], screenWidth / 2, endY,
								Graphics.HCENTER | Graphics.TOP);
						endY += 12;
					}
				}
				break;
			case 2:
				// Shows the credits after the ending; stage -1 and splashFrame 40 prepare the
				// return to the title menu.
				instance.resetStageStats();
				stage = -1;
				splashFrame = 40;
				drawCredits(g);
				break;
			default:
				break;
			}
		}
		DirectUtils.getDirectGraphics(g).fillTriangle(117, 120, 123, 120, 120,
				123, -1);
	}

	/**
	 * Stages 0 to 5 map to stage / 2 and later ones to (stage + 1) / 2: 3 gives 1, 4 gives 2, 7
	 * gives 4 and 10 gives 5.
	 */
	public int levelIndex(int stg) {
		int result = 0;
		if (stg <= 5) {
			result = stg / 2;
		} else if (stg > 5) {
			result = (stg + 1) / 2;
		}
		return result;
	}

	void drawLevelTitle(Graphics g, int index) {
		if (index >= 0 && index < stageCount) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setFont(textFont);
			g.setColor(255, 255, 255);
			drawCenteredText(stageDates[index], 34, 11, g, 2);
			drawCenteredText(stageTimes[index], 34, 24, g, 2);
			drawCenteredText(stageNames[index], 34, 37, g, 2);
			return;
		}
	}

	void resetBossFlag() {
		creditIndex = -1;
	}

	// scrolls each credit group up through the screen
	void drawCredits(Graphics g) {
		clearBlack(g);
		if (creditIndex == -1) {
			sequenceTimer += 3;
			if (sequenceTimer < 30) {
				g.drawString("CREDITS", 64, 25, Graphics.HCENTER
						| Graphics.TOP);
			} else {
				creditIndex++;
				sequenceTimer = 0;
				creditFrame = null;
				System.gc();
			}
		} else if (creditIndex < maxLevel) {
			sequenceTimer += 3;
			if (creditFrame == null) {
				if (layerImage != null) {
					layerImage = null;
					wallLeftImage = null;
					wallRightImage = null;
					System.gc();
				}
				creditFrame = makeSprite(128, 70);
				Graphics memGfx = creditFrame.image.getGraphics();
				clearBlack(memGfx);
				memGfx.setColor(255, 255, 255);
				memGfx.setClip(0, 0, 128, 70);
				memGfx.setFont(textFont);
				for (int i = 0; i < creditLines[creditIndex].length; i++) {
					memGfx.drawString(creditLines[creditIndex][i], 64, i * 12,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			g.setClip(0, 0, 128, 128);
			if (sequenceTimer < 128) {
				drawFrameSimpleAt(g, 0, 128 - sequenceTimer + 18, creditFrame);
			} else if (sequenceTimer < 154) {
				drawFrameSimpleAt(g, 0, 18, creditFrame);
			} else if (sequenceTimer < 282) {
				drawFrameSimpleAt(g, 0, 154 - sequenceTimer + 18, creditFrame);
			} else {
				creditIndex++;
				sequenceTimer = 0;
				creditFrame = null;
				System.gc();
			}
		} else {
			g.setColor(255, 255, 255);
			g.drawString("COPYRIGHT 2003", 64, 40, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("ACME", 64, 55, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Slots used by sprite group 6 are kept because that group is loaded only once, at startup.
	 */
	static void freeSpriteCache() {
		Frame[] cache = spriteCache;
		if (cache == null) {
			return;
		}
		for (int i = 0; i < cache.length; i++) {
			if (!isSpriteInUse(i)) {
				cache[i] = null;
				System.gc();
			}
		}
	}

	static void freeSheets() {
		sheetImages[0] = null;
		sheetImages[1] = null;
		sheetImages[2] = null;
		System.gc();
		selectSheets[0] = null;
		selectSheets[1] = null;
	}

	static void drawFrameSimpleAt(Graphics g, int tx, int ty, Frame f) {
		drawFrameAt(g, tx, ty, f.image.getWidth(), f.image.getHeight(), f, 0,
				0, -1);
	}

	// draws a clipped region of a frame; some sprite ids add a mirrored half
	static void drawFrameAt(Graphics g, int tx, int ty, int tw, int th,
			Frame f, int srcX, int srcY, int mode) {
		int fullW = tw;
		int fullH = th;
		if (tx < 0) {
			tw += tx;
			srcX -= tx;
			tx = 0;
		}
		if (ty < 0) {
			th += ty;
			srcY -= ty;
			ty = 0;
			if (th <= 0) {
				return;
			}
		}
		if (tx + tw > 128) {
			tw = 128 - tx;
		}
		if (ty + th > 128) {
			th = 102 - ty;
		}
		g.setClip(tx, 13 + ty, tw, th);
		if (mode == 36) {
			directGraphics.drawImage(f.image, tx - srcX, 13 + ty - srcY,
					Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
		} else {
			g.drawImage(f.image, tx - srcX, 13 + ty - srcY, Graphics.LEFT
					| Graphics.TOP);
		}
		if (mode == 49 || mode == 71) {
			directGraphics.drawImage(f.image, tx - srcX, 13 + ty - srcY
					+ fullH / 2, Graphics.LEFT | Graphics.TOP,
					DirectGraphics.FLIP_VERTICAL);
		} else if (mode == 22 || mode == 37 || mode == 24) {
			directGraphics.drawImage(f.image, tx - srcX + fullW / 2, 13 + ty
					- srcY, Graphics.LEFT | Graphics.TOP,
					DirectGraphics.FLIP_HORIZONTAL);
		} else if (mode == 20) {
			directGraphics.drawImage(f.image, tx - srcX, 13 + ty - srcY - 1
					+ fullH / 2, Graphics.LEFT | Graphics.TOP,
					DirectGraphics.FLIP_VERTICAL);
		}
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Each frame is the region width divided by numAnim, and anim picks which one: sprite 1 is 66
	 * px wide with 3 frames, so anim 2 starts at source x 44 and is 22 px wide. Ids 32 and 17 draw
	 * the cut bullet images with transforms instead of a sheet. For other ids the sheet slot must
	 * already be loaded through loadSpriteSlot.
	 */
	static void drawSpriteFrame(Graphics g, int idx, int x, int y, int anim,
			int numAnim) {
		g.setClip(0, 0, screenWidth, screenHeight);
		short sheet = spriteRegions[idx][0];
		short srcX = spriteRegions[idx][1];
		short srcY = spriteRegions[idx][2];
		short width = spriteRegions[idx][3];
		short height = spriteRegions[idx][4];
		Frame f = spriteCache[sheet];
		int frameW = width / numAnim;
		short frameH = height;
		if (idx == 32) {
			switch (anim) {
			case 0:
				g.drawImage(bulletA, x, 13 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				directGraphics.drawImage(bulletA, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 2:
				directGraphics.drawImage(bulletA, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.FLIP_VERTICAL
						| DirectGraphics.ROTATE_270);
				break;
			case 3:
				directGraphics.drawImage(bulletA, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.ROTATE_270);
				break;
			default:
				break;
			}
		} else if (idx == 17) {
			switch (anim) {
			case 0:
				g.drawImage(bulletB, x, 13 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 1:
				directGraphics.drawImage(bulletB, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 2:
				directGraphics.drawImage(bulletB, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.ROTATE_90);
				break;
			case 3:
				directGraphics.drawImage(bulletB, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.ROTATE_270);
				break;
			case 4:
			case 8:
				directGraphics.drawImage(bulletC, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
				break;
			case 5:
			case 9:
				g.drawImage(bulletC, x, 13 + y, Graphics.LEFT | Graphics.TOP);
				break;
			case 6:
				directGraphics.drawImage(bulletC, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.ROTATE_90);
				break;
			case 7:
				directGraphics.drawImage(bulletC, x, 13 + y, Graphics.LEFT
						| Graphics.TOP, DirectGraphics.ROTATE_270);
				break;
			default:
				break;
			}
		} else if (idx == 49) {
			drawFrameAt(g, x, y, frameW, frameH, f, srcX + frameW * anim,
					srcY + 0, 49);
		} else {
			drawFrameAt(g, x, y, frameW, frameH, f, srcX + frameW * anim,
					srcY + 0, -1);
		}
	}

	/**
	 * True when any sprite of group 6 draws from this sheet slot.
	 */
	static boolean isSpriteInUse(int idx) {
		for (int i = 0; i < levelLayouts[6].length; i++) {
			int entry = levelLayouts[6][i];
			if (inRange(entry, 0, spriteRegions.length - 1)
					&& idx == spriteRegions[entry][0]) {
				return true;
			}
		}
		return false;
	}

	public void drawGameOver(Graphics g) {
		g.setColor(255, 255, 255);
		g.setFont(titleFont);
		g.drawString("GAME", screenWidth >> 1, (screenHeight >> 1) - 29,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("OVER", screenWidth >> 1, (screenHeight >> 1) - 6,
				Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Same rule as the game over screen: a score that at least ties fifth place goes to name
	 * entry, otherwise the title.
	 */
	public void gameOverNext() {
		freeLevelData();
		if (Level.score >= highScoreValues[4]) {
			setGameMode(15);
		} else {
			setGameMode(0);
		}
	}

	/**
	 * An interruption during play opens the pause menu, so the game is paused when it comes back.
	 */
	protected void hideNotify() {
		if (gameMode == 2) {
			titleMenu = false;
			refreshMenu(true);
			openMenu();
		}
	}

	protected void showNotify() {
	}
}
