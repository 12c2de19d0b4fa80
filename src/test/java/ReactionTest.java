import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Game 3: after a countdown of 1 to 10 s comes the signal, and a counter starts to fall; fire
 * scores what it shows. Fire before the signal is a false start and scores nothing.
 */
public class ReactionTest {

    /** Past the preview of the next turn to play. */
    private static void play() {
        // States 1 and 9 are the previews of a turn.
        Play.until("the preview", () -> GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9));
        Play.press(Play.FIVE);
        Play.state(5);
    }

    /** Waits for the signal and presses at once. */
    private static void pressOnSignal() {
        // allPlaced marks the signal, and fire follows at once, scoring close to the counter's
        // start.
        Play.until("the signal", () -> GameBoard.allPlaced);
        Play.press(Play.FIRE);
    }

    @Test
    public void playsToTheEndInEveryMode() {
        Play.toMainMenu();

        // Mode 3: seed 14 gives a countdown of 4 s with a false stop at 2 s, a bait that comes
        // before the signal. The counter falls from 750 by 25 a frame.
        Utils.unlocked[3][3] = true;
        // Set before the game starts so the seeded countdown is the one played; the timings in the
        // comment above hold for this seed only.
        GameBoard.random = new Random(14);
        Play.playThreeLives(3);
        Play.until("the false stop", () -> (Boolean) Play.field("confirmShown"));
        assertFalse(GameBoard.allPlaced);
        pressOnSignal();
        Play.state(10);
        long score = GameBoard.times[0];
        // The score is a reading of the counter: a multiple of 25, no more than 750.
        assertTrue(score + " scored", score > 0 && score <= 750 && score % 25 == 0);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Mode 0 (seed 0), two players in turns: player 0 starts falsely and scores nothing,
        // player 1 scores the counter, which falls from 1000 by 50 a frame.
        Play.party(2, false, 100);
        GameBoard.random = new Random(0);
        Play.pick(3);
        assertEquals(0, GameBoard.mode);
        play();
        assertEquals(0, GameBoard.selectedIndex);
        // Fire at once on state 5 comes before any signal, so it is a false start.
        Play.press(Play.FIRE);
        Play.until("the turn to end", () -> GameBoard.state != 5);
        assertFalse(GameBoard.active[0]);
        // During the round a false start is recorded as -1; the standings show it as 0.
        assertEquals(-1L, GameBoard.times[0]);
        play();
        pressOnSignal();
        Play.standings();
        score = GameBoard.times[1];
        assertTrue(score + " scored", score > 0 && score <= 1000 && score % 50 == 0);
        assertEquals(0L, GameBoard.times[0]);
        assertEquals(25L, GameBoard.endTimes[0]);
        assertEquals(50L, GameBoard.endTimes[1]);

        // Mode 1 (seed 1), both at once: player 0 starts falsely and says so on the ring; that
        // gives player 0 the lower value and player 1 the higher. Player 1 reaches the target.
        Play.press(Play.FIVE);
        Play.screen(1, 15);
        GameBoard.random = new Random(1);
        Play.pick(3);
        assertEquals(1, GameBoard.mode);
        play();
        Play.press(Play.FIRE);
        Play.state(8);
        Play.until("the ring", () -> GameBoard.menuState == 3);
        // After the false start, the ring's current slot already holds player 0, and five confirms
        // it.
        assertEquals(0, GameBoard.orderOfSprite(GameBoard.slots[GameBoard.currentSlot]));
        Play.press(Play.FIVE);
        Play.standings();
        assertEquals(25L, GameBoard.times[0]);
        assertEquals(50L, GameBoard.times[1]);
        assertTrue(Utils.gameOver);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Mode 2, two teams in turns: the first team scores the counter, both of its players; the
        // second starts falsely and scores nothing.
        Play.party(4, true, 100);
        Play.pick(3);
        assertEquals(2, GameBoard.mode);
        // choice is the team whose turn it is; the other team plays second.
        byte first = GameBoard.choice;
        play();
        pressOnSignal();
        play();
        assertEquals(1 - first, GameBoard.choice);
        Play.press(Play.FIRE);
        Play.standings();
        // Both players of the first team get the same score.
        score = GameBoard.times[GameBoard.frameTable[first][0]];
        assertTrue(score + " scored", score > 0 && score <= 1000 && score % 50 == 0);
        assertEquals(score, GameBoard.times[GameBoard.frameTable[first][1]]);
        assertEquals(0L, GameBoard.times[GameBoard.frameTable[1 - first][0]]);
        assertEquals(0L, GameBoard.times[GameBoard.frameTable[1 - first][1]]);
    }
}
