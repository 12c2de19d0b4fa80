import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** Game 8: items fly by, then each player guesses how many of one kind there were. */
public class CountingTest {

    /** With this seed the last of 13 items enters from the right edge at y 64. */
    private static final long EDGE_SEED = 486;

    @Test
    public void guessesScoreByTheirDistanceFromTheCount() {
        Play.toMainMenu();
        Utils.unlocked[8][3] = true;
        // The seed is set before the game starts so that the item layout matches EDGE_SEED.
        GameBoard.rnd = new Random(EDGE_SEED);
        Play.playThreeLives(8);
        itemsFlyAtTheirSpeed();
        // One too many: 750 less 250 per step.
        guess(1);
        Play.state(10);
        assertEquals(500, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // A guess left on the cursor when the time runs out counts as it stands.
        Play.playThreeLives(8);
        cursor(0);
        Play.state(10);
        // An exact count scores 750.
        assertEquals(750, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Two players guess in turn and keep their distance: the nearer guess ranks first.
        Play.party(2, false, 1000);
        Play.pick(8);
        assertEquals(0, GameBoard.mode);
        byte first = guess(0);
        byte second = guess(1);
        Play.standings();
        // The exact guess ranks first, with 0, and the guess one away ranks second.
        assertEquals(0, GameBoard.times[first]);
        assertEquals(1, GameBoard.times[second]);
        assertEquals(50, GameBoard.endTimes[first]);
        assertEquals(25, GameBoard.endTimes[second]);
    }

    /** Each released item moves by its speed on both axes, so the shallow ones come in too. */
    private static void itemsFlyAtTheirSpeed() {
        Play.until("items in flight", new Play.Condition() {
            public boolean holds() {
                // Waits for at least four released items so that several motions are measured.
                return GameBoard.state == 5 && Play.number("activeIndex") >= 4;
            }
        });
        int[][] items = (int[][]) Play.field("itemMotion");
        int released = Play.number("activeIndex");
        int[] x = new int[released];
        int[] y = new int[released];
        for (int i = 0; i < released; i++) {
            // Indexes 4 and 5 hold the position, and 0 and 1 the speed in px per second.
            x[i] = items[i][4];
            y[i] = items[i][5];
        }
        // The measured time is used because the pause may run longer than 1000 ms.
        long start = System.currentTimeMillis();
        Play.pause(1000);
        long ms = System.currentTimeMillis() - start;
        for (int i = 0; i < released; i++) {
            // 3 px of tolerance covers frame timing. For example, speed 40 over 1000 ms gives 40
            // px.
            assertEquals("x of item " + i, items[i][0] * ms / 1000, items[i][4] - x[i], 3);
            assertEquals("y of item " + i, items[i][1] * ms / 1000, items[i][5] - y[i], 3);
        }
    }

    /** Waits for the digit cursor, going on from previews, and guesses the count plus off. */
    private static byte guess(int off) {
        byte player = cursor(off);
        Play.press(Play.FIVE);
        return player;
    }

    /** Waits for the digit cursor, going on from previews, and moves it to the count plus off. */
    private static byte cursor(int off) {
        Play.until("the digit cursor", new Play.Condition() {
            public boolean holds() {
                // Skips previews from inside the wait, because they come between the turns.
                if (GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9)) {
                    Play.press(Play.FIVE);
                }
                // In turns the cursor opens after a preview, which the first frame of phase 2 calls.
                return GameBoard.gameStage == 12 && GameBoard.state == 5 && Play.number("phase") == 2
                        && (GameBoard.mode == 3 || GameBoard.animating);
            }
        });
        byte player = GameBoard.selectedIndex;
        // The cursor starts at 0 and each RIGHT steps it by one. For example, a count of 7 with
        // off 1 takes 8 presses.
        for (int i = Play.number("bonus") + off; i > 0; i--) {
            Play.press(Play.RIGHT);
        }
        assertEquals(Play.number("bonus") + off, Play.number("cursorPos"));
        return player;
    }
}
