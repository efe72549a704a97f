/*
 * Game screen built around one GameBoard. It loads the game images into the MIDlet's fields,
 * resumes the board when shown, paints it each frame under a full-screen clip, and turns key
 * events into board input. During the play states 0x21 and 0x22, direction and fire keys go
 * straight to the board, and keys 0 to 2 also arm hold timers that key releases disarm. In message
 * states fire hides the text and then moves the board on or opens a menu. Soft keys pause the
 * board and open menu 41.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// The game screen: holds the GameBoard, loads its images, drives it each frame and gives it the keys.
public final class GameScreen extends Screen {

    public GameBoard game = new GameBoard();
    public Image statusImage;

    public GameScreen(gs60dex midlet, BaseCanvas canvas) {
        super(midlet, canvas, 0, 0);
    }

    /**
     * A missing or unreadable resource yields a blank 1 x 1 image instead of an exception, so
     * loading never stops part way and every image field ends up non-null.
     */
    public final Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return Image.createImage(1, 1);
        }
    }

    public final void loadResources() {
        midlet.matteImage = load("/g_matte.png");
        statusImage = load("/g_status.png");
        midlet.cellImage = load("/g_cells.png");
        midlet.nextImage = load("/g_next.png");
        for (int i = 0; i < 3; i++) {
            midlet.cellFrames[i] = load("/g_bomb" + (i + 1) + ".png");
        }
        midlet.bonusImage = load("/g_bonus.png");
        midlet.smallDigitImage = load("/g_small_digits.png");
        midlet.letterImage = load("/g_letters.png");
        midlet.shadowImage = load("/g_shadow.png");
        midlet.mascotImages[0] = load("/g_mascot.png");
        midlet.effectImage = load("/g_speedup.png");
        midlet.tileImage = load("/g_tile.png");
        midlet.frameImage = load("/g_frame.png");
        midlet.overlayImage = load("/g_overlay.png");
        midlet.slideImage = load("/g_slide.png");
        midlet.slideFrameImage = load("/g_slide_frame.png");
        midlet.speedImage = load("/g_speed.png");
        midlet.pieceImage = load("/g_piece.png");
        midlet.scoreDigitImage = load("/g_score_digits.png");
        midlet.timerDigitImage = load("/g_timer_digits.png");
    }

    public void shown() {
        super.shown();
        game.resume();
        midlet.screenDirty = true;
    }

    public final void pause() {
        game.pause();
        canvas.showMenu(41);
    }

    public void paint() {
        g.setClip(0, 0, 240, 320);
        game.paint();
    }

    /**
     * Board key index: down 0, left 1, right 2, fire 3, up 4, anything else -1; only indices 0 to
     * 2 have hold timers.
     */
    public final int keyOf(int action) {
        switch (action) {
            case Canvas.DOWN:
                return 0;
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.FIRE:
                return 3;
            case Canvas.UP:
                return 4;
            default:
                return -1;
        }
    }

    public void keyPressed(int keyCode, int action) {
        long now = System.currentTimeMillis();
        if (keyCode == BaseCanvas.KEY_SOFT_LEFT || keyCode == BaseCanvas.KEY_SOFT_RIGHT) {
            pause();
            return;
        }
        int key = keyOf(action);
        // In the play states the key goes straight to the board and the method returns, so nothing
        // below runs during play. Keys 0 to 2 get a deadline two periods ahead: with a 100 ms
        // period, a press at time t gives a deadline of t + 200.
        if (game.state == 0x21 || game.state == 0x22) {
            if (key >= 0) {
                game.handleKey(key);
                if (key < 3) {
                    game.timerArmed[key] = true;
                    game.timerDeadline[key] = now + 2 * game.timerPeriod[key];
                }
            }
            return;
        }
        // In text states 21 and 22, up and down scroll by one line (font height + 2). Scrolling
        // stops at 0 at the top and once the 165-pixel view reaches textExtent at the bottom.
        if ((game.state == 21 || game.state == 22) && (action == Canvas.UP || action == Canvas.DOWN)) {
            int step = midlet.font.font.getHeight() + 2;
            if (action == Canvas.UP) {
                game.scrollOffset = game.scrollOffset > step ? game.scrollOffset - step : 0;
            } else if (game.scrollOffset + 165 < game.textExtent) {
                game.scrollOffset += step;
            }
            midlet.screenDirty = true;
            return;
        }
        if (action != Canvas.FIRE) {
            return;
        }
        // Fire hides the text only in these message states; in any other state fire is ignored and
        // the method returns.
        switch (game.state) {
            case 2:
            case 10:
            case 12:
            case 14:
            case 16:
            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
            case 28:
            case 30:
                game.textShown = false;
                midlet.screenDirty = true;
                break;
            default:
                return;
        }
        switch (game.state) {
            case 2:
            case 14:
                game.slidePhase = 0;
                game.state = 5;
                break;
            case 21:
            case 22:
                game.showStartText();
                break;
            case 10:
            case 12:
                game.savedScore = game.score;
                game.beginRound(false, game.phase == 2, false);
                break;
            case 16:
                // After state 16, rounds restart until turnCount reaches 6, and then menu 62 opens
                // instead.
                if (game.turnCount < 6) {
                    game.restartRound();
                } else {
                    canvas.showMenu(62);
                }
                break;
            case 20:
                game.buildResultText();
                break;
            case 24:
                canvas.showMenu(62);
                break;
            case 26:
            case 28:
                canvas.showMenu(53);
                break;
            // Only state 30 reaches here, since every other state that the first switch lets
            // through has its own case. An endReason of 2 or less gives state 0x24 with pauseStart
            // set to now, 3 gives 0x20, 4 gives 7, and any higher value shows the score text.
            default:
                if (game.endReason <= 2) {
                    game.state = 0x24;
                    game.pauseStart = now;
                } else if (game.endReason == 3) {
                    game.state = 0x20;
                } else if (game.endReason == 4) {
                    game.state = 7;
                } else {
                    game.showScoreText();
                }
                break;
        }
    }

    public void keyReleased(int keyCode, int action) {
        int key = keyOf(action);
        if (key >= 0 && key < 3) {
            game.timerArmed[key] = false;
        }
    }
}
