/*
 * Saves an unlock and a high score, accepts the reset two menus deep, and reloads the settings to
 * check the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetProgressTest {

    @Test
    public void resetProgressClearsTheUnlocksAndTheHighScoreInTheRecordStore() {
        Play.toMainMenu();
        Utils.unlocked[4][3] = true;
        GameBoard.highScore = 480;
        Utils.saveSettings();
        Play.choose(2);
        Play.screen(1, 3);
        Play.choose(2);
        Play.screen(1, 16);
        // "No, keep it" comes first.
        Play.choose(1);
        Play.screen(1, 7);
        Play.press(Play.FIVE);
        Play.screen(1, 0);
        // Rereads the stored settings, so the checks below see what the reset left in the store,
        // not just memory.
        Utils.applySettings();
        assertFalse(Utils.unlocked[4][3]);
        // The first game stays unlocked after a reset.
        assertTrue(Utils.unlocked[0][3]);
        assertEquals(0, GameBoard.highScore);
        assertEquals(-1, Utils.careerGame);
    }
}
