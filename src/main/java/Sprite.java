import javax.microedition.lcdui.Graphics;

/**
 * A sprite of the art packs: a point on the screen, a speed in pixels per second and an
 * animation. Resource ids are pack * 256 + index, except pack 0, whose ids are the item types 0 to
 * 3. The art is missing: every sprite is a placeholder block in its pack's colour, at the size
 * the game lays it out for.
 */
public final class Sprite {

    // One flat colour per pack, so placeholders of different packs can be told apart.
    private static final int[] PACK_COLORS = { 0xE04040, 0x4060E0, 0xE0A020, 0x40A040, 0x8040C0,
            0x20A0A0, 0xF0F0F0, 0xA06030 };
    // The four characters, packs 0 and 2, are red, blue, gold and green, as the texts name them.
    private static final int[] CHARACTER_COLORS = { 0xE03030, 0x3050E0, 0xE0B020, 0x30B040 };

    public short x;
    public short y;
    public short speedX;
    public short speedY;
    /** Resource id. */
    public int type;
    /** Pose set the sprite was made or switched to; drawSpriteOffset and the idle replay read it. */
    public int state;
    public Animation animation;

    // Movement below a pixel, in pixel-milliseconds, carried to the next update.
    private int restX;
    private int restY;

    private Sprite(int pack, int id, int state) {
        type = id;
        this.state = state;
        // Pack 0 and 2 sprites take their colour from the low two bits of the id, so ids 0 to 3
        // get one character colour each.
        animation = loadAnimation(pack, id, state);
    }

    public static final Sprite create(int pack, int id, int state) {
        Sprite s = new Sprite(pack, id, state);
        // The first sequence is the state itself.
        s.animation.setSequence(state);
        return s;
    }

    public static final Sprite create(int pack, int id, int state, int sequence, int layer) {
        Sprite s = new Sprite(pack, id, state);
        s.animation.setSequence(sequence);
        s.animation.setLayer(layer);
        return s;
    }

    /** The characters, which the rounds put on the selection ring. */
    public static final Sprite load(int pack, int id) {
        return create(pack, id, 0);
    }

    /** Tile animations of a character: 0 idle, 3 targeted, 4 out. */
    public static final Animation loadAnimation(int pack, int id, int tile) {
        int[] size = sizeOf(pack, id);
        // For packs 0 and 2, id & 3 picks the character colour. Every other pack takes the colour
        // at its own index in PACK_COLORS.
        Animation a = new Animation(size[0], size[1], pack == 0 || pack == 2 ? CHARACTER_COLORS[id & 3] : PACK_COLORS[pack]);
        // Only sizes with a given corner move it away from the centre set by the Animation
        // constructor.
        if (size.length > 2) {
            a.frames[0] = (short) size[2];
            a.frames[1] = (short) size[3];
        }
        a.setSequence(tile);
        return a;
    }

    public static final void selectAnimation(Sprite s, int tile) {
        s.state = tile;
        // The state changes but the selected sequence stays; it plays again from its first frame.
        s.animation.reset();
    }

    /** Drops the art of every pack; placeholders keep nothing, so only a collection is due. */
    public static final void clearAll() {
        System.gc();
    }

    /**
     * Width and height the game lays a resource out for, 16 by 16 otherwise, and the
     * corner's offset from the sprite's point where it is not the centre.
     */
    private static final int[] sizeOf(int pack, int id) {
        switch (id) {
            case 5 * 256 + 2:
                // The two halves of the drop target span the screen: slots run 67 px from each side.
                // setupAirDrop puts a half's point 34 px right of and 15 px below its corner.
                return new int[] { 64, 12, -34, -15 };
            case 1 * 256:
                // The weight lifter and the ball catcher are 40 px wide.
                return new int[] { 40, 30 };
            case 4 * 256 + 1:
                // The shooting target: 34 px wide.
                return new int[] { 34, 20 };
            default:
                return new int[] { 16, 16 };
        }
    }

    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /** Moves by the speeds and runs the animation. */
    public final void update(long ms) {
        // Speeds are pixels per second, so the remainder is kept in thousandths of a pixel. At 30
        // px/s and 16 ms frames the rest goes 480, 960, then 1440, which moves 1 px and leaves
        // 440.
        restX += speedX * (int) ms;
        restY += speedY * (int) ms;
        // Integer division truncates towards zero, and % keeps the sign. A negative speed
        // therefore carries its remainder the same way a positive one does.
        x += restX / 1000;
        y += restY / 1000;
        restX %= 1000;
        restY %= 1000;
        animation.update(ms);
    }

    public final void draw(Graphics g) {
        animation.drawAt(g, x, y);
    }

    public final void drawAt(Graphics g, int x, int y) {
        animation.drawAt(g, x, y);
    }

    /** 1 when the current frame overlaps the rectangle, else 0. */
    public final int hitTest(int left, int top, int width, int height) {
        int l = x + animation.frames[0];
        int t = y + animation.frames[1];
        // The edges are compared strictly, so rectangles that only touch do not count as
        // overlapping.
        if (l < left + width && left < l + animation.frames[2] && t < top + height && top < t + animation.frames[3]) {
            return 1;
        }
        return 0;
    }
}
