import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	public static boolean menuTunePlaying;

	public static boolean menuTuneDone;

	public static boolean musicOn;

	public static int gameTextId;

	public static int panelTextId;

	public static int combo;

	public static int lastTotal;

	public static int bonus2;

	public static int count;

	public static int columnWidth;

	// Pairs of entries in itemTypes
	public static byte[][] frameTable;

	public static int listWidth;

	private static long menuTuneElapsed;

	// Draws the sprite shifted by an offset picked from its type and state.
	public static final void drawSpriteOffset(Graphics g, Sprite s, int col, int row) {
		int dx = 0;

		int dy = 0;

		int m = s.state;

		int n = s.type;

		if (n == 1024 && m == 0) {

			switch (col) {
			case 0:
				dx = -8;
				break;

			case 1:
				dx = 6;
				break;
			}

			switch (row) {
			case 2:
				dy = -18;
				break;

			case 4:
				dy = -10;
				break;
			}
		} else if (n == 1043 || n == 1044) {

			if (row == 4) {
				dy = -5;
			}

			if (col == 5) {
				dx = -4;
			}
		}

		else if (n == 1038 && m == 0) {

			switch (col) {
			case 0:
				dx = -16;
				break;

			case 1:
				dx = 14;
				break;
			}

			switch (row) {
			case 2:
				dy = -59;
				break;

			case 3:
				dy = -28;
				break;

			case 4:
				dy = -39;
				break;
			}
		}

		else if (n < 1030 || n > 1033) {
			if (n == 1281) {
				if (row == 3) {
					dy = 27;
				}
			} else if (n == 1029 && m == 0) {

				if (row == 3) {
					dy = 15;
				}
			} else if (n == 1029 && m == 1) {

				if (row == 3) {
					dy = 15;
				}
			} else if (n == 1028) {
				if (row == 3) {
					dy = 30;
				}
			}
		} else {
			if (col == 5) {
				dx = -4;
			}

			if (row == 4) {
				dy = -5;
			}
			if (row == 3) {
				dy = 10;
			}
		}

		// This second chain is separate from the first one. Types 0 to 3 and 512 to 515 pass
		// through the first chain's type check without a match, so their offsets are set only
		// here. A state with no matching case leaves the offset at 0.
		if (n == 0) {

			switch (col) {
			case 0:
				if (m == 0 || m == 1) {
					dx = -16;
				}
				if (m == 2 || m == 3) {
					dx = -15;
				}
				break;

			case 1:
				if (m == 0 || m == 1) {
					dx = 12;
				}
				if (m == 2 || m == 3) {
					dx = 13;
				}
				break;

			case 5:
				if (m == 0 || m == 1) {
					dx = -1;
				}
				break;
			case 7:
				if (m == 12) {
					dx = -27;
				}
				if (m == 7 || m == 8) {
					dx = -21;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0 || m == 1) {
					dy = -57;
				}
				if (m == 2 || m == 3) {
					dy = -23;
				}
				break;

			case 3:
				if (m == 0 || m == 1) {
					dy = -32;
				}
				break;

			case 4:
				if (m == 0 || m == 1) {
					dy = -42;
				}
				if (m == 2 || m == 3) {
					dy = -11;
				}
				break;

			case 6:
				if (m == 12) {
					dy = -45;
				}
				if (m == 7 || m == 8) {
					dy = -43;
				}
				break;

			}
		}

		else if (n == 1) {

			switch (col) {
			case 0:
				if (m == 0 || m == 1) {
					dx = -12;
				}
				if (m == 2 || m == 3) {
					dx = -13;
				}
				break;

			case 1:
				if (m == 0 || m == 1) {
					dx = -11;
				}
				if (m == 2 || m == 3) {
					dx = 10;
				}
				break;

			case 7:
				if (m == 12) {
					dx = -25;
				}
				if (m == 7 || m == 8) {
					dx = -16;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0 || m == 1) {
					dy = -51;
				}
				if (m == 2 || m == 3) {
					dy = -22;
				}
				break;

			case 3:
				if (m == 0 || m == 1) {
					dy = -29;
				}
				break;

			case 4:
				if (m == 0 || m == 1) {
					dy = -38;
				}
				if (m == 2 || m == 3) {
					dy = -11;
				}
				break;

			case 6:
				if (m == 12) {
					dy = -40;
				}
				if (m == 7 || m == 8) {
					dy = -36;
				}
				break;

			}

		}

		else if (n == 2) {

			switch (col) {
			case 0:
				if (m == 0 || m == 1) {
					dx = -10;
				}
				if (m == 2 || m == 3) {
					dx = -16;
				}
				break;

			case 1:
				if (m == 0 || m == 1) {
					dx = 10;
				}
				if (m == 2 || m == 3) {
					dx = 13;
				}
				break;

			case 7:
				if (m == 12) {
					dx = -23;
				}
				if (m == 7 || m == 8) {
					dx = -15;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0 || m == 1) {
					dy = -47;
				}
				if (m == 2 || m == 3) {
					dy = -21;
				}
				break;

			case 3:
				if (m == 0 || m == 1) {
					dy = -23;
				}
				break;

			case 4:
				if (m == 0 || m == 1) {
					dy = -35;
				}
				if (m == 2 || m == 3) {
					dy = -11;
				}
				break;

			case 6:
				if (m == 12) {
					dy = -36;
				}
				if (m == 7 || m == 8) {
					dy = -29;
				}
				break;

			}

		}

		else if (n == 3) {

			switch (col) {
			case 0:
				if (m == 0 || m == 1) {
					dx = -15;
				}
				if (m == 2 || m == 3) {
					dx = -12;
				}
				break;

			case 1:
				if (m == 0 || m == 1) {
					dx = 15;
				}
				if (m == 2 || m == 3) {
					dx = 8;
				}
				break;

			case 5:
				if (m == 2 || m == 3) {
					dx = -2;
				}
				break;
			case 7:
				if (m == 12) {
					dx = -25;
				}
				if (m == 7 || m == 8) {
					dx = -13;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0 || m == 1) {
					dy = -48;
				}
				if (m == 2 || m == 3) {
					dy = -24;
				}
				break;

			case 3:
				if (m == 0 || m == 1) {
					dy = -20;
				}
				break;

			case 4:
				if (m == 0 || m == 1) {
					dy = -34;
				}
				if (m == 2 || m == 3) {
					dy = -12;
				}
				break;

			case 6:
				if (m == 12) {
					dy = -35;
				}
				if (m == 7 || m == 8) {
					dy = -27;
				}
				break;

			}

		}

		else if (n == 512) {

			switch (col) {
			case 0:
				if (m == 0) {
					dx = -21;
				}
				if (m == 3) {
					dx = -26;
				}
				if (m == 1) {
					dx = -21;
				}
				if (m == 5) {
					dx = -21;
				}
				if (m == 6) {
					dx = -21;
				}
				break;

			case 1:
				if (m == 0) {
					dx = -69;
				}
				if (m == 3) {
					dx = 19;
				}
				if (m == 1) {
					dx = -69;
				}
				if (m == 5) {
					dx = 19;
				}
				if (m == 6) {
					dx = 21;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0) {
					dy = -83;
				}
				if (m == 3) {
					dy = -34;
				}
				if (m == 1) {
					dy = -83;
				}
				if (m == 5) {
					dy = -84;
				}
				if (m == 6) {
					dy = -83;
				}
				if (m == 7 || m == 8) {
					dy = -83;
				}
				break;

			case 3:
				if (m == 0) {
					dy = -46;
				}
				if (m == 3) {
					dy = -2;
				}
				if (m == 1) {
					dy = -46;
				}
				if (m == 5) {
					dy = -31;
				}
				if (m == 6) {
					dy = -31;
				}
				break;

			case 4:
				if (m == 0) {
					dy = -60;
				}
				if (m == 3) {
					dy = -15;
				}
				if (m == 1) {
					dy = -60;
				}
				if (m == 5) {
					dy = -53;
				}
				if (m == 6) {
					dy = -56;
				}
				if (m == 7 || m == 8) {
					dy = -37;
				}
				break;

			}

		} else if (n == 513) {

			switch (col) {
			case 0:
				if (m == 0) {
					dx = -20;
				}
				if (m == 3) {
					dx = -18;
				}
				if (m == 1) {
					dx = -20;
				}
				if (m == 5) {
					dx = -21;
				}
				if (m == 6) {
					dx = -20;
				}
				break;

			case 1:
				if (m == 0) {
					dx = 17;
				}
				if (m == 3) {
					dx = 18;
				}
				if (m == 1) {
					dx = 17;
				}
				if (m == 5) {
					dx = 20;
				}
				if (m == 6) {
					dx = 16;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0) {
					dy = -81;
				}
				if (m == 3) {
					dy = -38;
				}
				if (m == 1) {
					dy = -81;
				}
				if (m == 5) {
					dy = -83;
				}
				if (m == 6) {
					dy = -81;
				}
				if (m == 7 || m == 8) {
					dy = -81;
				}
				break;

			case 3:
				if (m == 0) {
					dy = -45;
				}
				if (m == 3) {
					dy = -2;
				}
				if (m == 1) {
					dy = -45;
				}
				if (m == 5) {
					dy = -24;
				}
				if (m == 6) {
					dy = -17;
				}
				break;

			case 4:
				if (m == 0) {
					dy = -58;
				}
				if (m == 3) {
					dy = -17;
				}
				if (m == 1) {
					dy = -58;
				}
				if (m == 5) {
					dy = -50;
				}
				if (m == 6) {
					dy = -48;
				}
				if (m == 7 || m == 8) {
					dy = -35;
				}
				break;

			}

		} else if (n == 514) {

			switch (col) {
			case 0:
				if (m == 0) {
					dx = -24;
				}
				if (m == 3) {
					dx = -12;
				}
				if (m == 1) {
					dx = -24;
				}
				if (m == 5) {
					dx = -25;
				}
				if (m == 6) {
					dx = -25;
				}
				break;

			case 1:
				if (m == 0) {
					dx = 25;
				}
				if (m == 3) {
					dx = 20;
				}
				if (m == 1) {
					dx = 25;
				}
				if (m == 5) {
					dx = 24;
				}
				if (m == 6) {
					dx = 24;
				}
				break;

			case 5:
				if (m == 3) {
					dx = -4;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0) {
					dy = -71;
				}
				if (m == 3) {
					dy = -37;
				}
				if (m == 1) {
					dy = -71;
				}
				if (m == 5) {
					dy = -74;
				}
				if (m == 6) {
					dy = -71;
				}
				if (m == 7 || m == 8) {
					dy = -71;
				}
				break;

			case 3:
				if (m == 0) {
					dy = -32;
				}
				if (m == 3) {
					dy = 2;
				}
				if (m == 1) {
					dy = -32;
				}
				if (m == 5) {
					dy = -19;
				}
				if (m == 6) {
					dy = -13;
				}
				break;

			case 4:
				if (m == 0) {
					dy = -50;
				}
				if (m == 3) {
					dy = -16;
				}
				if (m == 1) {
					dy = -50;
				}
				if (m == 5) {
					dy = -40;
				}
				if (m == 6) {
					dy = -38;
				}
				if (m == 7 || m == 8) {
					dy = -27;
				}
				break;

			}

		} else if (n == 515) {

			switch (col) {
			case 0:
				if (m == 0) {
					dx = -19;
				}
				if (m == 3) {
					dx = -16;
				}
				if (m == 1) {
					dx = -19;
				}
				if (m == 5) {
					dx = -20;
				}
				if (m == 6) {
					dx = -20;
				}
				break;

			case 1:
				if (m == 0) {
					dx = 13;
				}
				if (m == 3) {
					dx = 16;
				}
				if (m == 1) {
					dx = 13;
				}
				if (m == 5) {
					dx = 17;
				}
				if (m == 6) {
					dx = 18;
				}
				break;

			case 5:
				if (m == 0) {
					dx = -2;
				}
				if (m == 1) {
					dx = -2;
				}
				if (m == 6) {
					dx = -2;
				}
				if (m == 7 || m == 8) {
					dx = -2;
				}
				break;

			}

			switch (row) {
			case 2:
				if (m == 0) {
					dy = -75;
				}
				if (m == 3) {
					dy = -35;
				}
				if (m == 1) {
					dy = -75;
				}
				if (m == 5) {
					dy = -78;
				}
				if (m == 6) {
					dy = -75;
				}
				if (m == 7 || m == 8) {
					dy = -75;
				}
				break;

			case 3:
				if (m == 0) {
					dy = -38;
				}
				if (m == 3) {
					dy = -2;
				}
				if (m == 1) {
					dy = -38;
				}
				if (m == 5) {
					dy = -20;
				}
				if (m == 6) {
					dy = -18;
				}
				break;

			case 4:
				if (m == 0) {
					dy = -55;
				}
				if (m == 3) {
					dy = -17;
				}
				if (m == 1) {
					dy = -55;
				}
				if (m == 5) {
					dy = -42;
				}
				if (m == 6) {
					dy = -40;
				}
				if (m == 7 || m == 8) {
					dy = -29;
				}
				break;

			}

		}

		// This runs last and overrides any earlier offset for state 4 on types 0 to 768, which
		// includes 512 to 515. It only does so for rows 2, 3 and 4 and columns 0 and 1.
		if (m == 4 && n >= 0 && n <= 768) {

			if (row == 4) {
				dy = -12;
			}

			if (row == 3) {
				dy = 4;
			}
			if (row == 2) {
				dy = -34;
			}

			if (col == 0) {
				dx = -19;
			}
			if (col == 1) {
				dx = 18;
			}

		}

		// The offsets are subtracted, so a negative dx or dy moves the sprite right or down. For
		// example, dx = -8 draws it at s.x + 8.
		s.drawAt(g, s.x - dx, s.y - dy);
	}

	private static final Image buildFrameStrip(int width, int param, boolean flag) {
		// A recolor array is passed to the image loader only when flag is true; otherwise null is
		// passed.
		short[] recolor = null;

		if (flag == true) {
			recolor = new short[1];

			recolor[0] = 3072;
		}

		Image[] imgs = new Image[8];

		imgs[0] = Utils.loadImage((short) 25089, (byte) -1, recolor);
		imgs[1] = Utils.loadImage((short) 25093, (byte) -1, recolor);
		imgs[2] = Utils.loadImage((short) 25097, (byte) -1, recolor);
		imgs[3] = Utils.loadImage((short) 25100, (byte) -1, recolor);
		imgs[4] = Utils.loadImage((short) 25090, (byte) -1, recolor);
		imgs[5] = Utils.loadImage((short) 25094, (byte) -1, recolor);
		imgs[6] = Utils.loadImage((short) 25098, (byte) -1, recolor);
		imgs[7] = Utils.loadImage((short) 25101, (byte) -1, recolor);

		// This rounds up to whole 12-pixel segments. For example, width 40 gives 4 segments and a
		// 48x36 image.
		int segments = width / 12;
		if (width % 12 != 0) {
			segments++;
		}
		Image img = Image.createImage(segments * 12, 36);
		Graphics g = img.getGraphics();
		g.setColor(param);
		// The fill color covers any area that the tiles leave uncovered.
		g.fillRect(0, 0, img.getWidth(), img.getHeight());

		// Three segments of 12 pixels make one 36-pixel block of tiles.
		int phase = 1;
		int block = 0;
		// The phase cycles 1, 2, 3, and the block moves 36 pixels after phase 3. If the segment
		// count is not a multiple of 3, the last block is only partly drawn. The anchor 20 is
		// Graphics.TOP | Graphics.LEFT.
		for (int i = 0; i < segments; i++) {

			switch (phase) {

			case 1:
				g.drawImage(imgs[3], 0 + block * 36, 12, 20);

				g.drawImage(imgs[6], 0 + block * 36, 24, 20);

				phase++;
				break;

			case 2:
				g.drawImage(imgs[1], 15 + block * 36, 2, 20);

				g.drawImage(imgs[4], 12 + block * 36, 12, 20);

				g.drawImage(imgs[7], 12 + block * 36, 24, 20);

				phase++;
				break;

			case 3:
				g.drawImage(imgs[2], 24 + block * 36, 16, 20);

				g.drawImage(imgs[5], 24 + block * 36, 24, 20);

				phase = 1;
				block++;
				break;

			default:
				break;
			}

		}

		return img;
	}

	private static final void setSpriteVelocity(Sprite s, int x, int y, int t) {
		// The divisor t must be non-zero, or the integer division throws. The result is a rate per
		// 1000 units of t, truncated to short. For example, moving 50 pixels with t = 250 gives
		// 200. Rates beyond the short range wrap.
		s.speedX = (short) ((x - s.x) * 1000 / t);
		s.speedY = (short) ((y - s.y) * 1000 / t);
	}

	public static final void startScroll(int id, int x, int lastTotal,
			int columnWidth) {
		// The x argument is stored in lastTotal and the lastTotal argument in bonus2. The field
		// names do not follow the parameter names.
		GameBoard.combo = Utils.stripWidth(id);
		GameBoard.columnWidth = columnWidth;
		GameBoard.lastTotal = x;
		GameBoard.bonus2 = lastTotal;
		GameBoard.count = 0;
	}

	public static final void drawScroll(Graphics g, int x, int y) {
		Utils.drawStrip(g, x, GameBoard.lastTotal, GameBoard.bonus2, y);
	}

	public static final void advanceScroll(long timeDelta) {
		// Time accumulates until it exceeds 10. Then the strip moves exactly one columnWidth step,
		// and any extra elapsed time is dropped when count resets.
		GameBoard.count = (int) (GameBoard.count + timeDelta);
		if (GameBoard.count > 10) {
			GameBoard.lastTotal += GameBoard.columnWidth;

			// The position wraps back to 128 once lastTotal + combo goes negative. For example,
			// with combo 40, a position of -41 resets to 128.
			if (GameBoard.lastTotal + GameBoard.combo < 0) {
				GameBoard.lastTotal = 128;
			}
			GameBoard.count = 0;
		}
	}

	public static final short toImageId(byte index) {
		int id = 0;
		// Any index outside 0 to 3 returns 0, the same as index 0.
		switch (index) {
		case 0:
			id = 0;
			break;
		case 1:
			id = 2562;
			break;
		case 2:
			id = 2561;
			break;
		case 3:
			id = 2560;
			break;
		}
		return (short) id;
	}

	public static final void playSound(int a, String soundName) {

		// Exceptions are swallowed here, so a playback failure never reaches the caller.
		try {

			Utils.playTrack(soundName, false);

		} catch (Exception e) {
		}

	}

	public static final void startMusicIfEnabled(int enabled) {
		try {
			// Music starts only when the argument is 0; any non-zero value returns without
			// playing.
			if (!Utils.ready || enabled != 0) {
				return;
			}
			Utils.playMusicTrack();
		} catch (Exception e) {
		}
	}

	public static final void resumeMusic() {
		try {
			if (!Utils.ready) {
				return;
			}
			Utils.resumeTrack();
		} catch (Exception e) {

		}
	}

	public static final void stopMusic() {
		try {
			Utils.stopTrack();
		} catch (Exception e) {

		}
	}

	private static final void startMenuTune() {

		try {
			if (!Utils.ready) {
				return;
			}

			// After starting, menuTunePlaying is set to true, so later calls return here until it is
			// cleared elsewhere.
			if (GameBoard.menuTunePlaying || GameBoard.menuTuneDone) {
				return;
			}

			startMusicIfEnabled(0);

			GameBoard.menuTuneElapsed = 0L;

			GameBoard.menuTunePlaying = true;

		} catch (Exception e) {

		}
	}

	public static final void fillBackground(Graphics g, int color) {
		// This fills a 128x128 area starting at the top.
		fillBand(g, 0, 128, color);
	}

	public static final void fillBand(Graphics g, int y, int height, int color) {
		// The clip is left set to this band, so any drawing after this call stays limited to it
		// until the clip is reset.
		g.setClip(0, y, 128, height);
		g.setColor(color);
		g.fillRect(0, y, 128, height);
	}
/**
 * All state is static, so only one game exists. Ball slots are the parallel arrays itemCoords and
 * ballStates, 13 entries each.
 */
    public static Random random = new Random();
    public static boolean vibrationOn;
    public static boolean resourcesLoaded;
    public static boolean quitRequested;
	// Height of the number font in pixels
    public static int fontHeight;
    public static int menuIndex;
    public static int tickCount;
    public static int lastTick;
    public static byte modeFlag;
	// Game mode of the current round
	/** Active game mode; mode 3 scores a single guess directly. */
    public static byte mode;
    public static byte cursor;
	/** Index of the item whose count is being guessed. */
    public static byte selectedIndex;
    public static byte choice;
	// Number of selected items
	/** Number of items; sizes {@link #guesses}. */
    public static byte itemCount;
    public static int[] settings;
    public static long[] times;
    public static byte[] order;
	// Item types array
	/** Item-type table, indexed by {@link #selectedIndex}. */
    public static byte[] itemTypes;
    public static boolean[] active;
    public static boolean[] enabled;
    public static byte[] ranking;
    public static Image logoImage;
    private static Image[] images;
    private static int lifeCount;
    public static int state;
    public static int remaining;
    public static boolean started;
    public static boolean speedUp;
    private static boolean selecting;
    public static Sprite player;
    public static Sprite board;
	// Sprite carrying the item to drop
    private static Sprite ballSprite;
    private static Sprite spareSprite;
	// Item sprites
	/** Button sprites built by {@link #buildButtons}. */
    private static Sprite[] sprites;
	// Display elements
    private static Image backgroundImage;
    private static Image backBuffer;
    private static Image floatImage;
	/** Milliseconds spent in the current phase step. */
    private static int phaseTimer;
    private static int delay;
	// Current item to drop
	/**
	 * Number of released flying items; while the lane is advancing, the lane
	 * position (0-100).
	 */
    public static int activeIndex;
	/** Index (0-3) of the item group whose count is to be guessed. */
    public static int chosenLevel;
    private static int bonus;
    private static int current;
    private static int centerSlot;
    private static int cursorX;
    private static int cursorY;
    private static int drawX;
	// Ground level of the falling items
    private static int drawY;
	// Current turn phase
	/** Board-phase state machine. */
    private static int phase;
    public static Sprite[] effects;
    public static int[][] grid;
    public static Graphics coverGraphics;
    private static boolean[] revealed;
    private static int hits;
    private static boolean flashShowsNext;
    public static int arrowMargin;
    public static int textAreaTop;
    public static int textAreaHeight;
    public static int contentHeight;
    private static boolean[] done;
    private static int ringStartAngle;
    public static int flashTextId;
    private static int[][] layout;

    /**
     * Draws a checkerboard aligned so a row starts at y. Rows are laid downward and upward from y
     * with alternating parity, and each cell is filled by a full-screen fillRect clipped to the
     * cell. The clip ends reset to the whole 128 by 128 screen.
     */
    public static final void fillCheckerboard(final Graphics g, final int cellW, final int cellH, final int y, final int backgroundColor, final int color) {
        fillBackground(g, backgroundColor);
        g.setColor(color);
        int i = 0;
        while (i * cellW < 128 + cellW) {
            for (int j = 0; j * cellH + y < 128 + cellH; j++) {
                if (i % 2 == j % 2) {
                    g.setClip(i * cellW, y + j * cellH, cellW, cellH);
                    g.fillRect(0, 0, 128, 128);
                }
            }
            for (int j = 0; y - j * cellH > -cellH; j++) {
                if (i % 2 == j % 2) {
                    g.setClip(i * cellW, y - j * cellH, cellW, cellH);
                    g.fillRect(0, 0, 128, 128);
                }
            }
            i++;
        }
        g.setClip(0, 0, 128, 128);
    }
    private static final void setupJump(final boolean b) {
        if (b) {
            loadImages(new byte[] { 0, 4 });
            Utils.setProgress(10);
            // This gives 6 or 7 slots. Indexes 0 to 3 hold the item sprites addressed by
            // itemTypes, so itemTypes values must stay below 4. Indexes from 4 on are 2 or 3
            // obstacles.
            GameBoard.sprites = new Sprite[4 + (2 + (random.nextInt() & 0x7FFFFFFF) % 2)];
            Utils.setProgress(20);
            for (int i = 0; i < GameBoard.sprites.length; ++i) {
                if (i < itemCount) {
                    GameBoard.sprites[GameBoard.itemTypes[i]] = Sprite.create(0, 0 + GameBoard.itemTypes[i], 7);
                }
                if (i >= 4) {
                    GameBoard.sprites[i] = Sprite.create(4, 1043, 0);
                }
                // Progress rises as fewer slots remain. With 6 slots it reads 28, 30, 32, 35, 40,
                // 50.
                Utils.setProgress(20 + 60 / (GameBoard.sprites.length - i + 1));
            }
            Utils.setProgress(60);
            GameBoard.player = Sprite.create(4, 1024, 1);
            GameBoard.board = Sprite.create(4, 1044, 0);
            System.gc();
            Utils.setProgress(70);
            spawnObstacles(0, 128, 64, 3, true);
            GameBoard.obstacleShapes[0][2] = 85;
            Utils.setProgress(80);
        }
        for (byte ch = 0; ch < itemCount; ++ch) {
            setTimer(ch, 0);
        }
        for (int j = 4; j < GameBoard.sprites.length; ++j) {
            placeSprite(GameBoard.sprites[j], j + 1 - 4, false);
        }
        placeSprite(GameBoard.board, 1, true);
        speedUp = false;
        activeIndex = 0;
        System.gc();
    }
    private static final void placeSprite(final Sprite s, final int n, final boolean b) {
        // y is anywhere from 0 to 128 inclusive. A random bit picks sequence 0 with negative speed
        // or sequence 1 with positive.
        int n2 = 0 + (random.nextInt() & 0x7FFFFFFF) % 129;
        int n3 = 1;
        int n4 = 1;
        if (0 + (random.nextInt() & 0x7FFFFFFF) % 2 == 0) {
            n3 = 0;
        }
        if (n3 == 0) {
            n4 = -1;
        }
        int n5;
        if (!b) {
            // Obstacles are spread evenly over x 32 to 96. With three obstacles, lanes 1, 2 and 3
            // get x of 48, 64 and 80.
            n5 = 32 + n * 64 / (1 + GameBoard.sprites.length - 4);
            // pick a speed no earlier obstacle uses
            while (true) {
                final short n6 = (short)(20 + (random.nextInt() & 0x7FFFFFFF) % 11);
                boolean b2 = false;
                for (int i = 4; i < n + 3; ++i) {
                    if (Utils.abs(GameBoard.sprites[i].speedY) == n6) {
                        b2 = true;
                    }
                }
                if (!b2) {
                    s.speedY = (short)(n4 * n6);
                    break;
                }
            }
        }
        else {
            // The board runs at x 25 with speed 45, faster than the 20 to 30 that obstacles start
            // with.
            n5 = 25;
            s.speedY = (short)(n4 * 45);
        }
        s.speedX = 0;
        // Lanes are columns, which the jumper crosses on its way left from x 64 to the board.
        s.setPosition(n5, n2);
        s.animation.reset();
        s.animation.setSequence(n3);
    }
    private static final void updateSprite(final Sprite sprite, final long n) {
        int n2 = 0;
        int n3 = 0;
        // Bounces at the top and bottom of the 128-pixel screen. The position is clamped, speed
        // flips sign, and the sequence is set to match the new direction: 1 for positive speed, 0
        // for negative, as in placeSprite.
        if (sprite.y - 10 < -10) {
            sprite.y = 0;
            sprite.speedY = (short)(-sprite.speedY);
            sprite.animation.setSequence(1);
        }
        else if (sprite.y + 10 > 128 + 10) {
            sprite.y = 128;
            sprite.speedY = (short)(-sprite.speedY);
            sprite.animation.setSequence(0);
        }
        sprite.update(n);
    }
    private static final boolean collidesWithPlayer(final Sprite sprite) {
        // Box test: the sprite spans x±5 and y±10, and the player spans x-18..x and y-8..y+6. A
        // gap on any side means no contact.
        if (sprite.x + 5 < GameBoard.player.x - 18) {
            return false;
        }
        if (sprite.x - 5 > GameBoard.player.x + 0) {
            return false;
        }
        if (sprite.y + 10 < GameBoard.player.y - 8) {
            return false;
        }
        if (sprite.y - 10 > GameBoard.player.y + 6) {
            return false;
        }
        if (sprite != GameBoard.board) {
            // Outside the board, an obstacle counts only if it has not already passed the player
            // in its direction of travel. With positive speed and its lower edge below the
            // player's box, or negative speed and its upper edge above it, it is ignored.
            if (sprite.speedY > 0 && sprite.y + 10 > GameBoard.player.y + 6) {
                return false;
            }
            if (sprite.speedY < 0 && sprite.y - 10 < GameBoard.player.y - 8) {
                return false;
            }
        }
        return true;
    }
    // 0: nothing hit, 1: board reached, 2: obstacle hit, 3: player left the screen
    private static final int getCollisionState() {
        // Leaving the screen is tested first, so it outranks board or obstacle contact in the same
        // tick.
        if (GameBoard.player.x + 10 < 0) {
            return 3;
        }
        if (collidesWithPlayer(GameBoard.board)) {
            return 1;
        }
        for (int i = 4; i < GameBoard.sprites.length; ++i) {
            if (collidesWithPlayer(GameBoard.sprites[i])) {
                return 2;
            }
        }
        return 0;
    }
    private static final void drawJump(final Graphics g) {
        fillBackground(g, 10930928);
        drawObstacles(g);
        // Mode 3 shows no turn timer, and shows boards reached instead of a time.
        if (GameBoard.mode != 3) {
            drawMenuItem(g, 0, 0, (byte)0, 20);
            drawTimer(g, GameBoard.current, 26, 9, 10, 1, -1);
        }
        drawMenuItem(g, 128, 0, (byte)4, 24);
        if (GameBoard.mode == 3) {
            Utils.drawNumber(g, activeIndex, 102, 9, 10);
        }
        else {
            Utils.drawNumber(g, (int)GameBoard.times[GameBoard.selectedIndex], 102, 9, 10);
        }
        drawSpriteOffset(g, GameBoard.sprites[GameBoard.itemTypes[GameBoard.selectedIndex]], 7, 6);
        GameBoard.player.draw(g);
        if (GameBoard.state != 4) {
            drawSpriteOffset(g, GameBoard.board, 5, 4);
            for (int i = 4; i < GameBoard.sprites.length; ++i) {
                drawSpriteOffset(g, GameBoard.sprites[i], 5, 4);
            }
        }
    }
    private static final void updateJump(final long n) {
        if (GameBoard.state == 2) {
            clearTimers();
            GameBoard.cursorX = 128 / 2;
            GameBoard.cursorY = 128;
            GameBoard.cursorY -= 5;
            GameBoard.sprites[GameBoard.itemTypes[GameBoard.selectedIndex]].animation.setSequence(0 + GameBoard.itemTypes[GameBoard.selectedIndex]);
            GameBoard.sprites[GameBoard.itemTypes[GameBoard.selectedIndex]].setPosition(GameBoard.cursorX, GameBoard.cursorY);
            GameBoard.player.setPosition(GameBoard.cursorX, GameBoard.cursorY - 10);
            GameBoard.player.animation.setSequence(0);
            GameBoard.phase = 4;
            // Starting at 1000 makes the first phase 4 tick in state 5 expire at once, so the
            // player is placed without a pause.
            GameBoard.phaseTimer = 1000;
            GameBoard.started = false;
            if (GameBoard.mode != 3) {
                GameBoard.current = newTimerAtValue(25);
            }
            // Three lives only when modeFlag is 1 and cursor is 0; every other setup gives one
            // try.
            if (GameBoard.modeFlag == 1 && GameBoard.cursor == 0) {
                GameBoard.lifeCount = 3;
            }
            else {
                GameBoard.lifeCount = 1;
            }
        }
        if (GameBoard.state == 5) {
            updateSprite(GameBoard.board, n);
            for (int i = 4; i < GameBoard.sprites.length; ++i) {
                updateSprite(GameBoard.sprites[i], n);
            }
            if (GameBoard.speedUp) {
                for (int j = 4; j < GameBoard.sprites.length; ++j) {
                    // Each speed-up multiplies obstacle speed by 1.5, capped at ±270. A speed of
                    // 30 goes to 45, 67, 100, 150, 225, then 270.
                    GameBoard.sprites[j].speedY = (short)(GameBoard.sprites[j].speedY * 150 / 100);
                    if (GameBoard.sprites[j].speedY > 270) {
                        GameBoard.sprites[j].speedY = 270;
                    }
                    else if (GameBoard.sprites[j].speedY < -270) {
                        GameBoard.sprites[j].speedY = -270;
                    }
                }
                GameBoard.speedUp = false;
            }
            if (GameBoard.mode != 3) {
                updateTimer(GameBoard.current, n);
                if (done[GameBoard.current] && GameBoard.phase == 0) {
                    GameBoard.phase = 1;
                }
            }
            if (GameBoard.phase == 4) {
                GameBoard.phaseTimer += (int)n;
                if (GameBoard.phaseTimer >= 1000) {
                    GameBoard.phaseTimer = 0;
                    GameBoard.player.animation.setSequence(0);
                    GameBoard.player.animation.setLooping(true);
                    GameBoard.player.animation.reset();
                    GameBoard.player.setPosition(GameBoard.cursorX, GameBoard.cursorY - 10);
                    GameBoard.player.speedX = 0;
                    GameBoard.player.speedY = 0;
                    GameBoard.phase = 0;
                }
                return;
            }
            if (GameBoard.phase == 0 && (isKeyPressed(4) || isKeyPressed(5))) {
                GameBoard.phase = 1;
                return;
            }
            if (GameBoard.phase == 1) {
                if (GameBoard.player.speedX == 0) {
                    // A zero speedX means the jump has not begun, so the first phase 1 tick sets
                    // it to -85.
                    GameBoard.player.speedX = -85;
                }
                GameBoard.player.update(n);
                switch (getCollisionState()) {
                    case 1: {
                        if (GameBoard.mode == 2) {
                            addToGroup(GameBoard.choice, 1);
                        }
                        else {
                            addTimer(GameBoard.selectedIndex, 1);
                            ++activeIndex;
                        }
                        GameBoard.phase = 2;
                        if (GameBoard.mode == 3) {
                            GameBoard.speedUp = true;
                            return;
                        }
                        boolean b = true;
                        if (GameBoard.mode != 3) {
                            final byte[] indices = activeIndices();
                            for (byte b2 = 0; b2 < indices.length - 1; ++b2) {
                                if (GameBoard.times[indices[b2]] != GameBoard.times[indices[b2 + 1]]) {
                                    b = false;
                                }
                            }
                        }
                        // Outside mode 3, the obstacles speed up only when the selected entry has
                        // a positive time and all active entries have equal times. With fewer than
                        // two active entries the equality check passes.
                        if (GameBoard.times[GameBoard.selectedIndex] > 0L && b) {
                            GameBoard.speedUp = true;
                            return;
                        }
                        return;
                    }
                    case 2: {
                        --GameBoard.lifeCount;
                        GameBoard.phase = 2;
                        return;
                    }
                    case 3: {
                        // Leaving the screen after the turn timer has run out ends the turn by
                        // taking all lives. Before that, it only restarts the jump through phase
                        // 4.
                        if (GameBoard.mode != 3 && done[GameBoard.current]) {
                            GameBoard.lifeCount = 0;
                            GameBoard.player.speedX = 0;
                            GameBoard.phase = 2;
                            GameBoard.player.animation.play();
                            return;
                        }
                        GameBoard.phase = 4;
                        break;
                    }
                }
                return;
            }
            if (GameBoard.phase == 2) {
                // speedX is nonzero only on the first tick after a hit or a board. So the
                // sequence-1 animation and the one-second vibration start once, and later ticks
                // just wait for the animation to end.
                if (GameBoard.player.speedX != 0) {
                    GameBoard.player.animation.setSequence(1);
                    GameBoard.player.animation.play();
                    GameBoard.player.speedX = 0;
                    Utils.vibrate(1000L);
                }
                if (GameBoard.player.animation.isPlaying()) {
                    GameBoard.player.update(n);
                    return;
                }
                GameBoard.player.setPosition(-100, -100);
                // In mode 3 the run ends after more than 40 boards, whatever lives remain.
                if (GameBoard.mode == 3 && activeIndex > 40) {
                    GameBoard.lifeCount = 0;
                }
                if (GameBoard.lifeCount == 0) {
                    deactivateGroup(GameBoard.selectedIndex);
                    resolveTurn();
                    GameBoard.state = 6;
                    return;
                }
                if (GameBoard.mode == 3) {
                    GameBoard.phase = 4;
                    return;
                }
                checkMove();
                GameBoard.state = 6;
            }
        }
    }
    private static final void setupPictureQuiz(final boolean b) {
        if (b) {
            loadImageSet(0);
            Utils.setProgress(5);
            loadImages(new byte[] { 0 });
            try {
                GameBoard.floatImage = Image.createImage("/o2.png");
            }
            catch (Exception ex) {}
            GameBoard.drawX = GameBoard.floatImage.getWidth();
            GameBoard.drawY = GameBoard.floatImage.getHeight();
            final int drawX = GameBoard.drawX;
            final int drawY = GameBoard.drawY;
            Utils.setProgress(10);
            // Columns fill the 128-pixel width. Outside mode 1 only 110 pixels of height are used,
            // leaving room for the 18-pixel header in mode 3. With 16 by 16 tiles that is 8
            // columns, and 8 or 6 rows.
            final int x = 128 / drawX;
            int y;
            if (GameBoard.mode == 1) {
                y = 128 / drawY;
            }
            else {
                y = 110 / GameBoard.drawY;
            }
            // backgroundImage holds the tile cover and backBuffer the picture beneath. Both match
            // the grid size, which can be smaller than 128 pixels.
            GameBoard.backgroundImage = Image.createImage(x * drawX, y * drawY);
            GameBoard.coverGraphics = GameBoard.backgroundImage.getGraphics();
            GameBoard.coverGraphics.setColor(1351212);
            Utils.setProgress(15);
            grid = new int[x * y][2];
            GameBoard.backBuffer = Image.createImage(x * drawX, y * drawY);
            if (b) {
                Utils.setProgress(20);
            }
        }
        if (GameBoard.mode == 1) {
            // Sized for four entries, so itemCount must be at most 4 here.
            revealed = new boolean[4];
            for (int i = 0; i < itemCount; ++i) {
                revealed[i] = false;
            }
            GameBoard.remaining = itemCount;
            chosenLevel = 1;
        }
        buildLevel(b);
    }
    public static final void buildLevel(final boolean b) {
        GameBoard.phaseTimer = 0;
        GameBoard.delay = 0;
        GameBoard.activeIndex = 0;
        GameBoard.phase = 1;
        GameBoard.started = false;
        GameBoard.selecting = false;
        GameBoard.bonus = 0;
        GameBoard.hits = 0;
        GameBoard.flashShowsNext = false;
        if (GameBoard.mode == 3) {
            // Ten per tile, counted down by 10 as each tile is uncovered, so it reaches zero when
            // the picture is fully shown. 8 by 6 tiles give 480.
            GameBoard.remaining = 10 * (128 / GameBoard.floatImage.getWidth()) * (110 / GameBoard.floatImage.getHeight());
        }
        if (b) {
            Utils.setProgress(30);
        }
        try {
            final int drawX = GameBoard.drawX;
            final int drawY = GameBoard.drawY;
            final int x = 128 / drawX;
            int y;
            if (GameBoard.mode == 1) {
                y = 128 / drawY;
            }
            else {
                y = 110 / drawY;
            }
            int k = 0;
            GameBoard.coverGraphics.setClip(0, 0, x * drawX, y * drawY);
            for (int i = 1; i <= x; ++i) {
                for (int j = 1; j <= y; ++j) {
                    GameBoard.coverGraphics.drawImage(GameBoard.floatImage, (i - 1) * drawX, (j - 1) * drawY, 20);
                    // grid holds 1-based column and row numbers. updatePictureQuiz subtracts 1 before
                    // turning them into pixel offsets.
                    GameBoard.grid[k][0] = i;
                    GameBoard.grid[k][1] = j;
                    ++k;
                }
            }
            // shuffle the order in which tiles are uncovered
            for (int l = 0; l < GameBoard.grid.length; ++l) {
                final int n = 0 + (random.nextInt() & 0x7FFFFFFF) % (GameBoard.grid.length - 1 - 0 + 1);
                final int n2 = GameBoard.grid[l][0];
                final int n3 = GameBoard.grid[l][1];
                GameBoard.grid[l][0] = GameBoard.grid[n][0];
                GameBoard.grid[l][1] = GameBoard.grid[n][1];
                GameBoard.grid[n][0] = n2;
                GameBoard.grid[n][1] = n3;
            }
            if (b) {
                Utils.setProgress(40);
            }
            final Graphics graphics = GameBoard.backBuffer.getGraphics();
            graphics.setColor(1351212);
            graphics.setClip(0, 0, x * drawX, y * drawY);
            graphics.fillRect(0, 0, x * drawX, y * drawY);
            final byte[] array = { 5, 6, 7, 8 };
            for (byte b2 = 0; b2 < array.length; ++b2) {
                // Shuffles kinds 5 to 8, so which kind the player sprite gets is random.
                final int n4 = 0 + (random.nextInt() & 0x7FFFFFFF) % (array.length - 1 - 0 + 1);
                final byte b3 = array[b2];
                array[b2] = array[n4];
                array[n4] = b3;
            }
            final int n5 = 0 + (random.nextInt() & 0x7FFFFFFF) % 4;
            GameBoard.player = releaseSprite(GameBoard.player);
            GameBoard.board = releaseSprite(GameBoard.board);
            GameBoard.ballSprite = releaseSprite(GameBoard.ballSprite);
            GameBoard.spareSprite = releaseSprite(GameBoard.spareSprite);
            if (b) {
                Utils.setProgress(50);
            }
            GameBoard.player = Sprite.create(0, n5, array[0]);
            GameBoard.board = Sprite.create(0, n5, array[1]);
            GameBoard.ballSprite = Sprite.create(0, n5, array[2]);
            GameBoard.spareSprite = Sprite.create(0, n5, array[3]);
            System.gc();
            if (b) {
                Utils.setProgress(60);
            }
            setSpriteFrame(n5, array[0], GameBoard.player);
            setSpriteFrame(n5, array[1], GameBoard.board);
            setSpriteFrame(n5, array[2], GameBoard.ballSprite);
            setSpriteFrame(n5, array[3], GameBoard.spareSprite);
            final short[] bounds = GameBoard.player.animation.frames;
            if (b) {
                Utils.setProgress(70);
            }
            // x keeps the sprite's full width inside the clip, from width/2 to the clip width less width/2.
            // y runs from the sprite height to clipHeight-height/2. The ellipse drawn below it is
            // half as tall as the sprite is wide.
            final int n6 = bounds[2] / 2 + (random.nextInt() & 0x7FFFFFFF) % (graphics.getClipWidth() - bounds[2] / 2 - bounds[2] / 2 + 1);
            final int n7 = bounds[3] + (random.nextInt() & 0x7FFFFFFF) % (graphics.getClipHeight() - bounds[3] / 2 - bounds[3] + 1);
            graphics.setColor(1658924);
            graphics.fillArc(n6 - bounds[2] / 2, n7 - bounds[2] / 4, bounds[2], bounds[2] / 2, 0, 360);
            graphics.setColor(1351212);
            GameBoard.player.setPosition(n6, n7);
            drawSpriteOffset(graphics, GameBoard.player, 0, 3);
            if (b) {
                Utils.setProgress(80);
            }
            if (GameBoard.mode == 1) {
                showPlayerRing();
            }
            else {
                showPictureRing();
            }
            if (b) {
                Utils.setProgress(90);
            }
        }
        catch (Exception ex2) {}
    }
    /**
     * Kinds 5 and 6 share a sequence offset. Kinds outside 5 to 8 leave the sequence unchanged.
     */
    public static final void setSpriteFrame(final int n, final byte b, final Sprite sprite) {
        switch (b) {
            case 5: {
                sprite.animation.setSequence(4 + n);
                break;
            }
            case 6: {
                sprite.animation.setSequence(4 + n);
                break;
            }
            case 7: {
                sprite.animation.setSequence(0 + n);
                break;
            }
            case 8: {
                sprite.animation.setSequence(17 + n);
                break;
            }
        }
    }
    public static final void showPlayerRing() {
        if (GameBoard.mode != 3) {
            // Items sit on a ring centered on the screen, starting at the top (-90), with radius
            // 42. Entries already revealed are removed again.
            initRing(itemCount, 128 / 2, 128 / 2, (short)(-90), (short)(Math.min(128, 128) / 3), true);
            addPlayerSprites();
            for (int i = 0; i < itemCount; ++i) {
                if (revealed[i]) {
                    removeItem(effects[GameBoard.itemTypes[i]]);
                }
            }
        }
    }
    /**
     * Marks only an index below itemCount; other values leave revealed untouched.
     */
    public static final void markRevealed(final byte b) {
        for (int i = 0; i < itemCount; ++i) {
            if (i == b) {
                revealed[i] = true;
                return;
            }
        }
    }
    public static final void showPictureRing() {
        // Four choices sit on a ring of radius 32 centered 20 pixels below the middle. They are
        // added in random order, so the player sprite's place differs each round.
        initRing((byte)4, 128 / 2, 128 / 2 + 20, (short)(-90), (short)(Math.min(128, 128) / 4), true);
        final byte[] array = new byte[4];
        for (byte b = 0; b < array.length; ++b) {
            array[b] = b;
        }
        for (byte b2 = 0; b2 < array.length; ++b2) {
            final int n = 0 + (random.nextInt() & 0x7FFFFFFF) % (array.length - 1 - 0 + 1);
            final byte b3 = array[b2];
            array[b2] = array[n];
            array[n] = b3;
        }
        for (byte b4 = 0; b4 < array.length; ++b4) {
            switch (array[b4]) {
                case 0: {
                    addItem(GameBoard.player);
                    break;
                }
                case 1: {
                    addItem(GameBoard.board);
                    break;
                }
                case 2: {
                    addItem(GameBoard.ballSprite);
                    break;
                }
                case 3: {
                    addItem(GameBoard.spareSprite);
                    break;
                }
            }
        }
    }
    /**
     * grid, coverGraphics and revealed must be rebuilt by setupPictureQuiz before use again.
     */
    private static final void clearBuffers() {
        grid = null;
        coverGraphics = null;
        revealed = null;
    }
    private static final void drawPictureQuiz(final Graphics g) {
        fillBackground(g, 1351212);
        if (GameBoard.phase == 3) {
            drawMenuItem(g, 128, 0, (byte)0, 24);
            drawTimer(g, GameBoard.centerSlot, 102, (18 - GameBoard.fontHeight) / 2 + 0, 24, 1, -1);
            if (GameBoard.state != 8) {
                paintSelection(g, true);
            }
        }
        if (GameBoard.phase == 4) {
            Utils.drawWrappedText(g, 54, 0, GameBoard.fontHeight, 128, 128, 0, 3);
            final short[] bounds = GameBoard.player.animation.frames;
            g.setColor(1658924);
            final int n = 64 - bounds[2] / 2;
            g.fillArc(n, 64 + bounds[3] / 2 - bounds[2] / 4, bounds[2], bounds[2] / 2, 0, 360);
            g.setColor(1351212);
            final int n2 = 128 / 2;
            GameBoard.player.setPosition(n2, 128 / 2 + bounds[3] / 2);
            drawSpriteOffset(g, GameBoard.player, 5, 3);
        }
        if (GameBoard.phase == 1) {
            // The cover is centered, except in mode 3, where it sits at y 18 below the
            // remaining-count header.
            int n3 = (128 - GameBoard.backgroundImage.getWidth()) / 2;
            int n4 = (128 - GameBoard.backgroundImage.getHeight()) / 2;
            if (GameBoard.mode == 3) {
                n4 = 18;
            }
            if (activeIndex != 0) {
                // The clip limits this full-size copy of backBuffer to the tile most recently
                // uncovered at cursorX, cursorY, so the hidden picture shows through one tile at a
                // time. While activeIndex is 0 no tile is uncovered yet, and cursorX, cursorY may
                // still hold values from an earlier round.
                GameBoard.coverGraphics.setClip(GameBoard.cursorX, GameBoard.cursorY, GameBoard.drawX, GameBoard.drawY);
                GameBoard.coverGraphics.drawImage(GameBoard.backBuffer, 0, 0, 20);
            }
            g.drawImage(GameBoard.backgroundImage, n3, n4, 20);
            if (GameBoard.mode == 3) {
                drawMenuItem(g, 128 / 2, 0, (byte)(-1), 17);
                Utils.drawNumber(g, GameBoard.remaining, 128 / 2, (18 - GameBoard.fontHeight) / 2, 17);
            }
        }
    }
    private static final void updatePictureQuiz(final long n) {
        tickStateMachine();
        if (GameBoard.state == 2 && GameBoard.mode == 1) {
            layoutSlots(GameBoard.ringStartAngle);
            buildLevel(false);
        }
        if (GameBoard.state == 8) {
            // Modes 1 and 3 in phase 3 flash 113, and mode 1 in phase 2 flashes 55. Other
            // combinations leave flashTextId alone.
            if ((GameBoard.mode != 3 && GameBoard.mode != 1) || GameBoard.phase != 3) {
                if (GameBoard.mode == 1 && GameBoard.phase == 2) {
                    updateFlash(n, 55);
                }
            }
            else {
                updateFlash(n, 113);
            }
        }
        if (GameBoard.phase == 1) {
            if (!GameBoard.started && GameBoard.state == 5) {
                GameBoard.started = true;
            }
            // Once every tile is uncovered, mode 1 ends the round for all items; other modes end
            // it only for the selected one.
            if (activeIndex == GameBoard.grid.length && GameBoard.state == 5) {
                if (GameBoard.mode == 1) {
                    for (byte b = 0; b < itemCount; ++b) {
                        deactivateGroup(b);
                    }
                }
                else {
                    deactivateGroup(GameBoard.selectedIndex);
                }
                GameBoard.state = 6;
                return;
            }
            if (GameBoard.state == 5) {
                GameBoard.phaseTimer += (int)n;
                // One tile is uncovered every 300 ms, in shuffled grid order. Any time beyond 300
                // in phaseTimer is dropped.
                if (GameBoard.phaseTimer > 300 && activeIndex < GameBoard.grid.length) {
                    GameBoard.phaseTimer = 0;
                    GameBoard.cursorX = (GameBoard.grid[activeIndex][0] - 1) * GameBoard.drawX;
                    GameBoard.cursorY = (GameBoard.grid[activeIndex][1] - 1) * GameBoard.drawY;
                    ++activeIndex;
                    if (GameBoard.mode == 3) {
                        remaining -= 10;
                    }
                }
            }
        }
        // Reached when the center timer has finished. In mode 1 the selected item gets rank
        // chosenLevel. When only one item is left active, it gets the following rank without a
        // further increment, and every item is deactivated.
        if (GameBoard.state == 8 && GameBoard.phase == 3 && GameBoard.centerSlot >= 0 && done[GameBoard.centerSlot]) {
            GameBoard.flashTextId = -1;
            if (GameBoard.mode == 1 && GameBoard.phase == 3) {
                setTimer(GameBoard.selectedIndex, GameBoard.chosenLevel);
                ++GameBoard.chosenLevel;
                markRevealed(GameBoard.selectedIndex);
                deactivateGroup(GameBoard.selectedIndex);
                if (countActive() == 1) {
                    for (byte b2 = 0; b2 < itemCount; ++b2) {
                        if (GameBoard.active[b2]) {
                            setTimer(b2, GameBoard.chosenLevel);
                        }
                        deactivateGroup(b2);
                    }
                }
            }
            else if (GameBoard.mode == 3) {
                deactivateGroup(GameBoard.selectedIndex);
            }
            GameBoard.selecting = false;
            GameBoard.phase = 4;
            freeTimer(GameBoard.centerSlot);
            // Clearing the last key keeps a key pressed during selection from acting in state 5.
            Utils.pressedKeys = 0;
            GameBoard.state = 5;
            return;
        }
        if (GameBoard.state == 8 && GameBoard.phase == 3) {
            updateTimer(GameBoard.centerSlot, n);
        }
        if (GameBoard.phase == 3 && GameBoard.state == 5) {
            GameBoard.phaseTimer = 0;
            GameBoard.phase = 4;
        }
        if (GameBoard.phase == 4 && GameBoard.state == 5) {
            // Phase 4 holds for 3000 ms in state 5 before state 6.
            if (GameBoard.phaseTimer < 3000) {
                GameBoard.phaseTimer += (int)n;
            }
            else {
                GameBoard.state = 6;
            }
        }
    }
    // toggles flashTextId between the given value and -1 every 200 ms, eight times
    private static final void updateFlash(final long n, final int flashTextId) {
        // hits of 0 marks a fresh sequence, so the first toggle sets flashTextId to the given value.
        // The eighth toggle leaves it at -1. Any time beyond 200 in delay is dropped.
        if (GameBoard.hits == 0) {
            GameBoard.flashShowsNext = true;
        }
        if (GameBoard.delay < 200) {
            GameBoard.delay += (int)n;
        }
        else if (GameBoard.hits < 8) {
            GameBoard.delay = 0;
            ++GameBoard.hits;
            if (GameBoard.flashShowsNext) {
                GameBoard.flashShowsNext = false;
                GameBoard.flashTextId = flashTextId;
            }
            else {
                GameBoard.flashShowsNext = true;
                GameBoard.flashTextId = -1;
            }
        }
    }
    public static boolean running;
    public static boolean vibraOn;
    public static boolean checkpointReached;
    private static byte subState;
    public static boolean repaintNeeded;
    public static boolean keysLocked;
	// Set while the backup grid is applied to the board
    private static boolean choiceKeysOn;
    public static int score;
    public static int highScore;
    public static int round;
    public static int totalRounds;
    public static int lives;
    public static byte language;
    public static byte playerCount;
    public static int[] scores;
    public static int[] roundScores;
    public static int[] totals;
    public static int[] bonuses;
    public static byte winner;
    public static byte[] itemOrder;
    public static int bonus3;
	// Flag to indicate if the item has been released
	/** Whether the flying items are currently inside the screen. */
    public static boolean allPlaced;
    public static boolean needsRedraw;
    private static boolean confirmShown;
    // x positions at [0..19], matching y positions at [20..39]
    // X мячей в ячейках 0..12, Y мячей в ячейках 13..25
    private static int[] itemCoords;
    private static int accumX;
    private static int moveSpeed;
    private static int hitIndex;
    // random shake offsets applied when drawing the player
	// Step of the falling item per update
    private static int ballWidth;
    private static int baseY;
    private static Sprite leftChoice;
    private static boolean flagZ;
    public static int elapsed;
    public static int visibleLines;
    public static int visibleEnd;
    public static int gridHeight;
	/** Set while the digit cursor is shown. */
    public static boolean animating;
	/**
	 * The marker to draw
	 */
    private static Sprite markerSprite;
    private static int[] timerValues;
    private static byte slotCount;
    public static Sprite[] slots;
    public static boolean[] slotActive;
    public static byte currentSlot;
    public static int stopSlot;
    public static int[][] playKeys;
    private static int[][] choiceKeys;

    private static final void tickStateMachine() {
        int i;
        if(state == 5 && (isKeyPressed(4) || isKeyPressed(5)) &&
           phase == 1) {
            // The returned value replaces centerSlot before a new timer may be allocated for the
            // confirm phase.
            centerSlot = GameBoard.freeTimer(centerSlot);
            if(mode == 3) {
                phase = 3;
                flashTextId = 113;
                centerSlot = GameBoard.newTimerAtValue(15);
            } else {
                phase = 2;
                flashTextId = 55;
            }
            // choiceKeys is passed here when entering state 8, and playKeys once the choice is
            // resolved in phase 3.
            Utils.setKeys(choiceKeys);
            choiceKeysOn = true;
            state = 8;
        }
        else if(state == 8 && (isKeyPressed(4) || isKeyPressed(5))) {
            if(phase == 2) {
                GameBoard.freeTimer(centerSlot);
                centerSlot = GameBoard.newTimerAtValue(15);
                GameBoard.delay = 0;
                GameBoard.hits = 0;
                selectedIndex = orderOfSprite(slots[currentSlot]);
                phase = 3;
                GameBoard.startConfirm();
                GameBoard.showPictureRing();
                flashTextId = 113;
                confirmShown = true;
            } else if(phase == 3) {
                Utils.setKeys(playKeys);
                choiceKeysOn = false;
                animating = false;
                flashTextId = -1;
                // The player's own slot takes the current remaining and then lowers it by one; other
                // slots go to state 4 instead of 6.
                if(slots[currentSlot] == player) {
                    GameBoard.adjustSlotTimer(selectedIndex, -1);
                    setTimer(selectedIndex, remaining);
                    remaining--;
                    state = 6;
                } else {
                    GameBoard.addSlotTimer(selectedIndex, -1);
                    if(mode == 1) {
                        GameBoard.setTimer(selectedIndex, chosenLevel);
                        chosenLevel++;
                    }
                    state = 4;
                }
                if(mode == 1) {
                    GameBoard.markRevealed(selectedIndex);
                }
                GameBoard.deactivateGroup(selectedIndex);
                // setTimer checks active[i] before deactivateGroup clears it. The last active
                // group therefore receives remaining before all groups end.
                if(mode == 1 && GameBoard.countActive() == 1) {
                    for(i = 0; i < itemCount; i++) {
                        if(active[i]) {
                            GameBoard.setTimer((byte)i, remaining);
                        }
                        GameBoard.deactivateGroup((byte)i);
                    }
                }
                GameBoard.freeTimer(centerSlot);
                Utils.pressedKeys = 0;
            }
        }
    }

    /**
     * With z false only the round flags are reset; resources loaded on an earlier call are reused.
     */
    private static final void setupPile(boolean z) {
        if(z) {
            loadImageSet(0);
            GameBoard.loadImages(new byte[]{0});
            Utils.setProgress(20);
            byte[] setParam = new byte[2];
            setParam[0] = 0;
            setParam[1] = 4;
            for(byte b2 = 0; b2 < itemCount; b2++) {
                GameBoard.loadCharacterAnimations(itemTypes[b2], setParam);
            }
            Utils.setProgress(40);
            byte b3 = itemCount;
            // Three items are laid out on a four-position ring.
            if(itemCount == 3) {
                b3 = 4;
            }
            initRing(b3, 64, 64, (short)135, (short)-1, true);
            Utils.setProgress(50);
            addPlayerSprites();
            Utils.setProgress(60);
            try {
                backgroundImage = Image.createImage("/h6.png");
            } catch(IOException noImage) {}
            player = Sprite.create(5, 1284, 0);
            System.gc();
            Utils.setProgress(70);
            // 20 x entries followed by the 20 matching y entries.
            itemCoords = new int[40];
            sprites = new Sprite[5];
            for(int i = 0; i < 5; i++) {
                sprites[i] = Sprite.create(5, 1284, 0);
            }
            Utils.setProgress(80);
        }
        allPlaced = true;
        activeIndex = -1;
    }

    private static final void generateLayout() {
        for(int i = 0; i < 40; i++) {
            itemCoords[i] = -1;
        }
        for(int i = 0; i < 5; i++) {
            sprites[i].setPosition(-1, -1);
        }
        if(countActive() == 2) {
            // Masking with 0x7fffffff clears the sign bit, so the remainder is never negative. Two
            // active groups give 10..14 entries, three give 12..16, and any other count gives
            // 16..20. Twenty is the most the x half of itemCoords can hold.
            activeIndex = 10 + (random.nextInt() & 0x7fffffff) % 5;
        } else if(countActive() == 3) {
            activeIndex = 12 + (random.nextInt() & 0x7fffffff) % 5;
        } else {
            activeIndex = 16 + (random.nextInt() & 0x7fffffff) % 5;
        }
        // Starts at 1 because entry 0 is pinned to the centre once the sort is done.
        for(int i = 1; i < activeIndex; i++) {
            itemCoords[i] = 64 + random.nextInt() % 51 + 0;
            itemCoords[20 + i] = 64 + random.nextInt() % 8;
        }
        int i, j;
        // Entry 0 still holds -1 here, which is below every generated y, so it stays first through
        // the sort and is then overwritten.
        int i2 = activeIndex;
        // bubble sort by y position
        do {
            j = 0;
            for(i = 0; i < i2 - 1; i++) {
                if(itemCoords[20 + i] > itemCoords[20 + i + 1]) {
                    int iTmp = itemCoords[20 + i + 1];
                    itemCoords[20 + i + 1] = itemCoords[20 + i];
                    itemCoords[20 + i] = iTmp;
                    j = 1;
                }
            }
        } while(j != 0);
        itemCoords[0] = 64;
        itemCoords[20] = 64;
        initOverlay("/f1.png");
    }

    private static final void spawnSprite() {
        int i;
        int i2;
        int i3;
        // Nothing spawns once arrived sprites plus sprites in flight reach the bonus target.
        if(chosenLevel + countActiveSprites() >= bonus) {
            return;
        }
        // Entry 0, the centre, is skipped until it is the only entry not yet launched. That is the
        // case when activeIndex minus in-flight sprites is 1.
        int i4 = 1;
        if(activeIndex - countActiveSprites() == 1) {
            i4 = 0;
        }
        for(int i5 = i4; i5 < 20; i5++) {
            i2 = itemCoords[i5];
            i3 = itemCoords[20 + i5];
            if(i2 > 0 && i3 > 0) {
                itemCoords[i5] = -1;
                itemCoords[20 + i5] = -1;
                // Only the first free sprite, marked by -1 coordinates, takes the position, so one
                // call launches at most one sprite.
                for(i = 0; i < 5; i++) {
                    if(sprites[i].x == -1 || sprites[i].y == -1) {
                        sprites[i].setPosition(i2, i3);
                        setSpriteVelocity(sprites[i], slots[selectedIndex].x, slots[selectedIndex].y, 500);
                        return;
                    }
                }
            }
        }
    }

    private static final int countActiveSprites() {
        int i = 0;
        for(int i2 = 0; i2 < 5; i2++) {
            // Coordinates are always set and cleared together, so either one at -1 marks a free
            // sprite.
            if(sprites[i2].x != -1 || sprites[i2].y != -1) {
                i++;
            }
        }
        return i;
    }

    private static final void drawPile(Graphics graphics) {
        fillCheckerboard(graphics, 16, 16, 0, 16754331, 16737865);
        paintSlots(graphics, false, false);
        if(state == 5 && phase == 0) {
            drawButton(graphics, 0, 36, 42, 56, 43);
            int i = itemCoords[0];
            int i3;
            // The image is drawn 14 px left of the centre entry, and the bonus target 14 px to its
            // right.
            graphics.drawImage(backgroundImage, i - 14, (i3 = itemCoords[20] + 0), 3);
            GameBoard.drawNumber(graphics, bonus, i + 14, i3, 3, 0);
        }
        if(phase == 1) {
            // Limits drawing to the 128 by 128 play area.
            graphics.setClip(0, 0, 128, 128);
            if(activeIndex > 0) {
                for(int i = 0; i < 20; i++) {
                    int i2 = itemCoords[i];
                    int i3 = itemCoords[20 + i];
                    if(i2 > 0 && i3 > 0) {
                        graphics.drawImage(backgroundImage, i2, i3, 3);
                        player.drawAt(graphics, i2 + 5, i3 - 20);
                    }
                }
                for(int i =  0; i < 5; i++) {
                    if(sprites[i].x != -1 || sprites[i].y != -1) {
                        graphics.drawImage(backgroundImage, sprites[i].x, sprites[i].y, 3);
                        player.drawAt(graphics, sprites[i].x + 5, sprites[i].y - 20);
                    }
                }
            }
            drawMenuItem(graphics, 64, 128, (byte)0, 33);
            drawTimer(graphics, current, 64, 119, 10, 1, 1);
        }
        if(activeIndex == 0) {
            int i = 0;
            // The overlay is shifted 12 px right when the target slot lies left of the centre
            // line.
            if(slots[selectedIndex].x < 64) {
                i = 12;
            }
            drawOverlay(graphics, slots[selectedIndex].x + i, slots[selectedIndex].y);
        }
    }

    private static final void updatePile(long deltaMillis) {
        if(state == 2) {
            clearTimers();
            current = newTimerAtValue(5);
            player.animation.setSequence(5);
            player.animation.reset();
            if(allPlaced) {
                generateLayout();
                allPlaced = false;
                // A new target of 3..5 is drawn only when a fresh layout is generated. A repeated
                // round keeps the old layout and target.
                bonus = 3 + (random.nextInt() & 0x7fffffff) % 3;
            }
            phase = 0;
            phaseTimer = 0;
            chosenLevel = 0;
            layoutSlots(ringStartAngle);
            for(int i = 0; i < itemCount; i++) {
                if(!active[i]) {
                    setCharacterAnimation(itemTypes[i], 4);
                }
            }
        }
        if(state != 9) {
            player.update(deltaMillis);
        }
        if(state == 5) {
            if(phase == 0) {
                // Phase 0 waits just over 1000 ms of accumulated delta. Returning early skips
                // every other update during that wait.
                phaseTimer = (int)(phaseTimer + deltaMillis);
                if(phaseTimer <= 1000) {
                    return;
                }
                phase = 1;
            }
            if(phase == 1) {
                updateTimer(current, deltaMillis);
            }
            for(int i = 0; i < 5; i++) {
                if(sprites[i].x != -1 || sprites[i].y != -1) {
                    sprites[i].update(deltaMillis);
                    // A sprite has arrived once it reaches or passes the target slot's y, moving
                    // away from the centre line at 64. Each arrival counts toward chosenLevel and
                    // uses up one activeIndex entry.
                    if((slots[selectedIndex].y > 64 && sprites[i].y >= slots[selectedIndex].y) || (slots[selectedIndex].y < 64 && sprites[i].y <= slots[selectedIndex].y)) {
                        sprites[i].x = -1;
                        sprites[i].y = -1;
                        chosenLevel++;
                        activeIndex--;
                    }
                }
            }
            // An activeIndex of 0 means every generated entry has arrived. The first frame claims
            // the slot and pauses 2000 ms before the outcome is resolved.
            if(activeIndex == 0) {
                if(!slotActive[selectedIndex]) {
                    setCharacterAnimation(itemTypes[selectedIndex], 4);
                    slotActive[selectedIndex] = true;
                    allPlaced = true;
                    Utils.sleep(2000L);
                    return;
                }
                if(!overlaySprite.animation.isPlaying()) {
                    byte b;
                    if(countActive() == 2) {
                        setTimer(selectedIndex, pickMissingValue());
                        deactivateGroup(selectedIndex);
                        setTimer(b = nextActive(selectedIndex), pickUnusedValue());
                        adjustSlotTimer(b, -1);
                        deactivateGroup(b);
                    } else {
                        setTimer(selectedIndex, pickMissingValue());
                        showMessage(20, -1);
                    }
                    deactivateGroup(selectedIndex);
                    state = 6;
                    return;
                }
                updateOverlay(deltaMillis);
                return;
            }
            // When the current timer is done and nothing has arrived or is in flight, a burst is
            // spawned. If some have arrived and none are left in flight, the round ends with
            // message 46.
            if(done[current]) {
                if(chosenLevel + countActiveSprites() <= 0) {
                    // The burst size is capped at 5 because only five sprites exist to carry it.
                    int i2 = 3 + Utils.abs(random.nextInt() % 2);
                    if(i2 > 5) {
                        i2 = 5;
                    }
                    for(int i = 0; i < i2; i++) {
                        spawnSprite();
                    }
                    return;
                }
                if(countActiveSprites() == 0) {
                    showMessage(46, -1);
                    state = 6;
                    return;
                }
                return;
            }
            if(isKeyPressed(4) || isKeyPressed(5)) {
                spawnSprite();
            }
            // Reaching the target frees the timer and marks it done, so later frames take the done
            // branch above instead of reading keys.
            if(chosenLevel >= bonus) {
                GameBoard.freeTimer(current);
                done[current] = true;
                return;
            }
            return;
        }
    }

    private static final void setupRunner(boolean z) {
        if(z) {
            loadImageSet(0);
            loadImageSet(1);
            Utils.setProgress(10);
            byte[] setParam = new byte[3];
            setParam[0] = 0;
            setParam[1] = 3;
            setParam[2] = 4;
            if(mode != 3) {
                for(int i2 = 0; i2 < itemCount; i2++) {
                    GameBoard.loadCharacterAnimations(itemTypes[i2], setParam);
                }
            } else {
                GameBoard.loadCharacterAnimations((byte)0, setParam);
                GameBoard.loadCharacterAnimations((byte)1, setParam);
                GameBoard.loadCharacterAnimations((byte)2, setParam);
                GameBoard.loadCharacterAnimations((byte)3, setParam);
            }
            Utils.setProgress(30);
            byte b = itemCount;
            // Three items, and mode 3 always, use a four-position ring, matching the four tile
            // sets loaded in mode 3.
            if(mode == 3 || itemCount == 3) {
                b = 4;
            }
            initRing(b, 64, 64, (short)135, (short)-1, true);
            Utils.setProgress(50);
            System.gc();
            if(mode == 3) {
                addItem(effects[0]);
                addItem(effects[1]);
                addItem(effects[2]);
                addItem(effects[3]);
            } else {
                addPlayerSprites();
            }
            Utils.setProgress(70);
            player = Sprite.create(4, 1041, 0);
            board = Sprite.create(5, 1284, 0);
            Utils.setProgress(80);
        }
        allPlaced = true;
        chosenLevel = 1;
        if(mode == 3) {
            // Mode 3 starts at 500 and is lowered per round, with a floor of 300. Other modes stay
            // at 300.
            moveSpeed = 500;
        } else {
            moveSpeed = 300;
        }
    }

    private static final int pickRandomSlot() {
        // Picks the k-th unclaimed, non-null slot, with k counted from 1. If the scan runs out
        // before k reaches 0, it draws again.
        int i = 1 + Utils.abs(random.nextInt() % (slotCount - countClaimed()));
        int i2 = 0;
        while(true) {
            if(i2 < slotCount) {
                if(slots[i2] != null && !slotActive[i2]) {
                    i--;
                    if(i == 0) {
                        return i2;
                    }
                }
                i2++;
            } else {
                break;
            }
        }
        return pickRandomSlot();
    }

    private static final int randomFuseSeconds() {
        switch(mode) {
            default:
            case 3:
                // Mode 3 and any unlisted mode give 3..15; mode 1 gives 5..15.
                return 3 + (random.nextInt() & 0x7fffffff) % 13;
            case 1:
                return 5 + (random.nextInt() & 0x7fffffff) % 11;
        }
    }

    private static final int randomStaySeconds() {
        switch(mode) {
            default:
            case 3:
                // Mode 3 and any unlisted mode give 1..3; mode 1 gives 2..5.
                return 1 + (random.nextInt() & 0x7fffffff) % 3;
            case 1:
                return 2 + (random.nextInt() & 0x7fffffff) % 4;
        }
    }

    private static final void finishMove() {
        if(activeIndex >= 0) {
            // Resets the visited slot's tile to state 0 before the player heads back to the
            // centre.
            setCharacterAnimation(indexOfSprite(slots[activeIndex]), 0);
        }
        setSpriteVelocity(player, 64, 64, moveSpeed);
        phase = 3;
        delay = -1;
        activeIndex = -1;
        hitIndex = GameBoard.freeTimer(hitIndex);
    }

    private static final void resetRunner() {
        player.setPosition(64, 64);
        player.speedX = 0;
        player.speedY = 0;
        phase = 0;
        ballWidth = 0;
        baseY = 0;
        initOverlay("/f1.png");
    }

    private static final void drawRunner(Graphics graphics) {
        fillCheckerboard(graphics, 42, 25, 0, 5329348, 7039981);
        paintSlots(graphics, false, false);
        if(phase != 4) {
            player.drawAt(graphics, player.x + ballWidth, player.y + baseY);
            board.drawAt(graphics, player.x + board.x + ballWidth, player.y + board.y + baseY - 22);
        }
        GameBoard.drawFloatingTexts(graphics, 3, 2, 0);
        // accumX wraps every 700 ms, so the slot numbers show for the first 350 ms of each cycle
        // and blink.
        if(state != 5 && mode != 3 && accumX <= 350) {
            int i = slotCount;
            while(true) {
                i--;
                if(i < 0) {
                    break;
                }
                if(slots[i] != null && slotActive[i]) {
                    GameBoard.drawNumber(graphics, bonuses[GameBoard.orderOfSprite(slots[i])], slots[i].x, slots[i].y, 3, 1);
                }
            }
        }
        if(phase == 4) {
            drawOverlay(graphics, player.x, player.y);
        }
    }

    private static final void updateRunner(long deltaMillis) {
        if(state == 2) {
            clearTimers();
            resetRunner();
            activeIndex = -1;
            phaseTimer = randomFuseSeconds();
            delay = -1;
            board.setPosition(0, 0);
            board.speedX = 0;
            board.speedY = 0;
            current = GameBoard.allocTimer(0, false, 1, 1000, phaseTimer);
            hitIndex = -1;
            player.animation.setSequence(6);
            player.animation.stop();
            board.animation.setSequence(5);
            board.animation.reset();
            if(allPlaced) {
                int i = slotCount;
                while(true) {
                    i--;
                    if(i < 0) {
                        break;
                    }
                    if(slots[i] != null) {
                        slotActive[i] = false;
                        setCharacterAnimation(indexOfSprite(slots[i]), 0);
                    }
                }
                allPlaced = false;
            }
            if(mode == 1) {
                bonus3 = -5;
            }
            layoutSlots(ringStartAngle);
        }
        accumX = (int)(accumX + deltaMillis);
        if(accumX > 700) {
            accumX = 0;
        }
        GameBoard.updateFloatingTexts(deltaMillis);
        board.animation.update(deltaMillis);
        if(state == 5) {
            if(hitIndex >= 0) {
                updateTimer(hitIndex, deltaMillis);
            }
            // Sequence 7 is used right of the centre line and 6 at or left of it. Switching only
            // on a change avoids restarting the animation every frame.
            if(player.animation.getSequence() == 6 && player.x > 64) {
                player.animation.setSequence(7);
            } else if(player.animation.getSequence() == 7 && player.x <= 64) {
                player.animation.setSequence(6);
            }
            if(!player.animation.isPlaying() && phaseTimer - timerValues[current] <= 4) {
                player.animation.reset();
            }
            player.update(deltaMillis);
            if(phase == 1 && (isKeyPressed(4) || isKeyPressed(5))) {
                if(mode == 1) {
                    selectedIndex = orderOfSprite(slots[activeIndex]);
                    setTimer(selectedIndex, bonus3);
                    GameBoard.addFloatingText(bonus3, slots[activeIndex].x, slots[activeIndex].y);
                    // In mode 1 bonus3 starts at -5. Each hit lowers it by 5 while the lookup of
                    // the next value stays below 100.
                    if(Utils.abs(bonus3 - 5) < 100) {
                        bonus3 -= 5;
                    }
                } else if(mode == 3 && (activeIndex == 0 || activeIndex == 1)) {
                    addTimer(selectedIndex, -25);
                    GameBoard.addFloatingText(-25, slots[activeIndex].x, slots[activeIndex].y);
                }
                finishMove();
            }
            if(phase == 0) {
                if(hitIndex >= 0) {
                    updateTimer(hitIndex, deltaMillis);
                }
                if(delay == -1) {
                    // A fresh random wait is drawn each time the player rests at the centre, and
                    // it replaces any previous hit timer.
                    delay = Utils.abs(random.nextInt() % 500);
                    hitIndex = GameBoard.freeTimer(hitIndex);
                    hitIndex = GameBoard.allocTimer(0, false, 1000, 1000, delay);
                }
                if(hitIndex >= 0) {
                    // Without the sign mask these offsets range from -4 to 4 and only shift where
                    // the player is drawn.
                    ballWidth = random.nextInt() % 5;
                    baseY = random.nextInt() % 5;
                }
                if(hitIndex >= 0 && done[hitIndex]) {
                    ballWidth = 0;
                    baseY = 0;
                    delay = -1;
                    resetRunner();
                    activeIndex = pickRandomSlot();
                    short slotX;
                    // The player stops 10 px short of the slot on the centre side. A slot at x 100
                    // gives 90, and one at x 20 gives 30. The same offset is applied on arrival
                    // below.
                    int stopX = slotX = slots[activeIndex].x;
                    if(slotX > 64) {
                        stopX -= 10;
                    } else {
                        stopX += 10;
                    }
                    setSpriteVelocity(player, stopX, slots[activeIndex].y, moveSpeed);
                    setCharacterAnimation(indexOfSprite(slots[activeIndex]), 3);
                    phase = 2;
                    return;
                }
            }
            else if(phase == 2) {
                // Same arrival test as the sprite check in updatePile: the player is done once it
                // reaches or passes the slot's y on the far side of the centre line.
                if((slots[activeIndex].y > 64 && player.y >= slots[activeIndex].y) || (slots[activeIndex].y < 64 && player.y <= slots[activeIndex].y)) {
                    phase = 1;
                    player.speedX = 0;
                    player.speedY = 0;
                    player.x = slots[activeIndex].x;
                    if(player.x > 64) {
                        player.x -= 10;
                    } else {
                        player.x += 10;
                    }
                    player.y = slots[activeIndex].y;
                    delay = randomStaySeconds();
                    hitIndex = GameBoard.freeTimer(hitIndex);
                    hitIndex = GameBoard.newTimerAtValue(delay);
                    return;
                }
            } else if(phase == 1) {
                if(current >= 0) {
                    GameBoard.updateTimer(current, deltaMillis);
                }
                // Integer gauge from 0 to 14 that grows as timerValues[current] rises toward phaseTimer.
                // Example: phaseTimer 10 and timerValues 4 give 14 - 5*14/10 = 7; timerValues 9 gives 14. The
                // clamp below keeps it at 14 or less.
                board.y = (short)(14 - (phaseTimer - (timerValues[current] + 1)) * 14 / phaseTimer);
                if(board.y > 14) {
                    board.y = 14;
                }
                // If the hit timer expires before the current timer, the player returns without
                // claiming the slot.
                if(hitIndex >= 0 && done[hitIndex]) {
                    finishMove();
                    return;
                }
                // If the current timer finishes while the player waits at the slot, the slot is
                // claimed with tile 4 and marked active.
                if(done[current]) {
                    player.speedX = 0;
                    player.speedY = 0;
                    phase = 4;
                    Utils.sleep(2000L);
                    setCharacterAnimation(indexOfSprite(slots[activeIndex]), 4);
                    slotActive[activeIndex] = true;
                    return;
                }
            } else if(phase == 4) {
                updateOverlay(deltaMillis);
                if(!overlaySprite.animation.isPlaying()) {
                    if(mode == 3) {
                        if(slots[activeIndex] == effects[0] || slots[activeIndex] == effects[1]) {
                            showMessage(20, -1);
                            deactivateGroup(selectedIndex);
                        } else {
                            addTimer(selectedIndex, 150);
                            GameBoard.addFloatingText(150, slots[activeIndex].x, slots[activeIndex].y);
                            // After two claims in mode 3 the round advances. chosenLevel starts at
                            // 1, so rounds 2, 3 and 4 cut the speed from 500 to 450, 400 and 350.
                            // The fifth round ends the group instead.
                            if(countClaimed() == 2) {
                                chosenLevel++;
                                if(chosenLevel <= 4) {
                                    moveSpeed -= 50;
                                    if(moveSpeed < 300) {
                                        moveSpeed = 300;
                                    }
                                    allPlaced = true;
                                    showMessage(19, -1);
                                } else {
                                    deactivateGroup(selectedIndex);
                                }
                            } else if(slots[activeIndex] == effects[2]) {
                                showMessage(23, -1);
                            } else {
                                showMessage(24, -1);
                            }
                        }
                        state = 6;
                        return;
                    } else if(mode == 1) {
                        selectedIndex = orderOfSprite(slots[activeIndex]);
                        if(countActive() == 2) {
                            setTimer(selectedIndex, pickMissingValue());
                            deactivateGroup(selectedIndex);
                            selectedIndex = nextActive(selectedIndex);
                            bonuses[selectedIndex] = 0;
                            setTimer(selectedIndex, pickUnusedValue());
                            adjustSlotTimer(selectedIndex, -1);
                        } else {
                            setTimer(selectedIndex, pickMissingValue());
                            addSlotTimer(selectedIndex, -1);
                        }
                        deactivateGroup(selectedIndex);
                        // After a mode 1 resolution, groups still active start over with zero time
                        // and zero bonus.
                        for(int i = 0; i < itemCount; i++) {
                            if(active[i]) {
                                times[i] = 0L;
                                bonuses[i] = 0;
                            }
                        }
                        state = 6;
                        return;
                    }
                }
            } else if(phase == 3) {
                int i = 64 - player.x;
                int i2 = 64 - player.y;
                // Returns to the centre once either axis reaches 64 exactly, or once the sign of
                // the remaining distance is opposite to the velocity, meaning it has overshot.
                if(i == 0 || i2 == 0 || (player.speedX > 0 && i < 0) || (player.speedX < 0 && i > 0) || (player.speedY > 0 && i2 < 0) || (player.speedY < 0 && i2 > 0)) {
                    resetRunner();
                    return;
                }
                return;
            }
        }
    }

    private static final void setupReaction(boolean z) {
        if(z) {
            loadImageSet(0);
            firstSprite = Sprite.create(4, 1042, 0);
            secondSprite = Sprite.create(5, 1285, 0);
            Utils.setProgress(20);
            if(mode == 1) {
                initRing(itemCount, 64, 64, (short)-90, (short)42, true);
                flashTextId = 55;
                Utils.setProgress(60);
                addPlayerSprites();
            }
            System.gc();
        }
        drawX = 64;
        drawY = 64;
        cursorX = 64;
        // The cursor sits 20 px below the number's draw point.
        cursorY = 84;
        baseY = 0;
        ballWidth = 0;
        checkpointReached = false;
    }

    /**
     * Every mode yields the same range, 1..10.
     */
    private static final int pickRandomDelay() {
        switch(mode) {
            case 0:
                return 1 + (random.nextInt() & 0x7fffffff) % 10;
            case 1:
                return 1 + (random.nextInt() & 0x7fffffff) % 10;
            case 2:
                return 1 + (random.nextInt() & 0x7fffffff) % 10;
            case 3:
            default:
                return 1 + (random.nextInt() & 0x7fffffff) % 10;
        }
    }

    /**
     * Mode 1 takes an unused value, modes 0 and 2 take 1000, and others 750.
     */
    private static final int pickTimeLimit() {
        switch(mode) {
            case 0:
                return 1000;
            case 1:
                return pickUnusedValue();
            case 2:
                return 1000;
            default:
                return 750;
        }
    }

    private static final void startCounterTimer() {
        // Mode 3 uses a step of 25 instead of 50; mode 1 and unlisted modes allocate no hit timer.
        switch(mode) {
            case 0:
                hitIndex = GameBoard.allocTimer(bonus3, true, 50, 1, 0);
                return;
            case 1:
            default:
                return;
            case 2:
                hitIndex = GameBoard.allocTimer(bonus3, true, 50, 1, 0);
                return;
            case 3:
                hitIndex = GameBoard.allocTimer(bonus3, true, 25, 1, 0);
                return;
        }
    }

    private static final void drawReaction(Graphics graphics) {
        fillCheckerboard(graphics, 42, 25, 0, 16751848, 16747488);
        if(state != 8) {
            firstSprite.drawAt(graphics, cursorX + ballWidth, cursorY + baseY);
            if(allPlaced) {
                if(secondSprite != null) {
                    secondSprite.drawAt(graphics, cursorX, cursorY);
                }
                if(hitIndex >= 0) {
                    // While a hit timer exists, the displayed number follows its running cost.
                    bonus3 = timerValues[hitIndex];
                }
                drawNumber(graphics, bonus3, drawX, drawY, 33, 0);
            }
        }
    }

	public static boolean statusFlag1;
	public static boolean statusFlag2;
	public static boolean statusFlag3;
	private static byte spare;
	public static boolean statusFlag5;
	public static boolean statusFlag6;
	private static int auxValue;

	public static int statusValue1;
	public static int statusValue2;
	public static int statusValue3;
	public static int statusValue4;
	public static int statusValue5;
	public static int statusValue6;

	public static byte useCompactGrid;

	public static int[] valueTable;
	public static long[] timeTable;

	// Items to drop => index in itemTypes
	private static byte[] sequence;

	public static boolean[] flagTable;
	public static byte[] byteTable;
	public static Image background2;
	private static byte firstSide;

	// Adds a random offset to the item movement
	public static boolean jitterOn;

	public static Sprite firstSprite;
	public static Sprite secondSprite;
	private static int accumY;
	private static int scoreShowTimer;
	private static int driftSpeed;
	private static int prevY;

	private static int buttonLeft;
	private static int buttonSpan;

	private static Animation[][] characterAnimations;

	private static short[] frameData;
	private static short[] ballFrameData;

	// Positions ( x, y ) of the topleft corner of each item
	private static int[][] positions;

	private static Image[] itemImages;

	// Horizontal bounds of the scoring slots
	private static int[][] slotBounds;
	private static int[] scoreTable;

	private static int offsetY;

	private static int bonusScore;

	// Width & height of the items
	private static int itemWidth;
	private static int itemHeight;

    /**
     * State of each ball slot, parallel to itemCoords: -1 empty, 0 held on the platform, 1 falling, 2
     * resting on the tower, 4 toppling, 5 released on the next update, 6 sliding off the ball
     * below.
     */
	private static byte[] ballStates;

	public static int labelOffset;
	public static boolean statusFlag4;
	public static byte menuState;
	public static int statusValue7;

	/**
	 * Per-frame handler of the turn states
	 * 
	 * @param deltaMs Length of the time frame since the last update in ms
	 */
	private static final void updateReaction(long deltaMs) {

		// Key 4 or 5 during play ends the turn early. Mode 1 switches to choiceKeys and waits for
		// a choice in state 8. The other modes close the turn at once.
		if (state == 5 && (isKeyPressed(4) || isKeyPressed(5))) // key pressed while playing
		{
			Utils.pressedKeys = 0;
			Utils.beep();

			if (mode == 1)
			{
				statusFlag4 = true;
				state = 8;
				Utils.setKeys(choiceKeys);

				choiceKeysOn = true;

				return;

			} else {

				deactivateGroup(selectedIndex);

				if (allPlaced)
					if (mode == 2)
					{
						applyTimerToGroup(choice, bonus3);
					} else
						setTimer(selectedIndex, bonus3);

				if (countActive() > 0)
					showMessage(46, -1);

				state = 6;

				return;
			}

		}

		// The play keys are restored before any timer changes, so choiceKeysOn and statusFlag4 are
		// cleared together with it.
		if (state == 8 && menuState == 3 && (isKeyPressed(5) || isKeyPressed(4))) // ask to confirm
		{
			Utils.setKeys(playKeys); // restore the board
			choiceKeysOn = false;
			statusFlag4 = false;

			Utils.beep();

			selectedIndex = orderOfSprite(slots[currentSlot]);

			if (allPlaced)
			{
				setTimer(selectedIndex, bonus3);
				adjustSlotTimer(selectedIndex, -1);
				if (countActive() == 2) {
					deactivateGroup(selectedIndex);
					selectedIndex = nextActive(selectedIndex);
					setTimer(selectedIndex, pickMissingValue());
				}

			} else {
				setTimer(selectedIndex, pickMissingValue());
				if (countActive() > 2)
					addSlotTimer(selectedIndex, -1);
				else {
					deactivateGroup(selectedIndex);
					selectedIndex = nextActive(selectedIndex);
					setTimer(selectedIndex, bonus3);
					adjustSlotTimer(selectedIndex, -1);

				}
			}

			removeItem(slots[currentSlot]);
			deactivateGroup(selectedIndex);
			state = 6;

			return;
		}

		if (state == 2) // GO_INIT
		{
			allPlaced = false;
			clearTimers();
			current = -1;
			hitIndex = -1;
			checkpointReached = false;
			delay = 0;
			jitterOn = true;
			confirmShown = false;

			phaseTimer = pickRandomDelay();

			// modes 0 and 3: in some turns a stop point is picked in the countdown
			if ((mode == 3 || mode == 0) && phaseTimer > 1 && (Utils.abs(random.nextInt() % 100)) <= 30) {
				delay = Utils.abs(random.nextInt() % (phaseTimer - 1));
			}

			current = allocTimer(0, false, 1, 1000, phaseTimer);

			bonus3 = pickTimeLimit();

			startCounterTimer();
			firstSprite.animation.setSequence(8);
			secondSprite.animation.setSequence(6);

			if (mode == 1)
				layoutSlots(ringStartAngle);

		}

		if (state == 5) // GO_PLAY
		{

			if (!checkpointReached && !confirmShown
					&& (useCompactGrid == 1 && mode == 3 || useCompactGrid == 0 && mode == 0 || useCompactGrid == 0 && mode == 1))
				Utils.showCountdown(1000 * (phaseTimer - timerValues[current]));

			updateTimer(current, deltaMs);

			if (jitterOn) {
				// Java's % keeps the sign, so each jitter step is -4..4.
				ballWidth = (random.nextInt() % 5);
				baseY = (random.nextInt() % 5);
			} else {
				ballWidth = 0;
				baseY = 0;
			}

			if (allPlaced == false) {
				if (!confirmShown && delay > 0 && timerValues[current] == delay) {
					confirmShown = true;
					jitterOn = false;
					firstSprite.animation.stop();

					Utils.beep();
				}

				// The pause lasts until the timer reaches delay + 1. With delay = 3, 2500 > 3000
				// fails at 3 s and 3500 > 3000 holds at 4 s.
				if (confirmShown && (timerValues[current] * 1000 - 500) > (delay * 1000)) {
					confirmShown = false;
					delay = 0;
					jitterOn = true;
					firstSprite.animation.play();
					firstSprite.animation.setSequence(8);
				}

				// Expiry is ignored during the pause. The item is then released, and the turn ends
				// once bonus3 is 0.
				if (!confirmShown && done[current]) {
					Utils.beep();

					allPlaced = true;
					firstSprite.animation.stop();
					firstSprite.animation.setLooping(true);
					secondSprite.animation.reset();
					jitterOn = false;
				}
			}

			if (allPlaced) {
				// Each update raises the number by 2 px until its bottom reaches y 42.
				if (drawY > 42)
					drawY -= 2;

				if (hitIndex >= 0)
					updateTimer(hitIndex, deltaMs);

				firstSprite.update(deltaMs);
				secondSprite.update(deltaMs);

				if (bonus3 == 0) {
					deactivateGroup(selectedIndex);

					if (mode == 0 && countActive() > 0)
						showMessage(20, -1);

					if (mode == 2 && countActive() > 0)
						showMessage(47, -1);

					state = 6;
					return;
				}
			}

			if (confirmShown)
				firstSprite.update(deltaMs);

		}

	}

	/**
	 * Prepares the drop round
	 * 
	 * @param initialize True if the graphics have to be loaded
	 */
	private static final void setupAirDrop(boolean initialize) {
		byte count = 0;

		switch (mode) {
		case 0:
			count = itemCount;
			break;
		case 2:
			count = 2;
			break;
		case 3:
			count = 3;
			break;
		default:
			break;
		}

		positions = new int[count][2];

		for (int i = 0; i < count; i++) {
			positions[i][0] = 0;
			positions[i][1] = 0;

		}

		if (mode == 3) {
			loadImages(null);
			// A value % 1 is always 0, so bonus starts at 30. The same holds for prevY at 85.
			// Masking with 0x7FFFFFFF keeps every remainder non-negative.
			bonus = 30 + (random.nextInt() & 0x7FFFFFFF) % 1;
			bonusScore = 0;
			offsetY = -18;
		} else {
			offsetY = 0;
			// Marker speed is 0..40. resetTurn may negate it together with the marker's sequence.
			driftSpeed = 0 + (random.nextInt() & 0x7FFFFFFF) % 41;
		}

		prevY = 85 + (random.nextInt() & 0x7FFFFFFF) % 1;
		activeIndex = 0;
		chosenLevel = 0;
		allPlaced = false;

		if (initialize) {
			Utils.setProgress(10);

			int startX;
			int y;

			// Points for the slots
			scoreTable = new int[4];
			scoreTable[0] = 0;
			scoreTable[1] = 10;
			scoreTable[2] = 25;
			scoreTable[3] = 50;

			loadImageSet(0);
			firstSprite = Sprite.create(5, 1282, 0, 0, 2);
			secondSprite = Sprite.create(5, 1282, 0, 1, 2);

			Utils.setProgress(30);

			frameData = firstSprite.animation.frames;
			startX = 64 - frameData[2];
			y = 128 - frameData[3];
			firstSprite.setPosition(34 + startX, 15 + y + offsetY);
			// The second sprite sits directly right of the first: the x values differ by
			// frameData[2].
			secondSprite.setPosition(startX + (frameData[2] + 34), 15 + y + offsetY);

			Utils.setProgress(40);

			buildSlotBounds();

			Utils.setProgress(50);

			floatImage = buildFrameStrip(128, 0xffa845, true);

			if (mode == 3)
				spawnObstacles(0, 128, 128 - (frameData[3] + floatImage.getHeight() + 18), 3, false);
			else
				spawnObstacles(0, 128, 128 - (frameData[3] + floatImage.getHeight()), 3, false);

			System.gc();

			Utils.setProgress(60);

			if (mode != 3) {
				itemImages = new Image[count];

				for (int i = 0; i < count; i++) {
					byte imageFlags = -1;
					short gfxId;

					if (mode == 2)
					{
						// Item 0 uses frameTable row firstSide and item 1 the other of rows 0 and
						// 1.
						gfxId = toImageId(itemTypes[frameTable[i == 0 ? firstSide : (firstSide == 0 ? 1 : 0)][0]]);
					} else
						gfxId = toImageId(itemTypes[sequence[i]]);

					short[] animationSet = null;
					if (gfxId != 0) {
						animationSet = new short[1];
						animationSet[0] = gfxId;
						imageFlags = 9;
					}

					itemImages[i] = Utils.loadImage((short) 24578, imageFlags, animationSet);
				}

				itemWidth = itemImages[0].getWidth();
				itemHeight = itemImages[0].getHeight();
			} else {
				Object loaded = null;
				try {
					backgroundImage = Utils.loadImage((short) 24578, (byte) -1, null);
					backBuffer = Image.createImage("/s6.png");
				} catch (Exception ex) {
				}

				itemWidth = backgroundImage.getWidth();
				itemHeight = backgroundImage.getHeight();
			}

			Utils.setProgress(70);

			// Insets used when items stack on each other
			buttonLeft = itemWidth * 25 / 100;
			buttonSpan = itemHeight * 40 / 100;

			drawY = 128 - (frameData[3] / 2) - itemHeight + offsetY;

			ballSprite = Sprite.create(4, 1039, 0);
			markerSprite = Sprite.create(4, 1040, 0);

			Utils.setProgress(90);
		}

		// Also runs when initialize is false. It then needs ballSprite, frameData and floatImage
		// from an earlier load, and releaseLevelData nulls frameData.
		resetTurn();
	}

	private static final void resetTurn() {
		bonus3 = 0;
		allPlaced = false; // item is to be dropped
		// Release stays blocked until updateAirDrop sees the carrier on screen.
		confirmShown = true;
		phaseTimer = 0;
		delay = 0;
		accumX = 0;
		accumY = 0;

		if (mode != 3)
			chosenLevel = 0;

		ballFrameData = ballSprite.animation.frames;

		int timeToCrossPlatform = 1;
		int animLength;

		if (mode == 3)
		{
			timeToCrossPlatform = 2;
		}

		animLength = 0 + frameData[3] + floatImage.getHeight();
		animLength += (timeToCrossPlatform * 18);

		// Start height is 18 .. 128 - animLength. With animLength = 60 it is 18..68, so the drop
		// fits above the ground and below the top bar.
		int y = 18 + (random.nextInt() & 0x7FFFFFFF) % (128 - animLength - 18 + 1); // startY

		// (1 - 0) / 1 + 1 = 2, so startLeft is 0 or 1. The wait below gives 0..5 s the same way.
		int startLeft = 0 + (random.nextInt() & 0x7FFFFFFF) % ((1 - 0) / 1 + 1);

		if (startLeft == 0) // Start from left
		{
			ballSprite.animation.setSequence(3);
			ballSprite.setPosition(15 - frameData[2], 8 + y);
			ballWidth = 3;
			baseY = 5;
		} else
		// Start from right
		{
			ballSprite.animation.setSequence(2);
			ballSprite.setPosition(128 + 15, 8 + y);
			ballWidth = -3;
			baseY = 5;
		}

		ballSprite.speedX = 100;

		if (startLeft == 1)
			ballSprite.speedX *= -1;

		ballSprite.speedY = 0;

		positions[activeIndex][0] = ballSprite.x + ballWidth - itemHeight / 2;
		positions[activeIndex][1] = ballSprite.y + baseY;

		if (activeIndex == 0) {
			if (mode == 3) {
				// Pick speed : 0 - 40
				driftSpeed = 0 + (random.nextInt() & 0x7FFFFFFF) % 41;
			}

			if ((0 + (random.nextInt() & 0x7FFFFFFF) % ((1 - 0) / 1 + 1)) == 0)
				markerSprite.animation.setSequence(5);
			else {
				markerSprite.animation.setSequence(4);
				// The sign of the drift follows the marker direction. drawAirDrop draws the
				// absolute value.
				driftSpeed *= -1;
			}

			markerSprite.animation.reset();
			short[] animationSet = markerSprite.animation.frames;
			short itemHeight = animationSet[3];

			markerSprite.setPosition(12, (128 - frameData[3] + 12 - itemHeight) + offsetY + itemHeight / 5);
		}

		phaseTimer = 0 + (random.nextInt() & 0x7FFFFFFF) % ((5 - 0) / 1 + 1);
		// updateAirDrop holds the carrier still until this wait, 0..5000 ms, has passed.
		phaseTimer *= 1000; // Transform in ms
		delay = 0;
		phase = 0;
	}

	private static final void buildSlotBounds() {
		// Widths of the slots from the outer edge inwards
		byte[] widths = new byte[5];
		widths[0] = 9;
		widths[1] = 21;
		widths[2] = 15;
		widths[3] = 16;
		widths[4] = 6;

		// Rows 0..4 run rightwards from left = 64 - frameData[2]. Rows 5..9 mirror them back from
		// left + 2 * frameData[2]. For i = 1 (start 9, end 30) this gives [left+9, left+30] and
		// [left+2w-30, left+2w-9], with w = frameData[2].
		slotBounds = new int[10][2];

		for (byte i = 0; i < widths.length; i++) {
			int start = 0;

			if (i != 0) {
				for (byte j = 0; j < i; j++)
					start += widths[j];
			}

			int end;
			int right = end = start + widths[i];
			int mirrorEnd = frameData[2] * 2;
			int mirrorStart = frameData[2] * 2;
			int left = 64 - frameData[2];

			// Left half, then the mirrored right half
			slotBounds[i][0] = start + left;
			slotBounds[i][1] = right + left;
			slotBounds[i + slotBounds.length / 2][0] = mirrorEnd - end + left;
			slotBounds[i + slotBounds.length / 2][1] = mirrorStart - start + left;
		}
	}

	private static final void releaseLevelData() {
		itemImages = null;
		frameData = null;
		ballFrameData = null;
		positions = null;
		slotBounds = null;
		scoreTable = null;
	}

	private static final void drawAirDrop(Graphics graphics) {
		graphics.setColor(16754757);
		// The area above the ground, 128 + offsetY - frameData[3] pixels high, gets one colour and
		// the rest another. The clip is reset afterwards so the later drawing is not cut off.
		graphics.setClip(0, 0, 128, 128 + offsetY - frameData[3]);
		graphics.fillRect(0, 0, 128, 128 + offsetY - frameData[3]);
		graphics.setColor(13393983);
		graphics.setClip(0, 128 + offsetY - frameData[3], 128, 128 - (128 + offsetY - frameData[3]));
		graphics.fillRect(0, 128 + offsetY - frameData[3], 128, 128 - (128 + offsetY - frameData[3]));
		graphics.setClip(0, 0, 128, 128);

		drawObstacles(graphics);

		if (mode != 3)
			graphics.drawImage(floatImage, 0, 128 - frameData[3] - floatImage.getHeight(), 20);
		else
			graphics.drawImage(floatImage, 0, 128 - frameData[3] - 18 - floatImage.getHeight(), 20);

		firstSprite.draw(graphics);
		secondSprite.draw(graphics);
		ballSprite.draw(graphics);
		markerSprite.draw(graphics);

		if (mode == 3) {
			drawMenuItem(graphics, 75, 0, (byte) -1, 20);
			drawMenuItem(graphics, 64, 110, (byte) -1, 17);
			graphics.drawImage(backgroundImage, 128 - 3 * backgroundImage.getWidth() / 2,
					(18 - backgroundImage.getHeight()) / 2, 20);
			graphics.drawImage(backBuffer, (128 + background2.getWidth()) / 2 - backBuffer.getWidth() + 0,
					128 - background2.getHeight() / 2, 6);
			Utils.drawNumber(graphics, chosenLevel, 92, (18 - fontHeight) / 2 + 0, 17);
			Utils.drawNumber(graphics, bonus, 64, 110 + (18 - fontHeight) / 2, 24);
		}

		// Speed shown above the marker
		short[] markerFrame = markerSprite.animation.frames;
		drawNumber(graphics, Utils.abs(driftSpeed), 0 + markerFrame[2] / 2,
				128 - frameData[3] - markerFrame[3] - labelOffset + offsetY + markerFrame[3] / 5, 17, 0);

		if (phase == 3)
			Utils.drawNumber(graphics, bonus3, positions[activeIndex][0] + itemHeight / 2,
					positions[activeIndex][1] - fontHeight, 17);

		for (int i = 0; i < positions.length; i++) {
			if (positions[i][0] != 0 && positions[i][1] != 0) {
				if (mode == 3)
					graphics.drawImage(backgroundImage, positions[i][0], positions[i][1], 20);
				else
					graphics.drawImage(itemImages[i], positions[i][0], positions[i][1], 20);
			}
		}
	}

	/**
	 * Per-frame update of the item drop
	 * 
	 * @param deltaMs Length of the time frame since the last update in ms
	 */
	private static final void updateAirDrop(long deltaMs) {

		if (state == 5) // GO_PLAY
		{
			checkPlayerStart();

			// The item can only be released while the carrier is on screen
			if (ballSprite.x + 15 > 0 && ballSprite.x - 14 < 128)
				confirmShown = false;
			else
				confirmShown = true;

			markerSprite.update(deltaMs);

			if (phase == 0) // item release
			{

				if (delay < phaseTimer)
					delay += deltaMs;
				else {
					ballSprite.update(deltaMs);

					if (!allPlaced) {
						int colliderIndex = 0;
						positions[activeIndex][0] = ballSprite.x + ballWidth - itemHeight / 2;
						positions[activeIndex][1] = ballSprite.y + baseY;

						// Carrier left the screen without a release
						if ((ballSprite.speedX > 0 && ((ballSprite.x - 1 * 150 / 10) > 128))
								|| ((ballSprite.speedX < 0) && ((ballSprite.x + 14) < 0))) {
							phase = 1;

							activeIndex++; // proceed to next slot

							return;
						}
					} else
						dropItem(deltaMs);
				}
			}

			if (phase == 3) // Item landed, its score is shown for a while
			{
				ballSprite.update(deltaMs);

				// The landed item's score stays visible for 2000 ms.
				if (scoreShowTimer >= 2 * 1000) {
					activeIndex++;

					phase = 1;

					bonus3 = 0;

					return;
				}

				scoreShowTimer += deltaMs;

			}

			if (phase == 1)
			{
				if (mode == 3)
				{
					if (activeIndex < 3)
					{
						if ((ballSprite.speedX > 0 && ((ballSprite.x - 1 * 150 / 10) > 128))
								|| ((ballSprite.speedX < 0) && ((ballSprite.x + 14) < 0)))
							resetTurn();
						else
							ballSprite.update(deltaMs);
					} else if (activeIndex == 3)
					{
						phase = 2; // END

						// Mode 3 needs three drops whose total reaches bonus. Successes add to
						// bonusScore. On failure the total is paid to selectedIndex.
						if (chosenLevel >= bonus)
						{
							showMessage(29, -1);
							state = 4;

							bonusScore += chosenLevel;

						} else
						{
							showMessage(18, -1);

							if (bonusScore != 0) // Add points to current selected item
								setTimer(selectedIndex, bonusScore);

							deactivateGroup(selectedIndex);

							state = 6;
						}
					}

				} else {
					phase = 2;

					if ((activeIndex == 1 && mode == 2)
							|| (mode == 0 && countActive() != 1))
						showMessage(19, -1);

					state = 4;
				}
			}

			// This step is skipped in the frame where phase 1 set state to 4 or 6.
			if (phase == 2 && state == 5) {
				if (mode == 3)
				{
					activeIndex = 0;
					chosenLevel = 0;

					resetTurn();

					for (int i = 0; i < positions.length; i++) {
						positions[i][0] = 0;
						positions[i][1] = 0;
					}
					// The target grows by half each round and is capped at 150: 30, 45, 67, 100,
					// 150.
					bonus = (bonus * 15) / 10;

					if (bonus > 150) {
						bonus = 150;
						return;
					}

					return;
				}

				if (mode == 2)
				{
					applyTimerToGroup(choice, chosenLevel);
					deactivateGroup(frameTable[choice][0]);
					deactivateGroup(frameTable[choice][1]);

					if (activeIndex == 1)
						resetTurn();

					state = 6;
					return;
				}

				if (mode == 0)
				{
					setTimer(selectedIndex, chosenLevel);
					deactivateGroup(selectedIndex);

					if (countActive() != 0)
						resetTurn();

					state = 6;
				}
			}
		}
	}

	private static final void checkPlayerStart() {
		if ((isKeyPressed(4) || isKeyPressed(5))) {
			if (state == 5 && !allPlaced && !confirmShown) {
				allPlaced = true;
			}
		}
	}

	/**
	 * Moves the released item down and checks if it landed on the ground or on
	 * another item
	 * 
	 * @return true if the item landed
	 */
	public static final boolean dropItem(long deltaMs) {
		byte item = -1;
		byte slot = -1;

		updateSwing(deltaMs);

		// updateSwing runs before the overlap test, so the test uses this frame's step (ballWidth,
		// baseY) rather than the jitter or start values.
		item = findCollidingSlot(positions[activeIndex][0] + ballWidth, positions[activeIndex][1] + baseY, itemWidth,
				itemHeight);

		if (item != -1 || (positions[activeIndex][1] + baseY) > drawY)
		{
			slot = findSlotForX(positions[activeIndex][0]);

			if (slot > 0) {
				bonus3 = scoreTable[slot - 1];

				if (mode == 3) // Cumulative
					chosenLevel += bonus3;
				else {
					chosenLevel = bonus3;
				}
			}

			phase = 3;
			scoreShowTimer = 0;
		}

		if (item != -1) // Item is put on top of the item below
		{
			// The new item rests on the one below and overlaps it by buttonSpan (40% of
			// itemHeight), so stacks sink into each other.
			positions[activeIndex][1] = ((positions[item][1] - itemHeight) + buttonSpan);

			return true;
		}
		else if ((positions[activeIndex][1] + baseY) > drawY) // reached the ground, freeze Y coord
		{
			positions[activeIndex][1] = drawY;

			return true;
		} else // Still in motion
		{
			positions[activeIndex][0] += ballWidth;
			positions[activeIndex][1] += baseY;

			return false;
		}
	}

	/**
	 * Finds a placed item that the given rectangle overlaps
	 * 
	 * @return index of the item or -1
	 */
	public static final byte findCollidingSlot(int sx, int sy, int sw, int sh) {
		int x1 = sx + buttonLeft;
		int w1 = sw - buttonLeft;

		for (byte i = 0; i < positions.length; i++) {
			int x2 = positions[i][0] + buttonLeft;
			int y2 = positions[i][1];

			// Entries that are 0 mark unused positions. drawAirDrop skips them the same way, and
			// mode 3 zeroes every entry to clear the board.
			if (x2 == 0 || y2 == 0 || i == activeIndex) // Not a placed item or the current one
				continue;

			// Horizontal overlap is tested with both rectangles inset by buttonLeft (25% of
			// itemWidth). The vertical test accepts a placed top edge in (sy, sy + sh].
			if (x2 <= (x1 + w1) && (x2 + w1) >= x1 && y2 <= sy + sh && sy < y2)
				return i;
		}

		return -1;
	}

	/**
	 * Computes the step of the falling item from its speeds, keeping the time
	 * remainder for the next update
	 */
	public static final void updateSwing(long deltaMs) {
		// Horizontal speed is the marker speed plus 20 px/s in the carrier's direction. The
		// vertical speed is prevY, which setupAirDrop sets to 85 px/s.
		int dx = driftSpeed + (20 * (ballSprite.speedX < 0 ? -1 : 1));
		int dy = prevY;

		// The accumulators carry leftover time. With dx = 40 and deltaMs = 30, xd = 40 * 30 / 1000
		// = 1 and accumX drops by 1000 / 40 = 25, so 5 ms carry into the next update. Slow speeds
		// still move this way instead of rounding to 0 each frame.
		accumX += deltaMs;
		accumY += deltaMs;

		int xd = (dx * accumX) / 1000;
		int yd = (dy * accumY) / 1000;

		if (dx != 0)
			accumX -= (short) ((xd * 1000) / dx);
		else
			accumX = 0;

		if (dy != 0)
			accumY -= (short) ((yd * 1000) / dy);
		else
			accumY = 0;

		ballWidth = xd;
		baseY = yd;
	}

	/**
	 * Compute the slot that should get the dropped item
	 */
	private static final byte findSlotForX(int x) {
		int x1, x2, x3, x4;

		for (byte i = 0; i < 5; i++) {
			x1 = slotBounds[i][0];
			x2 = slotBounds[i][1];
			x3 = slotBounds[i + (slotBounds.length / 2)][0];
			x4 = slotBounds[i + (slotBounds.length / 2)][1];

			// The middle slot spans both halves
			if (i == 4) {
				x2 = x4;
				x3 = 0;
				x4 = 0;
			}

			// Returns 0..4, with 4 the middle slot. dropItem scores slot s as scoreTable[s - 1],
			// so slot 0 and -1 add nothing. Slots 1..4 give 0, 10, 25 and 50.
			if ((x >= x1 && x + itemWidth <= x2)
					|| (x >= x3 && x + itemWidth <= x4 && i != 4)) // Fall in the slot bound
				return i;
			else if ((x < x1 && x + itemWidth - x1 >= itemWidth / 2)
					|| (x < x3 && x + itemWidth - x3 >= itemWidth / 2 && i != 4)) // Majority of item falling in
				return i;
			else if ((x + itemWidth > x2 && x2 - x >= itemWidth / 2)
					|| (x + itemWidth > x4 && x4 - x >= itemWidth / 2 && i != 4)) // Majority of item falling in
				return i;

		}

		return -1; // Not on any slot
	}

	/**
	 * Loads the resources
	 * 
	 * @param loadGraphics True if the graphics have to be loaded
	 */
	private static final void setupBallTower(boolean loadGraphics) {
		if (loadGraphics) {
			try {
				loadImageSet(0);
				backgroundImage = Image.createImage("/o1.png");
				Utils.setProgress(20);
				backBuffer = Image.createImage("/o2.png");
			} catch (IOException ex) {
			}

			player = Sprite.create(1, 256, 0);
			ballSprite = Sprite.create(1, 256, 1);

			Utils.setProgress(40);
			System.gc();

			sprites = new Sprite[4];

			// Load only the needed items
			for (int i = 0; i < itemCount; i++)
				sprites[itemTypes[i]] = Sprite.create(0, 0 + itemTypes[i], 14);

			Utils.setProgress(60);

			spawnObstacles(36, 128, 89, 3, true);
		}

		for (byte i = 0; i < itemCount; i++)
			setTimer(i, 0);

		moveSpeed = 20;
		prevY = 100;
		jitterOn = true;
		confirmShown = false;
	}

	private static final void releaseBalls() {
		ballStates = null;
	}

	private static final void initBalls() {
		itemCoords = new int[26];
		ballStates = new byte[13];

		// Every ball slot starts at -1. itemCoords has two blocks of 13.
		for (int i = 0; i < 13; i++) {
			itemCoords[i] = -1;
			itemCoords[13 + i] = -1;

			ballStates[i] = -1;
		}

	}

	public static Random rnd = new Random();

	private static boolean settingsPending = true;
	private static boolean hasSave = false;

	public static byte currentGame;

	public static int[] bestTimes;

	public static int[] claimSlot;
	public static int cursorX2;
	public static byte[] gameTextCounts;
	public static boolean finished;
	private static Sprite board2;
	private static int roundCounter;
	private static int hazardWidth;
	private static int hazardHeight;
	private static int fraction;
	private static int direction;
	private static int lastHit;
	private static int outsideZone;
	private static int baseOutsideZone;
	private static int roundNumber;
	private static int lastSpeedX;
	private static int lastSpeedY;
	private static int zoneHits;
	private static byte liftStage;
	private static byte missCount;

	/*
	 * State and logic of the counting round: items fly across the screen, the
	 * player picks a digit (0-9) with the cursor, and each guess is scored by its
	 * distance from the real count of the chosen item group.
	 */
	private static Sprite[] itemSprites;
	private static int[] itemSpriteIndex;
	private static short[] spriteFrame;
	/** Digit (0-9) chosen with the cursor. */
	private static int cursorPos;
	/** Digit guessed for each item, -1 when none. */
	private static int[] guesses;
	/** Per item: velocity x/y, time remainders x/y, position x/y. */
	private static int[][] itemMotion;
	private static int waitRoll;
	private static int waitTime;

	/**
	 * Prepares the next round. When {@code mandatory} is set, the pending
	 * item count, bonus and speed are raised first.
	 */
	public static final void settleRound(boolean mandatory) {
		if (!mandatory) {
			moveSpeed = lastSpeedX;
			prevY = lastSpeedY;
			if (phase == 1) {
				if (baseOutsideZone != 0)
					outsideZone = baseOutsideZone;
				randomizeTarget();
			}
		} else {
			++roundNumber;
			bonus += 50;
			moveSpeed = lastSpeedX;
			prevY = lastSpeedY;
			moveSpeed = moveSpeed * 10 / 10;
			prevY = prevY * 10 / 10;
			lastSpeedX = moveSpeed;
			lastSpeedY = prevY;
			outsideZone = baseOutsideZone;
			// outsideZone is always recomputed from baseOutsideZone, so each mandatory round gives 110% of
			// the base, e.g. 50 to 55. A result of 100 or more drops back to the base.
			outsideZone = outsideZone * 11 / 10;
			if (outsideZone >= 100)
				outsideZone = baseOutsideZone;
			randomizeTarget();
		}
		zoneHits = 0;
		finished = false;
		phase = 1;
		activeIndex = 1;
		phaseTimer = 0;
		lastHit = 0;
		missCount = 0;
		liftStage = 0;
		resetAnimations();
		roundCounter = 0;
	}

	/**
	 * Counts a hit while {@link #activeIndex} lies inside the target band.
	 *
	 * @return the new hit count, or -1 when outside the band.
	 */
	public static final int countZoneHit() {
		// The band is inclusive at both ends.
		if (activeIndex < drawY || activeIndex > drawY + buttonSpan)
			return -1;
		++zoneHits;
		// The first hit keeps the current target; every later hit rolls a new one.
		if (zoneHits != 1)
			randomizeTarget();
		return zoneHits;
	}

	/**
	 * Starts the sprite animation for {@code key} and, when {@code held},
	 * applies its follow-up action.
	 *
	 * @param key Animation code (0-7).
	 * @param held Whether the follow-up action is applied.
	 */
	private static final void showLiftStage(byte key, boolean held) {
		switch (key) {
		case 0:
			player.animation.setSequence(10);
			break;
		case 1:
			player.animation.setSequence(35);
			break;
		case 2:
			board.animation.setSequence(36);
			break;
		case 3:
			board.animation.setSequence(37);
			break;
		case 4:
			ballSprite.animation.setSequence(11);
			break;
		case 5:
			ballSprite.animation.setSequence(38);
			break;
		case 6:
			ballSprite.animation.setSequence(39);
			break;
		case 7:
			ballSprite.animation.setSequence(12);
		}

		if ((key == 2) && held) {
			hazardHeight = 2;
		}

		if ((key == 4) && held) {
			hazardHeight = 3;
		}
		if ((key == 1) && !held) {
			hazardHeight = 1;
		}

		if ((key == 4) && held) {
			freeTimer(hitIndex);
			hitIndex = newTimerAtValue(10);
		}

		// A rise to stage 4 narrows the zone for the second phase, and one to stage 7 ends the lift.
		// Any other rise only rolls a new target.
		if (held) {
			if (key == 4 || key == 7) {
				finished = true;
				advanceLiftPhase();
			} else
				randomizeTarget();
		}
	}

	/**
	 * Moves the lane position {@link #activeIndex} by the current speed,
	 * bouncing between 0 and 100.
	 *
	 * @param dt Frame delta in milliseconds.
	 */
	public static final void advance(long dt) {
		updateSpeed(dt);
		// Multiplies before dividing, so a step of 1 moves the lane 100/44 = 2 units. The clamp
		// below reverses direction at each end.
		activeIndex += cursorY * 100 / 44 * direction;
		if (activeIndex <= 0) {
			activeIndex = 0;
			direction = 1;
		} else if (activeIndex >= 100) {
			activeIndex = 100;
			direction = -1;
		}
	}

	/**
	 * Converts {@code dt} into a whole step at the phase's speed
	 * ({@link #moveSpeed} in phase 1, else {@link #prevY}), keeping the
	 * remainder in {@link #fraction}, and stores the step in
	 * {@link #cursorY}.
	 *
	 * @param dt Frame delta in milliseconds.
	 */
	public static final void updateSpeed(long dt) {
		int sign;
		if (phase == 1)
			sign = moveSpeed;
		else
			sign = prevY;
		fraction += dt;
		// Same remainder scheme as moveItem: speed 30 and 50 ms give a step of 1, with 17 ms
		// kept in fraction. A zero speed clears the remainder and avoids dividing by zero.
		int l = sign * fraction / 1000;
		if (sign != 0)
			fraction -= (short) ((l * 1000) / sign);
		else
			fraction = 0;
		cursorY = l;
	}

	/**
	 * Starts a new drop round.
	 *
	 * @param loadAssets Loads the sprites as well when {@code true}.
	 */
	private static final void setupCounting(boolean loadAssets) {
		// Masking the sign bit keeps the remainder non-negative, giving waitRoll 1-10. The same
		// idiom is used for every roll below.
		waitRoll = 1 + (rnd.nextInt() & 0x7fffffff) % 10;
		waitTime = 100;
		if (mode != 3) {
			// Mode 3 keeps no guess table; every other mode starts each item at -1.
			guesses = new int[itemCount];
			for (int i = 0; i < itemCount; ++i)
				guesses[i] = -1;
		}
		allPlaced = false;
		finished = false;
		cursorPos = 0;
		phaseTimer = 0;
		activeIndex = 0;

		// id is 1030-1033, so chosenLevel is 0-3 and matches the group index in buildPositions.
		int id = 1030 + (rnd.nextInt() & 0x7fffffff) % 4;
		chosenLevel = id - 1030;

		board = Sprite.create(4, id, 1);
		board.setPosition(64, 64);
		short[] frame = board.animation.frames;
		if (loadAssets) {
			Utils.setProgress(15);
			loadImages(new byte[] { 0 });
			loadImageSet(0);

			Utils.setProgress(25);
			ballSprite = Sprite.create(6, 1537, 0, 0, 2);
			// "- -4" adds 4. The ball sits half the board width left of centre, plus 4, and 8
			// below the board's y.
			ballSprite.setPosition(board.x - frame[2] / 2 - -4, board.y + 3 - -5);

			Utils.setProgress(35);
			board2 = Sprite.create(6, 1537, 0, 1, 2);
			board2.setPosition(board.x + frame[2] / 2 - -4, board.y + 3 - -5);
			System.gc();
			Utils.setProgress(45);
			Utils.setProgress(55);
		}
		buildPositions(loadAssets);
		phase = 0;
		hazardWidth = 0;
	}

	/**
	 * Builds the item table for the current round: rolls each group's item
	 * count, each item's entry edge and its speed along a random angle
	 * towards the screen, then shuffles the items.
	 *
	 * @param loadAssets Loads the item sprites as well when {@code true}.
	 */
	private static final void buildPositions(boolean loadAssets) {
		int[] count = new int[4];
		int total = 0;
		for (int i = 0; i < 4; i++) {
			// Each of the four groups gets 1-8 items, so the real count stored in bonus always
			// fits the 0-9 digit cursor. The total is 4-32 items.
			count[i] = 1 + (rnd.nextInt() & 0x7fffffff) % 8;
			total += count[i];
			if (i == chosenLevel) {
				bonus = count[i];
			}
		}
		itemMotion = new int[total][6];
		itemSpriteIndex = new int[total];
		int newX = 0;
		int newY = 0;
		int emojiId = 0;
		spriteFrame = null;
		if (loadAssets) {
			Utils.setProgress(65);

			int id = 0;
			itemSprites = new Sprite[8];
			for (int index = 0; index < 8; index += 2) {
				switch (index) {
				case 0:
					id = 1037;
					break;
				case 2:
					id = 1034;
					break;
				case 4:
					id = 1035;
					break;
				case 6:
					id = 1036;
					break;
				}
				itemSprites[index] = Sprite.create(4, id, 0, 3, 0);
				itemSprites[index + 1] = Sprite.create(4, id, 0, 4, 0);

			}
			Utils.setProgress(90);
		}

		int prev = 0;
		for (int i = 0; i < 4; ++i) {
			if (i > 0) {
				prev += count[i - 1];
			}
			for (int j = prev; j < count[i] + prev; j++) {
				switch (i) {
				case 0:
					emojiId = 0;
					break;
				case 1:
					emojiId = 2;
					break;
				case 2:
					emojiId = 4;
					break;
				case 3:
					emojiId = 6;
					break;
				}
				// Reads itemSprites even when loadAssets is false, so a call with loadAssets true
				// must come first.
				spriteFrame = itemSprites[emojiId].animation.frames;
				int side = 1 + (rnd.nextInt() & 0x7fffffff) % 4;
				switch (side) {
				case 1: // Top
					if ((rnd.nextInt() & 0x7fffffff) % 2 == 0) {
						itemSpriteIndex[j] = emojiId;
						// Top and bottom entries pick either the left band (24 to 64 minus the
						// width) with the even sprite, or 88-128 with the odd sprite. Sprite
						// parity therefore follows the screen half.
						newX = 24 + (rnd.nextInt() & 0x7fffffff) % (64 - spriteFrame[2] - 24 + 1);
					} else {
						itemSpriteIndex[j] = emojiId + 1;
						newX = 88 + (rnd.nextInt() & 0x7fffffff) % 41;
					}
					// Each entry starts just off screen: above (-height), below (143), right (152)
					// or left (-width).
					newY = -spriteFrame[3];
					break;
				case 2: // Right
					itemSpriteIndex[j] = emojiId + 1;
					newX = 152;
					newY = 15 + (rnd.nextInt() & 0x7fffffff) % (128 - spriteFrame[3] - 15 + 1);
					break;
				case 3: // Bottom
					if ((rnd.nextInt() & 0x7fffffff) % 2 == 0) {
						itemSpriteIndex[j] = emojiId;
						newX = 24 + (rnd.nextInt() & 0x7fffffff) % (64 - spriteFrame[2] - 24 + 1);
					} else {
						itemSpriteIndex[j] = emojiId + 1;
						newX = 88 + (rnd.nextInt() & 0x7fffffff) % 41;
					}
					newY = 128 + 15;
					break;
				case 4: // Left
					itemSpriteIndex[j] = emojiId;
					newX = -spriteFrame[2];
					newY = 15 + (rnd.nextInt() & 0x7fffffff) % 114;
					break;
				}

				int minAngle, maxAngle;
				int itemAngle = 0;
				// Each quadrant gets a 50-degree cone aimed at the centre. The y velocity is
				// negated below, so 290-340 moves right and down from the top-left. A start
				// exactly on y 64 (a side entry) would match no quadrant, so it moves a pixel down.
				if (newY == 128 / 2)
					newY++;
				if (newX < 128 / 2 && newY < 128 / 2) {
					minAngle = 290;
					maxAngle = 340;
					itemAngle = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX > 128 / 2 && newY < 128 / 2) {
					minAngle = 200;
					maxAngle = 250;
					itemAngle = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX > 128 / 2 && newY > 128 / 2) {
					minAngle = 110;
					maxAngle = 160;
					itemAngle = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX < 128 / 2 && newY > 128 / 2) {
					minAngle = 20;
					maxAngle = 70;
					itemAngle = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}

				itemMotion[j][4] = newX;
				itemMotion[j][5] = newY;

				// Speed is 20-35. The result is divided by 1000 and cut to short.
				int speed = 20 + (rnd.nextInt() & 0x7fffffff) % (35 - 20 + 1);

				itemMotion[j][0] = (short) (speed * Utils.cos(itemAngle) / 1000);
				itemMotion[j][1] = (short) (-speed * Utils.sin(itemAngle) / 1000); // Inverted Y velocity
			}
		}

		// Shuffle
		int randomIndex = 0;
		for (int i = 0; i < itemMotion.length; ++i) {
			// All six fields and itemSpriteIndex move together, so each item keeps its sprite.
			// Fields 2 and 3 are still zero here.
			randomIndex = 0 + (rnd.nextInt() & 0x7fffffff) % (itemMotion.length - 1 - 0 + 1);

			// Swap
			int tempX = itemMotion[i][0];
			int tempY = itemMotion[i][1];
			int tempW = itemMotion[i][2];
			int tempH = itemMotion[i][3];
			int tempRotX = itemMotion[i][4];
			int tempRotY = itemMotion[i][5];
			int temp = itemSpriteIndex[i];

			itemMotion[i][0] = itemMotion[randomIndex][0];
			itemMotion[i][1] = itemMotion[randomIndex][1];
			itemMotion[i][2] = itemMotion[randomIndex][2];
			itemMotion[i][3] = itemMotion[randomIndex][3];
			itemMotion[i][4] = itemMotion[randomIndex][4];
			itemMotion[i][5] = itemMotion[randomIndex][5];
			itemSpriteIndex[i] = itemSpriteIndex[randomIndex];

			itemMotion[randomIndex][0] = tempX;
			itemMotion[randomIndex][1] = tempY;
			itemMotion[randomIndex][2] = tempW;
			itemMotion[randomIndex][3] = tempH;
			itemMotion[randomIndex][4] = tempRotX;
			itemMotion[randomIndex][5] = tempRotY;
			itemSpriteIndex[randomIndex] = temp;
		}
	}

	/** Releases every item sprite. */
	private static final void releaseItemSprites() {
		if (itemSprites == null) {

			return;
		}
		for (int i = 0; i < itemSprites.length; ++i)
			itemSprites[i] = releaseSprite(itemSprites[i]);
	}

	/** Drawing hook: renders the round state into {@code g}. */
	private static final void drawCounting(Graphics g) {
		fillBackground(g, 9671620);

		// The phase picks the layer: 0 draws the flying items, 1 the board with a symbol, 2 the
		// cursor digit and timer, 3 the real count.
		if (phase == 1) {
			drawSpriteOffset(g, board, 5, 4);
			drawSymbol(g, board.x - 6 - -4, board.y + 3 - -5, 3, 0);
		}

		if (phase == 0) {
			for (int i = 0; i < itemSpriteIndex.length; i++) {
				itemSprites[itemSpriteIndex[i]].drawAt(g, itemMotion[i][4], itemMotion[i][5]);
			}
		}

		if (phase == 2) {
			drawSpriteOffset(g, board, 5, 4);
			ballSprite.draw(g);
			board2.draw(g);
			drawMenuItem(g, 64, 0, (byte) 0, 17);
			drawTimer(g, current, 64, 0 + ((18 - fontHeight) / 2), 24, 1, -1);
			drawNumber(g, cursorPos, board.x - 6 - -4, board.y + 3 - -5, 3, 0);
		}
		if (phase == 3) {
			Utils.drawWrappedText(g, 54, 0, fontHeight, 128, 128, 0, 3);
			drawSpriteOffset(g, board, 5, 4);
			drawNumber(g, bonus, board.x - 6 - -4, board.y + 3 - -5, 3, 0);
		}
	}

	/** Advances the round by {@code dt} milliseconds. */
	private static final void updateCounting(long dt) {
		if (state == 2) {
			cursorPos = 0;
			if (phase == 2) {
				animating = true;
				if (mode == 0) {
					freeTimer(current);
					current = newTimerAtValue(10);
				}
			} else
				animating = false;
		}
		if (state == 5) {
			handleCursor();
			if (phase == 3) {
				// Phase 3 shows the real count for 3 s before leaving for state 6.
				if (phaseTimer < 3000)
					phaseTimer += dt;
				else {
					phaseTimer = 0;
					animating = false;
					state = 6;
				}
			}
			if (phase == 1) {
				// Phase 1 holds for 2 s, then opens the digit cursor in phase 2.
				if (phaseTimer < 2000) {
					phaseTimer += dt;
					return;
				}
				phaseTimer = 0;
				phase = 2;

				if (mode == 3) {
					freeTimer(current);
					current = newTimerAtValue(10);
				}
				Utils.setKeys(choiceKeys);

				GameBoard.choiceKeysOn = true;

				finished = true;
				if (mode == 0) {
					Utils.playEffect((byte) 1);
					state = 9;
					return;
				}
			} else if (phase == 0) {
				// Step 0 waits until the last released item has entered the screen. Step 1 waits
				// until every item has left, then moves to phase 1. The items are released in
				// shuffled order.
				if (hazardWidth == 0 || hazardWidth == 1) {
					waitForNext(dt);
					for (int i = 0; i < itemSprites.length; i++) {
						itemSprites[i].update(dt);
					}
					for (int i = 0; i < activeIndex; ++i) {
						moveItem(i, dt);
					}
					if (hazardWidth == 0) {
						allPlaced = lastInBounds();
					} else
						allPlaced = anyInBounds();
				}

				if (allPlaced && hazardWidth == 0) {
					hazardWidth = 1;
					return;
				}
				if (!allPlaced && hazardWidth == 1) {
					hazardWidth = 2;
					phase = 1;
					return;
				}
			} else if (phase == 2) {
				updateBlink(dt, true, false);
				if (done[current]) {
					if (mode == 3) {
						scoreGuess();
						setTimer(selectedIndex, bonus3);
					} else {
						guesses[selectedIndex] = cursorPos;
						checkGuesses();
					}
					deactivateGroup(selectedIndex);
					// Mode 3 ends after one guess; mode 0 shows the result only when no group is
					// still active.
					if ((countActive() == 0 && mode == 0) || mode == 3) {
						phase = 3;
						return;
					}
					if (countActive() != 0 && mode == 0) {
						state = 6;
						return;
					}

				} else {
					updateTimer(current, dt);
				}
			}
		}
	}

	/**
	 * Handles the digit cursor in phase 2: keys 3 and 2 step the digit up and
	 * down with wrap-around, keys 4 and 5 confirm the guess.
	 */
	private static final void handleCursor() {
		if (phase == 2) {

			// Both directions wrap, so the digit always stays within 0-9.
			if (isKeyPressed(3)) {
				if (cursorPos == 9) {
					cursorPos = 0;
				} else
					cursorPos++;

			}
			if (isKeyPressed(2)) {
				if (cursorPos == 0)
					cursorPos = 9;
				else
					cursorPos--;

			}

			if ((isKeyPressed(4) || isKeyPressed(5))) {
				animating = false;

				if (mode == 3) {
					Utils.setKeys(playKeys);
					GameBoard.choiceKeysOn = false;
					finished = false;
					// An exact guess scores 750. Otherwise scoreGuess takes 250 per step of
					// distance, and a negative result is raised to 0. For real count 5, a guess of
					// 0 gives -500 and is stored as 0.
					if (bonus == cursorPos) {
						bonus3 = 750;
					} else {
						scoreGuess();
					}

					setTimer(selectedIndex, bonus3);
					deactivateGroup(selectedIndex);
					phase = 3;
					return;
				} else {
					freeTimer(current);
					current = newTimerAtValue(10);
					guesses[selectedIndex] = cursorPos;
					deactivateGroup(selectedIndex);
					if (countActive() == 0) {
						Utils.setKeys(playKeys);
						GameBoard.choiceKeysOn = false;
						finished = false;
						checkGuesses();
						phase = 3;
						return;
					}
					state = 6;
				}
			}

		}
	}

	/**
	 * Mode-3 scoring: searches outward from the real count {@link #bonus} for
	 * the chosen digit and sets {@link #bonus3} to 750 minus 250 per step of
	 * distance, and to 0 where that is negative.
	 */
	private static final void scoreGuess() {
		int index = bonus;

		// index walks down from the real count while mirrorIndex mirrors it above (mirrorIndex = 2*bonus -
		// index), so each step i tests both digits at distance i. For bonus 5 and cursor 7: i=0
		// tests 5, i=1 tests 4/6, i=2 tests 3/7, giving 750 - 2*250 = 250.
		for (int i = 0; i <= Math.max(Utils.abs(bonus - 0), Utils.abs(bonus - 9)); i++) {
			int mirrorIndex = index + 2 * (bonus - index);
			if (index == cursorPos && index >= 0 || mirrorIndex == cursorPos && mirrorIndex >= 0) {
				bonus3 = 750 - (bonus - index) * 250;
				if (bonus3 < 0) {
					bonus3 = 0;
				}
				return;
			} else
				index--;
		}
	}

	/**
	 * Scores every stored guess: searches outward from the real count
	 * {@link #bonus} and passes the distance of each guess to
	 * {@link #setTimer}.
	 */
	private static final void checkGuesses() {
		int index = 0;
		for (int j = 0; j < guesses.length; j++) {
			bonus3 = 0;
			index = bonus;
			for (int i = 0; i <= Math.max(Utils.abs(bonus - 0), Utils.abs(bonus - 9)); i++) {
				int mirrorIndex = index + 2 * (bonus - index);

				// The index >= 0 tests mean an unset guess of -1 never matches, so no setTimer
				// call is made for that item.
				if (index == guesses[j] && index >= 0 || mirrorIndex == guesses[j] && mirrorIndex >= 0) {
					// The score passed on is the distance i, not points: real count 3 and guess 5
					// give 2.
					setTimer((byte) j, i);
					break;
				} else
					index--;
			}
		}
	}

	/**
	 * Releases the next flying item once the wait time has passed; used in
	 * phase 0. With three items left, it may hold back for six seconds.
	 *
	 * @param dt Frame delta in milliseconds.
	 */
	private static final void waitForNext(long dt) {
		if (activeIndex < itemMotion.length) {
			if (phaseTimer < waitTime) {
				phaseTimer += dt;
			} else {
				phaseTimer = 0;
				activeIndex++;

				// waitRoll is 1-10, so 9 in 10 rounds hold back for 6 s once, when three items
				// remain unreleased. waitRoll is then zeroed, and the next release restores the
				// 100 ms gap.
				if (waitRoll <= 9) {
					// activeIndex has just counted the release. With 10 items this fires after the
					// seventh.
					if (itemMotion.length - activeIndex == 3) {
						waitTime = 6000;
						waitRoll = 0;

						return;
					} else {
						waitTime = 100;

					}
				} else {
					waitTime = 100;
				}
			}
		}
	}

	/**
	 * @return {@code true} when the last item is inside the play area.
	 */
	private static final boolean lastInBounds() {
		// Uses spriteFrame as it was left after the build loop, so the margin for every item is
		// half the size of the last group's sprite.
		if (itemMotion[itemMotion.length - 1][4] > -(spriteFrame[2] / 2) && itemMotion[itemMotion.length - 1][4] < 128 + (spriteFrame[2] / 2)
				&& itemMotion[itemMotion.length - 1][5] > -(spriteFrame[3] / 2) && itemMotion[itemMotion.length - 1][5] < 128 + (spriteFrame[3] / 2))
			return true;
		else
			return false;
	}

	/**
	 * @return {@code true} when any item is inside the play area.
	 */
	private static final boolean anyInBounds() {
		for (int i = 0; i < itemMotion.length; i++) {
			if (itemMotion[i][4] > -(spriteFrame[2] / 2) && itemMotion[i][4] < 128 + (spriteFrame[2] / 2)
					&& itemMotion[i][5] > -(spriteFrame[3] / 2) && itemMotion[i][5] < 128 + (spriteFrame[3] / 2))
				return true;
		}
		return false;
	}

	/**
	 * Advances one item by {@code dt} milliseconds.
	 *
	 * @param index Item index in {@link #itemMotion}.
	 * @param dt Frame delta in milliseconds.
	 */
	public static final void moveItem(int index, long dt) {
		// Current velocity and accumulated time give the step to move
		int newVx = itemMotion[index][0];
		int newVy = itemMotion[index][1];
		itemMotion[index][2] += dt;
		itemMotion[index][3] += dt;
		// Only whole units move; the time they took is taken back from the remainder. With vx 30
		// and 50 ms stored: x2 = 30*50/1000 = 1, remainder 50 - 1000/30 = 17 ms for the next
		// frame.
		int x2 = newVx * itemMotion[index][2] / 1000;
		int y2 = newVy * itemMotion[index][3] / 1000;

		if (newVx != 0) {
			itemMotion[index][2] -= (short) ((x2 * 1000) / newVx);
		} else
			itemMotion[index][2] = 0;
		if (newVy != 0) {
			itemMotion[index][3] -= (short) ((y2 * 1000) / newVy);
		} else
			itemMotion[index][3] = 0;

		itemMotion[index][4] += x2;
		itemMotion[index][5] += y2;
	}

	/**
	 * Sets up the board sprites and, in mode 3, the buttons.
	 *
	 * @param loadAssets Loads the sprites when {@code true}.
	 */
	private static final void setupPowerMeter(boolean loadAssets) {
		if (loadAssets) {

			loadImageSet(0);
			loadImages(new byte[] { 0 });
			loadGaugeImages();

			board = Sprite.create(4, 1029, 0, 10, 2);
			board.setPosition(64, 118);

			Utils.setProgress(20);
			player = Sprite.create(5, 1281, 0, 9, 2);
			player.setPosition(64, 63);
			Utils.setProgress(30);
			board2 = Sprite.create(4, 1030 + (0 + (rnd.nextInt() & 0x7fffffff) % 4), 0);
			Utils.setProgress(40);
			System.gc();

			if (mode == 3) {
				// Mode 3 needs three extra slots for the second button set that buildButtons
				// fills.
				sprites = new Sprite[3 + 3];
			} else
				sprites = new Sprite[3];
			if (mode == 3)
				buildButtons(true);
			Utils.setProgress(90);

		}

		chosenLevel = 0;
		if (mode == 3) {

			// In mode 3 these calls assume buildButtons has run, either from this call or an
			// earlier one with loadAssets.
			sprites[0].setPosition(buttonLeft, buttonSpan);

			sprites[3].setPosition(ballWidth, baseY);
		}
	}

	/** Returns 1 plus one point per 20 units of the measured value. */
	private static final int scoreFor(int D) {
		// measure 45 gives 45/20 = 2, so the result is 3. Any value under 20 still gives 1.
		return 1 + Utils.abs(D) / 20;
	}

	/**
	 * Reloads the button sprites and creates them for the selected item type;
	 * mode 3 adds a second set.
	 *
	 * @param withAssets Reports loading progress when {@code true}.
	 */
	private static final void buildButtons(boolean withAssets) {
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = releaseSprite(sprites[i]);
		}
		if (withAssets) {
			Utils.setProgress(45);
		}
		buttonLeft = 128 / 2;
		buttonSpan = 128 - 10;
		int boxHeight;
		switch (itemTypes[selectedIndex]) {
		case 0:
			// "- -35" adds 35: type 0 puts the buttons at x 99.
			buttonLeft = buttonLeft - -35;
			boxHeight = 18;
			break;
		case 1:
			buttonLeft = buttonLeft - -33;
			boxHeight = 13;
			break;
		case 2:
			buttonLeft = buttonLeft - -36;
			boxHeight = 14;
			break;
		default:
			buttonLeft = buttonLeft - -34;
			boxHeight = 12;
			break;
		}

		sprites[0] = Sprite.create(0, 0 + itemTypes[selectedIndex], 9, 0 + itemTypes[selectedIndex], 2);
		sprites[0].setPosition(buttonLeft, buttonSpan);
		if (withAssets)
			Utils.setProgress(55);
		sprites[1] = Sprite.create(0, 0 + itemTypes[selectedIndex], 10, 17 + itemTypes[selectedIndex], 2);

		sprites[1].setPosition(buttonLeft, buttonSpan);

		if (withAssets)
			Utils.setProgress(65);
		sprites[2] = Sprite.create(0, 0 + itemTypes[selectedIndex], 11, 17 + itemTypes[selectedIndex], 2);

		sprites[2].setPosition(buttonLeft, buttonSpan);

		if (withAssets)
			Utils.setProgress(75);
		if (mode == 3) {
			int panelH = boxHeight;
			ballWidth = 128 / 2;
			// For item type 0 (box 18) this is 140 - 18 = 122, the same y the board gets below.
			baseY = 128 - 10 - panelH + 22;

			ballWidth = ballWidth - 44;

			sprites[3] = Sprite.create(1, 256, 5, 26, 2);
			sprites[3].setPosition(ballWidth, baseY);
			if (withAssets)
				Utils.setProgress(80);
			sprites[4] = Sprite.create(1, 256, 6, 25, 2);
			sprites[4].setPosition(ballWidth, baseY);
			if (withAssets)
				Utils.setProgress(85);
			sprites[5] = Sprite.create(1, 256, 7, 25, 2);
			sprites[5].setPosition(ballWidth, baseY);
		} else {
			ballWidth = 128 - buttonLeft;
			baseY = buttonSpan;
		}

		board.setPosition(64, 118 - boxHeight + 22);
	}
   public static boolean ready;
   private static boolean levelDone;
   public static int panelTextLines;
   public static int budgetTextLines;
   public static int panelHeight;
   public static long[] endTimes;
   public static int[] slots2;
   private static boolean menuOpen;
   private static Sprite[] spriteSlots;
   private static int shakeTimer;
   private static int flipTimer;
   private static boolean showCardImage;
   private static int pickCount;
   private static int[] initialValues;

   private static final void updatePowerMeterEnd(long delta) {
      phaseTimer = (int)((long)phaseTimer + delta);
      board2.update(delta);
      if(mode == 3) {
         if(confirmShown) {
            sprites[0].update(delta);
         } else {
            sprites[3].update(delta);
         }
      }

      // Phases: 0 waits 500 ms, 1 moves until both velocities are zero, 2 holds 1100 ms, 3 plays
      // 1500 ms, and 4 tells updatePowerMeter the scene is over.
      if(phase == 0 && phaseTimer > 500) {
         phase = 1;
         phaseTimer = 0;
         if(mode == 3 && confirmShown) {
            board2.speedX = (short)(buttonLeft - 64);
            board2.animation.setSequence(5);
            sprites[0].speedX = 384;
         } else {
            board2.speedX = (short)(ballWidth - 64);
            board2.animation.setSequence(1);
            if(mode == 3) {
               sprites[3].speedX = -384;
            }
         }

         // Since - -36 is +36, this is -(baseY + 9) / 2, an upward launch.
         board2.speedY = (short)(-(baseY - 27 - -36) / 2);
         board2.animation.play();
      }

      if(phase == 1) {
         if(mode == 3 && confirmShown) {
            if(board2.x > buttonLeft) {
               board2.speedX = 0;
               board2.x = (short)buttonLeft;
            }

            if(board2.y > buttonSpan) {
               board2.speedY = 0;
               board2.y = (short)buttonSpan;
            }
         } else {
            if(board2.x < ballWidth) {
               board2.speedX = 0;
               board2.x = (short)ballWidth;
            }

            if(board2.y > buttonSpan) {
               board2.speedY = 0;
               board2.y = (short)buttonSpan;
            }
         }

         if(board2.y < 39) {
            // Below y 39 the board is pushed back down at buttonSpan + 9. Phase 2 is reached only
            // once both axes have been clamped at their targets.
            board2.speedY = (short)(buttonSpan - 27 - -36);
         }

         if(board2.speedX == 0 && board2.speedY == 0) {
            phase = 2;
            phaseTimer = 0;
            if(mode != 3 || !confirmShown) {
               board2.animation.setSequence(0);
            }

            board2.animation.stop();
         }
      }

      if(phase == 2 && phaseTimer > 1100) {
         phase = 3;
         phaseTimer = 0;
         if(mode == 3 && confirmShown) {
            board2.animation.setSequence(6);
         } else {
            board2.animation.setSequence(2);
         }

         board2.animation.play();
      }

      if(phase == 3 && phaseTimer > 1500) {
         phase = 4;
         phaseTimer = 0;
      }

   }

   private static final void drawPowerMeter(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(10235780);
      g.fillRect(0, 0, 32, 128);
      g.setColor(7873125);
      g.fillRect(32, 0, 96, 128);
      g.setColor(10235780);
      g.fillRect(96, 0, 128, 128);
      g.setColor(12798632);
      g.fillRect(0, 112, 128, 112);
      drawSpriteOffset(g, board, 5, 3);
      if(!finished) {
         drawSpriteOffset(g, board2, 5, 3);
         drawSpriteOffset(g, player, 5, 3);
      } else {
         drawSpriteOffset(g, player, 5, 3);
      }

      drawBox(g, 37, cursorY, 54, 9);
      // The second bar sits 63 pixels above the first, and the posts run from cursorY - 58 for 63
      // pixels. Example: cursorY 63 puts the top bar at 0 and the posts at 5..67.
      drawBox(g, 37, cursorY - 54 - 9, 54, 9);
      drawBox(g, 47, cursorY - 54 - 4, 4, 63);
      drawBox(g, 77, cursorY - 54 - 4, 4, 63);
      if(mode == 3) {
         if(confirmShown && (phase == 3 || phase == 4)) {
            drawSpriteOffset(g, sprites[5], 5, 3);
            drawSpriteOffset(g, sprites[0], 5, 3);
         } else if(confirmShown && allPlaced) {
            drawSpriteOffset(g, sprites[4], 5, 3);
            drawSpriteOffset(g, sprites[0], 5, 3);
         } else {
            drawSpriteOffset(g, sprites[3], 5, 3);
         }
      }

      if(mode == 3 && confirmShown && allPlaced) {
         ;
      } else if(phase == 3 || phase == 4) {
         drawSpriteOffset(g, sprites[2], 5, 3);
      } else if(allPlaced) {
         drawSpriteOffset(g, sprites[1], 5, 3);
      } else {
         drawSpriteOffset(g, sprites[0], 5, 3);
      }

      if(!finished) {
         drawGauge(g, Utils.computePercent(activeIndex), 107, 56, true, 16771663, false, 0, 0, 0);
         drawGaugeBars(g, 107, 56, 0, 20, 7536384);
         drawGaugeBars(g, 107, 56, 20, 40, 16770048);
         drawGaugeBars(g, 107, 56, 40, 60, 16753152);
         drawGaugeBars(g, 107, 56, 60, 80, 16736256);
         drawGaugeBars(g, 107, 56, 80, 100, 16711680);
      } else {
         drawSpriteOffset(g, board2, 5, 3);
      }

      if(mode != 3) {
         drawMenuItem(g, 128, 0, (byte)0, 24);
         drawTimer(g, current, 102, 9, 10, 1, -1);
      }

      if(mode == 3 && !finished) {
         if(hitIndex >= 0) {
            // bonus3 follows the live timer cost so that the value stored at the end of a confirm
            // round matches what was shown.
            bonus3 = timerValues[hitIndex];
         }

         drawNumber(g, bonus3, 64, 128, 33, 0);
      }

   }

   // Framed box: dark outline, mid border, light fill
   private static final void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(4140329);
      g.fillRect(x, y, width, height);
      g.setColor(810660);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(7114476);
      // The fill is inset 3 at the top-left but only 2 at the bottom-right. Example: width 54
      // gives a fill from x + 3 to x + 51.
      g.fillRect(x + 3, y + 3, width - 5, height - 5);
   }

   private static final void updatePowerMeter(long delta) {
      if(state == 2) {
         clearTimers();
         current = -1;
         hitIndex = -1;
         if(mode != 3) {
            current = newTimerAtValue(10);
            buildButtons(false);
         } else {
            hitIndex = allocTimer(500, true, 1, 10, 0);
         }

         // Masking with Integer.MAX_VALUE makes nextInt non-negative, so activeIndex lands in
         // -100..100.
         activeIndex = -100 + (random.nextInt() & Integer.MAX_VALUE) % 201;
         board2.setPosition(64, 63);
         board2.animation.setSequence(0);
         phase = 0;
         phaseTimer = 0;
         board.animation.setSequence(10);
         allPlaced = false;
         finished = false;
         confirmShown = false;
         if(chosenLevel == 0) {
            cursorY = 63;
         }
      }

      if(state == 5) {
         if(!allPlaced && !confirmShown && (isKeyPressed(4) || isKeyPressed(5))) {
            allPlaced = true;
            phaseTimer = 0;
         }

         if(mode == 3) {
            if(finished) {
               ;
            } else if(hitIndex >= 0) {
               updateTimer(hitIndex, delta);
            }
         }

         // The target is 63 - chosenLevel * 54 / 20 in integer math, and cursorY steps up one
         // pixel per update to reach it. Example: chosenLevel 5 gives 63 - 13 = 50; chosenLevel 20
         // gives 9.
         if(cursorY > 63 - chosenLevel * 2 * 27 / 20) {
            --cursorY;
         }

         if(!finished) {
            if(!allPlaced) {
               if(current >= 0) {
                  updateTimer(current, delta);
                  if(done[current]) {
                     current = freeTimer(current);
                     allPlaced = true;
                     phaseTimer = 0;
                     return;
                  }
               }

               // In mode 3, hitIndex was allocated at state 2, so it is a valid index here. When
               // it runs out the round ends at level 20.
               if(mode == 3 && done[hitIndex]) {
                  confirmShown = false;
                  finished = true;
                  phaseTimer = 0;
                  chosenLevel = 20;
                  return;
               }

               activeIndex = computeBarPercent(activeIndex, delta, 250);
               return;
            }

            // phaseTimer is zeroed whenever allPlaced is set, so the score is added at the first
            // update after placement.
            if(phaseTimer == 0) {
               Utils.sleep(1000L);
               board.animation.setSequence(11);
               chosenLevel = scoreFor(activeIndex) + chosenLevel;
               // chosenLevel is capped at 20, which puts the cursor target at 9.
               if(chosenLevel >= 20) {
                  chosenLevel = 20;
               }
            }

            phaseTimer = (int)((long)phaseTimer + delta);
            if(chosenLevel >= 20) {
               if(cursorY <= 63 - chosenLevel * 2 * 27 / 20) {
                  finished = true;
                  phaseTimer = 0;
                  Utils.sleep(2000L);
                  chosenLevel = 20;
                  return;
               }
            } else if(phaseTimer > 1000 && cursorY <= 63 - chosenLevel * 2 * 27 / 20) {
               allPlaced = false;
               if(mode == 3) {
                  board.animation.setSequence(10);
                  // Mode 3 alternates confirmShown between rounds. On a confirm round the aiming
                  // timer restarts at 1 or 2.
                  confirmShown = !confirmShown;
                  activeIndex = -100 + (random.nextInt() & Integer.MAX_VALUE) % 201;
                  if(confirmShown) {
                     current = freeTimer(current);
                     current = newTimerAtValue(1 + (random.nextInt() & Integer.MAX_VALUE) % 2);
                  }

                  return;
               }

               showMessage(46, -1);
               state = 6;
               return;
            }
         } else {
            updatePowerMeterEnd(delta);
            if(phase != 4) {
               return;
            }

            if(mode == 3) {
               if(confirmShown) {
                  setTimer(selectedIndex, bonus3);
               } else {
                  setTimer(selectedIndex, 0);
               }
            } else if(mode == 0) {
               if(countActive() == 2) {
                  setTimer(selectedIndex, pickMissingValue());
                  deactivateGroup(selectedIndex);
                  selectedIndex = nextActive(selectedIndex);
                  setTimer(selectedIndex, pickUnusedValue());
                  adjustSlotTimer(selectedIndex, -1);
               } else {
                  setTimer(selectedIndex, pickMissingValue());
                  showMessage(20, -1);
               }
            } else if(mode == 2) {
               deactivateGroup(selectedIndex);
               choice = invert(choice);
               selectedIndex = frameTable[choice][0];
               applyTimerToGroup(choice, 50);
            }

            chosenLevel = 0;
            deactivateGroup(selectedIndex);
            state = 6;
         }

      }
   }

   private static final void setupShield(boolean load) {
      if(load) {
         loadImageSet(0);
         player = Sprite.create(4, 1026, 0, 2, 2);
         player.setPosition(64, 116);
         Utils.setProgress(10);
         board = Sprite.create(5, 1280, 0, 9, 2);
         board.animation.setLooping(true);
         board.animation.stop();
         Utils.setProgress(20);
         board2 = Sprite.create(4, 1027, 0, 3, 0);
         board2.setPosition(64, 49);
         Utils.setProgress(30);

         try {
            backgroundImage = Image.createImage("/o4.png");
         } catch (Exception e) {
            ;
         }

         ballSprite = Sprite.create(4, 1028, 0, 12, 0);
         Utils.setProgress(40);
         System.gc();
         boolean wrapped = false;
         byte kind;
         if(mode == 3) {
            chosenLevel = 4;
            kind = 0;
         } else {
            chosenLevel = itemCount;
            kind = itemTypes[0];
         }

         int frame = 7;
         // Slots k and k + chosenLevel hold the same kind. The first chosenLevel slots use frame 7
         // and the rest use frame 8. Mode 3 always has 4 kinds, so it gets 8 slots.
         spriteSlots = new Sprite[2 * chosenLevel];

         for(int slot = 0; slot < 2 * chosenLevel; ++slot) {
            if(frame == 8) {
               spriteSlots[slot] = Sprite.create(2, 512 + kind, frame, 11 + kind, 2);
            } else {
               spriteSlots[slot] = Sprite.create(2, 512 + kind, frame, 2 + kind, 2);
            }

            spriteSlots[slot].setPosition(64, 128);
            if(mode == 3) {
               ++kind;
               if(kind == 4) {
                  kind = 0;
                  wrapped = true;
               }
            } else {
               int pos;
               // kind always comes from itemTypes, so pos is found. When pos is the last entry,
               // the walk wraps to itemTypes[0] and sets wrapped. itemCount must be at least 1.
               for(pos = 0; pos < itemCount && itemTypes[pos] != kind; ++pos) {
                  ;
               }

               if(pos == itemCount - 1) {
                  pos = -1;
                  wrapped = true;
               }

               kind = itemTypes[pos + 1];
            }

            // Once every kind has been created, the second set uses frame 8
            if(wrapped) {
               frame = 8;
               wrapped = false;
            }

            // Example with chosenLevel 4: slot 0 reports 40 + 80/9 = 48 and slot 7 reports 40 +
            // 80/2 = 80. 90 is set after the loop.
            Utils.setProgress(40 + 80 / (2 * chosenLevel - slot + 1));
         }

         Utils.setProgress(90);
      }

      phaseTimer = 1000;
      delay = 500;
      ballWidth = 0;
      activeIndex = -1;
      pickCount = 0;
      bonus = 0;
   }

   private static final void advanceLevel() {
      ++ballWidth;
      // Each level cuts phaseTimer by 50 and delay by 25. Example: ballWidth 10 gives 500 and 250.
      // The floors of 100 are reached at ballWidth 18 and 16. They also keep the divisions in
      // spawnCard and updateShield away from zero.
      phaseTimer = 1000 - ballWidth * 1000 * 5 / 100;
      if(phaseTimer < 100) {
         phaseTimer = 100;
      }

      delay = 500 - ballWidth * 500 * 5 / 100;
      if(delay < 100) {
         delay = 100;
      }

   }

   private static final byte currentKind() {
      // activeIndex must be 0 or more. A negative value gives a negative index into itemTypes.
      byte kind = (byte)(activeIndex % chosenLevel);
      if(mode == 3) {
         return kind;
      } else {
         return itemTypes[kind];
      }
   }

   private static final byte indexOfKind(byte kind) {
      for(byte i = 0; i < itemCount; ++i) {
         if(itemTypes[i] == kind) {
            return i;
         }
      }

      return -1;
   }

   private static final void spawnCard() {
      ++bonus;
      // roll is 0..100, so a card shows the image with chance 26 out of 101.
      int roll = 0 + (random.nextInt() & Integer.MAX_VALUE) % 101;
      if(mode == 3 && roll <= 25 || mode != 3 && roll <= 25) {
         showCardImage = true;
      } else {
         showCardImage = false;
      }

      int low = 0;
      int high = chosenLevel - 1;
      if(mode == 3 && pickCount == 7) {
         low = 0;
         high = 1;
      } else if(mode == 3 && 15 - bonus + 1 == 7 - pickCount) {
         low = 2;
         high = 3;
      }

      boolean found = false;

      // Outside mode 3 this retries until the drawn kind is active. At least one entry of active
      // must be true or the loop never ends. indexOfKind must not return -1 here.
      while(!found) {
         activeIndex = low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
         if(mode == 3) {
            if(activeIndex == 2 || activeIndex == 3) {
               ++pickCount;
            }

            found = true;
         } else if(active[indexOfKind(currentKind())]) {
            found = true;
         }
      }

      spriteSlots[activeIndex].setPosition(64, 128);
      int speed;
      // With phaseTimer between 100 and 1000 the speed ranges from -80 to -800. The clamp keeps it
      // inside a short.
      if((speed = -80000 / phaseTimer) < -32768) {
         speed = -32768;
      }

      spriteSlots[activeIndex].speedY = (short)speed;
      phase = 1;
      allPlaced = false;
   }

   private static final void drawShield(Graphics g) {
      if(confirmShown) {
         fillBackground(g, 16777215);
      } else {
         fillBackground(g, 6903439);
      }

      player.draw(g);
      if(hazardHeight == 0) {
         board2.draw(g);
      }

      if(activeIndex >= 0) {
         // Clipping to 109 rows hides the card below the bottom strip.
         g.setClip(0, 0, 128, 109);
         drawSpriteOffset(g, spriteSlots[activeIndex], 5, 2);
         if(allPlaced && board.animation.isPlaying()) {
            board.setPosition(spriteSlots[activeIndex].x - 0, spriteSlots[activeIndex].y - -23);
            board.draw(g);
         }

         if(showCardImage) {
            g.drawImage(backgroundImage, cursorX, cursorY, 3);
         }
      }

      drawSpriteOffset(g, ballSprite, 5, 3);
      drawFloatingTexts(g, 3, 2, 0);
   }

   private static final void updateShield(long delta) {
      if(state == 2) {
         allPlaced = false;
         showCardImage = false;
         activeIndex = -1;
         confirmShown = false;
         ballSprite.setPosition(64, 15);
         finished = false;
         ballSprite.animation.setSequence(12);
         ballSprite.animation.stop();
         clearTimers();
         current = -1;
         hitIndex = -1;
         centerSlot = -1;
         shakeTimer = -1;
         phase = 0;
         hazardWidth = 0;
         hazardHeight = 1;
         if(mode != 3) {
            // Starting at -1 lets advanceLevel land on ballWidth 0, which gives phaseTimer 1000
            // and delay 500.
            ballWidth = -1;
            advanceLevel();
         }

         current = newTimerAtValue(1000 + (random.nextInt() & Integer.MAX_VALUE) % 1001);
      }

      updateFloatingTexts(delta);
      if(activeIndex >= 0) {
         spriteSlots[activeIndex].update(delta);
      }

      if(allPlaced) {
         board.update(delta);
      }

      if(confirmShown) {
         // confirmShown marks a catch flash that lasts about 100 ms before endBlink.
         flipTimer = (int)((long)flipTimer + delta);
         if(flipTimer > 100) {
            confirmShown = false;
            flipTimer = 0;
            Utils.endBlink();
         }
      }

      if(state == 5) {
         if(hazardHeight == 0) {
            board2.update(delta);
            if(centerSlot >= 0 && initialValues[centerSlot] <= 0) {
               hazardHeight = 1;
               centerSlot = freeTimer(centerSlot);
               if(hazardWidth == 3) {
                  initialValues[hitIndex] = 0;
               }
            }
         }

         if(isKeyPressed(4) || isKeyPressed(5)) {
            // Outside mode 3, while the ball shakes at rest (finished with hazardWidth 0), a key
            // press zeroes hitIndex or starts it at 0. The ball then drops on this or the next
            // update.
            if(mode == 3 || !finished || hazardWidth != 0) {
               if(hazardHeight == 1) {
                  hazardHeight = 0;
                  int wait;
                  // How long board2 stays up shrinks with ballWidth, for example 750 - 375 = 375
                  // ms at ballWidth 10, and never drops below 250.
                  if((wait = 750 - 3750 * ballWidth / 100) < 250) {
                     wait = 250;
                  }

                  centerSlot = freeTimer(centerSlot);
                  centerSlot = newTimerAtValue(wait);
               }
            } else if(hitIndex >= 0) {
               initialValues[hitIndex] = 0;
            } else {
               hitIndex = newTimerAtValue(0);
            }
         }

         // Count down the running timers
         if(current >= 0) {
            // Each timer counts down by the frame time in milliseconds. A value of 0 or less means
            // expired.
            initialValues[current] = (int)((long)initialValues[current] - delta);
         }

         if(hitIndex >= 0) {
            initialValues[hitIndex] = (int)((long)initialValues[hitIndex] - delta);
         }

         if(centerSlot >= 0) {
            initialValues[centerSlot] = (int)((long)initialValues[centerSlot] - delta);
         }

         if(mode != 3 && shakeTimer >= 0) {
            initialValues[shakeTimer] = (int)((long)initialValues[shakeTimer] - delta);
         }

         switch(phase) {
         case 0:
            // bonus counts spawned cards. In mode 3 the stage ends after 15.
            if(mode == 3 && bonus >= 15) {
               deactivateGroup(selectedIndex);
               bonus = -1;
               showCardImage = false;
               state = 6;
               return;
            }

            if(current >= 0 && initialValues[current] <= 0) {
               spawnCard();
               if(bonus > 1) {
                  advanceLevel();
               }

               current = freeTimer(current);
               // When a card spawns, the ball starts shaking with chance 34 out of 101, for 750 to
               // 1250 ms.
               if(mode != 3 && !finished && hazardWidth == 0 && 0 + (random.nextInt() & Integer.MAX_VALUE) % 101 <= 33) {
                  finished = true;
                  int extra = (random.nextInt() & Integer.MAX_VALUE) % 501;
                  shakeTimer = freeTimer(shakeTimer);
                  shakeTimer = newTimerAtValue(750 + extra);
                  ballSprite.animation.play();
               }
            }
            break;
         case 1:
            // The card stops rising at y 48, or as soon as it passes above the ball.
            if(spriteSlots[activeIndex].y < 48 || spriteSlots[activeIndex].y < ballSprite.y) {
               spriteSlots[activeIndex].y = 48;
               spriteSlots[activeIndex].speedY = 0;
               phase = 2;
               int wait;
               // The card holds at the top for 500 - 25 * ballWidth ms, with a floor of 100.
               if((wait = 500 - 2500 * ballWidth / 100) < 100) {
                  wait = 100;
               }

               hitIndex = freeTimer(hitIndex);
               hitIndex = newTimerAtValue(wait);
            }
            break;
         case 2:
            // The card falls only once the ball has started rising again.
            if(hazardWidth == 1) {
               phase = 3;
               int speed;
               if((speed = 80000 / phaseTimer) > 32767) {
                  speed = 32767;
               }

               spriteSlots[activeIndex].speedY = (short)speed;
            }
            break;
         case 3:
            // Once the card is off screen, the next spawn waits 1000 to 2000 ms.
            if(spriteSlots[activeIndex].y > 128) {
               spriteSlots[activeIndex].y = 128;
               phase = 0;
               current = freeTimer(current);
               current = newTimerAtValue(1000 + (random.nextInt() & Integer.MAX_VALUE) % 1001);
            }
         }

         if(mode != 3 && finished && initialValues[shakeTimer] <= 0) {
            ballSprite.animation.stop();
            ballSprite.animation.setSequence(12);
            finished = false;
            shakeTimer = freeTimer(shakeTimer);
         }

         if(finished && hazardWidth == 0) {
            buttonLeft = -8 + (random.nextInt() & Integer.MAX_VALUE) % 17;
         } else {
            buttonLeft = 0;
         }

         ballSprite.x = (short)(64 + buttonLeft);
         switch(hazardWidth) {
         case 0:
            if(finished) {
               // vy is zeroed for this one update and then restored, so the ball does not move
               // vertically while shaking.
               short savedVy = ballSprite.speedY;
               ballSprite.speedY = 0;
               ballSprite.update(delta);
               ballSprite.speedY = savedVy;
            }

            if(hitIndex >= 0 && initialValues[hitIndex] <= 0) {
               hazardWidth = 2;
               int speed;
               // Fall speed is 94000 / delay: 188 at delay 500, up to 940 at the floor of 100.
               if((speed = 94000 / delay) > 32767) {
                  speed = 32767;
               }

               ballSprite.speedY = (short)speed;
               hitIndex = freeTimer(hitIndex);
            }
            break;
         case 1:
            ballSprite.update(delta);
            if(ballSprite.y < 15) {
               ballSprite.y = 15;
               hazardWidth = 0;
            }
            break;
         case 2:
            short previousY = ballSprite.y;
            ballSprite.update(delta);
            // Comparing previousY with the new y catches the ball crossing y 48 even when one step
            // jumps past it. Board2 blocks the ball only while it is up (hazardHeight 0).
            if(hazardHeight == 0 && previousY <= 48 && ballSprite.y >= 48) {
               hazardWidth = 3;
               ballSprite.y = 48;
            } else if(ballSprite.y >= spriteSlots[activeIndex].y) {
               allPlaced = true;
               confirmShown = true;
               board.animation.reset();
               // Adding chosenLevel moves to the second sprite of the same kind, built with frame
               // 8. currentKind takes activeIndex modulo chosenLevel, so the kind read below is
               // unchanged. spawnCard keeps activeIndex below chosenLevel, so the sum stays inside
               // spriteSlots.
               int previousIndex = activeIndex;
               hazardWidth = 3;
               if(activeIndex >= chosenLevel) {
                  activeIndex += chosenLevel;
               } else {
                  activeIndex += chosenLevel;
               }

               byte kind;
               int offset;
               switch(kind = currentKind()) {
               case 0:
                  offset = -15;
                  break;
               case 1:
                  offset = -23;
                  break;
               case 2:
               default:
                  offset = -24;
                  break;
               case 3:
                  offset = -24;
               }

               // Kinds 0 and 1 score -100 and kinds 2 and 3 score 50.
               if(mode != 3 || mode == 3 && (kind == 0 || kind == 1)) {
                  Utils.sleep(1000L);
               }

               ballSprite.y = (short)(spriteSlots[previousIndex].y - offset);
               spriteSlots[activeIndex].y = spriteSlots[previousIndex].y;
               spriteSlots[activeIndex].speedY = 0;
               spriteSlots[activeIndex].animation.reset();
               if(mode != 3) {
                  selectedIndex = indexOfKind(kind);
                  if(countActive() == 2) {
                     setTimer(selectedIndex, pickMissingValue());
                     deactivateGroup(selectedIndex);
                     selectedIndex = nextActive(selectedIndex);
                     setTimer(selectedIndex, pickUnusedValue());
                     adjustSlotTimer(selectedIndex, -1);
                  } else {
                     setTimer(selectedIndex, pickMissingValue());
                     addSlotTimer(selectedIndex, -1);
                  }

                  deactivateGroup(selectedIndex);
                  state = 6;
                  return;
               } else {
                  int points;
                  if(kind != 0 && kind != 1) {
                     points = 50;
                  } else {
                     points = -100;
                  }

                  addTimer(selectedIndex, points);
                  addFloatingText(points, ballSprite.x, ballSprite.y);
                  if(mode == 3 && bonus >= 15) {
                     deactivateGroup(selectedIndex);
                     state = 6;
                     return;
                  }
               }
            } else if(ballSprite.y > 109) {
               ballSprite.y = 109;
               hazardWidth = 3;
            }

            if(hazardWidth == 3) {
               int wait;
               // The pause before the ball rises uses the same formula as the card hold, but with
               // a floor of 10.
               if((wait = 500 - 2500 * ballWidth / 100) < 10) {
                  wait = 10;
               }

               hitIndex = freeTimer(hitIndex);
               hitIndex = newTimerAtValue(wait);
            }
            break;
         case 3:
            if(finished) {
               short savedVy = ballSprite.speedY;
               ballSprite.speedY = 0;
               ballSprite.update(delta);
               ballSprite.speedY = savedVy;
            }

            if(hitIndex >= 0 && initialValues[hitIndex] <= 0) {
               hazardWidth = 1;
               // Reversing vy sends the ball back up. Case 1 stops it at y 15 and returns to rest.
               ballSprite.speedY = (short)(-ballSprite.speedY);
               hitIndex = freeTimer(hitIndex);
            }
         }
      }

      // The card image follows the card with a per-kind offset until the card is caught. After
      // that it drifts 10 down and 1 left each update.
      if(showCardImage) {
         if(!allPlaced && activeIndex >= 0) {
            int dx = 0;
            int dy;
            switch(currentKind()) {
            case 0:
               dy = -23;
               break;
            case 1:
               dy = -23;
               break;
            case 2:
            default:
               dy = -21;
               break;
            case 3:
               dy = -20;
               dx = -2;
            }

            cursorX = spriteSlots[activeIndex].x + dx;
            cursorY = spriteSlots[activeIndex].y - dy;
         } else {
            cursorY += 10;
            --cursorX;
         }

      }
   }
	public static int gameStage;
	public static boolean loaded;
	public static int[] bgColors;
	public static boolean[] flags;
	private static Sprite pointer;
	private static Sprite hitSprite;
	private static Sprite selectedSprite;
	private static byte roundCount;
	private static int lastValue;
	private static int baseSpeed;
	private static Image rowTile;
	private static int tilesPerRow;
	private static int attempts;
	private static int rowIndex;
	private static int thresholdY;
	private static int[] rowShift;
	private static int rowCount;

	// Slot-based timers: up to 10 counters stepping towards a limit at a fixed interval
	private static long[] timers;
	private static boolean[] timerStarted;
	private static int[] intervals;
	private static boolean[] decreasing;
	private static int[] steps;
	private static int[] limits;
	private static boolean[] inUse;

	private static final void setupShooting(boolean first) {
		if (first) {
			loadImageSet(0);
			Utils.setProgress(20);
			try {
				floatImage = Image.createImage("/o3.png");
				Utils.setProgress(30);
				rowTile = Image.createImage("/o1.png");
				// Covers 128 pixels plus one spare tile, because each row is drawn shifted left by
				// up to a full tile width. Example: width 40 gives 128/40 + 1 = 4, and 128 % 40 =
				// 8 adds one more, so 5.
				tilesPerRow = 128 / rowTile.getWidth() + 1;
				if (128 % rowTile.getWidth() != 0) {
					tilesPerRow++;
				}
				Utils.setProgress(40);
				backgroundImage =  buildFrameStrip(128, 0xa77aff, false);
				rowCount = 0;
				for (int y = 18 + backgroundImage.getHeight() - rowTile.getHeight();  y + rowTile.getHeight() <= 128 - rowTile.getHeight(); y += rowTile.getHeight())
					rowCount++;
				rowShift  = new int[rowCount];
				for (int i4 = 0; i4 < rowCount; i4++)
					rowShift[i4] = (random.nextInt() & 0x7fffffff) % (rowTile.getWidth() + 1);
				Utils.setProgress(50);
				loadImages(new byte[] { 9 });
				Utils.setProgress(60);
			} catch (Exception exception) {
			}
			player = Sprite.create(0, 0, 16, 33, 2);
			player.animation.setLooping(false);
			System.gc();
			Utils.setProgress(70);
			player.setPosition(51, 128);
			Utils.setProgress(80);
			board = Sprite.create(4, 1025, 0);
			Utils.setProgress(90);
		}
		// bonus is the countdown start value, 3 to 5 inclusive.
		bonus = 3 + (random.nextInt() & 0x7fffffff) % 3;
		moveSpeed = 35;
		baseSpeed = moveSpeed;
		roundCount = 1;
		resetRound(false);
		if (mode == 3) {
			chosenLevel = 0;
			if (cursor == 0)
				lifeCount = 3;
		} else {
			chosenLevel = 1;
			attempts = 0;
		}
	}

	private static final void resetRound(boolean newLevel) {
		accumX = 0;
		accumY = 0;
		moveSpeed = baseSpeed;
		if (newLevel) {
			bonus = 3 + (random.nextInt() & 0x7fffffff) % 3;
			// Each new level raises speed by 10% with integer rounding down, e.g. 35 becomes 38.
			moveSpeed = moveSpeed * 11 / 10;
			baseSpeed = moveSpeed;
		}
		cursorX = 64 - floatImage.getWidth() / 2;
		cursorY = 64 - floatImage.getHeight() / 2;
		activeIndex = 1;
		phaseTimer = 0;
		allPlaced = false;
		chooseTarget();
		confirmShown = false;
		lastValue = 0;
		phase = 0;
		flagZ = false;
	}

	private static final void chooseTarget() {
		initOverlay("/f1.png");
		// rowCount must be at least 1 here, or the modulo divides by zero. The result is a row
		// index in 0..rowCount-1.
		rowIndex = (random.nextInt() & 0x7fffffff) % rowCount;
		int top = rowIndex * rowTile.getHeight();
		int inset = rowTile.getHeight() * 25 / 100;
		// Top of the chosen row, raised by a quarter of the tile height so the target peeks above
		// the tiles.
		buttonSpan = 18 + backgroundImage.getHeight() + top - inset;
		int side;
		// Side 0 starts off-screen on the left and moves right. Side 1 starts off-screen on the
		// right and moves left, hence the sign flip below.
		if ((side = (random.nextInt() & 0x7fffffff) % 2) == 0) {
			board.animation.setSequence(28);
			board.setPosition(-17, buttonSpan);
		} else {
			board.animation.setSequence(27);
			board.setPosition(145, buttonSpan);
		}
		// Chooses a horizontal speed so the target covers the distance to the screen centre over
		// bonus units. Example: frame width 34 and bonus 4 give (64 + 17) / 4 = 20.
		int centreDistance = 64 + board.animation.frames[2] / 2;
		short s = (short) (centreDistance / bonus);
		board.speedX = s;
		if (side == 1)
			board.speedX *= -1;
		board.speedY = -5;
	}

	private static final void drawShooting(Graphics g) {
		fillBand(g, 0, 18 + backgroundImage.getHeight(), 0xa77aff);
		fillBand(g, 18 + backgroundImage.getHeight(), 128 - (18 + backgroundImage.getHeight()), 0x13ab50);
		g.setClip(0, 0, 128, 128);
		if (mode == 3) {
			drawMenuItem(g, 75, 0, (byte) 9, 20);
			Utils.drawNumber(g, chosenLevel, 94, (18 - fontHeight) / 2, 17);
		}
		g.drawImage(backgroundImage, 0, 18, 20);
		for (int i = 0; i < rowCount; i++) {
			baseY = i * rowTile.getHeight();
			if (i != 0) {
				g.setColor(0x13ab50);
				g.setClip(0, 18 + backgroundImage.getHeight() - rowTile.getHeight() + baseY, 128,
						rowTile.getHeight());
				g.fillRect(0, 18 + backgroundImage.getHeight() - rowTile.getHeight() + baseY, 128,
						rowTile.getHeight());
				g.setClip(0, 0, 128, 128);
			}
			if (i == rowIndex)
				board.draw(g);
			for (int b = 0; b < tilesPerRow; b++) 
				g.drawImage(rowTile, rowTile.getWidth() * b - rowShift[i],
						18 + backgroundImage.getHeight() - rowTile.getHeight() + baseY, 20);
		}
		g.setClip(0, 0, 128, 128);

		if (18 + backgroundImage.getHeight() + baseY < 128) {
			g.setColor(0x13ab50);
			g.setClip(0, 18 + backgroundImage.getHeight() + baseY, 128,
					128 - (18 + backgroundImage.getHeight() + baseY));
			g.fillRect(0, 18 + backgroundImage.getHeight() + baseY, 128,
					128 - (18 + backgroundImage.getHeight() + baseY));
			g.setClip(0, 0, 128, 128);
		}
		if (phase == 2)
			drawOverlay(g, cursorX + floatImage.getWidth() / 2, cursorY + floatImage.getHeight() / 2);
		g.drawImage(floatImage, cursorX, cursorY, 20);
		player.draw(g);
		drawTimer(g, current, 64, 19, 17, 2, 0);
	}

	private static final void updateShooting(long delta) {
		if (state == 2) {
			freeTimer(current);
			current = newTimerAtValue(bonus);
		}
		if (state == 3 && mode != 3) {
			freeTimer(current);
			current = newTimerAtValue(bonus);
			resetRound(confirmShown);
		}
		if (state == 5) {
			if (!flagZ && phase == 0)
				flagZ = true;
			if (phase == 0) {
				updateTimer(current, delta);
				moveSight(delta);
				// Reaching the top always ends an upward move and restores downward travel at the
				// base speed.
				if (cursorY < 0) {
					cursorY = 0;
					activeIndex = 1;
					moveSpeed = baseSpeed;
					allPlaced = false;
				} else if (cursorY + floatImage.getHeight() > 128) {
					cursorY = 128 - floatImage.getHeight();
				}
				updateFrame();
			}
			if (phase != 2 || (phase == 2 && !finished))
				bounceTarget(delta);
			player.update(delta);
			board.update(delta);
			if (phase == 2) {
				updateOverlay(delta);
				// Phase 2 lasts 2000 ms of accumulated delta. On a hit, the target also
				// accelerates downward each update.
				if (phaseTimer < 2000) {
					phaseTimer = (int) (phaseTimer + delta);
					if (finished)
						board.speedY += 6;
				} else {
					// Phase -1 keeps all phase branches idle until resetRound sets phase back to
					// 0.
					phase = -1;
					phaseTimer = 0;
					resolveTurn(finished);
				}
			}
			// When the countdown reaches its limit, movement stops, and phase 1 runs the hit test
			// once in the block below.
			if (done[current] && phase == 0) {
				moveSpeed = 0;
				phase = 1;
			} else {
				// Every time the countdown value changes, the float speeds up by 10%.
				if (lastValue != timerValues[current])
					moveSpeed = moveSpeed * 11 / 10;
				lastValue = timerValues[current];
			}
			// After a fire, the float rises until it is 5 pixels above where the key was pressed.
			// It then falls again at the base speed.
			if (allPlaced && cursorY <= thresholdY) {
				activeIndex = 1;
				moveSpeed = baseSpeed;
				allPlaced = false;
			}
			if (phase == 1) {
				phase = 2;
				player.animation.reset();
				// The hit box is shrunk by 20% of the float's width on every side, so a graze does
				// not count.
				int inset = floatImage.getWidth() * 20 / 100;
				int left = cursorX;
				int top = cursorY;
				int width = floatImage.getWidth();
				int height = floatImage.getHeight();
				// Blocks the calling thread for half a second before resolving the hit.
				Utils.sleep(500L);
				if (board.hitTest(left + inset, top + inset, width - 2 * inset, height - 2 * inset) == 1) {
					board.speedX = 0;
					// Advances the target frame by 2 to show its hit state. It then flies off to a
					// random side and upwards.
					int frame = board.animation.getSequence() + 2;
					board.animation.setSequence(frame);
					if ((random.nextInt() & 0x7fffffff) % 2 == 0)
						board.speedX = 100;
					else
						board.speedX = -100;
					board.speedY = -100;
					if (mode == 3) {
						chosenLevel += 50;
						roundCount++;
					}
					finished = true;
				} else {
					finished = false;
				}
			}
			checkFire();
		}
	}

	private static final void bounceTarget(long delta) {
		int minY = rowTile.getHeight() * 25 / 100;
		if (board.y < buttonSpan - minY) {
			board.speedY = 5;
			return;
		}
		if (board.y > buttonSpan + 5 - minY)
			board.speedY = -5;
	}

	/**
	 * In mode 3, chosenLevel is the score (+50 per hit). Lives are only counted when cursor is 0;
	 * otherwise the first miss ends the game.
	 */
	private static final void resolveTurn(boolean success) {
		if (success) {
			if (mode == 3) {
				resetRound(true);
				freeTimer(current);
				current = newTimerAtValue(bonus);
			} else {
				if (mode == 0)
					addTimer(selectedIndex, 1);
				else
					addToGroup(choice, 1);
				checkMove();
				state = 6;
			}
		} else if (mode == 3) {
			if (cursor == 0 && lifeCount > 1) {
				lifeCount--;
				resetRound(false);
				freeTimer(current);
				current = newTimerAtValue(bonus);
			} else {
				setTimer(selectedIndex, chosenLevel);
				deactivateGroup(selectedIndex);
				state = 6;
			}
		} else if (mode == 2) {
			deactivateGroup(frameTable[choice][0]);
			deactivateGroup(frameTable[choice][1]);
			attempts++;
			recordMiss();
			state = 6;
		} else if (mode == 0) {
			deactivateGroup(selectedIndex);
			attempts++;
			recordMiss();
			state = 6;
		}
		// In the other modes chosenLevel counts turns. It wraps to 1 after itemCount turns (mode
		// 0) or 2 turns (mode 2). confirmShown then makes the next state-3 reset a faster new
		// level.
		if (mode != 3) {
			if ((mode == 0 && chosenLevel == itemCount)
					|| (mode == 2 && chosenLevel == 2)) {
				chosenLevel = 1;
				roundCount++;
				confirmShown = true;
				return;
			}
			chosenLevel++;
		}
	}

	private static final void updateFrame() {
		// Chooses the player frame by which quarter of the 128-pixel screen holds the float's
		// centre: 34 for the top quarter through 31 for the bottom.
		if (cursorY + floatImage.getHeight() / 2 <= 32) {
			if (player.animation.getSequence() != 34)
				player.animation.setSequence(34);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 32 && cursorY + floatImage.getHeight() / 2 <= 64) {
			if (player.animation.getSequence() != 33)
				player.animation.setSequence(33);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 64 && cursorY + floatImage.getHeight() / 2 <= 96) {
			if (player.animation.getSequence() != 32)
				player.animation.setSequence(32);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 96) {
			if (player.animation.getSequence() != 31)
				player.animation.setSequence(31);
			return;
		}
	}

	private static final void checkFire() {
		// Fire only works while the float is moving (phase 0).
		if (phase == 0 && (isKeyPressed(4) || isKeyPressed(5))) {
			allPlaced = true;
			moveSpeed = 50;
			activeIndex = -1;
			thresholdY = cursorY - 5;
		}
	}

	public static final void moveSight(long delta) {
		// activeIndex gives the direction: 1 moves the float down the screen, -1 moves it up.
		int vy = moveSpeed * activeIndex;
		accumX = (int) (accumX + delta);
		accumY = (int) (accumY + delta);
		// The horizontal term is multiplied by 0, so dx is always 0 and cursorX stays where
		// resetRound put it.
		int dx = 0 * accumX / 1000;
		int dy = vy * accumY / 1000;
		accumX = 0;
		if (vy != 0)
			accumY -= (short) (dy * 1000 / vy);
		else
			accumY = 0;
		cursorX += dx;
		cursorY += dy;
	}

	private static final int newTimerAtValue(int initialValue) {
		return allocTimer(initialValue, true, 1, 1000, 0);
	}

	/**
	 * Takes the first free of the 10 slots and returns -1 when all are in use.
	 */
	private static final int allocTimer(int initialValue, boolean decrementing, int step, int interval, int target) {
		int id;
		for (id = 0; id < 10; id++) {
			if (!inUse[id])
				break;
		}
		if (id == 10) {
			return -1;
		}
		inUse[id] = true;
		initialValues[id] = initialValue;
		timerValues[id] = initialValue;
		intervals[id] = interval;
		decreasing[id] = decrementing;
		steps[id] = step;
		limits[id] = target;
		done[id] = false;
		timerStarted[id] = true;
		return id;
	}

	/**
	 * Returning -1 lets callers write id = freeTimer(id). A negative id is ignored.
	 */
	private static final int freeTimer(int id) {
		if (id >= 0)
			inUse[id] = false;
		return -1;
	}

	private static final void clearTimers() {
		for (int id = 0; id < 10; id++)
			inUse[id] = false;
	}

	/**
	 * The mode parameter hides the field of the same name. Here 1 draws a plain number and 2 a
	 * large one; other values draw nothing.
	 */
	private static final void drawTimer(Graphics g, int id, int x, int y, int anchor, int mode, int baseColor) {
		if (id < 0)
			return;
		if (mode == 1) {
			Utils.drawNumber(g, timerValues[id], x, y, anchor);
			return;
		}
		if (mode == 2)
			drawNumber(g, timerValues[id], x, y, anchor, baseColor);
	}

	/**
	 * The first update after allocation zeroes the accumulator. At most one step is taken per
	 * call, even if delta spans several intervals.
	 */
	private static final void updateTimer(int id, long delta) {
		if (timerStarted[id]) {
			timerStarted[id] = false;
			timers[id] = 0L;
		}
		timers[id] += delta;
		if (timers[id] < intervals[id])
			return;
		timers[id] -= intervals[id];
		if (decreasing[id]) {
			timerValues[id] -= steps[id];
			// The value is clamped to the limit and marked done, so it never passes the target.
			if (timerValues[id] <= limits[id]) {
				timerValues[id] = limits[id];
				done[id] = true;
				return;
			}
		} else {
			timerValues[id] += steps[id];
			if (timerValues[id] >= limits[id]) {
				timerValues[id] = limits[id];
				done[id] = true;
			}
		}
	}
	private static int centerX;
	private static int centerY;
	private static boolean showSlotFrames;
	private static int angleOffset;
	private static short radius;
	private static Image emptyImage;
	public static boolean spinEnabled;

	public static final void initRing(byte count, int targetX, int targetY, short startAngle, short radius,
			boolean hitTest) {
		releaseSlots();
		spinEnabled = true;
		stopSlot = -1;
		slotCount = count;
		flashTextId = -1;
		slots = new Sprite[count];
		slotActive = new boolean[count];
		int i = count;
		while (--i >= 0) {
			slotActive[i] = false;
		}
		currentSlot = -1;
		centerX = targetX;
		centerY = targetY;
		showSlotFrames = hitTest;
		angleOffset = 0;
		ringStartAngle = startAngle;
		GameBoard.radius = radius;
		menuState = 3;
		if (showSlotFrames) {
			selectedSprite = Sprite.create(6, 1538, 0, 1, 2);
			hitSprite = Sprite.create(6, 1543, 0, 1, 2);
		}
		if (pointer == null) {
			pointer = Sprite.create(6, 1539, 0, 0, 2);
			pointer.setPosition(32, 102);
			pointer.speedX = 10;
		}
	}

	public static final void addItem(Sprite comp) {
		int slot;
		for (slot = 0;; slot++) {
			if (slot == slotCount)
				break;
			if (slots[slot] == null)
				break;
		}
		// A full ring ignores the new item. The first item added becomes the current slot.
		if (slot == slotCount)
			return;
		else if (slot == 0)
			currentSlot = 0;
		slots[slot] = comp;
		layoutSlots(ringStartAngle);
	}

	public static final void setEmptyImage(Image img) {
		emptyImage = img;
	}

	public static final int countClaimed() {
		int count = 0;
		int i = slotCount;
		while (--i >= 0) {
			// Tolerates a released ring where slots is null, and counts only filled, active slots.
			if (slots == null || slots[i] == null || !slotActive[i]) {
				continue;
			}
			++count;
		}
		return count;
	}

	private static final void layoutSlots(int choice) {
		int slot = currentSlot;
		for (short i = 0; i < slotCount; i++) {
			if (slots[slot] != null) {
				int angle;
				short x;
				short y;
				// Each slot's angle steps back by 360/slotCount from the starting angle, walking
				// from currentSlot and wrapping at the end. Example: 4 slots and choice 0 give 0,
				// -90, -180, -270.
				if ((angle = choice - i * 360 / slotCount) > 360)
					angle -= 360;
				// A radius of -1 places slots at fixed corner positions instead of on a circle.
				if (radius != -1) {
					x = (short) (centerX + Utils.sin(angle) * radius / 1000);
					y = (short) (centerY - Utils.cos(angle) * radius / 1000);
				} else {
					if (i != 1 && i != 2)
						x = 25;
					else
						x = 103;
					if (i != 3 && i != 2 && (i != 1 || slotCount != 2))
						y = 22;
					else
						y = 106;
				}
				slots[slot].setPosition(x, y);
				slots[slot].speedX = 0;
				slots[slot].speedY = 0;
			}
			if (++slot < 0)
				slot = slotCount - 1;
			if (slot >= slotCount)
				slot = 0;
		}
	}

	private static final void removeItem(Sprite comp) {
		int slot;
		for (slot = 0; slot < slotCount && slots[slot] != comp; slot++) {
		}
		if (slot == slotCount)
			return;
		// Shifts later slots down one place and marks the freed tail slot as active.
		int i, j = (slotCount - 1);
		for (i = slot; i < j; i++) {
			slots[i] = slots[i + 1];
			slotActive[i] = slotActive[i + 1];
		}
		slots[j] = null;
		slotActive[j] = true;
		slotCount--;
		if (currentSlot < 0)
			currentSlot = (byte) (slotCount - 1);
		if (currentSlot >= slotCount)
			currentSlot = 0;
		angleOffset = 0;
		layoutSlots(ringStartAngle);
	}

	public static final void releaseSlots() {
		selectedSprite = releaseSprite(selectedSprite);
		hitSprite = releaseSprite(hitSprite);
		pointer = releaseSprite(pointer);
		slots = null;
		emptyImage = null;
	}

	public static final void paintSlots(Graphics g, boolean arrows, boolean emptySlotSprite) {
		int[] xArr = new int[slotCount];
		int[] yArr = new int[slotCount];
		byte[] mark = new byte[slotCount];
		int currentY;
		for (short i = 0; i < slotCount; i++) {
			if (slots[i] == null) {
				if (radius != -1) {
					int angle = ringStartAngle + angleOffset
							- Utils.abs(i - currentSlot) * 360 / slotCount;
					xArr[i] = (short) (centerX + Utils.sin(angle) * radius / 1000);
					yArr[i] = (short) (centerY - Utils.cos(angle) * radius / 1000);
				} else {
					if (i != 1 && i != 2)
						xArr[i] = 25;
					else
						xArr[i] = 103;
					if (i != 3 && i != 2 && (i != 1 || slotCount != 2))
						yArr[i] = 22;
					else
						yArr[i] = 106;
				}
			} else {
				xArr[i] = slots[i].x;
				yArr[i] = slots[i].y;
			}
			mark[i] = 0;
		}
		int painted = 0;
		short index = -1;

		// Paint slots from top to bottom so lower ones overlap upper ones
		do {
			currentY = 128;
			for (short i = 0; i < slotCount; i++) {
				if (mark[i] == 1 || yArr[i] > currentY)
					continue;
				currentY = yArr[i];
				index = i;
			}

			if (showSlotFrames) {
				if (slotActive[index])
					hitSprite.drawAt(g, xArr[index], yArr[index]);
				else if (emptySlotSprite || slots[index] != null)
					selectedSprite.drawAt(g, xArr[index], yArr[index]);
			}
			if (slots[index] != null) {
				if (gameStage == 12 && currentGame == 7 && phase == 3)
					drawSpriteOffset(g, slots[index], 5, 3);
				else
					drawSpriteOffset(g, slots[index], 5, 4);
			} else if (emptyImage != null)
				g.drawImage(emptyImage, xArr[index], yArr[index], 3);
			mark[index] = 1;
		} while (++painted < slotCount);
		if (arrows) {
			pointer.draw(g);
			pointer.drawAt(g, 128 - pointer.x, pointer.y);
		}
		if (flashTextId != -1)
			Utils.drawWrappedText(g, flashTextId, 0, centerY, 128, 128, 0, 3);
	}

	public static final void paintAll(Graphics g) {
		paintSlots(g, true, true);
	}

	public static final void paintSelection(Graphics g, boolean arrows) {
		paintSlots(g, arrows, true);
	}

	public static final void updateSpin(long delta) {
		if (menuState != 3) {
			int dir = 0;
			if (menuState == 1)
				dir = 1;
			if (menuState == 2)
				dir = -1;
			// Turns by 360/slotCount degrees every 500 ms in the chosen direction.
			angleOffset = (short) (angleOffset + dir * delta * (360 / slotCount)
					/ 500L);
			if (angleOffset > 360 || angleOffset < -360)
				angleOffset %= 360;
			// Once a full step is passed, the current slot moves on and the offset restarts. The
			// spin stops only when no stop slot is set (-1) or the stop slot is reached.
			if (slotCount == 1 || Utils.abs(angleOffset) > 360 / slotCount) {
				currentSlot += dir;
				if (currentSlot < 0)
					currentSlot = (byte) (slotCount - 1);
				if (currentSlot >= slotCount)
					currentSlot = 0;
				angleOffset = 0;
				if (stopSlot == -1 || stopSlot == currentSlot)
					menuState = 3;
			}

			layoutSlots(ringStartAngle + angleOffset);
		} else if (spinEnabled & isKeyPressed(2))
			menuState = 1;
		else if (spinEnabled && isKeyPressed(3))
			menuState = 2;
		if (pointer.x < 21) {
			pointer.x = 21;
			pointer.speedX = (short) -pointer.speedX;
		}
		if (pointer.x > 42) {
			pointer.x = 42;
			pointer.speedX = (short) -pointer.speedX;
		}
		pointer.update(delta);
	}

	private static int messageIcon;
	private static int messageDuration;
	private static int messageElapsed;
	private static int messageKey;
	private static boolean messageShown;

	private static final void clearMessage(int key) {
		messageShown = false;
	}

	private static final void showMessage(int icon, int key) {
		if (icon == 17)
			messageDuration = 2000;
		else
			messageDuration = 3000;
		// A message with a key stays until that key or key 5 is pressed. Otherwise it closes after
		// 2000 ms for icon 17 and 3000 ms for any other icon.
		if (key != -1)
			messageDuration = 0;

		messageIcon = icon;
		messageKey = key;
		messageElapsed = 0;
		messageShown = true;

	}

	private static final void drawMessage(Graphics g) {
		if (!messageShown)
			return;
		if (messageIcon <= 0)
			return;
		Utils.drawWrappedText(g, messageIcon, 0, 64, 128,
				128, 0, 3);
		if (messageKey != -1) {
			menuOpen = true;
			drawScreen(g, null);

		}
	}

	private static final void updateMessage(long delta) {
		if (!messageShown)
			return;
		if (messageKey != -1 && (isKeyPressed(messageKey) || isKeyPressed(5))) {
			messageShown = false;
			menuOpen = false;

		}
		// A duration of 0 means the message never expires by time.
		if (messageDuration == 0)
			return;
		messageElapsed = (int) (messageElapsed + delta);
		if (messageDuration <= messageElapsed) {
			messageShown = false;
		}

	}
	private static byte				firstScreen;
	private static int				previousStage;
	private static boolean useChoiceKeys;
	public static int				lineHeight;
	public static int				panelWidth;
	private static byte				lastChosenGame = 10;
	public static int currentTime;

	public static Image			background;

	public static Sprite			dynamicSprite;
	private static Sprite rightChoice;
	private static Sprite choiceCursor;

	public static Sprite			scrollUpArrow;
	public static Sprite			scrollDownArrow;
	public static Sprite			rightSideArrow;
	public static Sprite			leftSideArrow;

	private static int value1;
	private static boolean highlighted;
	private static short[] labelIds;

	private static int value2;

	private static Image gaugeBackground;
	private static Image gaugeCap;

	public static int currentMap;

	private static short selectedEntry;

	private static int entryCount;

	private static int panelX;
	public static int panelY;

	private static boolean animateCursor;
	private static boolean animateChoices;
	private static boolean animateDynamicSprite;

	private static Sprite activeSprite;
	private static boolean spritesActive;

	private static long spawnTimer;
	private static long spawnInterval;
	public static byte kind;
	public static boolean				rightSoftKeyOn;

	private static Sprite overlaySprite;
	private static Image overlayImage;
	private static int[] textPos;
	private static int[] textOffset;
	private static int[] textValue;
	private static long[] textStartTimes;
	private static StringBuffer textBuffer;

	private static Image[] obstacleImages;
	private static int[][] obstacleShapes;
	public static int[][] menuKeys;
	public static Image splashImage;

	private static final void spawnObstacles(int top, int limit, int width, int count, boolean useSprites)
	{
		boolean single = false;
		short[] obstacleSprite = null;
		if(useSprites)
		{
			obstacleSprite = new short[1];
			obstacleSprite[0] = 2816;
		}

		obstacleImages = new Image[2];
		obstacleImages[0] = Utils.loadImage((short) 24576, (byte) -1, obstacleSprite);
		obstacleImages[1] = Utils.loadImage((short) 24577, (byte) -1, obstacleSprite);

		int slotWidth = 19;
		int slotCount = width / 19;
		if(slotCount == 0)
		{
			single = true;
			slotWidth = 9;
		}
		// A width under 19 leaves no slot, so the images and grid are dropped and nothing is
		// placed. obstacleShapes is then null, and drawObstacles must not be called until a later call
		// succeeds.
		if(slotCount == 0)
		{
			releaseObstacles();
			return;
		}

		// Each row holds the shape kind in [0], x in [1], y in [2] and a value of 1 to 3 in [3];
		// column 4 is not written here.
		obstacleShapes = new int[count][5];
		for(int row = 0; row < count; row++)
		{
			// Masking the sign bit keeps the remainder non-negative, so kind is always 0 to 4.
			int kind = 0 + (random.nextInt() & 0x7FFFFFFF) % 5;
			if(single) kind = 0;

			obstacleShapes[row][0] = kind;

			switch(kind)
			{
				case 0:
				{
					// The x range keeps the whole shape inside limit. The pieces are 17 wide
					// (image 1) and 35 wide (image 0), so a kind-4 shape spans 17 + 35 + 17 = 69.
					// With limit 128, x is 0 to 59. limit must be at least 69, or the modulus here
					// is zero or negative.
					obstacleShapes[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 17) - 0 + 1);
					break;
				}
				case 1:
				{
					obstacleShapes[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35) - 0 + 1);
					break;
				}
				case 2:
				case 3:
				{
					obstacleShapes[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35 - 17) - 0 + 1);
					break;
				}
				case 4:
				{
					obstacleShapes[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35 - 34) - 0 + 1);
					break;
				}
			}

			// y is drawn from top to top + width - slotWidth. For example, top 10 and width 57
			// give 10 to 48.
			obstacleShapes[row][2] = top + (random.nextInt() & 0x7FFFFFFF) % (((top + width - slotWidth) - top) + 1);
			obstacleShapes[row][3] = 1 + (random.nextInt() & 0x7FFFFFFF) % 3;
		}
	}

	private static final void releaseObstacles()
	{
		if(obstacleImages != null)
		{
			obstacleImages = null;
		}
		if(obstacleShapes != null)
		{
			obstacleShapes = null;
		}
	}

	/**
	 * Requires spawnObstacles to have filled obstacleShapes and obstacleImages. Anchor 20 is TOP|LEFT, and
	 * the +10 drops the narrow piece below the wide one.
	 */
	public static final void drawObstacles(Graphics g)
	{
		for(int i = 0; i < obstacleShapes.length; i++)
		{
			switch(obstacleShapes[i][0])
			{
				case 0:
				{
					g.drawImage(obstacleImages[1], obstacleShapes[i][1], obstacleShapes[i][2], 20);
					break;
				}
				case 1:
				{
					g.drawImage(obstacleImages[0], obstacleShapes[i][1], obstacleShapes[i][2], 20);
					break;
				}
				case 2:
				{
					g.drawImage(obstacleImages[1], obstacleShapes[i][1], obstacleShapes[i][2] + 10, 20);
					g.drawImage(obstacleImages[0], obstacleShapes[i][1] + 17, obstacleShapes[i][2], 20);
					break;
				}
				case 3:
				{
					g.drawImage(obstacleImages[0], obstacleShapes[i][1], obstacleShapes[i][2], 20);
					g.drawImage(obstacleImages[1], obstacleShapes[i][1] + 35, obstacleShapes[i][2] + 10, 20);
					break;
				}
				case 4:
				{
					g.drawImage(obstacleImages[1], obstacleShapes[i][1], obstacleShapes[i][2] + 10, 20);
					g.drawImage(obstacleImages[0], obstacleShapes[i][1] + 17, obstacleShapes[i][2], 20);
					g.drawImage(obstacleImages[1], obstacleShapes[i][1] + 17 + 35, obstacleShapes[i][2] + 10, 20);
					break;
				}
			}
		}
	}

	/**
	 * A failed load is ignored and leaves the images null, which drawGauge and drawGaugeCap then
	 * pass to drawImage.
	 */
	private static final void loadGaugeImages()
	{
		try
		{
			gaugeBackground = Image.createImage("/g.png");
			gaugeCap = Image.createImage("/gc.png");
		}
		catch(IOException e)
		{
		}
	}

	private static final void releaseGaugeImages()
	{
		gaugeBackground = null;
		gaugeCap = null;
	}

	/**
	 * Adds the share of total that elapsedTime represents, in percent. For example, current 40,
	 * elapsed 50 and total 1000 give step 5 and a result of 45. The step is at least 1, so the
	 * value always moves. total must not be zero.
	 */
	private static final int computeBarPercent(int current, long elapsedTime, int total)
	{
		int step = (int) (elapsedTime * 100 / (long) total);
		if(step == 0)
		{
			step = 1;
		}
		int result = current + step;
		// Going past 100 returns -100 rather than clamping at 100.
		if(result > 100)
		{
			result = -100;
		}
		// If current was negative and the step carried it above zero, stop at 0. For example, -3
		// plus 5 gives 0, not 2.
		if((result - step) < 0 && result > 0)
		{
			result = 0;
		}
		return result;
	}

	/**
	 * The order is the track fill, then the bars, then the frame image over both, then the cap on
	 * top. The track is 5 by 44 pixels at (x+4, y+7).
	 */
	private static final void drawGauge(Graphics g, int capValue, int x, int y, boolean showCap, int color,
			boolean showBars, int value1, int value2, int barColor)
	{
		g.setColor(color);
		g.fillRect(x + 4, y + 7, 5, 44);
		if(showBars)
		{
			drawGaugeBars(g, x, y, value1, value2, barColor);
		}
		g.drawImage(gaugeBackground, x, y, 0);
		if(showCap)
		{
			drawGaugeCap(g, x + 4, capValue, y + 7);
		}
	}

	private static final void drawGaugeBars(Graphics g, int x, int y, int value1, int value2, int color)
	{
		g.setColor(color);
		// Values 0 to 100 map to 0 to 44 pixels up from the track bottom. For example, value1 25
		// and value2 75 give top y+18 and bottom y+40, a bar 22 high. If value1 exceeds value2 the
		// height is negative and fillRect draws nothing.
		int top = y + 7 + 44 - 44 * value2 / 100;
		int bottom = y + 7 + 44 - 44 * value1 / 100;
		g.fillRect(x + 4, top, 5, bottom - top);
	}

	private static final void drawGaugeCap(Graphics g, int x, int value, int y)
	{
		// The cap sits 10 pixels left of the track and 6 pixels above the level line.
		g.drawImage(gaugeCap, x - 10, y + 44 - 44 * value / 100 - 6, 20);
	}

	private static final void initOverlay(String path)
	{
		try
		{
			// The sprite and image are created once and kept, but every call restarts animation 4.
			// Any exception leaves the overlay as it was.
			if(overlaySprite == null)
			{
				overlaySprite = Sprite.create(5, 256 * 5 + 3, 0, 4, 1);
			}
			if(path != null && path != "" && overlayImage == null)
			{
				overlayImage = Image.createImage(path);
			}
			overlaySprite.animation.setSequence(4);
			overlaySprite.animation.play();
		}
		catch(Exception e)
		{
		}
	}

	private static final void drawOverlay(Graphics g, int x, int y)
	{
		if(overlaySprite != null && overlaySprite.animation.isPlaying())
		{
			overlaySprite.drawAt(g, x, y);
			if(overlayImage != null)
			{
				// Anchor 3 is HCENTER|VCENTER, so the image is centred on the sprite position.
				g.drawImage(overlayImage, x, y, 3);
			}
		}
	}

	private static final void updateOverlay(long ticks)
	{
		if(overlaySprite != null)
		{
			overlaySprite.update(ticks);
		}
	}

	private static final void releaseOverlay()
	{
		overlaySprite = releaseSprite(overlaySprite);
		overlayImage = null;
	}

	/**
	 * There are four slots, and a textValue of 0 marks a slot as free, so a value of 0 is never
	 * shown. x is stored at textPos[slot] and y at textPos[slot + 4].
	 */
	private static final void addFloatingText(int value, int x, int y)
	{
		int slot;
		for(slot = 0; slot < 4 && textValue[slot] != 0; slot++)
		{
		}
		// no free slot: reuse the one shown longest
		if(slot == 4)
		{
			long oldest = Long.MAX_VALUE;
			int i = 4;
			while(--i >= 0)
			{
				if(textStartTimes[i] < oldest)
				{
					oldest = textStartTimes[i];
					slot = i;
				}
			}
		}
		textValue[slot] = value;
		textPos[slot] = x;
		textPos[slot + 4] = y;
		textOffset[slot] = 0;
		textStartTimes[slot] = System.currentTimeMillis();
	}

	private static final void drawFloatingTexts(Graphics g, int anchor, int mode, int align)
	{
		int i = 4;
		while(--i >= 0)
		{
			if(textValue[i] == 0) continue;
			if(mode == 1)
			{
				textBuffer = new StringBuffer();
				// Mode 1 prefixes "+" to zero and positive values. Modes other than 1 and 2 draw
				// nothing.
				if(textValue[i] >= 0)
				{
					textBuffer.append("+");
				}
				textBuffer.append(textValue[i]);
				Utils.drawText(g, textBuffer.toString(), textPos[i],
						textOffset[i] + textPos[i + 4], anchor);
			}
			else if(mode == 2)
			{
				drawNumberAligned(g, textValue[i], textPos[i], textOffset[i] + textPos[i + 4],
						anchor, align, true);
			}
		}
	}

	private static final void updateFloatingTexts(long ticks)
	{
		long currentTimeMillis = System.currentTimeMillis();
		int i = 4;
		while(--i >= 0)
		{
			if(textValue[i] == 0) continue;
			// The text rises 16 pixels per second; for example, 500 ms gives 8 pixels up.
			int offset = (int) (currentTimeMillis - textStartTimes[i]) * 16 / 1000;
			if(offset > 16)
			{
				offset = -16;
			}
			// An entry is freed one second after it was added.
			if(currentTimeMillis - textStartTimes[i] >= 1000L)
			{
				textValue[i] = 0;
			}
			else
			{
				textOffset[i] = -offset;
			}
		}
	}

	private static final void setAnimatedSprites(boolean first, boolean second, boolean third)
	{
		animateCursor = first;
		animateChoices = second;
		animateDynamicSprite = third;
	}

	private static final void setRightSoftKey(boolean value)
	{
		rightSoftKeyOn = value;
		Utils.rightSoftKeyOn = value;
	}

	private static final void setLeftSoftKey(boolean value)
	{
		animating = value;
		Utils.animating = value;
	}

	/**
	 * Entries are triples with a text id at index 2. Returns the widest of the first entryCount
	 * texts plus 3 pixels of padding on each side. values must hold at least one triple.
	 */
	private static final int widestEntryWidth(short[] values)
	{
		int max = Utils.textWidth(values[2]) + 3 * 2;
		for(int i = 1; i < entryCount; i++)
		{
			int h = Utils.textWidth(values[i * 3 + 2]) + 3 * 2;
			if(max < h)
			{
				max = h;
			}
		}
		return max;
	}

	public static final void loadStage()
	{
		halt();
		// Keeping ready false stops drawScreen and spawnRandomSprite callers from using sprites
		// while they are being rebuilt.
		ready = false;
		Utils.beginLoading((byte) 0);
		Utils.setProgress(10);
		resetAll();
		Utils.setProgress(30);
		Utils.setProgress(50);
		Utils.setProgress(60);
		setupMenu(0, 2, false, true);
		Utils.setProgress(80);

		// useChoiceKeys chooses which key table the stage loads.
		if(useChoiceKeys)
		{
			Utils.setKeys(choiceKeys);
		}
		else
		{
			Utils.setKeys(playKeys);
		}

		Utils.applyLayout();
		gameStage = previousStage;
		Utils.setProgress(100);
		Utils.finishLoading();

		levelDone = true;
		ready = true;
	}

	private static final void createSprites()
	{
		spritesActive = true;
		if(player == null)
		{
			player = Sprite.create(4, 256 * 4 + 19, 0);
			player.animation.stop();
		}
		if(board == null)
		{
			board = Sprite.create(4, 256 * 4 + 11, 0);
			board.animation.stop();
		}
		if(ballSprite == null)
		{
			ballSprite = Sprite.create(4, 256 * 4 + 1, 0);
			ballSprite.animation.stop();
		}
		if(board2 == null)
		{
			board2 = Sprite.create(3, 256 * 3, 0);
			board2.animation.play();
		}
	}

	private static final void enterState(int stage, byte state)
	{
		ready = false;
		currentMap = stage;
		Utils.setKeys(menuKeys);

		initMenu(0, 1);

		if(choiceCursor == null)
		{
			choiceCursor = Sprite.create(6, 6 * 256 + 3, 0, 0, 0);
		}
		ensureBarSprites();

		Utils.initMap(stage);
		firstScreen = state;
		setState(state);
		ready = true;
	}

	private static final void enterStateWithLoading(int stage, byte state)
	{
		System.gc();
		ready = false;
		currentMap = stage;
		// Load mode 2 skips the loading screen and intermediate progress steps but still reports
		// 90 and then 100.
		if(Utils.loadMode != 2)
		{
			Utils.beginLoading((byte) 0);
			Utils.setProgress(0);
		}
		Utils.setKeys(menuKeys);
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(10);
		}

		initMenu(0, 1);

		setLeftSoftKey(true);
		setRightSoftKey(false);
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(15);
		}
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(30);
		}
		// Map 2 uses no flying sprites, so they are neither created here nor released in
		// releaseMenuSprites.
		if(currentMap != 2)
		{
			createSprites();
			setAnimatedSprites(true, false, false);
		}
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(40);
		}
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(50);
		}
		else
		{
			Utils.setProgress(90);
		}
		if(choiceCursor == null)
		{
			choiceCursor = Sprite.create(6, 6 * 256 + 3, 0, 0, 0);
		}
		ensureBarSprites();
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(55);
		}
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(95);
		}

		if(stage == 1)
		{
			playSound(0, "a0.mid");
		}

		Utils.initMap(stage);

		setState(state);
		Utils.setProgress(100);

		try
		{
			// A missing splash image is ignored and leaves splashImage null.
			splashImage = Image.createImage("/x.png");
		}
		catch(Exception e)
		{
		}

		Utils.finishLoading();
		ready = true;
		System.gc();
	}

	public static final void resetAll()
	{
		releaseMenuSprites();
		clearLoadingImage();
	}

	private static final void releaseMenuSprites()
	{
		setAnimatedSprites(false, false, false);
		choiceCursor = releaseSprite(choiceCursor);
		// Must match the condition in enterStateWithLoading, which only creates these sprites for
		// maps other than 2.
		if(currentMap != 2)
		{
			spritesActive = false;
			activeSprite = null;
			player = releaseSprite(player);
			board = releaseSprite(board);
			ballSprite = releaseSprite(ballSprite);
			board2 = releaseSprite(board2);
		}
		releaseBarSprites();
		releaseHudSprites();
		if(currentMap == 1)
		{
			Utils.releaseMap();
		}
	}

	public static final void ensureHudSprites()
	{
		if(scrollUpArrow == null)
		{
			scrollUpArrow = Sprite.create(6, 6 * 256 + 1, 0, 3, 0);
		}
		if(scrollDownArrow == null)
		{
			scrollDownArrow = Sprite.create(6, 6 * 256 + 1, 0, 2, 0);
		}
		// The arrows sit a quarter and three quarters of the way down the text area.
		scrollUpArrow.setPosition(121, textAreaTop + textAreaHeight / 4);
		scrollDownArrow.setPosition(121, textAreaTop + 3 * textAreaHeight / 4);
	}

	public static final void ensureBarSprites()
	{
		if(rightSideArrow == null)
		{
			rightSideArrow = Sprite.create(6, 6 * 256 + 1, 0, 1, 0);
		}
		if(leftSideArrow == null)
		{
			leftSideArrow = Sprite.create(6, 6 * 256 + 1, 0, 0, 0);
		}
	}

	public static final void restartMenuTune()
	{
		if(currentMap == 1 && (Utils.screen == 8 || Utils.screen == 9 || Utils.screen == 10 || Utils.screen == 6))
		{
			menuTunePlaying = false;
			menuTuneDone = false;

			startMenuTune();
		}
	}

	private static final void clearLoadingImage()
	{
		splashImage = null;
	}

	private static final void releaseBarSprites()
	{
		leftChoice = releaseSprite(leftChoice);
		rightChoice = releaseSprite(rightChoice);
	}

	public static final void releaseHudSprites()
	{
		scrollUpArrow = releaseSprite(scrollUpArrow);
		scrollDownArrow = releaseSprite(scrollDownArrow);
		rightSideArrow = releaseSprite(rightSideArrow);
		leftSideArrow = releaseSprite(leftSideArrow);
	}

	private static final void drawPlayerSprite(Graphics g)
	{
		if(ready && currentMap == 1)
		{
			if(Utils.screen == 0 || Utils.screen == 3 || Utils.screen == 4 || Utils.screen == 8 || Utils.screen == 12 ||
					Utils.screen == 13 || Utils.screen == 14)
			{
				if(activeSprite != null)
				{
					if(activeSprite == board2)
					{
						// board2 is clipped 3 pixels above the panel bottom so it appears to rise
						// out of the panel. The full 128 by 128 clip is restored afterwards.
						g.setClip(0, 0, panelWidth, panelY + panelHeight - 3);
					}

					activeSprite.draw(g);

					if(activeSprite == board2)
					{
						g.setClip(0, 0, 128, 128);
					}
				}
			}
		}
	}

	public static final void setState(byte newState)
	{
		Utils.screen = newState;
		Utils.onStateChanged(newState);
	}

	private static final void updateActiveSprites(long ticks)
	{
		if(animateChoices)
		{
			if(selectedEntry == 0)
			{
				leftChoice.update(ticks);
			}
			else
			{
				rightChoice.update(ticks);
			}
		}
		if(animateCursor)
		{
			choiceCursor.update(ticks);
		}
		if(animateDynamicSprite)
		{
			dynamicSprite.update(ticks);
		}

		if(currentMap == 1)
		{
			startMenuTune();
			if(menuTunePlaying)
			{
				menuTuneElapsed += ticks;
				// After 20 seconds of accumulated ticks the tune is done and menuTuneDone is set.
				if(menuTuneElapsed >= 20000L)
				{
					menuTunePlaying = false;
					menuTuneDone = true;
				}
			}

			// In stage 17 on screen 10 only the stage update runs, and the flying sprite is
			// frozen.
			if(gameStage == 17 && Utils.screen == 10)
			{
				Utils.updateStage(ticks);
				return;
			}

			if(spritesActive && (Utils.screen == 0 || Utils.screen == 3 || Utils.screen == 4 || Utils.screen == 8 ||
					Utils.screen == 12 || Utils.screen == 13 || Utils.screen == 14))
			{
				updateSpecialSprite(ticks);
			}
		}
	}

	private static final void updateSpecialSprite(long ticks)
	{
		if(activeSprite == null)
		{
			spawnRandomSprite();
		}
		if(!Utils.frozen)
		{
			activeSprite.update(ticks);
			if(activeSprite == board2)
			{
				// board2 rises until it reaches panelY + 45 and stops there. After spawnInterval
				// it falls, and once it drops below 173 a new sprite is chosen.
				if(activeSprite.y < panelY - -45 && activeSprite.speedY < 0)
				{
					activeSprite.y = (short) (panelY - -45);
					activeSprite.speedY = 0;
					activeSprite.animation.stop();
					return;
				}
				if(activeSprite.y == panelY - -45 && activeSprite.speedY == 0)
				{
					spawnTimer += ticks;
					if(spawnTimer > spawnInterval)
					{
						activeSprite.speedY = (short) (Utils.abs(random.nextInt() % 10) +
								10);
						activeSprite.animation.play();
						return;
					}
				}
				else if(activeSprite.y > 128 + 45 && activeSprite.speedY > 0)
				{
					spawnRandomSprite();
					return;
				}
			}
			else if(activeSprite.x < 0 - 64 || activeSprite.x > 128 + 64)
			{
				spawnRandomSprite();
			}
		}
	}

	private static final void spawnRandomSprite()
	{
		int spriteChoice = 0 + (random.nextInt() & 0x7FFFFFFF) % 4;
		// ready is false while a sprite is being repositioned.
		ready = false;
		switch(spriteChoice)
		{
			case 0:
			{
				byte off = (byte) (0 + (random.nextInt() & 0x7FFFFFFF) % 2);
				byte anim = (byte) (0 + off);
				player.animation.setSequence(anim);
				player.setPosition((short) (Utils.abs(random.nextInt() %
						64) + 128), (short) (Utils.abs(random.nextInt() % 64) +
						32));
				player.speedX = (short) (Utils.abs(random.nextInt() %
						10) + (20 - 5));
				if(anim == 1)
				{
					// Mirroring x gives 128 - x. For example, 150 becomes -22, so the sprite
					// starts off the left edge with a positive speed. The other animation keeps x
					// to the right of the screen and negates the speed.
					player.x = (short) ((player.x - (128)) * -1);
				}
				else
				{
					player.speedX = (short) (player.speedX * -1);
				}
				activeSprite = player;
				allPlaced = false;
				break;
			}
			case 1:
			{
				byte off = (byte) (0 + (random.nextInt() & 0x7FFFFFFF) % 2);
				byte anim = (byte) (3 + off);
				board.animation.setSequence(anim);
				board.setPosition((short) (Utils.abs(random.nextInt() %
						64) + 128), (short) (Utils.abs(random.nextInt() % 64) +
						32));
				board.speedX = (short) (Utils.abs(random.nextInt() %
						10) + (20 - 5));
				if(anim == 3)
				{
					board.x = (short) ((board.x - (128)) * -1);
				}
				else
				{
					board.speedX = (short) (board.speedX * -1);
				}
				activeSprite = board;
				allPlaced = false;
				break;
			}
			case 2:
			{
				byte off = (byte) (0 + (random.nextInt() & 0x7FFFFFFF) % 2);
				byte anim = (byte) (27 + off);
				ballSprite.animation.setSequence(anim);
				ballSprite.setPosition((short) (Utils.abs(random.nextInt() %
						64) + 128), 128);
				ballSprite.speedX = (short) (Utils.abs(random.nextInt() %
						10) + (20 - 5));
				if(anim == 28)
				{
					ballSprite.x = (short) ((ballSprite.x - (128)) * -1);
				}
				else
				{
					ballSprite.speedX = (short) (ballSprite.speedX * -1);
				}
				activeSprite = ballSprite;
				// With allPlaced true, drawScreen paints the timer panel first, so this sprite
				// passes in front of it. For the others the panel covers them.
				allPlaced = true;
				break;
			}
			case 3:
			{
				spawnTimer = 0L;
				// The wait at the top is 1000 ms plus a remainder of up to 2000.
				spawnInterval = Utils.absLong(random.nextLong() % 2000L) +
						1000L;
				board2.animation.setSequence(11);
				board2.setPosition(64, (short) (Utils.abs(random.nextInt() % 64) +
						128 + 22));
				board2.speedY = (short) ((Utils.abs(random.nextInt() % 10) + 10) * -1);
				activeSprite = board2;
				allPlaced = false;
				break;
			}
		}
		ready = true;
	}

	private static final void setSoundEffectsOn(boolean value)
	{
		if(!value)
		{
			menuTunePlaying = false;
			resumeMusic();
		}
		Utils.sfxEnabled = value;
		if(value && currentMap == 1 && !menuTuneDone)
		{
			menuTunePlaying = false;
			startMenuTune();
		}
		applySoundSettings();
	}

	private static final void setMusicOn(boolean value)
	{
		musicOn = value;
		// Blocks the caller for one second before the panels are redrawn.
		Utils.sleep(1000L);
		applySoundSettings();
	}

	private static final void resetAudio()
	{
		halt();
		Utils.stopAudio();
		Utils.releaseAudio();
	}

	private static final void resetInput()
	{
		resetBoard();
		clearTimers();
	}

	private static final void startNewGame()
	{
		halt();
		// A running map-2 game is stopped before the new game's defaults are set.
		if(currentMap == 2)
		{
			stopGame();
		}
		modeFlag = 1;
		mode = 3;
		cursor = 1;
		selectedIndex = 0;
		itemCount = 1;
		setupDefaults();
		releaseSlots();
		gameStage = 11;
		resetAll();
	}

	private static final void checkSave()
	{
		hasSave = loadSaveFlag();
		if(hasSave)
		{
			setState((byte) 2);
		}
	}

	private static final void goToMainMenu()
	{
		halt();
		if(previousStage == 12)
		{
			stopGame();
		}
		menuTunePlaying = false;
		menuTuneDone = false;
		gridHeight = 1;
		kind = 0;
		gameStage = 16;
	}

	private static final void quitGame()
	{
		ready = false;
		if(previousStage == 12)
		{
			stopGame();
		}
		resetAll();
		MainMidlet.quit();
	}

	private static final void drawOptionPanel(Graphics g)
	{
		drawButton(g, 0, panelX, panelY, panelWidth, panelHeight);
		if(panelTextLines == 2)
		{
			Utils.drawWrappedText(g, panelTextId, panelX + 3, panelY + 3 + lineHeight * 2 +
					0, panelWidth - 3 * 2, panelHeight, 0, 20 - 3);
		}
		else
		{
			Utils.drawWrappedText(g, panelTextId, panelX + 3, panelY + 3 + (lineHeight * 5 +
					1) / 2, panelWidth - 3 * 2, panelHeight, 0, 20 - 3);
		}
	}

	private static final void drawLanguagePanel(Graphics g)
	{
		drawButton(g, 0, panelX, panelY, panelWidth, panelHeight);
		if(currentMap == 0)
		{
			Utils.drawText(g, Utils.languageNames[selectedEntry], panelX + panelWidth / 2, panelY +
					(panelHeight - lineHeight) / 2, 17);
		}
		else
		{
			Utils.drawText(g, Utils.languageNames[selectedEntry], panelX + panelWidth / 2, panelY +
					3 + (lineHeight * 5 + 1) / 2, 17);
		}
	}

	private static final void drawScreen(Graphics g, short[] array)
	{
		if(ready)
		{
			g.setClip(0, 0, 128, 128);
			if(allPlaced)
			{
				drawOptionPanel(g);
			}
			drawPlayerSprite(g);
			if(!allPlaced)
			{
				drawOptionPanel(g);
			}
			// These two HUD sprites must already exist through ensureBarSprites; nothing here
			// creates them.
			rightSideArrow.draw(g);
			leftSideArrow.draw(g);
		}
		Utils.endFrame(g, false);
	}
    public static int menuBottom;
    public static int total;
    public static int offset;

    public static int[] values;
    public static int savedBudget;

    public static boolean flagClear;
    public static boolean[] states;
    private static boolean pending;
    private static short[] menuData;
    private static int timer;
    private static int tick;
    private static boolean dirty;
    public static boolean showLogo;
    public static Image cachedImage;

    private static final void drawPanel(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            // min(128,128)/4 is 32, so board2 sits at y 77, and the two 64 px buttons sit at x 0
            // and x 64 with y 32.
            board2.animation.drawAt(graphics, 64, (64 - Math.min(128, 128) / 4) - -45);
            drawButton(graphics, 0, (32 - Math.min(128, 128) / 4) - 0, (128 - Math.min(128, 128) / 2) / 2, Math.min(128, 128) / 2, Math.min(128, 128) / 2);
            drawButton(graphics, 1, (96 - Math.min(128, 128) / 4) - 0, (128 - Math.min(128, 128) / 2) / 2, Math.min(128, 128) / 2, Math.min(128, 128) / 2);
            drawButton(graphics, 0, (128 - panelWidth) >> 1, 96 + ((menuBottom - 64 - 32) - 15) / 2, panelWidth, 15);
            Utils.drawTextLine(graphics, panelTextId, 64, 96 + ((menuBottom - 64) - 32) / 2, 3);
            leftChoice.draw(graphics);
            // Limits rightChoice to its 58 px square; the clip is reset before drawing choiceCursor
            // across both buttons.
            graphics.setClip(67, 35, 58, 58);
            rightChoice.draw(graphics);
            graphics.setClip(0, 0, 128, 128);
            choiceCursor.draw(graphics);
        }
    }

    private static final void drawGamePanel(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            drawButton(graphics, 0, panelX, panelY, panelWidth, panelHeight);
            if (panelTextLines == 1) {
                Utils.drawWrappedText(graphics, gameTextId, panelX + 3, panelY + (panelHeight - 1) / 2, panelWidth - 6, panelHeight, 0, 3);
            } else if (panelTextLines == 2) {
                Utils.drawWrappedText(graphics, gameTextId, panelX + 3, (panelY + (panelHeight - 1) / 2) - fontHeight, panelWidth - 6, panelHeight, 0, 17);
            } else {
                Utils.drawWrappedText(graphics, gameTextId, panelX + 3, panelY + 3, panelWidth - 6, panelHeight, 0, 17);
            }
            rightSideArrow.draw(graphics);
            leftSideArrow.draw(graphics);
        }
    }

    private static final void drawLanguageScreen(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            // loaded decides whether the icon panel is drawn under or over the player sprite.
            if (loaded) {
                drawLanguagePanel(graphics);
            }
            drawPlayerSprite(graphics);
            if (!loaded) {
                drawLanguagePanel(graphics);
            }
            rightSideArrow.draw(graphics);
            leftSideArrow.draw(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void drawTopBanner(Graphics graphics, short[] args) {
        if (ready) {
            Utils.drawTarget(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void drawBottomBanner(Graphics graphics, short[] args) {
        if (ready) {
            Utils.drawPickRing(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void setCursorFromFlag(int i) {
        // Entry 0 means on and entry 1 means off, for sound effects (i 0) or music (i 1).
        if (i == 0) {
            if (Utils.sfxEnabled) {
                selectedEntry = 0;
            } else {
                selectedEntry = 1;
            }
        }
        if (i == 1) {
            if (musicOn) {
                selectedEntry = 0;
                return;
            }
            selectedEntry = 1;
        }
    }

    private static final void enterModeMenu(short[] args) {
        ready = false;
        showLogo = true;
        setLeftSoftKey(true);
        if (currentMap == 0) {
            if (Utils.screen == firstScreen) {
                setRightSoftKey(false);
            } else {
                setRightSoftKey(true);
            }
            setAnimatedSprites(true, false, false);
            if (Utils.screen == 1) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 2) {
                setCursorFromFlag(1);
            }
        } else if (currentMap == 1) {
            setAnimatedSprites(true, false, false);
            selectedEntry = 0;
            if (Utils.screen == 13) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 14) {
                setCursorFromFlag(1);
            }
            if (Utils.screen == 0) {
                setRightSoftKey(false);
            } else {
                setRightSoftKey(true);
            }
        } else if (currentMap == 2) {
            setAnimatedSprites(true, false, false);
            if (Utils.screen == 0) {
                setRightSoftKey(false);
            } else {
                setRightSoftKey(true);
            }
            selectedEntry = 0;
            if (Utils.screen == 9) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 10) {
                setCursorFromFlag(1);
            }
        }
        args[1] = selectedEntry;
        // Entry count is (length - 2) / 3 under the layout above; a layout of length 14 holds 4
        // entries.
        entryCount = Utils.layouts[Utils.layoutScreen].length - 2;
        entryCount /= 3;

        if (currentMap == 2 && Utils.screen == 0) {
            // Drop the last two entries unless modeFlag is 1 with cursor 1.
            if ((modeFlag == 1 && cursor != 1) || modeFlag == 0) {
                entryCount -= 2;
            }
        }
        panelX = 13;
        // Panel height is four text lines plus padding; with lineHeight 10 that is 47, and with
        // menuBottom 119 panelY becomes 71 + 0 = 71, centred below y 71.
        panelHeight = (4 * lineHeight + 1) + 6;
        panelY = 71 + ((menuBottom - 71 - panelHeight) / 2);
        // 13 px margins give a 102 px panel, 96 px of content after the 3 px insets.
        panelWidth = 128 - (2 * panelX);
        // Side arrows sit at three quarters of the panel height, at x 8 and x 120.
        leftSideArrow.setPosition(8, (panelY + ((panelHeight * 3) / 4)) - 0);
        rightSideArrow.setPosition(120, (panelY + ((panelHeight * 3) / 4)) - 0);
        // Each menu entry takes three shorts starting at args[2]: the text id, the target state
        // (negative for none) and the sound effect (negative for none). args[1] holds the selected
        // entry, so entry 2 starts at args[8].
        panelTextId = args[(args[1] * 3) + 2];
        // panelTextLines holds the line count of the selected text at content width, and drawOptionPanel
        // picks a vertical alignment from it.
        panelTextLines = Utils.countLines(panelTextId, panelWidth - 6);
        ready = true;
    }

    private static final void enterLevelSetup(short[] args) {
        ready = false;
        showLogo = false;
        setLeftSoftKey(true);
        setRightSoftKey(true);
        setAnimatedSprites(true, true, false);
        entryCount = Utils.layouts[Utils.layoutScreen].length - 2;
        entryCount /= 3;
        selectedEntry = 0;
        args[1] = selectedEntry;
        panelTextId = args[(args[1] * 3) + 2];
        panelWidth = widestEntryWidth(args);
        releaseBarSprites();
        // Other screens keep whatever leftChoice and rightChoice already hold.
        if (Utils.screen == 1) {
            leftChoice = Sprite.create(7, 1792, 0, 7, 2);
            rightChoice = Sprite.create(7, 1792, 1, 8, 2);
        } else if (Utils.screen == 2) {
            leftChoice = Sprite.create(7, 1792, 2, 2, 2);
            rightChoice = Sprite.create(7, 1792, 3, 3, 2);
        }
        board2.animation.setSequence(11);
        choiceCursor.setPosition(32, 96);
        leftChoice.animation.reset();
        leftChoice.setPosition(32, 65);
        rightChoice.animation.reset();
        rightChoice.setPosition(96, 65);
        ready = true;
    }

    private static final void enterSlotPicker(short[] args) {
        ready = false;
        showLogo = false;
        // Screen 20 always opens at entry 10; other screens reopen at the last committed choice.
        if (Utils.screen == 20) {
            selectedEntry = 10;
        } else {
            selectedEntry = lastChosenGame;
        }
        args[1] = selectedEntry;
        // Text id for entry n is 95 plus gameTextCounts[0..n-1]; with gameTextCounts {2, 3} entry 2 gives 100.
        gameTextId = 95;
        for (int idx = 0; idx < selectedEntry; idx++) {
            gameTextId += gameTextCounts[idx];
        }
        entryCount = 12;
        panelHeight = (3 * fontHeight + 4) + 6;
        if (Utils.screen == 20) {
            // Screen 20 pins the panel to the top instead of centring it below y 50.
            panelY = 2;
        } else {
            panelY = 50 + ((menuBottom - panelHeight - 50) / 2);
        }
        panelX = 13;
        panelWidth = 128 - (2 * panelX);
        panelTextLines = Utils.countLines(gameTextId, panelWidth - 6);
        leftSideArrow.setPosition(8, (panelY + (panelHeight / 2)) - 0);
        rightSideArrow.setPosition(120, (panelY + (panelHeight / 2)) - 0);
        ready = true;
    }

    private static final void enterLanguageScreen(short[] args) {
        ready = false;
        showLogo = true;
        setLeftSoftKey(true);
        if (currentMap != 0) {
            setRightSoftKey(true);
        } else {
            setRightSoftKey(false);
        }
        setAnimatedSprites(true, false, false);
        selectedEntry = 0;
        args[1] = selectedEntry;
        // With only one language there is nothing to choose, so map 0 goes straight to screen 1.
        if (currentMap == 0 && Utils.languageFiles.length == 1) {
            setState((byte) 1);
        }
        panelX = 13;
        panelHeight = (4 * fontHeight + 5) + 6;
        panelY = 71 + ((menuBottom - 71 - panelHeight) / 2);
        panelWidth = 128 - (2 * panelX);
        if (currentMap == 0) {
            leftSideArrow.setPosition(8, panelY + ((panelHeight - 0) / 2));
            rightSideArrow.setPosition(120, panelY + ((panelHeight - 0) / 2));
        } else {
            leftSideArrow.setPosition(8, (panelY + ((panelHeight * 3) / 4)) - 0);
            rightSideArrow.setPosition(120, (panelY + ((panelHeight * 3) / 4)) - 0);
        }
        ready = true;
    }

    private static final void enterSaveMenu(short[] args) {
        showLogo = false;
        setAnimatedSprites(false, false, false);
        setRightSoftKey(true);
        Utils.tickSave();
    }

    private static final void enterReturnMenu(short[] args) {
        ready = false;
        showLogo = false;
        setRightSoftKey(true);
        setAnimatedSprites(false, false, false);
        resetBoard();
        ready = true;
    }

    private static final void stepOption(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            selectedEntry = args[1];
            // skip entries that are unavailable while no save exists
            do {
                selectedEntry += i;
                selectedEntry %= entryCount;
                if (selectedEntry < 0) {
                    selectedEntry += entryCount;
                }
            } while ((currentMap == 1 && Utils.screen == 8 && !hasSave && selectedEntry == 1) || (currentMap == 2 && Utils.screen == 0 && !hasSave && selectedEntry == 5));

            args[1] = selectedEntry;
            panelTextId = args[(args[1] * 3) + 2];

            panelTextLines = Utils.countLines(panelTextId, panelWidth - 6);
        }
    }

    private static final void moveIndicator(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            selectedEntry = args[1];
            selectedEntry += i;
            selectedEntry %= entryCount;
            if (selectedEntry < 0) {
                selectedEntry += entryCount;
            }
            args[1] = selectedEntry;
            panelTextId = args[(args[1] * 3) + 2];
            // x 32 or 96 puts the indicator under the centre of the button chosen in drawPanel.
            choiceCursor.setPosition((selectedEntry * 64) + 32, 96);
        }
    }

    private static final void advanceSelection(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            selectedEntry = args[1];
            do {
                selectedEntry += i;
                selectedEntry %= entryCount;
                if (selectedEntry < 0) {
                    selectedEntry += entryCount;
                }
            } while ((Utils.screen == 9) && !Utils.unlocked[selectedEntry][3]);
            args[1] = selectedEntry;
            gameTextId = 95;
            for (int idx = 0; idx < selectedEntry; idx++) {
                gameTextId += gameTextCounts[idx];
            }
            // Flagged cells on screen 9 show the text just after the usual one, gameTextId + 2 instead
            // of gameTextId + 1.
            if (flags[selectedEntry] && Utils.screen == 9) {
                panelTextId = gameTextId + 2;
            } else {
                panelTextId = gameTextId + 1;
            }

            panelTextLines = Utils.countLines(gameTextId, panelWidth - 6);

            updateScrollLayout();
        }
        // Runs even when i is 0, so a purely vertical input still scrolls the text.
        scrollList(args, i, i2);
    }

    private static final void stepLanguage(short[] args, int i, int i2) {
        if (i == 0) {
        } else if (i > 0) {
            selectedEntry += 1;
            // Wrapping forward to 0 returns at once; the result is the same either way.
            if (selectedEntry == Utils.languageFiles.length) {
                selectedEntry = 0;
                return;
            }
        } else if (i < 0) {
            selectedEntry -= 1;
            if (selectedEntry < 0) {
                selectedEntry = (short) (Utils.languageFiles.length - 1);
            }
        }
    }

    private static final void setSwipeDirection(short[] args, int i, int i2) {
        if (i < 0) {
            menuState = 1;
        } else {
            menuState = 2;
        }
    }

    private static final void adjustBudget(short[] args, int i, int i2) {
        // A positive i2 lowers the budget; the range is 100 to 1000 in steps of 100.
        if (i2 > 0) {
            Utils.budget -= 100;
            if (Utils.budget < 100) {
                Utils.budget = 100;
                return;
            }
        } else if (i2 < 0) {
            Utils.budget += 100;
            if (Utils.budget > 1000) {
                Utils.budget = 1000;
            }
        }
    }

    private static final void confirmSelection(short[] args) {
        // Choosing these entries turns sound and music back on before the chosen action runs.
        if (currentMap == 1 && ((Utils.screen == 0 && selectedEntry == 5) || (Utils.screen == 8 && selectedEntry <= 1))) {
            menuTunePlaying = false;
            menuTuneDone = true;
            resumeMusic();
        }

        int cursorOffset = (args[1] * 3) + 2;
        if (args[cursorOffset + 2] >= 0) {
            applyMenuEffect(args[cursorOffset + 2]);
        }

        switch (currentMap) {
            case 0:
                if (Utils.screen == 2) {
                    gameStage = 8;
                }
                if (Utils.screen == 1) {
                    // Negative target state means the entry changes no state.
                    if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
                        setState((byte) args[cursorOffset + 1]);
                    }
                    // Map 0 screen 1 returns before the break, unlike screen 2, which only sets
                    // gameStage.
                    return;
                }
                break;
            case 1:
                // ready stays false while setState runs, so draw methods skip this frame instead
                // of reading half-changed fields.
                ready = false;
                if (Utils.screen != 8 || (Utils.screen == 8 && selectedEntry != 1)) {
                    if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
                        setState((byte) args[cursorOffset + 1]);
                    }
                }
                ready = true;
                return;
            case 2:
                // Entry 6 without a save only runs checkSave and changes no state.
                if (Utils.screen == 0 && selectedEntry == 6 && !hasSave) {
                    checkSave();
                    return;
                }

                if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
                    setState((byte) args[cursorOffset + 1]);
                }
                break;
        }
    }

    private static final void enterSettings(short[] args) {
        ready = false;
        menuTunePlaying = false;
        menuTuneDone = true;
        resumeMusic();
        int cursorOffset = (args[1] * 3) + 2;
        releaseBarSprites();
        if (Utils.screen == 1) {
            modeFlag = 1;
            mode = 3;
            // The entry chosen on screen 1 is kept in cursor; enterModeMenu reads it to decide how
            // many entries to show.
            cursor = (byte) selectedEntry;
        } else if (Utils.screen == 2) {
            modeFlag = 0;
            flagClear = false;
        }
        if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
            setState((byte) args[cursorOffset + 1]);
        }

        ready = true;
    }

    private static final void commitChoice(short[] args) {
        // On screen 20 a choice is only shown and never committed.
        if (Utils.screen != 20) {
            halt();
            ready = false;
            currentGame = (byte) selectedEntry;
            // Stored so enterSlotPicker reopens at this entry.
            lastChosenGame = currentGame;
            Utils.startChosenGame();
            ready = true;
        }
    }

    private static final void applyLanguage(short[] args) {
        halt();
        // The first apply only loads the texts. Later changes reload them and the resource groups,
        // raising the progress from 10 to 100 in this fixed order.
        if (settingsPending || selectedEntry != Utils.selectedLanguage) {
            ready = false;
            if (settingsPending && selectedEntry != Utils.selectedLanguage) {
                Utils.selectedLanguage = (byte) selectedEntry;
                Utils.loadTexts();
                Utils.loadGroup(7);
            } else {
                if (selectedEntry != Utils.selectedLanguage) {
                    Utils.selectedLanguage = (byte) selectedEntry;
                    Utils.clearTexts((byte) 0);
                    Utils.loadTexts();
                    Utils.setProgress(10);
                    Utils.loadGroup(7);
                    Utils.setProgress(20);
                    Utils.loadGroup(4);
                    Utils.setProgress(30);
                    Utils.loadGroup(0);
                    Utils.setProgress(40);
                    Utils.loadGroup(1);
                    Utils.setProgress(50);
                    Utils.loadGroup(2);
                    Utils.setProgress(60);
                    Utils.loadGroup(3);
                    Utils.setProgress(70);
                    Utils.loadGroup(5);
                    Utils.setProgress(80);
                    Utils.loadGroup(6);
                    Utils.setProgress(90);
                    Utils.loadGroup(8);
                    Utils.setProgress(100);
                    Utils.finishSetup();
                }
            }
            // Recorded even when the language is unchanged, so settingsPending only blocks a reload
            // the first time.
            Utils.selectedLanguage = (byte) selectedEntry;
            settingsPending = false;
            ready = true;
        }
        if (currentMap == 0) {
            setState((byte) 1);
        } else if (currentMap == 1) {
            setState((byte) 3);
        }
        restartMenuTune();
    }

    private static final void resetProgress(short[] args) {
        Utils.clearProgress();
    }

    private static final void resumeFromPause(short[] args) {
        ready = false;
        // Budget is stored before applySettings, which may change Utils.budget.
        savedBudget = Utils.budget;
        Utils.applySettings();
        resetAll();
        Utils.menuActive = false;
        gameStage = 9;
        ready = true;
    }
    public static boolean hasTitlePanel;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static final void updateScrollLayout() {
        if (hasTitlePanel) {
            elapsed = panelY + panelHeight;
        } else {
            elapsed = panelY;
        }
        if (currentMap == 1 && Utils.screen == 5) {
            arrowMargin = 0;
        } else {
            arrowMargin = 3;
        }
        textAreaTop = elapsed;
        // Leave room on the right for the scroll arrows: 113 px normally, 116 px on map 1 screen
        // 5, where arrowMargin is 0.
        listWidth = 128 - arrowMargin - 10 - 2;
        textAreaHeight = menuBottom - textAreaTop;
        // Whole lines that fit: with elapsed 50, menuBottom 119 and lineHeight 10, textAreaHeight is 69
        // and 6 lines show.
        visibleLines = textAreaHeight / lineHeight;
        contentHeight = Utils.countLines(panelTextId, (listWidth));
        Utils.fullWidthLines = Utils.countLines(panelTextId, 124);
        if (currentMap == 1 && Utils.screen == 5) {
            // Map 1 screen 5 draws extra lines above the body text, which must be counted in the
            // scroll range.
            contentHeight += 5;
        }

        // Start at the top of the text; only the down arrow can be on, and only when the text has
        // more lines than fit.
        visibleEnd = visibleLines;
        canScrollUp = false;
        if (contentHeight <= visibleLines) {
            canScrollDown = false;
            return;
        }
        canScrollDown = true;
    }

    private static final void drawLabelList(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            if (currentMap != 1 || Utils.screen != 20) {
                dynamicSprite.draw(graphics);
            }

            if ((currentMap == 1 && Utils.screen != 9) || currentMap == 2) {
                if (canScrollUp) {
                    scrollUpArrow.draw(graphics);
                }
                if (canScrollDown) {
                    scrollDownArrow.draw(graphics);
                }
            }
            // When arrows show, narrow the clip to listWidth so text cannot run under the arrow
            // column.
            if (canScrollUp || canScrollDown) {
                graphics.setClip(0, textAreaTop, listWidth, textAreaHeight);
            } else {
                graphics.setClip(0, textAreaTop, 124, textAreaHeight);
            }

            if (currentMap == 1 && Utils.screen == 5) {
                Utils.drawText(graphics, "CRASH BOOM BANG", 2, elapsed, 20);
                Utils.drawWrappedText(graphics, 77, 2, elapsed + (lineHeight * 2), listWidth, textAreaHeight - (lineHeight * 2), 0, 20);
                Utils.drawText(graphics, "0.4.9", 2, elapsed + (lineHeight * 3), 20);
                Utils.drawWrappedText(graphics, panelTextId, 2, elapsed + (lineHeight * 5), listWidth, textAreaHeight - (lineHeight * 5), 0, 20);
                return;
            }
            if ((currentMap == 1 && Utils.screen != 9) || currentMap == 2) {
                if (canScrollUp || canScrollDown) {
                    Utils.drawWrappedText(graphics, panelTextId, 2, elapsed, listWidth, textAreaHeight, 0, 17);
                    return;
                }
                Utils.drawWrappedText(graphics, panelTextId, 3, elapsed, 122, textAreaHeight, 0, 17);
            }
        }
    }

    private static final void drawBanner(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            if ((currentMap == 1 && Utils.screen == 7) || (currentMap == 2 && Utils.screen == 3)) {
                Utils.drawWrappedText(graphics, panelTextId, 0, 64, 128, 128, 0, 3);
                return;
            }
            Utils.drawWrappedText(graphics, panelTextId, 0, panelY, 128, 128, 0, 17);
        }
    }

    private static final void drawTitle(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            Utils.drawWrappedText(graphics, 61, 0, 71 + panelY, 128, 57, 0, 17);
            drawNumber(graphics, highScore, 64, 71 + (2 * panelY) + fontHeight, 17, 0);
        }
    }

    private static final void enterInfoScreen(short[] args) {
        ready = false;
        showLogo = false;
        setRightSoftKey(true);
        setAnimatedSprites(true, false, true);
        if (currentMap == 1 && Utils.screen == 9) {
            setLeftSoftKey(true);
        } else {
            setLeftSoftKey(false);
        }
        if ((currentMap == 1 && Utils.screen != 20 && Utils.screen != 9) || currentMap == 2) {
            hasTitlePanel = false;
            // These screens always show entry 0's text, with no cursor.
            panelTextId = args[2];
            panelY = 50;
        } else if (currentMap == 1 && (Utils.screen == 20 || Utils.screen == 9)) {
            hasTitlePanel = true;
            if (flags[selectedEntry] && Utils.screen == 9) {
                panelTextId = gameTextId + 2;
            } else {
                panelTextId = gameTextId + 1;
            }
        }
        updateScrollLayout();
        ensureHudSprites();
        // Created once and then reused; only its position is reset.
        if (dynamicSprite == null) {
            dynamicSprite = Sprite.create(6, 1540, 0, 0, 0);
        }
        dynamicSprite.setPosition(64, 36);
        ready = true;
    }

    private static final void enterMessage(short[] args) {
        ready = false;
        setAnimatedSprites(false, false, false);
        if ((currentMap == 1 && Utils.screen == 7) || (currentMap == 2 && Utils.screen == 3)) {
            showLogo = false;
            setRightSoftKey(false);
            if (cachedImage != null) {
                cachedImage = null;
            }
            panelTextId = args[(args[1] * 3) + 2];
            panelTextLines = Utils.countLines(panelTextId, 128);
            panelY = 64;
        } else {
            showLogo = true;
            if (currentMap == 2 && Utils.screen == 2) {
                setRightSoftKey(false);
            } else {
                setRightSoftKey(true);
            }
            panelTextId = args[(args[1] * 3) + 2];
            panelTextLines = Utils.countLines(panelTextId, 128);
            // Centres panelTextLines text lines below y 71: with menuBottom 119, lineHeight 10 and 3 lines,
            // panelY is 71 + 9 = 80.
            panelY = 71 + (menuBottom - 71 - lineHeight * panelTextLines + 1) / 2;
        }
        ready = true;
    }

    private static final void enterDigitScreen(short[] args) {
        ready = false;
        showLogo = true;
        setLeftSoftKey(false);
        setRightSoftKey(true);
        setAnimatedSprites(false, false, false);
        loadImageSet(0);
        // Uses barWidth from measureDigits, so loadImageSet must run first.
        panelY = (menuBottom - 71 - fontHeight - barWidth) / 4;
        ready = true;
    }

    // scrolls the text list one line in the given direction while more lines remain
    public static final void scrollList(short[] args, int i, int i2) {
        // visibleEnd is the index one past the last visible line. It stays between visibleLines
        // (scrolled to the top) and contentHeight (scrolled to the bottom), and the arrow flags
        // turn off at exactly those two ends.
        if (contentHeight > visibleLines) {
            if (i2 > 0) {
                if (visibleEnd < contentHeight) {
                    visibleEnd++;
                    if (visibleEnd == contentHeight) {
                        canScrollDown = false;
                    }
                    if (visibleEnd > visibleLines) {
                        canScrollUp = true;
                    }
                    elapsed -= lineHeight;
                    textAreaHeight += lineHeight;
                    return;
                }
            } else if (i2 < 0 && visibleEnd > visibleLines) {
                visibleEnd--;
                if (visibleEnd == visibleLines) {
                    canScrollUp = false;
                }
                if (visibleEnd < contentHeight) {
                    canScrollDown = true;
                }
                // Scrolling keeps elapsed + textAreaHeight constant, so the bottom edge of the text
                // stays fixed while its top moves by one line.
                elapsed += lineHeight;
                textAreaHeight -= lineHeight;
            }
        }
    }

    private static final void executeSelection(short[] args) {
        int cursorOffset = (args[1] * 3) + 2;
        if (args[cursorOffset + 2] >= 0) {
            applyMenuEffect(args[cursorOffset + 2]);
        }
        if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
            setState((byte) args[cursorOffset + 1]);
        }
    }

    private static final void drawBudgetPanel(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            if (budgetTextLines == 2) {
                Utils.drawWrappedText(graphics, args[2], panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6, 0, 17);
                return;
            }
            Utils.drawWrappedText(graphics, args[2], panelX + 3, panelY + 3 + (lineHeight / 2), panelWidth - 6, panelHeight - 6, 0, 17);
        }
    }

    private static final void layoutBudgetPanel(short[] args) {
        ready = false;
        panelX = 13;
        panelHeight = (4 * fontHeight + 5) + 6;
        panelY = 71 + ((menuBottom - 71 - panelHeight) / 2);
        panelWidth = 128 - (2 * panelX);
        // budgetTextLines is the line count of args[2]; two lines are drawn at the top, other counts half a
        // line lower.
        budgetTextLines = Utils.countLines(args[2], panelWidth - 6);
        ready = true;
    }

    public static int barWidth;
    public static Image[][] digitImages;
    /**
     * setIndex must be 0 or 1, the size of the outer array. Set 0 loads with flag 8 and one data
     * value, set 1 with flag -1 and no data.
     */
    public static final void loadImageSet(int setIndex) {
        int flags = 0;
        short[] dataArray = null;
        switch (setIndex) {
            case 0:
                flags = 8;
                dataArray = new short[1];
                dataArray[0] = 2304;
                break;
            case 1:
                flags = -1;
                dataArray = null;
                break;
        }
        if (digitImages == null) {
            digitImages = new Image[2][13];
        }
        if (digitImages[setIndex] == null) {
            digitImages[setIndex] = new Image[13];
        }
        // Loads all 13 images only when slot 0 is empty; calling again is cheap. The ids are not
        // in slot order, so keep each id with its slot.
        if (digitImages[setIndex][0] == null) {
            digitImages[setIndex][0] = Utils.loadImage((short) 25353, (byte) flags, dataArray);
            digitImages[setIndex][1] = Utils.loadImage((short) 25344, (byte) flags, dataArray);
            digitImages[setIndex][2] = Utils.loadImage((short) 25345, (byte) flags, dataArray);
            digitImages[setIndex][3] = Utils.loadImage((short) 25346, (byte) flags, dataArray);
            digitImages[setIndex][4] = Utils.loadImage((short) 25347, (byte) flags, dataArray);
            digitImages[setIndex][5] = Utils.loadImage((short) 25348, (byte) flags, dataArray);
            digitImages[setIndex][6] = Utils.loadImage((short) 25349, (byte) flags, dataArray);
            digitImages[setIndex][7] = Utils.loadImage((short) 25350, (byte) flags, dataArray);
            digitImages[setIndex][8] = Utils.loadImage((short) 25351, (byte) flags, dataArray);
            digitImages[setIndex][9] = Utils.loadImage((short) 25352, (byte) flags, dataArray);
            digitImages[setIndex][10] = Utils.loadImage((short) 25354, (byte) flags, dataArray);
            digitImages[setIndex][11] = Utils.loadImage((short) 25355, (byte) flags, dataArray);
            digitImages[setIndex][12] = Utils.loadImage((short) 25356, (byte) flags, dataArray);
        }
        measureDigits(setIndex);
    }

    /**
     * Clears each entry before dropping the row so no image stays referenced through the row.
     */
    public static final void unloadImageSet(int setIndex) {
        if (digitImages != null) {
            if (digitImages[setIndex] != null) {
                for (int count = 0; count < digitImages[setIndex].length; count++) {
                    digitImages[setIndex][count] = null;
                }
            }
            digitImages[setIndex] = null;
        }
    }

    public static final void unloadAllImages() {
        if (digitImages != null) {
            for (int count = 0; count < 2; count++) {
                unloadImageSet(count);
            }
            digitImages = null;
        }
    }
    public static boolean hardMode;
    private static Image[] icons;
    public static Sprite effect;
    private static long[] delays;
    private static int teamTurn;
    public static int cellWidth;
    private static Image[] itemImages2;
    private static long menuTimer;
    private static String[] imagePaths;
    private static long splashTimer;

    /**
     * Only glyphs 0–9 are measured, so sign and symbol glyphs never widen the cell. Call again
     * after switching font i, since both results are overwritten.
     */
    public static final void measureDigits(int i) {
        cellWidth = 0;
        barWidth = 0;
        for (int j = 0; j < 10; j++) {
            int w = digitImages[i][j].getWidth();
            if (cellWidth < w) {
                cellWidth = w;
            }
            int h = digitImages[i][j].getHeight();
            if (barWidth < h) {
                barWidth = h;
            }
        }
    }

    public static final void drawNumber(Graphics g, int number, int x, int y, int anchor, int i) {
        drawNumberAligned(g, number, x, y, anchor, i, false);
    }

    /**
     * Splits number into glyph indices, most significant first, with an optional leading sign
     * slot. Example: -305 gives {11, 3, 0, 5}; 42 with alwaysSplit gives {12, 4, 2}.
     */
    public static final void drawNumberAligned(Graphics g, int number, int x, int y, int anchor, int i, boolean alwaysSplit) {
        byte digits[];
        // Zero always draws a single 0 glyph, with no sign even when alwaysSplit is set.
        if (number != 0) {
            byte count = 0;
            int n = (number > 0) ? number : -number;
            for (int m = n; !(m == 0); m /= 10) {
                count++;
            }
            int v = 0;
            if (number < 0 || alwaysSplit) {
                count++;
                digits = new byte[count];
                v = 1;
                // glyph 12 is the plus sign, glyph 11 the minus sign
                if (alwaysSplit && number >= 0) {
                    digits[0] = 12;
                } else {
                    digits[0] = 11;
                    // Negating here keeps number % 10 non-negative, so every digit is a valid
                    // glyph index.
                    number = -number;
                }
            } else {
                digits = new byte[count];
            }
            // Fills from the right, so the sign slot at index 0 is never overwritten.
            for (int j = count - 1; j >= v; j--) {
                digits[j] = (byte) (number % 10);
                number /= 10;
            }
        } else {
            digits = new byte[1];
            digits[0] = 0;
        }
        drawDigits(g, digits, x, y, anchor, i);
    }

    /**
     * Anchor bits follow Graphics: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM. An
     * anchor with none of RIGHT, LEFT or HCENTER draws nothing.
     */
    public static final void drawDigits(Graphics g, byte number[], int x, int y, int anchor, int i) {
        int offset = 0;
        int y2 = 0;
        // Sign glyphs get their own y, moved by half the height difference from the tallest digit.
        // With no TOP, BOTTOM or VCENTER bit, y2 stays 0.
        if (number[0] == 11 || number[0] == 12) {
            if ((anchor & 16) != 0) {
                y2 = y + (barWidth - digitImages[i][number[0]].getHeight()) / 2;
            } else if ((anchor & 32) != 0) {
                y2 = y + (-barWidth + digitImages[i][number[0]].getHeight()) / 2;
            } else if ((anchor & 2) != 0) {
                y2 = y;
            }
        }
        // With RIGHT, x is the right edge. Glyphs are drawn last to first, each right edge at the
        // previous glyph's left edge.
        if ((anchor & 8) != 0) {
            for (int j = number.length - 1; j > 0; j--) {
                g.drawImage(digitImages[i][number[j]], x + offset, y, anchor);
                offset -= digitImages[i][number[j]].getWidth();
            }
            if (number[0] == 11 || number[0] == 12) {
                g.drawImage(digitImages[i][number[0]], x + offset, y2, anchor);
            } else {
                g.drawImage(digitImages[i][number[0]], x + offset, y, anchor);
            }
        } else if ((anchor & 4) != 0) {
            if (number[0] == 11 || number[0] == 12) {
                g.drawImage(digitImages[i][number[0]], x + 0, y2, anchor);
            } else {
                g.drawImage(digitImages[i][number[0]], x + 0, y, anchor);
            }
            int x3 = 0 + digitImages[i][number[0]].getWidth();
            for (int j = 1; j < number.length; j++) {
                g.drawImage(digitImages[i][number[j]], x + x3, y, anchor);
                x3 += digitImages[i][number[j]].getWidth();
            }
        } else if ((anchor & 1) != 0) {
            int x2 = 0;
            for (int j = 0; j < number.length; j++) {
                x2 += digitImages[i][number[j]].getWidth();
            }
            x2 = -(x2 / 2);
            if (number[0] == 11 || number[0] == 12) {
                // Swaps HCENTER for LEFT so each glyph is placed by its left edge.
                g.drawImage(digitImages[i][number[0]], x + x2, y2, (anchor | 4) & ~1);
            } else {
                g.drawImage(digitImages[i][number[0]], x + x2, y, (anchor | 4) & ~1);
            }
            x2 += digitImages[i][number[0]].getWidth();
            for (int j = 1; j < number.length; j++) {
                g.drawImage(digitImages[i][number[j]], x + x2, y, (anchor | 4) & ~1);
                x2 += digitImages[i][number[j]].getWidth();
            }
        }
    }

    public static final void drawSymbol(Graphics g, int x, int y, int anchor, int i) {
        g.drawImage(digitImages[i][10], x, y, anchor);
    }

    /**
     * Draws each character in its own cell, cellWidth plus spacing apart and centred in the cell.
     * measureDigits must have run for font i first.
     */
    public static final void drawScore(Graphics g, int score, int x, int y, int anchor, int i, int spacing) {
        String text = new StringBuffer().append("").append(Utils.toText(score)).toString();
        int len = text.length();
        // Width counts spacing between cells: three characters with cellWidth 8 and spacing 2 give
        // 2 * 10 + 8 = 28.
        int width = (len - 1) * (cellWidth + spacing) + cellWidth;
        if (score < 0) {
            width += spacing + cellWidth;
        }

        // Digits are drawn HCENTER, so the first centre sits half a cell right of x.
        int x2 = x + (cellWidth >> 1);

        if ((anchor & 8) != 0) {
            x2 -= width;
        } else if ((anchor & 1) != 0) {
            x2 -= (width >> 1);
        }

        int a = Graphics.HCENTER;

        int y2 = y;
        if ((anchor & 16) != 0) {
            y2 = y + ((cellWidth >> 1) - (digitImages[i][11].getHeight() >> 1));
            a = Graphics.HCENTER | Graphics.TOP;
        } else if ((anchor & 2) != 0) {
            a = Graphics.HCENTER | Graphics.VCENTER;
        } else if ((anchor & 32) != 0) {
            y2 = y - ((cellWidth >> 1) - (digitImages[i][11].getHeight() >> 1));
            a = Graphics.HCENTER | Graphics.BOTTOM;
        }

        if (score < 0) {
            g.drawImage(digitImages[i][11], x2, y2, a);
            x2 += cellWidth + spacing;
        }

        for (int j = 0; j < len; j++) {
            // Each character is passed to drawNumber as its own one-digit number.
            drawNumber(g, (byte) Character.digit(text.charAt(j), 10), x2, y, a, i);
            x2 += cellWidth + spacing;
        }
    }

    /**
     * background2 is loaded first. Each index with no path gets the shared effect sprite instead
     * of an image, so several such indices share one sprite.
     */
    private static final void loadImages(byte idx[]) {
        try {
            background2 = Image.createImage("/h1.png");
            if (idx != null) {
                for (int i = 0; i < idx.length; i++) {
                    if (imagePaths[idx[i]] != null) {
                        itemImages2[idx[i]] = Image.createImage(imagePaths[idx[i]]);
                        continue;
                    }
                    effect = Sprite.create(4, 1024, 0, 0, 0);
                }
                return;
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Mirrors loadImages: image slots are cleared, and slots with no path release the shared
     * effect sprite.
     */
    public static final void unloadImages(byte idx[]) {
        background2 = null;
        if (idx != null) {
            if (itemImages2 != null) {
                for (int i = 0; i < idx.length; i++) {
                    if (itemImages2[idx[i]] != null || imagePaths[idx[i]] == null) {
                        if (imagePaths[idx[i]] != null) {
                            itemImages2[idx[i]] = null;
                        } else {
                            effect = releaseSprite(effect);
                        }
                    }
                }
            }
        }
    }

    /**
     * drawMenuIcons draws slot 0 bottom-left and slot 1 bottom-right. Types outside 0–3 and failed
     * loads leave the slot as it was, which is null after clearMenuImages.
     */
    private static final void loadMenuImages(int type, int i) {
        try {
            switch (type) {
                case 0:
                    icons[i] = Image.createImage("/m2.png");
                    break;
                case 1:
                    icons[i] = Image.createImage("/m1.png");
                    break;
                case 2:
                    icons[i] = Image.createImage("/m4.png");
                    break;
                case 3:
                    icons[i] = Image.createImage("/m3.png");
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            return;
        }
    }

    public static final void initMenu(int type1, int type2) {
        setupMenu(type1, type2, true, true);
    }

    /**
     * leftShown and rightShown double as visibility flags for the left and right icons, which
     * updateBlink toggles.
     */
    private static final void setupMenu(int type1, int type2, boolean leftShown, boolean rightShown) {
        menuTimer = 0L;
        animating = leftShown;
        rightSoftKeyOn = rightShown;
        // Clearing first means a type that loads nothing leaves no icon from the previous menu.
        clearMenuImages();
        loadMenuImages(type1, 0);
        loadMenuImages(type2, 1);
    }

    public static final void clearMenuImages() {
        for (int i = 0; i < 2; i++) {
            icons[i] = null;
        }
    }

    /**
     * Draws background2, then an item image beside it. Index 4, or an item with no image, uses the
     * effect sprite instead. Anchor 10 is VCENTER | RIGHT.
     */
    private static final void drawMenuItem(Graphics g, int x, int y, byte idx, int anchor) {
        int x2 = 0;
        int y2 = 0;
        g.setClip(0, 0, 128, 128);
        g.drawImage(background2, x, y, anchor);
        int w = background2.getWidth();
        int h = background2.getHeight();
        if (idx != -1) {
            if ((anchor & 16) != 0) {
                y2 = y + (h >> 1);
            } else if ((anchor & 32) != 0) {
                y2 = y - (h >> 1);
            } else if ((anchor & 2) != 0) {
                y2 = y;
            }
            if ((anchor & 4) != 0) {
                x2 = x + w;
            } else if ((anchor & 8) != 0) {
                x2 = x;
            } else if ((anchor & 1) != 0) {
                x2 = x + (w >> 1);
            }
            x2 -= 2;
            if (idx == 4 || itemImages2[idx] == null) {
                // The net offset is x2 - 7, y2 + 10.
                effect.drawAt(g, x2 - 15 - -8, y2 - 8 - -18);
            } else {
                g.drawImage(itemImages2[idx], x2 + 0, y2, 10);
            }
        }
    }

    /**
     * Anchors 36 (LEFT | BOTTOM) and 40 (RIGHT | BOTTOM) pin the icons to the bottom corners of
     * the 128 by 128 screen.
     */
    public static final void drawMenuIcons(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (icons[0] != null) {
            if (animating) {
                g.drawImage(icons[0], 2, 126, 36);
            }
        }
        if (icons[1] != null) {
            if (rightSoftKeyOn) {
                g.drawImage(icons[1], 126, 126, 40);
            }
        }
    }

    /**
     * Once more than 350 ms has built up, each enabled flag flips, so the icon blinks. Time beyond
     * 350 ms is dropped.
     */
    public static final void updateBlink(long elapsed, boolean blink1, boolean blink2) {
        menuTimer += elapsed;
        if (menuTimer > 350L) {
            if (blink1) {
                if (animating) {
                    animating = false;
                } else {
                    animating = true;
                }
            }
            if (blink2) {
                if (rightSoftKeyOn) {
                    rightSoftKeyOn = false;
                } else {
                    rightSoftKeyOn = true;
                }
            }
            menuTimer = 0L;
        }
    }

    public static final void drawButton(Graphics g, int style, int x, int y, int w, int h) {
        drawBox(g, style, x, y, w, h, -1, 0);
    }

    /**
     * Draws a 2-pixel border of color2 around a color1 fill. Styles other than 0 and 1 draw both
     * in black.
     */
    public static final void drawBox(Graphics g, int style, int x, int y, int w, int h, int r1, int r2) {
        int color1 = 0;
        int color2 = 0;

        switch (style) {
            case 0:
                color1 = 22656;
                color2 = 15190;
                break;
            case 1:
                color1 = 12064368;
                color2 = 7674700;
                break;
            default:
                break;
        }

        g.setColor(color2);
        g.fillRoundRect(x, y, w, h, 2, 2);
        g.setColor(color1);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
    }

    public static final void updateGame(long elapsed) {
        // Caps one step at 200 ms, so a long stall does not push timers forward in one jump.
        if (elapsed > 200L) {
            elapsed = 200L;
        }

        // Returns before Utils.flush, so nothing is flushed while stopped.
        if (Utils.stopped) {
            return;
        }

        // The update in which music changed, and the one after a finished level, advance nothing.
        if (Utils.musicChanged) {
            Utils.musicChanged = false;
            elapsed = 0L;

            if (gameStage == 17 && currentMap == 1) {
                playSound(0, "a0.mid");
            }
        }

        if (levelDone) {
            levelDone = false;
            elapsed = 0L;
        }

        // Start-up runs default → 2 → 3 → 4 → 5 → 20. From 20, kind -1 goes through the loading
        // chain 8, 81–85, 1, 16 to 17, and any other kind goes straight to 17.
        switch (gameStage) {
            case 1:
                stopMusic();
                gridHeight = 1;
                kind = 0;
                gameStage = 16;
                break;

            case 2:
                // loadTitle already sets gameStage to 3, but the rest of this case still runs in
                // this same update.
                loadTitle("/v.png", 3);
                Utils.reset();
                resetInput();
                checkSave();
                Utils.setup();
                Sprite.clearAll();
                Utils.load();
                Utils.place(0, 0);
                fontHeight = Utils.textHeight();
                lineHeight = fontHeight + 1;
                menuBottom = 119;
                Utils.prepare();
                Utils.finish();
                Utils.loadGroup(7);
                Utils.setKeys(playKeys);
                break;

            case 3:
                advancePhase(elapsed, 4);
                break;

            case 4:
                loadTitle("/d.png", 5);
                Utils.reset();
                gridHeight = 0;

                if (settingsPending) {
                    kind = 0;
                } else {
                    kind = 1;
                }

                if (kind != -1) {
                    enterState(gridHeight, kind);
                }
                break;

            case 5:
                advancePhase(elapsed, 20);
                break;

            case 8:
                System.gc();
                Utils.setState((byte) 2);
                Utils.setProgress(5);
                Utils.loadGroup(4);
                Utils.setProgress(10);
                Utils.loadGroup(0);
                Utils.setProgress(15);
                // Loading is split across stages 8 and 81–85. Each stage does part of the work and
                // raises the step value, so no single update carries all of it.
                gameStage = 81;
                break;

            case 9:
                Utils.release();
                break;

            case 10:
                Utils.tick(elapsed);
                tickSprites(elapsed);
                break;

            case 11:
                System.gc();
                Utils.setState((byte) 0);
                // Leaves gameStage at 11, so the check repeats on the next update. This return
                // also skips Utils.flush.
                if (!Utils.unlocked[currentGame][mode]) {
                    return;
                }
                times = null;
                // Both arrays are sized to itemCount for this round. active must already hold at
                // least itemCount entries.
                times = new long[itemCount];
                bonuses = null;
                bonuses = new int[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    active[i] = true;
                    times[i] = -1L;
                    bonuses[i] = 0;
                }
                state = 0;
                bonus3 = 0;
                clearMessage(3);
                setupMenu(0, 2, true, false);

                // Mode 3 starts at index 0. Modes 0 and 1 start at the first entry of a shuffled
                // sequence. Mode 2 starts at the first frame of a resolved pair, whose side is
                // kept in firstSide.
                if (mode == 3) {
                    selectedIndex = 0;
                } else if (mode == 0 || mode == 1) {
                    shuffleSequence(selectedIndex);
                    selectedIndex = sequence[0];
                } else if (mode == 2) {
                    shufflePairs();
                    choice = (byte) resolveIndex(selectedIndex);
                    firstSide = choice;
                    selectedIndex = frameTable[choice][0];
                }
                setupCurrentGame(true);
                gameStage = 25;
                Utils.finishLoading();
                Utils.setState((byte) 1);
                System.gc();
                break;

            case 12:
                // Only states 4, 5, 6 and 8 may pause. A true result abandons the rest of this
                // update.
                if (state == 5 || state == 4 || state == 8 || state == 6) {
                    if (checkPauseKey()) {
                        return;
                    }
                } else if (state != 10) {
                    rightSoftKeyOn = false;
                }

                switch (currentGame) {
                    case 0:
                        updateJump(elapsed);
                        break;
                    case 1:
                        updatePile(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 2:
                        updateRunner(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 3:
                        updateReaction(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 4:
                        updateAirDrop(elapsed);
                        break;
                    case 5:
                        updateBallTower(elapsed);
                        break;
                    case 6:
                        updateWeightLifting(elapsed);
                        break;
                    case 7:
                        updatePictureQuiz(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 8:
                        updateCounting(elapsed);
                        break;
                    case 9:
                        updatePowerMeter(elapsed);
                        break;
                    case 10:
                        updateShield(elapsed);
                        break;
                    case 11:
                        updateShooting(elapsed);
                        break;
                }

                // Rounds run 1 or 9 (preview) → 2 → 4 (message) → 5, and back through 6 → 3 → 4.
                // When no item is active, they run 6 → 7 → 10 (summary) or stage 18 (save).
                switch (state) {
                    case 1:
                    case 9:
                        Utils.updatePreview(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 2:
                        menuOpen = false;
                        if (currentGame != 8) {
                            animating = false;
                        }
                        showMessage(17, -1);
                        state = 4;
                        // With currentGame 8, phase 2 and finished set, the play keys are not reloaded.
                        if (currentGame == 8 && phase == 2 && finished) {
                            break;
                        }
                        Utils.setKeys(playKeys);
                        break;
                    case 3:
                        ready = false;
                        if (modeFlag == 1) {
                            setupMenu(0, 2, false, true);
                        }
                        state = 4;
                        menuOpen = true;
                        Utils.setKeys(playKeys);
                        break;
                    case 4:
                        ready = true;
                        updateMessage(elapsed);
                        if (!messageShown && !menuOpen) {
                            state = 5;
                        }
                        // Mode 3 returns to state 2 instead of starting a new preview round.
                        if (!messageShown && menuOpen) {
                            if (mode != 3) {
                                if (mode == 0) {
                                    selectedIndex = findNextActive(selectedIndex);
                                }
                                if (mode == 2) {
                                    choice = invert(choice);
                                    selectedIndex = frameTable[choice][0];
                                }
                                Utils.initRound();
                                Utils.initView();
                                state = 9;
                                Utils.setKeys(menuKeys);
                            } else {
                                state = 2;
                            }
                        }
                        break;
                    case 6:
                        updateMessage(elapsed);
                        if (!messageShown) {
                            if (countActive() == 0) {
                                showMessage(18, -1);
                                state = 7;
                            } else {
                                if (modeFlag != 1) {
                                    Utils.setFlag((byte) 1);
                                }
                                state = 3;
                            }
                        }
                        break;
                    case 7:
                        updateMessage(elapsed);
                        if (!messageShown) {
                            for (int i = 0; i < itemCount; i++) {
                                // Items still at -1 count as 0, and in mode 3 their bonus is then
                                // added.
                                if (times[i] == -1L) {
                                    times[i] = 0;
                                }
                                if (mode == 3) {
                                    times[i] += bonuses[i];
                                }
                            }
                            ready = false;
                            // Only modeFlag 1 with cursor 0 shows the summary in state 10.
                            // Anything else saves through stage 18.
                            if (modeFlag == 1 && cursor == 0) {
                                Utils.recordScore();
                                state = 10;
                            } else {
                                nextRound();
                                gameStage = 18;
                            }
                            ready = true;
                            System.gc();
                        }
                        break;
                    case 8:
                        updateSpin(elapsed);
                        tickSprites(elapsed);
                        updateBlink(elapsed, true, false);
                        break;
                    case 10:
                        Utils.update(elapsed);
                        break;
                }
                break;

            case 15:
                MainMidlet.process();
                break;

            case 16:
                enterStateWithLoading(gridHeight, kind);
                gameStage = 17;
                break;

            case 17:
                Utils.updateMain(elapsed);
                updateActiveSprites(elapsed);
                tickSprites(elapsed);
                break;

            case 18:
                Utils.beginSave();
                gameStage = 19;
                break;

            case 19:
                Utils.updateScreen(elapsed);
                break;

            case 20:
                try {
                    splashImage = Image.createImage("/x.png");
                } catch (Exception ignored) {
                }

                if (kind != -1) {
                    gameStage = 17;
                } else {
                    gameStage = 8;
                }
                break;

            case 21:
                Utils.loadTitleImages(new String[]{"/x.png", "/w.png"}, hardMode);
                break;

            case 22:
                Utils.updateTitle(elapsed);
                break;

            case 25:
                // Stays at stage 25 until Utils reports ready. paint draws this stage only while
                // ready is set.
                if (Utils.isReady()) {
                    Utils.setKeys(playKeys);
                    gameStage = 12;
                    if (mode == 3) {
                        rightSoftKeyOn = false;
                        animating = false;
                        state = 2;
                    } else {
                        Utils.setFlag((byte) 0);
                        Utils.initRound();
                        Utils.initView();
                        state = 1;
                        Utils.setKeys(menuKeys);
                    }
                    Utils.finishLoading();
                }
                break;

            case 81:
                Utils.loadGroup(1);
                Utils.setProgress(20);
                Utils.loadGroup(2);
                Utils.setProgress(25);
                gameStage = 82;
                break;

            case 82:
                Utils.loadGroup(3);
                Utils.setProgress(30);
                Utils.loadGroup(5);
                Utils.setProgress(35);
                gameStage = 83;
                System.gc();
                break;

            case 83:
                Utils.loadGroup(6);
                Utils.setProgress(40);
                Utils.loadGroup(8);
                gameStage = 84;
                break;

            case 84:
                effects[0] = Sprite.load(2, 512);
                effects[1] = Sprite.load(2, 513);
                effects[2] = Sprite.load(2, 514);
                effects[3] = Sprite.load(2, 515);
                Utils.setProgress(50);
                gameStage = 85;
                System.gc();
                break;

            case 85:
                byte[] animationIds = new byte[1];
                animationIds[0] = 0;

                for (byte i = 0; i < effects.length; i++) {
                    loadCharacterAnimations(i, animationIds);
                    setCharacterAnimation(i, 0);
                    // With 4 effects the steps are 54, 55, 56 and 60, then 70 after the loop.
                    Utils.setProgress(50 + 20 / (effects.length - i + 1));
                    // Masking the sign bit keeps the remainder non-negative, so each delay is 3000
                    // to 6000 ms inclusive.
                    delays[i] = 3000 + (random.nextInt() & 0x7FFFFFFF) % 3001;
                }

                Utils.setProgress(70);
                gameStage = 1;
                break;

            default:
                gameStage = 2;
                break;
        }
        Utils.flush();
    }

    public static final void paint(Graphics g) {
        switch (gameStage) {
            case 3:
            case 5:
                drawWhiteScreen(g);
                break;

            case 6:
                drawLoading(g);
                break;

            case 8:
            case 9:
            case 11:
            case 18:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
                Utils.drawScreen(g, false);
                break;

            case 10:
                Utils.drawCharacters(g);
                break;

            case 12:
                // Status is hidden during states 0, 1, 2, 3 and 9, and whenever ready is false.
                if (state != 0 && state != 9 && state != 2 && state != 3 && state != 1) {
                    if (ready) {
                        drawCurrentGame(g);
                    }
                }

                switch (state) {
                    case 1:
                    case 9:
                        Utils.drawPreview(g);
                        break;
                    case 4:
                    case 6:
                    case 7:
                        drawMessage(g);
                        break;
                    case 8:
                        paintAll(g);
                        break;
                    case 10:
                        Utils.drawSummary(g);
                        break;
                    default:
                        break;
                }

                drawMenuIcons(g);
                break;

            case 16:
                // Clearing loaded makes drawCurrentGame run for one frame only.
                if (loaded) {
                    drawCurrentGame(g);
                    loaded = false;
                }

                Utils.drawScreen(g, false);
                break;

            case 17:
                Utils.drawMain(g);
                break;

            case 19:
                Utils.drawPanel(g);
                break;

            case 22:
                Utils.drawTitle(g);
                break;

            case 25:
            case 26:
                if (ready) {
                    Utils.drawScreen(g, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The old image is dropped before the new load, so a failed load leaves splashImage null.
     * splashTimer restarts for advancePhase.
     */
    private static final void loadTitle(String path, int newStage) {
        try {
            if (splashImage != null) {
                splashImage = null;
            }
            splashImage = Image.createImage(path);
        } catch (Exception ignored) {
        }
        splashTimer = 0L;
        gameStage = newStage;
    }

    /**
     * After 2000 ms the stage changes and the title images are dropped. The byte cast needs
     * newStage to be 127 or less.
     */
    private static final void advancePhase(long elapsed, int newStage) {
        splashTimer += elapsed;
        if (splashTimer > 2000L) {
            gameStage = (byte) newStage;
            clearImages();
            splashTimer = 0L;
        }
    }

    private static final void drawWhiteScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        // Anchor 3 is HCENTER | VCENTER, which centres the image on the 128 by 128 screen.
        g.drawImage(splashImage, 64, 64, 3);
    }

    public static final void drawLoading(Graphics g) {
        fillBackground(g, 4495837);
        g.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static final void clearImages() {
        splashImage = null;
        logoImage = null;
    }

    public static final void drawOverlayIfActive(Graphics g) {
        if (ready) {
            drawMenuIcons(g);
        }
    }

    public static final void drawTitleOverlay(Graphics g) {
        if (ready) {
            fillBackground(g, 4495837);
            if (showLogo) {
                // Anchor 1 | 16 places the image at the top centre.
                g.drawImage(splashImage, 64, 0, 1 | 16);
            }
        }
    }
   public static int threshold;
   public static Graphics graphics;
   private static short[] shadowFrames;

   // Remembers the current stage and switches to stage 16.
   public static final void pauseGame() {
      // Halts first when loading has not finished.
      if (!loaded) {
         halt();
      }

      previousStage = gameStage;
      Utils.onPause();
      gridHeight = 2;
      kind = 0;
      gameStage = 16;
   }

   private static final boolean checkPauseKey() {
      // Set even when the pause key is not pressed.
      rightSoftKeyOn = true;
      if (isKeyPressed(6)) {
         pauseGame();
         return true;
      } else {
         return false;
      }
   }

   public static final void halt() {
      animating = false;
      rightSoftKeyOn = false;
      Utils.onHalt();
   }

   // Returns the item with the highest end time at or above the threshold, or -1 on a tie.
   public static final byte findLeader() {
      long bestTime = 0L;
      byte leader = -1;

      for(int index = 0; index < itemCount; ++index) {
         // An item ending exactly on the current best sets leader to -1 and flagClear, but a later
         // strictly larger time still restores a leader while flagClear stays set. For example,
         // end times {5, 5, 7} with threshold 0 give 2 with flagClear true.
         if (endTimes[index] >= threshold) {
            if (endTimes[index] > bestTime) {
               leader = (byte)index;
               bestTime = endTimes[index];
            } else if (endTimes[index] == bestTime) {
               leader = -1;
               flagClear = true;
            }
         }
      }

      return leader;
   }

   private static final int resolveIndex(byte item) {
      int result = 0;
      byte rule;
      if ((rule = Utils.orderModes[currentGame]) == 0) {
         result = groupOf(item);
      } else if (rule == 1) {
         // Any nonzero group, including -1, inverts to 0. Rules other than 0 and 1 always give 0.
         result = invert((byte)groupOf(item));
      }

      return result;
   }

   private static final byte invert(byte value) {
      int result;
      if (value == 0) {
         result = 1;
      } else {
         result = 0;
      }

      return (byte)result;
   }

   // Places the given item first or last, depending on the rule, and fills the other slots in random order.
   private static final void shuffleSequence(byte first) {
      boolean searching = true;
      byte candidate = 0;
      int start = 0;
      byte end = (byte)(itemCount - 1);
      byte[] used = new byte[itemCount];
      byte usedCount = 0;
      byte rule;
      // Rule 0 fixes first at the front and rule 1 at the back. Any other rule fills every slot at
      // random and leaves first unplaced.
      if ((rule = Utils.orderModes[currentGame]) == 0) {
         sequence[0] = first;
         start = 1;
         used[0] = first;
         usedCount = 1;
      } else if (rule == 1) {
         sequence[itemCount - 1] = first;
         end = (byte)(itemCount - 2);
         used[0] = first;
         usedCount = 1;
      }

      for(byte slot = (byte)start; slot <= end; ++slot) {
         while(searching) {
            // Each slot keeps drawing until an unused value turns up. Used holds one entry per
            // filled slot, so a free value remains for every open slot.
            if (!containsUpTo(candidate = (byte)Utils.abs(random.nextInt() % itemCount), used, usedCount)) {
               searching = false;
            }
         }

         used[usedCount] = candidate;
         ++usedCount;
         sequence[slot] = candidate;
         searching = true;
      }

   }

   private static final boolean containsUpTo(byte value, byte[] values, int count) {
      for(int index = 0; index < count; ++index) {
         if (values[index] == value) {
            return true;
         }
      }

      return false;
   }

   public static final int countActive() {
      int count = 0;

      for(int index = 0; index < active.length; ++index) {
         if (active[index]) {
            ++count;
         }
      }

      return count;
   }

   public static final byte[] activeIndices() {
      byte[] result = new byte[countActive()];
      byte index = 0;
      byte count = 0;

      // The do-while reads active[0] before any check, so active must not be empty.
      do {
         if (active[index]) {
            result[count] = index;
            ++count;
         }
      } while(++index < active.length);

      return result;
   }

   private static final byte nextActive(byte item) {
      return findNextActive(item);
   }

   private static final void setTimer(byte item, int value) {
      // Non-negative values set the time, and negative values replace the bonus instead.
      if (value >= 0) {
         times[item] = value;
      } else {
         bonuses[item] = value;
      }

   }

   private static final void addTimer(byte item, int value) {
      // A negative time is raised to 0 before adding. A value of 0 or less goes to bonuses
      // instead.
      if (times[item] < 0L) {
         times[item] = 0L;
      }

      if (value > 0) {
         times[item] += value;
      } else {
         bonuses[item] += value;
      }

   }

   private static final void applyTimerToGroup(byte group, int value) {
      for(int index = 0; index < itemCount; ++index) {
         if (group == groupOf((byte)index)) {
            setTimer((byte)index, value);
         }
      }

   }

   private static final void addToGroup(byte group, int value) {
      for(int index = 0; index < itemCount; ++index) {
         if (group == groupOf((byte)index)) {
            addTimer((byte)index, value);
         }
      }

   }

   private static final void deactivateGroup(byte item) {
      active[item] = false;
      if (mode == 2) {
         for(int index = 0; index < itemCount; ++index) {
            if (groupOf(item) == groupOf((byte)index) && active[index]) {
               active[index] = false;
            }
         }

      }
   }

   // Splits the items randomly into two pairs.
   private static final void shufflePairs() {
      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 2; ++slot) {
            frameTable[side][slot] = -1;
         }
      }

      int firstCount = 0;
      int secondCount = 0;

      for(int item = 0; item < itemCount; ++item) {
         byte side;
         // Each side holds at most two items, and an item whose drawn side is full goes to the
         // other side. With fewer than four items the leftover slots keep -1. For example, three
         // items may give {0, 2} and {1, -1}.
         if ((side = (byte)Utils.abs(random.nextInt() % 2)) == 0) {
            if (firstCount < 2) {
               frameTable[side][firstCount] = (byte)item;
               ++firstCount;
            } else {
               frameTable[1][secondCount] = (byte)item;
               ++secondCount;
            }
         } else if (secondCount < 2) {
            frameTable[side][secondCount] = (byte)item;
            ++secondCount;
         } else {
            frameTable[0][firstCount] = (byte)item;
            ++firstCount;
         }
      }

   }

   private static final int groupOf(byte item) {
      int slot = 0;

      for(int side = 0; side < 2; ++side) {
         for(; slot < 2; ++slot) {
            if (item == frameTable[side][slot]) {
               return side;
            }
         }

         slot = 0;
      }

      // Items missing from frameTable get -1, so deactivateGroup and the group loops treat all
      // such items as one group.
      return -1;
   }

   private static final byte findNextActive(byte item) {
      int position;
      // If item is in the sequence, the search that follows starts just after it, so item itself
      // is the last one checked. It is returned when it is the only active item.
      for(position = 0; position < itemCount && sequence[position] != item; ++position) {
         ;
      }

      // walks on through the sequence, wrapping around, until an active item turns up
      do {
         ++position;
         if (position == itemCount) {
            position = 0;
         }

         if (active[sequence[position]]) {
            return sequence[position];
         }
      } while(position < itemCount);

      return -1;
   }

   public static final byte indexOfSprite(Sprite sprite) {
      byte index;
      for(index = 0; index < 4 && effects[index] != sprite; index = (byte)(index + 1)) {
         ;
      }

      // Returns 4, not -1, when the sprite is not among the first four effects.
      return index;
   }

   public static final byte orderOfSprite(Sprite sprite) {
      byte spriteIndex = indexOfSprite(sprite);
      int result = -1;

      for(int index = 0; index < itemCount; ++index) {
         if (itemTypes[index] == spriteIndex) {
            // Keeps the last matching item, or -1 when none matches.
            result = index;
         }
      }

      return (byte)result;
   }

   // Returns the largest of the values that no item's time equals yet.
   private static final int pickUnusedValue() {
      byte[] values = new byte[]{0, 10, 25, 50};
      int index = values.length;

      // Scans from 50 down, so times {50, 25} give 10.
      while(--index >= 0) {
         boolean taken = false;

         for(int item = 0; item < itemCount; ++item) {
            if (times[item] == values[index]) {
               taken = true;
            }
         }

         if (!taken) {
            return values[index];
         }
      }

      return -1;
   }

   private static final void checkMove() {
      if (mode != 3) {
         // Mode 2 needs exactly two active items and mode 0 exactly one before the selected item's
         // group is removed. Otherwise message 46 is shown.
         if (mode == 2 && countActive() == 2 || mode == 0 && countActive() == 1) {
            deactivateGroup(selectedIndex);
         } else {
            showMessage(46, -1);
         }

      }
   }

   private static final void resolveTurn() {
      if (mode == 3) {
         return;
      }

      if (mode == 0) {
         if (countActive() == 1) {
            byte next = nextActive(selectedIndex);
            int selectedPosition = -1;
            int nextPosition = -1;

            for(int position = 0; position < itemCount; ++position) {
               if (sequence[position] == selectedIndex) {
                  selectedPosition = position;
               } else if (sequence[position] == next) {
                  nextPosition = position;
               }
            }

            // The next active item sits earlier in the sequence only when the search wrapped past
            // the end. In that case its group is taken out.
            if (nextPosition < selectedPosition) {
               deactivateGroup(next);
            }
         }

         if (countActive() >= 1) {
            addSlotTimer(selectedIndex, -1);
         }
      } else if (mode == 2) {
         // A choice other than firstSide knocks out the group of the first item on that side.
         // Otherwise message 47 is shown.
         if (choice != firstSide) {
            deactivateGroup(frameTable[firstSide][0]);
            return;
         }

         showMessage(47, -1);
      }

   }

   private static final int pickMissingValue() {
      byte[] values = new byte[]{0, 10, 25, 50};

      for(int index = 0; index < values.length; ++index) {
         byte taken = 0;
         // A value is eligible only when itemCount is at least 4 minus its index. With 2 items
         // only 25 and 50 are tried, so times {25, 0} give 50.
         if (itemCount >= 4 - index) {
            for(int item = 0; item < itemCount; ++item) {
               if (values[index] == times[item]) {
                  taken = 1;
               }
            }

            if (taken == 0) {
               return values[index];
            }
         }
      }

      return -1;
   }

   public static final void addPlayerSprites() {
      for(int index = 0; index < itemCount; ++index) {
         addItem(effects[itemTypes[index]]);
      }

   }

   public static final void setCharacterAnimation(byte side, int tile) {
      if (characterAnimations != null) {
         if (characterAnimations[side][tile] != null) {
            if (effects[side] != null) {
               effects[side].animation = characterAnimations[side][tile];
               Sprite.selectAnimation(effects[side], tile);
               int layer;
               // Tile 4 sits on layer 10 for both sides. Other tiles put side 1 one layer above
               // side 0.
               if (tile == 4) {
                  layer = 10;
               } else if (tile == 3) {
                  layer = 6 + side;
               } else {
                  layer = 2 + side;
               }

               effects[side].animation.setLayer(layer);
            }
         }
      }
   }

   public static final void loadCharacterAnimations(byte side, byte[] tiles) {
      for(int index = 0; index < tiles.length; ++index) {
         if (characterAnimations[side][tiles[index]] == null) {
            characterAnimations[side][tiles[index]] = Sprite.loadAnimation(2, 512 + side, tiles[index]);
            // Layers here follow the position in tiles, not the tile value. Every entry but the
            // first is loaded stopped.
            if (index == 4) {
               characterAnimations[side][tiles[index]].setLayer(10);
            } else if (index == 3) {
               characterAnimations[side][tiles[index]].setLayer(6 + side);
            } else {
               characterAnimations[side][tiles[index]].setLayer(2 + side);
            }

            if (index != 0) {
               characterAnimations[side][tiles[index]].stop();
            }
         }
      }

   }

   private static final void tickSprites(long delta) {
      if (effects != null) {
         for(byte index = 0; index < effects.length; ++index) {
            if (effects[index] != null) {
               // Only sprites in state 0 count down to a replay, but every sprite is still
               // updated.
               if (effects[index].state == 0) {
                  delays[index] -= delta;
                  if (delays[index] <= 0L) {
                     effects[index].animation.setLooping(false);
                     effects[index].animation.reset();
                     // next replay after a random delay between 3000 and 6000
                     delays[index] = 3000 + (random.nextInt() & 0x7fffffff) % 3001;
                  }
               }

               effects[index].update(delta);
            }
         }

      }
   }

   public static final void unloadCharacterAnimations(byte side, byte[] tiles) {
      for(int index = 0; index < tiles.length; ++index) {
         if (characterAnimations != null && characterAnimations[side] != null) {
            if (characterAnimations[side][tiles[index]] != null) {
               characterAnimations[side][tiles[index]] = unloadCell(characterAnimations[side][tiles[index]]);
            }
         }
      }

   }

   private static final void addSlotTimer(int item, int value) {
      // With item types 0 to 3 this gives ids 21 to 24, so the adjust messages start at 25.
      showMessage(21 + itemTypes[item], value);
   }

   private static final void adjustSlotTimer(int item, int value) {
      showMessage(25 + itemTypes[item], value);
   }

    private static byte pendingKey;

    private static int hintTimer;

    public static int totalPoints;

    private static int singleAttempts;
    private static int firstCost;
    private static int secondCost;




    private static final void updateBalls(long dt)
    {
        int i;

        // Walks slots 0 to activeIndex, so slots above the active one never move. With activeIndex
        // at -1 nothing runs.
        for (i = 0; i <= activeIndex; i++)
        {
            switch (ballStates[i])
            {
                case 0:
                {
                    itemCoords[i] = sprites[itemTypes[selectedIndex]].x;
                    itemCoords[13 + i] = baseY - 2;

                    break;
                }

                // Falling at prevY pixels per second with truncating division: dt 50 and prevY 90
                // move the ball 4 pixels, not 4.5.
                case 1:
                {
                    // Добавляем к координате Y текущей анимации скорость анимации * deltatime / 1000
                    itemCoords[13 + i] += (dt * prevY) / 1000L;

                    break;
                }

                case 2:
                {
                    // Carried balls follow the player by its movement since drawX and drawY were
                    // taken. The horizontal shift is skipped while drawX is 0.
                    if(cursorX - drawX != 0 && drawX != 0)
                    {
                        itemCoords[i] += cursorX - drawX;
                    }

                    itemCoords[13 + i] += (cursorY- drawY);

                    if(i == 0)
                    {
                        // The bottom ball is clamped so its 7-pixel half width stays on the
                        // 128-pixel screen: x 3 becomes 7, x 125 becomes 121.
                        if(itemCoords[i]- 7<0)
                            itemCoords[i] -= itemCoords[i]- 7;

                        if(itemCoords[i] + 7 > 128)
                            itemCoords[i] -= 7-(128-itemCoords[i]);
                    }
                    break;
                }

                case 6:
                {
                    // Сдвигаем мяч в сторону от предыдущего мяча
                    int dir = 1;

                    // Needs a ball below. checkCollision only sets state 6 for slot 1 or higher,
                    // since the first ball's offset stays 0.
                    if (itemCoords[i - 1] > itemCoords[i])
                    {
                        dir = -1;
                    }
                    // Horizontal speed is prevY plus 0 to 40 pixels per second, away from the ball
                    // below.
                    itemCoords[i] = (int) (itemCoords[i] + dir * dt * (prevY + (random.nextInt() & 0x7fffffff) % 41) / 1000L);
                }
                // без break: мяч ещё и падает, как в случае 4

                case 4:
                {
                    // Добавляем к координате Y текущей анимации скорость анимации * deltatime / 1000
                    itemCoords[13 + i] += (dt * (prevY + (random.nextInt() & 0x7fffffff) % 31)) / 1000L;

                    break;
                }

                case 5:
                {
                    // A release request becomes a plain fall one update later, so both the key
                    // path and the timer path go through here.
                    ballStates[i] = 1;

                    break;
                }

                default:
                      break;
            }
        }
    }

    /*
        Спавн нового мяча в первую свободную ячейку над плашкой.
    */
    private static final void spawnSlot()
    {
        int i;

        // A free slot has Y -1. With all 13 slots taken no ball spawns and activeIndex keeps its
        // value.
        for (i = 0; i < 13 && itemCoords[13 + i] != -1; i++)
        {
            continue;
        }

        if (i == 13)
        {
            return;
        }

        itemCoords[i] = sprites[itemTypes[selectedIndex]].x;

        // Высота спавна мяча
        int h;

        // The start height depends on the platform type; any type above 2 uses 30.
        switch (itemTypes[selectedIndex])
        {
            case 0:
            {
                h = 29;
                break;
            }

            case 1:
            {
                h = 26;
                break;
            }

            case 2:
            {
                h = 30;
                break;
            }

            default:
                h = 30;
                break;
        }

        itemCoords[13 + i] = h;
        ballStates[i] = 0;

        // The new ball becomes the active one; updateBalls and drawBallTower stop at this index.
        activeIndex = i;
    }

    /**
     * Checks the active ball only. Returns 0 for nothing, 1 landed, 2 fell out below the screen, 3
     * slid off, 4 the tower collapses.
     */
    private static final int checkCollision()
    {
        int x1, x2;
        int y1;

        if(ballStates[activeIndex] == 0)
        {
            return 0;
        }

        if(ballStates[activeIndex] == 1)
        {
            int i = activeIndex - 1;
            int j = activeIndex;

            // The first ball lands on the player, a span of 22 pixels around cursorX. Later balls
            // land on the previous ball, a span of 14 pixels.
            if(i==-1)
            {
                y1 = cursorY;
                x1 = (cursorX - 11);
                x2 = (cursorX + 11);
            }
            else
            {
                y1 = itemCoords[13+i];
                x1 = itemCoords[i] - 7;
                x2 = itemCoords[i] + 7;
            }

            // Contact counts only while the ball is 1 to 10 pixels above the target's Y.
            if(y1 - itemCoords[13+j] > 0 && y1 - itemCoords[13+j] <= 10)
            {
                if ((itemCoords[j] >= x1 && itemCoords[j] <= x2) || (itemCoords[j] + 7 >= x1 && itemCoords[j] <= x2 + 7))
                {
                    int dist = 0;

                    if(i != -1)
                    {
                        dist = Utils.abs(itemCoords[j]- itemCoords[i]);
                    }
                    // "slide" with the previous ball
                    if((dist*100) > 1125)
                    {
                        ballStates[j] = 6;
                        return 3;
                    }

                    // The offset from the bottom ball sets how much the tower shakes
                    if(i!=-1 && i > 0)
                    {
                        dist = Utils.abs(itemCoords[j] - itemCoords[0]);
                    }
                    // bonus is the offset as a share of 22.5 pixels: an offset of 9 gives 40, an
                    // offset of 14 gives 62.
                    bonus = ((100 * dist)*100)/2250;

                    // An offset of 15 or more from the bottom ball topples every ball in use.
                    if(((dist*100) >= 1500))
                    {
                        for(i=0; i<13; i++)
                        {
                            if (ballStates[i] != -1)
                            {
                                ballStates[i] = 4;
                            }
                        }
                        return 4;
                    }
                    // Correct placement
                    ballStates[j] = 2;

                    // Snaps onto the target: 5 pixels above the player point, or 10 above the ball
                    // below, which is the stacking pitch.
                    if(i==-1)
                    {
                         itemCoords[13+j] = y1-5;
                    }
                    else
                    {
                         itemCoords[13+j] = y1-10;
                    }
                    return 1;
                }
            }
        }

        // Only falling, toppling or sliding balls are removed. Past Y 128 the slot is freed for
        // spawnSlot.
        if(((ballStates[activeIndex] == 1) || (ballStates[activeIndex] == 4) || (ballStates[activeIndex] == 6)))
        {
            if(itemCoords[13+activeIndex] > 128)
            {
                itemCoords[13+activeIndex] = -1;
                itemCoords[activeIndex] = -1;
                ballStates[activeIndex] = -1;
                return 2;
            }
        }

        return 0;
    }

    /**
        Отрисовка анимации режима игры.
        Рисует границу игры.
    */
    private static final void drawBallTower(Graphics g)
    {
        // ---> Заливка экрана
        fillBackground(g, 4771053);

        // ---> Отрисовка нижней границы
        for (int i = 10; i - (Math.max(128, 128)>>3) <= 128; i += 32)
        {
            // Math.max(128, 128)>>3 is 16, so circles of 32 pixels repeat every 32 pixels from x
            // 10 until one starts past the right edge. Each is drawn dark, then lighter 3 pixels
            // lower (y 109 and 112), leaving a dark rim on top.
            g.setColor(9944887);
            g.fillArc(i-(Math.max(128, 128)>>3), 128- (Math.max(128, 128)>>3)-3, (Math.max(128, 128)>>3)*2, (Math.max(128, 128)>>3)*2 + 3, 0, 360);
            g.setColor(11129170);
            g.fillArc(i-(Math.max(128, 128)>>3), 128- (Math.max(128, 128)>>3), (Math.max(128, 128)>>3)<<1, (Math.max(128, 128)>>3)<<1, 0, 360);
        }

        for (int i = 10; i - (Math.max(128, 128)>>3) <= 128; i += 32)
        {
            g.setColor(9944887);
            // The top row mirrors this: the darker circle sits 3 pixels lower, so its rim shows
            // beneath the light one.
            g.fillArc(i-(Math.max(128, 128)>>3), 0- (Math.max(128, 128)>>3)+3, (Math.max(128, 128)>>3)<<1, (Math.max(128, 128)>>3)*2, 0, 360);
            g.setColor(11129170);
            g.fillArc(i-(Math.max(128, 128)>>3), 0- (Math.max(128, 128)>>3), (Math.max(128, 128)>>3)<<1, (Math.max(128, 128)>>3)<<1, 0, 360);
        }

        // ---> Шарик игрока
        if(!allPlaced)
        {
            player.draw(g);
        }
        else
        {
            ballSprite.drawAt(g, player.x, player.y);
        }

        // ---> Плашка
        sprites[itemTypes[selectedIndex]].draw(g);

        // ---> Мячи
        for(int i=0; i<=activeIndex; i++)
        {
            // Reset for each ball so only stacked balls jitter.
            buttonLeft = 0;

            if(ballStates[i] != -1)
            {
                // Stacked balls shake sideways by up to 5, 3 or 2 pixels when bonus is at least
                // 80, 60 or 40.
                if(ballStates[i]==2 && bonus>0)
                {
                    if (bonus >= 80)
                    {
                        buttonLeft = (random.nextInt() & 0x7fffffff) % 6;
                    }
                    else if(bonus>=60)
                    {
                        buttonLeft = (random.nextInt() & 0x7fffffff) % 4;
                    }
                    else if(bonus>= 40)
                    {
                        buttonLeft = (random.nextInt() & 0x7fffffff) % 3;
                    }
                }

                // ---> Отрисовка мяча
                g.drawImage(backBuffer, buttonLeft + itemCoords[(i)], itemCoords[(13+i)], 3);
            }

        }

         // ---> Отрисовка картинки на нижней границе
        for(int i = 0; i - 20 <= 128; i+=20)
           g.drawImage(backgroundImage, i, 128, 36);

        // ---> Отрисовка числового значения таймера обратного отчета
        if (state == 5 && (mode == 3 || mode != 3 && ballStates[activeIndex] != 2))
            drawTimer(g, current, 64, 64, 3, 2, 0);

        // ---> Отрисовка анимационного тектового значения (а именно доп. очков)
        if (mode == 3 && state != 5)
            drawFloatingTexts(g, 3, 2, 0);
    }

    /**
        Обновление анимации для режима игры
    */
    private static final void updateBallTower(long deltaTime)
    {
        int collision;

        // Инициализация параметров при запуске раунда
        if (state == 2)
        {
            clearTimers();

            // Mode 3 uses one timer for the whole round; other modes restart a per-ball timer on
            // each landing.
            if (mode != 3)
            {
                current = newTimerAtValue(5);
            }
            else
            {
                current = allocTimer(650, true, 20, 1000, 0);
            }

            // Ширина и высота спрайта выбранного типа
            switch(itemTypes[selectedIndex])
            {
                case 0:
                {
                    ballWidth= 30;
                    baseY = 31;
                    break;
                }
                case 1:
                {
                    ballWidth= 30;
                    baseY = 28;
                    break;
                }
                case 2:
                {
                    ballWidth= 30;
                    baseY = 32;
                    break;
                }
                case 3:
                {
                    ballWidth = 32;
                    baseY = 32;
                    break;
                }
                // Other types keep the ballWidth and baseY of the previous round.
                default:
                      break;
            }

            sprites[itemTypes[selectedIndex]].animation.setSequence(21+itemTypes[selectedIndex]);
            sprites[itemTypes[selectedIndex]].animation.reset();
            sprites[itemTypes[selectedIndex]].setPosition(64, baseY);
            // The platform moves at prevY pixels per second, leftward at the start.
            sprites[itemTypes[selectedIndex]].speedX = (short)-prevY;

            // A slide (collision 3) stops the player; it moves again at moveSpeed when the next
            // round starts.
            if(player.speedX == 0)
            {
                player.speedX = (short)moveSpeed;
            }

            // The tower and its counters are reset only after a finished round; otherwise the
            // stack carries over.
            if(finished == true)
            {
                initBalls();
                activeIndex = -1;
                phase = -1;
                chosenLevel = 0;
                finished = false;
                bonus = 0;
                allPlaced = false;
                player.animation.setSequence(8);
                player.animation.reset();
                player.setPosition(64, 128);
                player.speedX = (short)moveSpeed;
                ballSprite.animation.setSequence(9);
                ballSprite.animation.reset();

                // cursorY is player.y minus 39 with the player at Y 128. Setting drawX and drawY
                // equal makes the first carried-ball delta zero.
                cursorX = 64;
                cursorY = 89;
                drawX = cursorX;
                drawY = cursorY;
            }

            // Three lives only for modeFlag 1 with cursor 0, otherwise one.
            if(modeFlag==1 && cursor == 0)
            {
                lifeCount = 3;
            }
            else
            {
                lifeCount = 1;
            }

            spawnSlot();
        }

        if(allPlaced && ballSprite != null)
        {
            ballSprite.update(deltaTime);
        }

        if(mode==3)
        {
            updateFloatingTexts(deltaTime);
        }

        if (state == 5)
        {
            // The platform bounces off both edges, using half its width.
            if((sprites[itemTypes[selectedIndex]].x-(ballWidth>>1))<=0)
            {
                sprites[itemTypes[selectedIndex]].speedX = (short)Utils.abs(sprites[itemTypes[selectedIndex]].speedX);
                sprites[itemTypes[selectedIndex]].x = (short)(ballWidth>>1);
            }
            else if ((sprites[itemTypes[selectedIndex]].x+(ballWidth>>1))>=128)
            {
                sprites[itemTypes[selectedIndex]].speedX = (short)-sprites[itemTypes[selectedIndex]].speedX;
                sprites[itemTypes[selectedIndex]].x = (short)((128-(ballWidth>>1)));
            }

            sprites[itemTypes[selectedIndex]].update(deltaTime);

            // The previous player point is saved before player.update and the new one after it, so
            // updateBalls moves stacked balls by this update's movement. Reordering these steps
            // breaks that.
            drawX = player.x;
            drawY = player.y-39;

            // The player's half width is 20, which keeps its X within 20 to 108.
            if((player.x-20)<=0)
            {
                player.speedX = (short)Utils.abs(player.speedX);
                player.x = 20;
            }
            else if((player.x+20)>=128)
            {
               player.speedX = (short)-(Utils.abs(player.speedX));
               player.x = 108;
            }

            player.update(deltaTime);

            cursorX = player.x;
            cursorY = player.y-39;

            updateBalls(deltaTime);

            // Key 4 or 5 releases only a ball still held on the platform.
            if((isKeyPressed(4) || isKeyPressed(5)) && ballStates[activeIndex] == 0)
            {
                ballStates[activeIndex] = 5;
            }

            // On timeout a held ball is dropped, while a stacked one ends the turn at once.
            if (done[current])
            {
                if(mode == 3)
                {
                    deactivateGroup(selectedIndex);
                    state = 6;
                }
                else if(ballStates[activeIndex]==0)
                {
                    ballStates[activeIndex] = 5;
                }
                else if(ballStates[activeIndex]==2)
                {
                    checkMove();
                    state = 6;
                    return;
                }
            }

            collision = checkCollision();

            // Действие при одном из столкновений
            switch(collision)
            {
                // "Нормальное" размещение мяча на плашку
                case 1:
                {
                    chosenLevel++;
                    // The fourth landing swaps the player's picture for ballSprite.
                    if(chosenLevel==4 && !allPlaced)
                    {
                        allPlaced = true;
                    }

                    // опускаем игрока на 3 пикселя
                    if(chosenLevel>4)
                    {
                        player.y+=3;
                        drawX = cursorX;
                        drawY = cursorY;
                        cursorY = player.y-39;

                        // With dt 0 nothing falls and nothing steps sideways again, but the
                        // carried balls take the 3-pixel drop now. The next update measures its
                        // delta from the already lowered position, so without this call they
                        // would not follow the drop.
                        updateBalls(0L);

                        drawY = cursorY;
                    }

                    if (mode == 0)
                    {
                        addTimer(selectedIndex, 1);
                    }
                    else if(mode == 2)
                    {
                        addToGroup(choice, 1);
                    }

                    // Завершение поединка
                    if(itemCoords[(13+activeIndex)]-5 <= 36)
                    {
                        // Reached when the landed ball's Y is 41 or less. Mode 3 scores
                        // timerValues[current] and leaves; other modes set finished, which resets the
                        // tower at the next state 2.
                        if(mode == 3)
                        {
                            bonus3 = timerValues[current];
                            setTimer(selectedIndex, bonus3);
                            addFloatingText(bonus3, 64, 64);
                            deactivateGroup(selectedIndex);
                            state = 6;
                        }
                        else
                        {
                            finished = true;
                        }
                    }
                    else
                    {
                        if(mode == 3)
                        {
                            spawnSlot();
                        }
                    }

                    // Outside mode 3 each landing restarts the timer; the result of freeTimer is
                    // overwritten.
                    if(mode != 3)
                    {
                        current = freeTimer(current);
                        current = newTimerAtValue(1);
                    }

                    break;
                }
                 // Мяч пролетел в "нижнюю дырку"
                case 2:
                {
                    // One life is lost per ball that drops off the bottom; while lives remain, a
                    // new ball spawns.
                    lifeCount--;

                    if(lifeCount <= 0)
                    {
                        deactivateGroup(selectedIndex);
                        resolveTurn();
                        state = 6;
                    }
                    else
                    {
                        spawnSlot();
                    }

                    break;
                }

                // Мяч соскользнул с предыдущего
                case 3:
                // Поражение!
                case 4:
                {
                    // A slide stops the player outside mode 3. A collapse vibrates for 2000
                    // milliseconds and ends the round.
                    if(collision == 3)
                    {
                        if(mode != 3)
                        {
                            player.speedX = 0;
                        }
                    }
                    else
                    {
                        Utils.vibrate(2000L);
                        lifeCount = 0;
                        finished = true;
                        player.speedX = 0;
                    }

                    break;
                }

                default:
                    break;
            }

            updateTimer(current, deltaTime);
        }

    }

    /**
     * load true also loads resources and sprites; false only resets values.
     */
    private static final void setupWeightLifting(boolean load)
    {
        if(load)
        {
            Utils.setProgress(10);
            loadImageSet(0);
            Utils.setProgress(20);

            loadImages(new byte[]{2});
            Utils.setProgress(30);
            loadGaugeImages();

            Utils.setProgress(40);
            // shadowFrames is overwritten by each sprite, so only ballSprite's frames are left.
            player = Sprite.create(1, 256, 2);
            shadowFrames = player.animation.frames;
            player.setPosition(64, 102);

            Utils.setProgress(50);
            board = Sprite.create(1, 256, 3);
            shadowFrames = board.animation.frames;
            board.setPosition(64, 102);

            Utils.setProgress(60);
            ballSprite = Sprite.create(1, 256, 4);
            shadowFrames = ballSprite.animation.frames;
            ballSprite.setPosition(64, 102);
            ballSprite.animation.reset();

            System.gc();
            Utils.setProgress(70);

            spawnObstacles(0, 128, 43, 3, true);

            try
            {
                backgroundImage = Image.createImage("/o1.png");
            }
            catch(Exception exception)
            {

            }

            Utils.setProgress(80);
        }

        direction = -1;

        // prevY is a speed in pixels per second, here the needle's in the second phase, not a
        // coordinate.
        moveSpeed = 80;
        prevY = 90;
        lastSpeedX = moveSpeed;
        lastSpeedY = prevY;
        outsideZone = 70;
        baseOutsideZone = 0;

        if(mode == 2)
        {
            // Mode 2 gets a smaller outsideZone: 70 becomes 52, which widens the target zone to 48.
            outsideZone = (outsideZone * 75) / 100;
        }

        roundNumber = 1;
        activeIndex = 1;
        finished = false;

        randomizeTarget();

        phase = 1;
        hazardHeight = 1;
        teamTurn = 1;
        singleAttempts = 1;
        bonus3 = 0;
        bonus = 100;
        totalPoints = 0;

        zoneHits = 0;
        liftStage = 0;
        missCount = 0;
        hintTimer = 0;

        resetAnimations();
    }

    private static final void resetAnimations()
    {
        player.animation.setSequence(10);
        board.animation.setSequence(36);
        ballSprite.animation.setSequence(11);
    }

    // Случайное положение целевой зоны шкалы
    private static final void randomizeTarget()
    {
        // The zone width is 100 - outsideZone and its start lies in 0 to 100 - width, so the zone
        // stays inside 0 to 100. Gravity 70 gives width 30 and a start of 0 to 70.
        buttonSpan = 100 - outsideZone;
        // drawY is shared with the game screen, where it holds the player's previous Y.
        drawY = (random.nextInt() & 0x7fffffff) % (100 - buttonSpan + 1);
    }

    private static final void clearFrameData()
    {
        shadowFrames = null;
    }

    /**
        Метод рисует экран раунда: фон, игрока и шкалу.
    */
    private static final void drawWeightLifting(Graphics g)
    {
        g.setClip(0, 0, 128, 43);
        g.setColor(8970495);
        g.fillRect(0, 0, 128, 43);

        // ---> Прорисовка препятствий
        drawObstacles(g);

        g.setClip(0, 0, 128, 128);

        // The tile count is 128 divided by the width, rounded up: width 20 gives 6, plus 1 for the
        // 8-pixel rest.
        int n = (128)/backgroundImage.getWidth();

        if(((128%backgroundImage.getWidth())!=0))
          n++;

        for(int i =0; i<n; i++)
            g.drawImage(backgroundImage, i*backgroundImage.getWidth(), 43-backgroundImage.getHeight(), 20);

        // ---> Нижняя часть экрана
        g.setColor(9944887);
        // Ground lies below y 43. The ellipse spans x -42 to 170, so its side edges stay off
        // screen.
        g.setClip(0, 43, 128, 85);
        g.fillRect(0, 43, 128, 85);


        g.setColor(11129170);
        g.fillArc(-42, 38, 212, 85, 0, 360);
        g.setClip(0, 0, 128, 128);

        // hazardHeight picks the sprite drawn on the shadow: 0 or 1 the player, 2 board, 3
        // ballSprite.
        switch(hazardHeight)
        {
            case 0:
            case 1:
            {
                 drawShadow(g);
                 player.draw(g);
                 break;
            }
            case 2:
            {
                 drawShadow(g);
                 board.draw(g);
                 break;
            }
            case 3:
            {
                 drawShadow(g);
                 ballSprite.draw(g);
                 break;
            }
            default:
                  break;
        }

        drawGauge(g, activeIndex, 104, 20, true, 14872585,
                  true, drawY, drawY+buttonSpan, 15409414);

        drawMenuItem(g, 75, 0, (byte) 2, 20);
        // Centred on x 92 within an 18-pixel band; anchor 17 is TOP|HCENTER.
        Utils.drawNumber(g, bonus, 92, (18 - fontHeight)/2+0, 17);

        if(liftStage == 7 && mode == 3)
            drawNumber(g,totalPoints, 64, 32, 17, 0);

        if(liftStage != 7)
        {
            if(!finished)
            {
                int timer = phase == 1 ? current : hitIndex;
                drawTimer(g, timer, 64, 32, 17, 2, 0);
            }
        }

        if((phase == 1 || phase == 2) && !finished && hintTimer != 0)
                Utils.drawWrappedText(g, 45, 0, 64, 128, 128, 0, 3);
    }

    // Тень под спрайтом игрока
    private static final void drawShadow(Graphics g)
    {
        shadowFrames = player.animation.frames;
        g.setColor(9944887);
        // The shadow takes its width from frame value 2, at a quarter of that as height, centred
        // on (64, 102): width 40 gives a 40×10 ellipse at 44, 97. It always uses the player's
        // frames.
        g.fillArc(64-shadowFrames[2]/2, 102-shadowFrames[2]/8, shadowFrames[2], shadowFrames[2]/4, 0, 360);
    }

    private static final void updateWeightLifting(long deltaTime)
    {
        if(state == 2)
        {
            freeTimer(current);
            current= newTimerAtValue(10);

        }

        // The restart waits for phase 4, set by endRound, and for state 5 in mode 3 or state 3
        // otherwise.
        if ((mode==3 && phase == 4 && state == 5) || (mode != 3 && phase == 4 && state == 3))
        {
            phase = 1;
            hazardHeight = 1;

            freeTimer(current);
            current = newTimerAtValue(10);

            settleRound(confirmShown);
        }

        if(state == 5)
        {
            // hintTimer counts down in milliseconds. It can end below zero for one frame, and
            // drawWeightLifting still shows the hint then, before the next frame sets it to 0.
            if(hintTimer > 0)
                hintTimer = (int)(hintTimer-deltaTime);
            else
                hintTimer = 0;

            if (phase == 3)
            {
                // Results wait 2000 milliseconds in phase 3.
                if(phaseTimer < 2000)
                    phaseTimer = (int)(phaseTimer+deltaTime);
                else
                {
                    if(mode == 3)
                    {
                        setTimer(selectedIndex, totalPoints);
                        if(roundNumber == 10)
                        {
                            deactivateGroup(selectedIndex);
                            state = 6;
                        }
                        else
                        {
                            endRound(true);
                        }
                    }
                    else if(mode==0)
                    {
                        setTimer(selectedIndex, bonus);

                        // In mode 0, singleAttempts counts the turns in the cycle. When it reaches
                        // countActive the cycle ends and it resets to 1.
                        if(countActive() == 1)
                        {
                            deactivateGroup(selectedIndex);
                        }
                        else if(singleAttempts == countActive())
                        {
                            singleAttempts = 1;

                            if(roundNumber == 10)
                            {
                                for(byte b = 0; b < itemCount; b++)
                                {
                                    deactivateGroup(b);
                                }
                            }
                            else
                            {
                                endRound(true);
                            }
                        }
                        else
                        {
                            endRound(false);
                            singleAttempts++;
                        }

                        state = 6;
                    }
                    else if(mode == 2)
                    {
                        applyTimerToGroup(choice, bonus);
                        // In mode 2, frameTable[team][0..1] holds a team's two members, and
                        // teamTurn alternates between 1 and 2 across turns.
                        if(countActive() == 2)
                        {
                            deactivateGroup(frameTable[choice][0]);
                            deactivateGroup(frameTable[choice][1]);
                        }
                        else if(teamTurn == 2)
                        {
                            if(roundNumber == 10)
                            {
                                deactivateGroup(frameTable[0][0]);
                                deactivateGroup(frameTable[0][1]);
                                deactivateGroup(frameTable[1][0]);
                                deactivateGroup(frameTable[1][1]);
                            }
                            else
                            {
                                 endRound(true);
                                 teamTurn = 1;
                            }
                        }
                        else if(teamTurn == 1)
                        {
                            endRound(false);
                            teamTurn++;
                        }

                        state = 6;
                    }
                }
            }

            handleInput();

            if(phase == 1 && !finished)
            {
                updateTurn(deltaTime, moveSpeed, current);
            }

            if(phase == 2 && !finished)
            {
                updateTurn(deltaTime, prevY, hitIndex);
            }

            switch(hazardHeight)
            {
                case 0:
                case 1:
                    player.update(deltaTime);
                    return;
                case 2:
                    board.update(deltaTime);
                    return;
                // Case 3 falls through into default with no effect.
                case 3:
                    ballSprite.update(deltaTime);
                default:
                    break;
            }
        }
    }

    /**
     * Advances the active gauge and its timer. On timeout the turn ends, and the mode decides
     * which groups are removed.
     */
    public static final void updateTurn(long deltaTime, int gaugeSpeed, int timerIndex)
    {
        advance(deltaTime);
        updateTimer(timerIndex, deltaTime);

        lastHit = timerValues[timerIndex];

        if(done[timerIndex])
        {
            finished =true;

            if(mode == 3)
            {
                deactivateGroup(selectedIndex);
            }
            else if(mode == 0)
            {
                if(singleAttempts == countActive() && countActive() == 2)
                {
                    for(byte b = 0; b < itemCount; ++b)
                        deactivateGroup(b);
                }
                else
                {
                    ++bonus3;

                    if(countActive() != 0)
                    {
                        if(singleAttempts == countActive())
                        {
                            if(roundNumber == 10)
                            {
                                for(byte b = 0; b < itemCount; ++b)
                                {
                                    deactivateGroup(b);
                                }
                            }
                            else
                            {
                                deactivateGroup(selectedIndex);
                                singleAttempts = 1;
                                endRound(true);
                            }
                        }
                        else
                        {
                            deactivateGroup(selectedIndex);
                            endRound(false);
                        }
                    }
                }
            }
            else if(mode == 2)
            {
                ++bonus3;
                // The other team is 1 when choice is 0, otherwise 0.
                int otherTeam = 0;
                if(choice == 0)
                    otherTeam = 1;

                if(choice == 1)
                    otherTeam = 0;

                deactivateGroup(frameTable[choice][0]);
                deactivateGroup(frameTable[choice][1]);

                if(teamTurn == 2)
                {
                    deactivateGroup(frameTable[otherTeam][0]);
                    deactivateGroup(frameTable[otherTeam][1]);
                }
                else
                {
                    endRound(false);
                }
            }

            state = 6;
        }
    }

    private static final void advanceLiftPhase()
    {
        if(liftStage == 4)
        {
            firstCost = timerValues[current];
            // The zone shrinks to 75% of its width: outsideZone 70 gives shrink 2250, outsideZone 78 and
            // width 22, by integer division.
            int shrink = ((100-outsideZone)*75);
            // baseOutsideZone keeps the outsideZone from before the shrink.
            baseOutsideZone = outsideZone;
            outsideZone = 100-(shrink / 100);

            randomizeTarget();

            if(phase == 1)
            {
                phase++;
            }

            activeIndex = 1;
            lastHit = 0;
            finished = false;
        }

        if(liftStage == 7)
        {
            finished = true;

            if(mode == 3)
            {
                secondCost = timerValues[hitIndex];
                // Integer division happens before the *10: bonus 100 with timerValues 3 and 4 gives
                // 14*10 = 140. A zero sum throws ArithmeticException.
                totalPoints += (bonus/(firstCost+secondCost)*10);
            }

            phase = 3;
            ballSprite.animation.reset();
        }
    }

    private static final void handleInput()
    {
        if((phase == 1 || phase == 2) && !finished && (isKeyPressed(4) || isKeyPressed(5)))
        {
            int result;

            // Any result but -1 clears the hint.
            if((result = countZoneHit()) != -1)
            {
                hintTimer = 0;
            }

            if(result == 1)
            {
                zoneHits = 0;
                missCount = 0;
                liftStage++;
                showLiftStage(liftStage, true);
                return;
            }

            // Every second miss steps liftStage back by one, unless it is 0 or 4.
            if(result == -1)
            {
                missCount++;

                if(missCount == 2)
                {
                    missCount = 0;

                    if(liftStage != 4 && liftStage != 0)
                    {
                        liftStage--;
                        showLiftStage(liftStage, false);
                    }
                }

                hintTimer = 1000;
            }
        }
    }

    public static final void endRound(boolean confirm)
    {
        showMessage(19, -1);

        if(mode == 3)
        {
            state = 4;
        }

        ballSprite.animation.play();
        phase = 4;
        // confirmShown is passed to settleRound once updateWeightLifting sees phase 4.
        confirmShown = confirm;
    }

    // ---- Keys, shared tables, the dispatch to each game, rounds and menu effects

    /** True once per press of key id key: the press is used up. */
    public static final boolean isKeyPressed(int key) {
        if ((Utils.pressedKeys & (1 << key)) == 0) {
            return false;
        }
        Utils.pressedKeys &= ~(1 << key);
        return true;
    }

    /** Allocates, once, the tables that the rounds and menus share. */
    private static final void resetBoard() {
        if (inUse == null) {
            timers = new long[10];
            timerStarted = new boolean[10];
            timerValues = new int[10];
            initialValues = new int[10];
            done = new boolean[10];
            intervals = new int[10];
            decreasing = new boolean[10];
            steps = new int[10];
            limits = new int[10];
            inUse = new boolean[10];
            textPos = new int[8];
            textOffset = new int[4];
            textValue = new int[4];
            textStartTimes = new long[4];
            icons = new Image[2];
            effects = new Sprite[4];
            delays = new long[4];
            characterAnimations = new Animation[4][5];
            imagePaths = new String[10];
            itemImages2 = new Image[10];
            itemTypes = new byte[4];
            sequence = new byte[4];
            frameTable = new byte[2][2];
            // Texts per game: title, description and, where flags says so, a single-player one.
            gameTextCounts = new byte[] { 3, 2, 2, 3, 2, 3, 2, 2, 3, 3, 2, 2 };
            flags = new boolean[12];
            for (int i = 0; i < 12; i++) {
                flags[i] = gameTextCounts[i] == 3;
            }
            // Key code or 1000 + game action, and the key id it gives.
            playKeys = new int[][] { { 53, 5 }, { -6, 7 }, { -7, 6 }, { 50, 0 }, { 56, 1 }, { 52, 2 }, { 54, 3 },
                    { 1001, 0 }, { 1006, 1 }, { 1002, 2 }, { 1005, 3 }, { 1008, 4 } };
            menuKeys = playKeys;
            choiceKeys = playKeys;
        }
    }

    /** A round starts: the players still in and the first of them. */
    public static final void setupDefaults() {
        active = new boolean[itemCount];
        selectedIndex = 0;
    }

    private static final boolean loadSaveFlag() {
        Utils.applySettings();
        return Utils.careerGame >= 0;
    }

    /** Keeps the new sound or music setting; the menu tune follows the music setting. */
    private static final void applySoundSettings() {
        Utils.saveSettings();
        if (musicOn) {
            Utils.musicChanged = true;
        } else {
            stopMusic();
        }
    }

    /** Runs the chosen game's set-up; load also loads its resources. */
    private static final void setupCurrentGame(boolean load) {
        switch (currentGame) {
            case 0:
                setupJump(load);
                break;
            case 1:
                setupPile(load);
                break;
            case 2:
                setupRunner(load);
                break;
            case 3:
                setupReaction(load);
                break;
            case 4:
                setupAirDrop(load);
                break;
            case 5:
                setupBallTower(load);
                // The first round builds a new tower.
                finished = true;
                break;
            case 6:
                setupWeightLifting(load);
                break;
            case 7:
                setupPictureQuiz(load);
                break;
            case 8:
                setupCounting(load);
                break;
            case 9:
                setupPowerMeter(load);
                break;
            case 10:
                setupShield(load);
                break;
            case 11:
                setupShooting(load);
                break;
        }
    }

    private static final void drawCurrentGame(Graphics g) {
        switch (currentGame) {
            case 0:
                drawJump(g);
                break;
            case 1:
                drawPile(g);
                break;
            case 2:
                drawRunner(g);
                break;
            case 3:
                drawReaction(g);
                break;
            case 4:
                drawAirDrop(g);
                break;
            case 5:
                drawBallTower(g);
                break;
            case 6:
                drawWeightLifting(g);
                break;
            case 7:
                drawPictureQuiz(g);
                break;
            case 8:
                drawCounting(g);
                break;
            case 9:
                drawPowerMeter(g);
                break;
            case 10:
                drawShield(g);
                break;
            case 11:
                drawShooting(g);
                break;
        }
        Utils.drawCountdown(g);
    }

    /** Releases what the running game holds. */
    public static final void stopGame() {
        switch (currentGame) {
            case 4:
                releaseLevelData();
                break;
            case 5:
                releaseBalls();
                break;
            case 6:
                clearFrameData();
                break;
            case 7:
                clearBuffers();
                break;
            case 8:
                releaseItemSprites();
                break;
        }
        clearTimers();
        clearMessage(0);
        releaseSlots();
        releaseOverlay();
        releaseGaugeImages();
    }

    /**
     * A career or party game is over. The career opens the next game when this one scored. The
     * party gives 50, 25, 10 and 0 points by rank, until one player has the most points and at
     * least the target.
     */
    private static final void nextRound() {
        if (modeFlag == 1) {
            if (times[0] > 0) {
                if (currentGame == 11) {
                    Utils.gameOver = true;
                    Utils.careerGame = -1;
                } else {
                    Utils.unlocked[currentGame + 1][3] = true;
                    Utils.careerGame = currentGame + 1;
                }
            }
            hasSave = Utils.careerGame >= 0;
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            int better = 0;
            for (int j = 0; j < itemCount; j++) {
                // The counting game keeps each guess's distance, so there less is better.
                if (currentGame == 8 ? times[j] < times[i] : times[j] > times[i]) {
                    better++;
                }
            }
            endTimes[i] += better == 0 ? 50 : better == 1 ? 25 : better == 2 ? 10 : 0;
        }
        flagClear = false;
        winner = findLeader();
        Utils.gameOver = winner >= 0;
    }

    /** The effect of a chosen menu entry, from the third value of its layout triple. */
    private static final void applyMenuEffect(short effect) {
        switch (effect) {
            case Utils.SFX_ON:
            case Utils.SFX_OFF:
                setSoundEffectsOn(effect == Utils.SFX_ON);
                break;
            case Utils.MUSIC_ON:
            case Utils.MUSIC_OFF:
                setMusicOn(effect == Utils.MUSIC_ON);
                break;
            case Utils.NEW_CAREER:
                Utils.careerGame = 0;
                // falls through: the new career starts at its first game
            case Utils.CONTINUE:
                currentGame = (byte) Utils.careerGame;
                Utils.gameOver = false;
                startNewGame();
                break;
            case Utils.MAIN_MENU:
                goToMainMenu();
                break;
            case Utils.QUIT:
                quitGame();
                break;
            case Utils.RESET:
                resetProgress(null);
                hasSave = false;
                break;
            case Utils.RESUME:
                resumeFromPause(null);
                break;
            case Utils.TEAMS:
                itemCount = 4;
                mode = 2;
                break;
            case Utils.PARTY:
                modeFlag = 0;
                cursor = 0;
                threshold = Utils.budget;
                endTimes = new long[itemCount];
                flagClear = false;
                Utils.gameOver = false;
                break;
            case Utils.PLAYERS:
            case Utils.PLAYERS + 1:
            case Utils.PLAYERS + 2:
                // Two to four players, each on their own.
                itemCount = (byte) (effect - Utils.PLAYERS + 2);
                mode = 0;
                break;
        }
    }

    /** Announces that the player, or the team, is out. */
    private static final void recordMiss() {
        if (countActive() > 0) {
            showMessage(mode == 2 ? 47 : 20, -1);
        }
    }

    /** The quiz's answer is asked for. */
    private static final void startConfirm() {
        Utils.beep();
    }

    private static final Animation unloadCell(Animation cell) {
        return null;
    }

    /** Lets the sprite go; callers write s = releaseSprite(s). */
    private static final Sprite releaseSprite(Sprite s) {
        return null;
    }

    // ---- The menu screens: layouts[screen][0] names the handlers that run for a screen.

    public static final void enterHandlers(short[] args) {
        switch (args[0]) {
            case Utils.OPTION:
                enterModeMenu(args);
                break;
            case Utils.LANGUAGE:
                enterLanguageScreen(args);
                break;
            case Utils.BUTTONS:
                enterLevelSetup(args);
                break;
            case Utils.GAMES:
                enterSlotPicker(args);
                // The list opens on a game the single player may play.
                if (Utils.screen == 9 && !Utils.unlocked[selectedEntry][3]) {
                    advanceSelection(args, 1, 0);
                }
                enterInfoScreen(args);
                break;
            case Utils.TEXT:
                enterInfoScreen(args);
                break;
            case Utils.MESSAGE:
                enterMessage(args);
                break;
            case Utils.DIGITS:
                enterDigitScreen(args);
                break;
            case Utils.PICK:
                showLogo = false;
                setLeftSoftKey(true);
                setRightSoftKey(true);
                setAnimatedSprites(false, false, false);
                Utils.enterPick();
                break;
            case Utils.BUDGET:
                showLogo = false;
                setLeftSoftKey(true);
                setRightSoftKey(true);
                setAnimatedSprites(false, false, false);
                layoutBudgetPanel(args);
                break;
        }
    }

    public static final void moveHandler(short[] args, int dx, int dy) {
        switch (args[0]) {
            case Utils.OPTION:
                stepOption(args, dx, dy);
                break;
            case Utils.LANGUAGE:
                stepLanguage(args, dx, dy);
                break;
            case Utils.BUTTONS:
                moveIndicator(args, dx, dy);
                break;
            case Utils.GAMES:
                advanceSelection(args, dx, dy);
                break;
            case Utils.TEXT:
                scrollList(args, dx, dy);
                break;
            case Utils.PICK:
                setSwipeDirection(args, dx, dy);
                break;
            case Utils.BUDGET:
                adjustBudget(args, dx, dy);
                break;
        }
    }

    public static final void actionHandlers(short[] args) {
        switch (args[0]) {
            case Utils.OPTION:
                confirmSelection(args);
                break;
            case Utils.LANGUAGE:
                applyLanguage(args);
                break;
            case Utils.BUTTONS:
                enterSettings(args);
                break;
            case Utils.GAMES:
                commitChoice(args);
                break;
            case Utils.PICK:
                if (Utils.pickCharacter()) {
                    executeSelection(args);
                }
                break;
            default:
                executeSelection(args);
                break;
        }
    }

    public static final void drawHandlers(Graphics g, short[] args) {
        switch (args[0]) {
            case Utils.OPTION:
                drawScreen(g, args);
                break;
            case Utils.LANGUAGE:
                drawLanguageScreen(g, args);
                break;
            case Utils.BUTTONS:
                drawPanel(g, args);
                break;
            case Utils.GAMES:
                drawGamePanel(g, args);
                drawLabelList(g, args);
                break;
            case Utils.TEXT:
                drawLabelList(g, args);
                break;
            case Utils.MESSAGE:
                drawBanner(g, args);
                break;
            case Utils.DIGITS:
                drawTitle(g, args);
                break;
            case Utils.PICK:
                drawBottomBanner(g, args);
                break;
            case Utils.BUDGET:
                drawBudgetPanel(g, args);
                drawTopBanner(g, args);
                break;
        }
    }
}
