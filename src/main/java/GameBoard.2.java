import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard{
    public static Random random = new Random();
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean paused;
    public static boolean resourcesLoaded;
    public static boolean quitRequested;
    public static int fontHeight;
    public static int menuIndex;
    public static int tickCount;
    public static int lastTick;
    public static byte modeFlag;
    public static byte mode;
    public static byte cursor;
    public static byte selectedIndex;
    public static byte choice;
    public static byte itemCount;
    public static int[] settings;
    public static long[] times;
    public static byte[] order;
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
    private static Sprite ballSprite;
    private static Sprite spareSprite;
    private static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backBuffer;
    private static Image floatImage;
    private static int phaseTimer;
    private static int delay;
    public static int activeIndex;
    public static int chosenLevel;
    private static int bonus;
    private static int current;
    private static int centerSlot;
    private static int cursorX;
    private static int cursorY;
    private static int drawX;
    private static int drawY;
    private static int phase;
    public static Sprite[] effects;
    public static int[][] grid;
    public static Graphics screenGraphics;
    private static boolean[] revealed;
    private static int hits;
    private static boolean flagX;
    public static int bonusTimer;
    public static int colorTheme;
    public static int frameCount;
    public static int contentHeight;
    private static boolean[] done;
    private static int pendingChoice;
    public static int nextState;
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
    private static final void init(final boolean b) {
        if (b) {
            loadResources(new byte[] { 0, 4 });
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
            initLayout(0, 128, 64, 3, true);
            GameBoard.layout[0][2] = 85;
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
        // x is anywhere from 0 to 128 inclusive. A random bit picks sequence 0 with negative speed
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
            // Obstacles are spread evenly over y 32 to 96. With three obstacles, lanes 1, 2 and 3
            // get y of 48, 64 and 80.
            n5 = 32 + n * 64 / (1 + GameBoard.sprites.length - 4);
            // pick a speed no earlier obstacle uses
            while (true) {
                final short n6 = (short)(20 + (random.nextInt() & 0x7FFFFFFF) % 11);
                boolean b2 = false;
                for (int i = 4; i < n; ++i) {
                    if (GameBoard.sprites[i].speed == n6) {
                        b2 = true;
                    }
                }
                if (!b2) {
                    s.speed = (short)(n4 * n6);
                    break;
                }
            }
        }
        else {
            // The board runs at y 25 with speed 45, faster than the 20 to 30 that obstacles start
            // with.
            n5 = 25;
            s.speed = (short)(n4 * 45);
        }
        s.offset = 0;
        s.setPosition(n2, n5);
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
            sprite.speed = (short)(-sprite.speed);
            sprite.animation.setSequence(1);
        }
        else if (sprite.y + 10 > 128 + 10) {
            sprite.y = 128;
            sprite.speed = (short)(-sprite.speed);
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
            if (sprite.speed > 0 && sprite.y + 10 > GameBoard.player.y + 6) {
                return false;
            }
            if (sprite.speed < 0 && sprite.y - 10 < GameBoard.player.y - 8) {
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
    private static final void paintScene(final Graphics g) {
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
    private static final void updateScene(final long n) {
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
                    GameBoard.sprites[j].speed = (short)(GameBoard.sprites[j].speed * 150 / 100);
                    if (GameBoard.sprites[j].speed > 270) {
                        GameBoard.sprites[j].speed = 270;
                    }
                    else if (GameBoard.sprites[j].speed < -270) {
                        GameBoard.sprites[j].speed = -270;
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
                    GameBoard.player.offset = 0;
                    GameBoard.player.speed = 0;
                    GameBoard.phase = 0;
                }
                return;
            }
            if (GameBoard.phase == 0 && (keyHeld(4) || keyHeld(5))) {
                GameBoard.phase = 1;
                return;
            }
            if (GameBoard.phase == 1) {
                if (GameBoard.player.offset == 0) {
                    // A zero offset means the jump has not begun, so the first phase 1 tick sets
                    // it to -85.
                    GameBoard.player.offset = -85;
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
                            GameBoard.player.offset = 0;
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
                // offset is nonzero only on the first tick after a hit or a board. So the
                // sequence-1 animation and the one-second vibration start once, and later ticks
                // just wait for the animation to end.
                if (GameBoard.player.offset != 0) {
                    GameBoard.player.animation.setSequence(1);
                    GameBoard.player.animation.play();
                    GameBoard.player.offset = 0;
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
    private static final void loadLevel(final boolean b) {
        if (b) {
            initStage(0);
            Utils.setProgress(5);
            loadResources(new byte[] { 0 });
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
            GameBoard.screenGraphics = GameBoard.backgroundImage.getGraphics();
            GameBoard.screenGraphics.setColor(1351212);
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
        GameBoard.flagX = false;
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
            GameBoard.screenGraphics.setClip(0, 0, x * drawX, y * drawY);
            for (int i = 1; i <= x; ++i) {
                for (int j = 1; j <= y; ++j) {
                    GameBoard.screenGraphics.drawImage(GameBoard.floatImage, (i - 1) * drawX, (j - 1) * drawY, 20);
                    // grid holds 1-based column and row numbers. updateTimers subtracts 1 before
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
            GameBoard.player = recycleSprite(GameBoard.player);
            GameBoard.board = recycleSprite(GameBoard.board);
            GameBoard.ballSprite = recycleSprite(GameBoard.ballSprite);
            GameBoard.spareSprite = recycleSprite(GameBoard.spareSprite);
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
            final short[] bounds = GameBoard.player.animation.bounds;
            if (b) {
                Utils.setProgress(70);
            }
            // x keeps the sprite's full width inside the clip, from width/2 to clipWidth-width/2.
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
                renderSprites();
            }
            else {
                animateSprites();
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
    public static final void renderSprites() {
        if (GameBoard.mode != 3) {
            // Items sit on a ring centered on the screen, starting at the top (-90), with radius
            // 42. Entries already revealed are removed again.
            initRing(itemCount, 128 / 2, 128 / 2, (short)(-90), (short)(Math.min(128, 128) / 3), true);
            updateSprites();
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
    public static final void animateSprites() {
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
     * grid, screenGraphics and revealed must be rebuilt by loadLevel before use again.
     */
    private static final void clearBuffers() {
        grid = null;
        screenGraphics = null;
        revealed = null;
    }
    private static final void paintOverlay(final Graphics g) {
        fillBackground(g, 1351212);
        if (GameBoard.phase == 3) {
            drawMenuItem(g, 128, 0, (byte)0, 24);
            drawTimer(g, GameBoard.centerSlot, 102, (18 - GameBoard.fontHeight) / 2 + 0, 24, 1, -1);
            if (GameBoard.state != 8) {
                paintSelection(g, true);
            }
        }
        if (GameBoard.phase == 4) {
            Utils.drawText(g, 54, 0, GameBoard.fontHeight, 128, 128, 0, 3);
            final short[] bounds = GameBoard.player.animation.bounds;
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
                GameBoard.screenGraphics.setClip(GameBoard.cursorX, GameBoard.cursorY, GameBoard.drawX, GameBoard.drawY);
                GameBoard.screenGraphics.drawImage(GameBoard.backBuffer, 0, 0, 20);
            }
            g.drawImage(GameBoard.backgroundImage, n3, n4, 20);
            if (GameBoard.mode == 3) {
                drawMenuItem(g, 128 / 2, 0, (byte)(-1), 17);
                Utils.drawNumber(g, GameBoard.remaining, 128 / 2, (18 - GameBoard.fontHeight) / 2, 17);
            }
        }
    }
    private static final void updateTimers(final long n) {
        handleInput();
        if (GameBoard.state == 2 && GameBoard.mode == 1) {
            layoutSlots(GameBoard.pendingChoice);
            buildLevel(false);
        }
        if (GameBoard.state == 8) {
            // Modes 1 and 3 in phase 3 flash 113, and mode 1 in phase 2 flashes 55. Other
            // combinations leave nextState alone.
            if ((GameBoard.mode != 3 && GameBoard.mode != 1) || GameBoard.phase != 3) {
                if (GameBoard.mode == 1 && GameBoard.phase == 2) {
                    updateWait(n, 55);
                }
            }
            else {
                updateWait(n, 113);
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
            GameBoard.nextState = -1;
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
            Utils.lastKey = 0;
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
    // toggles nextState between the given value and -1 every 200 ms, eight times
    private static final void updateWait(final long n, final int nextState) {
        // hits of 0 marks a fresh sequence, so the first toggle sets nextState to the given value.
        // The eighth toggle leaves it at -1. Any time beyond 200 in delay is dropped.
        if (GameBoard.hits == 0) {
            GameBoard.flagX = true;
        }
        if (GameBoard.delay < 200) {
            GameBoard.delay += (int)n;
        }
        else if (GameBoard.hits < 8) {
            GameBoard.delay = 0;
            ++GameBoard.hits;
            if (GameBoard.flagX) {
                GameBoard.flagX = false;
                GameBoard.nextState = nextState;
            }
            else {
                GameBoard.flagX = true;
                GameBoard.nextState = -1;
            }
        }
    }
}
