/*
 * Plays a three-player party of two counting games. In each game, every player guesses the count
 * plus their own index, so player 0 is always exact. After the first game the points stand at 50,
 * 25 and 10; the second takes player 0 to 100 and makes it the winner.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartyTest {

    /** One counting game: player i guesses the real count plus i. */
    private static void countingGame() {
        Play.pick(8);
        for (int turn = 0; turn < 3; turn++) {
            Play.until("a guess", new Play.Condition() {
                public boolean holds() {
                    // Previews between turns are passed with FIVE inside the condition, so the
                    // wait goes on until the guessing phase opens.
                    if (GameBoard.state == 1 || GameBoard.state == 9) {
                        Play.press(Play.FIVE);
                    }
                    return GameBoard.state == 5 && Play.number("phase") == 2 && GameBoard.animating;
                }
            });
            int player = GameBoard.selectedIndex;
            for (int i = 0; i < Play.number("bonus") + player; i++) {
                Play.press(Play.RIGHT);
            }
            Play.press(Play.FIVE);
        }
        Play.standings();
    }

    @Test
    public void threePlayersPlayTwoGamesToAWinnerAtTheTarget() {
        Play.toMainMenu();
        Play.party(3, false, 100);
        countingGame();
        assertEquals(50, GameBoard.endTimes[0]);
        assertEquals(25, GameBoard.endTimes[1]);
        assertEquals(10, GameBoard.endTimes[2]);
        Play.press(Play.FIVE);
        Play.screen(1, 15);
        countingGame();
        assertEquals(100, GameBoard.endTimes[0]);
        assertEquals(0, GameBoard.winner);
        Play.press(Play.FIVE);
        Play.screen(1, 0);
    }
}
