/*
 * Runs one round of a falling-pair puzzle on an 8 by 13 board. paint() runs every frame as a state
 * machine on state, redrawing dirty cells, advancing timed steps and feeding keys to handleKey,
 * which moves, rotates and locks the pair. Locked cells are queued for resolveChains; runs of four
 * flash in paint and clearMatches removes them, then applyGravity and resolveChains repeat until
 * the board settles and advanceTurn spawns the next pair or ends the round. Phase 4 alternates two
 * players; saveSettings and loadSettings keep canvas settings in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameBoard {
    public gs60dex canvas;
    /**
     * Game mode tested throughout: 1 uses courses and record times, 2 uses the high-score table
     * and the bonus-row sequence, 4 alternates two players; restartRound copies it into
     * canvas.saveMode outside phase 4.
     */
    public byte phase;
    /**
     * Shown by showStartText as stage + 1, advanced by finishRound up to 99 outside phase 4, and
     * stored as canvas.resumeLevel at round start.
     */
    public int stage;
    /**
     * Index 0 to 20 into cellTargets and blockCounts, and as level - 1 into
     * canvas.levelTimeLimits; finishRound advances it up to 20.
     */
    public int level;
    public int score;
    public int savedScore;
    /**
     * Milliseconds between automatic drop steps; beginRound sets 1000, 800 or 600 by difficulty
     * and each speed-up multiplies it by finalDelay / 1000 while it is above speedThreshold.
     */
    public int dropDelay;
    public int speedThreshold;
    public int finalDelay;
    /**
     * Feeds rngState in beginRound, so it fixes both the scattered layout and the pair sequence;
     * zero is replaced by the clock, and round and level changes increment it.
     */
    public int seed;
    public int gameCode;
    /**
     * Scattered cells (values 4 to 6) still on the board: scatterCells places this many,
     * clearMatches decrements it, and 0 at the end of the settle step ends the round through
     * finishRound.
     */
    public int cellCount;
    /**
     * Scattered cells cleared since the pair locked; clearMatches doubles its multiplier once per
     * count, so later clears in one chain score more. Reset when the board settles and the next
     * pair spawns.
     */
    public int mergeCount;
    /**
     * Nesting count of pause calls; only the outermost pause and the final resume touch the clock.
     */
    public int pauseDepth;
    public int difficulty;
    public int frameIndex;
    /**
     * Calls to advanceTurn since the last speed-up; the call that takes it past 10 becomes a
     * speed-up, so every 11th call.
     */
    public int idleFrames;
    /**
     * Current step of the round that paint dispatches on: 0x21 and 0x22 are live play, 0x24 the
     * settle loop, 0x25 the match flash, 0x1F the countdown, 0x20 the speed-up flourish, and odd
     * panel states slide in text.
     */
    public int state;
    /**
     * Number of queued entries in pendingCols/pendingRows.
     */
    public int pendingCount;
    /**
     * Ticks since a match flash started, zeroed by updateBounds; the first 8 ticks hold the flash,
     * and drawCell hides matched cells once it passes 8.
     */
    public int clearStep;
    public int blinkFrame;
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    /**
     * Active player in phase 4; recordScore and finishRound also reuse it to leave the table
     * position of a new entry (5 when none).
     */
    public int playerIndex;
    public int panelCols;
    public int panelWidth;
    public int panelHeight;
    public int panelX;
    public int panelY;
    public int textOffsetY;
    public int scrollOffset;
    public int textExtent;
    /**
     * Last visible flash tile value, chosen by updateBounds; a tile past it becomes 0xFF.
     */
    public int maxTile;
    /**
     * Step of the slide image sequence in paint (0 to 5).
     */
    public int slidePhase;
    /**
     * Last hint shown by showHint; selects text 0x7A + endReason, and 3 keeps the flourish drawn.
     */
    public int endReason;
    /**
     * Colour indices 0 to 2 of the upcoming pair, drawn as previews and copied to
     * pieceLeft/pieceRight on spawn.
     */
    public byte nextLeft;
    public byte nextRight;
    /**
     * Column 0 to 7 of the left cell, or of both cells when vertical; pieceRow counts from 0 at
     * the bottom and reaches 13, above the visible rows, when the pair stands up at the spawn row.
     */
    public byte pieceCol;
    public byte pieceRow;
    public byte pieceLeft;
    public byte pieceRight;
    public boolean blinking;
    /**
     * When true the pair holds (pieceCol, pieceRow) on top and (pieceCol, pieceRow - 1) below;
     * otherwise (pieceCol, pieceRow) and (pieceCol + 1, pieceRow).
     */
    public boolean vertical;
    public boolean pieceActive;
    public boolean scoreDirty;
    public boolean nextDirty;
    public boolean showHighlight;
    public boolean highlightPending;
    public boolean textShown;
    public boolean textNeedsUpdate;
    public boolean textDirty;
    public boolean textDone;
    public boolean overlayDirty;
    public boolean titleDirty;
    public long lastTick;
    /**
     * Reference time for the auto-drop delay; set into the future by 300 ms when play goes live.
     */
    public long stateStart;
    /**
     * Start of the running stretch of play not yet added to elapsed; the live clock is elapsed +
     * now - pauseStart.
     */
    public long pauseStart;
    public long elapsed;
    public long levelTime;
    public long savedElapsed;
    public long flashTime;
    public long animStart;
    /**
     * Speed-ups taken, 0 to 18; drawn as the speed gauge.
     */
    public int speedLevel;
    public int flourishStep;
    public long flourishStart;
    public boolean effectPending;
    public boolean effectFlag;
    public int courseIndex;
    public int classIndex;
    public int timeBonus;
    public int clearRow;
    public int bonusCount;
    public boolean soundPlayed;
    public int mascotX;
    public int mascotY;
    public int prevMascotY;
    /**
     * topRow is the target row for the mascot and displayTopRow the row it is shown at; paint
     * scrolls one toward the other.
     */
    public int topRow;
    public int displayTopRow;
    public int stackTop;
    public int animKind;
    public int scrollPos;
    public int dropTicks;
    public byte animFrame;
    public boolean mascotDirty;
    public long animTime;
    public long idleSince;
    public long scrollTime;
    /**
     * Mascot animation tables: animation k starts at animOffsets[k] in animFrames/animDelays and
     * has animLengths[k] frames; each offset is the previous offset plus the previous length (0,
     * 1, 2, 5, 9 ...).
     */
    public byte[] animLengths = new byte[9];
    public byte[] animOffsets = new byte[9];
    public byte[] animFrames = new byte[28];
    /**
     * Per-frame delays in units of 16 ms (paint shifts them left by 4), so 14 is 224 ms.
     */
    public byte[] animDelays = new byte[28];
    public byte[] glyphWidths = new byte[28];
    public byte[] glyphOffsets = new byte[28];
    public int[] glyphImageOffsets = new int[28];
    public byte[] flourishWidths = new byte[9];
    public byte[] flourishLefts = new byte[9];
    public int[] flourishOffsets = new int[9];
    public StringBuffer textBuffer = new StringBuffer(255);
    public int rngState;
    /**
     * Pair marks indexed [col][row]: 0 single, 2 left and 1 right half of a horizontal pair, 4
     * upper and 3 lower half of a vertical pair, 5 after a reset.
     */
    public byte[][] cellMarks = new byte[8][14];
    /**
     * Stack of cells to test for runs, filled by handleKey and applyGravity and emptied by
     * resolveChains; 104 entries is 8 by 13.
     */
    public byte[] pendingCols = new byte[104];
    public byte[] pendingRows = new byte[104];
    // each row packs 8 cells as 4-bit values
    public int[] board = new int[14];
    /**
     * Per-row masks of cells paint must redraw, bit c for column c; cleared after each partial
     * redraw.
     */
    public int[] dirtyRows = new int[13];
    /**
     * cellTargets[level] is the scattered cell count and blockCounts[level] the number of bottom
     * rows they may occupy.
     */
    public int[] cellTargets = new int[21];
    public int[] blockCounts = new int[21];
    // per-cell flash state, one byte per cell (columns 0-3 and 4-7)
    public int[] colorLow = new int[14];
    public int[] colorHigh = new int[14];
    /**
     * Key-repeat timers for keys 0 to 2: while armed, paint calls handleKey(s) every
     * timerPeriod[s] ms.
     */
    public boolean[] timerArmed = new boolean[3];
    public long[] timerDeadline = new long[3];
    public int[] timerPeriod = new int[3];
    public int[] playerDifficulty = new int[2];
    public byte[] playerLevel = new byte[2];
    /**
     * Three slots of up to 20 entries: seconds in bits 0 to 24, three 2-bit colours in bits 25 to
     * 30 and a layout flag in bit 31; replayLengths counts entries per slot.
     */
    public long[][] replayLog = new long[3][20];
    public int[] replayLengths = new int[3];
    /**
     * Per player, the end time in ms of the current round and whether that player finished rather
     * than topping out or being passed on time.
     */
    public long[] endTimes = new long[2];
    public boolean[] endFlags = new boolean[2];
    public int turnCount;
    public int firstPlayerWins;
    public int secondPlayerWins;
    /**
     * replayPos counts cells cleared since the pair spawned, replayBits collects colours,
     * replayStamp holds the time of the first entry written, replayIndex is the next entry to
     * replay.
     */
    public int replayPos;
    public int replaySlot;
    public int recordSlot;
    public int replayIndex;
    public int replayBits;
    public long replayStamp;

    /**
     * Builds the phase 4 result text in textBuffer and ends in state 15. After an even turn both
     * players of the round have played, so it picks a winner, counts the win and lists both
     * results; after an odd turn it reports only the current player and names the one who plays
     * next.
     */
    public final void buildResultText() {
        textBuffer.setLength(0);
        if (turnCount % 2 != 1) {
            // Round summary
            int s = (int)(endTimes[0] / 1000L - endTimes[1] / 1000L);
            // Winner index: 0 by default, 1 for player 1, -1 for a draw.
            int msgIdx = 0;
            // Player 1 finished: player 1 wins if player 0 did not finish or finished later, and
            // equal seconds with both finished is a draw. Neither finished: the longer time wins,
            // so s < 0 gives player 1 and 0 a draw. Player 0 finished alone keeps 0. With the
            // example both finished and s = 7 > 0, so player 1 wins.
            if (endFlags[1]) {
                if (!endFlags[0] || endFlags[0] && s > 0) msgIdx = 0x01;
                else if (s == 0) msgIdx = -1;
            } else if (!endFlags[0]) {
                if (s < 0) msgIdx = 0x01;
                else if (s == 0) msgIdx = -1;
            }
            if (msgIdx == 0) ++firstPlayerWins;
            else if (msgIdx == 0x01) ++secondPlayerWins;
            for (int i = 0; i < 0x02; ++i) {
                // One line per player: header text, then the time for a finisher, otherwise one of
                // two texts by whether that player won.
                canvas.texts.appendText(textBuffer, 0x00, 0x67 + i);
                if (endFlags[i]) {
                    canvas.texts.appendText(textBuffer, 0x00, 0x74);
                    appendTime(textBuffer, endTimes[i]);
                } else {
                    if (msgIdx == i) canvas.texts.appendText(textBuffer, 0x00, 0x70);
                    else canvas.texts.appendText(textBuffer, 0x00, 0x6F);
                }
                textBuffer.append("\\");
            }
            // Blank separator, then "P" with the 1-based winner number, or a separate text on a
            // draw.
            textBuffer.append("\\");
            if (msgIdx != -1) {
                textBuffer.append("P");
                textBuffer.append(1 + msgIdx);
                canvas.texts.appendText(textBuffer, 0x00, 0x73);
            } else {
                canvas.texts.appendText(textBuffer, 0x00, 0x6D);
            }
            // Changes the seed so the next round's layout and pair sequence differ.
            ++seed;
        } else {
            // Just finished a player turn
            textBuffer.append("P");
            textBuffer.append(playerIndex + 1);
            if (endFlags[playerIndex]) {
                canvas.texts.appendText(textBuffer, 0x00, 0x72);
                appendTime(textBuffer, endTimes[playerIndex]);
            } else {
                canvas.texts.appendText(textBuffer, 0x00, 0x6F);
            }
            textBuffer.append("\\P");
            // 2 - playerIndex names the other player: index 0 gives "P2", index 1 gives "P1".
            textBuffer.append(2 - playerIndex);
            canvas.texts.appendText(textBuffer, 0x00, 0x71);
        }
        state = 15;
    }

    /**
     * Appends millis as mm:ss with zero padding; minutes are not capped, so 125000 gives 02:05 and
     * 6000000 gives 100:00.
     */
    public final void appendTime(StringBuffer sb, long millis) {
        int secs = (int)(millis / 1000L);
        int mins = secs / 60;
        secs %= 60;
        if (mins < 10) sb.append(0);
        sb.append(mins);
        sb.append(":");
        if (secs < 10) sb.append(0);
        sb.append(secs);
    }

    /**
     * Sets default difficulty and player settings and fills the lookup tables; arraycopy copies
     * only the shorter length, so slots past a table's values (glyph arrays hold 28 for 22 values)
     * stay zero.
     */
    public GameBoard() {
        difficulty = 1;
        classIndex = 0;
        gameCode = 0;
        savedScore = 0;
        savedElapsed = 0L;
        playerDifficulty[0] = 1;
        playerDifficulty[1] = 1;
        playerLevel[0] = 0;
        playerLevel[1] = 0;
        classIndex = 0;
        courseIndex = 0;
        level = 0;
        // Both tables have 21 entries, one per level 0 to 20.
        final int[] cellLimits = { 3, 5, 7, 9, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 45, 49, 53, 57, 62, 68 };
        System.arraycopy(cellLimits, 0, cellTargets, 0, Math.min(cellLimits.length, cellTargets.length));
        final int[] blockBounds = { 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10 };
        System.arraycopy(blockBounds, 0, blockCounts, 0, Math.min(blockBounds.length, blockCounts.length));
        final byte[] animLengthValues = { 1, 1, 3, 4, 5, 4, 3, 4, 3 };
        System.arraycopy(animLengthValues, 0, animLengths, 0, Math.min(animLengthValues.length, animLengths.length));
        final byte[] animFrameValues = { 0x00, 0x04, 0x0C, 0x00, 0x0C, 0x07, 0x05, 0x06, 0x07, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x08, 0x09, 0x0A, 0x0B, 0x08, 0x12, 0x08, 0x08, 0x13, 0x14, 0x15, 0x01, 0x02, 0x03 };
        System.arraycopy(animFrameValues, 0, animFrames, 0, Math.min(animFrameValues.length, animFrames.length));
        final byte[] animDelayValues = { 14, 70, 10, 10, 10, 14, 40, 20, 14, 14, 14, 14, 14, 14, 11, 11, 22, 27, 14, 50, 127, 14, 14, 14, 14, 18, 18, 18 };
        System.arraycopy(animDelayValues, 0, animDelays, 0, Math.min(animDelayValues.length, animDelays.length));
        final byte[] animOffsetValues = { 0, 1, 2, 5, 9, 14, 18, 21, 25 };
        System.arraycopy(animOffsetValues, 0, animOffsets, 0, Math.min(animOffsetValues.length, animOffsets.length));
        // glyphImageOffsets[f] is where glyph f starts in the mascot strip and equals the previous
        // offset plus the previous glyphWidths value (32 = 0 + 32, 69 = 32 + 37 ...); glyphOffsets
        // shifts it inside the drawing box. animFrames values reach 0x15, the last of the 22
        // entries.
        final int[] glyphImageOffsetValues = { 0, 32, 69, 103, 135, 169, 205, 239, 271, 304, 337, 387, 437, 469, 502, 535, 582, 629, 675, 712, 744, 785 };
        System.arraycopy(glyphImageOffsetValues, 0, glyphImageOffsets, 0, Math.min(glyphImageOffsetValues.length, glyphImageOffsets.length));
        final byte[] glyphWidthValues = { 32, 37, 34, 32, 34, 36, 34, 32, 33, 33, 50, 50, 32, 33, 33, 47, 47, 46, 37, 32, 41, 42 };
        System.arraycopy(glyphWidthValues, 0, glyphWidths, 0, Math.min(glyphWidthValues.length, glyphWidths.length));
        final byte[] glyphOffsetValues = { 16, 15, 16, 17, 13, 15, 16, 16, 15, 15, 0, 1, 16, 16, 16, 10, 10, 11, 13, 16, 9, 8 };
        System.arraycopy(glyphOffsetValues, 0, glyphOffsets, 0, Math.min(glyphOffsetValues.length, glyphOffsets.length));
        final byte[] flourishLeftValues = { 0, 7, 4, 4, 4, 0, 2, 0, 0 };
        System.arraycopy(flourishLeftValues, 0, flourishLefts, 0, Math.min(flourishLeftValues.length, flourishLefts.length));
        final byte[] flourishWidthValues = { 71, 51, 63, 56, 56, 60, 58, 60, 53 };
        System.arraycopy(flourishWidthValues, 0, flourishWidths, 0, Math.min(flourishWidthValues.length, flourishWidths.length));
        // Same running-sum rule over flourishWidths: 71 = 0 + 71, 122 = 71 + 51, and so on.
        final int[] flourishOffsetValues = { 0, 71, 122, 185, 241, 297, 357, 415, 475 };
        System.arraycopy(flourishOffsetValues, 0, flourishOffsets, 0, Math.min(flourishOffsetValues.length, flourishOffsets.length));
    }

    /**
     * Binds the canvas used for drawing, text, audio and saved settings, clears the pause count
     * and disarms the three key-repeat timers with a 100 ms period; it must run before any method
     * that touches canvas.
     */
    public final void attach(gs60dex canvas) {
        this.canvas = canvas;
        pauseDepth = 0;
        timerPeriod[0] = 100;
        timerPeriod[1] = 100;
        timerPeriod[2] = 100;
        timerArmed[0] = false;
        timerArmed[1] = false;
        timerArmed[2] = false;
    }

    /**
     * Starts or restarts a round. Outside phase 4 it first stores the mode and difficulty so the
     * saveSettings call inside beginRound can write a resumable game, then sets the speed-up
     * limits; beginRound's first spawn cannot start a speed-up, so setting them afterwards is in
     * time.
     */
    public final void restartRound() {
        if (phase != 0x04) {
            if (phase == 0x01) canvas.selectedCourse = courseIndex;
            canvas.saveMode = phase;
            canvas.resumeDifficulty = difficulty;
        }
        // With continues used, outside phase 4, score comes from savedScore and, except in phase
        // 2, the clock from savedElapsed, opening with the start text; otherwise score and clock
        // restart and, outside phase 4, showMessage(true) opens the round.
        if (canvas.continueCount != 0 && phase != 0x04) beginRound(false, phase == 0x02, false);
        else beginRound(true, true, phase != 0x04);
        canvas.roundStarted = true;
        // speedThreshold is the delay at which speed-ups stop shrinking it and finalDelay the
        // per-mille factor. Difficulty 1: 1000 ms becomes 914, then 835, and so on until it is 200
        // or less.
        if (difficulty == 0x01) {
            speedThreshold = 0xC8;
            finalDelay = 0x392;
        } else if (difficulty == 0x02) {
            speedThreshold = 0x85;
            finalDelay = 0x389;
        } else {
            speedThreshold = 0x42;
            finalDelay = 0x375;
        }
    }

    /**
     * Opens a text overlay with mascot animation 7. retry picks state 0x16 and the first text;
     * otherwise state 0x15 and a text stepped by level in threes, e.g. level 7 gives 0x4D + 2.
     * screenDirty forces a full redraw, and paint leaves the board out while either overlay state
     * is active.
     */
    public final void showMessage(boolean retry) {
        canvas.screenDirty = true;
        textShown = false;
        setAnim(0x07);
        int minIdx = 0x4D;
        if (retry) state = 0x16;
        else {
            state = 0x15;
            if ((minIdx = 0x4D + level / 0x03) > 0x57) minIdx = 0x57;
        }
        scrollOffset = 0;
        textBuffer.setLength(0);
        canvas.texts.appendText(textBuffer, 0x00, minIdx);
    }

    /**
     * True if giving cell (col, row) value stage makes no line of three or more equal values. r
     * counts the cell plus matches left (then below), w the cell plus matches right (then above),
     * so r + w - 1 is the length; two equal cells to the left and none right give 3 + 1 - 1 = 3,
     * so false. The vertical scan stops at row 12.
     */
    public final boolean isLineValid(int col, int row, int stage) {
        byte r = 1;
        byte w = 1;
        while (col >= r && (board[row] >> 4 * (col - r) & 0xF) == stage) ++r;
        while (col + w <= 7 && (board[row] >> 4 * (col + w) & 0xF) == stage) ++w;
        if (r + w - 1 > 0x02) return false;
        r = 1;
        w = 1;
        while (row >= r && (board[row - r] >> 4 * col & 0xF) == stage) ++r;
        while (row + w <= 12 && (board[row + w] >> 4 * col & 0xF) == stage) ++w;
        if (r + w - 1 > 0x02) return false;
        return true;
    }

    /**
     * Places cellCount scattered cells in the bottom blockCounts[level] rows, each at a random
     * empty cell where isLineValid holds. Each placed cell gets flash value 8 so the state 6
     * reveal in paint shows it, and topRow records the highest placed row, kept between 3 and 8,
     * for the mascot.
     */
    public final void scatterCells() {
        int col = 0;
        // Cells in the allowed rows, e.g. 6 rows give 48.
        final int maxStage = blockCounts[level] * 0x08;
        boolean placedAny = false;
        // Repeats the pass only if nothing was placed; cells already on the board stay.
        while (!placedAny) {
            for (int i = 0; i < 13; ++i) colorLow[i] = colorHigh[i] = 0x00;
            topRow = 3;
            byte rejected = 0x00;
            for (int cellsPlaced = 0; cellsPlaced < cellCount; ++cellsPlaced) {
                // First third of the cells get 4, the second third 5, the rest 6; cellCount 3
                // gives 4, 5, 6.
                int cellStage = cellsPlaced * 3 < cellCount ? 4 : cellsPlaced * 3 < cellCount * 2 ? 5 : 6;
                int candidates = 0;
                // 31-bit linear congruential step, the same one used for pair colours.
                rngState = rngState * 1664525 + 1013904223 & 0x7FFFFFFF;
                int rand = rngState >> 8;
                // No choices left in the range, so the remaining cells are skipped.
                if (maxStage - cellsPlaced - rejected == 0) break;
                // target is the 1-based rank of the valid empty cell to take, from a range shrunk
                // by cells already placed and rejected cells seen so far.
                int target = rand % (maxStage - cellsPlaced - rejected) + 1;
                int row;
                for (row = 0; row < blockCounts[level]; ++row) {
                    for (col = 0; col < 0x08; ++col) {
                        if ((board[row] >> 4 * col & 0x0F) == 0x00) {
                            if (isLineValid(col, row, cellStage)) ++candidates;
                            else ++rejected;
                        }
                        // Stops on the target-th valid cell, leaving row and col on it.
                        if (candidates >= target) break;
                    }
                    if (candidates >= target) break;
                }
                // An early stop means row/col hold the chosen cell; otherwise the scan ran out
                // before reaching target and the same cell index is retried with a larger rejected
                // count.
                if (row < blockCounts[level]) {
                    if (topRow < row && row <= 0x08) topRow = row;
                    board[row] = board[row] & (~(0x0F << 4 * col)) | cellStage << 4 * col;
                    if (col < 0x04) colorLow[row] = colorLow[row] & (~(0xFF << 8 * col)) | 0x08 << 8 * col;
                    else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col - 4))) | 0x08 << 8 * (col - 4);
                    rejected = 0;
                    placedAny = true;
                } else --cellsPlaced;
            }
        }
        stackTop = displayTopRow = topRow;
        // Mascot y follows topRow at 17 pixels per row, row 12 being drawn at boardY; beginRound
        // uses the same formula.
        mascotY = canvas.boardY + (12 - topRow) * 17 - 41;
        prevMascotY = mascotY;
        state = 0x06;
    }

    /**
     * Resets board and counters for a round and spawns the first pair. reset picks score 0 or
     * savedScore, resumeRound picks elapsed 0 or savedElapsed, and fresh picks the opening text
     * outside phase 4. It ends with saveSettings, so settings are stored at each round start.
     */
    public final void beginRound(boolean reset, boolean resumeRound, boolean fresh) {
        // Phase 4 turn table: each call advances turnCount and sets the player, the replay slot to
        // drop into row 12 and the slot to record into (-1 for none). Turns 1 to 6 go to players
        // 0, 1, 1, 0, 0, 1, three rounds of two turns.
        if (phase == 4) {
            replayPos = 0;
            ++turnCount;
            switch (turnCount) {
                case 0x01:
                    replaySlot = -1;
                    recordSlot = 0x00;
                    playerIndex = 0x00;
                    secondPlayerWins = 0x00;
                    firstPlayerWins = 0x00;
                    break;
                case 0x02:
                    replaySlot = -1;
                    recordSlot = 0x01;
                    playerIndex = 0x01;
                    break;
                case 0x03:
                    replaySlot = 1;
                    recordSlot = 2;
                    playerIndex = 1;
                    break;
                case 0x04:
                    replaySlot = 0x00;
                    recordSlot = 0x01;
                    playerIndex = 0;
                    break;
                case 0x05:
                    replaySlot = 0x01;
                    recordSlot = -1;
                    playerIndex = 0x00;
                    break;
                case 0x06:
                    replaySlot = 0x02;
                    recordSlot = -1;
                    playerIndex = 1;
                    break;
                default:
                    break;
            }
            if (turnCount <= 0x06) {
                textBuffer.setLength(0);
                canvas.texts.appendText(textBuffer, 0x00, 0x67 + playerIndex);
                textBuffer.append("\\");
                canvas.texts.appendText(textBuffer, 0x00, 0x65);
                // Round number for the text: turns 1 and 2 give 1, 3 and 4 give 2, 5 and 6 give 3.
                textBuffer.append((turnCount + 1) / 2);
                textBuffer.append("\\");
                state = 0x0D;
            }
            // Each player keeps their own difficulty and level.
            difficulty = playerDifficulty[playerIndex];
            level = playerLevel[playerIndex];
            if (recordSlot != -1) replayLengths[recordSlot] = 0;
            replayIndex = 0x00;
        } else {
            if (!fresh) showStartText();
            else showMessage(true);
            canvas.resumeLevel = stage;
        }
        if (phase == 2) {
            canvas.gameStarted = true;
            if (level > canvas.maxReached) canvas.maxReached = level;
            canvas.selectedLevel = level;
        }
        dropDelay = difficulty == 1 ? 1000 : difficulty == 2 ? 800 : 600;
        cellCount = cellTargets[level];
        mergeCount = 0x00;
        // Clears all 14 rows, including row 13 above the board, and sets every mark to 5, which
        // applyGravity never moves.
        for (int row = 0; row < 14; ++row) {
            board[row] = 0;
            for (int col = 0; col < 8; ++col) cellMarks[col][row] = 5;
        }
        if (reset) score = 0;
        else score = savedScore;
        if (resumeRound) elapsed = 0L;
        else elapsed = savedElapsed;
        // A zero seed is replaced by the clock; the seed is also stored in canvas.savedSeed.
        if (seed == 0) seed = (int)System.currentTimeMillis();
        rngState = seed & 0x7FFFFFFF;
        canvas.savedSeed = seed;
        rngState = rngState * 1664525 + 1013904223 & 0x7FFFFFFF;
        // One draw gives both colours: tmp in 0 to 8 splits into tmp / 3 and tmp % 3, so 7 gives 2
        // and 1.
        int tmp = (rngState >> 8) % 9;
        nextLeft = (byte)(tmp / 3);
        nextRight = (byte)(tmp % 3);
        pieceActive = false;
        scoreDirty = true;
        frameIndex = 2;
        idleFrames = 0;
        blinkFrame = 0;
        blinking = true;
        textShown = false;
        highlightPending = false;
        // Spawns the first pair; idleFrames was just zeroed and the board cleared, so this call
        // neither speeds up nor ends the round.
        advanceTurn();
        speedLevel = 0;
        topRow = 3;
        displayTopRow = 3;
        animKind = 0;
        mascotDirty = true;
        animFrame = 0;
        idleSince = lastTick;
        dropTicks = 0;
        // Mascot at the board's right edge (8 cells of 17 pixels is 136) and the slide image
        // beside it at y -60, where paint's slide sequence starts.
        mascotX = canvas.boardX + 136 - 9;
        mascotY = canvas.boardY + (12 - topRow) * 17 - 41;
        prevMascotY = mascotY;
        canvas.slideX = canvas.boardX + 136;
        canvas.slideY = -60;
        canvas.slideOffset = 25;
        saveSettings();
    }

    /**
     * Inserts score, or savedScore when saved, into the current difficulty's descending table and
     * leaves the index in playerIndex (5 if it did not qualify). Only strictly higher scores move
     * up, so ties stay below, and zero entries are not shifted. Example: 900, 700, 500, 0, 0 and
     * 600 stop at index 2 and 500 shifts to 3. The name at the new index is not written here.
     */
    public final boolean recordScore(boolean saved) {
        int scoreToApply = score;
        if (saved) scoreToApply = savedScore;
        playerIndex = 5;
        while (playerIndex > 0 && scoreToApply > canvas.highScores[difficulty - 1][playerIndex - 1]) --playerIndex;
        if (playerIndex < 5) {
            for (int i = 4; i > playerIndex; --i) {
                if (canvas.highScores[difficulty - 1][i - 1] != 0x00) {
                    canvas.highScores[difficulty - 1][i] = canvas.highScores[difficulty - 1][i - 1];
                    for (int j = 0; j < 8; ++j) canvas.highScoreNames[difficulty - 1][i][j] = canvas.highScoreNames[difficulty - 1][i - 1][j];
                }
            }
            canvas.highScores[difficulty - 1][playerIndex] = scoreToApply;
            return true;
        } else return false;
    }

    /**
     * Runs after a pair settles and at round start. If row 12, columns 3 and 4 (the spawn cells)
     * are taken, the round ends by phase; otherwise it starts a speed-up, drops a due replay entry
     * into row 12, or spawns the next pair.
     */
    public final void advanceTurn() {
        if ((board[12] >> 12 & 0x0F) == 0x00 && (board[12] >> 16 & 0x0F) == 0x00) {
            // stateStart restarts the auto-drop delay.
            stateStart = System.currentTimeMillis();
            ++idleFrames;
            dirtyRows[12] = 0xFF << 12;
            // The speed-up replaces the spawn: the delay shrinks, the flourish runs in state 0x20
            // and the running time is folded into elapsed; paint calls advanceTurn again when the
            // flourish ends.
            if (idleFrames > 10) {
                idleFrames = 0;
                if (dropDelay > speedThreshold) dropDelay = dropDelay * finalDelay / 1000;
                flourishStep = 0x00;
                flourishStart = stateStart;
                state = 0x20;
                elapsed += flourishStart - pauseStart;
                canvas.audio.play(canvas.sfxSpeedUp, 50, 0L);
            } else {
                // Phase 4 in play: the record accumulators used by clearMatches restart for each
                // pair, then the next entry of the replay slot is checked against the live clock
                // in whole seconds.
                if (phase == 4 && state > 0x22) {
                    replayStamp = 0L;
                    replayPos = 0;
                    replayBits = 0;
                    if (replaySlot != -1 && replayLengths[replaySlot] > replayIndex) {
                        long replayTime = replayLog[replaySlot][replayIndex] & 0x1FFFFFFL;
                        if ((System.currentTimeMillis() - pauseStart + elapsed) / 1000L >= replayTime) {
                            // Bit 31 selects three cells at columns pos, pos + 3, pos + 6 with pos
                            // = time % 2; otherwise two cells at pos and pos + 4 with pos = time %
                            // 4. Colours come from bits 29-30, 27-28 and 25-26; time 37 without
                            // bit 31 gives columns 1 and 5.
                            if ((replayLog[replaySlot][replayIndex] >> 31 & 1L) != 0L) {
                                int pos = (int)(replayTime % 2L);
                                board[12] = board[12] & (~(0x0F << 4 * pos)) | (int)((replayLog[replaySlot][replayIndex]
                                        >> 29 & 3L) << 4 * pos);
                                board[12] = board[12] & (~(0x0F << 4 * (pos + 3))) | (int)((replayLog[replaySlot][
                                        replayIndex] >> 27 & 3L) << 4 * (pos + 3));
                                board[12] = board[12] & (~(0x0F << 4 * (pos + 6))) | (int)((replayLog[replaySlot][
                                        replayIndex] >> 25 & 3L) << 4 * (pos + 6));
                                // Mark 0 lets applyGravity drop each injected cell alone.
                                cellMarks[pos][12] = 0;
                                cellMarks[pos + 3][12] = 0;
                                cellMarks[pos + 6][12] = 0;
                            } else {
                                int pos = (int)(replayTime % 4L);
                                board[12] = board[12] & (~(0x0F << 4 * pos)) | (int)((replayLog[replaySlot][replayIndex]
                                        >> 29 & 3L) << 4 * pos);
                                board[12] = board[12] & (~(0x0F << 4 * (pos + 4))) | (int)((replayLog[replaySlot][
                                        replayIndex] >> 27 & 3L) << 4 * (pos + 4));
                                cellMarks[pos][12] = 0;
                                cellMarks[pos + 4][12] = 0;
                            }
                            canvas.audio.play(canvas.sfxReplay, 50, 0L);
                            ++replayIndex;
                            // State 0x24 makes paint run gravity; once settled it calls
                            // advanceTurn again, which can inject the next due entry before a pair
                            // spawns.
                            state = 0x24;
                            return;
                        }
                    }
                }
                // New pair at column 3 of row 12, horizontal, from the preview colours; a fresh
                // preview is drawn.
                pieceLeft = nextLeft;
                pieceRight = nextRight;
                pieceRow = 12;
                pieceCol = 3;
                vertical = false;
                pieceActive = true;
                rngState = rngState * 1664525 + 1013904223 & 0x7FFFFFFF;
                int tmp = (rngState >> 8) % 9;
                nextLeft = (byte)(tmp / 3);
                nextRight = (byte)(tmp % 3);
                nextDirty = true;
                // From the gravity and flash states the pair enters 0x21, which paint turns into
                // live state 0x22 after 200 ms.
                if (state > 0x22) {
                    if ((board[12] >> 12 & 0x0F) != 0x00) state = 0x22;
                    else state = 0x21;
                }
                lastTick = System.currentTimeMillis();
                // Spawns since the last clear; at 10 paint plays mascot animation 3.
                ++dropTicks;
            }
        } else {
            canvas.audio.play(canvas.sfxGameOver, 50, 0L);
            setAnim(0x08);
            textBuffer.setLength(0);
            // Folds the running stretch into elapsed, stopping the clock.
            elapsed = elapsed - pauseStart + System.currentTimeMillis();
            switch (phase) {
                case 0x01:
                    canvas.saveMode = 0;
                    saveSettings();
                    canvas.texts.appendText(textBuffer, 0x00, 0x59);
                    state = 0x17;
                    break;
                case 0x02:
                    canvas.saveMode = 0;
                    saveSettings();
                    canvas.texts.appendText(textBuffer, 0x00, 0x5A);
                    // Phase 2 goes to a different state when the score enters the high-score
                    // table.
                    if (recordScore(false)) state = 0x19;
                    else state = 0x17;
                    break;
                case 0x04:
                    // A topped-out player is stored as not finished, with the time survived.
                    endTimes[playerIndex] = elapsed;
                    endFlags[playerIndex] = false;
                    buildResultText();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the last flash tile (0x12 for states 6 and 0x25, 0x0C for 8) and recomputes the
     * bounding box of flashing cells (not 0, not 0xFF) for paint's partial redraw. From any other
     * state it starts a match flash: state 0x25, clearStep 0, mascot animation 5. With nothing
     * flashing the box stays 20/-1, so the redraw loops in paint are empty.
     */
    public final void updateBounds() {
        if (state == 0x06) maxTile = 0x12;
        else if (state == 0x08) maxTile = 0x0C;
        else {
            setAnim(0x05);
            clearStep = 0;
            state = 0x25;
            maxTile = 0x12;
        }
        minRow = 20;
        minCol = 20;
        maxRow = -1;
        maxCol = -1;
        for (int col = 0; col < 8; ++col)
            for (int row = 0; row < 13; ++row)
                if (
                    (col < 4 ? (colorLow[row] >> 8 * col & 0xFF) :
                    (colorHigh[row] >> 8 * (col - 4) & 0xFF)) != 0x00 &&
                    (col < 4 ? (colorLow[row] >> 8 * col & 0xFF) :
                    (colorHigh[row] >> 8 * (col - 4) & 0xFF)) != 0xFF
                ) {
                    if (minCol > col) minCol = col;
                    if (minRow > row) minRow = row;
                    if (maxCol < col) maxCol = col;
                    if (maxRow < row) maxRow = row;
                    // Re-arms the sound paint plays at clearStep 7 only when a scattered cell is
                    // in the flash.
                    if (state == 0x25 && soundPlayed)
                        if ((board[row] >> 4 * col & 0x0F) >= 0x04 && (board[row] >> 4 * col & 0x0F) <= 0x06)
                            soundPlayed = false;
                }
    }

    /**
     * Applies one action to the pair: 0 drop or lock, 1 left, 2 right, 3 and 4 rotate; paint calls
     * it from the key-repeat timers and the auto-drop delay. The pair's cells are marked dirty
     * first so the old position is repainted, and unmarked when nothing changed.
     */
    public final void handleKey(int key) {
        if (pieceActive) {
            boolean keyHandled = false;
            if (pieceRow < 13) dirtyRows[pieceRow] |= 1 << pieceCol;
            if (vertical) dirtyRows[pieceRow - 1] |= 1 << pieceCol;
            else if (pieceRow < 13) dirtyRows[pieceRow] |= 1 << pieceCol + 1;
            switch (key) {
                // Vertical to horizontal keeps the lower row and puts the second cell to the
                // right, or else shifts one column left; horizontal to vertical raises the pair
                // one row, with no check at row 12 since row 13 is off the board. Key 4 adds one
                // more colour swap after a success, so keys 3 and 4 turn the pair in opposite
                // directions.
                case 0x04: // fall through
                case 0x03:
                    if (vertical) {
                        if (pieceCol < 7) {
                            if ((board[pieceRow - 1] >> 4 * (pieceCol + 1) & 0x0F) == 0x00) {
                                keyHandled = true;
                                --pieceRow;
                            }
                        }
                        if (!keyHandled && pieceCol > 0) {
                            if ((board[pieceRow - 1] >> 4 * (pieceCol - 1) & 0x0F) == 0x00) {
                                --pieceCol;
                                --pieceRow;
                                keyHandled = true;
                            }
                        }
                        if (keyHandled) {
                            vertical = false;
                            byte tmp = pieceLeft;
                            pieceLeft = pieceRight;
                            pieceRight = tmp;
                        }
                    } else {
                        if (pieceRow > 11 || (board[pieceRow + 1] >> 4 * pieceCol & 0x0F) == 0x00) keyHandled = true;
                        if (keyHandled) {
                            ++pieceRow;
                            vertical = true;
                        }
                    }
                    break;
                case 0x01: // left
                    // At row 13 the top cell is above the board, so only the lower cell's side is
                    // checked.
                    if (pieceCol > 0) {
                        boolean ok = false;
                        if (pieceRow == 13) ok = true;
                        else if ((board[pieceRow] >> 4 * (pieceCol - 1) & 0x0F) == 0x00) ok = true;
                        if (ok)
                            if (!vertical || (board[pieceRow - 1] >> 4 * (pieceCol - 1) & 0x0F) == 0x00) {
                                --pieceCol;
                                keyHandled = true;
                            }
                    }
                    break;
                case 0x02: // right
                    if (vertical) {
                        if (pieceCol < 7) {
                            boolean ok = false;
                            if (pieceRow == 13) ok = true;
                            else if ((board[pieceRow] >> 4 * (pieceCol + 1) & 0x0F) == 0x00) ok = true;
                            if (ok)
                                if ((board[pieceRow - 1] >> 4 * (pieceCol + 1) & 0x0F) == 0x00) {
                                    ++pieceCol;
                                    keyHandled = true;
                                }
                        }
                    } else if (pieceCol < 6) {
                        if ((board[pieceRow] >> 4 * (pieceCol + 2) & 0x0F) == 0x00) {
                            ++pieceCol;
                            keyHandled = true;
                        }
                    }
                    break;
                case 0x00: // drop one row, or lock the piece in place
                    // A manual step also restarts the auto-drop delay, postponing the next
                    // automatic step.
                    if (canMovePiece(pieceCol, pieceRow, vertical, false)) {
                        --pieceRow;
                        stateStart = System.currentTimeMillis();
                        keyHandled = true;
                        break;
                    }
                    // Lock: colours 0 to 2 become values 1 to 3, and the marks record the pairing
                    // so clearMatches can free a partner and applyGravity can move horizontal
                    // pairs together.
                    board[pieceRow] = board[pieceRow] & (~(0x0F << 4 * pieceCol)) |
                            (0x00 + (pieceLeft + 1) << 4 * pieceCol);
                    if (vertical) {
                        board[pieceRow - 1] = board[pieceRow - 1] & (~(0x0F << 4 * pieceCol)) |
                                (0x00 + (pieceRight + 1) << 4 * pieceCol);
                        cellMarks[pieceCol][pieceRow] = 0x04;
                        cellMarks[pieceCol][pieceRow - 1] = 0x03;
                    } else {
                        board[pieceRow] = board[pieceRow] & (~(0x0F << 4 * (pieceCol + 1))) |
                                (0x00 + (pieceRight + 1) << 4 * (pieceCol + 1));
                        cellMarks[pieceCol][pieceRow] = 0x02;
                        cellMarks[pieceCol + 1][pieceRow] = 0x01;
                    }
                    pieceActive = false;
                    pendingCount = 2;
                    pendingCols[0] = pieceCol;
                    pendingRows[0] = pieceRow;
                    if (vertical) {
                        pendingCols[1] = pieceCol;
                        pendingRows[1] = (byte)(pieceRow - 1);
                    } else {
                        pendingCols[1] = (byte)(pieceCol + 1);
                        pendingRows[1] = pieceRow;
                    }
                    // A match goes to the flash through updateBounds; otherwise a high stack
                    // switches the mascot to animation 6 and the next pair comes.
                    if (resolveChains()) {
                        updateBounds();
                        break;
                    }
                    if (stackTop < pieceRow) stackTop = pieceRow;
                    if (stackTop >= 8 && animKind != 0x06) setAnim(0x06);
                    advanceTurn();
                    break;
                default:
                    break;
            }
            // Nothing moved, so the marks are removed and unchanged cells are not repainted.
            if (!keyHandled) {
                if (pieceRow < 13) dirtyRows[pieceRow] &= ~(1 << pieceCol);
                if (vertical) dirtyRows[pieceRow - 1] &= ~(1 << pieceCol);
                else if (pieceRow < 13) dirtyRows[pieceRow] &= ~(1 << pieceCol + 1);
            } else if (key == 0x04) {
                byte tmp = pieceLeft;
                pieceLeft = pieceRight;
                pieceRight = tmp;
            }
        }
    }

    /**
     * Whether the pair, or with dropping a single cell, can move down one row. Vertical needs row
     * > 1 and the cell below its bottom (row - 2) empty; horizontal needs both cells of row - 1
     * empty. Row 0 never moves.
     */
    public final boolean canMovePiece(int col, int row, boolean vert, boolean dropping) {
        boolean okPlace = false;
        if (!dropping)
            if (vert) {
                if (row > 1)
                    if ((board[row - 2] >> 4 * col & 0x0F) == 0x00)
                        okPlace = true;
            } else {
                if (row > 0)
                    if (
                        (board[row - 1] >> 4 * col & 0x0F) == 0x00 &&
                        (board[row - 1] >> 4 * (col + 1) & 0x0F) == 0x00
                    ) okPlace = true;
            }
        else if (row > 0)
            if ((board[row - 1] >> 4 * col & 0x0F) == 0x00)
                okPlace = true;
        return okPlace;
    }

    /**
     * Pops each queued cell and looks through it for a run of four or more in its row and column,
     * marking runs in colorLow/colorHigh after clearing all flash state. Enters state 0x23 and
     * returns true when any run was found; callers then go to updateBounds.
     */
    public final boolean resolveChains() {
        state = 0x23;
        boolean horizBreak = false;
        boolean vertBreak = false;
        for (int i = 0; i < 14; ++i)
            colorLow[i] = colorHigh[i] = 0x00;
        while (pendingCount > 0) {
            --pendingCount;
            byte col = pendingCols[pendingCount];
            byte row = pendingRows[pendingCount];
            if ((board[row] >> 4 * col & 0x0F) == 0x00) continue;
            // A neighbour joins if it equals the cell or is exactly 3 higher, so colour c also
            // matches scattered value c + 3; from a scattered cell only equal values match.
            byte horizEnd = 1, horizCount = 1;
            while (col >= horizEnd && ((board[row] >> 4 * (col - horizEnd) & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x00 || (board[row] >> 4 * (col - horizEnd) & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x03)) ++horizEnd;
            while (col + horizCount <= 7 && ((board[row] >> 4 * (col + horizCount) & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x00 || (board[row] >> 4 * (col + horizCount) & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x03)) ++horizCount;
            // horizEnd counts the cell plus matches left, horizCount the cell plus matches right;
            // a sum above 4 is a run of at least four. Two left and one right give 3 + 2 - 1 = 4.
            if (horizEnd >= 0x04 || horizEnd + horizCount > 4) {
                for (int i = 0; i < horizEnd; ++i)
                    if (col - i < 4) colorLow[row] = colorLow[row] & (~(0xFF << 8 * (col - i))) | 0x01 << 8 * (col - i);
                    else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col - i - 4))) | 0x01 << 8 * (col - i - 4);
                horizBreak = true;
            }
            if (horizCount >= 0x04 || horizEnd + horizCount > 4) {
                for (int i = 0; i < horizCount; ++i)
                    if (col + i < 4) colorLow[row] = colorLow[row] & (~(0xFF << 8 * (col + i))) | 0x01 << 8 * (col + i);
                    else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col + i - 4))) | 0x01 << 8 * (col + i - 4);
                horizBreak = true;
            }
            if (horizBreak)
                for (int i = 0; i < 13; ++i) {
                    int div = 7;
                    for (int j = 0; j < 8; ++j) {
                        if ((j < 4 ? colorLow[i] >> 8 * j & 0xFF : colorHigh[i] >> 8 * (j - 4) & 0xFF) != 0x00) {
                            if (j < 4) colorLow[i] = colorLow[i] & (~(0xFF << 8 * j)) | div << 8 * j;
                            else colorHigh[i] = colorHigh[i] & (~(0xFF << 8 * (j - 4))) | div << 8 * (j - 4);
                            --div;
                            if (div == 0) div = 1;
                        }
                    }
                }
            byte vertEnd = 1, vertCount = 1;
            while (row >= vertEnd && ((board[row - vertEnd] >> 4 * col & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x00 || (board[row - vertEnd] >> 4 * col & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x03)) ++vertEnd;
            while (row + vertCount <= 13 && ((board[row + vertCount] >> 4 * col & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x00 || (board[row + vertCount] >> 4 * col & 0x0F) - (board[row] >> 4 * col & 0x0F) == 0x03)) ++vertCount;
            if (vertEnd >= 0x04 || vertEnd + vertCount > 4) {
                for (int i = 0; i < vertEnd; ++i)
                    if (col < 4) colorLow[row - i] = colorLow[row - i] & (~(0xFF << 8 * col)) | 0x01 << 8 * col;
                    else colorHigh[row - i] = colorHigh[row - i] & (~(0xFF << 8 * (col - 4))) | 0x01 << 8 * (col - 4);
                vertBreak = true;
            }
            if (vertCount >= 0x04 || vertEnd + vertCount > 4) {
                for (int i = 0; i < vertCount; ++i)
                    if (col < 4) colorLow[row + i] = colorLow[row + i] & (~(0xFF << 8 * col)) | 0x01 << 8 * col;
                    else colorHigh[row + i] = colorHigh[row + i] & (~(0xFF << 8 * (col - 4))) | 0x01 << 8 * (col - 4);
                vertBreak = true;
            }
            // Same staggering per column, bottom to top, overwriting the row numbering.
            if (vertBreak)
                for (int j = 0; j < 8; ++j) {
                    int div = 7;
                    for (int i = 0; i < 13; ++i) {
                        if ((j < 4 ? (colorLow[i] >> 8 * j & 0xFF) : (colorHigh[i] >> 8 * (j - 4) & 0xFF)) != 0x00) {
                            if (j < 4) colorLow[i] = colorLow[i] & (~(0xFF << 8 * j)) | div << 8 * j;
                            else colorHigh[i] = colorHigh[i] & (~(0xFF << 8 * (j - 4))) | div << 8 * (j - 4);
                            --div;
                            if (div == 0) div = 1;
                        }
                    }
                }
        }
        if (vertBreak || horizBreak) return true;
        else return false;
    }

    /**
     * Moves unsupported pair cells (values 1 to 3) down one row, scanning upward so a cell can
     * follow one that just moved below it. Marks 0, 3 and 4 fall alone; a horizontal pair falls
     * from its left half (mark 2) only when both cells below are empty, and the right half (mark
     * 1) is skipped. Moved cells are queued for resolveChains; false means settled.
     */
    public final boolean applyGravity() {
        boolean moved = false;
        for (byte row = 1; row < 14; ++row) {
            for (byte col = 0; col < 8; ++col) {
                if ((board[row] >> 4 * col & 0x0F) < 0x01 || (board[row] >> 4 * col & 0x0F) > 0x03) continue;
                if (cellMarks[col][row] == 0x00 || cellMarks[col][row] == 0x03 || cellMarks[col][row] == 0x04) {
                    if ((board[row - 1] >> 4 * col & 0x0F) == 0x00) {
                        board[row - 1] = board[row - 1] & (~(0x0F << 4 * col)) | (0x00 + (board[row] >> 4 * col & 0x0F) << 4 * col);
                        board[row] = board[row] & (~(0x0F << 4 * col));
                        cellMarks[col][row - 1] = cellMarks[col][row];
                        moved = true;
                        pendingCols[pendingCount] = col;
                        pendingRows[pendingCount] = (byte)(row - 1);
                        ++pendingCount;
                        if (row < 13) dirtyRows[row] |= 1 << col;
                        dirtyRows[row - 1] |= 1 << col;
                    }
                } else if (cellMarks[col][row] == 0x02)
                    if ((board[row - 1] >> 4 * col & 0x0F) == 0x00 && (board[row - 1] >> 4 * (col + 1) & 0x0F) == 0x00) {
                        board[row - 1] = board[row - 1] & (~(0x0F << 4 * col)) | (0x00 + (board[row] >> 4 * col & 0x0F) << 4 * col);
                        board[row - 1] = board[row - 1] & (~(0x0F << 4 * (col + 1))) | (0x00 + (board[row] >> 4 * (col + 1) & 0x0F) << 4 * (col + 1));
                        board[row] = board[row] & (~(0x0F << 4 * col));
                        board[row] = board[row] & (~(0x0F << 4 * (col + 1)));
                        cellMarks[col][row - 1] = 0x02;
                        cellMarks[col + 1][row - 1] = 0x01;
                        moved = true;
                        pendingCols[pendingCount] = col;
                        pendingRows[pendingCount] = (byte)(row - 1);
                        ++pendingCount;
                        pendingCols[pendingCount] = (byte)(col + 1);
                        pendingRows[pendingCount] = (byte)(row - 1);
                        ++pendingCount;
                        dirtyRows[row] |= 1 << col;
                        dirtyRows[row] |= 1 << col + 1;
                        dirtyRows[row - 1] |= 1 << col;
                        dirtyRows[row - 1] |= 1 << col + 1;
                    }
            }
        }
        return moved;
    }

    /**
     * Removes every cell with a flash byte, scores scattered ones, then enters gravity state 0x24
     * unless a hint took over.
     */
    public final void clearMatches() {
        // 100 per difficulty, doubled per scattered cell already cleared since the lock.
        // Difficulty 2 after two clears gives 800; two more scattered cells now add 800 + 1600.
        int multiplier = 100 * difficulty;
        for (int i = 0; i < mergeCount; ++i) multiplier *= 0x02;
        for (int col = 0; col < 8; ++col)
            for (int row = 0; row < 14; ++row)
                if (
                    (
                        col < 4 ? (colorLow[row] >> 8 * col & 0xFF) :
                        (colorHigh[row] >> 8 * (col - 4) & 0xFF)
                    ) != 0x00
                ) {
                    // Phase 4: the 4th, 8th and 12th cleared cells store their colour, value
                    // mapped to 1 to 3, in bits 29-30, 27-28 and 25-26; a value-5 cell gives 2.
                    if (phase == 4) {
                        ++replayPos;
                        if (replayPos == 0x04 || replayPos == 0x08 || replayPos == 0x0C) {
                            int tmp = ((board[row] >> 4 * col & 0x0F) - 1) % 3 + 1;
                            replayBits |= tmp << 31 - replayPos / 2;
                        }
                    }
                    if ((board[row] >> 4 * col & 0x0F) >= 0x04 && (board[row] >> 4 * col & 0x0F) <= 0x06) {
                        --cellCount;
                        score += multiplier;
                        multiplier *= 2;
                        ++mergeCount;
                    }
                    board[row] = board[row] & (~(0x0F << 4 * col));
                    // Row 13 has no dirty mask. Setting the partner's mark to 0 lets it fall
                    // alone.
                    if (row < 13) {
                        dirtyRows[row] |= 1 << col;
                        if (cellMarks[col][row] == 0x01) {
                            cellMarks[col - 1][row] = 0x00;
                            dirtyRows[row] |= 1 << col - 1;
                        } else if (cellMarks[col][row] == 0x02) {
                            cellMarks[col + 1][row] = 0x00;
                            dirtyRows[row] |= 1 << col + 1;
                        } else if (cellMarks[col][row] == 0x03) {
                            cellMarks[col][row + 1] = 0x00;
                            if (row < 12) dirtyRows[row + 1] |= 1 << col;
                        } else if (cellMarks[col][row] == 0x04) {
                            cellMarks[col][row - 1] = 0x00;
                            dirtyRows[row - 1] |= 1 << col;
                        }
                    }
                }
        // From the 8th cleared cell on, each call appends an entry: the time in seconds taken at
        // the first write, with colour fields replaced by the current replayBits.
        if (phase == 4 && recordSlot != -1 && replayPos > 7) {
            if (replayStamp == 0L) replayStamp = (elapsed + System.currentTimeMillis() - pauseStart) / 1000L;
            if (replayPos < 12) replayStamp &= 0x1FFFFFFL;
            else replayStamp &= ~0x7E000000L;
            replayStamp |= (long)replayBits;
            replayLog[recordSlot][replayLengths[recordSlot]] = replayStamp;
            ++replayLengths[recordSlot];
        }
        blinking = true;
        flashTime = System.currentTimeMillis();
        scoreDirty = true;
        dropTicks = 0x00;
        // After a match flash each clear count case shows a one-time hint: no scattered cell,
        // several, or one.
        if (state == 0x25) {
            if (mergeCount == 0 && (canvas.hintsShown >> 0 & 1) == 0) showHint(0);
            else if (mergeCount > 1 && (canvas.hintsShown >> 2 & 1) == 0) showHint(2);
            else if (mergeCount > 0 && (canvas.hintsShown >> 1 & 1) == 0) showHint(1);
        }
        // showHint sets 0x1D; otherwise go to gravity.
        if (state != 0x1D) {
            state = 0x24;
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * Shows one-time hint status, setting its bit in canvas.hintsShown so callers skip it later,
     * and enters state 0x1D. Statuses below 3 fold the running time into elapsed; 3 comes from the
     * flourish after advanceTurn folded it, and 4 and 5 from the bonus sequence after finishRound
     * did.
     */
    public final void showHint(int status) {
        if (status < 0x03) elapsed += System.currentTimeMillis() - pauseStart;
        endReason = status;
        canvas.hintsShown |= 1 << endReason;
        textBuffer.setLength(0);
        canvas.texts.appendText(textBuffer, 0x00, 0x7A + endReason);
        // Adds the level limit, the time taken and one of two texts by whether the limit was
        // beaten; level - 1 indexes the limit because finishRound advanced level (unless it was at
        // 20).
        if (endReason == 0x05) {
            appendTime(textBuffer, (long)canvas.levelTimeLimits[level - 1]);
            canvas.texts.appendText(textBuffer, 0x00, 0x80);
            appendTime(textBuffer, levelTime);
            canvas.texts.appendText(textBuffer, 0x00, 0x81);
            if (canvas.levelTimeLimits[level - 1] > levelTime) canvas.texts.appendText(textBuffer, 0x00, 0x82);
            else canvas.texts.appendText(textBuffer, 0x00, 0x83);
            canvas.texts.appendText(textBuffer, 0x00, 0x84);
        }
        state = 0x1D;
    }

    /**
     * Ends a round once all scattered cells are gone: stops the clock, plays mascot animation 4,
     * and outside phase 4 advances stage and level and keeps the time. Phase 1 ends the course or
     * prepares its next level, phase 2 starts the bonus rows in state 8, phase 4 records a finish.
     */
    public final void finishRound() {
        long now = System.currentTimeMillis();
        elapsed = elapsed + now - pauseStart;
        setAnim(0x04);
        textBuffer.setLength(0);
        if (phase != 4) {
            if (stage < 99) ++stage;
            if (level < 20) ++level;
            canvas.continueCount = 0;
            savedElapsed = elapsed;
        }
        switch (phase) {
            case 0x01:
                // The course ends once level passes courseStartLevels[course] + levelCounts[class]
                // - 1.
                if (level > canvas.courseStartLevels[courseIndex] + canvas.levelCounts[classIndex] - 1) {
                    canvas.saveMode = 0x00;
                    playerIndex = 5;
                    while (playerIndex > 0 && (elapsed < canvas.recordTimes[difficulty - 1][courseIndex][classIndex][playerIndex - 1] || canvas.recordTimes[difficulty - 1][courseIndex][classIndex][playerIndex - 1] == 0L)) --playerIndex;
                    if (playerIndex < 5) {
                        for (int i = 4; i > playerIndex; --i) {
                            if (canvas.recordTimes[difficulty - 1][courseIndex][classIndex][i - 1] != 0L) {
                                canvas.recordTimes[difficulty - 1][courseIndex][classIndex][i] = canvas.recordTimes[difficulty - 1][courseIndex][classIndex][i - 1];
                                for (int j = 0; j < 8; ++j)
                                    canvas.recordNames[difficulty - 1][courseIndex][classIndex][i][j] = canvas.recordNames[difficulty - 1][courseIndex][classIndex][i - 1][j];
                            }
                        }
                        state = 0x1B;
                        canvas.recordTimes[difficulty - 1][courseIndex][classIndex][playerIndex] = elapsed;
                        canvas.texts.appendText(textBuffer, 0x00, 0x76);
                    } else {
                        state = 0x17;
                        canvas.texts.appendText(textBuffer, 0x00, 0x58);
                    }
                } else {
                    savedScore = score;
                    ++seed;
                    state = 0x0B;
                    textBuffer.setLength(0);
                    canvas.texts.appendText(textBuffer, 0x00, 0x5B);
                    textBuffer.append("\\");
                    // Levels still to play counting the next: start 1, count 5 and level now 3
                    // give 3, which selects the plural text.
                    textBuffer.append(canvas.courseStartLevels[courseIndex] + canvas.levelCounts[classIndex] - level);
                    if (canvas.courseStartLevels[courseIndex] + canvas.levelCounts[classIndex] - level > 1) canvas.texts.appendText(textBuffer, 0x00, 0x60);
                    else canvas.texts.appendText(textBuffer, 0x00, 0x5F);
                }
                break;
            case 0x02:
                // Set 200 ms back so the first bonus row does not wait a full interval.
                animStart = now - 200L;
                for (int i = 0; i < 13; ++i) colorLow[i] = colorHigh[i] = 0x00;
                clearRow = 12;
                levelTime = elapsed;
                timeBonus = 0x00;
                // levelTime keeps the exact time; elapsed is cut to whole seconds so the state 7
                // count-up adds whole seconds.
                elapsed = elapsed / 1000L * 1000L;
                bonusCount = 0;
                lastTick = now;
                state = 0x08;
                ++seed;
                break;
            case 0x04:
                endTimes[playerIndex] = elapsed;
                endFlags[playerIndex] = true;
                buildResultText();
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame and advances all timed behaviour. It redraws the board (fully when
     * canvas.screenDirty, else only dirty cells), gauge, score and previews, dispatches on state
     * through the labelled blocks, then draws clock, blinking, mascot, slide image, overlay,
     * flourish and text panel.
     */
    public final void paint() {
        long now = System.currentTimeMillis();
        // Phase 4 second turn: once the live clock reaches the opponent's end time, this player is
        // stored one second later as not finished. A finished opponent ends the turn in state
        // 0x13; otherwise buildResultText decides: player 0 stopped at 83400 gives player 1 84400,
        // s = 83 - 84 = -1, a win for player 1.
        if (phase == 4 && turnCount % 2 == 0 && state >= 0x22) {
            if ((elapsed + now - pauseStart - endTimes[1 - playerIndex]) / 1000L >= 0L) {
                elapsed = endTimes[1 - playerIndex];
                endTimes[playerIndex] = endTimes[1 - playerIndex] + 1000L;
                endFlags[playerIndex] = false;
                if (endFlags[1 - playerIndex]) {
                    textBuffer.setLength(0);
                    canvas.texts.appendText(textBuffer, 0x00, 0x75);
                    canvas.audio.play(canvas.sfxGameOver, 50, 0L);
                    animKind = 8;
                    if (state == 0x25)
                        for (int col = 0; col < 8; ++col)
                            for (int row = 0; row < 13; ++row)
                                if ((col < 4 ? colorLow[row] >> 8 * col & 0xFF : colorHigh[row] >> 8 * (col - 4) & 0xFF) != 0x00)
                                    if (col < 4) colorLow[row] = colorLow[row] & (~(0xFF << 8 * col)) | 0x00 << 8 * col;
                                    else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col - 4))) | 0x00 << 8 * (col - 4);
                    state = 0x13;
                } else buildResultText();
            }
        }
        boolean fullRedraw = canvas.screenDirty;
        canvas.screenDirty = false;
        // Full redraw: background, every cell unless an overlay state hides the board, and the
        // status strip.
        if (fullRedraw) {
            canvas.graphics.drawImage(canvas.matteImage, canvas.matteX, canvas.matteY, 20);
            if (state != 0x15 && state != 0x16) {
                for (int row = 0; row < 13; ++row)
                    for (int col = 0; col < 8; ++col) drawCell(col, row);
            }
            canvas.clipRect(canvas.statusX, canvas.statusY, 46, 11);
            canvas.graphics.drawImage(canvas.gameScreen.statusImage, canvas.statusX - 138, canvas.statusY, 20);
            canvas.resetClip();
        } else {
            if (highlightPending) {
                // Flash frames cover 3 by 3 cells, so the dirty area is the bounding box grown by
                // one cell each way, limited to the board.
                for (int row = minRow - 1; row <= maxRow + 1; ++row)
                    for (int col = minCol - 1; col <= maxCol + 1; ++col)
                        if (row >= 0 && row < 13 && col >= 0 && col < 8) dirtyRows[row] |= 1 << col;
            }
            // Erases the mascot's old 64 by 64 area, then marks occupied column 7 cells near
            // displayTopRow dirty so they are repainted.
            if (mascotDirty) {
                canvas.clipRect(mascotX, prevMascotY, 64, 64);
                canvas.graphics.drawImage(canvas.matteImage, canvas.matteX, canvas.matteY, 20);
                canvas.resetClip();
                boolean flag = false;
                for (int row = displayTopRow - 2; row < 13 && row <= displayTopRow + 2 + 1; ++row) {
                    if ((board[row] >> 28 & 0x0F) != 0x00 && (board[row] >> 28 & 0x0F) != 0xFF) {
                        dirtyRows[row] |= 0x10000080;
                        flag = true;
                    }
                }
                if (state == 0x08 || state == 0x25 && flag) highlightPending = true;
            }
            if (state != 0x16 && state != 0x15) {
                // showHighlight makes drawCell also erase a one-cell margin at the board edges,
                // where flash frames spill over.
                showHighlight = state == 0x06 || state == 0x25 || state == 0x08;
                for (int row = 0; row < 13; ++row) {
                    for (int col = 0; col < 8; ++col) if ((dirtyRows[row] >> col & 1) != 0) drawCell(col, row);
                    dirtyRows[row] = 0;
                }
            }
        }
        if (effectPending || fullRedraw) {
            // speedLevel 1 to 18 shows 1 to 6 segments in one of three image columns; 8 shows 2
            // segments from column 1.
            if (speedLevel > 0) {
                int xOff = 0;
                int gaugeStep = speedLevel;
                if (speedLevel > 0) {
                    gaugeStep = (speedLevel - 1) % 6 + 1;
                }
                if (speedLevel > 6) {
                    if (speedLevel > 12) xOff = 2;
                    else xOff = 1;
                }
                canvas.clipRect(canvas.speedX, canvas.speedY + (6 - gaugeStep) * 6, 10, 6 + gaugeStep * 6);
                canvas.graphics.drawImage(canvas.speedImage, canvas.speedX - 10 * xOff, canvas.speedY, 20);
                canvas.resetClip();
            }
            canvas.clipRect(canvas.pieceX, canvas.pieceY, 15, 11);
            canvas.graphics.drawImage(canvas.pieceImage, canvas.pieceX, canvas.pieceY - (effectFlag ? 11 : 0), 20);
            canvas.resetClip();
            effectPending = false;
        }
        if (scoreDirty || fullRedraw) {
            int digits = score;
            // Seven digits right to left from scoreX, 7 pixels apart; 1234 draws 4, 3, 2, 1 and
            // three 0s, and only the low seven digits show.
            for (int i = canvas.scoreX, j = 0; j < 7; i = i - 7 - 0, ++j) {
                canvas.clipRect(i, canvas.scoreY, 7, 8);
                canvas.graphics.drawImage(canvas.scoreDigitImage, i - 7 * (digits % 10), canvas.scoreY, 20);
                canvas.resetClip();
                digits /= 10;
            }
            scoreDirty = false;
        }
        if (nextDirty | fullRedraw) {
            canvas.clipRect(canvas.nextX, canvas.nextY, 17, 17);
            canvas.graphics.drawImage(canvas.nextImage, canvas.nextX - 17 * nextLeft, canvas.nextY, 20);
            canvas.resetClip();
            canvas.clipRect(canvas.nextX2, canvas.nextY2, 17, 17);
            canvas.graphics.drawImage(canvas.nextImage, canvas.nextX2 - 17 * nextRight, canvas.nextY2, 20);
            canvas.resetClip();
            nextDirty = false;
        }
        // break showPanel runs the text-panel slide, break waitDrop the 0x21 wait, break drawPiece
        // draws the pair and handles input, break stateDone skips all of them; leaving the switch
        // normally runs the flash animation.
        stateDone: {
            drawPiece: {
                waitDrop: {
                    showPanel: {
                        switch (state) {
                            // Each of these odd states becomes the next even value when its panel
                            // arrives.
                            case 1:
                            case 3:
                            case 9:
                            case 11:
                            case 13:
                            case 15:
                            case 17:
                            case 19:
                            case 23:
                            case 25:
                            case 27:
                            case 29:
                                break showPanel;
                            case 6:
                            case 37:
                                break;
                            case 0x07:
                                // Every 75 ms up to one second moves into elapsed with 100 points
                                // per whole second until the level limit. Limit 90000 and elapsed
                                // 87000 take three steps for 300 points; a partial step adds time
                                // but no points.
                                if ((int)(now - lastTick) > 0x4B) {
                                    int remaining;
                                    if ((remaining = canvas.levelTimeLimits[level - 1] - (int)elapsed) <= 0) {
                                        if ((canvas.hintsShown >> 5 & 1) == 0) showHint(0x05);
                                        else showScoreText();
                                    } else {
                                        int step = 1000;
                                        if (remaining < 1000) step = remaining;
                                        elapsed += (long)step;
                                        int seconds = step / 1000;
                                        score += 100 * seconds;
                                        timeBonus += 100 * seconds;
                                        scoreDirty = true;
                                        lastTick = now;
                                    }
                                }
                                break stateDone;
                            case 0x08:
                                // Every 200 ms one row, from 12 down, is flashed: every byte is
                                // set to 7 (the constant is 0x07070707) and occupied cells are
                                // then cleared, so only empty cells animate. Each empty cell adds
                                // 3 to score and 3 * level to bonusCount.
                                if (clearRow >= 0 && (int)(now - animStart) > 200) {
                                    animStart = now;
                                    boolean emptyFound = false;
                                    colorLow[clearRow] = 117901063;
                                    colorHigh[clearRow] = 117901063;
                                    for (int col = 0; col < 8; ++col) {
                                        if ((board[clearRow] >> 4 * col & 0x0F) == 0x00) {
                                            emptyFound = true;
                                            bonusCount += 3 * level;
                                            score += 3;
                                            scoreDirty = true;
                                        } else if (col < 4) colorLow[clearRow] = colorLow[clearRow] & (~(0xFF << 8 * col)) | 0x00 << 8 * col;
                                        else colorHigh[clearRow] = colorHigh[clearRow] & (~(0xFF << 8 * (col - 4))) | 0x00 << 8 * (col - 4);
                                    }
                                    --clearRow;
                                    // A row with empty cells starts the flash through
                                    // updateBounds, which keeps state 8 and the shorter tile
                                    // range.
                                    if (emptyFound) {
                                        updateBounds();
                                        break;
                                    }
                                    break stateDone;
                                }
                                break;
                            case 31:
                                // Countdown frames 2, 1, 0, each with one sound (a different one
                                // on frame 0), advancing every 800 ms once canvas.audio.isReady().
                                // After frame 0 play enters 0x21 and pauseStart starts the clock.
                                canvas.clipRect(canvas.letterX, canvas.letterY, 17, 23);
                                canvas.graphics.drawImage(canvas.letterImage, canvas.letterX - 17 * frameIndex, canvas.letterY, 20);
                                canvas.resetClip();
                                if (!soundPlayed) {
                                    if (frameIndex != 2 && frameIndex != 1) canvas.audio.play(canvas.sfxBuzz, 50, 0L);
                                    else canvas.audio.play(canvas.sfxBeep, 50, 0L);
                                    soundPlayed = true;
                                }
                                if (now - lastTick > 800L && canvas.audio.isReady()) {
                                    lastTick = now;
                                    --frameIndex;
                                    soundPlayed = false;
                                    canvas.screenDirty = true;
                                }
                                if (frameIndex < 0) {
                                    state = 0x21;
                                    pauseStart = now;
                                }
                                break showPanel;
                            case 33:
                                break waitDrop;
                            case 34:
                                break drawPiece;
                            case 36:
                                // Every 100 ms: gravity moves cells one row; when nothing moves
                                // the queued cells are checked for runs, and when none match the
                                // board has settled.
                                if ((int)(now - lastTick) > 100) {
                                    lastTick = System.currentTimeMillis();
                                    if (!applyGravity()) {
                                        if (resolveChains()) {
                                            updateBounds();
                                        } else {
                                            boolean bombFound = false;
                                            boolean topFound = false;
                                            int row;
                                            // Rows 12 down to 4: stackTop becomes the highest
                                            // occupied row, and the scan stops at the first row at
                                            // or below topRow with a scattered cell, which becomes
                                            // topRow (3 when none). A change starts the mascot
                                            // scroll.
                                            for (row = 12; row > 3; --row) {
                                                if (row <= topRow) {
                                                    for (int col = 0; col < 8; ++col) {
                                                        if ((board[row] >> 4 * col & 0x0F) >= 0x04
                                                                && (board[row] >> 4 * col & 0x0F) <= 0x06) {
                                                            bombFound = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (board[row] != 0 && !topFound) {
                                                    stackTop = row;
                                                    topFound = true;
                                                }
                                                if (bombFound) {
                                                    break;
                                                }
                                            }
                                            if (row != topRow) {
                                                scrollPos = 0;
                                                topRow = row;
                                                scrollTime = lastTick;
                                            }
                                            if (cellCount == 0) {
                                                canvas.audio.play(canvas.sfxClear, 50, 0L);
                                                finishRound();
                                            } else {
                                                mergeCount = 0;
                                                advanceTurn();
                                            }
                                        }
                                    }
                                }
                                break stateDone;
                            default:
                                break stateDone;
                        }
                        // flashing cells of matches, bonus rows and freshly scattered bombs
                        boolean tick = (int)(now - lastTick) > (state == 0x08 ? 0xC8 : 0x64);
                        // In state 0x25 the first 8 ticks only hold; tiles start advancing after
                        // that.
                        boolean expanding = !(clearStep < 8 && state == 0x25);
                        if (expanding && (highlightPending || fullRedraw)) {
                            highlightPending = false;
                            // mult follows clearMatches: 2 to the mergeCount, doubled per
                            // scattered cell drawn, shown as small digits when above 1.
                            int steps = 1 + mergeCount, mult = 1;
                            if (steps > 1) { for (int g = 1; g < steps; ++g) mult *= 0x02; }
                            for (int row = 12; row >= 0; --row) {
                                if (colorLow[row] == 0x00 && colorHigh[row] == 0x00) continue;
                                for (int col = 0; col < 8; ++col) {
                                    int tile = col < 4 ? (colorLow[row] >> 8 * col & 0xFF) :
                                         (colorHigh[row] >> 8 * (col - 4) & 0xFF);
                                    // Tiles 8 to maxTile are visible and drawn as a 51-pixel
                                    // square centred on the cell; 1 to 7 still wait and 0xFF is
                                    // done.
                                    if (tile > 0x07 && tile <= maxTile) {
                                        int px = canvas.boardX + (col - 1) * 17, py = canvas.boardY + (11 - row) * 17;
                                        canvas.clipRect(px, py, 51, 51);
                                        canvas.graphics.drawImage(canvas.bonusImage, px - 51 * (tile - 8), py, 20);
                                        canvas.resetClip();
                                        if (state == 0x25 && (board[row] >> 4 * col & 0x0F) >= 0x04 && (board[row] >> 4 * col & 0x0F) <= 0x06) {
                                            if (mult > 0x01) {
                                                canvas.clipRect(px, py + 17, 0x08, 0x05);
                                                canvas.graphics.drawImage(canvas.smallDigitImage, px, py + 17, 20);
                                                canvas.resetClip();
                                                int tens = mult;
                                                if (mult > 9) {
                                                    tens = mult / 10;
                                                    int ones = mult % 10;
                                                    canvas.clipRect((px + 2) + 16 + 1, py + 17, 0x08, 0x05);
                                                    canvas.graphics.drawImage(canvas.smallDigitImage, px + 2 + 1 - (ones - 1) * 0x08, py + 17, 0x14);
                                                    canvas.resetClip();
                                                }
                                                canvas.clipRect((px + 2) + 8, py + 17, 0x08, 0x05);
                                                canvas.graphics.drawImage(canvas.smallDigitImage, px - tens * 8 + 2, py + 17, 0x14);
                                                canvas.resetClip();
                                            }
                                            mult *= 0x02;
                                        }
                                    }
                                }
                            }
                        }
                        boolean finished = true;
                        if (tick) {
                            lastTick = now;
                            if (expanding) {
                                for (int row = 0; row < 13; ++row) {
                                    if (colorLow[row] == 0x00 && colorHigh[row] == 0x00) continue;
                                    for (int col = 0; col < 8; ++col) {
                                        int tile = col < 4 ? (colorLow[row] >> 8 * col & 0xFF) :
                                             (colorHigh[row] >> 8 * (col - 4) & 0xFF);
                                        int next;
                                        // Each tick moves every waiting or visible tile up one,
                                        // and past maxTile to 0xFF. finished stays true only if
                                        // nothing moved, so the end comes one tick after the last
                                        // tile; a 7 with maxTile 18 shows 11 frames.
                                        if (tile != 0x00 && tile != 0xFF && (next = tile + 1) <= maxTile + 1) {
                                            finished = false;
                                            if (next <= maxTile) {
                                                if (col < 4) colorLow[row] = colorLow[row] & (~(0xFF << 8 * col)) | next << 8 * col;
                                                else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col - 4))) | next << 8 * (col - 4);
                                            } else {
                                                if (col < 0x04) colorLow[row] = colorLow[row] & (~(0xFF << 8 * col)) | 0xFF << 8 * col;
                                                else colorHigh[row] = colorHigh[row] & (~(0xFF << 8 * (col - 4))) | 0xFF << 8 * (col - 4);
                                            }
                                        }
                                    }
                                }
                            } else {
                                finished = false;
                            }
                            ++clearStep;
                            // A match flash clears its cells; the bonus rows, after the last row,
                            // show hint 4 once or go to the count-up in state 7; the scatter
                            // reveal starts the slide-out.
                            if (finished) {
                                if (state == 0x25) clearMatches();
                                else if (state == 0x08) {
                                    if (clearRow <= 0) {
                                        if ((canvas.hintsShown >> 4 & 1) == 0) {
                                            showHint(0x04);
                                            break stateDone;
                                        }
                                        state = 0x07;
                                    }
                                } else {
                                    slidePhase = 4;
                                    state = 0x05;
                                }
                            } else if (expanding) highlightPending = true;
                        }
                        if (state == 0x25 && !soundPlayed && clearStep >= 7) {
                            canvas.audio.play(canvas.sfxHint, 50, 0L);
                            soundPlayed = true;
                        }
                        break stateDone;
                    }
                    // On first entry the narrowest width 120 + i * 10 at which the measured text
                    // fits under 209 pixels is chosen; the panel then slides in from the left 5
                    // pixels per 75 ms until centred on the board.
                    if (state != 0x1F && state != 0x22 && state != 0x21) {
                        if (!textShown) {
                            textDone = false;
                            textShown = true;
                            panelWidth = 0;
                            titleDirty = true;
                            int i = 2;
                            switch (state) {
                                case 0x01:
                                    i = 0;
                                    break;
                                case 0x0F: // fall through
                                case 0x11:
                                    i = 4;
                                    break;
                                default:
                                    break;
                            }
                            for (; i < 12; ++i) {
                                // For i = 2: width 140, panelCols 8, panelWidth 152; an extent of
                                // 57 gives panelHeight (3 + 2) * 19 = 95, textOffsetY 19 and
                                // panelY 112 - 19 = 93.
                                panelCols = (120 + i * 10) / 19 + 1;
                                int extent = canvas.drawWrappedText(false, textBuffer.toString(), 0, 0, 120 + i * 10 - 12, 320, 0, 0, 0, 0, 17, -1);
                                panelHeight = (extent / 19 + 2) * 19;
                                textOffsetY = panelHeight - extent >> 1;
                                if (panelHeight < 209) break;
                            }
                            scrollOffset = 0;
                            if (panelHeight > 209) panelHeight = 209;
                            panelY = (320 - panelHeight >> 1) - textOffsetY;
                            panelWidth = panelCols * 19;
                            panelX = -(panelWidth >> 1);
                            lastTick = now;
                        }
                        int waited;
                        if ((waited = (int)(now - lastTick)) > 75) {
                            lastTick = now;
                            int steps = waited / 75;
                            int nextX;
                            // The end position puts the panel centre at boardX + 68, the middle of
                            // the 136-pixel board.
                            if ((nextX = panelX + 5 * steps) >= canvas.boardX + 68 - (panelWidth >> 1)) {
                                panelX = canvas.boardX + 68 - (panelWidth >> 1);
                                ++state;
                                textDone = true;
                            } else panelX = nextX;
                            textNeedsUpdate = true;
                        }
                        break stateDone;
                    }
                }
                // 0x21 lasts 200 ms; stateStart then moves 300 ms ahead, so the first automatic
                // drop comes dropDelay + 300 ms later.
                if (state == 0x21 && (int)(now - stateStart) > 200) {
                    state = 0x22;
                    stateStart = now + 300L;
                }
            }
            // Row 12 is drawn at boardY and a vertical pair's second cell one row lower; at row 13
            // only the lower cell is on the board.
            int x = canvas.boardX + pieceCol * 17;
            int y = canvas.boardY + (12 - pieceRow) * 17;
            int x2, y2;
            if (vertical) {
                x2 = x;
                y2 = y + 17;
            } else {
                x2 = x + 17;
                y2 = y;
            }
            if (pieceRow != 0x0D) {
                canvas.clipRect(x, y, 17, 17);
                canvas.graphics.drawImage(canvas.cellImage, x - 17 * (pieceLeft - 0), y, 20);
                canvas.resetClip();
            }
            canvas.clipRect(x2, y2, 17, 17);
            canvas.graphics.drawImage(canvas.cellImage, x2 - 17 * (pieceRight - 0), y2, 20);
            canvas.resetClip();
            // Only while the pair is live: armed timers repeat their key every timerPeriod ms, and
            // without timer 0 the pair drops once dropDelay has passed since stateStart.
            if (state != 0x1F && state != 0x21) {
                for (int s = 0; s < 3; ++s)
                    if (timerArmed[s] && timerDeadline[s] <= now) {
                        timerDeadline[s] = now + (long)timerPeriod[s];
                        handleKey(s);
                    }
                if (!timerArmed[0] && (int)(now - stateStart) > dropDelay) handleKey(0);
            }
        }
        // Live clock from state 0x21 on, stored elapsed before; in phase 4 second turns it counts
        // down to the opponent's time. Past 99 minutes it shows hours and minutes, so 6100 s shows
        // 01:41.
        if (state != 0x20 || fullRedraw) {
            int delta;
            if (state >= 0x21) {
                delta = (int)(elapsed + now - pauseStart);
            } else delta = (int)elapsed;
            if (phase == 4 && turnCount % 2 == 0) delta = (int)endTimes[1 - playerIndex] - delta;
            delta /= 1000;
            int min = delta / 60, sec;
            if (min > 99) {
                sec = min % 60;
                min /= 60;
            } else sec = delta % 60;
            int xPos = canvas.timerX - 3;
            canvas.clipRect(xPos, canvas.timerY, 7, 8);
            canvas.graphics.drawImage(canvas.timerDigitImage, xPos - 70, canvas.timerY, 20);
            canvas.resetClip();
            int xMinTens = xPos - 15;
            canvas.clipRect(xMinTens, canvas.timerY, 7, 8);
            canvas.graphics.drawImage(canvas.timerDigitImage, xMinTens - 7 * (min / 10), canvas.timerY, 20);
            canvas.resetClip();
            int xMinOnes = xMinTens + 8;
            canvas.clipRect(xMinOnes, canvas.timerY, 7, 8);
            canvas.graphics.drawImage(canvas.timerDigitImage, xMinOnes - 7 * (min % 10), canvas.timerY, 20);
            canvas.resetClip();
            int xSecTens = canvas.timerX + 3 - 1 + 1;
            canvas.clipRect(xSecTens, canvas.timerY, 7, 8);
            canvas.graphics.drawImage(canvas.timerDigitImage, xSecTens - 7 * (sec / 10), canvas.timerY, 20);
            canvas.resetClip();
            int xSec = xSecTens + 8;
            canvas.clipRect(xSec, canvas.timerY, 7, 8);
            canvas.graphics.drawImage(canvas.timerDigitImage, xSec - 7 * (sec % 10), canvas.timerY, 20);
            canvas.resetClip();
        }
        // blinking bombs
        if (blinking && (int)(now - flashTime) > 150) {
            // Eight frames 150 ms apart after a clear or round start; every scattered cell is
            // marked dirty so drawCell shows the new frame.
            ++blinkFrame;
            flashTime = now;
            if (blinkFrame >= 0x08) {
                blinking = false;
                blinkFrame = 0;
            }
            for (int row = 0; row < 13; ++row)
                for (int col = 0; col < 8; ++col)
                    if ((board[row] >> 4 * col & 0x0F) >= 0x04 && (board[row] >> 4 * col & 0x0F) <= 0x06)
                        dirtyRows[row] |= 1 << col;
        }
        if (animKind != -1) {
            if (fullRedraw || mascotDirty) {
                // animFrames at animOffsets[animKind] + animFrame gives a glyph whose strip offset
                // and width clip one mascot frame.
                byte frame = animFrames[animOffsets[animKind] + animFrame];
                canvas.graphics.drawImage(canvas.shadowImage, mascotX + 12, mascotY + 41, 20);
                int off = glyphImageOffsets[frame];
                canvas.clipRect(mascotX + glyphOffsets[frame], mascotY, glyphWidths[frame], 41);
                canvas.graphics.drawImage(canvas.mascotImages[0], mascotX + glyphOffsets[frame] - off, mascotY, 20);
                canvas.resetClip();
                mascotDirty = false;
            }
            if (textShown) textDirty = true;
            if (state != 0x15 || state != 0x16) overlayDirty = true;
            if (animKind != 0) {
                // Frame time is the delay byte times 16 ms. At the end animation 4 loops, 7
                // repeats its last two frames, 8 holds its last frame, the rest return to idle 0.
                if ((int)(now - animTime) > animDelays[animOffsets[animKind] + animFrame] << 4) {
                    ++animFrame;
                    mascotDirty = true;
                    animTime = now;
                    if (animFrame >= animLengths[animKind]) {
                        if (animKind != 0x04 && animKind != 0x08 && animKind != 0x07) {
                            animKind = 0;
                            if (state == 0x25) animTime += 1500L;
                        }
                        if (animKind == 0x07) animFrame -= 2;
                        else if (animKind != 0x08) {
                            animFrame = 0;
                            idleSince = now;
                        } else {
                            mascotDirty = false;
                            --animFrame;
                        }
                    }
                }
            } else if (state >= 0x22) {
                // Idle mascot in play: animation 3 after ten spawns without a clear, else 1 or 2
                // five seconds after the last animation ended.
                if (dropTicks >= 0x0A) {
                    animKind = 0x03;
                    mascotDirty = true;
                    animTime = now;
                    dropTicks = 0;
                } else if ((int)(now - idleSince) > 5000) {
                    animKind = 1 + dropTicks % 2;
                    mascotDirty = true;
                    animTime = now;
                }
            }
            // Scrolls the mascot 4 pixels every 200 ms toward topRow; four steps move
            // displayTopRow one row.
            if (topRow != displayTopRow && (int)(now - scrollTime) > 200) {
                prevMascotY = mascotY;
                mascotY += ((displayTopRow < topRow) ? -1 : 1) * 4;
                ++scrollPos;
                scrollTime = now;
                if (scrollPos >= 4) {
                    if (displayTopRow < topRow) ++displayTopRow;
                    else --displayTopRow;
                    scrollPos = 0;
                }
                mascotDirty = true;
            }
        }
        if (state != 0x15 && state != 0x16) {
            // Every 75 ms: phase 0 moves the image diagonally to x 141, 1 grows slideOffset to 45,
            // 2 scatters the cells after 200 ms, 3 changes frame, 4 shrinks slideOffset to 25
            // while also moving out as 5 does. Leaving the screen starts the countdown in 0x1F.
            if (state == 0x05 || state == 0x06) {
                if (fullRedraw) {
                    canvas.clipRect(canvas.slideX - canvas.slideOffset, canvas.slideY + 80 - 68 + canvas.slideOffset, 72, 68);
                    canvas.graphics.drawImage(canvas.slideImage, canvas.slideX - canvas.slideOffset - 72 * frameIndex, canvas.slideY + 80 - 68 + canvas.slideOffset, 20);
                    canvas.resetClip();
                    canvas.graphics.drawImage(canvas.slideFrameImage, canvas.slideX, canvas.slideY + 3, 20);
                }
                if ((int)(now - stateStart) > 0x4B) {
                    canvas.screenDirty = true;
                    switch (slidePhase) {
                        case 0:
                            canvas.slideX -= 4;
                            canvas.slideY += 4;
                            if (canvas.slideX <= 0x8D) {
                                canvas.slideY = canvas.slideY - (0x8D - canvas.slideX);
                                canvas.slideX = 0x8D;
                                slidePhase = 1;
                            }
                            break;
                        case 1:
                            canvas.slideOffset += 2;
                            if (canvas.slideOffset >= 0x2D) {
                                animStart = now;
                                slidePhase = 2;
                                frameIndex = 1;
                            }
                            break;
                        case 4:
                            canvas.slideOffset -= 2;
                            if (canvas.slideOffset <= 0x19) {
                                slidePhase = 5;
                                break;
                            } // falls through into case 5
                        case 5:
                            canvas.slideX += 4;
                            canvas.slideY -= 4;
                            if (canvas.slideX >= 0xF0 || canvas.slideY <= -80) {
                                lastTick = System.currentTimeMillis();
                                flashTime = lastTick;
                                soundPlayed = false;
                                state = 0x1F;
                                frameIndex = 2;
                            }
                            break;
                        default:
                            if ((int)(now - animStart) > 200) {
                                if (slidePhase == 2) {
                                    scatterCells();
                                    updateBounds();
                                    blinkFrame = 0;
                                    frameIndex = 0x02;
                                } else frameIndex = 0;
                                ++slidePhase;
                                animStart = now;
                            }
                            break;
                    }
                    stateStart = now;
                }
            }
        } else if (fullRedraw || overlayDirty) {
            // Overlay states draw the overlay image and its scrolled text instead of the board.
            canvas.font.setColors(7900569, 15208207);
            canvas.graphics.drawImage(canvas.overlayImage, canvas.overlayX, canvas.overlayY, 20);
            canvas.needsRefresh = true;
            textExtent = canvas.drawWrappedText(true, textBuffer.toString(), canvas.boardX + 68, canvas.overlayY + 54 + 2, 136, 165, 0, 0, 0, 0, 17, scrollOffset);
            overlayDirty = false;
        }
        // Nine frames 150 ms apart over fixed letter glyphs. Step 6 raises speedLevel (at most
        // 18), sets effectFlag and shows hint 3 once, which holds the flourish in state 0x1D; step
        // 8 clears effectFlag; past step 9 play resumes through advanceTurn.
        if (state == 0x20 || (state == 0x1D || state == 0x1E) && endReason == 0x03) {
            if (flourishStep < 9) {
                canvas.clipRect(canvas.flourishBaseX + flourishLefts[flourishStep], canvas.flourishBaseY, flourishWidths[flourishStep], 76);
                canvas.graphics.drawImage(canvas.effectImage, canvas.flourishBaseX + flourishLefts[flourishStep] - flourishOffsets[flourishStep], canvas.flourishBaseY, 0x14);
                canvas.resetClip();
            }
            canvas.clipRect(75, 44, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 24, 44, 20);
            canvas.resetClip();
            canvas.clipRect(94, 44, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 26, 44, 20);
            canvas.resetClip();
            canvas.clipRect(113, 44, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 28, 44, 20);
            canvas.resetClip();
            canvas.clipRect(132, 44, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 47, 44, 20);
            canvas.resetClip();
            canvas.clipRect(151, 44, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 49, 44, 20);
            canvas.resetClip();
            canvas.clipRect(103, 72, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, -16, 72, 20);
            canvas.resetClip();
            canvas.clipRect(122, 72, 17, 23);
            canvas.graphics.drawImage(canvas.letterImage, 54, 72, 20);
            canvas.resetClip();
            if (state == 0x20 && (int)(now - flourishStart) > 150) {
                ++flourishStep;
                canvas.screenDirty = true;
                if (flourishStep > 9) {
                    stateStart = now;
                    pauseStart = now;
                    state = 0x21;
                    advanceTurn();
                } else {
                    effectPending = true;
                    if (flourishStep == 6) {
                        if (speedLevel < 18) {
                            ++speedLevel;
                        }
                        effectFlag = true;
                        if ((canvas.hintsShown >> 3 & 1) == 0) showHint(0x03);
                    } else if (flourishStep == 8) effectFlag = false;
                    flourishStart = now;
                }
            }
        }
        if (textShown) {
            if (fullRedraw || textDirty) {
                drawText(textBuffer, 17);
            }
            if (textNeedsUpdate) {
                canvas.screenDirty = true;
                textNeedsUpdate = false;
            }
        }
    }

    /**
     * Starts mascot animation index from its first frame and forces a redraw.
     */
    public final void setAnim(int index) {
        animKind = index;
        mascotDirty = true;
        animFrame = 0;
        animTime = System.currentTimeMillis();
    }

    public final void showStartText() {
        state = 1;
        textBuffer.setLength(0);
        canvas.texts.appendText(textBuffer, 0x00, 0x61);
        textBuffer.append(stage + 1);
    }

    /**
     * End-of-level summary: time taken, level limit, time and cell bonuses when nonzero, and
     * score; state 9 slides it in as a panel.
     */
    public final void showScoreText() {
        textBuffer.setLength(0);
        canvas.texts.appendText(textBuffer, 0x00, 0x5E);
        appendTime(textBuffer, levelTime);
        textBuffer.append("\\");
        canvas.texts.appendText(textBuffer, 0x00, 0x5D);
        appendTime(textBuffer, (long)canvas.levelTimeLimits[level - 1]);
        textBuffer.append("\\");
        if (timeBonus > 0) {
            canvas.texts.appendText(textBuffer, 0x00, 0x62);
            textBuffer.append(timeBonus);
            textBuffer.append("\\");
        }
        if (bonusCount > 0) {
            canvas.texts.appendText(textBuffer, 0x00, 0x63);
            textBuffer.append(bonusCount);
            textBuffer.append("\\");
        }
        canvas.texts.appendText(textBuffer, 0x00, 0x64);
        textBuffer.append(score);
        scoreDirty = true;
        state = 0x09;
    }

    /**
     * Draws the panel from 19-pixel tiles of tileImage: the first row and column use the image's
     * top-left, the last ones an offset 61 and 62 pixels before the panel's far edge, inner tiles
     * (index - 1) * 19. The wrapped text and the frame image go on top.
     */
    public final void drawText(StringBuffer textBuf, int mode) {
        if (titleDirty) {
            canvas.font.setColors(10661301, 15208207);
            titleDirty = false;
        }
        int x = panelX + (panelWidth >> 1);
        int rowCount = panelHeight / 19;
        for (int row = 0; row < rowCount; ++row) {
            int top;
            if (row == 0) top = panelY;
            else {
                if (row == rowCount - 1) top = panelY + panelHeight - 61;
                else top = panelY + (row - 1) * 19;
            }
            for (int col = 0; col < panelWidth / 19; ++col) {
                int left;
                if (col == 0) left = panelX;
                else {
                    if (col == panelCols - 1) left = panelX + panelWidth - 62;
                    else left = panelX + (col - 1) * 19;
                }
                canvas.clipRect(panelX + col * 19, panelY + row * 19, 19, 19);
                canvas.graphics.drawImage(canvas.tileImage, left, top, 20);
                canvas.resetClip();
            }
        }
        canvas.needsRefresh = true;
        textExtent = canvas.drawWrappedText(true, textBuf.toString(), x, textOffsetY + panelY, panelWidth - 12, panelHeight - 19 - 2, 0, 0, 0, 0, mode, scrollOffset);
        canvas.graphics.drawImage(canvas.frameImage, panelX - 148, panelY - 55, 20); // window frame
    }

    /**
     * Repaints board cell (x, y), y 0 at the bottom: background, then the cell unless a flash
     * hides it. With showHighlight, edge cells also erase one cell beyond the board and flag the
     * preview or mascot when that margin reaches them.
     */
    public final void drawCell(int x, int y) {
        int cx = canvas.boardX + x * 0x11;
        int cy = canvas.boardY + (0x0C - y) * 0x11;
        int cellVal = board[y] >> 4 * x & 0xF;
        int flash = x < 4 ? (colorLow[y] >> 8 * x & 0xFF) : (colorHigh[y] >> 8 * (x - 4) & 0xFF);
        boolean rightEdge = x == 7;
        canvas.clipRect(cx - ((x == 0 && showHighlight) ? 0x11 : 0x00), cy - ((y == 0x0C && showHighlight) ? 0x11 : 0x00),
                0x11 + (x != 0 && !rightEdge || !showHighlight ? 0x00 : 0x11),
                0x11 + (y != 0x00 && y != 0x0C || !showHighlight ? 0x00 : 0x11));
        canvas.graphics.drawImage(canvas.matteImage, canvas.matteX, canvas.matteY, 20);
        canvas.resetClip();
        if (showHighlight && x == 0 && (y == 0x0C || y == 0x0B)) nextDirty = true;
        if (showHighlight && rightEdge && rightEdge && y <= 2 + topRow) mascotDirty = true;
        // Matched cells vanish once clearStep passes 8 in state 0x25; scattered cells appear once
        // their reveal reaches tile 11 in state 6.
        if (
            (state != 0x25 || flash == 0x00 || clearStep <= 0x08) &&
            (state != 0x06 || flash >= 0x0B)
        ) {
            switch (cellVal) {
                case 0x01: // fall through
                case 0x02: // fall through
                case 0x03:
                    canvas.clipRect(cx, cy, 17, 17);
                    canvas.graphics.drawImage(canvas.cellImage, cx - (cellVal - 1) * 0x11, cy, 20);
                    canvas.resetClip();
                    break;
                case 0x04: // fall through
                case 0x05: // fall through
                case 0x06:
                    canvas.clipRect(cx, cy, 17, 17);
                    // One frame strip per scattered value, blink frames 18 pixels apart.
                    canvas.graphics.drawImage(canvas.cellFrames[cellVal - 4], cx - (blinking ? blinkFrame * 0x12 : 0x00), cy, 20);
                    canvas.resetClip();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the outermost pause during play (state 0x21 or later) folds the running stretch into
     * elapsed; resume restarts pauseStart when the count returns to 0, so the time between is not
     * counted.
     */
    public final void pause() {
        if (pauseDepth == 0 && state >= 0x21) elapsed += System.currentTimeMillis() - pauseStart;
        ++pauseDepth;
    }

    public final void resume() {
        titleDirty = true;
        --pauseDepth;
        if (pauseDepth <= 0) {
            pauseStart = System.currentTimeMillis();
            pauseDepth = 0;
        }
    }

    /**
     * Serialises settings and replaces the whole "global.sav" store with them as one record.
     * Layout: version 3, language, hints, maxReached, 15 high scores and 180 record times (8-byte
     * name plus int each), player name, sound, selections, save mode, then a resume block when
     * saveMode is non-zero. The fixed part is 2359 bytes; the block adds 11, or 21 in phase 1.
     * Exceptions are swallowed and it returns true.
     */
    public final boolean saveSettings() {
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(byteout);
        try {
            o.writeByte(3);
        } catch (Exception e) {}
        try {
            o.writeShort(canvas.language);
            o.writeByte(canvas.hintsShown);
            o.writeByte(canvas.maxReached);
            for (int f = 0; f < 3; ++f)
                for (int g = 0; g < 5; ++g) {
                    o.write(canvas.highScoreNames[f][g], 0, 8);
                    o.writeInt(canvas.highScores[f][g]);
                }
            for (int f = 0; f < 3; ++f)
                for (int g = 0; g < 4; ++g)
                    for (int h = 0; h < 3; ++h)
                        for (int k = 0; k < 5; ++k) {
                            o.write(canvas.recordNames[f][g][h][k], 0, 8);
                            o.writeInt((int)canvas.recordTimes[f][g][h][k]);
                        }
            o.writeByte(canvas.playerNameLength);
            o.write(canvas.playerName, 0, 8);
            o.writeBoolean(canvas.soundOn);
            o.writeByte(canvas.selectedDifficulty - 1);
            o.writeByte(canvas.selectedLevel);
            o.writeByte(canvas.selectedCourse);
            // After three or more continues no resume block is written.
            if (canvas.continueCount >= 3) canvas.saveMode = 0;
            o.writeByte(canvas.saveMode);
            if (canvas.saveMode != 0) {
                o.writeByte(canvas.continueCount);
                o.writeByte(canvas.resumeDifficulty - 1);
                o.writeByte(canvas.resumeLevel);
                o.writeInt(savedScore);
                o.writeInt((int)savedElapsed);
                if (phase == 1) {
                    o.writeInt(seed);
                    o.writeByte(courseIndex);
                    o.writeByte(classIndex);
                    o.writeInt(gameCode);
                }
            }
        } catch (Exception e) {}
        try {
            try {
                // Deleting first makes the new record ID 1, which loadSettings reads.
                RecordStore.deleteRecordStore("global.sav");
            } catch (Exception e) {}
            RecordStore sto = RecordStore.openRecordStore("global.sav", true);
            byte[] buf = byteout.toByteArray();
            try {
                sto.addRecord(buf, 0, buf.length);
            } catch (Exception e) {}
            sto.closeRecordStore();
        } catch (Exception e) {}
        try {
            o.close();
        } catch (Exception e) {}
        return true;
    }

    /**
     * Reads the block saveSettings writes, in the same order. A missing store or a version other
     * than 3 closes and nulls the stream before the reads, which then pass null to the canvas read
     * helpers. If a read throws, the fields after it keep their values.
     */
    public final void loadSettings() {
        DataInputStream stream = null;
        try {
            RecordStore store = RecordStore.openRecordStore("global.sav", false);
            byte[] b = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(b);
            stream = new DataInputStream(input);
            store.closeRecordStore();
            if (canvas.readByte(stream) != 3) {
                try {
                    stream.close();
                } catch (Exception e) {}
                stream = null;
            }
        } catch (Exception e) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e2) {
                stream = null;
            }
        }
        try {
            canvas.language = canvas.readShort(stream);
            canvas.hintsShown = (byte)canvas.readByte(stream);
            canvas.maxReached = canvas.readByte(stream);
            for (int g = 0; g < 3; ++g)
                for (int h = 0; h < 5; ++h) {
                    canvas.readBytes(stream, canvas.highScoreNames[g][h], 8);
                    canvas.highScores[g][h] = canvas.readInt(stream);
                }
            for (int g = 0; g < 3; ++g)
                for (int h = 0; h < 4; ++h)
                    for (int k = 0; k < 3; ++k)
                        for (int l = 0; l < 5; ++l) {
                            canvas.readBytes(stream, canvas.recordNames[g][h][k][l], 8);
                            canvas.recordTimes[g][h][k][l] = canvas.readInt(stream);
                        }
            canvas.playerNameLength = canvas.readByte(stream);
            canvas.readBytes(stream, canvas.playerName, 8);
            canvas.soundOn = canvas.readBoolean(stream);
            // Audio is unmuted on every load, whatever soundOn holds.
            canvas.audio.muted = false;
            canvas.selectedDifficulty = canvas.readByte(stream) + 1;
            canvas.selectedLevel = canvas.readByte(stream);
            canvas.selectedCourse = canvas.readByte(stream);
            canvas.saveMode = (byte)canvas.readByte(stream);
            if (canvas.saveMode != 0) {
                canvas.continueCount = (byte)canvas.readByte(stream);
                canvas.resumeDifficulty = canvas.readByte(stream) + 1;
                canvas.resumeLevel = canvas.readByte(stream);
                savedScore = canvas.readInt(stream);
                // Times are stored as int and widened into the long fields.
                savedElapsed = canvas.readInt(stream);
                // The seed, course, class and code block is read only for saveMode 1.
                if (canvas.saveMode == 1) {
                    canvas.savedSeed = canvas.readInt(stream);
                    courseIndex = canvas.readByte(stream);
                    classIndex = canvas.readByte(stream);
                    gameCode = canvas.readInt(stream);
                }
            }
        } catch (Exception e) {}
        if (stream != null) {
            try {
                stream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
}
