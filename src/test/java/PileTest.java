import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game 1: each turn takes up to the target number of items from the pile, one per press; whoever
 * takes the last, the centre one, loses.
 */
public class PileTest {

    private static int phase() {
        // The phase of the round is a private field of GameBoard.
        return ((Integer) Play.field("phase")).intValue();
    }

    private static int target() {
        // The target is kept in the private field bonus.
        return ((Integer) Play.field("bonus")).intValue();
    }

    /** Waits for the pile of the turn, presses fire so often and returns how many items were taken. */
    private static int turn(int presses) {
        // Phase 1 in state 5 is the pile waiting for this turn's presses.
        Play.until("the pile", () -> GameBoard.state == 5 && phase() == 1);
        int before = GameBoard.activeIndex;
        for (int i = 0; i < presses; i++) {
            Play.press(Play.FIRE);
        }
        Play.until("the turn to end", () -> GameBoard.state != 5);
        // Items taken are how far activeIndex fell during the turn.
        return before - GameBoard.activeIndex;
    }

    @Test
    public void playsToTheEndInEveryMode() {
        Play.toMainMenu();

        // Mode 3: alone, the player takes the whole pile and at last the centre item.
        Utils.unlocked[1][3] = true;
        Play.playThreeLives(1);
        Play.until("the pile", () -> GameBoard.state == 5 && phase() == 1);
        int n = target();
        int pile = GameBoard.activeIndex;
        assertTrue("pile of " + pile, pile >= 16 && pile <= 20);
        // Nothing taken when the 5 s are up: three or four are taken, at most the target.
        int taken = turn(0);
        assertTrue(taken + " taken", taken == Math.min(3, n) || taken == Math.min(4, n));
        while (GameBoard.active[0]) {
            pile = GameBoard.activeIndex;
            // Two presses more than the target show that presses past it are ignored; with target
            // 4 and a pile of 3, only 3 are taken.
            assertEquals("taken with the target " + n, Math.min(n, pile), turn(n + 2));
        }
        assertEquals(0, GameBoard.activeIndex);
        Play.state(10);
        assertEquals(50L, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Mode 0, two players in turns, each taking the target: the one left with the last items
        // takes the centre one and gets the lower value, the other the higher.
        Play.party(2, false, 100);
        Play.pick(1);
        assertEquals(0, GameBoard.mode);
        byte[] order = (byte[]) Play.field("sequence");
        // t counts turns taken, and order says which player each turn belongs to.
        for (int t = 0; GameBoard.active[0];) {
            Play.until("the preview", () -> GameBoard.state == 1 || GameBoard.state == 9);
            Play.press(Play.FIVE);
            assertEquals(order[t++ % 2], GameBoard.selectedIndex);
            Play.until("the pile", () -> GameBoard.state == 5 && phase() == 1);
            n = target();
            pile = GameBoard.activeIndex;
            // Only the first pile of the party is checked, which must be 10 to 14.
            assertTrue(t > 1 || pile >= 10 && pile <= 14);
            assertEquals(Math.min(n, pile), turn(n + 2));
            // A pile no bigger than the target is emptied by this turn, which ends the game.
            if (pile <= n) {
                Play.standings();
                // t was already advanced, so (t - 1) % 2 is the player who just took the centre
                // item.
                byte loser = order[(t - 1) % 2];
                assertFalse(GameBoard.active[0] || GameBoard.active[1]);
                assertEquals(25L, GameBoard.times[loser]);
                assertEquals(50L, GameBoard.times[1 - loser]);
                assertEquals(25L, GameBoard.endTimes[loser]);
                assertEquals(50L, GameBoard.endTimes[1 - loser]);
            }
        }
    }
}
