import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 6: press 5 while the needle is in the zone, seven times, to lift the weight. */
public class WeightLiftingTest {

    private static boolean inZone(int value) {
        int from = Play.number("drawY");
        // Both ends of the zone count.
        return value >= from && value <= from + Play.number("buttonSpan");
    }

    /**
     * Set by turn to whoever took it, for the test to check.
     */
    private static byte player;

    /** Starts the next turn; lifts the weight with seven hits, or lets its time run out. */
    private static int turn(boolean lift) {
        Play.until("a preview", () -> GameBoard.state == 9 || GameBoard.state == 1);
        Play.press(Play.FIVE);
        Play.state(5);
        player = GameBoard.selectedIndex;
        // The weight is read as the turn starts.
        int weight = Play.number("bonus");
        while (lift && Play.number("liftStage") < 7) {
            final int hits = Play.number("liftStage");
            // The next frame reads the press before the needle moves on.
            Play.pressWhen("the needle in the zone", Play.FIVE, () -> {
                assertEquals("the lift goes on", 5, GameBoard.state);
                int phase = Play.number("phase");
                return (phase == 1 || phase == 2) && !GameBoard.finished && inZone(GameBoard.activeIndex);
            });
            // Each press waits for its hit to be counted before the next is aimed, so one press is
            // never taken for two hits.
            Play.until("the hit", () -> Play.number("liftStage") > hits);
        }
        // The turn ends after seven hits or when its time runs out.
        Play.until("the turn to end", () -> GameBoard.state != 5);
        return weight;
    }

    @Test
    public void theWeightRisesAfterEachPlayerStillInHasLiftedIt() {
        Play.toMainMenu();
        Play.party(3, false, 100);
        Play.pick(6);
        assertEquals(100, turn(true));
        byte a = player;
        assertEquals(100, turn(true));
        byte b = player;
        // The last of the round fails: out, and the weight rises for the two left.
        assertEquals(100, turn(false));
        byte c = player;
        assertEquals(false, GameBoard.active[c]);
        assertEquals(150, turn(true));
        assertEquals(a, player);
        assertEquals(150, turn(true));
        // Both still in have lifted 150: it rises before the first of them lifts again, and fails.
        assertEquals(200, turn(false));
        assertEquals(a, player);
        // The last one in ends the game with a lift.
        assertEquals(200, turn(true));
        Play.standings();
        // times keeps each player's heaviest lift: 150 for a, who failed at 200, and 0 for c.
        assertEquals(150L, GameBoard.times[a]);
        assertEquals(200L, GameBoard.times[b]);
        assertEquals(0L, GameBoard.times[c]);
        // Places give 50, 25 and 10.
        assertEquals(25L, GameBoard.endTimes[a]);
        assertEquals(50L, GameBoard.endTimes[b]);
        assertEquals(10L, GameBoard.endTimes[c]);
    }
}
