import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one game exists. Ball slots are the parallel arrays keyMap and
 * keyBuffer, 13 entries each.
 */
public final class Game {
    public static Random random = new Random();

    public static boolean paused = false;
    public static boolean soundOn;
    public static boolean musicOn;

    private static byte pendingKey;

    public static boolean ready;

    public static int fontHeight;

    public static int bonus2;
    public static int columnWidth;

    public static byte modeFlag;
    public static byte mode;
    public static byte cursor;
    public static byte selectedIndex;

    public static byte choice;

    public static byte itemCount;

    public static int bestTimes[];

    public static int slots[];

    public static long times[];

    public static int cursorX2;
    public static int highScore;

    public static byte itemTypes[];

    public static byte frameTable[][];

    public static byte bytes[];

    private static int lifeCount;

    public static int state;
    public static int bonus3;

    public static boolean allPlaced;
    public static boolean finished;
    private static boolean confirmShown;
    
    public static Sprite player;

    public static Sprite board;

    private static Sprite ballSprite;

    private static Sprite sprites[];

    // X мячей в ячейках 0..12, Y мячей в ячейках 13..25
    private static int keyMap[];

    private static Image backgroundImage;

    private static Image backBuffer;

    private static int phaseTimer;

    private static int delay;

    private static int hintTimer;

    public static int activeIndex;
    public static int chosenLevel;

    private static int bonus;

    private static int moveSpeed;
    private static int prevY;
    private static int current;
    private static int hitIndex;
    private static int cursorX;
    private static int cursorY;
    private static int drawX;
    private static int drawY;
    private static int ballWidth;
    private static int baseY;
    private static int buttonLeft;
    private static int buttonSpan;
    private static int phase;

    private static int hazardHeight;
    /**
     * State of each ball slot, parallel to keyMap: -1 empty, 0 held on the platform, 1 falling, 2
     * resting on the tower, 4 toppling, 5 released on the next update, 6 sliding off the ball
     * below.
     */
    private static byte keyBuffer[];

    public static int totalPoints;
    private static short frameData2[];
    private static int direction;

    private static int lastHit;

    private static int gravity;

    private static int baseSpeed2;

    private static int pendingItem;

    private static int lastSpeedX;
    private static int lastSpeedY;

    private static int frameCounter;

    private static int singleAttempts;
    private static int firstCost;
    private static int secondCost;
    private static int idleCounter;
    private static byte lastKind;
    private static byte lastIndex;
    public static int elapsed;

    public static int bonusTimer;
    public static int colorTheme;

    private static int costs[];



    private static boolean done[];




