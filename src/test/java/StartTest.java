import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashesAndFirstRunScreensToTheMainMenu() {
        Play.start();
        Play.until("the second splash", new Play.Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 5;
            }
        });
        Play.screen(0, 1);
        // Each screen opens on the current setting, sound on and music off; left moves to the other.
        Play.press(Play.LEFT);
        Play.press(Play.FIVE);
        Play.screen(0, 2);
        Play.press(Play.LEFT);
        Play.press(Play.FIVE);
        Play.screen(1, 0);
        assertTrue(!Utils.sfxEnabled);
        assertTrue(GameBoard.musicOn);
        // All four effects are loaded even with sound off.
        assertEquals(4, GameBoard.effects.length);
        assertTrue(GameBoard.effects[3] != null);
    }
}
