/*
 * Runs a J2ME game's whole front end: it loads bitmap fonts, a string table, colours, sounds and
 * animations in stages while a splash plays, then drives a screen state machine in which update()
 * does one frame of logic and paintScreen() draws the screen held in screenId. Screens cover the
 * sound question, main menu, level select, help texts, high scores with name entry, a picture
 * gallery, a pause menu and message boxes, while gameplay itself is handed to a RunnerView. Key
 * flags inherited from BaseScreen are read, and often cleared, by update, by the list and
 * name-entry helpers and even by the painters. cursorIndex, frameCounter and the soft key labels
 * are shared by many screens and reset by setScreen. Fonts and strings must be loaded, at init
 * steps 1 and 2, before any text is drawn or wrapped. Setting pendingSwitch before setScreen
 * routes the switch through the blank screen 2 for a few frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas  extends BaseScreen{
	

	/**
	 * Set by the answer on screen 5 and cycled by the options row; playAnim starts a track only
	 * while this is true.
	 */
	public boolean soundOn; 
	/**
	 * 1 lets playAnim start tracks, 2 keeps them silent while soundOn stays true; screen 5 loads
	 * it from save slot 2 and writes 1 when the slot is 0.
	 */
	public int soundMode; 

	/**
	 * Index into anims of the track now playing, or -1 when none is; playAnim and stopAnim keep it
	 * in step with the tracks.
	 */
	private int currentAnim; 
    /**
     * Six tracks loaded at init step 4; indexes 0, 1 and 5 are the ones playAnim loops.
     */
    private AnimationTrack[] anims; 

	
	/**
	 * Sound clips loaded at init step 5; they are public so the game scene can reach them.
	 */
	public WavPlayer timeSound; 
	public WavPlayer gradeSound; 
	public WavPlayer euSound; 
	public WavPlayer edSound; 
	public WavPlayer pointsSound; 
	
	
	/**
	 * Splash animation shown on screen 1; its frame number gates the staged loading in update.
	 */
	private SplashScreen splash; 

	
	
	/**
	 * Small-font glyph strip: each glyph occupies its own band of smallCharHeight rows, at the y
	 * given by smallOffset.
	 */
	private Image fontImage; 
	
	/**
	 * Alternate small-font strip that drawText uses for styles 12 and 20.
	 */
	private Image fontImageBold; 
	
	/**
	 * Pixels to advance after each byte code in the small font; codes with no glyph record keep 0.
	 */
	private byte smallAdvance[]; 
	
	/**
	 * Advance given to the space char, which has no glyph band of its own.
	 */
	private byte smallSpaceAdvance; 
	
	/**
	 * Height of one small glyph band; also the clip height for small text and a common layout
	 * unit.
	 */
	public byte smallCharHeight; 
	
	/**
	 * Top of each glyph band in fontImage; the space char gets 8000 so its strip is drawn far
	 * above the clip.
	 */
	private short smallOffset[]; 


	/**
	 * Large-font glyph strip; glyphs are stacked in columns that wrap when the image height is
	 * reached.
	 */
	private Image largeFontImage; 
	
	private Image largeFontImageBold; 
	
	/**
	 * Large-font advances per byte code, 0 for codes without a record.
	 */
	private byte largeAdvance[]; 
	
	/**
	 * Row within its column where each large glyph starts.
	 */
	private short largeOffset[]; 
	
	private byte largeSpaceAdvance; 
	
	public byte largeCharHeight; 
	
	/**
	 * Left x of the column holding each large glyph; drawText shifts the strip left by this.
	 */
	private short largeOffsetX[]; 
	
	/**
	 * Width of one glyph column in the large strip; drawText also uses it as the clip width for
	 * every glyph.
	 */
	private byte largeColumnWidth; 

	
	
	
	/**
	 * Text table indexed by id 0 to 255; ids the data does not list stay null.
	 */
	private String strings[]; 
	
	/**
	 * Wrapped lines for the option-list screens; setScreen drops them on every switch.
	 */
	private String menuLines[]; 
	
	/**
	 * Packed per-id info: bits 0-1 alignment, bits 2-7 font style, bits 8 and up extra pixels
	 * between letters.
	 */
	private int stringMeta[]; 
	
	private DataStream stringReader; 

	
	/**
	 * Colours and positions read, in this order, from the "C" data at init step 6; reading them in
	 * another order would shift every value.
	 */
	public int cfgBgColor; 
	public int cfgFgColor; 
	public int cfgBorderColor; 
	public int cfgScoreX; 
	public int cfgScoreY; 
	public int cfgTimeX; 
	public int cfgTimeY; 
	public int cfgHealthColor; 
	public int cfgLostHealthColor; 
	public int cfgProgressFillColor; 
	public int cfgProgressBarColor; 
	public int cfgCornerMarkColor; 
	public int cfgPanelTopColor; 
	public int cfgPanelBottomColor; 
	public int cfgPanelBorderColor; 

	
	/**
	 * Screen-local cursor reused by several screens: first shown row of an option list or high
	 * score table, edited char in name entry, picture in the gallery.
	 */
	private int cursorIndex; 
	
	/**
	 * Counts update calls since the last setScreen or showMessage; timers and blink phases test
	 * it.
	 */
	public int frameCounter; 
	
	/**
	 * Next loading step run by the splash screen, advanced every third update once the splash
	 * passes frame 18.
	 */
	private int initStep; 
	
	/**
	 * Holds a menu action id handed back to the main menu; selectItem there turns it into a row
	 * index for setupList.
	 */
	private int selectedIndex; 
	
	/**
	 * Action id for each row of the main menu, matched by the switch in update; allocated with 16
	 * slots at init step 3.
	 */
	private int idTable[];
	
	private String leftText; 
	
	private String rightText; 
	
	private String centerText; 
	
	
	/**
	 * paintScreen draws the soft key bar only while this is set.
	 */
	public boolean hasSoftKeys; 
	
	/**
	 * When set, the next setScreen shows screen 2 for a few frames and remembers the target in
	 * pendingState.
	 */
	public boolean pendingSwitch; 
	
	private int pendingState; 
	
	/**
	 * Name-entry buffer of 16 chars; only the first five form playerName.
	 */
	private StringBuffer nameBuffer; 
	
	private Image background; 
	
	private Image spriteSheet; 
	
	private Image arrowImage; 
	
	/**
	 * High score row the last saved score landed in, or -1; that row blinks on screen 15.
	 */
	private int foundIndex; 
	
	/**
	 * Asks the high score painter, once, to scroll so the new entry comes into view.
	 */
	private boolean scrollPending; 
	
	private int scoreToSave; 
	
	/**
	 * Five-char name, padded with blanks, used to seed name entry and to store the score.
	 */
	private String playerName; 
	
	public RunnerView gameScene; 
	
	/**
	 * In digit-only entry, counts frames after a digit key; once past 8 it moves the cursor right.
	 */
	private int blinkTimer; 

	
	private int marginY; 
	
	private int marginX; 
	
	/**
	 * Scrolling text box used for the help screens, the pause screen and message boxes.
	 */
	public MarqueeText menuView; 
	
	/**
	 * String ids last passed to setSoftKeys, so a message box can restore the labels when it
	 * closes.
	 */
	private int softKeyLeft; 
	
	
	private int softKeyRight; 
	
	private int softKeyCenter; 
	
	private boolean pausedFlag; 
	
	
	/**
	 * Targets for the message box keys, -1 when that key does nothing; see the comment in update's
	 * screen 31 branch.
	 */
	private int leftTarget; 
	
	private int rightTarget; 
	
	private int centerTarget; 
	
	private boolean leftTargetIsScreen; 
	
	private boolean rightTargetIsScreen; 
	
	/**
	 * Percent shown on the level screen's progress bar, kept within 0 to 100.
	 */
	private int progress; 
	
	/**
	 * Cell of spriteSheet drawn in the message panel, or -1 for no icon.
	 */
	private int messageIconId; 

	public boolean redraw;

	private int listX;

	private int listY;

	private int listWidth;

	private int listHeight;

	/**
	 * Number of list rows drawn at once, computed by setupList.
	 */
	private int visibleRows;

	/**
	 * Index in items of the highlighted row; screen 32 also uses it to pick the level.
	 */
	public int selected;

	/**
	 * Index in items of the top row drawn.
	 */
	private int firstVisible;

	/**
	 * Y of the first drawn row, centring the block of rows in the list box.
	 */
	private int listTop;

	/**
	 * Vertical distance between row tops: glyph height plus rowGap.
	 */
	private int rowStride;

	private int spacing;

	/**
	 * setupList stores itemHeight here and drawScrollList passes it as the font style of the
	 * selected row.
	 */
	private int rowHeight;

	private int fontStyle;

	private int rowGap;

	private int alignMode;

	/**
	 * Glyph height of the list font, also reserved above and below the rows for the scroll
	 * markers.
	 */
	private int itemPad;

	/**
	 * Unclipped width of each item, used to decide cutting and marquee scrolling.
	 */
	private int[] itemWidths;

	/**
	 * Left x of each item after alignment, measured on the possibly cut text.
	 */
	private int[] itemX;

	private String[] items;

	/**
	 * Frames the selected long row has waited; its marquee moves only after holdDelay.
	 */
	private int scrollHold;

	/**
	 * Room kept at the right of a scrolling selected row: width of "W" plus the keyPad given to
	 * setupList.
	 */
	private int ellipsisWidth;

	/**
	 * Pixels the marquee moves per frame; its sign flips at each end.
	 */
	private int scrollStep;

	/**
	 * Horizontal shift of the selected long row, 0 or negative.
	 */
	private int scrollOffset;

	private int defaultScrollStep = 2;

	private int holdDelay = 12;
	
	/**
	 * The text box must exist before screen 1, whose loading steps and later screens use it.
	 */
	public void start() {
        menuView = new MarqueeText(this);
        setScreen(1);
    }
	
	/**
	 * Reads both fonts: a header (space advance, glyph height, and for the large font a column
	 * width) followed by (char code, advance) records up to a byte of -1. Each record's glyph sits
	 * one glyph height below the previous one, so offsets are assigned in record order.
	 */
	private void loadFonts() {

        fontImage = getImage("FS1");

        fontImageBold = loadImageVariant("FS1", "FS2");

        // The stream is read strictly in file order; the two header bytes must be taken before the
        // records.
        DataStream s = openData("FS"); 

        smallSpaceAdvance = s.readByte();

        smallCharHeight = s.readByte();

        smallAdvance = new byte[256];
        smallOffset = new short[256];

        int i;

        // Codes missing from the data then measure 0 px and add nothing to widths.
        for (i = 0; i < 256; i++) {
            smallAdvance[i] = 0;
        }

        byte ch;

        ch = 0;

        int offset = 0;

        // Byte -1 (0xFF) ends the records, so code 255 can never carry a glyph. Example: records
        // 'A',6 then 'B',5 give 'A' offset 0 and 'B' offset smallCharHeight.
        while (ch != -1) {  

            ch = s.readByte();

            if (ch == -1) {
                break;
            }

            // Masking with 0xff turns the signed byte into a table index 0 to 255.
            smallAdvance[ch & 0xff] = s.readByte();

            smallOffset[ch & 0xff] = (short) offset;
            offset += smallCharHeight;
        }

		int spaceChar = 32;

		// Space takes the header advance, overriding any record for code 32.
		smallAdvance[spaceChar] = smallSpaceAdvance;
		smallOffset[spaceChar] = 8000;

		largeFontImage = getImage("FB1");
		largeFontImageBold = loadImageVariant("FB1", "FB2");
		s = openData("FB"); 

		largeSpaceAdvance = s.readByte();
		largeCharHeight = s.readByte();

		largeAdvance = new byte[256];
		largeOffset = new short[256];
		// The column width follows the height in the header, so this read must come after the two
		// above.
		largeColumnWidth = s.readByte();
		largeOffsetX = new short[256];

		int columnX;

		columnX = 0;

		for (i = 0; i < 256; i++) {
			largeAdvance[i] = 0;
		}

		ch = 0;

		offset = 0;

		// Same record loop as the small font, with each glyph's column also remembered.
		while (ch != -1) {  

			ch = s.readByte();

			if (ch == -1) {
				break;
			}

			largeAdvance[ch & 0xff] = s.readByte();

			largeOffset[ch & 0xff] = (short) offset;
			offset += largeCharHeight;

			// The column x is recorded before the wrap test, so a glyph that fills a column still
			// belongs to it.
			largeOffsetX[ch & 0xff] = (short) columnX;

			// The large font wraps into columns: once a column is full, the next glyph starts at
			// the top of the next column, largeColumnWidth pixels to the right. Example: image
			// height 100 and char height 20 give 5 glyphs per column.
			if (offset >= largeFontImage.getHeight()) {
				offset = 0;
				columnX += largeColumnWidth;
			}
		}

		spaceChar = 32;

		largeAdvance[spaceChar] = largeSpaceAdvance;
		largeOffset[spaceChar] = 8000;
	}
	/**
	 * Reads the "T_EN" table: a count byte, then per entry a low info byte, the id, a high info
	 * byte and the text. Entries land at strings[id] and stringMeta[id]; ids not listed keep their
	 * old values. With allocate false the arrays from an earlier call are reused, so the first
	 * call must pass true.
	 */
	private void loadStrings(boolean allocate) {	

		if (allocate) {
			strings = new String[256];
			stringMeta = new int[256];
		} else {
			stringReader = null;
		}

		stringReader = openData("T_EN");

		// Count is read unsigned, 0 to 255 entries.
		int count = stringReader.readByte() & 0xff;

		int i, ch, id;

		for (i = 0; i < count; i++) {
			ch = stringReader.readByte() & 0xff;

			id = stringReader.readByte() & 0xff;

			// Example: low byte 0x12 and high byte 0x01 give 0x112: alignment 2, font style 0x10,
			// one extra pixel between letters.
			stringMeta[id] = (ch | (stringReader.readByte() & 0xff) << 8);

			strings[id] = stringReader.readString();

			// Only entry 203 is expanded at load time; wrapTextById expands other strings when
			// they are wrapped.
			if (id == 203) {
				String s = strings[id];

				String o = "";

				// Chars are copied one by one; a "<VER>" run is replaced by versionString and its
				// last four chars are skipped by k += 4.
				for (int k = 0; k < s.length(); k++) {
					char cc = s.charAt(k);

					if (cc == '<') {
						if (s.charAt(k+1) == 'V' 
							&& s.charAt(k+2) == 'E' 
							&& s.charAt(k+3) == 'R' 
							&& s.charAt(k+4) == '>') {
							o += versionString;
							k += 4; 
						} else {
							o += cc;
						}
					} else {
						o += cc;
					}
				}

				strings[id] = o;
			}
		}
	}
	
	/**
	 * Returns null for ids the table did not list.
	 */
	public String getString(int n) {
		return strings[n];
	}
	
	/**
	 * Draws s one glyph at a time: it clips to the glyph's cell and draws the whole font strip
	 * shifted so that glyph lands at the pen. fontNum above 4 picks the small font (12 and 20 its
	 * alternate strip), 0 the large strip, 1 to 4 the large alternate. The pen x is kept in fixed
	 * point with 12 fraction bits so justified spacing can be fractional. align 1 starts at x +
	 * alignLen/2, 2 at x + alignLen, 3 spreads alignLen over the gaps.
	 */
	public void drawText(Graphics gr, String s, int x, int y, int space, int fontNum, int align, int alignLen) {

		Image fontImg = fontImage;


		byte advanceTable[] = smallAdvance;

		short offsetTable[] = smallOffset;

		int _y = y;

		int i;

		int length = s.length();
		
		if (length <= 0) {
			return;
		}

		// Styles 5 and up use the small tables; 0 to 4 switch both tables to the large font.
		if (fontNum > 4) { 

			if (fontNum == 12 || fontNum == 20) {
				fontImg = fontImageBold;
			}

		} else { 

			advanceTable = largeAdvance;

			offsetTable = largeOffset;

			if (fontNum == 0) {
				fontImg = largeFontImage;
			} else { 
				fontImg = largeFontImageBold;
			}
		}

		int dx = x;
		
		// Spacing moves to 12-bit fixed point so it can take the fractional justify share below.
		space <<= 12;
		
		// Callers pass alignLen = area width minus text width. Example: 176 px screen, 60 px text,
		// align 1: alignLen 116, drawing starts at x + 58.
		if (align == 1) { 

			dx += alignLen >> 1;

		} else if (align == 2) { 

			dx += alignLen;

		} else if (align == 3) { 

			if (length > 1) { 

				// Example: alignLen 30 over a 7-char string gives 6 gaps, each widened by (30 <<
				// 12) / 6, exactly 5 px; a negative result is clamped to no extra space.
				space += (alignLen << 12) / (length - 1);

				if (space < 0) {
					space = 0;
				}
			}
		}

		// The pen goes to fixed point only after the alignment offset is added in whole pixels.
		dx <<= 12;
		
		int ch;

		for (i = 0; i < length; i++) {
			// Only the low byte of each char indexes the glyph tables.
			ch = s.charAt(i) & 0xff;

			// The clip is one cell of the glyph strip, so only the wanted glyph shows.
			gr.setClip(dx >> 12, y, largeColumnWidth, (fontNum > 4) ? smallCharHeight : largeCharHeight); 

			// The strip is drawn so the glyph's top-left meets the pen: shifted up by its row and,
			// for the large font, left by its column.
			gr.drawImage(fontImg, (dx >> 12) - ((fontNum > 4) ? 0 : largeOffsetX[ch]), _y - offsetTable[ch], Graphics.LEFT | Graphics.TOP); 

			// The pen advances by the glyph's advance plus spacing; the >> 12 above drops the
			// fraction when drawing.
			dx += (advanceTable[ch] << 12) + space;
		}
	}
	
	/**
	 * Draws table string id with its stored info: fontStyle -1 takes the stored style, the two low
	 * bits pick alignment and bits 8 up give the letter spacing. For aligned strings the width is
	 * measured here and alignLen set to screenWidth minus it, so alignment is across the whole
	 * screen from x. Example: a 100 px string with alignment 1 on a 176 px screen starts 38 px
	 * right of x.
	 */
	public void drawTextById(Graphics gr, int id, int x, int y, int fontStyle) {
		int info = stringMeta[id];
		
		int alignLen = info & 0x03;
		
		if (fontStyle == -1) {
			fontStyle = info & 0xfc;
		}
		
		int space = info >> 8;
		

		byte advanceTable[] = smallAdvance;

		String s = strings[id];

		if (fontStyle < 0x08) {

			advanceTable = largeAdvance;
		}
		
		// Alignment 0 draws at x with no measuring.
		if (alignLen == 0) {
			drawText(gr, s, x, y, space, fontStyle, 0, 0);
		} else {

			int width = 0;
			
			int c;

			int n = s.length();
			
			int i;

			// Spacing appears once between each pair of chars, so n chars add n - 1 gaps.
			width = space * (n - 1); 

			for (i = 0; i < n; i++) {
				c = s.charAt(i) & 0xff;
				width += advanceTable[c];
			}

			drawText(gr, s, x, y, space, fontStyle, alignLen, screenWidth - width);
		}
	}
	
	/**
	 * Splits t into lines no wider than maxWidth, breaking at spaces and forcing a break at
	 * separator. The first pass only counts lines to size the result, so the second pass must
	 * reach the same breaks or it would write past the array. Large font styles (fontStyle below
	 * 0x08) pack glyphs 1 px tighter; small ones add 1 px.
	 */
	public String[] wrapTextChar(String t, int maxWidth, int fontStyle, int alignCount, char separator) {

		// Pass one only counts lines. Example with 6 px glyphs, spacing 1, maxWidth 40 on "aaa bbb
		// ccc": the space at 3 is remembered at width 21; at the space at 7 the width is past 40,
		// so i rewinds to 3 and a line is counted; the next line starts at 'b'.
		cursorIndex = 0;


		byte advanceTable[] = smallAdvance;

		// Spacing added after every char, +1 for small styles and -1 for large.
		int space = 1;

		if (fontStyle < 0x08) {

			advanceTable = largeAdvance;

			space = -1;
		}

		int n = t.length();

		char c;

		int w;

		int lastSpaceIndex = -1;

		int lastSpaceWidth = 0;

		int width = 0;

		int i;

		int realLines = 0;

		boolean justWrapped = false;
		
		// Pass one: width counts the current line; lastSpaceIndex and lastSpaceWidth remember the
		// last break point in it.
		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			// At a space the width reached so far, not counting the space, decides: past maxWidth
			// means break at the earlier space, otherwise this space becomes the new break point.
			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				}
			} else if (c == separator && i < n - 1) {
				if (width > maxWidth && lastSpaceIndex != -1) {
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				} else {
					justWrapped = true;

					lastSpaceIndex = -1;
				}
			}

			// A line is counted when a break happened or at the final char; width restarts at 0.
			if (!justWrapped && i != n - 1) {
				width += w;
			} else {
				realLines++;

				width = 0;

				justWrapped = false;
			}

			// Spacing is also added after the char that ended a line, so each new line starts at
			// the spacing value rather than 0.
			width += space;
		}

		// Sized by pass one; pass two must find exactly this many lines.
		String[] lines = new String[realLines];

		int align = alignCount;

		int linesIndex = 0;

		int lineBegin = 0;

		// start index of the line being collected
		int lineStart = 0;

		int iLine;
		
		width = 0;

		String realLine = "";
		
		justWrapped = false;
		
		lastSpaceIndex = -1;

		lastSpaceWidth = 0;

		// Pass two repeats pass one's decisions and also collects chars into realLine; when it
		// breaks at an earlier space, the chars after that space are cut off and re-read for the
		// next line because i rewinds.
		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						// The kept part ends at the char before the space, and the next line
						// begins after it.
						iLine = lastSpaceIndex - 1;

						lineBegin = lastSpaceIndex + 1;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;

						realLine = realLine.substring(0, iLine - lineStart + 1); 
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					// Keeps the chars from the line start (lineStart) up to just before the last space.
					// Example: a line starting at 10 with its last space at 17 keeps indices
					// 10..16, seven chars.
					realLine = realLine.substring(0, iLine - lineStart + 1); 
				}
			} else if (c == separator && i < n - 1) {
				if (width > maxWidth && lastSpaceIndex != -1) {
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					realLine = realLine.substring(0, iLine - lineStart + 1); 
				} else {
					justWrapped = true;

					// A forced break drops the separator: the next line starts at the char after
					// it.
					lineBegin = i + 1;

					lastSpaceIndex = -1;

					if (align == 3) {
						align = 0;
					}
				}
			}
		 
			if (!justWrapped && i != n - 1) {
				realLine += c;

				width += w;
			} else {
				// A line ended by the final char still gets that char; a line ended by a break
				// does not add the current char.
				if (!justWrapped) {
					realLine += c;
				}

				lines[linesIndex] = realLine;
				linesIndex++;

				align = alignCount;

				width = 0;

				justWrapped = false;

				// lineStart changes only here, so every substring cut above is measured from the
				// start of the line being cut.
				lineStart = lineBegin;

				realLine = "";
			}

			width += space;
		}

		return lines;
	}
	
	/**
	 * Same two-pass wrap as wrapTextChar, but the forced break is the two-char marker backslash
	 * followed by 'N', and both chars are dropped. Both passes must keep identical break
	 * decisions, because pass one alone sizes the result.
	 */
	public String[] wrapTextEscaped(String t, int maxWidth, int fontStyle, int alignCount) {
		cursorIndex = 0;


		byte advanceTable[] = smallAdvance;

		int space = 1;

		if (fontStyle < 0x08) {

			advanceTable = largeAdvance;

			space = -1;
		}

		int n = t.length();

		char c;

		int w;

		int lastSpaceIndex = -1;

		int lastSpaceWidth = 0;

		int width = 0;

		int i;

		int realLines = 0;
		
		boolean justWrapped = false;
		
		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				}
			} else if (c == '\\' && i < n - 1 && t.charAt(i + 1) == 'N') { 
				if (width > maxWidth && lastSpaceIndex != -1) { 
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				} else {
					justWrapped = true;

					// skip the "\N" marker
					i++;
					
					lastSpaceIndex = -1;
				}
			}

			if (!justWrapped && i != n - 1) {
				width += w;
			} else {
				realLines++;

				width = 0;

				justWrapped = false;
			}

			width += space;
		}

		String[] lines = new String[realLines];

		int align = alignCount;

		int linesIndex = 0;

		int lineBegin = 0;

		// start index of the line being collected
		int lineStart = 0;

		int iLine;
		
		width = 0;

		String realLine = "";
		
		justWrapped = false;
		
		lastSpaceIndex = -1;

		lastSpaceWidth = 0;
		
		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						iLine = lastSpaceIndex - 1;

						lineBegin = lastSpaceIndex + 1;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;

						realLine = realLine.substring(0, iLine - lineStart + 1); 
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					realLine = realLine.substring(0, iLine - lineStart + 1); 
				}
			} else if (c == '\\' && i < n - 1 && t.charAt(i + 1) == 'N') { 
				if (width > maxWidth && lastSpaceIndex != -1) { 
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					realLine = realLine.substring(0, iLine - lineStart + 1); 
				} else {
					justWrapped = true;

					// skip the "\N" marker
					lineBegin = i + 2;
					i++;

					lastSpaceIndex = -1;

					if (align == 3) {
						align = 0;
					}
				}
			}
 
			if (!justWrapped && i != n - 1) {
				realLine += c;

				width += w;
			} else {
				if (!justWrapped) { 
					realLine += c;
				}

				lines[linesIndex] = realLine;
				linesIndex++;

				align = alignCount;

				width = 0;

				justWrapped = false;

				lineStart = lineBegin;

				realLine = "";
			}

			width += space;
		}

		return lines;
	}
	
	/**
	 * Wraps a table string to maxWidth in its stored style (fontStyle -1 takes it), after expanding
	 * <VER>. It breaks at spaces and at \N markers as wrapTextEscaped does.
	 */
	public String[] wrapTextById(int id, int maxWidth, int fontStyle) {
		int info = stringMeta[id];

		int alignLen = info & 3;
		
		if (fontStyle == -1) {
			fontStyle = info & 0xfc;
		}
		
		int space = info >> 8;
		

		byte advanceTable[] = smallAdvance;

		String s = strings[id];

		if (fontStyle < 0x08) {

			advanceTable = largeAdvance;
		}

		// <VER> is expanded before measuring, so line widths include the inserted versionString.
		String t = "";
		
		char c;

		for (int k = 0; k < s.length(); k++) {
			c = s.charAt(k);

			if (c == '<') {
				if (s.charAt(k+1) == 'V' 
					&& s.charAt(k+2) == 'E' 
					&& s.charAt(k+3) == 'R' 
					&& s.charAt(k+4) == '>') {
					t += versionString;
					k += 4; 
				} else {
					t += c;
				}
			} else {
				t += c;
			}
		}

		int n = t.length();
		
		int w;

		int lastSpaceIndex = -1;

		int lastSpaceWidth = 0;

		int width = 0;

		int i;

		int realLines = 0;

		boolean justWrapped = false;

		// Both passes match wrapTextEscaped's and run on the expanded text t; a change to one pass
		// must be mirrored in the other.
		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				}
			} else if (c == '\\' && i < n - 1 && t.charAt(i + 1) == 'N') { 
				if (width > maxWidth && lastSpaceIndex != -1) { 
					justWrapped = true;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;
				} else {
					justWrapped = true;

					// skip the "\N" marker
					i++;

					lastSpaceIndex = -1;
				}
			}

			if (!justWrapped && i != n - 1) {
				width += w;
			} else {
				realLines++;

				width = 0;

				justWrapped = false;
			}

			width += space;
		}

		String[] lines = new String[realLines];

		// The stored alignment is carried along and restored after each line, as alignCount is in
		// the other wrap methods.
		int align = alignLen;

		int linesIndex = 0;

		int lineBegin = 0;

		// start index of the line being collected
		int lineStart = 0;

		int iLine;
		
		width = 0;

		String realLine = "";
		
		justWrapped = false;
		
		lastSpaceIndex = -1;

		lastSpaceWidth = 0;

		for (i = 0; i < n; i++) {
			c = t.charAt(i);

			w = advanceTable[c & 0xff];

			if (c == ' ') {
				if (lastSpaceIndex != -1) {
					if (width > maxWidth) {
						justWrapped = true;

						iLine = lastSpaceIndex - 1;

						lineBegin = lastSpaceIndex + 1;

						i = lastSpaceIndex;

						width = lastSpaceWidth;

						lastSpaceIndex = -1;

						realLine = realLine.substring(0, iLine - lineStart + 1);
					} else {
						lastSpaceIndex = i;

						lastSpaceWidth = width;
					}
				} else {
					lastSpaceIndex = i;

					lastSpaceWidth = width;
				}
			} else if (i == n - 1) { 
				if (lastSpaceIndex != -1 && width + w > maxWidth) { 
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					realLine = realLine.substring(0, iLine - lineStart + 1); 
				}
			} else if (c == '\\' && i < n - 1 && t.charAt(i + 1) == 'N') { 
				if (width > maxWidth && lastSpaceIndex != -1) { 
					justWrapped = true;

					iLine = lastSpaceIndex - 1;

					lineBegin = lastSpaceIndex + 1;

					i = lastSpaceIndex;

					width = lastSpaceWidth;

					lastSpaceIndex = -1;

					realLine = realLine.substring(0, iLine - lineStart + 1); 
				} else {
					justWrapped = true;

					// skip the "\N" marker
					lineBegin = i + 2;
					i++;

					lastSpaceIndex = -1;

					if (align == 3) {
						align = 0;
					}
				}
			}

			if (!justWrapped && i != n - 1) {
				realLine += c;

				width += w;
			} else {
				if (!justWrapped) { 
					realLine += c;
				}

				lines[linesIndex] = realLine;
				linesIndex++;

				align = alignLen;

				width = 0;

				justWrapped = false;

				lineStart = lineBegin;

				realLine = "";
			}

			width += space;
		}

		return lines;
	}
	
	/**
	 * Width of table string id in its stored style: each glyph's advance plus the stored spacing
	 * between neighbours. Example: four 6 px glyphs with spacing 1 give 24 + 3 = 27. An empty
	 * string yields minus the spacing.
	 */
	public int stringWidthById(int id) {
		int info = stringMeta[id];
		
		int fontStyle = info & 0xfc;
		
		int spaceCount = info >> 8;
		
		int i;
		
		String s = strings[id];
		
		int n = s.length();
		
		int w = 0;
		
		byte advanceTable[] = smallAdvance;

		if (fontStyle < 0x08) {
			advanceTable = largeAdvance;
		}

		// n - 1 gaps between n glyphs.
		w = spaceCount * (n - 1);

		for (i = 0; i < n; i++) {
			w += advanceTable[s.charAt(i) & 0xff]; 
		}

		return w;
	}
	
	/**
	 * Same measure for any string; fAlternateFont picks the large advances. Example: "OK" with
	 * advances 8 and 7 at spacing -1 measures 15 - 1 = 14.
	 */
	public int measureText(String s, int space, boolean fAlternateFont) {
		
		int n = s.length();
		
		int w = 0;
		
		int i;		
		
		w = (n - 1) * space;
		
		if (fAlternateFont) {
			for (i = 0; i < n; i++) {
				w += largeAdvance[s.charAt(i) & 0xff];
			}
		} else {
			for (i = 0; i < n; i++) {
				w += smallAdvance[s.charAt(i) & 0xff];
			}
		}
		
		return w;
	}
	
	/**
	 * Returns the part of s that is visible when drawn from x and that fits in maxWidth. Chars
	 * starting left of 0 (x negative, from a scroll offset) are skipped, and collection stops at
	 * the first char that would overflow. fontStyle 4 or less selects the large font.
	 */
	public String truncateText(String s, int x, int space, int fontStyle, int maxWidth) {
		
		int i, ch;

		byte advanceTable[] = smallAdvance;

		int n = s.length();

		int w;
		
		if (n <= 0) {
			return "";
		}
		
		String result = "";
		
		// Unlike the styles-below-8 rule used by measuring, the large table is chosen here only
		// for styles 0 to 4, matching drawText.
		if (fontStyle <= 4) {
			advanceTable = largeAdvance;
		}

		for (i = 0; i < n; i++) {
			ch = s.charAt(i);

			// Each char costs its advance plus spacing, so the budget includes the gap after it.
			w = advanceTable[ch & 0xff] + space;

			// Chars starting left of 0 are skipped but still move x. Example: x -10 with 7 px
			// steps skips chars at -10 and -3 and collects from the one at 4.
			if (x >= 0) {
				maxWidth -= w;

				if (maxWidth < 0) {
					return result;
				}

				result += (char) ch;
			}

			x += w;
		}

		return result;
	}
	
	/**
	 * Returns where the first char that starts at or right of 0 begins when s is drawn from x.
	 * Example: x -10 with 7 px steps gives 4; x already 0 or more is returned as is; an empty
	 * string, or one whose chars all start left of 0, gives 0.
	 */
	public int textOffset(String s, int x, int space, int fontStyle, int maxWidth) {
		
		int i, ch;

		byte advanceTable[] = smallAdvance;

		int n = s.length();

		int w;
		
		if (n <= 0) {
			return 0;
		}
		
		if (fontStyle <= 4) {
			advanceTable = largeAdvance;
		}

		for (i = 0; i < n; i++) {
			ch = s.charAt(i);

			w = advanceTable[ch & 0xff] + space;

			if (x >= 0) {
				return x;
			}

			x += w;
		}

		return 0;
	}

	/**
	 * Stops the current track and marks that none is playing; does nothing when currentAnim is -1.
	 */
	public void stopAnim() {
		if (currentAnim != -1) {
			anims[currentAnim].stop();
			currentAnim = -1; 
		}
	}
	
	/**
	 * Starts animation n unless it is already current; -1 only stops. Playback happens only while
	 * soundMode is 1 and soundOn is set. Animations 0, 1 and 5 loop; the others play once.
	 */
	public void playAnim(int n) {
		// Asking for the track already playing keeps it running; -1 always goes on to stopAnim.
		if (n == currentAnim) {
			if (n != -1) {
				return;
			}
		}

		// The stop comes before the mode checks, so with sound off or mode 2 the call leaves
		// nothing playing and currentAnim -1.
		stopAnim();

		if (soundMode == 1) { 
			if (n != -1) {
				if (soundOn) {
					if (n == 0 
						|| n == 1 || n == 5) {
						anims[n].play(-1);
					} else {
						anims[n].play(1);
					}

					currentAnim = n;    
				}
			}
		}
	}
	
	/**
	 * Takes string ids for the left, right and centre labels, -1 for none. A centre label blanks
	 * both side labels. The ids are kept so a message box can restore them. hasSoftKeys is set
	 * even for three -1s; the bar then draws nothing.
	 */
	public void setSoftKeys(int n1, int n2, int n3) {
		
		
		softKeyLeft = n1;
		softKeyRight = n2;
		softKeyCenter = n3;
		
		if (n3 == -1) {
			centerText = "";

			if (n1 == -1) {
				leftText = "";
			} else {
				leftText = getString(n1);
			}

			if (n2 == -1) {
				rightText = "";
			} else {
				rightText = getString(n2);
			}
		} else {
			centerText = getString(n3);

			leftText = "";
			rightText = "";
		}

		// Every label string is replaced above, so old labels never linger.
		hasSoftKeys = true;
	}
	
	/**
	 * Turns a menu action id into its row index by searching idTable.
	 */
	public void selectItem(int id) {
		
		
		for (int i = 0; i < idTable.length; i++) {
			if (idTable[i] == id) {
				selectedIndex = i;
				return;
			}
		}
		
		selectedIndex = 0; // the first item by default
	}

	/**
	 * Draws menuLines in small style 16 in a band under the upper part of the screen, centring
	 * them vertically when they fit and otherwise showing as many whole rows as fit, scrolled by
	 * up and down with cursorIndex as the first row. "{" and "}" mark hidden rows above and below.
	 * Example: height 320 and glyph height 10 give gap 13, ok 160 and room tk 56; three lines (h
	 * 36) fit and the first sits at y 221.
	 */
	public void drawOptionList(Graphics gr, int align) {
		int gap = smallCharHeight + 3;
		
		int n = menuLines.length;
		
		int ok; 
		int tk; 

		// Block height of n rows without the gap after the last.
		int h = n * gap - 3; 
		// The band ends eight row heights above the bottom; tk below is the room between its top
		// and that line.
		int y = screenHeight - (gap << 3); 

		ok = screenHeight >> 1;
		
		// Screens 160 px high or less start the band at a quarter of the height instead of half.
		if (screenHeight <= 160) {
			ok = screenHeight >> 2;
		}
		
		tk = y - ok; 
		
		if (h > tk) { 
			// When the lines do not fit, centring uses only the whole rows that fit, tk / gap of
			// them.
			y = screenHeight - ok - (tk / gap) * gap - gap; 
			y = y >> 1; 
		} else {
			y = screenHeight - ok - h - gap; 
			y = y >> 1; 
		}
		
		y += ok; 
		y += gap >> 1;
		
		int i;

		
		if (h > tk) { 

			// cursorIndex is the first shown row and is kept between 0 and length minus the rows
			// that fit.
			if (keyUp) { 
				cursorIndex--;

				if (cursorIndex < 0) {
					cursorIndex = 0;
				}
			} 

			n = tk / gap; 

			if (keyDown) { 
				cursorIndex++;

				if (cursorIndex >= menuLines.length - n) {
					cursorIndex = menuLines.length - n;
				}
			} 

			i = cursorIndex;
			n += cursorIndex;
		} else {
			i = 0;
			cursorIndex = 0;
		} 

		// With align 1 and alignLen = screenWidth minus the glyph width, the marker is centred on
		// screen.
		if (cursorIndex > 0) {
			drawText(gr, "{", 0, y - gap, 1, 16, 1, screenWidth - measureText("{", 1, false));
		}

		for (; i < n; i++) {
			// Align 0 starts 8 px in; align 2 stops 8 px from the right edge because alignLen
			// loses 8; align 1 centres on the full width.
			drawText(gr, menuLines[i], align == 0 ? 8 : 0, y, 1, 16, align, screenWidth - measureText(menuLines[i], 1, false) - ((align == 1) ? 0 : 8) );

			y += gap;
		} 

		// i stops short of the end only when rows remain below.
		if (i != menuLines.length) {
			drawText(gr, "}", 0, y + 3, 1, 16, 1, screenWidth - measureText("}", 1, false));
		} 
	} 

	/**
	 * Draws the first nChars of nameBuffer spread evenly between 40 px side margins, the pen kept
	 * in fixed point with 8 fraction bits. Example: a 176 px screen and 5 chars give 96 px of span
	 * and a 24 px step, so chars are centred at 40, 64, 88, 112 and 136.
	 */
	private void drawNameGrid(Graphics gr, int y, int h, int nChars) {
		int fontH2 = 40; 
		int beginLine = 20; 
		int beginLine2 = 120; 
		
		int fontOffset = beginLine2 * screenHeight / 320; 
		// Centres a large glyph vertically in the band from y to y + h.
		int y2 = y + (h - largeCharHeight >> 1);
		
		int w = beginLine << 1;
		
		int x = w << 8;
		int step = ((screenWidth - (w << 1)) << 8) / ((nChars > 1) ? (nChars - 1) : 1);
		int xx;
		char ch;
		for (int i = 0; i < nChars; i++) {
			ch = nameBuffer.charAt(i);

			xx = x >> 8;

			// The cursor char gets "{" above and "}" below and is hidden 3 frames out of every 8.
			if (i == cursorIndex) {
				drawText(gr, "{", xx - (measureText("{", 0, false) >> 1), y2 - 7, 0, 16, 0, 0);
				drawText(gr, "}", xx - (measureText("}", 0, false) >> 1), y2 + 12, 0, 16, 0, 0);

				if ((frameCounter & 0x07) < 3) {
					xx = -1;
				}
			}

			if (xx != -1) {
				// A blank shows as an underline: a 9 by 3 black bar with a 7 by 1 yellow line
				// inside.
				if (ch == ' ') {
					gr.setClip(0, 0, screenWidth, screenHeight);

					gr.setColor(0x000000);
					gr.fillRect(xx - 4, y2 + smallCharHeight - 2, 9, 3);
					gr.setColor(0xffff00);
					gr.fillRect(xx - 4 + 1, y2 + smallCharHeight - 2 + 1, 7, 1);
				} else {
					String s = "" + ch;
					// Other chars are drawn in the large font, centred on the column x.
					drawText(gr, s, xx - (measureText(s, 0, true) >> 1), y2, 0, 0, 0, 0);
				}
			}

			x += step;
		}
	}
	
	/**
	 * Applies one frame of input to nameBuffer at cursorIndex. Left and right move the cursor
	 * between i and nChars - 1 and wrap around; up and down cycle the char through 'A' to 'Z', or
	 * '0' to '9' when fOnlyDigits, and the blank. In digit mode the number keys set the digit
	 * directly and later advance the cursor by raising keyRight, which the code below handles. The
	 * char is written back every call, changed or not.
	 */
	private void editNameChar(int i, int nChars, boolean fOnlyDigits) {
		
		
		char ch;
		
		int minValue, maxValue;
		
		// 65 to 90 are the ASCII codes of 'A' to 'Z'; 48 to 57 those of '0' to '9'.
		minValue = 65;
		maxValue = 90;
		
		if (fOnlyDigits) {
			minValue = 48;
			maxValue = 57;
		}

		// Only one of keys 0 to 3 applies per frame; keys 4 to 9 are checked in turn, so the last
		// set one wins.
		if (fOnlyDigits) {
			if (key0) {
				key0 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '0');
			} else if (key1) {
				key1 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '1');
			} else if (key2) {
				key2 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '2');
			} else if (key3) {
				key3 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '3');
			}

			if (key4) {
				key4 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '4');
			}
			if (key5) {
				key5 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '5');
			}
			if (key6) {
				key6 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '6');
			}
			if (key7) {
				key7 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '7');
			}
			if (key8) {
				key8 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '8');
			}
			if (key9) {
				key9 = false;
				blinkTimer = 1;
				nameBuffer.setCharAt(cursorIndex, '9');
			}

			// The old value is compared, so the check succeeds on its ninth run, counting the
			// digit's own frame: the cursor moves 8 frames after the digit.
			if (blinkTimer > 0) {
				if (blinkTimer++ > 8) {
					keyRight = true;
					blinkTimer = 0;
				}
			}
		}
		

		if (keyLeft) { 
			keyLeft = false;
			if (fOnlyDigits) {
				// Digit mode refuses to move left when the char to the left, wrapping to the last
				// slot, is blank.
				if (nameBuffer.charAt((cursorIndex - 1 < 0) ? (nChars - 1) : cursorIndex - 1) == ' ') {
					return;
				}
			}

			cursorIndex--;

			// Moving left from the first editable slot i wraps to the last slot.
			if (cursorIndex < i) {
				cursorIndex = nChars - 1;
			}
		} 

		if (keyRight) { 
			keyRight = false;

			if (fOnlyDigits) {
				// Digit mode refuses to move right off a blank, so the cursor cannot pass an
				// unfilled slot.
				if (nameBuffer.charAt(cursorIndex) == ' ') {
					return;
				}
			}

			cursorIndex++;

			if (cursorIndex >= nChars) {
				cursorIndex = i;
			}
		} 

		ch = nameBuffer.charAt(cursorIndex);

		if (keyUp) { 
			keyUp = false;

			// Up from a blank gives the lowest value; down from a blank, below, gives the highest.
			if (ch == ' ') {
				ch = (char)(minValue);
			} else {
				ch++;
				// Past the top, slot 0 wraps to the lowest value and never becomes blank; other
				// slots become blank, except in digit mode when the next slot holds a char, where
				// they wrap instead. Example: 'Z' at slot 2 of a name, pressed up, becomes a
				// blank.
				if (ch > maxValue) {
					if (cursorIndex == 0) {
						ch = (char)(minValue);
					} else {
						if (fOnlyDigits) {
							if (cursorIndex + 1 < nChars) {
								if (nameBuffer.charAt(cursorIndex + 1) != ' ') {
									ch = (char)(minValue);
								} else {
									ch = ' ';
								}
							} else {
								ch = ' ';
							}
						} else {
							ch = ' ';
						}
					}
				}
			}
		}

		if (keyDown) { 
			keyDown = false;

			if (ch == ' ') {
				ch = (char)(maxValue);
			} else {
				ch--;
				if (ch < minValue) {
					if (cursorIndex == 0) {
						ch = (char)(maxValue);
					} else {
						if (fOnlyDigits) {
							if (cursorIndex + 1 < nChars) {  
								if (nameBuffer.charAt(cursorIndex + 1) != ' ') {
									ch = (char)(maxValue);
								} else {
									ch = ' ';
								}
							} else {
								ch = ' ';
							}
						} else {
							ch = ' ';
						}
					}
				}
			}
		}

		// The char is stored even when no key changed it.
		nameBuffer.setCharAt(cursorIndex, ch);
	}
	
	/**
	 * Switches to screen n: drops the per-screen images, lists and game scene, runs garbage
	 * collection, resets the shared counters and labels, then loads what n needs. With
	 * pendingSwitch set it shows the wait screen 2 instead and stores n; update calls setScreen(n)
	 * again after more than 4 frames, with the flag already cleared.
	 */
	public void setScreen(int n) {
		
		
		screenReady = false;
		
		screenId = n;
		// References are dropped before the collection below, so the old screen's images can be
		// freed before the new ones load.
		menuLines = null;
		background = null;
		spriteSheet = null;
		arrowImage = null;
		redraw = true;
		gameScene = null;
		
		clearKeys();
		
		// Collection runs twice around a 100 ms pause, which blocks the calling thread on every
		// switch.
		Runtime runtime = Runtime.getRuntime();
		
		runtime.gc();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		
		runtime.gc();
		
		frameCounter = 0;
		
		initStep = 0;
		
		cursorIndex = 0;
		
		blinkTimer = 0;
		
		messageIconId = -1;
		
		setSoftKeys(-1, -1, -1);
		
		// The flag is cleared here, so the second call from screen 2 loads n directly.
		if (pendingSwitch) {
			
			
			pendingSwitch = false;
			
			pendingState = n;
			
			screenId = 2;
			
			// The wait screen shows only string 8 as a centre label.
			setSoftKeys(-1, -1, 8);
			
			screenReady = true;
			return;
		}
		
		// Screens 3 and 43 only load a background; screen 3 falls back to screen 43 when its image
		// is missing.
		if (screenId != 3) {
			if (screenId != 43) {
				// The splash uses the same image as the background and starts playing at once.
				if (screenId == 1) { 
					background = getImage("VIVIDLOGO"); 
					splash = createSplash("VIVIDLOGO", 0, 0, screenWidth, screenHeight, 4); 
					splash.image = background;
					splash.setPlaying(true); 
				} else if (screenId == 5) {
					// Save slot 2 holds soundMode. 0 means unset and is replaced by mode 1.
					if (getSaveValue(2) == 0) { 
						soundMode = 1; 
						setSaveValue(2, soundMode);
					} else {
						soundMode = getSaveValue(2);
					}
					// Screen 5 shows string 0 as an option list; update reads the soft key answer.
					menuLines = wrapTextById(0, screenWidth, 16); 
					background = getImage("M"); 
					setSoftKeys(1, 2, -1);
				} else if (screenId == 6) {
					background = getImage("TS"); 
					playAnim(0);
				} else if (screenId == 32) { 
					background = getImage("M"); 
					
					int flags;
					
					String s;
					
					// Ten rows, one per level; level i uses save slots 22 + 2i and 23 + 2i, and
					// bit 0x10000 in each adds an 'm' when set or an 'n' when clear.
					String[] lines = new String[10];
					
					for (int i = 0; i < 10; i++) {
						s = getString(20) + " " + Integer.toString(i + 1) + " ";
						flags = getSaveValue(22+i*2); 
						if ((flags & 0x10000) != 0) {
							s += "m";
						} else {
							s += "n";
						}

						flags = getSaveValue(22+i*2+1); 
						if ((flags & 0x10000) != 0) {
							s += "m";
						} else {
							s += "n";
						}

						lines[i] = s;
					}

					// Slot 4 counts reached levels, so the cursor starts on the last one.
					cursorIndex = getSaveValue(4) - 1;

					setupList(0, screenHeight/2, screenWidth, screenHeight/2 - smallCharHeight - 4, lines, 4, -1, 0, 4, 1, cursorIndex, 0, null, null, false);
					lines = null;

					int x;

					int sum;

					x = getSaveValue(4); 
					sum = 0;

					// The sum counts every slot from 22 to 41 with bit 0x10000 set.
					for (int i = 0; i < 20; i++) {
						flags = getSaveValue(22 + i);
						if ((flags & 0x10000) != 0) {
							sum++;
						}
					}

					// Half the bar comes from levels reached out of 10, half from flags set out of
					// 20, each term rounded down. Example: 4 levels and 6 flags give 20 + 15 = 35.
					progress = x*50/10 + sum*50/20;
					if (progress < 0) {
						progress = 0;
					}
					if (progress > 100) {
						progress = 100;
					}

					setSoftKeys(46, 17, -1);
				} else if (screenId == 7) {
					background = getImage("M"); 

					int item = 0;
					
					// Seven fixed rows, plus one when slot 3 is non-zero; each row's action id
					// goes into idTable at the same index.
					int nItems = 6; 

					nItems++; 

					// A non-zero slot 3 adds a row with action 32, the level screen.
					if (getSaveValue(3) != 0) { 
						nItems++;
					} 
					
					String[] lines = new String[nItems];

					lines[item] = getString(3); 
					idTable[item++] = 12;

					if (getSaveValue(3) != 0) { 
						lines[item] = getString(18); 
						idTable[item++] = 32;
					}

					lines[item] = getString(19); 

					idTable[item++] = 13;

					lines[item] = getString(65); 

					idTable[item++] = 30;

					// The label depends on soundOn and soundMode: mode 1 uses string 12, mode 2
					// string 11, otherwise string 10. update rebuilds it with the same rule.
					lines[item] = getString(13) + " " + getString(10); 
					if (soundOn) {
						if (soundMode == 1) {
							lines[item] = getString(13) + " " + getString(12); 
						} 
						if (soundMode == 2) {
							lines[item] = getString(13) + " " + getString(11); 
						} 
					}

					idTable[item++] = 17;

					lines[item] = getString(4); 
					idTable[item++] = 8;
					lines[item] = getString(6); 
					idTable[item++] = 10;
					lines[item] = getString(7); 
					idTable[item++] = 11;

					// Turns the remembered action id into its row, so the menu reopens on the
					// entry the player left.
					selectItem(selectedIndex);

					// The item height 4 given here is the style drawScrollList uses for the
					// selected row.
					setupList(0, screenHeight/3, screenWidth, screenHeight/2, lines, 4, -1, 0, 4, 1, selectedIndex, 0, null, null, false);
					lines = null;

					setSoftKeys(46, -1, -1);
					playAnim(0);
				} else if (screenId == 8) { 
					background = getImage("M"); 
					int top;

					int textStyle;

					top = screenHeight/4;

					textStyle = 16;

					// Screens 160 px high or less move the text box to 8 px from the top and use
					// style 20.
					if (screenHeight <= 160) {
						top = 8;

						textStyle = 20;
					}

					String t = getString(100);

					menuView.startScrolling(t, marginX, top, screenWidth - (marginX<<1), screenHeight - top - marginY - 4, textStyle, 1, 1, 0); 
					setSoftKeys(-1, 17, -1);
				} else if (screenId == 10) { 
					background = getImage("M"); 
					int top;

					int textStyle;

					textStyle = 16;

					if (screenHeight <= 160) {
						textStyle = 20;
					}

					top = screenHeight/4;
					String t = getString(101);

					menuView.startScrolling(t, marginX, top, screenWidth - (marginX<<1), screenHeight - top - marginY - 4, textStyle, 1, 1, 0); 
					setSoftKeys(-1, 17, -1);
				} else if (screenId == 12) { 
					System.out.println("GAME: Game");
					selectedIndex = 12;
					stopAnim();
					// Screens 12, 16 and 33 each build a new game scene with the same images; 16
					// then loads the saved state and 33 starts at level selected + 1, and both
					// then run as screen 12.
					gameScene = new RunnerView(this);
					gameScene.setImages(
						getImage("M"),
						getImage("L"),
						getImage("HB"),
						getImage("HH"),
						getImage("G"),
						getImage("P"),
						getImage("D"),
						getImage("S"),
						getImage("F"),
						getImage("FOOT"),
						getImage("BAR"),
						getImage("X"),
						getImage("POSE"),
						getImage("MG"),
						getImage("ZS"),
						getImage("CEL"),
						getImage("SC")
						);
					// Sheet of 4 columns by 5 rows used for message icons and gallery pictures.
					spriteSheet = getImage("GAL");
					int posAdjust;
					String t;

					posAdjust = 0;
					// Below 160 px the text box moves up by an eighth of the height minus 2.
					// Example: height 128 moves it 14 px.
					if (screenHeight < 160) {
						posAdjust = (screenHeight >> 3) - 2;
					}

					t = getString(101);

					menuView.startScrolling(t, marginX, (screenHeight>>2) - posAdjust, screenWidth - (marginX<<1), screenHeight>>1, 16, 1, 1, 0); 
				} else if (screenId == 16) { // resume the saved game
					System.out.println("GAME: Resume");
					selectedIndex = 12;
					stopAnim();
					gameScene = new RunnerView(this);
					gameScene.setImages(
						getImage("M"),
						getImage("L"),
						getImage("HB"),
						getImage("HH"),
						getImage("G"),
						getImage("P"),
						getImage("D"),
						getImage("S"),
						getImage("F"),
						getImage("FOOT"),
						getImage("BAR"),
						getImage("X"),
						getImage("POSE"),
						getImage("MG"),
						getImage("ZS"),
						getImage("CEL"),
						getImage("SC")
						);
					gameScene.loadState();
					spriteSheet = getImage("GAL");
					int posAdjust;
					String t;

					posAdjust = 0;
					if (screenHeight < 160) {
						posAdjust = (screenHeight >> 3) - 2;
					}

					t = getString(101);
					menuView.startScrolling(t, marginX, (screenHeight>>2) - (posAdjust), screenWidth - (marginX<<1), screenHeight>>1, 16, 1, 1, 0); 
					screenId = 12; // set the screen id directly
				} else if (screenId == 33) { 
					selectedIndex = 12;
					System.out.println("GAME: SingleMode");
					stopAnim();
					gameScene = new RunnerView(this);
					gameScene.setImages(
						getImage("M"),
						getImage("L"),
						getImage("HB"),
						getImage("HH"),
						getImage("G"),
						getImage("P"),
						getImage("D"),
						getImage("S"),
						getImage("F"),
						getImage("FOOT"),
						getImage("BAR"),
						getImage("X"),
						getImage("POSE"),
						getImage("MG"),
						getImage("ZS"),
						getImage("CEL"),
						getImage("SC")
						);
					// selected is still the row picked on the level screen, so row 0 starts level
					// 1.
					gameScene.restoreLevel(selected+1);
					spriteSheet = getImage("GAL");
					int offY;
					String t;

					offY = 0;
					if (screenHeight < 160) {
						offY = (screenHeight >> 3) - 2;
					}

					t = getString(101);
					menuView.startScrolling(t, marginX, (screenHeight>>2) - (offY), screenWidth - (marginX<<1), screenHeight>>1, 16, 1, 1, 0); 
					screenId = 12; // set the screen id directly
				} else if (screenId == 19) { 
					background = getImage("M"); 

					cursorIndex = 0;
					// Name entry starts from the last used name with the cursor on its first char.
					for (int i = 0; i < playerName.length(); i++) {
						nameBuffer.setCharAt(i, playerName.charAt(i));
					}

					menuLines = wrapTextById(54, screenWidth - (15 
						+ 1), 0); 
					setSoftKeys(46, -1, -1);
				} else if (screenId == 15) { 
					background = getImage("M"); 

					// The returned row drives the highlight; -1 means no row to highlight or
					// scroll to.
					foundIndex = addHighScore(scoreToSave, playerName, 0);

					saveData();
					if (foundIndex != -1) {
						cursorIndex = foundIndex;
						scrollPending = true; 
						scoreToSave = 0;
					} else {
						scrollPending = false; 
					}

					if (selectedIndex == 26) { 
						setSoftKeys(-1, 62, -1);
					}else {
						setSoftKeys(-1, 17, -1);
					}
				} else if (screenId == 30) {
					background = getImage("M"); 
					spriteSheet = getImage("GAL"); 
					// Image holding the two gallery arrows side by side.
					arrowImage = getImage("AR"); 

					cursorIndex = 0;
					selectedIndex = 30;
					setSoftKeys(-1, 17, -1);
				} 
			} else {
				background = getImage("TS"); 
			}
		} else {
			background = getImage("VL"); 
			if (background == null) { 
				setScreen(43);
			}
		}

		screenReady = true;
	}
	
	public void onShow() {

        
	}
    
    /**
     * Opens the pause menu only while a game is running, as the right soft key does in update;
     * other screens are left unchanged.
     */
    public void resumeGame() {
        if(screenId == 12) {
            clearKeys();
            setSoftKeys(1, 2, -1);
            screenId = 18;
        }
    }
    
    /**
     * Replaces the first occurrence of m in s with t, printing each step to standard output;
     * returns s unchanged when m is absent. Example: ("a#b", "#", "12") gives "a12b".
     */
    public String replaceText(String s, String m, String t) {
        
        System.out.println("s: "+s);
        System.out.println("find: "+m);
        System.out.println("replace: "+t);
        
        int id;
        String o1, o2;
        
        id = s.indexOf(m);
        System.out.println("id: "+id);
        if (id != -1) {
            o1 = s.substring(0, id);
            System.out.println("o1: "+o1);

            o2 = o1 + t; 

            // The tail after the match is appended only when text follows it.
            if (id + m.length() < s.length() ) {
                o2 += s.substring(id + m.length() );
            }

            System.out.println("o2: "+o2);

            return o2;
        }
        
        return s;
        
    }
    
	/**
	 * Fills save slots 22 to 41 with a shuffled table: even positions cycle through 0 to 3 from a
	 * random start and odd positions through 4 to 7. Example: a start of 2 fills the even
	 * positions with 2, 3, 0, 1, 2, 3 and so on. Eighty swaps then mix them.
	 */
	private void shuffleTable() {
		int[] arr = new int[20];
		int v1, v2;

		v1 = random(4); 
		v2 = random(4); 
		
		for (int i = 0; i < arr.length; i++) {
			if ((i & 1) == 0) { 
				arr[i] = v1;
				v1++;

				v1 = v1 & 0x03;
			} else { 
				arr[i] = v2 + 4;
				v2++;

				v2 = v2 & 0x03;
			}
		}
		
		// Each swap picks two positions as twice a random(4) value, plus one on even i, so swaps
		// only exchange cells of the same parity among the first eight.
		for (int n = 0; n < 4; n++) {
			for (int i = 0; i < arr.length; i++) {

				int first = random(4);
				int second = random(4);

				// Equal picks are bumped to the next value mod 4, so a swap never pairs a cell
				// with itself.
				if (first == second) {
					second++;
					second = second % 4;
				}

				first = first << 1;
				second = second << 1;

				if ((i & 1) == 0) { 
					first += 1;
					second += 1;
				}

				v1 = arr[first];

				arr[first] = arr[second];
				arr[second] = v1;
			}
		}
		
		// Each value is also printed to standard output before being stored.
		for (int i = 0; i < arr.length; i++) {
			System.out.println("id: " + i + "  v: " + arr[i]);
			
			setSaveValue(22 + i, arr[i]);
		}
	}
	
	/**
	 * One frame of logic: advances frameCounter, then runs the branch for screenId, reading and
	 * often clearing key flags, and switching screens through setScreen or, for in-place screens,
	 * by assigning screenId directly.
	 */
	public void update() {
		
		frameCounter++;
		
		// Screens 3 and 43 each hold about 50 frames before moving on.
		if (screenId == 3) { 
			if (frameCounter > 50) {
				setScreen(43);
			}
		} else if (screenId == 43) { 
			if (frameCounter > 50) {
				setScreen(1);
			}
		} else if (screenId == 1) { 
			// Until splash frame 18 the splash advances one frame per update; after that it
			// advances two frames on every third update and one loading step runs each time.
			if (splash.frame >= 18) {
				if (frameCounter > 2) {
					splash.nextFrame();
					splash.nextFrame();
					frameCounter = 0;

					// Step 0 seeds the name "A" plus four blanks. With slot 0 at zero it also
					// shuffles the table, stores eight default high scores, saves the blanks in
					// slots 17 to 20 and sets slot 0. Slot 2 is zeroed on both paths, so screen 5
					// always reselects sound mode 1.
					if (initStep == 0) { 
						nameBuffer = new StringBuffer("A");
						nameBuffer.setLength(16);

						String s = "";
						playerName = "A";
						for (int k = 1; k < 5; k++) {
							playerName += " ";
						}

						int lang = getSaveValue(0);

						if (lang == 0) { 
							
							
							shuffleTable();

							for (int k = 0; k < 1; k++) { 
								addHighScore(10000, "REX  ", k);
								addHighScore(9000, "JIMMY", k);
								addHighScore(8000, "BLAKE", k);
								addHighScore(7000, "LUKE ", k);
								addHighScore(6000, "MIKE ", k);
								addHighScore(5000, "KATE ", k);
								addHighScore(4000, "TERRY", k);
								addHighScore(3000, "ROCKY", k);
							}

							

							for (int k = 1; k < 5; k++) {
								nameBuffer.setCharAt(k, ' ');

								setSaveValue(16+k, nameBuffer.charAt(k));
							}

							setSaveValue(3, 0);

							setSaveValue(0, 1);

							setSaveValue(2, 0);

							saveData();
						} else {


							setSaveValue(2, 0);

							saveData();
						}
					}

					// Steps 1 to 6 load data and steps 7 to 11 do nothing, so the splash keeps
					// running for five more rounds before step 12 opens screen 5.
					if (initStep == 1) {
						loadFonts();
					}

					if (initStep == 2) {
						loadStrings(true); 
					}

					// The menu table must exist before screen 7 builds its rows.
					if (initStep == 3) {
						idTable = new int[16];
					}

					if (initStep == 4) { 

						anims = new AnimationTrack[6];
						anims[0] = loadAnim("MM");
						anims[1] = loadAnim("MGAME"); 
						anims[2] = loadAnim("MLOST"); 
						anims[3] = loadAnim("MCOMPLETE"); 
						anims[4] = loadAnim("START");
						anims[5] = loadAnim("MPOSE");

						currentAnim = -1; 
					}

					if (initStep == 5) {
						timeSound = loadWav("WT", 0);
						gradeSound = loadWav("WG", 0);
						euSound = loadWav("WEU", 0);
						edSound = loadWav("WED", 0);
						pointsSound = loadWav("WPTS", 0);
					}

					// The values are read in field order from the "C" data, and the margins are
					// fixed at 16.
					if (initStep == 6) {
						DataStream s;

						s = openData("C");

						cfgBgColor = s.readInt();
						cfgFgColor = s.readInt();
						cfgBorderColor = s.readInt();
						cfgScoreX = s.readInt();
						cfgScoreY = s.readInt();
						cfgTimeX = s.readInt();
						cfgTimeY = s.readInt();
						cfgHealthColor = s.readInt();
						cfgLostHealthColor = s.readInt();
						cfgProgressFillColor = s.readInt();
						cfgProgressBarColor = s.readInt();
						cfgCornerMarkColor = s.readInt();
						cfgPanelTopColor = s.readInt();
						cfgPanelBottomColor = s.readInt();
						cfgPanelBorderColor = s.readInt();

						s = null;

						marginY = 16;
						marginX = 16;
					}

					if (initStep == 12) {
						setScreen(5);
					}

					initStep++;
				}
			} else {
				splash.nextFrame();
			}
		} else if (screenId == 2) {
			// The wait screen holds for more than 4 frames before loading the stored target.
			if (frameCounter > 4) { 
				setScreen(pendingState);
			}
		} else if (screenId == 5) {
			// Either answer key, or fire, leads to screen 6 through the wait screen.
			if (keySoftLeft || keyFire || keySoftRight) {
				// The right soft key clears soundOn; either other key sets it.
				if (keySoftRight) {
					soundOn = false;
				} else {
					soundOn = true;
				}
				
				pendingSwitch = true;
				
				setScreen(6);
			}
		} else if (screenId == 6) {
			// The title stays about 50 frames and then opens the menu directly, without the wait
			// screen.
			if (frameCounter > 50) {
				setScreen(7);
			}
		} else if (screenId == 32) {
			moveSelection();

			// Only levels already reached, rows below slot 4's count, can be chosen; other rows
			// blank the left label.
			int nLevels = getSaveValue(4);

			if (selected < nLevels) {
				leftText = getString(46);
				if (keySoftLeft || keyFire || key5) {
					selectedIndex = 32;

					pendingSwitch = true;

					// The last reached level resumes the saved game (screen 16); earlier levels
					// start afresh (screen 33).
					if (selected == nLevels - 1) {
						setScreen(16);
					} else {
						setScreen(33);
					}
				}
			} else {
				leftText = "";
			}

			if (keySoftRight) {
				pendingSwitch = true;

				selectedIndex = 32;

				setScreen(7);
			}
		} else if (screenId == 7) {
			moveSelection();

			if (keySoftLeft || keyFire || key5) { 
				clearKeys();

				// The row's action id from idTable picks what to open.
				switch (idTable[selected]) {
					case 8: 
						pendingSwitch = true;
						setScreen(8);
						break;
					case 10: 
						pendingSwitch = true;
						setScreen(10);
						break;
					case 11: 
						exitGame();
						break;
					case 12: 
						// With slot 3 zero a new game starts at once; otherwise screen 27 asks to
						// confirm, reusing this screen's background and list state without a
						// setScreen.
						if (getSaveValue(3) == 0) {

							pendingSwitch = true;

							shuffleTable();

							saveData();

							setScreen(12);
						}else { 
							menuLines = wrapTextById(63, screenWidth, 16); 
							screenId = 27; 

							setSoftKeys(1, 2, -1);
						}
						break;
					case 13: // show the high scores
						pendingSwitch = true;
						setScreen(15);
						break;
					case 17: {
						// Fire cycles the sound: off to on in mode 1, mode 1 to mode 2 with the
						// track stopped, mode 2 to off in mode 1. With soundOn now false,
						// playAnim(0) only stops the track.
						if (!soundOn) { 
							soundOn = true; 
							soundMode = 1; 
							playAnim(0); 
						} else {
							if (soundMode == 1) {
								stopAnim();
								soundMode = 2; 
							} else {
								soundOn = false; 
								soundMode = 1; 
								playAnim(0); 
							}
						}

						saveData();
						// The row label is rebuilt with the same rule as screen 7's set-up.
						String s = getString(13) + " " + getString(10); 
						if (soundOn) {
							if (soundMode == 1) {
								s = getString(13) + " " + getString(12); 
							} 
							if (soundMode == 2) {
								s = getString(13) + " " + getString(11); 
							} 
						}

						setListItem(selected, s);
						break;
					}
					case 30: // show the gallery
						pendingSwitch = true;
						setScreen(30);
						break;
					case 32:
						pendingSwitch = true;
						setScreen(32);
						break;
				}
			}
		} else if (screenId == 27) {
			// The right key cancels back to the menu list still in memory; the left key clears
			// slot 3, reshuffles, saves and starts a new game.
			if (keySoftRight) {
				clearKeys();
				screenId = 7; 
				setSoftKeys(46, -1, -1); 
			}

			if (keySoftLeft) {
				pendingSwitch = true;

				setSaveValue(3, 0); 

				shuffleTable();

				saveData();

				setScreen(12); 
			}
		} else if (screenId == 8) { // show the instructions
			menuView.update();
			if (keySoftRight) {
				keySoftRight = false;
				pendingSwitch = true;
				selectedIndex = 8;
				setScreen(7); 
			}
		} else if (screenId == 10) { // show About
			menuView.update();
			if (keySoftRight) {
				keySoftRight = false;
				pendingSwitch = true;
				selectedIndex = 10;
				setScreen(7); 
			}
		} else if (screenId == 12) {
			// States 102 and 103 end the game: fire or 5 stores the score, clears slot 3 and
			// saves. Ties with the eighth score still go to name entry.
			int state = gameScene.getState();

			if (state == 102) {
				if (keyFire || key5) {
					pendingSwitch = true;

					stopAnim();

					scoreToSave = gameScene.getScore(); 

					setSaveValue(3, 0); 

					saveData();
					// Example: eighth score 3000 and a score of 3000 opens name entry; a score of
					// 2999 returns to the menu.
					if (getHighScore(7, 0) > gameScene.getScore()) { 

						setScreen(7); 
					} else {
						setScreen(19); 
					}
				}
				return;
			} else if (state == 103) {
				if (keyFire || key5) {

					pendingSwitch = true;

					scoreToSave = gameScene.getScore(); 

					setSaveValue(3, 0); 

					saveData();
					if (getHighScore(7, 0) > gameScene.getScore()) { // the eighth high score is above this score
						setScreen(7); // back to the main menu
					} else {
						setScreen(19); // to the high score name entry
					}
				}
				return;
			}

			if (keySoftRight) { // in the game, the right soft key pressed
				// Keys are cleared first, so the scene update below gets none in the frame that
				// opens the pause menu.
				clearKeys();

				setSoftKeys(1, 2, -1);

				screenId = 18; // open the pause menu

			}
			// A false result from the scene clears the key flags.
			if (!gameScene.update(keySoftLeft, keySoftRight, keyLeft, keyRight, keyUp, keyDown, keyFire, key0, key1, key2, key3, key4, key5, key6, key7, key8, key9)) {
				clearKeys();

			}
		} else if (screenId == 18) { // pause menu
			// The text box scrolls only when the scene's state is 110 or more.
			if (gameScene.state >= 110) {
				menuView.update();
			}

			// The left key saves the scene's state and leaves for the menu; the right key resumes
			// the game.
			if (keySoftLeft) { 
				clearKeys();
				setSoftKeys(-1, -1, -1);
				gameScene.saveState();

				pendingSwitch = true;

				setScreen(7);

				return;
			}

			if (keySoftRight) { // the right soft key pressed
				clearKeys();

				setSoftKeys(-1, -1, -1);
				// back to the game

				screenId = 12;

			}
		} else if (screenId == 19) { 
			// Five editable chars from slot 0, letters only.
			editNameChar(0, 5, false); 

			// The first five buffer chars become playerName, and screen 15 stores the score.
			if (keySoftLeft || keyFire || key5) {
				clearKeys();
				playerName = "";
				for (int k = 0; k < 5; k++) {
					playerName += nameBuffer.charAt(k);
				}

				setScreen(15); 
			}
		} else if (screenId == 15) {
			// Returning with action 13 reopens the menu on the high scores row.
			if (keySoftRight) {
				pendingSwitch = true;

				selectedIndex = 13;

				setScreen(7); 
			}
		} else if (screenId == 30) { // gallery
			// The picture index stays within 0 to 19.
			if (keyLeft || key4) {
				clearKeys();
				int previous = cursorIndex;
				cursorIndex -= 1;
				if (cursorIndex < 0) {
					cursorIndex = 0; 
				}
			}

			if (keyRight || key6) {
				clearKeys();
				cursorIndex += 1;
				if (cursorIndex >= 20) {
					cursorIndex = 20 - 1; 
				}
			}

			if (keySoftRight) {
				pendingSwitch = true;

				setScreen(7); 
			}
		} else if (screenId == 31) {
			menuView.update();
			// A message key is live only when its target is not -1. With rightTargetIsScreen set,
			// rightTarget is a screen id to switch to; otherwise the value becomes the game's
			// next state. leftTargetIsScreen does the same for leftTarget.
			if (keySoftRight && rightTarget != -1) {
					
				clearKeys();
				
				// A screen target switches screens at once, through the wait screen.
				if (rightTargetIsScreen) {
					pendingSwitch = true;
					
					setScreen(rightTarget);
					
					return;
				}
				
				// A state target restores the labels from before the message and hands the value
				// to the game scene.
				setSoftKeys(softKeyLeft, softKeyRight, softKeyCenter);
				
				gameScene.setState(rightTarget);
			} else if (keySoftLeft && leftTarget != -1) {
					
				clearKeys();
				
				if (leftTargetIsScreen) {
					pendingSwitch = true;
					
					setScreen(leftTarget);
					
					return;
				}
				
				setSoftKeys(softKeyLeft, softKeyRight, softKeyCenter);
				
				gameScene.setState(leftTarget);
			} else if ((key5 || keyFire) && centerTarget != -1) {
					
				// The centre key gives only state targets; it never switches screens.
				clearKeys();
				
				
				setSoftKeys(softKeyLeft, softKeyRight, softKeyCenter);
				
				gameScene.setState(centerTarget);
			}
		}
	}
	
	/**
	 * Draws the current screen. A first chain paints the splash, the white-backed logo screens and
	 * the screens with a centred background; a second chain paints name entry, high scores, the
	 * gallery and the message box over whatever is there. The soft key bar comes last, above
	 * everything.
	 */
	public void paintScreen(Graphics gr) {
		
		gr.setClip(0, 0, screenWidth, screenHeight); 
		
		// Screens 3 and 43 share the same white fill with a centred image, drawn in the else
		// branches below.
		if (screenId != 3) {
			if (screenId != 43) {
				if (screenId == 1) { 
					gr.setColor(0xffffff);
					gr.fillRect(0, 0, screenWidth, screenHeight);
					splash.paint(gr, (screenWidth - splash.getWidth()) >> 1, ((screenHeight - splash.getHeight()) >> 1));
				} else if (screenId == 2) {
				} else if (screenId == 5) {
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
					drawOptionList(gr, 1); 
				} else if (screenId == 6) {
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
				} else if (screenId == 7) { 
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
					drawScrollList(gr); 
				} else if (screenId == 32) { 
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 

					int yy = screenHeight/3;
					// Title string 141 is centred in the large font with spacing -1.
					String t = getString(141); 
					drawText(gr, t, 0, yy, -1, 0, 1, screenWidth - measureText(t, -1, true));

					// Shift binds looser than minus, so x is (screenWidth - 20) / 8. Example: 176
					// px gives x 19 and a 138 px bar; 35 percent fills 48 px.
					int x = screenWidth - 20 >> 3; 
					yy += largeCharHeight + 2;
					int w = screenWidth - (x<<1);
					int panelHeight = largeCharHeight + 8;

					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.setColor(0x000000);
					gr.fillRect(x, yy, w, panelHeight);
					gr.setColor(0x00ff00);
					gr.fillRect(x, yy, w * progress / 100, panelHeight);

					gr.setColor(0xffffff);
					gr.drawRect(x - 1, yy - 1, w+1, panelHeight+1);

					// The text shows a percent sign followed by the number.
					t = "%"+progress;

					yy += 4;
					drawText(gr, t, 0, yy, -1, 0, 1, screenWidth - measureText(t, -1, true));

					drawScrollList(gr);

				} else if (screenId == 27) { 
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
					drawOptionList(gr, 1); 
				} else if (screenId == 8) { // show the instructions
					gr.setClip(0, 0, screenWidth, screenHeight);
					// Screens 160 px high or less get a flat fill instead of the image.
					if (screenHeight <= 160) {
						gr.setColor(0xc96ebf);
						gr.fillRect(0, 0, screenWidth, screenHeight);
					} else {
						gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
					}
					menuView.paint(gr);
				} else if (screenId == 10) { // show About
					gr.setClip(0, 0, screenWidth, screenHeight);


					if (screenHeight <= 160) {
						gr.setColor(0xc96ebf);
						gr.fillRect(0, 0, screenWidth, screenHeight);
					} else {
						gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
					}

					menuView.paint(gr);
				} else if (screenId == 12) {
					gameScene.paint(gr);
				} else if (screenId == 18) { // dialog
					gameScene.paint(gr);

					// At scene state 110 or more the pause screen shows the message panel over the
					// game and puts string 42 between the panel and the bottom margin; below 110
					// string 42 is simply centred.
					if (gameScene.state >= 110) {

						int posAdjust = 0;
						// With an icon, one sheet row of height is reserved above the text box.
						if (messageIconId != -1 && spriteSheet != null) {
							posAdjust = (spriteSheet.getHeight() / 5);
						}

						gr.setClip(menuView.x - 2, 
									menuView.y - posAdjust, 
									menuView.width + (1 + 1) * 2 , menuView.height + posAdjust);

						gr.setClip(menuView.x - 2, 
									menuView.y - posAdjust, 
									menuView.width + (1 + 1) * 2 , menuView.height + posAdjust); 

						// The gradient spans the screen width; the clip set above keeps it inside
						// the panel.
						fillGradientBar(gr, menuView.y - posAdjust, menuView.height + posAdjust, cfgPanelTopColor, cfgPanelBottomColor, true); 

						gr.setClip(0, 0, screenWidth, screenHeight);
						gr.setColor(cfgPanelBorderColor);
						gr.drawRect(menuView.x - 2, 
								menuView.y - posAdjust, 
								menuView.width - 1  + (1 + 1) * 2, 
								menuView.height - 1 + posAdjust);  

						if (messageIconId != -1 && spriteSheet != null) {
							// The icon is shown 8 frames out of every 16.
							if ((frameCounter & 0x0f) < 8) {
								int imgWidth = spriteSheet.getWidth() / 4;
								int imgHeight = spriteSheet.getHeight() / 5;
								int x = menuView.x + 1 + 1 + 2;
								int y = menuView.y + 1 + 1 + 1 - posAdjust;

								gr.setClip(x, y, imgWidth, imgHeight); 

								// The sheet has 4 columns and 5 rows; an icon id maps to column id
								// / 5, row id % 5. Example: id 7 is column 1, row 2.
								gr.drawImage(spriteSheet, x - ((messageIconId / 5) * imgWidth), y - ((messageIconId % 5) * imgHeight), Graphics.LEFT | Graphics.TOP); 
							}
						}

						menuView.paint(gr);

						drawText(gr, getString(42), (screenWidth - measureText(getString(42), -1, true)) >> 1, (screenHeight - marginY - largeCharHeight + menuView.y + menuView.height) >> 1, -1, 0, 0, 0);
					} else {
						drawText(gr, getString(42), (screenWidth - measureText(getString(42), -1, true)) >> 1, (screenHeight - largeCharHeight) >> 1, -1, 0, 0, 0);
					}
				}
			} else {
				gr.setColor(0xffffff);
				gr.fillRect(0, 0, screenWidth, screenHeight);
				gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
			}
		} else { 
			gr.setColor(0xffffff);
			gr.fillRect(0, 0, screenWidth, screenHeight);

			gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
		}
		
		
		// Second chain, drawn after the first; screens 19, 15, 30 and 31 match none of the first
		// chain's branches.
		if (screenId == 19) { 
			gr.setClip(0, 0, screenWidth, screenHeight);
			gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 

			
			int h = screenHeight;
			
			// The grid gets the full screen height, so the name is centred vertically.
			drawNameGrid(gr, 0, h, 5);

			// Lines are drawn from the last up, so the last line sits at a quarter of the height
			// and earlier lines stack above it.
			for (int i = menuLines.length - 1; i >= 0; i--) {
				drawText(gr, menuLines[i], 0, (screenHeight>>2) - ( (menuLines.length - i - 1) * largeCharHeight), -1, 0, 1, screenWidth - measureText(menuLines[i], -1, true) );
			} 
		} else if (screenId == 15) { 
			
			int y;

			gr.setClip(0, 0, screenWidth, screenHeight);

			if (screenHeight <= 160) {
				gr.setColor(0xc96ebf);
				gr.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
			}

			int titleIndent = 40;
			int topMargin = 40;
			int titleYTop = 100;
			int topSpace = 5;
			y = titleYTop * screenHeight / 320;

			if (screenHeight <= 160) {
				gr.setColor(0xc96ebf);
				gr.fillRect(0, 0, screenWidth, screenHeight);
			} else if (y < screenHeight >> 1) { 
				if (screenHeight > 160) {
					y = screenHeight >> 1;
				}
			}

			// The title y scales 100 of every 320 px. Example: height 208 gives y 65.
			y = titleYTop * screenHeight / 320; 
			int lineStep = topSpace;
			lineStep += smallCharHeight;
			int x = titleIndent;
			int maxY = screenHeight - topMargin;

			int boxW = 132;
			int boxY = 29;

			String title = getString(19); 

			// A title too wide for the screen is drawn as string 52 above string 19, which pushes
			// the table down one line.
			x = measureText(title, -1, true);
			if (x < screenWidth) {
				drawText(gr, title, 0, y, -1, 0, 1, screenWidth - x);
			} else {
				drawText(gr, getString(52), 0, y, -1, 0, 1, screenWidth - measureText(getString(52), -1, true)); 
				drawText(gr, getString(19), 0, y + largeCharHeight, -1, 0, 1, screenWidth - measureText(getString(19), -1, true)); 
				y += largeCharHeight;

			}

			y += largeCharHeight;
			
			// Drawing below this point is clipped to start at y 30.
			gr.setClip(0, boxY + (1), screenWidth, screenHeight);
			gr.setColor(0x000000);
			x = (screenWidth - boxW) >> 1;
			
			getString(17);

			// cursorIndex is the first row shown; up scrolls by one here, during painting.
			if (cursorIndex > 0) {
				if (keyUp) { 
					keyUp = false;
					cursorIndex--;
				}

				drawText(gr, "{", 0, y, 0, 20, 1, screenWidth - measureText("{", 0, false));
			}

			y += lineStep;

			x += (1 + 1) * 2;

			// Once after a new entry, the first row moves back by the number of rows that fit, so
			// the new row appears near the bottom.
			if (cursorIndex > 0 && scrollPending) {
				scrollPending = false; 
				int maxLine = (maxY - y) / lineStep; 
				cursorIndex -= maxLine;

				if (cursorIndex < 0) {
					cursorIndex = 0;
				}
			}

			int i;
			
			String s;
			// Eight rows at most, stopping once y reaches maxY: the rank right-aligned to x + 10,
			// the name at x + 12, the score right-aligned to the right margin.
			for (i = cursorIndex; i < 8; i++) {
				
				s = Integer.toString(i+1) + ".";

				drawText(gr, s,  
								x + 10 - measureText(s, 1, false), 
								y, 1, 16, 0, 0); 

				// The new entry is drawn in style 20 and only 3 frames out of every 8.
				if (foundIndex == i) {
					if ((frameCounter & 0x07) < 3) {
						drawText(gr, getHighScoreName(i,0), 
									x + 12, y, 1, 20,
									0, 0); 
					}
				} else {
					drawText(gr, getHighScoreName(i,0), 
									x + 12, y, 1, 16,
									0, 0); 
				}

				s = Integer.toString(getHighScore(i, 0));

				drawText(gr, s, screenWidth - x - (measureText(s, 1, false)),
								y, 1, 16,
								0, 0); 

				y += lineStep;
				if (y >= maxY) { 
					break;
				}
				
			} 
			
			// i is the last row drawn; one more below eight means rows remain, so down scrolls and
			// "}" appears.
			if (++i < 8) { 
				if (keyDown) {
					keyDown = false;
					cursorIndex++;
				}
				drawText(gr, "}", 0, y, 0, 
						 20, 1, screenWidth - measureText("}", 0, false));
			}
		} else if (screenId == 30) {
			
			int y, w, h, x;

			String s;

			gr.setClip(0, 0, screenWidth, screenHeight);


			if (screenHeight <= 130) {
				gr.setColor(0xc96ebf);
				gr.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				gr.drawImage(background, (screenWidth - background.getWidth()) >> 1, (screenHeight - background.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP); 
			}

			// One picture cell of the 4 by 5 sheet.
			w = spriteSheet.getWidth() / 4;
			h = spriteSheet.getHeight() / 5;
			x = (screenWidth - w) >> 1;
			y = (screenHeight - marginY - smallCharHeight - h);

			if (screenHeight <= 160) {
				y = (screenHeight - marginY - ((smallCharHeight + 2) << 1) - (smallCharHeight << 1) - h - 2) + ((smallCharHeight + 2) << 1) + (smallCharHeight << 1);
			}

			int topY = y - ((smallCharHeight + 2) << 1) - (smallCharHeight << 1);
			String title = getString(65); 
			drawText(gr, title, 0, screenHeight/3, -1, 0, 1, screenWidth - measureText(title, -1, true) );

			if ((screenHeight>>1) + (largeCharHeight) + 1 > topY) {
				int off = (screenHeight>>1) + (largeCharHeight) + 1;
				off += 2;
				y += off - topY;
			}

			s = getString(120+cursorIndex);

			boolean fFound = false;
			
			// Bit 0x10000 of slot 22 + picture marks it as found.
			int flags = getSaveValue(22+cursorIndex); 
			
			if ((flags & 0x10000) != 0) {
				fFound = true;
			}

			// The picture always sits four small glyph heights below the middle of the screen.
			y = (screenHeight >> 1) + (smallCharHeight << 2);

			gr.setClip(x, y, w, h);

			// Found pictures show their sheet cell; others a filled box with a centred "?".
			if (fFound) {
				gr.drawImage(spriteSheet, x - ((cursorIndex / 5) * w), y - ((cursorIndex % 5) * h), Graphics.LEFT | Graphics.TOP); 
			} else {
				gr.setColor(0xb860b8);
				gr.fillRect(x, y, w, h);
				gr.setColor(0xffffff);
				gr.drawRect(x, y, w - 1, h - 1);
				drawText(gr, "?", 0, y + ((h - smallCharHeight) >> 1), 1, 16, 1, screenWidth - measureText("?", 1, false));
			}

			// The caption, counter and level lines stack from above the picture downward.
			y -= smallCharHeight << 1;

			y -= (((smallCharHeight + 2) << 1));

			// Narrow screens split the last picture's caption into strings 66 and 67.
			if (screenWidth <= 130 && cursorIndex == 19) {
				y -= smallCharHeight + 2;
				String t = getString(66);
				drawText(gr, t, 0, y, 1, 16, 1, screenWidth - measureText(t, 1, false));
				y += smallCharHeight + 2;
				t = getString(67);
				drawText(gr, t, 0, y, 1, 16, 1, screenWidth - measureText(t, 1, false));
			} else {
				drawText(gr, s, 0, y, 1, 16, 1, screenWidth - measureText(s, 1, false));
			}

			s = Integer.toString(cursorIndex + 1) + "/" + Integer.toString(20);
			y += smallCharHeight + 2;
			drawText(gr, s, 0, y, 1, 16, 1, screenWidth - measureText(s, 1, false));

			s = getString(20);

			// Two pictures per level. Example: picture index 5 is level 3.
			s += ": " + Integer.toString((cursorIndex >> 1) + 1);
			y += smallCharHeight + 2;
			drawText(gr, s, 0, y, 1, 16, 1, screenWidth - measureText(s, 1, false));

			// The arrow image holds two halves; the left half marks earlier pictures and the right
			// half, drawn at x - w through the clip, later ones.
			w = arrowImage.getWidth() >> 1; 
			x = screenWidth >> 2;
			// No left arrow on the first picture; no right arrow on the last, below.
			if (cursorIndex > 0) {
				gr.setClip(x, y - smallCharHeight, w, arrowImage.getHeight());
				gr.drawImage(arrowImage, x, y - smallCharHeight, Graphics.LEFT | Graphics.TOP);
			}

			if (cursorIndex < 20 - 1) {
				x = screenWidth - x - (w);
				gr.setClip(x, y - smallCharHeight, w, arrowImage.getHeight());
				gr.drawImage(arrowImage, x - w, y - smallCharHeight, Graphics.LEFT | Graphics.TOP);
			}
		} else if (screenId == 31) {
			// Same panel as the pause screen's, without the game underneath.
			int posAdjust = 0;
			if (messageIconId != -1 && spriteSheet != null) {
				posAdjust = (spriteSheet.getHeight() / 5);
			}

			gr.setClip(menuView.x - 2, 
						menuView.y - posAdjust, 
						menuView.width + (1 + 1) * 2 , menuView.height + posAdjust);

			gr.setClip(menuView.x - 2, 
						menuView.y - posAdjust, 
						menuView.width + (1 + 1) * 2 , menuView.height + posAdjust); 

			fillGradientBar(gr, menuView.y - posAdjust, menuView.height + posAdjust, cfgPanelTopColor, cfgPanelBottomColor, true); 

			gr.setClip(0, 0, screenWidth, screenHeight);
			gr.setColor(cfgPanelBorderColor);
			gr.drawRect(menuView.x - 2, 
					menuView.y - posAdjust, 
					menuView.width - 1  + (1 + 1) * 2, 
					menuView.height - 1 + posAdjust);  

			if (messageIconId != -1 && spriteSheet != null) {
				if ((frameCounter & 0x0f) < 8) {
					int imgWidth = spriteSheet.getWidth() / 4;
					int imgHeight = spriteSheet.getHeight() / 5;
					int x = menuView.x + 1 + 1 + 2;
					int y = menuView.y + 1 + 1 + 1 - posAdjust;
					
					gr.setClip(x, y, imgWidth, imgHeight); 

					gr.drawImage(spriteSheet, x - ((messageIconId / 5) * imgWidth), y - ((messageIconId % 5) * imgHeight), Graphics.LEFT | Graphics.TOP); 
				}
			}

			menuView.paint(gr);

			// Centre targets 105 to 107 also show the scene's footer.
			if (centerTarget == 105 || centerTarget == 106 || centerTarget == 107) {
				gameScene.paintFooter(gr);
			}
		}

		// The bar is a strip of cfgBgColor just above the bottom edge with labels in style 20.
		// Left starts 3 px in; right ends 3 px from the edge; a centre label is centred.
		if (hasSoftKeys) {
			
			int y;
			int x;
			
			int ch1 = 3,ch2 = 3;
			
			gr.setClip(0, 0, screenWidth, screenHeight);

			// The side labels show only when no centre label is set; the strip is filled only when
			// one of them has text.
			if (centerText == "") {
				x = 0;
				y = (screenHeight - ch1 - (smallCharHeight));

				if (leftText != "" || rightText != "") {
					gr.setClip(0, 0, screenWidth, screenHeight);
					gr.setColor(cfgBgColor);
					gr.fillRect(0, y - 2, screenWidth, smallCharHeight+4);
				}

				if (leftText != "") {
					drawText(gr, leftText, ch1, y, 1, 20, 0, 0);
				}

				if (rightText != "") {
					// Align 2 with alignLen = screenWidth minus the width, drawn from x -3, ends 3
					// px from the right edge.
					drawText(gr, rightText, -ch2, y, 1, 20, 2, screenWidth - measureText(rightText, 1, false));
				}
			} else {
				x = 0;
				y = (screenHeight - ch1 - (smallCharHeight));

				gr.setClip(0, 0, screenWidth, screenHeight);
				gr.setColor(cfgBgColor);

				gr.fillRect(0, y - 2, screenWidth, smallCharHeight+4);

				x = screenWidth - measureText(centerText, 1, false);
				drawText(gr, centerText, x>>1, y, 1, 20, 0, 0);
			}
		}
	}

	/**
	 * Lays out a vertical list of items inside (x, y, w, h) and selects sel. Rows are itemPad plus
	 * itemGap apart. spacing is passed on to measureText and drawText. Items
	 * wider than w are cut and given "..." for positioning.
	 */
	public void setupList(int x,
			                     int y,
			                     int w,
			                     int h,
			                     String[] list,
			                     int itemGap,
			                     int spacing,
			                     int fontStyle,
			                     int itemHeight,
			                     int align, 
								 int sel,
								 int keyPad,
								 Image ledOnImg,  
								 Image ledOffImg,
								 boolean fUseExtra) {  

		// The box, styles and items are kept for moveSelection, drawScrollList and setListItem.
		this.listX = x;
		this.listY = y;
		this.listWidth = w;
		this.listHeight = h;
		this.spacing = spacing;
		this.fontStyle = fontStyle;
		this.rowHeight = itemHeight;
		this.rowGap = itemGap;
		this.items = list;
		this.alignMode = align;

		itemX = null;
		itemWidths = null;

		// Glyph height of the chosen font, used as the padding above and below the rows.
		itemPad = (fontStyle < 0x08) ? largeCharHeight : smallCharHeight;
		rowStride = itemPad
				+ rowGap;

		// The "W" width plus keyPad is kept as the room reserved at the right of a scrolling
		// selected row.
		int cw = measureText("W", spacing, fontStyle <= 4)
				+ keyPad; 

		ellipsisWidth = cw;
		
		
		scrollStep = defaultScrollStep;
		scrollOffset = 0;
		scrollHold = 0;
		selected = sel;
		visibleRows = 0;
		firstVisible = 0;

		// Width and x arrays are rebuilt to match the new items.
		itemX = new int[items.length];
		itemWidths = new int[items.length];

		
		
		int k;

		// Rows that fit once a glyph height is kept above and below for the scroll markers.
		// Example: h 104, glyph 10 and gap 4 give stride 14 and (104 - 20) / 14 = 6 rows.
		visibleRows = listHeight - (itemPad << 1);
		visibleRows /= rowStride;
		visibleRows = (visibleRows  >= items.length) ? items.length : visibleRows; 
		// When only one row would be hidden, all rows are shown, running past h by one row.
		if (visibleRows + 1 == items.length) {
			visibleRows = items.length;
		}
		// Centres the block of rows. Example: 6 rows of stride 14 in 104 px give listTop = listY +
		// (104 - 84 + 4) / 2 = listY + 12.
		listTop = listY
				+ ((listHeight - (visibleRows * rowStride) + rowGap) >> 1); 
		String o;

		for (k = 0; k < items.length; k++) {
			o = items[k];

			cw = measureText("...", spacing, fontStyle <= 4);
			itemWidths[k] = measureText(o, spacing, fontStyle < 0x08); 
			// An item as wide as the box or wider is cut to leave room for "...", and its x is
			// taken from the cut text.
			if (itemWidths[k] >= listWidth) {
				o = truncateText(o, 0, spacing, fontStyle,
						listWidth - cw);
				o += "...";
			}

			if (alignMode == 1) { 
				itemX[k] = listX
						+ ((listWidth - measureText(o, spacing, fontStyle < 0x08)) >> 1); 
			} else if (alignMode == 2) { 
				itemX[k] = listX + listWidth
						- measureText(o, spacing, fontStyle < 0x08);
			} else { 
				itemX[k] = listX;
			} 
		} 

		// A selection past the end falls back to the first item.
		if (selected >= items.length) {
			selected = 0; 

		}

		// A selection below the first page becomes the top row, pulled back so the window ends on
		// the last item. Example: 10 items, 6 rows, selection 7 gives first row 4.
		if (selected >= visibleRows) {
			firstVisible = selected;

			if (firstVisible + visibleRows >= items.length) {
				firstVisible = items.length - visibleRows;
			}
		}
	}
	
	/**
	 * Replaces one row's text and recomputes its width and x by setupList's rules; the rest of the
	 * layout stays as it was.
	 */
	public void setListItem(int index, String o) {
		
		
		int cw;
		
		if (index > items.length) {
			return;
		}
		
		items[index] = o;

		cw = measureText("...", spacing, fontStyle <= 4);
		itemWidths[index] = measureText(o, spacing, fontStyle < 8); 
		if (itemWidths[index] >= listWidth) {
			o = truncateText(o, 0, spacing, fontStyle, listWidth - cw);

			o += "..."; 
		}

		if (alignMode == 1) { 
			itemX[index] = listX + ((listWidth - measureText(o, spacing, fontStyle < 8)) >> 1); 
		} else if (alignMode == 2) { 
			itemX[index] = listX + listWidth - measureText(o, spacing, fontStyle < 8);
		} else { 
			itemX[index] = listX;
		}
	}
	
	/**
	 * Moves the selection with up or 2 and down or 8, consuming those flags and keeping it within
	 * the visibleRows window that starts at firstVisible; any move restarts the marquee. Then, for
	 * a selected row wider than the box, after a hold of holdDelay frames the offset swings
	 * between 0 and minus the overflow and back.
	 */
	public void moveSelection() {
		if (keyUp || key2) {
			keyUp = false;
			key2 = false;

			selected--;
			scrollHold = 0;
			scrollOffset = 0;
			scrollStep = defaultScrollStep;

			// The window scrolls up one row when the selection leaves its top.
			if (selected < firstVisible) {
				firstVisible--; 
			}

			// At the top the selection and window are pinned to row 0.
			if (selected < 0) {
				selected = 0; 
				firstVisible = 0;
			}

			if (selected < firstVisible) {
				
				selected = firstVisible;
			}
		} else if (keyDown || key8) {
			keyDown = false;
			key8 = false;

			selected++;
			scrollHold = 0;
			scrollOffset = 0;
			scrollStep = defaultScrollStep;

			if (selected - firstVisible >= visibleRows ) {
				firstVisible++;
			}

			// At the bottom the selection stays on the last item and the window shows the last
			// page.
			if (selected >= items.length) { 
				
				selected = items.length - 1;
				firstVisible = items.length - visibleRows;
			}

			if (selected >= firstVisible + visibleRows) {
				
				selected = firstVisible + visibleRows - 1;

			}
		}

		if (itemWidths[selected] > listWidth) {
			// Example: 150 px of text in a 120 px box moves 2 px per frame until just past -30,
			// then back to just past 0, waiting 13 frames at each end.
			if (scrollHold++ > holdDelay) { 
				scrollOffset -= scrollStep;

				if (scrollStep > 0) {
					if (scrollOffset < -(itemWidths[selected] - listWidth)) {
						scrollStep = -scrollStep;

						scrollHold = 0;
					}

				} else if (scrollStep < 0) {
					if (scrollOffset > 0) {
						scrollStep = -scrollStep;

						scrollHold = 0;
					}
				}
			}
		}
	} 
	
	/**
	 * Draws visibleRows rows from firstVisible. Long rows are cut and given "..."; the selected
	 * row blinks in the style stored in rowHeight and, once its marquee starts, shows the part of
	 * its text scrolled into view. "{" and "}" mark hidden rows above and below.
	 */
	public void drawScrollList(Graphics gr) {
		int x;
		int y;
		int y2;
		int i;
		String o;

		o = "";
		x = 0;
		y = 0;
		for (i = 0; i < visibleRows; i++) {
			int k = firstVisible + i;

			y2 = listTop + i * rowStride;

			o = items[k];

			x = 0;
			if (itemWidths[k] > listWidth) {
				if (k == selected) {
					// x is where the first visible char starts, so the cut text sits at its
					// scrolled position.
					x = textOffset(o, scrollOffset, spacing,
							fontStyle, listWidth - ellipsisWidth);
					// While the marquee is still holding at offset 0 the selected row looks like
					// the others, cut with "...".
					if (scrollHold <= holdDelay && scrollOffset == 0) {
						o = truncateText(o, 0, spacing, fontStyle,
								listWidth - ellipsisWidth);
						o += "...";
					} else {
						o = truncateText(items[k], scrollOffset,
								spacing, fontStyle, listWidth
										- ellipsisWidth);
					}

				} else {
					// Unselected long rows are cut with the "..." width rather than ellipsisWidth.
					o = truncateText(o, 0, spacing, fontStyle,
							listWidth
									- measureText("...", spacing,
											fontStyle <= 4));

					o += "...";
				}
			}

			if (k == selected) {
				// The selected row is drawn in frames 4 to 7 of every 8.
				if ((frameCounter & 0x07) > 3) {
					drawText(gr, o,
									itemX[k] + x, 
									y2, spacing,
									rowHeight, 0, 0); 
				}
			} else {
				drawText(gr, o, itemX[k], y2, spacing,
						fontStyle, 0, 0); 
			}

		}

		// "{" is centred one glyph height above the first row when rows are hidden above.
		if (firstVisible > 0) {
			
			drawText(gr, "{", listX + ((listWidth - measureText("{", spacing, fontStyle <= 4)) >> 1), listTop
							- itemPad, 0, fontStyle, 0, 0);
		}

		// "}" is centred just below the last row when rows remain below.
		if (firstVisible + visibleRows < items.length) {
			
			drawText(gr, "}", 
				      		  listX + ((listWidth - measureText("{", spacing, fontStyle <= 4)) >> 1) ,
				       		  listTop + (visibleRows * rowStride) - rowGap, 
				       		  0, fontStyle, 0, 0); 
		}
	}
	
	/**
	 * Opens the message box, screen 31, with text s1, without calling setScreen, so the loaded
	 * images and game scene stay. With both labels empty there is no soft key bar and only the
	 * centre key works, with target n3; otherwise s2 and s3 label the side keys with targets n1
	 * and n2 and the centre key is off. The icon is dropped when no sheet is loaded.
	 */
	public void showMessage(String s1, String s2, String s3, int n1, int n2, int n3, int msgIconId) {
		
		
		if (spriteSheet == null) {
			msgIconId = -1;
		}

		if (s2 == "" && s3 == "") { 
			n1 = -1; 
			n2 = -1; 
			hasSoftKeys = false;
		} else {
			leftText = s2;
			rightText = s3;
			n3 = -1;

			centerText = "";
			hasSoftKeys = true;
		}
		
		// The icon id is also printed to standard output.
		messageIconId = msgIconId;
		System.out.println("messageIconId: " + messageIconId);
		
		menuView.setText(s1);

		// frameCounter restarts, so the icon's blink begins with it shown.
		frameCounter = 0;

		leftTarget = n1; 
		rightTarget = n2; 
		centerTarget = n3; 

		// screenId is set last; update handles keys on screen 31 from the next frame.
		screenId = 31; 
	} 
	
	/**
	 * Fills h rows from y in 2 px bands blending c1 into c2, each channel kept in fixed point with
	 * 8 fraction bits. With isVertical the bands are horizontal and span the screen width;
	 * otherwise y and h act as x and width and the bands are vertical strips of full height.
	 */
	public void fillGradientBar(Graphics gr, int y, int h, int c1, int c2, boolean isVertical) {
		int r = (c1 & 0xff0000) >> 8;
		int g = (c1 & 0xff00);
		int b = (c1 & 0xff) << 8;

		int tr = (c2 & 0xff0000) >> 8;
		int tg = (c2 & 0xff00);
		int tb = (c2 & 0xff) << 8;

		// Per-channel change over the whole run; it is split below into h / 2 steps.
		int br = tr - r; 
		int bg = tg - g;
		int bb = tb - b;

		int max = h;
		int n = 2; 
		// h must be at least 2: below that max is 0 and the integer division throws
		// ArithmeticException. Example: red from 0x00 to 0x80 over h 32 gives 16 bands rising 8
		// each.
		max = max >> 1;

		br = br / max; 
		bg = bg / max;
		bb = bb / max;

		int i;
		int end = y + h;

		if (isVertical) {
			for (i = y; i < end; i += n) {
				gr.setColor(r >> 8, g >> 8, b >> 8);
				gr.fillRect(0, i, screenWidth, n); 

				r += br; 
				g += bg;
				b += bb;
			}
			// For even h the loop stops exactly at end, and one more 1 px line in the next colour
			// is drawn at end itself.
			if (i == end) {
				gr.setColor(r >> 8, g >> 8, b >> 8);
				gr.fillRect(0, i, screenWidth, 1);
			}
		} else {
			for (i = y; i < end; i += n) {
				gr.setColor(r >> 8, g >> 8, b >> 8);
				gr.fillRect(i, 0, n, screenHeight); 

				r += br; 
				g += bg;
				b += bb;
			}
			if (i == end) {
				gr.setColor(r >> 8, g >> 8, b >> 8);
				gr.fillRect(i, 0, 1, screenHeight);
			}
		}
	}
}
