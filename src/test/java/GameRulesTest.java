/*
 * GameBoard rule tests, each on a fresh board attached to one MIDlet that is started for the whole
 * class and run until screen 73. Each board row is an int of 4-bit cells, with column c in bits 4c
 * to 4c + 3. row and cell write and read that packing, and resolveAt queues a single pending cell
 * and runs resolveChains. Row 0 is the bottom row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameRulesTest {

    static gs60dex midlet;
    GameBoard game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Phone.start();
        Phone.waitFor(midlet, 73, 12000);
    }

    @Before
    public void newBoard() {
        game = new GameBoard();
        game.attach(midlet);
        game.phase = 2;
        midlet.hintsShown = 0x3F;
    }

    // row cells from column 0
    void row(int row, int... cells) {
        game.board[row] = 0;
        for (int col = 0; col < cells.length; col++) {
            // For example, row(0, 1, 1, 1, 0, 2) stores 0x20111.
            game.board[row] |= cells[col] << 4 * col;
        }
    }

    int cell(int col, int row) {
        // The shift binds tighter than the mask, so this reads (row >> 4 * col) & 0xF.
        return game.board[row] >> 4 * col & 0xF;
    }

    boolean resolveAt(int col, int row) {
        game.pendingCount = 1;
        game.pendingCols[0] = (byte) col;
        game.pendingRows[0] = (byte) row;
        return game.resolveChains();
    }

    @Test
    public void aLineOfFourClearsAndALineOfThreeDoesNot() {
        // A gap at column 3 leaves three 1s unmatched; filling the gap makes four, which clear and
        // leave colour 2 in column 4.
        row(0, 1, 1, 1, 0, 2);
        assertFalse(resolveAt(2, 0));
        row(0, 1, 1, 1, 1, 2);
        assertTrue(resolveAt(3, 0));
        game.clearMatches();
        assertEquals(0, cell(0, 0));
        assertEquals(0, cell(3, 0));
        assertEquals(2, cell(4, 0));
        // The same rule applied vertically: colour 3 fills column 0 in rows 1 to 3, then row 4 is
        // added.
        row(0, 0, 0, 0, 0, 0);
        row(1, 3);
        row(2, 3);
        row(3, 3);
        assertFalse(resolveAt(0, 3));
        row(4, 3);
        assertTrue(resolveAt(0, 4));
    }

    @Test
    public void aBombGoesOnlyWithALineOfItsOwnColour() {
        game.cellCount = 1;
        row(0, 2, 2, 2, 4);
        assertFalse(resolveAt(2, 0));
        row(0, 1, 1, 1, 4);
        assertTrue(resolveAt(2, 0));
        game.clearMatches();
        assertEquals(0, game.cellCount);
        assertEquals(0, game.board[0]);
    }

    @Test
    public void theBombHintShowsOnlyAfterALineWithABomb() {
        midlet.hintsShown = 1;
        game.cellCount = 2;
        row(0, 1, 1, 1, 1);
        resolveAt(3, 0);
        game.state = 0x25;
        game.clearMatches();
        // A plain line leaves hint bit 1 clear; a line holding cell 5 sets that bit and gives
        // endReason 1.
        assertEquals(0, midlet.hintsShown >> 1 & 1);
        row(0, 2, 2, 2, 5);
        resolveAt(2, 0);
        game.state = 0x25;
        game.clearMatches();
        assertEquals(1, midlet.hintsShown >> 1 & 1);
        assertEquals(1, game.endReason);
    }

    @Test
    public void bombsInOneChainDoubleTheirPoints() {
        game.difficulty = 2;
        game.cellCount = 3;
        row(0, 1, 4, 4, 1);
        resolveAt(0, 0);
        game.clearMatches();
        // At difficulty 2 the first chain scores 600 and the second adds 800, for a total of 1400.
        assertEquals(200 + 400, game.score);
        row(0, 6, 3, 3, 3);
        resolveAt(1, 0);
        game.clearMatches();
        assertEquals(600 + 200 * 4, game.score);
        assertEquals(0, game.cellCount);
    }

    @Test
    public void theHalfOfAPairLeftAfterAClearFallsAlone() {
        row(0, 2, 2, 3, 2);
        row(1, 1, 1, 1, 1, 3);
        // cellMarks 2 and 1 tie columns 3 and 4 of row 1 together as the halves of a pair. Gravity
        // moves nothing while the pair rests on row 0. Once row 1's four 1s clear, the lone 3
        // falls to row 0.
        game.cellMarks[3][1] = 2;
        game.cellMarks[4][1] = 1;
        assertFalse(game.applyGravity());
        assertTrue(resolveAt(3, 1));
        game.clearMatches();
        assertTrue(game.applyGravity());
        assertEquals(3, cell(4, 0));
        assertEquals(0, cell(4, 1));
    }

    @Test
    public void aHighScoreTakesItsPlaceAndShiftsTheLowerOnes() {
        game.difficulty = 1;
        int[] scores = { 5000, 4000, 3000, 2000, 1000 };
        System.arraycopy(scores, 0, midlet.highScores[0], 0, 5);
        midlet.highScoreNames[0][2][0] = 'C';
        game.score = 500;
        assertFalse(game.recordScore(false));
        game.score = 3500;
        // A score of 3500 takes rank 2: 3000 and its name 'C' move down to rank 3, and 1000 drops
        // out. Difficulty 1 writes table 0.
        assertTrue(game.recordScore(false));
        assertEquals(2, game.playerIndex);
        assertArrayEquals(new int[] { 5000, 4000, 3500, 3000, 2000 }, midlet.highScores[0]);
        assertEquals('C', midlet.highScoreNames[0][3][0]);
    }
}
