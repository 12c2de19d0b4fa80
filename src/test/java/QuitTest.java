/*
 * Moves six entries right in the main menu, chooses that one, and passes once the canvas drops its
 * frame loop thread.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitFromTheMainMenuEndsTheMidlet() {
        Play.toMainMenu();
        Play.choose(6);
        Play.until("the frame loop to end", new Play.Condition() {
            public boolean holds() {
                return MainMidlet.screen.loop == null;
            }
        });
        assertNull(MainMidlet.screen.loop);
    }
}
