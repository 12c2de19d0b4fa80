import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {

    @Test
    public void aboutScrollsDownAndBackUp() {
        Play.toMainMenu();
        Play.choose(5);
        Play.screen(1, 5);
        // elapsed is the text's offset; it starts at the top, so only scrolling down is open.
        int top = GameBoard.elapsed;
        assertTrue(GameBoard.canScrollDown);
        assertFalse(GameBoard.canScrollUp);
        // The version is drawn one line under text 77.
        assertEquals(1, Utils.countLines(77, GameBoard.listWidth));
        Play.press(Play.DOWN);
        // One press moves the text up one line height.
        assertEquals(top - GameBoard.lineHeight, GameBoard.elapsed);
        assertTrue(GameBoard.canScrollUp);
        Play.press(Play.UP);
        assertEquals(top, GameBoard.elapsed);
        // Back at the start, up is closed again.
        assertFalse(GameBoard.canScrollUp);
        // Back to the main menu with the right soft key.
        Play.press(Play.SOFT_RIGHT);
        Play.screen(1, 0);
    }
}
