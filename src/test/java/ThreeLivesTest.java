import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThreeLivesTest {

    /**
     * Shooting in mode 3: holds the sight on the target's row (fire raises it) or at the top,
     * away from every row, until the countdown ends and the shot is taken.
     */
    private static void shoot(final boolean hit) {
        Play.until("a shot", new Play.Condition() {
            public boolean holds() {
                if (GameBoard.state == 5 && Play.number("phase") == 0) {
                    int sight = Play.number("cursorY") + 10;
                    // Fire raises the sight: pressing only while the point is below the mark lets
                    // it fall back and be lifted again, holding it there.
                    if (hit ? sight > GameBoard.board.y : sight > 12) {
                        Play.press(Play.FIRE);
                    }
                }
                // Phase 2 is the shot; the second wait lets it finish before the next one.
                return Play.number("phase") == 2;
            }
        });
        Play.until("the shot's end", new Play.Condition() {
            public boolean holds() {
                return Play.number("phase") != 2;
            }
        });
    }

    @Test
    public void threeMissesEndTheGameInTheSummaryWithItsScoreAsANewHighScore() {
        Play.toMainMenu();
        Utils.unlocked[11][3] = true;
        Play.playThreeLives(11);
        shoot(true);
        // The one hit scores 50.
        assertEquals(50, Play.number("chosenLevel"));
        // Three misses use up all three lives.
        for (int miss = 0; miss < 3; miss++) {
            shoot(false);
        }
        Play.state(10);
        assertEquals(50, GameBoard.times[0]);
        assertEquals(50, GameBoard.highScore);
        Play.press(Play.FIVE);
        Play.screen(1, 0);
    }
}
