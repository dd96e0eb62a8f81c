/*
 * Runs a falling-block puzzle game and its menus on a full-screen canvas. An integer screen state
 * picks what paint draws, which key handler keyPressed calls and which corner soft-key icons
 * appear. setScreen is where the state changes and each screen is prepared. The loop in run ticks
 * every 40 ms: it advances the splash timers and, during play, gravity, row clearing, level ups
 * and timed random events. All of these change the shared board array of colour values, where 0
 * means an empty cell. Images load in two sets through loadImages and advanceScreen, and the
 * score, level, stage and difficulty live on the shared progress object.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import temp.DBlocksDeluxe;

/**
 * Key callbacks arrive on the UI event thread while run executes on gameThread, and both read and
 * write the same flag fields declared below.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	
	
	/**
	 * Filled from the application properties in the constructor; when it is non-empty, the main
	 * menu gains an extra entry that opens this address with platformRequest.
	 */
	public String exlUrl = "";
	public boolean exlEnabled = false;
    /**
     * Vertical pixel offsets of the level, lines and score counters inside the counters panel,
     * measured from that panel's top; digitXOffset is the horizontal inset of the first digit.
     */
    public static int levelDigitY = 9;
    public static int linesDigitY = 25;
    public static int scoreDigitY = 41;
    public static int digitXOffset = 2;
    
    /**
     * Text-id array of the menu on screen; setScreen assigns it and the quit and options handlers
     * use its length to wrap the selection.
     */
    private int[] menuItems;
    
    private DBlocksDeluxe app;
    public GameProgress progress;
    public Piece lastPiece;
	/**
	 * Current screen number, switched on by paint and keyPressed; change it through setScreen so
	 * that the per-screen setup and the corner icons follow.
	 */
	private int state = 0;

	/**
	 * Stage column (0 to 3) shown on the high score screen; the right soft key cycles it.
	 */
	private int highScoreStage = 0;

	/**
	 * Icon types for the bottom-left and bottom-right corners, with -1 meaning none; iconFrame
	 * turns a type into a frame of the icon strip and dispatchAction acts on the type.
	 */
	private int leftIconType = -1;
	private int rightIconType = -1;

	public int margin = 15;
	public int sideMargin = 17;
	public int topGap = 1;

	/**
	 * Colours are 0xRRGGBB values passed to Graphics.setColor; selectedColor, frameColor,
	 * shadowColor and lineColor style the menu highlights and panels.
	 */
	public int bgColor = 0x008FAD;
	public int borderColor = 0x004454;
	public int fillColor = 0x8C8EDB;
	public int lightColor = 0xFFFFFF;
	public int textColor = 0xFFFFFF;
	public int selectedColor = 0x008FAD;
	public int frameColor = 0x004454;
	public int shadowColor = 0x0969A9;
	public int lineColor = 0x027DBF;

	public int padding = BitmapFont.glyphScale;
	public int rowHeight = BitmapFont.lineHeight + 3;

	/**
	 * Each row is {x, y, width, height} of a slice of the menu frame image, cut out by drawSlice.
	 * Rows 0 to 3 are the left, right, top and bottom edges, rows 4 to 7 the four corners, rows 10
	 * and 11 the scroll-bar ends, rows 12 and 13 the left and right arrows, and row 14 the inner
	 * fill. A zero-size row clips to nothing, so drawing it has no effect.
	 */
	public int[][] frameRects = new int[][] {
		{ 0,  5, 14, 12 },

		{ 30, 5, 14, 12 },

		{ 15,  0, 14, 4 },

		{ 15, 18, 14, 4 },

		{  0,  0, 14, 4 },

		{ 30,  0, 14, 4 },

		{  0, 18, 14, 4 },

		{ 30, 18, 14, 4 },

		{  0,  0,  0, 0 },

		{  0,  0,  0, 0 },

		{ 0, 36,  7, 4 },

		{ 7, 36,  7, 4 },

		{ 14, 35,  5, 5 },

		{ 18, 35,  5, 5 },

		{ 15, 5, 14, 12 },

		{ 0,  0,  0, 0 },

		{  0,  0,  0, 0 }
	};

	/**
	 * Padding in pixels inside panels and around their text.
	 */
	private int innerPad = 3;

	/**
	 * Horizontal inset of the wrapped text in the scrolling pages; setList and drawScrollList must
	 * use the same value so the line count matches what is drawn.
	 */
	private int textPad = 5;

	/**
	 * Counts consecutive soft-drop steps; applyMoves adds extra drops once it passes 3 and again
	 * past 5.
	 */
	private int softDropCount = 0;
	/**
	 * Set the first time the main menu opens. After that the language and sound screens return to
	 * the options menu instead of continuing the start-up sequence, and they show a back icon.
	 */
	private boolean menuReached = false;
	/**
	 * Scroll state of the about and help pages: pageLines is the wrapped line count of the text,
	 * visibleLines how many fit, and scrollTop..scrollBottom is the 1-based inclusive window
	 * handed to drawWrapped.
	 */
	private int pageLines = 0;
	private int visibleLines = 0;
	private int scrollTop = 0;
	private int scrollBottom = 0;
	private int listHeight = 0;
	/**
	 * Highlighted entry of the current menu; setScreen resets it to 0 on every screen change.
	 */
	private int selectedIndex = 0;

	/**
	 * The id arrays below index app.font.texts; their order fixes the selectedIndex values that
	 * the key handlers switch on.
	 */
	private int[] soundQuestionIds = { 3, 4 };
	private int soundQuestionTitleId = 2;
	private int[] languageMenuIds = { 5, 6, 7, 8, 9 };
	private int[] mainMenuIds = { 13, 14, 15, 16, 17, 18 };
	/**
	 * Same as mainMenuIds with text 54 inserted before the quit entry; onMainMenuKey shifts the
	 * selection when this extra entry is absent so its case numbers stay the same.
	 */
	private int[] exlMenuIds = { 13, 14, 15, 16, 17, 54, 18 };
	private int[] quitQuestionIds = { 3, 4 };
	private int quitQuestionTitleId = 19;
	private int[] optionsMenuIds = { 20, 21 };
	private int optionsTitleId = 15;
	private int[] continueQuestionIds = { 30, 31 };
	private int continueQuestionTitleId = 29;
	private int[] difficultyMenuIds = { 33, 34, 35 };
	private int difficultyTitleId = 32;
	private int[] stageMenuIds = { 37, 38, 39, 40 };
	private int stageTitleId = 36;
	private int[] pauseMenuIds = { 30, 20, 31, 12 };
	/**
	 * Kept apart from selectedIndex so the pause menu cursor is not reset by setScreen and
	 * survives repeated pauses.
	 */
	private int pauseCursor = 0;
	private int pauseTitleId = 48;



	/**
	 * Pixel size of one board cell; it also names the subfolder of the tile images and is copied
	 * to Piece.tileSize by applyScale.
	 */
	public int tileSize = 8;
	public int boardWidth = 10;
	public int boardHeight = 18;
	/**
	 * One row per image set, indexed by the slot the image takes in images; an empty name leaves
	 * that slot null. Set 0 holds the splash image and icon strip for start-up; set 1 replaces the
	 * whole array with the menu, board, tile, worm, hammer, drill, gauge and digit images whose
	 * slot numbers the drawing code uses directly.
	 */
	public String[][] imageNames = new String[][] {
		{ "exl.png" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "" , "signes.png" , "" , ""},
		{ "" , "" , "" , "menu.png" , "bandeau.png" , "fondbandeau.png" , "fond.png" , ""+tileSize+"/"+"green.png" , ""+tileSize+"/"+"bleu.png" , ""+tileSize+"/"+"purple.png" , ""+tileSize+"/"+"red.png" , ""+tileSize+"/"+"yellow.png" , ""+tileSize+"/"+"orange.png" , ""+tileSize+"/"+"bleulight.png" , ""+tileSize+"/"+"grey.png" , ""+tileSize+"/"+"option.png" , "cadrepiece.png" , "" , "cadredecor.png" , "fondgame.png" , "chiffres.png" , ""+tileSize+"/"+"queue_ver.png" , ""+tileSize+"/"+"tete_ver.png" , ""+tileSize+"/"+"corps_ver.png" , "no.png" , ""+tileSize+"/"+"bomb.png" , ""+tileSize+"/"+"expl.png" , "bonus.png" , "nav.png" ,    "explosion.png"     , "cadredecortroue.png" , ""+tileSize+"/"+"animstars.png" , ""   , ""      ,  "signes.png" , "" , ""},
	};
	
	/**
	 * Up to four rows found full by findClearableRows, -1 meaning an unused slot; drawGame hides
	 * these rows and plays the clearing animation over them.
	 */
	private int[] highlightRows = { -1, -1, -1, -1 };
	private boolean rowsHighlighted = false;
	/**
	 * Frames played by the clearing animation so far; after clearFrames ticks the rows are
	 * actually removed.
	 */
	private int clearFrame = 0;
	private int clearFrames = 4;
	/**
	 * loadProgress over loadTotal is the filled fraction of the loading bar.
	 */
	private int loadProgress = 0;
	public Image[] images;
	/**
	 * 0 while start-up images are in use, 1 once the game images have replaced them.
	 */
	public int imageSet = 0;
	private int loadTotal = 37;
	private long startTime = System.currentTimeMillis();
	
	public Thread gameThread;
	public boolean running = true;
	/**
	 * Game action decoded from the last key event; handlers compare it with the Canvas constants
	 * and fall back to the same initial constant when decoding throws.
	 */
	private int gameAction = 0xFFFFD8F0;
	
	public int rightMargin;
	/**
	 * Length of each splash screen in milliseconds; run subtracts 40 per tick, so 2000 lasts 50
	 * ticks. In the game screen screenTimer instead counts up and drives the blinking win message.
	 */
	public int screenTime = 2000;
	public int screenTimer = screenTime;
	
	/**
	 * 0 to 2, from how high the stack reaches (updateSpeedLevel); it picks the gauge colour, the
	 * gauge speed and the third of the gauge images shown.
	 */
	private int speedLevel = 0;
	private int[] gaugeColors = {
	    0x0EFD12,  0xFDB50E,  0xFE180E
	};
	/**
	 * Ticks per gauge step for each speed level: level 0 moves every 4 ticks (160 ms), level 2
	 * every 2 ticks (80 ms).
	 */
	private int[] gaugeSpeeds = { 4, 3, 2 };
	/**
	 * Number of gauge positions, set to a quarter of the gauge overlay width once set 1 has
	 * loaded; drawGauge draws a 4-pixel block at gaugePos * 4.
	 */
	private int gaugeFrames;
	private int gaugePos = 0;
	private int gaugeTick = 0;

	
    /**
     * When false, run creates the first falling and next pieces before entering its loop.
     */
    public boolean attractMode = true;
	/**
	 * board[row][column] holds a colour value or 0 for empty; row 0 is the top.
	 */
	public int[][] board;
	/**
	 * Play ticks since the game began; moves apply on even ticks and gravity every checkPeriod
	 * ticks.
	 */
	public int tickCounter;
	public int gapX;
	public int gapY;
	public int boardX;
	public int boardY;
	
	public Piece fallingPiece;
	public Piece nextPiece;
	public boolean lost;
	public boolean playing = false;
	/**
	 * Ticks between gravity steps; resetGame sets 6 (one row per 240 ms), and each even level
	 * lowers it by one down to 1.
	 */
	public int checkPeriod;
	/**
	 * Lock delay: set to 6 when the piece cannot fall, and the piece is fixed when it reaches 0.
	 */
	public int lockTimer;
	/**
	 * Cleared by one random event to disable the hard drop.
	 */
	public boolean fireEnabled = true;
	/**
	 * Set by one random event; applyMoves swaps left and right while it is on.
	 */
	public boolean mirrored = false;
	public boolean altMode = false;
	/**
	 * True while the level-up message shows; it stops gravity, locking and key input until
	 * levelTimer runs out.
	 */
	public boolean levelUpPending = false;
	/**
	 * Graphics.TOP | Graphics.LEFT, the anchor for most image draws.
	 */
	public int anchor = 20;
	
	public boolean softDropHeld = false;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	/**
	 * An event lasts eventTimer ticks: the first tick at 400 rolls the event, and reaching 0 ends
	 * it.
	 */
	public boolean eventActive = false;
	public int eventTimer = 400;
	public int levelTimer = 30;
	public boolean wormMode = false;
	/**
	 * worm holds three Points in tail, body, head order; stones holds the Points that explode when
	 * the worm touches them.
	 */
	public Vector worm;
	public Vector stones;
	public int wormDir = Canvas.DOWN;
	public boolean wormStarted = false;
	/**
	 * Counts ticks between worm moves; the worm advances every third tick.
	 */
	public int wormStep = 0;
	public boolean drillMode = false;
	public boolean drillFiring = false;
	public int drillCol = 0;
	/**
	 * Board row of the drill's top, starting at -1 above the board.
	 */
	public int drillRow = -1;
	public int drillFrame = 0;
	public int drillFrames = 6;
	public boolean hammerMode = false;
	/**
	 * Strikes left in the current hammer event; each one clears a column and a row.
	 */
	public int hammerCharges = 3;
	public int hammerCol = 0;
	public int hammerRow = 0;
	public boolean swapReady = true;
	/**
	 * Ticks left, from 25, of the blinking pause after the hammer lands before its strike applies.
	 */
	public int hammerTimer = 0;
	public int hammerTick = 0;
	public boolean hammerBlink = true;
	public boolean messageShown = false;
	public boolean eventOver = false;
	public int messageTimer = 15;
	public boolean threadStarted = false;
	public boolean hardMode = false;
	/**
	 * In hard mode an event is forced every gaugeMax ticks (800 ticks = 32 s); each level up
	 * shortens it by 50, down to 400.
	 */
	public int gaugeMax = 800;
	public int gaugeCountdown = gaugeMax;
	public boolean won = false;
	public boolean bonusAnim = false;
	/**
	 * Ticks left in the four-line bonus animation; drawGame also divides by it to ease the bonus
	 * image upward.
	 */
	public int bonusTimer = 35;
	public int bonusX;
	public int bonusY;
	public boolean bonusDir = false;
	public boolean bombExploding = false;
	/**
	 * Ticks left, from 25, in the bomb explosion animation.
	 */
	public int explodeTimer = 25;
	public int bombCol;
	public int bombRow;
	
	public InputStream midiStream;
	public Player midiPlayer;
	
	/**
	 * Links the shared progress object back to this canvas and pushes the tile size into Piece
	 * before allocating the board, which needs boardHeight and boardWidth. EXL_MG_FIELD is read as
	 * the name of a second property, and only a non-empty value of that second property enables
	 * the extra menu entry. The game thread is created here but not started.
	 */
	public GameCanvas(DBlocksDeluxe app) {
		super();
		
		this.app = app;
		this.progress = app.pref;
		this.progress.canvas = this;
		applyScale();
		
		board = new int[boardHeight][boardWidth];
		updateState();
		String field = null;
				
		if ((field = app.getAppProperty("EXL_MG_FIELD")) != null && !field.equals("")) {
			exlUrl = app.getAppProperty(field);
			if (exlUrl != null && !exlUrl.equals("")) {
				exlEnabled = true;
				mainMenuIds = exlMenuIds;
			}
		}
		
		this.gameThread = new Thread(this);

	}
	
	/**
	 * Refreshes what depends on state, menuReached, won and lost; call it after any of them
	 * changes.
	 */
	private void updateState()
	{
		updateIcons();
	}

	/**
	 * Rebuilds both corner icons from scratch on every call; later checks override earlier ones.
	 * For example, state 15 gets left icon 12 and, while the game is neither won nor lost, right
	 * icon 48.
	 */
	private void updateIcons()
	{
		leftIconType  = -1;
		rightIconType = -1;

		if (state == 1 || state == 2 || state == 3) {
			rightIconType = 1;
		}

		if ((state == 4 || state == 5 || state == 12 || state == 10 || state == 7 || state == 6 || state == 13 || state == 14 || state == 17)) {
			rightIconType = 10;
		}
		if (state == 6) {
			leftIconType = 18;
		}
		if (state == 11) {
			rightIconType = 53;
		}

		if ((state == 10 || state == 8 || state == 13 || state == 14 || state == 9 || state == 16 || state == 12 || state == 11)) {
			leftIconType = 12;
		}
		if ((state == 7 || state == 17)) {
			leftIconType = 11;
		}
		// The back icon on the language and sound screens appears only once they are reached from
		// the options menu.
		if (((state == 4 || state == 5) & menuReached)) {
			leftIconType = 11;
		}
		if (state == 9) {
			rightIconType = 27;
		}
		if (state == 16) {
			rightIconType = 28;
		}
		if (state == 15) {
			leftIconType = 12;
			if (!won && !lost) {
				rightIconType = 48;
			}
		}
		
	}

	/**
	 * Each step repaints so the loading bar advances while loadImages runs.
	 */
	private void advanceLoad()
	{
		loadProgress++;
		repaint();
	}	
		
	/**
	 * Loads every named image of a set from /images/small/, advancing the loading bar once per
	 * slot. An exception stops the remaining loads but the screen still advances. In set 0, slot 1
	 * is then replaced by the full-screen title image. advanceScreen at the end carries start-up
	 * forward: after set 0 it goes to the splash screen, and after set 1 to the language menu.
	 */
	public final void loadImages(int set) {
		try {
			advanceLoad();
		    // A new array is created per set, so slots of the previous set are dropped.
		    images = new Image[imageNames[set].length];
		
			for(int i = 0; i < imageNames[set].length; i++) {
				if(imageNames[set][i] != "") {
					System.out.println("ca plante la? "+imageNames[set][i]);
					images[i] = Image.createImage("/images/small/"+imageNames[set][i]);
				} else
					System.out.println("Not loaded imageNames["+set+"]["+i+"] : "+   "/images/"+ "small" +"/"+imageNames[set][i]  );
				advanceLoad();
			}
			
			if (imageSet == 0) {
				images[1] = Image.createImage("/images/128x160.png");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		advanceScreen();
	}
	
	/**
	 * Moves to the next start-up screen. From the title (3) with set 0 loaded it returns to the
	 * loading screen and loads set 1 in this same call, then sizes the gauge from the new images.
	 * Loading done with set 1 lays out the board and opens the language menu. Any other state
	 * steps to state + 1, so the order is 0, 1, 2, 3, 0, 4.
	 */
	private void advanceScreen() {
		if (state == 0 && imageSet == 1) {
			BitmapFont.loadLanguageFlag(app.pref.language);
			layoutBoard();
			setScreen(4);
			return;
		}
		
		if (state == 3 && imageSet == 0) {
			setScreen(0);
			// imageSet must change after setScreen(0) and before loadImages, because that call
			// reads it to decide where to go when loading ends.
			imageSet = 1;
			loadImages(imageSet);
			gaugeFrames = images[30].getWidth() / 4;
			return;
		}
		setScreen(state + 1);
	}
	
	/**
	 * Stores the new state, runs its setup and refreshes the icons. Screen 2 forwards straight to
	 * the title, so no tick stays on it.
	 */
	public void setScreen(int next) {
		selectedIndex = 0;
		int prev = state;
		state = next;
		switch(state) {
			case 0:
				loadProgress = 0;
				// The bar measures against the size of the set about to load; both sets have 37
				// slots.
				loadTotal = imageNames[imageSet].length;
			break;
			
			case 1:
			case 3:
				screenTimer = screenTime;
			break;
			
			case 2:
				advanceScreen();
			break;
			
			case 4:
				
				// The language menu opens on the current language. On the first pass through
				// start-up it is skipped to the sound question unless this is the very first
				// launch, and firstStart is cleared afterwards.
				menuItems = languageMenuIds;
				selectedIndex = app.pref.language;
				if(!menuReached) {
					if(!app.pref.firstStart) setScreen(state + 1);
					app.pref.firstStart = false;
				}
			break;
			
			case 6:
				menuItems = mainMenuIds;
				menuReached = true;
			break;
			
			case 7:
				menuItems = quitQuestionIds;
			break;
			
			case 8:
				// The list height is the screen height minus the banner, the gaps, the bottom
				// margin and a one-line title bar with its padding; the second argument is the
				// text id to page through.
				setList(getHeight() - (images[4].getHeight()+ 3* topGap + margin + BitmapFont.lineHeight + 2*innerPad), 25);
			break;
			
			case 9:
				setList(getHeight() - (images[4].getHeight()+ 3* topGap + margin + BitmapFont.lineHeight + 2*innerPad), 23);
			break;
			
			case 10:
				menuItems = optionsMenuIds;
			break;

			case 12:
				menuItems = continueQuestionIds;
			break;

			case 13:
				menuItems = difficultyMenuIds;
			break;

			case 14:
				menuItems = stageMenuIds;
			break;

			case 15:
				// Coming from the stage menu starts a fresh game; any other entry, such as resume
				// from pause or continue, only restarts the loop.
				if (prev == 14) {
					progress.newGame();
					startNewGame();
				}
				else
					playing = true;
			break;
			
			case 16:
				setList(getHeight() - (images[4].getHeight()+ 3* topGap + margin + BitmapFont.lineHeight + 2*innerPad), 24);
			break;
			
			default:
			break;
		}
		updateState();
	}
	
	/**
	 * Clears to white, draws the current screen and then the corner icons on top, so every screen
	 * shares them.
	 */
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
	    g.fillRect(0, 0, getWidth(), getHeight());
		
		switch(state) {
			case 0:
				drawLoadingBar(g);
			break;
	
			case 1:
			drawSplash(g);
			break;
	
			case 3:
				drawTitle(g);
			break;
	
			case 4:
			drawLanguageMenu(g);
			break;
	
			case 5:
			drawSoundQuestion(g);
			break;
	
			case 6:
			drawMainMenu(g);
			break;
	
			case 7:
			drawQuitQuestion(g);
			break;
	
			case 8:
			drawAbout(g);
			break;
	
			case 9:
			drawHelpPage1(g);
			break;
	
			case 10:
			drawOptionsMenu(g);
			break;
	
			case 11:
			drawHighScores(g);
			break;
	
			case 12:
			drawContinueQuestion(g);
			break;
	
			case 13:
			drawDifficultyMenu(g);
			break;
	
			case 14:
			drawStageMenu(g);
			break;
	
			case 15:
			drawGame(g);
			break;
	
			case 16:
			drawHelpPage2(g);
			break;

			case 17:
			drawPauseMenu(g);
			break;
			
			default:
			break;
		}
		
		drawSideIcons(g);
	}		
		
	/**
	 * Body of gameThread. Each iteration sleeps 40 ms, so one tick is about 1/25 s. During play in
	 * state 15 it first updates the gauge, the hard-mode countdown, the bonus and explosion timers
	 * and at most one special mode (worm, else hammer, else drill), then the event timer. After
	 * the sleep it runs gravity and clearing, level ups, messages and locking, then repaints. Once
	 * the game is won or lost it stores the score each tick instead.
	 */
	public final void run() {
		threadStarted = true;
		
		// A new game's pieces are normally made by startNewGame; this covers a start when that
		// call found the thread not yet started.
		if (!attractMode) {
		    fallingPiece = Piece.create(this, altMode);
		    nextPiece = Piece.create(this, altMode);
		    nextPiece.preview = true;
		    
			nextPiece.setPosition(getWidth() - rightMargin - images[16].getWidth() +
			                          (images[16].getWidth() - nextPiece.width()) / 2,
			           boardY + gapY + (images[16].getHeight() - nextPiece.height()) / 2);
		    
		    placeAndCount(fallingPiece);
		}
					
		while (running) {
			
			// Splash and title screens end after screenTime ms or earlier when a key calls
			// advanceScreen.
			if (state == 1 || state == 3 || state == 2) {
				screenTimer -= 40;
				if (screenTimer <= 0)
					advanceScreen();
			}
			else if (state == 15) {
				screenTimer++;
			}
			
			if (playing) {
				if (state == 15) {
					updateSpeedLevel();
					// The gauge moves once every gaugeSpeeds[speedLevel] ticks and wraps at
					// gaugeFrames.
					gaugeTick = (gaugeTick + 1) % gaugeSpeeds[speedLevel];
					if (gaugeTick == 0)
						gaugePos = (gaugePos + 1) % gaugeFrames;

					// Hard mode forces a random event whenever the countdown reaches zero, unless
					// one is already running.
					if (hardMode && !eventActive) {
						gaugeCountdown--;
						if (gaugeCountdown == 0) {
							gaugeCountdown = gaugeMax;
							eventActive = true;
						}
					}
					
					if (bonusAnim) {
						if(bonusTimer == 1) {
							bonusAnim = false;
							bonusTimer = 35;
						} else bonusTimer--;
					}

					
					// After the 25-tick explosion the worm and stones go away, empty rows
					// collapse, and any rows that the collapse completed are cleared.
					if (bombExploding) {
						explodeTimer--;
						if (explodeTimer == 0) {
							bombExploding = false;
							explodeTimer = 25;
							clearWorm();
							clearFullRows();
						}
					}

					// The worm moves only after the player has pressed fire; hitting a wall or a
					// stone ends worm mode. A stone hit sets bombExploding, so the worm's removal
					// waits for the explosion to finish.
					if (wormMode && wormStarted) {
						if (!moveWorm()) {
							wormMode = false;
							wormStarted = false;
							if(!bombExploding)
								clearWorm();
						}
					} 
					else if (hammerMode) {
						if(hammerCharges != 0 && hammerTimer == 0) {
							boolean hammerStopped = advanceHammer();
							if (hammerStopped) {
								hammerTimer = 25;
								hammerBlink = false;
							}
						} 
						else {
							hammerTimer--;
							hammerBlink = !hammerBlink;
							if (hammerTimer == 0) {
								int r2, c2;
								for(r2 = boardHeight-1; r2 >= 0; r2--)
									board[r2][hammerCol] = 0;
	
								for(r2 = hammerRow; r2 > 0; r2--) {
									for(c2 = boardWidth-1; c2 >= 0; c2--) {
										board[r2][c2] = board[r2-1][c2];
									}
								}
								for(c2 = boardWidth-1; c2 >= 0; c2--)
									board[0][c2] = 0;
	
								// Three strikes per event; after the last the mode ends and the
								// charges reset for the next hammer event.
								hammerCharges--;
								if(hammerCharges == 0) {
									hammerMode = false;
									hammerCharges = 3;
								}
								hammerRow = 0;
								hammerCol = Piece.randomInt(boardWidth);
							}
						}
					} 
					else if (drillFiring) {
						// Each tick the drill moves one row down and empties three cells in the
						// row at its tip: its column, the next one, and the one after or, at the
						// right edge, the one before. With tileSize 8, 38/8 = 4, so drillRow 0
						// clears row 4.
						drillFrame = (drillFrame + 1) % drillFrames;
						drillRow++;
						
						// the drill tip sits 38 pixels below its top row
						if (drillRow + 38/tileSize < boardHeight) {
							board[drillRow + 38/tileSize][drillCol]   = 0;
							board[drillRow + 38/tileSize][drillCol+1] = 0;
							if (drillCol + 2 >= boardWidth)
								board[drillRow + 38/tileSize][drillCol-1] = 0;
							else
								board[drillRow + 38/tileSize][drillCol+2] = 0;
	
						} 
						else if (drillRow > boardHeight) {
							eventActive = false;
							drillCol = Piece.randomInt(boardWidth-3) + 1;
							drillRow = -1;
							drillMode = false;
							drillFiring = false;
						}
					}
					// The tick with eventTimer at 400 rolls the event; after 400 more ticks the
					// timed modes switch off and eventOver shows the end message. Drill, worm and
					// hammer end themselves: rollRandomEvent stops this countdown and sets the
					// timer to 401, so the next activation spends one tick reaching 400 before it
					// rolls.
					if (eventActive) {
						if (eventTimer == 0) {
							eventOver   = true;
							eventActive   = false;
							altMode    = false;
							mirrored   = false;
							drillMode  = false;
							fireEnabled   = true;
							eventTimer = 400;
						} else {
							if (eventTimer == 400)
								rollRandomEvent();
							eventTimer--;
						}
					}	
				}
				
				try {
					Thread.sleep(40);
				} catch(Exception e) {}
				
				if (!lost && !won) {
					if (state == 15) {
						
						// Gravity and clearing pause while any special mode, message or level up
						// is active.
						if (!drillMode && !bombExploding && !wormMode && !hammerMode && !eventOver && !messageShown && !levelUpPending) {
							if (!rowsHighlighted) {
								// When full rows exist, the clearing animation runs instead of
								// moving the piece.
								rowsHighlighted = findClearableRows() != 0;
								
								if (rowsHighlighted) {
									clearFrame = 0;
									
								} 
								else {
									// Sideways and soft-drop moves apply every other tick, about
									// every 80 ms.
									if (tickCounter % 2 == 0)
										applyMoves();

									// stepDown runs only every checkPeriod ticks because of the
									// short-circuit. When it fails and no lock is pending, the
									// 6-tick lock delay starts. A piece that stops at or above the
									// top row ends the game: a score above the stored best for
									// this difficulty and stage counts as a win, otherwise a loss.
									// Both are 1-based, hence the minus one.
									if (++tickCounter % checkPeriod == 0 && !fallingPiece.stepDown() && lockTimer == 0) {
										lockTimer = 6;
											
										if (fallingPiece.y <= 0) {
											if (progress.score > progress.highScores[progress.difficulty - 1][progress.stage - 1])
												won = true;
											else
												lost = true;
											updateState();
										}
									}
								}
							} 
							else {
								// After clearFrames ticks the highlighted rows are removed and
								// scored.
								clearFrame++;
								if (clearFrame >= clearFrames) {
									rowsHighlighted = false;
									clearFrame = 0;
									highlightRows[0] = -1;
									highlightRows[1] = -1;
									highlightRows[2] = -1;
									highlightRows[3] = -1;
									
									
									int cleared = clearFullRows();
									if (cleared != 0) {
										progress.addLines(cleared);
										// Four lines give 5000 points and the bonus animation;
										// fewer give n(n+1)*50, so 1, 2 and 3 lines give 100, 300
										// and 600.
										if (cleared == 4) {
											progress.addScore(5000);
											bonusAnim = true;
											bonusTimer = 35;
											// Centres the 36-pixel-wide bonus image on the board;
											// clearFullRows left the last cleared row index in
											// bonusY, which becomes a pixel y here.
											bonusX = boardX + boardWidth*tileSize/2 - 18;
											bonusY = bonusY * tileSize + boardY;
										}
										else
											progress.addScore(cleared * (cleared + 1) * 50);
									}
								}
							}
						}
						

						// Set on progress when enough lines are cleared. The level message then
						// shows for levelTimer ticks (30 = 1.2 s), and reaching level 100 wins the
						// game.
						if (progress.levelCleared) {
							levelTimer--;
							levelUpPending = true;
							if (progress.level >= 100) {
								won = true;
							}
		
							if (levelTimer == 0) {
								System.out.println("changement de niveau, cpt lvl = 0");
								
								// On even levels gravity speeds up by one tick, never below 1. The
								// bonus is 1000 times the stage, so stage 3 gives 3000.
								if(checkPeriod > 1 && (progress.level % 2) == 0)
									checkPeriod--;
								
								progress.addScore(1000 * progress.stage);
								levelUpPending = false;
								// From stage 3 on, every level up pushes the stack up one row and
								// adds a bottom row with every other cell filled, alternating
								// between odd and even columns by level parity.
								if (progress.stage > 2) {
									for (int r = 1; r < boardHeight; r++)
										for (int c = 0; c < boardWidth; c++)
											board[r-1][c] = board[r][c];
	
									for (int c = 0; c < boardWidth; c++)
										if(progress.level % 2 == 0)
											board[boardHeight-1][c] = c % 2 != 0 ? Piece.randomColor() : 0;
										else
											board[boardHeight-1][c] = c % 2 == 0 ? Piece.randomColor() : 0;
								}
		
								levelTimer = 30;
		
								if (hardMode)
									gaugeMax = Math.max(gaugeMax - 50, 400);
		
								progress.levelCleared = false;
							}
						}
						else {
							// Event start and end messages each show for 15 ticks (600 ms); the
							// drill starts only when its start message has gone.
							if (messageShown) {
								messageTimer--;
								if (messageTimer == 0) {
									messageShown = false;
									if(drillMode) drillFiring = true; 
									messageTimer = 15;
								}
							}
							else if (eventOver) {
								messageTimer--;
								if (messageTimer == 0) {
									eventOver = false;
									messageTimer = 15;
								}
							}
						}
						
						// The lock timer counts down each tick. If a blocking mode is on when it
						// reaches 0 the lock is skipped, and gravity restarts the 6-tick delay
						// once play resumes. On lock the next piece becomes the falling one and
						// placeAndCount writes the locked piece into the board.
						if (lockTimer > 0 && --lockTimer == 0 && !levelUpPending && !wormMode && !hammerMode && !eventOver && !drillMode) {
							fallingPiece.lock();
							progress.addScore(10);
							
							fallingPiece = nextPiece;
							fallingPiece.spawn();
							placeAndCount(fallingPiece);

							nextPiece = Piece.create(this, altMode);
							nextPiece.preview = true;
							// The preview piece is centred inside the next-piece frame at the
							// right edge.
							nextPiece.setPosition(getWidth() - rightMargin - images[16].getWidth() + (images[16].getWidth() - nextPiece.width()) / 2, boardY + gapY + (images[16].getHeight() - nextPiece.height()) / 2);
						}
					}
					
					
					repaint();
				}
				else {
					// Repeated every tick while the game is over, so the best score stays recorded
					// until the player leaves.
					progress.inProgress = false;
					if(progress.score > progress.highScores[progress.difficulty-1][progress.stage-1]) {
						progress.highScores[progress.difficulty-1][progress.stage-1] = progress.score;
					}
					if (won || lost)
						repaint();

				}
			}
			else {
				try {
					Thread.sleep(40);
				} catch(Exception e) {
				
				}
				repaint();
			}
		}
	}
	
	/**
	 * Ignores key code -10. Other keys are decoded into gameAction and sent to the current
	 * screen's handler, and after that the soft keys (or star and pound) also run the corner icon
	 * actions. A right icon of type 1 or 10 re-enters here as the 5 key.
	 */
	public final void keyPressed(int keyCode) {
		
		if(keyCode  == -10) {
			return;
		}
		try {
			// Any exception from the player, including a null one before music starts, is
			// swallowed.
			midiPlayer.getState();
		} catch(Exception e) {
			
		}
		
		try {
			gameAction = getGameAction(keyCode);
		} 
		catch(Exception e) {
			gameAction = 0xFFFFD8F0;
		}
		
		switch(state) {
			case 0:
			onLoadingKey(keyCode);
			break;
	
			case 1:
			onSplashKey(keyCode);
			break;
	
			case 3:
			onTitleKey(keyCode);
			break;
			
			case 4:
			onLanguageMenuKey(keyCode);
			break;
	
			case 5:
			onSoundQuestionKey(keyCode);
			break;
	
			case 6:
			onMainMenuKey(keyCode);
			break;
	
			case 7:
			onQuitQuestionKey(keyCode);
			break;
	
			case 8:
			onAboutKey(keyCode);
			break;
	
			case 9:
			onHelpPage1Key(keyCode);
			break;
	
			case 10:
			onOptionsMenuKey(keyCode);
			break;
	
			case 11:
			onHighScoresKey(keyCode);
			break;
	
			case 12:
			onContinueQuestionKey(keyCode);
			break;
	
			case 13:
			onDifficultyMenuKey(keyCode);
			break;
	
			case 14:
			onStageMenuKey(keyCode);
			break;
	
			case 15:
			onGameKey(keyCode);
			break;
	
			case 16:
			onHelpPage2Key(keyCode);
			break;
			
			case 17:
			onPauseMenuKey(keyCode);
			break;
			
			default:
			break;
			
		}
		
		
		// soft keys (or * and #) trigger the corner icons
		if(keyCode == -6 || keyCode == KEY_STAR) {
			dispatchAction(0);
		}
		
		else if(keyCode == -7 || keyCode == KEY_POUND) {
			dispatchAction(2);
		}
	}
		
		

	/**
	 * Draws the centred loading text and a bar filled in proportion to loadProgress/loadTotal;
	 * with a 128-pixel screen the bar is 94 pixels, and 19 of 37 steps fill 91*19/37 = 46 of them.
	 */
	private void drawLoadingBar(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(bgColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		app.font.drawStringCentered(graphics, getWidth() / 2, getHeight() / 2, app.font.texts[0]);

		int barX = sideMargin;
		int barY = getHeight() / 2 + BitmapFont.lineHeight;
		int barWidth = getWidth() - 2 * sideMargin;

		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(borderColor);
		graphics.drawRect(barX, barY, barWidth, 6);

		graphics.setColor(fillColor);
		graphics.fillRect(barX + 1, barY + 1, barWidth - 1, 5);

		graphics.setColor(borderColor);
		graphics.fillRect(barX + 2, barY + 2, (barWidth - 3) * loadProgress / loadTotal, 3);
	}
	private void onLoadingKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
	}

	private void drawSplash(Graphics graphics)
	{
		drawBackdrop(graphics, textColor, images[0]);
	}
	/**
	 * Fire or the 5 key skips the rest of the splash delay; the soft keys do nothing here.
	 */
	private void onSplashKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			advanceScreen();
		}
	}

	private void drawTitle(Graphics graphics)
	{
		drawBackdrop(graphics, lightColor, images[1]);

	}
	private void onTitleKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			advanceScreen();
		}
	}

	private void drawMainMenu(Graphics graphics)
	{
		drawBackground(graphics);
		
		drawMenuItems(graphics, images[3], mainMenuIds, topGap + images[4].getHeight(), selectedIndex);
	}
	/**
	 * Fire or 5 opens the selected entry, and up/down move with wraparound. Without the extra
	 * entry the last index, 5, is raised to 6 so it still reaches the quit question; with it, 5
	 * opens the address and 6 quits. Entry 0 asks whether to continue when a game is in progress,
	 * otherwise goes to the difficulty menu.
	 */
	private void onMainMenuKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			switch(exlEnabled || selectedIndex < 5 ? selectedIndex : selectedIndex + 1) {
				
				case 0:
					if (progress.inProgress) setScreen(12);
					else setScreen(13);
				break;
				
				case 1:
					highScoreStage = 0;
					setScreen(11);
				break;
	
				case 2:
					setScreen(10);
				break;
				
				case 3:
					setScreen(9);
				break;
				
				case 4:
					setScreen(8);
				break;
				
				case 5:
					try {
						// A failed platform request is ignored and the menu stays as it was.
						app.platformRequest(exlUrl);
					} catch(ConnectionNotFoundException e) { }
				break;
				
				case 6:
				setScreen(7);
				break;
			}
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = mainMenuIds.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % mainMenuIds.length;
		}
		else {
			System.out.println(" .. .. ");
		}
	}

	private void drawQuitQuestion(Graphics graphics)
	{
		drawBackground(graphics);

		drawTitleBar(graphics, app.font.texts[quitQuestionTitleId]);
		drawMenuItems(graphics, images[3], quitQuestionIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onQuitQuestionKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			// The first answer quits the application; the other returns to the main menu.
			if(selectedIndex == 0) {
				DBlocksDeluxe.quitApp();
				return;
			}
			
			setScreen(6);
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = menuItems.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % menuItems.length;
		}
	}

	private void drawAbout(Graphics graphics)
	{
		drawScrollList(graphics, listHeight, 17, 25, scrollTop, scrollBottom, visibleLines, pageLines);
	}
	/**
	 * Moves the 1-based window one line at a time: down stops when scrollBottom would pass
	 * pageLines, up stops at scrollTop 1. With 20 lines and 8 visible, the window runs from 1..8
	 * to 13..20.
	 */
	private void onAboutKey(int keyCode)
	{	
		if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			if(scrollBottom + 1 > pageLines) return;
			scrollTop = scrollTop + 1;
			scrollBottom = scrollBottom + 1;
		}
		else if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			if(scrollTop -1 <= 0) return;
			scrollTop = scrollTop - 1;
			scrollBottom = scrollBottom - 1;
		}
	}

	/**
	 * The banner is drawn again over the page background before the scrolling text.
	 */
	private void drawHelpPage2(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.drawImage(images[4], getWidth() / 2, 0, 17);
		
		drawScrollList(graphics, listHeight, 27, 24, scrollTop, scrollBottom, visibleLines, pageLines);
	}
	private void onHelpPage2Key(int keyCode)
	{
		if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			if(scrollBottom + 1 > pageLines) return;
			scrollTop = scrollTop + 1;
		    scrollBottom = scrollBottom + 1;
		}
		else if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			if(scrollTop -1 <= 0) return;
			scrollTop = scrollTop - 1;
			scrollBottom = scrollBottom - 1;
		}
	}

	private void drawHelpPage1(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.drawImage(images[4], getWidth() / 2, 0, 17);

		drawScrollList(graphics, listHeight, 16, 23, scrollTop, scrollBottom, visibleLines, pageLines);
	}
	private void onHelpPage1Key(int keyCode)
	{
		if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			if(scrollBottom + 1 > pageLines) return;
			scrollTop = scrollTop + 1;
			scrollBottom = scrollBottom + 1;
		}
		else if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			if(scrollTop -1 <= 0) return;
			scrollTop = scrollTop - 1;
			scrollBottom = scrollBottom - 1;
		}
	}

	private void drawOptionsMenu(Graphics graphics)
	{
		drawBackground(graphics);

		drawTitleBar(graphics, app.font.texts[optionsTitleId]);
		drawMenuItems(graphics, images[3], optionsMenuIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onOptionsMenuKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		// Entry 0 opens the sound question and entry 1 the language menu; since menuReached is
		// set, both return here afterwards.
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			switch(selectedIndex) {
				case 0:
				setScreen(5);
				break;

				case 1:
				setScreen(4);
				break;
			}
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = menuItems.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % menuItems.length;
		}
	}

	/**
	 * Draws the stage title, then one row per difficulty with its best score for highScoreStage,
	 * or "????" when none is stored (-1). The score panel is centred vertically in the space under
	 * the title panel.
	 */
	private void drawHighScores(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		drawBackground(graphics);
		for (int i = 0; i <= getWidth() / images[5].getWidth(); i++)
			graphics.drawImage(images[5], i * images[5].getWidth(), 0, anchor);
		graphics.drawImage(images[4], getWidth() / 2, 0, 17);

		drawPanel(graphics, -innerPad, images[5].getHeight() + innerPad,
		          getWidth() + 2 * innerPad, BitmapFont.lineHeight + 2 * innerPad,
		          selectedColor, frameColor);

		app.font.drawStringCentered(graphics, getWidth() / 2, images[5].getHeight() + innerPad + innerPad,
		                    app.font.texts[52] + " " + app.font.texts[37 + highScoreStage]);

		graphics.setClip(0, 0, getWidth(), getHeight());
		
		int bottomSpace = getHeight() - (images[5].getHeight() + innerPad + 2 * innerPad + BitmapFont.lineHeight + margin);
		// Gap between score rows by screen height: innerPad below 100 pixels, one line height
		// below 200, otherwise one and a half lines.
		int scoreGap = (getHeight() < 100) ? innerPad : ((getHeight() < 200) ? BitmapFont.lineHeight : 3 * BitmapFont.lineHeight / 2);
		int textY = 2 * innerPad + 3 * BitmapFont.lineHeight + 4 * scoreGap;
		int panelX = -innerPad;
		int panelY = images[5].getHeight() + innerPad + 2 * innerPad + BitmapFont.lineHeight + (bottomSpace - textY) / 2;
		int panelWidth = getWidth() + 2 * innerPad;
		int panelHeight = textY;

		drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, selectedColor, frameColor);

		int i;
		int innerWidth = 0;
		// Score values start right of the widest difficulty label so the columns line up.
		for(i = 0; i < 3; i++) {
			innerWidth = Math.max(innerWidth, BitmapFont.stringWidth(app.font.texts[33+i] + " : "));
		}

		for(i = 0; i < 3; i++) {
			app.font.drawString(graphics, sideMargin, panelY + innerPad + scoreGap + (BitmapFont.lineHeight + scoreGap) * i, app.font.texts[33+i] + " : ");
			if(progress.highScores[i][highScoreStage] != -1)
				app.font.drawString(graphics, 2* sideMargin + innerWidth, panelY + innerPad + scoreGap + (BitmapFont.lineHeight + scoreGap) * i, String.valueOf(progress.highScores[i][highScoreStage]));
			else
				app.font.drawString(graphics, 2* sideMargin + innerWidth, panelY + innerPad + scoreGap + (BitmapFont.lineHeight + scoreGap) * i, "????");
		}
	}
	private void onHighScoresKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
	}

	private void drawContinueQuestion(Graphics graphics)
	{
		drawBackground(graphics);

		drawTitleBar(graphics, app.font.texts[continueQuestionTitleId]);
		drawMenuItems(graphics, images[3], continueQuestionIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onContinueQuestionKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		// The second answer starts over through the difficulty menu; the first resumes the stored
		// game, since state 15 reached from here only sets playing.
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			if (selectedIndex == 1) setScreen(13);
			else {
				progress.clearScores();
				setScreen(15);
			}
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = continueQuestionIds.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % continueQuestionIds.length;
		}
	}

	private void drawDifficultyMenu(Graphics graphics)
	{
		drawBackground(graphics);
		
		drawTitleBar(graphics, app.font.texts[difficultyTitleId]);
		drawMenuItems(graphics, images[3], difficultyMenuIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onDifficultyMenuKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			// Difficulty is stored 1-based, so the first entry is 1; the game loop and high-score
			// table subtract one.
			progress.difficulty = selectedIndex + 1;
			
			setScreen(14);
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = difficultyMenuIds.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % difficultyMenuIds.length;
		}
	}

	private void drawStageMenu(Graphics graphics)
	{
		drawBackground(graphics);

		drawTitleBar(graphics, app.font.texts[stageTitleId]);
		drawMenuItems(graphics, images[3], stageMenuIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onStageMenuKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			// Stage is stored 1-based as well; entering state 15 from this menu starts the new
			// game.
			progress.stage =  selectedIndex + 1;
			
			setScreen(15);
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = stageMenuIds.length - 1;
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % stageMenuIds.length;
		}
	}

	// text id of the message for the current random event
	private int messageIndex() {
		// The first flag that is set wins, in this order, so only one message shows even if
		// several flags are on.
		return altMode ? 44 : mirrored ? 45 : !fireEnabled ? 43 : drillMode ? 41 : wormMode ? 42 : hammerMode ? 46 : 47;
	}

	/**
	 * Draws 15 star frames at random cells on every paint, picking one of four frames of the strip
	 * each time, so the sparkle changes from frame to frame.
	 */
	private void drawSparks(Graphics graphics) {
		for (int i = 0; i < 15; i++) {
			int x = boardX + 1 + Piece.randomInt((boardWidth-1) * tileSize);
			int y = boardY + 1 + Piece.randomInt((boardHeight-1) * tileSize);
			graphics.setClip(x, y, tileSize, tileSize);
			graphics.drawImage(images[31], x - Piece.randomInt(4) * tileSize, y, anchor);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}
	/**
	 * The gauge images hold three rows, one per speed level. Each draw clips to a third of the
	 * image height and shifts the image up by speedLevel thirds so only that row shows, then draws
	 * the moving 4-pixel block and the overlay row on top.
	 */
	private void drawGauge(Graphics g) {
		g.setClip(getWidth() - rightMargin - images[18].getWidth(),
		          boardY + gapY*3 + images[16].getHeight() + images[17].getHeight() ,
		          images[18].getWidth() , images[18].getHeight() / 3);
		g.drawImage(images[18],
		            getWidth() - rightMargin - images[18].getWidth() ,
		            boardY + gapY*3 + images[16].getHeight() + images[17].getHeight( ) - speedLevel*(images[18].getHeight()/3), anchor);

		g.setClip(getWidth() - rightMargin - images[18].getWidth() + 1,
		          boardY + gapY*3 + images[16].getHeight() + images[17].getHeight(),
		          images[18].getWidth() - 2, images[18].getHeight() / 3);

		g.setColor(gaugeColors[speedLevel]);
		g.fillRect(getWidth() - rightMargin - images[18].getWidth() + gaugePos * 4 ,
		           boardY + gapY*3 + images[16].getHeight() + images[17].getHeight( ), 4, images[18].getHeight() / 3);

		g.setClip(getWidth() - rightMargin - images[18].getWidth(),
		          boardY + gapY*3 + images[16].getHeight() + images[17].getHeight(),
		          images[18].getWidth() , images[18].getHeight() / 3 );
		g.drawImage(images[30],
		            getWidth() - rightMargin - images[30].getWidth() ,
		            boardY + gapY*3 + images[16].getHeight() + images[17].getHeight() - speedLevel*(images[30].getHeight()/3), anchor);

		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Tiles the backdrop, then the board background clipped to the board, then the next-piece
	 * frame and the counters panel right-aligned at the right margin (anchor 24 is TOP | RIGHT).
	 */
	private void drawBoard(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		int cols = getWidth() / images[19].getWidth();
		int rows = getHeight() / images[19].getHeight();
		for (int y = 0; y <= rows; y++)
			for (int x = 0; x <= cols; x++)
				graphics.drawImage(images[19], x * images[19].getWidth(), y * images[19].getHeight(), anchor);

		graphics.setClip(boardX+1, 0, boardWidth*tileSize, boardHeight*tileSize + boardY + 1);
		for (int y = 0; y < getHeight() / images[6].getHeight()+1; y++) {
			for (int x = 0; x < getWidth() / images[6].getWidth()+1; x++) {
				graphics.drawImage(images[6], x * images[6].getWidth(), y * images[6].getWidth(), anchor);
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setClip(boardX+1, 0, boardWidth*tileSize, boardHeight*tileSize + boardY + 1);
		cols = getWidth() / images[6].getWidth();
		rows = getHeight() / images[6].getHeight();
		for (int y = 0; y <= rows; y++) {
			for (int x = 0; x <= cols; x++) {
				graphics.drawImage(images[6], x * images[6].getWidth(), y * images[6].getHeight(), anchor);
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());

		graphics.drawImage(images[16], getWidth() - rightMargin, boardY + gapY, 24);
		graphics.drawImage(images[17], getWidth() - rightMargin, boardY + 2*gapY + images[16].getHeight(), 24);
		drawGauge(graphics);

		// Stages up to 3 show the next piece; later stages show a fixed image in its place.
		if (progress.stage <= 3) {
			if (nextPiece != null)
				nextPiece.draw(graphics);
		}
		else {
			graphics.drawImage(images[24], getWidth() - rightMargin - (images[16].getWidth() - images[24].getWidth())/2, boardY + gapY + (images[16].getHeight() - images[24].getHeight())/2, 24);
		}

		if (progress.stage <= 4) {
			if (nextPiece != null) {
				int digit, divisor = 100000;
				int number;
				int shift, xOff;
				xOff = 0;
				// The digit strip holds ten equal glyphs. Each digit clips a one-glyph window and
				// shifts the strip left by digit times glyph width. The score has six digits, so
				// 4250 draws 0, 0, 4, 2, 5, 0. Digits advance by glyph width minus one, so
				// neighbours share a pixel column.
				for (digit = 1, number = progress.score; digit <= 6; digit++, divisor /= 10) {
					shift = (images[20].getWidth()/10) * (number / divisor);
					number %= divisor;
					graphics.setClip( xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset,
					                  boardY+2*gapY + images[16].getHeight() + scoreDigitY, images[20].getWidth()/10, images[20].getHeight());
					graphics.drawImage(images[20],
					                   xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset - shift,
					                   boardY+2*gapY + images[16].getHeight() + scoreDigitY, anchor);

					xOff += images[20].getWidth()/10 - 1;
				}

				divisor = 100;
				xOff = 0;
				number = progress.lines;
				for (digit = 1; digit <= 3; digit++, divisor /= 10) {
					shift = (images[20].getWidth()/10) * (number / divisor);
					number %= divisor;
					graphics.setClip( xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset,
					                  boardY+2*gapY + images[16].getHeight() + linesDigitY, images[20].getWidth()/10, images[20].getHeight());
					graphics.drawImage(images[20],
					                   xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset - shift,
					                   boardY+2*gapY + images[16].getHeight() + linesDigitY, anchor);

					xOff += images[20].getWidth()/10 - 1;
				}

				divisor = 100;
				xOff = 0;
				number = progress.level;
				for (digit = 1; digit <= 3; digit++, divisor /= 10) {
					shift = (images[20].getWidth()/10) * (number / divisor);
					number %= divisor;
					graphics.setClip( xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset,
					                  boardY+2*gapY + images[16].getHeight() + levelDigitY, images[20].getWidth()/10, images[20].getHeight());
					graphics.drawImage(images[20],
					                   xOff + getWidth() - rightMargin - images[17].getWidth() + digitXOffset - shift,
					                   boardY+2*gapY + images[16].getHeight() + levelDigitY, anchor);

					xOff += images[20].getWidth()/10 - 1;
				}
			}
		}

		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Draws the board cells, then at most one of drill, worm and stones, hammer, or the falling
	 * piece, then the explosion and the message overlays.
	 */
	private void drawGame(Graphics graphics)
	{
		drawBoard(graphics);
		if (bonusAnim) {
			drawSparks(graphics);
		}

		for (int r = 0; r < boardHeight; r++) {
			boolean rowShown = true;
			
			// Rows being cleared are left out here and drawn below as star frames that slide one
			// tile per animation frame.
			for(int i = 0; i < highlightRows.length; i++)
				if (highlightRows[i] == r) {
					rowShown = false;
				}

			if (rowShown) {
				for (int c = 0; c < boardWidth; c++) {
					int col;
					if ((col = board[r][c]) != 0)
						drawColorTile(graphics, boardX + 1 + c * tileSize, boardY + 1 + r * tileSize, col);
				}
			}
		}
		
		if (rowsHighlighted) {
			
			for (int i = 0; i < highlightRows.length; i++) {
				if (highlightRows[i] != -1)
				{
					for (int c = 0; c < boardWidth; c++) {
						int sx = boardX + 1 + c * tileSize - clearFrame * tileSize;
						int sy = boardY + 1 + highlightRows[i] * tileSize;
						graphics.setClip(boardX + 1 + c * tileSize, boardY + 1 + highlightRows[i] * tileSize, tileSize, tileSize);
						graphics.drawImage(images[31], sx, sy, anchor);
					}
				}
			}
			graphics.setClip(0, 0, getWidth(), getHeight());
			
		}
		if (bonusAnim) {
			// The bonus image shows only while it is fully inside the board. Each paint moves it 8
			// pixels sideways, turning at the board edges, and up by the remaining distance
			// divided by the ticks left: at bonusY 120, boardY 0 and bonusTimer 35 it rises 3
			// pixels.
			if (bonusY > boardY && bonusX > boardX && bonusX + 36 < boardX + boardWidth*tileSize) {
				graphics.drawImage(images[27], bonusX, bonusY, anchor);
			}
			
			if (bonusDir) {
				bonusX += 8;
				if (bonusX + 36 > boardX + boardWidth*tileSize) {
					bonusX -= 8;
					bonusDir = !bonusDir;
				}
			} else {
				bonusX -= 8;
				if (bonusX < boardX) {
					bonusX += 8;
					bonusDir = !bonusDir;
				}
			}
			bonusY -= (bonusY - boardY) / bonusTimer;
		}
		
		if(drillMode) {
			// Centres the 15-pixel-wide drill frame over its three columns and clips it at the
			// board bottom.
			int x = drillCol * tileSize + boardX + 2 + (tileSize*3 - 15)/2;
			int y = boardY + drillRow * tileSize + 2;
			
			if (drillFiring) {
				if (y + images[28].getHeight() > boardHeight * tileSize) {
					graphics.setClip(x, y, images[28].getWidth()/drillFrames, boardHeight * tileSize - y);
				}
				else {
					graphics.setClip(x, y, images[28].getWidth()/drillFrames, images[28].getHeight());
				}
				
				graphics.drawImage(images[28], x - drillFrame * images[28].getWidth() / drillFrames, y, anchor);
			}
		}
		else if(wormMode || bombExploding) {
			if (wormMode) {
				graphics.setClip(0, 0, getWidth(), getHeight());
				drawWormTail(graphics,
					boardX + 1 + ((Point)worm.elementAt(0)).x * tileSize,
					boardY + 1 + ((Point)worm.elementAt(0)).y * tileSize);
				
				drawWormBody(graphics,
					boardX + 1 + ((Point)worm.elementAt(1)).x * tileSize,
					boardY + 1 + ((Point)worm.elementAt(1)).y * tileSize);
					
				drawWormHead(graphics,
					boardX + 1 + ((Point)worm.elementAt(2)).x * tileSize,
					boardY + 1 + ((Point)worm.elementAt(2)).y * tileSize);
			}
			
			graphics.setClip(0, 0, getWidth(), getHeight());
			for (int i = stones.size()-1; i >= 0; i--) {
				graphics.drawImage(images[14],
					boardX + 1 + ((Point)stones.elementAt(i)).x * tileSize,
					boardY + 1 + ((Point)stones.elementAt(i)).y * tileSize, anchor);
			}
		}
		else if(hammerMode) {
			// While the hammer falls it blinks between two frames of its strip. During the landing
			// delay, even ticks draw explosion frames over its whole column and row, picked by
			// position modulo 4.
			if (hammerTimer == 0) {
				graphics.setClip(boardX + 1 + hammerCol * tileSize, boardY + 1 + hammerRow * tileSize, tileSize, tileSize);
				graphics.drawImage(images[25], boardX+1 + hammerCol * tileSize - toInt(hammerBlink) * tileSize, boardY+1 + hammerRow * tileSize, anchor);
			}
			else if (hammerTimer % 2 == 0) {
				int r;
				int width = images[26].getWidth()/4;
				
				for (r = boardHeight-1; r >= 0; r--) {
					graphics.setClip(boardX+1 + hammerCol * tileSize, boardY+1 + r * tileSize, tileSize, tileSize);
					graphics.drawImage(images[26], boardX+1 + hammerCol * tileSize - (r%4) * width, boardY+1 + r * tileSize, anchor);
				}
				for (int c = boardWidth-1; c >= 0; c--) {
					graphics.setClip(boardX+1 + c * tileSize, boardY+1 + hammerRow * tileSize, tileSize, tileSize);
					graphics.drawImage(images[26], boardX+1 + c * tileSize - (c%4) * width, boardY+1 + hammerRow * tileSize, anchor);
				}
			}
		} 
		else {
			// The falling piece is drawn through lastPiece, which placeAndCount sets to the same
			// object as fallingPiece.
			if(lastPiece != null)
				lastPiece.draw(graphics);
		}

		if(bombExploding) {
			try {
				// The explosion starts one cell up and left of the stone and steps through five
				// frames as explodeTimer falls: 25 gives frame 0 and 5 gives frame 4.
				graphics.setClip(boardX+1 + (bombCol-1) * tileSize, boardY+1 + (bombRow-1) * tileSize,
					images[29].getWidth() / 5, images[29].getHeight());
				graphics.drawImage(images[29],
					boardX+1 + (bombCol-1) * tileSize - (5 - (explodeTimer+1)/5) * images[29].getWidth() / 5,
					boardY+1 + (bombRow-1) * tileSize, anchor);
				graphics.setClip(0, 0, getWidth(), getHeight());
			}
			catch (Exception e) {
			}
		}

		if (levelUpPending)
			drawMessage(graphics, app.font.texts[36] + " " + progress.level);
		else if (messageShown || eventOver)
			drawMessage(graphics, app.font.texts[messageIndex()]);
		
		if (lost)
			drawMessage(graphics, app.font.texts[51]);
		else if (won) {
			graphics.setClip(0, 0, getWidth(), getHeight()); 
			for(int r = 0; r < boardHeight; r++) {
				for(int c = 0; c < boardWidth; c++) {
					drawColorTile(graphics, boardX + 1 + c * tileSize, boardY + 1 + r * tileSize, Piece.randomColor());
				}
			}

			System.out.println("bah alors?"+(screenTimer % 100));
			// screenTimer rises by one per tick in this screen, so text 50 shows for 75 ticks out
			// of every 100 and text 14 for the other 25.
			if(screenTimer % 100 >= 25) {
				System.out.println("beuha!");
				drawMessage(graphics, app.font.texts[50]);
			} else {
				System.out.println("beuha! 2 l'heureux tour...");
				drawMessage(graphics, app.font.texts[14]);
			}
		}
			
		if(!playing)
			drawMessage(graphics, app.font.texts[48]);
	}
	
	/**
	 * Ignored while the game is lost, levelling up, showing a message or paused. Each press first
	 * clears all held flags, so only one direction is held at a time until keyReleased. In worm
	 * mode the direction keys steer the worm and fire starts it; otherwise they move the piece and
	 * fire hard-drops.
	 */
	private void onGameKey(int keyCode) {
		
	
		if (lost || levelUpPending || messageShown || !playing)
			return;
		
		softDropHeld = leftHeld = rightHeld = false;
		
		switch (gameAction) {
			
			case Canvas.LEFT:
				if (wormMode)
					wormDir = Canvas.LEFT;
				else
					leftHeld = true;
				break;
			
			case Canvas.RIGHT:
				if (wormMode)
					wormDir = Canvas.RIGHT;
				else
					rightHeld = true;
				break;
			
			case Canvas.DOWN:
				if (wormMode)
					wormDir = Canvas.DOWN;
				else {
					softDropCount = 1;
					softDropHeld = true;
				}
				break;
			
			case Canvas.FIRE:
				// The right soft key can decode as fire; it is kept from hard-dropping so it only
				// triggers its corner icon.
				if (keyCode == -7)
					break;
				if (wormMode)
					wormStarted = true;
				else if (!fireEnabled)
					break;
				else
					fallingPiece.hardDrop();
				break;
			
			default:
				// Number keys are checked here only when getGameAction gave no matching action for
				// them.
				switch (keyCode) {
				case KEY_NUM4:
					if (wormMode)
						wormDir = Canvas.LEFT;
					else
						leftHeld = true;
					break;
					
				case KEY_NUM5:
					if (wormMode)
						wormStarted = true;
					else if (!fireEnabled)
						break;
					else
						fallingPiece.hardDrop();
				break;
					
				case KEY_NUM6:
					if (wormMode)
						wormDir = Canvas.RIGHT;
					else
						rightHeld = true;
					break;
					
				case KEY_NUM8:
					if (wormMode)
						wormDir = Canvas.DOWN;
					else
						softDropHeld = true;
					break;
				}
			break;
		}
	}

	/**
	 * Laid out like drawMenuItems but with its own cursor and rows. The second row shows the sound
	 * setting with arrows on both sides, and the highlight uses pauseCursor.
	 */
	private void drawPauseMenu(Graphics graphics) {
		
		drawBackground(graphics);
		
		drawTitleBar(graphics, app.font.texts[pauseTitleId]);
		
		int top = topGap + rowHeight;
		int width = menuWidth(pauseMenuIds);
		int y = top + (getHeight() - (top + margin + rowHeight * pauseMenuIds.length + frameRects[4][3] + frameRects[5][3])) / 2;

		graphics.setClip(0, 0, getWidth(), getHeight());
		drawFrame(graphics, images[3], (getWidth() - width) / 2, y, width, pauseMenuIds.length);

		for(int i = 0; i < pauseMenuIds.length; i++) {
			if(i == pauseCursor) {
				graphics.setClip(0, 0, getWidth(), getHeight());
				drawSlice(graphics, images[3], frameRects[15], (getWidth() - width) / 2, y + rowHeight * i + frameRects[4][3]);
				drawSlice(graphics, images[3], frameRects[16], (getWidth() - width) / 2 + width - frameRects[16][2], y + rowHeight * i + frameRects[5][3]);
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(selectedColor);
				graphics.fillRect((getWidth() - width) / 2 + frameRects[4][2], y + rowHeight * i + frameRects[4][3], width - frameRects[4][2] - frameRects[5][2], rowHeight);
			}
		}

		app.font.drawStringCentered(graphics, getWidth() / 2, y + (rowHeight - BitmapFont.lineHeight) / 2 + frameRects[4][3], app.font.texts[pauseMenuIds[0]]);

		// arrows on both sides of the sound entry
		int arrowOffset = BitmapFont.stringWidth(app.font.texts[pauseMenuIds[1]] + app.font.texts[3] + ": ") / 2 + 5;
		graphics.setClip(getWidth() / 2 + arrowOffset, y + rowHeight + (rowHeight - frameRects[13][3]) / 2 + frameRects[4][3], frameRects[13][2], frameRects[13][3]);
		graphics.drawImage(images[3], getWidth() / 2 - frameRects[13][0] + arrowOffset, y + rowHeight + (rowHeight - frameRects[13][3]) / 2 + frameRects[4][3] - frameRects[13][1], anchor);
		graphics.setClip(getWidth() / 2 - frameRects[12][2] - arrowOffset, y + rowHeight + (rowHeight - frameRects[12][3]) / 2 + frameRects[4][3], frameRects[12][2], frameRects[12][3]);
		graphics.drawImage(images[3], getWidth() / 2 - frameRects[12][2] - frameRects[12][0] - arrowOffset, y + rowHeight + (rowHeight - frameRects[12][3]) / 2 + frameRects[4][3] - frameRects[12][1], anchor);

		String soundText = app.font.texts[4];
		System.out.println("snd_str = " + soundText);
		if(app.pref.soundOn) {
			soundText = app.font.texts[3];
			System.out.println("bah, ca change... " + soundText);
		}

		app.font.drawStringCentered(graphics, getWidth() / 2, y + rowHeight + (rowHeight - BitmapFont.lineHeight) / 2 + frameRects[4][3], app.font.texts[pauseMenuIds[1]] + ": " + soundText);
		app.font.drawStringCentered(graphics, getWidth() / 2, y + rowHeight * 2 + (rowHeight - BitmapFont.lineHeight) / 2 + frameRects[4][3], app.font.texts[pauseMenuIds[2]]);
		app.font.drawStringCentered(graphics, getWidth() / 2, y + rowHeight * 3 + (rowHeight - BitmapFont.lineHeight) / 2 + frameRects[4][3], app.font.texts[pauseMenuIds[3]]);

	}
	
	/**
	 * Entry 0 resumes, 1 toggles sound (left and right do too), 2 restarts with the same
	 * difficulty and stage, and 3 returns to the main menu, first recording the score if the game
	 * had ended.
	 */
	private void onPauseMenuKey(int keyCode) {
		
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			
			if(pauseCursor == 0) {
				setScreen(15);
				return;
			}
			
			if(pauseCursor == 1) {
				app.pref.soundOn = !app.pref.soundOn;
				
				if(app.pref.soundOn)
					playMusic(0);
				else
					stopMusic();
				
				System.out.println("son: "+app.pref.soundOn);
				return;
			}
			
			if(pauseCursor == 2) {
				progress.newGame();
				startNewGame();
				setScreen(15);
				return;
			}
			
			if(lost || won) {
				progress.inProgress = false;
				if(progress.score > progress.highScores[progress.difficulty-1][progress.stage-1]) {
					progress.highScores[progress.difficulty-1][progress.stage-1] = progress.score;
				}
				
				if (won)
					repaint();
			}
			setScreen(6);
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			pauseCursor--;
			if(pauseCursor < 0) pauseCursor = pauseMenuIds.length - 1;
			return;
		}
		
		if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			pauseCursor = (pauseCursor + 1) % pauseMenuIds.length;
			return;
		}
		
		if(keyCode == KEY_NUM6 || gameAction == Canvas.RIGHT) {
			
			if(pauseCursor == 1) {
				app.pref.soundOn = !app.pref.soundOn;

				if(app.pref.soundOn)
					playMusic(0);
				else
					stopMusic();

				System.out.println("son: "+app.pref.soundOn);
			}
			return;
		}
		
		if(keyCode == KEY_NUM4 || gameAction == Canvas.LEFT) {
			
			if(pauseCursor == 1) {
				app.pref.soundOn = !app.pref.soundOn;
				
				if(app.pref.soundOn)
					playMusic(0);
				else
					stopMusic();
				
				System.out.println("son: "+app.pref.soundOn);
			}
		}
		
	}


	/**
	 * The title asks the question in the highlighted language, so it changes while the player
	 * scrolls; the index is clamped to the array bounds.
	 */
	private void drawLanguageMenu(Graphics graphics)
	{
		drawBackground(graphics);
		drawTitleBar(graphics, BitmapFont.languageQuestions[selectedIndex > -1 && selectedIndex < languageMenuIds.length ? selectedIndex : 0]);
		drawMenuItems(graphics, images[3], languageMenuIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onLanguageMenuKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		// Texts and the flag reload only when the language actually changes. Before menuReached,
		// advanceScreen leads on to the sound question; afterwards the options menu opens.
		if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE) {
			
			if(app.pref.language != selectedIndex) {
				app.pref.language = selectedIndex;

				app.font.loadLanguage(app.pref.language);
				BitmapFont.loadLanguageFlag(app.pref.language);
			}
			
			if(menuReached) {
				setScreen(10);
				return;
			}
			else advanceScreen();
			return;
		}
		
		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP) {
			selectedIndex--;
			if(selectedIndex < 0) selectedIndex = languageMenuIds.length - 1;
			updateState();
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
			selectedIndex = (selectedIndex + 1) % languageMenuIds.length;
			updateState();
		}
		
	}

	private void drawSoundQuestion(Graphics graphics)
	{
		drawBackground(graphics);

		drawTitleBar(graphics, app.font.texts[soundQuestionTitleId]);
		drawMenuItems(graphics, images[3], soundQuestionIds, topGap + images[4].getHeight() + rowHeight, selectedIndex);
	}
	private void onSoundQuestionKey(int keyCode)
	{
		if(keyCode == -6) {
			return;
		}
		
		if(keyCode == -7) {
			return;
		}
		
		// With two entries any up or down press toggles the selection.
		if(keyCode != KEY_NUM5 && gameAction != Canvas.FIRE) {
			if(keyCode == KEY_NUM2 || gameAction == Canvas.UP || keyCode == KEY_NUM8 || gameAction == Canvas.DOWN) {
				selectedIndex = (selectedIndex + 1) % 2;
			}
			return;
		}
		
		// The first entry turns music on, and the choice is saved as soon as the next screen is
		// set.
		app.pref.soundOn = selectedIndex == 0;
		if(app.pref.soundOn)
			playMusic(0);
		else
			stopMusic();
		
		System.out.println("splashsound son: "+app.pref.soundOn);
		if(menuReached)
			setScreen(10);
		else
			setScreen(6);
		app.pref.saveProgress();
	}

	// frame of the corner icon strip for an icon type
	private static int iconFrame(int iconType)
	{
		switch(iconType) {
			case 1:
			case 16:
			case 27:
			case 28:
			case 53:
				return 2;
			case 10:
				return 3;
			case 11:
				return 4;
			case 12:
				return 0;
			case 18:
			case 26:
				return 1;
			default:
				return -1;
		}
	}

	/**
	 * Each icon clips a one-frame window in its corner and shifts the strip so the chosen frame
	 * falls inside it; for frame 3 of width w, the right icon draws the strip at screen width
	 * minus 4w.
	 */
	private void drawSideIcons(Graphics g)
	{
		if(rightIconType != -1) {
			g.setClip(getWidth() - images[34].getWidth() / 5, getHeight() - images[34].getHeight(), images[34].getWidth() / 5, images[34].getHeight());
			g.drawImage(images[34], getWidth() - images[34].getWidth() / 5 - images[34].getWidth() / 5 * iconFrame(rightIconType), getHeight() - images[34].getHeight(), anchor);
		}
		if(leftIconType != -1) {
			g.setClip(0, getHeight() - images[34].getHeight(), images[34].getWidth() / 5, images[34].getHeight());
			g.drawImage(images[34], 0 - images[34].getWidth() / 5 * iconFrame(leftIconType), getHeight() - images[34].getHeight(), anchor);
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Action 0 is the left soft key and 2 the right. Left icon 12 pauses the game (stopping the
	 * loop's play updates and saving progress) or returns to the main menu from other screens; 18
	 * opens the quit question; 11 goes back. The right icons cycle the high score stage, act as
	 * the 5 key, or swap help pages.
	 */
	private void dispatchAction(int action)
	{
		switch(action) {
			case 0:

			switch(leftIconType) {
				case 12:
				if (state == 15) {
					playing = false;
					progress.saveProgress();
					setScreen(17);
				}
				else
				setScreen(6);
				break;
				case 18:
				setScreen(7);
				break;
				case 11:
				switch(state) {
					case 4:
					case 5:
					setScreen(10);
					break;

					case 7:
					setScreen(6);
					break;
					case 17:
					setScreen(15);
					break;
				}
				break;
			}
			break;

			case 2:
			switch(rightIconType) {
				case 53:
				highScoreStage = (highScoreStage + 1) % 4;
				break;
				case 10:
				case 1:
				keyPressed(KEY_NUM5);
				break;

				case 27:
				setScreen(16);
				break;
				case 28:
				setScreen(9);
				break;
			}
			break;
		}
	}


	/**
	 * Does nothing unless sound is on. Stops any current player, then plays part 0 looping forever
	 * or the other tune once. The listener stops and restarts playback when the audio device
	 * becomes unavailable or available again. Failures are printed and never thrown.
	 */
	private void playMusic(int part)
	{

		if(DBlocksDeluxe.instance.pref.soundOn) {

				try {
					stopMusic();
				} catch(Exception ex) { ex.printStackTrace(); }

				if (part == 0 )
					midiStream = getClass().getResourceAsStream("/midi/sound1.mid");
				else
					midiStream = getClass().getResourceAsStream("/midi/sound2.mid");

				try {
					midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
					midiPlayer.addPlayerListener(new PlayerListener() {
						public void playerUpdate(Player player, String event, Object data) {
							if(DBlocksDeluxe.instance.pref.soundOn) {
								try {
									if (event.equals("deviceUnavailable"))
										player.stop();
									else if (event.equals("deviceAvailable"))
										player.start();
								} catch(Exception e) { e.printStackTrace(); }
							}
						}
					});
					midiPlayer.realize();
				} catch(Exception e) { e.printStackTrace(); }

				try {
					if (part == 0 )
						midiPlayer.setLoopCount(-1);
					else
						midiPlayer.setLoopCount(1);

					midiPlayer.start();
				} catch(Exception e) { e.printStackTrace(); }
			
			}	
	}

	/**
	 * Releases the player and its stream and drops the reference, so the next playMusic builds a
	 * new player.
	 */
	public final void stopMusic()
	{
		try {
			if (midiPlayer != null) {

				midiPlayer.stop();

				try { midiPlayer.deallocate(); midiPlayer.close(); midiStream.close(); } catch(Exception e) { e.printStackTrace(); }

				midiPlayer = null;
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Starts music except during start-up (states 0 to 5) and the game screen.
	 */
	public final void maybePlayMusic()
	{
			if (state != 15 && state != 0 && state != 1 && state != 3 && state != 4 && state != 2 &&  state != 5) {
				playMusic(0);
			}
	}
	
	/**
	 * Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
	 */
	private void drawBackdrop(Graphics g, int color, Image image) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(color );
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
	}

	/**
	 * Clips to the slice size at (x, y) and offsets the whole image so the slice's top-left lands
	 * there.
	 */
	private static final void drawSlice(Graphics g, Image img, int[] slice, int x, int y)
	{
		g.setClip(x, y, slice[2], slice[3]);
		g.drawImage(img, x - slice[0], y - slice[1], 20);
	}

	private static int toInt(boolean value) {
		return value ? 1 : 0;
	}
	
	private int maxTextWidth(int[] texts)
	{
		int textWidth = 0;

		for(int i = 0; i < texts.length; i++) {
			textWidth = Math.max(textWidth, BitmapFont.stringWidth(app.font.texts[texts[i]]));
		}
		return textWidth;
	}
	/**
	 * The frame spans the screen less both side margins, widened to fit the longest text, and
	 * rounded up to whole top-edge tiles plus both corners. With a 128-pixel screen and 14-pixel
	 * tiles: 94/14 = 6 remainder 10, so 7 tiles, giving 98 + 14 + 14 = 126.
	 */
	private int menuWidth(int[] texts)
	{
		int textWidth = maxTextWidth(texts);
		int screenWidth = Math.max(getWidth() - 2 * sideMargin, textWidth + 2 * padding);
		int contentWidth = 0;

		if(frameRects[2][2] != 0) {
			contentWidth = screenWidth / frameRects[2][2] + toInt(screenWidth % frameRects[2][2] != 0);
		}
		return contentWidth * frameRects[2][2] + frameRects[4][2] + frameRects[5][2];
	}
	/**
	 * Draws fill tiles, then the edges, then the corners last so they cover the edge ends; height
	 * is rows times rowHeight plus the top and bottom corner heights.
	 */
	private void drawFrame(Graphics g, Image img, int x, int y, int width, int rows)
	{
		int height = rows * rowHeight + frameRects[4][3] + frameRects[6][3];
		int cols = (width - (frameRects[4][2] + frameRects[5][2])) / frameRects[2][2];

		for(int r = 0; r < rows; r++) {
			for(int c = 0; c < cols; c++) {
				drawSlice(g, img, frameRects[14], x + frameRects[4][2] + c * frameRects[14][2], y + frameRects[4][3] + r * frameRects[14][3]);
			}
		}
		for(int r = 0; r < rows; r++) {
			drawSlice(g, img, frameRects[0], x, y + frameRects[4][3] + r * frameRects[0][3]);
			drawSlice(g, img, frameRects[1], x + width - frameRects[1][2], y + frameRects[5][3] + r * frameRects[1][3]);
		}
		for(int c = 0; c < cols; c++) {
			drawSlice(g, img, frameRects[2], x + frameRects[4][2] + c * frameRects[2][2], y);
			drawSlice(g, img, frameRects[3], x + frameRects[4][2] + c * frameRects[3][2], y + height - frameRects[3][3]);
		}

		drawSlice(g, img, frameRects[4], x, y);
		drawSlice(g, img, frameRects[5], x + width - frameRects[5][2], y);
		drawSlice(g, img, frameRects[6], x, y + height - frameRects[6][3]);
		drawSlice(g, img, frameRects[7], x + width - frameRects[7][2], y + height - frameRects[7][3]);
	}
	private void drawMenuItems(Graphics g, Image img, int[] ids, int y, int select)
	{
		int width = menuWidth(ids);

		// Shifts y so the frame is centred vertically between the given top and the bottom margin.
		y = y + (getHeight() - (y + margin + rowHeight * ids.length + frameRects[4][3] + frameRects[5][3])) / 2 ;
		
		g.setClip(0, 0, getWidth(), getHeight());
		drawFrame(g, img, (getWidth() - width) / 2, y, width, ids.length);

		for(int i = 0; i < ids.length; i++) {
			// The selected row is filled and ruled with a line above and below.
			if(i == select) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(selectedColor);
				g.fillRect((getWidth() - width) / 2 + frameRects[4][2], y + rowHeight * i + frameRects[4][3], width - frameRects[4][2] - frameRects[5][2], rowHeight);
				g.setColor(frameColor);
				g.drawLine((getWidth() - width) / 2 + frameRects[4][2], y + rowHeight * i + frameRects[4][3], (getWidth() - width) / 2 + frameRects[4][2] + width - (frameRects[4][2] + frameRects[5][2]) - 1, y + rowHeight * i + frameRects[4][3]);
				g.drawLine((getWidth() - width) / 2 + frameRects[4][2], y + rowHeight * i + frameRects[4][3] + rowHeight, (getWidth() - width) / 2 + frameRects[4][2] + width - (frameRects[4][2] + frameRects[5][2]) - 1, y + rowHeight * i + frameRects[4][3] + rowHeight);
			}
			app.font.drawStringCentered(g, getWidth() / 2, y + rowHeight * i + (rowHeight - BitmapFont.lineHeight)  / 2 + frameRects[4][3], app.font.texts[ids[i]]);
		}
	}

	/**
	 * A one-line panel centred vertically over the board, with the text centred inside it.
	 */
	private void drawMessage(Graphics g, String text) {
		g.setClip(boardX + 1, boardY+boardHeight*tileSize/2 - (BitmapFont.lineHeight + 2 * innerPad) / 2, boardWidth*tileSize, BitmapFont.lineHeight + 2 * innerPad);
		drawPanel(g, boardX+1, boardY+boardHeight*tileSize/2 - (BitmapFont.lineHeight + 2 * innerPad) / 2, boardWidth*tileSize, BitmapFont.lineHeight + 2 * innerPad, selectedColor, frameColor);
		app.font.drawStringCentered(g, boardX+1 + boardWidth*tileSize/2, boardY+boardHeight*tileSize/2 - (BitmapFont.lineHeight + 2 * innerPad) / 2 + innerPad, text);
	}
	/**
	 * The panel grows with the number of wrapped title lines.
	 */
	private void drawTitleBar(Graphics graphics, String title)
	{
		
		int titleLines = BitmapFont.wrappedLineCount(getWidth(), title);

		drawPanel(graphics, -innerPad, topGap + images[4].getHeight(),
		          getWidth() + 2 * innerPad, BitmapFont.lineHeight * titleLines + 2 * innerPad);
		app.font.drawWrapped(graphics, getWidth() >> 1, topGap + images[4].getHeight() + innerPad, getWidth(), 1, titleLines, title, true);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}
	/**
	 * Two-tone panel: top half in selectedColor, bottom half in shadowColor, an outline and a
	 * dividing line at mid-height.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width, int height)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		
		graphics.setColor(selectedColor);
		graphics.fillRect(x, y, width, height / 2);

		graphics.setColor(shadowColor);
		graphics.fillRect(x, y + height / 2, width, height / 2);

		graphics.setColor(frameColor);
		graphics.drawRect(x, y, width - 1, height - 1);

		graphics.setColor(lineColor);
		graphics.drawLine(x, y + height / 2, x + width - 1, y + height / 2);
	}
	/**
	 * Solid panel with a double outline made of three nested rectangles, the middle one in the
	 * fill colour.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor)
	{
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width - 1, height - 1);

		graphics.setColor(fillColor);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);

		graphics.setColor(borderColor);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	private void setList(int height, int id)
	{
		pageLines = BitmapFont.wrappedLineCount(getWidth() - 2 * textPad, app.font.texts[id]);
		listHeight = height;
		visibleLines = (listHeight - 6) / BitmapFont.lineHeight;
		scrollTop = 1;
		scrollBottom = visibleLines;
	}
	/**
	 * The scroll bar appears only when the text has more lines than fit. The thumb moves through
	 * pageLines - visibleLines + 1 positions along the track, indexed by scrollTop - 1.
	 */
	private void drawScrollList(Graphics g, int height, int titleId, int id, int scrollTop, int scrollBottom, int visibleLines, int pageLines)
	{
		drawBackground(g);

		drawTitleBar(g, app.font.texts[titleId]);

		int boxTop = images[4].getHeight() + 2* topGap + BitmapFont.lineHeight + 2*innerPad;

		drawPanel(g, -innerPad, boxTop, getWidth() + 2 * innerPad,
		               getHeight() - (boxTop + topGap + margin), selectedColor, frameColor);

		app.font.drawWrapped(g, textPad, boxTop + innerPad, getWidth() - 2 * textPad, scrollTop, scrollBottom, app.font.texts[id], false);

		if(pageLines > visibleLines) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(frameColor);
			g.drawLine(getWidth() - frameRects[10][2] / 2 - 2, boxTop + innerPad, getWidth() - frameRects[10][2] / 2 - 2, boxTop - innerPad + height - 1);
			g.setColor(frameColor);
			g.fillRect(getWidth() - frameRects[10][2] / 2 - 3, boxTop + frameRects[10][3] + (scrollTop - 1) * (height - 2 * frameRects[10][3] / 2) / (pageLines - visibleLines + 1),
			          3, (height - 2 * frameRects[10][3] / 2) / (pageLines - visibleLines + 1) - innerPad);  
			
			g.setClip(getWidth() - frameRects[10][2] - 1, boxTop + innerPad, frameRects[10][2], frameRects[10][3]);
			g.drawImage(images[3], getWidth() - frameRects[10][2] - frameRects[10][0] - 1, boxTop + innerPad - frameRects[10][1], anchor);
			g.setClip(getWidth() - frameRects[11][2] - 1, boxTop - innerPad + height - frameRects[11][3], frameRects[11][2], frameRects[11][3]);
			g.drawImage(images[3], getWidth() - frameRects[11][2] - frameRects[11][0] - 1, boxTop - innerPad + height - frameRects[11][3] - frameRects[11][1], anchor);
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Tiles the background, then the banner backdrop strip along the top, then the banner centred
	 * on it (anchor 17 is TOP | HCENTER).
	 */
	private void drawBackground(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());

		for(int y = 0; y < getHeight() / images[6].getHeight() + 1; y++) {
			for(int x = 0; x < getWidth() / images[6].getWidth() + 1; x++) {
				g.drawImage(images[6], x * images[6].getWidth(), y * images[6].getHeight(), anchor);
			}
		}

		for(int x = 0; x < getWidth() / images[5].getWidth() + 1; x++) {
			g.drawImage(images[5], x * images[5].getWidth(), 0, anchor);
		}

		g.drawImage(images[4], getWidth() / 2, 0, 17);

	}
	
	
	/**
	 * The worm starts vertical in column 5 at the top, tail first. moveWorm scans exactly ten
	 * stones, the number added here; a stone hit removes one but also ends worm mode, and the next
	 * worm event rebuilds the list.
	 */
	private void initWorm() {
		
		
		worm = new Vector(3);
		worm.addElement(new Point(5, 0));
		worm.addElement(new Point(5, 1));
		worm.addElement(new Point(5, 2));
		
		stones = new Vector(10);
		stones.addElement(new Point(5, 5));
		stones.addElement(new Point(8, 7));
		stones.addElement(new Point(2, boardHeight - 3));
		stones.addElement(new Point(6, boardHeight - 11));
		stones.addElement(new Point(boardWidth - 2, boardHeight - 6));
		stones.addElement(new Point(3, boardHeight - 9));
		stones.addElement(new Point(7, boardHeight - 7));
		stones.addElement(new Point(2, boardHeight - 5));
		stones.addElement(new Point(5, boardHeight - 3));
		stones.addElement(new Point(boardWidth - 2, boardHeight - 1));
		
	}
	
	/**
	 * Drops the worm and stones, then closes the empty rows left by cells the worm ate.
	 */
	private void clearWorm() {
		worm = null;
		stones     = null;
		
		wormDir = Canvas.DOWN;
		
		collapseEmptyRows();
	}

	// drops the rows above every empty row, at most 20 passes
	private void collapseEmptyRows() {
		int r = boardHeight-1;
		int passes = 0;
		while(r > 0 && passes < 20) {
			boolean clear = true;
			for(int c = boardWidth-1; c >= 0; c--) {
				if (board[r][c] != 0) {
					clear = false;
					break;
				}
			}
			if (clear) {
				for(int r2 = r; r2 > 0; r2--)
					for(int c2 = boardWidth-1; c2 >= 0; c2--)
						board[r2][c2] = board[r2-1][c2];
				for(int c2 = boardWidth-1; c2 >= 0; c2--)
					board[0][c2] = 0;
			} else {
				r--;
			}
			passes++;
		}
	}
	
	/**
	 * Advances one cell every third call: the tail takes the body's old cell, the body the head's
	 * old cell, and the head moves in wormDir, so a head at (5,2) moving down reaches (5,3).
	 * Leaving the board or any segment touching a stone ends the move with false, the stone also
	 * starting a bomb; otherwise the cell under the head is emptied.
	 */
	private boolean moveWorm() {
		wormStep++;
		if (wormStep == 3) {
			Point head = new Point(((Point)worm.elementAt(2)).x, ((Point)worm.elementAt(2)).y);
			Point tail = new Point(((Point)worm.elementAt(1)).x, ((Point)worm.elementAt(1)).y);
			Point body = new Point(((Point)worm.elementAt(2)).x, ((Point)worm.elementAt(2)).y);
			wormStep = 0;
			worm.setElementAt(tail, 0);
			worm.setElementAt(body, 1);
	
			switch (wormDir) {
				case Canvas.LEFT: head.x--; break;
				case Canvas.RIGHT: head.x++; break;
				case Canvas.DOWN: head.y++; break;
				default: break;
			}
			worm.setElementAt(head, 2);
	
			if (head.x < 0 || head.x >= boardWidth || head.y < 0 || head.y >= boardHeight)
				return false;
	
			for (int i = 9; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					if (((Point)worm.elementAt(j)).x == ((Point)stones.elementAt(i)).x &&
					      ((Point)worm.elementAt(j)).y == ((Point)stones.elementAt(i)).y) {
						bombExploding = true;
						bombCol = ((Point)stones.elementAt(i)).x;
						bombRow = ((Point)stones.elementAt(i)).y;
						stones.removeElementAt(i);
						return false;
					}
				}
			}
			board[head.y][head.x] = 0;
		}
		return true;
	}
	
	
	private void applyScale() {
		Piece.tileSize = tileSize;
	}

	/**
	 * Splits the free width into three equal gaps (left of the board, between board and panels,
	 * right edge) and the free height into four gaps between the side panels.
	 */
	private void layoutBoard()
	{
		gapX = (getWidth()-boardWidth*tileSize-images[16].getWidth())/3;
		gapY = (getHeight() - margin - images[16].getHeight() -images[17].getHeight() -images[18].getHeight()/3)/4;
		
		boardX = gapX;
		boardY = 0;
		rightMargin = gapX;
	}

	/**
	 * Turns on one of six events and flags its start message. Drill, worm and hammer end
	 * themselves, so the timed countdown is stopped for them.
	 */
	private void rollRandomEvent()
	{
		messageShown = true;
		switch(Piece.randomInt(6)) {
			case 0:
				mirrored = true;
				break;
			case 1:
				altMode = true;
				break;
			case 2:
				fireEnabled = false;
				break;
			case 3:
				drillMode = true;
				break;
			case 4:
				initWorm();
				wormMode = true;
				break;
			case 5:
				hammerMode = true;
				break;
			default:
				break;
		}
		if (drillMode || wormMode || hammerMode) {
			eventActive = false;
			eventTimer = 401;
		}
	}

	// true when a cell of the piece lies on an occupied board cell; a cell off the board ends the check with false
	public final boolean collides(Piece piece)
	{
		Point[] cells = piece.getCells();
		for(int i = 0; i < cells.length; i++) {
			int x = cells[i].x + piece.x;
			int y = cells[i].y + piece.y;
			if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight)
				return false;
			if (board[y][x] != 0)
				return true;
		}
		return false;
	}

	/**
	 * Body image is drawn whole at the cell; tail and head clip one cell of their strips.
	 */
	private void drawWormBody(Graphics g, int x, int y)
	{
		g.drawImage(images[23], x, y, anchor);
	}

	/**
	 * The tail frame follows the body's side: tail left of the body uses frame 3, right of it
	 * frame 1, and same column frame 0.
	 */
	private void drawWormTail(Graphics g, int x, int y)
	{
		g.setClip(x, y, tileSize, tileSize);
		if (((Point)worm.elementAt(0)).x < ((Point)worm.elementAt(1)).x)
			g.drawImage(images[21], x - 3 * tileSize, y, anchor);
		else if (((Point)worm.elementAt(0)).x > ((Point)worm.elementAt(1)).x)
			g.drawImage(images[21], x - tileSize, y, anchor);
		else
			g.drawImage(images[21], x, y, anchor);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * The head frame follows the steering direction: left uses frame 3, right frame 1, down frame
	 * 0.
	 */
	private void drawWormHead(Graphics g, int x, int y)
	{
		g.setClip(x, y, tileSize, tileSize);
		switch (wormDir) {
			case Canvas.LEFT:
				g.drawImage(images[22], x - 3 * tileSize, y, anchor);
				break;
			case Canvas.RIGHT:
				g.drawImage(images[22], x - tileSize, y, anchor);
				break;
			case Canvas.DOWN:
				g.drawImage(images[22], x, y, anchor);
				break;
			default:
				break;
		}
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Maps each colour value a cell can hold to its tile image slot; any other value draws
	 * nothing.
	 */
	public final void drawColorTile(Graphics g, int x, int y, int color)
	{
		int index;
		switch (color) {
			case 255:
				index = 8;
				break;
			case 65280:
				index = 7;
				break;
			case 65535:
				index = 13;
				break;
			case 8530090:
				index = 9;
				break;
			case 12632256:
				index = 14;
				break;
			case 15532161:
				index = 12;
				break;
			case 16711680:
				index = 10;
				break;
			case 16756874:
				index = 15;
				break;
			case 16765440:
				index = 11;
				break;
			default:
				return;
		}
		g.drawImage(images[index], x, y, anchor);
	}

	/**
	 * Clears counters, timers, every mode flag and the board, then adds the stage's starting rows.
	 * Stage 2 and up fill every other bottom cell (columns 0, 2, 4, 6, 8 when boardWidth is 10),
	 * stage 3 and up add the odd columns of the next row, and stage 4 adds two more such rows.
	 */
	private void resetGame()
	{
		progress.resetCounters();
		speedLevel = 0;
		lost = false;
		won = false;
		checkPeriod = 6;
		tickCounter = 0;
		lockTimer = 0;
		altMode = false;
		fireEnabled = true;
		mirrored = false;
		levelUpPending = false;
		drillFiring = false;
		hammerCharges = 3;
		hammerRow = 0;
		hammerCol = Piece.randomInt(boardWidth);
		swapReady = true;
		hammerTimer = 0;
		hammerTick = 0;
		drillCol = 4;
		drillRow = -1;
		wormDir = Canvas.DOWN;
		wormStarted = false;
		wormStep = 0;
		messageShown = false;
		eventOver = false;
		messageTimer = 15;
		hardMode = false;
		gaugeMax = 800;
		gaugeCountdown = gaugeMax;
		won = false;
		lastPiece = null;
		fallingPiece = null;
		nextPiece = null;

		for (int r = 0; r < boardHeight; r++)
			for (int c = 0; c < boardWidth; c++)
				board[r][c] = 0;

		if (progress.stage > 1) {
			for (int c = 1; c < boardWidth; c += 2)
				board[boardHeight-1][c-1] = Piece.randomColor();
		}
		if (progress.stage > 2) {
			for (int c = 1; c < boardWidth; c += 2)
				board[boardHeight-2][c] = Piece.randomColor();
		}
		if (progress.stage > 3) {
			for (int c = 1; c < boardWidth; c += 2)
				board[boardHeight-3][c-1] = Piece.randomColor();
			for (int c = 1; c < boardWidth; c += 2)
				board[boardHeight-4][c] = Piece.randomColor();
		}

		softDropHeld = false;
		leftHeld = false;
		rightHeld = false;
		eventActive = false;
		eventTimer = 400;
		levelTimer = 30;
		hammerMode = false;
		wormMode = false;
		drillMode = false;
		drillFiring = false;
		swapReady = true;
		wormDir = Canvas.DOWN;
		bombExploding = false;
		explodeTimer = 25;
	}

	/**
	 * A row is full when no cell is 0. With startEvent set, a full row holding a special cell on
	 * difficulty 2 starts a random event; only clearFullRows passes true, so an event begins when
	 * such a row is removed, not when it is highlighted.
	 */
	private boolean isRowFull(int r, boolean startEvent) {
		int[] rowData = board[r];

		boolean full = true;
		boolean special = false;
		for(int i = 0; i < rowData.length; i++) {
			if (rowData[i] == 0) {
				full = false;
				break;
			}
			// a completed row holding a special cell starts a random event on difficulty 2
			if (!special && rowData[i] == 16756874 && progress.difficulty == 2) {
				special = true;
			}
		}
		if (startEvent && !eventActive && special && full)
			eventActive = true;
		return full;
	}
	/**
	 * Writes the previous piece's cells into the board at its current position, the first cell
	 * getting the special value when the piece is special, then makes the given piece the one in
	 * flight. The board therefore receives a piece only when the next one is placed.
	 */
	private int placeAndCount(Piece piece)
	{
		if (lastPiece != null) {
			int ox = lastPiece.x;
			int oy = lastPiece.y;
			Point[] cells = lastPiece.getCells();
			int color = lastPiece.color;
			int startJ = 0;

			if (lastPiece.special) {
				startJ = 1;
				Point cell = cells[0];
				int x = cell.x + ox;
				int y = cell.y + oy;
				board[y][x] = 16756874;
			}

			for(int j = startJ; j < cells.length; j++) {
				Point cell = cells[j];
				int x = cell.x + ox;
				int y = cell.y + oy;
				board[y][x] = color;
			}
		}

		int numOfLines = findClearableRows();

		lastPiece = piece;
		return numOfLines;
	}
	/**
	 * Scans from the bottom up to row 1; each full row goes into the next highlightRows slot.
	 */
	private int findClearableRows() {
		int numOfLines = 0;

		for(int r = boardHeight - 1; r > 0; r--) {
			if (isRowFull(r, false)) {
				highlightRows[numOfLines] = r;
				numOfLines++;
			}
		}
		return numOfLines;
	}
	/**
	 * After a row is removed the row above drops into the same index, so the while loop checks
	 * that index again. bonusY keeps the index of the last row removed for the bonus animation.
	 */
	private int clearFullRows() {
		int totalLines = 0;
		for(int r = boardHeight - 1; r > 0; r--) {
			while(isRowFull(r, true)) {
				int[] row;
				int[] above;

				for(int r2 = r; r2 > 0; r2--) {
					above = board[r2 - 1];
					row = board[r2];
					for(int c = 0; c < above.length; c++) {
						row[c] = above[c];
					}
				}
				row = board[0];
				for(int c = 0; c < row.length; c++) {
					row[c] = 0;
				}

				totalLines++;

				bonusY = r;
			}
		}
		return totalLines;
	}

	/**
	 * Frozen while a level-up or event message shows. Moves the hammer down one row every third
	 * call and returns true once it reaches the bottom row or an occupied cell, where the strike
	 * lands.
	 */
	private boolean advanceHammer() {

		if (levelUpPending || eventOver || messageShown) {
			return false;
		}

		hammerTick++;
		if(hammerTick == 3) {
			hammerTick = 0;
			if(hammerRow >= boardHeight-1)
				return true;
			if(board[hammerRow][hammerCol] != 0)
				return true;
			hammerRow++;
		}
		return false;
	}

	/**
	 * Called every other tick. A held soft drop falls one row per call, two once softDropCount
	 * passes 3 and three once it passes 5, so the drop speeds up the longer the key is held.
	 */
	private void applyMoves() {
		if (leftHeld) {
			if (!mirrored)
				fallingPiece.moveLeft();
			else
				fallingPiece.moveRight();
		} 
		else if (rightHeld) {
			if (mirrored)
				fallingPiece.moveLeft();
			else
				fallingPiece.moveRight();
		}

		// holding down speeds up the drop the longer it is held
		if (softDropHeld) {
			fallingPiece.stepDown();
			softDropCount++;
			if (softDropCount > 3) {
				fallingPiece.stepDown();
			}
			if (softDropCount > 5) {
				fallingPiece.stepDown();
			}
		}
		else
			softDropCount = 0;
	}
	
	/**
	 * Resets all state, marks a game in progress and turns hard mode on for difficulty 3. Pieces
	 * are created here only after the loop thread has set threadStarted.
	 */
	private void startNewGame()
	{
		resetGame();
		progress.inProgress = true;
		gaugeMax           = 800;
		gaugeCountdown     = gaugeMax;

		hardMode       = progress.difficulty == 3;
		if(threadStarted) {
			fallingPiece = Piece.create(this, altMode);
			nextPiece = Piece.create(this, altMode);
			nextPiece.preview = true;
		    
			nextPiece.setPosition(getWidth() - rightMargin - images[16].getWidth() +
		                              (images[16].getWidth() - nextPiece.width()) / 2,
		               boardY + gapY + (images[16].getHeight() - nextPiece.height()) / 2);
		    
			placeAndCount(fallingPiece);
		}
		playing = true;
	
	}
	
	/**
	 * Only in the game screen; releasing a direction clears its held flag, checking the decoded
	 * game action first and the number keys otherwise.
	 */
	public final void keyReleased(int keyCode)
	{
		if (state != 15)
			return;
		
		try {
			gameAction = getGameAction(keyCode);
		} 
		catch(Exception e) {
			gameAction = 0xFFFFD8F0;
		}
		
		switch (gameAction) {
			case Canvas.LEFT:
			leftHeld = false;
			break;
			
			case Canvas.RIGHT:
			rightHeld = false;
			break;
			
			case Canvas.DOWN:
			softDropHeld = false;
			break;

			default:
			switch (keyCode) {
			case KEY_NUM4: leftHeld = false; break;
			case KEY_NUM6: rightHeld = false; break;
			case KEY_NUM8: softDropHeld = false; break;
			}
			break;
		}
	}
		
	/**
	 * Finds the topmost occupied row and rates the stack height, boardHeight - i. With 18 rows,
	 * under 6 gives level 0, under 12 level 1, otherwise 2. An empty board leaves the level
	 * unchanged.
	 */
	private void updateSpeedLevel() {
		for(int i = 0; i < boardHeight; i++) {
			for(int j = 0; j < boardWidth; j++) {
				if (board[i][j] != 0) {
					speedLevel = (boardHeight - i < boardHeight/3) ? 0 : ((boardHeight - i < boardHeight*2/3) ? 1 : 2);
					return;
				}
			}
		}
	}

}