    private static final void updateEnemies(long dt)
    {
        int i;

        // Walks slots 0 to activeIndex, so slots above the active one never move. With activeIndex
        // at -1 nothing runs.
        for (i = 0; i <= activeIndex; i++)
        {
            switch ((int)keyBuffer[i])
            {
                case 0:
                {
                    keyMap[i] = sprites[itemTypes[selectedIndex]].x;
                    keyMap[13 + i] = baseY - 2;

                    break;
                }

                // Falling at prevY pixels per second with truncating division: dt 50 and prevY 90
                // move the ball 4 pixels, not 4.5.
                case 1:
                {
                    // Добавляем к координате Y текущей анимации скорость анимации * deltatime / 1000
                    keyMap[13 + i] += (dt * prevY) / 1000L;

                    break;
                }

                case 2:
                {
                    // Carried balls follow the player by its movement since drawX and drawY were
                    // taken. The horizontal shift is skipped while drawX is 0.
                    if(cursorX - drawX != 0 && drawX != 0)
                    {
                        keyMap[i] += cursorX - drawX;
                    }

                    keyMap[13 + i] += (cursorY- drawY);

                    if(i == 0)
                    {
                        // The bottom ball is clamped so its 7-pixel half width stays on the
                        // 128-pixel screen: x 3 becomes 7, x 125 becomes 121.
                        if(keyMap[i]- 7<0)
                            keyMap[i] -= keyMap[i]- 7;

                        if(keyMap[i] + 7 > 128)
                            keyMap[i] -= 7-(128-keyMap[i]);
                    }
                    break;
                }

                case 6:
                {
                    // Сдвигаем мяч в сторону от предыдущего мяча
                    int dir = 1;

                    // Needs a ball below. checkCollision only sets state 6 for slot 1 or higher,
                    // since the first ball's offset stays 0.
                    if (keyMap[i - 1] > keyMap[i])
                    {
                        dir = -1;
                    }
                    // Horizontal speed is prevY plus 0 to 40 pixels per second, away from the ball
                    // below.
                    keyMap[i] = (int) (keyMap[i] + dir * dt * (prevY + (random.nextInt() & 0x7fffffff) % 41) / 1000L);
                }
                // без break: мяч ещё и падает, как в случае 4

                case 4:
                {
                    // Добавляем к координате Y текущей анимации скорость анимации * deltatime / 1000
                    keyMap[13 + i] += (dt * (prevY + (random.nextInt() & 0x7fffffff) % 31)) / 1000L;

                    break;
                }

                case 5:
                {
                    // A release request becomes a plain fall one update later, so both the key
                    // path and the timer path go through here.
                    keyBuffer[i] = 1;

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
        for (i = 0; i < 13 && keyMap[13 + i] != -1; i++)
        {
            continue;
        }

        if (i == 13)
        {
            return;
        }

        keyMap[i] = sprites[itemTypes[selectedIndex]].x;

        // Высота спавна мяча
        int h;

        // The start height depends on the platform type; any type above 2 uses 30.
        switch ((int)itemTypes[selectedIndex])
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

        keyMap[13 + i] = h;
        keyBuffer[i] = 0;

        // The new ball becomes the active one; updateEnemies and drawGame stop at this index.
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

        if(keyBuffer[activeIndex] == 0)
        {
            return 0;
        }

        if(keyBuffer[activeIndex] == 1)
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
                y1 = keyMap[13+i];
                x1 = keyMap[i] - 7;
                x2 = keyMap[i] + 7;
            }

            // Contact counts only while the ball is 1 to 10 pixels above the target's Y.
            if(y1 - keyMap[13+j] > 0 && y1 - keyMap[13+j] <= 10)
            {
                if ((keyMap[j] >= x1 && keyMap[j] <= x2) || (keyMap[j] + 7 >= x1 && keyMap[j] <= x2 + 7))
                {
                    int dist = 0;

                    if(i != -1)
                    {
                        dist = Utils.abs(keyMap[j]- keyMap[i]);
                    }
                    // "slide" with the previous ball
                    if((dist*100) > 1125)
                    {
                        keyBuffer[j] = 6;
                        return 3;
                    }

                    // The offset from the bottom ball sets how much the tower shakes
                    if(i!=-1 && i > 0)
                    {
                        dist = Utils.abs(keyMap[j] - keyMap[0]);
                    }
                    // bonus is the offset as a share of 22.5 pixels: an offset of 9 gives 40, an
                    // offset of 14 gives 62.
                    bonus = ((100 * dist)*100)/2250;

                    // An offset of 15 or more from the bottom ball topples every ball in use.
                    if(((dist*100) >= 1500))
                    {
                        for(i=0; i<13; i++)
                        {
                            if (keyBuffer[i] != -1)
                            {
                                keyBuffer[i] = 4;
                            }
                        }
                        return 4;
                    }
                    // Correct placement
                    keyBuffer[j] = 2;

                    // Snaps onto the target: 5 pixels above the player point, or 10 above the ball
                    // below, which is the stacking pitch.
                    if(i==-1)
                    {
                         keyMap[13+j] = y1-5;
                    }
                    else
                    {
                         keyMap[13+j] = y1-10;
                    }
                    return 1;
                }
            }
        }

        // Only falling, toppling or sliding balls are removed. Past Y 128 the slot is freed for
        // spawnSlot.
        if(((keyBuffer[activeIndex] == 1) || (keyBuffer[activeIndex] == 4) || (keyBuffer[activeIndex] == 6)))
        {
            if(keyMap[13+activeIndex] > 128)
            {
                keyMap[13+activeIndex] = -1;
                keyMap[activeIndex] = -1;
                keyBuffer[activeIndex] = -1;
                return 2;
            }
        }

        return 0;
    }

    /**
        Отрисовка анимации режима игры.
        Рисует границу игры.
    */
    private static final void drawGame(Graphics g)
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
            player.paint(g);
        }
        else
        {
            ballSprite.paintAt(g, player.x, player.y);
        }

