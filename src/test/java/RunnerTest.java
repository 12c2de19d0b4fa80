import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Game 2: the runner visits the ring's slots; when its fuse runs out at a slot, it claims it.
 * Fire while it sits at a slot sends it back to the centre.
 */
public class RunnerTest {

    /**
     * Allows one chase only, before the first claim; both a chase and a claim clear it.
     */
    private static boolean chasing;

    private static int phase() {
        return ((Integer) Play.field("phase")).intValue();
    }

    private static int cost(String timer) {
        int id = ((Integer) Play.field(timer)).intValue();
        // A timer id below 0 counts as 0; any other id indexes timerValues.
        return id < 0 ? 0 : ((int[]) Play.field("timerValues"))[id];
    }

    /** At slot 0 or 1 with more than a second left both of the stay and of the fuse. */
    private static boolean chaseNow() {
        return chasing && phase() == 1 && GameBoard.activeIndex < 2 && cost("hitIndex") >= 1
                && ((Integer) Play.field("phaseTimer")).intValue() - cost("current") >= 2;
    }

    @Test
    public void playsToTheEndInEveryMode() {
        Play.toMainMenu();

        // Mode 3: a claim of slot 0 or 1 ends the game, of slot 2 or 3 scores 150; sending the
        // runner back from slot 0 or 1 takes 25 off. The player chases it once, before any claim.
        Utils.unlocked[2][3] = true;
        Play.playThreeLives(2);
        chasing = true;
        int chases = 0;
        int claims = 0;
        while (GameBoard.active[0]) {
            // Phase 4 is a claim under way; phase 1 is the runner sitting at a slot.
            Play.until("the runner to sit", () -> GameBoard.state == 5 && (phase() == 4 || chaseNow()));
            if (phase() == 1) {
                // Computed before fire, since the chase lowers bonuses[0] by 25.
                final int bonus = GameBoard.bonuses[0] - 25;
                Play.press(Play.FIRE);
                Play.until("the chase to cost 25", () -> GameBoard.bonuses[0] == bonus);
                chases++;
                chasing = false;
                continue;
            }
            // Read before the claim ends the round and the runner moves on.
            int slot = GameBoard.activeIndex;
            Play.until("the claim", () -> GameBoard.state != 5);
            chasing = false;
            if (slot >= 2) {
                claims++;
                assertEquals(150L * claims, GameBoard.times[0]);
            } else {
                assertFalse(GameBoard.active[0]);
            }
        }
        Play.state(10);
        // 150 per claim less 25 per chase: two claims and one chase give 275.
        assertEquals(150L * claims - 25L * chases, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Mode 1, three players at once: the player whose slot is claimed first gets 10; at the
        // second claim its owner gets 25 and the other 50.
        Play.party(3, false, 100);
        Play.pick(2);
        assertEquals(1, GameBoard.mode);
        int[] values = { 10, 25 };
        for (int round = 0; round < 2; round++) {
            Play.until("the preview", () -> GameBoard.state == 1 || GameBoard.state == 9);
            Play.press(Play.FIVE);
            Play.until("a claim", () -> GameBoard.state == 5 && phase() == 4);
            // The owner is read during phase 4, while the runner still sits at the claimed slot.
            byte owner = GameBoard.orderOfSprite(GameBoard.slots[GameBoard.activeIndex]);
            Play.until("the claim", () -> GameBoard.state != 5);
            assertFalse(GameBoard.active[owner]);
            assertEquals(values[round], GameBoard.times[owner]);
        }
        Play.standings();
        // Sorting a clone leaves GameBoard.times in player order.
        long[] sorted = GameBoard.times.clone();
        java.util.Arrays.sort(sorted);
        assertEquals("[10, 25, 50]", java.util.Arrays.toString(sorted));
        assertFalse(GameBoard.active[0] || GameBoard.active[1] || GameBoard.active[2]);
    }
}
