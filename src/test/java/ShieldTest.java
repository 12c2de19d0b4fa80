import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 10: cards rise under a ball; a card the ball reaches is caught unless the shield is up. */
public class ShieldTest {

    @Test
    public void caughtCardsScoreAloneAndPutTheirPlayerOutInTurns() {
        Play.toMainMenu();
        // Three-lives play of game 10 is opened directly, so its entry is unlocked first.
        Utils.unlocked[10][3] = true;
        Play.playThreeLives(10);
        // Never shielded, all fifteen cards are caught: seven good ones at +50, eight at -100.
        for (final int cards : new int[] { 5, 10 }) {
            Play.until(cards + " cards", new Play.Condition() {
                public boolean holds() {
                    return Play.number("bonus") >= cards;
                }
            });
        }
        Play.state(10);
        // Fifteen caught cards: 350 - 800 = -450.
        assertEquals(7 * 50 - 8 * 100, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Three players: each card belongs to one of them; the first caught gets 10 and is out,
        // the second 25, and the last one left 50.
        Play.party(3, false, 1000);
        Play.pick(10);
        assertEquals(0, GameBoard.mode);
        int first = caught();
        assertEquals(10, GameBoard.times[first]);
        assertEquals(false, GameBoard.active[first]);
        int second = caught();
        assertEquals(25, GameBoard.times[second]);
        Play.standings();
        // Players are 0, 1 and 2, so the one left is 3 minus the other two: with 2 and 0 out,
        // player 1.
        assertEquals(50, GameBoard.times[3 - first - second]);
    }

    /** Goes on from the preview and waits, never shielding, until a card is caught: its player. */
    private static int caught() {
        Play.until("the next turn", new Play.Condition() {
            public boolean holds() {
                // Only previews are pressed through; nothing is pressed during play, so the shield
                // stays down.
                if (GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9)) {
                    Play.press(Play.FIVE);
                }
                return GameBoard.gameStage == 12 && GameBoard.state == 5;
            }
        });
        Play.state(6);
        // The caught card's slot is its player's, moved on by the number of players.
        return GameBoard.activeIndex % 3;
    }
}
