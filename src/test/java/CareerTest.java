/*
 * Checks that a won career game is kept across a restart. The test runs two static steps in turn
 * through Play.startAgain, both on the same fresh home directory. The first starts a new career,
 * reaches the board once, then jumps into an obstacle, and checks that careerGame is 1 and game 1
 * is unlocked. The second chooses continue and waits for game 1 to start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;

import org.junit.Test;

public class CareerTest {

    @Test
    public void aWonCareerGameIsSavedAndContinuedAfterANewStart() throws Exception {
        // Deleting the temporary file and making a directory under its name gives an empty
        // directory with a unique name.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        Play.startAgain(CareerTest.class, "winTheFirstGame", home);
        Play.startAgain(CareerTest.class, "continueWithTheSecond", home);
    }

    private static void toCareer() {
        Play.choose(0);
        Play.screen(1, 1);
        Play.press(Play.RIGHT);
        Play.press(Play.FIVE);
        Play.screen(1, 8);
    }

    /** New career: the board jump, one life; a board reached, then an obstacle. */
    public static void winTheFirstGame() {
        Play.toMainMenu();
        toCareer();
        GameBoard.random = new Random(26);
        Play.press(Play.FIVE);
        Play.state(5);
        assertEquals(0, GameBoard.currentGame);
        // A jump that leaves the screen returns false, so the loop retries until a jump hits.
        while (!JumpTest.jump(true)) {
        }
        assertEquals(1, GameBoard.times[0]);
        while (!JumpTest.jump(false)) {
        }
        Play.standings();
        assertEquals(1, Utils.careerGame);
        assertTrue(Utils.unlocked[1][3]);
    }

    /** Continue is offered, and it starts the second game. */
    public static void continueWithTheSecond() {
        Play.toMainMenu();
        assertTrue(Utils.unlocked[1][3]);
        toCareer();
        Play.choose(1);
        Play.until("the second game", new Play.Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 12 && GameBoard.currentGame == 1;
            }
        });
    }
}
