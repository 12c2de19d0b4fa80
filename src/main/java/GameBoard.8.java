import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard
{
	public static Random			random = new Random();
	public static int				gameStage;
	public static boolean			paused;
	public static boolean			soundOn;
	public static boolean	musicOn;
	private static byte				firstRun;
	private static boolean			hasSave;
	public static boolean			ready;
	private static boolean			levelDone;
	private static int				frameCount2;
	private static boolean useBackupGrid;
	public static int				fontHeight;
	public static int				lineHeight;
	public static int				barMode;
	public static int				gaugeX;
	public static int				barValue;
	public static int				clipWidth;
	public static int				coins;
	public static int				lastTotal;
	public static int				count;
	public static int				columnWidth;
	public static byte				modeFlag;
	public static byte				mode;
	public static byte				cursor;
	private static byte				currentState = 10;
	public static byte				selectedIndex;
	public static byte				itemCount;

	public static int cursorX2;
	public static int currentTime;

	public static Image			background;
	public static Image			background2;
	private static boolean menuOpen;

	public static boolean allPlaced;
	private static boolean confirmShown;


	public static Sprite			player;
	public static Sprite			board;

	private static Sprite			ballSprite;
	private static Sprite			board2;

	private static int hazardWidth;
	private static int hazardHeight;

	public static Sprite			dynamicSprite;
	private static Sprite			cursorSprite;
	private static Sprite rightDial;
	private static Sprite cursorSprite2;

	public static Sprite			leftArrow;
	public static Sprite			cursor2;
	public static Sprite			bottomLeftHud;
	public static Sprite			bottomRightHud;

	private static int value1;
	private static boolean highlighted;
	private static short[] labelIds;

	private static int value2;
	private static int bonusScore;

	private static int itemWidth;
	private static int itemHeight;
	private static int fraction;
	private static int direction;
	private static int lastHit;
	private static int gravity;

	private static int baseSpeed2;
	private static int pendingItem;

	private static int lastSpeedX;
	private static int lastSpeedY;
	private static boolean ended;
	private static boolean finished;

	private static Image gaugeBackground;
	private static Image gaugeCap;

	public static int currentMap;

	private static short codeValue;

	private static int gaugeCount;

	private static int panelX;
	public static int panelY;

	public static int elapsed;
	public static int offsetY;
	public static int colorTheme;

	public static int listWidth;

	public static int frameCount;

	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC2;

	private static long bonusElapsed;

	private static Sprite activeSprite;
	private static boolean spritesActive;

	private static long spawnTimer;
	private static long spawnInterval;


	public static int gridHeight;
	public static byte kind;
	public static boolean				animating;
	public static boolean				pausedP;

	private static Sprite overlaySprite;
	private static Image overlayImage;
	private static int[] textPos;
	private static int[] textOffset;
	private static int[] textValue;
	private static long[] textStartTimes;
	private static StringBuffer textBuffer;

	private static Image[] obstacleImages;
	private static int[][] grid2;

	public static int[][] boardGrid;
	private static int[][] backupGrid;
	public static int[][] altTileLayout;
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
		// placed. grid2 is then null, and drawObstacles must not be called until a later call
		// succeeds.
		if(slotCount == 0)
		{
			releaseObstacles();
			return;
		}

		// Each row holds the shape kind in [0], x in [1], y in [2] and a value of 1 to 3 in [3];
		// column 4 is not written here.
		grid2 = new int[count][5];
		for(int row = 0; row < count; row++)
		{
			// Masking the sign bit keeps the remainder non-negative, so kind is always 0 to 4.
			int kind = 0 + (random.nextInt() & 0x7FFFFFFF) % 5;
			if(single) kind = 0;

			grid2[row][0] = kind;

			switch(kind)
			{
				case 0:
				{
					// The x range keeps the whole shape inside limit. The pieces are 17 wide
					// (image 1) and 35 wide (image 0), so a kind-4 shape spans 17 + 35 + 17 = 69.
					// With limit 128, x is 0 to 59. limit must be at least 69, or the modulus here
					// is zero or negative.
					grid2[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 17) - 0 + 1);
					break;
				}
				case 1:
				{
					grid2[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35) - 0 + 1);
					break;
				}
				case 2:
				case 3:
				{
					grid2[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35 - 17) - 0 + 1);
					break;
				}
				case 4:
				{
					grid2[row][1] = 0 + (random.nextInt() & 0x7FFFFFFF) % ((limit - 35 - 34) - 0 + 1);
					break;
				}
			}

			// y is drawn from top to top + width - slotWidth. For example, top 10 and width 57
			// give 10 to 48.
			grid2[row][2] = top + (random.nextInt() & 0x7FFFFFFF) % (((top + width - slotWidth) - top) + 1);
			grid2[row][3] = 1 + (random.nextInt() & 0x7FFFFFFF) % 3;
		}
	}

	private static final void releaseObstacles()
	{
		if(obstacleImages != null)
		{
			obstacleImages = null;
		}
		if(grid2 != null)
		{
			grid2 = null;
		}
	}

	/**
	 * Requires spawnObstacles to have filled grid2 and obstacleImages. Anchor 20 is TOP|LEFT, and
	 * the +10 drops the narrow piece below the wide one.
	 */
	public static final void drawObstacles(Graphics g)
	{
		for(int i = 0; i < grid2.length; i++)
		{
			switch(grid2[i][0])
			{
				case 0:
				{
					g.drawImage(obstacleImages[1], grid2[i][1], grid2[i][2], 20);
					break;
				}
				case 1:
				{
					g.drawImage(obstacleImages[0], grid2[i][1], grid2[i][2], 20);
					break;
				}
				case 2:
				{
					g.drawImage(obstacleImages[1], grid2[i][1], grid2[i][2] + 10, 20);
					g.drawImage(obstacleImages[0], grid2[i][1] + 17, grid2[i][2], 20);
					break;
				}
				case 3:
				{
					g.drawImage(obstacleImages[0], grid2[i][1], grid2[i][2], 20);
					g.drawImage(obstacleImages[1], grid2[i][1] + 35, grid2[i][2] + 10, 20);
					break;
				}
				case 4:
				{
					g.drawImage(obstacleImages[1], grid2[i][1], grid2[i][2] + 10, 20);
					g.drawImage(obstacleImages[0], grid2[i][1] + 17, grid2[i][2], 20);
					g.drawImage(obstacleImages[1], grid2[i][1] + 17 + 35, grid2[i][2] + 10, 20);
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
			overlaySprite.anim.setAnimation(4);
			overlaySprite.anim.play();
		}
		catch(Exception e)
		{
		}
	}

	private static final void drawOverlay(Graphics g, int x, int y)
	{
		if(overlaySprite != null && overlaySprite.anim.isPlaying())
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

	private static final void setFlags(boolean first, boolean second, boolean third)
	{
		flagA = first;
		flagB = second;
		flagC2 = third;
	}

	private static final void setPausedP(boolean value)
	{
		pausedP = value;
		Utils.pausedP = value;
	}

	private static final void setPausedO(boolean value)
	{
		animating = value;
		Utils.animating = value;
	}

	/**
	 * Entries are triples with a text id at index 2. Returns the widest of the first gaugeCount
	 * texts plus 3 pixels of padding on each side. values must hold at least one triple.
	 */
	private static final int getMaxSpriteHeight(short[] values)
	{
		int max = Utils.textWidth(values[2]) + 3 * 2;
		for(int i = 1; i < gaugeCount; i++)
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

		// useBackupGrid chooses which layout the stage loads.
		if(useBackupGrid)
		{
			Utils.loadLayout(backupGrid);
		}
		else
		{
			Utils.loadLayout(boardGrid);
		}

		Utils.applyLayout();
		gameStage = frameCount2;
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
			player = Sprite.createBasic(4, 256 * 4 + 19, 0);
			player.anim.stop();
		}
		if(board == null)
		{
			board = Sprite.createBasic(4, 256 * 4 + 11, 0);
			board.anim.stop();
		}
		if(ballSprite == null)
		{
			ballSprite = Sprite.createBasic(4, 256 * 4 + 1, 0);
			ballSprite.anim.stop();
		}
		if(board2 == null)
		{
			board2 = Sprite.createBasic(3, 256 * 3, 0);
			board2.anim.play();
		}
	}

	private static final void enterState(int stage, byte state)
	{
		ready = false;
		currentMap = stage;
		Utils.loadLayout(altTileLayout);

		initMenu(0, 1);

		if(cursorSprite2 == null)
		{
			cursorSprite2 = Sprite.create(6, 6 * 256 + 3, 0, 0, 0);
		}
		ensureBarSprites();

		Utils.initMap(stage);
		firstRun = state;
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
		Utils.loadLayout(altTileLayout);
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(10);
		}

		initMenu(0, 1);

		setPausedO(true);
		setPausedP(false);
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(15);
		}
		if(Utils.loadMode != 2)
		{
			Utils.setProgress(30);
		}
		// Map 2 uses no flying sprites, so they are neither created here nor released in
		// releaseSprites2.
		if(currentMap != 2)
		{
			createSprites();
			setFlags(true, false, false);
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
		if(cursorSprite2 == null)
		{
			cursorSprite2 = Sprite.create(6, 6 * 256 + 3, 0, 0, 0);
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
		releaseSprites2();
		clearLoadingImage();
	}

	private static final void releaseSprites2()
	{
		setFlags(false, false, false);
		cursorSprite2 = releaseSprite(cursorSprite2);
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
		if(leftArrow == null)
		{
			leftArrow = Sprite.create(6, 6 * 256 + 1, 0, 3, 0);
		}
		if(cursor2 == null)
		{
			cursor2 = Sprite.create(6, 6 * 256 + 1, 0, 2, 0);
		}
		// Both arrows drift down with frameCount, the second three times as fast. For example,
		// frameCount 8 gives offsets of 2 and 6.
		leftArrow.setPosition(121, colorTheme + frameCount / 4);
		cursor2.setPosition(121, colorTheme + 3 * frameCount / 4);
	}

	public static final void ensureBarSprites()
	{
		if(bottomLeftHud == null)
		{
			bottomLeftHud = Sprite.create(6, 6 * 256 + 1, 0, 1, 0);
		}
		if(bottomRightHud == null)
		{
			bottomRightHud = Sprite.create(6, 6 * 256 + 1, 0, 0, 0);
		}
	}

	public static final void resetRound()
	{
		if(currentMap == 1 && (Utils.state == 8 || Utils.state == 9 || Utils.state == 10 || Utils.state == 6))
		{
			paused = false;
			soundOn = false;

			clearBallState();
		}
	}

	private static final void clearLoadingImage()
	{
		splashImage = null;
	}

	private static final void releaseBarSprites()
	{
		cursorSprite = releaseSprite(cursorSprite);
		rightDial = releaseSprite(rightDial);
	}

	public static final void releaseHudSprites()
	{
		leftArrow = releaseSprite(leftArrow);
		cursor2 = releaseSprite(cursor2);
		bottomLeftHud = releaseSprite(bottomLeftHud);
		bottomRightHud = releaseSprite(bottomRightHud);
	}

	private static final void drawPlayerSprite(Graphics g)
	{
		if(ready && currentMap == 1)
		{
			if(Utils.state == 0 || Utils.state == 3 || Utils.state == 4 || Utils.state == 8 || Utils.state == 12 ||
					Utils.state == 13 || Utils.state == 14)
			{
				if(activeSprite != null)
				{
					if(activeSprite == board2)
					{
						// board2 is clipped 3 pixels above the panel bottom so it appears to rise
						// out of the panel. The full 128 by 128 clip is restored afterwards.
						g.setClip(0, 0, clipWidth, panelY + coins - 3);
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
		Utils.state = newState;
		Utils.onStateChanged(newState);
	}

	private static final void updateActiveSprites(long ticks)
	{
		if(flagB)
		{
			if(codeValue == 0)
			{
				cursorSprite.update(ticks);
			}
			else
			{
				rightDial.update(ticks);
			}
		}
		if(flagA)
		{
			cursorSprite2.update(ticks);
		}
		if(flagC2)
		{
			dynamicSprite.update(ticks);
		}

		if(currentMap == 1)
		{
			clearBallState();
			if(paused)
			{
				bonusElapsed += ticks;
				// After 20 seconds of accumulated ticks the bonus ends and soundOn is set.
				if(bonusElapsed >= 20000L)
				{
					paused = false;
					soundOn = true;
				}
			}

			// In stage 17 with state 10 only the stage update runs, and the flying sprite is
			// frozen.
			if(gameStage == 17 && Utils.state == 10)
			{
				Utils.updateStage(ticks);
				return;
			}

			if(spritesActive && (Utils.state == 0 || Utils.state == 3 || Utils.state == 4 || Utils.state == 8 ||
					Utils.state == 12 || Utils.state == 13 || Utils.state == 14))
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
					activeSprite.anim.stop();
					return;
				}
				if(activeSprite.y == panelY - -45 && activeSprite.speedY == 0)
				{
					spawnTimer += ticks;
					if(spawnTimer > spawnInterval)
					{
						activeSprite.speedY = (short) (Utils.abs(random.nextInt() % 10) +
								10);
						activeSprite.anim.play();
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
		int random2 = 0 + (random.nextInt() & 0x7FFFFFFF) % 4;
		// ready is false while a sprite is being repositioned.
		ready = false;
		switch((byte) random2)
		{
			case 0:
			{
				byte off = (byte) (0 + (random.nextInt() & 0x7FFFFFFF) % 2);
				byte anim = (byte) (0 + off);
				player.anim.setAnimation(anim);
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
				board.anim.setAnimation(anim);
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
				ballSprite.anim.setAnimation(anim);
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
				board2.anim.setAnimation(11);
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

	private static final void setGaugeActive(boolean value)
	{
		if(!value)
		{
			paused = false;
			resumeMusic();
		}
		Utils.gaugeActive = value;
		if(value && currentMap == 1 && !soundOn)
		{
			paused = false;
			clearBallState();
		}
		refreshPanels();
	}

	private static final void setBusy(boolean value)
	{
		musicOn = value;
		// Blocks the caller for one second before the panels are redrawn.
		Utils.delay(1000L);
		refreshPanels();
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
		clearSlots();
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

	private static final void startLevel()
	{
		halt();
		if(frameCount2 == 12)
		{
			stopGame();
		}
		paused = false;
		soundOn = false;
		gridHeight = 1;
		kind = 0;
		gameStage = 16;
	}

	private static final void exitLevel()
	{
		ready = false;
		if(frameCount2 == 12)
		{
			stopGame();
		}
		clearPanels();
		M.quit();
	}

	private static final void drawTimerPanel(Graphics g)
	{
		drawButton(g, 0, panelX, panelY, clipWidth, coins);
		if(barMode == 2)
		{
			Utils.drawValue(g, barValue, panelX + 3, panelY + 3 + lineHeight * 2 +
					0, clipWidth - 3 * 2, coins, 0, 20 - 3);
		}
		else
		{
			Utils.drawValue(g, barValue, panelX + 3, panelY + 3 + (lineHeight * 5 +
					1) / 2, clipWidth - 3 * 2, coins, 0, 20 - 3);
		}
	}

	private static final void drawIconPanel(Graphics g)
	{
		drawButton(g, 0, panelX, panelY, clipWidth, coins);
		if(currentMap == 0)
		{
			Utils.drawText(g, Utils.labels[codeValue], panelX + clipWidth / 2, panelY +
					(coins - lineHeight) / 2, 17);
		}
		else
		{
			Utils.drawText(g, Utils.labels[codeValue], panelX + clipWidth / 2, panelY +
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
				drawTimerPanel(g);
			}
			drawPlayerSprite(g);
			if(!allPlaced)
			{
				drawTimerPanel(g);
			}
			// These two HUD sprites must already exist through ensureBarSprites; nothing here
			// creates them.
			bottomLeftHud.draw(g);
			bottomRightHud.draw(g);
		}
		Utils.drawHud(g, false);
	}
}
