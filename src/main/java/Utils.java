import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameBoard: keys, texts, placeholder images, the menu maps, loading, the
 * preview, summary and standings screens, the record store and sound. All of it is static, like
 * GameBoard.
 */
public final class Utils {

    // ---- frame state and keys

    public static boolean stopped;
    public static boolean musicChanged;
    /** Key ids pressed since the last frame, one bit each; 0 drops every pending press. */
    public static int pressedKeys;
    /** Top left corner of the 128 by 128 game area on the canvas. */
    public static int originX;
    public static int originY;
    // {key code, key id} rows; game actions are matched as 1000 + action.
    private static int[][] keyTable;

    // ---- menus

    public static int screen = -1;
    public static short[][] layouts;
    public static int layoutScreen;
    public static boolean animating;
    public static boolean rightSoftKeyOn;
    public static boolean frozen;
    public static boolean menuActive;
    public static int fullWidthLines;
    public static int budget = 300;
    // The screens entered on the way here, for going back.
    private static byte[] history = new byte[16];
    private static int depth;
    private static boolean goingBack;
    // Players who have their character on the party's pick screen.
    private static int picked;

    // ---- texts

    /** Text resources, one per language, and the names the language screen shows. */
    public static String[] languageFiles = { "/text.txt" };
    public static String[] languageNames = { "English" };
    public static byte selectedLanguage;
    private static String[] texts;
    private static Font font;

    // ---- loading, rounds and progress

    public static int loadMode;
    private static int progress;
    private static byte previewFlag;
    private static int previewType;
    private static boolean newHighScore;
    private static int countdown;
    private static long countdownTime;
    /** Set by GameBoard.nextRound when the party or the career is over. */
    public static boolean gameOver;
    /** For every game: may it be played in mode 0, 1, 2 and 3 (single player, unlocked). */
    public static boolean[][] unlocked = modes();
    /** Per game, where the player who finished the last game goes in the turn order. */
    public static byte[] orderModes = new byte[12];
    /** The next game of the career, or -1 when there is no saved career. */
    public static int careerGame = -1;

    // ---- sound

    public static boolean ready;
    public static boolean sfxEnabled = true;
    private static Player player;
    private static String track;

    private static final String STORE = "party";

    // ================= start-up

    /** The modes each game's code plays; the single player starts with the first game open. */
    private static final boolean[][] modes() {
        boolean[][] m = new boolean[12][4];
        // One comma-separated group per game, in game order, listing the mode digits that game
        // plays. There must be exactly 12 groups, or m[game] runs past the array.
        String modes = "023,03,13,0123,023,023,023,13,03,023,03,023";
        int game = 0;
        for (int i = 0; i < modes.length(); i++) {
            char c = modes.charAt(i);
            // Mode 3, the single-player unlock, is granted only to game 0. Game 4's "023" opens
            // modes 0 and 2 only. The rest are unlocked by play and stored by saveSettings.
            if (c == ',') {
                game++;
            } else if (c != '3' || game == 0) {
                m[game][c - '0'] = true;
            }
        }
        return m;
    }

    public static final void reset() {
        pressedKeys = 0;
        screen = -1;
        layouts = null;
        depth = 0;
        progress = 0;
    }

