import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    public static Random random = new Random();
    public static boolean running;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean checkpointReached;
    private static byte subState;
    public static boolean repaintNeeded;
    public static boolean keysLocked;
    private static boolean hasWon;
    public static int score;
    public static int highScore;
    public static int frameCount;
    public static int tickCount;
    public static int round;
    public static int totalRounds;
    public static int lives;
    public static int menuIndex;
    public static byte language;
    public static byte mode;
    public static byte playerCount;
    public static byte selectedIndex;
    public static byte itemCount;
    public static int[] scores;
    public static int[] roundScores;
    public static int[] totals;
    public static long[] times;
    public static int[] bonuses;
    public static byte winner;
    public static byte[] itemTypes;
    public static boolean[] active;
    public static byte[] itemOrder;
    private static Image[] images;
    public static int state;
    public static int bonus3;
    public static boolean allPlaced;
    public static boolean needsRedraw;
    private static boolean confirmShown;
    public static Sprite player;
    public static Sprite board;
    private static Sprite[] sprites;
    // x positions at [0..19], matching y positions at [20..39]
    private static int[] keyMap;
    private static Image backgroundImage;
    private static int accumX;
    private static int phaseTimer;
    private static int delay;
    public static int activeIndex;
    public static int chosenLevel;
    private static int bonus;
    private static int moveSpeed;
    private static int current;
    private static int hitIndex;
    private static int centerSlot;
    private static int cursorX;
    private static int cursorY;
    private static int drawX;
    private static int drawY;
    // random shake offsets applied when drawing the player
    private static int ballWidth;
    private static int baseY;
    private static int phase;
    private static Sprite cursorSprite;
    public static Sprite[] effects;
    public static Graphics screenGraphics;
    private static int hits;
    private static boolean flagZ;
    public static int elapsed;
    public static int contentHeight;
    public static int gridOffset;
    public static int gridWidth;
    public static int gridHeight;
    public static boolean animating;
    private static Sprite ballSprite2;
    private static int[] costs;
    private static boolean[] done;
    private static byte slotCount;
    public static Sprite[] slots;
    public static boolean[] slotActive;
    public static byte currentSlot;
    private static int pendingChoice;
    public static int nextState;
    public static int bonusTimer2;
    public static int[][] boardGrid;
    private static int[][] backupGrid;

    private static final void tickStateMachine() {
        int i;
        if(state == 5 && (isKeyHeld(4) || isKeyHeld(5)) &&
           phase == 1) {
            // The returned value replaces centerSlot before a new timer may be allocated for the
            // confirm phase.
            centerSlot = GameBoard.freeTimer(centerSlot);
            if(mode == 3) {
                phase = 3;
                nextState = 113;
                centerSlot = GameBoard.newTimerAtValue(15);
            } else {
                phase = 2;
                nextState = 55;
            }
            // backupGrid is passed here when entering state 8, and boardGrid once the choice is
            // resolved in phase 3.
            Utils.copyGrid(backupGrid);
            hasWon = true;
            state = 8;
        }
        else if(state == 8 && (isKeyHeld(4) || isKeyHeld(5))) {
            if(phase == 2) {
                GameBoard.freeTimer(centerSlot);
                centerSlot = GameBoard.newTimerAtValue(15);
                GameBoard.delay = 0;
                GameBoard.hits = 0;
                selectedIndex = groupOf(slots[currentSlot]);
                phase = 3;
                GameBoard.startConfirm();
                GameBoard.animateSprites();
                nextState = 113;
                confirmShown = true;
            } else if(phase == 3) {
                Utils.copyGrid(boardGrid);
                hasWon = false;
                animating = false;
                nextState = -1;
                // The player's own slot takes the current bonus3 and then lowers it by one; other
                // slots go to state 4 instead of 6.
                if(slots[currentSlot] == player) {
                    GameBoard.adjustSlotTimer((int)selectedIndex, -1);
                    setTimer(selectedIndex, bonus3);
                    bonus3--;
                    state = 6;
                } else {
                    GameBoard.addSlotTimer((int)selectedIndex, -1);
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
                // group therefore receives bonus3 before all groups end.
                if(mode == 1 && GameBoard.countActive() == 1) {
                    for(i = 0; i < itemCount; i++) {
                        if(active[i]) {
                            GameBoard.setTimer((byte)i, bonus3);
                        }
                        GameBoard.deactivateGroup((byte)i);
                    }
                }
                GameBoard.freeTimer(centerSlot);
                Utils.levelCount = 0;
            }
        }
    }

    /**
     * With z false only the round flags are reset; resources loaded on an earlier call are reused.
     */
    private static final void setupLevel(boolean z) {
        if(z) {
            loadImageSet(0);
            GameBoard.loadImages(new byte[]{0});
            Utils.setProgress(20);
            byte[] setParam = new byte[2];
            setParam[0] = 0;
            setParam[1] = 4;
            for(byte b2 = 0; b2 < itemCount; b2++) {
                GameBoard.loadTiles(itemTypes[b2], setParam);
            }
            Utils.setProgress(40);
            byte b3 = itemCount;
            // Three items are laid out on a four-position ring.
            if(itemCount == 3) {
                b3 = 4;
            }
            initRing(b3, 64, 64, (short)135, (short)-1, true);
            Utils.setProgress(50);
            updateSprites();
            Utils.setProgress(60);
            try {
                backgroundImage = Image.createImage("/h6.png");
            } catch(IOException iOException0) {}
            player = Sprite.create(5, 1284, 0);
            System.gc();
            Utils.setProgress(70);
            // 20 x entries followed by the 20 matching y entries.
            keyMap = new int[40];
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
            keyMap[i] = -1;
        }
        for(int i = 0; i < 5; i++) {
            sprites[i].setPosition(-1, -1);
        }
        if(countActive() == 2) {
            // Masking with 0x7fffffff clears the sign bit, so the remainder is never negative. Two
            // active groups give 10..14 entries, three give 12..16, and any other count gives
            // 16..20. Twenty is the most the x half of keyMap can hold.
            activeIndex = 10 + (random.nextInt() & 0x7fffffff) % 5;
        } else if(countActive() == 3) {
            activeIndex = 12 + (random.nextInt() & 0x7fffffff) % 5;
        } else {
            activeIndex = 16 + (random.nextInt() & 0x7fffffff) % 5;
        }
        // Starts at 1 because entry 0 is pinned to the centre once the sort is done.
        for(int i = 1; i < activeIndex; i++) {
            keyMap[i] = 64 + random.nextInt() % 51 + 0;
            keyMap[20 + i] = 64 + random.nextInt() % 8;
        }
        int i, j;
        // Entry 0 still holds -1 here, which is below every generated y, so it stays first through
        // the sort and is then overwritten.
        int i2 = activeIndex;
        // bubble sort by y position
        do {
            j = 0;
            for(i = 0; i < i2 - 1; i++) {
                if(keyMap[20 + i] > keyMap[20 + i + 1]) {
                    int iTmp = keyMap[20 + i + 1];
                    keyMap[20 + i + 1] = keyMap[20 + i];
                    keyMap[20 + i] = iTmp;
                    j = 1;
                }
            }
        } while(j != 0);
        keyMap[0] = 64;
        keyMap[20] = 64;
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
            i2 = keyMap[i5];
            i3 = keyMap[20 + i5];
            if(i2 > 0 && i3 > 0) {
                keyMap[i5] = -1;
                keyMap[20 + i5] = -1;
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

    private static final void drawScene(Graphics graphics) {
        fillCheckerboard(graphics, 16, 16, 0, 16754331, 16737865);
        paintSlots(graphics, false, false);
        if(state == 5 && phase == 0) {
            drawButton(graphics, 0, 36, 42, 56, 43);
            int i = keyMap[0];
            int i3;
            // The image is drawn 14 px left of the centre entry, and the bonus target 14 px to its
            // right.
            graphics.drawImage(backgroundImage, i - 14, (i3 = keyMap[20] + 0), 3);
            GameBoard.drawNumber(graphics, bonus, i + 14, i3, 3, 0);
        }
        if(phase == 1) {
            // Limits drawing to the 128 by 128 play area.
            graphics.setClip(0, 0, 128, 128);
            if(activeIndex > 0) {
                for(int i = 0; i < 20; i++) {
                    int i2 = keyMap[i];
                    int i3 = keyMap[20 + i];
                    if(i2 > 0 && i3 > 0) {
                        graphics.drawImage(backgroundImage, i2, i3, 3);
                        player.draw(graphics, i2 + 5, i3 - 20);
                    }
                }
                for(int i =  0; i < 5; i++) {
                    if(sprites[i].x != -1 || sprites[i].y != -1) {
                        graphics.drawImage(backgroundImage, sprites[i].x, sprites[i].y, 3);
                        player.draw(graphics, sprites[i].x + 5, sprites[i].y - 20);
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

    private static final void updateScene(long deltaMillis) {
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
            layoutSlots(pendingChoice);
            for(int i = 0; i < itemCount; i++) {
                if(!active[i]) {
                    assignTile(itemTypes[i], 4);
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
                    assignTile(itemTypes[selectedIndex], 4);
                    slotActive[selectedIndex] = true;
                    allPlaced = true;
                    Utils.sleep(2000L);
                    return;
                }
                if(!ballSprite2.animation.isFinished()) {
                    byte b;
                    if(countActive() == 2) {
                        setTimer(selectedIndex, pickMissingValue());
                        deactivateGroup(selectedIndex);
                        setTimer(b = nextActive(selectedIndex), pickUnusedValue());
                        adjustSlotTimer((int)b, -1);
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
                    int i2 = 3 + Utils.lookup(random.nextInt() % 2);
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
            if(isKeyHeld(4) || isKeyHeld(5)) {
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

    private static final void setupMenu(boolean z) {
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
                    GameBoard.loadTiles(itemTypes[i2], setParam);
                }
            } else {
                GameBoard.loadTiles((byte)0, setParam);
                GameBoard.loadTiles((byte)1, setParam);
                GameBoard.loadTiles((byte)2, setParam);
                GameBoard.loadTiles((byte)3, setParam);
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
                updateSprites();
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
        int i = 1 + Utils.lookup(random.nextInt() % (slotCount - countClaimed()));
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

    private static final int randomSpawnCount() {
        switch(mode) {
            default:
            case 3:
                // Mode 3 and any unlisted mode give 3..15; mode 1 gives 5..15.
                return 3 + (random.nextInt() & 0x7fffffff) % 13;
            case 1:
                return 5 + (random.nextInt() & 0x7fffffff) % 11;
        }
    }

    private static final int randomBonusCount() {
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
            assignTile(indexOfSprite(slots[activeIndex]), 0);
        }
        setSpriteVelocity(player, 64, 64, moveSpeed);
        phase = 3;
        delay = -1;
        activeIndex = -1;
        hitIndex = GameBoard.freeTimer(hitIndex);
    }

    private static final void resetCursor() {
        player.setPosition(64, 64);
        player.vx = 0;
        player.vy = 0;
        phase = 0;
        ballWidth = 0;
        baseY = 0;
        initOverlay("/f1.png");
    }

    private static final void drawPlaying(Graphics graphics) {
        fillCheckerboard(graphics, 42, 25, 0, 5329348, 7039981);
        paintSlots(graphics, false, false);
        if(phase != 4) {
            player.draw(graphics, player.x + ballWidth, player.y + baseY);
            board.draw(graphics, player.x + board.x + ballWidth, player.y + board.y + baseY - 22);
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
                    GameBoard.drawNumber(graphics, bonuses[GameBoard.groupOf(slots[i])], slots[i].x, slots[i].y, 3, 1);
                }
            }
        }
        if(phase == 4) {
            drawOverlay(graphics, player.x, player.y);
        }
    }

    private static final void updatePlaying(long deltaMillis) {
        if(state == 2) {
            clearTimers();
            resetCursor();
            activeIndex = -1;
            phaseTimer = randomSpawnCount();
            delay = -1;
            board.setPosition(0, 0);
            board.vx = 0;
            board.vy = 0;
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
                        assignTile(indexOfSprite(slots[i]), 0);
                    }
                }
                allPlaced = false;
            }
            if(mode == 1) {
                bonus3 = -5;
            }
            layoutSlots(pendingChoice);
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
                player.setAnimation(7);
            } else if(player.animation.getSequence() == 7 && player.x <= 64) {
                player.setAnimation(6);
            }
            if(!player.animation.isFinished() && phaseTimer - costs[current] <= 4) {
                player.animation.reset();
            }
            player.update(deltaMillis);
            if(phase == 1 && (isKeyHeld(4) || isKeyHeld(5))) {
                if(mode == 1) {
                    selectedIndex = groupOf(slots[activeIndex]);
                    setTimer(selectedIndex, bonus3);
                    GameBoard.addFloatingText(bonus3, slots[activeIndex].x, slots[activeIndex].y);
                    // In mode 1 bonus3 starts at -5. Each hit lowers it by 5 while the lookup of
                    // the next value stays below 100.
                    if(Utils.lookup(bonus3 - 5) < 100) {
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
                    delay = Utils.lookup(random.nextInt() % 500);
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
                    resetCursor();
                    activeIndex = pickRandomSlot();
                    short nSlotX;
                    // The player stops 10 px short of the slot on the centre side. A slot at x 100
                    // gives 90, and one at x 20 gives 30. The same offset is applied on arrival
                    // below.
                    int nVx = nSlotX = slots[activeIndex].x;
                    if(nSlotX > 64) {
                        nVx -= 10;
                    } else {
                        nVx += 10;
                    }
                    setSpriteVelocity(player, nVx, slots[activeIndex].y, moveSpeed);
                    assignTile(indexOfSprite(slots[activeIndex]), 3);
                    phase = 2;
                    return;
                }
            }
            else if(phase == 2) {
                // Same arrival test as the sprite check in updateScene: the player is done once it
                // reaches or passes the slot's y on the far side of the centre line.
                if((slots[activeIndex].y > 64 && player.y >= slots[activeIndex].y) || (slots[activeIndex].y < 64 && player.y <= slots[activeIndex].y)) {
                    phase = 1;
                    player.vx = 0;
                    player.vy = 0;
                    player.x = slots[activeIndex].x;
                    if(player.x > 64) {
                        player.x -= 10;
                    } else {
                        player.x += 10;
                    }
                    player.y = slots[activeIndex].y;
                    delay = randomBonusCount();
                    hitIndex = GameBoard.freeTimer(hitIndex);
                    hitIndex = GameBoard.newTimerAtValue(delay);
                    return;
                }
            } else if(phase == 1) {
                if(current >= 0) {
                    GameBoard.updateTimer(current, deltaMillis);
                }
                // Integer gauge from 0 to 14 that grows as costs[current] rises toward phaseTimer.
                // Example: phaseTimer 10 and costs 4 give 14 - 5*14/10 = 7; costs 9 gives 14. The
                // clamp below keeps it at 14 or less.
                board.y = (short)(14 - (phaseTimer - (costs[current] + 1)) * 14 / phaseTimer);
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
                    player.vx = 0;
                    player.vy = 0;
                    phase = 4;
                    Utils.sleep(2000L);
                    assignTile(indexOfSprite(slots[activeIndex]), 4);
                    slotActive[activeIndex] = true;
                    return;
                }
            } else if(phase == 4) {
                updateOverlay(deltaMillis);
                if(!ballSprite2.animation.isFinished()) {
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
                        selectedIndex = groupOf(slots[activeIndex]);
                        if(countActive() == 2) {
                            setTimer(selectedIndex, pickMissingValue());
                            deactivateGroup(selectedIndex);
                            selectedIndex = nextActive(selectedIndex);
                            bonuses[selectedIndex] = 0;
                            setTimer(selectedIndex, pickUnusedValue());
                            adjustSlotTimer((int)selectedIndex, -1);
                        } else {
                            setTimer(selectedIndex, pickMissingValue());
                            addSlotTimer((int)selectedIndex, -1);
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
                if(i == 0 || i2 == 0 || (player.vx > 0 && i < 0) || (player.vx < 0 && i > 0) || (player.vy > 0 && i2 < 0) || (player.vy < 0 && i2 > 0)) {
                    resetCursor();
                    return;
                }
                return;
            }
        }
    }

    private static final void setupGame(boolean z) {
        if(z) {
            loadImageSet(0);
            player = Sprite.create(4, 1042, 0);
            board = Sprite.create(5, 1285, 0);
            Utils.setProgress(20);
            if(mode == 1) {
                initRing(itemCount, 64, 64, (short)-90, (short)42, true);
                nextState = 55;
                Utils.setProgress(60);
                updateSprites();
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

    private static final void spawnTarget() {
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

    private static final void drawCursor(Graphics graphics) {
        fillCheckerboard(graphics, 42, 25, 0, 16751848, 16747488);
        if(state != 8) {
            player.draw(graphics, cursorX + ballWidth, cursorY + baseY);
            if(allPlaced) {
                if(board != null) {
                    board.draw(graphics, cursorX, cursorY);
                }
                if(hitIndex >= 0) {
                    // While a hit timer exists, the displayed number follows its running cost.
                    bonus3 = costs[hitIndex];
                }
                drawNumber(graphics, bonus3, drawX, drawY, 33, 0);
            }
        }
    }

}
