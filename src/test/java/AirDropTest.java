import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Game 4: drop the parcel from the plane onto the target; the slot under it scores. */
public class AirDropTest {

    /** Drops the parcel when its fall, by the wind and the plane's drift, ends with its left edge at x. */
    private static void dropOnto(final int x) {
        // Waits for phase 0 with no confirm dialog shown, so the positions and speeds read next
        // belong to a plane that can still drop.
        Play.until("the plane over the screen", () -> GameBoard.state == 5 && Play.number("phase") == 0
                && !(Boolean) Play.field("confirmShown"));
        final int[][] positions = (int[][]) Play.field("positions");
        final int way = ((Sprite) Play.field("ballSprite")).speedX < 0 ? -1 : 1;
        // The parcel's sideways speed is the plane's drift plus 20 in the ball sprite's direction.
        // For example, a drift of 30 leftwards gives -50.
        final int drift = Play.number("driftSpeed") + 20 * way;
        Play.pressWhen("the mark", Play.FIVE, () -> {
            int[] at = positions[GameBoard.activeIndex];
            // Sideways travel over the time of the fall. For example, x 30, drift 30, 60 px to
            // fall at 120 gives a landing at 45.
            int land = at[0] + drift * (Play.number("drawY") - at[1]) / Play.number("prevY");
            assertEquals("the plane passed the mark", 0, Play.number("phase"));
            // From 3 px before the mark to 7 px past it, in the plane's way: a frame of up to 100 ms lands in it.
            int off = (land - x) * way;
            return off >= -3 && off <= 7;
        });
        Play.until("the parcel to land", () -> Play.number("phase") == 3);
    }

    private static void planeLeaves(final int drops) {
        // Also ends when the state leaves 5, so a round that closes early does not hang the wait.
        Play.until("the plane to leave", () -> GameBoard.activeIndex == drops || GameBoard.state != 5);
    }

    @Test
    public void oneRoundReachesItsTargetTheNextFailsAndTheFirstRoundsPointsStay() {
        Play.toMainMenu();
        Utils.unlocked[4][3] = true;
        Play.playThreeLives(4);
        Play.state(5);
        // The target's slots from the left edge: x 38 to 53 and 59 to 74 score 25 each.
        dropOnto(45);
        assertEquals(25, GameBoard.bonus3);
        planeLeaves(1);
        dropOnto(66);
        assertEquals(25, GameBoard.bonus3);
        // Points add up over the round: 25 + 25.
        assertEquals(50, GameBoard.chosenLevel);
        // The third plane passes: 50 reach the round's target of 30.
        planeLeaves(3);
        Play.until("the next round", () -> Play.number("bonus") == 45);
        // The first round's 50 is kept in bonusScore, while chosenLevel restarts at 0.
        assertEquals(50, Play.number("bonusScore"));
        assertEquals(0, GameBoard.chosenLevel);
        // Nothing is dropped in the second round: it falls short of 45 and the game is over with 50.
        Play.state(10);
        assertFalse(GameBoard.active[0]);
        assertEquals(50L, GameBoard.times[0]);
    }
}
