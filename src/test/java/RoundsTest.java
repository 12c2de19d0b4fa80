/*
 * Unlocks games 0 to 11, then starts each in turn from the list, waits for live play, checks its
 * number and quits via the pause menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoundsTest {

    @Test
    public void everyGameLoadsAndReachesPlayFromTheList() {
        Play.toMainMenu();
        for (int game = 0; game < 12; game++) {
            Utils.unlocked[game][3] = true;
        }
        for (int game = 0; game < 12; game++) {
            Play.playThreeLives(game);
            Play.state(5);
            assertEquals(game, GameBoard.currentGame);
            Play.leaveGame();
        }
    }
}
