import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 11: fire lifts the falling sight; when the countdown ends the target under it is hit. */
public class ShootingTest {

    @Test
    public void hitsScoreAndMissesCostALifeOrPutThePlayerOut() {
        Play.toMainMenu();
        Utils.unlocked[11][3] = true;
        Play.playThreeLives(11);
        // Alone: 50 a hit; a miss loses one of three lives and the third ends the game.
        shoot(true);
        shoot(true);
        shoot(false);
        shoot(false);
        shoot(false);
        Play.state(10);
        assertEquals(100, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // In turns a hit counts one and keeps the player in, a miss puts the player out; the
        // last one in ends the game with a hit.
        Play.party(2, false, 1000);
        Play.pick(11);
        assertEquals(0, GameBoard.mode);
        byte first = shoot(true);
        byte second = shoot(false);
        assertEquals(false, GameBoard.active[second]);
        // With the second player out, the next turn is the first player's again, and its hit ends
        // the game.
        assertEquals(first, shoot(true));
        Play.standings();
        // times counts hits; endTimes gives 50 to the winner and 25 to the next.
        assertEquals(2, GameBoard.times[first]);
        assertEquals(0, GameBoard.times[second]);
        assertEquals(50, GameBoard.endTimes[first]);
        assertEquals(25, GameBoard.endTimes[second]);

        // Leave the next round for the main menu, and play in two teams: a miss puts the whole
        // team out, and the other team's hit then counts for both of its players.
        Play.leaveParty(11);
        Play.party(4, true, 1000);
        Play.pick(11);
        assertEquals(2, GameBoard.mode);
        shoot(false);
        // Copied before the next shot, so later changes to the row leave the team as it was.
        byte[] losers = GameBoard.frameTable[GameBoard.choice].clone();
        shoot(true);
        byte[] winners = GameBoard.frameTable[GameBoard.choice].clone();
        Play.standings();
        for (int i = 0; i < 2; i++) {
            assertEquals(0, GameBoard.times[losers[i]]);
            assertEquals(1, GameBoard.times[winners[i]]);
            assertEquals(10, GameBoard.endTimes[losers[i]]);
            assertEquals(50, GameBoard.endTimes[winners[i]]);
        }
    }

    /**
     * Goes on from a preview and fires whenever the sight's centre is below the target (for a
     * hit) or below the top (for a miss), until the countdown ends; returns who shot.
     */
    private static byte shoot(final boolean hit) {
        Play.until("the sight to move", new Play.Condition() {
            public boolean holds() {
                if (GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9)) {
                    Play.press(Play.FIVE);
                }
                return GameBoard.gameStage == 12 && GameBoard.state == 5 && Play.number("phase") == 0;
            }
        });
        byte shooter = GameBoard.selectedIndex;
        // Aiming uses the sight's centre, half its height below cursorY.
        int half = ((Image) Play.field("floatImage")).getHeight() / 2;
        while (Play.number("phase") == 0) {
            // Fire raises the sight, so pressing while the centre is below the mark and waiting
            // while it is above holds it there until the countdown ends.
            if (Play.number("cursorY") + half > (hit ? GameBoard.board.y : 0)) {
                Play.press(Play.FIRE);
            } else {
                Play.pause(5);
            }
        }
        Play.until("the shot", new Play.Condition() {
            public boolean holds() {
                // Phases 1 and 2 cover the shot.
                return Play.number("phase") != 1 && Play.number("phase") != 2;
            }
        });
        // finished tells whether the shot hit.
        assertEquals(hit, GameBoard.finished);
        return shooter;
    }
}
