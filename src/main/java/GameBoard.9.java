import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    public static int gameStage;
    public static boolean soundOn;
    public static boolean musicOn;
    private static boolean settingsPending = true;
    public static boolean ready;
    public static boolean active;
    private static boolean hasSave;
    private static boolean hasWon;
    private static int gaugeCount;
    private static short codeValue;
    private static byte firstRun;
    public static int fontHeight;

    public static int lineHeight;

    public static int barMode;
    public static int ammo;
    public static int phase2;
    private static int panelX;
    public  static int panelY;
    public  static int clipWidth;
    public  static int coins;
    public  static int combo;
    public static int total;
    public static int offset;

    public static byte modeFlag;

    public static byte mode;

    public static byte cursor;

    public static byte cellCount;

    private static byte currentState = 10;

    public static int[] values;
    public static int savedBudget;
    public static int highScore;

    public static boolean flagClear;
    public static boolean[] states;
    public static boolean[] flags;
    public static byte[] bytes;

    private static boolean confirmShown;
    public static boolean loaded;
    private static boolean pending;

    public static Sprite board;
    private static Sprite board2;
    public  static Sprite dynamicSprite;
    private static Sprite cursorSprite;
    private static Sprite rightDial;
    private static Sprite cursorSprite2;
    public  static Sprite leftArrow;
    public  static Sprite cursor2;
    public  static Sprite bottomLeftHud;
    public  static Sprite bottomRightHud;
    public static Sprite[] sprites;
    private static short[] menuData;
    private static int timer;
    private static int tick;
    private static boolean dirty;
    public static int currentMap;
    public static int gaugeX;

    public static Image logoImage;

    public static int barValue;

    public static int count;
    public static boolean showCounter;
    public static byte menuState;
    public static Image cachedImage;
    public static boolean paused;

    private static final void drawPanel(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            // min(128,128)/4 is 32, so board2 sits at y 77, and the two 64 px buttons sit at x 0
            // and x 64 with y 32.
            board2.animation.drawAt(graphics, 64, (64 - Math.min(128, 128) / 4) - -45);
            drawButton(graphics, 0, (32 - Math.min(128, 128) / 4) - 0, (128 - Math.min(128, 128) / 2) / 2, Math.min(128, 128) / 2, Math.min(128, 128) / 2);
            drawButton(graphics, 1, (96 - Math.min(128, 128) / 4) - 0, (128 - Math.min(128, 128) / 2) / 2, Math.min(128, 128) / 2, Math.min(128, 128) / 2);
            drawButton(graphics, 0, (128 - clipWidth) >> 1, 96 + ((phase2 - 64 - 32) - 15) / 2, clipWidth, 15);
            Utils.drawFrame(graphics, barValue, 64, 96 + ((phase2 - 64) - 32) / 2, 3);
            cursorSprite.draw(graphics);
            // Limits rightDial to its 58 px square; the clip is reset before drawing cursorSprite2
            // across both buttons.
            graphics.setClip(67, 35, 58, 58);
            rightDial.draw(graphics);
            graphics.setClip(0, 0, 128, 128);
            cursorSprite2.draw(graphics);
        }
    }

    private static final void drawSlots(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            drawButton(graphics, 0, panelX, panelY, clipWidth, coins);
            if (barMode == 1) {
                Utils.drawImagePanel(graphics, gaugeX, panelX + 3, panelY + (coins - 1) / 2, clipWidth - 6, coins, 0, 3);
            } else if (barMode == 2) {
                Utils.drawImagePanel(graphics, gaugeX, panelX + 3, (panelY + (coins - 1) / 2) - fontHeight, clipWidth - 6, coins, 0, 17);
            } else {
                Utils.drawImagePanel(graphics, gaugeX, panelX + 3, panelY + 3, clipWidth - 6, coins, 0, 17);
            }
            bottomLeftHud.draw(graphics);
            bottomRightHud.draw(graphics);
        }
    }

    private static final void drawStatusPanel(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            // loaded decides whether the icon panel is drawn under or over the player sprite.
            if (loaded) {
                drawIconPanel(graphics);
            }
            drawPlayerSprite(graphics);
            if (!loaded) {
                drawIconPanel(graphics);
            }
            bottomLeftHud.draw(graphics);
            bottomRightHud.draw(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void drawTopBanner(Graphics graphics, short[] args) {
        if (ready) {
            Utils.drawHudTop(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void drawBottomBanner(Graphics graphics, short[] args) {
        if (ready) {
            Utils.drawHudBottom(graphics);
        }
        Utils.endFrame(graphics, false);
    }

    private static final void setCursorFromFlag(int i) {
        // Entry 0 means on and entry 1 means off, for sound effects (i 0) or music (i 1).
        if (i == 0) {
            if (Utils.sfxEnabled) {
                codeValue = 0;
            } else {
                codeValue = 1;
            }
        }
        if (i == 1) {
            if (musicOn) {
                codeValue = 0;
                return;
            }
            codeValue = 1;
        }
    }

    private static final void enterModeMenu(short[] args) {
        ready = false;
        showCounter = true;
        setPausedO(true);
        if (currentMap == 0) {
            if (Utils.screen == firstRun) {
                setPausedP(false);
            } else {
                setPausedP(true);
            }
            setFlags(true, false, false);
            if (Utils.screen == 1) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 2) {
                setCursorFromFlag(1);
            }
        } else if (currentMap == 1) {
            setFlags(true, false, false);
            codeValue = 0;
            if (Utils.screen == 13) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 14) {
                setCursorFromFlag(1);
            }
            if (Utils.screen == 0) {
                setPausedP(false);
            } else {
                setPausedP(true);
            }
        } else if (currentMap == 2) {
            setFlags(true, false, false);
            if (Utils.screen == 0) {
                setPausedP(false);
            } else {
                setPausedP(true);
            }
            codeValue = 0;
            if (Utils.screen == 9) {
                setCursorFromFlag(0);
            }
            if (Utils.screen == 10) {
                setCursorFromFlag(1);
            }
        }
        args[1] = codeValue;
        // Entry count is (length - 2) / 3 under the layout above; a layout of length 14 holds 4
        // entries.
        gaugeCount = Utils.layouts[Utils.levelIndex].length - 2;
        gaugeCount /= 3;

        if (currentMap == 2 && Utils.screen == 0) {
            // Drop the last two entries unless modeFlag is 1 with cursor 1.
            if ((modeFlag == 1 && cursor != 1) || modeFlag == 0) {
                gaugeCount -= 2;
            }
        }
        panelX = 13;
        // Panel height is four text lines plus padding; with lineHeight 10 that is 47, and with
        // phase2 128 panelY becomes 71 + 5 = 76, centred below y 71.
        coins = (4 * lineHeight + 1) + 6;
        panelY = 71 + ((phase2 - 71 - coins) / 2);
        // 13 px margins give a 102 px panel, 96 px of content after the 3 px insets.
        clipWidth = 128 - (2 * panelX);
        // Side arrows sit at three quarters of the panel height, at x 8 and x 120.
        bottomRightHud.setPosition(8, (panelY + ((coins * 3) / 4)) - 0);
        bottomLeftHud.setPosition(120, (panelY + ((coins * 3) / 4)) - 0);
        // Each menu entry takes three shorts starting at args[2]: the text id, the target state
        // (negative for none) and the sound effect (negative for none). args[1] holds the selected
        // entry, so entry 2 starts at args[8].
        barValue = args[(args[1] * 3) + 2];
        // barMode holds the line count of the selected text at content width, and drawSlots picks
        // a vertical alignment from it.
        barMode = Utils.scaleValue(barValue, clipWidth - 6);
        ready = true;
    }

    private static final void enterLevelSetup(short[] args) {
        ready = false;
        showCounter = false;
        setPausedO(true);
        setPausedP(true);
        setFlags(true, true, false);
        gaugeCount = Utils.layouts[Utils.levelIndex].length - 2;
        gaugeCount /= 3;
        codeValue = 0;
        args[1] = codeValue;
        barValue = args[(args[1] * 3) + 2];
        clipWidth = getMaxSpriteHeight(args);
        fraction();
        // Other screens keep whatever cursorSprite and rightDial already hold.
        if (Utils.screen == 1) {
            cursorSprite = Sprite.create(7, 1792, 0, 7, 2);
            rightDial = Sprite.create(7, 1792, 1, 8, 2);
        } else if (Utils.screen == 2) {
            cursorSprite = Sprite.create(7, 1792, 2, 2, 2);
            rightDial = Sprite.create(7, 1792, 3, 3, 2);
        }
        board2.animation.setFrame(11);
        cursorSprite2.setPosition(32, 96);
        cursorSprite.animation.reset();
        cursorSprite.setPosition(32, 65);
        rightDial.animation.reset();
        rightDial.setPosition(96, 65);
        ready = true;
    }

    private static final void enterSlotPicker(short[] args) {
        ready = false;
        showCounter = false;
        // Screen 20 always opens at entry 10; other screens reopen at the last committed choice.
        if (Utils.screen == 20) {
            codeValue = 10;
        } else {
            codeValue = (short) currentState;
        }
        args[1] = codeValue;
        // Text id for entry n is 95 plus bytes[0..n-1]; with bytes {2, 3} entry 2 gives 100.
        gaugeX = 95;
        for (int idx = 0; idx < codeValue; idx++) {
            gaugeX += bytes[idx];
        }
        gaugeCount = 12;
        coins = (3 * fontHeight + 4) + 6;
        if (Utils.screen == 20) {
            // Screen 20 pins the panel to the top instead of centring it below y 50.
            panelY = 2;
        } else {
            panelY = 50 + ((phase2 - coins - 50) / 2);
        }
        panelX = 13;
        clipWidth = 128 - (2 * panelX);
        barMode = Utils.scaleValue(gaugeX, clipWidth - 6);
        bottomRightHud.setPosition(8, (panelY + (coins / 2)) - 0);
        bottomLeftHud.setPosition(120, (panelY + (coins / 2)) - 0);
        ready = true;
    }

    private static final void enterBoardMenu(short[] args) {
        ready = false;
        showCounter = true;
        setPausedO(true);
        if (currentMap != 0) {
            setPausedP(true);
        } else {
            setPausedP(false);
        }
        setFlags(true, false, false);
        codeValue = 0;
        args[1] = codeValue;
        // With only one tile set there is nothing to choose, so map 0 goes straight to state 1.
        if (currentMap == 0 && Utils.tileSets.length == 1) {
            setState((byte) 1);
        }
        panelX = 13;
        coins = (4 * fontHeight + 5) + 6;
        panelY = 71 + ((phase2 - 71 - coins) / 2);
        clipWidth = 128 - (2 * panelX);
        if (currentMap == 0) {
            bottomRightHud.setPosition(8, panelY + ((coins - 0) / 2));
            bottomLeftHud.setPosition(120, panelY + ((coins - 0) / 2));
        } else {
            bottomRightHud.setPosition(8, (panelY + ((coins * 3) / 4)) - 0);
            bottomLeftHud.setPosition(120, (panelY + ((coins * 3) / 4)) - 0);
        }
        ready = true;
    }

    private static final void enterSaveMenu(short[] args) {
        showCounter = false;
        setFlags(false, false, false);
        setPausedP(true);
        Utils.tickSave();
    }

    private static final void enterReturnMenu(short[] args) {
        ready = false;
        showCounter = false;
        setPausedP(true);
        setFlags(false, false, false);
        Utils.resetBoard();
        ready = true;
    }

    private static final void moveCursorVertical(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            codeValue = args[1];
            // skip entries that are unavailable while no save exists
            do {
                codeValue += i;
                codeValue %= gaugeCount;
                if (codeValue < 0) {
                    codeValue += gaugeCount;
                }
            } while ((currentMap == 1 && Utils.screen == 8 && !hasSave && codeValue == 1) || (currentMap == 2 && Utils.screen == 0 && !hasSave && codeValue == 5));

            args[1] = codeValue;
            barValue = args[(args[1] * 3) + 2];

            barMode = Utils.scaleValue(barValue, clipWidth - 6);
        }
    }

    private static final void moveIndicator(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            codeValue = args[1];
            codeValue += i;
            codeValue %= gaugeCount;
            if (codeValue < 0) {
                codeValue += gaugeCount;
            }
            args[1] = codeValue;
            barValue = args[(args[1] * 3) + 2];
            // x 32 or 96 puts the indicator under the centre of the button chosen in drawPanel.
            cursorSprite2.setPosition((codeValue * 64) + 32, 96);
        }
    }

    private static final void advanceSelection(short[] args, int i, int i2) {
        if (i == 0) {
        } else {
            codeValue = args[1];
            do {
                codeValue += i;
                codeValue %= gaugeCount;
                if (codeValue < 0) {
                    codeValue += gaugeCount;
                }
            } while ((Utils.screen == 9) && !Utils.cellFlags[codeValue][3]);
            args[1] = codeValue;
            gaugeX = 95;
            for (int idx = 0; idx < codeValue; idx++) {
                gaugeX += bytes[idx];
            }
            // Flagged cells on screen 9 show the text just after the usual one, gaugeX + 2 instead
            // of gaugeX + 1.
            if (flags[codeValue] && Utils.screen == 9) {
                barValue = gaugeX + 2;
            } else {
                barValue = gaugeX + 1;
            }

            barMode = Utils.scaleValue(gaugeX, clipWidth - 6);

            updateScrollLayout();
        }
        // Runs even when i is 0, so a purely vertical input still scrolls the text.
        scrollList(args, i, i2);
    }

    private static final void stepCounter(short[] args, int i, int i2) {
        if (i == 0) {
        } else if (i > 0) {
            codeValue += 1;
            // Wrapping forward to 0 returns at once; the result is the same either way.
            if (codeValue == Utils.tileSets.length) {
                codeValue = 0;
                return;
            }
        } else if (i < 0) {
            codeValue -= 1;
            if (codeValue < 0) {
                codeValue = (short) (Utils.tileSets.length - 1);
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
        if (currentMap == 1 && ((Utils.screen == 0 && codeValue == 5) || (Utils.screen == 8 && codeValue <= 1))) {
            paused = false;
            soundOn = true;
            resumeMusic();
        }

        int cursorOffset = (args[1] * 3) + 2;
        if (args[cursorOffset + 2] >= 0) {
            setSoundEffect(args[cursorOffset + 2]);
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
                if (Utils.screen != 8 || (Utils.screen == 8 && codeValue != 1)) {
                    if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
                        setState((byte) args[cursorOffset + 1]);
                    }
                }
                ready = true;
                return;
            case 2:
                // Entry 6 without a save only runs checkSave and changes no state.
                if (Utils.screen == 0 && codeValue == 6 && !hasSave) {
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
        paused = false;
        soundOn = true;
        resumeMusic();
        int cursorOffset = (args[1] * 3) + 2;
        fraction();
        if (Utils.screen == 1) {
            modeFlag = 1;
            mode = 3;
            // The entry chosen on screen 1 is kept in cursor; enterModeMenu reads it to decide how
            // many entries to show.
            cursor = (byte) codeValue;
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
            cellCount = (byte) codeValue;
            // Stored so enterSlotPicker reopens at this entry.
            currentState = cellCount;
            Utils.refreshCells();
            ready = true;
        }
    }

    private static final void applyOption(short[] args) {
        halt();
        // The first apply only loads the level. Later changes clear and rebuild it, placing tiles
        // between slot steps 10 through 100 in this fixed order.
        if (settingsPending || codeValue != Utils.selectedLevel) {
            ready = false;
            if (settingsPending && codeValue != Utils.selectedLevel) {
                Utils.selectedLevel = (byte) codeValue;
                Utils.loadLevel();
                Utils.placeTile(7);
            } else {
                if (codeValue != Utils.selectedLevel) {
                    Utils.selectedLevel = (byte) codeValue;
                    Utils.clearLevel((byte) 0);
                    Utils.loadLevel();
                    Utils.setSlot(10);
                    Utils.placeTile(7);
                    Utils.setSlot(20);
                    Utils.placeTile(4);
                    Utils.setSlot(30);
                    Utils.placeTile(0);
                    Utils.setSlot(40);
                    Utils.placeTile(1);
                    Utils.setSlot(50);
                    Utils.placeTile(2);
                    Utils.setSlot(60);
                    Utils.placeTile(3);
                    Utils.setSlot(70);
                    Utils.placeTile(5);
                    Utils.setSlot(80);
                    Utils.placeTile(6);
                    Utils.setSlot(90);
                    Utils.placeTile(8);
                    Utils.setSlot(100);
                    Utils.finishSetup();
                }
            }
            // Recorded even when the level is unchanged, so settingsPending only blocks a reload
            // the first time.
            Utils.selectedLevel = (byte) codeValue;
            settingsPending = false;
            ready = true;
        }
        if (currentMap == 0) {
            setState((byte) 1);
        } else if (currentMap == 1) {
            setState((byte) 3);
        }
        resetMenuState();
    }

    private static final void resetProgress(short[] args) {
        Utils.saveProgress();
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

    public static int bonusTimer;
    public static int elapsed;
    public static boolean isScrolling;
    public static int colorTheme;
    public static int listWidth;
    public static int frameCount;
    public static int gridOffset;
    public static int contentHeight;
    public static int gridWidth;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static final void updateScrollLayout() {
        if (isScrolling) {
            elapsed = panelY + coins;
        } else {
            elapsed = panelY;
        }
        if (currentMap == 1 && Utils.screen == 5) {
            bonusTimer = 0;
        } else {
            bonusTimer = 3;
        }
        colorTheme = elapsed;
        // Leave room on the right for the scroll arrows: 113 px normally, 115 px on map 1 screen
        // 5, where bonusTimer is 0.
        listWidth = 128 - bonusTimer - 10 - 2;
        frameCount = phase2 - colorTheme;
        // Whole lines that fit: with elapsed 50, phase2 128 and lineHeight 10, frameCount is 78
        // and 7 lines show.
        gridOffset = frameCount / lineHeight;
        contentHeight = Utils.scaleValue(barValue, (listWidth));
        Utils.indicatorX = Utils.scaleValue(barValue, 124);
        if (currentMap == 1 && Utils.screen == 5) {
            // Map 1 screen 5 draws extra lines above the body text, which must be counted in the
            // scroll range.
            contentHeight += 5;
        }

        // Start at the top of the text; only the down arrow can be on, and only when the text has
        // more lines than fit.
        gridWidth = gridOffset;
        canScrollUp = false;
        if (contentHeight <= gridOffset) {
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
                    leftArrow.draw(graphics);
                }
                if (canScrollDown) {
                    cursor2.draw(graphics);
                }
            }
            // When arrows show, narrow the clip to listWidth so text cannot run under the arrow
            // column.
            if (canScrollUp || canScrollDown) {
                graphics.setClip(0, colorTheme, listWidth, frameCount);
            } else {
                graphics.setClip(0, colorTheme, 124, frameCount);
            }

            if (currentMap == 1 && Utils.screen == 5) {
                Utils.drawText(graphics, "CRASH BOOM BANG", 2, elapsed, 20);
                Utils.drawImagePanel(graphics, 77, 2, elapsed + (lineHeight * 2), listWidth, frameCount - (lineHeight * 2), 0, 20);
                Utils.drawText(graphics, "0.4.9", 2, elapsed + (lineHeight * 3), 20);
                Utils.drawImagePanel(graphics, barValue, 2, elapsed + (lineHeight * 5), listWidth, frameCount - (lineHeight * 5), 0, 20);
                return;
            }
            if ((currentMap == 1 && Utils.screen != 9) || currentMap == 2) {
                if (canScrollUp || canScrollDown) {
                    Utils.drawImagePanel(graphics, barValue, 2, elapsed, listWidth, frameCount, 0, 17);
                    return;
                }
                Utils.drawImagePanel(graphics, barValue, 3, elapsed, 122, frameCount, 0, 17);
            }
        }
    }

    private static final void drawBanner(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            if ((currentMap == 1 && Utils.screen == 7) || (currentMap == 2 && Utils.screen == 3)) {
                Utils.drawImagePanel(graphics, barValue, 0, 64, 128, 128, 0, 3);
                return;
            }
            Utils.drawImagePanel(graphics, barValue, 0, panelY, 128, 128, 0, 17);
        }
    }

    private static final void drawTitle(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            Utils.drawImagePanel(graphics, 61, 0, 71 + panelY, 128, 57, 0, 17);
            drawNumber(graphics, highScore, 64, 71 + (2 * panelY) + fontHeight, 17, 0);
        }
    }

    private static final void enterInfoScreen(short[] args) {
        ready = false;
        showCounter = false;
        setPausedP(true);
        setFlags(true, false, true);
        if (currentMap == 1 && Utils.screen == 9) {
            setPausedO(true);
        } else {
            setPausedO(false);
        }
        if ((currentMap == 1 && Utils.screen != 20 && Utils.screen != 9) || currentMap == 2) {
            isScrolling = false;
            // These screens always show entry 0's text, with no cursor.
            barValue = args[2];
            panelY = 50;
        } else if (currentMap == 1 && (Utils.screen == 20 || Utils.screen == 9)) {
            isScrolling = true;
            if (flags[codeValue] && Utils.screen == 9) {
                barValue = gaugeX + 2;
            } else {
                barValue = gaugeX + 1;
            }
        }
        updateScrollLayout();
        positionArrows();
        // Created once and then reused; only its position is reset.
        if (dynamicSprite == null) {
            dynamicSprite = Sprite.create(6, 1540, 0, 0, 0);
        }
        dynamicSprite.setPosition(64, 36);
        ready = true;
    }

    private static final void enterMessage(short[] args) {
        ready = false;
        setFlags(false, false, false);
        if ((currentMap == 1 && Utils.screen == 7) || (currentMap == 2 && Utils.screen == 3)) {
            showCounter = false;
            setPausedP(false);
            if (cachedImage != null) {
                cachedImage = null;
            }
            barValue = args[(args[1] * 3) + 2];
            barMode = Utils.scaleValue(barValue, 128);
            panelY = 64;
        } else {
            showCounter = true;
            if (currentMap == 2 && Utils.screen == 2) {
                setPausedP(false);
            } else {
                setPausedP(true);
            }
            barValue = args[(args[1] * 3) + 2];
            barMode = Utils.scaleValue(barValue, 128);
            // Centres barMode text lines below y 71: with phase2 128, lineHeight 10 and 3 lines,
            // panelY is 71 + 14 = 85.
            panelY = 71 + (phase2 - 71 - lineHeight * barMode + 1) / 2;
        }
        ready = true;
    }

    private static final void enterDigitScreen(short[] args) {
        ready = false;
        showCounter = true;
        setPausedO(false);
        setPausedP(true);
        setFlags(false, false, false);
        loadImageSet(0);
        // Uses barWidth from measureDigits, so loadImageSet must run first.
        panelY = (phase2 - 71 - fontHeight - barWidth) / 4;
        ready = true;
    }

    // scrolls the text list one line in the given direction while more lines remain
    public static final void scrollList(short[] args, int i, int i2) {
        // gridWidth is the index one past the last visible line. It stays between gridOffset
        // (scrolled to the top) and contentHeight (scrolled to the bottom), and the arrow flags
        // turn off at exactly those two ends.
        if (contentHeight > gridOffset) {
            if (i2 > 0) {
                if (gridWidth < contentHeight) {
                    gridWidth++;
                    if (gridWidth == contentHeight) {
                        canScrollDown = false;
                    }
                    if (gridWidth > gridOffset) {
                        canScrollUp = true;
                    }
                    elapsed -= lineHeight;
                    frameCount += lineHeight;
                    return;
                }
            } else if (i2 < 0 && gridWidth > gridOffset) {
                gridWidth--;
                if (gridWidth == gridOffset) {
                    canScrollUp = false;
                }
                if (gridWidth < contentHeight) {
                    canScrollDown = true;
                }
                // Scrolling keeps elapsed + frameCount constant, so the bottom edge of the text
                // stays fixed while its top moves by one line.
                elapsed += lineHeight;
                frameCount -= lineHeight;
            }
        }
    }

    private static final void executeSelection(short[] args) {
        int cursorOffset = (args[1] * 3) + 2;
        if (args[cursorOffset + 2] >= 0) {
            setSoundEffect(args[cursorOffset + 2]);
        }
        if (cursorOffset + 1 >= 0 && args[cursorOffset + 1] >= 0) {
            setState((byte) args[cursorOffset + 1]);
        }
    }

    private static final void drawSelectionIcon(Graphics graphics, short[] args) {
        if (ready) {
            graphics.setClip(0, 0, 128, 128);
            if (ammo == 2) {
                Utils.drawImagePanel(graphics, args[2], panelX + 3, panelY + 3, clipWidth - 6, coins - 6, 0, 17);
                return;
            }
            Utils.drawImagePanel(graphics, args[2], panelX + 3, panelY + 3 + (lineHeight / 2), clipWidth - 6, coins - 6, 0, 17);
        }
    }

    private static final void layoutIcons(short[] args) {
        ready = false;
        panelX = 13;
        coins = (4 * fontHeight + 5) + 6;
        panelY = 71 + ((phase2 - 71 - coins) / 2);
        clipWidth = 128 - (2 * panelX);
        // ammo is the line count of args[2]; two lines are drawn at the top, other counts half a
        // line lower.
        ammo = Utils.scaleValue(args[2], clipWidth - 6);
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
}
