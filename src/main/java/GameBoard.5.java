import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * State and logic of the counting round: items fly across the screen, the
 * player picks a digit (0-9) with the cursor, and each guess is scored by its
 * distance from the real count of the chosen item group.
 */
public final class GameBoard {

	public static Random rnd = new Random();

	private static boolean settingsPending = true;
	private static boolean hasSave = false;
	private static boolean hasWon = false;
	public static boolean paused;
	public static boolean soundOn;
	public static boolean musicOn;
	public static int fontHeight = 0;
	public static int bonus2;
	public static int count;
	public static int columnWidth;

	/** Active game mode; mode 3 scores a single guess directly. */
	public static byte mode;

	public static byte cellCount;

	/** Index of the item whose count is being guessed. */
	public static byte selectedIndex;

	/** Number of items; sizes {@link #guesses}. */
	public static byte itemCount;

	public static int[] bestTimes;

	public static int[] claimSlot;
	public static long[] times;
	public static int cursorX2;
	/** Item-type table, indexed by {@link #selectedIndex}. */
	public static byte[] itemTypes;
	public static byte[] bytes;
	public static int state;
	public static int bonus3;
	/** Whether the flying items are currently inside the screen. */
	public static boolean allPlaced;
	public static boolean finished;

	public static Sprite player;
	public static Sprite board;
	private static Sprite ballSprite;
	private static Sprite board2;
	/** Button sprites built by {@link #buildButtons}. */
	private static Sprite[] sprites;
	/** Milliseconds spent in the current phase step. */
	private static int phaseTimer;
	private static int roundCounter;

	/**
	 * Number of released flying items; while the lane is advancing, the lane
	 * position (0-100).
	 */
	public static int activeIndex;
	/** Index (0-3) of the item group whose count is to be guessed. */
	public static int chosenLevel;

	private static int bonus;
	private static int moveSpeed;
	private static int prevY;
	private static int current;
	private static int hitIndex;
	private static int centerSlot;
	private static int cursorX;
	private static int cursorY;
	private static int drawX;
	private static int drawY;
	private static int ballWidth;
	private static int baseY;
	private static int buttonLeft;
	private static int buttonSpan;
	/** Board-phase state machine. */
	private static int phase;
	private static int hazardWidth;
	private static int hazardHeight;
	public static int[][] grid;
	private static short[] frameData;
	private static int fraction;
	private static int direction;
	private static int lastHit;
	private static int gravity;
	private static int baseSpeed2;
	private static int pendingItem;
	private static int lastSpeedX;
	private static int lastSpeedY;
	private static int idleCounter;
	private static byte lastKind;
	private static byte lastIndex;
	private static Sprite[] sprites2;
	private static int[] pendingLevels;
	private static short[] spriteFrame;
	/** Digit (0-9) chosen with the cursor. */
	private static int cursorPos;
	/** Digit guessed for each item, -1 when none. */
	private static int[] guesses;
	/** Per item: velocity x/y, time remainders x/y, position x/y. */
	private static int[][] positions2;
	private static int waitRoll;
	private static int waitTime;
	/** Set while the digit cursor is shown. */
	public static boolean animating;
	private static boolean[] done;
	public static int[][] boardGrid;
	private static int[][] backupGrid;

	/**
	 * Prepares the next round. When {@code mandatory} is set, the pending
	 * item count, bonus and speed are raised first.
	 */
	public static final void settleRound(boolean mandatory) {
		if (!mandatory) {
			moveSpeed = lastSpeedX;
			prevY = lastSpeedY;
			if (phase == 1) {
				if (baseSpeed2 != 0)
					gravity = baseSpeed2;
				randomizeTarget();
			}
		} else {
			++pendingItem;
			bonus += 50;
			moveSpeed = lastSpeedX;
			prevY = lastSpeedY;
			moveSpeed = moveSpeed * 10 / 10;
			prevY = prevY * 10 / 10;
			lastSpeedX = moveSpeed;
			lastSpeedY = prevY;
			gravity = baseSpeed2;
			// gravity is always recomputed from baseSpeed2, so each mandatory round gives 110% of
			// the base, e.g. 50 to 55. A result of 100 or more drops back to the base.
			gravity = gravity * 11 / 10;
			if (gravity >= 100)
				gravity = baseSpeed2;
			randomizeTarget();
		}
		idleCounter = 0;
		finished = false;
		phase = 1;
		activeIndex = 1;
		phaseTimer = 0;
		lastHit = 0;
		lastIndex = 0;
		lastKind = 0;
		resetAnimations();
		roundCounter = 0;
	}

