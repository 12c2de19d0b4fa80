import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
   public static Random random = new Random();
   public static boolean paused;
   public static boolean soundOn;
   public static boolean musicOn;
   private static boolean hasSave;
   public static boolean ready;
   private static boolean levelDone;
   private static boolean hasWon;
   public static int barMode;
   public static int ammo;
   public static int coins;
   public static byte modeFlag;
   public static byte mode;
   public static byte selectedIndex;
   public static byte choice;
   public static byte itemCount;
   public static int[] bestTimes;
   public static int[] claimSlot;
   public static long[] times;
   public static long[] endTimes;
   public static int[] slots2;
   public static int cursorX2;
   public static int highScore;
   public static byte[] itemTypes;
   public static boolean[] active;
   public static byte[][] frameTable;
   public static byte[] bytes;
   private static boolean menuOpen;
   public static int state;
   public static int bonus3;
   public static boolean allPlaced;
   public static boolean finished;
   private static boolean confirmShown;
   public static Sprite player;
   public static Sprite board;
   private static Sprite ballSprite;
   private static Sprite board2;
   private static Sprite[] spriteSlots;
   private static Image backgroundImage;
   private static int phaseTimer;
   private static int delay;
   public static int activeIndex;
   public static int chosenLevel;
   private static int bonus;
   private static int current;
   private static int hitIndex;
   private static int centerSlot;
   private static int cursorX;
   private static int cursorY;
   private static int drawY;
   private static int ballWidth;
   private static int baseY;
   private static int buttonLeft;
   private static int buttonSpan;
   private static int phase;
   private static int hazardWidth;
   private static int hazardHeight;
   public static int[][] grid;
   private static int bonusSlot;
   private static int flipTimer;
   private static boolean ended;
   private static int pickCount;
   public static int elapsed;
   private static int[] costs;
   private static int[] initialValues;
   private static boolean[] done;

   private static final void updateScene3(long delta) {
      phaseTimer = (int)((long)phaseTimer + delta);
      board2.update(delta);
      if(mode == 3) {
         if(confirmShown) {
            spriteSlots[0].update(delta);
         } else {
            spriteSlots[3].update(delta);
         }
      }

      // Phases: 0 waits 500 ms, 1 moves until both velocities are zero, 2 holds 1100 ms, 3 plays
      // 1500 ms, and 4 tells updateMenu the scene is over.
      if(phase == 0 && phaseTimer > 500) {
         phase = 1;
         phaseTimer = 0;
         if(mode == 3 && confirmShown) {
            board2.vx = (short)(buttonLeft - 64);
            board2.animation.setSequence(5);
            spriteSlots[0].vx = 384;
         } else {
            board2.vx = (short)(ballWidth - 64);
            board2.animation.setSequence(1);
            if(mode == 3) {
               spriteSlots[3].vx = -384;
            }
         }

         // Since - -36 is +36, this is -(baseY + 9) / 2, an upward launch.
         board2.vy = (short)(-(baseY - 27 - -36) / 2);
         board2.animation.start();
      }

      if(phase == 1) {
         if(mode == 3 && confirmShown) {
            if(board2.x > buttonLeft) {
               board2.vx = 0;
               board2.x = (short)buttonLeft;
            }

            if(board2.y > buttonSpan) {
               board2.vy = 0;
               board2.y = (short)buttonSpan;
            }
         } else {
            if(board2.x < ballWidth) {
               board2.vx = 0;
               board2.x = (short)ballWidth;
            }

            if(board2.y > buttonSpan) {
               board2.vy = 0;
               board2.y = (short)buttonSpan;
            }
         }

         if(board2.y < 39) {
            // Below y 39 the board is pushed back down at buttonSpan + 9. Phase 2 is reached only
            // once both axes have been clamped at their targets.
            board2.vy = (short)(buttonSpan - 27 - -36);
         }

         if(board2.vx == 0 && board2.vy == 0) {
            phase = 2;
            phaseTimer = 0;
            if(mode != 3 || !confirmShown) {
               board2.animation.setSequence(0);
            }

            board2.animation.stop();
         }
      }

      if(phase == 2 && phaseTimer > 1100) {
         phase = 3;
         phaseTimer = 0;
         if(mode == 3 && confirmShown) {
            board2.animation.setSequence(6);
         } else {
            board2.animation.setSequence(2);
         }

         board2.animation.start();
      }

      if(phase == 3 && phaseTimer > 1500) {
         phase = 4;
         phaseTimer = 0;
      }

   }

   private static final void drawScene2(Graphics g) {
      g.setClip(0, 0, 128, 128);
      g.setColor(10235780);
      g.fillRect(0, 0, 32, 128);
      g.setColor(7873125);
      g.fillRect(32, 0, 96, 128);
      g.setColor(10235780);
      g.fillRect(96, 0, 128, 128);
      g.setColor(12798632);
      g.fillRect(0, 112, 128, 112);
      drawSpriteOffset(g, board, 5, 3);
      if(!finished) {
         drawSpriteOffset(g, board2, 5, 3);
         drawSpriteOffset(g, player, 5, 3);
      } else {
         drawSpriteOffset(g, player, 5, 3);
      }

      drawBox(g, 37, cursorY, 54, 9);
      // The second bar sits 63 pixels above the first, and the posts run from cursorY - 58 for 63
      // pixels. Example: cursorY 63 puts the top bar at 0 and the posts at 5..67.
      drawBox(g, 37, cursorY - 54 - 9, 54, 9);
      drawBox(g, 47, cursorY - 54 - 4, 4, 63);
      drawBox(g, 77, cursorY - 54 - 4, 4, 63);
      if(mode == 3) {
         if(confirmShown && (phase == 3 || phase == 4)) {
            drawSpriteOffset(g, spriteSlots[5], 5, 3);
            drawSpriteOffset(g, spriteSlots[0], 5, 3);
         } else if(confirmShown && allPlaced) {
            drawSpriteOffset(g, spriteSlots[4], 5, 3);
            drawSpriteOffset(g, spriteSlots[0], 5, 3);
         } else {
            drawSpriteOffset(g, spriteSlots[3], 5, 3);
         }
      }

      if(mode == 3 && confirmShown && allPlaced) {
         ;
      } else if(phase == 3 || phase == 4) {
         drawSpriteOffset(g, spriteSlots[2], 5, 3);
      } else if(allPlaced) {
         drawSpriteOffset(g, spriteSlots[1], 5, 3);
      } else {
         drawSpriteOffset(g, spriteSlots[0], 5, 3);
      }

      if(!finished) {
         drawGauge(g, GameEngine.computePercent(activeIndex), 107, 56, true, 16771663, false, 0, 0, 0);
         drawGaugeBars(g, 107, 56, 0, 20, 7536384);
         drawGaugeBars(g, 107, 56, 20, 40, 16770048);
         drawGaugeBars(g, 107, 56, 40, 60, 16753152);
         drawGaugeBars(g, 107, 56, 60, 80, 16736256);
         drawGaugeBars(g, 107, 56, 80, 100, 16711680);
      } else {
         drawSpriteOffset(g, board2, 5, 3);
      }

      if(mode != 3) {
         drawMenuItem(g, 128, 0, (byte)0, 24);
         drawTimer(g, current, 102, 9, 10, 1, -1);
      }

      if(mode == 3 && !finished) {
         if(hitIndex >= 0) {
            // bonus3 follows the live timer cost so that the value stored at the end of a confirm
            // round matches what was shown.
            bonus3 = costs[hitIndex];
         }

         drawNumber(g, bonus3, 64, 128, 33, 0);
      }

   }

   // Framed box: dark outline, mid border, light fill
   private static final void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(4140329);
      g.fillRect(x, y, width, height);
      g.setColor(810660);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(7114476);
      // The fill is inset 3 at the top-left but only 2 at the bottom-right. Example: width 54
      // gives a fill from x + 3 to x + 51.
      g.fillRect(x + 3, y + 3, width - 5, height - 5);
   }

   private static final void updateMenu(long delta) {
      if(state == 2) {
         clearTimers();
         current = -1;
         hitIndex = -1;
         if(mode != 3) {
            current = newTimerAtValue(10);
            buildButtons(false);
         } else {
            hitIndex = allocTimer(500, true, 1, 10, 0);
         }

         // Masking with Integer.MAX_VALUE makes nextInt non-negative, so activeIndex lands in
         // -100..100.
         activeIndex = -100 + (random.nextInt() & Integer.MAX_VALUE) % 201;
         board2.setPosition(64, 63);
         board2.animation.setSequence(0);
         phase = 0;
         phaseTimer = 0;
         board.animation.setSequence(10);
         allPlaced = false;
         finished = false;
         confirmShown = false;
         if(chosenLevel == 0) {
            cursorY = 63;
         }
      }

      if(state == 5) {
         if(!allPlaced && !confirmShown && (isKeyDown(4) || isKeyDown(5))) {
            allPlaced = true;
            phaseTimer = 0;
         }

         if(mode == 3) {
            if(finished) {
               ;
            } else if(hitIndex >= 0) {
               updateTimer(hitIndex, delta);
            }
         }

         // The target is 63 - chosenLevel * 54 / 20 in integer math, and cursorY steps up one
         // pixel per update to reach it. Example: chosenLevel 5 gives 63 - 13 = 50; chosenLevel 20
         // gives 9.
         if(cursorY > 63 - chosenLevel * 2 * 27 / 20) {
            --cursorY;
         }

         if(!finished) {
            if(!allPlaced) {
               if(current >= 0) {
                  updateTimer(current, delta);
                  if(done[current]) {
                     current = freeTimer(current);
                     allPlaced = true;
                     phaseTimer = 0;
                     return;
                  }
               }

               // In mode 3, hitIndex was allocated at state 2, so it is a valid index here. When
               // it runs out the round ends at level 20.
               if(mode == 3 && done[hitIndex]) {
                  confirmShown = false;
                  finished = true;
                  phaseTimer = 0;
                  chosenLevel = 20;
                  return;
               }

               activeIndex = computeBarPercent(activeIndex, delta, 250);
               return;
            }

            // phaseTimer is zeroed whenever allPlaced is set, so the score is added at the first
            // update after placement.
            if(phaseTimer == 0) {
               GameEngine.sleep(1000L);
               board.animation.setSequence(11);
               chosenLevel = scoreFor(activeIndex) + chosenLevel;
               // chosenLevel is capped at 20, which puts the cursor target at 9.
               if(chosenLevel >= 20) {
                  chosenLevel = 20;
               }
            }

            phaseTimer = (int)((long)phaseTimer + delta);
            if(chosenLevel >= 20) {
               if(cursorY <= 63 - chosenLevel * 2 * 27 / 20) {
                  finished = true;
                  phaseTimer = 0;
                  GameEngine.sleep(2000L);
                  chosenLevel = 20;
                  return;
               }
            } else if(phaseTimer > 1000 && cursorY <= 63 - chosenLevel * 2 * 27 / 20) {
               allPlaced = false;
               if(mode == 3) {
                  board.animation.setSequence(10);
                  // Mode 3 alternates confirmShown between rounds. On a confirm round the aiming
                  // timer restarts at 1 or 2.
                  confirmShown = !confirmShown;
                  activeIndex = -100 + (random.nextInt() & Integer.MAX_VALUE) % 201;
                  if(confirmShown) {
                     current = freeTimer(current);
                     current = newTimerAtValue(1 + (random.nextInt() & Integer.MAX_VALUE) % 2);
                  }

                  return;
               }

               showMessage(46, -1);
               state = 6;
               return;
            }
         } else {
            updateScene3(delta);
            if(phase != 4) {
               return;
            }

            if(mode == 3) {
               if(confirmShown) {
                  setTimer(selectedIndex, bonus3);
               } else {
                  setTimer(selectedIndex, 0);
               }
            } else if(mode == 0) {
               if(countActive() == 2) {
                  setTimer(selectedIndex, pickMissingValue());
                  deactivateGroup(selectedIndex);
                  selectedIndex = nextActive(selectedIndex);
                  setTimer(selectedIndex, pickUnusedValue());
                  adjustSlotTimer(selectedIndex, -1);
               } else {
                  setTimer(selectedIndex, pickMissingValue());
                  showMessage(20, -1);
               }
            } else if(mode == 2) {
               deactivateGroup(selectedIndex);
               choice = invert(choice);
               selectedIndex = frameTable[choice][0];
               applyTimerToGroup(choice, 50);
            }

            chosenLevel = 0;
            deactivateGroup(selectedIndex);
            state = 6;
         }

      }
   }

   private static final void resetLevel(boolean load) {
      if(load) {
         loadImageSet(0);
         player = Sprite.create(4, 1026, 0, 2, 2);
         player.setPosition(64, 116);
         GameEngine.setProgress(10);
         board = Sprite.create(5, 1280, 0, 9, 2);
         board.animation.setLoop(true);
         board.animation.stop();
         GameEngine.setProgress(20);
         board2 = Sprite.create(4, 1027, 0, 3, 0);
         board2.setPosition(64, 49);
         GameEngine.setProgress(30);

         try {
            backgroundImage = Image.createImage("/o4.png");
         } catch (Exception e) {
            ;
         }

         ballSprite = Sprite.create(4, 1028, 0, 12, 0);
         GameEngine.setProgress(40);
         System.gc();
         boolean wrapped = false;
         byte kind;
         if(mode == 3) {
            chosenLevel = 4;
            kind = 0;
         } else {
            chosenLevel = itemCount;
            kind = itemTypes[0];
         }

         int frame = 7;
         // Slots k and k + chosenLevel hold the same kind. The first chosenLevel slots use frame 7
         // and the rest use frame 8. Mode 3 always has 4 kinds, so it gets 8 slots.
         spriteSlots = new Sprite[2 * chosenLevel];

         for(int slot = 0; slot < 2 * chosenLevel; ++slot) {
            if(frame == 8) {
               spriteSlots[slot] = Sprite.create(2, 512 + kind, frame, 11 + kind, 2);
            } else {
               spriteSlots[slot] = Sprite.create(2, 512 + kind, frame, 2 + kind, 2);
            }

            spriteSlots[slot].setPosition(64, 128);
            if(mode == 3) {
               ++kind;
               if(kind == 4) {
                  kind = 0;
                  wrapped = true;
               }
            } else {
               int pos;
               // kind always comes from itemTypes, so pos is found. When pos is the last entry,
               // the walk wraps to itemTypes[0] and sets wrapped. itemCount must be at least 1.
               for(pos = 0; pos < itemCount && itemTypes[pos] != kind; ++pos) {
                  ;
               }

               if(pos == itemCount - 1) {
                  pos = -1;
                  wrapped = true;
               }

               kind = itemTypes[pos + 1];
            }

            // Once every kind has been created, the second set uses frame 8
            if(wrapped) {
               frame = 8;
               wrapped = false;
            }

            // Example with chosenLevel 4: slot 0 reports 40 + 80/9 = 48 and slot 7 reports 40 +
            // 80/2 = 80. 90 is set after the loop.
            GameEngine.setProgress(40 + 80 / (2 * chosenLevel - slot + 1));
         }

         GameEngine.setProgress(90);
      }

      phaseTimer = 1000;
      delay = 500;
      ballWidth = 0;
      activeIndex = -1;
      pickCount = 0;
      bonus = 0;
   }

   private static final void advanceLevel() {
      ++ballWidth;
      // Each level cuts phaseTimer by 50 and delay by 25. Example: ballWidth 10 gives 500 and 250.
      // The floors of 100 are reached at ballWidth 18 and 16. They also keep the divisions in
      // spawnCard and updateStage away from zero.
      phaseTimer = 1000 - ballWidth * 1000 * 5 / 100;
      if(phaseTimer < 100) {
         phaseTimer = 100;
      }

      delay = 500 - ballWidth * 500 * 5 / 100;
      if(delay < 100) {
         delay = 100;
      }

   }

   private static final byte currentKind() {
      // activeIndex must be 0 or more. A negative value gives a negative index into itemTypes.
      byte kind = (byte)(activeIndex % chosenLevel);
      if(mode == 3) {
         return(byte)kind;
      } else {
         return itemTypes[kind];
      }
   }

   private static final byte indexOfKind(byte kind) {
      for(byte i = 0; i < itemCount; ++i) {
         if(itemTypes[i] == kind) {
            return(byte)i;
         }
      }

      return -1;
   }

   private static final void spawnCard() {
      ++bonus;
      // roll is 0..100, so a card is marked ended with chance 26 out of 101.
      int roll = 0 + (random.nextInt() & Integer.MAX_VALUE) % 101;
      if(mode == 3 && roll <= 25 || mode != 3 && roll <= 25) {
         ended = true;
      } else {
         ended = false;
      }

      int low = 0;
      int high = chosenLevel - 1;
      if(mode == 3 && pickCount == 7) {
         low = 0;
         high = 1;
      } else if(mode == 3 && 15 - bonus + 1 == 7 - pickCount) {
         low = 2;
         high = 3;
      }

      boolean found = false;

      // Outside mode 3 this retries until the drawn kind is active. At least one entry of active
      // must be true or the loop never ends. indexOfKind must not return -1 here.
      while(!found) {
         activeIndex = low + (random.nextInt() & Integer.MAX_VALUE) % (high - low + 1);
         if(mode == 3) {
            if(activeIndex == 2 || activeIndex == 3) {
               ++pickCount;
            }

            found = true;
         } else if(active[indexOfKind(currentKind())]) {
            found = true;
         }
      }

      spriteSlots[activeIndex].setPosition(64, 128);
      int speed;
      // With phaseTimer between 100 and 1000 the speed ranges from -80 to -800. The clamp keeps it
      // inside a short.
      if((speed = -80000 / phaseTimer) < -32768) {
         speed = -32768;
      }

      spriteSlots[activeIndex].vy = (short)speed;
      phase = 1;
      allPlaced = false;
   }

   private static final void paintScene3(Graphics g) {
      if(confirmShown) {
         fillBackground(g, 16777215);
      } else {
         fillBackground(g, 6903439);
      }

      player.paint(g);
      if(hazardHeight == 0) {
         board2.paint(g);
      }

      if(activeIndex >= 0) {
         // Clipping to 109 rows hides the card below the bottom strip.
         g.setClip(0, 0, 128, 109);
         drawSpriteOffset(g, spriteSlots[activeIndex], 5, 2);
         if(allPlaced && board.animation.isRunning()) {
            board.setPosition(spriteSlots[activeIndex].x - 0, spriteSlots[activeIndex].y - -23);
            board.paint(g);
         }

         if(ended) {
            g.drawImage(backgroundImage, cursorX, cursorY, 3);
         }
      }

      drawSpriteOffset(g, ballSprite, 5, 3);
      drawFloatingTexts(g, 3, 2, 0);
   }

   private static final void updateStage(long delta) {
      if(state == 2) {
         allPlaced = false;
         ended = false;
         activeIndex = -1;
         confirmShown = false;
         ballSprite.setPosition(64, 15);
         finished = false;
         ballSprite.animation.setSequence(12);
         ballSprite.animation.stop();
         clearTimers();
         current = -1;
         hitIndex = -1;
         centerSlot = -1;
         bonusSlot = -1;
         phase = 0;
         hazardWidth = 0;
         hazardHeight = 1;
         if(mode != 3) {
            // Starting at -1 lets advanceLevel land on ballWidth 0, which gives phaseTimer 1000
            // and delay 500.
            ballWidth = -1;
            advanceLevel();
         }

         current = newTimerAtValue(1000 + (random.nextInt() & Integer.MAX_VALUE) % 1001);
      }

      updateFloatingTexts(delta);
      if(activeIndex >= 0) {
         spriteSlots[activeIndex].update(delta);
      }

      if(allPlaced) {
         board.update(delta);
      }

      if(confirmShown) {
         // confirmShown marks a catch flash that lasts about 100 ms before endBlink.
         flipTimer = (int)((long)flipTimer + delta);
         if(flipTimer > 100) {
            confirmShown = false;
            flipTimer = 0;
            GameEngine.endBlink();
         }
      }

      if(state == 5) {
         if(hazardHeight == 0) {
            board2.update(delta);
            if(centerSlot >= 0 && initialValues[centerSlot] <= 0) {
               hazardHeight = 1;
               centerSlot = freeTimer(centerSlot);
               if(hazardWidth == 3) {
                  initialValues[hitIndex] = 0;
               }
            }
         }

         if(isKeyDown(4) || isKeyDown(5)) {
            // Outside mode 3, while the ball shakes at rest (finished with hazardWidth 0), a key
            // press zeroes hitIndex or starts it at 0. The ball then drops on this or the next
            // update.
            if(mode == 3 || !finished || hazardWidth != 0) {
               if(hazardHeight == 1) {
                  hazardHeight = 0;
                  int wait;
                  // How long board2 stays up shrinks with ballWidth, for example 750 - 375 = 375
                  // ms at ballWidth 10, and never drops below 250.
                  if((wait = 750 - 3750 * ballWidth / 100) < 250) {
                     wait = 250;
                  }

                  centerSlot = freeTimer(centerSlot);
                  centerSlot = newTimerAtValue(wait);
               }
            } else if(hitIndex >= 0) {
               initialValues[hitIndex] = 0;
            } else {
               hitIndex = newTimerAtValue(0);
            }
         }

         // Count down the running timers
         if(current >= 0) {
            // Each timer counts down by the frame time in milliseconds. A value of 0 or less means
            // expired.
            initialValues[current] = (int)((long)initialValues[current] - delta);
         }

         if(hitIndex >= 0) {
            initialValues[hitIndex] = (int)((long)initialValues[hitIndex] - delta);
         }

         if(centerSlot >= 0) {
            initialValues[centerSlot] = (int)((long)initialValues[centerSlot] - delta);
         }

         if(mode != 3 && bonusSlot >= 0) {
            initialValues[bonusSlot] = (int)((long)initialValues[bonusSlot] - delta);
         }

         switch(phase) {
         case 0:
            // bonus counts spawned cards. In mode 3 the stage ends after 15.
            if(mode == 3 && bonus >= 15) {
               deactivateGroup(selectedIndex);
               bonus = -1;
               ended = false;
               state = 6;
               return;
            }

            if(current >= 0 && initialValues[current] <= 0) {
               spawnCard();
               if(bonus > 1) {
                  advanceLevel();
               }

               current = freeTimer(current);
               // When a card spawns, the ball starts shaking with chance 34 out of 101, for 750 to
               // 1250 ms.
               if(mode != 3 && !finished && hazardWidth == 0 && 0 + (random.nextInt() & Integer.MAX_VALUE) % 101 <= 33) {
                  finished = true;
                  int extra = (random.nextInt() & Integer.MAX_VALUE) % 501;
                  bonusSlot = freeTimer(bonusSlot);
                  bonusSlot = newTimerAtValue(750 + extra);
                  ballSprite.animation.start();
               }
            }
            break;
         case 1:
            // The card stops rising at y 48, or as soon as it passes above the ball.
            if(spriteSlots[activeIndex].y < 48 || spriteSlots[activeIndex].y < ballSprite.y) {
               spriteSlots[activeIndex].y = 48;
               spriteSlots[activeIndex].vy = 0;
               phase = 2;
               int wait;
               // The card holds at the top for 500 - 25 * ballWidth ms, with a floor of 100.
               if((wait = 500 - 2500 * ballWidth / 100) < 100) {
                  wait = 100;
               }

               hitIndex = freeTimer(hitIndex);
               hitIndex = newTimerAtValue(wait);
            }
            break;
         case 2:
            // The card falls only once the ball has started rising again.
            if(hazardWidth == 1) {
               phase = 3;
               int speed;
               if((speed = 80000 / phaseTimer) > 32767) {
                  speed = 32767;
               }

               spriteSlots[activeIndex].vy = (short)speed;
            }
            break;
         case 3:
            // Once the card is off screen, the next spawn waits 1000 to 2000 ms.
            if(spriteSlots[activeIndex].y > 128) {
               spriteSlots[activeIndex].y = 128;
               phase = 0;
               current = freeTimer(current);
               current = newTimerAtValue(1000 + (random.nextInt() & Integer.MAX_VALUE) % 1001);
            }
         }

         if(mode != 3 && finished && initialValues[bonusSlot] <= 0) {
            ballSprite.animation.stop();
            ballSprite.animation.setSequence(12);
            finished = false;
            bonusSlot = freeTimer(bonusSlot);
         }

         if(finished && hazardWidth == 0) {
            buttonLeft = -8 + (random.nextInt() & Integer.MAX_VALUE) % 17;
         } else {
            buttonLeft = 0;
         }

         ballSprite.x = (short)(64 + buttonLeft);
         switch(hazardWidth) {
         case 0:
            if(finished) {
               // vy is zeroed for this one update and then restored, so the ball does not move
               // vertically while shaking.
               short savedVy = ballSprite.vy;
               ballSprite.vy = 0;
               ballSprite.update(delta);
               ballSprite.vy = savedVy;
            }

            if(hitIndex >= 0 && initialValues[hitIndex] <= 0) {
               hazardWidth = 2;
               int speed;
               // Fall speed is 94000 / delay: 188 at delay 500, up to 940 at the floor of 100.
               if((speed = 94000 / delay) > 32767) {
                  speed = 32767;
               }

               ballSprite.vy = (short)speed;
               hitIndex = freeTimer(hitIndex);
            }
            break;
         case 1:
            ballSprite.update(delta);
            if(ballSprite.y < 15) {
               ballSprite.y = 15;
               hazardWidth = 0;
            }
            break;
         case 2:
            short previousY = ballSprite.y;
            ballSprite.update(delta);
            // Comparing previousY with the new y catches the ball crossing y 48 even when one step
            // jumps past it. Board2 blocks the ball only while it is up (hazardHeight 0).
            if(hazardHeight == 0 && previousY <= 48 && ballSprite.y >= 48) {
               hazardWidth = 3;
               ballSprite.y = 48;
            } else if(ballSprite.y >= spriteSlots[activeIndex].y) {
               allPlaced = true;
               confirmShown = true;
               board.animation.reset();
               // Adding chosenLevel moves to the second sprite of the same kind, built with frame
               // 8. currentKind takes activeIndex modulo chosenLevel, so the kind read below is
               // unchanged. spawnCard keeps activeIndex below chosenLevel, so the sum stays inside
               // spriteSlots.
               int previousIndex = activeIndex;
               hazardWidth = 3;
               if(activeIndex >= chosenLevel) {
                  activeIndex += chosenLevel;
               } else {
                  activeIndex += chosenLevel;
               }

               byte kind;
               int offset;
               switch(kind = currentKind()) {
               case 0:
                  offset = -15;
                  break;
               case 1:
                  offset = -23;
                  break;
               case 2:
               default:
                  offset = -24;
                  break;
               case 3:
                  offset = -24;
               }

               // Kinds 0 and 1 score -100 and kinds 2 and 3 score 50.
               if(mode != 3 || mode == 3 && (kind == 0 || kind == 1)) {
                  GameEngine.sleep(1000L);
               }

               ballSprite.y = (short)(spriteSlots[previousIndex].y - offset);
               spriteSlots[activeIndex].y = spriteSlots[previousIndex].y;
               spriteSlots[activeIndex].vy = 0;
               spriteSlots[activeIndex].animation.reset();
               if(mode != 3) {
                  selectedIndex = indexOfKind(kind);
                  if(countActive() == 2) {
                     setTimer(selectedIndex, pickMissingValue());
                     deactivateGroup(selectedIndex);
                     selectedIndex = nextActive(selectedIndex);
                     setTimer(selectedIndex, pickUnusedValue());
                     adjustSlotTimer(selectedIndex, -1);
                  } else {
                     setTimer(selectedIndex, pickMissingValue());
                     addSlotTimer(selectedIndex, -1);
                  }

                  deactivateGroup(selectedIndex);
                  state = 6;
                  return;
               } else {
                  int points;
                  if(kind != 0 && kind != 1) {
                     points = 50;
                  } else {
                     points = -100;
                  }

                  addTimer(selectedIndex, points);
                  addFloatingText(points, ballSprite.x, ballSprite.y);
                  if(mode == 3 && bonus >= 15) {
                     deactivateGroup(selectedIndex);
                     state = 6;
                     return;
                  }
               }
            } else if(ballSprite.y > 109) {
               ballSprite.y = 109;
               hazardWidth = 3;
            }

            if(hazardWidth == 3) {
               int wait;
               // The pause before the ball rises uses the same formula as the card hold, but with
               // a floor of 10.
               if((wait = 500 - 2500 * ballWidth / 100) < 10) {
                  wait = 10;
               }

               hitIndex = freeTimer(hitIndex);
               hitIndex = newTimerAtValue(wait);
            }
            break;
         case 3:
            if(finished) {
               short savedVy = ballSprite.vy;
               ballSprite.vy = 0;
               ballSprite.update(delta);
               ballSprite.vy = savedVy;
            }

            if(hitIndex >= 0 && initialValues[hitIndex] <= 0) {
               hazardWidth = 1;
               // Reversing vy sends the ball back up. Case 1 stops it at y 15 and returns to rest.
               ballSprite.vy = (short)(-ballSprite.vy);
               hitIndex = freeTimer(hitIndex);
            }
         }
      }

      // The ended image follows the card with a per-kind offset until the card is caught. After
      // that it drifts 10 down and 1 left each update.
      if(ended) {
         if(!allPlaced && activeIndex >= 0) {
            int dx = 0;
            int dy;
            switch(currentKind()) {
            case 0:
               dy = -23;
               break;
            case 1:
               dy = -23;
               break;
            case 2:
            default:
               dy = -21;
               break;
            case 3:
               dy = -20;
               dx = -2;
            }

            cursorX = spriteSlots[activeIndex].x + dx;
            cursorY = spriteSlots[activeIndex].y - dy;
         } else {
            cursorY += 10;
            --cursorX;
         }

      }
   }
}
