import java.lang.reflect.Field;

/**
 * Starts the real MIDlet headless in this JVM, drives it with key events on its canvas and
 * waits for what the game shows by polling its static state.
 */
final class Play {

    // MicroEmulator's key codes
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIVE = 53;

    /**
     * Every wait fails after a minute, with the stage, map, screen, state and phase in the
     * message.
     */
    private static final long LIMIT = 60000;

    interface Condition {
        boolean holds();
    }

    // The record store: in memory, or in files under user.home for a start after a start.
    private static String rms = "memory";

    /**
     * Returns only once MainMidlet.screen exists; the daemon thread never keeps the JVM alive
     * after the tests.
     */
    static void start() {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the MIDlet's classes the same ones the tests read
                // statics from.
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", rms,
                        "--resizableDevice", "128", "128", "MainMidlet" });
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        until("the canvas", new Condition() {
            public boolean holds() {
                return MainMidlet.screen != null;
            }
        });
    }

    /**
     * Polls every 10 ms, which is shorter than a frame.
     */
    static void until(String what, Condition c) {
        long end = System.currentTimeMillis() + LIMIT;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + ": stage " + GameBoard.gameStage + ", map "
                        + GameBoard.currentMap + ", screen " + Utils.screen + ", state " + GameBoard.state + ", phase "
                        + field("phase"));
            }
            pause(10);
        }
    }

    /** A static field of GameBoard, private ones too. */
    static Object field(String name) {
        try {
            Field f = GameBoard.class.getDeclaredField(name);
            // Needed for private fields; get(null) works because every field read here is static.
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key and waits until a frame has read it. */
    static void press(int code) {
        MainMidlet.screen.keyPressed(code);
        read();
    }

    /**
     * First the canvas's pressed count must fall to 0; then Utils.pressedKeys gets up to a second
     * to clear, and that wait ends without failing.
     */
    private static void read() {
        until("the key to be read", new Condition() {
            public boolean holds() {
                return pending() == 0;
            }
        });
        long end = System.currentTimeMillis() + 1000;
        while (Utils.pressedKeys != 0 && System.currentTimeMillis() < end) {
            pause(5);
        }
    }

    /**
     * At the next frame end, presses a key if c holds; true if it did. The frame loop waits on the
     * canvas while c reads what the last update left, and the next frame reads the key first.
     */
    static boolean pressAtFrameEnd(int code, Condition c) {
        // Holding the canvas lock keeps the loop from starting the next frame while c is checked
        // and the key is pressed.
        final Thread loop = MainMidlet.screen.loop;
        boolean press;
        synchronized (MainMidlet.screen) {
            until("a frame end", new Condition() {
                public boolean holds() {
                    // BLOCKED with run at the top of the stack means the loop waits for the canvas
                    // lock between frames, not inside an update.
                    return loop.getState() == Thread.State.BLOCKED
                            && loop.getStackTrace()[0].getMethodName().equals("run");
                }
            });
            press = c.holds();
            if (press) {
                MainMidlet.screen.keyPressed(code);
            }
        }
        if (press) {
            read();
        }
        // Waits until the loop has taken the lock, so the next call cannot catch this same frame
        // end again.
        while (loop.getState() == Thread.State.BLOCKED) {
            pause(1);
        }
        return press;
    }

    /** Presses a key at the first frame end at which c holds. */
    static void pressWhen(String what, final int code, final Condition c) {
        // until's pause is shorter than a frame, so no frame end is missed.
        until(what, new Condition() {
            public boolean holds() {
                return pressAtFrameEnd(code, c);
            }
        });
    }

    /**
     * The canvas's private count of key presses not yet read.
     */
    private static int pending() {
        try {
            Field f = MainMidlet.Screen.class.getDeclaredField("pressed");
            f.setAccessible(true);
            return f.getInt(MainMidlet.screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void screen(final int map, final int screen) {
        until("map " + map + " screen " + screen, new Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 17 && GameBoard.currentMap == map && Utils.screen == screen;
            }
        });
        // Utils.screen is set before the screen's enter handlers run: wait for that frame's update to end.
        until("the screen to be entered", new Condition() {
            public boolean holds() {
                // While updateGame is on the loop's stack, the frame that set the screen is still
                // running.
                for (StackTraceElement e : MainMidlet.screen.loop.getStackTrace()) {
                    if (e.getMethodName().equals("updateGame")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** From a fresh start: both first-run screens answered, up to the main menu. */
    static void toMainMenu() {
        start();
        // A fresh start shows two first-run screens, map 0 screens 1 and 2, each answered with
        // five.
        screen(0, 1);
        press(FIVE);
        screen(0, 2);
        press(FIVE);
        screen(1, 0);
    }

    /** Moves the menu carousel right n times and chooses the entry shown. */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
        press(FIVE);
    }

    static void state(final int state) {
        until("round state " + state, new Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 12 && GameBoard.state == state;
            }
        });
    }

    /** From the main menu: one player, three lives, game n from the list, on to its preview. */
    static void playThreeLives(final int game) {
        press(FIVE);
        screen(1, 1);
        press(FIVE);
        screen(1, 9);
        pick(game);
    }

    /**
     * From the main menu: a party of players, in two teams or each alone, each taking the next
     * free character of the ring, to the target, then on to the list of games.
     */
    static void party(int players, boolean teams, int target) {
        choose(1);
        screen(1, 2);
        if (teams) {
            press(RIGHT);
            press(FIVE);
            screen(1, 6);
            press(FIVE);
        } else {
            press(FIVE);
            screen(1, 12);
            // The count entry starts at two players, so players - 2 moves reach the count wanted.
            choose(players - 2);
        }
        screen(1, 10);
        for (int i = 0; i < players; i++) {
            // Skips characters already taken, and presses only while the ring is in menu state 3
            // and ready for the key.
            while (GameBoard.slotActive[GameBoard.currentSlot] || GameBoard.menuState != 3) {
                if (GameBoard.menuState == 3) {
                    press(RIGHT);
                }
                pause(20);
            }
            press(FIVE);
        }
        screen(1, 11);
        // This loop has no time limit, so the target must be a budget the UP and DOWN steps can
        // reach.
        while (Utils.budget != target) {
            press(Utils.budget < target ? UP : DOWN);
        }
        press(FIVE);
        screen(1, 15);
    }

    /** From a list of games: moves to game n and chooses it. */
    static void pick(final int game) {
        // Index 1 of the shown entry's layout holds its game number.
        while (Utils.layouts[Utils.screen][1] != game) {
            press(RIGHT);
        }
        press(FIVE);
        until("game " + game + " to start", new Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 12 && GameBoard.currentGame == game;
            }
        });
    }

    /**
     * Runs the public static method of a test class in a JVM of its own, with its record store in
     * files under home, so that each run is a start of the MIDlet on the same record store.
     */
    static void startAgain(Class test, String method, java.io.File home) {
        try {
            // A new JVM on the same class path runs Play.main with the test class and method as
            // its arguments.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                    "-cp", System.getProperty("java.class.path"), "Play", test.getName(), method)
                    .redirectErrorStream(true).start();
            java.io.InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            StringBuffer out = new StringBuffer();
            // The output is read to its end before waitFor, so a full pipe cannot stall the child.
            for (int n; (n = in.read(buf)) > 0;) {
                out.append(new String(buf, 0, n));
            }
            if (p.waitFor() != 0) {
                throw new AssertionError(method + " failed:\n" + out);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void main(String[] args) {
        // Set before the MIDlet starts, so its record store lives in files under user.home and
        // outlasts the JVM.
        rms = "file";
        try {
            Class.forName(args[0]).getMethod(args[1]).invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        // The exit code, 0 or 1, is all startAgain checks.
        System.exit(0);
    }

    /** A static int field of GameBoard, private ones too. */
    static int number(String name) {
        return ((Number) field(name)).intValue();
    }

    static void standings() {
        until("the standings", new Condition() {
            public boolean holds() {
                return GameBoard.gameStage == 19;
            }
        });
    }

    /** From the standings: the party's next game, game n, is left for the main menu. */
    static void leaveParty(int game) {
        // Five on the standings leads to the party's list of games.
        press(FIVE);
        screen(1, 15);
        pick(game);
        press(FIVE);
        state(5);
        leaveGame();
    }

    /** A running game gets the pause menu and is left for the main menu. */
    static void leaveGame() {
        press(SOFT_RIGHT);
        screen(2, 0);
        // Four moves right reach the pause menu entry that leaves for the main menu.
        choose(4);
        screen(1, 0);
    }
}
