import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game {
   public static Random random = new Random();
   public static int gameStage;
   public static boolean paused;
   public static boolean soundOn;
   public static boolean musicOn;
   public static boolean ready;
   public static boolean loaded;
   private static int previousStage;
   public static int lineHeight;
   public static int barMode;
   public static int ammo;
   public static int barValue;
   public static byte modeFlag;
   public static byte mode;
   public static byte cursor;
   public static byte cellCount;
   public static byte selectedIndex;
   public static byte choice;
   public static byte itemCount;
   public static int[] bestTimes;
   public static long[] times;
   public static long[] endTimes;
   public static int[] bonuses;
   public static int threshold;
   public static byte[] order;
   public static boolean flagClear;
   public static byte[] itemTypes;
   public static boolean[] active;
   public static byte[][] frameTable;
   private static byte[] sequence;
   private static byte firstSide;
   private static Animation[][] cellGrid;
   public static Sprite[] effects;
   private static long[] delays;
   public static Graphics graphics;
   private static short[] frameData2;
   public static int elapsed;
   public static int bonusTimer;
   public static int colorTheme;
   public static int gridHeight;
   public static byte kind;
   public static boolean animating;
   public static boolean pausedP;

   // Remembers the current stage and switches to stage 16.
   public static final void pauseGame() {
      // Halts first when loading has not finished.
      if (!loaded) {
         halt();
      }

      previousStage = gameStage;
      Engine.onPause();
      gridHeight = 2;
      kind = 0;
      gameStage = 16;
   }

   private static final boolean checkPauseKey() {
      // Set even when the pause key is not pressed.
      pausedP = true;
      if (isKeyPressed(6)) {
         pauseGame();
         return true;
      } else {
         return false;
      }
   }

   public static final void halt() {
      animating = false;
      pausedP = false;
      Engine.onHalt();
   }

   // Returns the item with the highest end time at or above the threshold, or -1 on a tie.
   public static final byte findLeader() {
      long bestTime = 0L;
      byte leader = -1;

      for(int index = 0; index < itemCount; ++index) {
         // An item ending exactly on the current best sets leader to -1 and flagClear, but a later
         // strictly larger time still restores a leader while flagClear stays set. For example,
         // end times {5, 5, 7} with threshold 0 give 2 with flagClear true.
         if (endTimes[index] >= threshold) {
            if (endTimes[index] > bestTime) {
               leader = (byte)index;
               bestTime = endTimes[index];
            } else if (endTimes[index] == bestTime) {
               leader = -1;
               flagClear = true;
            }
         }
      }

      return leader;
   }

   private static final int resolveIndex(byte item) {
      int result = 0;
      byte rule;
      if ((rule = Engine.orderModes[cellCount]) == 0) {
         result = groupOf(item);
      } else if (rule == 1) {
         // Any nonzero group, including -1, inverts to 0. Rules other than 0 and 1 always give 0.
         result = invert((byte)groupOf(item));
      }

      return result;
   }

   private static final byte invert(byte value) {
      int result;
      if (value == 0) {
         result = 1;
      } else {
         result = 0;
      }

      return (byte)result;
   }

   // Places the given item first or last, depending on the rule, and fills the other slots in random order.
   private static final void shuffleSequence(byte first) {
      boolean searching = true;
      byte candidate = 0;
      int start = 0;
      byte end = (byte)(itemCount - 1);
      byte[] used = new byte[itemCount];
      byte usedCount = 0;
      byte rule;
      // Rule 0 fixes first at the front and rule 1 at the back. Any other rule fills every slot at
      // random and leaves first unplaced.
      if ((rule = Engine.orderModes[cellCount]) == 0) {
         sequence[0] = first;
         start = 1;
         used[0] = first;
         usedCount = 1;
      } else if (rule == 1) {
         sequence[itemCount - 1] = first;
         end = (byte)(itemCount - 2);
         used[0] = first;
         usedCount = 1;
      }

      for(byte slot = (byte)start; slot <= end; ++slot) {
         while(searching) {
            // Each slot keeps drawing until an unused value turns up. Used holds one entry per
            // filled slot, so a free value remains for every open slot.
            if (!containsUpTo(candidate = (byte)Engine.abs(random.nextInt() % itemCount), used, usedCount)) {
               searching = false;
            }
         }

         used[usedCount] = candidate;
         ++usedCount;
         sequence[slot] = candidate;
         searching = true;
      }

   }

   private static final boolean containsUpTo(byte value, byte[] values, int count) {
      for(int index = 0; index < count; ++index) {
         if (values[index] == value) {
            return true;
         }
      }

      return false;
   }

   public static final int countActive() {
      int count = 0;

      for(int index = 0; index < active.length; ++index) {
         if (active[index]) {
            ++count;
         }
      }

      return count;
   }

   public static final byte[] activeIndices() {
      byte[] result = new byte[countActive()];
      byte index = 0;
      byte count = 0;

      // The do-while reads active[0] before any check, so active must not be empty.
      do {
         if (active[index]) {
            result[count] = index;
            ++count;
         }
      } while(++index < active.length);

      return result;
   }

   private static final byte nextActive(byte item) {
      return findNextActive(item);
   }

   private static final void setTimer(byte item, int value) {
      // Non-negative values set the time, and negative values replace the bonus instead.
      if (value >= 0) {
         times[item] = (long)value;
      } else {
         bonuses[item] = value;
      }

   }

   private static final void addTimer(byte item, int value) {
      // A negative time is raised to 0 before adding. A value of 0 or less goes to bonuses
      // instead.
      if (times[item] < 0L) {
         times[item] = 0L;
      }

      if (value > 0) {
         times[item] += (long)value;
      } else {
         bonuses[item] += value;
      }

   }

   private static final void applyTimerToGroup(byte group, int value) {
      for(int index = 0; index < itemCount; ++index) {
         if (group == groupOf((byte)index)) {
            setTimer((byte)index, value);
         }
      }

   }

   private static final void addToGroup(byte group, int value) {
      for(int index = 0; index < itemCount; ++index) {
         if (group == groupOf((byte)index)) {
            addTimer((byte)index, value);
         }
      }

   }

   private static final void deactivateGroup(byte item) {
      active[item] = false;
      if (mode == 2) {
         for(int index = 0; index < itemCount; ++index) {
            if (groupOf(item) == groupOf((byte)index) && active[index]) {
               active[index] = false;
            }
         }

      }
   }

   // Splits the items randomly into two pairs.
   private static final void shufflePairs() {
      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 2; ++slot) {
            frameTable[side][slot] = -1;
         }
      }

      int firstCount = 0;
      int secondCount = 0;

      for(int item = 0; item < itemCount; ++item) {
         byte side;
         // Each side holds at most two items, and an item whose drawn side is full goes to the
         // other side. With fewer than four items the leftover slots keep -1. For example, three
         // items may give {0, 2} and {1, -1}.
         if ((side = (byte)Engine.abs(random.nextInt() % 2)) == 0) {
            if (firstCount < 2) {
               frameTable[side][firstCount] = (byte)item;
               ++firstCount;
            } else {
               frameTable[1][secondCount] = (byte)item;
               ++secondCount;
            }
         } else if (secondCount < 2) {
            frameTable[side][secondCount] = (byte)item;
            ++secondCount;
         } else {
            frameTable[0][firstCount] = (byte)item;
            ++firstCount;
         }
      }

   }

   private static final int groupOf(byte item) {
      int slot = 0;

      for(int side = 0; side < 2; ++side) {
         for(; slot < 2; ++slot) {
            if (item == frameTable[side][slot]) {
               return side;
            }
         }

         slot = 0;
      }

      // Items missing from frameTable get -1, so deactivateGroup and the group loops treat all
      // such items as one group.
      return -1;
   }

   private static final byte findNextActive(byte item) {
      int position;
      // If item is in the sequence, the search that follows starts just after it, so item itself
      // is the last one checked. It is returned when it is the only active item.
      for(position = 0; position < itemCount && sequence[position] != item; ++position) {
         ;
      }

      // walks on through the sequence, wrapping around, until an active item turns up
      do {
         ++position;
         if (position == itemCount) {
            position = 0;
         }

         if (active[sequence[position]]) {
            return sequence[position];
         }
      } while(position < itemCount);

      return -1;
   }

   public static final byte indexOfSprite(Sprite sprite) {
      byte index;
      for(index = 0; index < 4 && effects[index] != sprite; index = (byte)(index + 1)) {
         ;
      }

      // Returns 4, not -1, when the sprite is not among the first four effects.
      return index;
   }

   public static final byte orderOfSprite(Sprite sprite) {
      byte spriteIndex = indexOfSprite(sprite);
      int result = -1;

      for(int index = 0; index < itemCount; ++index) {
         if (itemTypes[index] == spriteIndex) {
            // Keeps the last matching item, or -1 when none matches.
            result = index;
         }
      }

      return (byte)result;
   }

   // Returns the largest of the values that no item's time equals yet.
   private static final int pickUnusedValue() {
      byte[] values = new byte[]{0, 10, 25, 50};
      int index = values.length;

      // Scans from 50 down, so times {50, 25} give 10.
      while(--index >= 0) {
         boolean taken = false;

         for(int item = 0; item < itemCount; ++item) {
            if (times[item] == values[index]) {
               taken = true;
            }
         }

         if (!taken) {
            return values[index];
         }
      }

      return -1;
   }

   private static final void checkMove() {
      if (mode != 3) {
         // Mode 2 needs exactly two active items and mode 0 exactly one before the selected item's
         // group is removed. Otherwise message 46 is shown.
         if (mode == 2 && countActive() == 2 || mode == 0 && countActive() == 1) {
            deactivateGroup(selectedIndex);
         } else {
            showMessage(46, -1);
         }

      }
   }

   private static final void resolveTurn() {
      if (mode == 3) {
         return;
      }

      if (mode == 0) {
         if (countActive() == 1) {
            byte next = nextActive(selectedIndex);
            int selectedPosition = -1;
            int nextPosition = -1;

            for(int position = 0; position < itemCount; ++position) {
               if (sequence[position] == selectedIndex) {
                  selectedPosition = position;
               } else if (sequence[position] == next) {
                  nextPosition = position;
               }
            }

            // The next active item sits earlier in the sequence only when the search wrapped past
            // the end. In that case its group is taken out.
            if (nextPosition < selectedPosition) {
               deactivateGroup(next);
            }
         }

         if (countActive() >= 1) {
            showAddMessage(selectedIndex, -1);
         }
      } else if (mode == 2) {
         // A choice other than firstSide knocks out the group of the first item on that side.
         // Otherwise message 47 is shown.
         if (choice != firstSide) {
            deactivateGroup(frameTable[firstSide][0]);
            return;
         }

         showMessage(47, -1);
      }

   }

   private static final int pickMissingValue() {
      byte[] values = new byte[]{0, 10, 25, 50};

      for(int index = 0; index < values.length; ++index) {
         byte taken = 0;
         // A value is eligible only when itemCount is at least 4 minus its index. With 2 items
         // only 25 and 50 are tried, so times {25, 0} give 50.
         if (itemCount >= 4 - index) {
            for(int item = 0; item < itemCount; ++item) {
               if ((long)values[index] == times[item]) {
                  taken = 1;
               }
            }

            if (taken == 0) {
               return values[index];
            }
         }
      }

      return -1;
   }

   public static final void updateSprites() {
      for(int index = 0; index < itemCount; ++index) {
         byte type = itemTypes[index];
         Sprite sprite = effects[type];
         addItem(sprite);
      }

   }

   public static final void assignTile(byte side, int tile) {
      if (cellGrid != null) {
         if (cellGrid[side][tile] != null) {
            if (effects[side] != null) {
               effects[side].animation = cellGrid[side][tile];
               Sprite.selectAnimation(effects[side], tile);
               int layer;
               // Tile 4 sits on layer 10 for both sides. Other tiles put side 1 one layer above
               // side 0.
               if (tile == 4) {
                  layer = 10;
               } else if (tile == 3) {
                  layer = 6 + side;
               } else {
                  layer = 2 + side;
               }

               effects[side].animation.setLayer(layer);
            }
         }
      }
   }

   public static final void loadTiles(byte side, byte[] tiles) {
      for(int index = 0; index < tiles.length; ++index) {
         if (cellGrid[side][tiles[index]] == null) {
            cellGrid[side][tiles[index]] = Sprite.loadAnimation(2, 512 + side, tiles[index]);
            // Layers here follow the position in tiles, not the tile value. Every entry but the
            // first is loaded stopped.
            if (index == 4) {
               cellGrid[side][tiles[index]].setLayer(10);
            } else if (index == 3) {
               cellGrid[side][tiles[index]].setLayer(6 + side);
            } else {
               cellGrid[side][tiles[index]].setLayer(2 + side);
            }

            if (index != 0) {
               cellGrid[side][tiles[index]].stop();
            }
         }
      }

   }

   private static final void animateSprites(long delta) {
      if (effects != null) {
         for(byte index = 0; index < effects.length; ++index) {
            if (effects[index] != null) {
               // Only sprites in state 0 count down to a replay, but every sprite is still
               // updated.
               if (effects[index].state == 0) {
                  delays[index] -= delta;
                  if (delays[index] <= 0L) {
                     effects[index].animation.setLooping(false);
                     effects[index].animation.restart();
                     // next replay after a random delay between 3000 and 6000
                     delays[index] = (long)(3000 + (random.nextInt() & 0x7fffffff) % 3001);
                  }
               }

               effects[index].update(delta);
            }
         }

      }
   }

   public static final void unloadTiles(byte side, byte[] tiles) {
      for(int index = 0; index < tiles.length; ++index) {
         if (cellGrid != null && cellGrid[side] != null) {
            if (cellGrid[side][tiles[index]] != null) {
               cellGrid[side][tiles[index]] = unloadCell(cellGrid[side][tiles[index]]);
            }
         }
      }

   }

   private static final void showAddMessage(int item, int value) {
      // With item types 0 to 3 this gives ids 21 to 24, so the adjust messages start at 25.
      showMessage(21 + itemTypes[item], value);
   }

   private static final void showAdjustMessage(int item, int value) {
      showMessage(25 + itemTypes[item], value);
   }
}
