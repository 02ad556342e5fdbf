/*
 * Runs the whole game on one Canvas. run loops on its own thread: it calls updateByState for
 * key-driven logic and tickByState for timed logic, then repaint and serviceRepaints, aiming at 80
 * ms per frame. Almost all state is static and shared. state picks the screen (splash, title,
 * prompt, menus, play, pause, loading, frame script), while subState, menuState and pageState pick
 * the page within the menus, play and the in-game options. Key events become bit flags that
 * keyTapped consumes once. During play, spawn tables and per-scene cursors fill fixed sprite
 * pools, which are depth-sorted for drawing, and one text-wrapping routine feeds the dialog, help,
 * role, about and credits screens.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable,
			CommandListener {

		/**
		 * Top-level screen selector read by paint, updateByState and tickByState. Values 0 to 4
		 * are splash, title, press-key prompt, menus and play; 6 draws a pause label, 7 is the
		 * loading screen and 8 plays the menuFlow frame script. Write it through changeState or
		 * setState so runStateInit runs.
		 */
		public static int state;

		/**
		 * Page within state 3: 0 main menu, 3 settings, 4 help, 5 about, 7 start menu, 8 ranking,
		 * 11 role select, 12 chapter select, 13 handed to menuController. Set through setSubState
		 * so enterSubState prepares the page first.
		 */
		public static int subState;

		/**
		 * Mode within state 4: 0 play, 1 animation only, 2 in-game options, 3 credits, 4 defeat
		 * fade, 5 suspended by hideNotify, 6 chapter-end circle wipe, 7 dialog, 8 name entry, 9
		 * handed to menuController. Modes 5 and 8 have no update or draw branch here.
		 */
		public static int menuState;

		/**
		 * Page of the in-game options (menuState 2): 0 list, 1 player stats, 3 volume, 4 help, 6
		 * quit confirmation.
		 */
		public static int pageState;

		/**
		 * Row of sceneMap and index into the per-chapter tables (sceneCleared,
		 * Building.placements, Animal.spawnData, AttackSpawner.triggers). In chapter select it is
		 * also the highest chapter the cursor may reach.
		 */
		public static int chapter = 0;

		/**
		 * Column of sceneMap within the current chapter; attack spawners move it on, and -1 from
		 * them advances the chapter.
		 */
		public static int section = 0;

		/**
		 * Maps (chapter, section) to a scene number used by mapBounds, Trap.scenePositions and
		 * Boss.sceneSpawnIndex. Chapters 0 to 2 have three sections, 3 to 6 have four. For example
		 * chapter 3, section 2 gives scene 12, whose mapBounds row is {0, 300, 816}.
		 */
		public static short[][] sceneMap = { { 0, 1, 2 }, { 3, 4, 5 },
				{ 6, 7, 8 }, { 10, 11, 12, 13 }, { 13, 14, 15, 16 },
				{ 17, 18, 19, 20 }, { 21, 22, 23, 24 } };

		/**
		 * Set by the third start-menu entry. It makes updateWorld run its reduced branch, keeps
		 * the bag and options closed and makes the back key restart.
		 */
		public static boolean practiceMode = false;

		/**
		 * Decremented by tickLives while it is 0 or more; checkGameOver fires once it is below
		 * zero and the player is inactive, so from 3 the game ends after the fourth loss.
		 */
		public static int lives = 3;

		/**
		 * While false, initPlayer calls player.init before spawning; continuing a save sets it
		 * true so saved player data is kept.
		 */
		public static boolean sceneInitialized;

		public static ImageLoader imageLoader = new ImageLoader();

		public static PlayerData player = new PlayerData();

		/**
		 * Fixed-size pools, refilled with fresh objects by initScene. A slot whose status is -1 is
		 * free for findFreeSlot. Together with the player they give the 95 draw-list entries: 1 +
		 * 20 + 5 + 10 + 20 + 2 + 2 + 15 + 20.
		 */
		public static Monster monsters[] = new Monster[20];

		public static Boss bosses[] = new Boss[2];

		public static Trap traps[] = new Trap[10];

		public static Building buildings[] = new Building[15];

		public static Enemy enemies[] = new Enemy[20];

		public static Animal animals[] = new Animal[2];

		public static Bullet bullets[] = new Bullet[5];

		/**
		 * One exit trigger slot; spawnAttackers fills it and updateWorld reads its triggered flag
		 * and nextSection.
		 */
		public static AttackSpawner attackSpawners[] = new AttackSpawner[1];

		public static Item items[] = new Item[20];

		public static GameMap gameMap = new GameMap();

		public static SoundPlayer soundPlayer = new SoundPlayer();

		public InputHandler inputHandler = new InputHandler(this);

		public static Animation animation = new Animation();

		public static Hud hud = new Hud();

		/**
		 * Bit of the newest key press, from mapKeyCode. keyTapped clears it on a match and
		 * keyReleased clears it too, so a press is acted on at most once.
		 */
		public static int keyState;

		/**
		 * OR of the bits of every key currently down; keyReleased removes a key's bit.
		 */
		public static int keyHeld;

		/**
		 * OR of every bit pressed since the last clearKeys; nothing in this class reads it.
		 */
		public static int keyAccum;

		/**
		 * Cursor shared by the main menu (0 to 4) and the in-game options list (0 to 3).
		 */
		public static int menuIndex;

		/**
		 * Left edge of the view in map pixels, set by updateCameraPosition inside
		 * camLeftLimit..camRightLimit and the map width.
		 */
		public static int cameraX;

		/**
		 * Vertical view offset, clamped to 0..40 by updateCameraPosition and swung by tickShakeY.
		 */
		public static int cameraY;

		/**
		 * These are defaults; the constructor sets screenW from getWidth and fixes screenH at 320,
		 * which the dim overlay buffer assumes.
		 */
		public static int screenW = 240;

		public static int screenH = 224;

		/**
		 * Horizontal camera move made this frame, zero when a limit stopped it; spawnAtCamera
		 * widens its look-ahead by its absolute value.
		 */
		public static int cameraShift;

		public static boolean running;

		public static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		/**
		 * Time the current state, credits or defeat began: the splash ends after 4000 ms and
		 * credits may end only after 10000 ms.
		 */
		private static long stateStartTime;

		private static int frameCounter;

		/**
		 * White flash state: flashTicks counts up to twice flashInterval, and drawFlash paints on
		 * ticks divisible by flashInterval.
		 */
		private static boolean flashActive;

		private static int flashInterval;

		private static int flashTicks;

		/**
		 * Vertical shake: shakeCount more swings of shakeAmp pixels, after which cameraY goes back
		 * to shakeBaseY.
		 */
		private static boolean shakeActive;

		private static int shakeAmp;

		private static int shakeCount;

		private static int shakeBaseY;

		/**
		 * Loading bar fill, 0 to 200. It grows by loadStep each tick, and loadStep rises by 2 per
		 * tick once DialogBox has finished.
		 */
		private static int loadProgress;

		private static int loadStep = 10;

		/**
		 * Index of the loading hint shown; tipTimer picks a new random one when it passes 20 and
		 * also drives the hint's colour fade.
		 */
		private static int tipIndex;

		private static int tipTimer;

		/**
		 * Loading-screen hints, picked at random by drawLoading.
		 */
		public static final String tips[] = {
				"Ph\u00edm 5: T\u1ea5n c\u00f4ng th\u01b0\u1eddng",
				"\u1ea4n \u0111\u00fap ph\u00edm 4: ch\u1ea1y sang tr\u00e1i",
				"\u1ea4n \u0111\u00fap ph\u00edm 6: ch\u1ea1y sang ph\u1ea3i" };

		public static String helpText;

		/**
		 * Wrapped by enterSubState(5) for the about screen and printed by loadStringData(2).
		 */
		public static String aboutText = "L\u1ed7 Tr\u00ed Th\u00e2m"
			+ "\nPhi\u00ean b\u1ea3n: 1.0" + "\n" + "\nCrack b\u1edfi:"
			+ "\nSampleUser" + "\n" + "\nWapsite:"
			+ "\ngame.example" + "\n" + "\n\u0110i\u1ec7n tho\u1ea1i:"
			+ "\n0100000000" + "\n" + "\nYahoo:" + "\nsample0100000000"
			+ "\n@mail.example";

		/**
		 * Byte offsets into /res/data/otherStrData, one per string index; loadSkipTable replaces
		 * the array with the size stored in the file.
		 */
		public static int otherSkip[] = new int[3];

		/**
		 * Horizontal range the camera may cover this frame: a mapBounds pair while monsters are
		 * alive or queued, otherwise 0 to the map width.
		 */
		public static int camLeftLimit = 0;

		public static int camRightLimit = 0;

		/**
		 * Last vertical view range computed by inViewY.
		 */
		public static int viewTop = 0;

		public static int viewBottom = 0;

		/**
		 * True when no monster is alive or queued; drawGame then shows the forward banner, and the
		 * camera may cover the whole map.
		 */
		public static boolean showBanner;

		public static Image forwardImage = null;

		public static Image loadingImages[] = new Image[4];

		public static Image gameImages[] = new Image[9];

		public static Image sceneImgs[] = new Image[3];

		public static Image roleImages[] = new Image[7];

		/**
		 * Per scene, ascending x stops in map pixels. While a fight is on, the camera is held
		 * between the consecutive pair that contains cameraX. With screenW 240 in scene 2 ({0,
		 * 300, 813}) and cameraX 350, the limits become 300 and 813, so cameraX can reach at most
		 * 573. Row 1 has a single pair.
		 */
		static final int mapBounds[][] = { { 0, 300, 650 }, { 0, 540 },
				{ 0, 300, 813 }, { 0, 300, 768 }, { 0, 300, 960 },
				{ 0, 300, 576 }, { 0, 200, 512 }, { 0, 200, 512 },
				{ 0, 300, 640 }, { 0, 300, 816 }, { 0, 300, 816 },
				{ 0, 300, 816 }, { 0, 300, 816 }, { 0, 300, 786 },
				{ 0, 300, 768 }, { 0, 300, 786 }, { 0, 200, 512 },
				{ 0, 300, 650 }, { 0, 300, 810 }, { 0, 300, 810 },
				{ 0, 300, 813 }, { 0, 300, 912 }, { 0, 300, 862 },
				{ 0, 300, 928 }, { 0, 200, 546 } };

		/**
		 * Monster spawn queue with 20 rows of 5 ints: [0] row state (-1 free, 0 live), [1] mode,
		 * [2] monsters left, [3] definition index in Monster.spawnData, [4] pool slot of the last
		 * monster placed or -1. initScene sets every cell to -1.
		 */
		public static int spawnTable[][] = new int[20][5];

		/**
		 * One flag per monster definition; spawnAtCamera queues a definition only while its flag
		 * is 0, and spawnMonster sets it to 1.
		 */
		public static int spawnedFlags[];

		/**
		 * Live monsters counted near the end of each normal updateWorld; the camera lock,
		 * spawnAttackers and checkBossSpawn read it.
		 */
		public static int activeSpawnCount = 0;

		/**
		 * spawnCount counts monsters placed since initScene and spawnTotal is the number of
		 * definitions; spawnAttackers opens the exit only once the count has reached the total.
		 */
		private static int spawnCount = 0;

		private static int spawnTotal;

		/**
		 * Parallel arrays forming the draw list: pool slot, pool type (0 player to 8 item) and
		 * sort depth; collectDrawEntries keeps the three in step when swapping.
		 */
		public static int drawIndex[] = new int[95];

		public static int drawType[] = new int[95];

		public static int drawDepth[] = new int[95];

		/**
		 * drawCount is used while filling and sorting and ends at 0; sortedCount keeps the entry
		 * count for drawEntries.
		 */
		public static int drawCount;

		public static int sortedCount;

		public static Image statusImages[] = new Image[9];

		public static Image cutsceneImage;

		public static Image dialogImages[] = new Image[1];

		/**
		 * Credits scroll: creditsY is the current top, creditsY0 the start, creditsHeight the
		 * distance to scroll, and creditsSpeed pixels per tick.
		 */
		public static int creditsHeight;

		public static int creditsY0;

		public static int creditsY;

		public static int creditsSpeed = 4;

		public static String storyText;

		public static String creditsLines[];

		public static Image numImage;

		public static Image shopImages[] = new Image[6];

		/**
		 * Shop grid cursor 0 to 19, five columns by four rows.
		 */
		private int shopCursor = 0;

		/**
		 * Music volume 0 to 100 in steps of 20; 0 means track 0 is stopped.
		 */
		public static int volume = 0;

		public static Image splashImage = null;

		public static Image otherImages[] = new Image[1];

		public static Image mainMenuImages[] = new Image[12];

		public static Image introImages[] = new Image[3];

		public static Image buttonImages[] = new Image[2];

		public static Image gameMenuImages[] = new Image[2];

		public static Image iconImage = null;

		public static String helpLines[] = null;

		public int helpScroll = 0;

		public static int helpPages;

		public static String aboutLines[] = null;

		public static Image headImages[] = new Image[12];

		public static Image nameImage = null;

		public MenuController menuController = new MenuController(this);

		public static Command okCommand;

		public static Command backCommand;

		public static TextField nameField;

		public static Form nameForm;

		public static String playerName;

		public static Vector nameVector = new Vector();

		public static String[] rankNames;

		/**
		 * Five (score, name index) pairs kept sorted by score by sortScores. The odd element
		 * indexes rankNames, so names never move when scores are reordered.
		 */
		public static int rankScores[] = { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 };

		/**
		 * Frame script for state 8, one entry per tick. Positive values draw gameImages at that
		 * index (7 centred, others top-left). -1 and -2 fill black or white. -7 and -8 draw
		 * gameImages[7] centred and gameImages[8] right-aligned through drawRegion with transform
		 * argument 1. 0 takes the default branch and draws gameImages[0] through drawRegion.
		 */
		public int menuFlow[] = { -1, -1, -1, 0, 1, 2, -2, -2, 3, 4, 5, 6,
				-1, -1, 7, -1, -1, 8, -1, -1, -7, -1, -1, -8, -1, -1, -7, -1,
				-1, -8, -1, -1, -7, -1, -1, -8, -1, -1 };

		public static int menuFlowIndex = 0;

		/**
		 * Cycled by advanceDotFrame in state 2 through flowPhase2; only the index moves.
		 */
		public int menuFlow2Frames[] = { 0, 0, 1, 1, 1, 2, 2, 1, 3, 3, 2, 2, 3,
				3, 2, 2, 3, 3, 2, 2, 1, 1, 0, 0, 0 };

		private int flowPhase2 = 0;

		/**
		 * Chooses what drawLoading paints: 0 the typed dialog line over the menu background, 1 the
		 * progress bar with hints, 2 the menuFlow script. changeState(4) and drawTypewriter set it
		 * to 1.
		 */
		private static int loadState = 0;

		/**
		 * Line drawTypewriter showed last frame; an unchanged length means typing has stopped.
		 */
		private static String lastTyped = "";

		public int dotIndex = 0;

		/**
		 * Eight spinner frames, 16 pixels apart in loadingImages[3].
		 */
		public int dotFrames[] = { 0, 1, 2, 3, 4, 5, 6, 7 };

		public static int bagCursor;

		public static boolean bagOpen;

		/**
		 * Count of each item held, 0 to 9. Slots 0-6 are used as kind 2, 7-13 as kind 1 and 14-19
		 * as kind 0.
		 */
		public static int bagCounts[] = new int[20];

		public static boolean buyMessageShown;

		public static String buyMessage = "";

		/**
		 * Frames the buy message has been up; drawShop hides it once it passes 10.
		 */
		public static int buyMessageTimer = 0;

		/**
		 * Alpha byte of the black tint fillAlpha lays over empty bag slots.
		 */
		public static int dimAlpha = 100;

		/**
		 * Price per slot. updateBag also passes it to player.useItem as the item's amount, so cost
		 * and effect use the same number.
		 */
		public static int itemPrices[] = { 10, 20, 30, 50, 70, 90, 100, 10, 20,
				30, 50, 70, 90, 100, 10, 20, 30, 50, 70, 90 };

		/**
		 * One line per item slot; drawShop draws the first line red and any later lines black, 70
		 * pixels apart.
		 */
		public static String[][] itemDescs = {
				{ "G\u1ed7 m\u1ea1 v\u00e0ng:  kinh nghi\u1ec7m +10" },
				{ "S\u1eebng t\u00ea gi\u00e1c kinh nghi\u1ec7m +20" },
				{ "Th\u1ea1ch Anh t\u00edm kinh nghi\u1ec7m +30" },
				{ "Huy\u1ebft Th\u1ea1ch kinh nghi\u1ec7m +50" },
				{ "R\u1ed3ng kinh nghi\u1ec7m+70 xu ti\u1ec1n" },
				{ "Ng\u1ecdc Tr\u00e2n Ch\u00e2u kinh nghi\u1ec7m + 90" },
				{ "T\u01b0\u1ee3ng La H\u00e1n kinh nghi\u1ec7m + 100" },
				{ "Ki\u1ebfm s\u1eaft k\u1ef9 n\u0103ng + 10" },
				{ "Ki\u1ebfm l\u1eeda k\u1ef9 n\u0103ng + 20" },
				{ "Ki\u1ebfm b\u0103ng kinh nghi\u1ec7m + 30" },
				{ "N\u1ed5i gi\u1eadn -k\u1ef9 n\u0103ng +50" },
				{ "La h\u00e1n n\u1ed5i gi\u1eadn - k\u1ef9 n\u0103ng +50" },
				{ "Khi\u00ean r\u00f9a - k\u1ef9 n\u0103ng +90" },
				{ "Qu\u1ea1t - k\u1ef9 n\u0103ng +100" },
				{ "B\u00ecnh m\u00e1u:  M\u00e1u+10" },
				{ "Th\u1ecbt  - m\u00e1u +20" },
				{ "B\u00e1nh nh\u00e2n th\u1ecbt m\u00e1u +30" },
				{ "Thu\u1ed1c ph\u1ee5c h\u1ed3i  m\u00e1u +50" },
				{ "Linh Chi t\u0103ng M\u00e1u +70" },
				{ "Ph\u1ee5c h\u1ed3i s\u1ee9c kh\u1ecfe M\u00e1u+90" } };

		/**
		 * Shared counter behind blink; the draw routines advance it, some twice per frame, which
		 * speeds up their blinking.
		 */
		public static int blinkTimer;

		public static int savedScores[] = new int[5];

		public static int savedCount;

		private boolean hasSave = true;

		/**
		 * Start x for the five sliding menu rows: even rows from -199 on the left, odd rows from
		 * the right. It is evaluated at class load, while screenW is still 240.
		 */
		public static int[] menuStartX = { -199, screenW, -199, screenW, -199 };

		/**
		 * Current x of each sliding row, copied from menuStartX when page 0 or 7 is entered and
		 * moved toward 20 by updateBounce.
		 */
		public static int[] menuX = { -199, screenW, -199, screenW, -199 };

		/**
		 * Slide speed: grows by 2 each tick and drops back to 4 once past 25, giving 6, 8 ... 24,
		 * 4, 6 ...; it is not reset between menus.
		 */
		private int bounceStep = 4;

		/**
		 * Set once any row reaches x 20; the main and start menus ignore keys until then.
		 */
		public static boolean menuSettled = false;

		public static boolean vibrationEnabled = true;

		/**
		 * Lines per help page: 10 on the main-menu help and 12 on the in-game help.
		 */
		private static int helpLineCount;

		private int startMenuIndex;

		/**
		 * Descriptions for the three roles, picked by roleIndex and wrapped at screenW - 80 on
		 * entering page 11.
		 */
		private static String roleDescs[] = {
			"V\u0169 kh\u00ed: G\u1eady  s\u1eaft Trang  ph\u1ee5c:\n  \u00c1o cho\u00e0ng B\u1ea1ch kimMi\u00eau t\u1ea3 \n \u0111\u1eb7c \u0111i\u1ec3m: G\u1eady s\u1eaft \n \u0111\u01b0\u1ee3c l\u00e0m t\u1eeb s\u1eaft \n d\u01b0\u1edbi \u0111\u00e1y bi\u1ec3n,\n v\u00f4 c\u00f9ng s\u1eafc b\u00e9n.\n Trong h\u00e0ng tri\u1ec7u qu\u00e2n,\n \u0111i\u1ec3m t\u1ee9c gi\u1eadn t\u0103ng\n t\u1ed1c \u0111\u1ed9 30, s\u1ee9c \nt\u1ea5n c\u00f4ng 50, \u0111i\u1ec3m \nkinh nghi\u1ec7m t\u0103ng 30,\n ph\u00f2ng ng\u1ef1 t\u0103ng 20.",
			"V\u0169 kh\u00ed: G\u1eady b\u0103ngTrang ph\u1ee5c:\n \u00c1o cho\u00e0ng XanhMi\u00eau t\u1ea3 \u0111\u1eb7c\n \u0111i\u1ec3m: C\u00e2y G\u1eady b\u0103ng\n \u0111\u01b0\u1ee3c t\u1ea1o th\u00e0nh nh\u1edd\n b\u0103ng \u0111\u00e1 c\u1ee7a h\u00e0ng \nng\u00e0n n\u0103m, c\u00f3 kh\u1ea3\n n\u0103ng s\u00e1t h\u1ea1i v\u00f4 c\u00f9ng \nl\u1edbn. T\u1ed1c \u0111\u1ed9 t\u0103ng \n\u0111i\u1ec3m t\u1ee9c gi\u1eadn 20, \ns\u1ee9c t\u1ea5n c\u00f4ng 60, \n\u0111i\u1ec3m kinh nghi\u1ec7m t\u0103ng 20,\n ph\u00f2ng ng\u1ef1 t\u0103ng 30.",
			"V\u0169 kh\u00ed: G\u1eady l\u1eeda.Trang ph\u1ee5c:\n \u00c1o cho\u00e0ng \u0110\u1ecfMi\u00eau t\u1ea3 \u0111\u1eb7c\n \u0111i\u1ec3m: T\u1ea1o th\u00e0nh b\u1edfi \nnham th\u1ea1ch n\u00fai l\u1eeda,\n khi vung ra s\u1ebd c\u00f3\n ng\u1ecdn l\u1eeda, t\u1ed1c \u0111\u1ed9 \nt\u0103ng \u0111i\u1ec3m t\u1ee9c gi\u1eadn 10,\n s\u1ee9c t\u1ea5n c\u00f4ng 70,\n \u0111i\u1ec3m kinh nghi\u1ec7m t\u0103ng 10,\n  ph\u00f2ng ng\u1ef1 t\u0103ng 30." };

		public static int roleIndex = 0;

		/**
		 * Role text paging: roleScroll is the page shown, roleLinesPerPage is 6 and roleScrollMax
		 * the page count.
		 */
		private static int roleScroll = 0;

		private static String[] roleDescLines;

		private static int roleLinesPerPage;

		private static int roleScrollMax;

		/**
		 * Cursor of chapter select, 0 to chapter; confirming copies it into chapter.
		 * enterMenuState also raises it after a chapter is won.
		 */
		public static int unlockedChapters = 0;

		/**
		 * Offsets of the seven chapter tiles, drawn relative to (17, 50).
		 */
		private int[][] chapterPos = { { 0, 0 }, { 103, 0 }, { 0, 54 },
			{ 103, 54 }, { 0, 108 }, { 103, 108 }, { 53, 159 } };

		/**
		 * Red edge glow: dimImage is a 20-pixel-wide gradient strip built once, and dimWidth
		 * counts down from dimMax to 0, one per frame.
		 */
		public static Image dimImage = null;

		public static boolean dimActive = false;

		public static int dimWidth = 20;

		public static int dimMax = 20;

		/**
		 * Draw the pressed look of the left and right soft keys; keyReleased clears leftKeyHeld.
		 */
		public boolean leftKeyHeld;

		public boolean rightKeyHeld;

		public int hudMonsterIndex = -1;

		/**
		 * Counts frames while the skill bar is full; the bar is painted white when it is 1, so it
		 * flashes one frame in four.
		 */
		public int flashTimer = 0;

		/**
		 * Height of the black bars in the defeat fade, growing 2 per tick up to 170.
		 */
		private int failFade = 0;

		/**
		 * Ticks the circle wipe has stayed at radius 70; above 5, play goes back to the menus.
		 */
		private int winWait = 0;

		public int messageChoice = 0;

		/**
		 * Per chapter, set to -1 when its boss falls; spawning stops for that chapter, and
		 * checkBossSpawn starts its exit countdown.
		 */
		public static int sceneCleared[] = new int[8];

		/**
		 * Next trigger to place in spawnAttackers; reset to 0 after each pass.
		 */
		public static int exitSpawnCursor;

		/**
		 * Ticks spent in the boss scene after it is cleared; at 30 the player heads for the exit.
		 */
		public static int bossTimer = 0;

		/**
		 * Set to 1 once a chapter's opening dialog has been queued so it is queued once; resetGame
		 * and onStateEvent(3) clear it.
		 */
		public static int enterFlag = 0;

		/**
		 * Cursors into the trap, building, animal and boss tables of the current scene; initScene
		 * resets them to 0.
		 */
		public static byte trapSceneIdx;

		public static byte buildingSceneIdx;

		public static byte animalSceneIdx;

		public static byte bossSceneIdx;

		/**
		 * Index into StoryData.texts of the dialog to open next.
		 */
		public static int dialogId;

		/**
		 * Dialog script still to show, as segments separated by form feed characters.
		 */
		public static String dialogText = "";

		/**
		 * Segment being typed, with its two-digit portrait prefix removed.
		 */
		public static String dialogLine;

		/**
		 * Typewriter state: lines per page, current page, line and character being typed, and
		 * whether the page is fully shown.
		 */
		public static int dialogLinesPerPage;

		public static int dialogPage;

		public static int dialogLineIdx = 0;

		public static int dialogCharIdx = 0;

		public static boolean dialogPageEnd;

		public static int dialogLineCount;

		/**
		 * Wrapped lines of dialogLine, filled by splitText; resetDialog replaces it with a fresh
		 * 20-slot array.
		 */
		public static String dialogLines[] = new String[20];

		/**
		 * Speaker of the current segment: 0 puts the text in the top box, any other value the
		 * bottom box with head image value - 1.
		 */
		public static int dialogPortrait = -1;

		/**
		 * talkReady makes fire re-enable dialogs; shopReady makes fire open the shop.
		 */
		public static boolean talkReady;

		public static boolean shopReady;

		/**
		 * Enable the end-of-chapter and opening dialogs; updateDialog does nothing while both are
		 * false.
		 */
		public static boolean endDialogEnabled = true;

		public static boolean startDialogEnabled = true;

		public static boolean shopOpen;

		/**
		 * While true, changeState and setMenuState return without acting and paint draws the black
		 * veil; only the end of a fade-in clears it.
		 */
		public static boolean transitionActive;

		/**
		 * Fade-in veil: paint lowers fadeAlpha by 25 per frame from 255, so the fade takes 11
		 * frames before both flags clear.
		 */
		public static boolean fadeIn;

		public static int fadeAlpha = 255;

		/**
		 * Circle wipe: radius and top-left corner of its square mask, restarted by resetCircle.
		 */
		public int circleRadius = 120;

		public int circleX = 0;

		public int circleY = 40;

		public int bannerFrame = 0;

		public GameCanvas() {
			// Full-screen mode is set before getWidth is read, so screenW gets the full-screen
			// width.
			setFullScreenMode(true);
			soundPlayer.init();
			SaveManager.load();
			Sprite.setCanvas(this);
			// Splash images are loaded through state 0 before the thread starts, so the first
			// paint can draw them.
			changeState(0);
			startThread();
			screenW = getWidth();
			// Height is fixed at 320 whatever the device reports; the dim overlay buffer is sized
			// for it.
			screenH = 320;
			StoryData.load();
			animation.init();
		}

		/**
		 * The loop runs while running is true; clearing running ends run and calls exitApp.
		 */
		private void startThread() {
			System.out.println("<start thread>");
			running = true;
			new Thread(this).start();
		}

		/**
		 * Reloads the offset table from its resource on every call before positioning the string
		 * resource.
		 */
		public static final void initOtherStr(int index) {
			loadSkipTable();
			loadStringData(index);
		}

		/**
		 * The stream is positioned at otherSkip[index] and then closed; the text comes from the
		 * literals in the switch. Index 0 fills storyText for the credits, 1 fills helpText, 2
		 * only prints aboutText, and any other index does nothing further.
		 */
		public static final void loadStringData(int index) {
			try {
				DataInputStream inputStream = new DataInputStream(
					Runtime.getRuntime().getClass()
					.getResourceAsStream("/res/data/otherStrData"));
				inputStream.skip(otherSkip[index]);

				switch (index) {
					case 0:
						storyText = "L\u1ed7 Tr\u00ed Th\u00e2m \u0111u\u1ed5i theo Ph\u01b0\u01a1ng L\u1ea1p v\u00e0 \u0111\u00e3 l\u1eadp c\u00f4ng cho L\u01b0\u01a1ng S\u01a1n\u00d4ng l\u00e0 ng\u01b0\u1eddi tr\u1eddi h\u1ea1 ph\u00e0m, c\u1ea3 cu\u1ed9c \u0111\u1eddi oanh li\u1ec7t huy ho\u00e0ng c\u1ee7a \u00f4ng lu\u00f4n \u0111\u01b0\u1ee3c m\u1ecdi ng\u01b0\u1eddi ca ng\u1ee3i. Nh\u1eefng n\u0103m cu\u1ed1i \u0111\u1eddi \u00f4ng s\u1ed1ng t\u1ea1i ch\u00f9a L\u1ee5c H\u1ee3p, cu\u1ed1i c\u00f9ng vi\u00ean t\u1ecbch th\u00e0nh ph\u1eadt.";
						break;
					case 1:
						helpText = "C\u00e1c ph\u00edm di chuy\u1ec3n: Ph\u00edm b\u00ean tr\u00e1i: M\u1edf Menu\nTh\u1ee9 t\u1ef1: 2: l\u00ean. 4: xu\u1ed1ng, 6: tr\u00e1i; 8: ph\u1ea3i \n\u1ea4n \u0111\u00fap ph\u00edm 6: ch\u1ea1y sang ph\u1ea3i\nPh\u00edm s\u1ed1 1: ng\u1ea3y sang tr\u00e1i; ph\u00edm s\u1ed1 3: nh\u1ea3y sang ph\u1ea3i\nPh\u00edm #: V\u00e0o Menu thi\u1ebft b\u1ecb\nPh\u00edm 5: T\u1ea5n c\u00f4ng th\u01b0\u1eddng\nPh\u00edm 7: Tuy\u1ec7t chi\u00eau\nPh\u00edm 9: Tuy\u1ec7t chi\u00eau t\u1ed1i th\u01b0\u1ee3ng\n";
						break;
					case 2:
						System.out.println(new StringBuffer("GAME_ABOUT = ")
							.append(aboutText).toString());
						break;
					default:
						break;
				}
				inputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * File layout: one int with the entry count, then that many ints. A count of 3 gives a
		 * three-element otherSkip.
		 */
		public static final void loadSkipTable() {
			try {
				DataInputStream inputStream = new DataInputStream(
					Runtime.getRuntime().getClass()
					.getResourceAsStream("/res/data/otherStrSkip"));
				otherSkip = new int[inputStream.readInt()];

				for (int index = 0; index < otherSkip.length; index++) {
					otherSkip[index] = inputStream.readInt();
					System.out.println(new StringBuffer(
						"otherSkip[i] = ").append(otherSkip[index])
						.toString());
				}

				inputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		public static final void changeState(int newState) {
			try {
				// Requests made during a fade are dropped, not queued.
				if (transitionActive) {
					return;
				}

				System.out.println(new StringBuffer("<change state:").append(
						newState).append(">").toString());

				switch (newState) {
					// Play is not entered directly. Pools are cleared, DialogBox is started with
					// target 4, and the loading screen (state 7, progress bar) runs until
					// updateLoading calls setState with DialogBox.targetState. A request while
					// DialogBox is already loading only clears the pools.
					case 4:
						clearPools();
						if (!DialogBox.loading) {
							DialogBox dialog = new DialogBox();
							dialog.start(newState);
							state = 7;
							loadState = 1;
							startLoading();
						}
						break;
					default:
						setState(newState);
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * The start time and state are written before runStateInit, so setup code and timers see
		 * the new state.
		 */
		public static final void setState(int newState) throws Exception {
			stateStartTime = System.currentTimeMillis();
			state = newState;
			runStateInit();
		}

		private static void runStateInit() throws Exception {
			switch (state) {
				// Splash setup also preloads the menu, intro and button images the next screens
				// use.
				case 0:
					try {
						ImageLoader.load("/logo.png");
						splashImage = ImageLoader.load("/logo1.png");
						numImage = ImageLoader.load("/Num.png");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					loadOtherImages();
					loadMainMenu();
					loadIntroImages();
					loadButtons();
					break;
				case 1:
					loadOtherImages();
					loadMainMenu();
					loadIntroImages();
					loadButtons();
					numImage = ImageLoader.load("/Num.png");
					break;
				case 2:
					break;
				// Entering the menus drops the intro images and clears dialog, shop and menuState
				// flags.
				case 3:
					unloadIntro();
					resetGameFlags();
					loadMainMenu();
					menuIndex = 0;
					break;
				// Builds a fresh scene, player and pools; reached through updateLoading after the
				// loading screen.
				case 4:
					menuIndex = 0;
					initScene();
					break;
				default:
					break;
			}
		}

		/**
		 * The entry hook runs before subState changes, so re-entering the same page, as role
		 * select does, redoes its setup.
		 */
		public static final void setSubState(int newSubState) {
			enterSubState(newSubState);
			subState = newSubState;
		}

		public static final void enterSubState(int newSubState) {
			switch (newSubState) {
				// Pages 0 and 7 restart their slide-in from menuStartX and relock input until a
				// row settles.
				case 0:
					menuSettled = false;
					System.arraycopy(menuStartX, 0, menuX, 0, menuX.length);
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				// Page count rounds up. With 10 lines per page, 23 wrapped lines give 3 pages and
				// 20 lines give 2.
				case 4:
					initOtherStr(1);
					helpLineCount = 10;
					helpLines = wrapText(helpText, font, screenW - 55);
					if (helpLines.length % helpLineCount == 0) {
						helpPages = helpLines.length / helpLineCount;
					} else {
						helpPages = helpLines.length / helpLineCount + 1;
					}
					break;
				case 5:
					aboutLines = wrapText(aboutText, font, screenW - 55);
					break;
				case 6:
					break;
				case 7:
					menuSettled = false;
					System.arraycopy(menuStartX, 0, menuX, 0, menuX.length);
					break;
				case 8:
					break;
				case 9:
					break;
				case 10:
					break;
				case 11:
					// Role select frees the sprite pools, loads role art, starts at page 0 and
					// rewraps the current role's text.
					clearPools();
					loadRoles();
					roleLinesPerPage = 6;
					roleScroll = 0;
					roleDescLines = wrapText(roleDescs[roleIndex], font,
						screenW - 80);
					if (roleDescLines.length % roleLinesPerPage == 0) {
						roleScrollMax = roleDescLines.length / roleLinesPerPage;
					} else {
						roleScrollMax = roleDescLines.length / roleLinesPerPage + 1;
					}
					break;
				// Chapter select clears every chapter's cleared flag and loads the chapter tiles.
				case 12:
					for (int i = 0; i < sceneCleared.length; i++) {
						sceneCleared[i] = 0;
					}
					loadScene();
					break;
				default:
					break;
			}
		}

		/**
		 * Ignored during a fade; otherwise the entry hook runs before menuState changes.
		 */
		public static final void setMenuState(int newMenuState) {
			if (transitionActive) {
				return;
			}
			enterMenuState(newMenuState);
			menuState = newMenuState;
		}

		private static void enterMenuState(int newMenuState) {
			switch (newMenuState) {
				// Returning to play frees role images other than the chosen one and the frame,
				// plus the chapter tiles.
				case 0:
					unloadRoles();
					unloadScene();
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					// The credits mark every chapter as reached and wrap the story text before the
					// score is recorded below.
					chapter = 6;
					unlockedChapters = 6;
					initOtherStr(2);
					initCredits();
					// commandAction has already counted the finish. The gold goes into slot
					// savedCount while it is below 4; after that the last slot is overwritten
					// before sorting. savedScores is a plain list, not (score, tag) pairs, so
					// it is sorted here, highest first.
					if (savedCount < 4) {
						savedScores[savedCount] = player.gold;
					} else {
						savedScores[savedScores.length - 1] = player.gold;
					}
					for (int i = savedScores.length - 1; i > 0; i--) {
						for (int j = 0; j < i; j++) {
							if (savedScores[j] < savedScores[j + 1]) {
								int tmpScore = savedScores[j];
								savedScores[j] = savedScores[j + 1];
								savedScores[j + 1] = tmpScore;
							}
						}
					}
					break;
				// Defeat resets the run and restarts the timer before the fade begins.
				case 4:
					resetGame();
					stateStartTime = System.currentTimeMillis();
					break;
				// Chapter won: player stats are refilled and both the chapter and the unlocked
				// cursor advance.
				case 6:
					refillPlayer();
					section = 0;
					chapter++;
					unlockedChapters++;
					break;
				case 7:
					// The text is fetched with dialogId before setDialog overwrites dialogId with
					// 0.
					setDialog(0, StoryData.texts[dialogId]);
					break;
				// Final boss done: progress counters are cleared and the name form replaces the
				// canvas.
				case 8:
					section = 0;
					for (int i = 0; i < sceneCleared.length; i++) {
						sceneCleared[i] = 0;
					}
					showNameForm();
					break;
				default:
					break;
			}
		}

		public static final void showNameForm() {
			// The text field takes at most three characters; commands go to the canvas's
			// commandAction, which switches the display back.
			nameField = new TextField("", "", 3, TextField.ANY);
			nameForm = new Form("you name");
			okCommand = new Command("ok", Command.OK, 0);
			backCommand = new Command("back", Command.BACK, 1);
			nameForm.addCommand(okCommand);
			nameForm.addCommand(backCommand);
			nameForm.setCommandListener(MyMIDlet.canvas);
			nameForm.append(nameField);
			Display.getDisplay(MyMIDlet.instance).setCurrent(nameForm);
		}

		/**
		 * Only commands from nameForm are handled. Both OK and back end in the credits (menuState
		 * 3) with the canvas shown again.
		 */
		public final void commandAction(Command c, Displayable d) {
			if (d.equals(nameForm)) {
				if (c == okCommand) {
					char nameBuffer[] = new char[nameField.size()];
					nameField.getChars(nameBuffer);
					playerName = new String(nameBuffer).trim();
					// Up to five entries (savedCount 0 to 4): the name list is rebuilt with the
					// new name appended and the gold is written at rankScores[savedCount * 2],
					// index 8 for the fifth. Once full, a better gold replaces the last pair after
					// sorting, reusing its name index at rankScores[9].
					if (savedCount <= 4) {
						if (rankNames != null) {
							for (int i = 0; i < rankNames.length; i++) {
								if (!rankNames[i].equals(null)) {
									nameVector.addElement(rankNames[i]);
								}
							}
						}
						nameVector.addElement(playerName);
						rankNames = new String[nameVector.size()];
						nameVector.copyInto(rankNames);
						// The vector is emptied so the next entry starts from rankNames alone.
						nameVector.removeAllElements();
						rankScores[savedCount * 2] = player.gold;
						savedCount++;
					} else if (rankScores[8] < player.gold) {
						rankNames[rankScores[9]] = playerName;
						rankScores[8] = player.gold;
					}
					// Sorting happens before saving, so the stored ranking is already in order.
					sortScores(rankScores);
					SaveManager.saveRanking();
					setMenuState(3);
					Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
				}
				if (c == backCommand) {
					setMenuState(3);
					Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
				}
			}
		}

		private void setPageState(int newPageState) {
			enterPageState(newPageState);
			pageState = newPageState;
		}

		/**
		 * Page 1 drops iconImage, page 3 ensures the volume bar images, page 4 rewraps help at 12
		 * lines per page and width screenW - 50.
		 */
		private void enterPageState(int newPageState) {
			switch (newPageState) {
				case 0:
					break;
				case 1:
					clearIconImage();
					break;
				case 2:
					break;
				case 3:
					if (mainMenuImages[11] == null) {
						mainMenuImages[11] = ImageLoader.load("/mainmenu/M11.png");
					}
					if (mainMenuImages[10] == null) {
						mainMenuImages[10] = ImageLoader.load("/mainmenu/M10.png");
					}
					break;
				case 4:
					if (mainMenuImages[0] == null) {
						mainMenuImages[0] = ImageLoader.load("/mainmenu/M0.png");
					}
					helpLineCount = 12;
					initOtherStr(1);
					helpLines = wrapText(helpText, font, screenW - 50);
					if (helpLines.length % helpLineCount == 0) {
						helpPages = helpLines.length / helpLineCount;
					} else {
						helpPages = helpLines.length / helpLineCount + 1;
					}
					break;
				default:
					break;
			}
		}

		/**
		 * Anchors used throughout: 3 centres on the point, 17 is top-centre, 20 top-left, 36
		 * bottom-left and 40 bottom-right.
		 */
		private void drawSplash(Graphics g) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenW, screenH);
			if (System.currentTimeMillis() - stateStartTime < 4000L) {
				g.drawImage(splashImage, screenW >> 1, screenH >> 1, 3);
			} else {
				// The state change is made from paint, after 4 s have passed since setState.
				changeState(2);
			}
		}

		private void drawMenuFlow(Graphics g) {
			// The absolute value picks the image, so -7 and -8 use gameImages[7] and [8].
			Image frame = gameImages[Math.abs(menuFlow[menuFlowIndex])];
			switch (menuFlow[menuFlowIndex]) {
				case -8:
					ImageLoader.drawRegion(g, 0, 0, ImageLoader.width(frame),
						ImageLoader.height(frame),
						screenW - ImageLoader.width(frame), 0, 1, frame);
					break;
				case -7:
					ImageLoader.drawRegion(g, 0, 0, ImageLoader.width(frame),
						ImageLoader.height(frame),
						(screenW - ImageLoader.width(frame)) / 2,
						(screenH - ImageLoader.height(frame)) / 2, 1, frame);
					break;
				case -2:
					g.setColor(16777215);
					g.fillRect(0, 0, screenW, screenH);
					break;
				case -1:
					g.setColor(0);
					g.fillRect(0, 0, screenW, screenH);
					break;
				case 7:
					g.drawImage(gameImages[menuFlow[menuFlowIndex]], screenW >> 1, screenH >> 1, 3);
					break;
				case 8:
					g.drawImage(gameImages[menuFlow[menuFlowIndex]], 0, 0, 20);
					break;
				default:
					if (menuFlow[menuFlowIndex] > 0) {
						g.drawImage(gameImages[menuFlow[menuFlowIndex]], 0, 0, 20);
					} else {
						ImageLoader.drawRegion(g, 0, 0, ImageLoader.width(frame),
							ImageLoader.height(frame), 0, 0, 1, frame);
					}
					break;
			}
		}

		/**
		 * Clamps at the last entry and moves to the press-key screen when it gets there; with 38
		 * entries that happens on index 37.
		 */
		private void advanceMenuFlow() {
			menuFlowIndex++;
			if (menuFlowIndex >= menuFlow.length - 1) {
				menuFlowIndex = menuFlow.length - 1;
				changeState(2);
			}
		}

		private void updateIntro() {
			// Left soft key or fire starts music at full volume; the right soft key continues
			// silently.
			if (keyTapped(4096) || keyTapped(16)) {
				soundPlayer.play(0);
				volume = 100;
				soundPlayer.setVolume(volume);
				changeState(2);
			} else if (keyTapped(8192)) {
				soundPlayer.setVolume(0);
				volume = 0;
				changeState(2);
			}
		}

		/**
		 * Each label is drawn twice, white one pixel down-right and then black, to give it a
		 * shadow.
		 */
		private void drawTitle(Graphics g) {
			g.setFont(font);
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			drawLogo(g);
			g.setColor(16777215);
			g.drawString("\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", (screenW + 1) >> 1, screenH / 3 + 3 + 1, 17);
			g.drawString("\ufffd\ufffd", 48, 202, 20);
			g.drawString("\ufffd\ufffd", 180, 202, 20);
			g.setColor(0);
			g.drawString("\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", screenW >> 1, screenH / 3 + 3, 17);
			g.drawString("\ufffd\ufffd", 47, 201, 20);
			g.drawString("\ufffd\ufffd", 179, 201, 20);
		}

		private void updateState2() {
			if (anyKeyPressed()) {
				// Keys are cleared so the press that left this screen is not read again by the
				// main menu.
				clearKeys();
				changeState(3);
			}
		}

		private void advanceDotFrame() {
			flowPhase2++;
			if (flowPhase2 >= menuFlow2Frames.length) {
				flowPhase2 = 0;
			}
		}

		private void drawState2(Graphics g) {
			g.drawImage(introImages[0], screenW >> 1, screenH >> 1, 3);
			// blink(3) shows the prompt for three frames and hides it for three.
			if (blink(3)) {
				g.drawImage(introImages[2], screenW >> 1, screenH - 30, 17);
			}
			blinkTimer++;
		}

		private void drawLogo(Graphics g) {
			g.drawImage(otherImages[0], screenW >> 1, 86, 17);
		}

		private void updateState3() {
			switch (subState) {
				case 0:
					updateMainMenu();
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					updateSettings();
					break;
				case 4:
					updateHelp();
					break;
				case 5:
					updateAbout();
					break;
				case 6:
					break;
				// Start-menu keys are ignored until the slide-in has settled.
				case 7:
					if (menuSettled) {
						updateStartMenu();
					}
					break;
				case 8:
					if (keyTapped(8192)) {
						setSubState(7);
					}
					break;
				case 10:
					break;
				case 11:
					updateRoleSelect();
					break;
				case 12:
					updateChapterSelect();
					break;
				case 13:
					menuController.update();
					break;
				default:
					break;
			}
		}

		/**
		 * Only pages 0 and 7 animate; the others change only on keys.
		 */
		private void tickState3() {
			switch (subState) {
				case 0:
					updateBounce();
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					updateBounce2();
					break;
				default:
					break;
			}
		}

		private void drawState3(Graphics g) {
			switch (subState) {
				case 0:
					drawMainMenu(g);
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					drawSettings(g);
					break;
				case 4:
					drawHelp(g);
					break;
				case 5:
					drawAbout(g);
					break;
				case 6:
					break;
				case 7:
					drawStartMenu(g);
					break;
				case 8:
					drawRanking(g);
					break;
				case 9:
					break;
				case 10:
					break;
				case 11:
					drawRoleSelect(g);
					break;
				case 12:
					drawChapterSelect(g);
					break;
				case 13:
					menuController.draw(g);
					break;
				default:
					break;
			}
		}

		private void updateLoading() {
			try {
				// Runs once per tick while the loading bar is shown.
				System.gc();
				loadProgress += loadStep;

				// The step speeds up only after DialogBox finishes. From the start of a finished
				// load, progress runs 10, 22, 36 ... 190, then 220 capped to 200, taking 11 ticks.
				if (!DialogBox.loading) {
					loadStep += 2;
				}

				if (loadProgress >= 200) {
					loadProgress = 200;
					// The full bar is painted and held 500 ms before the target state is set up,
					// then a fade-in runs unless the target is the menu state 3.
					if (!DialogBox.loading) {
						repaint();
						serviceRepaints();
						try {
							Thread.sleep(500L);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
						try {
							setState(DialogBox.targetState);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if (DialogBox.targetState != 3) {
							startFadeIn();
						}
						// Dialog and loading counters are reset for the next load.
						resetDialog();
						dialogLine = null;
						loadProgress = 0;
						loadStep = 10;
					} else {
						// While DialogBox is still busy the bar is pulled back one step, so it
						// hovers just short of full.
						loadProgress -= loadStep;
					}
				}

				System.gc();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		private void drawLoading(Graphics g) {
			try {
				g.setFont(font);
				g.setColor(13154400);
				// Mode 0 shows the typed line; drawTypewriter switches to mode 1 once the text
				// stops growing.
				if (loadState == 0) {
					g.setColor(0);
					g.fillRect(0, 0, screenW, screenH);
					g.drawImage(mainMenuImages[0], 0, 0, 20);
					drawTypewriter(g, dialogLine, 18, 20, 8, screenW - 25, 5, 0, 16773120);
					return;
				}
				if (loadState == 1) {
					// Scales progress 0..200 to the bar width: for width 150, 150 * 1000 / 200 =
					// 750, and progress 100 gives 750 * 100 / 1000 = 75 pixels.
					int fillW = ImageLoader.width(loadingImages[0]) * 1000 / 200
						* loadProgress / 1000;
					g.setColor(0);
					g.fillRect(0, 0, screenW, screenH);

					int barX = (screenW - loadingImages[0].getWidth()) / 2;
					int barH = loadingImages[0].getHeight();
					g.drawImage(loadingImages[0], barX, 200, 20);

					ImageLoader.drawRegion(g, 0, 0, fillW, barH, barX, 200, 0, loadingImages[1]);

					// Two spinners are drawn per frame and each call advances dotIndex, so the
					// spinner steps two frames per paint.
					drawDot(g, 30, 195);
					drawDot(g, barX + loadingImages[0].getWidth() + 5, 195);

					g.setClip(0, 0, screenW, screenH);
					tipTimer++;
					if (tipTimer > 20) {
						tipTimer = 0;
						tipIndex = ImageLoader.random(tips.length);
					}
					// The hint fades from white to cyan over its 21-frame life.
					g.setColor(blendColor(16777215, 65535, tipTimer, 20));
					g.drawString(tips[tipIndex], screenW >> 1, 100, 17);
					return;
				}
				if (loadState != 2) {
					return;
				}
				drawMenuFlow(g);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		private void drawDot(Graphics graphics, int x, int y) {
			ImageLoader.drawRegion(graphics, 16 * dotFrames[dotIndex], 0, 14, 14, x, y, 0, loadingImages[3]);

			dotIndex++;
			if (dotIndex >= dotFrames.length) {
				dotIndex = 0;
			}
		}

		/**
		 * Linear blend per channel: from + (to - from) * counter / total, masked to the channel.
		 * Blending 0x000000 to 0x00FF00 at 10 of 20 gives 0xFF00 * 10 / 20 = 0x7F80, masked to
		 * 0x007F00. The two end counters return the colours unchanged.
		 */
		public static final int blendColor(int from, int to, int counter, int total) {
			if (counter == 0) {
				return from;
			}
			if (counter == total) {
				return to;
			}
			return (from & 0xff0000) + (((to & 0xff0000) - (from & 0xff0000)) * counter / total & 0xff0000) | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * counter / total & 0xff00) | (from & 0xff) + ((to & 0xff) - (from & 0xff)) * counter / total;
		}

		private void drawPause(Graphics g) {
			g.setColor(16773120);
			g.drawString("PAUSE", screenW >> 1, screenH >> 1, 17);
		}

		/**
		 * Key-driven part of play; the timed part is tickMenuState.
		 */
		private void updateMenuState() {
			switch (menuState) {
				case 0:
					updateGame();
					break;
				case 1:
					break;
				case 2:
					updateOptions();
					break;
				case 3:
					updateEnding();
					break;
				case 4:
					break;
				case 6:
					updateWinWait();
					break;
				case 7:
					updateDialogKeys();
					break;
				case 9:
					menuController.update();
					break;
				default:
					break;
			}
		}

		/**
		 * Timed part of play; world updates stop during a fade so nothing moves behind the veil.
		 */
		private void tickMenuState() throws Exception {
			switch (menuState) {
				case 0:
					if (!transitionActive) {
						updateWorld();
					}
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					updateCredits();
					break;
				case 4:
					updateFailFade();
					break;
				case 6:
					tickWinWait();
					break;
				default:
					break;
			}
		}

		private void drawMenuState(Graphics g) {
			switch (menuState) {
				case 0:
					if (!transitionActive) {
						drawGame(g);
					}
					break;
				// Animation-only mode; its update runs elsewhere.
				case 1:
					animation.draw(g);
					break;
				case 2:
					drawOptions(g);
					break;
				case 3:
					drawCredits(g);
					break;
				case 4:
					drawFailFade(g);
					break;
				case 6:
					drawWinWait(g);
					break;
				case 7:
					drawDialog(g);
					break;
				case 9:
					menuController.draw(g);
					break;
				default:
					break;
			}
		}

		/**
		 * Actions 1 and 4 (up, left) step down to min, 2 and 8 (down, right) step up to max; other
		 * values leave current unchanged. clampStep(0, 0, 1, 1) returns 0.
		 */
		public final int clampStep(int current, int min, int max, int action) {
			switch (action) {
				case 1:
				case 4:
					if (current > min) {
						current--;
					} else {
						current = min;
					}
					break;
				case 2:
				case 8:
					if (current < max) {
						current++;
					} else {
						current = max;
					}
					break;
				default:
					break;
			}
			return current;
		}

		/**
		 * Grid of 5 by 4. Left and right move one slot without wrapping; up and down move by 5 and
		 * undo the move if it leaves 0..19, so slot 3 ignores up.
		 */
		public final void updateBag() {
			if (keyTapped(4)) {
				if (bagCursor != 0) {
					bagCursor--;
				} else {
					bagCursor = 0;
				}
			} else if (keyTapped(8)) {
				if (bagCursor != 19) {
					bagCursor++;
				} else {
					bagCursor = 19;
				}
			} else if (keyTapped(1)) {
				bagCursor -= 5;
				if (bagCursor < 0) {
					bagCursor += 5;
				}
			} else if (keyTapped(2)) {
				bagCursor += 5;
				if (bagCursor > 19) {
					bagCursor -= 5;
				}
			} else if (keyTapped(16) || keyTapped(4096)) {
				// Using an item costs one from the stack; kind comes from the slot's row group and
				// the amount from itemPrices.
				int kind = 0;
				if (bagCounts[bagCursor] > 0) {
					bagCounts[bagCursor]--;
					if (bagCursor <= 6) {
						kind = 2;
					} else if (bagCursor <= 13 && bagCursor > 6) {
						kind = 1;
					} else {
						kind = 0;
					}
					System.out.println(new StringBuffer("bag Point = ").append(
							bagCursor).toString());
					player.useItem(kind, itemPrices[bagCursor]);
				}
			} else if (keyTapped(8192)) {
				bagOpen = false;
			}
		}

		public final void updateShop() {
			if (keyTapped(4)) {
				if (shopCursor != 0) {
					shopCursor--;
				} else {
					shopCursor = 0;
				}
			} else if (keyTapped(8)) {
				if (shopCursor != 19) {
					shopCursor++;
				} else {
					shopCursor = 19;
				}
			} else if (keyTapped(1)) {
				shopCursor -= 5;
				if (shopCursor < 0) {
					shopCursor += 5;
				}
			} else if (keyTapped(2)) {
				shopCursor += 5;
				if (shopCursor > 19) {
					shopCursor -= 5;
				}
			} else if (keyTapped(16) || keyTapped(4096)) {
				// The gold check comes before the stack limit, so a full stack the player cannot
				// afford shows the gold message.
				if ((player.gold - itemPrices[shopCursor]) < 0) {
					buyMessageShown = true;
					buyMessageTimer = 0;
					buyMessage = "Kh\u00f4ng \u0111\u1ee7 v\u00e0ng";
				} else if (bagCounts[shopCursor] < 9) {
					buyMessageShown = true;
					buyMessageTimer = 0;
					buyMessage = "Mua th\u00e0nh c\u00f4ng";
					bagCounts[shopCursor]++;
					player.setGold(player.gold
						- itemPrices[shopCursor]);
				} else {
					buyMessageShown = true;
					buyMessageTimer = 0;
					buyMessage = "Full\uff01";
				}
			} else if (keyTapped(8192)) {
				// Back closes the shop and hides any message.
				buyMessageShown = false;
				shopOpen = false;
				buyMessageTimer = 0;
			}
		}

		private void drawShop(Graphics g) {
			g.setFont(font);
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(shopImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(shopImages[1], screenW >> 1, 104, 17);
			// Cursor frame position from the slot: slot 12 is column 2, row 2, so it lands at
			// (105, 165).
			g.drawImage(shopImages[2], 43 + shopCursor % 5 * 31,
				101 + shopCursor / 5 * 32, 20);
			g.drawImage(shopImages[4], 5, 5, 20);
			ImageLoader.drawNumber(g, new StringBuffer().append(player.gold).toString(),
				7, 8, 50, 15, statusImages[1], false);
			g.setClip(0, 0, screenW, screenH);
			for (int m = 0; m < itemDescs[shopCursor].length; m++) {
				if (m == 0) {
					g.setColor(16711680);
				} else {
					g.setColor(0);
				}
				g.drawString(itemDescs[shopCursor][m], 36 + m * 70, 247, 20);
			}
			g.drawString(
				new StringBuffer("Gi\u00e1 tr\u1ecb ")
				.append(itemPrices[shopCursor]).toString(), 106, 267, 20);

			// The message timer advances in the draw, so the message lasts about 10 painted
			// frames.
			if (buyMessageShown) {
				buyMessageTimer++;
				if (buyMessageTimer > 10) {
					buyMessageTimer = 0;
					buyMessageShown = false;
				} else {
					g.setColor(0);
					g.fillRect(screenW - 150 >> 1, 98, 150, 30);
					g.setColor(16711680);
					g.drawString(buyMessage, screenW >> 1, 100, 17);
				}
			}

			drawSoftKeys(g, 0);
		}

		/**
		 * Builds a fresh ARGB buffer on every call, w * h pixels of black at alpha dimAlpha; a 24
		 * by 24 slot needs 576 ints.
		 */
		public static final void fillAlpha(Graphics g, int x, int y, int w, int h) {
			int img[] = new int[w * h];
			for (int j = 0; j < img.length; j++) {
				img[j] = dimAlpha << 24;
			}
			g.drawRGB(img, 0, w, x, y, w, h, true);
		}

		private void drawBag(Graphics g) {
			g.setFont(font);
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(shopImages[3], screenW >> 1, 48, 17);
			g.drawImage(shopImages[1], 46, 68, 20);
			for (int m = 0; m < bagCounts.length; m++) {
				g.setClip(0, 0, screenW, screenH);
				// Empty slots are darkened before their count is drawn.
				if (bagCounts[m] == 0) {
					fillAlpha(g, 46 + m % 5 * 31, 68 + m / 5 * 32, 24, 24);
				}
				// Count digit is the 9 by 9 cell at x count * 9 in shopImages[5], drawn at the
				// slot's corner.
				ImageLoader.drawRegion(g, bagCounts[m] * 9, 0, 9, 9, 46 + m % 5
					* 31 + 15, 68 + m / 5 * 32 + 15, 0, shopImages[5]);
			}
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(shopImages[2], 43 + bagCursor % 5 * 31,
				65 + bagCursor / 5 * 32, 20);
			for (int m = 0; m < itemDescs[bagCursor].length; m++) {
				g.drawString(itemDescs[bagCursor][m], 50, 192 + m * 20, 20);
			}
		}

		public final int imgWidth(Image src) {
			return src.getWidth();
		}

		public final int imgHeight(Image src) {
			return src.getHeight();
		}

		public static final int stringWidth(String text) {
			return font.stringWidth(text);
		}

		/**
		 * With rate 3, counter values 0-2 return true and 3-5 false; the counter wraps to 0 once
		 * it reaches 6. blink only reads the counter apart from that wrap.
		 */
		public static final boolean blink(int rate) {
			if (blinkTimer >= rate * 2) {
				blinkTimer = 0;
			}
			if (blinkTimer / rate % 2 == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Selection sort over pairs, highest first by the even element, moving the odd partner
		 * with it. {5, 0, 9, 1} becomes {9, 1, 5, 0}.
		 */
		public static final void sortScores(int scoreBuffer[]) {
			int entryCount = scoreBuffer.length / 2;
			for (int i = 0; i < entryCount - 1; i++) {
				int maxIdx = i;
				for (int tmpIdx = i + 1; tmpIdx < entryCount; tmpIdx++) {
					if (scoreBuffer[tmpIdx * 2] > scoreBuffer[maxIdx * 2]) {
						maxIdx = tmpIdx;
					}
				}
				// A swap is needed only when a higher score was found after position i.
				if (maxIdx > i) {
					int tmpScore = scoreBuffer[i * 2];
					int tmpPos = scoreBuffer[i * 2 + 1];
					scoreBuffer[i * 2] = scoreBuffer[maxIdx * 2];
					scoreBuffer[i * 2 + 1] = scoreBuffer[maxIdx * 2 + 1];
					scoreBuffer[maxIdx * 2] = tmpScore;
					scoreBuffer[maxIdx * 2 + 1] = tmpPos;
				}
			}
		}

		private void updateMainMenu() {
			// Keys are ignored until the rows have slid in.
			if (menuSettled) {
				if (keyTapped(1)) {
					if (menuIndex != 0) {
						menuIndex--;
					} else {
						menuIndex = 4;
					}
				} else if (keyTapped(2)) {
					if (menuIndex != 4) {
						menuIndex++;
					} else {
						menuIndex = 0;
					}
				} else if (keyTapped(4096) || keyTapped(16)) {
					leftKeyHeld = true;
					switch (menuIndex) {
						case 0:
							setSubState(7);
							break;
						case 1:
							setSubState(4);
							break;
						case 2:
							setSubState(5);
							break;
						case 3:
							// Asks the platform to open a web page, then exits whether the request
							// succeeded or not.
							try {
								MyMIDlet.instance.platformRequest("http://game.example");
							} catch (ConnectionNotFoundException e) {
								e.printStackTrace();
							}
							exitApp();
							break;
						case 4:
							// Clearing running ends the game loop, which then calls exitApp.
							running = false;
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Even rows slide right and odd rows slide left, each stopping at x 20. From -199 the
		 * first steps of 6 and 8 put an even row at -193 and then -185.
		 */
		private void updateBounce() {
			bounceStep += 2;
			if (bounceStep > 25) {
				bounceStep = 4;
			}
			for (int i = 0; i < 5; i++) {
				if (i % 2 == 0) {
					menuX[i] += bounceStep;
					if (menuX[i] >= 20) {
						menuX[i] = 20;
						// Input unlocks when the first row arrives, even if others are still
						// moving.
						menuSettled = true;
					}
				} else {
					menuX[i] -= bounceStep;
					if (menuX[i] <= 20) {
						menuX[i] = 20;
						menuSettled = true;
					}
				}
			}
		}

		private void drawMainMenu(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			for (int i = 0; i < 5; i++) {
				if (menuIndex == i) {
					// Each sheet holds five rows of equal height; row i is cut out and drawn at y
					// 50 + 50 i, highlighted from M2 and plain from M1.
					ImageLoader.drawRegion(g, 0, i * imgHeight(mainMenuImages[2]) / 5,
						imgWidth(mainMenuImages[2]),
						imgHeight(mainMenuImages[2]) / 5, menuX[i],
						50 + i * 50, 0, mainMenuImages[2]);
				} else {
					ImageLoader.drawRegion(g, 0, i * imgHeight(mainMenuImages[1]) / 5,
						imgWidth(mainMenuImages[1]),
						imgHeight(mainMenuImages[1]) / 5, menuX[i],
						50 + i * 50, 0, mainMenuImages[1]);
				}
			}
			drawSoftKeys(g, 1);
		}

		/**
		 * The volume runs from 0 to 100 in steps of 20. Reaching 0 stops track 0, and leaving 0
		 * starts it.
		 */
		private void updateSettings() {
			// Back returns to the main menu; up and down are checked only so keyTapped consumes
			// them without effect.
			if (keyTapped(8192)) {
				setSubState(0);
			} else if (!keyTapped(1) && !keyTapped(2)) {
				if (keyTapped(4)) {
					if (volume > 0) {
						volume -= 20;
					}
					// Dropping to zero stops track 0 before the volume is applied.
					if (volume <= 0) {
						soundPlayer.stop(0, true);
					}
					soundPlayer.setVolume(volume);
				} else if (keyTapped(8)) {
					// Track 0 is started before the first rise from zero, so it plays at the new
					// level.
					if (volume == 0) {
						soundPlayer.play(0);
					}
					if (volume < 100) {
						volume += 20;
					}
					soundPlayer.setVolume(volume);
				}
			}
		}

		private void drawSettings(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.setColor(0);
			drawLogo(g);
			g.setFont(font);
			g.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0421", screenW >> 1, 109, 17);
			String onoff = "\ufffd\ufffd";
			if (volume <= 0) {
				onoff = "\ufffd\ufffd";
			}
			g.setColor(3947580);
			g.drawString(new StringBuffer("\ufffd\ufffd\ufffd\u05a3\ufffd")
				.append(onoff).toString(), screenW >> 1, 200, 17);
			g.setColor(0);
			g.drawImage(mainMenuImages[10], screenW >> 1, 170, 17);
			// One block per 20 volume, 15 pixels apart: volume 60 draws three at x 83, 98 and 113.
			for (int i = 0; i < volume / 20; i++) {
				g.drawImage(mainMenuImages[11], 83 + i * 15, 169, 20);
			}

			drawSoftKeys(g, 2);
		}

		private void updateHelp() {
			if (keyTapped(1)) {
				if (helpScroll != 0) {
					helpScroll--;
				} else {
					helpScroll = 0;
				}
			} else if (keyTapped(2)) {
				// Paging stops at the last page, helpPages - 1.
				if (helpScroll != helpPages - 1) {
					helpScroll++;
				} else {
					helpScroll = helpPages - 1;
				}
			} else if (keyTapped(8192)) {
				setSubState(0);
			}
		}

		private void drawHelp(Graphics g) {
			int linePadding = 20;
			int textX = 23;
			int textY = 80;
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(mainMenuImages[9], screenW >> 1, 73, 17);
			g.drawImage(mainMenuImages[8], screenW >> 1, 20, 17);
			g.setFont(font);
			for (int m = 0; m < helpLineCount; m++) {
				if ((m + helpScroll * helpLineCount) <= helpLines.length - 1) {
					g.setColor(16777215);
					g.drawString(
						helpLines[m + helpScroll * helpLineCount],
						textX + 1, textY + m * linePadding + 1, 20);
					g.setColor(0);
					g.drawString(
						helpLines[m + helpScroll * helpLineCount],
						textX, textY + m * linePadding, 20);
				}
			}
			// The up arrow shows past the first page and the down arrow before the last; drawArrow
			// also blinks, so both gates apply.
			if (blink(3)) {
				if (helpScroll > 0) {
					drawArrow(g, screenW / 2, 70, 0, 13943916);
				}
				if (helpScroll != helpPages - 1) {
					drawArrow(g, screenW / 2, screenH - 30, 1, 13943916);
				}
			}
			blinkTimer++;

			drawSoftKeys(g, 2);
		}

		private void updateAbout() {
			if (keyTapped(8192)) {
				setSubState(0);
			}
		}

		private void drawAbout(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(mainMenuImages[9], screenW >> 1, 73, 17);
			g.drawImage(mainMenuImages[7], screenW >> 1, 20, 17);
			g.setFont(font);
			g.setColor(0);
			// Lines are centred and spaced by the font height from y 85.
			for (int m = 0; m < aboutLines.length; m++) {
				g.drawString(aboutLines[m], screenW >> 1, 85 + m * font.getHeight(), 17);
			}

			drawSoftKeys(g, 2);
		}

		private void updateStartMenu() {
			if (keyTapped(1)) {
				if (startMenuIndex != 0) {
					startMenuIndex--;
				} else {
					startMenuIndex = 4;
				}
			} else if (keyTapped(2)) {
				if (startMenuIndex != 4) {
					startMenuIndex++;
				} else {
					startMenuIndex = 0;
				}
			} else if (keyTapped(4096) || keyTapped(16)) {
				leftKeyHeld = true;
				switch (startMenuIndex) {
					case 0:
						// New game resets progress and opens role select.
						resetGame();
						setSubState(11);
						break;
					case 1:
						// Continue enters play only if SaveManager.loadGame reports a save; a save
						// with one life or fewer resumes with 3.
						resetGameFlags();
						sceneInitialized = true;
						practiceMode = false;
						hasSave = SaveManager.loadGame();
						if (hasSave) {
							if (lives <= 1) {
								lives = 3;
							}
							setMenuState(0);
							changeState(4);
						}
						break;
					case 2:
						sceneInitialized = false;
						// Practice starts from chapter 4 with a fresh player and opens role
						// select.
						chapter = 4;
						practiceMode = true;
						setSubState(11);
						break;
					case 3:
						setSubState(8);
						break;
					case 4:
						setSubState(0);
						break;
					default:
						break;
				}
			} else if (keyTapped(8192)) {
				setSubState(0);
			}
		}

		/**
		 * Same slide-in as updateBounce, used by the start menu page.
		 */
		private void updateBounce2() {
			bounceStep += 2;
			if (bounceStep > 25) {
				bounceStep = 4;
			}
			for (int i = 0; i < 5; i++) {
				if (i % 2 == 0) {
					menuX[i] += bounceStep;
					if (menuX[i] >= 20) {
						menuX[i] = 20;
						menuSettled = true;
					}
				} else {
					menuX[i] -= bounceStep;
					if (menuX[i] <= 20) {
						menuX[i] = 20;
						menuSettled = true;
					}
				}
			}
		}

		/**
		 * Start menu uses M3 for the highlighted row and M4 for the rest.
		 */
		private void drawStartMenu(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			for (int i = 0; i < 5; i++) {
				if (startMenuIndex == i) {
					ImageLoader.drawRegion(g, 0, i * imgHeight(mainMenuImages[3]) / 5,
						imgWidth(mainMenuImages[3]),
						imgHeight(mainMenuImages[3]) / 5, menuX[i],
						50 + i * 50, 0, mainMenuImages[3]);
				} else {
					ImageLoader.drawRegion(g, 0, i * imgHeight(mainMenuImages[4]) / 5,
						imgWidth(mainMenuImages[4]),
						imgHeight(mainMenuImages[4]) / 5, menuX[i],
						50 + i * 50, 0, mainMenuImages[4]);
				}
			}

			drawSoftKeys(g, 0);
		}

		public final void drawRanking(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(mainMenuImages[6], screenW >> 1, 20, 17);
			g.setFont(font);
			g.setColor(16283648);
			// Five plaques are always drawn; text appears only for stored names.
			for (int i = 0; i < 5; i++) {
				g.drawImage(mainMenuImages[5], screenW >> 1,
					95 + i * 40, 17);
			}
			if (rankNames != null) {
				for (int i = 0; i < rankNames.length; i++) {
					// Row i shows rank i + 1, the name found through the pair's index, and its
					// score.
					g.drawString(new StringBuffer("\u0110i\u1ec1u").append(
							i + 1).append("t\u00ean:").append(
								rankNames[rankScores[i * 2 + 1]]).append(
									"t\u00edch ph\u00e2n:").append(rankScores[i * 2]).toString(), 30,
						100 + i * 40 + 4, 20);
				}
			}
			drawSoftKeys(g, 2);
		}

		/**
		 * Left and right cycle the three roles and re-enter substate 11 to rewrap the description.
		 * Confirm starts play directly in practice mode. Otherwise menuController must accept the
		 * role before chapter select.
		 */
		private void updateRoleSelect() {
			if (keyTapped(4)) {
				if (roleIndex != 0) {
					roleIndex--;
				} else {
					roleIndex = 2;
				}
				setSubState(11);
			} else if (keyTapped(8)) {
				if (roleIndex != 2) {
					roleIndex++;
				} else {
					roleIndex = 0;
				}
				setSubState(11);
			}
			// keyTapped consumes a key on match, so after a role change these scroll checks see no
			// key that frame.
			if (keyTapped(1)) {
				if (roleScroll != 0) {
					roleScroll--;
				} else {
					roleScroll = 0;
				}
			} else if (keyTapped(2)) {
				if (roleScroll != roleScrollMax - 1) {
					roleScroll++;
				} else {
					roleScroll = roleScrollMax - 1;
				}
			} else if (keyTapped(4096) || keyTapped(16)) {
				// Practice mode starts play at once with the chosen role; otherwise menuController
				// must accept the role before chapter select.
				if (practiceMode) {
					player.setRole(roleIndex);
					setMenuState(0);
					changeState(4);
				} else if (menuController.selectRole(roleIndex)) {
					player.setRole(roleIndex);
					setSubState(12);
				}
			}
		}

		private void drawRoleSelect(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(otherImages[0], screenW >> 1, 148, 17);
			g.setColor(0);
			g.drawImage(roleImages[6], 85, 56, 20);
			// The frame image is drawn a second time at x 120 through drawRegion with transform
			// argument 1.
			ImageLoader.drawRegion(g, 0, 0, 36, 82, 120, 56, 1, roleImages[6]);

			g.setClip(0, 0, screenW, screenH);

			g.drawImage(roleImages[roleIndex], screenW >> 1, 58, 17);
			int j;
			// The arrows shift 4 pixels inward on alternate blink phases.
			if (blink(3)) {
				j = 0;
				g.drawImage(roleImages[3], screenW >> 1, 54, 17);
			} else {
				j = 4;
				g.drawImage(roleImages[4], screenW >> 1, 54, 17);
			}

			g.drawImage(roleImages[5], 65 + j, 90, 20);

			ImageLoader.drawRegion(g, 0, 0, 7, 11, 170 - j, 90, 1, roleImages[5]);
			blinkTimer++;

			g.setClip(0, 0, screenW, screenH);
			g.setFont(font);
			// Same paging scheme as help: page roleScroll shows lines roleScroll * 6 to roleScroll
			// * 6 + 5, each with a white shadow.
			for (int m = 0; m < roleLinesPerPage; m++) {
				if ((m + roleScroll * roleLinesPerPage) <= roleDescLines.length - 1) {
					g.setColor(16777215);
					g.drawString(
						roleDescLines[m + roleScroll * roleLinesPerPage],
						40 + 1, 155 + m * 20 + 1, 20);
					g.setColor(0);
					g.drawString(
						roleDescLines[m + roleScroll * roleLinesPerPage],
						40, 155 + m * 20, 20);
				}
			}
			if (blink(3)) {
				if (roleScroll > 0) {
					drawArrow(g, screenW / 2, 140, 0, 13943916);
				}
				if (roleScroll != roleScrollMax - 1) {
					drawArrow(g, screenW / 2, 293, 1, 13943916);
				}
			}
			blinkTimer++;

			drawSoftKeys(g, 1);
		}

		private void updateChapterSelect() {
			// Up and left both step down, down and right both step up, and the cursor wraps within
			// 0..chapter: with chapter 2, down from 2 goes to 0.
			if (keyTapped(1)) {
				if (unlockedChapters != 0) {
					unlockedChapters--;
				} else {
					unlockedChapters = chapter;
				}
			} else if (keyTapped(2)) {
				if (unlockedChapters != chapter) {
					unlockedChapters++;
				} else {
					unlockedChapters = 0;
				}
			} else if (keyTapped(4)) {
				if (unlockedChapters != 0) {
					unlockedChapters--;
				} else {
					unlockedChapters = chapter;
				}
			} else if (keyTapped(8)) {
				if (unlockedChapters != chapter) {
					unlockedChapters++;
				} else {
					unlockedChapters = 0;
				}
			} else if (keyTapped(4096) || keyTapped(16)) {
				// The cursor becomes the chapter played, which may be lower than the highest
				// reached.
				chapter = unlockedChapters;
				setMenuState(0);
				changeState(4);
			} else if (keyTapped(8192)) {
				// Back re-enters role select, which rewraps its text.
				setSubState(11);
			}
		}

		private void drawChapterSelect(Graphics g) {
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			g.drawImage(sceneImgs[0], screenW >> 1, 50, 17);
			// Tiles beyond the reached chapter are covered with the lock image.
			for (int i = chapter + 1; i < 7; i++) {
				g.drawImage(sceneImgs[1],
					chapterPos[i][0] + 17,
					chapterPos[i][1] + 50, 20);
			}
			// The cursor frame blinks on the selected tile.
			if (blink(3)) {
				g.drawImage(sceneImgs[2], chapterPos[unlockedChapters][0] + 17,
					chapterPos[unlockedChapters][1] + 50, 20);
			}
			blinkTimer++;
			drawSoftKeys(g, 0);
		}

		/**
		 * Pound opens the bag outside practice mode. Fire opens the shop when shopReady is set, or
		 * re-enables dialogs when talkReady is set. Player input is skipped while a dialog is
		 * pending.
		 */
		private void updateGame() {
			// Pound opens the bag but does not close it; back inside updateBag does.
			if (keyTapped(2048) && !practiceMode) {
				bagOpen = true;
			}
			// The talk branch is reached only when the shop prompt is not active or the bag is
			// open.
			if (shopReady && !bagOpen) {
				if (keyTapped(16)) {
					shopOpen = true;
					shopReady = false;
				}
			} else if (talkReady && keyTapped(16)) {
				endDialogEnabled = true;
				startDialogEnabled = true;
				talkReady = false;
				player.actionTimer = 0;
			}
			// Bag, shop and player input are exclusive: an open bag or shop takes the frame's
			// keys.
			if (bagOpen) {
				updateBag();
			} else if (shopOpen) {
				updateShop();
			} else if (practiceMode) {
				if (player.stunned) {
					player.updateStunned();
				} else if (player.casting) {
					player.updateCasting();
				} else {
					player.handleInput();
				}
				if (keyTapped(8192)) {
					restartGame();
				}
			} else if (player.stunned) {
				player.updateStunned();
			} else if (player.casting) {
				player.updateCasting();
			} else if (!Monster.dialogPending) {
				player.handleInput();
			}
			// In practice mode back restarts; otherwise 4096 opens the options and back opens
			// menuController.
			if (!practiceMode) {
				if (keyTapped(4096)) {
					setMenuState(2);
					setPageState(0);
					return;
				}
				if (keyTapped(8192)) {
					System.out.println("dddddddddddddddd");
					menuController.open();
				}
			}
		}

		/**
		 * The practice branch runs a reduced world update. In the normal branch the order matters:
		 * dialogs and spawns first, then camera and player, then each pool. activeSpawnCount is
		 * recounted after the pools update, so the camera lock and the wave checks see this
		 * frame's deaths.
		 */
		private void updateWorld() {
			// Practice has no traps, buildings, animals, bosses, triggers or chapter end; camera,
			// map, spawning, bullets, enemies and items still run.
			if (practiceMode) {
				CameraController.update(this);
				GameMap.update();
				Settings.update();
				SceneCleaner.update();
				tickFlash();
				tickShakeY();
				updateCameraPosition(player.speedX, player.speedY);

				for (int i = 0; i < items.length; i++) {
					items[i].update();
				}

				try {
					spawnAtCamera();
					for (int i = 0; i < spawnTable.length; i++) {
						if (sceneCleared[chapter] != -1 && spawnTable[i][0] == 0) {
							updateSpawn(i);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				for (int i = 0; i < bullets.length; i++) {
					if (bullets[i].isActive()) {
						bullets[i].update();
					}
				}

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].isActive()) {
						enemies[i].update();
					}
				}
				return;
			}
			// Dialog triggers run first so a dialog queued this frame counts down from now.
			checkTriggers();
			try {
				spawnAtCamera();
				for (int i = 0; i < spawnTable.length; i++) {
					if (sceneCleared[chapter] != -1 && spawnTable[i][0] == 0) {
						updateSpawn(i);
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			CameraController.update(this);
			GameMap.update();
			player.update();

			// The spawn cursors place scenery and bosses as the camera reaches them before the
			// pools update.
			spawnTraps();
			spawnBuildings();
			spawnAnimals();
			spawnBosses();

			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].isActive()) {
					monsters[i].update();
				}
			}

			for (int i = 0; i < bosses.length; i++) {
				if (bosses[i].isActive()) {
					bosses[i].update();
				}
			}

			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i].isActive()) {
					bullets[i].update();
				}
			}

			for (int i = 0; i < traps.length; i++) {
				if (traps[i].isActive()) {
					traps[i].update();
				}
			}

			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].isActive()) {
					enemies[i].update();
				}
			}

			for (int i = 0; i < animals.length; i++) {
				if (animals[i].isActive()) {
					animals[i].update();
				}
			}

			for (int i = 0; i < items.length; i++) {
				if (items[i].isActive()) {
					items[i].update();
				}
			}
			activeSpawnCount = countMonsters();
			Settings.update();
			updateCameraPosition(player.speedX, player.speedY);
			spawnAttackers();
			checkBossSpawn();

			// Progress is reported every frame, after the pools and exit checks.
			menuController.onProgress(chapter, section);

			// A triggered exit moves to its next section; -1 means the chapter is done, so the
			// next chapter starts at section 0. onStateEvent(3) then reloads through the loading
			// screen.
			for (int i = 0; i < attackSpawners.length; i++) {
				if (attackSpawners[i].triggered) {
					section = attackSpawners[i].nextSection;

					if (section == -1) {
						section = 0;
						chapter++;
					}
					onStateEvent(3);
					attackSpawners[i].reset();
				}
			}
			tickFlash();
			tickShakeY();
			checkGameOver();
			animation.update();
		}

		/**
		 * Layer order: map, flash, depth-sorted sprites, cutscene, HUD, map foreground, exit
		 * triggers, black bars and status bar, overlay, banner, shop or bag, red edge, and the
		 * animation when neither shop nor bag is open.
		 */
		private void drawGame(Graphics g) {
			try {
				gameMap.draw(g);
				drawFlash(g);
				drawEntries(g);

				if (player.showCutscene && cutsceneImage != null) {
					g.setClip(0, 0, screenW, screenH);
					g.drawImage(cutsceneImage, screenW >> 1, screenH >> 1, 3);
				}

				hud.draw(g);
				GameMap.drawForeground(g);

				for (int i = 0; i < attackSpawners.length; i++) {
					if (attackSpawners[i].isActive()) {
						attackSpawners[i].draw(g);
					}
				}

				g.setClip(0, 0, screenW, screenH);
				g.setColor(0);
				// Black bands of 48 and 50 pixels frame the status images at top and bottom.
				g.fillRect(0, 0, screenW, 48);
				g.fillRect(0, screenH - 50, screenW, 50);

				drawStatusBar(g);

				GameMap.drawOverlay(g);

				if (showBanner) {
					drawBanner(g);
				}

				if (shopOpen) {
					drawShop(g);
				} else if (bagOpen) {
					drawBag(g);
				}

				drawDimOverlay(g);
				if (!shopOpen && !bagOpen) {
					animation.drawBack(g);
					animation.draw(g);
				}
			} catch (Exception e1) {
				System.out.println(new StringBuffer(
					"gameDefaultDraw error =").append(e1).toString());
			}
		}

		/**
		 * Red glow that closes in from all four edges for dimMax frames once dimActive is set.
		 */
		private static void drawDimOverlay(Graphics g) {
			if (dimActive) {
				if (dimWidth > 0) {
					if (dimImage == null) {
						// Buffer of 6400 ints is exactly 20 columns by 320 rows, the height the
						// constructor fixes.
						int img[] = new int[6400];
						for (int j = 0; j < screenH; j++) {
							if (j == 0) {
								for (int i = 0; i < dimMax; i++) {
									// Row 0 holds the gradient: alpha 255 - 255 * i / 20 on red
									// 197, so column 0 is opaque, column 10 is 128 and column 19
									// is 13.
									img[i + j * 20] = (255 - 255 * i / dimMax & 0xff) << 24
										| (197 - 0 * i / dimMax & 0xff) << 16
										| (0 - 0 * i / dimMax & 0xff) << 8
										| 0 - 0 * i / dimMax & 0xff;
								}
							} else {
								// Later rows copy row 0, giving a strip of identical rows.
								System.arraycopy(img, 0, img, j * dimMax, 20);
							}
						}
						dimImage = Image.createRGBImage(img, dimMax, screenH, true);
					}
					g.setClip(0, 0, screenW, screenH);
					// Graphics transforms 0, 2, 5 and 7 (none, mirror, rotate 90, mirror-rotate
					// 90) put the strip on the left, right, top and bottom edges. The offset
					// dimWidth - dimMax moves from 0 to -20 as dimWidth falls, sliding it off
					// screen.
					g.drawRegion(dimImage, 0, 0, dimMax, screenH, 0, dimWidth
						- dimMax, 0, 0);
					g.drawRegion(dimImage, 0, 0, dimMax, screenH, 2, screenW
						- dimWidth, 0, 0);
					g.drawRegion(dimImage, 0, 0, dimMax, screenH, 5, 0, dimWidth
						- dimMax, 0);
					g.drawRegion(dimImage, 0, 0, dimMax, screenH, 7, 0,
						screenH - dimWidth, 0);
					dimWidth--;
				} else {
					// When the countdown ends the effect stops and dimWidth is restored for the
					// next time.
					dimActive = false;
					dimWidth = dimMax;
				}
			}
		}

		private void drawDialogButtons(Graphics g, String leftLabel,
					String rightLabel, int color) {
			g.setFont(font);
			g.setClip(0, 0, screenW, screenH);
			// A null label is skipped; each label gets a black shadow one pixel down-right.
			if (leftLabel != null) {
				g.setColor(0);
				g.drawString(leftLabel, 6, (screenH - 5) + 1, 36);
				g.setColor(color);
				g.drawString(leftLabel, 5, (screenH - 5), 36);
			}
			if (rightLabel != null) {
				g.setColor(0);
				g.drawString(rightLabel, (screenW - 5) + 1, (screenH - 5) + 1, 40);
				g.setColor(color);
				g.drawString(rightLabel, (screenW - 5), (screenH - 5), 40);
			}
		}

		/**
		 * pos 0 draws both soft keys, 1 only the left, 2 only the right. In the 96 by 40 sheet the
		 * top row is the left key and the bottom row the right key; the second column is the
		 * pressed look.
		 */
		private void drawSoftKeys(Graphics g, int pos) {
			switch (pos) {
				case 0:
					ImageLoader.drawRegion(g, 0, 0, 48, 20, 2,
						screenH - 22, 0, buttonImages[0]);
					if (leftKeyHeld) {
						ImageLoader.drawRegion(g, 48, 0, 48, 20, 2,
							screenH - 22, 0, buttonImages[0]);
					}
					ImageLoader.drawRegion(g, 0, 20, 48, 20, screenW - 50,
						screenH - 22, 0, buttonImages[0]);
					if (rightKeyHeld) {
						ImageLoader.drawRegion(g, 48, 20, 48, 20, screenW - 50,
							screenH - 22, 0, buttonImages[0]);
					}
					break;
				case 1:
					ImageLoader.drawRegion(g, 0, 0, 48, 20, 2,
						screenH - 22, 0, buttonImages[0]);
					if (leftKeyHeld) {
						ImageLoader.drawRegion(g, 48, 0, 48, 20, 2,
							screenH - 22, 0, buttonImages[0]);
					}
					break;
				case 2:
					ImageLoader.drawRegion(g, 0, 20, 48, 20, screenW - 50,
						screenH - 22, 0, buttonImages[0]);
					if (rightKeyHeld) {
						ImageLoader.drawRegion(g, 48, 20, 48, 20, screenW - 50,
							screenH - 22, 0, buttonImages[0]);
					}
					break;
				default:
					break;
			}
		}

		private void drawStatusBar(Graphics g) {
			// progress marker printed when drawing fails
			int debugStep = 0;
			try {
				g.setClip(0, 0, screenW, screenH);
				g.drawImage(statusImages[0], 0, 2, 20);

				int hpBarW = ImageLoader.width(statusImages[5]);
				// Bars are cut from rows 0, 7, 14 and 21 of statusImages[5] in proportion to
				// current over maximum: hp 30 of 120 on a 100-pixel bar shows 25 pixels.
				ImageLoader.drawRegion(g, 0, 0, player.hp * hpBarW / player.maxHp,
					7, 73, 8, 0, statusImages[5]);

				int skillBarW = ImageLoader.width(statusImages[5]);
				debugStep = 3;
				ImageLoader.drawRegion(g, 0, 7, player.skill * skillBarW / player.maxSkill,
					7, 73, 22, 0, statusImages[5]);
				// A full skill bar flashes white over its whole width.
				if (player.skill == player.maxSkill) {
					flashTimer++;
					g.setColor(16777215);
					if (flashTimer < 2) {
						g.fillRect(73, 22, skillBarW, 7);
					}
					if (flashTimer >= 4) {
						flashTimer = 0;
					}
				}

				debugStep = 1;
				int powerBarW = ImageLoader.width(statusImages[5]);
				ImageLoader.drawRegion(g, 0, 14, player.power * powerBarW / player.maxPower,
					7, 73, 36, 0, statusImages[5]);

				g.setClip(0, 0, screenW, screenH);
				g.setFont(font);
				g.setColor(16711680);

				// Gold and level are drawn as digit images; level is stored from 0, so level + 1
				// is shown.
				ImageLoader.drawNumber(g, new StringBuffer().append(
					player.gold).toString(), 7, 8, 215, 32, statusImages[1], true);

				ImageLoader.drawNumber(g, new StringBuffer().append(
					player.level + 1).toString(), 7, 8, 215, 13,
					statusImages[1], true);

				g.setClip(0, 0, screenW, screenH);

				g.drawImage(statusImages[4], 0, screenH
					- ImageLoader.height(statusImages[4]), 20);

				int monsterBarW = ImageLoader.width(statusImages[5]);
				debugStep = 2;
				// The monster most recently flagged as hit becomes hudMonsterIndex. Its head
				// (type - 1) and HP bar stay on screen until another monster is hit.
				for (int n = 0; n < monsters.length; n++) {
					if (monsters[n].isActive()) {
						if (monsters[n].hitFlag) {
							hudMonsterIndex = n;
							monsters[n].hitFlag = false;
						}
						if (hudMonsterIndex != -1 && monsters[hudMonsterIndex].maxHp != 0) {
							int portrait = monsters[hudMonsterIndex].type - 1;
							g.drawImage(headImages[portrait], 198, 273, 20);

							g.setColor(16777215);
							g.setFont(font);
							ImageLoader.drawRegion(g, 0, 21, monsters[hudMonsterIndex].hp
								* monsterBarW / monsters[hudMonsterIndex].maxHp, 7, 104,
								280, 0, statusImages[5]);
						}
					}
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer("starerror =")
					.append(e).append("debug=").append(debugStep).toString());
			}
		}

		/**
		 * Writes one entry into the parallel draw arrays, which hold 95 entries: the player and
		 * every slot of the pools.
		 */
		public static final void addDrawEntry(int index, int id, int type,
					int depth) {
			drawIndex[index] = id;
			drawType[index] = type;
			drawDepth[index] = depth;
		}

		/**
		 * Adds the player, then every active pool member with its y as depth, and bubble-sorts by
		 * depth ascending, so lower y is drawn first and nearer sprites cover farther ones.
		 */
		public final void collectDrawEntries() {
			drawCount = 0;

			addDrawEntry(drawCount, player.slot, 0, player.y);
			drawCount++;

			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].isActive()) {
					addDrawEntry(drawCount, monsters[i].slot, 1, monsters[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < bullets.length; i++) {
				if (bullets[i].isActive()) {
					addDrawEntry(drawCount, bullets[i].slot, 2, bullets[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < traps.length; i++) {
				if (traps[i].isActive()) {
					addDrawEntry(drawCount, traps[i].slot, 3, traps[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].isActive()) {
					addDrawEntry(drawCount, enemies[i].slot, 4, enemies[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < animals.length; i++) {
				if (animals[i].isActive()) {
					addDrawEntry(drawCount, animals[i].slot, 5, animals[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < bosses.length; i++) {
				if (bosses[i].isActive()) {
					addDrawEntry(drawCount, bosses[i].slot, 6, bosses[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i].isActive()) {
					addDrawEntry(drawCount, buildings[i].slot, 7, buildings[i].y);
					drawCount++;
				}
			}

			for (int i = 0; i < items.length; i++) {
				if (items[i].isActive()) {
					addDrawEntry(drawCount, items[i].slot, 8, items[i].y);
					drawCount++;
				}
			}

			sortedCount = drawCount;
			// Pre-decrement: with only the player, drawCount drops to 0 and no pass runs.
			while (--drawCount != 0) {
				for (int i = 0; i < drawCount; i++) {
					if (drawDepth[i] >= drawDepth[i + 1]) {
						int tmpType = drawType[i];
						drawType[i] = drawType[i + 1];
						drawType[i + 1] = tmpType;

						int tmpId = drawIndex[i];
						drawIndex[i] = drawIndex[i + 1];
						drawIndex[i + 1] = tmpId;

						int tmpDepth = drawDepth[i];
						drawDepth[i] = drawDepth[i + 1];
						drawDepth[i + 1] = tmpDepth;
					}
				}
			}
		}

		/**
		 * drawIndex holds the pool slot, and drawType selects which pool it belongs to. Buildings
		 * are skipped while the white flash started by startFlash is running.
		 */
		public final void drawEntries(Graphics g) {
			collectDrawEntries();
			try {
				for (int i = 0; i < sortedCount; i++) {
					switch (drawType[i]) {
						case 0:
							player.draw(g);
							break;
						case 1:
							monsters[drawIndex[i]].draw(g);
							break;
						case 2:
							bullets[drawIndex[i]].draw(g);
							break;
						case 3:
							traps[drawIndex[i]].draw(g);
							break;
						case 4:
							enemies[drawIndex[i]].draw(g);
							break;
						case 5:
							animals[drawIndex[i]].draw(g);
							break;
						case 6:
							bosses[drawIndex[i]].draw(g);
							break;
						case 7:
							if (!flashActive) {
								buildings[drawIndex[i]].draw(g);
							}
							break;
						case 8:
							items[drawIndex[i]].draw(g);
							break;
						default:
							break;
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * Page 3 reuses the main-menu volume routine's drawing; its keys are handled by
		 * updateVolume.
		 */
		private void updateOptions() {
			switch (pageState) {
				case 0:
					updateMainOptions();
					break;
				case 1:
					updatePlayerStats();
					break;
				case 2:
					break;
				case 3:
					updateVolume();
					break;
				case 4:
					updateHelpList();
					break;
				case 5:
					break;
				case 6:
					updateOptionsMessage();
					break;
				default:
					break;
			}
		}

		private void drawOptions(Graphics g) {
			switch (pageState) {
				case 0:
					drawOptionsMenu(g);
					break;
				case 1:
					drawPlayerStats(g);
					break;
				case 2:
					break;
				case 3:
					drawSettings(g);
					break;
				case 4:
					drawHelpList(g);
					break;
				case 5:
					break;
				case 6:
					drawOptionsMessage(g);
					break;
				default:
					break;
			}
		}

		/**
		 * Story text is wrapped at screenW - 20 and starts 20 pixels above the bottom.
		 */
		public static final void initCredits() {
			initOtherStr(0);
			stateStartTime = System.currentTimeMillis();
			creditsLines = wrapText(storyText, font, screenW - 20);
			creditsY = creditsY0 = screenH - 20;
			// Scroll distance is two font heights per line plus three extra lines: 10 lines at a
			// 15-pixel font give 30 * 13 = 390 pixels, about 98 ticks at 4 per tick.
			creditsHeight = (font.getHeight() << 1) * (creditsLines.length + 3);
		}

		/**
		 * Back leaves the credits early for the main menu.
		 */
		private void updateEnding() {
			if (keyTapped(8192)) {
				setSubState(0);
				changeState(3);
				clearCredits();
			}
		}

		private void updateCredits() {
			creditsY -= creditsSpeed;
			// Credits end only when both the full height has scrolled and 10 seconds have passed.
			if (creditsY0 - creditsY >= creditsHeight
					&& System.currentTimeMillis() - stateStartTime > 10000L) {
				changeState(3);
				setSubState(0);
				clearCredits();
			}
		}

		private void drawCredits(Graphics g) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(0);
			g.fillRect(0, 0, screenW, screenH);
			g.setFont(font);
			g.setColor(16777215);
			g.drawString("GameWin", screenW >> 1, 3, 17);
			g.setClip(0, 30, screenW, screenH - 40);
			g.setColor(16777215);
			for (int m = 0; m < creditsLines.length; m++) {
				g.drawString(creditsLines[m], 10, creditsY
					+ m * (font.getHeight() << 1), 20);
			}

			drawDialogButtons(g, null, "Quay l\u1ea1i", 16777215);
		}

		/**
		 * Releases the wrapped lines; initCredits rebuilds them next time.
		 */
		private void clearCredits() {
			creditsLines = null;
			System.gc();
		}

		public static final void checkGameOver() {
			if (!player.isActive() && lives < 0) {
				setMenuState(4);
			}
		}

		/**
		 * Bars grow 2 per tick, so the fade takes 85 ticks before returning to the main menu with
		 * lives back at 3.
		 */
		private void updateFailFade() {
			failFade += 2;
			if (failFade >= 170) {
				failFade = 170;
			}

			if (failFade == 170) {
				changeState(3);
				setSubState(0);
				lives = 3;
				gcNow();
				failFade = 0;
			}
		}

		private void drawFailFade(Graphics g) {
			g.setColor(0);
			// Both bars are failFade pixels high, one from the top and one from the bottom.
			g.fillRect(0, 0, screenW, failFade);
			g.fillRect(0, screenH - failFade, screenW, screenH);

			g.setColor(16711680);
			g.setFont(font);
			g.drawString("th\u1ea5t b\u1ea1i", screenW >> 1, screenH >> 1, 17);
		}

		private void gcNow() {
			System.gc();
		}

		/**
		 * After the wipe has held for more than 5 ticks, play returns to the menus on the role
		 * select page.
		 */
		private void updateWinWait() {
			if (winWait > 5) {
				setSubState(11);
				changeState(3);
			}
		}

		/**
		 * The radius shrinks from 120 to 70 in 25 ticks; winWait counts only while it stays at 70.
		 */
		private void tickWinWait() {
			updateCircleWipe();
			if (circleRadius == 70) {
				winWait++;
			} else {
				winWait = 0;
			}
		}

		private void drawWinWait(Graphics g) {
			drawCircleWipe(g);
		}

		private static void refillPlayer() {
			player.resetForChapter();
		}

		/**
		 * Fire advances the dialog: it finishes the page being typed or moves on.
		 */
		private void updateDialogKeys() {
			if (keyTapped(16)) {
				updateDialog();
			}
		}

		private void drawDialog(Graphics g) {
			drawDialogOverlay(g);
		}

		/**
		 * Four entries wrapping both ways: resume, stats, help, save and return to the main menu.
		 */
		private void updateMainOptions() {
			if (keyTapped(1) || keyTapped(4)) {
				menuIndex = menuIndex > 0 ? menuIndex - 1 : 3;
			} else if (keyTapped(2) || keyTapped(8)) {
				menuIndex = menuIndex < 3 ? menuIndex + 1 : 0;
			} else if (keyTapped(16) || keyTapped(4096)) {
				switch (menuIndex) {
					case 0:
						setMenuState(0);
						break;
					case 1:
						setPageState(1);
						break;
					case 2:
						setPageState(4);
						break;
					case 3:
						// The game is saved before the flags reset and the menus open.
						SaveManager.saveGame();
						resetGameFlags();
						setSubState(0);
						changeState(3);
						break;
					default:
						break;
				}
			} else if (keyTapped(8192)) {
				setMenuState(0);
			}
		}

		private void drawGameMenuBg(Graphics g) {
			g.drawImage(gameMenuImages[0], screenW >> 1, screenH >> 1, 3);
		}

		private void drawOptionsMenu(Graphics g) {
			// Shift binds after subtraction, so this is (screenW - width) / 2, which centres the
			// list.
			int itemX = screenW - imgWidth(gameMenuImages[0]) >> 1;
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);
			for (int i = 0; i < 4; i++) {
				if (menuIndex == i) {
					ImageLoader.drawRegion(g, 0, i * imgHeight(gameMenuImages[1]) / 4,
						imgWidth(gameMenuImages[1]),
						imgHeight(gameMenuImages[1]) / 4, itemX,
						40 + i * 50, 0, gameMenuImages[1]);
				} else {
					ImageLoader.drawRegion(g, 0, i * imgHeight(gameMenuImages[0]) / 4,
						imgWidth(gameMenuImages[0]),
						imgHeight(gameMenuImages[0]) / 4, itemX,
						40 + i * 50, 0, gameMenuImages[0]);
				}
			}
			drawSoftKeys(g, 1);
		}

		private void updatePlayerStats() {
			if (keyTapped(8192)) {
				setPageState(0);
			}
		}

		private void drawPlayerStats(Graphics g) {
			int startY = 130;
			int spacing = 30;
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);

			g.drawImage(roleImages[6], 12, 7, 20);
			ImageLoader.drawRegion(g, 0, 0, 36, 82, 47, 7, 1, roleImages[6]);
			g.setClip(0, 0, screenW, screenH);

			g.setColor(16777215);
			g.drawImage(roleImages[roleIndex], 12, 9, 20);
			g.setFont(font);

			g.drawString(new StringBuffer().append(player.level + 1)
				.toString(), 120, 40, 20);
			g.drawString("C\u1ea5p \u0111\u1ed9", 140, 40, 20);

			// Labels sit at x 35 from y 130, 30 pixels apart; the matching current/maximum values
			// go at x 155 on the same rows.
			String[] labels = { "M\u00e1u", "K\u1ef9 n\u0103ng", "Kinh nghi\u1ec7m",
				"C\u1ea5p \u0111\u1ed9", "\u0110i\u1ec3m s\u1ed1" };
			for (int i = 0; i < labels.length; i++) {
				g.drawString(labels[i], 35, startY + i * spacing, 20);
			}
			g.setColor(65535);
			g.drawString(new StringBuffer().append(player.hp)
				.append("/").append(player.maxHp).toString(), 155, startY, 20);
			g.drawString(new StringBuffer().append(player.skill)
				.append("/").append(player.maxSkill).toString(), 155,
				startY + spacing, 20);
			g.drawString(new StringBuffer().append(player.exp)
				.append("/").append(player.maxExp).toString(), 155,
				startY + 2 * spacing, 20);
			g.drawString(new StringBuffer().append(player.power)
				.append("/").append(player.maxPower).toString(), 155,
				startY + 3 * spacing, 20);
			g.drawString(new StringBuffer().append(player.score)
				.append("/").append(player.maxScore).toString(), 155,
				startY + 4 * spacing, 20);

			drawSoftKeys(g, 2);
		}

		/**
		 * Same paging as the main-menu help, but back returns to the options list.
		 */
		private void updateHelpList() {
			if (keyTapped(1)) {
				if (helpScroll != 0) {
					helpScroll--;
				} else {
					helpScroll = 0;
				}
			} else if (keyTapped(2)) {
				if (helpScroll != helpPages - 1) {
					helpScroll++;
				} else {
					helpScroll = helpPages - 1;
				}
			} else if (keyTapped(8192)) {
				setPageState(0);
			}
		}

		private void drawHelpList(Graphics g) {
			int linePadding = 20;
			int textX = 19;
			int textY = 56;
			g.drawImage(mainMenuImages[0], screenW >> 1, screenH >> 1, 3);

			g.setFont(font);
			g.setColor(13943916);
			g.drawString("Tr\u1ee3 gi\u00fap", screenW >> 1, 10, 17);
			for (int m = 0; m < helpLineCount; m++) {
				if ((m + helpScroll * helpLineCount) <= helpLines.length - 1) {
					g.drawString(
						helpLines[m + helpScroll * helpLineCount],
						textX, textY + m * linePadding, 20);
				}
			}
			g.drawString("Quay l\u1ea1i", screenW - 25, screenH - 7, 40);
		}

		/**
		 * Same volume rules as the settings page; back returns to the options list.
		 */
		private void updateVolume() {
			if (keyTapped(4)) {
				if (volume > 0) {
					volume -= 20;
				}
				if (volume <= 0) {
					soundPlayer.stop(0, true);
				}
				soundPlayer.setVolume(volume);
			} else if (keyTapped(8)) {
				if (volume == 0) {
					soundPlayer.play(0);
				}
				if (volume < 100) {
					volume += 20;
				}
				soundPlayer.setVolume(volume);
			} else if (keyTapped(8192)) {
				setPageState(0);
			}
		}

		private void updateOptionsMessage() {
			if (keyTapped(1)) {
				messageChoice = clampStep(messageChoice, 0, 1, 1);
			} else if (keyTapped(2)) {
				messageChoice = clampStep(messageChoice, 0, 1, 2);
			} else if (keyTapped(16) || keyTapped(4096)) {
				// Choice 0 leaves to the main menu without saving; choice 1 or back returns to the
				// list.
				if (messageChoice == 0) {
					resetGameFlags();
					setSubState(0);
					changeState(3);
				} else {
					setPageState(0);
				}
			} else if (keyTapped(8192)) {
				setPageState(0);
			}
		}

		private void drawOptionsMessage(Graphics g) {
			drawGameMenuBg(g);
			String[] opts = { "\ufffd\ufffd", "\ufffd\ufffd" };
			g.setFont(font);
			g.setColor(5590571);
			g.drawString("\ufffd\ufffd\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd?", screenW >> 1, 70, 17);
			for (int i = 0; i < opts.length; i++) {
				g.drawString(opts[i], screenW >> 1, 104 + i * 20, 17);
			}
			// Cursor image sits beside the chosen row, 20 pixels per row from y 104.
			g.drawImage(gameMenuImages[1], 55, 104 + messageChoice * 20, 20);
			g.drawString("\ufffd\ufffd\ufffd\ufffd\ufffd\u0632\u02f5\ufffd", screenW >> 1, 167, 17);
		}

		public final void hideNotify() {
			// Stops each track that is playing when the canvas is hidden.
			for (int i = 0; i < soundPlayer.playing.length; i++) {
				if (soundPlayer.playing[i]) {
					soundPlayer.stop(i, false);
				}
			}
			// Play is parked in menuState 5, which neither updates nor draws.
			if (state == 4 && menuState == 0) {
				setMenuState(5);
			}
			System.out.println("<hideNotify>");
		}

		public final void showNotify() {
			// Track 0 restarts on return if its playing flag is still set.
			if (soundPlayer.playing[0]) {
				soundPlayer.play(0);
			}
			if (state == 4 && menuState == 5) {
				setMenuState(0);
			}
			System.out.println("<showNotify>");
		}

		public static final void clearKeys() {
			keyState = 0;
			keyHeld = 0;
			keyAccum = 0;
		}

		/**
		 * Tests equality, not a bit, so it matches only when that key is the newest press. A match
		 * clears keyState, so a second check in the same frame returns false.
		 */
		public static final boolean keyTapped(int bit) {
			if (keyState == bit) {
				keyState = 0;
				return true;
			}
			return false;
		}

		public static final boolean keyHeldCheck(int bit) {
			if ((keyHeld & bit) != 0) {
				return true;
			}
			return false;
		}

		public static final boolean anyKeyPressed() {
			if (keyState != 0) {
				return true;
			}
			return false;
		}

		/**
		 * The raw code goes to inputHandler first; the mapped bit then becomes the pending tap and
		 * is added to the held and accumulated sets.
		 */
		public final void keyPressed(int keyCode) {
			try {
				inputHandler.onKey(keyCode);
				int key;
				keyState = key = mapKeyCode(keyCode);
				keyAccum |= key;
				keyHeld |= key;
			} catch (Exception e1) {
				System.out.println(new StringBuffer("ex  = ").append(
						e1).toString());
			}
		}

		public final void keyReleased(int keyCode) {
			try {
				int key = mapKeyCode(keyCode);
				// Releasing any key also drops a tap not yet consumed and the left soft-key
				// highlight; exceptions are ignored.
				keyHeld &= ~key;
				keyState = 0;
				leftKeyHeld = false;
			} catch (Exception e1) {
			}
		}

		/**
		 * Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 key 0, 64 key 1, 128 key 3, 256 key 7,
		 * 512 key 9, 1024 star, 2048 pound, 4096 and 8192 the soft keys. Unknown keys give 0.
		 */
		public final int mapKeyCode(int keyCode) {
			if (keyCode == KEY_NUM5) {
				return 16;
			}
			if (keyCode == KEY_NUM0) {
				return 32;
			}
			// Codes -6 and -7 are taken as the left and right soft keys.
			if (keyCode == -6) {
				return 4096;
			}
			if (keyCode == -7) {
				return 8192;
			}
			if (keyCode == KEY_NUM2) {
				return 1;
			}
			if (keyCode == KEY_NUM8) {
				return 2;
			}
			if (keyCode == KEY_NUM4) {
				return 4;
			}
			if (keyCode == KEY_NUM6) {
				return 8;
			}
			if (keyCode == KEY_NUM1) {
				return 64;
			}
			if (keyCode == KEY_NUM3) {
				return 128;
			}
			if (keyCode == KEY_NUM7) {
				return 256;
			}
			if (keyCode == KEY_NUM9) {
				return 512;
			}
			if (keyCode == KEY_STAR) {
				return 1024;
			}
			if (keyCode == KEY_POUND) {
				return 2048;
			}

			// Number keys are matched first, so 2, 4, 6 and 8 never reach getGameAction; this
			// covers arrow keys and the select key.
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case DOWN:
					return 2;
				case FIRE:
					return 16;
				default:
					return 0;
			}
		}

		private void updateByState() {
			switch (state) {
				case 0:
					break;
				case 1:
					updateIntro();
					break;
				case 2:
					updateState2();
					break;
				case 3:
					updateState3();
					break;
				case 4:
					updateMenuState();
					break;
				default:
					break;
			}
		}

		private void tickByState() throws Exception {
			switch (state) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					advanceDotFrame();
					break;
				case 3:
					tickState3();
					break;
				case 4:
					tickMenuState();
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					// The loading bar advances only in mode 1; modes 0 and 2 advance from the
					// draw.
					if (loadState == 1) {
						updateLoading();
					}
					break;
				case 8:
					advanceMenuFlow();
					break;
				default:
					break;
			}
		}

		public final void paint(Graphics g) {
			switch (state) {
				case 0:
					drawSplash(g);
					break;
				case 1:
					drawTitle(g);
					break;
				case 2:
					drawState2(g);
					break;
				case 3:
					drawState3(g);
					break;
				case 4:
					drawMenuState(g);
					break;
				case 6:
					drawPause(g);
					break;
				case 7:
					drawLoading(g);
					break;
				case 8:
					drawMenuFlow(g);
					break;
				default:
					break;
			}

			// The frame counter and input overlay run after every state's drawing.
			tickFrame();
			inputHandler.draw(g);
			// The fade-out veil keeps its current alpha; only the fade-in lowers it.
			if (transitionActive) {
				fadeScreen(g, false, screenH);
			}
			if (fadeIn) {
				fadeScreen(g, true, screenH);
			}
			// Clip and colour are reset for the next frame's drawing.
			g.setClip(0, 0, screenW, screenH);
			g.setColor(16777215);
		}

		private void tickFrame() {
			frameCounter++;
			// Counts 0 to 1000, then wraps.
			if (frameCounter > 1000) {
				frameCounter = 0;
			}
		}

		/**
		 * Computes the camera for the player's movement, then clamps it to the fight range, a
		 * vertical range of 0 to 40 and the map.
		 */
		private void updateCameraPosition(int moveX, int moveY) {
			int camX = cameraX;
			int camY = cameraY;
			// Starts at zero so a frame without horizontal movement reports no shift.
			cameraShift = 0;
			if (activeSpawnCount > 0 || hasPendingSpawn()) {
				int[] bounds = mapBounds[sceneMap[chapter][section]];
				// Only pairs whose left stop is at or below cameraX and right stop above it match;
				// i + 1 < length keeps the last stop from being read as a left edge.
				for (int i = 0; i < bounds.length; i++) {
					if (i + 1 < bounds.length && cameraX >= bounds[i]
							&& cameraX < bounds[i + 1]) {
						camLeftLimit = bounds[i];
						camRightLimit = bounds[i + 1];
					}
				}
				showBanner = false;
			} else {
				camLeftLimit = 0;
				camRightLimit = GameMap.width();
				showBanner = true;
			}

			if (moveY != 0) {
				// Vertical follow happens only once the player is past the middle of the view in
				// the direction checked; moveDirY 2 measures from the view top, any other value
				// from the bottom.
				if (player.moveDirY == 2) {
					if (player.y - gameMap.getViewY() < gameMap.getViewHeight() >> 1) {
						camY += moveY;
					}
				} else if (gameMap.getViewY() + gameMap.getViewHeight() - player.y < gameMap.getViewHeight() >> 1) {
					camY += moveY;
				}
			}

			// Walking follows by the player's own step once the player is in the half of the
			// screen the check measures.
			if (!player.isRunning()) {
				if (player.faceDir == 0) {
					if (player.x - cameraX < screenW >> 1) {
						cameraShift = moveX;
						camX += moveX;
					}
				} else if (cameraX + screenW - player.x < screenW >> 1) {
					cameraShift = moveX;
					camX += moveX;
				}
			} else if (player.runDir == 0) {
				// Running scrolls a fixed 4 pixels per frame once the player is within 5/8 of the
				// screen from that side, 150 pixels with screenW 240.
				if (player.x - cameraX < (screenW >> 3) * 5) {
					cameraShift = -4;
					camX -= 4;
				}
			} else if (cameraX + screenW - player.x < (screenW >> 3) * 5) {
				cameraShift = 4;
				camX += 4;
			}

			// Hitting a limit cancels the shift so spawn look-ahead and other readers do not see a
			// move that did not happen.
			if (camX <= camLeftLimit) {
				camX = camLeftLimit;
				cameraShift = 0;
			} else if (camX >= camRightLimit - screenW) {
				camX = camRightLimit - screenW;
				cameraShift = 0;
			}
			if (camY <= 0) {
				camY = 0;
			} else if (camY >= 40) {
				camY = 40;
			}
			cameraX = camX;
			cameraY = camY;
			// Final clamp to the map itself, after the fight limits.
			if (cameraX < 0) {
				cameraX = 0;
				cameraShift = 0;
				return;
			}
			if (cameraX + screenW > GameMap.width()) {
				cameraX = GameMap.width() - screenW;
				cameraShift = 0;
			}
		}

		/**
		 * True when moving delta from position stays inside the current camera limits; a delta of
		 * 0 is always allowed.
		 */
		public static final boolean canScroll(int position, int delta) {
			if (delta > 0) {
				if (position + delta > camRightLimit) {
					return false;
				}
			} else if (delta < 0 && position + delta < camLeftLimit) {
				return false;
			}
			return true;
		}

		/**
		 * The range comes from the map view's Y origin and height, both ends inclusive. The bounds
		 * are also cached in viewTop and viewBottom.
		 */
		public static final boolean inViewY(int y) {
			// Also refreshes the cached bounds on every call.
			viewTop = gameMap.getViewY();
			viewBottom = viewTop + gameMap.getViewHeight();
			if (y >= viewTop && y <= viewBottom) {
				return true;
			}
			return false;
		}

		public final void run() {
			while (running) {
				try {
					long timeA = System.currentTimeMillis();

					updateByState();
					tickByState();

					repaint();
					serviceRepaints();

					// Frame budget of 80 ms, about 12 frames per second; a slow frame still yields
					// and sleeps 1 ms.
					long timeB = System.currentTimeMillis() - timeA;

					Thread.yield();

					if (timeB < 80L) {
						Thread.sleep(80L - timeB);
						continue;
					}
					Thread.sleep(1L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			exitApp();
		}

		private void exitApp() {
			((MyMIDlet) MyMIDlet.instance).exit();
		}

		public static final void resetGameFlags() {
			talkReady = false;
			shopReady = false;
			shopOpen = false;
			// Written directly, so enterMenuState does not run.
			menuState = 0;
		}

		public static final void clearPools() {
			System.out.println("cllllllllllllllllllllllllllllllllllllll");
			Settings.clear();
			Item.clearAll();
			Enemy.clearAll();
			Monster.clearAll();
		}

		/**
		 * Clears chapter, section, lives and trigger progress but not the player's stats, which
		 * initPlayer keeps unless sceneInitialized is false.
		 */
		public static final void resetGame() {
			sceneInitialized = false;
			chapter = 0;
			section = 0;
			unlockedChapters = 0;
			lives = 3;
			enterFlag = 0;

			for (int i = 0; i < sceneCleared.length; i++) {
				sceneCleared[i] = 0;
			}
			resetGameFlags();
		}

		/**
		 * White flash lasting 2 × interval ticks. drawFlash paints on the ticks that are
		 * multiples of interval, so interval 3 flashes on 0, 3 and 6.
		 */
		public static final void startFlash(int interval) {
			flashActive = true;
			flashInterval = interval;
			flashTicks = 0;
		}

		public final void tickFlash() {
			if (flashActive) {
				flashTicks++;
				// Ends once the tick count passes twice the interval.
				if (flashTicks > flashInterval << 1) {
					flashTicks = 0;
					flashActive = false;
				}
			}
		}

		public final void drawFlash(Graphics g) {
			if (flashActive && flashTicks % flashInterval == 0) {
				// Clip starts at y 50, below the status bar area.
				g.setClip(0, 50, screenW, screenH);
				g.setColor(16777215);
				g.fillRect(0, 50, screenW, screenH);
			}
		}

		public static final void startShakeY(int amplitude, int max) {
			shakeAmp = amplitude;
			shakeCount = max;
			shakeActive = true;
			// The current cameraY is recorded so it can be restored when the shake ends.
			shakeBaseY = cameraY;
		}

		public static final void tickShakeY() {
			if (shakeActive) {
				// Each active tick vibrates for 50 ms, including the final restoring tick.
				if (vibrationEnabled) {
					Display.getDisplay(MyMIDlet.instance).vibrate(50);
				}

				// The offset flips sign each tick: amplitude 3 with 4 swings gives base + 3, base,
				// base + 3, base, then a restore to the base.
				if (shakeCount > 0) {
					shakeCount--;
					cameraY += shakeAmp;
					shakeAmp = -shakeAmp;
				} else {
					shakeActive = false;
					cameraY = shakeBaseY;
				}
			}
		}

		/**
		 * Queues a definition into the first free spawnTable row and returns the row, or -1 if the
		 * table is full or the definition is already in a row. Finished rows keep column 3, so a
		 * definition is never queued twice.
		 */
		public static final int spawnMonster(int monsterIndex) {
			for (int i = 0; i < spawnTable.length; i++) {
				if (spawnTable[i][3] == monsterIndex) {
					return -1;
				}
			}
			for (int i = 0; i < spawnTable.length; i++) {
				if (spawnTable[i][0] == -1) {
					spawnedFlags[monsterIndex] = 1;
					spawnTable[i][3] = monsterIndex;
					// Mode and count come from fields 2 and 3 of the definition.
					spawnTable[i][1] = Monster.spawnData[monsterIndex
						* Monster.spawnStride + 2];
					spawnTable[i][2] = Monster.spawnData[monsterIndex
						* Monster.spawnStride + 3];
					spawnTable[i][0] = 0;
					return i;
				}
			}

			return -1;
		}

		/**
		 * Mode 1 places count monsters one after another, each after the previous is gone, and
		 * frees the row once count reaches 0, even if the last is still alive. Mode 2 counts only
		 * the first and replaces its monster whenever it is gone. Mode 0 does nothing.
		 */
		public final void updateSpawn(int spawnIdx) throws Exception {
			int slot;
			switch (spawnTable[spawnIdx][1]) {
				case 0:
					break;

				case 1:
					if (spawnTable[spawnIdx][2] <= 0) {
						spawnTable[spawnIdx][0] = -1;
						spawnTable[spawnIdx][4] = -1;
					} else if (spawnTable[spawnIdx][4] < 0) {
						// The first monster of a row takes any free slot; if the pool is full it
						// is tried again next frame.
						if ((slot = findFreeSlot(monsters)) >= 0) {
							spawnTable[spawnIdx][4] = slot;
							spawnMonsterAt(slot, spawnTable[spawnIdx][3]);
							spawnTable[spawnIdx][2]--;
						}
					} else if (!monsters[spawnTable[spawnIdx][4]].isActive()
							&& (slot = findFreeSlot(monsters)) >= 0) {
						spawnTable[spawnIdx][4] = slot;
						spawnMonsterAt(slot, spawnTable[spawnIdx][3]);
						spawnTable[spawnIdx][2]--;
					}
					break;

				case 2:
					if (spawnTable[spawnIdx][4] < 0) {
						if ((slot = findFreeSlot(monsters)) >= 0) {
							spawnTable[spawnIdx][4] = slot;
							spawnMonsterAt(slot, spawnTable[spawnIdx][3]);
							spawnTable[spawnIdx][2]--;
						}
					} else if (!monsters[spawnTable[spawnIdx][4]].isActive()
							&& (slot = findFreeSlot(monsters)) >= 0) {
						spawnTable[spawnIdx][4] = slot;
						spawnMonsterAt(slot, spawnTable[spawnIdx][3]);
					}
					break;

				default:
					break;
			}
		}

		/**
		 * Queues each definition whose trigger x (field 9) the right screen edge, plus this
		 * frame's shift, has reached. Nothing is queued during a fade or once the chapter is
		 * cleared.
		 */
		public static final void spawnAtCamera() throws Exception {
			if (sceneCleared[chapter] != -1) {
				for (int i = 0; i < Monster.spawnData.length / Monster.spawnStride; i++) {
					if (cameraX + screenW + Math.abs(cameraShift) >= Monster.spawnData[i
							* Monster.spawnStride + 9]
							&& !transitionActive && !fadeIn
							&& spawnedFlags[i] == 0) {
						spawnMonster(i);
					}
				}
			}
		}

		/**
		 * Points every active monster at the player's position and stats with action 4; killAll
		 * also zeroes their hp first.
		 */
		public static final void makeMonstersCharge(boolean killAll) {
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].isActive()) {
					if (killAll) {
						monsters[i].setHp(0);
					}
					monsters[i].targetInfo = new int[] { player.x,
						player.z, player.y, player.runDir,
						player.exp, 1, 0, 0 };

					monsters[i].hasTarget = true;
					monsters[i].setAction(4);
				}
			}
		}

		public final int countMonsters() {
			int count = 0;
			for (int i = 0; i < monsters.length; i++) {
				if (monsters[i].isActive()) {
					count++;
				}
			}
			return count;
		}

		/**
		 * True while any queued row is live; used with activeSpawnCount to keep the camera locked.
		 */
		public static final boolean hasPendingSpawn() {
			for (int i = 0; i < spawnTable.length; i++) {
				if (spawnTable[i][0] == 0) {
					return true;
				}
			}
			return false;
		}

		/**
		 * First slot whose status is -1, or -1 if none; the pool must already hold objects, as
		 * initScene provides.
		 */
		public static final int findFreeSlot(Sprite[] pool) {
			for (int j = 0; j < pool.length; j++) {
				if (pool[j].status == -1) {
					return j;
				}
			}

			return -1;
		}

		/**
		 * Definition layout in Monster.spawnData: 0 type, 1 placement, 2 mode, 3 count, 4 x, 5 z,
		 * 6 y, 7 and 8 passed to spawn, 9 trigger x.
		 */
		public static final void spawnMonsterAt(int slot, int defIndex) throws Exception {
			int defSize = Monster.spawnStride;
			int x = 0;
			short spawnZ = 0;
			short spawnY = 0;
			int flip = 0;
			switch (Monster.spawnData[defIndex * defSize + 1]) {
				// Placement 0 and 1 put the monster just off the left or right screen edge at the
				// definition's z and y; 2 to 4 use the fixed x from field 4.
				case 0:
					x = cameraX - monsters[slot].width;
					spawnZ = Monster.spawnData[defIndex * defSize + 5];
					spawnY = Monster.spawnData[defIndex * defSize + 6];
					break;

				case 1:
					x = cameraX + screenW + monsters[slot].width;
					spawnZ = Monster.spawnData[defIndex * defSize + 5];
					spawnY = Monster.spawnData[defIndex * defSize + 6];
					break;

				case 2:
					flip = 0;
					x = Monster.spawnData[defIndex * defSize + 4];
					spawnZ = -200;
					spawnY = Monster.spawnData[defIndex * defSize + 6];
					break;

				// Placement 3 resets Monster.landingOffset and uses z 0 and y 150.
				case 3:
					Monster.landingOffset = 0;
					x = Monster.spawnData[defIndex * defSize + 4];
					spawnZ = 0;
					spawnY = 150;
					break;

				case 4:
					x = Monster.spawnData[defIndex * defSize + 4];
					spawnZ = 0;
					spawnY = Monster.spawnData[defIndex * defSize + 6];
					break;

				default:
					break;
			}

			// A monster left of the player gets flip 1, whatever the placement set.
			if (x < player.x) {
				flip = 1;
			}
			monsters[slot].spawn(slot, Monster.spawnData[defIndex * defSize], 20, x,
				spawnZ, spawnY, flip,
				Monster.spawnData[defIndex * defSize + 7],
				Monster.spawnData[defIndex * defSize + 8]);

			spawnCount++;
		}

		/**
		 * Once the fight is over and every definition has been placed, each exit trigger of the
		 * current area is placed.
		 */
		public static final void spawnAttackers() {
			if (activeSpawnCount <= 0 && !hasPendingSpawn() && spawnCount >= spawnTotal) {
				// Trigger list chosen by chapter and the map's current area; entries are five
				// ints: x, y, width, height and next section.
				int sceneTriggers[] = AttackSpawner.triggers[chapter][AttackSpawner.areaIndex[chapter][GameMap.areaIndex]];
				int triggerCount = sceneTriggers.length / 5;
				if (exitSpawnCursor < triggerCount) {
					do {
						int spawnSlot;
						if ((spawnSlot = findFreeSlot(attackSpawners)) != -1) {
							int x = sceneTriggers[exitSpawnCursor * 5 + 0];
							int y = sceneTriggers[exitSpawnCursor * 5 + 1];
							int w = sceneTriggers[exitSpawnCursor * 5 + 2];
							int h = sceneTriggers[exitSpawnCursor * 5 + 3];
							int next = sceneTriggers[exitSpawnCursor * 5 + 4];
							attackSpawners[spawnSlot].spawn(x, y, w, h, next);
						}

						exitSpawnCursor++;
					} while (exitSpawnCursor < triggerCount);

					// The cursor is reset after the pass, so the pass repeats on later frames
					// while the conditions hold; only free slots take a trigger.
					exitSpawnCursor = 0;
				}
			}
		}

		public static final void checkBossSpawn() {
			// Boss scene per chapter: chapter 0's scene 2 is sceneMap[0][2], chapter 3's scene 13
			// is sceneMap[3][3].
			int bossScenes[] = { 2, 5, 8, 13, 16, 20, 24, 28 };
			if (sceneMap[chapter][section] == bossScenes[chapter]
					&& activeSpawnCount <= 0 && sceneCleared[chapter] == -1) {
				// Thirty ticks after the boss scene is cleared, the player walks to the exit and
				// the chapter-end wipe starts once it is reached.
				if (bossTimer >= 30) {
					if (sceneMap[chapter][section] != bossScenes[6]) {
						player.walkToExit();
						if (player.exitReached) {
							setMenuState(6);
						}
					} else {
						// Scene 24, the last chapter's boss scene, goes to name entry instead.
						setMenuState(8);
					}
				}
				bossTimer++;
			}
		}

		public static final void resetBossTimer() {
			bossTimer = 0;
		}

		public static final void checkTriggers() {
			// A queued dialog opens 20 ticks later, and both dialog flags are cleared so it does
			// not re-queue while shown.
			if (Monster.dialogPending) {
				Monster.dialogDelay++;
				if (Monster.dialogDelay >= 20) {
					startDialogEnabled = false;
					endDialogEnabled = false;
					setMenuState(7);
					Monster.dialogPending = false;
					Monster.dialogDelay = 0;
				}
			}
			// Opening dialogs: in section 0 of chapter n, while cameraX is within one screen of
			// the map start, dialog 2n is queued once per chapter, guarded by enterFlag.
			if (chapter == 0 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 0;
				}
			} else if (chapter == 1 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 2;
				}
			} else if (chapter == 2 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 4;
				}
			} else if (chapter == 3 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 6;
				}
			} else if (chapter == 4 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 8;
				}
			} else if (chapter == 5 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					startDialogEnabled = false;
					dialogId = 10;
				}
			} else if (chapter == 6 && section == 0) {
				if (cameraX <= screenW && startDialogEnabled && enterFlag == 0) {
					enterFlag = 1;
					Monster.dialogPending = true;
					dialogId = 12;
				}
			} else if (chapter == 7 && section == 0 && cameraX <= screenW
					&& startDialogEnabled && enterFlag == 0) {
				enterFlag = 1;
				Monster.dialogPending = true;
				startDialogEnabled = false;
				dialogId = 14;
			}
			// End dialogs: in each chapter's boss section, dialog 2n + 1 is queued each frame
			// endDialogEnabled is set; a defeated boss marks the chapter cleared.
			if (chapter == 0 && section == 2) {
				if (endDialogEnabled) {
					Monster.dialogPending = true;
					dialogId = 1;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 1 && section == 2) {
				if (endDialogEnabled) {
					Monster.dialogPending = true;
					dialogId = 3;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 2 && section == 2) {
				if (endDialogEnabled) {
					Monster.dialogPending = true;
					dialogId = 5;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 3 && section == 3) {
				if (endDialogEnabled) {
					Monster.dialogPending = true;
					dialogId = 7;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 4 && section == 3) {
				if (endDialogEnabled) {
					dialogId = 9;
					Monster.dialogPending = true;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 5 && section == 3) {
				if (endDialogEnabled) {
					dialogId = 11;
					Monster.dialogPending = true;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
					return;
				}
			} else if (chapter == 6 && section == 3) {
				if (endDialogEnabled) {
					dialogId = 13;
					Monster.dialogPending = true;
				}
				if (Monster.bossDefeated) {
					sceneCleared[chapter] = -1;
					Monster.bossDefeated = false;
				}
			}
		}

		public static final void spawnTraps() {
			// progress marker printed when spawning fails
			int debugStep = 0;
			try {
				// Trap entries come five ints each: x, z, y, type and layout. Every entry the
				// right screen edge has reached is expanded in one pass.
				short sceneIdx = sceneMap[chapter][section];
				debugStep = 1;
				if (sceneIdx != -1) {
					int infoCount = Trap.scenePositions[sceneIdx].length / 5;
					if (trapSceneIdx < infoCount) {
						while (cameraX + screenW >= Trap.scenePositions[sceneIdx][trapSceneIdx * 5]) {
							int trapType = Trap.scenePositions[sceneIdx][trapSceneIdx * 5 + 3];

							System.out.println(new StringBuffer("Trap.TRAP_POS  =")
								.append(Trap.scenePositions[0].length).toString());

							System.out.println(new StringBuffer("sceneIndex  = ")
								.append(trapSceneIdx).toString());

							int layout = Trap.scenePositions[sceneIdx][trapSceneIdx * 5 + 4];

							debugStep = 2;
							// A layout lists pieces as (dx, dz, dy) triples added to the entry's
							// position.
							for (int piece = 0; piece < Trap.layouts[trapType][layout].length / 3; piece++) {
								debugStep = 5;
								int slot;
								// A full pool ends this entry's pieces, and the cursor still moves
								// on to the next entry.
								if ((slot = findFreeSlot(traps)) == -1) {
									break;
								}
								int x = Trap.scenePositions[sceneIdx][trapSceneIdx * 5]
									+ Trap.layouts[trapType][layout][piece * 3];

								debugStep = 7;
								int z = Trap.scenePositions[sceneIdx][trapSceneIdx * 5 + 1]
									+ Trap.layouts[trapType][layout][piece * 3 + 1];

								int y = Trap.scenePositions[sceneIdx][trapSceneIdx * 5 + 2]
									+ Trap.layouts[trapType][layout][piece * 3 + 2];

								traps[slot].spawn(slot, trapType, 0, x, z, y, 4);

								System.out.println("createtrap  succes");
							}

							debugStep = 3;
							trapSceneIdx++;
							if (trapSceneIdx >= infoCount) {
								return;
							}
						}
					}
				}
			} catch (Exception e1) {
				System.out.println(new StringBuffer("create trap = ")
					.append(e1).append(debugStep).toString());
			}
		}

		public static final void spawnBuildings() {
			if (chapter != -1) {
				// Building entries are six ints: x, z, y, type, an unread field and variant. They
				// are placed regardless of the camera.
				int infoCount = Building.placements[chapter][section].length / 6;
				if (buildingSceneIdx < infoCount) {
					do {
						int type = Building.placements[chapter][section][buildingSceneIdx * 6 + 3];

						int slot;
						// With the pool full the cursor stays, so the same entry is tried again
						// next frame.
						if ((slot = findFreeSlot(buildings)) == -1) {
							return;
						}
						int x = Building.placements[chapter][section][buildingSceneIdx * 6];
						int z = Building.placements[chapter][section][buildingSceneIdx * 6 + 1];
						int y = Building.placements[chapter][section][buildingSceneIdx * 6 + 2];
						int variant = Building.placements[chapter][section][buildingSceneIdx * 6 + 5];

						buildings[slot].spawn(slot, type, variant, 0, x, z, y, 4);

						System.out.println("createbuild  succes");
						buildingSceneIdx++;
					} while (buildingSceneIdx < infoCount);
				}
			}
		}

		public static final void spawnAnimals() {
			if (chapter != -1 && Animal.spawnData[chapter] != null) {
				// Animal entries: type, direction, x, z, y, left and right bounds, trigger x,
				// speed, drop type.
				int animalScenes = Animal.spawnData[chapter].length;
				if (animalSceneIdx < animalScenes) {
					do {
						// Stops at the first entry the right screen edge has not reached yet.
						if (cameraX + screenW < Animal.spawnData[chapter][animalSceneIdx][7]) {
							return;
						}
						int slot = findFreeSlot(animals);
						System.out.println(new StringBuffer("AnimalInfoCount = ")
							.append(animalSceneIdx).toString());
						if (slot != -1) {
							int type = Animal.spawnData[chapter][animalSceneIdx][0];
							int dir = Animal.spawnData[chapter][animalSceneIdx][1];
							int x = Animal.spawnData[chapter][animalSceneIdx][2];
							int z = Animal.spawnData[chapter][animalSceneIdx][3];
							int y = Animal.spawnData[chapter][animalSceneIdx][4];
							int left = Animal.spawnData[chapter][animalSceneIdx][5];
							int right = Animal.spawnData[chapter][animalSceneIdx][6];
							int speed = Animal.spawnData[chapter][animalSceneIdx][8];
							int dropType = Animal.spawnData[chapter][animalSceneIdx][9];

							animals[slot].spawn(slot, type, speed, dir, x,
								z, y, left, right, dropType);

							System.out.println("creat animal succes");
						}
						// The cursor advances even when the pool was full, so that animal is
						// skipped.
						animalSceneIdx++;
					} while (animalSceneIdx < animalScenes);
				}
			}
		}

		public static final void spawnBosses() {
			short sceneIdx = sceneMap[chapter][section];
			// -1 in sceneSpawnIndex means the scene has no boss; entries are four ints: type, x,
			// z, y.
			if (Boss.sceneSpawnIndex[sceneIdx] != -1) {
				int count = Boss.spawnData[Boss.sceneSpawnIndex[sceneIdx]].length / 4;
				if (bossSceneIdx < count) {
					do {
						int slot;
						if ((slot = findFreeSlot(bosses)) != -1) {
							int type = Boss.spawnData[Boss.sceneSpawnIndex[sceneIdx]][bossSceneIdx * 4];
							int x = Boss.spawnData[Boss.sceneSpawnIndex[sceneIdx]][bossSceneIdx * 4 + 1];
							int z = Boss.spawnData[Boss.sceneSpawnIndex[sceneIdx]][bossSceneIdx * 4 + 2];
							int y = Boss.spawnData[Boss.sceneSpawnIndex[sceneIdx]][bossSceneIdx * 4 + 3];

							bosses[slot].spawn(slot, type, 0, x, z, y);
						}

						bossSceneIdx++;
					} while (bossSceneIdx < count);

					// The cursor is reset after the pass, so every frame tries again and only free
					// slots receive a boss.
					bossSceneIdx = 0;
				}
			}
		}

		public final void onStateEvent(int eventType) {
			switch (eventType) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				// Event 3 starts the next section: wipe, exit and boss flags and the
				// opening-dialog guard are reset, play is reloaded through the loading screen, and
				// the game is saved.
				case 3:
					resetCircle();
					player.sceneCounter = 0;
					winWait = 0;
					player.exitReached = false;
					Monster.bossDefeated = false;
					enterFlag = 0;
					setMenuState(0);
					changeState(4);
					SaveManager.saveGame();
					break;
				default:
					break;
			}
		}

		private static void initPlayer() throws Exception {
			// player.init runs only for a fresh run; the spawn and state reset happen every time.
			if (!sceneInitialized) {
				sceneInitialized = true;
				player.init();
			}
			player.setAlive(true);
			// Places the player at x -28, z 0, y 235.
			player.spawn(0, 0, 0, -28, 0, 235, 1);
			player.resetState();
		}

		/**
		 * Takes a life only while lives is 0 or more, so it stops at -1.
		 */
		public static final void tickLives() {
			if (lives >= 0) {
				lives--;
				hud.onLifeLost();
			}
		}

		public static final void revivePlayer(int x, int z, int y) throws Exception {
			player.setHp(player.maxHp);
			player.setSkill(0);
			// Respawns at the given position with full hp and empty skill; monsters then all
			// target the player.
			player.spawn(0, 0, 20, x, z, y, 1);

			makeMonstersCharge(false);

			System.out.println(new StringBuffer(
				"relive role,remain life=").append(lives).toString());
		}

		private static void initScene() throws Exception {
			int i;
			System.out.println("initscene  ===================");

			// Scene cursors, dialog and shop flags and the camera start from zero for the new
			// scene.
			trapSceneIdx = 0;
			buildingSceneIdx = 0;
			animalSceneIdx = 0;
			bossSceneIdx = 0;
			exitSpawnCursor = 0;

			talkReady = false;
			shopReady = false;
			endDialogEnabled = false;
			startDialogEnabled = false;
			shopOpen = false;

			cameraX = 0;
			cameraY = 0;
			// One flag per monster definition: the table length divided by the stride.
			spawnedFlags = new int[Monster.spawnData.length / Monster.spawnStride];
			spawnTotal = spawnedFlags.length;
			spawnCount = 0;
			System.out.println(new StringBuffer("enemyTotal = ").append(spawnTotal).toString());

			// Every cell is -1, marking rows free and holding no slot.
			for (i = 0; i < spawnTable.length; i++) {
				for (int j = 0; j < spawnTable[i].length; j++) {
					spawnTable[i][j] = -1;
				}
			}

			initPlayer();

			// New objects replace the old ones, so nothing from the previous scene stays in the
			// pools.
			for (i = 0; i < monsters.length; i++) {
				monsters[i] = new Monster();
			}

			for (i = 0; i < bullets.length; i++) {
				bullets[i] = new Bullet();
			}

			for (i = 0; i < bosses.length; i++) {
				bosses[i] = new Boss();
			}

			for (i = 0; i < traps.length; i++) {
				traps[i] = new Trap();
			}

			for (i = 0; i < buildings.length; i++) {
				buildings[i] = new Building();
			}

			for (i = 0; i < enemies.length; i++) {
				enemies[i] = new Enemy();
			}

			for (i = 0; i < animals.length; i++) {
				animals[i] = new Animal();
			}

			for (i = 0; i < bosses.length; i++) {
				bosses[i] = new Boss();
			}

			for (i = 0; i < attackSpawners.length; i++) {
				attackSpawners[i] = new AttackSpawner();
			}

			for (i = 0; i < items.length; i++) {
				items[i] = new Item();
			}

			resetBossTimer();
			System.gc();
		}

		public static final void loadOtherImages() throws Exception {
			for (int i = 0; i < otherImages.length; i++) {
				// Loaders fetch only missing images, so repeated calls reuse what is loaded.
				if (otherImages[i] == null) {
					otherImages[i] = ImageLoader.load("/other/" + i + ".png");
				}
			}
		}

		public static final void loadIntroImages() {
			for (int i = 0; i < introImages.length; i++) {
				if (introImages[i] == null) {
					introImages[i] = ImageLoader.load("/intro/" + i + ".png");
				}
			}
		}

		public static final void unloadIntro() {
			for (int i = 0; i < introImages.length; i++) {
				if (introImages[i] != null) {
					introImages[i] = null;
				}
			}
		}

		public static final void loadButtons() {
			for (int i = 0; i < buttonImages.length; i++) {
				if (buttonImages[i] == null) {
					buttonImages[i] = ImageLoader.load("/button/" + i + ".png");
				}
			}
		}

		public static final void loadMainMenu() throws Exception {
			for (int i = 0; i < mainMenuImages.length; i++) {
				if (mainMenuImages[i] == null) {
					mainMenuImages[i] = ImageLoader.load("/mainmenu/M" + i + ".png");
				}
			}
		}

		/**
		 * Keeps image 0, the menu background used elsewhere.
		 */
		public static final void unloadMainMenu() throws Exception {
			for (int i = 0; i < mainMenuImages.length; i++) {
				if (i != 0) {
					mainMenuImages[i] = null;
				}
			}
		}

		/**
		 * Loading-screen images: frame, fill, and the spinner sheet at index 3.
		 */
		public static final void startLoading() throws Exception {
			for (int i = 0; i < loadingImages.length; i++) {
				if (loadingImages[i] == null) {
					loadingImages[i] = ImageLoader.load("/load/L" + i + ".png");
				}
			}
		}

		/**
		 * Loads the play-screen image groups with System.gc between them.
		 */
		public static final void loadAll() throws Exception {
			loadStatusBar();
			System.gc();
			loadShop();
			System.gc();
			loadDialogs();
			System.gc();
			loadGameMenu();
			System.gc();
			loadHeads();
			System.gc();
			System.gc();
		}

		public static final void loadStatusBar() throws Exception {
			for (int i = 0; i < statusImages.length; i++) {
				if (statusImages[i] == null) {
					statusImages[i] = ImageLoader.load("/statebar/S" + i + ".png");
				}
			}
			if (forwardImage == null) {
				forwardImage = ImageLoader.load("/forward.png");
			}
		}

		public static final void loadDialogs() throws Exception {
			for (int i = 0; i < dialogImages.length; i++) {
				if (dialogImages[i] == null) {
					dialogImages[i] = ImageLoader.load("/dialog/D" + i + ".png");
				}
			}
		}

		public static final void loadShop() throws Exception {
			for (int i = 0; i < shopImages.length; i++) {
				if (shopImages[i] == null) {
					shopImages[i] = ImageLoader.load("/shop/S" + i + ".png");
				}
			}
		}

		public static final void loadGameMenu() throws IOException {
			for (int i = 0; i < gameMenuImages.length; i++) {
				if (gameMenuImages[i] == null) {
					gameMenuImages[i] = ImageLoader.load("/gamemenu/G" + i + ".png");
				}
			}
		}

		public static final void loadHeads() throws IOException {
			for (int i = 0; i < headImages.length; i++) {
				if (headImages[i] == null) {
					headImages[i] = ImageLoader.load("/head/H" + i + ".png");
				}
			}
			if (nameImage == null) {
				nameImage = ImageLoader.load("/name/name.png");
			}
		}

		public static final void loadScene() {
			for (int i = 0; i < sceneImgs.length; i++) {
				if (sceneImgs[i] == null) {
					sceneImgs[i] = ImageLoader.load("/scene/S" + i + ".png");
				}
			}
		}

		public static final void unloadScene() {
			for (int i = 0; i < sceneImgs.length; i++) {
				if (sceneImgs[i] != null) {
					sceneImgs[i] = null;
				}
			}
		}

		public static final void loadRoles() {
			for (int i = 0; i < roleImages.length; i++) {
				if (roleImages[i] == null) {
					roleImages[i] = ImageLoader.load("/role/R" + i + ".png");
				}
			}
		}

		public static final void unloadRoles() {
			for (int i = 0; i < roleImages.length; i++) {
				// Keeps the chosen role's portrait and the frame image 6.
				if (roleImages[i] != null && roleIndex != i && i != 6) {
					roleImages[i] = null;
				}
			}
		}

		public static final void clearIconImage() {
			if (iconImage != null) {
				iconImage = null;
			}
		}

		/**
		 * Enables both dialog flags, takes the first segment of text, and reads its first two
		 * characters as the speaker number.
		 */
		public static final void setDialog(int id, String text) {
			endDialogEnabled = true;
			startDialogEnabled = true;
			dialogId = id;
			dialogText = text;
			dialogLine = nextDialogLine();
			for (int i = 0; i < headImages.length + 1; i++) {
				// Numbers 0 to 12 are matched and removed from the line; the segment must start
				// with two digits, since parseInt throws otherwise. "03" selects portrait 3 and
				// head image 2.
				if (Integer.parseInt(dialogLine.substring(0, 2)) == i) {
					dialogPortrait = i;
					dialogLine = dialogLine.substring(2);
					return;
				}
			}
		}

		public static final void updateDialog() {
			// progress marker printed when the dialog fails
			int debugStep = 0;
			try {
				// With both flags off there is no active dialog and keys do nothing.
				if (!endDialogEnabled && !startDialogEnabled) {
					return;
				}
				// Page still typing: jump to the last line of the page, or of the text if shorter,
				// and show it in full.
				if (!dialogPageEnd) {
					if (dialogLineCount <= dialogLinesPerPage * (dialogPage + 1)) {
						dialogLineIdx = dialogLineCount - 1;
					} else {
						dialogLineIdx = (dialogPage + 1) * dialogLinesPerPage - 1;
					}
					debugStep = 1;
					dialogCharIdx = dialogLines[dialogLineIdx].length();
					return;
				}
				// Next page if any: with 5 lines and 2 per page, page can rise to 5 / 2 = 2.
				if (dialogLineCount != -1 && dialogPage < dialogLineCount / dialogLinesPerPage) {
					dialogPage++;
					dialogPageEnd = false;
				}
				// Moving to the next segment waits until the last line is shown.
				if (dialogLineIdx != dialogLineCount - 1) {
					return;
				}
				if (!dialogEmpty()) {
					dialogLine = nextDialogLine();
					for (int i = 0; i < headImages.length + 1; i++) {
						if (Integer.parseInt(dialogLine.substring(0, 2)) == i) {
							dialogPortrait = i;
							dialogLine = dialogLine.substring(2);
							break;
						}
					}
				} else {
					// Script finished: flags cleared and play resumed.
					dialogLine = null;
					endDialogEnabled = false;
					startDialogEnabled = false;
					Monster.dialogPending = false;
					setMenuState(0);
				}
				debugStep = 3;
				// Typewriter state is cleared so the next segment is split afresh.
				resetDialog();
			} catch (Exception e1) {
				System.out.println(new StringBuffer("dialog  error = ")
					.append(e1).append(debugStep).toString());
			}
		}

		public static final void drawDialogOverlay(Graphics g) {
			g.setFont(font);
			g.setClip(0, 0, screenW, screenH);
			g.drawImage(dialogImages[0], 43, 4, 20);
			g.drawImage(dialogImages[0], 2, 275, 20);

			// Speaker 0 types at the top; anyone else types at the bottom beside their head image.
			if (dialogPortrait == 0) {
				drawTypewriter(g, dialogLine, 45, 6, 2, screenW - 50,
					0, 0, 16773120);
			} else {
				drawTypewriter(g, dialogLine, 4, screenH - font.getHeight()
						* 2 + 1 - 10, 2, screenW - 50, 0, 0, 16773120);
			}

			if (dialogPortrait != 0) {
				g.drawImage(headImages[dialogPortrait - 1], 198, 273, 20);
			}
		}

		/**
		 * Cuts the text at the first form feed and keeps the rest: "01Hi\f02Yo" returns "01Hi" and
		 * leaves "02Yo". Without a form feed the whole text is returned and emptied; empty text
		 * returns "".
		 */
		public static final String nextDialogLine() {
			for (int i = 0; i < dialogText.length(); i++) {
				if (dialogText.charAt(i) == '\f') {
					String line = dialogText.substring(0, i);
					dialogText = dialogText.substring(i + 1);
					return line;
				}
				if (i == dialogText.length() - 1) {
					String line = dialogText.substring(0);
					dialogText = "";
					return line;
				}
			}
			return dialogText;
		}

		public static final void drawTypewriter(Graphics g, String text, int x,
					int y, int linesPerPage, int maxWidth, int rowGap, int mode, int color) {
			dialogLinesPerPage = linesPerPage;
			// The text is split into dialogLines only when none are held, so resetDialog must run
			// before a new text.
			if (dialogLineCount == 0) {
				splitText(text, font, maxWidth);
			}
			// mode 0 types one character per call, mode 1 completes the current line, mode 2
			// completes the whole page.
			if (mode == 1) {
				dialogCharIdx = dialogLines[dialogLineIdx].length();
			} else if (mode == 2) {
				dialogLineIdx = dialogLinesPerPage - 1 + dialogPage
					* dialogLinesPerPage;

				if (dialogLineIdx >= dialogLineCount) {
					dialogLineIdx = dialogLineCount - 1;
					dialogCharIdx = dialogLines[dialogLineIdx].length();
				} else {
					dialogCharIdx = dialogLines[dialogLineIdx].length();
				}
			}
			// A finished line moves to the next line of the same page; at the page's last line the
			// page is marked done.
			if (dialogCharIdx >= dialogLines[dialogLineIdx].length()) {
				if (dialogLineIdx < dialogLinesPerPage - 1 + dialogPage
						* dialogLinesPerPage) {
					dialogLineIdx++;
					dialogCharIdx = 0;
				} else {
					dialogPageEnd = true;
				}
				// Past the last line of the text, the index is held on it and the page marked
				// done.
				if (dialogLineIdx >= dialogLineCount) {
					dialogLineIdx = dialogLineCount - 1;
					dialogCharIdx = dialogLines[dialogLineIdx].length();
					dialogPageEnd = true;
				}
			} else {
				dialogCharIdx++;
			}
			String lastLine = dialogLines[dialogLineIdx].substring(0,
				dialogCharIdx);
			// An unchanged length since last frame means typing has stopped, which switches the
			// loading screen to its progress bar.
			if (lastTyped.length() == lastLine.length()) {
				loadState = 1;
			}
			// Lines of this page before the current one are drawn whole, then the partial current
			// line, each with a shadow one pixel up-left.
			int lineIdx = dialogLineIdx % dialogLinesPerPage;
			for (int i = 0; i < lineIdx; i++) {
				g.setColor(0);
				g.drawString(dialogLines[i + dialogPage * dialogLinesPerPage],
					x - 1, y + i * (font.getHeight() + rowGap) - 1, 20);
				g.setColor(color);
				g.drawString(dialogLines[i + dialogPage * dialogLinesPerPage],
					x, y + i * (font.getHeight() + rowGap), 20);
			}
			g.setColor(0);
			g.drawString(lastLine, x - 1, y + lineIdx * (font.getHeight() + rowGap) - 1, 20);
			g.setColor(color);
			g.drawString(lastLine, x, y + lineIdx * (font.getHeight() + rowGap), 20);

			lastTyped = lastLine;
		}

		/**
		 * Same wrapping as wrapText, but lines go into dialogLines and raise dialogLineCount. More
		 * than 20 lines throw on the store, which is printed, and the first 20 are kept.
		 */
		public static final void splitText(String text, Font textFont, int maxWidth) {
			String lastRemaining = text;
			int lastLength = 1;
			try {
				while (!lastRemaining.equals("")) {
					int sectionCharCount;
					if ((sectionCharCount = lastRemaining.indexOf("\n")) > 0
							&& textFont.stringWidth(lastRemaining.substring(0,
							sectionCharCount - 1)) >= maxWidth) {
						sectionCharCount = -1;
					}
					if (sectionCharCount == -1) {
						if (lastLength > lastRemaining.length()) {
							sectionCharCount = lastRemaining.length();
						} else {
							sectionCharCount = lastLength;
							int step = textFont.stringWidth(lastRemaining.substring(0, sectionCharCount)) > maxWidth ? -1 : 1;
							if (sectionCharCount < lastRemaining.length()) {
								while ((textFont.stringWidth(lastRemaining.substring(0, sectionCharCount)) > maxWidth
										|| textFont.stringWidth(lastRemaining.substring(0, sectionCharCount + 1)) <= maxWidth)
										&& (sectionCharCount += step) != lastRemaining.length()) {
								}
							}
						}
					}
					lastLength = sectionCharCount;
					dialogLineCount++;
					dialogLines[dialogLineCount - 1] = lastRemaining.substring(0, sectionCharCount);
					if (sectionCharCount == lastRemaining.length()) {
						lastRemaining = "";
						continue;
					}
					if ((lastRemaining = lastRemaining.substring(sectionCharCount)).substring(0, 1).equals("\n")) {
						lastRemaining = lastRemaining.substring(1);
					}
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer(
					"getSubsection:").append(e).toString());
			}
		}

		/**
		 * Splits text into lines no wider than maxWidth. A newline is honoured when the text
		 * before it, all but its last character, is narrower. Otherwise the cut is searched for,
		 * starting from the previous line's length. At about 10 characters per line,
		 * "abcdefghijklmno" yields "abcdefghij" and "klmno".
		 */
		public static final String[] wrapText(String text, Font textFont, int maxWidth) {
			Vector v = new Vector();
			String lastRemaining = text;
			int lastLength = 1;
			try {
				while (!lastRemaining.equals("")) {
					int sectionCharCount;
					if ((sectionCharCount = lastRemaining.indexOf("\n")) > 0
							&& textFont.stringWidth(lastRemaining.substring(0,
							sectionCharCount - 1)) >= maxWidth) {
						// Too wide before the newline: fall back to width search, which ignores
						// the newline.
						sectionCharCount = -1;
					}
					if (sectionCharCount == -1) {
						// Remainder shorter than the last line length is taken whole.
						if (lastLength > lastRemaining.length()) {
							sectionCharCount = lastRemaining.length();
						} else {
							sectionCharCount = lastLength;
							// Step back while too wide, forward while one more character still
							// fits; the walk also stops at the end of the text.
							int step = textFont.stringWidth(lastRemaining.substring(0, sectionCharCount)) > maxWidth ? -1 : 1;
							if (sectionCharCount < lastRemaining.length()) {
								while ((textFont.stringWidth(lastRemaining.substring(0, sectionCharCount)) > maxWidth
										|| textFont.stringWidth(lastRemaining.substring(0, sectionCharCount + 1)) <= maxWidth)
										&& (sectionCharCount += step) != lastRemaining.length()) {
								}
							}
						}
					}
					lastLength = sectionCharCount;
					v.addElement(lastRemaining.substring(0, sectionCharCount));
					if (sectionCharCount == lastRemaining.length()) {
						lastRemaining = "";
						continue;
					}
					// A newline at the start of the remainder is dropped, so it does not begin the
					// next line; a newline at index 0 gives an empty line first.
					if ((lastRemaining = lastRemaining.substring(sectionCharCount)).substring(0, 1).equals("\n")) {
						lastRemaining = lastRemaining.substring(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String subSections[] = new String[v.size()];
			v.copyInto(subSections);
			return subSections;
		}

		/**
		 * Dialog script has no segments left.
		 */
		public static final boolean dialogEmpty() {
			if (dialogText.equals("")) {
				return true;
			}
			return false;
		}

		public static final void resetDialog() {
			dialogLinesPerPage = 0;
			dialogPage = 0;
			dialogLineIdx = 0;
			dialogCharIdx = 0;
			dialogPageEnd = false;
			dialogLineCount = 0;
			// A new array so lines of the last text are gone.
			dialogLines = new String[20];
			System.gc();
		}

		/**
		 * Fade-in starts from opaque on the next paint.
		 */
		public static final void startFadeIn() {
			fadeIn = true;
			fadeAlpha = 255;
		}

		private void fadeScreen(Graphics g, boolean fadingIn, int fy) {
			if (fadingIn) {
				// Only fading in lowers alpha, and reaching zero ends both the fade and
				// transitionActive.
				fadeAlpha -= 25;
				if (fadeAlpha <= 0) {
					transitionActive = false;
					fadeIn = false;
					fadeAlpha = 0;
				}
			}
			g.setClip(0, 0, screenW, fy);
			// blackPixels allocates a full-screen buffer each paint: 240 by 320 is 76,800 ints.
			g.drawRGB(blackPixels(), 0, screenW, 0, 0, screenW, fy, true);
		}

		public static final int[] blackPixels() {
			int img[] = new int[screenW * screenH];
			for (int m = 0; m < screenW * screenH; m++) {
				img[m] = fadeAlpha << 24;
			}
			return img;
		}

		/**
		 * Leaves practice mode, resets progress and returns to the start menu.
		 */
		public final void restartGame() {
			practiceMode = false;
			resetGame();
			setSubState(7);
			changeState(3);
		}

		/**
		 * Square mask of side 2r: pixels outside the circle are opaque black, those inside black
		 * at alpha 20. Radius 70 gives 140 by 140 = 19,600 pixels.
		 */
		private int[] makeCircleMask(int radius, int color) {
			int img[] = new int[4 * radius * radius];
			for (int m = 0; m < 4 * radius * radius; m++) {
				int i = m / (2 * radius);
				int j = m % (2 * radius);
				// Squared distance from the centre for row i, column j, compared with r squared to
				// avoid a square root.
				int r = (radius - i) * (radius - i) + (radius - j)
					* (radius - j);
				if (r > radius * radius) {
					img[m] = 255 << 24;
				} else {
					img[m] = 20 << 24;
				}
			}
			return img;
		}

		private void resetCircle() {
			circleRadius = 120;
			circleX = 0;
			circleY = 40;
		}

		/**
		 * Each shrink of 2 moves the corner by 2, so the centre stays at (120, 160); at radius 70
		 * the corner is (50, 90).
		 */
		private void updateCircleWipe() {
			int old = circleRadius;
			circleRadius -= 2;
			if (circleRadius <= 70) {
				circleRadius = 70;
			}
			if (old > circleRadius) {
				circleX += 2;
				circleY += 2;
			}
			if (old < circleRadius) {
				circleX -= 2;
				circleY -= 2;
			}
		}

		/**
		 * Black rectangles fill everything outside the mask's square.
		 */
		private void drawCircleWipe(Graphics g) {
			g.drawRGB(makeCircleMask(circleRadius, 103), 0, circleRadius * 2,
				circleX, circleY, circleRadius * 2, circleRadius * 2, true);
			g.setColor(0);
			g.fillRect(0, 0, screenW, circleY);
			g.fillRect(0, 0, circleX, screenH);
			g.fillRect(0, circleY + circleRadius * 2, screenW, screenH);
			g.fillRect(circleX + circleRadius * 2, 0, screenW, screenH);
		}

		public final void drawBanner(Graphics g) {
			bannerFrame++;
			// Frame sequence loops; each entry's first value minus one picks a rectangle in
			// Animation.frameRects.
			if (bannerFrame >= Animation.frameSequence.length) {
				bannerFrame = 0;
			}
			// Drawn at the right screen edge, y 100.
			ImageLoader.drawRegion(
				g,
				Animation.frameRects[Animation.frameSequence[bannerFrame][0] - 1][0],
				Animation.frameRects[Animation.frameSequence[bannerFrame][0] - 1][1],
				Animation.frameRects[Animation.frameSequence[bannerFrame][0] - 1][2],
				Animation.frameRects[Animation.frameSequence[bannerFrame][0] - 1][3],
				screenW - ImageLoader.width(forwardImage), 100,
				0, forwardImage);
		}

		/**
		 * Draws a three-line arrow when blink(3) allows: dir 0 points up, 1 down, 2 left, 3 right,
		 * with the tip at (x, y).
		 */
		public static final void drawArrow(Graphics g, int x, int y, int dir, int color) {
			g.setClip(0, 0, screenW, screenH);
			g.setColor(color);
			if (blink(3)) {
				switch (dir) {
					case 0:
						for (int i = 0; i < 3; i++) {
							g.drawLine(x - i, y + i, x + i, y + i);
						}
						break;
					case 1:
						for (int i = 0; i < 3; i++) {
							g.drawLine(x - i, y - i, x + i, y - i);
						}
						break;
					case 2:
						for (int i = 0; i < 3; i++) {
							g.drawLine(x + i, y - i, x + i, y + i);
						}
						break;
					case 3:
						for (int i = 0; i < 3; i++) {
							g.drawLine(x - i, y - i, x - i, y + i);
						}
						break;
					default:
						break;
				}
			}
		}
}
