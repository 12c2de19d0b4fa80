import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {

    public static Random random = new Random();
    public static int gameStage;
    public static boolean soundOn;
    public static boolean musicOn;
    private static boolean settingsPending = true;
    private static byte firstRun;
    private static boolean hasSave;
    public static boolean ready;
    private static boolean levelDone;
    public static boolean loaded;
    private static boolean hasWon;
    public static int fontHeight;
    public static int lineHeight;
    public static int ammo;
    public static int phase2;
    public static int gaugeX;
    public static int barValue;
    public static int clipWidth;
    public static int coins;
    public static int combo;
    public static int bonus2;
    public static int count;
    public static byte modeFlag;
    public static byte mode;
    public static byte cursor;
    public static byte cellCount;
    public static byte selectedIndex;
    public static byte choice;
    public static byte itemCount;
    public static int[] bestTimes;
    public static long[] times;
    public static int[] bonuses;
    public static int cursorX2;
    public static int currentTime;
    public static boolean hardMode;
    public static boolean[] active;
    public static byte[][] frameTable;
    private static byte[] sequence;
    private static Image[] icons;
    public static Image background2;
    private static boolean menuOpen;
    private static byte firstSide;
    public static int state;
    public static int bonus3;
    public static boolean finished;
    private static boolean confirmShown;
    private static int phase;
    public static Sprite effect;
    public static Sprite cursor2;
    public static Sprite[] effects;
    private static long[] delays;
    private static boolean flagX;
    private static short[] frameData;
    private static int gravity;
    private static int frameCounter;
    private static int[] pendingLevels;
    private static boolean ended;
    private static boolean flagZ;
    public static int barWidth;
    public static int cellWidth;
    public static Image[][] digitImages;
    public static int currentMap;
    private static short codeValue;
    public static int elapsed;
    public static int bonusTimer;
    public static int frameCount;
    public static int gridHeight;
    public static byte kind;
    public static boolean showCounter;
    private static Image[] itemImages2;
    public static boolean animating;
    public static boolean pausedP;
    private static long menuTimer;
    private static String[] imagePaths;
    private static boolean messageShown;
    public static int[][] boardGrid;
    public static int[][] altTileLayout;
    private static long phaseTimer2;
    public static Image splashImage;
    public static Image logoImage;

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
     * Draws each character in its own cell, cellWidth apart and centred in the cell. measureDigits
     * must have run for font i first.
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
            x2 += cellWidth;
        }

        for (int j = 0; j < len; j++) {
            // Each character is passed to drawNumber as its own one-digit number.
            drawNumber(g, (byte) Character.digit(text.charAt(j), 10), x2, y, a, i);
            x2 += cellWidth;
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
                    if (itemImages2[idx[i]] != null) {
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
     * animate and paused double as visibility flags for the left and right icons, which
     * updateBlink toggles.
     */
    private static final void setupMenu(int type1, int type2, boolean animate, boolean paused) {
        menuTimer = 0L;
        animating = animate;
        pausedP = paused;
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
            if (pausedP) {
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
                if (pausedP) {
                    pausedP = false;
                } else {
                    pausedP = true;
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
                hasSave = checkSave();
                Utils.setup();
                Sprite.clearAll();
                Utils.load();
                Utils.place(0, 0);
                fontHeight = Utils.levelCount();
                lineHeight = fontHeight + 1;
                phase2 = 119;
                Utils.prepare();
                Utils.finish();
                Utils.setStage(7);
                Utils.loadGrid(boardGrid);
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
                    initMenu(gridHeight, kind);
                }
                break;

            case 5:
                advancePhase(elapsed, 20);
                break;

            case 8:
                System.gc();
                Utils.setState((byte) 2);
                Utils.setStep(5);
                Utils.setStage(4);
                Utils.setStep(10);
                Utils.setStage(0);
                Utils.setStep(15);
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
                if (!Utils.unlocked[cellCount][mode]) {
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
                setFlag(true);
                gameStage = 25;
                Utils.commit();
                Utils.setState((byte) 1);
                System.gc();
                break;

            case 12:
                // Only states 4, 5, 6 and 8 may restart. A true result abandons the rest of this
                // update.
                if (state == 5 || state == 4 || state == 8 || state == 6) {
                    if (tryRestart()) {
                        return;
                    }
                } else if (state != 10) {
                    pausedP = false;
                }

                switch (cellCount) {
                    case 0:
                        updateScene(elapsed);
                        break;
                    case 1:
                        updateScene2(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 2:
                        updatePlaying(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 3:
                        updateTick(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 4:
                        updateTurn(elapsed);
                        break;
                    case 5:
                        updateGame2(elapsed);
                        break;
                    case 6:
                        updateRound(elapsed);
                        break;
                    case 7:
                        updateTimers(elapsed);
                        tickSprites(elapsed);
                        break;
                    case 8:
                        tick(elapsed);
                        break;
                    case 9:
                        updateMenu(elapsed);
                        break;
                    case 10:
                        updateStage(elapsed);
                        break;
                    case 11:
                        updateGame3(elapsed);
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
                        if (cellCount != 8) {
                            animating = false;
                        }
                        showMessage(17, -1);
                        state = 4;
                        // With cellCount 8, phase 2 and finished set, the grid is not reloaded.
                        if (cellCount == 8 && phase == 2 && finished) {
                            break;
                        }
                        Utils.loadGrid(boardGrid);
                        break;
                    case 3:
                        ready = false;
                        if (modeFlag == 1) {
                            setupMenu(0, 2, false, true);
                        }
                        state = 4;
                        menuOpen = true;
                        Utils.loadGrid(boardGrid);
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
                                Utils.loadGrid(altTileLayout);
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
                                    times[i] = (long) 0;
                                }
                                if (mode == 3) {
                                    times[i] += bonuses[i];
                                }
                            }
                            ready = false;
                            // Only modeFlag 1 with cursor 0 shows the summary in state 10.
                            // Anything else saves through stage 18.
                            if (modeFlag == 1 && cursor == 0) {
                                Utils.resetLayout();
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
                updateMainMenu(elapsed);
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
                Utils.loadStrings(new String[]{"/x.png", "/w.png"}, hardMode);
                break;

            case 22:
                Utils.updateTitle(elapsed);
                break;

            case 25:
                // Stays at stage 25 until Utils reports ready. paint draws this stage only while
                // ready is set.
                if (Utils.isReady()) {
                    Utils.loadGrid(boardGrid);
                    gameStage = 12;
                    if (mode == 3) {
                        pausedP = false;
                        animating = false;
                        state = 2;
                    } else {
                        Utils.setFlag((byte) 0);
                        Utils.initRound();
                        Utils.initView();
                        state = 1;
                        Utils.loadGrid(altTileLayout);
                    }
                    Utils.commit();
                }
                break;

            case 81:
                Utils.setStage(1);
                Utils.setStep(20);
                Utils.setStage(2);
                Utils.setStep(25);
                gameStage = 82;
                break;

            case 82:
                Utils.setStage(3);
                Utils.setStep(30);
                Utils.setStage(5);
                Utils.setStep(35);
                gameStage = 83;
                System.gc();
                break;

            case 83:
                Utils.setStage(6);
                Utils.setStep(40);
                Utils.setStage(8);
                gameStage = 84;
                break;

            case 84:
                effects[0] = Sprite.load(2, 512);
                effects[1] = Sprite.load(2, 513);
                effects[2] = Sprite.load(2, 514);
                effects[3] = Sprite.load(2, 515);
                Utils.setStep(50);
                gameStage = 85;
                System.gc();
                break;

            case 85:
                byte[] typesId = new byte[1];
                typesId[0] = 0;

                for (byte i = 0; i < effects.length; i++) {
                    loadTiles(i, typesId);
                    assignTile(i, 0);
                    // With 4 effects the steps are 54, 55, 56 and 60, then 70 after the loop.
                    Utils.setStep(50 + 20 / (effects.length - i + 1));
                    // Masking the sign bit keeps the remainder non-negative, so each delay is 3000
                    // to 6000 ms inclusive.
                    delays[i] = 3000 + (random.nextInt() & 0x7FFFFFFF) % 3001;
                }

                Utils.setStep(70);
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
                Utils.drawBoard(g);
                break;

            case 12:
                // Status is hidden during states 0, 1, 2, 3 and 9, and whenever ready is false.
                if (state != 0 && state != 9 && state != 2 && state != 3 && state != 1) {
                    if (ready) {
                        drawStatus(g);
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
                        drawLayer(g);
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
                // Clearing loaded makes drawStatus run for one frame only.
                if (loaded) {
                    drawStatus(g);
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
     * phaseTimer2 restarts for advancePhase.
     */
    private static final void loadTitle(String path, int newStage) {
        try {
            if (splashImage != null) {
                splashImage = null;
            }
            splashImage = Image.createImage(path);
        } catch (Exception ignored) {
        }
        phaseTimer2 = 0L;
        gameStage = newStage;
    }

    /**
     * After 2000 ms the stage changes and the title images are dropped. The byte cast needs
     * newStage to be 127 or less.
     */
    private static final void advancePhase(long elapsed, int newStage) {
        phaseTimer2 += elapsed;
        if (phaseTimer2 > 2000L) {
            gameStage = (byte) newStage;
            clearImages();
            phaseTimer2 = 0L;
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
            if (showCounter) {
                // Anchor 1 | 16 places the image at the top centre.
                g.drawImage(splashImage, 64, 0, 1 | 16);
            }
        }
    }
}
