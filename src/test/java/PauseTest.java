/*
 * Pauses game 8 mid-play with the right soft key, turns music on from the pause menu, then resumes
 * and leaves, checking the round came back unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pausedRoundResumesWhereItStoppedThenLeavesForTheMainMenu() {
        Play.toMainMenu();
        Utils.unlocked[8][3] = true;
        Play.playThreeLives(8);
        Play.state(5);
        Play.press(Play.SOFT_RIGHT);
        Play.screen(2, 0);
        // Taken while paused, so the resumed round must show this same value.
        int released = GameBoard.activeIndex;
        // Music, then "Music on" after the preselected "Music off", back to the pause menu.
        Play.choose(2);
        Play.screen(2, 10);
        Play.press(Play.LEFT);
        Play.press(Play.FIVE);
        Play.screen(2, 0);
        assertEquals(true, GameBoard.musicOn);
        Play.press(Play.FIVE);
        Play.state(5);
        assertEquals(8, GameBoard.currentGame);
        assertEquals(released, GameBoard.activeIndex);
        Play.leaveGame();
    }
}
