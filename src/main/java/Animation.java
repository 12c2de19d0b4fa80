import javax.microedition.lcdui.Graphics;

/**
 * One sprite's animation: the selected sequence, its frame and whether it plays. The art is
 * missing, so every sequence is a placeholder of FRAMES frames of FRAME_MS each, drawn as one flat
 * colour block of the sprite's size.
 */
public final class Animation {

    private static final int FRAMES = 4;
    private static final int FRAME_MS = 100;

    /** x and y of the frame's top left corner relative to the sprite's point, width, height. */
    public short[] frames;

    private final int color;
    private int sequence;
    private int time;
    private boolean playing;
    private boolean looping;
    private int layer;

    public Animation(int width, int height, int color) {
        // The frame is centred on the sprite's point: a 40 by 30 sprite covers -20 to 19 across
        // and -15 to 14 down.
        frames = new short[] { (short) (-width / 2), (short) (-height / 2), (short) width, (short) height };
        this.color = color;
        playing = true;
    }

    /** Starts sequence n from its first frame; like the sequences of the art, it plays once. */
    public final void setSequence(int n) {
        sequence = n;
        looping = false;
        reset();
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setLooping(boolean loop) {
        looping = loop;
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final void play() {
        playing = true;
    }

    public final void stop() {
        playing = false;
    }

    /** Rewinds to the first frame and plays. */
    public final void reset() {
        time = 0;
        playing = true;
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final void update(long ms) {
        if (!playing) {
            return;
        }
        time += (int) ms;
        // Every sequence lasts 4 frames of 100 ms, 400 ms in all.
        if (time >= FRAMES * FRAME_MS) {
            if (looping) {
                // A looping sequence keeps the overshoot, so 430 ms goes on at 30 ms and no time
                // is lost.
                time %= FRAMES * FRAME_MS;
            } else {
                // A sequence that plays once holds its last frame: 399 ms is still inside frame 3,
                // and it stops until reset or play.
                time = FRAMES * FRAME_MS - 1;
                playing = false;
            }
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        // A negative colour draws nothing.
        if (color < 0) {
            return;
        }
        g.setColor(color);
        g.fillRect(x + frames[0], y + frames[1], frames[2], frames[3]);
    }
}
