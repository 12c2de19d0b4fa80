import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
	public static Random random = new Random();

	public static boolean statusFlag1;
	public static boolean statusFlag2;
	public static boolean statusFlag3;
	public static boolean checkpointReached;
	private static byte spare;
	public static boolean statusFlag5;
	public static boolean statusFlag6;
	private static int auxValue;

	// Set while the backup grid is applied to the board
	private static boolean hasWon;

	// Height of the number font in pixels
	public static int fontHeight;

	public static int statusValue1;
	public static int statusValue2;
	public static int statusValue3;
	public static int statusValue4;
	public static int statusValue5;
	public static int statusValue6;

	public static byte useCompactGrid;

	// Game mode of the current round
	public static byte mode;
	public static byte buttonIndex;
	public static byte pairIndex;

	// Number of selected items
	public static byte itemCount;

	public static int[] valueTable;
	public static long[] timeTable;

	// Item types array
	public static byte[] itemTypes;

	// Pairs of entries in itemTypes
	public static byte[][] frameTable;

	// Items to drop => index in itemTypes
	private static byte[] itemOrder;

	public static boolean[] flagTable;
	public static byte[] byteTable;
	public static Image panelImage;
	private static byte firstSide;
	public static int statusCode;
	public static int bonus3;

	// Flag to indicate if the item has been released
	public static boolean allPlaced;

	// Adds a random offset to the item movement
	public static boolean jitterOn;

	private static boolean confirmShown;

	public static Sprite firstSprite;
	public static Sprite secondSprite;

	// Sprite carrying the item to drop
	private static Sprite ballSprite;

	/**
	 * The marker to draw
	 */
	private static Sprite ballSprite2;

	// Item sprites
	private static Sprite[] sprites;

	private static int[] keyMap;

	// Display elements
	private static Image backgroundImage;
	private static Image backBuffer;
	private static Image floatImage;

	private static int accumX;
	private static int accumY;

	private static int phaseTimer;
	private static int delay;
	private static int anchorTimer;

	// Current item to drop
	public static int activeIndex;

	public static int chosenLevel;

	private static int bonus;
	private static int moveSpeid;
	private static int prevY;

	private static int currentSlot;
	private static int hitIndex;

	// Ground level of the falling items
	private static int drawY;

	// Step of the falling item per update
	private static int ballWidth;
	private static int baseY;

	private static int buttonLeft;
	private static int buttonSpan;

	// Current turn phase
	private static int phase;

	private static Animation[][] cellGrid;

	public static Sprite[] effects;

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

	private static byte[] keyBuffer;

	public static int labelOffset;
	public static boolean statusFlag4;

	private static int[] timerSeconds;
	private static boolean[] timerExpired;

	public static Sprite[] choiceSprites;
	public static byte choiceIndex;
	private static int layoutParam;
	public static byte menuState;
	public static int statusValue7;
	public static int[][] boardGrid;
	private static int[][] backupGrid;

	/**
	 * Per-frame handler of the turn states
	 * 
	 * @param deltaMs Length of the time frame since the last update in ms
	 */
	private static final void updateTick(long deltaMs) {

		// Key 4 or 5 during play ends the turn early. Mode 1 switches to backupGrid and waits for
		// a choice in state 8. The other modes close the turn at once.
		if (statusCode == 5 && (isKeyDown(4) || isKeyDown(5))) // key pressed while playing
		{
			releaseKeys();
			Utils.beep();

			if (mode == 1)
			{
				statusFlag4 = true;
				statusCode = 8;
				Utils.applyGrid(backupGrid);

				hasWon = true;

				return;

			} else {

				deactivateGroup(buttonIndex);

				if (allPlaced)
					if (mode == 2)
					{
						applyTimerToGroup(pairIndex, bonus3);
					} else
						setTimer(buttonIndex, bonus3);

				if (countActive() > 0)
					showMessage(46, -1);

				statusCode = 6;

				return;
			}

		}

		// The board grid is restored before any timer changes, so hasWon and statusFlag4 are
		// cleared together with it.
		if (statusCode == 8 && menuState == 3 && (isKeyDown(5) || isKeyDown(4))) // ask to confirm
		{
			Utils.applyGrid(boardGrid); // restore the board
			hasWon = false;
			statusFlag4 = false;

			Utils.beep();

			buttonIndex = orderOfSprite(choiceSprites[choiceIndex]);

			if (allPlaced)
			{
				setTimer(buttonIndex, bonus3);
				adjustSlotTimer(buttonIndex, -1);
				if (countActive() == 2) {
					deactivateGroup(buttonIndex);
					buttonIndex = nextActive(buttonIndex);
					setTimer(buttonIndex, pickMissingValue());
				}

			} else {
				setTimer(buttonIndex, pickMissingValue());
				if (countActive() > 2)
					addSlotTimer(buttonIndex, -1);
				else {
					deactivateGroup(buttonIndex);
					buttonIndex = nextActive(buttonIndex);
					setTimer(buttonIndex, bonus3);
					adjustSlotTimer(buttonIndex, -1);

				}
			}

			removeItem(choiceSprites[choiceIndex]);
			deactivateGroup(buttonIndex);
			statusCode = 6;

			return;
		}

		if (statusCode == 2) // GO_INIT
		{
			allPlaced = false;
			clearTimers();
			currentSlot = -1;
			hitIndex = -1;
			checkpointReached = false;
			delay = 0;
			jitterOn = true;
			confirmShown = false;

			// modes 0 and 3: in some turns a stop point is picked in the countdown
			if ((mode == 3 || mode == 0) && phaseTimer > 1 && (Utils.abs(random.nextInt() % 100)) <= 30) {
				delay = Utils.abs(random.nextInt() % (phaseTimer - 1));
			}

			phaseTimer = pickRandomDelay();

			currentSlot = allocTimer(0, false, 1, 1000, phaseTimer);

			bonus3 = pickTimeLimit();

			spawnTarget();
			firstSprite.animation.setSequence(8);
			secondSprite.animation.setSequence(6);

			if (mode == 1)
				layoutSlots(layoutParam);

		}

		if (statusCode == 5) // GO_PLAY
		{

			if (!checkpointReached && !confirmShown
					&& (useCompactGrid == 1 && mode == 3 || useCompactGrid == 0 && mode == 0 || useCompactGrid == 0 && mode == 1))
				Utils.showCountdown(1000 * (phaseTimer - timerSeconds[currentSlot]));

			updateTimer(currentSlot, deltaMs);

			if (jitterOn) {
				// Java's % keeps the sign, so each jitter step is -4..4.
				ballWidth = (random.nextInt() % 5);
				baseY = (random.nextInt() % 5);
			} else {
				ballWidth = 0;
				baseY = 0;
			}

			if (allPlaced == false) {
				if (!confirmShown && delay > 0 && timerSeconds[currentSlot] == delay) {
					confirmShown = true;
					jitterOn = false;
					firstSprite.animation.stop();

					Utils.beep();
				}

				// The pause lasts until the timer reaches delay + 1. With delay = 3, 2500 > 3000
				// fails at 3 s and 3500 > 3000 holds at 4 s.
				if (confirmShown && (timerSeconds[currentSlot] * 1000 - 500) > (delay * 1000)) {
					confirmShown = false;
					delay = 0;
					jitterOn = true;
					firstSprite.animation.start();
					firstSprite.animation.setSequence(8);
				}

				// Expiry is ignored while paused. The item is then released, and the turn ends
				// once bonus3 is 0.
				if (!confirmShown && timerExpired[currentSlot]) {
					Utils.beep();

					allPlaced = true;
					firstSprite.animation.stop();
					firstSprite.animation.setLooping(true);
					secondSprite.animation.restart();
					jitterOn = false;
				}
			}

			if (allPlaced) {
				// Each update lowers the ground line by 2 until it reaches 42.
				if (drawY > 42)
					drawY -= 2;

				if (hitIndex >= 0)
					updateTimer(hitIndex, deltaMs);

				firstSprite.update(deltaMs);
				secondSprite.update(deltaMs);

				if (bonus3 == 0) {
					deactivateGroup(buttonIndex);

					if (mode == 0 && countActive() > 0)
						showMessage(20, -1);

					if (mode == 2 && countActive() > 0)
						showMessage(47, -1);

					statusCode = 6;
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
	private static final void setupLevel2(boolean initialize) {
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
			moveSpeid = 0 + (random.nextInt() & 0x7FFFFFFF) % 41;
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
			firstSprite = Sprite.createIndexed(5, 1282, 0, 0, 2);
			secondSprite = Sprite.createIndexed(5, 1282, 0, 1, 2);

			Utils.setProgress(30);

			frameData = firstSprite.animation.frameRect;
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
					byte tpl = -1;
					short gfxId;

					if (mode == 2)
					{
						// Item 0 uses frameTable row firstSide and item 1 the other of rows 0 and
						// 1.
						gfxId = toImageId(itemTypes[frameTable[i == 0 ? firstSide : (firstSide == 0 ? 1 : 0)][0]]);
					} else
						gfxId = toImageId(itemTypes[itemOrder[i]]);

					short[] animationSet = null;
					if (gfxId != 0) {
						animationSet = new short[1];
						animationSet[0] = gfxId;
						tpl = 9;
					}

					itemImages[i] = Utils.loadImage((short) 24578, tpl, animationSet);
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
			ballSprite2 = Sprite.create(4, 1040, 0);

			Utils.setProgress(90);
		}

		// Also runs when initialize is false. It then needs ballSprite, frameData and floatImage
		// from an earlier load, and releaseLevelData nulls frameData.
		resetTurn();
	}

	private static final void resetTurn() {
		bonus3 = 0;
		allPlaced = false; // item is to be dropped
		// Release stays blocked until updateTurn sees the carrier on screen.
		confirmShown = true;
		phaseTimer = 0;
		delay = 0;
		accumX = 0;
		accumY = 0;

		if (mode != 3)
			chosenLevel = 0;

		ballFrameData = ballSprite.animation.frameRect;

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

		// (1 - 0) / 1 + 1 = 2, so startLeft is 0 or 1. Line 568 gives 0..5 s the same way.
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
				moveSpeid = 0 + (random.nextInt() & 0x7FFFFFFF) % 41;
			}

			if ((0 + (random.nextInt() & 0x7FFFFFFF) % ((1 - 0) / 1 + 1)) == 0)
				ballSprite2.animation.setSequence(5);
			else {
				ballSprite2.animation.setSequence(4);
				// The sign of the drift follows the marker direction. paintLevel draws the
				// absolute value.
				moveSpeid *= -1;
			}

			ballSprite2.animation.restart();
			short[] animationSet = ballSprite2.animation.frameRect;
			short itemHeight = animationSet[3];

			ballSprite2.setPosition(12, (128 - frameData[3] + 12 - itemHeight) + offsetY + itemHeight / 5);
		}

		phaseTimer = 0 + (random.nextInt() & 0x7FFFFFFF) % ((5 - 0) / 1 + 1);
		// updateTurn holds the carrier still until this wait, 0..5000 ms, has passed.
		phaseTimer *= 1000; // Transform in ms
		delay = 0;
		phase = 0;
	}

	private static final void buildSlotBounds() {
		// Widths of the slots from the centre outwards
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

	private static final void paintLevel(Graphics graphics) {
		graphics.setColor(16754757);
		// The area above the ground, 128 + offsetY - frameData[3] pixels high, gets one colour and
		// the rest another. The clip is reset afterwards so the later drawing is not cut off.
		graphics.setClip(0, 0, 128, 128 + offsetY - frameData[3]);
		graphics.fillRect(0, 0, 128, 128 + offsetY - frameData[3]);
		graphics.setColor(13393983);
		graphics.setClip(0, 128 + offsetY - frameData[3], 128, 128 - (128 + offsetY - frameData[3]));
		graphics.fillRect(0, 128 + offsetY - frameData[3], 128, 128 - (128 + offsetY - frameData[3]));
		graphics.setClip(0, 0, 128, 128);

		paintDecor(graphics);

		if (mode != 3)
			graphics.drawImage(floatImage, 0, 128 - frameData[3] - floatImage.getHeight(), 20);
		else
			graphics.drawImage(floatImage, 0, 128 - frameData[3] - 18 - floatImage.getHeight(), 20);

		firstSprite.paint(graphics);
		secondSprite.paint(graphics);
		ballSprite.paint(graphics);
		ballSprite2.paint(graphics);

		if (mode == 3) {
			drawPanel(graphics, 75, 0, (byte) -1, 20);
			drawPanel(graphics, 64, 110, (byte) -1, 17);
			graphics.drawImage(backgroundImage, 128 - 3 * backgroundImage.getWidth() / 2,
					(18 - backgroundImage.getHeight()) / 2, 20);
			graphics.drawImage(backBuffer, (128 + panelImage.getWidth()) / 2 - backBuffer.getWidth() + 0,
					128 - panelImage.getHeight() / 2, 6);
			Utils.drawNumber(graphics, chosenLevel, 92, (18 - fontHeight) / 2 + 0, 17);
			Utils.drawNumber(graphics, bonus, 64, 110 + (18 - fontHeight) / 2, 24);
		}

		// Speed shown above the marker
		short[] markerFrame = ballSprite2.animation.frameRect;
		drawValue(graphics, Utils.abs(moveSpeid), 0 + markerFrame[2] / 2,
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
	private static final void updateTurn(long deltaMs) {

		if (statusCode == 5) // GO_PLAY
		{
			checkPlayerStart();

			// The item can only be released while the carrier is on screen
			if (ballSprite.x + 15 > 0 && ballSprite.x - 14 < 128)
				confirmShown = false;
			else
				confirmShown = true;

			ballSprite2.update(deltaMs);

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
				if (anchorTimer >= 2 * 1000) {
					activeIndex++;

					phase = 1;

					bonus3 = 0;

					return;
				}

				anchorTimer += deltaMs;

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
						// bonusScore. On failure the total is paid to buttonIndex.
						if (chosenLevel >= bonus)
						{
							showMessage(29, -1);
							statusCode = 4;

							bonusScore += chosenLevel;

						} else
						{
							showMessage(18, -1);

							if (bonusScore != 0) // Add points to current selected item
								setTimer(buttonIndex, bonusScore);

							deactivateGroup(buttonIndex);

							statusCode = 6;
						}
					}

				} else {
					phase = 2;

					if ((activeIndex == 1 && mode == 2)
							|| (mode == 0 && countActive() != 1))
						showMessage(19, -1);

					statusCode = 4;
				}
			}

			// This step is skipped in the frame where phase 1 set statusCode to 4 or 6.
			if (phase == 2 && statusCode == 5) {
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
					applyTimerToGroup(pairIndex, chosenLevel);
					deactivateGroup(frameTable[pairIndex][0]);
					deactivateGroup(frameTable[pairIndex][1]);

					if (activeIndex == 1)
						resetTurn();

					statusCode = 6;
					return;
				}

				if (mode == 0)
				{
					setTimer(buttonIndex, chosenLevel);
					deactivateGroup(buttonIndex);

					if (countActive() != 0)
						resetTurn();

					statusCode = 6;
				}
			}
		}
	}

	private static final void checkPlayerStart() {
		if ((isKeyDown(4) || isKeyDown(5))) {
			if (statusCode == 5 && !allPlaced && !confirmShown) {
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
			anchorTimer = 0;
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

			// Entries that are 0 mark unused positions. paintLevel skips them the same way, and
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
		// vertical speed is prevY, which setupLevel2 sets to 85 px/s.
		int dx = moveSpeid + (20 * (ballSprite.speedX < 0 ? -1 : 1));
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
	 * @param bOnT True if the graphics have to be loaded
	 */
	private static final void loadAssets(boolean bOnT) {
		if (bOnT) {
			try {
				loadImageSet(0);
				backgroundImage = Image.createImage("/o1.png");
				Utils.setProgress(20);
				backBuffer = Image.createImage("/o2.png");
			} catch (IOException ex) {
			}

			firstSprite = Sprite.create(1, 256, 0);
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

		moveSpeid = 20;
		prevY = 100;
		jitterOn = true;
		confirmShown = false;
	}

	private static final void releaseKeyBuffer() {
		keyBuffer = null;
	}

	private static final void initKeyBuffer() {
		keyMap = new int[26];
		keyBuffer = new byte[13];

		// Every key slot starts at -1. keyMap has two blocks of 13.
		for (int i = 0; i < 13; i++) {
			keyMap[i] = -1;
			keyMap[13 + i] = -1;

			keyBuffer[i] = -1;
		}

	}

}
