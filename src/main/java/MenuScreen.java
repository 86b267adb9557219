/*
 * Drives every menu screen as one static state machine. open() takes a layout type for the screen
 * id from SCREEN_TYPES, compacts the caller's item table and measures the visible window; update()
 * runs once per frame to animate, move the selection and act on confirm or back keys; paint()
 * draws the view for the type and then the scrolling footer subtitle. The logical window
 * (firstVisible..lastVisible) holds the list state, and updateScroll() widens it into the drawn
 * range (firstDraw..lastDraw) while scrollOffset eases to zero. A small history stack lets back
 * return to earlier screens with their selection. Images are loaded and freed in groups through
 * requestAssets(), markReleasable() and loadAssets(), and init() must run before the first open().
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	/**
	 * Layout types that SCREEN_TYPES maps each screen id to; paint(), update(), computeLayout()
	 * and requestAssets() branch on them. TYPE_TAB and TYPE_NAME_ENTRY lay items out horizontally,
	 * so on those screens listTop, listBottom and listItemHeight are x positions and a column
	 * width.
	 */
	private static final int TYPE_PLAIN = 0, TYPE_TAB = 1, TYPE_CHALLENGE = 2, TYPE_CARS = 3, TYPE_RESULT = 4, TYPE_RESULT_DETAIL = 5,
			TYPE_PANEL = 6, TYPE_LIST = 7, TYPE_IMAGE_GRID = 8, TYPE_RECORDS = 9, TYPE_NAME_ENTRY = 10, TYPE_MESSAGE = 11,
			TYPE_UNLOCKED = 12;

	/**
	 * Current screen id; it indexes SCREEN_TYPES and the saved* arrays, and many branches test
	 * particular ids.
	 */
	public static int state;

	private static int screenType;

	// layout type of every screen id
	private static final int[] SCREEN_TYPES = { 0, 1, 2, 3, 0, 0, 4, 5, 4, 0, 0, 0, 0, 0, 3, 0, 10, 9, 0, 0, 0, 0, 0, 8, 7, 0, 7, 6,
			0, 0, 0, 9, 7, 0, 0, 10, 0, 0, 6, 0, 6, 0, 6, 6, 6, 10, 6, 6, 0, 11, 12, 0, 6, 6, 6, 6, 6 };

	/**
	 * Integers handed to open() for the screen; paint code reads them either as string ids
	 * (titles, messages) or as raw values such as times and money, depending on the type.
	 */
	private static int[] params;

	/**
	 * Compacted item table: one int row per non-null entry passed to open(), in the same order.
	 * What each column holds depends on the screen type: a string id, a character code, a score, a
	 * sprite index and so on.
	 */
	public static int[][] menuItems;

	/**
	 * Enabled flag per item, indexed like menuItems; when null, canActivate() treats every item as
	 * enabled.
	 */
	private static boolean[] menuEnabled;

	public static int selectedIndex;

	/**
	 * Number of scrollable rows: menuItems.length for ordinary lists, the wrapped line count for
	 * TYPE_PANEL, and one less than the table row count for TYPE_LIST.
	 */
	private static int itemCount;

	/**
	 * Rows that fit in the list area, set in open() as lastVisible - firstVisible + 1.
	 */
	private static int visibleCount;

	/**
	 * First row of the logical window; selection moves in update() keep the selected row inside
	 * it.
	 */
	private static int firstVisible;

	private static int lastVisible;

	/**
	 * Range of rows actually painted: the window widened by updateScroll() with the rows that are
	 * only partly in view during a smooth scroll.
	 */
	private static int firstDraw;

	private static int lastDraw;

	/**
	 * Position of row firstDraw: a y coordinate, or an x coordinate on horizontal types.
	 */
	private static int firstDrawPos;

	/**
	 * Pixel offset of the list from its resting place; a key press adds or sets one row height and
	 * update() shrinks it each frame until it reaches 0.
	 */
	private static int scrollOffset;

	/**
	 * List area bounds; a row counts as visible only when its whole height fits between them.
	 */
	private static int listTop;

	private static int listBottom;

	/**
	 * Outer bounds used only while smooth scrolling: updateScroll() keeps adding rows until they
	 * pass these edges.
	 */
	private static int scrollTop;

	private static int scrollBottom;

	private static int listItemHeight;

	/**
	 * When false, window moves jump without easing; computeLayout() clears it only for name entry.
	 */
	private static boolean smoothScroll;

	/**
	 * When true, moving past either end jumps to the other end; computeLayout() clears it for
	 * tabs, challenges and cars.
	 */
	private static boolean wrapAround;

	/**
	 * Makes update() act on held keys instead of fresh presses on selectable screens.
	 */
	private static boolean repeatKeys;

	/**
	 * False for TYPE_PANEL and TYPE_LIST, where the keys scroll the text window instead of moving
	 * a selection.
	 */
	private static boolean selectable;

	/**
	 * Key masks tested for moving back and forward, set at the end of computeLayout().
	 */
	private static int keyPrev;

	private static int keyNext;

	/**
	 * When true, open() restores the selection and window saved for this screen id.
	 */
	private static boolean restoreSelection;

	/**
	 * Scrollbar geometry computed in open(): the full bar height, the slider height and the
	 * distance the slider can travel.
	 */
	private static int scrollbarHeight;

	private static int sliderHeight;

	private static int sliderTrackHeight;

	public static int screenHeight;

	/**
	 * Vertical bands: a header of fixed height, the content area below it and a footer that
	 * carries the subtitle line.
	 */
	private static int headerY;

	private static int headerHeight;

	private static int contentY;

	private static int contentHeight;

	private static int footerY;

	private static int footerHeight;

	/**
	 * Bit 2 is set when the selected item can be activated and bit 1 when back is possible;
	 * rebuilt by updateSoftKeys().
	 */
	public static int softKeys;

	/**
	 * Frames since open(); drives the bar flicker and the coin animation.
	 */
	private static int frameCounter;

	/**
	 * Computed once when the class is initialized, from the screen size at that moment, so
	 * GameCanvas.screenWidth and screenHeight must already be set when MenuScreen is first used;
	 * at least 2 pixels.
	 */
	private static final int MARGIN_X = Math.max(2, percentWidth(2));

	private static final int MARGIN_Y = Math.max(2, percentHeight(2));

	/**
	 * Same rule as the margins, with a minimum of 1 pixel.
	 */
	private static final int PADDING_X = Math.max(1, percentWidth(1));

	private static final int PADDING_Y = Math.max(1, percentHeight(1));

	/**
	 * Whether activating an item on this screen pushes it onto the history stack.
	 */
	public static boolean recordHistory;

	/**
	 * Whether the back key is honoured and a back soft key is offered.
	 */
	public static boolean allowBack;

	/**
	 * Number of used entries in historyScreens and historySelections.
	 */
	public static int historySize;

	/**
	 * Screen ids and selections pushed by update() on activation; each array holds 10 entries.
	 */
	private static int[] historyScreens;

	private static int[] historySelections;

	/**
	 * Per screen id: the last activated selection and window, with -1 meaning nothing saved.
	 * Entries 1, 2, 3 and 14 are also read by paint code as indexes into CarTable data.
	 */
	public static int[] savedSelection;

	public static int[] savedFirstVisible;

	public static int[] savedLastVisible;

	/**
	 * Character table consulted by upperCase() through GameState.mapChar before it falls back to
	 * Character.toUpperCase.
	 */
	public static char[] accentChars = { '\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158',
			'\u00e9', '\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3',
			'\u00e1', '\u00c1', '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2',
			'\u00ea', '\u00ca', '\u00ee', '\u00ce', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6',
			'\u00e8', '\u00c8', '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5',
			'\u00f9', '\u00d9' };

	/**
	 * 1 while the side panel of screen 5 or 10 slides in; update() doubles panelWidth each frame
	 * until the panel paint code clamps it and clears this flag.
	 */
	private static int panelAnim;

	private static int panelWidth;

	/**
	 * Flickering bar row behind the selected item of TYPE_PLAIN screens: bar width, per-bar half
	 * heights, the number of trailing bars that fade, and the increment per faded bar for each
	 * channel.
	 */
	private static int barWidth;

	private static int[] barHeights;

	private static int fadeBars;

	private static int redStep;

	private static int greenStep;

	private static int blueStep;

	private static int barColor;

	private static int barTimer;

	/**
	 * Scroll phase of the championship arrows, wrapped to the arrow spacing in
	 * paintChampionships().
	 */
	public static int arrowOffset;

	/**
	 * Frames between arrowOffset steps; it is reset to 1, so the arrows move one pixel every
	 * frame.
	 */
	public static int arrowDelay = 1;

	/**
	 * Pager state of the screen 10 info panel, see updateInfo().
	 */
	private static int infoState = 1;

	/**
	 * Frames left before the next info page slides in.
	 */
	private static int infoTimer;

	/**
	 * First and last row of infoRows on the current page.
	 */
	private static int infoFirst;

	private static int infoLast;

	/**
	 * Distance in pixels the page has slid so far during state 2.
	 */
	private static int infoSlide;

	/**
	 * Text area size of the info panel; the height is a whole number of lines.
	 */
	private static int infoWidth;

	private static int infoHeight;

	/**
	 * A non-zero value keeps the current page when the wait ends.
	 */
	private static int infoPaused;

	/**
	 * Lines per info page.
	 */
	private static int infoLines;

	/**
	 * Label and value pairs; a null row starts a new page when the rows are rewrapped.
	 */
	private static String[][] infoRows;

	/**
	 * Left and right edges of the centered result block, set by prepareResult().
	 */
	private static int resultLeft;

	private static int resultRight;

	private static String[] resultLines;

	/**
	 * animValue is the counter or slide position of the current stage and animStep the reveal
	 * stage; see updateResultAnim().
	 */
	private static int animValue;

	private static int animStep;

	/**
	 * Wrapped lines of a TYPE_PANEL screen.
	 */
	private static String[] textLines;

	/**
	 * Two-column rows of a TYPE_LIST screen; null cells and separator rows draw nothing.
	 */
	private static String[][] tableRows;

	/**
	 * Column widths for TYPE_LIST, split in proportion to the widest text of each column.
	 */
	private static int leftColumnWidth;

	private static int rightColumnWidth;

	/**
	 * 0 shows record scores with thousands separators; any other value shows them as race times.
	 */
	public static int scoreFormat;

	/**
	 * On screen 17 flips every 30 frames between showing finishing positions and car names.
	 */
	private static int recordToggle;

	private static int recordTimer;

	public static String message = "";

	/**
	 * Footer text for the current selection; null hides it.
	 */
	private static String subtitle;

	private static int subtitleWidth;

	/**
	 * Current x of the scrolling subtitle; updateSubtitle() resets it to the right edge only when
	 * the text changes.
	 */
	private static int subtitleX;

	/**
	 * Countdown that blinks car prices after a refused item on screen 3.
	 */
	private static int lockBlink = 0;

	/**
	 * Optional images stay null when their file fails to load, and the paint code checks for null
	 * before drawing them.
	 */
	private static ImageSheet[] flagSprites;

	public static ImageSheet topPanel;

	private static ImageSheet lockIcon;

	private static ImageSheet[] scrollbarArrows;

	public static ImageSheet[] menuArrows;

	public static ImageSheet[] menuArrows2;

	private static ImageSheet menuBackground;

	private static ImageSheet[] carIcons;

	private static ImageSheet[] carLogos;

	private static ImageSheet carSelectionBg;

	private static ImageSheet statOn;

	private static ImageSheet statOff;

	private static ImageSheet[] corners;

	private static ImageSheet[] locationIcons;

	private static ImageSheet[] championshipArrows;

	private static ImageSheet rhombus;

	private static ImageSheet[] challengeIcons;

	/**
	 * Coin animations: coinSprites[c][f] is frame f of coin c, for five coins.
	 */
	public static ImageSheet[][] coinSprites;

	private static ImageSheet[] gradientCorners;

	private static ImageSheet notAllowedIcon;

	// asset flags: 1 = requested, 2 = may be released, 4 = loaded
	private static int baseAssets;

	/**
	 * Each group below uses the same bit flags as baseAssets. Only markReleasable() sets bit 2,
	 * and it never does so for the base, menu background, flag, corner and gradient groups, so
	 * those are never freed once loaded.
	 */
	private static int menuBgAssets;

	private static int championshipAssets;

	private static int challengeAssets;

	private static int carAssets;

	private static int flagAssets;

	private static int coinAssets;

	private static int notAllowedAssets;

	private static int cornerAssets;

	private static int gradientAssets;

	/**
	 * Wrapped loading tip lines, or null when no tip is shown.
	 */
	public static String[] tipLines;

	/**
	 * Width of the tip box and the minimum height it grows from.
	 */
	private static final int TIP_WIDTH = percentWidth(76);

	private static final int TIP_MIN_HEIGHT = percentHeight(33);

	/**
	 * Height of the tip box and of its black text area, both grown in prepareLoadingTip() to fit
	 * the lines.
	 */
	private static int tipHeight;

	private static int tipTextHeight;

	/**
	 * Left edge of the loading ticker bar; updateTicker() moves it left and restarts it past the
	 * right edge.
	 */
	private static int tickerX;

	private static final int TICKER_WIDTH = percentWidth(80);

	private static final int TICKER_GAP = percentWidth(20);

	/**
	 * Distance the ticker travels before it restarts: its width plus a gap on each side.
	 */
	private static final int TICKER_SPAN = TICKER_WIDTH + (TICKER_GAP << 1);

	/**
	 * Must run before open(), which reads savedSelection. Every screen id starts with no saved
	 * selection (-1).
	 */
	public static void init() {
		screenHeight = GameCanvas.screenHeight;
		headerY = 0;
		historyScreens = new int[10];
		historySelections = new int[10];
		historySize = 0;
		savedSelection = new int[SCREEN_TYPES.length];
		savedFirstVisible = new int[SCREEN_TYPES.length];
		savedLastVisible = new int[SCREEN_TYPES.length];
		for (int i = 0; i < savedSelection.length; i++) {
			savedSelection[i] = -1;
		}
	}

	/**
	 * Makes screen index current. The order of steps matters: computeLayout() sets the list bounds
	 * before the window is measured, prepareItems() may replace itemCount with a wrapped line
	 * count, and updateSubtitle() and updateSoftKeys() read the final selection. A null menu skips
	 * all list setup and keeps the previous menuItems, selection and window.
	 */
	public static void open(int index, int[] screenParams, int[][] menu, boolean[] enabled) {
		state = index;
		screenType = SCREEN_TYPES[state];
		params = screenParams;
		menuEnabled = enabled;
		computeLayout();
		// Count the non-null entries first so the compacted array can be sized.
		itemCount = 0;
		if (menu != null) {
			for (int i = menu.length - 1; i >= 0; i--) {
				if (menu[i] != null) {
					itemCount++;
				}
			}
			menuItems = new int[itemCount][];
			int j = itemCount;
			// Copy backwards into the end of the array so the order is kept; e.g. {a, null, b}
			// becomes {a, b}.
			for (int i = menu.length - 1; i >= 0; i--) {
				if (menu[i] != null) {
					menuItems[--j] = menu[i];
				}
			}
			prepareItems();
			// A saved selection beyond the new item count falls back to 0, while the saved window
			// is used as it is.
			if (savedSelection[state] != -1 && restoreSelection) {
				selectedIndex = savedSelection[state];
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
				}
				firstVisible = savedFirstVisible[state];
				lastVisible = savedLastVisible[state];
			} else {
				// Fresh screens start on item 0, except item 2 on screen 5 and item 1 on the
				// screens listed below.
				selectedIndex = 0;
				if (state == 5) {
					selectedIndex = 2;
				} else if (state == 34
						|| state == 33
						|| state == 4
						|| state == 51
						|| state == 19
						|| state == 20
						|| state == 48
						|| ((state == 40 || state == 41) && GameState.gameMode == 2)
						|| state == 36
						|| state == 29
						|| state == 15) {
					selectedIndex = 1;
				}
				// Measure the window: lastVisible ends at the last row whose bottom fits in
				// listBottom. E.g. listTop 60, listBottom 120 and rows of 15 put rows at 60, 75,
				// 90 and 105, so lastVisible is 3 when there are at least four items.
				firstVisible = 0;
				lastVisible = 0;
				int rowY = listTop;
				for (int i = 0; i < itemCount; i++) {
					if (rowY + listItemHeight <= listBottom) {
						lastVisible = i;
					}
					rowY += listItemHeight;
				}
			}
			// Leftover easing from the previous screen is dropped.
			scrollOffset = 0;
			visibleCount = lastVisible - firstVisible + 1;
			firstDrawPos = listTop;
			updateScroll();
			if (state == 10) {
				prepareInfo();
			}
			if (screenType == TYPE_NAME_ENTRY) {
				// Name entry selects the slot after the typed name, capped at the last slot.
				selectedIndex = Math.min(NameEntry.nameLength, menuItems.length - 1);
			}
			// scrollbarArrows must already be loaded here. The slider's share of the track is the
			// share of rows visible: a 60 pixel track with 5 of 20 rows visible gives a 15 pixel
			// slider and 45 pixels of travel, and the slider is never shorter than MARGIN_Y.
			scrollbarHeight = contentHeight - (PADDING_Y << 1);
			int track = scrollbarHeight - (scrollbarArrows[0].height << 1) - 4 - 2 - 2;
			sliderHeight = visibleCount * track / itemCount;
			sliderHeight = Math.max(MARGIN_Y, sliderHeight);
			sliderTrackHeight = track - sliderHeight;
		}
		updateSubtitle();
		updateSoftKeys();
		// Restart the frame-based animations for the new screen.
		frameCounter = 0;
	}

	/**
	 * Sets the header, content and footer bands for the current screenType and state, resets the
	 * per-screen flags, then fills in the list bounds for the type. The result and message types
	 * instead prime their reveal animation.
	 */
	private static void computeLayout() {
		headerHeight = 26;
		contentY = headerY + headerHeight;
		if (screenType != TYPE_TAB && screenType != TYPE_CHALLENGE && screenType != TYPE_CARS
				&& screenType != TYPE_NAME_ENTRY && state != 30 && state != 11) {
			// Only the screens in this condition get a footer tall enough for a text line; the
			// others keep a 1 pixel footer.
			footerHeight = 1;
		} else {
			footerHeight = (PADDING_Y << 1) + 2 + BitmapFont.lineHeights[1];
		}

		// When GameCanvas.validated is set, the footer sits at the bottom edge and the content
		// area runs down to it.
		footerY = (GameCanvas.validated ? 0 : headerY - footerHeight) + screenHeight;
		contentHeight = screenHeight - headerHeight - (GameCanvas.validated ? 0 : footerHeight);
		recordHistory = true;
		allowBack = true;
		restoreSelection = false;
		smoothScroll = true;
		wrapAround = true;
		// Text and table screens have no selection; their keys scroll the window instead.
		selectable = screenType != TYPE_PANEL && screenType != TYPE_LIST;
		// Result, message and unlock screens and the listed states are neither recorded in history
		// nor allowed to go back.
		recordHistory = screenType != TYPE_RESULT && screenType != TYPE_RESULT_DETAIL && screenType != TYPE_MESSAGE
				&& screenType != TYPE_UNLOCKED && state != 42 && state != 46 && state != 56 && state != 9;
		allowBack = screenType != TYPE_RESULT && screenType != TYPE_RESULT_DETAIL && screenType != TYPE_MESSAGE
				&& screenType != TYPE_UNLOCKED && state != 42 && state != 46 && state != 34 && state != 56 && state != 9;
		switch (screenType) {
		case TYPE_PLAIN:
			listTop = contentY + 29;
			listBottom = contentY + contentHeight - percentHeight(4);
			// Trim the list to a whole number of rows. E.g. listTop 55, listBottom 200 and 14
			// pixel rows: 145 % 14 = 5, so listBottom becomes 195 and holds exactly 10 rows.
			listBottom -= (listBottom - listTop) % BitmapFont.lineHeights[0];
			scrollTop = listTop;
			scrollBottom = listBottom;
			listItemHeight = BitmapFont.lineHeights[0];
			// Screens 5 and 10 start their side panel sliding in from 5 pixels wide.
			if (state == 5 || state == 10) {
				panelAnim = 1;
				panelWidth = 5;
			}
			if (state == 5) {
				restoreSelection = true;
			}
			if (state == 10) {
				// Screen 10 leaves five lines under the list for the info panel.
				listBottom -= BitmapFont.lineHeights[1] * 5;
			}
			if (state == 12 || state == 13 || state == 14) {
				restoreSelection = true;
			}
			break;
		case TYPE_TAB:
			// Horizontal: one card spans 21% to 87% of the width, so one column is in view and the
			// smooth scroll runs across the whole screen width.
			listTop = percentWidth(21);
			listBottom = percentWidth(87);
			listItemHeight = listBottom - listTop;
			scrollTop = 0;
			scrollBottom = GameCanvas.screenWidth;
			restoreSelection = true;
			wrapAround = false;
			break;
		case TYPE_CHALLENGE: {
			// One challenge card is centered vertically in the content area; its height is a text
			// line, a coin sprite and padding inside the gradient corners, plus 8% of the screen
			// as spacing.
			int innerHeight = BitmapFont.lineHeights[1] + (PADDING_Y << 1) + coinSprites[0][0].height + MARGIN_Y;
			int boxHeight = innerHeight + (gradientCorners[0].height << 1) - 2;
			int rowHeight = boxHeight + percentHeight(8);
			listBottom = contentY + (contentHeight + rowHeight >> 1);
			listTop = contentY + (contentHeight - rowHeight >> 1);
			listItemHeight = listBottom - listTop;
			scrollBottom = footerY - 1;
			scrollTop = contentY;
			restoreSelection = true;
			wrapAround = false;
			break;
		}
		case TYPE_CARS:
			listTop = contentY + PADDING_Y;
			listBottom = footerY - 1 - PADDING_Y;
			scrollTop = listTop;
			scrollBottom = listBottom;
			listItemHeight = listBottom - listTop;
			restoreSelection = true;
			wrapAround = false;
			break;
		case TYPE_RESULT:
			animStep = 0;
			// Screen 8 shows times (mode 3); other TYPE_RESULT screens show records (mode 1).
			if (state == 8) {
				prepareResult(3);
				break;
			}
			prepareResult(1);
			break;
		case TYPE_RESULT_DETAIL:
			// The detail reveal starts at stage 11, TYPE_RESULT at stage 0.
			animStep = 11;
			prepareResult(2);
			break;
		case TYPE_PANEL:
		case TYPE_LIST:
			// Text and table lines are inset by the height of a scrollbar arrow at top and bottom.
			listTop = contentY + PADDING_Y + scrollbarArrows[0].height + 2;
			listBottom = contentY + contentHeight - (PADDING_Y + scrollbarArrows[0].height + 2);
			listItemHeight = BitmapFont.lineHeights[1];
			scrollTop = contentY;
			scrollBottom = contentY + contentHeight - 1;
			break;
		case TYPE_RECORDS:
			listTop = contentY + PADDING_Y + scrollbarArrows[0].height + 2;
			listBottom = footerY - 1 - PADDING_Y - scrollbarArrows[0].height - 2;
			scrollTop = contentY;
			scrollBottom = footerY - 1;
			// A record row is one font 2 line plus padding above and below the cell boxes and a
			// border.
			listItemHeight = BitmapFont.lineHeights[2] + PADDING_Y * 4 + 2;
			recordToggle = 0;
			// The first toggle happens after 30 frames.
			recordTimer = 30;
			break;
		case TYPE_NAME_ENTRY:
			// Name entry runs horizontally: listTop is the x of the first character box, and each
			// column is a space width plus margins.
			listTop = MARGIN_X + menuArrows2[0].width;
			listBottom = GameCanvas.screenWidth - listTop + 1;
			listItemHeight = BitmapFont.spaceWidths[1] + (MARGIN_X << 1) + 2;
			listItemHeight += MARGIN_X;
			smoothScroll = false;
			break;
		case TYPE_MESSAGE:
			// Stage 25 matches no case in updateResultAnim(), so the message screen has no reveal.
			animStep = 25;
			break;
		default:
			break;
		}
		// key masks used to step forward and back through the list
		keyNext = 2;
		keyPrev = 1;
		// Challenge cards are painted from the bottom up, and this screen uses the two masks
		// swapped.
		if (screenType == TYPE_CHALLENGE) {
			keyNext = 1;
			keyPrev = 2;
			return;
		}
		// Horizontal screens use a different pair of masks.
		if (screenType == TYPE_TAB || screenType == TYPE_NAME_ENTRY) {
			keyNext = 8;
			keyPrev = 4;
		}
	}

	/**
	 * Returns an upper-case copy of text; the argument itself is not changed.
	 */
	public static String upperCase(String text) {
		StringBuffer sb = new StringBuffer(text);
		int length = sb.length();
		for (int i = 0; i < length; i++) {
			char c = sb.charAt(i);
			// A character for which mapChar returns a value other than -1 is replaced by that
			// value; all others go through Character.toUpperCase.
			int mapped = GameState.mapChar(accentChars, c);
			if (mapped != -1) {
				sb.setCharAt(i, (char) mapped);
			} else {
				char upper = Character.toUpperCase(c);
				// A character whose upper case comes out as an inverted question mark is left as
				// it is.
				if (upper != '\u00bf') {
					sb.setCharAt(i, upper);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the data derived from menuItems once it is compacted: the bar row for TYPE_PLAIN,
	 * wrapped text for TYPE_PANEL and the two-column table for TYPE_LIST. The last two replace
	 * itemCount with a line count.
	 */
	private static void prepareItems() {
		switch (screenType) {
		case TYPE_PLAIN: {
			// Bars are at least 2 pixels wide, spaced one and a half widths apart across 60% of
			// the screen. E.g. on a 176 pixel screen: width 2, spacing 3, 105 / 3 = 35 bars, of
			// which the last 17 fade with steps of 2, 2 and 1 per channel.
			barWidth = Math.max(percentWidth(1), 2);
			barHeights = new int[percentWidth(60) / (barWidth + (barWidth >> 1))];
			fadeBars = barHeights.length >> 1;
			redStep = 45 / fadeBars;
			greenStep = 37 / fadeBars;
			blueStep = 24 / fadeBars;
			return;
		}
		case TYPE_PANEL: {
			// The wrap width leaves room for the scrollbar and eight margins.
			int width = GameCanvas.screenWidth - scrollbarArrows[1].width - (MARGIN_X << 3);
			String text = GameState.strings[menuItems[0][0]];
			// Some screens replace the item text with a formatted message: a car name, the player
			// name, the MIDlet-Version attribute, or a list of joined strings.
			if (state == 47 && GameState.selectedCarName != null) {
				text = GameState.formatMessage(286, new String[] { upperCase(GameState.selectedCarName) });
			} else if ((state == 55 || state == 56) && GameState.playerName != null) {
				text = GameState.fillMessage(280, upperCase(GameState.playerName));
			} else if (state == 38) {
				String ver = GameState.getAttribute("MIDlet-Version");
				// A missing MIDlet-Version attribute is shown as "?".
				if (ver == null) {
					ver = "?";
				}
				text = upperCase(GameState.fillMessage(236, ver));
			} else if (state == 54) {
				// Joins the strings from 237 on with blank lines between them: six strings in the
				// full version, four otherwise.
				int n = 6;
				if (!GameState.fullVersion) {
					n -= 2;
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < n; i++) {
					sb.append(GameState.strings[237 + i]);
					if (i < n - 1) {
						sb.append("\n\n");
					}
				}
				text = sb.toString();
			}
			textLines = GameState.wrapText(text, width, 1);
			itemCount = textLines.length;
			return;
		}
		case TYPE_LIST: {
			Vector vector = new Vector();
			Vector subVector = new Vector();
			itemCount = 0;
			leftColumnWidth = rightColumnWidth = 0;
			// First pass measures the widest text of each column so the width can be shared
			// between the two.
			for (int i = 0; i < menuItems.length; i++) {
				String text = GameState.strings[menuItems[i][0]];
				String subText;
				if (state == 24 || state == 32) {
					subText = CarTable.carNames[i];
				} else if (state == 26) {
					subText = GameState.secondaryNames[i];
				} else {
					subText = GameState.strings[menuItems[i][1]];
				}
				if (text != null && subText != null) {
					leftColumnWidth = Math.max(leftColumnWidth, BitmapFont.stringWidth(1, text));
					rightColumnWidth = Math.max(rightColumnWidth, BitmapFont.stringWidth(1, subText));
				}
			}
			int total = GameCanvas.screenWidth - scrollbarArrows[1].width - MARGIN_X * 6;
			// Split the width in proportion. E.g. 150 pixels with widest texts of 60 and 40 gives
			// columns of 90 and 60.
			leftColumnWidth = total * leftColumnWidth / (leftColumnWidth + rightColumnWidth);
			rightColumnWidth = total - leftColumnWidth;
			// Second pass wraps each item; an item takes as many rows as its taller column, plus
			// one separator row.
			for (int i = 0; i < menuItems.length; i++) {
				String text = GameState.strings[menuItems[i][0]];
				String subText;
				if (state == 24 || state == 32) {
					subText = CarTable.carNames[i];
				} else if (state == 26) {
					subText = GameState.secondaryNames[i];
				} else {
					subText = GameState.strings[menuItems[i][1]];
				}
				String[] lines = GameState.wrapText(text, leftColumnWidth, 1);
				String[] subLines = GameState.wrapText(subText, rightColumnWidth, 1);
				vector.addElement(lines);
				subVector.addElement(subLines);
				itemCount += Math.max(lines.length, subLines.length);
			}
			// One separator row per item.
			itemCount += menuItems.length;
			tableRows = new String[itemCount][2];
			int row = 0;
			for (int i = 0; i < vector.size(); i++) {
				String[] srcText = (String[]) vector.elementAt(i);
				for (int j = 0; j < srcText.length; j++) {
					tableRows[row + j][0] = srcText[j];
				}

				String[] subText = (String[]) subVector.elementAt(i);
				for (int j = 0; j < subText.length; j++) {
					tableRows[row + j][1] = subText[j];
				}

				// Skip past the item's rows and its blank separator.
				row += Math.max(srcText.length, subText.length) + 1;
			}

			// The trailing separator stays in tableRows but leaves the count. E.g. items of 2 and
			// 1 lines give 5 rows (0-1 first item, 2 gap, 3 second item, 4 gap) and itemCount 4.
			itemCount--;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Clears the screen to black, draws the view of the current type and then the footer line and
	 * subtitle on top of it.
	 */
	public static void paint(Graphics g) {
		GameState.drawBackground(g);
		g.setColor(0);
		GameCanvas.fillBox(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		switch (screenType) {
		case TYPE_PLAIN:
			paintList(g);
			break;
		case TYPE_TAB:
			paintChampionships(g);
			break;
		case TYPE_CHALLENGE:
			paintChallenges(g);
			break;
		case TYPE_CARS:
			paintCars(g);
			break;
		case TYPE_RESULT:
			paintResult(g);
			break;
		case TYPE_RESULT_DETAIL:
			paintResultDetails(g);
			break;
		case TYPE_PANEL:
			paintText(g);
			break;
		case TYPE_LIST:
			paintTable(g);
			break;
		case TYPE_IMAGE_GRID:
			paintCoins(g);
			break;
		case TYPE_RECORDS:
			paintRecords(g);
			break;
		case TYPE_NAME_ENTRY:
			paintNameEntry(g);
			break;
		case TYPE_MESSAGE:
			paintMessage(g);
			break;
		case TYPE_UNLOCKED:
			paintUnlocked(g);
			break;
		default:
			break;
		}

		paintSubtitle(g, 0, footerY, subtitle);
	}

	private static void paintList(Graphics g) {
		// Screen 5 draws no background image.
		if (state != 5 && menuBackground != null) {
			menuBackground.drawFrame(g, GameCanvas.screenWidth, headerY + headerHeight, Graphics.TOP | Graphics.RIGHT);
		}
		paintHeader(g, params[0], -1, false);
		int rowWidth = GameCanvas.screenWidth;
		int listX = percentWidth(5);
		int rowY = firstDrawPos;

		// Rows are clipped to the list area, so rows easing in during a smooth scroll stay out of
		// the header and arrow areas.
		GameState.setClip(g, 0, listTop, GameCanvas.screenWidth, listBottom - listTop);
		for (int i = firstDraw; i <= lastDraw; i++) {
			String text = GameState.strings[menuItems[i][0]];
			if (selectedIndex == i) {
				g.setColor(16225053);
				GameCanvas.fillBox(g, 0, rowY, rowWidth, listItemHeight);
				int textWidth = BitmapFont.stringWidth(0, text);
				// The bars span the row but leave a gap from one bar width before the text to one
				// bar width after it.
				paintBars(g, 0, rowY, listX - barWidth, listX + barWidth + textWidth);
				// The details panel of screen 5 is painted under a full-screen clip so the list
				// clip does not cut it.
				if (state == 5) {
					GameState.setClip(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					paintDetails(g);
					GameState.resetClip(g);
				}
			}

			BitmapFont.drawText(0, g, text, listX, rowY, Graphics.TOP | Graphics.LEFT);
			rowY += listItemHeight;
		}
		GameState.resetClip(g);

		// Arrows show that rows lie above or below the window.
		if (firstVisible > 0) {
			menuArrows[0].draw(g, listX, listTop - PADDING_Y - menuArrows[0].height);
		}
		if (lastVisible < menuItems.length - 1) {
			menuArrows[1].draw(g, listX, listBottom + PADDING_Y);
		}
		if (state == 10) {
			paintInfoPanel(g, listBottom + MARGIN_Y);
		}
	}

	/**
	 * Draws the details window for the selected item of screen 5: a title, a record line from
	 * CarTable.formatRecord, an animated coin and a prize line. Its width fits the widest line but
	 * is at least 45% of the screen, and while panelAnim is 1 its x comes from the growing
	 * panelWidth, so it slides in from the right edge. E.g. from 5 pixels the width doubles to 10,
	 * 20, 40, 80 and 160, which is then clamped to the window width.
	 */
	private static void paintDetails(Graphics g) {
		int titleHeight = GameCanvas.titleBarHeight > 0 ? GameCanvas.titleBarHeight : BitmapFont.lineBottoms[1];
		int panelHeight = titleHeight + BitmapFont.lineBottoms[1] * 2 + BitmapFont.lineHeights[1] * 4 + coinSprites[0][0].height
				+ MARGIN_Y * 3;
		int nameId = params[1];
		String record = CarTable.formatRecord(savedSelection[1], savedSelection[2], menuItems[selectedIndex][1]);
		String prize = menuItems[selectedIndex][2] + GameState.strings[192];

		String[] strings = { GameState.strings[nameId], GameState.strings[211], record, GameState.strings[212], prize };
		int textWidth = 0;
		for (int i = 0; i < strings.length; i++) {
			textWidth = Math.max(textWidth, BitmapFont.stringWidth(1, strings[i]));
		}

		int contentWidth = Math.max(textWidth, coinSprites[0][0].width) + (MARGIN_X << 1);
		int width = Math.max(percentWidth(45), contentWidth);
		if (panelWidth >= width) {
			panelWidth = width;
			panelAnim = 0;
		}
		int x = GameCanvas.screenWidth - PADDING_X - panelWidth;
		int y = contentY + (contentHeight - panelHeight >> 1) + GameCanvas.detailOffsetY;
		paintWindow(g, x, y, width, panelHeight);
		int textY = y + (MARGIN_Y + BitmapFont.lineBottoms[1]);
		int centerX = x + (width - 1 >> 1);
		BitmapFont.drawText(1, g, GameState.strings[nameId], centerX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += BitmapFont.lineBottoms[1] + BitmapFont.lineBottoms[1];
		BitmapFont.drawText(1, g, GameState.strings[211], centerX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += BitmapFont.lineHeights[1];
		BitmapFont.drawText(1, g, record, centerX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += BitmapFont.lineHeights[1] + MARGIN_Y;
		// Coin sprites are used in reverse item order: the last item gets coin 0.
		paintAnimated(g, coinSprites[menuItems.length - 1 - selectedIndex], centerX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += coinSprites[0][0].height + MARGIN_Y;
		BitmapFont.drawText(1, g, GameState.strings[212], centerX, textY, Graphics.TOP | Graphics.HCENTER);
		BitmapFont.drawText(1, g, prize, centerX, textY + BitmapFont.lineHeights[1], Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the info window of screen 10 below the list. While it slides in, its x is panelWidth
	 * pixels in from the right margin; once fully grown it is centered.
	 */
	private static void paintInfoPanel(Graphics g, int y) {
		int width = infoWidth + (MARGIN_X << 1) + 2;
		// The width is made even.
		if (width % 2 == 1) {
			width++;
		}
		// Height adds a margin above and below the text and the bottom border line.
		int height = infoHeight + (MARGIN_Y << 1) + 1;
		if (panelWidth >= width) {
			panelWidth = width;
			panelAnim = 0;
		}
		int x = panelWidth < width ? GameCanvas.screenWidth - MARGIN_X - panelWidth : GameCanvas.screenWidth - width >> 1;
		paintWindow(g, x, y, width, height);
		paintInfo(g, x + (1 + MARGIN_X),
				y + (MARGIN_Y + (GameCanvas.titleBarHeight > 0 ? GameCanvas.titleBarHeight : BitmapFont.lineBottoms[1])));
	}

	/**
	 * Draws a black window with a title bar of titleHeight above a body of the given height; the
	 * caller passes only the body height. The title bar holds four small staggered squares at its
	 * right, and the body gets side lines and a white bottom line.
	 */
	private static void paintWindow(Graphics g, int x, int y, int width, int height) {
		int titleHeight = GameCanvas.titleBarHeight > 0 ? GameCanvas.titleBarHeight : BitmapFont.lineBottoms[1];
		g.setColor(0);
		GameCanvas.fillBox(g, x, y, width, height + titleHeight);
		g.setColor(16225053);
		GameCanvas.fillBox(g, x, y, width, titleHeight);
		g.setColor(0);
		// Each square is half the inner height of the title bar; from the right edge leftwards
		// they alternate between a lower and an upper row.
		int size = titleHeight - (PADDING_Y << 1) >> 1;
		int top = y + PADDING_Y;
		GameCanvas.fillBox(g, x + width - PADDING_X - (size << 2), top, size, size);
		GameCanvas.fillBox(g, x + width - PADDING_X - size * 3, top + size, size, size);
		GameCanvas.fillBox(g, x + width - PADDING_X - (size << 1), top, size, size);
		GameCanvas.fillBox(g, x + width - PADDING_X - size, top + size, size, size);

		int bodyY = y + titleHeight;
		g.setColor(11316396);
		g.fillRect(x, bodyY, 1, height);
		g.fillRect(x + width - 1, bodyY, 1, height);
		g.setColor(16777215);
		g.fillRect(x, bodyY + height - 1, width, 1);
	}

	/**
	 * Every second frame each bar gets a new half height of listItemHeight / 8 plus
	 * GameState.randomInt(listItemHeight / 4).
	 */
	private static void updateBars() {
		if (barTimer == 0 && frameCounter % 10 == 0) {
			barTimer = barHeights.length - 1;
		}

		if (frameCounter % 2 == 0) {
			for (int i = 0; i < barHeights.length; i++) {
				barHeights[i] = (listItemHeight >> 3) + GameState.randomInt(listItemHeight >> 2);
			}
		}
	}

	// bars around the selected item, skipping the range covered by its text
	private static void paintBars(Graphics g, int x, int y, int gapStart, int gapEnd) {
		g.setColor(13266437);
		int barX = x;
		int centerY = y + (listItemHeight >> 1);
		int step = barWidth + (barWidth >> 1);
		// The solid colour 13266437 packs these same channels 202, 110 and 5, so the fade
		// continues from it; each of the last fadeBars bars adds the per-channel steps, e.g. 17
		// bars with steps 2, 2 and 1 end at 236, 144 and 22.
		int red = 202, green = 110, blue = 5;

		for (int i = 0; i < barHeights.length; i++) {
			if (i > barHeights.length - 1 - fadeBars) {
				red += redStep;
				green += greenStep;
				blue += blueStep;
				barColor = red << 16 | green << 8 | blue;
				g.setColor(barColor);
			}
			if (barX < gapStart || barX > gapEnd) {
				// Each bar is twice its stored half height, centered on the middle of the row.
				GameCanvas.fillBox(g, barX, centerY - barHeights[i], barWidth, barHeights[i] << 1);
			}
			barX += step;
		}
	}

	/**
	 * Tiles the not-allowed icon over the rectangle under a clip, so partial tiles at the right
	 * and bottom edges stay inside it; notAllowedIcon must be loaded.
	 */
	private static void paintLocked(Graphics g, int x, int y, int width, int height) {
		GameState.setClip(g, x, y, width, height);
		for (int px = x; px < x + width; px += notAllowedIcon.width) {
			for (int py = y; py < y + height; py += notAllowedIcon.height) {
				notAllowedIcon.draw(g, px, py);
			}
		}
		GameState.resetClip(g);
	}

	/**
	 * Draws the championship cards side by side, one column per item starting at x = firstDrawPos.
	 * The inner box shows the best coin earned if there is one, otherwise lap labels and the lap
	 * count on unlocked cards; locked cards are covered by the tiled icon and a text. The selected
	 * card also gets running arrows, and every card its location icon or name at the bottom.
	 */
	private static void paintChampionships(Graphics g) {
		paintHeader(g, 114, -1, false);

		int columnStep = listItemHeight;
		int x = firstDrawPos;
		int cardY = percentHeight(16);
		int cardWidth = columnStep - percentWidth(10);
		int cardHeight = percentHeight(67);
		int corner = gradientCorners[0].width;
		int innerWidth = cardWidth - (corner << 1) + 2;
		int innerY = cardY + corner;
		int labelWidth = percentWidth(35);
		// High detail adds padding and margins around the labels; the y positions below stack
		// downward from innerY.
		int labelHeight = BitmapFont.lineHeights[1] + (GameCanvas.highDetail ? PADDING_Y << 1 : 0);
		int topLabelY = innerY + (GameCanvas.highDetail ? MARGIN_Y : 0);
		int countY = topLabelY + labelHeight + (GameCanvas.highDetail ? MARGIN_Y : 0);
		int bottomLabelY = countY + BitmapFont.lineHeights[2] + (GameCanvas.highDetail ? MARGIN_Y : 0);
		int innerHeight = bottomLabelY + labelHeight - innerY + (GameCanvas.highDetail ? MARGIN_Y : 0);
		for (int i = firstDraw; i <= lastDraw; i++) {
			int laps = menuItems[i][1];
			int lessLabel, moreLabel;
			if (laps == 1) {
				lessLabel = 115;
				moreLabel = 116;
			} else {
				lessLabel = 117;
				moreLabel = 118;
			}

			int style = i == selectedIndex ? 0 : 1;

			if (menuEnabled[i]) {
				paintGradientButton(g, x, cardY, cardWidth, cardHeight, style);
			}

			int innerX = x + corner - 1;
			int[] results = CarTable.results[i];
			// The best result is the smallest value in CarTable.results[i] below 5; 5 stands for
			// none, and only 0 to 4 pick a coin.
			int best = 5;
			for (int j = 0; j < results.length; j++) {
				if (results[j] < best) {
					best = results[j];
				}
			}
			if (best < 5 && best >= 0) {
				g.setColor(0);
				paintOutline(g, innerX, innerY, innerWidth, innerHeight);
				coinSprites[best][0].drawFrame(g, innerX + (innerWidth - coinSprites[best][0].width >> 1),
						innerY + (innerHeight - coinSprites[best][0].height >> 1), Graphics.TOP | Graphics.LEFT);
			} else if (menuEnabled[i]) {
				g.setColor(0);
				paintOutline(g, innerX, innerY, innerWidth, innerHeight);
				if (GameCanvas.highDetail) {
					int clipY = topLabelY + labelHeight;
					GameState.setClip(g, 0, clipY, GameCanvas.screenWidth, bottomLabelY - clipY);
					rhombus.drawFrame(g, innerX + (innerWidth - rhombus.width >> 1), innerY + (innerHeight - rhombus.height >> 1),
							Graphics.TOP | Graphics.LEFT);
					GameState.resetClip(g);
				}
				int labelX = innerX + (innerWidth - labelWidth >> 1);
				paintLabel(g, lessLabel, labelX, topLabelY, labelWidth, labelHeight, GameCanvas.highDetail ? PADDING_Y : 0);
				BitmapFont.drawText(2, g, "" + laps, innerX + (innerWidth >> 1), countY, Graphics.TOP | Graphics.HCENTER);
				paintLabel(g, moreLabel, labelX, bottomLabelY, labelWidth, labelHeight, GameCanvas.highDetail ? PADDING_Y : 0);
			}

			if (!menuEnabled[i]) {
				paintLocked(g, x, cardY, cardWidth, cardHeight);
			}

			// running arrows under the selected card point towards the neighbouring unlocked cards
			if (i == selectedIndex) {
				int arrowTop = innerY + innerHeight + MARGIN_Y + 1;
				int arrowY = arrowTop + championshipArrows[0].height;
				boolean nextEnabled = false;
				int offset = 0;
				GameState.setClip(g, innerX, arrowTop, innerWidth, championshipArrows[0].height);
				// Arrows repeat every width + 1 pixels, so wrapping the offset at that spacing
				// loops the motion without a jump.
				if (arrowOffset > championshipArrows[0].width + 1) {
					arrowOffset = 0;
				}
				if (i + 1 < menuEnabled.length) {
					nextEnabled = menuEnabled[i + 1];
				}
				// The first card points only to the right, an unlocked middle card whose next card is
				// unlocked too points both ways, and any other card points only to the left.
				if (i == 0) {
					do {
						championshipArrows[0].drawFrame(g, innerX + corner - championshipArrows[0].width + offset + arrowOffset, arrowY,
								Graphics.BOTTOM | Graphics.HCENTER);
					} while ((offset += championshipArrows[0].width + 1) < innerWidth + championshipArrows[0].width + 1);
				} else if (i != menuEnabled.length - 1 && nextEnabled && menuEnabled[i]) {
					// Each half gets its own clip, so the run pointing left and the run pointing
					// right meet in the middle.
					GameState.setClip(g, innerX, arrowTop, innerWidth >> 1, championshipArrows[0].height);
					int leftOffset = -championshipArrows[0].width;
					do {
						championshipArrows[1].drawFrame(g, innerX + (innerWidth >> 1) - leftOffset - arrowOffset, arrowY,
								Graphics.BOTTOM | Graphics.RIGHT);
					} while ((leftOffset += championshipArrows[0].width + 1) < (innerWidth >> 1) + championshipArrows[0].width + 1);
					GameState.popClip();

					GameState.setClip(g, innerX + (innerWidth >> 1), arrowTop, innerWidth >> 1, championshipArrows[0].height);
					int rightOffset = -championshipArrows[0].width;
					do {
						championshipArrows[0].drawFrame(g, innerX + (innerWidth >> 1) + rightOffset + arrowOffset, arrowY,
								Graphics.BOTTOM | Graphics.LEFT);
					} while ((rightOffset += championshipArrows[0].width + 1) < (innerWidth >> 1) + championshipArrows[0].width + 1);
					GameState.popClip();
				} else {
					do {
						championshipArrows[1].drawFrame(g, innerX + corner + innerWidth - offset - arrowOffset, arrowY,
								Graphics.BOTTOM | Graphics.HCENTER);
					} while ((offset += championshipArrows[0].width + 1) < innerWidth + championshipArrows[0].width + 1);
				}

				// With arrowDelay reset to 1 each time, arrowOffset advances one pixel per frame
				// while this card is selected.
				arrowDelay--;
				if (arrowDelay <= 0) {
					arrowOffset++;
					arrowDelay = 1;
				}
				GameState.resetClip(g);
			}

			if (!menuEnabled[i]) {
				g.setColor(0);
				paintOutline(g, innerX, innerY, innerWidth, innerHeight);
				BitmapFont.drawText(1, g, GameState.strings[284], x + (cardWidth >> 1),
						innerY + (innerHeight - BitmapFont.lineHeights[1]) / 2, Graphics.TOP | Graphics.HCENTER);
			}

			// Without the optional icon sheet, the location name is wrapped to the card and drawn
			// upward from the card's bottom.
			if (locationIcons != null) {
				ImageSheet icon = locationIcons[menuItems[i][2]];
				icon.drawFrame(g, x + (cardWidth >> 1), cardY + cardHeight - MARGIN_Y, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				String[] lines = GameState.wrapText(GameState.strings[CarTable.locationNames[menuItems[i][2]]], cardWidth - 4, 1);
				int lineY = cardY + cardHeight - MARGIN_Y - BitmapFont.lineHeights[1];
				for (int j = lines.length - 1; j >= 0; j--) {
					BitmapFont.drawText(1, g, lines[j], x + (cardWidth >> 1), lineY, Graphics.BOTTOM | Graphics.HCENTER);
					lineY -= BitmapFont.lineHeights[1];
				}
			}

			x += columnStep;
		}
	}

	/**
	 * Fills the box in the current colour and adds one-pixel rows above and below it, inset by one
	 * pixel, so the corners look rounded.
	 */
	private static void paintOutline(Graphics g, int x, int y, int width, int height) {
		GameCanvas.fillBox(g, x, y, width, height);
		GameCanvas.fillBox(g, x + 1, y - 1, width - 2, 1);
		GameCanvas.fillBox(g, x + 1, y + height, width - 2, 1);
	}

	/**
	 * In high detail, outlines the label in white as a bar with pointed ends reaching tip = height
	 * / 3 + 1 pixels out on each side. The text is centered horizontally and moved down by
	 * textOffsetY.
	 */
	private static void paintLabel(Graphics g, int textId, int x, int y, int width, int height, int textOffsetY) {
		if (GameCanvas.highDetail) {
			int tip = height / 3 + 1;
			int tipY = y + tip;
			int bottom = y + height - 1;
			int tipBottom = bottom - tip;
			g.setColor(16777215);
			g.drawLine(x - tip, tipY, x, y);
			g.drawLine(x - tip, tipY, x - tip, tipBottom);
			g.drawLine(x - tip, tipBottom, x, bottom);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, bottom, x + width, bottom);
			int right = x + width;
			g.drawLine(right, y, right + tip, tipY);
			g.drawLine(right + tip, tipY, right + tip, tipBottom);
			g.drawLine(right + tip, tipBottom, right, bottom);
		}
		String text = GameState.strings[textId];
		BitmapFont.drawText(1, g, text, x + (width - BitmapFont.stringWidth(1, text) >> 1), y + textOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the challenge cards from the bottom of the screen upward: the first drawn card ends at
	 * screenHeight - firstDrawPos and each later one sits one row higher. Each card has a gradient
	 * or locked background, a black text box with the title, either an animated coin with points
	 * or string 120 when menuItems[i][2] is -1 or below, and the challenge icon to the right.
	 */
	private static void paintChallenges(Graphics g) {
		paintHeader(g, 119, -1, false);
		paintScrollbar(g, MARGIN_X, contentY + PADDING_Y);

		int cardX = percentWidth(12);
		int cardBottom = GameCanvas.screenHeight - firstDrawPos;
		int corner = gradientCorners[0].width;
		int iconSpace = challengeIcons[0].width + (MARGIN_X << 1);
		int cardWidth = percentWidth(76);
		int cardHeight = listItemHeight - percentHeight(8);
		int innerWidth = percentWidth(76) - iconSpace - corner + 1;
		int innerHeight = cardHeight - (corner << 1) + 2;
		int cardOffsetY = percentHeight(4);
		int iconOffsetY = cardHeight - challengeIcons[0].height >> 1;

		GameState.setClip(g, 0, headerHeight, GameCanvas.screenWidth, contentHeight);
		for (int i = firstDraw; i <= lastDraw; i++) {
			int style = i == selectedIndex ? 0 : 1;
			int rowY = cardBottom - listItemHeight + cardOffsetY;

			if (menuEnabled[i]) {
				paintGradientButton(g, cardX, rowY, cardWidth, cardHeight, style);
			}

			if (!menuEnabled[i]) {
				paintLocked(g, cardX, rowY, cardWidth, cardHeight);
			}

			g.setColor(0);
			int boxX = cardX + corner - 1;
			int boxY = rowY + corner - 1;
			GameCanvas.fillBox(g, boxX + 1, boxY, innerWidth - 2, innerHeight);
			GameCanvas.fillBox(g, boxX, boxY + 1, innerWidth, innerHeight - 2);

			int textCenterX = boxX + (innerWidth >> 1);
			int coin = menuItems[i][2];
			if (coin > -1) {
				int coinX = textCenterX - (coinSprites[0][0].height >> 1);
				int coinY = boxY + PADDING_Y + BitmapFont.lineHeights[1] + PADDING_Y;
				paintAnimated(g, coinSprites[coin], coinX, coinY, Graphics.TOP | Graphics.LEFT);

				// Points come from CarTable.points for the entry saved at savedSelection[1]; a
				// small "K" in font 3 sits left of the number.
				String pointsText = "" + CarTable.points[savedSelection[1]][i];
				int pointsX = boxX + innerWidth - MARGIN_X - BitmapFont.stringWidth(1, pointsText);
				int pointsY = boxY + innerHeight - BitmapFont.lineHeights[1];
				BitmapFont.drawText(3, g, "K", pointsX - PADDING_X - BitmapFont.stringWidth(3, "K"),
						boxY + innerHeight - BitmapFont.lineHeights[3] - PADDING_Y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawText(1, g, pointsText, pointsX, pointsY, Graphics.TOP | Graphics.LEFT);
			} else {
				BitmapFont.drawText(1, g, GameState.strings[120], textCenterX, boxY + innerHeight - MARGIN_Y,
						Graphics.BOTTOM | Graphics.HCENTER);
			}

			BitmapFont.drawText(1, g, GameState.strings[menuItems[i][1]], textCenterX, boxY + PADDING_Y, Graphics.TOP | Graphics.HCENTER);
			challengeIcons[menuItems[i][4]].draw(g, boxX + innerWidth + MARGIN_X, rowY + iconOffsetY);
			cardBottom -= listItemHeight;
		}
		GameState.resetClip(g);
	}

	/**
	 * Shows the money box (not on screen 14) and, for each car in the window, its background,
	 * icon, optional logo, a price label with lock icon when menuItems[i][12] is above -1, and
	 * four stat bars. Cars stack vertically from firstDrawPos, clipped to the content area.
	 */
	private static void paintCars(Graphics g) {
		paintHeader(g, 121, -1, false);
		String s = String.valueOf(CarTable.money[0]) + " " + GameState.strings[192];
		int moneyWidth = BitmapFont.stringWidth(1, s);

		// Native fonts skip the 3 pixel nudge.
		int statusY = contentY - MARGIN_Y - BitmapFont.lineBottoms[1] - PADDING_Y + (GameCanvas.nativeFont ? 0 : 3);

		if (state != 14) {
			// A white box with a black box inside it, both extending left of the text, frames the
			// money amount.
			g.setColor(16777215);
			g.fillRect(GameCanvas.screenWidth - MARGIN_X - 2 - moneyWidth - (moneyWidth >> 1) - 1, statusY - 1,
					moneyWidth + (moneyWidth >> 1) + 3, BitmapFont.lineHeights[1]);

			g.setColor(0);
			int slant = moneyWidth / 3;
			g.fillRect(GameCanvas.screenWidth - MARGIN_X - 2 - moneyWidth - slant, statusY, moneyWidth + slant + 1,
					BitmapFont.lineHeights[1] - 2);

			BitmapFont.drawText(1, g, s, GameCanvas.screenWidth - MARGIN_X - 2 - moneyWidth, statusY - 1, Graphics.TOP | Graphics.LEFT);
		}

		int x = MARGIN_X;

		paintScrollbar(g, x, listTop);

		x += scrollbarArrows[1].width + MARGIN_X;

		GameState.setClip(g, 0, contentY, GameCanvas.screenWidth, contentHeight);

		int y1 = firstDrawPos + scrollbarArrows[0].height + 2;

		for (int i = firstDraw; i <= lastDraw; i++) {
			carSelectionBg.draw(g, x, y1);

			ImageSheet icon = carIcons[menuItems[i][11]];
			icon.draw(g, x + (carSelectionBg.width >> 1) - (icon.width >> 1), y1 + (carSelectionBg.height >> 1) - (icon.height >> 1));

			if (carLogos != null) {
				carLogos[menuItems[i][11]].draw(g, x + 1, y1 + 1);
			}

			if (state != 14 && menuItems[i][12] > -1) {
				String priceText = " " + CarTable.prices[i] + " " + GameState.strings[192];
				int labelWidth = BitmapFont.stringWidth(1, priceText) + 2;
				int labelHeight = BitmapFont.lineBottoms[1];

				g.setColor(16777215);
				g.fillRect(x + carSelectionBg.width - labelWidth - 2, y1 + carSelectionBg.height - labelHeight - 2, labelWidth + 2,
						labelHeight + 2);

				// On screen 3 the price label of a disabled car is drawn in red.
				if (state == 3 && !menuEnabled[i]) {
					g.setColor(16711680);
				} else {
					g.setColor(0);
				}

				// the price blinks after trying to buy a locked car
				if (lockBlink <= 0 || (lockBlink & 1) == 0) {
					g.fillRect(x + carSelectionBg.width - labelWidth - 1, y1 + carSelectionBg.height - labelHeight - 1, labelWidth,
							labelHeight);
					BitmapFont.drawText(1, g, priceText, x + carSelectionBg.width - 2,
							y1 + carSelectionBg.height - (GameCanvas.nativeFont ? 2 : 0), Graphics.BOTTOM | Graphics.RIGHT);
				}

				// lockBlink counts down once per priced row painted, and the odd values 7, 5, 3
				// and 1 hide the price, so a value of 8 with one priced row in view hides it on
				// four frames.
				if (lockBlink > 0) {
					lockBlink--;
				}

				lockIcon.draw(g, GameCanvas.screenWidth - (MARGIN_X << 1) - lockIcon.width, y1);
			}

			int y2 = y1 + (carSelectionBg.height + MARGIN_Y);
			// The four stats are taken from columns 1, 3, 2 and 4 of the item; each block is a
			// label line plus the segment row.
			paintStat(g, x + PADDING_X, y2, 122, menuItems[i][1]);
			int y3 = y2 + (BitmapFont.lineBottoms[1] + statOn.height + (PADDING_Y << 1) + GameCanvas.statSpacing);
			paintStat(g, x + PADDING_X, y3, 123, menuItems[i][3]);

			int y4 = y3 + (BitmapFont.lineBottoms[1] + statOn.height + (PADDING_Y << 1) + GameCanvas.statSpacing);
			paintStat(g, x + PADDING_X, y4, 127, menuItems[i][2]);

			int y5 = y4 + (BitmapFont.lineBottoms[1] + statOn.height + (PADDING_Y << 1) + GameCanvas.statSpacing);
			paintStat(g, x + PADDING_X, y5, 124, menuItems[i][4]);

			// The next car starts below the last stat block, with room for two scrollbar arrow
			// heights.
			y1 = y5 + (scrollbarArrows[0].height + 2 << 1) + GameCanvas.carRowSpacing;
		}

		GameState.resetClip(g);
	}

	/**
	 * Draws the label and a row of 10 segments: the first value segments use statOn and the rest
	 * statOff, so values of 10 or more fill the row and 0 or less leave it empty.
	 */
	private static void paintStat(Graphics g, int x, int y, int labelId, int value) {
		BitmapFont.drawText(1, g, GameState.strings[labelId], x, y, Graphics.TOP | Graphics.LEFT);

		int barY = y + BitmapFont.lineBottoms[1] + PADDING_Y + GameCanvas.statSpacing;
		for (int i = 0; i < 10; i++) {
			if (i < value) {
				statOn.draw(g, x + i * statOn.width, barY);
			} else {
				statOff.draw(g, x + i * statOn.width, barY);
			}
		}
	}

	/**
	 * Builds the info rows for screen 10, works out how many lines fit on a page, and runs
	 * updateInfo() once in state 0 so the first page is laid out before the first paint.
	 */
	private static void prepareInfo() {
		if (screenType != TYPE_CARS && state == 10) {
			buildInfoRows();
		}
		infoLines = infoHeight / BitmapFont.lineHeights[1];
		infoState = 0;
		updateInfo();
	}

	private static void buildInfoRows() {
		int car = savedSelection[14];
		byte cup = CarTable.currentCup;
		byte race = CarTable.currentRace;
		byte track = CarTable.raceTracks[cup][race];
		// The car, cup and track values are clamped to 0 before they index the string tables.
		int carIndex = Math.max(0, car);
		int cupIndex = Math.max(0, cup);
		int trackIndex = Math.max(0, track);
		int time = CarTable.recordTimes[trackIndex];
		String record;
		// A record time of -1 shows a placeholder.
		if (time == -1) {
			record = "-:--.--";
		} else {
			record = RaceGame.formatTime(time, true, false) + " ("
					+ GameState.strings[CarTable.nameIndex[CarTable.recordHolders[trackIndex]]] + ")";
		}
		// The null row starts a new page when updateInfo() rewraps the rows.
		infoRows = new String[][] { { GameState.strings[148], GameState.strings[CarTable.locationNames[cupIndex]] },
				{ GameState.strings[149], GameState.strings[CarTable.trackNames[trackIndex]] },
				{ GameState.strings[150], GameState.strings[CarTable.nameIndex[carIndex]] }, null,
				{ GameState.strings[151], record },
				{ GameState.strings[152], CarTable.currentTrack == trackIndex ? GameState.strings[249] : GameState.strings[250] } };
		infoWidth = GameCanvas.screenWidth - percentWidth(10);
		int titleHeight = GameCanvas.titleBarHeight > 0 ? GameCanvas.titleBarHeight : BitmapFont.lineBottoms[1];
		// Height is what remains between the list and the footer after margins, title bar and
		// border, trimmed to whole lines: e.g. 50 pixels with 12 pixel lines becomes 48, four
		// lines.
		infoHeight = footerY - 1 - (MARGIN_Y << 1) - listBottom;
		infoHeight -= titleHeight + 1 + (MARGIN_Y << 1);
		infoHeight -= infoHeight % BitmapFont.lineHeights[1];
	}

	// state 0 lays the rows out in pages, state 1 waits, state 2 slides to the next page
	private static void updateInfo() {
		if (infoState == 0) {
			int leftWidth = 0;
			int rightWidth = 0;
			for (int i = 0; i < infoRows.length; i++) {
				if (infoRows[i] != null) {
					leftWidth = Math.max(leftWidth, BitmapFont.stringWidth(1, infoRows[i][0]));
					rightWidth = Math.max(rightWidth, BitmapFont.stringWidth(1, infoRows[i][1]));
				}
			}
			int left = leftWidth + PADDING_X;
			int right = rightWidth + PADDING_X;
			// Only when label plus value overflow the width are both columns narrowed, each by
			// half the overflow, and the rows rewrapped into pages; otherwise infoRows is used as
			// built and a null row is just a blank line.
			int overflow = left + right - infoWidth;
			if (overflow > 0) {
				int half = overflow >> 1;
				int[] widths = { left - half, right - half };
				String[][] rows = new String[infoRows.length << 1][2];
				int row = 0;
				for (int i = 0; i < infoRows.length; i++) {
					if (infoRows[i] == null) {
						// A null row pads up to the start of the next page, unless the row count
						// already sits on one.
						if (row % infoLines != 0) {
							row += infoLines - row % infoLines;
						}
					} else {
						for (int col = 0; col < 2; col++) {
							String[] lines = GameState.wrapText(infoRows[i][col], widths[col], 1);
							if ((row + lines.length) % infoLines < row % infoLines && (row + lines.length) % infoLines != 0
									&& lines.length <= infoLines) {
								row += infoLines - row % infoLines;
							}
						}
						int end = 0;
						for (int col = 0; col < 2; col++) {
							String[] lines = GameState.wrapText(infoRows[i][col], widths[col], 1);
							// The buffer starts at twice the row count and doubles when a long
							// wrap needs more.
							if (row + lines.length > rows.length) {
								String[][] grown = new String[rows.length << 1][2];
								System.arraycopy(rows, 0, grown, 0, rows.length);
								rows = grown;
							}
							for (int k = 0; k < lines.length; k++) {
								rows[row + k][col] = lines[k];
							}
							end = Math.max(end, row + lines.length);
						}
						// The next item starts below this item's taller column.
						row = end;
					}
				}
				// Trim to the rows used.
				infoRows = new String[row][2];
				System.arraycopy(rows, 0, infoRows, 0, row);
			}
			infoFirst = 0;
			infoLast = infoLines - 1;
			infoTimer = 30;
			infoState = 1;
			return;
		}
		if (infoState == 1) {
			// The wait lasts 31 frames, since the timer is tested before it is decremented; key
			// 16384 sets it to 0 so the page moves on at the next frame.
			if (infoTimer-- == 0) {
				infoTimer = 30;
				infoSlide = 0;
				// While infoPaused is non-zero the wait just restarts.
				if (infoPaused == 0) {
					infoState = 2;
					return;
				}
			}
		} else {
			// Slides by a seventh of the screen width per frame until the page has moved its width
			// plus a 5% gap, then shows the next page, wrapping to the first after the last.
			infoSlide += GameCanvas.screenWidth / 7;
			int limit = infoWidth + percentWidth(5);
			if (infoSlide > limit) {
				infoState = 1;
				infoFirst = infoLast + 1;
				if (infoFirst >= infoRows.length) {
					infoFirst = 0;
				}
				infoLast = infoFirst + infoLines - 1;
			}
		}
	}

	private static void paintInfo(Graphics g, int x, int y) {
		// While sliding, the current page is drawn shifted left and clipped to the part still in
		// the panel, and the next page enters from the right after a 5% gap.
		if (infoState == 2) {
			GameState.setClip(g, x, y, infoWidth - infoSlide, infoHeight);
			paintInfoRows(g, x - infoSlide, y, infoWidth, infoRows, infoFirst, infoLast);
			GameState.popClip();
			GameState.setClip(g, x + infoWidth - infoSlide + percentWidth(5), y, Math.max(0, infoSlide - percentWidth(5)), infoHeight);
			int next = infoLast + 1;
			if (next >= infoRows.length) {
				next = 0;
			}
			int nextLast = Math.min(next + infoLines, infoRows.length - 1);
			paintInfoRows(g, x + infoWidth - infoSlide + percentWidth(5), y, infoWidth, infoRows, next, nextLast);
			GameState.resetClip(g);
			return;
		}
		paintInfoRows(g, x, y, infoWidth, infoRows, infoFirst, infoLast);
	}

	/**
	 * Draws rows from through to, clamped to the array: labels left-aligned at x, values
	 * right-aligned at x + width. Null rows and cells still take up a line.
	 */
	private static void paintInfoRows(Graphics g, int x, int y, int width, String[][] rows, int from, int to) {
		int last = Math.min(to, rows.length - 1);
		for (int i = from; i <= last; i++) {
			if (rows[i] != null) {
				String left = rows[i][0];
				String right = rows[i][1];
				if (left != null) {
					BitmapFont.drawText(1, g, left, x, y, Graphics.TOP | Graphics.LEFT);
				}
				if (right != null) {
					BitmapFont.drawText(1, g, right, x + width, y, Graphics.TOP | Graphics.RIGHT);
				}
			}
			y += BitmapFont.lineHeights[1];
		}
	}

	/**
	 * Builds the result lines for a mode: mode 1 two record lines from CarTable.formatRecord, mode
	 * 2 four label and amount pairs with thousands separators, mode 3 two times with a placeholder
	 * for values of 0 or less. resultLeft and resultRight are the edges of the widest line
	 * centered on the screen; e.g. a 176 pixel screen and a widest line of 100 give 38 and 138.
	 */
	private static void prepareResult(int mode) {
		String[] lines = null;
		int[] fonts = null;
		if (mode == 1) {
			lines = new String[4];
			lines[0] = GameState.strings[211];
			lines[1] = CarTable.formatRecord(CarTable.resultCup, CarTable.resultRace, params[0]);
			lines[2] = GameState.strings[182];
			lines[3] = CarTable.formatRecord(CarTable.resultCup, CarTable.resultRace, params[1]);
			fonts = new int[] { 0, 3, 0, 3 };
		} else if (mode == 2) {
			lines = new String[] { GameState.strings[190], formatThousands(params[0]) + GameState.strings[192],
					GameState.strings[191], formatThousands(params[1]) + GameState.strings[192], GameState.strings[188],
					formatThousands(params[2]) + GameState.strings[193], GameState.strings[189],
					formatThousands(params[3]) + GameState.strings[193] };
			fonts = new int[] { 1, 3, 1, 3, 1, 3, 1, 3 };
		} else if (mode == 3) {
			int time = params[0];
			int best = params[1];
			lines = new String[4];
			lines[0] = GameState.strings[211];
			lines[1] = time > 0 ? RaceGame.formatTime(time, true, false) : "-:--.--";
			lines[2] = GameState.strings[182];
			lines[3] = best > 0 ? RaceGame.formatTime(best, true, false) : "-:--.--";
			fonts = new int[] { 0, 3, 0, 3 };
		}
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = BitmapFont.stringWidth(fonts[i], lines[i]);
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		resultLeft = GameCanvas.screenWidth - maxWidth >> 1;
		resultRight = GameCanvas.screenWidth - (GameCanvas.screenWidth - maxWidth >> 1);
		resultLines = lines;
	}

	// advances the line-by-line reveal of the result screens
	private static void updateResultAnim() {
		switch (animStep) {
		// Stages 0 and 11 reset the counter and fall through into the first slide.
		case 0:
		case 11:
			animValue = 0;
			animStep++;
			// falls through
		case 1:
		case 5:
			// Slide stages double animValue from 4 until it passes half the screen. E.g. on a 176
			// pixel screen: 4, 8, 16, 32, 64, and then 128 ends the stage.
			if (animValue == 0) {
				animValue = 4;
			} else {
				animValue <<= 1;
			}
			if (animValue > GameCanvas.screenWidth >> 1) {
				animValue = 0;
				animStep++;
				return;
			}
			break;
		case 2:
		case 4:
		case 6:
		case 13:
		case 19:
			// Pause stages of 8 frames.
			if (++animValue == 8) {
				animValue = 0;
				animStep++;
				return;
			}
			break;
		case 3:
		case 7:
		case 9:
		case 14:
		case 16:
		case 20:
		case 22:
		case 24:
			// Stages that only advance; the paint code shows the next line from the following
			// stage on.
			animStep++;
			return;
		case 8:
		case 15:
		case 17:
		case 21:
		case 23:
			// Pauses of 10 frames. After stage 8 the TYPE_RESULT reveal rests at 10; after 23 the
			// detail reveal moves on through 24 to 25.
			if (++animValue == 10) {
				animValue = 0;
				animStep++;
			}
			break;
		case 12:
		case 18:
			// Fast slides multiply animValue by 8 each frame, starting from 6, or from the 4 left
			// by the fall-through out of stage 11.
			if (animValue == 0) {
				animValue = 6;
			} else {
				animValue <<= 3;
			}
			if (animValue > GameCanvas.screenWidth >> 1) {
				animValue = 0;
				animStep++;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the TYPE_RESULT reveal: stage 1 slides the first label in from the left, stage 3 adds
	 * its value, stage 5 slides in the second label, stage 7 adds its value, and stage 9 adds the
	 * wrapped message made of string params[2] and the optional params[3]. At stage 0 only the
	 * header is drawn.
	 */
	private static void paintResult(Graphics g) {
		paintHeader(g, 181, -1, true);

		String text = GameState.strings[params[2]];
		if (params[3] != -1) {
			text = text + "\n" + GameState.strings[params[3]];
		}

		String[] subtitleLines = GameState.wrapText(text, GameCanvas.screenWidth - (MARGIN_X << 1), 0);

		int blockHeight = BitmapFont.lineHeights[0] * (subtitleLines.length + 2) + BitmapFont.lineBottoms[0]
				+ (BitmapFont.lineHeights[3] << 1);
		// The spare height is split in three: above the figures, between the figures and the
		// message, and below.
		int gap = (contentHeight - blockHeight) / 3;
		int y = contentY + gap;

		if (animStep == 0) {
			return;
		}

		int x;
		if (animStep == 1) {
			// During the slide the right end of the line sits at animValue - (screenWidth / 2 -
			// resultLeft).
			x = animValue - BitmapFont.stringWidth(0, resultLines[0]) - ((GameCanvas.screenWidth >> 1) - resultLeft);
		} else {
			x = resultLeft;
		}

		BitmapFont.drawText(0, g, resultLines[0], x, y, Graphics.TOP | Graphics.LEFT);
		y += BitmapFont.lineHeights[0];

		if (animStep >= 3) {
			BitmapFont.drawText(3, g, resultLines[1], x, y, Graphics.TOP | Graphics.LEFT);
		}

		y += BitmapFont.lineHeights[3] + BitmapFont.lineBottoms[0];
		if (animStep >= 5) {
			if (animStep == 5) {
				x = animValue - BitmapFont.stringWidth(0, resultLines[2]) - ((GameCanvas.screenWidth >> 1) - resultLeft);
			} else {
				x = resultLeft;
			}

			BitmapFont.drawText(0, g, resultLines[2], x, y, Graphics.TOP | Graphics.LEFT);
		}

		y += BitmapFont.lineHeights[0];
		if (animStep >= 7) {
			BitmapFont.drawText(3, g, resultLines[3], x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (animStep >= 9) {
			y += BitmapFont.lineHeights[3] + gap;
			for (int i = 0; i < subtitleLines.length; i++) {
				int lineX = GameCanvas.screenWidth - BitmapFont.stringWidth(0, subtitleLines[i]) >> 1;
				BitmapFont.drawText(0, g, subtitleLines[i], lineX, y, Graphics.TOP | Graphics.LEFT);
				y += BitmapFont.lineHeights[0];
			}
		}
	}

	/**
	 * Draws the TYPE_RESULT_DETAIL reveal with lines right-aligned at resultRight: stage 12 slides
	 * in the first label, 14 adds its value, 16 adds the second pair, 18 slides in the third
	 * label, 20 adds its value, 22 adds the last pair, and 24 adds the wrapped message of string
	 * params[4] at the top.
	 */
	private static void paintResultDetails(Graphics g) {
		paintHeader(g, 181, -1, true);

		String[] subtitleLines = GameState.wrapText(GameState.strings[params[4]], GameCanvas.screenWidth - (MARGIN_X << 1), 0);
		int textHeight = BitmapFont.lineHeights[0] * subtitleLines.length;
		int blockHeight = textHeight + (BitmapFont.lineHeights[1] << 2) + (BitmapFont.lineHeights[3] << 2);
		// The spare height is split in quarters: one gap above the message and two between the
		// message and the figures.
		int gap = (contentHeight - blockHeight) / 4;
		int y = contentY + textHeight + (gap << 1);

		if (animStep == 11) {
			return;
		}

		int x;
		if (animStep == 12) {
			x = animValue;
		} else {
			x = resultRight;
		}

		BitmapFont.drawText(1, g, resultLines[0], x, y, Graphics.TOP | Graphics.RIGHT);
		y += BitmapFont.lineHeights[1];
		if (animStep >= 14) {
			BitmapFont.drawText(3, g, resultLines[1], x, y, Graphics.TOP | Graphics.RIGHT);
		}

		y += BitmapFont.lineHeights[3];
		if (animStep >= 16) {
			BitmapFont.drawText(1, g, resultLines[2], x, y, Graphics.TOP | Graphics.RIGHT);
			y += BitmapFont.lineHeights[1];
			BitmapFont.drawText(3, g, resultLines[3], x, y, Graphics.TOP | Graphics.RIGHT);
		}

		y += BitmapFont.lineHeights[3] + gap;
		if (animStep >= 18) {
			if (animStep == 18) {
				x = animValue;
			} else {
				x = resultRight;
			}

			BitmapFont.drawText(1, g, resultLines[4], x, y, Graphics.TOP | Graphics.RIGHT);
		}

		y += BitmapFont.lineHeights[1];
		if (animStep >= 20) {
			BitmapFont.drawText(3, g, resultLines[5], x, y, Graphics.TOP | Graphics.RIGHT);
		}

		y += BitmapFont.lineHeights[3];
		if (animStep >= 22) {
			BitmapFont.drawText(1, g, resultLines[6], x, y, Graphics.TOP | Graphics.RIGHT);
			BitmapFont.drawText(3, g, resultLines[7], x, y + BitmapFont.lineHeights[1], Graphics.TOP | Graphics.RIGHT);
		}

		if (animStep >= 24) {
			int lineY = contentY + gap;
			for (int i = 0; i < subtitleLines.length; i++) {
				int lineX = GameCanvas.screenWidth - BitmapFont.stringWidth(0, subtitleLines[i]) >> 1;
				BitmapFont.drawText(0, g, subtitleLines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
				lineY += BitmapFont.lineHeights[0];
			}
		}
	}

	/**
	 * Centers the wrapped string 26 vertically, and each of its lines horizontally, in font 0.
	 */
	private static void paintMessage(Graphics g) {
		paintHeader(g, 181, -1, true);

		String[] lines = GameState.wrapText(GameState.strings[26], GameCanvas.screenWidth - (MARGIN_X << 1), 0);
		int lineHeight = BitmapFont.lineHeights[0];
		for (int i = 0; i < lines.length; i++) {
			BitmapFont.drawText(0, g, lines[i], GameCanvas.screenWidth - BitmapFont.stringWidth(0, lines[i]) >> 1,
					(GameCanvas.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Formats message 27 with the name picked through savedSelection[3] and centers the wrapped
	 * lines as paintMessage() does, in font 1.
	 */
	private static void paintUnlocked(Graphics g) {
		String text = GameState.formatMessage(27, new String[] { GameState.strings[CarTable.nameIndex[savedSelection[3]]] });
		paintHeader(g, 28, -1, false);

		String[] lines = GameState.wrapText(text, GameCanvas.screenWidth - (MARGIN_X << 1), 1);
		int lineHeight = BitmapFont.lineHeights[1];
		for (int i = 0; i < lines.length; i++) {
			BitmapFont.drawText(1, g, lines[i], GameCanvas.screenWidth - BitmapFont.stringWidth(1, lines[i]) >> 1,
					(GameCanvas.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Appends an ordinal suffix string: positions 1 to 3 use strings 206 to 208, and any other
	 * number, zero and negatives included, uses 209. E.g. 2 gives "2" followed by strings[207].
	 */
	public static String formatPosition(int position) {
		int suffixId;
		if (position >= 1 && position <= 3) {
			suffixId = 206 + position - 1;
		} else {
			suffixId = 209;
		}
		return position + GameState.strings[suffixId];
	}

	/**
	 * Inserts a comma before each group of three digits counted from the right. The comma goes
	 * before the last i - 1 characters, and commas already inserted sit to the left of that point,
	 * so counting from the right stays valid. E.g. 1234567: i = 7 gives "1,234567" and i = 4 gives
	 * "1,234,567". Non-negative values below 1000 come back unchanged.
	 */
	public static String formatThousands(int value) {
		String result = String.valueOf(value);
		for (int i = result.length(); i >= 3; i--) {
			if (i % 3 == 1) {
				result = result.substring(0, result.length() - i + 1) + "," + result.substring(result.length() - i + 1);
			}
		}

		return result;
	}

	/**
	 * Draws the wrapped lines of a TYPE_PANEL screen; the scrollbar appears only when not all
	 * lines fit, and the text then starts to its right instead of at half that indent.
	 */
	private static void paintText(Graphics g) {
		paintHeader(g, params[0], -1, false);

		int x = MARGIN_X;
		int y = contentY + PADDING_Y;

		boolean needsScroll = lastVisible != itemCount - 1 || firstVisible != 0;
		int textX;
		if (needsScroll) {
			paintScrollbar(g, x, y);
			textX = x + (scrollbarArrows[1].width + MARGIN_X);
		} else {
			textX = x + (scrollbarArrows[1].width + MARGIN_X >> 1);
		}
		int rowY = firstDrawPos;
		GameState.setClip(g, 0, contentY, GameCanvas.screenWidth, contentHeight);
		for (int i = firstDraw; i <= lastDraw; i++) {
			BitmapFont.drawText(1, g, textLines[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
			rowY += BitmapFont.lineHeights[1];
		}

		GameState.resetClip(g);
	}

	/**
	 * Lays out like paintText() with two columns: left cells left-aligned and right cells
	 * right-aligned. Without a scrollbar the right edge mirrors the left indent; with one, the
	 * clip is 3 pixels shorter.
	 */
	private static void paintTable(Graphics g) {
		paintHeader(g, params[0], -1, false);

		int x = MARGIN_X;
		int y = contentY + PADDING_Y;

		boolean needsScroll = lastVisible != itemCount - 1 || firstVisible != 0;
		int leftX;
		int rightX;
		if (needsScroll) {
			paintScrollbar(g, x, y);
			leftX = x + (scrollbarArrows[1].width + MARGIN_X);
			rightX = GameCanvas.screenWidth - (MARGIN_X << 1);
		} else {
			leftX = x + (scrollbarArrows[1].width + MARGIN_X >> 1);
			rightX = GameCanvas.screenWidth - leftX;
		}

		int rowY = firstDrawPos;
		GameState.setClip(g, 0, contentY, GameCanvas.screenWidth, contentHeight - (needsScroll ? 3 : 0));
		for (int i = firstDraw; i <= lastDraw; i++) {
			String s = tableRows[i][0];
			if (s != null) {
				BitmapFont.drawText(1, g, s, leftX, rowY, Graphics.TOP | Graphics.LEFT);
			}
			s = tableRows[i][1];
			if (s != null) {
				BitmapFont.drawText(1, g, s, rightX, rowY, Graphics.TOP | Graphics.RIGHT);
			}

			rowY += BitmapFont.lineHeights[1];
		}

		GameState.resetClip(g);
	}

	/**
	 * Shows the five coins in a framed grid, each followed by its CarTable.coinCount inside a cell
	 * two coin widths wide. The frame height assumes innerWidth / cellWidth coins per row and
	 * rounds the rows up: e.g. 150 pixels and 20 pixel coins give 40 pixel cells, three per row
	 * and two rows.
	 */
	private static void paintCoins(Graphics g) {
		paintHeader(g, params[0], -1, false);

		int x = MARGIN_X;
		int width = GameCanvas.screenWidth - x - MARGIN_X;
		int innerWidth = width - (MARGIN_X << 1) - 2;
		int cellWidth = coinSprites[0][0].width << 1;
		int coinsPerRow = innerWidth / cellWidth;
		int rows = 5 / coinsPerRow + (5 % coinsPerRow > 0 ? 1 : 0);
		int rowHeight = coinSprites[0][0].height + MARGIN_Y;
		int totalHeight = MARGIN_Y + rowHeight * rows;

		int y = contentY + (contentHeight - totalHeight >> 1);
		paintFrame(g, x, y, width, totalHeight);

		int startX = x + 1 + MARGIN_X;
		int coinWidth = coinSprites[0][0].width;
		int coinHeight = coinSprites[0][0].height;
		int coinY = y + 1 + MARGIN_Y;
		int coinX = startX;
		for (int i = 0; i < 5; i++) {
			coinSprites[i][0].drawFrame(g, coinX, coinY, Graphics.TOP | Graphics.LEFT);
			BitmapFont.drawText(2, g, "" + CarTable.coinCount(i), coinX + coinWidth + (coinWidth >> 1), coinY + (coinHeight >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
			// Each coin moves on by a cell plus a margin, and wraps to a new row when the next
			// cell would pass the frame's right edge.
			coinX += cellWidth + MARGIN_X;
			if (coinX + cellWidth > x + width) {
				coinX = startX;
				coinY += rowHeight;
			}
		}
	}

	/**
	 * Draws each record row: the selected row is framed, a box holds menuItems[i][0] with
	 * separators, then comes the finishing position or the car name, and a box over the right part
	 * holds the score menuItems[i][1] formatted by scoreFormat.
	 */
	private static void paintRecords(Graphics g) {
		paintHeader(g, 213, -1, false);

		int x = MARGIN_X;
		paintScrollbar(g, x, contentY + PADDING_Y);

		int rowY = firstDrawPos;
		GameState.setClip(g, 0, scrollTop, GameCanvas.screenWidth, scrollBottom - scrollTop + 1);

		int rowX = x + (scrollbarArrows[1].width + MARGIN_X);
		for (int i = firstDraw; i <= lastDraw; i++) {
			if (i == selectedIndex) {
				g.setColor(16777215);
				GameCanvas.drawFrame(g, rowX, rowY, GameCanvas.screenWidth - rowX - 1, listItemHeight - 1);
			}

			int cellX = rowX + (1 + PADDING_X), cellY = rowY + (1 + PADDING_Y);
			String text = formatThousands(menuItems[i][0]);
			// The box is at least one space wide, so short values still get a box of fair size.
			int boxWidth = Math.max(BitmapFont.stringWidth(2, text), BitmapFont.spaceWidths[2]) + (PADDING_X << 1);

			paintBox(g, 16777215, 8229265, cellX, cellY, boxWidth, BitmapFont.lineHeights[2] + (PADDING_Y << 1));
			BitmapFont.drawText(2, g, text, cellX + PADDING_X, cellY + PADDING_Y, Graphics.TOP | Graphics.LEFT);

			cellX += boxWidth + (PADDING_X << 1);
			// alternates between finishing position and car name
			if (recordToggle == 0) {
				text = formatPosition(CarTable.positions[i]);
			} else {
				text = GameState.strings[CarTable.nameIndex[menuItems[i][2]]];
			}
			BitmapFont.drawText(1, g, text, cellX, cellY, Graphics.TOP | Graphics.LEFT);

			// The score box starts halfway across the remaining width.
			cellX += GameCanvas.screenWidth - cellX >> 1;
			paintBox(g, 16225053, 6894336, cellX, cellY, GameCanvas.screenWidth - (PADDING_X << 1) - cellX,
					BitmapFont.lineHeights[2] + (PADDING_Y << 1));
			int score = menuItems[i][1];
			if (scoreFormat == 0) {
				text = formatThousands(score);
			} else {
				text = RaceGame.formatTime(score, true, false);
			}
			BitmapFont.drawText(2, g, text, GameCanvas.screenWidth - (PADDING_X << 2), cellY + PADDING_Y, Graphics.TOP | Graphics.RIGHT);

			rowY += listItemHeight;
		}

		GameState.resetClip(g);
	}

	/**
	 * Flips recordToggle between 0 and 1 every 30 frames.
	 */
	private static void updateRecordToggle() {
		if (--recordTimer == 0) {
			recordTimer = 30;
			recordToggle = (recordToggle + 1) % 2;
		}
	}

	/**
	 * Draws one boxed character per column, filling the box of the selected one; the starting x is
	 * derived from the number of drawn columns and firstDrawPos.
	 */
	private static void paintNameEntry(Graphics g) {
		paintHeader(g, params[0], -1, false);

		int width = listItemHeight - MARGIN_X;
		int boxHeight = BitmapFont.lineHeights[1] + (PADDING_Y << 1) + 2;
		int x = (GameCanvas.screenWidth - (lastDraw + 2 - firstDraw) * listItemHeight + (firstDrawPos + MARGIN_X) * 2) / 2;
		int centerY = contentHeight / 2 + contentY - boxHeight / 2;

		for (int i = firstDraw; i <= lastDraw; i++) {
			int ch = menuItems[i][0];

			if (i == selectedIndex) {
				g.setColor(3355443);
				GameCanvas.fillBox(g, x, centerY - boxHeight / 2, width, boxHeight);
			}
			g.setColor(8487297);
			GameCanvas.drawFrame(g, x, centerY - boxHeight / 2, width, boxHeight);
			BitmapFont.drawText(1, g, "" + (char) ch, x + width / 2, centerY - BitmapFont.lineHeights[1] / 2,
					Graphics.TOP | Graphics.HCENTER);

			x += listItemHeight;
		}
	}

	/**
	 * Fills a rectangle and paints its four corner pixels in a second colour for a rounded look.
	 */
	private static void paintBox(Graphics g, int fillColor, int cornerColor, int x, int y, int width, int height) {
		g.setColor(fillColor);
		GameCanvas.fillBox(g, x, y, width, height);
		g.setColor(cornerColor);
		int x2 = x + width - 1, y2 = y + height - 1;
		g.drawLine(x, y, x, y);
		g.drawLine(x2, y, x2, y);
		g.drawLine(x, y2, x, y2);
		g.drawLine(x2, y2, x2, y2);
	}

	/**
	 * Clears the header to black, draws the flags when centered or the optional top panel
	 * otherwise, then the title and the optional subtitle, and last the divider line. A
	 * left-placed title starts at 7% of the width and sits just above the divider; a title that
	 * does not fit from its x is wrapped from 7%.
	 */
	private static void paintHeader(Graphics g, int titleId, int subtitleId, boolean centered) {
		int lineY = headerY + headerHeight - 1;
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, lineY);
		if (centered) {
			if (flagSprites != null) {
				flagSprites[0].draw(g, 0, headerY);
				flagSprites[1].draw(g, GameCanvas.screenWidth - flagSprites[1].width, headerY);
			}
		} else if (topPanel != null) {
			topPanel.drawFrame(g, GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}
		if (titleId != -1) {
			int titleWidth = BitmapFont.stringWidth(1, GameState.strings[titleId]);
			int x;
			int y;
			if (centered) {
				x = GameCanvas.screenWidth - titleWidth >> 1;
				if (subtitleId == -1) {
					y = headerY + (headerHeight - BitmapFont.lineHeights[1] >> 1);
				} else {
					// With a subtitle, the title sits one line above the middle so both fit in the
					// header.
					y = headerY + (headerHeight >> 1) - BitmapFont.lineHeights[1];
				}
			} else {
				x = percentWidth(7);
				if (x + titleWidth >= GameCanvas.screenWidth) {
					x = GameCanvas.screenWidth - titleWidth >> 1;
				}
				y = lineY - MARGIN_Y - BitmapFont.lineBottoms[1];
				if (subtitleId != -1) {
					y -= BitmapFont.lineHeights[1];
				}
			}
			if (x + titleWidth >= GameCanvas.screenWidth) {
				x = percentWidth(7);
				String[] lines = GameState.wrapText(GameState.strings[titleId], GameCanvas.screenWidth - x, 1);
				for (int i = 0; i < lines.length; i++) {
					// Each line after the first moves y and the header line down by one line height.
					if (i > 0) {
						y += BitmapFont.lineHeights[1];
						lineY += BitmapFont.lineHeights[1];
					}
					BitmapFont.drawText(1, g, lines[i], x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				BitmapFont.drawText(1, g, GameState.strings[titleId], x, y, Graphics.TOP | Graphics.LEFT);
			}
			if (subtitleId != -1) {
				if (centered) {
					x = GameCanvas.screenWidth - BitmapFont.stringWidth(1, GameState.strings[subtitleId]) >> 1;
				}
				BitmapFont.drawText(1, g, GameState.strings[subtitleId], x, y + BitmapFont.lineHeights[1],
						Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(3355443);
		g.drawLine(0, lineY, GameCanvas.screenWidth, lineY);
	}

	/**
	 * Draws a one-pixel outline with the corner images over its four corners; corners must be
	 * loaded.
	 */
	private static void paintFrame(Graphics g, int x, int y, int width, int height) {
		int corner = corners[0].width;
		g.setColor(8487297);
		GameCanvas.drawFrame(g, x, y, width - 1, height - 1);
		corners[0].draw(g, x, y);
		corners[1].draw(g, x + width - corner, y);
		corners[2].draw(g, x, y + height - corner);
		corners[3].draw(g, x + width - corner, y + height - corner);
	}

	/**
	 * Fills a rounded button with a vertical gradient: style 0 uses the first colour pair and
	 * corner images 0 to 3, any other style the second pair and images 4 to 7. Flat strips of the
	 * top and bottom colour fill the corner heights, and the rows between are blended from the
	 * bottom colour upward in 8.8 fixed point.
	 */
	private static void paintGradientButton(Graphics g, int x, int y, int width, int height, int style) {
		int cornerSet = 0;
		int topColor, bottomColor;
		if (style == 0) {
			topColor = 16762508;
			bottomColor = 16225304;
		} else {
			topColor = 13027014;
			bottomColor = 9211020;
			cornerSet = 4;
		}

		int cornerSize = gradientCorners[0].height;
		int top = y + cornerSize;
		int bottom = y + height - cornerSize - 1;
		// span is negative because top lies above bottom, so steps is negative and each step gets
		// the sign that moves from the bottom colour toward the top. E.g. red 100 at the bottom
		// and 200 at the top with bottom - top = 20: (-100 << 16) / (-20 << 8) = 1280, that is 5.0
		// per row.
		int span = top - bottom + 1;
		int rightX = x + width - cornerSize;
		int leftX = x + cornerSize;
		int w = width - (cornerSize << 1);
		g.setColor(topColor);
		GameCanvas.fillBox(g, leftX, y, w, cornerSize);
		g.setColor(bottomColor);
		GameCanvas.fillBox(g, leftX, bottom + 1, w, cornerSize);

		int topRed = topColor >> 16;
		int topBlue = topColor & 0xff;
		int bottomRed = bottomColor >> 16;
		int bottomGreen = bottomColor >> 8 & 0xff;
		int bottomBlue = bottomColor & 0xff;
		int redDiff = bottomRed - topRed << 8;
		// 198 is the green component of both top colors
		int greenDiff = bottomGreen - 198 << 8;
		int blueDiff = bottomBlue - topBlue << 8;
		int steps = span - 1 << 8;
		int stepRed = (redDiff << 8) / steps;
		int stepGreen = (greenDiff << 8) / steps;
		int stepBlue = (blueDiff << 8) / steps;
		int red = bottomRed << 8;
		int green = bottomGreen << 8;
		int blue = bottomBlue << 8;
		int row;
		for (row = bottom; row >= top; row--) {
			// The integer part (bits 8 to 15) of each channel is moved into its place in the RGB
			// value.
			g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
			g.fillRect(x, row, width, 1);
			red += stepRed;
			green += stepGreen;
			blue += stepBlue;
		}

		// After the loop row is at least one row above top, so residual is at least 1 and the
		// height 1 - residual is never positive: this fill draws nothing.
		int residual = top - row;
		if (residual > 0) {
			g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
			g.fillRect(x, top, width, 1 - residual);
		}

		gradientCorners[cornerSet].draw(g, x, y);
		gradientCorners[cornerSet + 1].draw(g, rightX, y);
		gradientCorners[cornerSet + 2].draw(g, x, bottom + 1);
		gradientCorners[cornerSet + 3].draw(g, rightX, bottom + 1);
	}

	/**
	 * Draws the up arrow, the track outline with darker corner pixels, the slider and the down
	 * arrow. The slider moves in proportion to firstVisible: with 20 items, 5 visible and 45
	 * pixels of travel, firstVisible 15 puts it at 15 * 45 / 15 = 45. Challenge screens invert it,
	 * since their list is painted bottom-up.
	 */
	private static void paintScrollbar(Graphics g, int x, int y) {
		int width = scrollbarArrows[1].width;
		int bottom = y + scrollbarHeight - 1;
		boolean needsScroll = !(lastVisible == itemCount - 1 && firstVisible == 0);
		scrollbarArrows[1].draw(g, x, y);
		int trackTop = y + (scrollbarArrows[1].height + 2);
		int trackBottom = bottom - scrollbarArrows[0].height - 2;
		g.setColor(14671839);
		GameCanvas.drawFrame(g, x, trackTop, width - 1, trackBottom - trackTop);
		g.setColor(8882572);
		g.drawLine(x, trackTop, x, trackTop);
		g.drawLine(x + width - 1, trackTop, x + width - 1, trackTop);
		g.drawLine(x, trackBottom, x, trackBottom);
		g.drawLine(x + width - 1, trackBottom, x + width - 1, trackBottom);

		int sliderY = 0;
		if (needsScroll) {
			int n = Math.max(itemCount - visibleCount, 1);
			sliderY = firstVisible * sliderTrackHeight / n;
			if (screenType == TYPE_CHALLENGE) {
				sliderY = sliderTrackHeight - sliderY;
			}
		}

		g.setColor(16225053);
		GameCanvas.fillBox(g, x + 1 + 1, trackTop + 1 + 1 + sliderY, width - 2 - 2, sliderHeight);
		scrollbarArrows[0].draw(g, x, trackBottom + 2 + 1);
	}

	/**
	 * Each sprite frame is held for two game frames: with 4 frames, frameCounter 0 to 7 selects 0,
	 * 0, 1, 1, 2, 2, 3, 3.
	 */
	private static void paintAnimated(Graphics g, ImageSheet[] frames, int x, int y, int anchor) {
		frames[frameCounter % (frames.length << 1) / 2].drawFrame(g, x, y, anchor);
	}

	/**
	 * Picks the footer text for the current screen and selection. Only a changed text restarts
	 * scrolling from the right edge; with no subtitle the old width and position are left alone.
	 */
	private static void updateSubtitle() {
		String oldSubtitle = subtitle;
		subtitle = null;
		boolean hasSubtitle = false;
		// Plain screens show column 1 of the selected item when it has one; screen 5 shows none.
		if (screenType == TYPE_PLAIN && state != 5 && menuItems[selectedIndex].length > 1) {
			subtitle = GameState.strings[menuItems[selectedIndex][1]];
			hasSubtitle = true;
		}

		if (screenType == TYPE_TAB) {
			// Locked tabs and challenges show a fixed string instead of the item's text.
			if (!menuEnabled[selectedIndex]) {
				subtitle = GameState.strings[24];
			} else {
				subtitle = GameState.strings[menuItems[selectedIndex][0]];
			}

			hasSubtitle = true;
		}

		if (screenType == TYPE_CHALLENGE) {
			if (!menuEnabled[selectedIndex]) {
				subtitle = GameState.strings[25];
			} else {
				subtitle = GameState.strings[menuItems[selectedIndex][0]];
			}

			hasSubtitle = true;
		} else if (screenType == TYPE_NAME_ENTRY) {
			subtitle = GameState.strings[171];
			hasSubtitle = true;
		} else if (screenType == TYPE_CARS) {
			subtitle = GameState.strings[CarTable.nameIndex[menuItems[selectedIndex][0]]];
			hasSubtitle = true;
		} else if (state == 30) {
			subtitle = GameState.strings[216];
			hasSubtitle = true;
		}

		if (hasSubtitle) {
			subtitleWidth = BitmapFont.stringWidth(1, subtitle);
			if (oldSubtitle == null || !oldSubtitle.equals(subtitle)) {
				subtitleX = GameCanvas.screenWidth;
			}
		}
	}

	private static void scrollSubtitle() {
		if (subtitle != null) {
			// Moves the subtitle left by 1/40 of the screen width per frame, twice as fast while
			// key 16384 is held.
			int speed = GameCanvas.screenWidth / 40;
			if (GameState.isKeyHeld(16384)) {
				speed <<= 1;
			}
			subtitleX -= speed;
			if (subtitleX < -subtitleWidth) {
				// A subtitle that has scrolled off the left edge moves on by one loop length: the
				// screen width, or the text width plus 25% of the screen if that is longer.
				subtitleX += Math.max(GameCanvas.screenWidth, subtitleWidth + percentWidth(25));
			}
		}
	}

	/**
	 * Draws the footer divider, then the subtitle: centered when it fits, otherwise at subtitleX,
	 * with a second copy one loop length to the right while the first runs off the left edge, so
	 * the text wraps around.
	 */
	private static void paintSubtitle(Graphics g, int x, int yy, String text) {
		g.setColor(8487297);
		g.drawLine(0, yy, GameCanvas.screenWidth, yy);
		if (subtitle == null) {
			return;
		}

		int textY = yy + 1 + PADDING_Y;
		if (BitmapFont.stringWidth(1, text) >= GameCanvas.screenWidth
				- (GameCanvas.validated ? GameState.softKeyIcons[0].width + 2 << 1 : 0)) {
			BitmapFont.drawText(1, g, text, x + subtitleX, textY, Graphics.TOP | Graphics.LEFT);
			if (x + subtitleX < 0) {
				BitmapFont.drawText(1, g, text, x + subtitleX + Math.max(GameCanvas.screenWidth, subtitleWidth + percentWidth(25)), textY,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			BitmapFont.drawText(1, g, text, GameCanvas.screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public static int percentWidth(int pct) {
		// Truncated percentage of the screen width, e.g. 7% of 176 is 12.
		return pct * GameCanvas.screenWidth / 100;
	}

	public static int percentHeight(int pct) {
		return pct * GameCanvas.screenHeight / 100;
	}

	/**
	 * Runs one frame: animations first, then easing, then the forward and back keys, then confirm
	 * or back, and last a refresh of scroll, subtitle and soft keys when the selection moved.
	 * Branches that leave the screen return at once and skip the refresh.
	 */
	public static void update() {
		// While GameState.isQuitting(0) is true, the menu only ticks CarTable and reshows the
		// current screen through GameState.showScreen.
		if (GameState.isQuitting(0)) {
			CarTable.tickCars();
			GameState.showScreen(state);
			return;
		}

		frameCounter++;
		scrollSubtitle();

		if (state == 10) {
			updateInfo();
		}

		if (screenType == TYPE_RESULT || screenType == TYPE_RESULT_DETAIL || screenType == TYPE_MESSAGE) {
			updateResultAnim();
		}

		if (screenType == TYPE_PLAIN) {
			updateBars();
		}

		if (screenType == TYPE_RECORDS && state == 17) {
			updateRecordToggle();
		}

		if (scrollOffset != 0) {
			// Eases the offset by about a quarter per frame, and integer division brings it to 0:
			// e.g. 16, 12, 9, 6, 4, 3, 1, 0.
			scrollOffset = scrollOffset / 2 + scrollOffset / 4;
			updateScroll();
		}

		if (panelAnim == 1) {
			// Growth stops once paintDetails() or paintInfoPanel() clears panelAnim.
			panelWidth <<= 1;
		}

		boolean selectionChanged = false;
		if (screenType == TYPE_NAME_ENTRY) {
			NameEntry.updateInput();
		}

		boolean nextPressed = false;
		// Selectable lists react to a fresh press; text screens, and lists with repeatKeys, react
		// while the key is held.
		if (selectable && !repeatKeys) {
			if (GameState.isKeyPressed(keyNext)) {
				nextPressed = true;
			}
		} else if (GameState.isKeyHeld(keyNext)) {
			nextPressed = true;
		}

		// A locked tab cannot be left forward.
		if (screenType == TYPE_TAB && !menuEnabled[selectedIndex]) {
			nextPressed = false;
		}

		if (screenType == TYPE_NAME_ENTRY) {
			nextPressed = false;
		}

		if (nextPressed) {
			if (selectable) {
				GameState.clearInput();
			}

			if (selectable && selectedIndex < itemCount - 1) {
				selectedIndex++;
				// The window follows the selection once it passes the middle. E.g. 5 visible from
				// row 0: the threshold is 3, so selecting row 3 shifts the window to 1..5 if rows
				// remain below; the one-row offset lets the list ease into place.
				int threshold = firstVisible + (visibleCount >> 1) + 1;
				if (selectedIndex >= threshold && lastVisible < itemCount - 1) {
					firstVisible++;
					lastVisible++;
					if (smoothScroll) {
						scrollOffset += listItemHeight;
					}
				}

				selectionChanged = true;
			} else if (selectable && wrapAround && selectedIndex == itemCount - 1) {
				// Screens 31 and 17 save the selection and push screen -27 instead of wrapping.
				if (state == 31 || state == 17) {
					savedSelection[state] = selectedIndex;
					GameState.pushScreen(-27);
					return;
				}

				selectedIndex = 0;
				firstVisible = 0;
				lastVisible = firstVisible + visibleCount - 1;
				selectionChanged = true;
			} else if (!selectable && wrapAround && lastVisible < itemCount - 1) {
				lastVisible++;
				firstVisible++;
				if (smoothScroll) {
					scrollOffset = listItemHeight;
				}

				selectionChanged = true;
			}
		}

		boolean prevPressed = false;
		if (selectable && !repeatKeys) {
			if (GameState.isKeyPressed(keyPrev)) {
				prevPressed = true;
			}
		} else if (GameState.isKeyHeld(keyPrev)) {
			prevPressed = true;
		}

		if (screenType == TYPE_NAME_ENTRY) {
			prevPressed = false;
		}

		if (prevPressed) {
			if (selectable && selectedIndex > 0) {
				selectedIndex--;
				// Moving back shifts the window once the selection falls before the middle. E.g.
				// window 3..7 with 5 visible: the threshold is 5, so selecting row 4 shifts the
				// window to 2..6.
				int threshold = Math.max(firstVisible + (visibleCount >> 1), firstVisible);
				if (selectedIndex < threshold && firstVisible > 0) {
					firstVisible--;
					lastVisible--;
					if (smoothScroll) {
						scrollOffset -= listItemHeight;
					}
				}

				selectionChanged = true;
			} else if (selectable && wrapAround && selectedIndex == 0) {
				if (state == 31 || state == 17) {
					savedSelection[state] = selectedIndex;
					GameState.pushScreen(-27);
					return;
				}

				selectedIndex = itemCount - 1;
				// Wrapping to the last row puts it at the bottom of the window.
				firstVisible = selectedIndex - visibleCount + 1;
				lastVisible = selectedIndex;
				selectionChanged = true;
			} else if (!selectable && wrapAround && firstVisible > 0) {
				lastVisible--;
				firstVisible--;
				if (smoothScroll) {
					scrollOffset = -listItemHeight;
				}

				selectionChanged = true;
			}
		}

		// Keys 16, 32 and 64 all take the confirm path; key 128 goes back, and only when allowBack
		// is set.
		boolean confirmPressed = GameState.isKeyPressed(64);
		if (!GameState.isKeyPressed(16) && !GameState.isKeyPressed(32) && !confirmPressed) {
			if (GameState.isKeyPressed(128) && allowBack) {
				if (historySize > 0) {
					GameCanvas.runCommand(3, 9);
				}
				// Screen 18 sets a pending state instead of going back.
				if (state == 18) {
					GameState.pendingState = 20;
					return;
				}
				// Screens 28 and 21 reset the game mode before going back.
				if (state == 28 || state == 21) {
					GameState.resetMode(0);
				}
				goBack();
				return;
			}
		} else {
			if (screenType == TYPE_NAME_ENTRY) {
				// Name entry confirms only on key 64, and only once a name has been typed.
				if (!confirmPressed) {
					return;
				}
				if (NameEntry.getName().length() == 0) {
					return;
				}
			}

			if (canActivate()) {
				GameCanvas.runCommand(3, 8);
			}

			// the first press skips the result animation
			if (screenType == TYPE_RESULT && animStep != 10) {
				animStep = 10;
				return;
			}

			if (screenType == TYPE_RESULT_DETAIL && animStep != 25) {
				animStep = 25;
				return;
			}

			if (canActivate()) {
				// Activation records this screen with its selection and window, so goBack() and a
				// later open() can restore them; on screen 1, picking a different item than before
				// clears the saved selection of screen 2.
				if (recordHistory) {
					historyScreens[historySize] = state;
					historySelections[historySize] = selectedIndex;
					historySize++;
					if (state == 1 && savedSelection[state] != selectedIndex) {
						savedSelection[2] = -1;
					}
					savedSelection[state] = selectedIndex;
					savedFirstVisible[state] = firstVisible;
					savedLastVisible[state] = lastVisible;
				}
				// GameState.selectItem acts on the item, and the method returns without the
				// refresh below.
				GameState.selectItem(state, selectedIndex);
				return;
			}

			// A refused item on screen 3 starts the price blink.
			if (state == 3) {
				lockBlink = 8;
			}
		}

		// Key 16384 ends the wait of the info page early.
		if (infoRows != null && GameState.isKeyPressed(16384)) {
			infoTimer = 0;
		}

		if (selectionChanged) {
			updateScroll();
			updateSubtitle();
			updateSoftKeys();
		}
	}

	/**
	 * Pops the history and reopens the previous screen through GameState.showScreen, then restores
	 * the window: with no saved selection for the current state the window is measured again from
	 * the list bounds; otherwise the selection comes from the history entry and the window from
	 * the saved arrays. Does nothing when the history is empty.
	 */
	public static void goBack() {
		if (historySize > 0) {
			historySize--;
			GameState.showScreen(historyScreens[historySize]);
			if (savedSelection[state] == -1) {
				int rowY = listTop;
				for (int i = 0; i < itemCount; i++) {
					if (rowY + listItemHeight <= listBottom) {
						lastVisible = i;
					}

					rowY += listItemHeight;
				}
			} else {
				selectedIndex = historySelections[historySize];
				firstVisible = savedFirstVisible[state];
				lastVisible = savedLastVisible[state];
			}

			updateScroll();
		}
	}

	/**
	 * Widens the logical window into the drawn range. With smooth scrolling, rows are added above
	 * while the top row still starts below scrollTop, and below while the bottom edge is still
	 * above scrollBottom. E.g. listTop and scrollTop 60, rows of 15 and scrollOffset 15: pos 75
	 * adds one row above and drawing starts at 60, so the window rows sit 15 pixels lower.
	 */
	private static void updateScroll() {
		firstDraw = firstVisible;
		lastDraw = lastVisible;
		firstDrawPos = listTop;
		if (smoothScroll) {
			int pos;
			for (pos = listTop + scrollOffset; pos > scrollTop && firstDraw > 0; pos -= listItemHeight) {
				firstDraw--;
			}
			firstDrawPos = pos;

			for (int end = listTop + listItemHeight * visibleCount + scrollOffset; end < scrollBottom && lastDraw < itemCount - 1; end += listItemHeight) {
				lastDraw++;
			}
		}
	}

	/**
	 * Selects index and centers the window on it, pinned to the end of the list. E.g. 10 items
	 * with 4 visible: index 8 gives 6..9 and index 1 gives 0..3.
	 */
	public static void setSelection(int index) {
		selectedIndex = index;
		firstVisible = Math.max(0, index - (visibleCount >> 1));
		lastVisible = firstVisible + visibleCount - 1;
		if (itemCount - lastVisible - 1 <= 0) {
			lastVisible = itemCount - 1;
			firstVisible = Math.max(0, lastVisible - visibleCount + 1);
		}

		updateScroll();
	}

	private static void updateSoftKeys() {
		softKeys = 0;

		if (canActivate()) {
			softKeys |= 2;
		}

		if (historySize > 0 && allowBack) {
			softKeys |= 1;
		}
	}

	/**
	 * An item can be activated when it is enabled, or there is no enable table, and
	 * GameState.actionCode does not return -22 for it.
	 */
	private static boolean canActivate() {
		boolean enabled = menuItems == null || menuEnabled == null || menuEnabled[selectedIndex];
		boolean hasAction = GameState.actionCode(state, selectedIndex) != -22;
		if (enabled && hasAction) {
			return true;
		}
		return false;
	}

	public static void popHistory(int n) {
		// Drops n entries, never going below empty.
		historySize = Math.max(historySize - n, 0);
	}

	/**
	 * Replaces the history with the fixed stack of screens 0 and 1.
	 */
	public static void resetHistoryTwo() {
		historyScreens[0] = 0;
		historyScreens[1] = 1;
		historySize = 2;
	}

	public static void resetHistoryOne() {
		historyScreens[0] = 0;
		historySize = 1;
	}

	/**
	 * Replaces the history with the fixed stack of screens 0, 10 and 11.
	 */
	public static void resetHistoryThree() {
		historyScreens[0] = 0;
		historyScreens[1] = 10;
		historyScreens[2] = 11;
		historySize = 3;
	}

	public static void clearHistory() {
		historySize = 0;
	}

	/**
	 * Id of the screen that back would return to; the history must not be empty.
	 */
	public static int peekHistory() {
		return historyScreens[historySize - 1];
	}

	/**
	 * True when a group is requested (bit 1) but not loaded (bit 4).
	 */
	private static boolean needsLoad(int flags) {
		boolean loaded = (flags & 4) == 4;
		boolean requested = (flags & 1) == 1;
		if (!loaded && requested) {
			return true;
		}
		return false;
	}

	/**
	 * True when a group is loaded, no longer requested, and marked releasable (bit 2).
	 */
	private static boolean needsUnload(int flags) {
		boolean loaded = (flags & 4) == 4;
		boolean requested = (flags & 1) == 1;
		boolean releasable = (flags & 2) == 2;
		if (loaded && !requested && releasable) {
			return true;
		}
		return false;
	}

	/**
	 * True when any group needs loading, which decides whether loadAssets() opens the resource
	 * pack.
	 */
	private static boolean anyLoadPending() {
		if (!needsLoad(baseAssets) && !needsLoad(menuBgAssets) && !needsLoad(championshipAssets) && !needsLoad(challengeAssets)
				&& !needsLoad(carAssets) && !needsLoad(flagAssets) && !needsLoad(coinAssets) && !needsLoad(notAllowedAssets)
				&& !needsLoad(cornerAssets) && !needsLoad(gradientAssets)) {
			return false;
		}

		return true;
	}

	/**
	 * Sets the request bit on the groups a screen needs, and on the base group on every call. With
	 * all set, every group is requested: the switch is skipped and the coin and corner requests at
	 * the end, which TYPE_IMAGE_GRID also reaches, cover the rest. Requests take effect at the
	 * next loadAssets().
	 */
	public static void requestAssets(boolean all, int screen) {
		baseAssets |= 1;
		if (all) {
			menuBgAssets |= 1;
			championshipAssets |= 1;
			challengeAssets |= 1;
			carAssets |= 1;
			flagAssets |= 1;
			gradientAssets |= 1;
			notAllowedAssets |= 1;
		} else {
			switch (SCREEN_TYPES[screen]) {
			case TYPE_PLAIN:
				menuBgAssets |= 1;
				if (screen == 5) {
					coinAssets |= 1;
				}
				return;
			case TYPE_TAB:
				championshipAssets |= 1;
				gradientAssets |= 1;
				notAllowedAssets |= 1;
				return;
			case TYPE_CHALLENGE:
				challengeAssets |= 1;
				gradientAssets |= 1;
				notAllowedAssets |= 1;
				coinAssets |= 1;
				return;
			case TYPE_CARS:
				carAssets |= 1;
				notAllowedAssets |= 1;
				cornerAssets |= 1;
				return;
			case TYPE_RESULT:
			case TYPE_RESULT_DETAIL:
				flagAssets |= 1;
				return;
			case TYPE_IMAGE_GRID:
				break;
			default:
				return;
			}
		}
		coinAssets |= 1;
		cornerAssets |= 1;
	}

	/**
	 * Marks five groups as releasable; each is freed at the next loadAssets() unless it is
	 * requested again before then.
	 */
	public static void markReleasable() {
		coinAssets |= 2;
		notAllowedAssets |= 2;
		championshipAssets |= 2;
		challengeAssets |= 2;
		carAssets |= 2;
	}

	/**
	 * Applies the pending requests: opens /res_0.pak when any group needs loading, then loads each
	 * requested group, or frees it when it is releasable and unrequested. After each group the
	 * flags are masked to bit 4, so a request or release mark is used once. An exception stops the
	 * remaining groups silently and leaves their flags as they were.
	 */
	public static void loadAssets() {
		try {
			if (anyLoadPending()) {
				ResourceLoader.loadPak("/res_0.pak");
			}

			if (needsLoad(baseAssets)) {
				CarTable.load();
				menuArrows = new ImageSheet("menuarrows.png").splitColumns(2);
				menuArrows2 = new ImageSheet("menuarrows2.png").splitColumns(2);
				try {
					topPanel = new ImageSheet("toppanel.png");
				} catch (Exception e) {
					// the top panel image is optional
				}
				scrollbarArrows = AnimSprite.load("scrollbar_arrow");
				GameCanvas.runCommand(4, 0);
				GameCanvas.runCommand(4, 8);
				GameCanvas.runCommand(4, 9);
				// Setting the flags to 4 clears the request; the mask below does the same for a
				// group that was already loaded.
				baseAssets = 4;
			}

			baseAssets &= 4;
			if (needsLoad(notAllowedAssets)) {
				notAllowedIcon = new ImageSheet("not_allowed.png");
				notAllowedAssets = 4;
			} else if (needsUnload(notAllowedAssets)) {
				notAllowedIcon = null;
				notAllowedAssets = 0;
			}

			notAllowedAssets &= 4;
			if (needsLoad(cornerAssets)) {
				corners = AnimSprite.load("corner");
				cornerAssets = 4;
			} else if (needsUnload(cornerAssets)) {
				corners = null;
				cornerAssets = 0;
			}

			cornerAssets &= 4;
			if (needsLoad(gradientAssets)) {
				gradientCorners = AnimSprite.load("gradient_corners");
				gradientAssets = 4;
			} else if (needsUnload(gradientAssets)) {
				gradientCorners = null;
				gradientAssets = 0;
			}

			gradientAssets &= 4;
			if (needsLoad(coinAssets)) {
				byte[] data = ResourceLoader.readBytes("coin_0.png");
				ImageSheet first = new ImageSheet(data);
				// The coin sheet holds square frames side by side, so frames = width / height.
				int frames = first.width / first.height;
				coinSprites = new ImageSheet[5][frames];
				coinSprites[0][0] = first;
				// the other coins reuse the first image with their own palettes
				for (int i = 1; i < 5; i++) {
					byte[] palette = ResourceLoader.readBytes("coin_" + i + ".plte");
					coinSprites[i][0] = new ImageSheet(GameState.mergePalette(data, palette));
				}

				// Each coin image is then cut into its frames, replacing the single image.
				for (int i = 0; i < coinSprites.length; i++) {
					coinSprites[i] = coinSprites[i][0].splitColumns(frames);
				}

				coinAssets = 4;
			} else if (needsUnload(coinAssets)) {
				coinSprites = null;
				coinAssets = 0;
			}

			coinAssets &= 4;
			if (needsLoad(menuBgAssets)) {
				try {
					menuBackground = new ImageSheet("mainmenu_bg.png");
				} catch (Exception e) {
					// the menu background is optional
				}
				menuBgAssets = 4;
			} else if (needsUnload(menuBgAssets)) {
				menuBgAssets = 0;
			}

			menuBgAssets &= 4;
			if (needsLoad(championshipAssets)) {
				try {
					locationIcons = AnimSprite.load("location_icons");
				} catch (Exception e) {
					// without icons the location names are drawn as text
				}
				rhombus = new ImageSheet("rhombus.png");
				championshipArrows = new ImageSheet("championship_arrows.png").splitColumns(2);
				championshipAssets = 4;
			} else if (needsUnload(championshipAssets)) {
				locationIcons = null;
				rhombus = null;
				championshipArrows = null;
				championshipAssets = 0;
			}

			championshipAssets &= 4;
			if (needsLoad(challengeAssets)) {
				challengeIcons = AnimSprite.load("challenge_icons");
				challengeAssets = 4;
			} else if (needsUnload(challengeAssets)) {
				// the icon of the current challenge type stays loaded
				for (int i = 0; i < challengeIcons.length; i++) {
					if (i != RaceGame.mode) {
						challengeIcons[i] = null;
					}
				}
				challengeAssets = 0;
			}

			challengeAssets &= 4;
			if (needsLoad(carAssets)) {
				carIcons = AnimSprite.load("car_icons");
				carLogos = AnimSprite.load("car_logos");
				carSelectionBg = new ImageSheet("car_selection_bg.png");
				statOn = new ImageSheet("stat_on.png");
				statOff = new ImageSheet("stat_off.png");
				lockIcon = new ImageSheet("lock.png");
				carAssets = 4;
			} else if (needsUnload(carAssets)) {
				carIcons = null;
				carLogos = null;
				carSelectionBg = null;
				statOn = null;
				statOff = null;
				lockIcon = null;
				carAssets = 0;
			}

			carAssets &= 4;
			if (needsLoad(flagAssets)) {
				try {
					flagSprites = AnimSprite.load("flag");
				} catch (Exception e) {
					// the flags are optional
				}
				flagAssets = 4;
			} else if (needsUnload(flagAssets)) {
				flagSprites = null;
				flagAssets = 0;
			}
			flagAssets &= 4;
		} catch (Exception e) {
			// loading errors are ignored
		}
	}

	/**
	 * Resets the ticker and, when show is true, picks a random tip from 6 strings (4 without the
	 * full version), prefixes string 243, upper-cases and wraps it beside the challenge icon, and
	 * grows the box to fit. gradientCorners and the icon of the current challenge type must be
	 * loaded.
	 */
	public static void prepareLoadingTip(boolean show) {
		tickerX = GameCanvas.screenWidth + TICKER_GAP;

		if (show) {
			tipHeight = TIP_MIN_HEIGHT;

			int corner = gradientCorners[0].width;
			int inset = corner - 1;
			int iconSpace = challengeIcons[RaceGame.mode].width + (MARGIN_X << 1);
			int textWidth = TIP_WIDTH - iconSpace - inset;

			int tipCount = 6;
			if (!GameState.fullVersion) {
				tipCount -= 2;
			}
			int tipId = 237 + GameState.randomInt(tipCount);

			tipLines = GameState.wrapText(upperCase(GameState.strings[243] + GameState.strings[tipId]), textWidth - percentWidth(2), 1);
			tipTextHeight = TIP_MIN_HEIGHT - (corner << 1) + 2;
			int linesHeight = BitmapFont.lineHeights[1] * tipLines.length;
			// E.g. a 40 pixel text area for four 12 pixel lines grows both the box and the text
			// area by 8.
			if (tipTextHeight < linesHeight) {
				int extra = linesHeight - tipTextHeight;
				tipHeight += extra;
				tipTextHeight += extra;
			}
			return;
		}
		tipLines = null;
	}

	public static void paintLoading(Graphics g) {
		paintLoadingScreen(g, GameState.strings != null ? GameState.strings[251] : "...");
	}

	/**
	 * Outside full screen mode: draws the header divider once base assets are loaded, the ticker
	 * bar and status text unless hidden (with a device font fallback when font 1 is not loaded),
	 * and the tip box. In full screen mode only the centered text is drawn.
	 */
	public static void paintLoadingScreen(Graphics g, String text) {
		GameState.fillScreen(g, 0);

		if (!GameState.fullScreen) {
			int lineY = headerY + headerHeight - 1;
			if (baseAssets == 4) {
				g.setColor(3355443);
				g.drawLine(0, lineY, GameCanvas.screenWidth, lineY);
			}

			int textX = percentWidth(7);
			int textY = lineY - MARGIN_Y - BitmapFont.lineBottoms[1];
			if (!GameState.hideStatus) {
				if (BitmapFont.loaded[1]) {
					int barY = textY - MARGIN_Y;
					int barHeight = BitmapFont.lineBottoms[1] + (MARGIN_Y << 1);
					g.setColor(16225053);
					GameCanvas.fillBox(g, tickerX, barY, TICKER_WIDTH, barHeight);
					// Each side fades over TICKER_WIDTH / 16 + 1 strips of four pixels, darker
					// with distance; e.g. a 140 pixel bar gives 9 strips scaled from 9/9 down to
					// 1/9.
					int fadeSteps = TICKER_WIDTH / 4 / 4 + 1;
					for (int i = 0; i < fadeSteps; i++) {
						g.setColor(scaleColor(16225053, fadeSteps - i, fadeSteps));
						g.fillRect(tickerX - (i + 1) * 4, barY, 4, barHeight);
						g.fillRect(tickerX + TICKER_WIDTH + i * 4, barY, 4, barHeight);
					}
				}

				if (BitmapFont.loaded[1]) {
					BitmapFont.drawText(1, g, text, textX, textY, Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(16777215);
					g.drawString(text, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
				}
			}

			if (tipLines != null) {
				int tipX = percentWidth(12);
				// The tip box is centered in the screen height below the 25 pixel header.
				int tipY = 25 + (GameCanvas.screenHeight - 25 - tipHeight >> 1);
				paintGradientButton(g, tipX, tipY, TIP_WIDTH, tipHeight, 0);

				int inset = gradientCorners[0].width - 1;
				int iconSpace = challengeIcons[RaceGame.mode].width + (MARGIN_X << 1);
				int textWidth = TIP_WIDTH - iconSpace - inset;
				g.setColor(0);
				int textLeft = tipX + TIP_WIDTH - inset - textWidth;
				int tipLineY = tipY + inset;
				GameCanvas.fillBox(g, textLeft, tipLineY, textWidth, tipTextHeight);

				for (int i = 0; i < tipLines.length; i++) {
					BitmapFont.drawText(1, g, tipLines[i], textLeft + (textWidth >> 1), tipLineY, Graphics.TOP | Graphics.HCENTER);
					tipLineY += BitmapFont.lineHeights[1];
				}

				// The icon is centered vertically in the box and inset by a margin.
				int iconY = tipHeight - challengeIcons[RaceGame.mode].height >> 1;
				challengeIcons[RaceGame.mode].draw(g, tipX + MARGIN_X, tipY + iconY);
			}
			return;
		}
		if (BitmapFont.loaded[1]) {
			BitmapFont.drawText(1, g, text, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - BitmapFont.lineHeights[1],
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setColor(16777215);
		g.drawString(text, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - g.getFont().getBaselinePosition() >> 1,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Moves the ticker bar left by 10% of the width per call and restarts it past the right edge
	 * once TICKER_SPAN of it has left the screen.
	 */
	public static void updateTicker() {
		if (GameState.tickerEnabled) {
			GameState.advanceTicker();
			tickerX -= percentWidth(10);
			if (tickerX + TICKER_SPAN < 0) {
				tickerX = GameCanvas.screenWidth + TICKER_GAP;
			}
		}
	}

	// scales each channel of color by step / steps
	private static int scaleColor(int color, int step, int steps) {
		// A step of 0 or less gives black and a step of steps or more the colour unchanged; in
		// between each channel is truncated, e.g. a channel of 200 at step 1 of 4 becomes 50.
		if (step <= 0) {
			return 0;
		}
		if (step >= steps) {
			return color;
		}
		return (color >> 16 & 0xff) * step / steps << 16 | (color >> 8 & 0xff) * step / steps << 8 | (color & 0xff) * step / steps;
	}
}
