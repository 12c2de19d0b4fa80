import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 5: drop the balls from the moving board onto the walking player and build a tower. */
public class BallTowerTest {

    /** Where the player, or the top ball, will be when the ball held now has fallen onto it. */
    private static int landingX() {
        int[] balls = (int[]) Play.field("itemCoords");
        int i = GameBoard.activeIndex;
        Sprite player = GameBoard.player;
        int x = i == 0 ? player.x : balls[i - 1];
        // The first ball lands 39 px above the player's y; later ones land on the top ball. The y
        // values in itemCoords start at index 13.
        int y = i == 0 ? player.y - 39 : balls[13 + i - 1];
        // The fall to 10 px above it, plus the frame in which the release turns into a fall.
        long ms = 1000L * (y - 10 - balls[13 + i]) / Play.number("prevY") + 75;
        // speedX is in px per second. For example, 40 px/s over 325 ms moves 13 px.
        return x + (int) (player.speedX * ms / 1000);
    }

    /** Releases the ball on the board right above where it lands on the tower, or far from it. */
    private static void drop(boolean onTower) {
        Play.until("a preview", () -> GameBoard.state == 9 || GameBoard.state == 1);
        Play.press(Play.FIVE);
        aim(onTower);
        Play.until("the turn to end", () -> GameBoard.state != 5);
    }

    private static void aim(boolean onTower) {
        // A ball state of 0 means the ball is still held.
        Play.until("a ball held", () -> GameBoard.state == 5 && ((byte[]) Play.field("ballStates"))[GameBoard.activeIndex] == 0);
        Sprite board = ((Sprite[]) Play.field("sprites"))[GameBoard.itemTypes[GameBoard.selectedIndex]];
        while (true) {
            // The board moves on for about half a frame before the key is read.
            int off = Math.abs(board.x + board.speedX / 40 - landingX());
            // Within 2 px lands on the tower; 40 px or more misses it.
            if (onTower ? off <= 2 : off >= 40) {
                break;
            }
            assertEquals("the ball is still held", 0, ((byte[]) Play.field("ballStates"))[GameBoard.activeIndex]);
            // Polls every 2 ms. If the ball is released before the aim is met, the assertion above
            // fails the test.
            Play.pause(2);
        }
        Play.press(Play.FIVE);
    }

    @Test
    public void teamsTakeTurnsUntilATeamLosesItsBallAndTheOtherStacksOnce() {
        Play.toMainMenu();
        Utils.unlocked[5][3] = true;
        Play.playThreeLives(5);
        // Offsets of the top ball from the player after the fourth and fifth balls.
        final int[] off = new int[2];
        for (int n = 1; n <= 5; n++) {
            final int landed = n;
            aim(true);
            // chosenLevel counts the balls standing on the tower.
            Play.until("ball " + n + " on the tower", () -> GameBoard.chosenLevel == landed);
            if (n >= 4) {
                // Read at a frame end, once the carried balls have followed the player's step.
                Play.pressAtFrameEnd(Play.FIVE, () -> {
                    off[landed - 4] = ((int[]) Play.field("itemCoords"))[1] - GameBoard.player.x;
                    return false;
                });
            }
        }
        // The player lowers as the fifth lands; the balls it carries keep their place over it.
        assertEquals(off[0], off[1]);
        Play.state(10);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        Play.party(4, true, 100);
        Play.pick(5);
        byte first = GameBoard.choice;
        // Each row is a team, listing its player indexes.
        byte[][] teams = GameBoard.frameTable;
        drop(true);
        drop(true);
        // A ball on the tower passes the turn to the other team: nobody is out.
        assertArrayEquals(new boolean[] { true, true, true, true }, GameBoard.active);
        assertEquals(2, GameBoard.chosenLevel);
        // The first team misses: it is out, and the other team's next ball on the tower ends the game.
        drop(false);
        assertEquals(false, GameBoard.active[teams[first][0]]);
        assertEquals(true, GameBoard.active[teams[1 - first][0]]);
        drop(true);
        Play.standings();
        for (int side = 0; side < 2; side++) {
            for (int player : teams[side]) {
                // The team that missed ranks below the one that stacked.
                assertEquals(side == first ? 1L : 2L, GameBoard.times[player]);
                assertEquals(side == first ? 10L : 50L, GameBoard.endTimes[player]);
            }
        }
    }
}
