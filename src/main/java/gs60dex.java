/*
 * MIDlet holding the game's shared state: settings and records, layout positions, images, the 240
 * x 320 offscreen buffer with its Graphics, and the canvas, game screen, font, text table and
 * sound player made in the constructor. startApp shows the canvas and, on its first call only,
 * opens menu 1 and starts the frame thread. run paints the current screen into the buffer about
 * every 30 ms under this object's monitor, then has the canvas copy the buffer to the display.
 * Screens are installed by showScreen, and the same monitor guards current against the key
 * handlers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class gs60dex extends MIDlet implements Runnable {

    public MenuController canvas;
    public GameScreen gameScreen;
    public Screen current;
    public Image buffer;
    public Graphics graphics;
    public TextTable texts;
    public SoundPlayer audio;
    public MenuFont font;
    public Image titleImage1;
    public Image titleImage2;
    public Image titleImage3;
    public Thread loop;
    public boolean running;

    // settings, kept in global.sav by GameBoard.saveSettings
    public int language;
    public boolean soundOn = true;
    public int selectedDifficulty = 1;
    public int selectedLevel;
    public int selectedCourse;
    public byte[] playerName = new byte[8];
    public int playerNameLength;
    public byte hintsShown;
    public int maxReached;
    public byte saveMode;
    public int resumeDifficulty = 1;
    public int resumeLevel;
    public int savedSeed;
    public byte continueCount;
    public boolean resumeDisabled;
    public boolean pendingMenuReturn;
    public boolean gameStarted;
    public boolean roundStarted;
    public boolean screenDirty;
    public boolean needsRefresh;
    /**
     * Score tables are indexed by table and then by rank, with five ranks each; every name takes 8
     * bytes, like playerName. recordTimes and recordNames add two more indices before the five
     * ranks.
     */
    public int[][] highScores = new int[3][5];
    public byte[][][] highScoreNames = new byte[3][5][8];
    public long[][][][] recordTimes = new long[3][4][3][5];
    public byte[][][][][] recordNames = new byte[3][4][3][5][8];

    // first level of each course, levels in each class (courseStartLevels[c] + levelCounts[k] <= 20)
    public int[] courseStartLevels = { 0, 4, 8, 12 };
    /**
     * For example, course 3 with class C plays levels 12 to 19, ending at the last of the 20 time
     * limits.
     */
    public int[] levelCounts = { 3, 5, 8 };
    public String[] classLabels = { "A", "B", "C" };
    // par time in ms of each arcade level
    public int[] levelTimeLimits = new int[20];

    // the game's images, loaded by gameScreen.loadResources()
    public Image matteImage;
    public Image cellImage;
    public Image[] cellFrames = new Image[3];
    public Image bonusImage;
    public Image smallDigitImage;
    public Image letterImage;
    public Image shadowImage;
    public Image[] mascotImages = new Image[1];
    public Image effectImage;
    public Image tileImage;
    public Image frameImage;
    public Image overlayImage;
    public Image slideImage;
    public Image slideFrameImage;
    public Image speedImage;
    public Image pieceImage;
    public Image scoreDigitImage;
    public Image nextImage;
    public Image timerDigitImage;

    // positions on the 240 x 320 screen: the 8 x 13 board of 17 pixel cells on the left, the panel on the right
    public int boardX = 4;
    public int boardY = 94;
    public int matteX;
    public int matteY;
    public int statusX = 168;
    public int statusY = 6;
    public int scoreX = 226;
    public int scoreY = 22;
    public int timerX = 204;
    public int timerY = 38;
    public int pieceX = 150;
    public int pieceY = 6;
    public int nextX = 168;
    public int nextY = 56;
    public int nextX2 = 185;
    public int nextY2 = 56;
    public int speedX = 220;
    public int speedY = 56;
    public int letterX = 64;
    public int letterY = 190;
    public int flourishBaseX = 84;
    public int flourishBaseY = 24;
    public int overlayX = 4;
    public int overlayY = 94;
    public int slideX;
    public int slideY;
    public int slideOffset;

    public String sfxBeep = "/sfx_beep";
    public String sfxBuzz = "/sfx_buzz";
    public String sfxClear = "/sfx_clear";
    public String sfxGameOver = "/sfx_gameover";
    public String sfxHint = "/sfx_hint";
    public String sfxReplay = "/sfx_replay";
    public String sfxSpeedUp = "/sfx_speedup";

    public gs60dex() {
        for (int i = 0; i < 20; i++) {
            // Par times grow by 15 s per level: level 0 gets 60000 ms and level 19 gets 345000 ms.
            levelTimeLimits[i] = 60000 + 15000 * i;
        }
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        texts = new TextTable();
        audio = new SoundPlayer(this);
        font = new MenuFont();
        canvas = new MenuController(this);
        gameScreen = new GameScreen(this, canvas);
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // The display is set on every start so the canvas returns after a pause, but the first
        // menu and the thread are created only once.
        if (loop == null) {
            running = true;
            canvas.showMenu(1);
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void pauseApp() {
        synchronized (this) {
            if (current == gameScreen) {
                gameScreen.pause();
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
        // The frame loop sees running as false at its next check and ends; the thread is not
        // joined.
        running = false;
        audio.stop();
    }

    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    // the frame loop: the current screen draws into the offscreen image, which is then shown
    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                Screen s = current;
                if (s != null) {
                    s.paint();
                    // initScreen runs once per screen, after that screen's first paint, and only
                    // if the paint did not switch screens.
                    if (!s.initDone && s == current) {
                        s.initDone = true;
                        canvas.initScreen(s.id);
                    }
                }
            }
            // Repainting happens outside the monitor because serviceRepaints waits on the event
            // thread, and that thread may itself be waiting for the monitor inside a key handler.
            canvas.repaint();
            canvas.serviceRepaints();
            // Frames aim at 30 ms with a 5 ms floor: a 12 ms frame sleeps 18 ms, while a 40 ms
            // frame still sleeps 5 ms.
            long wait = 30 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void showScreen(Screen screen) {
        current = screen;
        screen.dirty = true;
        screen.shown();
    }

    public final int stringWidth(String s) {
        return font.font.stringWidth(s);
    }

    public final void clipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    // Wraps text at backslashes and at width; draws it (when draw) from scroll pixels down, within height.
    // Returns the height of the whole wrapped text.
    public final int drawWrappedText(boolean draw, String text, int x, int y, int width, int height,
            int a, int b, int c, int d, int anchor, int scroll) {
        int lineHeight = font.font.getHeight() + 2;
        int top = 0;
        int start = 0;
        int len = text.length();
        StringBuffer line = new StringBuffer(64);
        // The outer loop walks the backslash-separated segments. The <= bound and the do-while
        // give every segment its own line, so a double backslash yields a blank line, a trailing
        // backslash adds an empty last line, and empty text returns one line height.
        while (start <= len) {
            int end = text.indexOf('\\', start);
            if (end < 0) {
                end = len;
            }
            int pos = start;
            do {
                line.setLength(0);
                int lastSpace = -1;
                int p = pos;
                while (p < end) {
                    char ch = text.charAt(p);
                    line.append(ch);
                    if (ch == ' ') {
                        lastSpace = p;
                    }
                    // On overflow the line breaks at its last space after the first character and
                    // resumes after that space; without such a space it drops the last character
                    // and resumes at it. Every line keeps at least one character, so an over-wide
                    // character cannot stall the loop. For example, if only "ab" fits, "abc de"
                    // gives "ab" and the next line starts at "c".
                    if (font.font.stringWidth(line.toString()) > width && line.length() > 1) {
                        if (lastSpace > pos) {
                            line.setLength(lastSpace - pos);
                            p = lastSpace + 1;
                        } else {
                            line.setLength(line.length() - 1);
                        }
                        break;
                    }
                    p++;
                }
                if (draw) {
                    // Lines are shifted up by scroll and skipped whole if they start above y or
                    // end more than 2 pixels below y + height. top still counts skipped lines, so
                    // the result is the full text height whatever draw and scroll are. For
                    // example, with 18-pixel lines, y at 76 and scroll at 36, the third line draws
                    // at 76.
                    int ly = y + top - (scroll > 0 ? scroll : 0);
                    if (ly >= y && ly + lineHeight <= y + height + 2) {
                        font.drawString(graphics, line.toString(), x, ly, anchor);
                    }
                }
                top += lineHeight;
                pos = p;
            } while (pos < end);
            start = end + 1;
        }
        return top;
    }

    public final String getProperty(String name, boolean localized) {
        String value = null;
        if (localized) {
            // The property name with "-" and the text table's language appended is tried first,
            // and the plain name is the fallback.
            value = getAppProperty(name + "-" + texts.language);
        }
        if (value == null) {
            value = getAppProperty(name);
        }
        return value;
    }

    public final int getOperatorMode() {
        String mode = getAppProperty("Operator-Mode");
        try {
            // A missing or non-numeric value gives mode 0.
            return mode == null ? 0 : Integer.parseInt(mode.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public final void freeResources() {
        titleImage1 = null;
        titleImage2 = null;
        titleImage3 = null;
        System.gc();
    }

    public final int readByte(DataInputStream in) throws IOException {
        return in.readByte();
    }

    public final int readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public final int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public final boolean readBoolean(DataInputStream in) throws IOException {
        return in.readBoolean();
    }

    public final void readBytes(DataInputStream in, byte[] into, int length) throws IOException {
        // readFully throws EOFException if the stream ends before length bytes have been read.
        in.readFully(into, 0, length);
    }
}
