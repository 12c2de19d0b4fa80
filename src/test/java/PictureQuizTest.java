import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 7: tiles uncover a picture; buzz with 5, then pick on the ring who is hiding. */
public class PictureQuizTest {

    /** Turns the ring until its current slot holds the sprite, or any other when away is set. */
    private static void turnRing(Sprite sprite, boolean away) {
        // Stops once the slot's match with the sprite differs from away; each press waits for a
        // new slot and the ring back in menu state 3.
        while ((GameBoard.slots[GameBoard.currentSlot] == sprite) == away) {
            final byte from = GameBoard.currentSlot;
            Play.press(Play.RIGHT);
            Play.until("the ring to turn", () -> GameBoard.currentSlot != from && GameBoard.menuState == 3);
        }
    }

    /** Says who pressed: the ring then holds the four pictures to choose from. */
    private static void pressedBy(int player) {
        turnRing(GameBoard.effects[GameBoard.itemTypes[player]], false);
        // The array itself is kept, since the pictures arrive in a different array and only
        // identity shows the switch.
        final Sprite[] players = GameBoard.slots;
        Play.press(Play.FIVE);
        Play.until("the pictures", () -> GameBoard.slots != players && GameBoard.slots[3] != null);
    }

    private static void buzz() {
        // At least three tiles must be uncovered before the buzz.
        Play.until("some tiles uncovered", () -> GameBoard.state == 5 && GameBoard.activeIndex >= 3);
        Play.press(Play.FIVE);
        Play.state(8);
    }

    @Test
    public void aRightAnswerScoresWhatTheUncoveringLeftAloneAndRanksFirstInAParty() {
        Play.toMainMenu();
        Utils.unlocked[7][3] = true;
        Play.playThreeLives(7);
        buzz();
        int left = GameBoard.remaining;
        assertTrue(left > 0);
        turnRing(GameBoard.player, false);
        Play.press(Play.FIVE);
        Play.state(10);
        // Alone, a right answer scores exactly what was still covered when buzzing.
        assertEquals(left, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // A party answers at once: a wrong answer ranks below a right one, the last one left between.
        Play.party(3, false, 100);
        Play.pick(7);
        assertEquals(1, GameBoard.mode);
        // Player 0 buzzes and picks a wrong picture: out, with the lowest rank.
        Play.state(1);
        Play.press(Play.FIVE);
        buzz();
        pressedBy(0);
        turnRing(GameBoard.player, true);
        Play.press(Play.FIVE);
        Play.until("the next round", () -> GameBoard.state == 9);
        assertFalse(GameBoard.active[0]);
        // Player 1 buzzes and picks the right one: the highest rank, and the game is over.
        Play.press(Play.FIVE);
        buzz();
        pressedBy(1);
        turnRing(GameBoard.player, false);
        Play.press(Play.FIVE);
        Play.standings();
        // Ranks: the wrong answer 1, the right one 3, and the player who never buzzed 2, with end
        // values 10, 50 and 25 in that order.
        assertEquals(1L, GameBoard.times[0]);
        assertEquals(3L, GameBoard.times[1]);
        assertEquals(2L, GameBoard.times[2]);
        assertEquals(10L, GameBoard.endTimes[0]);
        assertEquals(50L, GameBoard.endTimes[1]);
        assertEquals(25L, GameBoard.endTimes[2]);
    }
}
