import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	public static boolean paused;

	public static boolean soundOn;

	public static boolean musicOn;

	public static int gaugeX;

	public static int barValue;

	public static int combo;

	public static int lastTotal;

	public static int bonus2;

	public static int count;

	public static int columnWidth;

	public static byte[][] frameTable;

	public static int listWidth;

	private static long bonusElapsed;

	// Draws the sprite shifted by an offset picked from its type and state.
	public static final void drawSpriteOffset(Graphics g, Sprite s, int col, int row) {
		int dx = 0;

		int dy = 0;

		int m = s.state;

		int n = s.type;

		if (n == '\u0400' && m == 0) {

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
		} else if (n == '\u0413' || n == '\u0414') {

			if (row == 4) {
				dy = -5;
			}

			if (col == 5) {
				dx = -4;
			}
		}

		else if (n == '\u040e' && m == 0) {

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

		} else if (n == '\u0201') {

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

		} else if (n == '\u0202') {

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

		} else if (n == '\u0203') {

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

	private static final Image buildTiledImage(int width, int param, boolean flag) {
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
		s.velocityX = (short) ((x - s.x) * 1000 / t);
		s.velocityY = (short) ((y - s.y) * 1000 / t);
	}

	public static final void startScroll(int id, int x, int lastTotal,
			int columnWidth) {
		// The x argument is stored in lastTotal and the lastTotal argument in bonus2. The field
		// names do not follow the parameter names.
		GameBoard.combo = Utils.groupIndex(id);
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

	private static final void startScene() {

		try {
			if (!Utils.ready) {
				return;
			}

			// After starting, paused is set to true, so later calls return here until it is
			// cleared elsewhere.
			if (GameBoard.paused || GameBoard.soundOn) {
				return;
			}

			startMusicIfEnabled(0);

			GameBoard.bonusElapsed = 0L;

			GameBoard.paused = true;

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

}
