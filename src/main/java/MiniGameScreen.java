/*
 * Runs five small timed key-press games, picked by a type number, in one object whose fields are
 * grouped per game. init fills the fields for the chosen type and level. Each update call reads
 * digit and direction flags from the shared GameCanvas, advances the running game by one tick, and
 * moves state from 0 (playing) to 1 on success or 3 on failure; after stateDelay further calls
 * these become 2 or 4, which getState reports. paint draws the current game and its status bar.
 * Types 1, 2 and 3 keep some coordinates in quarter pixels and shift them right by 2 when drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MiniGameScreen
{
  /**
   * Canvas that supplies screen size, key flags, random numbers and text drawing, plus the scene
   * used for sounds, stars and effects.
   */
  private GameCanvas game;

  /**
   * Selects the running game: 1 catches balls at numbered gates, 2 taps shuffled tiles under
   * falling items, 3 keeps a frame over a moving target, 4 replays a hidden path, 5 presses the
   * digit of each filling stripe.
   */
  private int gameType;

  /**
   * 0 while playing, 1 or 3 while counting down to 2 (success) or 4 (failure).
   */
  private int state;

  /**
   * Tick counter; types 4 and 5 count up from it, types 1, 2 and 3 count down and treat a negative
   * value as time out.
   */
  private int timer;

  private int maxTime;

  /**
   * -1 means idle. A hit sets it to 20, and it counts down while stars update and effects are
   * drawn. In type 5, reaching 0 also advances cheerFrame once before it drops back to -1.
   */
  private byte effectTimer;

  /**
   * Decremented before the test, so a delay of 30 keeps state 1 or 3 for 31 update calls.
   */
  private byte stateDelay;

  private Image spriteImage;

  private Image backgroundImage;

  private Image digitsImage;

  private Image characterImage;

  private Image timerIconImage;

  private Image animationImage;

  /**
   * Pixels in types 1, 2, 4 and 5; quarter pixels in type 3.
   */
  private int statusBarHeight;

  /**
   * Height of one glyph, taken from the 11-glyph digit strip or from the large font.
   */
  private int digitHeight;

  private int digitWidth;

  private int barBackgroundColor;

  private int barFillColor;

  private int barHighlightColor;

  private int barBorderColor;

  private Image cheerImage;

  /**
   * Number of stripes in type 5, between 5 and 9 depending on level and screen height.
   */
  private byte stripeCount;

  /**
   * Stripes that must be hit for type 5 to succeed.
   */
  private byte requiredHits;

  /**
   * Digit key, 0 to 9, belonging to each stripe; repeats are allowed.
   */
  private int[] stripeDigits;

  /**
   * Pixel height of each stripe. Stripes are stacked with a 2-pixel gap.
   */
  private int[] stripeHeights;

  /**
   * Per stripe: 0 untouched, 3 active and not yet hit, 4 active and hit, 1 finished after a hit, 2
   * finished without one.
   */
  private byte[] stripeStates;

  private byte currentStripe;

  /**
   * Pixels of the active stripe filled so far; the stripe finishes once this passes its height.
   */
  private int stripeProgress;

  private byte hits;

  private int stripeWidth;

  private int stripeX;

  /**
   * Column (0 to 2) of the three-frame cheer image that is shown.
   */
  private int cheerFrame;

  private int stripeDoneColor;

  private int stripeFailedColor;

  private int stripeIdleColor;

  private int stripeBorderColor;

  private int arrowColor;

  /**
   * Frame position, size and velocity, and the matching target fields below, are all in quarter
   * pixels.
   */
  private Image frameImage;

  private int frameX;

  private int frameY;

  private int frameVelocityX;

  private int frameVelocityY;

  private int frameWidth;

  private int frameHeight;

  private int targetX;

  private int targetY;

  private int targetVelocityX;

  private int targetVelocityY;

  private int targetWidth;

  private int targetHeight;

  /**
   * Play field size in quarter pixels, recomputed by updateLayout.
   */
  private int fieldWidth;

  private int fieldHeight;

  /**
   * Drained every tick and raised by successful shots; a negative value fails type 3.
   */
  private int energy;

  private int maxEnergy;

  /**
   * A shot sets this to 4. paint decrements it, and update only scores the shot when it reads 1,
   * skipping all movement while it is nonzero.
   */
  private byte flashTimer;

  /**
   * Shot readiness from 0 to 10; a shot needs 10.
   */
  private byte shotCharge;

  /**
   * Ticks left before the energy drain doubles; a successful shot resets it.
   */
  private int drainDelay;

  private int energyFillColor;

  private int energyBorderColor;

  private int energyHighlightColor;

  private Image errorMarkImage;

  private Image goalImage;

  /**
   * Type 4 phase: 0 reveals the path, 1 blinks it after a reveal or a mistake, 2 takes player
   * moves.
   */
  private byte pathPhase;

  private byte columns;

  private byte rows;

  private int gridX;

  private int gridY;

  /**
   * Cell of the last wrong move, or -1 when there is none.
   */
  private byte wrongColumn;

  private byte wrongRow;

  private byte cellWidth;

  private byte cellHeight;

  /**
   * Type 4 fails once attempts exceeds this value.
   */
  private byte maxMistakes;

  /**
   * Starts at 1 and gains one per mistake, so it equals mistakes plus one.
   */
  private byte attempts;

  private byte pathLength;

  /**
   * Cells of the path revealed, or walked by the player.
   */
  private byte pathProgress;

  /**
   * Cells currently drawn lit, indexed [column][row].
   */
  private boolean[][] litCells;

  /**
   * Path cells in walking order; index 0 is the start in the bottom row.
   */
  private byte[] pathColumns;

  private byte[] pathRows;

  private int caught;

  private int catchTarget;

  /**
   * Digit key for each of the six gates. Indexes 0 to 2 are the left gates from top to bottom and
   * 3 to 5 are the right gates, so keys 1, 4, 7 sit on the left and 3, 6, 9 on the right.
   */
  private byte[] gateKeys;

  private int reserved;

  /**
   * Gate index 0 to 5 opened by the last accepted key.
   */
  private int activeGate;

  /**
   * Ticks the active gate stays open; no other gate can be opened while it is nonzero.
   */
  private int gateTimer;

  /**
   * Ball x in quarter pixels; ballY is in pixels.
   */
  private int[] ballX;

  private int[] ballY;

  /**
   * Signed horizontal step in quarter pixels per tick.
   */
  private int[] ballSpeed;

  /**
   * Angle in degrees passed to GameCanvas.sineLookup for the vertical swing.
   */
  private int[] ballPhase;

  /**
   * Swing size in tenths of half the free height, capped at 10.
   */
  private byte[] ballAmplitude;

  /**
   * Ball whose direction the next respawned ball reverses, and whose position gates respawning.
   */
  private byte lastRespawned;

  private int ballWidth;

  private int ballHeight;

  private int characterWidth;

  private int characterHeight;

  /**
   * Row of the two-row character image to draw.
   */
  private byte characterFrame;

  /**
   * Counts down from 16 after a catch and makes the character shake.
   */
  private byte shakeTimer;

  private int gateColor;

  private int gateHighlightColor;

  private int tileHeight;

  private int tileWidth;

  private int score;

  private int scoreTarget;

  /**
   * For each tile key (index = key minus 1), the grid cell 0 to 8 it labels, numbered row * 3 +
   * column.
   */
  private byte[] tileOrder;

  /**
   * Index of the tile whose key was handled this tick, or -1.
   */
  private byte selectedTile;

  private byte itemCount;

  private int itemWidth;

  private int itemHeight;

  /**
   * Item x in pixels, with -1000 marking a free slot. itemY and itemSpeed are in quarter pixels.
   */
  private int[] itemX;

  private int[] itemY;

  /**
   * Bad items use sprite frame 0 and cost a point; good items use frame 1.
   */
  private boolean[] itemIsBad;

  private int[] itemSpeed;

  /**
   * Ticks until the next spawn attempt.
   */
  private int spawnTimer;

  private int tileColor;

  private int tileHighlightColor;

  /**
   * Returns true when the canvas flag for the given digit key is set. Values outside 0 to 9 match
   * no term and return false.
   */
  private boolean isKeyDown(int key)
  {
    if (this.game.key0 & key == 0 | this.game.key1 & key == 1 | this.game.key2 & key == 2 | this.game.key3 & key == 3 | this.game.key4 & key == 4 | this.game.key5 & key == 5
        | this.game.key6 & key == 6 | this.game.key7 & key == 7 | this.game.key8 & key == 8 | this.game.key9 & key == 9) {
      return true;
    }
    return false;
  }

  /**
   * Recomputes sizes that depend on the screen on every update, so only the block for the running
   * type changes anything. Type 4 needs cellWidth and cellHeight set first. For example, a 240x320
   * screen with an 18-pixel bar gives a height of 302, 5 columns, 6 rows, gridX 0 and gridY (302 -
   * 288) >> 1 = 7.
   */
  private void updateLayout()
  {
    if (this.gameType == 5) {
      this.stripeWidth = 20 * this.game.screenWidth / 240;
    }

    // the shooting field is kept in quarter pixels
    if (this.gameType == 3) {
      // statusBarHeight is already in quarter pixels for this type, so it is subtracted after the
      // shift.
      this.fieldHeight = (this.game.screenHeight << 2) - this.statusBarHeight;
      this.fieldWidth = this.game.screenWidth << 2;
    }

    if (this.gameType == 4) {
      int height = this.game.screenHeight - this.statusBarHeight;
      this.columns = (byte)(this.game.screenWidth / this.cellWidth);
      this.rows = (byte)(height / this.cellHeight);
      this.gridX = this.game.screenWidth - this.columns * this.cellWidth >> 1;
      this.gridY = height - this.rows * this.cellHeight >> 1;
    }

    if (this.gameType == 2) {
      this.tileWidth = this.game.screenWidth / 3;
      // Three rows of tiles share the height left after the bar and a 2-pixel top margin.
      this.tileHeight = (this.game.screenHeight - this.statusBarHeight - 2) / 3;
    }
  }

  /**
   * Sets only the palette; every per-game field stays unset until init runs.
   */
  MiniGameScreen(GameCanvas game)
  {
    this.game = game;

    this.barBackgroundColor = 12258684;

    this.barFillColor = 14614272;

    this.barBorderColor = 9808384;

    this.barHighlightColor = 16056234;

    // Stripe and tile colours reuse the bar colours, so changing a bar colour changes them too.
    this.stripeIdleColor = this.barBackgroundColor;
    this.stripeDoneColor = this.barFillColor;
    this.stripeFailedColor = 16711680;
    this.stripeBorderColor = this.barBorderColor;
    this.arrowColor = 65346;

    this.energyFillColor = 16732240;

    this.energyBorderColor = 9502720;

    this.energyHighlightColor = 16759739;

    this.gateColor = 14483456;

    this.gateHighlightColor = 65346;

    this.tileColor = this.barBackgroundColor;
    this.tileHighlightColor = this.barFillColor;
  }

  /**
   * Drops the images and arrays so they can be collected. update and paint dereference them, so
   * init must run again before either is used.
   */
  public void release()
  {
    this.spriteImage = null;
    this.backgroundImage = null;
    this.digitsImage = null;
    this.characterImage = null;
    this.timerIconImage = null;
    this.animationImage = null;
    this.cheerImage = null;
    this.stripeDigits = null;
    this.stripeHeights = null;
    this.stripeStates = null;
    this.frameImage = null;
    this.errorMarkImage = null;
    this.goalImage = null;
    this.litCells = null;
    this.pathColumns = null;
    this.pathRows = null;
    this.gateKeys = null;
    this.ballX = null;
    this.ballY = null;
    this.ballSpeed = null;
    this.ballPhase = null;
    this.ballAmplitude = null;
    this.tileOrder = null;
    this.itemIsBad = null;
    this.itemX = null;
    this.itemY = null;
    this.itemSpeed = null;
  }

  public int getState()
  {
    return this.state;
  }

  /**
   * Gives 15 for level 1 and 25 for level 2 in types 1 and 2; any other pair gives -1. A target of
   * -1 makes the caught or score test true on the first update, so the game ends in success at
   * once.
   */
  public int getTargetCount(int type, int level)
  {
    if (type == 1)
    {
      if (level == 1) {
        return 15;
      }
      if (level == 2) {
        return 25;
      }
    }

    else if (type == 2)
    {
      if (level == 1) {
        return 15;
      }
      if (level == 2) {
        return 25;
      }
    }

    return -1;
  }

  /**
   * Resets state to 0 and stores the images, then prepares only the chosen type. Each branch
   * depends on some of the images being non-null, for example characterImage in types 1 and 3 and
   * spriteImage in type 2. The result is true in every path.
   */
  public boolean init(int type, int level, Image sprite, Image timerIcon, Image background, Image digits, Image character, Image cheer, Image frame, Image goal, Image errorMark, Image animation)
  {
    this.gameType = type;
    this.state = 0;

    this.spriteImage = sprite;
    this.timerIconImage = timerIcon;
    this.backgroundImage = background;
    this.digitsImage = digits;
    this.characterImage = character;
    this.animationImage = animation;
    this.cheerImage = cheer;
    this.frameImage = frame;
    this.goalImage = goal;
    this.errorMarkImage = errorMark;

    this.effectTimer = -1;

    // Without a digit strip the digits come from text, so their size comes from font metrics.
    if (this.digitsImage == null) {
      this.digitWidth = this.game.measureText("0", 0, true);

      this.digitHeight = this.game.largeCharHeight;
    }
    else {
      this.digitWidth = this.digitsImage.getWidth();
      // The strip stacks 11 glyphs vertically: 0 to 9, then the slash drawn for value 10.
      this.digitHeight = this.digitsImage.getHeight() / 11;
    }

    if (this.gameType == 5)
    {
      if (level == 1) {
        if (this.game.screenHeight > 160) {
          this.stripeCount = 6;
        } else {
          this.stripeCount = 5;
        }
        // Level 1 allows one missed stripe. Level 2 allows three misses on tall screens and two on
        // short ones.
        this.requiredHits = (byte)(this.stripeCount - 1);
      } else if (level == 2) {
        if (this.game.screenHeight > 160) {
          this.stripeCount = 9;
          this.requiredHits = (byte)(this.stripeCount - 3);
        }
        else {
          this.stripeCount = 7;
          this.requiredHits = (byte)(this.stripeCount - 2);
        }
      }

      this.stripeProgress = 0;
      this.stripeDigits = new int[this.stripeCount];
      this.stripeHeights = new int[this.stripeCount];
      this.stripeStates = new byte[this.stripeCount];
      this.statusBarHeight = this.digitHeight + 2;

      // Computes stripeWidth from the screen width before it is used below.
      updateLayout();

      this.stripeX = 10;

      // Height left for stripes: a status bar's height is split as half above the top stripe plus
      // the bottom bar, and 2 pixels go between each pair of stripes. For example, height 320,
      // digitHeight 20 (bar 22) and 9 stripes give 320 - 44 - 16 = 260.
      int left = this.game.screenHeight - (this.statusBarHeight << 1) - (this.stripeCount - 1 << 1);

      System.out.println("left: " + String.valueOf(left));

      // Each stripe is at least one digit tall. In the example, 9 * 20 = 180 leaves rest = 80 to
      // spread.
      int minHeight = this.digitHeight;
      for (byte i = 0; i < this.stripeCount; i++) {
        this.stripeHeights[i] = minHeight;
      }

      int rest = left - minHeight * this.stripeCount;

      System.out.println("left bez minH: " + String.valueOf(rest));

      // hand out the remaining height randomly
      for (byte i = 0; i < this.stripeCount - 1; i++)
      {
        // Each stripe takes a random extra drawn with half the remaining height as bound, and the
        // remainder shrinks by what it took. Whatever is still left goes to the last stripe, so
        // the total stays at left.
        this.stripeHeights[i] += this.game.random(rest >> 1);

        rest -= this.stripeHeights[i] - minHeight;
        if (rest <= 0) {
          break;
        }
      }
      if (rest > 0) {
        this.stripeHeights[this.stripeCount - 1] += rest;
      }

      // Ten random swaps mix the heights so the larger extras are not always on the first stripes.
      for (byte i = 0; i < 10; i++)
      {
        int first = this.game.random(this.stripeCount);
        int second = this.game.random(this.stripeCount);
        int swap = this.stripeHeights[first];
        this.stripeHeights[first] = this.stripeHeights[second];
        this.stripeHeights[second] = swap;
      }

      for (byte i = 0; i < this.stripeCount; i++) {
        this.stripeDigits[i] = this.game.random(10);
        this.stripeStates[i] = 0;
      }

      this.timer = 0;
      this.hits = 0;

      // Random starting cheer frame.
      this.cheerFrame = this.game.random(3);
      return true;
    }

    if (this.gameType == 3)
    {
      if (level == 1) {
        // Surviving until the timer runs out is what wins this type, so a longer timer makes level
        // 2 harder.
        this.timer = 1000;
        this.maxTime = 1000;
      } else if (level == 2) {
        this.timer = 1500;
        this.maxTime = 1500;
      }

      // Target box in quarter pixels, either 45x42 or 33x30 pixels, chosen by the character image
      // height.
      if (this.characterImage.getHeight() == 104) {
        this.targetWidth = 180;
        this.targetHeight = 168;
      } else {
        this.targetWidth = 132;
        this.targetHeight = 120;
      }
      if (this.timerIconImage == null) {
        // Quarter-pixel bar height: one pixel plus two digit heights, or plus the icon height. For
        // example, a 15-pixel icon gives (15 + 1) << 2 = 64.
        this.statusBarHeight = (this.digitHeight << 1) + 1 << 2;
      } else {
        this.statusBarHeight = this.timerIconImage.getHeight() + 1 << 2;
      }
      updateLayout();

      if (this.frameImage == null) {
        this.frameWidth = 160;
        this.frameHeight = 128;
      }
      else {
        // Two extra pixel rows below the frame image hold the charge bar drawn in paint.
        this.frameWidth = this.frameImage.getWidth() << 2;
        this.frameHeight = this.frameImage.getHeight() + 2 << 2;
      }

      // Frame and target both start centred in the field.
      this.frameX = this.fieldWidth - this.frameWidth >> 1;
      this.frameY = this.fieldHeight - this.frameHeight >> 1;
      this.targetX = this.fieldWidth - this.targetWidth >> 1;
      this.targetY = this.fieldHeight - this.targetHeight >> 1;
      // Redraws until the value is nonzero, so the target never starts at rest on either axis.
      // Wider screens allow larger speeds, which are then doubled.
      do {
        if (this.game.screenWidth > 220)
          this.targetVelocityX = this.game.random(21) - 10;
        else if (this.game.screenWidth > 170)
          this.targetVelocityX = this.game.random(15) - 7;
        else
          this.targetVelocityX = this.game.random(9) - 4;
      }
      while (this.targetVelocityX == 0);

      do {
        if (this.game.screenWidth > 220)
          this.targetVelocityY = this.game.random(21) - 10;
        else if (this.game.screenWidth > 170)
          this.targetVelocityY = this.game.random(15) - 7;
        else
          this.targetVelocityY = this.game.random(9) - 4;
      }
      while (this.targetVelocityY == 0);

      this.targetVelocityX <<= 1;
      this.targetVelocityY <<= 1;
      this.frameVelocityX = 0;
      this.frameVelocityY = 0;
      // Energy starts full; shotCharge 10 allows an immediate first shot.
      this.energy = 800;
      this.maxEnergy = 800;
      this.drainDelay = 300;
      this.flashTimer = 0;
      this.shotCharge = 10;
    }
    else
    {
      if (this.gameType == 4)
      {
        if (level == 1) {
          this.maxMistakes = 5;
          this.pathLength = 9;
        } else if (level == 2) {
          this.maxMistakes = 3;
          this.pathLength = 13;
        }

        // Fixed 48-pixel cells; updateLayout derives how many fit.
        this.cellWidth = 48;

        this.cellHeight = 48;

        this.statusBarHeight = this.digitHeight + 2;

        this.pathProgress = 0;

        // Starts at 1, so the failure test attempts > maxMistakes triggers on mistake number
        // maxMistakes.
        this.attempts = 1;

        this.wrongColumn = -1;

        this.wrongRow = -1;

        updateLayout();

        this.litCells = new boolean[this.columns][this.rows];

        this.pathColumns = new byte[this.pathLength];

        this.pathRows = new byte[this.pathLength];

        // Cells already on the path, so the walk never crosses itself.
        boolean[][] used = new boolean[this.columns][this.rows];

        // The path starts in a random column of the bottom row.
        int column = this.game.random(this.columns);
        int row = this.rows - 1;

        used[column][row] = true;

        this.pathColumns[0] = (byte)column;
        this.pathRows[0] = (byte)row;

        boolean stuck = false;
        byte verticalSteps = 0;
        // random walk from the bottom row upwards
        for (byte step = 0; step < this.pathLength - 1; step++)
        {
          // Picks a move and retries while it is blocked. An up move is tried when game.random(10)
          // is below 6, unless two up moves were just counted, in which case the move is sideways
          // left or right. A blocked sideways move leaves the counter alone. A successful sideways
          // move, or any success after the counter passes 2, resets it, so the path never rises
          // more than two cells in a row.
          boolean blocked;
          int dy;
          int dx;
          do
          {
            blocked = false;

            if (verticalSteps < 2) {
              if (this.game.random(10) < 6) {
                dy = -1;
              } else {
                dy = 0;
              }
            }
            else {
              dy = 0;
            }

            if (dy == 0) {
              dx = this.game.random(2);
              if (dx == 0) {
                dx = -1;
              }
            }
            else {
              dx = 0;
              verticalSteps++;
            }

            if (column + dx >= 0 && column + dx <= this.columns - 1) {
              // At the top row an up move is impossible, so setting the counter to 3 forces the
              // next try to be sideways.
              if (row + dy < 0)
              {
                verticalSteps = 3;
                blocked = true;
              }
              else if (used[column + dx][row + dy]) {
                blocked = true;
              }
            }
            else {
              blocked = true;
            }

            if (!blocked && verticalSteps > 2 || !blocked && dx != 0) {
              verticalSteps = 0;
            }
            // a top corner with its neighbour taken has no way out
            if (column == 0 && row == 0 && used[1][0] || column == this.columns - 1 && row == 0 && used[this.columns - 2][0]) {
              blocked = false;
              stuck = true;
            }
          }
          while (blocked);

          if (stuck) {
            // Keeps only the cells placed so far; step + 1 counts the cell the walk is standing
            // on.
            this.pathLength = (byte)(step + 1);
            break;
          }

          column += dx;
          row += dy;
          used[column][row] = true;
          this.pathColumns[step + 1] = (byte)column;
          this.pathRows[step + 1] = (byte)row;
        }

        // Begins by revealing the path; the timer is only advanced from here by update.
        this.pathPhase = 0;
        return true;
      }

      if (this.gameType == 1)
      {
        // Ball box in pixels; the character image holds two frames stacked vertically.
        this.ballWidth = 24;

        this.ballHeight = 42;

        this.characterWidth = this.characterImage.getWidth();
        this.characterHeight = this.characterImage.getHeight() >> 1;

        this.statusBarHeight = this.digitHeight + 3;

        this.timer = 2000;

        this.maxTime = 2000;
        this.catchTarget = getTargetCount(this.gameType, level);
        this.caught = 0;

        this.gateKeys = new byte[6];
        this.gateKeys[0] = 1;
        this.gateKeys[1] = 4;
        this.gateKeys[2] = 7;
        this.gateKeys[3] = 3;
        this.gateKeys[4] = 6;
        this.gateKeys[5] = 9;

        this.ballX = new int[3];
        this.ballY = new int[3];
        this.ballSpeed = new int[3];
        this.ballPhase = new int[3];
        this.ballAmplitude = new byte[3];

        // Every ball starts just past the right edge, so it counts as off screen and is eligible
        // to respawn.
        for (byte i = 0; i < 3; i++) {
          this.ballX[i] = this.game.screenWidth + 1 << 2;
        }

        this.ballPhase[0] = 301;

        this.lastRespawned = 0;

        this.gateTimer = 0;

        this.characterFrame = 0;

        this.shakeTimer = 0;
      }
      else if (this.gameType == 2)
      {
        // The sprite sheet holds five frames side by side.
        this.itemWidth = this.spriteImage.getWidth() / 5;
        this.itemHeight = this.spriteImage.getHeight();

        this.statusBarHeight = this.digitHeight + 2;

        this.timer = 1500;

        this.maxTime = 1500;
        this.scoreTarget = getTargetCount(this.gameType, level);

        this.spawnTimer = 0;

        this.itemCount = 8;

        this.score = 0;

        this.selectedTile = -1;

        this.tileOrder = new byte[9];
        this.itemIsBad = new boolean[this.itemCount];

        this.itemX = new int[this.itemCount];
        this.itemY = new int[this.itemCount];
        this.itemSpeed = new int[this.itemCount];

        // Shuffles the tiles by redrawing a cell until an untaken one comes up, giving each key a
        // distinct grid cell.
        boolean[] taken = new boolean[9];
        for (byte i = 0; i < 9; i++) {
          taken[i] = false;
        }

        // shuffle the tiles
        for (byte i = 0; i < 9; i++) {
          do {
            this.tileOrder[i] = (byte)this.game.random(9);
          }
          while (taken[this.tileOrder[i]]);
          taken[this.tileOrder[i]] = true;
        }

        // All slots start free; x = -1000 is the free marker that spawning looks for.
        for (byte i = 0; i < this.itemCount; i++) {
          this.itemX[i] = -1000;
          this.itemIsBad[i] = false;
        }

        // Marks exactly half the slots (4 of 8) as bad, redrawing an index until an unmarked one
        // comes up.
        for (byte i = 0; i < this.itemCount >> 1; i++)
        {
          int index;
          do {
            index = this.game.random(this.itemCount);
          }
          while (this.itemIsBad[index]);
          this.itemIsBad[index] = true;
        }
      }
    }
    return true;
  }

  /**
   * Advances the running game by one tick. It returns false while state 1 or 3 counts down, and on
   * ticks that end the game. In type 5 it returns false on a tick whose key press was scored;
   * otherwise it returns true.
   */
  public boolean update()
  {
    updateLayout();

    if (this.state == 1) {
      if (--this.stateDelay < 0) {
        this.state = 2;
      }
      return false;
    }
    if (this.state == 3) {
      if (--this.stateDelay < 0) {
        this.state = 4;
      }
      return false;
    }
    // The timer rises even before the first stripe starts, and the status-bar prompt blinks from
    // it.
    if ((this.gameType == 5) && (this.state == 0))
    {
      this.timer++;

      boolean handled = false;
      if (this.effectTimer > 0) {
        this.effectTimer--;
        this.game.gameScene.updateStars();
      } else if (this.effectTimer == 0) {
        this.cheerFrame = (this.cheerFrame + 1) % 3;
        this.effectTimer--;
      }
      // Stripe 0 waits in state 0 until its own digit is pressed; until then no stripe fills and
      // other keys are ignored.
      if (this.stripeStates[0] == 0)
      {
        if (isKeyDown(this.stripeDigits[0])) {
          this.stripeStates[0] = 4;

          this.currentStripe = 0;

          this.hits++;
          this.effectTimer = 20;
          this.game.gameScene.playSound(0);
        }
      }
      else
      {
        // Any pressed key other than the stripe's digit gives -1, even with the right key also
        // down, because a wrong key either breaks out of the scan first or overwrites an earlier
        // 1.
        if (this.stripeStates[this.currentStripe] != 4)
        {
          int result = 0;
          for (byte key = 0; key < 10; key++) {
            if (!isKeyDown(key)) {
              continue;
            }
            if (key == this.stripeDigits[this.currentStripe]) {
              result = 1;
              continue;
            }
            result = -1;
            break;
          }

          if (result == 1) {
            this.stripeStates[this.currentStripe] = 4;
            this.hits++;
            this.effectTimer = 20;
            handled = true;
            this.game.gameScene.playSound(0);
          }
          else if (result == -1) {
            // A wrong key pushes progress past the height, so the stripe ends this same tick still
            // in state 3 and is recorded as missed.
            this.stripeProgress = this.stripeHeights[this.currentStripe] + 1;
            handled = true;
            this.game.gameScene.playSound(1);
          }
        }

        // The fill grows one pixel per tick, so a stripe lasts as many ticks as it is tall.
        if (this.timer % 1 == 0) {
          this.stripeProgress++;
        }

        if (this.stripeProgress > this.stripeHeights[this.currentStripe]) {
          if (this.stripeStates[this.currentStripe] == 4) {
            this.stripeStates[this.currentStripe] = 1;
          } else {
            this.stripeStates[this.currentStripe] = 2;
          }
          this.stripeProgress = 0;

          // After the last stripe the hit count decides the result. For example, 6 stripes need 5
          // hits.
          if (++this.currentStripe == this.stripeCount) {
            if (this.hits >= this.requiredHits) {
              this.state = 1;
              this.stateDelay = 30;
            } else {
              this.state = 3;
              this.stateDelay = 30;
            }
          } else {
            // The next stripe becomes active; progress was reset to 0 above.
            this.stripeStates[this.currentStripe] = 3;
          }
        }
      }
      return !handled;
    }

    if ((this.gameType == 3) && (this.state == 0))
    {
      // Normal tick: shots are not pending, so time, energy, target and frame all move.
      if (this.flashTimer == 0) {
        this.energy--;
        this.timer--;

        // Compares the value before decrementing it, so 301 ticks after a reset pass at single
        // drain before each tick drains 2.
        if (this.drainDelay-- < 0) {
          this.energy--;
        }
        // Running out of time is success and running out of energy is failure; time is checked
        // first.
        if (this.timer < 0) {
          this.state = 1;
          this.stateDelay = 15;
          return false;
        }
        if (this.energy < 0) {
          this.state = 3;
          this.stateDelay = 30;
          return false;
        }
        // Charge rises on even timer values only, so refilling from 0 takes 20 ticks.
        if ((this.shotCharge < 10) && ((this.timer & 0x1) == 0)) {
          this.shotCharge++;
        }

        boolean bounced = false;
        // The direction comes from the current velocity. An edge overrides it so the target heads
        // back inward, and only a bounce draws new speeds; on wider screens the speeds are
        // doubled.
        int directionX = this.targetVelocityX > 0 ? 1 : -1;
        int directionY = this.targetVelocityY > 0 ? 1 : -1;

        this.targetX += this.targetVelocityX;
        this.targetY += this.targetVelocityY;

        if (this.targetX < 0) {
          directionX = 1;
          bounced = true;
          this.targetX = 0;
        }
        if (this.targetX + this.targetWidth > this.fieldWidth) {
          directionX = -1;
          bounced = true;
          this.targetX = this.fieldWidth - this.targetWidth;
        }

        if (this.targetY < 0) {
          directionY = 1;
          bounced = true;
          this.targetY = 0;
        }
        if (this.targetY + this.targetHeight > this.fieldHeight) {
          directionY = -1;
          bounced = true;
          this.targetY = this.fieldHeight - this.targetHeight;
        }
        if (bounced) {
          if (this.game.screenWidth > 220) {
            this.targetVelocityX = (this.game.random(10) + 2) * directionX << 1;
            this.targetVelocityY = (this.game.random(10) + 2) * directionY << 1;
          } else if (this.game.screenWidth > 170) {
            this.targetVelocityX = (this.game.random(7) + 2) * directionX << 1;
            this.targetVelocityY = (this.game.random(7) + 2) * directionY << 1;
          }
          else {
            this.targetVelocityX = (this.game.random(7) + 3) * directionX;
            this.targetVelocityY = (this.game.random(7) + 3) * directionY;
          }
        }
        // The frame stops dead on any edge it hits.
        this.frameX += this.frameVelocityX;
        this.frameY += this.frameVelocityY;
        if (this.frameX < 0) { this.frameX = 0; this.frameVelocityX = 0; }
        if (this.frameX + this.frameWidth > this.fieldWidth) { this.frameX = this.fieldWidth - this.frameWidth; this.frameVelocityX = 0; }
        if (this.frameY < 0) { this.frameY = 0; this.frameVelocityY = 0; }
        if (this.frameY + this.frameHeight > this.fieldHeight) { this.frameY = this.fieldHeight - this.frameHeight; this.frameVelocityY = 0; }

        boolean movedX = false;
        boolean movedY = false;

        int acceleration;
        if (this.game.screenWidth > 175) {
          acceleration = 2;
        } else {
          acceleration = 1;
        }

        // The corner keys 1, 3, 7 and 9 each push both axes, giving diagonal movement.
        if (this.game.keyLeft | this.game.key4 | this.game.key1 | this.game.key7) {
          this.frameVelocityX -= acceleration;
          movedX = true;
        }

        if (this.game.keyRight | this.game.key6 | this.game.key3 | this.game.key9) {
          this.frameVelocityX += acceleration;
          movedX = true;
        }

        if (this.game.keyUp | this.game.key2 | this.game.key1 | this.game.key3) {
          this.frameVelocityY -= acceleration;
          movedY = true;
        }

        if (this.game.keyDown | this.game.key7 | this.game.key8 | this.game.key9) {
          this.frameVelocityY += acceleration;
          movedY = true;
        }

        // slow down on the axes without input
        if ((this.frameVelocityX != 0) && !movedX) {
          this.frameVelocityX = this.frameVelocityX > 0 ? this.frameVelocityX - 1 : this.frameVelocityX + 1;
        }

        if ((this.frameVelocityY != 0) && !movedY) {
          this.frameVelocityY = this.frameVelocityY > 0 ? this.frameVelocityY - 1 : this.frameVelocityY + 1;
        }

        // Firing empties the charge. The shot is scored three paint calls later, when paint has
        // brought flashTimer down to 1.
        if ((this.game.key5 | this.game.keyFire) && (this.shotCharge == 10)) {
          this.flashTimer = 4;
          this.shotCharge = 0;
        }
      } else if (this.flashTimer == 1)
      {
        // Shrinks the target by a tenth on each side; the -4 removes one pixel in quarter units so
        // the box's far edges are inclusive. A hit needs every corner of this inner box inside the
        // frame.
        int left = this.targetX + this.targetWidth / 10;
        int right = this.targetX + this.targetWidth * 9 / 10 - 4;
        int top = this.targetY + this.targetHeight / 10;
        int bottom = this.targetY + this.targetHeight * 9 / 10 - 4;
        int frameRight = this.frameX + this.frameWidth - 4;
        int frameBottom = this.frameY + this.frameHeight - 4;

        if (left >= this.frameX && left <= frameRight && top >= this.frameY && top <= frameBottom && right >= this.frameX && right <= frameRight && top >= this.frameY && top <= frameBottom && left >= this.frameX
            && left <= frameRight && bottom >= this.frameY && bottom <= frameBottom && right >= this.frameX && right <= frameRight && bottom >= this.frameY && bottom <= frameBottom)
        {
          // A hit adds 75 energy up to the maximum and restarts the slow drain; a miss costs 38.
          this.energy += 75;
          this.drainDelay = 300;
          this.game.gameScene.playSound(0);

          if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
          }
        }
        else
        {
          this.energy -= 38;
          this.game.gameScene.playSound(1);
        }
      }
    }

    if ((this.gameType == 4) && (this.state == 0))
    {
      this.timer++;

      if (this.pathPhase == 2) {
        // The tick after the last path cell is reached, the game succeeds.
        if (this.pathProgress == this.pathLength) {
          this.state = 1;
          this.stateDelay = 40;
          this.game.gameScene.playSound(0);
          return false;
        }

        int dx = 0;
        int dy = 0;
        boolean moved = false;

        // Clearing the flags consumes the press, so a held key moves only one cell. There is no
        // downward move because the path never goes down.
        if (this.game.keyLeft | this.game.key4) {
          dx = -1;
          this.game.key4 = false;
          this.game.keyLeft = false;
          moved = true;
        }

        if (this.game.keyRight | this.game.key6) {
          dx = 1;
          this.game.key6 = false;
          this.game.keyRight = false;
          moved = true;
        }

        if (this.game.keyUp | this.game.key2) {
          dy = -1;
          this.game.key2 = false;
          this.game.keyUp = false;
          moved = true;
        }

        // The target cell must be inside the grid; row + dy can only go below zero when moving up.
        if (moved && this.pathColumns[this.pathProgress - 1] + dx >= 0 && this.pathColumns[this.pathProgress - 1] + dx <= this.columns - 1
            && this.pathRows[this.pathProgress - 1] + dy >= 0)
        {
          // A move is correct when it lands on the next path cell.
          if (this.pathColumns[this.pathProgress - 1] + dx == this.pathColumns[this.pathProgress]
              && this.pathRows[this.pathProgress - 1] + dy == this.pathRows[this.pathProgress])
          {
            this.pathProgress++;
          }
          else
          {
            // stepping back onto the previous cell is no mistake
            boolean mistake = true;
            // A sideways step onto the cell before the current one is ignored, and progress stays
            // the same.
            if (this.pathProgress > 1 && dy == 0 && this.pathColumns[this.pathProgress - 1] + dx == this.pathColumns[this.pathProgress - 2]) {
              mistake = false;
            }
            if (mistake)
            {
              this.wrongColumn = (byte)(this.pathColumns[this.pathProgress - 1] + dx);
              this.wrongRow = (byte)(this.pathRows[this.pathProgress - 1] + dy);

              this.attempts++;
              // Set to -1 so the increment at the start of the next tick makes it 0, and the blink
              // phase then runs from 0 to 55.
              this.timer = -1;
              this.pathPhase = 1;
              this.game.gameScene.playSound(1);
            }
          }
        }
        // Relights exactly the cells walked so far.
        for (byte column = 0; column < this.columns; column++) {
          for (byte row = 0; row < this.rows; row++) {
            this.litCells[column][row] = false;
          }
        }
        for (byte i = 0; i < this.pathProgress; i++) {
          this.litCells[this.pathColumns[i]][this.pathRows[i]] = true;
        }
      } else if (this.pathPhase == 0)
      {
        // reveal the path cell by cell
        if (this.timer % 13 == 0) {
          if (this.pathProgress == this.pathLength)
          {
            this.pathPhase = 1;
            this.timer = -1;
            return true;
          }
          this.litCells[this.pathColumns[this.pathProgress]][this.pathRows[this.pathProgress]] = true;
          this.pathProgress++;
        }
      }
      else if (this.pathPhase == 1)
      {
        // blink the walked path and the wrong cell
        if ((this.timer & 0x7) == 0)
        {
          byte shown;
          if ((this.timer & 0xF) == 0) {
            shown = this.pathProgress;
          } else {
            shown = 0;
          }
          for (byte column = 0; column < this.columns; column++) {
            for (byte row = 0; row < this.rows; row++) {
              this.litCells[column][row] = false;
            }
          }
          for (byte i = 0; i < shown; i++) {
            this.litCells[this.pathColumns[i]][this.pathRows[i]] = true;
          }
          if (shown != 0 && this.wrongColumn >= 0) {
            this.litCells[this.wrongColumn][this.wrongRow] = true;
          }
        }
        // At tick 55 the game either fails, or restarts input with only the start cell lit and
        // progress 1.
        if (this.timer == 55) {
          if (this.attempts > this.maxMistakes)
          {
            this.state = 3;
            this.stateDelay = 30;
            return false;
          }

          this.pathProgress = 1;
          this.pathPhase = 2;

          for (byte column = 0; column < this.columns; column++) {
            for (byte row = 0; row < this.rows; row++) {
              this.litCells[column][row] = false;
            }
          }
          this.litCells[this.pathColumns[0]][this.pathRows[0]] = true;
          this.wrongColumn = -1;

          this.wrongRow = -1;
        }
      }
    }

    if ((this.gameType == 1) && (this.state == 0))
    {
      this.timer--;

      if (this.effectTimer >= 0) {
        this.effectTimer--;
        this.game.gameScene.updateStars();
      }
      // Reaching the target is checked before the timeout, so both on the same tick count as
      // success.
      if (this.caught >= this.catchTarget) {
        this.state = 1;
        this.shakeTimer = 0;
        this.gateTimer = 0;
        this.stateDelay = 25;
        return false;
      }

      if (this.timer < 0) {
        this.state = 3;
        this.shakeTimer = 0;
        this.gateTimer = 0;
        this.stateDelay = 25;
        return false;
      }

      // Only one gate opens at a time; the first pressed key in gate order wins and stays open for
      // 15 ticks.
      if (this.gateTimer == 0) {
        for (byte i = 0; i < 6; i++) {
          if (isKeyDown(this.gateKeys[i])) {
            this.gateTimer = 15;

            this.activeGate = i;
            break;
          }
        }
      }
      else {
        this.gateTimer--;
      }

      if (this.characterImage.getHeight() == 74) {
        this.characterFrame = 1;
      } else {
        this.characterFrame = 0;
      }
      int areaHeight = this.game.screenHeight - this.statusBarHeight;

      int limit = this.game.random(1000) / 10;

      for (int count = 0; count < limit; count++)
      {
        limit = this.game.random(1000) / 10;
      }

      // For each ball, x is in quarter pixels and is shifted to pixels here. While on screen, each
      // time the phase is a multiple of 180 the speed magnitude grows by one until it reaches 7,
      // and the swing grows by a random step up to a cap of 10.
      for (byte ball = 0; ball < 3; ball++)
      {
        if (this.ballX[ball] >> 2 <= this.game.screenWidth && this.ballX[ball] >> 2 >= -this.ballWidth) {
          if (this.ballPhase[ball] % 180 == 0) {
            int sign = this.ballSpeed[ball] < 0 ? -1 : 1;

            if (this.ballSpeed[ball] * sign < 7) {
              this.ballSpeed[ball] += sign;
            }
            this.ballAmplitude[ball] += this.game.random(3) + 1;

            if (this.ballAmplitude[ball] > 10) {
              this.ballAmplitude[ball] = 10;
            }
          }
        }
        else if (this.ballX[this.lastRespawned] < this.game.screenWidth || this.ballX[this.lastRespawned] + (this.ballWidth << 2) > this.game.screenWidth * 3)
        {
          // respawn in the middle, flying away from the last respawned ball
          this.ballX[ball] = this.game.screenWidth - this.ballWidth >> 1 << 2;
          if (this.game.screenWidth > 220) {
            this.ballSpeed[ball] = (this.game.random(5) + 2) * (this.ballSpeed[this.lastRespawned] > 0 ? -1 : 1);

            this.ballAmplitude[ball] = (byte)(this.game.random(3) + 2);
          }
          else if (this.game.screenWidth > 170) {
            this.ballSpeed[ball] = (this.game.random(4) + 2) * (this.ballSpeed[this.lastRespawned] > 0 ? -1 : 1);

            this.ballAmplitude[ball] = (byte)(this.game.random(4) + 3);
          }
          else {
            this.ballSpeed[ball] = (this.game.random(3) + 1) * (this.ballSpeed[this.lastRespawned] > 0 ? -1 : 1);

            this.ballAmplitude[ball] = (byte)(this.game.random(4) + 4);
          }

          this.ballPhase[ball] = (this.game.random(100) < 50 ? 0 : 1) * 180;
          this.lastRespawned = ball;
        }

        this.ballX[ball] += this.ballSpeed[ball];
        // Swing size is half the free height scaled by the tenths in ballAmplitude.
        int amplitude = (areaHeight - this.ballHeight >> 1) * this.ballAmplitude[ball] / 10;
        int left = this.ballX[ball] >> 2;
        int right = (this.ballX[ball] >> 2) + this.ballWidth - 1;
        int margin = this.game.screenWidth / 50;
        // Between the gate margins the ball follows the sine wave, with the sineLookup value
        // divided by 255. Near the edges its y freezes, and the open gate is tested.
        if (left > margin + 2 && right < this.game.screenWidth - margin - 2) {
          this.ballY[ball] = (areaHeight - this.ballHeight >> 1) + GameCanvas.sineLookup(this.ballPhase[ball]) * amplitude / 255;
        }
        else if (this.gateTimer > 0)
        {
          // Gate span matching the gates drawn in paint: each takes 8/30 of the area height,
          // starting a tenth into its third.
          int gateTop = areaHeight / 30 + areaHeight / 3 * (this.activeGate % 3);
          int gateBottom = gateTop + areaHeight * 8 / 30 - 1;
          int bottom = this.ballY[ball] + this.ballHeight - 1;
          if (this.ballY[ball] >= gateTop && this.ballY[ball] <= gateBottom || bottom >= gateTop && bottom <= gateBottom) {
            boolean hit = false;
            // A catch needs the ball's leading pixel edge to land in a three-pixel window at the
            // gate. At the capped speed of 7 quarter pixels, under 2 pixels per tick, the ball
            // cannot skip the window.
            if (this.activeGate < 3) {
              for (byte i = 0; i < 3; i++) {
                if (left == margin + i) {
                  hit = true;
                  break;
                }
              }
            }
            else if (this.activeGate >= 3) {
              int edge = this.game.screenWidth - margin - 2;
              for (byte i = 0; i < 3; i++) {
                if (right == edge + i) {
                  hit = true;
                  break;
                }
              }
            }

            if (hit) {
              this.caught++;

              // A caught ball is parked just past the right edge with no speed until it respawns.
              this.ballX[ball] = this.game.screenWidth + 1 << 2;
              this.ballSpeed[ball] = 0;
              this.shakeTimer = 16;
              this.effectTimer = 20;
              this.game.gameScene.playSound(0);
            }
          }
        }

        // The phase advances 4 degrees per tick, so half a swing takes 45 ticks.
        this.ballPhase[ball] += 4;

        // In quarter pixels this range is a ball between 3/8 and 5/8 of the screen width, which
        // switches the character back to frame 0.
        if (this.characterFrame == 1 && this.ballX[ball] > this.game.screenWidth + (this.game.screenWidth >> 1) && this.ballX[ball] + (this.ballWidth << 2) < (this.game.screenWidth << 1) + (this.game.screenWidth >> 1))
        {
          this.characterFrame = 0;
        }
      }
      if (this.shakeTimer > 0) {
        this.shakeTimer--;
      }
    }

    if ((this.gameType == 2) && (this.state == 0))
    {
      this.timer--;
      this.spawnTimer--;

      if (this.score >= this.scoreTarget) {
        this.state = 1;
        this.selectedTile = -1;
        this.stateDelay = 25;
        return false;
      }

      if (this.timer < 0) {
        this.state = 3;
        this.stateDelay = 25;
        return false;
      }

      // Spawns one item when the timer expires, if a slot is free; the timer is reset whether or
      // not one spawned.
      if (this.spawnTimer < 0)
      {
        // look for a free item slot
        boolean full = true;
        byte slot;
        // Stops at the first slot holding -1000, leaving full false and slot pointing at it.
        for (slot = 0; slot < this.itemCount && (full &= this.itemX[slot] != -1000); slot++) {
        }

        if (!full) {
          // Lane 0 to 4: even lanes centre the item in column lane/2, odd lanes centre it on the
          // boundary between two columns. With width 240 and itemWidth 30, lane 0 gives x 24, lane
          // 1 gives 64 and lane 4 gives 184.
          int lane = this.game.random(5);

          if ((lane & 0x1) == 0) {
            this.itemX[slot] = (this.game.screenWidth / 3 - this.itemWidth >> 1) + this.game.screenWidth / 3 * (lane >> 1) - 1;
          }
          else
          {
            this.itemX[slot] = ((lane >> 1) + 1) * (this.game.screenWidth / 3) - (this.itemWidth >> 1) - 1;
          }

          if (this.game.screenHeight > 230)
          {
            this.itemSpeed[slot] = this.game.random(10) + 5;
          } else if (this.game.screenHeight > 190)
          {
            this.itemSpeed[slot] = this.game.random(9) + 3;
          }
          else
          {
            this.itemSpeed[slot] = this.game.random(7) + 3;
          }

          // New items start one item height above the top, in quarter pixels.
          this.itemY[slot] = -(this.itemHeight << 2);
        }
        if (this.game.screenHeight > 170) {
          this.spawnTimer = 18 + this.game.random(10);
        } else {
          this.spawnTimer = 9 + this.game.random(10);
        }
      }
      // The selection is rebuilt every tick, so the highlight lasts only while a key is held.
      this.selectedTile = -1;
      // Quarter pixels, so 10 pixels are trimmed from the top and bottom of each item before the
      // overlap test.
      int tolerance = 40;
      boolean hitBad = false;
      // Handles only the lowest-numbered tile key held; the break after handling it skips the
      // rest.
      for (byte tile = 0; tile < 9; tile++)
      {
        if (!isKeyDown(tile + 1)) {
          continue;
        }

        boolean[] collected = new boolean[this.itemCount];

        for (byte item = 0; item < this.itemCount; item++) {
          collected[item] = false;
        }

        // Tile bounds: x in pixels, y converted to quarter pixels below. The key maps to its cell
        // through tileOrder.
        int tileLeft = this.tileOrder[tile] % 3 * this.tileWidth;
        int tileRight = tileLeft + this.tileWidth;
        int tileTop = this.tileOrder[tile] / 3 * this.tileHeight;
        int tileBottom = tileTop + this.tileHeight;

        // The top row starts 2 pixels down, and the bottom row is stretched to cover the pixels
        // left over from dividing the height by three.
        if (tileTop == 0) {
          tileTop += 2;
        }
        else if (this.tileOrder[tile] / 3 == 2) {
          tileBottom += this.game.screenHeight - this.statusBarHeight - this.tileHeight * 3 - 1;
        }
        int top = tileTop << 2;
        int bottom = tileBottom << 2;

        for (byte item = 0; item < this.itemCount; item++)
        {
          if (this.itemX[item] != -1000) {
            int itemTop = this.itemY[item] + tolerance;
            int itemBottom = this.itemY[item] + (this.itemHeight - 1 << 2) - tolerance;
            int itemRight = this.itemX[item] + this.itemWidth - 1;

            // The item is in the tile when any corner of its trimmed box lies inside.
            if (this.itemX[item] >= tileLeft && this.itemX[item] <= tileRight && itemTop >= top && itemTop <= bottom
                || itemRight >= tileLeft && itemRight <= tileRight && itemTop >= top && itemTop <= bottom
                || this.itemX[item] >= tileLeft && this.itemX[item] <= tileRight && itemBottom >= top && itemBottom <= bottom
                || itemRight >= tileLeft && itemRight <= tileRight && itemBottom >= top && itemBottom <= bottom)
            {
              // A bad item costs a point, never dropping below 0. It is removed by moving it below
              // the screen, and it cancels the points for good items in the same tile, which are
              // removed anyway.
              if (this.itemIsBad[item]) {
                if (--this.score < 0) {
                  this.score = 0;
                }
                hitBad = true;
                this.itemY[item] = this.game.screenHeight + 1 << 2;
              } else {
                collected[item] = true;
              }
            }
          }
        }

        this.selectedTile = tile;
        boolean gained = false;

        for (byte item = 0; item < this.itemCount; item++)
        {
          if (collected[item]) {
            this.itemY[item] = this.game.screenHeight + 1 << 2;
            if (!hitBad) {
              this.score++;
              gained = true;
            }
          }
        }

        if (hitBad) {
          this.game.gameScene.playSound(1);
        } else if (gained) {
          this.game.gameScene.playSound(0);
        }
        break;
      }

      // Items that fall below the screen get their slot freed on the next tick.
      for (byte item = 0; item < this.itemCount; item++) {
        if (this.itemY[item] > this.game.screenHeight << 2) {
          this.itemX[item] = -1000;
        }
        this.itemY[item] += this.itemSpeed[item];
      }
      return true;
    }
    return true;
  }

  /**
   * Value 10 draws the slash. Glyphs for 10 and 1 are nudged right by 2 and 4 pixels.
   */
  private void drawDigit(Graphics graphics, int digit, int x, int y)
  {
    if (digit == 10) {
      x += 2;
    } else if (digit == 1) {
      x += 4;
    }

    // Without a digit strip the value is drawn as text, with a slash for 10.
    if (this.digitsImage == null) {
      String text;
      if (digit == 10) {
        text = "/";
        x--;
      }
      else {
        text = String.valueOf(digit);
      }
      this.game.drawText(graphics, text, x, y, -1, 0, 0, 0);
      return;
    }

    // digit 10 is the slash
    graphics.setClip(x, y, this.digitWidth, this.digitHeight);
    // Shifting the strip up by whole digit heights brings the wanted glyph into the clip.
    graphics.drawImage(this.digitsImage, x, y - this.digitHeight * digit, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the status bar for the running type along the bottom edge: progress digits for types 4
   * and 5, timer and energy bars for type 3, and a timer bar with count digits for types 1 and 2.
   */
  private void drawStatusBar(Graphics graphics)
  {
    if (this.gameType == 5) {
      int y = this.game.screenHeight - this.statusBarHeight;
      graphics.setColor(this.barBackgroundColor);
      graphics.fillRect(0, y, this.game.screenWidth, this.statusBarHeight);

      // Before the first stripe starts, the bar shows a blinking prompt with stripe 0's digit.
      // Afterwards it shows hits/required as single digits.
      if (this.stripeStates[0] == 0)
      {
        int blink;
        if (this.timer % 8 < 4) {
          blink = 8;
        } else {
          blink = 20;
        }
        this.game.drawText(graphics, this.game.getString(43) + " " + String.valueOf(this.stripeDigits[0]), 0, y + (this.statusBarHeight - this.game.smallCharHeight >> 1), 1, blink, 1,
            this.game.screenWidth - this.game.measureText(this.game.getString(43) + " " + String.valueOf(this.stripeDigits[0]), 1, false));
      }
      else
      {
        int x = this.game.screenWidth - 3 * this.digitWidth >> 1;
        y++;
        drawDigit(graphics, this.hits, x, y);
        x += this.digitWidth;
        drawDigit(graphics, 10, x, y);
        x += this.digitWidth;
        drawDigit(graphics, this.requiredHits, x, y);
      }
    }

    if (this.gameType == 3)
    {
      // statusBarHeight is in quarter pixels here, so it is shifted to pixels for drawing.
      int y = this.game.screenHeight - (this.statusBarHeight >> 2);
      graphics.setColor(this.barBackgroundColor);
      graphics.fillRect(0, y, this.game.screenWidth, this.statusBarHeight >> 2);
      y++;

      // Lowered by one pixel while the two bars are sized and restored at the end of the block.
      // For example, 64 becomes 60 and gives bars 60 >> 3 = 7 pixels tall.
      this.statusBarHeight -= 4;
      int width = this.game.screenWidth * this.timer / this.maxTime;
      int height = this.statusBarHeight >> 3;

      graphics.setColor(this.barFillColor);
      graphics.fillRect(0, y, width, height);

      height--;
      width--;
      // The border is drawn in full, then clipped one pixel short on the right and bottom and
      // redrawn in the highlight colour, so only the top and left edges end up highlighted.
      graphics.setColor(this.barBorderColor);
      graphics.drawRect(0, y, width, height);
      graphics.setClip(0, y, width, height);
      graphics.setColor(this.barHighlightColor);
      graphics.drawRect(0, y, width, height);
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      height++;

      int energyWidth = this.game.screenWidth * this.energy / this.maxEnergy;
      int energyY = y + height;

      // the energy bar blinks when it runs low
      if ((energyWidth < this.game.screenWidth / 3) && ((this.timer & 0xF) < 8)) {
        graphics.setColor(15597568);
      } else {
        graphics.setColor(this.energyFillColor);
      }
      graphics.fillRect(0, energyY, energyWidth, height);

      height--;
      energyWidth--;
      graphics.setColor(this.energyBorderColor);
      graphics.drawRect(0, energyY, energyWidth, height);
      graphics.setClip(0, energyY, energyWidth, height);
      graphics.setColor(this.energyHighlightColor);
      graphics.drawRect(0, energyY, energyWidth, height);
      // This equals y, so the icon sits over the start of the timer bar.
      int iconY = energyY - (height + 1);

      if (this.timerIconImage != null) {
        graphics.setClip(1, iconY, this.timerIconImage.getWidth(), this.timerIconImage.getHeight());
        graphics.drawImage(this.timerIconImage, 1, iconY, Graphics.TOP | Graphics.LEFT);
      }

      this.statusBarHeight += 4;
    }

    if (this.gameType == 4)
    {
      graphics.setColor(this.barBackgroundColor);
      graphics.fillRect(0, this.game.screenHeight - this.statusBarHeight, this.game.screenWidth, this.statusBarHeight);

      // Centres the digits in the strip made of the grid's bottom margin and the bar.
      int y = this.game.screenHeight - this.statusBarHeight - this.gridY + (this.statusBarHeight + this.gridY - this.digitHeight >> 1);

      int x = this.game.screenWidth - 3 * this.digitWidth >> 1;
      // The shown count is capped at maxMistakes.
      drawDigit(graphics, this.attempts < this.maxMistakes ? this.attempts : this.maxMistakes, x, y);
      x += this.digitWidth;
      drawDigit(graphics, 10, x, y);
      x += this.digitWidth;
      drawDigit(graphics, this.maxMistakes, x, y);
    }

    int y = 0;
    if ((this.gameType == 1) || (this.gameType == 2))
    {
      y = this.game.screenHeight - this.statusBarHeight;
      graphics.setColor(this.barBackgroundColor);
      graphics.fillRect(0, y, this.game.screenWidth, this.statusBarHeight);

      if (this.gameType == 1) {
        y++;
      }

      // Timer bar width is proportional to the time left, for example half the screen at half
      // time.
      int width = this.game.screenWidth * this.timer / this.maxTime;
      int height = this.statusBarHeight;
      if (this.gameType == 1) {
        height--;
      }
      graphics.setColor(this.barFillColor);
      graphics.fillRect(0, y, width, height);

      height--;
      width--;
      graphics.setColor(this.barBorderColor);
      graphics.drawRect(0, y, width, height);
      graphics.setClip(0, y, width, height);
      graphics.setColor(this.barHighlightColor);
      graphics.drawRect(0, y, width, height);

      if (this.timerIconImage != null) {
        // The clip is half the icon's height, so only the upper half of the icon image shows.
        graphics.setClip(1, y + (this.statusBarHeight - 1 - (this.timerIconImage.getHeight() >> 1) >> 1), this.timerIconImage.getWidth(), this.timerIconImage.getHeight() >> 1);

        graphics.drawImage(this.timerIconImage, 1, y + (this.statusBarHeight - 1 - (this.timerIconImage.getHeight() >> 1) >> 1), Graphics.TOP | Graphics.LEFT);
      }
    }

    if (this.gameType == 1) {
      int digits = 3;
      if (this.caught > 9) {
        digits += 2;
      }
      if (this.catchTarget > 9) {
        digits++;
      }

      int x = this.game.screenWidth - digits * this.digitWidth >> 1;
      y++;

      // Two-digit values draw tens then units, and the counted width shifts the group to stay
      // centred.
      if (this.caught > 9) {
        drawDigit(graphics, this.caught / 10, x, y);
        x += this.digitWidth;
      }

      drawDigit(graphics, this.caught % 10, x, y);
      x += this.digitWidth;

      drawDigit(graphics, 10, x, y);
      x += this.digitWidth;

      if (this.catchTarget > 9) {
        drawDigit(graphics, this.catchTarget / 10, x, y);
        x += this.digitWidth;
      }

      drawDigit(graphics, this.catchTarget % 10, x, y);
    }

    if (this.gameType == 2) {
      int digits = 3;
      if (this.score > 9) {
        digits += 2;
      }
      if (this.scoreTarget > 9) {
        digits++;
      }

      int x = this.game.screenWidth - digits * this.digitWidth >> 1;
      y++;

      if (this.score > 9) {
        drawDigit(graphics, this.score / 10, x, y);
        x += this.digitWidth;
      }

      drawDigit(graphics, this.score % 10, x, y);
      x += this.digitWidth;

      drawDigit(graphics, 10, x, y);
      x += this.digitWidth;

      if (this.scoreTarget > 9) {
        drawDigit(graphics, this.scoreTarget / 10, x, y);
        x += this.digitWidth;
      }

      drawDigit(graphics, this.scoreTarget % 10, x, y);
    }
  }

  public void paint(Graphics graphics)
  {
    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    // Type 4 covers the whole screen itself, so it skips the background.
    if (this.gameType != 4) {
      graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (this.gameType == 5)
    {
      if (this.effectTimer > 0) {
        this.game.gameScene.drawEffects(graphics);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      }

      // Stripes are drawn from the last index down the screen, so stripe 0, which plays first, is
      // at the bottom and play moves upward.
      int y = this.statusBarHeight >> 1;
      int digitX = this.stripeX + this.stripeWidth + 2;
      int minHeight = this.digitHeight;
      for (int i = this.stripeCount - 1; i >= 0; i--) {
        int digitY = y + (this.stripeHeights[i] >> 1) - (minHeight >> 1);
        // Finished and untouched stripes are a single colour. The active stripe fills from its
        // bottom edge up by stripeProgress pixels.
        if ((this.stripeStates[i] != 3) && (this.stripeStates[i] != 4))
        {
          if (this.stripeStates[i] == 0) {
            graphics.setColor(this.stripeIdleColor);
          } else if (this.stripeStates[i] == 1) {
            graphics.setColor(this.stripeDoneColor);
          } else if (this.stripeStates[i] == 2) {
            graphics.setColor(this.stripeFailedColor);
          }
          graphics.fillRect(this.stripeX, y, this.stripeWidth, this.stripeHeights[i]);
        }
        else
        {
          // the arrow slides in, stays and slides out again
          int length;
          if (this.stripeProgress < minHeight >> 2) {
            length = -this.digitWidth + (this.digitWidth + digitX) * this.stripeProgress / (minHeight >> 2);
          } else if (this.stripeProgress > this.stripeHeights[i] - (minHeight >> 2)) {
            length = -this.digitWidth + (this.digitWidth + digitX) * (this.stripeHeights[i] - this.stripeProgress) / (minHeight >> 2);
          } else {
            length = digitX + 6;
          }
          int arrowY = digitY + (minHeight - 10 >> 1);

          graphics.setColor(this.arrowColor);
          graphics.drawRect(-4, arrowY, length + this.digitWidth + 3, 4);
          graphics.drawRect(-7, arrowY + 5, length + this.digitWidth + 3, 4);

          graphics.setColor(0);
          arrowY++;
          graphics.drawRect(-3, arrowY, length + this.digitWidth + 1, 2);
          graphics.drawRect(-6, arrowY + 5, length + this.digitWidth + 1, 2);

          graphics.setColor(16711680);
          arrowY++;
          graphics.fillRect(-2, arrowY, length + this.digitWidth, 1);
          graphics.fillRect(-5, arrowY + 5, length + this.digitWidth, 1);

          graphics.setColor(this.stripeIdleColor);
          graphics.fillRect(this.stripeX, y, this.stripeWidth, this.stripeHeights[i] - this.stripeProgress);

          // The fill shows the failed colour until the stripe's digit is hit.
          if (this.stripeStates[i] == 3) {
            graphics.setColor(this.stripeFailedColor);
          } else {
            graphics.setColor(this.stripeDoneColor);
          }
          graphics.fillRect(this.stripeX, y + this.stripeHeights[i] - this.stripeProgress, this.stripeWidth, this.stripeProgress);
        }

        graphics.setColor(this.stripeBorderColor);

        graphics.drawRect(this.stripeX, y, this.stripeWidth - 1, this.stripeHeights[i] - 1);

        drawDigit(graphics, this.stripeDigits[i], digitX, digitY);

        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

        y += this.stripeHeights[i] + 2;
      }

      if (this.cheerImage != null) {
        int left = digitX + this.digitWidth + 6;
        // The cheer image holds three frames side by side and is centred in the space right of the
        // digits.
        int x = left + (this.game.screenWidth - left - this.cheerImage.getWidth() / 3 >> 1);
        int cheerY = this.game.screenHeight - this.statusBarHeight - this.cheerImage.getHeight() >> 1;

        if (this.game.screenWidth < 140) {
          x -= 8;
        } else if (this.game.screenWidth == 320) {
          x -= 40;
          cheerY += 20;
        }

        graphics.setClip(x, cheerY, this.cheerImage.getWidth() / 3, this.cheerImage.getHeight());
        graphics.drawImage(this.cheerImage, x - this.cheerFrame * this.cheerImage.getWidth() / 3, cheerY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      }

      drawStatusBar(graphics);
    }

    if (this.gameType == 3)
    {
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight - (this.statusBarHeight >> 2));
      // Decrementing flashTimer here is what lets update score a shot when it reads 1. The fill is
      // grey, at level 120 for two frames and then 240.
      if (this.flashTimer > 0) {
        this.flashTimer--;
        int level = 240 / ((this.flashTimer >> 1) + 1);
        graphics.setColor(level + ((level << 8) + (level << 16)));
        graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
      }
      else {
        int frames = 7;
        int frame = 3;
        int offsetY;
        int offsetX;
        int animOffsetX;
        int animOffsetY;
        int extraHeight;
        // Draws the target, then column 3 of the 7-column animation strip. The offsets come from
        // the RunnerView tables for the image size in use.
        if (this.animationImage.getHeight() == 191) {
          offsetY = 1;
          offsetX = 11;
          animOffsetX = RunnerView.sliderTicks[frame];
          animOffsetY = RunnerView.sliderYs[frame];
          extraHeight = 9;
        } else {
          offsetY = 0;
          offsetX = 7;
          animOffsetX = RunnerView.wideSliderTicks[frame];
          animOffsetY = RunnerView.wideSliderYs[frame];
          extraHeight = 7;
        }
        graphics.setClip(this.targetX >> 2, this.targetY >> 2, this.targetWidth >> 2, (this.targetHeight >> 2) + extraHeight);

        graphics.drawImage(this.characterImage, (this.targetX >> 2) - offsetX, (this.targetY >> 2) - offsetY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip((this.targetX >> 2) - animOffsetX - offsetX, (this.targetY >> 2) - offsetY - animOffsetY, this.animationImage.getWidth() / frames, this.animationImage.getHeight());

        graphics.drawImage(this.animationImage, (this.targetX >> 2) - offsetX - animOffsetX - frame * this.animationImage.getWidth() / frames, (this.targetY >> 2) - offsetY - animOffsetY, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight - (this.statusBarHeight >> 2));

        if (this.frameImage == null) {
          graphics.setColor(0);
          graphics.drawRect(this.frameX >> 2, this.frameY >> 2, (this.frameWidth >> 2) - 1, (this.frameHeight >> 2) - 3);
        }
        else {
          graphics.drawImage(this.frameImage, this.frameX >> 2, this.frameY >> 2, Graphics.TOP | Graphics.LEFT);
        }
        if (this.shotCharge == 10) {
          graphics.setColor(65280);
        } else {
          graphics.setColor(16711680);
        }
        // The charge bar under the frame grows with shotCharge and changes colour once it reaches
        // 10.
        graphics.fillRect(this.frameX >> 2, (this.frameY + this.frameHeight >> 2) - 2, (this.frameWidth - 4) * this.shotCharge / 10 >> 2, 2);
      }

      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

      drawStatusBar(graphics);
    }

    if (this.gameType == 4)
    {
      graphics.setColor(this.barBackgroundColor);
      graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);

      drawStatusBar(graphics);

      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

      graphics.setColor(16777215);

      // Fills the grid area, then colours cells whose column and row parity match with colour 0,
      // giving a checkerboard.
      graphics.fillRect(this.gridX, this.gridY, this.cellWidth * this.columns, this.cellHeight * this.rows);

      int frameRows;
      int frameRow;
      // Tall goal images have four frame rows. The offset of 3 * height / frameRows then selects
      // the fourth row; single-row images use their only row.
      if (this.goalImage.getHeight() > 63) {
        frameRows = 4;
        frameRow = 1;
      }
      else {
        frameRow = 0;
        frameRows = 1;
      }

      for (byte column = 0; column < this.columns; column++) {
        for (byte row = 0; row < this.rows; row++) {
          int x = this.gridX + column * this.cellWidth;
          int y = this.gridY + row * this.cellHeight;

          if ((column & 0x1 ^ row & 0x1) == 0) {
            graphics.setColor(0);
            graphics.fillRect(x, y, this.cellWidth, this.cellHeight);
          }

          if (this.litCells[column][row]) {
            int frame;
            // Lit cells use sprite frame 3 while the path is revealed or blinks without a mistake,
            // and frame 4 otherwise.
            if (this.pathPhase == 0) {
              frame = 3;
            } else if (this.pathPhase == 1 && this.wrongColumn < 0) {
              frame = 3;
            } else {
              frame = 4;
            }
            if (column == this.wrongColumn && row == this.wrongRow)
            {
              int markX = x + (this.cellWidth - this.errorMarkImage.getWidth() / 3 >> 1);
              int markY = y + (this.cellHeight - this.errorMarkImage.getHeight() / frameRows >> 1);

              graphics.setClip(markX, markY, this.errorMarkImage.getWidth() / 3, this.errorMarkImage.getHeight() / frameRows);

              graphics.drawImage(this.errorMarkImage, markX, markY - frameRow * 3 * this.errorMarkImage.getHeight() / frameRows, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.pathPhase == 2 && column == this.pathColumns[this.pathLength - 1] && row == this.pathRows[this.pathLength - 1])
            {
              int goalX = x + (this.cellWidth - this.goalImage.getWidth() / 6 >> 1);

              int goalY = y + (this.cellHeight - this.goalImage.getHeight() / frameRows >> 1);

              graphics.setClip(goalX, goalY, this.goalImage.getWidth() / 6, this.goalImage.getHeight() / frameRows);

              graphics.drawImage(this.goalImage, goalX - this.goalImage.getWidth() / 6, goalY - frameRow * 3 * this.goalImage.getHeight() / frameRows, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
              int spriteX = x + (this.cellWidth - this.spriteImage.getWidth() / 5 >> 1);

              int spriteY = y + (this.cellHeight - this.spriteImage.getHeight() >> 1);

              graphics.setClip(spriteX, spriteY, this.spriteImage.getWidth() / 5, this.spriteImage.getHeight());

              graphics.drawImage(this.spriteImage, spriteX - this.spriteImage.getWidth() / 5 * frame, spriteY, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
          }
        }
      }
      // After a mistake with tries left, shows the message and the remaining count, maxMistakes +
      // 1 - attempts. For example, 3 allowed and one mistake leaves 2.
      if ((this.pathPhase == 1) && (this.wrongColumn >= 0) && (this.attempts <= this.maxMistakes)) {
        String remaining = String.valueOf(this.maxMistakes + 1 - this.attempts) + " " + this.game.getString(150);

        int textY = (this.game.screenHeight - this.statusBarHeight >> 1) - this.game.largeCharHeight - 3;

        String message = this.game.getString(151);
        // Text wider than the screen is wrapped, and its first two lines are drawn.
        if (this.game.measureText(message, -1, true) >= this.game.screenWidth) {
          String[] lines = this.game.wrapTextEscaped(message, this.game.screenWidth, 0, 0);

          this.game.drawText(graphics, lines[0], 0, textY, -1, 0, 1, this.game.screenWidth - this.game.measureText(lines[0], -1, true));

          if (lines.length >= 2) {
            this.game.drawText(graphics, lines[1], 0, textY + this.game.largeCharHeight * 1 + 3, -1, 0, 1, this.game.screenWidth - this.game.measureText(lines[1], -1, true));
          }

          this.game.drawText(graphics, remaining, 0, textY + this.game.largeCharHeight * 2 + 6, -1, 0, 1, this.game.screenWidth - this.game.measureText(remaining, -1, true));
        }
        else
        {
          this.game.drawText(graphics, this.game.getString(151), 0, textY, -1, 0, 1, this.game.screenWidth - this.game.measureText(this.game.getString(151), -1, true));

          this.game.drawText(graphics, remaining, 0, textY + this.game.largeCharHeight * 2 + 6, -1, 0, 1, this.game.screenWidth - this.game.measureText(remaining, -1, true));
        }
      }
    }

    if (this.gameType == 1)
    {
      if (this.effectTimer > 0) {
        this.game.gameScene.drawEffects(graphics);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      }

      int frames = 7;
      int frame = 3;
      int offsetX;
      int animOffsetX;
      int animOffsetY;
      if (this.animationImage.getHeight() == 191) {
        offsetX = 11;
        animOffsetX = RunnerView.sliderTicks[frame];
        animOffsetY = RunnerView.sliderYs[frame];
      } else {
        offsetX = 7;
        animOffsetX = RunnerView.wideSliderTicks[frame];
        animOffsetY = RunnerView.wideSliderYs[frame];
      }
      // Centres the character horizontally after removing its left offset; the y position centres
      // it in the area above the bar.
      int x = (this.game.screenWidth - (this.characterWidth - offsetX) >> 1) - offsetX;
      int y = this.game.screenHeight - this.statusBarHeight - this.characterHeight >> 1;
      int shake;

      // Shakes in four-tick bursts. Counting down from 16, values 15 to 12 and 7 to 4 are offset,
      // and 11 to 8 and 3 to 0 are not.
      if ((this.shakeTimer & 0x7) > 3) {
        if (this.animationImage.getHeight() == 191) {
          shake = 4;
        } else {
          shake = 2;
        }
      } else {
        shake = 0;
      }
      graphics.setClip(x, y + shake, this.characterWidth, this.characterHeight);

      // Shifting by half the image height selects the second frame row.
      graphics.drawImage(this.characterImage, x, y + shake - this.characterFrame * (this.characterImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

      graphics.setClip(x - animOffsetX, y - animOffsetY, this.animationImage.getWidth() / frames, this.animationImage.getHeight());

      graphics.drawImage(this.animationImage, x - animOffsetX - frame * this.animationImage.getWidth() / frames, y - animOffsetY, Graphics.TOP | Graphics.LEFT);

      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

      graphics.setColor(this.gateColor);
      int gateSpacing = (this.game.screenHeight - this.statusBarHeight) / 3;
      int gateLength = gateSpacing * 8 / 10;
      int margin = this.game.screenWidth / 50;

      // Left gates sit at the margin with their key digit to the right; right gates sit at the
      // mirrored position with the digit to the left.
      for (byte i = 0; i < 3; i++) {
        int gateY = gateSpacing / 10 + gateSpacing * i;
        graphics.fillRect(margin, gateY, 2, gateLength);
        int digitY = gateY + (gateLength - this.digitHeight >> 1);
        drawDigit(graphics, this.gateKeys[i], margin + 3, digitY);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      }
      int rightGateX = this.game.screenWidth - margin - 2;
      for (byte i = 3; i < 6; i++) {
        int gateY = gateSpacing / 10 + gateSpacing * (i - 3);
        graphics.fillRect(rightGateX, gateY, 2, gateLength);
        int digitY = gateY + (gateLength - this.digitHeight >> 1);
        drawDigit(graphics, this.gateKeys[i], rightGateX - 2 - this.digitWidth, digitY);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      }

      // The open gate gets an outline one pixel larger on every side.
      if (this.gateTimer > 0) {
        graphics.setColor(this.gateHighlightColor);
        if (this.activeGate < 3) {
          graphics.drawRect(this.game.screenWidth / 50 - 1, gateSpacing / 10 + gateSpacing * this.activeGate - 1, 3, gateSpacing * 8 / 10 + 1);
        } else {
          graphics.drawRect(this.game.screenWidth - this.game.screenWidth / 50 - 3, gateSpacing / 10 + gateSpacing * (this.activeGate - 3) - 1, 3, gateSpacing * 8 / 10 + 1);
        }
      }

      int spriteOffsetX = 16;
      int spriteOffsetY = 2;
      for (byte i = 0; i < 3; i++) {
        // Balls use sprite column 2 of 5; x is converted from quarter pixels while y is already in
        // pixels.
        graphics.setClip(this.ballX[i] >> 2, this.ballY[i], this.ballWidth, this.ballHeight);
        graphics.drawImage(this.spriteImage, (this.ballX[i] >> 2) - this.spriteImage.getWidth() / 5 * 2 - spriteOffsetX, this.ballY[i] - spriteOffsetY, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

      drawStatusBar(graphics);
    }

    if (this.gameType == 2)
    {
      graphics.setColor(this.tileColor);
      for (byte tile = 0; tile < 9; tile++) {
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight - this.statusBarHeight);

        int x = this.tileOrder[tile] % 3 * this.tileWidth;
        int y = this.tileOrder[tile] / 3 * this.tileHeight;
        int extraWidth;
        // The rightmost column and bottom row are widened to cover the pixels left over from
        // dividing the screen by three.
        if (this.tileOrder[tile] % 3 == 2) {
          extraWidth = this.game.screenWidth - this.tileWidth * 3 - 1;
        } else {
          extraWidth = 0;
        }
        int extraHeight;
        if (this.tileOrder[tile] / 3 == 2) {
          extraHeight = this.game.screenHeight - this.statusBarHeight - this.tileHeight * 3 - 1;
        } else {
          extraHeight = 0;
        }

        graphics.drawRect(x, y, this.tileWidth + extraWidth, this.tileHeight + extraHeight);

        if (tile == this.selectedTile)
        {
          graphics.setColor(this.tileHighlightColor);

          graphics.drawRect(x + 1, y + 1, this.tileWidth + extraWidth - 2, this.tileHeight + extraHeight - 2);

          graphics.setColor(this.tileColor);
        }

        // Each tile shows its key number in its bottom-right corner, at the cell tileOrder gave
        // it.
        drawDigit(graphics, tile + 1, (this.tileOrder[tile] % 3 + 1) * this.tileWidth + extraWidth - this.digitWidth - 1, (this.tileOrder[tile] / 3 + 1) * this.tileHeight - this.digitHeight - 1 + extraHeight);
      }

      for (byte item = 0; item < this.itemCount; item++) {
        if (this.itemX[item] != -1000) {
          int frameOffset;
          // Bad items show sprite frame 0 and good ones frame 1; itemY is converted from quarter
          // pixels.
          if (this.itemIsBad[item]) {
            frameOffset = 0;
          } else {
            frameOffset = this.itemWidth;
          }
          graphics.setClip(this.itemX[item], this.itemY[item] >> 2, this.itemWidth, this.itemHeight);

          graphics.drawImage(this.spriteImage, this.itemX[item] - frameOffset, this.itemY[item] >> 2, Graphics.TOP | Graphics.LEFT);
        }
      }

      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

      drawStatusBar(graphics);
    }
  }
}
