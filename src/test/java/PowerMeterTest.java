import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 9: each stop of the meter raises a shared level; whoever brings it to 20 loses. */
public class PowerMeterTest {

    @Test
    public void theStopThatReachesTheTopLoses() {
        Play.toMainMenu();
        Utils.unlocked[9][3] = true;
        Play.playThreeLives(9);
        // Alone, the player's stops take turns with automatic ones. The player brings the level
        // to 5, 12 and 19, so that an automatic stop reaches the top: the player then scores the
        // running counter, where reaching it oneself scores nothing.
        playToTop(true);
        assertEquals(true, Play.field("confirmShown"));
        // The counter is read before the round ends, to compare with the score.
        int counter = GameBoard.bonus3;
        Play.state(10);
        assertTrue(counter > 0);
        assertEquals(counter, GameBoard.times[0]);
        Play.press(Play.FIVE);
        Play.screen(1, 0);

        // Two teams: the team that reaches the top gets nothing, the other one 50.
        Play.party(4, true, 1000);
        Play.pick(9);
        // Mode 2 is the two-team party.
        assertEquals(2, GameBoard.mode);
        byte loser = playToTop(false);
        Play.standings();
        for (int i = 0; i < 4; i++) {
            // Both the player who reached the top and that player's partner score nothing.
            boolean lost = i == loser || i == partner(loser);
            assertEquals(lost ? 0 : 50, GameBoard.times[i]);
        }

        // Leave the next round for the main menu, and play in turns: of two players, the one
        // who reaches the top gets 25, the other 50.
        Play.leaveParty(9);
        Play.party(2, false, 1000);
        Play.pick(9);
        assertEquals(0, GameBoard.mode);
        loser = playToTop(false);
        Play.standings();
        assertEquals(25, GameBoard.times[loser]);
        assertEquals(50, GameBoard.times[1 - loser]);
    }

    /**
     * Stops the meter in every turn, checking that each stop adds 1 plus a step per 20 of the
     * meter's distance from its middle, until the level reaches 20: who stopped it there. Alone,
     * the player's stops leave 5, 12 or 19 for the automatic ones, which add 1 to 6; otherwise
     * they are big steps.
     */
    private static byte playToTop(final boolean alone) {
        while (true) {
            // An automatic stop ignores the key. A stop keeps the meter, and the level rises after
            // a pause of a second.
            Play.until("a stop", new Play.Condition() {
                public boolean holds() {
                    // States 1 and 9 are the previews; five starts the next turn.
                    if (GameBoard.gameStage == 12 && (GameBoard.state == 1 || GameBoard.state == 9)) {
                        Play.press(Play.FIVE);
                    }
                    // The next frame reads the key before the meter moves on.
                    Play.pressAtFrameEnd(Play.FIVE, new Play.Condition() {
                        public boolean holds() {
                            int level = GameBoard.chosenLevel;
                            // A step grows by one per 20 off the middle; a meter of -47 gives 1 +
                            // 2 = 3.
                            int step = 1 + Math.abs(GameBoard.activeIndex) / 20;
                            // Alone, a stop must land exactly on 5, 12 or 19: at level 3 the step
                            // must be 2, a meter 20 to 39 from the middle. Otherwise a step of 5
                            // or more needs a meter at least 80 away.
                            boolean wanted = alone ? step == (level < 5 ? 5 : level < 12 ? 12 : 19) - level : step >= 5;
                            return GameBoard.gameStage == 12 && GameBoard.state == 5 && !GameBoard.allPlaced
                                    && !(Boolean) Play.field("confirmShown") && wanted;
                        }
                    });
                    // allPlaced is set once the meter has stopped.
                    return GameBoard.gameStage == 12 && GameBoard.state == 5 && GameBoard.allPlaced;
                }
            });
            // Read at the stop, before the level rises and the turn moves on.
            byte player = GameBoard.selectedIndex;
            final int level = GameBoard.chosenLevel;
            int meter = GameBoard.activeIndex;
            Play.until("the level to rise", new Play.Condition() {
                public boolean holds() {
                    return GameBoard.chosenLevel != level;
                }
            });
            // Level 12 and a meter of 60 give 12 + 1 + 3 = 16; the level never passes 20.
            assertEquals(Math.min(20, level + 1 + Math.abs(meter) / 20), GameBoard.chosenLevel);
            if (GameBoard.chosenLevel == 20) {
                Play.until("the end of the round", new Play.Condition() {
                    public boolean holds() {
                        return GameBoard.state != 5;
                    }
                });
                return player;
            }
            // Waits for allPlaced to clear so the same stop is not counted twice.
            Play.until("the next stop", new Play.Condition() {
                public boolean holds() {
                    return !GameBoard.allPlaced;
                }
            });
        }
    }

    private static int partner(byte player) {
        byte[][] teams = GameBoard.frameTable;
        // frameTable holds the two teams, each as a pair of player numbers.
        int team = teams[0][0] == player || teams[0][1] == player ? 0 : 1;
        return teams[team][0] == player ? teams[team][1] : teams[team][0];
    }
}
