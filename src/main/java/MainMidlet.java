import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs the frame loop, which calls GameBoard.updateGame
 * with the elapsed milliseconds and repaints about every 50 ms.
 */
public final class MainMidlet extends MIDlet {

    public static MainMidlet midlet;
    public static Display display;
    public static Screen screen;

    public MainMidlet() {
        midlet = this;
    }

    protected final void startApp() {
        // Only the first start builds the canvas and the loop thread; every later start is a
        // resume.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new Screen();
            display.setCurrent(screen);
            screen.start();
        } else {
            // Back from a pause: the next update skips the time away and, in the main menu, restarts the tune.
            Utils.stopped = false;
            Utils.musicChanged = true;
        }
    }

    protected final void pauseApp() {
        Utils.stopped = true;
        GameBoard.stopMusic();
    }

    protected final void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.loop = null;
        }
        Utils.releaseAudio();
    }

    /** Ends the MIDlet between two frames: stage 15 runs process. */
    public static final void quit() {
        // The MIDlet is not ended here, in the middle of a frame; stage 15 ends it through
        // process.
        GameBoard.gameStage = 15;
    }

    public static final void process() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** The full-screen canvas; key presses wait in pressed until the next frame reads them. */
    public static final class Screen extends Canvas implements Runnable {

        Thread loop;
        private int pressed;

        Screen() {
            setFullScreenMode(true);
        }

        final void start() {
            loop = new Thread(this);
            loop.start();
        }

        public final void run() {
            long last = System.currentTimeMillis();
            // The loop ends once loop no longer refers to this thread; destroyApp sets it to null.
            while (loop == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                // keyPressed writes pressed from the event thread, so it is read and cleared under
                // the same lock. A press between two frames is not lost.
                synchronized (this) {
                    Utils.pressedKeys |= pressed;
                    pressed = 0;
                }
                GameBoard.updateGame(now - last);
                last = now;
                repaint();
                serviceRepaints();
                // A frame takes about 50 ms: an update and paint of 20 ms leave a 30 ms sleep. A
                // slow frame still sleeps 5 ms.
                long wait = 50 - (System.currentTimeMillis() - now);
                try {
                    Thread.sleep(wait > 5 ? wait : 5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        protected final void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.translate(Utils.originX, Utils.originY);
            GameBoard.paint(g);
            // translate is relative, so undoing the total translation brings the origin back to 0,
            // 0 for the next paint.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

        protected final void keyPressed(int keyCode) {
            int id = Utils.keyId(keyCode, getGameAction(keyCode));
            if (id >= 0) {
                synchronized (this) {
                    // One bit per key id, so several presses in one frame add up and a repeated
                    // key counts once.
                    pressed |= 1 << id;
                }
            }
        }
    }
}