        // ---> Плашка
        sprites[itemTypes[selectedIndex]].paint(g);

        // ---> Мячи
        for(int i=0; i<=activeIndex; i++)
        {
            // Reset for each ball so only stacked balls jitter.
            buttonLeft = 0;

            if(keyBuffer[i] != -1)
            {
                // Stacked balls shake sideways by up to 5, 3 or 2 pixels when bonus is at least
                // 80, 60 or 40.
                if(keyBuffer[i]==2 && bonus>0)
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
                g.drawImage(backBuffer, buttonLeft + keyMap[(i)], keyMap[(13+i)], 3);
            }

        }

         // ---> Отрисовка картинки на нижней границе
        for(int i = 0; i - 20 <= 128; i+=20)
           g.drawImage(backgroundImage, i, 128, 36);

        // ---> Отрисовка числового значения таймера обратного отчета
        if (state == 5 && (mode == 3 || mode != 3 && keyBuffer[activeIndex] != 2))
            drawTimer(g, current, 64, 64, 3, 2, 0);

        // ---> Отрисовка анимационного тектового значения (а именно доп. очков)
        if (mode == 3 && state != 5)
            drawFloatingTexts(g, 3, 2, 0);
    }

    /**
        Обновление анимации для режима игры
    */
    private static final void updateGame2(long deltaTime)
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

            sprites[itemTypes[selectedIndex]].animation.setAnimation(21+itemTypes[selectedIndex]);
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
                initKeyBuffer();
                activeIndex = -1;
                phase = -1;
                chosenLevel = 0;
                finished = false;
                bonus = 0;
                allPlaced = false;
                player.animation.setAnimation(8);
                player.animation.reset();
                player.setPosition(64, 128);
                player.speedX = (short)moveSpeed;
                ballSprite.animation.setAnimation(9);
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
            // updateEnemies moves stacked balls by this update's movement. Reordering these steps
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

            updateEnemies(deltaTime);

            // Key 4 or 5 releases only a ball still held on the platform.
            if((keyHeld(4) || keyHeld(5)) && keyBuffer[activeIndex] == 0)
            {
                keyBuffer[activeIndex] = 5;
            }

            // On timeout a held ball is dropped, while a stacked one ends the turn at once.
            if (done[current])
            {
                if(mode == 3)
                {
                    deactivateGroup(selectedIndex);
                    state = 6;
                }
                else if(keyBuffer[activeIndex]==0)
                {
                    keyBuffer[activeIndex] = 5;
                }
                else if(keyBuffer[activeIndex]==2)
                {
                    resolveTurn();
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
                        drawY = cursorY;
                        cursorY = player.y-39;

                        // With dt 0 nothing falls, but the carried balls take the 3-pixel drop
                        // now. The next update measures its delta from the already lowered
                        // position, so without this call they would not follow the drop.
                        updateEnemies(0L);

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
                    if(keyMap[(13+activeIndex)]-5 <= 36)
                    {
                        // Reached when the landed ball's Y is 41 or less. Mode 3 scores
                        // costs[current] and leaves; other modes set finished, which resets the
                        // tower at the next state 2.
                        if(mode == 3)
                        {
                            bonus3 = costs[current];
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
                        loseTurn();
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
     * The parameter state hides the field state. True also loads resources and sprites; false only
     * resets values.
     */
    private static final void initLevel(boolean state)
    {
        if(state)
        {
            Utils.setProgress(10);
            initResources(0);
            Utils.setProgress(20);

            loadImages(new byte[]{2});
            Utils.setProgress(30);
            loadGaugeImages();

            Utils.setProgress(40);
            // frameData2 is overwritten by each sprite, so only ballSprite's frames are left.
            player = Sprite.create(1, 256, 2);
            frameData2 = player.animation.frames;
            player.setPosition(64, 102);

            Utils.setProgress(50);
            board = Sprite.create(1, 256, 3);
            frameData2 = board.animation.frames;
            board.setPosition(64, 102);

            Utils.setProgress(60);
            ballSprite = Sprite.create(1, 256, 4);
            frameData2 = ballSprite.animation.frames;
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

        // prevY is used as a speed in pixels per second for falling balls and the platform, not as
        // a coordinate.
        moveSpeed = (short)80;
        prevY = (short)90;
        lastSpeedX = moveSpeed;
        lastSpeedY = prevY;
        gravity = (byte)70;
        baseSpeed2 = 0;

        if(mode == 2)
        {
            // Mode 2 gets a smaller gravity: 70 becomes 52, which widens the target zone to 48.
            gravity = (gravity * 75) / 100;
        }

        pendingItem = 1;
        activeIndex = 1;
        finished = false;

        randomizeTarget();

        phase = 1;
        hazardHeight = 1;
        frameCounter = 1;
        singleAttempts = 1;
        bonus3 = 0;
        bonus = 100;
        totalPoints = 0;

        idleCounter = 0;
        lastKind = 0;
        lastIndex = 0;
        hintTimer = 0;

        resetAnimations();
    }

    private static final void resetAnimations()
    {
        player.animation.setAnimation(10);
        board.animation.setAnimation(36);
        ballSprite.animation.setAnimation(11);
    }

    // Случайное положение целевой зоны шкалы
    private static final void randomizeTarget()
    {
        // The zone width is 100 - gravity and its start lies in 0 to 100 - width, so the zone
        // stays inside 0 to 100. Gravity 70 gives width 30 and a start of 0 to 70.
        buttonSpan = 100 - gravity;
        // drawY is shared with the game screen, where it holds the player's previous Y.
        drawY = (random.nextInt() & 0x7fffffff) % (100 - buttonSpan + 1);
    }

    private static final void clearFrameData()
    {
        frameData2 = null;
    }

    /**
        Метод рисует экран раунда: фон, игрока и шкалу.
    */
    private static final void drawMenu(Graphics g)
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
                 drawBall(g);
                 player.paint(g);
                 break;
            }
            case 2:
            {
                 drawBall(g);
                 board.paint(g);
                 break;
            }
            case 3:
            {
                 drawBall(g);
                 ballSprite.paint(g);
                 break;
            }
            default:
                  break;
        }

        drawGauge(g, activeIndex, 104, 20, true, 14872585,
                  true, drawY, drawY+buttonSpan, 15409414);

        drawMenuItem(g, 75, 0, (byte) 2, 20);
        // Centred on x 92 within an 18-pixel band; anchor 17 is TOP|HCENTER.
        Utils.drawValue(g, bonus, 92, (18 - fontHeight)/2+0, 17);

        if(lastKind == 7 && mode == 3)
            drawNumber(g,totalPoints, 64, 32, 17, 0);

        if(lastKind != 7)
        {
            if(!finished)
            {
                int timer = phase == 1 ? current : hitIndex;
                drawTimer(g, timer, 64, 32, 17, 2, 0);
            }
        }

        if((phase == 1 || phase == 2) && !finished && hintTimer != 0)
                Utils.drawLabel(g, 45, 0, 64, 128, 128, 0, 3);
    }

    // Тень под спрайтом игрока
    private static final void drawBall(Graphics g)
    {
        frameData2 = player.animation.frames;
        g.setColor(9944887);
        // The shadow takes its width from frame value 2, at a quarter of that as height, centred
        // on (64, 102): width 40 gives a 40×10 ellipse at 44, 97. It always uses the player's
        // frames.
        g.fillArc(64-frameData2[2]/2, 102-frameData2[2]/8, frameData2[2], frameData2[2]/4, 0, 360);
    }

    private static final void updateRound(long deltaTime)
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

            setConfirm(confirmShown);
        }

        if(state == 5)
        {
            // hintTimer counts down in milliseconds. It can end below zero for one frame, and
            // drawMenu still shows the hint then, before the next frame sets it to 0.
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
                        if(pendingItem == 10)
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

                            if(pendingItem == 10)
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
                        // frameCounter alternates between 1 and 2 across turns.
                        if(countActive() == 2)
                        {
                            deactivateGroup(frameTable[choice][0]);
                            deactivateGroup(frameTable[choice][1]);
                        }
                        else if(frameCounter == 2)
                        {
                            if(pendingItem == 10)
                            {
                                deactivateGroup(frameTable[0][0]);
                                deactivateGroup(frameTable[0][1]);
                                deactivateGroup(frameTable[1][0]);
                                deactivateGroup(frameTable[1][1]);
                            }
                            else
                            {
                                 endRound(true);
                                 frameCounter = 1;
                            }
                        }
                        else if(frameCounter == 1)
                        {
                            endRound(false);
                            frameCounter++;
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
    public static final void updateTurn(long deltaTime, int valSpeed, int valTargetIndex)
    {
        advance(deltaTime);
        updateTimer(valTargetIndex, deltaTime);

        lastHit = costs[valTargetIndex];

        if(done[valTargetIndex])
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
                            if(pendingItem == 10)
                            {
                                for(byte b = 0; b < itemCount; ++b)
                                {
                                    deactivateGroup(b);
                                }
                            }
                            else
                            {
                                deactivateGroup(selectedIndex);
                                singleAttempts = 0;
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

                if(frameCounter == 2)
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

    private static final void handleMenuSelect()
    {
        if(lastKind == 4)
        {
            firstCost = costs[current];
            // The zone shrinks to 75% of its width: gravity 70 gives shrink 2250, gravity 78 and
            // width 22, by integer division.
            int shrink = ((100-gravity)*75);
            // baseSpeed2 keeps the gravity from before the shrink.
            baseSpeed2 = gravity;
            gravity = 100-(shrink / 100);

            randomizeTarget();

            if(phase == 1)
            {
                phase++;
            }

            activeIndex = 1;
            lastHit = 0;
            finished = false;
        }

        if(lastKind == 7)
        {
            finished = true;

            if(mode == 3)
            {
                secondCost = costs[hitIndex];
                // Integer division happens before the *10: bonus 100 with costs 3 and 4 gives
                // 14*10 = 140. A zero sum throws ArithmeticException.
                totalPoints += (bonus/(firstCost+secondCost)*10);
            }

            phase = 3;
            ballSprite.animation.reset();
        }
    }

    private static final void handleInput()
    {
        if((phase == 1 || phase == 2) && !finished && (keyHeld(4) || keyHeld(5)))
        {
            int result;

            // Any result but -1 clears the hint.
            if((result = claimSlot()) != -1)
            {
                hintTimer = 0;
            }

            if(result == 1)
            {
                idleCounter = 0;
                lastIndex = 0;
                lastKind++;
                playKey(lastKind, true);
                return;
            }

            // Every second miss steps lastKind back by one, unless it is 0 or 4.
            if(result == -1)
            {
                lastIndex++;

                if(lastIndex == 2)
                {
                    lastIndex = 0;

                    if(lastKind != 4 && lastKind != 0)
                    {
                        lastKind--;
                        playKey(lastKind, false);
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
        // confirmShown is passed to setConfirm once updateRound sees phase 4.
        confirmShown = confirm;
    }
}
