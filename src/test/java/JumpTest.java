import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;

import org.junit.Test;

/**
 * Game 0: the jumper leaves (64, 113) leftwards across the obstacles' columns to the board's, at
 * x 25; board and obstacles bounce up and down. Reaching the board scores 1, an obstacle takes a
 * life. Seeds keep the runs alike; a jump is made when the board, or an obstacle, is about to be
 * there.
 */
public class JumpTest {

    static int phase() {
        return ((Integer) Play.field("phase")).intValue();
    }

    private static int lives() {
        return ((Integer) Play.field("lifeCount")).intValue();
    }

    static Sprite[] obstacles() {
        Sprite[] all = (Sprite[]) Play.field("sprites");
        // The first four sprites are not obstacles. The copy is a new array, but it holds the same
        // Sprite objects.
        return java.util.Arrays.copyOfRange(all, 4, all.length);
    }

    /** The board is in the jumper's height band now and for the next 100 ms. */
    static boolean boardComing() {
        // y 100 to 122 is the band the jumper passes through.
        return GameBoard.board.y >= 100 && GameBoard.board.y <= 122;
    }

    /** An obstacle in the path will be in its hit band when the jump starts; the board is far. */
    static boolean obstacleComing() {
        // A board above y 70 cannot reach the path during the jump.
        if (GameBoard.board.y > 70) {
            return false;
        }
        for (Sprite s : obstacles()) {
            // Projects y 75 ms ahead. For example, speedY -80 moves it 6 px up.
            int y = s.y + s.speedY * 75 / 1000;
            // x 44 to 58 is the path's column. A rising obstacle must be at 118 to 126, and a
            // falling one at 98 to 106.
            if (s.x >= 44 && s.x <= 58 && (s.speedY < 0 ? y >= 118 && y <= 126 : y >= 98 && y <= 106)) {
                return true;
            }
        }
        return false;
    }

    /** Jumps at the board or an obstacle; true if the jump hit something, false if it left the screen. */
    static boolean jump(final boolean atBoard) {
        Play.until("a jump " + (atBoard ? "to the board" : "into an obstacle"),
                () -> GameBoard.state == 5 && phase() == 0 && (atBoard ? boardComing() : obstacleComing()));
        Play.press(Play.FIRE);
        // Phase 2 means the jump hit something and phase 4 means it left the screen.
        Play.until("the jump to end", () -> phase() == 2 || phase() == 4);
        return phase() == 2;
    }

    /** Past the message and the preview of the next turn, on to play. */
    private static void nextTurn() {
        Play.until("the preview", () -> GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9));
        Play.press(Play.FIVE);
        Play.state(5);
    }

    @Test
    public void playsToTheEndInEveryMode() {
        Play.toMainMenu();

        // Mode 3, three lives.
        GameBoard.random = new Random(26);
        Play.playThreeLives(0);
        Play.state(5);
        assertEquals(25, GameBoard.board.x);
        int[] speed = new int[obstacles().length];
        for (int i = 0; i < speed.length; i++) {
            speed[i] = Math.abs(obstacles()[i].speedY);
        }
        // boards only advances on a hit, so missed jumps are retried.
        for (int boards = 1; boards <= 2;) {
            if (jump(true)) {
                assertEquals("boards reached", boards++, GameBoard.times[0]);
                assertEquals(3, lives());
            }
        }
        // Every board makes the obstacles half as fast again.
        Play.until("the next jump", () -> phase() == 0);
        for (int i = 0; i < speed.length; i++) {
            // Two boards at 150/100 each, with integer division at every step. For example, 30
            // becomes 45, then 67.
            assertEquals(speed[i] * 150 / 100 * 150 / 100, Math.abs(obstacles()[i].speedY));
        }
        // left only drops on a hit, so the expected lives run 2, 1, 0.
        for (int left = 2; left >= 0;) {
            if (jump(false)) {
                assertEquals("lives", left--, lives());
                // Hitting an obstacle takes a life but keeps the boards reached.
                assertEquals(2L, GameBoard.times[0]);
            }
        }
        Play.state(10);
        assertEquals(2L, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Mode 0, two players in turns: player 0 reaches the board, player 1 hits an obstacle and
        // is out, and so is player 0, who has had the turn of this round.
        Play.party(2, false, 100);
        GameBoard.random = new Random(60);
        Play.pick(0);
        assertEquals(0, GameBoard.mode);
        nextTurn();
        assertEquals(0, GameBoard.selectedIndex);
        while (!jump(true)) {
        }
        assertEquals(1L, GameBoard.times[0]);
        nextTurn();
        assertEquals(1, GameBoard.selectedIndex);
        while (!jump(false)) {
        }
        Play.standings();
        assertFalse(GameBoard.active[0] || GameBoard.active[1]);
        assertEquals(1L, GameBoard.times[0]);
        assertEquals(0L, GameBoard.times[1]);
        assertEquals(50L, GameBoard.endTimes[0]);
        assertEquals(25L, GameBoard.endTimes[1]);

        // Back to the main menu through the pause menu of the next game.
        Play.press(Play.FIVE);
        Play.screen(1, 15);
        Play.pick(0);
        nextTurn();
        Play.leaveGame();

        // Mode 2, two teams: the first team reaches the board, the second hits an obstacle, and
        // both teams are then out.
        Play.party(4, true, 100);
        GameBoard.random = new Random(54);
        Play.pick(0);
        assertEquals(2, GameBoard.mode);
        nextTurn();
        byte first = GameBoard.choice;
        while (!jump(true)) {
        }
        nextTurn();
        // The turn passes to the other team.
        assertEquals(1 - first, GameBoard.choice);
        while (!jump(false)) {
        }
        Play.standings();
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 2; i++) {
                // frameTable maps a team and a slot to a player index.
                int player = GameBoard.frameTable[side][i];
                assertFalse(GameBoard.active[player]);
                assertEquals(side == first ? 1L : 0L, GameBoard.times[player]);
            }
        }
    }
}