	/**
	 * Counts a hit while {@link #activeIndex} lies inside the target band.
	 *
	 * @return the new hit count, or -1 when outside the band.
	 */
	public static final int claimNextSlot() {
		// The band is inclusive at both ends.
		if (activeIndex < drawY || activeIndex > drawY + buttonSpan)
			return -1;
		++idleCounter;
		// The first hit keeps the current target; every later hit rolls a new one.
		if (idleCounter != 1)
			randomizeTarget();
		return idleCounter;
	}

	/**
	 * Starts the sprite animation for {@code key} and, when {@code held},
	 * applies its follow-up action.
	 *
	 * @param key Animation code (0-7).
	 * @param held Whether the follow-up action is applied.
	 */
	private static final void playKey(byte key, boolean held) {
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

		// Keys 4 and 7 with held end the round and open the menu. Any other held key only rolls a
		// new target.
		if (held) {
			if (key == 4 || key == 7) {
				finished = true;
				handleMenuSelect();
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
		// Same remainder scheme as moveSprite: speed 30 and 50 ms give a step of 1, with 17 ms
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
	private static final void startRound(boolean loadAssets) {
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
			Utils.reportProgress(15);
			loadImages(new byte[] { 0 });
			loadImageSet(0);

			Utils.reportProgress(25);
			ballSprite = Sprite.create(6, 1537, 0, 0, 2);
			// "- -4" adds 4. The ball sits half the board width left of centre, plus 4, and 8
			// below the board's y.
			ballSprite.setPosition(board.x - frame[2] / 2 - -4, board.y + 3 - -5);

			Utils.reportProgress(35);
			board2 = Sprite.create(6, 1537, 0, 1, 2);
			board2.setPosition(board.x + frame[2] / 2 - -4, board.y + 3 - -5);
			System.gc();
			Utils.reportProgress(45);
			Utils.reportProgress(55);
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
		positions2 = new int[total][6];
		pendingLevels = new int[total];
		int newX = 0;
		int newY = 0;
		int emojiId = 0;
		spriteFrame = null;
		if (loadAssets) {
			Utils.reportProgress(65);

			int id = 0;
			sprites2 = new Sprite[8];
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
				sprites2[index] = Sprite.create(4, id, 0, 3, 0);
				sprites2[index + 1] = Sprite.create(4, id, 0, 4, 0);

			}
			Utils.reportProgress(90);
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
				// Reads sprites2 even when loadAssets is false, so a call with loadAssets true
				// must come first.
				spriteFrame = sprites2[emojiId].animation.frames;
				int side = 1 + (rnd.nextInt() & 0x7fffffff) % 4;
				switch (side) {
				case 1: // Top
					if ((rnd.nextInt() & 0x7fffffff) % 2 == 0) {
						pendingLevels[j] = emojiId;
						// Top and bottom entries pick either the left band (24 to 64 minus the
						// width) with the even sprite, or 88-128 with the odd sprite. Sprite
						// parity therefore follows the screen half.
						newX = 24 + (rnd.nextInt() & 0x7fffffff) % (64 - spriteFrame[2] - 24 + 1);
					} else {
						pendingLevels[j] = emojiId + 1;
						newX = 88 + (rnd.nextInt() & 0x7fffffff) % 41;
					}
					// Each entry starts just off screen: above (-height), below (143), right (152)
					// or left (-width).
					newY = -spriteFrame[3];
					break;
				case 2: // Right
					pendingLevels[j] = emojiId + 1;
					newX = 152;
					newY = 15 + (rnd.nextInt() & 0x7fffffff) % (128 - spriteFrame[3] - 15 + 1);
					break;
				case 3: // Bottom
					if ((rnd.nextInt() & 0x7fffffff) % 2 == 0) {
						pendingLevels[j] = emojiId;
						newX = 24 + (rnd.nextInt() & 0x7fffffff) % (64 - spriteFrame[2] - 24 + 1);
					} else {
						pendingLevels[j] = emojiId + 1;
						newX = 88 + (rnd.nextInt() & 0x7fffffff) % 41;
					}
					newY = 128 + 15;
					break;
				case 4: // Left
					pendingLevels[j] = emojiId;
					newX = -spriteFrame[2];
					newY = 15 + (rnd.nextInt() & 0x7fffffff) % 114;
					break;
				}

				int minAngle, maxAngle;
				int itemRnd = 0;
				// Each quadrant gets a 50-degree cone aimed at the centre. The y velocity is
				// negated below, so 290-340 moves right and down from the top-left. A start
				// exactly on x or y 64 matches no quadrant and keeps angle 0.
				if (newX < 128 / 2 && newY < 128 / 2) {
					minAngle = 290;
					maxAngle = 340;
					itemRnd = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX > 128 / 2 && newY < 128 / 2) {
					minAngle = 200;
					maxAngle = 250;
					itemRnd = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX > 128 / 2 && newY > 128 / 2) {
					minAngle = 110;
					maxAngle = 160;
					itemRnd = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}
				if (newX < 128 / 2 && newY > 128 / 2) {
					minAngle = 20;
					maxAngle = 70;
					itemRnd = minAngle + (rnd.nextInt() & 0x7fffffff) % (maxAngle - minAngle + 1);
				}

				positions2[j][4] = newX;
				positions2[j][5] = newY;

				// Speed is 20-35. The result is divided by 1000 and cut to short.
				int speed = 20 + (rnd.nextInt() & 0x7fffffff) % (35 - 20 + 1);

				positions2[j][0] = (short) (speed * Utils.cosTable(itemRnd) / 1000);
				positions2[j][1] = (short) (-speed * Utils.sinTable(itemRnd) / 1000); // Inverted Y velocity
			}
		}

		// Shuffle
		int randomIndex = 0;
		for (int i = 0; i < positions2.length; ++i) {
			// All six fields and pendingLevels move together, so each item keeps its sprite.
			// Fields 2 and 3 are still zero here.
			randomIndex = 0 + (rnd.nextInt() & 0x7fffffff) % (positions2.length - 1 - 0 + 1);

			// Swap
			int tempX = positions2[i][0];
			int tempY = positions2[i][1];
			int tempW = positions2[i][2];
			int tempH = positions2[i][3];
			int tempRotX = positions2[i][4];
			int tempRotY = positions2[i][5];
			int temp = pendingLevels[i];

			positions2[i][0] = positions2[randomIndex][0];
			positions2[i][1] = positions2[randomIndex][1];
			positions2[i][2] = positions2[randomIndex][2];
			positions2[i][3] = positions2[randomIndex][3];
			positions2[i][4] = positions2[randomIndex][4];
			positions2[i][5] = positions2[randomIndex][5];
			pendingLevels[i] = pendingLevels[randomIndex];

			positions2[randomIndex][0] = tempX;
			positions2[randomIndex][1] = tempY;
			positions2[randomIndex][2] = tempW;
			positions2[randomIndex][3] = tempH;
			positions2[randomIndex][4] = tempRotX;
			positions2[randomIndex][5] = tempRotY;
			pendingLevels[randomIndex] = temp;
		}
	}

	/** Reloads every item sprite through {@link #reloadSprite(Sprite)}. */
	private static final void reloadSprites() {
		if (sprites2 == null) {

			return;
		}
		for (int i = 0; i < sprites2.length; ++i)
			sprites2[i] = reloadSprite(sprites2[i]);
	}

	/** Drawing hook: renders the round state into {@code g}. */
	private static final void paintScreen(Graphics g) {
		fillBackground(g, 9671620);

		// The phase picks the layer: 0 draws the flying items, 1 the board with a symbol, 2 the
		// cursor digit and timer, 3 the real count.
		if (phase == 1) {
			drawSpriteOffset(g, board, 5, 4);
			drawSymbol(g, board.x - 6 - -4, board.y + 3 - -5, 3, 0);
		}

		if (phase == 0) {
			for (int i = 0; i < pendingLevels.length; i++) {
				sprites2[pendingLevels[i]].draw(g, positions2[i][4], positions2[i][5]);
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
			Utils.drawFrame(g, 54, 0, fontHeight, 128, 128, 0, 3);
			drawSpriteOffset(g, board, 5, 4);
			drawNumber(g, bonus, board.x - 6 - -4, board.y + 3 - -5, 3, 0);
		}
	}

	/** Advances the round by {@code dt} milliseconds. */
	private static final void tick(long dt) {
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
				Utils.copyGrid(backupGrid);

				GameBoard.hasWon = true;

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
					for (int i = 0; i < sprites2.length; i++) {
						sprites2[i].update(dt);
					}
					for (int i = 0; i < activeIndex; ++i) {
						moveSprite(i, dt);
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
						findTarget();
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
			if (keyPressed(3)) {
				if (cursorPos == 9) {
					cursorPos = 0;
				} else
					cursorPos++;

			}
			if (keyPressed(2)) {
				if (cursorPos == 0)
					cursorPos = 9;
				else
					cursorPos--;

			}

			if ((keyPressed(4) || keyPressed(5))) {
				animating = false;

				if (mode == 3) {
					Utils.copyGrid(boardGrid);
					GameBoard.hasWon = false;
					finished = false;
					// An exact guess scores 750. Otherwise findTarget takes 250 per step of
					// distance, and a negative result is raised to 0. For real count 5, a guess of
					// 0 gives -500 and is stored as 0.
					if (bonus == cursorPos) {
						bonus3 = 750;
					} else {
						findTarget();
						if (bonus3 < 0) {
							bonus3 = 0;
						}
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
						Utils.copyGrid(boardGrid);
						GameBoard.hasWon = false;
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
	 * distance.
	 */
	private static final void findTarget() {
		int index = bonus;

		// index walks down from the real count while index2 mirrors it above (index2 = 2*bonus -
		// index), so each step i tests both digits at distance i. For bonus 5 and cursor 7: i=0
		// tests 5, i=1 tests 4/6, i=2 tests 3/7, giving 750 - 2*250 = 250.
		for (int i = 0; i <= Math.max(Utils.measure(bonus - 0), Utils.measure(bonus - 9)); i++) {
			int index2 = index + 2 * (bonus - index);
			if (index == cursorPos && index >= 0 || index2 == cursorPos && index2 >= 0) {
				bonus3 = 750 - (bonus - index) * 250;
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
			for (int i = 0; i <= Math.max(Utils.measure(bonus - 0), Utils.measure(bonus - 9)); i++) {
				int index2 = index + 2 * (bonus - index);

				// The index >= 0 tests mean an unset guess of -1 never matches, so no setTimer
				// call is made for that item.
				if (index == guesses[j] && index >= 0 || index2 == guesses[j] && index2 >= 0) {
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
		if (activeIndex < positions2.length) {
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
					if (positions2.length - activeIndex == 3) {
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
		if (positions2[positions2.length - 1][4] > -(spriteFrame[2] / 2) && positions2[positions2.length - 1][4] < 128 + (spriteFrame[2] / 2)
				&& positions2[positions2.length - 1][5] > -(spriteFrame[3] / 2) && positions2[positions2.length - 1][5] < 128 + (spriteFrame[3] / 2))
			return true;
		else
			return false;
	}

	/**
	 * @return {@code true} when any item is inside the play area.
	 */
	private static final boolean anyInBounds() {
		for (int i = 0; i < positions2.length; i++) {
			if (positions2[i][4] > -(spriteFrame[2] / 2) && positions2[i][4] < 128 + (spriteFrame[2] / 2)
					&& positions2[i][5] > -(spriteFrame[3] / 2) && positions2[i][5] < 128 + (spriteFrame[3] / 2))
				return true;
		}
		return false;
	}

	/**
	 * Advances one item by {@code dt} milliseconds.
	 *
	 * @param index Item index in {@link #positions2}.
	 * @param dt Frame delta in milliseconds.
	 */
	public static final void moveSprite(int index, long dt) {
		// Current velocity and accumulated time give the step to move
		int newVx = positions2[index][0];
		int newVy = positions2[index][1];
		positions2[index][2] += dt;
		positions2[index][3] += dt;
		// Only whole units move; the time they took is taken back from the remainder. With vx 30
		// and 50 ms stored: x2 = 30*50/1000 = 1, remainder 50 - 1000/30 = 17 ms for the next
		// frame.
		int x2 = newVx * positions2[index][2] / 1000;
		int y2 = newVy * positions2[index][2] / 1000;

		if (newVx != 0) {
			positions2[index][2] -= (short) ((x2 * 1000) / newVx);
		} else
			positions2[index][2] = 0;
		if (newVy != 0) {
			positions2[index][3] -= (short) ((y2 * 1000) / newVy);
		} else
			positions2[index][3] = 0;

		positions2[index][4] += x2;
		positions2[index][5] += y2;
	}

	/**
	 * Sets up the board sprites and, in mode 3, the buttons.
	 *
	 * @param loadAssets Loads the sprites when {@code true}.
	 */
	private static final void setupMenu2(boolean loadAssets) {
		if (loadAssets) {

			loadImageSet(0);
			loadImages(new byte[] { 0 });
			loadGaugeImages();

			board = Sprite.create(4, 1029, 0, 10, 2);
			board.setPosition(64, 118);

			Utils.reportProgress(20);
			player = Sprite.create(5, 1281, 0, 9, 2);
			player.setPosition(64, 63);
			Utils.reportProgress(30);
			board2 = Sprite.create(4, 1030 + (0 + (rnd.nextInt() & 0x7fffffff) % 4), 0);
			Utils.reportProgress(40);
			System.gc();

			if (mode == 3) {
				// Mode 3 needs three extra slots for the second button set that buildButtons
				// fills.
				sprites = new Sprite[3 + 3];
			} else
				sprites = new Sprite[3];
			if (mode == 3)
				buildButtons(true);
			Utils.reportProgress(90);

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
		int score = 0;
		// measure 45 gives 45/20 = 2, so the result is 3. Any value under 20 still gives 1.
		score = (Utils.measure(D) / 20);

		return 1 + score;
	}

	/**
	 * Reloads the button sprites and creates them for the selected item type;
	 * mode 3 adds a second set.
	 *
	 * @param withAssets Reports loading progress when {@code true}.
	 */
	private static final void buildButtons(boolean withAssets) {
		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = reloadSprite(sprites[i]);
		}
		if (withAssets) {
			Utils.reportProgress(45);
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
			Utils.reportProgress(55);
		sprites[1] = Sprite.create(0, 0 + itemTypes[selectedIndex], 10, 17 + itemTypes[selectedIndex], 2);

		sprites[1].setPosition(buttonLeft, buttonSpan);

		if (withAssets)
			Utils.reportProgress(65);
		sprites[2] = Sprite.create(0, 0 + itemTypes[selectedIndex], 11, 17 + itemTypes[selectedIndex], 2);

		sprites[2].setPosition(buttonLeft, buttonSpan);

		if (withAssets)
			Utils.reportProgress(75);
		if (mode == 3) {
			int panelH = boxHeight;
			ballWidth = 128 / 2;
			// For item type 0 (box 18) this is 140 - 18 = 122, the same y the board gets below.
			baseY = 128 - 10 - panelH + 22;

			ballWidth = ballWidth - 44;

			sprites[3] = Sprite.create(1, 256, 5, 26, 2);
			sprites[3].setPosition(ballWidth, baseY);
			if (withAssets)
				Utils.reportProgress(80);
			sprites[4] = Sprite.create(1, 256, 6, 25, 2);
			sprites[4].setPosition(ballWidth, baseY);
			if (withAssets)
				Utils.reportProgress(85);
			sprites[5] = Sprite.create(1, 256, 7, 25, 2);
			sprites[5].setPosition(ballWidth, baseY);
		} else {
			ballWidth = 128 - buttonLeft;
			baseY = buttonSpan;
		}

		board.setPosition(64, 118 - boxHeight + 22);
	}
}
