import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	public static Random random = new Random();
	public static int gameStage;

	public static boolean paused;
	public static boolean soundOn;
	public static boolean musicOn;

	private static boolean active = true;
	private static boolean hasSave;
	public static boolean ready;
	private static boolean levelDone;
	public static boolean loaded;
	private static boolean hasWon;

	public static int fontHeight;
	public static int gaugeX;

	public static byte modeFlag;
	public static byte mode;

	public static byte cursor;

	public static byte cellCount;
	public static byte selectedIndex;
	public static byte choice;
	public static byte itemCount;

	public static int[] bestTimes;
	public static int[] bgColors;
	public static byte[] itemTypes;
	public static byte[][] frameTable;
	public static boolean[] flags;
	public static byte[] bytes;

	private static boolean animating;

	private static int lifeCount;

	public static int state;

	public static boolean allPlaced;
	public static boolean finished;
	private static boolean confirmShown;

	public static Sprite player;
	public static Sprite board;

	private static Image backgroundImage;

	private static Image floatImage;
	private static int accumX;
	private static int accumY;
	private static int phaseTimer;
	public static int activeIndex;
	public static int chosenLevel;
	private static int bonus;
	private static int moveSpeed;
	private static int current;
	private static int cursorX;
	private static int cursorY;
	private static int baseY;
	private static int buttonLeft;
	private static int buttonSpan;
	private static int phase;

	private static Sprite cursorSprite;
	private static Sprite pointer;
	private static Sprite hitSprite;
	private static Sprite selectedSprite;

	public static Graphics screenGraphics;

	private static boolean flagX;
	private static boolean ended;
	private static byte roundCount;
	private static int lastValue;
	private static int baseSpeed;
	private static Image rowTile;
	private static int tilesPerRow;
	private static int attempts;
	private static int rowIndex;
	private static int thresholdY;
	private static boolean flagZ;
	private static int[] rowShift;
	private static int rowCount;

	public static int bonusTimer;
	public static int colorTheme;
	public static boolean menuOpen;

	// Slot-based timers: up to 10 counters stepping towards a limit at a fixed interval
	private static long[] timers;
	private static boolean[] timerStarted;
	private static int[] costs;
	private static int[] initialValues;
	private static boolean[] done;
	private static int[] intervals;
	private static boolean[] decreasing;
	private static int[] steps;
	private static int[] limits;
	private static boolean[] inUse;

	private static final void initGame(boolean first) {
		if (first) {
			loadImageSet(0);
			Utils.reportProgress(20);
			try {
				floatImage = Image.createImage("/o3.png");
				Utils.reportProgress(30);
				rowTile = Image.createImage("/o1.png");
				// Covers 128 pixels plus one spare tile, because each row is drawn shifted left by
				// up to a full tile width. Example: width 40 gives 128/40 + 1 = 4, and 128 % 40 =
				// 8 adds one more, so 5.
				tilesPerRow = 128 / rowTile.getWidth() + 1;
				if (128 % rowTile.getWidth() != 0) {
					tilesPerRow++;
				}
				Utils.reportProgress(40);
				backgroundImage =  buildFrameStrip(128, 0xa77aff, false);
				rowCount = 0;
				for (int y = 18 + backgroundImage.getHeight() - rowTile.getHeight();  y + rowTile.getHeight() <= 128 - rowTile.getHeight(); y += rowTile.getHeight())
					rowCount++;
				rowShift  = new int[rowCount];
				for (int i4 = 0; i4 < rowCount; i4++)
					rowShift[i4] = (int) 0.0D + (random.nextInt() & 0x7fffffff) % ((int) 0.0D+ rowTile.getWidth() - (int) 0.0D+ 1);
				Utils.reportProgress(50);
				loadImages(new byte[] { 9 });
				Utils.reportProgress(60);
			} catch (Exception exception) {
			}
			player = Sprite.create(0, 0, 16, 33, 2);
			player.animation.setLooping(false);
			System.gc();
			Utils.reportProgress(70);
			player.setPosition(51, 128);
			Utils.reportProgress(80);
			board = Sprite.create(4, 1025, 0);
			Utils.reportProgress(90);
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
		rowIndex = (int) 0.0F + (random.nextInt() & 0x7fffffff) % (((int) 0.0F + rowCount - 1 - (int) 0.0F) + 1);
		int tmp62 = rowIndex;
		int top = tmp62 * rowTile.getHeight();
		int inset = rowTile.getHeight() * 25 / 100;
		// Top of the chosen row, raised by a quarter of the tile height so the target peeks above
		// the tiles.
		buttonSpan = 18 + backgroundImage.getHeight() + top - inset;
		int side;
		// Side 0 starts off-screen on the left and moves right. Side 1 starts off-screen on the
		// right and moves left, hence the sign flip below.
		if ((side = (int) 0.0F + (random.nextInt() & 0x7fffffff) % ((int) 0.0F + 2)) == 0) {
			board.animation.setFrame(28);
			board.setPosition(-17, buttonSpan);
		} else {
			board.animation.setFrame(27);
			board.setPosition(145, buttonSpan);
		}
		int v = 5;
		// Chooses a horizontal speed so the target covers the distance to the screen centre over
		// bonus units. Example: frame width 34 and bonus 4 give (64 + 17) / 4 = 20.
		int notX = 64 + board.animation.frameSizes[2] / 2;
		short s = (short) (notX / bonus);
		board.speedX = s;
		if (side == 1)
			board.speedX *= -1;
		board.speedY = -v;
	}

	private static final void drawScene3(Graphics g) {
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

	private static final void updateGame3(long delta) {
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
				moveSprite(delta);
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
				if (lastValue != costs[current])
					moveSpeed = moveSpeed * 11 / 10;
				lastValue = costs[current];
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
					int frame = board.animation.getFrame() + 2;
					board.animation.setFrame(frame);
					if ((int) 0.0F + (random.nextInt() & 0x7fffffff) % ((int) 0.0F + 2) == 0)
						board.speedX = (short) 100;
					else
						board.speedX = (short) -100;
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
		if (board.y < buttonSpan + 5 - minY) {
			board.speedY = 5;
			return;
		}
		if (board.y > buttonSpan - minY)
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
			if (player.animation.getFrame() != 34)
				player.animation.setFrame(34);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 32 && cursorY + floatImage.getHeight() / 2 <= 64) {
			if (player.animation.getFrame() != 33)
				player.animation.setFrame(33);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 64 && cursorY + floatImage.getHeight() / 2 <= 96) {
			if (player.animation.getFrame() != 32)
				player.animation.setFrame(32);
			return;
		}
		if (cursorY + floatImage.getHeight() / 2 > 96) {
			if (player.animation.getFrame() != 31)
				player.animation.setFrame(31);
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

	public static final void moveSprite(long delta) {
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
		int id = allocTimer(initialValue, true, 1, 1000, 0);
		return id;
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
		costs[id] = initialValue;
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
			Utils.drawNumber(g, costs[id], x, y, anchor);
			return;
		}
		if (mode == 2)
			drawLargeNumber(g, costs[id], x, y, anchor, baseColor);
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
			costs[id] -= steps[id];
			// The value is clamped to the limit and marked done, so it never passes the target.
			if (costs[id] <= limits[id]) {
				costs[id] = limits[id];
				done[id] = true;
				return;
			}
		} else {
			costs[id] += steps[id];
			if (costs[id] >= limits[id]) {
				costs[id] = limits[id];
				done[id] = true;
			}
		}
	}

	private static byte slotCount;
	public static Sprite[] slots;
	public static boolean[] slotActive;
	public static byte currentSlot;
	private static int pendingChoice;
	private static int centerX;
	private static int centerY;
	private static boolean showSecondary;
	private static int angleOffset;
	public static byte menuState;
	private static short radius;
	public static int nextState;
	private static Image emptyImage;
	public static boolean spinEnabled;
	public static int bonusTimer2;

	public static final void initRing(byte count, int targetX, int targetY, short startAngle, short radius,
			boolean hitTest) {
		releaseSlots();
		spinEnabled = true;
		bonusTimer2 = -1;
		slotCount = count;
		nextState = -1;
		slots = new Sprite[count];
		slotActive = new boolean[count];
		int i = count;
		while (--i >= 0) {
			slotActive[i] = false;
		}
		currentSlot = -1;
		centerX = targetX;
		centerY = targetY;
		showSecondary = hitTest;
		angleOffset = 0;
		pendingChoice = startAngle;
		GameBoard.radius = radius;
		menuState = 3;
		if (showSecondary) {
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
		layoutSlots(pendingChoice);
	}

	public static final void setEmptyImage(Image img) {
		emptyImage = img;
	}

	public static final int countActive2() {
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
				slot = (byte) (slotCount - 1);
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
		layoutSlots(pendingChoice);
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
					int angle = pendingChoice + angleOffset
							- Utils.normalize(i - currentSlot) * 360 / slotCount;
					xArr[i] = (short) (centerX + Utils.sin(angle) * radius / 1000);
					yArr[i] = (short) (centerY - Utils.cos(angle) * radius / 1000);
				} else {
					if (i != 1 && i != 2)
						xArr[i] = 25;
					else
						xArr[i] = 103;
					if (i != 3 && i != 2 && (i != 1 || slotCount != 4))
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

			if (showSecondary) {
				if (slotActive[index])
					hitSprite.drawAt(g, xArr[index], yArr[index]);
				else if (emptySlotSprite || slots[index] != null)
					selectedSprite.drawAt(g, xArr[index], yArr[index]);
			}
			if (slots[index] != null) {
				if (gameStage == 12 && cellCount == 7 && phase == 3)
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
		if (nextState != -1)
			Utils.drawFrame(g, nextState, 0, centerY, 128, 128, 0, 3);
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
				angleOffset = (short) (angleOffset % 360);
			// Once a full step is passed, the current slot moves on and the offset restarts. The
			// spin stops only when no stop slot is set (-1) or the stop slot is reached.
			if (slotCount == 1 || Utils.normalize(angleOffset) > 360 / slotCount) {
				currentSlot += dir;
				if (currentSlot < 0)
					currentSlot = (byte) (slotCount - 1);
				if (currentSlot >= slotCount)
					currentSlot = 0;
				angleOffset = 0;
				if (bonusTimer2 == -1 || bonusTimer2 == (int) currentSlot)
					menuState = 3;
			}

			layoutSlots(pendingChoice + angleOffset);
		} else if (spinEnabled & isKeyPressed(2))
			menuState = 1;
		else if (spinEnabled && isKeyPressed(3))
			menuState = 2;
		if (pointer.animation.frame < 21) {
			pointer.x = 21;
			pointer.speedX = (short) -pointer.speedX;
		}
		if (pointer.animation.frame > 42) {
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
		Utils.drawFrame(g, messageIcon, 0, 64, 128,
				128, 0, 3);
		if (messageKey != -1) {
			menuOpen = true;
			drawScreen(g);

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

}
