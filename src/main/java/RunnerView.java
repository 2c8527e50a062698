/*
 * Runs one screen of a lane-running game on a MIDP canvas: update advances one frame from the key
 * flags it is given, paint draws that frame, and both branch on the integer state that setState
 * assigns. In the running state the player drifts and is steered sideways between edge limits,
 * five pairs of roadside posts and up to ten pickup or hazard objects move up the screen along a
 * perspective taken from computeOffset, and distance grows toward goalDistance. Staying near the
 * centre builds a combo, touching an edge slows the run and leads to state 105, and crossing
 * threshold1 and threshold2 offers a challenge: states 110 to 112 run here, while 113 and above
 * are handed to MiniGameScreen. setImages must run first, because it allocates every array,
 * measures the sprite sheets and lays out the screen before calling setState(100). Progress goes
 * to canvas save slots through saveState and loadState, and a won challenge sets bit 0x10000 in
 * its record slot from 22 on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RunnerView{
	private Image background;
	private Image playerSprite;
	private Image barSprite;
	private Image obstacleSprite;
	private Image arrowSprite;
	private Image iconSprite;
	private Image digitFont; // Score digits font
	private Image dustSprite;
	private Image effectSprite;
	private Image topBarSprite;// Image of the top 'progress' bar
	private Image gaugeLeft;// Image of the left 'progress' bar
	private Image badgeSprite;
	private Image backdrop;
	private Image warningSprite;
	private Image timerIcon;
	private Image extraSprite;
	private Image bonusSprite;
	/**
	 * Ten object slots: enemyX, enemyY, enemyLift and enemyType share an index. enemyX is the
	 * unprojected x, and types 1 to 9 pick the sprite cell and the effect applied on contact.
	 */
	private int[] enemyX;
	private int[] enemyY;
	/**
	 * Pixel offset down the object sheet that selects a row from the object's height band; 0 when
	 * the sheet is one row tall.
	 */
	private int[] enemyLift;
	private int[] enemyType;// Type of the falling object, 0 = free slot
	private int arrowWidth;
	private int arrowHeight;
	/**
	 * Frames left of the boost and slow effects, counted down in updateObjects; a non-zero value
	 * means the effect is active.
	 */
	private int boostTimer;
	private int slowTimer;
	/**
	 * Updates left until spawnEnemy runs again.
	 */
	private int spawnTimer;
	private int effectCount;
	/**
	 * Row index of each effect's icon in the HUD column, set when the effect starts and moved up
	 * by shiftEffectIcons.
	 */
	private int swapStack;
	private int boostStack;
	private int slowStack;
	/**
	 * Four sparkle positions and kinds, rerolled by updateStars and drawn by drawEffects.
	 */
	private int[] effectX;
	private int[] effectY;
	private int[] effectKind;// Type of the effect
	/**
	 * Countdown between sparkle rerolls in updateStars.
	 */
	private int dustTimer;
	/**
	 * Frames left of the left-right swap; while non-zero, update exchanges the two directions.
	 */
	private int swapTimer;
	/**
	 * Five post pairs: even indexes are left posts, odd indexes right ones, and both posts of a
	 * pair share y.
	 */
	private int[] obstacleX;
	private int[] obstacleY;
	/**
	 * Offset into the post sheet, always a multiple of obstacleHeight; dividing by it gives the
	 * row, which is also the laneTop index the pair must rise past before changing row.
	 */
	private int[] obstacleOffset;
	private int[] laneTop;
	private int obstacleWidth;
	private int obstacleHeight;
	private int spareBo;
	/**
	 * Pixels per step for posts and objects and the amount added to distance; speedBase normally,
	 * 2 after an edge hit and 0 while patternStep is 100.
	 */
	private int scrollSpeed;
	private int laneCount;
	private int tickCounter;
	private int laneSpacing;
	private int centerX;
	private int bottomY;
	private int laneStartX;
	private int laneGap;
	private int elapsedTicks;
	private int playerBaseX;
	private int playerBaseY;
	private int topBarX;
	private int topBarY;
	/**
	 * x offset of the current frame within playerSprite, a multiple of frameWidth; paint divides
	 * it back into a frame index.
	 */
	private int frameOffset;
	/**
	 * Which row of barSprite is drawn, 0 or 1.
	 */
	private int barShift;
	/**
	 * Frames between bar row rerolls; update tests frameCounter % randTimer.
	 */
	private int randTimer;
	/**
	 * Step in the run animation cycle; 100 holds a standing frame with the scroll stopped.
	 */
	private int patternStep;
	private int stepCooldown;
	private int strafeStep;// Amount of one step of the player in the left or right direction
	private int frameWidth;// Width of one frame
	private int spriteHeight;
	private int barWidth;
	private int barHeight;
	/**
	 * Drift counter: its sign gives the drift direction and its size the frames left.
	 */
	private int lateralVel;
	private int levelIndex;// level - 1
	private int health;
	/**
	 * Player x relative to playerBaseX, kept within plus or minus (playerBaseX - edgeMargin) by
	 * clampPosition.
	 */
	private int playerOffset;
	/**
	 * Blink frames after a hit, counted down in paint; while non-zero, hazards 7 to 9 are ignored
	 * and edge penalties skipped.
	 */
	private int hurtTimer;
	private int comboFlash;
	/**
	 * Distance from centre, in pixels, that still counts as centred for the combo.
	 */
	private int catchRange;
	/**
	 * Paint calls left for the multiplier; when it reaches 0, multiplier goes back to 1.
	 */
	private int multiplierTimer;
	private int multiplier;
	private int comboCount;
	/**
	 * distance at the last combo step, so one distance advance yields at most one step.
	 */
	private int lastComboDist;
	private boolean bonusUnlocked;
	/**
	 * Distance units per combo step; comboTimer counts them down.
	 */
	private int comboInterval;
	private int comboDivisor;
	private int scrollLeft;
	private int comboTimer;
	private int spareH;
	private int spareG;
	private int wobbleStep;
	private int wobbleTimer;
	private int dustHeight;
	private int perspectiveH;
	/**
	 * Update frames left for the current message messageId; bubbleTimer is the gap before another
	 * may start.
	 */
	private int messageTimer;
	private int messageId;
	private int bubbleTimer;
	/**
	 * Points earned this level; score keeps the total across levels.
	 */
	private int bonusScore;
	private int score;
	/** Distance which is needed for finishing the level. */
	private int goalDistance;
	/**
	 * Distances at which the first and second challenge are offered.
	 */
	private int threshold1;
	private int threshold2;
	private int distance;
	/**
	 * Normal scrollSpeed: 3, or 2 while slowed and 4 while boosted.
	 */
	private int speedBase;
	/**
	 * Current state code; setState changes it, and update and paint branch on it.
	 */
	public int state;
	private int level;
	private int coinCount;
	private int missCount;
	private int maxCombo;
	private int[] slotKeys;
	private int[] slotTimes;
	private boolean[] slotTaken;
	private int spareBb;
	private int claimCount;
	private int spareO;
	private int spareBi;
	private int spareBe;
	private int[] slotWeights;
	private int claimIndex;
	private int claimedId;
	private boolean paused;
	private boolean showFooter;
	private int offsetY;
	private int sideOffset;
	private int edgeMargin;// Margin around edges
	private boolean narrowLayout;
	private int[] sliderY;
	private int[] sliderX;
	/**
	 * Position of the bar relative to each animation frame of the player. paint indexes these
	 * arrays by frameOffset / frameWidth.
	 */
	public static final int[] sliderTicks = {17, 16, 15, 14, 13, 12, 11};
	public static final int[] sliderYs = { -42, -43, -44, -45, -44, -43, -42};
	public static final int[] wideSliderTicks = {11, 11, 10, 9, 8, 7, 7};
	public static final int[] wideSliderYs = { -29, -30, -31, -31, -31, -30, -29};
	public static final int[] tallSliderTicks = {7, 6, 5, 5, 4, 4, 3};
	public static final int[] tallSliderYs = { -17, -18, -19, -19, -18, -18, -17};
	private static final int[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	/**
	 * y offsets of the digit glyphs in digitFont, indexed by character code.
	 */
	private short[] glyphOffsets = new short[256];
	private short glyphHeight;
	private String[] labels;
	/**
	 * In state 105 the marker position along the track; in state 111 the rope's x on screen.
	 */
	private int slideX;
	private int spareA5;
	private int slideDir;
	private int slideWidth;
	/**
	 * Height of the balancing track, drawn just above the bar.
	 */
	private int barFillHeight;
	/**
	 * Width of each red end zone on the balancing track.
	 */
	private int slideMargin;
	/**
	 * Aligned frames needed to win the rope phase.
	 */
	private int targetHits;
	/**
	 * Frames left in the current challenge; in state 105 it is the lead-in before the marker
	 * moves.
	 */
	private int phaseTimer;
	/**
	 * Total rope-phase length, used to scale the meter.
	 */
	private int phaseLength;
	/**
	 * Challenge counter: frames still to survive in 105, aligned frames in 111; 110 and 112
	 * succeed only if it is still 0.
	 */
	private int meterValue;
	/**
	 * Balancing phases started so far; from the third on, an edge hit starts the phase without a
	 * message.
	 */
	private int retryCount;
	MiniGameScreen miniGame;
	/**
	 * Set by restoreLevel: saveState writes nothing and a completed level leaves to screen 32.
	 */
	private boolean restored;
	/**
	 * Challenges offered this level: 0 none, 1 after threshold1, 2 after threshold2.
	 */
	private int stage;
	/**
	 * Curtain frames left; update holds the game while it is above 0.
	 */
	private int fadeTimer;
	GameCanvas canvas;// The Game Engine

	public RunnerView(GameCanvas canvas) {
		this.canvas = canvas;
		miniGame = new MiniGameScreen(this.canvas);
	}

	/**
	 * Must be called before update or paint. Stores the sprite sheets, allocates every slot array,
	 * derives cell sizes from sheet dimensions, picks one of three layouts by player sprite
	 * height, places the post pairs and builds the digit glyph table, then calls setState(100) to
	 * reset the round. It also puts level back to 1 and score to 0, so calling it again starts a
	 * fresh run.
	 */
	public void setImages(Image image, Image sprite1, Image sprite2, Image barGfx,Image arrowSprite, Image iconImg, Image digitImg,Image dustImg, Image starImg, Image topBar, Image side, Image badgeImg,Image backdrop, Image warning, Image timerIcon, Image cutIcon,Image bonusIcon){
		this.backdrop = backdrop;
		this.badgeSprite = badgeImg;
		background = image;
		playerSprite = sprite2;
		barSprite = barGfx;
		obstacleSprite = sprite1;
		this.arrowSprite = arrowSprite;
		iconSprite = iconImg;
		digitFont = digitImg;
		dustSprite = dustImg;
		effectSprite = starImg;
		topBarSprite = topBar;
		gaugeLeft = side;
		warningSprite = warning;
		this.timerIcon = timerIcon;
		extraSprite = cutIcon;
		bonusSprite = bonusIcon;
		// edgeMargin is set again below only for the 134 and 77 pixel layouts and stays 0 for any
		// other sprite height.
		retryCount = edgeMargin = stage = 0;
		restored = false;
		effectX = new int[4];
		effectY = new int[4];
		effectKind = new int[4];
		dustTimer = 0;
		level = 1;
		score = 0;
		health = 100;
		paused = false;
		showFooter = true;
		slotKeys = new int[16];
		slotTimes = new int[16];
		slotWeights = new int[16];
		slotTaken = new boolean[16];
		enemyX = new int[10];
		enemyY = new int[10];
		enemyLift = new int[10];
		enemyType = new int[10];
		// arrowSprite is a strip six square cells wide, so arrowHeight equals arrowWidth;
		// drawObjects picks cells 0 to 5 by object type.
		arrowWidth = arrowSprite.getWidth() / 6;
		arrowHeight = arrowWidth;
		boostTimer = slowTimer = 0;
		// The first object appears after canvas.random(50) updates; spawnEnemy sets every later
		// delay.
		spawnTimer = canvas.random(50);
		for (int i = 0; i < enemyType.length; i++) {
			enemyType[i] = 0;
			enemyLift[i] = 0;
		}
		if (dustImg != null)
			dustHeight = dustImg.getHeight() >> 2;
		laneCount = 5;
		obstacleWidth = obstacleSprite.getWidth();
		// The post sheet stacks laneCount rows vertically; obstacleOffset picks which row a pair
		// shows as it rises.
		obstacleHeight = obstacleSprite.getHeight() / laneCount;
		obstacleX = new int[10];
		obstacleY = new int[10];
		obstacleOffset = new int[10];
		laneTop = new int[10];
		laneSpacing = obstacleWidth / laneCount;
		// offsetY centres a layout designed for a 320-pixel height: a 240-pixel screen gives (320
		// - 240) >> 1 = 40, and screens taller than 320 give a negative value.
		offsetY = (320 - canvas.screenHeight) >> 1;
		perspectiveH = 100;
		int bottomMargin = 60;
		// sideOffset widens the gap between the two posts of a pair; a 40-pixel post gives (110 -
		// 40) >> 1 = 35, and the 52-pixel post uses 130, giving 39.
		sideOffset = (110 - obstacleWidth) >> 1;
		if (obstacleWidth == 52)
			sideOffset = (130 - obstacleWidth) >> 1;
		// On screens under 260 pixels the player sits higher (bottomMargin 80) and perspectiveH
		// grows to 110, which also widens laneGap below.
		if (canvas.screenHeight < 260) {
			bottomMargin = 80;
			perspectiveH = 110;
		}
		// The player sheet holds seven frames side by side, one per entry of the slider tables;
		// four-frame sheets are detected further down.
		frameWidth = playerSprite.getWidth() / 7;
		spriteHeight = playerSprite.getHeight();
		barWidth = barGfx.getWidth();
		// barSprite has two rows; the 77-pixel layout and the narrow 134-pixel layout treat the
		// whole image as one row, and barShift is forced to 0 whenever narrowLayout is set or
		// barWidth is under 25.
		barHeight = barGfx.getHeight() / 2;
		narrowLayout = false;
		sliderX = new int[sliderTicks.length];
		sliderY = new int[sliderYs.length];
		for (int i = 0; i < sliderTicks.length; i++) {
			sliderX[i] = sliderTicks[i];
			sliderY[i] = sliderYs[i];
		}
		// A 134-pixel sprite uses the wide tables. If its frame is not 56 wide the sheet has only
		// four frames: narrowLayout is set, frameWidth becomes a quarter of the sheet, and
		// sliderX[0..3] take wide entries 0, 2, 4 and 6 so the four poses keep matching bar
		// offsets; sliderY keeps the first four wide values.
		if (spriteHeight == 134) {
			for (int i = 0; i < wideSliderTicks.length; i++) {
				sliderX[i] = wideSliderTicks[i];
				sliderY[i] = wideSliderYs[i];
			}
			if (frameWidth != 56) {
				narrowLayout = true;
				frameWidth = playerSprite.getWidth() >> 2;
				barHeight = barGfx.getHeight();
				sliderX[0] = wideSliderTicks[0];
				sliderX[1] = wideSliderTicks[2];
				sliderX[2] = wideSliderTicks[4];
				sliderX[3] = wideSliderTicks[6];
			}
			// edgeMargin is how far short of the screen edge clampPosition stops the player; here
			// a quarter frame, 14 pixels for a 56-pixel frame.
			edgeMargin = frameWidth >> 2;
		} else if (spriteHeight == 77) {
			for (int i = 0; i < tallSliderTicks.length; i++) {
				sliderX[i] = tallSliderTicks[i];
				sliderY[i] = tallSliderYs[i];
			}
			barHeight = barGfx.getHeight();
			if (frameWidth != 32) {
				narrowLayout = true;
				frameWidth = playerSprite.getWidth() >> 2;
				barHeight = barGfx.getHeight();
				sliderX[0] = tallSliderTicks[0];
				sliderX[1] = tallSliderTicks[2];
				sliderX[2] = tallSliderTicks[4];
				sliderX[3] = tallSliderTicks[6];
			}
			bottomMargin = 90;
			edgeMargin = frameWidth >> 1;
			if (canvas.screenHeight < 160) {
				bottomMargin = 110;
				edgeMargin = frameWidth >> 1;
				perspectiveH = 130;
				if (canvas.screenHeight == 142)
					perspectiveH = 110;
				if (canvas.screenHeight < 120)
					edgeMargin = frameWidth;
			}
			if (canvas.screenWidth > 176)
				edgeMargin = frameWidth;
		}
		// The player frame is centred horizontally and stands bottomMargin above the bottom edge,
		// shifted by offsetY: screenHeight 320, spriteHeight 134, bottomMargin 60 and offsetY 0
		// give playerBaseY 126.
		playerBaseX = (canvas.screenWidth - frameWidth) >> 1;
		playerBaseY = canvas.screenHeight - spriteHeight - bottomMargin + offsetY;
		topBarX = (playerBaseX + (frameWidth - barWidth)) >> 1;
		topBarY = (playerBaseY - barHeight) >> 1;
		// centerX is the axis of the perspective: posts and off-centre objects are pushed out from
		// it by computeOffset.
		centerX = (canvas.screenWidth >> 1) + 2;
		bottomY = canvas.screenHeight + offsetY;
		laneStartX = ((canvas.screenWidth >> 1) - (obstacleWidth >> 2)) / laneCount;
		laneGap = perspectiveH / laneCount;
		laneGap += laneGap >> 1;
		int startPixel = laneStartX * laneCount;
		int yOffset = 0;
		int spread = 0;
		// Lays the pairs out one laneGap apart, going up from the bottom; pair k gets sprite row
		// laneCount - 1 - k. laneTop is filled back to front, so laneTop[4] is bottomY and
		// laneTop[0] is the highest line. Only the first laneCount entries are written. With
		// screenHeight 320, offsetY 0 and laneGap 30, the pairs sit at y 349, 319, 289, 259 and
		// 229, and laneTop runs from 200 to 320 in steps of 30.
		for (int i = 0; i < obstacleX.length; i += 2) {
			obstacleY[i] = bottomY + (laneGap - 1) - yOffset;
			obstacleY[i + 1] = obstacleY[i];
			laneTop[laneCount - 1 - (i >> 1)] = bottomY - yOffset;
			// computeOffset takes the pair's height above the bottom edge; these x positions hold
			// only until scrollBackground's first pass, which recomputes both posts from centerX.
			spread = computeOffset((canvas.screenHeight - obstacleY[i]) + offsetY);
			obstacleX[i] = -spread - obstacleWidth;
			obstacleX[i + 1] = canvas.screenWidth + spread;
			obstacleOffset[i] = obstacleHeight * (laneCount - 1 - (i >> 1));
			obstacleOffset[i + 1] = obstacleOffset[i];
			yOffset += laneGap;
		}
		// Without a digit image, glyphHeight falls back to the large font height and drawDigits
		// uses canvas text. With one, the image is a single column eleven glyphs tall, and
		// glyphOffsets maps each character code '0' to '9' to the y of its glyph, so '3' sits 3 *
		// glyphHeight down; every other code stays 0.
		glyphHeight = (short) canvas.largeCharHeight;
		if (digitFont != null) {
			glyphHeight = (short) (digitFont.getHeight() / 11);
			int glyphY = 0;
			for (int i = 0; i < digitChars.length; i++) {
				glyphOffsets[digitChars[i]] = (short) glyphY;
				glyphY += glyphHeight;
			}
		}
		setState(100);
	}

	/**
	 * Central state switch. Most codes store themselves in state, but 104, 106 and 107 all return
	 * to state 100 with screenId 12, and a code with no branch is stored unchanged. Challenge
	 * codes reset their own timers and meters and put the intro text into canvas.menuView; every
	 * call sets canvas.redraw.
	 */
	public void setState(int nextState){
		canvas.redraw = true;
		// tier is 2 from level 6 on; it selects the longer challenge timers and is passed to
		// miniGame.init and getTargetCount.
		int tier = 1;
		if (level > 5) tier = 2;
		if (nextState == 106) {
			canvas.screenId = 12;
			state = 100;
			// 106 resumes the run with a hurtTimer of 100, counted down in paint, during which
			// hazards 7 to 9 pass through, and puts the player back in the centre.
			hurtTimer = 100;
			playerOffset = 0;
		} else if (nextState == 107) {
			canvas.screenId = 12;
			state = 100;
			// 107 does the same but costs 16 health and plays sound 3.
			health -= 16;
			playSound(3);
			hurtTimer = 100;
			playerOffset = 0;
		} else if (nextState == 101) {
			canvas.playAnim(3);
			state = nextState;
			paused = false;
			showFooter = true;
			// elapsedTicks counts result-screen updates; paint waits for more than 20 before
			// showing bonusSprite.
			elapsedTicks = 0;
			// The combo bonus is paid only when the level completes: a flat 1000, as the result lists it.
			if (bonusUnlocked) {
				bonusScore += 1000;
				score += 1000;
			}
		} else if (nextState == 100) {
			// resetRound prepares the level's values; fadeTimer 32 then runs the opening curtain
			// in paint while update only counts it down.
			resetRound();
			canvas.playAnim(1);
			state = nextState;
			fadeTimer = 32;
		} else if (nextState == 102) {
			canvas.playAnim(2);
			showFooter = true;
			state = nextState;
			// Reaching state 102 or 103 clears the saved-run flag that saveState sets in slot 3,
			// then writes the save data.
			canvas.setSaveValue(3, 0);
			canvas.saveData();
		} else if (nextState == 103) {
			// paused true keeps paint from drawing the start prompt over this screen.
			paused = true;
			showFooter = true;
			state = nextState;
			canvas.setSaveValue(3, 0);
			canvas.saveData();
		} else if (nextState == 104) {
			canvas.screenId = 12;
			state = 100;
		} else if (nextState == 105) {
			// State 105 is the balancing phase. trackWidth doubles bars under 25 pixels: barWidth
			// 20 gives a 40-pixel track, slideX starting at 20 and slideMargin 10, with
			// barFillHeight barHeight >> 3. meterValue 100 is the number of frames the marker must
			// stay between the margins, and phaseTimer 40 is a lead-in before it moves. Combo and
			// speed are reset since the phase ends in a message carrying 106 or 107.
			retryCount++;
			canvas.screenId = 12;
			state = 105;
			int trackWidth = (barWidth < 25) ? (barWidth << 1) : barWidth;
			slideX = trackWidth >> 1;
			barFillHeight = barHeight >> 2;
			barFillHeight >>= 1;
			if (canvas.random(100) < 50)
				slideDir = 1;
			else
				slideDir = -1;
			slideMargin = trackWidth >> 2;
			meterValue = 100;
			phaseTimer = 40;
			comboCount = 0;
			lastComboDist = distance;
			comboTimer = comboInterval;
			scrollSpeed = speedBase;
			swapTimer = 0;
			messageTimer = 0;
			bubbleTimer = 0;
		} else if (nextState == 113) {
			// Codes 113 to 117 start MiniGameScreen kinds 1 to 5 with this view's sprites; the
			// intro text is strings 160 + k and 170 + k, where k is the code minus 110.
			miniGame.init(1, tier, warningSprite, timerIcon, background, digitFont, barSprite, backdrop, extraSprite, arrowSprite, iconSprite, playerSprite);
			state = nextState;
			canvas.screenId = 12;
			int msgIndex = 3;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			if (level > 5) tier = 2;
			int reward = miniGame.getTargetCount(1, tier);
			// Only kinds 1 and 2 substitute their target count for the <V> placeholder.
			content = canvas.replaceText(content, "<V>", Integer.toString(reward));
			canvas.menuView.setText(content);
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 114) {
			miniGame.init(2, tier, warningSprite, timerIcon, background, digitFont, barSprite, backdrop, extraSprite, arrowSprite, iconSprite, playerSprite);
			state = nextState;
			canvas.screenId = 12;
			int msgIndex = 4;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			if (level > 5) tier = 2;
			int reward = miniGame.getTargetCount(2, tier);
			content = canvas.replaceText(content, "<V>", Integer.toString(reward));
			canvas.menuView.setText(content);
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 115) {
			miniGame.init(3, tier, warningSprite, timerIcon, background, digitFont, barSprite, backdrop, extraSprite, arrowSprite, iconSprite, playerSprite);
			state = nextState;
			canvas.screenId = 12;
			int msgIndex = 5;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 116) {
			miniGame.init(4, tier, warningSprite, timerIcon, background, digitFont, barSprite, backdrop, extraSprite, arrowSprite, iconSprite, playerSprite);
			state = nextState;
			canvas.screenId = 12;
			int msgIndex = 6;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 117) {
			miniGame.init(5, tier, warningSprite, timerIcon, background, digitFont, barSprite, backdrop, extraSprite, arrowSprite, iconSprite, playerSprite);
			state = nextState;
			canvas.screenId = 12;
			int msgIndex = 7;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 110) {
			System.out.println("catwalk->setState(): 110");
			canvas.screenId = 12;
			state = 110;
			// Timers count update frames and paint shows phaseTimer / 20, so 25 * 20 = 500 frames
			// displays as 25.
			if (tier == 1) phaseTimer = 25 * 20;
			else phaseTimer = 60 * 20;
			meterValue = 0;
			// Existing objects are cleared so the challenge starts with an empty field.
			for (int i = 0; i < enemyType.length; i++) {
				enemyType[i] = 0;
			}
			int msgIndex = 0;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			swapTimer = 0;
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 112) {
			System.out.println("catwalk->setState(): 112");
			canvas.screenId = 12;
			state = 112;
			if (tier == 1) phaseTimer = 25 * 20;
			else phaseTimer = 60 * 20;
			meterValue = 0;
			for (int i = 0; i < enemyType.length; i++) {
				enemyType[i] = 0;
			}
			int msgIndex = 2;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			swapTimer = 0;
			messageTimer = bubbleTimer = 0;
		} else if (nextState == 111) {
			System.out.println("catwalk->setState(): 111");
			canvas.screenId = 12;
			state = 111;
			// Code 111 is the rope phase: phaseLength is 500 or 1000 frames, slideX starts in the
			// middle, and targetHits is 60% or 75% of the time, 300 of 500 for tier 1 and 750 of
			// 1000 for tier 2.
			if (tier == 1) phaseLength = 25 * 20;
			else phaseLength = 50 * 20;
			phaseTimer = phaseLength;
			meterValue = 0;
			slideMargin = 5;
			lateralVel = 0;
			messageTimer = 0;
			slideX = this.canvas.screenWidth >> 1;
			if (tier == 1) targetHits = phaseTimer * 60 / 100;
			else targetHits = phaseTimer * 75 / 100;
			for (int i = 0; i < enemyType.length; i++) {
				enemyType[i] = 0;
			}
			int msgIndex = 1;
			String content = canvas.getString(160 + msgIndex) + "\\N\\N";
			content += canvas.getString(170 + msgIndex);
			canvas.menuView.setText(content);
			swapTimer = 0;
			messageTimer = bubbleTimer = 0;
		} else {
			state = nextState;
		}
		System.out.println(">>>catwalk->setState(): " + nextState);
	}

	public int getState() {
		return state;
	}

	/**
	 * Resets per-level state; level must already hold the level to play, since goalDistance, the
	 * thresholds, catchRange, comboInterval and levelIndex all derive from it. score is left
	 * alone, so it carries over between levels.
	 */
	private void resetRound() {
		// Reset env vars
		speedBase = 3;
		spareBo = 1;
		scrollSpeed = speedBase;
		tickCounter = effectCount = swapStack = boostStack = slowStack = 0;
		boostTimer = slowTimer = 0;
		bonusUnlocked = false;
		scrollLeft = this.canvas.screenHeight;
		for (int i = 0; i < enemyType.length; i++) {
			enemyType[i] = 0;
			enemyLift[i] = 0;
		}
		playerOffset = 0;
		strafeStep = 2;
		stepCooldown = 0;
		patternStep = 3;
		// The run cycle starts on frame 3 of seven, or frame 1 of four in the narrow layout, and
		// patternStep 3 is the step update applies first.
		frameOffset = frameWidth * (narrowLayout ? 1 : 3);
		barShift = 0;
		goalDistance = 80 + level * 40;
		// threshold1 is canvas.random(40% of goal) plus 10%, threshold2 canvas.random(35%) plus
		// 55%; level 1 with goal 120 gives random(48) + 12 and random(42) + 66.
		threshold1 = this.canvas.random(goalDistance * 40 / 100) + (goalDistance * 10 / 100);
		threshold2 = this.canvas.random(goalDistance * 35 / 100) + (goalDistance * 55 / 100);
		distance = stage = 0;
		// catchRange narrows by level: frameWidth 56 gives (28 / 10) * (11 - level), 20 pixels on
		// level 1 down to 2 on level 10.
		catchRange = ((frameWidth >> 1) / 10) * (10 - level + 1);
		wobbleTimer = bonusScore = swapTimer = 0;
		randTimer = 16;
		comboFlash = hurtTimer = 0;
		multiplier = 1;
		multiplierTimer = 0;
		comboDivisor = 50;
		// A combo step needs comboInterval distance units: 120 / 50 = 2 on level 1, 520 / 50 = 10
		// on level 10.
		comboInterval = goalDistance / comboDivisor;
		comboTimer = comboInterval;
		comboCount = 0;
		lastComboDist = 0;
		messageId = messageTimer = 0;
		// bubbleTimer 100 delays the first encouragement message by 100 calls to scheduleBubble.
		bubbleTimer = 100;
		coinCount = missCount = maxCombo = 0;
		levelIndex = level - 1;
		state = 100;
	}

	/**
	 * Advances one frame. It returns false on frames where it leaves the start prompt, moves past
	 * the result screen, offers a challenge, reaches the goal or zero health, or ends the rope
	 * phase; states 113 and up return miniGame.update's result, and every other path returns true.
	 * Phases are checked in a fixed order: end states, balancing, mini-games, result screen,
	 * curtain, start prompt, challenge offers, goal and health, then steering, scrolling, combo,
	 * animation and objects.
	 */
	public boolean update(boolean softLeft, boolean softRight, boolean left, boolean right, boolean up, boolean down, boolean fire, boolean key0, boolean key1, boolean key2, boolean key3, boolean leftAlt, boolean key5, boolean rightAlt, boolean key7, boolean key8, boolean key9) {
		if (state == 103) return true;
		if (state == 102) return true;
		// Balancing phase: the bar row keeps flickering, and after the lead-in the marker moves
		// one pixel per frame and bounces off the track ends; pressing the side opposite its
		// motion reverses it. Each frame strictly between slideMargin and trackWidth - slideMargin
		// takes one from meterValue, leaving that zone shows string 204 with action 107, and using
		// up meterValue shows string 193 with action 106. With a 40-pixel track and margin 10,
		// slideX must stay within 11 to 29.
		if (state == 105) {
			if (this.canvas.frameCounter % randTimer == 0) {
				barShift = this.canvas.random(2);
				randTimer = barShift == 1 ? 4 : 16;
				if ((narrowLayout || barWidth < 25)) barShift = 0;
			}
			if (phaseTimer <= 0) {
				int trackWidth = barWidth < 25 ? barWidth << 1 : barWidth;
				slideX += slideDir;
				if (slideX > trackWidth - slideWidth - 4){
					slideX = trackWidth - slideWidth - 4;
					slideDir = -slideDir;
				}else if (slideX < 0){
					slideX = 0;
					slideDir = -slideDir;
				}
				if ((left | leftAlt) & slideDir > 0){
					this.canvas.bump();
					slideDir = -slideDir;
				}else if ((right | rightAlt) & slideDir < 0){
					this.canvas.bump();
					slideDir = -slideDir;
				}
				if (slideX > slideMargin && slideX < trackWidth - slideMargin) meterValue--;
				else{
					this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
					scheduleBubble(false);
				}
				if (meterValue <= 0){
					String content = this.canvas.getString(193);
					this.canvas.showMessage(content, "", "", -1, -1, 106, -1);
					playerOffset = 0;
					scheduleBubble(true);
				}
			} else phaseTimer--;
			return true;
		}
		// Mini-game states: miniGame state 2 pays out like the other challenges, and state 4 shows
		// the failure text with action 107.
		if (state >= 113) {
			int tier = 1;
			boolean restart = miniGame.update();
			if (miniGame.getState() == 2) {
				String message = this.canvas.getString(193);
				int itemIndex = 0;
				// stage 1 means the level's first challenge was running, whose record is slot 22 +
				// (level - 1) * 2; otherwise the second, one slot later. On level 3 the first uses
				// item 4, slot 26. The first win sets bit 0x10000 there, saves and adds the reward
				// lines; a repeat win passes itemIndex -1.
				if (stage == 1){
					itemIndex = (level - 1) * 2;
				}else itemIndex = ((level - 1) * 2) + 1;
				int vid = canvas.getSaveValue(22 + itemIndex);
				if ((vid & 0x10000) == 0){
					canvas.setSaveValue(22 + itemIndex, vid | 0x10000);
					saveState();
					message += "\\N\\N" + this.canvas.getString(212);
					message += "\\N" + this.canvas.getString(120 + itemIndex);
					message += "\\N" + this.canvas.getString(194+canvas.random(3));
				}else itemIndex = -1;
				this.canvas.showMessage(message, "", "", -1, -1, 106, itemIndex);
				scheduleBubble(true);
			}
			if (miniGame.getState() == 4) {
				this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
				scheduleBubble(false);
			}
			return restart;
		}
		// Level complete: waits for the left soft key, 5 or fire, then moves on. After level 10 the
		// run ends in state 103.
		if (state == 101) {
			updateStars();
			elapsedTicks++;
			if (!softLeft && !key5 && !fire) return true;
			// A level started through restoreLevel does not advance: the canvas switches to screen
			// 32 instead.
			if (!restored) {
				level++;
				if (level > 10) setState(103);
				else setState(100);
			} else {
				this.canvas.pendingSwitch = true;
				this.canvas.setScreen(32);
			}
			return false;
		}
		// Sparkles are rerolled only in the first half of the curtain, matching paint, which draws
		// them above it only while fadeTimer is over 16.
		if (fadeTimer > 0) {
			fadeTimer--;
			if (fadeTimer > 16) updateStars();
			return true;
		}
		// paused stays false until the first left soft key, fire or 5 press. Until then nothing
		// moves, and paint shows the start prompt.
		if (!paused) {
			if ((fire | key5) | softLeft) {
				paused = true;
				showFooter = false;
				return false;
			}
			return true;
		}
		// Challenge offers happen only in state 100. Each stage fires once: stage moves to 1 when
		// distance reaches threshold1 and to 2 at threshold2, which lets loadState rebuild it from
		// distance.
		if (state == 100) {
			if (stage == 0) {
				if (distance >= threshold1) {
					stage = 1;
					this.canvas.bump();
					// The low byte of the level's first record slot holds the challenge id k; the
					// offer text uses strings 160 + k, 170 + k and 192, and k = 3 ends up as state
					// 113.
					int challenge = this.canvas.getSaveValue(22 + (level - 1) * 2) & 0xff;
					String message = this.canvas.getString(160 + challenge) + "\\N\\N";
					message += this.canvas.getString(170 + challenge) + "\\N\\N";
					message += this.canvas.getString(192);
					this.canvas.bump();
					// Maps the challenge id onto states 110 to 117. Only 113 and 114 fill a <V>
					// value from miniGame.getTargetCount.
					challenge += 110;
					if (challenge == 113) {
						int reward;
						int tier = 1;
						if (level > 5) tier = 2;
						reward = miniGame.getTargetCount(1, tier);
						message = this.canvas.replaceText(message, "<V>", Integer.toString(reward));
					}
					if (challenge == 114) {
						int reward;
						int tier = 1;
						if (level > 5) tier = 2;
						reward = miniGame.getTargetCount(2, tier);
						message = this.canvas.replaceText(message, "<V>", Integer.toString(reward));
					}
					int saveSlot = (level - 1) * 2;
					if ((this.canvas.getSaveValue(22 + saveSlot) & 0x10000) != 0) saveSlot = -1;
					// The two buttons carry the challenge state and 104, which returns to the run;
					// the last argument is the item slot, or -1 when that reward is already owned.
					this.canvas.showMessage(message, this.canvas.getString(1), this.canvas.getString(2), challenge, 104, 0, saveSlot);
					return false;
				}
			} else if (stage == 1) {
				if (distance >= threshold2) {
					stage = 2;
					int challenge = this.canvas.getSaveValue(22 + (level - 1) * 2 + 1) & 0xff;
					String message = this.canvas.getString(160 + challenge) + "\\N\\N";
					message += this.canvas.getString(170 + challenge) + "\\N\\N";
					message += this.canvas.getString(192);
					this.canvas.bump();
					challenge += 110;
					if (challenge == 113) {
						int reward, tier = 1;
						if (level > 5) tier = 2;
						reward = miniGame.getTargetCount(1, tier);
						message = this.canvas.replaceText(message, "<V>", Integer.toString(reward));
					}
					if (challenge == 114) {
						int reward;
						int tier = 1;
						if (level > 5) tier = 2;
						reward = miniGame.getTargetCount(2, tier);
						message = this.canvas.replaceText(message, "<V>", Integer.toString(reward));
					}
					int saveSlot = (level - 1) * 2 + 1;
					if ((this.canvas.getSaveValue(22 + saveSlot) & 0x10000) != 0) saveSlot = -1;
					this.canvas.showMessage(message, this.canvas.getString(1), this.canvas.getString(2), challenge, 104, 0, saveSlot);
					return false;
				}
			}
		}
		// Goal is checked before health, so a frame that reaches the goal with no health left
		// still completes the level.
		if (distance >= goalDistance) {
			setState(101);
			return false;
		}
		if (health <= 0) {
			setState(102);
			return false;
		}
		// When the swap runs out, shiftEffectIcons closes its gap in the HUD icon column. If both
		// sides are pressed, the left press wins and becomes right.
		if (swapTimer > 0) {
			swapTimer--;
			if (swapTimer == 0) shiftEffectIcons();
			// while active, left and right are swapped
			if (!left && !leftAlt) {
				if (right || rightAlt) {
					rightAlt = false;
					right = false;
					leftAlt = true;
					left = true;
				}
			} else {
				leftAlt = false;
				left = false;
				rightAlt = true;
				right = true;
			}
		}
		// Rope phase: the keys move slideX, the rope, by 3 pixels instead of moving the player,
		// who only wobbles. The 32-pixel layout uses a rope two frames wide, so its right limit is
		// two frames in from the edge.
		if (state == 111) {
			if (!left && !leftAlt) {
				if (right || rightAlt) {
					slideX += 3;
					if (this.frameWidth == 32) {
						if (slideX > this.canvas.screenWidth - (this.frameWidth << 1)) slideX = this.canvas.screenWidth - (this.frameWidth << 1) - 1;
					} else {
						if (slideX > this.canvas.screenWidth - this.frameWidth) slideX = this.canvas.screenWidth - this.frameWidth;
					}
				}
			} else {
				slideX -= 3;
				if (slideX < 0) slideX = 0;
			}
			phaseTimer--;
			// When time runs out, more than targetHits aligned frames wins, with the same
			// first-win reward as the other challenges; otherwise string 204 is shown with action
			// 107.
			if (phaseTimer <= 0) {
				if (meterValue > targetHits) {
					String message = this.canvas.getString(193);
					int itemIndex = 0;
					if (stage == 1) itemIndex = (level - 1) * 2;
					else itemIndex = ((level - 1) * 2) + 1;
					int vid = canvas.getSaveValue(22 + itemIndex);
					if ((vid & 0x10000) == 0) {
						canvas.setSaveValue(22 + itemIndex, vid | 0x10000);
						saveState();
						message += "\\N\\N" + this.canvas.getString(212);
						message += "\\N" + this.canvas.getString(120 + itemIndex);
						message += "\\N" + this.canvas.getString(194+canvas.random(3));
					}else itemIndex = -1;
					this.canvas.showMessage(message, "", "", -1, -1, 106, itemIndex);
					scheduleBubble(true);
					return false;
				}
				this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
				scheduleBubble(false);
				return false;
			}
			// The rope counts as under the player when its left edge is within a third of its
			// width of the player's: with frameWidth 56 that is a gap under 18 pixels. The
			// 32-pixel layout compares centres by adding half a frame, and uses a 64-pixel rope
			// with a limit of 21.
			int gap = slideX - (playerBaseX + playerOffset);
			int width = this.frameWidth;
			if (this.frameWidth == 32) {
				gap += width >> 1;
				width = this.frameWidth << 1;
			}
			if (gap < 0) gap = -gap;
			if (gap < width / 3) meterValue++;
		}
		// Outside the rope phase a key moves the player strafeStep pixels and sets lateralVel to a
		// random drift scaled by levelIndex and doubled. With no key pressed, and always in the
		// rope phase, the drift counts back toward 0 while pushing levelIndex >> 1 pixels per
		// frame, 2 on level 5.
		if (state != 111 && (left || leftAlt)) {
			playerOffset -= strafeStep;
			lateralVel = -(canvas.random(levelIndex) << 1);
		} else if (state != 111 && (right || rightAlt)) {
			playerOffset += strafeStep;
			lateralVel = canvas.random(levelIndex) << 1;
		} else if (patternStep != 100) {
			if (lateralVel > 0) {
				lateralVel--;
				playerOffset += levelIndex >> 1;
			}
			if (lateralVel < 0) {
				lateralVel++;
				playerOffset -= levelIndex >> 1;
			}
			// While an encouragement message is showing, the player is also pushed right by
			// strafeStep each frame.
			if (messageTimer > 0) playerOffset += (strafeStep);
			// Wobble: when wobbleTimer runs out, a new duration of canvas.random(playerBaseX)
			// frames is drawn and its parity picks the direction of a half-strafeStep push; in the
			// rope phase the push is doubled and the duration halved.
			if (wobbleTimer-- <= 0) {
				wobbleTimer = canvas.random(playerBaseX);
				wobbleStep = strafeStep >> 1;
				if (wobbleTimer % 2 == 0) wobbleStep = -wobbleStep;
				if (state == 111) {
					wobbleTimer >>= 1;
					wobbleStep <<= 1;
				}
			} else playerOffset += wobbleStep;
			// In the rope phase the wobble bounces off the edge limits, and wobbleTimer 0 forces a
			// new draw on the next frame.
			if (state == 111 && (playerOffset >= (playerBaseX - edgeMargin) || playerOffset <= -(playerBaseX - edgeMargin))) {
				wobbleStep = -wobbleStep;
				playerOffset += wobbleStep;
				wobbleTimer = 0;
			}
		}
		// While patternStep is 100 the animation block below holds a standing frame with
		// scrollSpeed 0 and returns early; the player's return inside the edge limits restarts the
		// cycle at speedBase.
		if (patternStep == 100 && playerOffset > -(playerBaseX - edgeMargin) && playerOffset < (playerBaseX - edgeMargin)) {
			patternStep = 0;
			scrollSpeed = speedBase;
		}
		// Distance advances only on frames whose frameCounter is a multiple of 16: at scrollSpeed
		// 3 a 120-unit level needs 40 such steps, 640 frames. comboTimer drops by the same amount.
		if (state == 100 && (this.canvas.frameCounter & 0xf) < 1) {
			distance += scrollSpeed;
			comboTimer -= scrollSpeed;
			scrollLeft -= scrollSpeed;
		}
		// Combo: while the player is within catchRange of centre, each time comboTimer runs out
		// the combo grows, pays 10, 20, 30 and then 40 points per step times the multiplier, and
		// past 35 unlocks the level bonus; outside the range an expired timer resets the combo.
		// Comparing distance with lastComboDist allows one step per distance advance, and level 10
		// never grows the combo.
		if (state != 111) {
			clampPosition(true);
			if (messageTimer > 0) messageTimer--;
			if ((playerOffset >= 0 && playerOffset <= catchRange) || (playerOffset <= 0 && playerOffset >= -catchRange)) {
				if (comboTimer <= 0 && distance != lastComboDist && level != 10) {
					comboCount++;
					lastComboDist = distance;
					comboTimer = comboInterval;
					comboFlash = 20;
					if (comboCount == 2) addScore(10);
					else if (comboCount == 3) addScore(20);
					else if (comboCount == 4) addScore(30);
					else if (comboCount > 4) addScore(40);
					if (comboCount > maxCombo) maxCombo = comboCount;
					if (comboCount > 35) {
						bonusUnlocked = true;
					}
				}
				scheduleBubble(true);
			} else{
				if (comboTimer <= 0 && distance != lastComboDist){
					comboCount = 0;
					lastComboDist = distance;
					comboTimer = comboInterval;
				}
				scheduleBubble(false);
			}
		}else clampPosition(false);
		updateStars();
		// stepCooldown sets the animation rate: after a frame change it is 0, 1 or 2 for speeds
		// above, at or below 3, and since the post-decrement must go below 0, the next change
		// comes 2, 3 or 4 calls later.
		if (stepCooldown-- < 0) {
			if (!narrowLayout) {
				// The seven-frame sheet plays frames 0 to 6 and back down over twelve steps; the
				// narrow one plays 0 to 3 and back over six.
				switch (patternStep) {
					case 0:
						frameOffset = 0;
						break;
					case 1:
						frameOffset = frameWidth;
						break;
					case 2:
						frameOffset = frameWidth << 1;
						break;
					case 3:
						frameOffset = frameWidth * 3;
						break;
					case 4:
						frameOffset = frameWidth << 2;
						break;
					case 5:
						frameOffset = frameWidth * 5;
						break;
					case 6:
						frameOffset = frameWidth * 6;
						break;
					case 7:
						frameOffset = frameWidth * 5;
						break;
					case 8:
						frameOffset = frameWidth << 2;
						break;
					case 9:
						frameOffset = frameWidth * 3;
						break;
					case 10:
						frameOffset = frameWidth << 1;
						break;
					case 11:
						frameOffset = frameWidth;
						break;
					case 100:
						frameOffset = frameWidth * 3;
						scrollSpeed = 0;
						return true;
				}
				patternStep++;
				patternStep = patternStep > 11 ? 0 : patternStep;
			} else {
				switch (patternStep) {
					case 0:
						frameOffset = 0;
						break;
					case 1:
						frameOffset = frameWidth;
						break;
					case 2:
						frameOffset = frameWidth << 1;
						break;
					case 3:
						frameOffset = frameWidth * 3;
						break;
					case 4:
						frameOffset = frameWidth << 1;
						break;
					case 5:
						frameOffset = frameWidth;
						break;
					case 100:
						frameOffset = frameWidth;
						scrollSpeed = 0;
						return true;
				}
				patternStep++;
				patternStep = patternStep > 5 ? 0 : patternStep;
			}
			if (scrollSpeed > 3) stepCooldown = 0;
			else if (scrollSpeed < 3) stepCooldown = 2;
			else stepCooldown = 1;
		}
		// Bar flicker: on frames that are a multiple of randTimer a random row is chosen, and row
		// 1 makes the next check come after 4 frames instead of 16.
		if (this.canvas.frameCounter % randTimer == 0) {
			barShift = canvas.random(2);
			randTimer = barShift == 1 ? 4 : 16;
			if ((narrowLayout || barWidth < 25)) barShift = 0;
		}
		scrollBackground();
		updateObjects();
		return true;
	}

	/**
	 * Draws the frame for the current state over background. The result screen and mini-games
	 * return early; the running view draws sparkles, the rope marker, posts, objects, bar and
	 * player, message, progress and health gauges, score or timer, effect icons, prompts, the
	 * overlay for 105, 102 or 103 and finally the curtain. hurtTimer, comboFlash and
	 * multiplierTimer are counted down here rather than in update.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Screen 18 shows only the background.
		if (this.canvas.screenId == 18) return;
		int areaWidth = 0;
		int shift = 0;
		int textY = 0;
		// Margins scale with width: a 240-pixel screen gives 15 percent, 36-pixel side margins.
		int marginPercent = 15 * this.canvas.screenWidth / 240;
		int leftMargin = (this.canvas.screenWidth * marginPercent / 100);
		int rightMargin = (this.canvas.screenWidth * marginPercent / 100);
		int rowSpacing = 12;
		int bandStep = 0;
		int value = 0;
		// Result panel: the inset is a percentage of width that depends on height; a 240 by 320
		// screen gives 8 percent, a 19-pixel inset, with the box starting 38 pixels down.
		if (state == 101) {
			int framePercent = 0;
			if (this.canvas.screenHeight <= 130) framePercent = 2;
			else if (this.canvas.screenHeight <= 160) framePercent = 4 * this.canvas.screenWidth / 240;
			else framePercent = 8 * this.canvas.screenWidth / 240;
			int frameInset = framePercent * this.canvas.screenWidth / 100;
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.setClip(frameInset, frameInset * 2, this.canvas.screenWidth - (frameInset << 1) - 1, this.canvas.screenHeight - (frameInset << 2) - 1);
			this.canvas.fillGradientBar(g, frameInset * 2, this.canvas.screenHeight - (frameInset << 2) - 1, this.canvas.cfgPanelTopColor, this.canvas.cfgPanelBottomColor, true);
			g.setColor(this.canvas.cfgPanelBorderColor);
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.drawRect(frameInset, frameInset * 2, this.canvas.screenWidth - (frameInset << 1) - 1, this.canvas.screenHeight - (frameInset << 2) - 1);
			int titleY = this.canvas.screenHeight * 10 / 35;
			if (bonusUnlocked) titleY -= (rowSpacing >> 1);
			String levelText = this.canvas.getString(20) + " " + Integer.toString(level);
			String title = levelText + " " + this.canvas.getString(38);
			// If the one-line title would start left of the inset, it is split into the level line
			// and the heading below it.
			int labelX = ((this.canvas.screenWidth - this.canvas.measureText(title, -1, true)) >> 1);
			if (labelX < frameInset) {
				int centeredX = (this.canvas.screenWidth - this.canvas.measureText(levelText, -1, true)) >> 1;
				this.canvas.drawText(g, levelText, centeredX, titleY - this.canvas.largeCharHeight, -1, 0, 0, 0);
				centeredX = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(38), -1, true)) >> 1;
				this.canvas.drawText(g, this.canvas.getString(38), centeredX, titleY, -1, 0, 0, 0);
			} else this.canvas.drawText(g, title, labelX, titleY, -1, 0, 0, 0);
			int rowY = titleY + (this.canvas.screenHeight / 10);
			int rowFlags = 16;
			rowY += rowSpacing;
			labelX = leftMargin;
			this.canvas.drawText(g, this.canvas.getString(22), labelX, rowY, 1, rowFlags, 0, 0);
			this.canvas.drawText(g, Integer.toString(coinCount), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(coinCount), 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			rowY += rowSpacing;
			this.canvas.drawText(g, this.canvas.getString(23), labelX, rowY, 1, rowFlags, 0, 0);
			this.canvas.drawText(g, Integer.toString(missCount), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(missCount), 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			rowY += rowSpacing;
			this.canvas.drawText(g, this.canvas.getString(24), labelX, rowY, 1, rowFlags, 0, 0);
			this.canvas.drawText(g, Integer.toString(health) + "%", this.canvas.screenWidth - this.canvas.measureText(Integer.toString(health) + "%", 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			rowY += rowSpacing;
			this.canvas.drawText(g, this.canvas.getString(25), labelX, rowY, 1, rowFlags, 0, 0);
			// The best combo is shown minus one and floored at 0, matching the in-run display of
			// comboCount - 1.
			value = maxCombo - 1;
			if (value < 0) value = 0;
			this.canvas.drawText(g, Integer.toString(value), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(value), 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			if (bonusUnlocked) {
				rowY += rowSpacing;
				this.canvas.drawText(g, this.canvas.getString(213), labelX, rowY, 1, rowFlags, 0, 0);
				// The fixed 1000 matches what setState(101) added to score and bonusScore.
				value = 1000;
				this.canvas.drawText(g, Integer.toString(value), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(value), 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			}
			rowY += rowSpacing;
			this.canvas.drawText(g, this.canvas.getString(26), labelX, rowY, 1, rowFlags, 0, 0);
			this.canvas.drawText(g, Integer.toString(bonusScore), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(bonusScore), 1, false) - rightMargin, rowY, 1, rowFlags, 0, 0);
			int flags = 0;
			labelX = frameInset + (frameInset >> 1);
			rowY += rowSpacing * 2;
			this.canvas.drawText(g, this.canvas.getString(27), labelX, rowY, -1, flags, 0, 0);
			this.canvas.drawText(g, Integer.toString(score), this.canvas.screenWidth - this.canvas.measureText(Integer.toString(score), -1, true) - labelX, rowY, -1, flags, 0, 0);
			drawEffects(g);
			// bonusSprite appears only after 20 result updates; on screens 220 or shorter it goes
			// to the top-right corner.
			if (bonusSprite != null && bonusUnlocked && elapsedTicks > 20) {
				g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
				if (this.canvas.screenHeight > 220) g.drawImage(bonusSprite, this.canvas.screenWidth - (frameInset << 1) - 1 - bonusSprite.getWidth(), rowY + rowSpacing + (rowSpacing / 2), Graphics.LEFT | Graphics.TOP);
				else g.drawImage(bonusSprite, this.canvas.screenWidth - bonusSprite.getWidth() - 2, 2, Graphics.LEFT | Graphics.TOP);
			}
			if (showFooter && this.canvas.screenHeight >= 160) paintFooter(g);
			return;
		}
		// Each mini-game frame ends with a small corner mark, four lines narrowing from 8 to 2
		// pixels at the bottom right, drawn the same way in the running and balancing views.
		if (state >= 113) {
			miniGame.paint(g);
			int i = 7;
			int x = this.canvas.screenWidth - i - 4;
			int y = this.canvas.screenHeight - i - 1;
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.setColor(this.canvas.cfgCornerMarkColor);
			while (i > 3) {
				g.drawLine(x + 7 - i, y, x + i, y);
				i--;
				y++;
			}
			return;
		}
		drawEffects(g);
		// The same alignment test as update colours the rope white when it is under the player and
		// red otherwise.
		if (state == 111 && phaseTimer > 0) {
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			int gap = slideX - (playerBaseX + playerOffset);
			int width = this.frameWidth;
			if (this.frameWidth == 32) {
				gap += width >> 1;
				width = this.frameWidth << 1;
			}
			if (gap < 0)
				gap = -gap;
			if (gap < width / 3)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0xFF0000);
			int ropeY = playerBaseY + spriteHeight;
			if (this.frameWidth == 32) {
				ropeY -= this.frameWidth >> 1;
				g.fillRoundRect(slideX, ropeY, width, this.frameWidth >> 1, 60, 60);
			} else {
				ropeY -= this.frameWidth >> 2;
				g.fillRoundRect(slideX, ropeY, this.frameWidth, this.frameWidth >> 2, 60, 60);
			}
		}
		// Each post is clipped to one sheet row; subtracting obstacleOffset brings that row to
		// obstacleY.
		for (int i = 0; i < obstacleX.length; i++) {
			g.setClip(obstacleX[i], obstacleY[i], obstacleWidth, obstacleHeight);
			g.drawImage(obstacleSprite, obstacleX[i], obstacleY[i] - obstacleOffset[i], Graphics.LEFT | Graphics.TOP);
		}
		drawObjects(g);
		boolean flag = true;
		// hurtTimer counts down per paint; while it runs, bar and player are hidden on frames
		// whose low three bits are 5 to 7.
		if (hurtTimer > 0) {
			hurtTimer--;
			if ((this.canvas.frameCounter & 7) > 4) flag = false;
		}
		if (flag) {
			// The frame index picks the bar offsets for that pose, so the bar follows the player's
			// animation; barShift * barHeight selects the bar row.
			int frame = frameOffset / frameWidth;
			int px = playerBaseX + playerOffset;
			int baseY = playerBaseY;
			int barX = px + sliderX[frame];
			int barY = baseY + sliderY[frame];
			g.setClip(barX, barY, barWidth, barHeight);
			g.drawImage(barSprite, barX, barY - (barShift * barHeight), Graphics.LEFT | Graphics.TOP);
			g.setClip(px, baseY, frameWidth, spriteHeight);
			g.drawImage(playerSprite, px - frameOffset, baseY, Graphics.LEFT | Graphics.TOP);
		}
		if (messageTimer > 0) {
			int messageWidth = this.canvas.measureText(this.canvas.getString(messageId), -1, true);
			// Shift binds weaker than subtraction, so pad is (32 - largeCharHeight) >> 1, 8 for a
			// 16-pixel font. The text blinks, and dust is scattered along a strip 32 pixels wider
			// than it on each side.
			int pad = 32 - this.canvas.largeCharHeight >> 1;
			shift = (this.canvas.screenWidth - messageWidth) >> 1;
			if ((this.canvas.frameCounter & 7) > 3) this.canvas.drawText(g, this.canvas.getString(messageId), shift, this.canvas.screenHeight - 32 + pad, -1, 0, 0, 0);
			drawDust(g, shift - 32, this.canvas.screenHeight - pad, messageWidth + 64, pad);
		}
		// Rope meter under the rope: the fill is width * meterValue / phaseLength, green once past
		// targetHits, and the inner outline marks the target; with width 56, phaseLength 500 and
		// targetHits 300 the target mark is 33 pixels wide.
		if (state == 111) {
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			int meterY = this.playerBaseY + spriteHeight - (this.frameWidth >> 2);
			meterY += (this.frameWidth >> 2) + 4;

			int width = this.frameWidth;
			if (this.frameWidth == 32) {
				meterY -= 3;
				width = this.frameWidth << 1;
			}

			g.setColor(0);
			g.fillRect(slideX, meterY, width, 6);

			if (meterValue > targetHits) g.setColor(0xFF00);
			else g.setColor(0xFF0000);
			g.fillRect(slideX, meterY, width * meterValue / phaseLength, 6);

			g.setColor(0xFFFFFF);
			g.drawRect(slideX, meterY, width, 6);
			g.drawRect(slideX, meterY, width * targetHits / phaseLength, 6);
		}
		// Progress bar: the sheet's top half is tiled across as background and its bottom half
		// drawn over it, clipped to percent of the width, so 60 of 120 fills half. Without the
		// sheet, two plain rectangles do the same.
		int percent = distance * 100 / goalDistance;
		int x, y;
		y = 2;
		x = 0;
		if (topBarSprite != null) {
			int halfHeight = topBarSprite.getHeight() >> 1;
			while (x < this.canvas.screenWidth) {
				g.setClip(x, y, topBarSprite.getWidth(), halfHeight);
				g.drawImage(topBarSprite, x, y, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, y, (this.canvas.screenWidth * percent / 100), halfHeight);
				g.drawImage(topBarSprite, x, y - halfHeight, Graphics.LEFT | Graphics.TOP);
				x += topBarSprite.getWidth();
			}
		} else {
			int gaugeHeight = 10;
			g.setClip(x, y, this.canvas.screenWidth, gaugeHeight);
			g.setColor(this.canvas.cfgProgressBarColor);
			g.fillRect(x, y, this.canvas.screenWidth, gaugeHeight);
			g.setColor(this.canvas.cfgProgressFillColor);
			g.fillRect(x, y, this.canvas.screenWidth * percent / 100, gaugeHeight);
		}
		x = 8;
		y = 32;
		int fw = 0, fh = 0;
		// Health gauge: the sheet holds two columns, the full gauge on the left and the empty one
		// on the right; the empty column covers the top fh - fh * health / 100 rows, so at 70
		// health with fh 100 the top 30 rows show as lost.
		if (gaugeLeft != null) {
			if (this.canvas.screenHeight <= 176) y = 20;
			fw = gaugeLeft.getWidth() >> 1;
			fh = gaugeLeft.getHeight();
			g.setClip(x, y, fw, fh + 1);
			g.drawImage(gaugeLeft, x, y, Graphics.LEFT | Graphics.TOP);
			g.setClip(x, y, fw, fh - (fh * health / 100));
			g.drawImage(gaugeLeft, x - fw, y, Graphics.LEFT | Graphics.TOP);
		} else {
			fw = 12 * this.canvas.screenWidth / 240;
			fh = 120 * this.canvas.screenHeight / 320;
			g.setClip(x, y, fw, fh);
			g.setColor(this.canvas.cfgHealthColor);
			g.fillRect(x, y, fw, fh);
			g.setColor(this.canvas.cfgLostHealthColor);
			g.fillRect(x, y, fw, fh - (fh * health / 100));
		}
		int comboY = y + fh + 4;
		// The label is right-aligned to the gauge and pulled back to x 1 when it is wider than
		// that allows.
		x = x + (fw - this.canvas.measureText(this.canvas.getString(205), -1, true));
		if (x < 1)
			x = 1;
		this.canvas.drawText(g, this.canvas.getString(205), x, y - this.canvas.largeCharHeight - 1, -1, 0, 0, 0);
		int digitsY = 15;
		// Outside the timed challenges 110, 111 and 112 the top right shows the score,
		// right-aligned through digitWidth; inside them it shows phaseTimer / 20 beside the timer
		// icon, blinking.
		if (state != 111 && state != 110 && state != 112) {
			drawDigits(g, Integer.toString(score), this.canvas.screenWidth - digitWidth(score) - 5, digitsY);
			if (comboCount > 1) {
				int flags = 0;
				if (comboFlash > 0) {
					comboFlash--;
					if ((this.canvas.frameCounter & 7) > 3) flags = 4;
				}
				int w = this.canvas.measureText(this.canvas.getString(28), -1, true);
				this.canvas.drawText(g, this.canvas.getString(28), 5, comboY, -1, flags, 0, 0);
				// The combo count is shown as comboCount - 1, centred under its label, with dust
				// beneath.
				this.canvas.drawText(g, Integer.toString(comboCount - 1), 5 + ((w - this.canvas.measureText(Integer.toString(comboCount - 1), -1, true)) >> 1), this.canvas.largeCharHeight + 2 + comboY, -1, flags, 0, 0);
				drawDust(g, 0, comboY + 15, w + 20, 32);
			}
			digitsY = digitsY + glyphHeight + 2;
			// The multiplier lasts 160 paints: while multiplierTimer is above 100 it blinks, then
			// stays steady. The badge sheet has three rows, and (multiplier >> 1) - 1 maps x2, x4
			// and x6 to rows 0, 1 and 2.
			if (multiplierTimer > 0) {
				multiplierTimer--;
				int flags = 4;
				if (multiplierTimer > 100 && (this.canvas.frameCounter & 7) > 3) flags = 0;
				if (badgeSprite == null) this.canvas.drawText(g, "X" + Integer.toString(multiplier), this.canvas.screenWidth - 5 - this.canvas.measureText("X" + Integer.toString(multiplier), -1, true), digitsY, -1, flags, 0, 0);
				else if (flags == 4) {
					int badgeX = this.canvas.screenWidth - 5 - badgeSprite.getWidth();
					int j = badgeSprite.getHeight() / 3;
					g.setClip(badgeX, digitsY, badgeSprite.getWidth(), j);
					g.drawImage(badgeSprite, badgeX, digitsY - ((multiplier >> 1) - 1) * j, Graphics.LEFT | Graphics.TOP);
				}
				if (multiplierTimer == 0) multiplier = 1;
			}
		} else {
			int timerX = this.canvas.screenWidth - digitWidth(phaseTimer / 20) - 5;
			if (this.timerIcon != null) {
				g.setClip(timerX - this.timerIcon.getWidth(), digitsY, this.timerIcon.getWidth(), this.timerIcon.getHeight() / 2);
				g.drawImage(this.timerIcon, timerX - this.timerIcon.getWidth(), digitsY, Graphics.LEFT | Graphics.TOP);
			}
			if ((this.canvas.frameCounter & 0xf) < 7) drawDigits(g, Integer.toString(phaseTimer / 20), timerX, digitsY);
		}
		// Active effect icons stack down the right edge by their stack index, arrowHeight - 6
		// apart, using the cells of the matching objects: swap and boost take iconSprite columns 2
		// and 1, slow takes arrowSprite column 2. Icons show row 1, and the one at index 0 blinks
		// to row 2; a one-row iconSprite turns off both row shift and overlap.
		int iconX = this.canvas.screenWidth - arrowWidth - 5;
		int iconY = digitsY + this.canvas.largeCharHeight;
		int j = 6;
		shift = arrowHeight;
		if (iconSprite.getHeight() == arrowHeight) {
			shift = j = 0;
		}
		if (swapTimer > 0) {
			int baseY = iconY + swapStack * (arrowHeight - j);
			int h = shift;
			if (swapStack == 0 && (this.canvas.frameCounter & 7) > 3) h += shift;
			g.setClip(iconX, baseY, arrowWidth, arrowHeight);
			g.drawImage(iconSprite, iconX - (arrowWidth << 1), baseY - h, Graphics.LEFT | Graphics.TOP);
		}
		if (boostTimer > 0) {
			int baseY = iconY + boostStack * (arrowHeight - j);
			int h = shift;
			if (boostStack == 0 && (this.canvas.frameCounter & 7) > 3) h += shift;
			g.setClip(iconX, baseY, arrowWidth, arrowHeight);
			g.drawImage(iconSprite, iconX - arrowWidth, baseY - h, Graphics.LEFT | Graphics.TOP);
		}
		if (slowTimer > 0) {
			int baseY = iconY + slowStack * (arrowHeight - j);
			int h = shift;
			if (slowStack == 0 && (this.canvas.frameCounter & 7) > 3) h += shift;
			g.setClip(iconX, baseY, arrowWidth, arrowHeight);
			g.drawImage(arrowSprite, iconX - (arrowWidth << 1), baseY - h, Graphics.LEFT | Graphics.TOP);
		}
		// Start prompt until the first start press: string 40 blinks with the level number above
		// it, and levels 4 to 9 add hint 45, or 50 from level 7.
		if (!paused) {
			value = 0;
			if ((this.canvas.frameCounter & 7) > 3) value = 4;
			shift = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(40), -1, true)) >> 1;
			textY = (this.canvas.screenHeight - this.canvas.largeCharHeight) >> 2;
			textY = textY + (textY >> 1);
			this.canvas.drawText(g, this.canvas.getString(40), shift, textY, -1, value, 0, 0);
			y = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(20) + " " + Integer.toString(level), -1, true)) >> 1;
			this.canvas.drawText(g, this.canvas.getString(20) + " " + Integer.toString(level), y, textY - this.canvas.largeCharHeight, -1, 0, 0, 0);
			if (level >= 4 && level <= 9) {
				int hintId = 45;
				if (level > 6) {
					hintId = 50;
				}
				shift = 5 * this.canvas.screenWidth / 100;
				areaWidth = this.canvas.screenWidth - (shift << 1);
				textY = this.canvas.screenHeight - (this.canvas.smallCharHeight << 2);
				if (this.canvas.screenHeight < 160) textY = this.canvas.screenHeight;
				y = areaWidth - this.canvas.measureText(this.canvas.getString(hintId), 1, false);
				this.canvas.drawText(g, this.canvas.getString(hintId), y, textY + 2, 1, 20, 0, 0);
			}
		}
		if (showFooter && this.canvas.screenHeight >= 160) paintFooter(g);
		// Balancing overlay: lines on every second row over the scene, then bar and player redrawn
		// on top. The track, red with a green zone between the margins and a marker at slideX,
		// blinks during the lead-in and stays after it; narrow bars get the doubled track, shifted
		// left by half a bar.
		if (state == 105) {
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.setColor(this.canvas.cfgFgColor);
			for (int lineY = 0; lineY < this.canvas.screenHeight; lineY += 2) g.fillRect(0, lineY, this.canvas.screenWidth, 1);
			int frame = frameOffset / frameWidth;
			x = playerBaseX + playerOffset;
			y = playerBaseY;
			x = x + sliderX[frame];
			y = y + sliderY[frame];
			g.setClip(x, y, barWidth, barHeight);
			g.drawImage(barSprite, x, y - (barShift * barHeight), Graphics.LEFT | Graphics.TOP);
			if ((phaseTimer <= 0) || (this.canvas.frameCounter & 0xf) < 7) {
				int trackWidth = this.barWidth;
				if (this.barWidth < 25) {
					trackWidth = this.barWidth << 1;
					x -= this.barWidth >> 1;
				}
				g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
				g.setColor(0xff0000);
				g.fillRect(x, y - barFillHeight, trackWidth, barFillHeight);
				g.setColor(0x00ff00);
				g.fillRect(x + slideMargin, y - barFillHeight, trackWidth - (slideMargin << 1), barFillHeight);
				g.setColor(0x005500);
				g.drawRect(x, y - barFillHeight, trackWidth - 1, barFillHeight - 1);
				g.setColor(0xfdc002);
				g.fillRect(x + slideX - 2, y - barFillHeight - 2, 4, barFillHeight + 4);
				g.setColor(0xcccccc);
				g.drawRect(x + slideX - 2, y - barFillHeight - 2, 3, barFillHeight + 4 - 1);
			}
			x = playerBaseX + playerOffset;
			y = playerBaseY;
			g.setClip(x, y, frameWidth, spriteHeight);
			g.drawImage(playerSprite, x - frameOffset, y, Graphics.LEFT | Graphics.TOP);
			int i = 7;
			x = this.canvas.screenWidth - i - 4;
			y = this.canvas.screenHeight - i - 1;
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.setColor(this.canvas.cfgCornerMarkColor);
			while (i > 3) {
				g.drawLine(x + 7 - i, y, x + i, y);
				i--;
				y++;
			}
		} else if (state == 102) {
			if (showFooter) paintFooter(g);
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			value = 0;
			if ((this.canvas.frameCounter & 7) > 3) value = 4;
			shift = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(29), -1, true)) >> 1;
			textY = (this.canvas.screenHeight - this.canvas.largeCharHeight) >> 1;
			this.canvas.drawText(g, this.canvas.getString(29), shift, textY, -1, value, 0, 0);
		} else if (state == 103) {
			if (showFooter) paintFooter(g);
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			value = 0;
			if ((this.canvas.frameCounter & 7) > 3) value = 4;
			shift = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(41), -1, true)) >> 1;
			textY = (this.canvas.screenHeight - this.canvas.largeCharHeight) >> 1;
			this.canvas.drawText(g, this.canvas.getString(41), shift, textY, -1, value, 0, 0);
		} else {
			int i = 7;
			x = this.canvas.screenWidth - i - 4;
			y = this.canvas.screenHeight - i - 1;
			g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
			g.setColor(this.canvas.cfgCornerMarkColor);
			while (i > 3) {
				g.drawLine(x + 7 - i, y, x + i, y);
				i--;
				y++;
			}
		}
		if (fadeTimer > 0) {
			// curtain opening from the middle
			areaWidth = this.canvas.screenWidth;
			textY = this.canvas.screenHeight;
			g.setClip(0, 0, areaWidth, textY);
			g.setColor(0);
			shift = textY >> 4;
			// Bands screenHeight / 16 tall each open by halfGap = offset >> 8, and offset grows by
			// bandStep per band, so lower bands open first. On a 240-wide screen at fadeTimer 16
			// the top band is closed and band k has a half-gap of 6 * k; at fadeTimer 0 the top
			// band already has 120, fully open.
			bandStep = (areaWidth << 7) / 20;
			int offset = -(areaWidth << 7) + ((2 * (areaWidth << 7)) * (32 - fadeTimer) / 32);
			for (value = 0; value < (textY + shift); value += shift) {
				int halfGap = offset >> 8;
				if (halfGap < 0) halfGap = 0;
				g.fillRect(0, value, (areaWidth / 2) - halfGap, shift);
				g.fillRect((areaWidth / 2) + halfGap, value, (areaWidth / 2) - halfGap, shift);
				offset += bandStep;
			}
			if (fadeTimer > 16) drawEffects(g);
		}
	}

	/**
	 * Fills a background strip across the bottom and centres string 44 in small text on it.
	 */
	public void paintFooter(Graphics g) {
		int flags = 20;
		g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
		g.setColor(this.canvas.cfgBgColor);
		int x = (this.canvas.screenWidth - this.canvas.measureText(this.canvas.getString(44), 1, false)) >> 1;
		int y = this.canvas.screenHeight - this.canvas.smallCharHeight - 3;
		if (state == 101)
			y = this.canvas.screenHeight - (this.canvas.smallCharHeight + 3);
		g.fillRect(0, y - 2, this.canvas.screenWidth, this.canvas.smallCharHeight + 4);
		this.canvas.drawText(g, this.canvas.getString(44), x, y, 1, flags, 0, 0);
	}

	/**
	 * Called when a timed effect ends: every icon index above 0 moves up one row and effectCount
	 * drops, so the remaining icons close the gap. Does nothing when effectCount is 0.
	 */
	private void shiftEffectIcons() {
		if (effectCount == 0)
			return;
		swapStack = (swapStack > 0) ? (swapStack - 1) : swapStack;
		boostStack = (boostStack > 0) ? (boostStack - 1) : boostStack;
		slowStack = (slowStack > 0) ? (slowStack - 1) : slowStack;
		effectCount--;
	}

	/**
	 * Recomputes effectCount from the three timers, replacing any value shiftEffectIcons left.
	 */
	private void countActiveEffects() {
		effectCount = 0;
		if (swapTimer > 0)
			effectCount++;
		if (boostTimer > 0)
			effectCount++;
		if (slowTimer > 0)
			effectCount++;
	}

	/**
	 * Draws number text from the digit sheet, one glyph per character clipped via glyphOffsets.
	 * Glyphs overlap by one pixel, and '1' is narrower by w1 pixels (2 for a 9-pixel sheet, 5 for
	 * 12, otherwise 6); the total of those trims is added to x first so the right edge lands where
	 * digitWidth expects. Without a digit sheet it falls back to canvas text.
	 */
	private void drawDigits(Graphics g, String text, int x, int y) {
		int j = 0;
		int i = 0;
		int x2 = x;
		int w = 0;
		int w1 = 6;
		if (digitFont == null) {
			canvas.drawText(g, text, x, y, -1, 0, 0, 0);
			return;
		}
		if (digitFont.getWidth() == 9)
			w1 = 2;
		else if (digitFont.getWidth() == 12)
			w1 = 5;
		int w2 = digitFont.getWidth() - w1;
		for (j = 0; j < text.length(); j++) {
			w += (text.charAt(j) == '1') ? w1 : 0;
		}
		x += w;
		w = 0;
		for (j = 0; j < text.length(); j++) {
			if (text.charAt(j) == '1')
				i = w2;
			else
				i = digitFont.getWidth();
			g.setClip(x + w, y, i, glyphHeight);
			g.drawImage(digitFont, x + w, y - glyphOffsets[text.charAt(j)], Graphics.LEFT | Graphics.TOP);
			if (text.charAt(j) == '1')
				i = w2;
			else
				i = digitFont.getWidth();
			w += i - 1;
		}
	}

	/**
	 * Width drawDigits needs for a number, used to right-align it: one glyph for 0 to 9, then
	 * glyph width minus 1 per digit up to five digits; 100000 or more returns 0.
	 */
	private int digitWidth(int score) {
		if (digitFont == null)
			return canvas.measureText(Integer.toString(score), -1, true);
		if (score < 10)
			return digitFont.getWidth();
		else if (score < 100)
			return ((digitFont.getWidth() - 1) << 1);
		else if (score < 1000)
			return ((digitFont.getWidth() - 1) * 3);
		else if (score < 10000)
			return ((digitFont.getWidth() - 1) << 2);
		else if (score < 100000)
			return ((digitFont.getWidth() - 1) * 5);
		return 0;
	}

	/**
	 * Keeps playerOffset within plus or minus (playerBaseX - edgeMargin): playerBaseX 92 and
	 * edgeMargin 14 give 78. With gameState set and no hurt blink, touching an edge drops
	 * scrollSpeed to 2 and flashes the bar; on frames that are a multiple of 15, state 100 shows
	 * strings 190 and 191 with action 105 while retryCount is under 3 and starts state 105
	 * directly after that, and other states lose 2 health.
	 */
	private void clampPosition(boolean gameState) {
		if (playerOffset <= -(playerBaseX - edgeMargin)) {
			playerOffset = -(playerBaseX - edgeMargin);
			if (hurtTimer > 0)
				return;
			if (!gameState)
				return;
			scrollSpeed = 2;
			showBarHit();
			if (this.canvas.frameCounter % 15 == 0) {
				if (state == 100) {
					if (retryCount < 3) {
						String content = this.canvas.getString(190) + "\\N\\N";
						content += this.canvas.getString(191);
						this.canvas.showMessage(content, "", "", -1, -1, 105, -1);
					} else
						setState(105);
					return;
				} else {
					health -= 2;
					playSound(3);
				}
			}
		} else if (playerOffset >= (playerBaseX - edgeMargin)) {
			playerOffset = (playerBaseX - edgeMargin);
			if (hurtTimer > 0)
				return;
			if (!gameState)
				return;
			scrollSpeed = 2;
			showBarHit();
			if (this.canvas.frameCounter % 15 == 0) {
				if (state == 100) {
					if (retryCount < 3) {
						String content = this.canvas.getString(190) + "\\N\\N";
						content += this.canvas.getString(191);
						this.canvas.showMessage(content, "", "", -1, -1, 105, -1);
					} else
						setState(105);
					return;
				} else {
					health -= 2;
					playSound(3);
				}
			}
		}
	}

	/**
	 * Rerolls the four sparkles on every sixth call: even ones at screenWidth - 2 *
	 * canvas.random(screenWidth / 8), near the right edge, odd ones at canvas.random(screenWidth /
	 * 8), near the left, all starting a quarter of the height down, each with kind
	 * canvas.random(3).
	 */
	public void updateStars() {
		int i = 0, x = 0, y = 0;
		if (dustTimer-- < 0) {
			y = canvas.screenHeight >> 2;
			x = canvas.screenWidth >> 3;
			for (i = 0; i < effectKind.length; i++) {
				if (i % 2 == 0)
					effectX[i] = canvas.screenWidth - (canvas.random(x) << 1);
				else
					effectX[i] = canvas.random(x);
				effectY[i] = y + canvas.random(y);
				effectKind[i] = canvas.random(3);
			}
			dustTimer = 4;
		}
	}

	/**
	 * Fills the highest-numbered free slot with a new object within an arrow width of the middle
	 * at the bottom edge; nothing happens in the rope phase or when all ten slots are busy.
	 */
	private void spawnEnemy() {
		if (state == 111)
			return;
		int i = 0, n = -1, count = 0;
		for (i = 0; i < enemyType.length; i++) {
			if (enemyType[i] == 0) {
				n = i;
			}else{
				count++;
			}
		}
		if (n == -1) return;
		enemyX[n] = (canvas.screenWidth >> 1) - arrowWidth + canvas.random(arrowWidth << 1);
		enemyY[n] = canvas.screenHeight;
		// In states 110 and 112 a new object is added only while at most one other is in play, and
		// it starts a quarter screen below the bottom; in 110 drawObjects shows a warning for it
		// until it rises into view.
		if (state == 110 | state == 112) {
			if (count > 1)
				return;
			enemyY[n] += (canvas.screenHeight >> 2);
		}
		enemyLift[n] = arrowHeight << 1;
		if (state == 110)
			enemyType[n] = 7 + canvas.random(3);
		else if (state == 112)
			enemyType[n] = 1 + canvas.random(6);
		else {
			// In the run, types are drawn from 1 up to 9 + level - 1, and values over 9 are
			// replaced by 7 + canvas.random(3), so higher levels weight the draw toward 7, 8 and
			// 9.
			enemyType[n] = 1 + canvas.random(9 + (level - 1));
			if (enemyType[n] > 9)
				enemyType[n] = 7 + canvas.random(3);
		}
		// filter duplicates
		if (enemyType[n] == 9)
			for (i = 0; i < enemyType.length; i++) {
				// The checks run 9, then 8, then 6, so a type re-drawn by an earlier check is
				// still tested by the later ones; each re-draws when another slot already holds
				// that type or its effect is running.
				if (!(n == i))
					if (enemyType[i] == 9 || swapTimer > 0)
						enemyType[n] = 1 + canvas.random(8);
			}
		if (enemyType[n] == 8)
			for (i = 0; i < enemyType.length; i++) {
				if (!(n == i))
					if (enemyType[i] == 8 || boostTimer > 0)
						enemyType[n] = 1 + canvas.random(7);
			}
		if (enemyType[n] == 6)
			for (i = 0; i < enemyType.length; i++) {
				if (!(n == i))
					if (enemyType[i] == 6 || slowTimer > 0)
						enemyType[n] = 1 + canvas.random(6);
			}
		// Next spawn after 60 + canvas.random(125) updates, or 60 + canvas.random(25) in 110 and
		// 112.
		spawnTimer = 60 + canvas.random(125);
		if (state == 110 || state == 112)
			spawnTimer = 60 + canvas.random(25);
	}

	/**
	 * Per-frame object logic: ends the timed challenges 110 and 112, tests each object against the
	 * player's hit zone, moves the rest up and drops those past the top line, then counts down
	 * boost, slow and the spawn timer. A hit returns at once, so at most one object is applied per
	 * frame and the timers skip that frame.
	 */
	private void updateObjects() {
		int i = 0;
		int objectX = 0;
		if (state == 110 | state == 112) {
			phaseTimer--;
			if (phaseTimer <= 0) {
				// These challenges succeed only when meterValue is still 0 as time runs out; a hit
				// in 110 and an object reaching floorY in 112 show the failure text directly.
				if (meterValue == 0) {
					String message = this.canvas.getString(193);
					int itemIndex = 0;
					if (stage == 1) itemIndex = (level - 1) * 2;
					else itemIndex = ((level - 1) * 2) + 1;
					int vid = canvas.getSaveValue(22 + itemIndex);
					if ((vid & 0x10000) == 0) {
						canvas.setSaveValue(22 + itemIndex, vid | 0x10000);
						saveState();
						message += "\\N\\N" + this.canvas.getString(212);
						message += "\\N" + this.canvas.getString(120 + itemIndex);
						message += "\\N" + this.canvas.getString(194+canvas.random(3));
					}else itemIndex = -1;
					this.canvas.showMessage(message, "", "", -1, -1, 106, itemIndex);
					scheduleBubble(true);
					return;
				} else {
					this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
					scheduleBubble(false);
					return;
				}
			}
		}
		// Hit zone: the middle half of the player frame, on a line half an object above the
		// player's feet. An object is tested only while that line crosses its top half, and it
		// hits if either edge, moved in by a quarter object width, falls inside the zone.
		int hitLeft = playerBaseX + playerOffset + (frameWidth >> 2);
		int hitY = playerBaseY + spriteHeight - (arrowHeight >> 1);
		int hitRight = hitLeft + (frameWidth >> 1);
		int inset = arrowWidth >> 2;
		int value = 0;
		int x = arrowWidth >> 1;
		for (i = 0; i < enemyType.length; i++) {
			if (enemyType[i] == 0) continue;
			objectX = 0;
			int pos = 0;
			// Objects within half a width of centerX stay put; others are pushed out by half of
			// computeOffset plus sideOffset, the same projection drawObjects uses, so the hit test
			// matches the drawing.
			if (enemyX[i] > centerX - x & enemyX[i] < centerX + x) objectX = enemyX[i];
			else {
				pos = enemyX[i];
				value = computeOffset(canvas.screenHeight - enemyY[i] + offsetY) + sideOffset;
				value >>= 1;
				if (pos > centerX) objectX = pos + value;
				else objectX = pos + (-value);
			}
			pos = enemyY[i];
			if (pos < hitY && (pos + (arrowHeight >> 1)) > hitY) {
				value = 0;
				if ((objectX + inset) > hitLeft && (objectX + inset) < hitRight) value = 1;
				else if ((objectX + arrowWidth - inset) > hitLeft && (objectX + arrowWidth - inset) < hitRight) value = 1;
				// During the hurt blink, hazards 7, 8 and 9 pass through.
				if (hurtTimer > 0)
					if (enemyType[i] == 8 || enemyType[i] == 9 || enemyType[i] == 7)
						value = 0;
				if (value != 0) {
					// Type 1 gives 5 health, clamped at 100 with 5 points for the excess; 2 pays
					// 100 points; 3 to 5 set a 2, 4 or 6 times multiplier for 160 paints; 6 slows
					// to speedBase 2 for 100 updates; 7 costs 5 health; 8 speeds up to 4 for 100
					// updates; 9 swaps left and right for 200 frames. Slow and boost cancel each
					// other.
					switch (enemyType[i]) {
						case 1:
							// restore health
							coinCount++;
							health += 5;
							playSound(2);
							if (health > 100) {
								addScore(5);
								health = 100;
							}
							playSound(0);
							scheduleBubble(true);
							break;
						case 2:
							// bonus
							coinCount++;
							addScore(100);
							playSound(0);
							scheduleBubble(true);
							break;
						case 3:
							coinCount++;
							multiplier = 2;
							multiplierTimer = 160;
							playSound(0);
							scheduleBubble(true);
							break;
						case 4:
							coinCount++;
							multiplier = 4;
							multiplierTimer = 160;
							playSound(0);
							scheduleBubble(true);
							break;
						case 5:
							coinCount++;
							multiplier = 6;
							multiplierTimer = 160;
							playSound(0);
							scheduleBubble(true);
							break;
						case 6:
							// Calling countActiveEffects before setting the timer gives this
							// effect its place in the HUD icon column. shiftEffectIcons moves the
							// other icons up when one effect ends.
							countActiveEffects();
							slowStack = effectCount;
							speedBase = 2;
							scrollSpeed = speedBase;
							slowTimer = 100;
							boostTimer = 0;
							coinCount++;
							playSound(0);
							scheduleBubble(true);
							break;
						case 7:
							missCount++;
							health -= 5;
							playSound(1);
							showBarHit();
							scheduleBubble(false);
							break;
						case 8:
							countActiveEffects();
							boostStack = effectCount;
							speedBase = 4;
							scrollSpeed = speedBase;
							boostTimer = 100;
							slowTimer = 0;
							missCount++;
							playSound(1);
							showBarHit();
							scheduleBubble(false);
							break;
						case 9:
							// swaps left and right for a while
							countActiveEffects();
							swapStack = effectCount;
							missCount++;
							swapTimer = 200;
							playSound(1);
							showBarHit();
							scheduleBubble(false);
							break;
					}
					if (state == 110) {
						this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
					}
					enemyType[i] = 0;
					return;
				}
			}
			// Objects rise by scrollSpeed on every update, independent of the 16-frame distance
			// step.
			enemyY[i] -= scrollSpeed;
			// enemyLift picks a sheet row by height band, with floorY 12 pixels higher on screens
			// under 120: screenHeight 320 and floorY 200 give band 30 + 20 = 50, so rows 3, 2, 1
			// and 0 cover y above 270, above 245, above 220 and the rest.
			int floorY = this.canvas.screenHeight < 120 ? laneTop[0] - 12 : laneTop[0];
			int band = ((this.canvas.screenHeight - floorY) >> 2) + (this.canvas.screenHeight >> 4);
			if (enemyY[i] > this.canvas.screenHeight - band) enemyLift[i] = arrowHeight * 3;
			else if (enemyY[i] > this.canvas.screenHeight - band * 3 / 2) enemyLift[i] = arrowHeight << 1;
			else if (enemyY[i] > this.canvas.screenHeight - band * 2) enemyLift[i] = arrowHeight;
			else enemyLift[i] = 0;
			if (arrowSprite.getHeight() == arrowHeight) enemyLift[i] = 0;
			// An object above floorY frees its slot; in 112 that fails the challenge.
			if (enemyY[i] < floorY) {
				enemyType[i] = 0;
				if (state == 112){
					this.canvas.showMessage(this.canvas.getString(204), "", "", -1, -1, 107, -1);
					return;
				}
			}
		}
		// Only one of boost and slow counts down per update, boost first. When the running one
		// ends, speed returns to 3, or to the other effect's speed if it is still running, and the
		// icon column closes up.
		if (boostTimer > 0) {
			boostTimer--;
			if (boostTimer == 0) {
				speedBase = (slowTimer > 0) ? 2 : 3;
				scrollSpeed = speedBase;
				shiftEffectIcons();
			}
		} else if (slowTimer > 0) {
			slowTimer--;
			if (slowTimer == 0) {
				speedBase = (boostTimer > 0) ? 4 : 3;
				scrollSpeed = speedBase;
				shiftEffectIcons();
			}
		}
		// spawnEnemy runs once spawnTimer goes below zero and sets the next delay.
		if (spawnTimer-- < 0)
			spawnEnemy();
	}

	/**
	 * Draws every slot at the same projected x as updateObjects; type 0 matches no case and draws
	 * nothing. Types 1 to 6 take arrowSprite cells (2 from cell 0, 1 from 1, 6 from 2, 3 to 5 from
	 * 3 to 5) and 7 to 9 take iconSprite cells 0 to 2, each at the row enemyLift selects.
	 */
	private void drawObjects(Graphics g) {
		int objectX;
		int pos;
		int x = arrowWidth >> 1;
		int y = 0;
		for (int i = 0; i < enemyType.length; i++) {
			if (enemyX[i] > centerX - x && enemyX[i] < centerX + x) {
				objectX = enemyX[i];
			} else {
				pos = enemyX[i];
				y = computeOffset((canvas.screenHeight - enemyY[i]) + offsetY);
				y = y + sideOffset;
				y >>= 1;
				if (pos > centerX) objectX = pos + y;
				else objectX = pos + (-y);
			}
			// In 110 an object still below the screen shows only as a blinking warning at the
			// bottom edge, clipped to the first fifth of warningSprite.
			if (state == 110 && enemyY[i] > this.canvas.screenHeight) {
				if (warningSprite != null && (this.canvas.frameCounter & 7) > 3) {
					g.setClip(objectX, this.canvas.screenHeight - warningSprite.getHeight(), warningSprite.getWidth() / 5, warningSprite.getHeight());
					g.drawImage(warningSprite, objectX, this.canvas.screenHeight - warningSprite.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				continue;
			}
			switch (enemyType[i]) {
				case 1:
					// restore health
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX - arrowWidth, enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					// bonus
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX, enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 3:
					// multiplier x2
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX - (arrowWidth * 3), enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 4:
					// multiplier x4
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX - (arrowWidth << 2), enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 5:
					// multiplier x6
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX - arrowWidth * 5, enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 6:
					// slow
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(arrowSprite, objectX - (arrowWidth << 1), enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 7:
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(iconSprite, objectX, enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 8:
					// boost
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(iconSprite, objectX - arrowWidth, enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 9:
					g.setClip(objectX, enemyY[i], arrowWidth, arrowHeight);
					g.drawImage(iconSprite, objectX - (arrowWidth << 1), enemyY[i] - enemyLift[i], Graphics.LEFT | Graphics.TOP);
					break;
			}
		}
	}

	/**
	 * Draws the four sparkles: kind 0 is the full square at the top of the sheet, kinds 1 and 2
	 * are the left and right half-size cells of the row below it. Does nothing without
	 * effectSprite.
	 */
	public void drawEffects(Graphics g) {
		if (effectSprite == null)
			return;
		int i;
		for (i = 0; i < effectKind.length; i++) {
			switch (effectKind[i]) {
				case 0:
					g.setClip(effectX[i], effectY[i], effectSprite.getWidth(), effectSprite.getWidth());
					g.drawImage(effectSprite, effectX[i], effectY[i], Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.setClip(effectX[i], effectY[i], effectSprite.getWidth() >> 1, effectSprite.getWidth() >> 1);
					g.drawImage(effectSprite, effectX[i], effectY[i] - effectSprite.getWidth(), Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.setClip(effectX[i], effectY[i], effectSprite.getWidth() >> 1, effectSprite.getWidth() >> 1);
					g.drawImage(effectSprite, effectX[i] - (effectSprite.getWidth() >> 1), effectY[i] - effectSprite.getWidth(), Graphics.LEFT | Graphics.TOP);
					break;
			}
		}
	}

	/**
	 * Scatters 1 + w / dust width pieces at random spots in the w by h box, raised by one dust row
	 * height, each showing a random one of the four rows.
	 */
	private void drawDust(Graphics g, int x, int y, int w, int h) {
		if (dustSprite == null)
			return;
		int i;
		int cnt = 1 + w / dustSprite.getWidth();
		int xx, yy;
		xx = x;
		yy = y;
		for (i = 0; i < cnt; i++) {
			x = xx + canvas.random(w - dustSprite.getWidth());
			y = yy + canvas.random(h) - dustHeight;
			g.setClip(x, y, dustSprite.getWidth(), dustHeight);
			g.drawImage(dustSprite, x, y - canvas.random(4) * dustHeight, Graphics.LEFT | Graphics.TOP);
		}
	}

	public int getScore() {
		return score;
	}

	/**
	 * Points are multiplied by the current multiplier and added to both the cumulative score and
	 * bonusScore, which resetRound clears each level and the result screen lists.
	 */
	private void addScore(int sc) {
		bonusScore += sc * multiplier;
		score += sc * multiplier;
	}

	/**
	 * Succeeds only while claimedId is -1 and keyCode matches slotKeys[claimIndex]; it then
	 * records the key, marks that slot taken, counts the claim and sets paused.
	 */
	private boolean claimSlot(int keyCode) {
		if (claimedId != -1)
			return false;
		if (slotKeys[claimIndex] == keyCode) {
			paused = true;
			claimedId = keyCode;
			slotTaken[claimIndex] = true;
			claimCount++;
			return true;
		}
		return false;
	}

	/**
	 * Shows bar row 1 on a hit, except where narrowLayout or a bar under 25 pixels allows only row
	 * 0, and sets randTimer to 21 so the next reroll waits for a frame that is a multiple of 21.
	 */
	private void showBarHit() {
		barShift = 1;
		if (narrowLayout || barWidth < 25) barShift = 0;
		randTimer = 21;
	}

	/**
	 * Moves the posts on every second call. Each pair rises by scrollSpeed and is re-projected
	 * about centerX; when it rises past laneTop of its current row it switches to the row above in
	 * the sheet, and after row 0 it is sent back to bottomY + laneGap on the last row. A pair on
	 * row 4 first changes row when it rises past bottomY.
	 */
	private void scrollBackground() {
		int i;
		tickCounter++;
		if (tickCounter < 2)
			return;
		tickCounter = 0;
		int x = 0;
		int l = 0;
		int offs = 0;
		for (i = 0; i < obstacleX.length; i += 2) {
			offs = -sideOffset;
			l = obstacleOffset[i] / obstacleHeight;
			obstacleY[i] -= scrollSpeed;
			obstacleY[i + 1] = obstacleY[i];
			x = computeOffset((canvas.screenHeight - obstacleY[i]) + offsetY) - offs;
			obstacleX[i] = centerX - x - obstacleWidth;
			obstacleX[i + 1] = centerX + x;

			if (obstacleY[i] <= laneTop[l]) {
				obstacleOffset[i] -= obstacleHeight;
				obstacleOffset[i + 1] = obstacleOffset[i];
				if (obstacleOffset[i] < 0) {
					obstacleY[i] = bottomY + laneGap;
					obstacleY[i + 1] = obstacleY[i];
					x = computeOffset((canvas.screenHeight - obstacleY[i]) + offsetY) - offs;
					obstacleX[i] = centerX - x - obstacleWidth;
					obstacleX[i + 1] = centerX + x;
					obstacleOffset[i] = obstacleHeight * (laneCount - 1);
					obstacleOffset[i + 1] = obstacleOffset[i];
				}
			}
		}
	}

	/**
	 * Returns twice a post's horizontal distance from centerX for a point y pixels above the
	 * bottom, with offsetY already added to y. The result shrinks linearly as y nears
	 * perspectiveH, so posts and objects draw closer to the middle higher up. Past perspectiveH it
	 * turns negative. A y of 0 returns 0 at once. The >> 8 treats each sineLookup result as a
	 * fraction of 256.
	 */
	private int computeOffset(int y) {
		int x, xx, i, ii, angle = 54;
		if (y == 0)
			return 0;
		xx = (this.perspectiveH - y);
		x = centerX;
		y = canvas.screenHeight - perspectiveH + offsetY;
		i = GameCanvas.sineLookup(angle);
		ii = GameCanvas.sineLookup(angle - 90);
		i = (xx * i) >> 8;
		ii = (xx * ii) >> 8;
		x += i;
		y += ii;
		return ((x - centerX) << 1);
	}

	/**
	 * Plays only when canvas.soundMode is 2 and canvas.soundOn is set.
	 */
	public void playSound(int sid) {
		if (canvas.soundMode != 2) return;
		if (!canvas.soundOn) return;
		// Ids 0 to 4 each play one canvas sound; any other id plays nothing.
		switch (sid) {
			case 0:
				canvas.gradeSound.play();
				break;
			case 1:
				canvas.timeSound.play();
				break;
			case 2:
				canvas.euSound.play();
				break;
			case 3:
				canvas.edSound.play();
				break;
			case 4:
				canvas.pointsSound.play();
				break;
		}
	}

	/**
	 * Slot 3 set to 1 marks a saved run. Slots 4 to 14 hold these fields in this exact order, and
	 * loadState reads them back in the same order. Nothing is written for a restored level, and
	 * setState clears slot 3 on 102 and 103.
	 */
	public void saveState() {
		if (restored) return;
		canvas.setSaveValue(3, 1);
		int slot = 4;
		canvas.setSaveValue(slot++, level);
		canvas.setSaveValue(slot++, health);
		canvas.setSaveValue(slot++, distance);
		canvas.setSaveValue(slot++, score);
		canvas.setSaveValue(slot++, bonusScore);
		canvas.setSaveValue(slot++, comboCount);
		canvas.setSaveValue(slot++, coinCount);
		canvas.setSaveValue(slot++, missCount);
		canvas.setSaveValue(slot++, maxCombo);
		canvas.setSaveValue(slot++, threshold1);
		canvas.setSaveValue(slot++, threshold2);
		canvas.saveData();
	}

	/**
	 * Rebuilds a saved run: level is read first because resetRound derives goalDistance,
	 * catchRange and comboInterval from it; the saved fields then overwrite its defaults,
	 * including the random thresholds, and stage is recomputed from distance so challenges already
	 * passed are not offered again.
	 */
	public void loadState() {
		int slot = 4;
		level = canvas.getSaveValue(slot++);
		resetRound();
		health = canvas.getSaveValue(slot++);
		distance = canvas.getSaveValue(slot++);
		score = canvas.getSaveValue(slot++);
		bonusScore = canvas.getSaveValue(slot++);
		comboCount = canvas.getSaveValue(slot++);
		coinCount = canvas.getSaveValue(slot++);
		missCount = canvas.getSaveValue(slot++);
		maxCombo = canvas.getSaveValue(slot++);
		threshold1 = canvas.getSaveValue(slot++);
		threshold2 = canvas.getSaveValue(slot++);
		// Clearing restored lets saveState write again and lets a completed level move on to the
		// next one.
		restored = false;
		if (stage == 0 && distance >= threshold1) stage = 1;
		if (stage == 1 && distance >= threshold2) stage = 2;
	}

	/**
	 * Replays one level: restored stops saveState from writing and makes the result screen switch
	 * to screen 32 instead of advancing.
	 */
	public void restoreLevel(int level) {
		restored = true;
		this.level = level;
		resetRound();
	}

	/**
	 * Called from the combo check on most frames and after pickups, hits and challenge outcomes,
	 * so bubbleTimer counts those calls. When no message is showing and the gap has run out,
	 * message id 30 + canvas.random(3) follows good events and 33 + canvas.random(3) the rest,
	 * shown for 100 update frames, and the next gap is 100 + canvas.random(100) calls.
	 */
	private void scheduleBubble(boolean hit) {
		bubbleTimer--;
		if (messageTimer > 0 || bubbleTimer > 0) return;
		else if (hit) {
			messageId = 30 + canvas.random(3);
			messageTimer = 100;
			bubbleTimer = 100 + canvas.random(100);
		} else {
			messageId = 33 + canvas.random(3);
			messageTimer = 100;
			bubbleTimer = 100 + canvas.random(100);
		}
	}
}