    /** Writes the record store's record with the defaults when there is none yet. */
    public static final void setup() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The store is closed before saveSettings runs, because saveSettings opens it again
            // itself.
            boolean empty = rs.getNumRecords() == 0;
            rs.closeRecordStore();
            if (empty) {
                // Only a fresh store gets the defaults; an existing record is left for
                // applySettings to read.
                saveSettings();
            }
        } catch (Exception e) {
        }
    }

    /** Loads the texts of the selected language. */
    public static final void load() {
        Vector lines = new Vector();
        try {
            // A missing resource gives a null stream. The exception then leaves lines empty, and
            // every text id reads as empty.
            InputStream in = Utils.class.getResourceAsStream(languageFiles[selectedLanguage]);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0;) {
                data.write(buffer, 0, n);
            }
            in.close();
            // The whole file is gathered before decoding, so a multi-byte UTF-8 character split
            // across two 512-byte reads stays whole.
            String all = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            // Text ids are line numbers from 0. The last line is kept even without a closing
            // newline, and a '\r' before each '\n' stays part of its line.
            for (int i = 0; i <= all.length(); i++) {
                if (i == all.length() || all.charAt(i) == '\n') {
                    lines.addElement(all.substring(start, i));
                    start = i + 1;
                }
            }
        } catch (Exception e) {
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static final void place(int x, int y) {
        originX = x;
        originY = y;
    }

    /** Height of the text font. */
    public static final int textHeight() {
        return font().getHeight();
    }

    /** Makes the sound ready; without MMAPI the game plays silently. */
    public static final void prepare() {
        try {
            // The class is only probed. A device without the media API throws here, and sound
            // stays off.
            Class.forName("javax.microedition.media.Manager");
            ready = true;
        } catch (Throwable e) {
            ready = false;
        }
    }

    public static final void finish() {
        System.gc();
    }

    /** Loads one resource group. The art is made of placeholders, so only the fonts are prepared. */
    public static final void loadGroup(int group) {
        font();
    }

    public static final void loadTexts() {
        load();
    }

    public static final void clearTexts(byte group) {
        texts = null;
    }

    public static final void finishSetup() {
        saveSettings();
    }

    // ================= keys

    /** Makes table the one that turns key codes into key ids. */
    public static final void setKeys(int[][] table) {
        keyTable = table;
    }

    /** Keys pressed while the layout changed are dropped. */
    public static final void applyLayout() {
        pressedKeys = 0;
    }

    /** Key id of a key code, or -1 when the active key table has none. */
    public static final int keyId(int code, int action) {
        if (keyTable == null) {
            return -1;
        }
        // Key codes are matched before game actions, so a key listed by its code wins over the row
        // for its game action.
        for (int pass = 0; pass < 2; pass++) {
            int wanted = pass == 0 ? code : 1000 + action;
            for (int i = 0; i < keyTable.length; i++) {
                if (keyTable[i][0] == wanted) {
                    return keyTable[i][1];
                }
            }
        }
        return -1;
    }

    /** The presses of this frame are used up. */
    public static final void flush() {
        pressedKeys = 0;
    }

    // ================= loading screens

    public static final void setState(byte mode) {
        loadMode = mode;
    }

    public static final void beginLoading(byte mode) {
        progress = 0;
    }

    public static final void setProgress(int percent) {
        progress = percent;
    }

    /** The bar is full once a load ends, whatever steps it reported. */
    public static final void finishLoading() {
        progress = 100;
    }

    public static final boolean isReady() {
        return progress >= 100;
    }

    /** The loading screen; a round's shows the title of its game. */
    public static final void drawScreen(Graphics g, boolean round) {
        GameBoard.fillBackground(g, 4495837);
        g.setClip(0, 0, 128, 128);
        if (GameBoard.splashImage != null) {
            // Anchor 17 is TOP | HCENTER (16 + 1).
            g.drawImage(GameBoard.splashImage, 64, 4, 17);
        }
        int y = 80;
        drawTextLine(g, round ? gameText(GameBoard.currentGame) : 62, 64, 64, 17);
        g.setColor(0xFFFFFF);
        g.drawRect(14, y + 20, 100, 8);
        // The bar grows to 97 px at 100 percent: 50 percent fills 48 px. Values over 100 are
        // capped.
        g.fillRect(16, y + 22, 97 * Math.min(progress, 100) / 100, 5);
    }

    /** Title text id of game n: 95 plus the text count of every game before it. */
    public static final int gameText(int n) {
        // Each game's texts follow the title texts of the games before it. Game 0's title is text
        // 95, and game n's comes after the counts of games 0 to n-1.
        int id = 95;
        for (int i = 0; i < n; i++) {
            id += GameBoard.gameTextCounts[i];
        }
        return id;
    }

    // ================= texts

    private static final Font font() {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    public static final String text(int id) {
        // An id outside the loaded texts reads as an empty string instead of failing.
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    public static final String toText(int n) {
        return String.valueOf(n);
    }

    public static final int textWidth(short id) {
        return font().stringWidth(text(id));
    }

    /** Lines of text id when wrapped at width. */
    public static final int countLines(int id, int width) {
        return wrap(text(id), width).size();
    }

    private static final Vector wrap(String s, int width) {
        Vector lines = new Vector();
        Font f = font();
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int fit = -1;
            // Each space, and the end of the string, is a possible break.
            while (end <= s.length()) {
                if (end == s.length() || s.charAt(end) == ' ') {
                    // The line may break only after at least one word is placed. A word wider than
                    // width therefore still gets a line of its own.
                    if (f.substringWidth(s, start, end - start) > width && fit > start) {
                        break;
                    }
                    fit = end;
                }
                end++;
            }
            // When no break was found, the rest of the string becomes the last line.
            if (fit <= start) {
                fit = s.length();
            }
            lines.addElement(s.substring(start, fit));
            // The space at the break is skipped, so no line starts with it. An empty string gives
            // no lines at all.
            start = fit + 1;
        }
        return lines;
    }

    /** Text with a dark outline, so it reads on any placeholder colour. */
    public static final void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font());
        // The outline is a copy 1 px right and down, drawn before the white text.
        g.setColor(0x202020);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    public static final void drawTextLine(Graphics g, int id, int x, int y, int anchor) {
        // VCENTER is not an anchor for text, so the line is centred by hand.
        if ((anchor & Graphics.VCENTER) != 0) {
            // With a 12 px font the line moves up 6 px and is drawn from its top.
            y -= font().getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        drawText(g, text(id), x, y, anchor);
    }

    public static final void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawText(g, String.valueOf(n), x, y, anchor);
    }

    /**
     * Text id wrapped to width w from line first on, in the box at x of width w: y is its top,
     * centre or bottom by the anchor, and each line is left, centred or right in the box.
     */
    public static final void drawWrappedText(Graphics g, int id, int x, int y, int w, int h, int first, int anchor) {
        Vector lines = wrap(text(id), w);
        int lh = font().getHeight();
        int height = (lines.size() - first) * lh;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // Lines are centred in the box unless the anchor asks for LEFT or RIGHT.
        int a = Graphics.TOP | Graphics.HCENTER;
        int lx = x + w / 2;
        if ((anchor & Graphics.LEFT) != 0) {
            a = Graphics.TOP | Graphics.LEFT;
            lx = x;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            a = Graphics.TOP | Graphics.RIGHT;
            lx = x + w;
        }
        for (int i = first; i < lines.size(); i++) {
            drawText(g, (String) lines.elementAt(i), lx, y, a);
            y += lh;
        }
    }

    /** Width of a ticker strip: the width of its text. */
    public static final int stripWidth(int id) {
        return textWidth((short) id);
    }

    public static final void drawStrip(Graphics g, int x, int position, int id, int y) {
        drawText(g, text(id), x + position, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The title stages: the title and the logo at paths, one set for either difficulty. */
    public static final void loadTitleImages(String[] paths, boolean hard) {
        try {
            GameBoard.splashImage = Image.createImage(paths[0]);
            GameBoard.logoImage = Image.createImage(paths[1]);
        } catch (Exception e) {
        }
        // The next stage follows even when the images could not be loaded; drawTitle then skips
        // the logo.
        GameBoard.gameStage = 22;
    }

    public static final void updateTitle(long elapsed) {
        if (pressedKeys != 0) {
            GameBoard.gameStage = 17;
        }
    }

    public static final void drawTitle(Graphics g) {
        GameBoard.drawLoading(g);
        if (GameBoard.logoImage != null) {
            // Anchor 33 is BOTTOM | HCENTER (32 + 1), so the logo stands on y 124.
            g.drawImage(GameBoard.logoImage, 64, 124, 33);
        }
    }

    /** Stage 10 shows the characters until a key is pressed. */
    public static final void tick(long elapsed) {
        updateTitle(elapsed);
    }

    public static final void drawCharacters(Graphics g) {
        GameBoard.fillBackground(g, 4495837);
        g.setClip(0, 0, 128, 128);
        for (int i = 0; i < GameBoard.effects.length; i++) {
            if (GameBoard.effects[i] != null) {
                // The characters stand 29 px apart, at x 20, 49, 78 and 107.
                GameBoard.effects[i].drawAt(g, 20 + 29 * i, 64);
            }
        }
    }

    // ================= placeholder images

    /**
     * Image id (pack * 256 + entry) with recolour data; the art is missing, so it is a blank block
     * of the size the game lays it out for, in one colour for the id and recolouring.
     */
    public static final Image loadImage(short id, byte flags, short[] recolor) {
        int w = 16;
        int h = 16;
        // Ids are pack * 256 + entry: 25344 to 25356 are entries 0 to 12 of pack 99. 24576 and
        // 24577 are entries 0 and 1 of pack 96, and 25089 to 25101 are entries 1 to 13 of pack 98.
        if (id >= 25344 && id <= 25356) {
            // the digit font
            w = 7;
            h = 10;
        } else if (id == 24576) {
            w = 35;
            h = 18;
        } else if (id == 24577) {
            w = 17;
            h = 10;
        } else if (id >= 25089 && id <= 25101) {
            w = 12;
            h = 12;
        }
        // The same id and recolouring always give the same colour. Without recolour data, the
        // flags vary it instead.
        int seed = id * 31 + (recolor != null ? recolor[0] : flags);
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Each channel gets 0x80 plus at most 0x7F, so it stays within 0x80 to 0xFF. No sum
        // carries into the next channel, and no block is dark.
        g.setColor(0x808080 + ((seed * 2654435) & 0x7F7F7F));
        g.fillRect(0, 0, w, h);
        return img;
    }

    // ================= menus

    // Handler sets of the screens, in layouts[screen][0].
    public static final short OPTION = 0;
    public static final short LANGUAGE = 1;
    public static final short BUTTONS = 2;
    public static final short GAMES = 3;
    public static final short TEXT = 4;
    public static final short MESSAGE = 5;
    public static final short DIGITS = 6;
    public static final short PICK = 7;
    public static final short BUDGET = 8;

    // What choosing an entry does, the third value of its triple (GameBoard.applyMenuEffect).
    public static final short SFX_ON = 0;
    public static final short SFX_OFF = 1;
    public static final short MUSIC_ON = 2;
    public static final short MUSIC_OFF = 3;
    public static final short NEW_CAREER = 4;
    public static final short CONTINUE = 5;
    public static final short MAIN_MENU = 7;
    public static final short QUIT = 8;
    public static final short RESET = 9;
    public static final short RESUME = 10;
    public static final short TEAMS = 11;
    public static final short PARTY = 12;
    public static final short PLAYERS = 13;

    /**
     * Loads the screens of a map: 0 first-run settings, 1 main menu, 2 pause menu. A screen is
     * {handlers, selected entry, then per entry: text id, next screen or -1, effect or -1}.
     */
    public static final void initMap(int map) {
        // Screens go up to 20. Slots a map leaves out stay null, and onStateChanged and updateMain
        // ignore them.
        layouts = new short[21][];
        switch (map) {
            case 0:
                layouts[0] = new short[] { LANGUAGE, 0, 0, 1, -1 };
                layouts[1] = new short[] { OPTION, 0, 1, 2, SFX_ON, 2, 2, SFX_OFF };
                layouts[2] = new short[] { OPTION, 0, 3, -1, MUSIC_ON, 4, -1, MUSIC_OFF };
                break;
            case 1:
                // Entry triples: text 5 opens screen 1, text 9 opens screen 20, and text 11 quits
                // without opening a screen.
                layouts[0] = new short[] { OPTION, 0, 5, 1, -1, 6, 2, -1, 7, 3, -1, 8, 4, -1, 9, 20, -1, 10, 5, -1,
                        11, -1, QUIT };
                layouts[1] = new short[] { BUTTONS, 0, 12, 9, -1, 13, 8, -1 };
                layouts[2] = new short[] { BUTTONS, 0, 14, 12, -1, 15, 6, -1 };
                layouts[3] = new short[] { OPTION, 0, 43, 13, -1, 44, 14, -1, 39, 16, -1 };
                layouts[4] = new short[] { DIGITS, 0, 61, -1, -1 };
                layouts[5] = new short[] { TEXT, 0, 56, -1, -1 };
                layouts[6] = new short[] { OPTION, 0, 34, 10, TEAMS };
                layouts[7] = new short[] { MESSAGE, 0, 42, 0, -1 };
                layouts[8] = new short[] { OPTION, 0, 16, -1, NEW_CAREER, 30, -1, CONTINUE };
                layouts[9] = games();
                layouts[10] = new short[] { PICK, 0, 35, 11, -1 };
                layouts[11] = new short[] { BUDGET, 0, 36, 15, PARTY };
                layouts[12] = new short[] { OPTION, 0, 31, 10, PLAYERS, 32, 10, PLAYERS + 1, 33, 10, PLAYERS + 2 };
                layouts[13] = new short[] { OPTION, 0, 1, 3, SFX_ON, 2, 3, SFX_OFF };
                layouts[14] = new short[] { OPTION, 0, 3, 3, MUSIC_ON, 4, 3, MUSIC_OFF };
                layouts[15] = games();
                layouts[16] = new short[] { OPTION, 0, 40, 3, -1, 41, 7, RESET };
                layouts[20] = games();
                break;
            default:
                layouts[0] = new short[] { OPTION, 0, 37, -1, RESUME, 43, 9, -1, 44, 10, -1, 9, 3, -1, 38, -1, MAIN_MENU,
                        30, -1, CONTINUE, 16, -1, NEW_CAREER };
                layouts[2] = new short[] { MESSAGE, 0, 49, 0, -1 };
                layouts[3] = new short[] { MESSAGE, 0, 48, 0, -1 };
                layouts[9] = new short[] { OPTION, 0, 1, 0, SFX_ON, 2, 0, SFX_OFF };
                layouts[10] = new short[] { OPTION, 0, 3, 0, MUSIC_ON, 4, 0, MUSIC_OFF };
                break;
        }
        // A new map starts with an empty way back.
        depth = 0;
    }

    /** The twelve games: GameBoard finds their texts, so the triples only count them. */
    private static final short[] games() {
        // 2 header values and 12 triples of -1: 38 shorts.
        short[] list = new short[2 + 3 * 12];
        list[0] = GAMES;
        for (int i = 2; i < list.length; i++) {
            list[i] = -1;
        }
        return list;
    }

    /**
     * The game chosen on a list starts: for the single player, or for the party in a mode the
     * game plays, teams staying teams. A game without such a mode is not started.
     */
    public static final void startChosenGame() {
        boolean[] modes = unlocked[GameBoard.currentGame];
        // modeFlag 1 plays the game with one player.
        if (GameBoard.modeFlag == 1) {
            GameBoard.itemCount = 1;
        } else if (GameBoard.mode == 2) {
            // Teams need mode 2; a game without it is not started.
            if (!modes[2]) {
                return;
            }
        } else {
            // Mode 0 when the game plays only mode 0 of the two, mode 1 when it plays only mode 1,
            // and a coin toss on the low random bit when it plays both.
            GameBoard.mode = (byte) (modes[0] && (!modes[1] || (GameBoard.random.nextInt() & 1) == 0) ? 0 : 1);
        }
        GameBoard.setupDefaults();
        GameBoard.resetAll();
        GameBoard.gameStage = 11;
    }

    public static final void releaseMap() {
        layouts = null;
    }

    /** A screen was entered: its enter handlers run, and it is remembered for going back. */
    public static final void onStateChanged(byte newScreen) {
        if (layouts == null || newScreen >= layouts.length || layouts[newScreen] == null) {
            return;
        }
        // Going back and re-entering the current screen leave the history as it is.
        if (!goingBack && layoutScreen != newScreen) {
            // A screen on the way back is returned to, not stacked again.
            int i = 0;
            // If the new screen is already on the way back, the history is cut back to it.
            // Reaching it is then the same as going back.
            while (i < depth && history[i] != newScreen) {
                i++;
            }
            if (i < depth) {
                depth = i;
            } else if (depth < history.length) {
                // The history holds at most 16 screens; deeper screens are not remembered, so
                // going back skips them.
                history[depth++] = (byte) layoutScreen;
            }
        }
        screen = newScreen;
        layoutScreen = newScreen;
        GameBoard.enterHandlers(layouts[newScreen]);
    }

    /** Keys become the moves and actions of the current screen; the right soft key goes back. */
    public static final void updateMain(long elapsed) {
        if (layouts == null || layouts[layoutScreen] == null) {
            return;
        }
        short[] args = layouts[layoutScreen];
        // One key is handled per frame, in this order. Key ids 2 and 3 move across, 0 and 1 move
        // up and down.
        if (GameBoard.isKeyPressed(2)) {
            GameBoard.moveHandler(args, -1, 0);
        } else if (GameBoard.isKeyPressed(3)) {
            GameBoard.moveHandler(args, 1, 0);
        } else if (GameBoard.isKeyPressed(0)) {
            GameBoard.moveHandler(args, 0, -1);
        } else if (GameBoard.isKeyPressed(1)) {
            GameBoard.moveHandler(args, 0, 1);
        } else if (GameBoard.isKeyPressed(4) || GameBoard.isKeyPressed(5) || (animating && GameBoard.isKeyPressed(7))) {
            GameBoard.actionHandlers(args);
        } else if (rightSoftKeyOn && GameBoard.isKeyPressed(6) && depth > 0) {
            // While goingBack is set, onStateChanged stacks nothing, so the screen popped here is
            // not pushed again.
            goingBack = true;
            GameBoard.setState(history[--depth]);
            goingBack = false;
        }
    }

    /** The menu frame: background, the screen's painters, then the soft-key icons. */
    public static final void drawMain(Graphics g) {
        GameBoard.drawTitleOverlay(g);
        if (layouts != null && layouts[layoutScreen] != null) {
            GameBoard.drawHandlers(g, layouts[layoutScreen]);
        }
        endFrame(g, false);
        GameBoard.drawOverlayIfActive(g);
    }

    /** Ends a painter: later drawing is no longer clipped to its panel. */
    public static final void endFrame(Graphics g, boolean keepClip) {
        if (!keepClip) {
            // The clip goes back to the whole 128 by 128 area.
            g.setClip(0, 0, 128, 128);
        }
    }

    /** The target of a party, above its panel. */
    public static final void drawTarget(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(budget), 64, 40, Graphics.TOP | Graphics.HCENTER);
    }

    /** The ring of characters, and which player picks. */
    public static final void drawPickRing(Graphics g) {
        g.setClip(0, 0, 128, 128);
        GameBoard.paintSelection(g, true);
        drawText(g, text(35) + " " + (picked + 1), 64, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** Map 1 screen 10: each player in turn takes a free character from the ring. */
    public static final void enterPick() {
        picked = 0;
        GameBoard.initRing((byte) 4, 64, 64, (short) 0, (short) 36, true);
        for (int i = 0; i < 4; i++) {
            GameBoard.addItem(GameBoard.effects[i]);
        }
    }

    public static final void updateStage(long ticks) {
        GameBoard.updateSpin(ticks);
    }

    /** Gives the character under the pointer to the picking player; true once all have one. */
    public static final boolean pickCharacter() {
        int slot = GameBoard.currentSlot;
        // A pick counts only in menu state 3 and on a slot nobody has taken.
        if (GameBoard.menuState != 3 || GameBoard.slotActive[slot]) {
            return false;
        }
        GameBoard.slotActive[slot] = true;
        // Players pick in turn: picked is both the player's number and the count of picks so far.
        GameBoard.itemTypes[picked] = GameBoard.indexOfSprite(GameBoard.slots[slot]);
        picked++;
        // True exactly when the last of the itemCount players has picked.
        return picked == GameBoard.itemCount;
    }

    // ================= rounds

    public static final void setFlag(byte flag) {
        previewFlag = flag;
    }

    /** The preview says whose turn comes: the player of selectedIndex. */
    public static final void initRound() {
        // The preview shows the character of the player whose turn comes.
        previewType = GameBoard.itemTypes[GameBoard.selectedIndex];
    }

    public static final void initView() {
        GameBoard.effects[previewType].setPosition(64, 92);
    }

    /** The preview waits for the player to press 5 or fire. */
    public static final void updatePreview(long elapsed) {
        if (GameBoard.isKeyPressed(4) || GameBoard.isKeyPressed(5)) {
            GameBoard.state = 2;
        }
    }

    public static final void drawPreview(Graphics g) {
        GameBoard.fillBackground(g, 4495837);
        g.setClip(0, 0, 128, 128);
        if (previewFlag == 0) {
            drawWrappedText(g, gameText(GameBoard.currentGame), 2, 4, 124, 30, 0, 17);
        }
        if (GameBoard.mode == 1) {
            drawWrappedText(g, 65, 2, 40, 124, 40, 0, 17);
        } else {
            String who = text(50) + " " + (GameBoard.selectedIndex + 1);
            if (GameBoard.mode == 2) {
                who = text(66) + " " + (GameBoard.choice + 1);
            }
            drawText(g, who, 64, 40, Graphics.TOP | Graphics.HCENTER);
            drawTextLine(g, 64, 64, 54, Graphics.TOP | Graphics.HCENTER);
            GameBoard.effects[previewType].draw(g);
        }
        drawTextLine(g, 63, 64, 126, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** The remaining time of a turn, in ms, shown by drawCountdown. */
    public static final void showCountdown(int ms) {
        countdown = ms;
        countdownTime = System.currentTimeMillis();
    }

    public static final void drawCountdown(Graphics g) {
        // The number shows only within 200 ms of the last showCountdown, so a turn must call it at
        // least that often to keep it on screen.
        if (System.currentTimeMillis() - countdownTime < 200) {
            // Rounds up to whole seconds: 1001 ms shows 2, 1000 ms shows 1, and 0 ms shows 0.
            drawNumber(g, (countdown + 999) / 1000, 124, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static final int computePercent(int meter) {
        return Math.abs(meter);
    }

    /** The white flash of a catch ends with a flash of the backlight. */
    public static final void endBlink() {
        if (MainMidlet.display != null) {
            // Lights the backlight for 100 ms.
            MainMidlet.display.flashBacklight(100);
        }
    }

    /** The single player's score: the summary and, when beaten, the high score. */
    public static final void recordScore() {
        int score = (int) GameBoard.times[0];
        // Only a higher score counts; a tie is neither shown nor saved.
        newHighScore = score > GameBoard.highScore;
        if (newHighScore) {
            GameBoard.highScore = score;
            saveSettings();
        }
    }

    public static final void update(long elapsed) {
        if (GameBoard.isKeyPressed(4) || GameBoard.isKeyPressed(5)) {
            GameBoard.stopGame();
            GameBoard.gameStage = 1;
        }
    }

    public static final void drawSummary(Graphics g) {
        g.setClip(0, 0, 128, 128);
        GameBoard.drawButton(g, 0, 8, 30, 112, 68);
        drawTextLine(g, 57, 64, 36, Graphics.TOP | Graphics.HCENTER);
        drawNumber(g, (int) GameBoard.times[0], 64, 54, Graphics.TOP | Graphics.HCENTER);
        if (newHighScore) {
            drawTextLine(g, 58, 64, 74, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** After a career or party game: the career is saved, the standings are shown. */
    public static final void beginSave() {
        if (GameBoard.modeFlag == 1) {
            saveSettings();
        }
    }

    /**
     * 5 or fire goes on: the career to its next game, the party to its list of games, and either
     * back to the menu once it is over.
     */
    public static final void updateScreen(long elapsed) {
        if (GameBoard.isKeyPressed(4) || GameBoard.isKeyPressed(5)) {
            GameBoard.stopGame();
            if (gameOver) {
                GameBoard.gameStage = 1;
            } else if (GameBoard.modeFlag == 1) {
                // The career goes on with the game stored as next.
                GameBoard.currentGame = (byte) careerGame;
                GameBoard.gameStage = 11;
            } else {
                GameBoard.gridHeight = 1;
                GameBoard.kind = 15;
                GameBoard.gameStage = 16;
            }
        }
    }

    public static final void drawPanel(Graphics g) {
        GameBoard.fillBackground(g, 4495837);
        g.setClip(0, 0, 128, 128);
        if (GameBoard.modeFlag == 1) {
            drawWrappedText(g, gameOver ? 60 : 59, 4, 30, 120, 60, 0, 17);
            if (!gameOver) {
                drawTextLine(g, 67, 64, 60, Graphics.TOP | Graphics.HCENTER);
                drawTextLine(g, gameText(careerGame), 64, 74, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawTextLine(g, 68, 64, 4, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < GameBoard.itemCount; i++) {
                // One row per player, a font height apart, from y 20.
                int y = 20 + i * font().getHeight();
                drawText(g, text(50) + " " + (i + 1), 8, y, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, (int) GameBoard.endTimes[i], 120, y, Graphics.TOP | Graphics.RIGHT);
            }
            if (gameOver) {
                // Players are numbered from 1 on screen.
                drawText(g, text(52) + " " + text(50) + " " + (GameBoard.winner + 1), 64, 84, Graphics.TOP | Graphics.HCENTER);
            } else if (GameBoard.flagClear) {
                drawWrappedText(g, 53, 4, 84, 120, 30, 0, 17);
            }
        }
        drawTextLine(g, 63, 64, 126, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // ================= pause

    /** Back from the pause menu: the round's stage is restored. */
    public static final void release() {
        layouts = null;
        GameBoard.loadStage();
    }

    public static final void onPause() {
        stopTrack();
    }

    public static final void onHalt() {
        if (MainMidlet.display != null) {
            // A vibration of 0 ms stops any vibration still running.
            MainMidlet.display.vibrate(0);
        }
    }

    // ================= record store

    /**
     * Writes the record: sound, music, the last target, the high score, the career's next game
     * and the single-player unlocks.
     */
    public static final void saveSettings() {
        try {
            // The record layout: byte 0 sound, byte 1 music, bytes 2 to 5 the target, bytes 6 to 9
            // the high score, byte 10 the career's next game, and bytes 11 to 22 one unlock per
            // game. applySettings reads the same offsets.
            byte[] data = new byte[11 + 12];
            data[0] = (byte) (sfxEnabled ? 1 : 0);
            data[1] = (byte) (GameBoard.musicOn ? 1 : 0);
            writeInt(data, 2, budget);
            writeInt(data, 6, GameBoard.highScore);
            // Stored as a signed byte: -1, for no career, becomes 0xFF and reads back as -1.
            // Values above 127 would not survive.
            data[10] = (byte) careerGame;
            for (int i = 0; i < 12; i++) {
                data[11 + i] = (byte) (unlocked[i][3] ? 1 : 0);
            }
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                // The store holds one record; the first record added to a record store gets id 1.
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Reads the record written by saveSettings; without one the defaults stay. */
    public static final void applySettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                // Fields are applied in order, so a shorter record sets those before the first
                // missing byte and throws there.
                byte[] data = rs.getRecord(1);
                sfxEnabled = data[0] == 1;
                GameBoard.musicOn = data[1] == 1;
                budget = readInt(data, 2);
                GameBoard.highScore = readInt(data, 6);
                careerGame = data[10];
                for (int i = 0; i < 12; i++) {
                    // Only mode 3 is stored; modes 0 to 2 always come from modes().
                    unlocked[i][3] = data[11 + i] == 1;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static final void writeInt(byte[] data, int at, int v) {
        for (int i = 0; i < 4; i++) {
            // Big-endian: 300 is written as 00 00 01 2C.
            data[at + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    private static final int readInt(byte[] data, int at) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xFF keeps a byte such as 0xFF from sign-extending into the bytes already read.
            v = (v << 8) | (data[at + i] & 0xFF);
        }
        return v;
    }

    /** Saves the career where it stands. */
    public static final void tickSave() {
        saveSettings();
    }

    /** Resets the progress: the unlocks, the high score and the saved career. */
    public static final void clearProgress() {
        // Game 0 keeps its unlock, as in modes().
        for (int i = 1; i < 12; i++) {
            unlocked[i][3] = false;
        }
        GameBoard.highScore = 0;
        careerGame = -1;
        saveSettings();
    }

    // ================= sound

    /** Plays a MIDI track from the jar when music is on. */
    public static final void playTrack(String name, boolean loop) {
        track = name;
        // The track is remembered even while silent, so playMusicTrack can start it once music is
        // turned on.
        if (!ready || !GameBoard.musicOn) {
            return;
        }
        try {
            // The previous player is stopped and closed first, so only one track plays and its
            // resources are freed.
            stopAudio();
            releaseAudio();
            player = Manager.createPlayer(Utils.class.getResourceAsStream("/" + name), "audio/midi");
            // In the media API, a loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // No sound device: the game goes on silently.
            player = null;
            // After a failure, both music and effects stay off until prepare runs again.
            ready = false;
        }
    }

    public static final void playMusicTrack() {
        if (track != null) {
            playTrack(track, false);
        }
    }

    public static final void resumeTrack() {
        try {
            if (player != null && GameBoard.musicOn) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static final void stopTrack() {
        stopAudio();
    }

    public static final void stopAudio() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public static final void releaseAudio() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** A short tone when sound effects are on; effect picks the note. */
    public static final void playEffect(byte effect) {
        if (!ready || !sfxEnabled) {
            return;
        }
        try {
            // Effect 0 is note 72, and each step is 4 semitones higher. Each tone lasts 120 ms at
            // volume 80.
            Manager.playTone(72 + 4 * effect, 120, 80);
        } catch (Exception e) {
            ready = false;
        }
    }

    public static final void beep() {
        playEffect((byte) 0);
    }

    public static final void vibrate(long ms) {
        if (MainMidlet.display != null) {
            MainMidlet.display.vibrate((int) ms);
        }
    }

    /** Blocks the game thread. */
    public static final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ================= numbers

    public static final int abs(int n) {
        return n < 0 ? -n : n;
    }

    public static final long absLong(long n) {
        return n < 0 ? -n : n;
    }

    // sin of 0 to 90 degrees in steps of 5, times 1000
    private static final short[] SINES = { 0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866,
            906, 940, 966, 985, 996, 1000 };

    /** sin of deg degrees, times 1000. */
    public static final int sin(int deg) {
        // Any angle is brought into 0 to 359 first: -30 becomes 330.
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        int sign = 1;
        // The second half circle mirrors the first with the opposite sign: sin 330 is -sin 150.
        if (deg >= 180) {
            deg -= 180;
            sign = -1;
        }
        // From 90 to 180 the curve mirrors itself: sin 150 is sin 30, 500.
        if (deg > 90) {
            deg = 180 - deg;
        }
        int i = deg / 5;
        int v = SINES[i];
        // Between two table steps the value is interpolated: 33 degrees gives 500 + 74 * 3 / 5 =
        // 544. At 90 there is no next entry to read.
        if (i < 18) {
            v += (SINES[i + 1] - v) * (deg % 5) / 5;
        }
        return sign * v;
    }

    public static final int cos(int deg) {
        // cos(deg) is sin(deg + 90), so sin's reduction handles any angle.
        return sin(deg + 90);
    }
}
