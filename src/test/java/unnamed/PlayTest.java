/*
 * Plays games through the Phone helpers and checks the falling piece. It covers spawning on every
 * stage, moving against walls and blocks, hard and held drops, and locking. It also covers
 * clearing a row with its score and level, and ending a game with the record kept or beaten.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Playing
public class PlayTest {

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void eachStageBringsAFallingPieceAndTheNextOne() {
		toMenu();
		for (int stage = 1; stage <= 4; stage++) {
			newGame(1, stage);
			final Piece piece = canvas.fallingPiece;
			// The next piece is drawn in its frame while the falling one starts on row 0.
			assertTrue(canvas.nextPiece.preview && !piece.preview);
			assertEquals(0, piece.y);
			waitFor(() -> piece.y > 0);
			press(SOFT_LEFT);
			// SOFT_LEFT then entry 3 leaves the game so the next stage can start.
			select(3);
		}
	}

	@Test
	public void thePieceMovesStopsAtWallsAndBlocksDropsWithFireAndLocks() {
		toMenu();
		newGame(1, 1);
		final Piece piece = canvas.fallingPiece;
		// Rightmost x for the piece: with boardWidth 10 and a piece 4 cells wide, right is 6.
		final int right = canvas.boardWidth - piece.width() / Piece.tileSize;
		hold(LEFT);
		waitFor(() -> piece.x == 0);
		// Holding on after reaching the wall must not move the piece further.
		sleep(150);
		release(LEFT);
		assertEquals(0, piece.x);
		hold(RIGHT);
		waitFor(() -> piece.x == right);
		sleep(150);
		release(RIGHT);
		assertEquals(right, piece.x);
		freeze();
		for (int r = 0; r < canvas.boardHeight; r++)
			canvas.board[r][right - 1] = 255;
		canvas.playing = true;
		hold(LEFT);
		sleep(150);
		release(LEFT);
		// The filled column right - 1 blocks the move left through canvas.collides.
		assertEquals(right, piece.x);
		for (int r = 0; r < canvas.boardHeight; r++)
			canvas.board[r][right - 1] = 0;
		press(FIRE);
		// FIRE drops the piece at once until its lowest cells sit on the last row.
		assertEquals(canvas.boardHeight - piece.height() / Piece.tileSize, piece.y);
		waitFor(() -> canvas.fallingPiece != piece);
		Point[] cells = piece.getCells();
		for (int i = 0; i < cells.length; i++)
			assertTrue(canvas.board[piece.y + cells[i].y][piece.x + cells[i].x] != 0);

		// DOWN held: many rows in few ticks
		final Piece next = canvas.fallingPiece;
		int ticks = canvas.tickCounter;
		hold(DOWN);
		waitFor(() -> next.y >= 6);
		release(DOWN);
		assertTrue(canvas.tickCounter - ticks < 20);
	}

	@Test
	public void aFilledRowIsClearedAndScoredAndTenLinesMakeALevel() {
		toMenu();
		newGame(1, 1);
		freeze();
		Piece piece = canvas.fallingPiece;
		Point[] cells = piece.getCells();
		int bottom = piece.height() / Piece.tileSize - 1, gaps = 0;
		int[] lastRow = canvas.board[canvas.boardHeight - 1];
		Arrays.fill(lastRow, 255);
		for (int i = 0; i < cells.length; i++)
			if (cells[i].y == bottom) {
				lastRow[piece.x + cells[i].x] = 0;
				gaps++;
			}
		app.pref.lines = 9;
		canvas.playing = true;
		press(FIRE);
		waitFor(() -> app.pref.lines == 10);
		// Only the piece cells above the cleared row remain.
		assertEquals(cells.length - gaps, blocks());
		// Going from 9 to 10 lines gives lines / 10 + 1 = 2 in GameProgress.addLines, which also
		// sets levelCleared.
		assertEquals(2, app.pref.level);
		assertEquals(10 + 100, app.pref.score);
		waitFor(() -> canvas.levelUpPending);
		waitFor(() -> !app.pref.levelCleared);
		assertEquals(10 + 100 + 1000, app.pref.score);
	}

	@Test
	public void aPieceStuckOnTheTopRowEndsTheGameAndOnlyABetterScoreIsKept() {
		toMenu();
		app.pref.highScores[1][2] = 1000;
		newGame(2, 3);
		// Every row but the top is full except the last column, so no row clears and the next
		// piece cannot fall.
		fillBelowTheTopRow();
		app.pref.score = 500;
		canvas.playing = true;
		waitFor(() -> canvas.lost);
		assertFalse(canvas.won);
		waitFor(() -> !app.pref.inProgress);
		// 500 does not beat the 1000 in highScores[1][2], the slot of difficulty 2 and stage 3.
		assertEquals(1000, app.pref.highScores[1][2]);

		press(SOFT_LEFT);
		select(2);//new game
		fillBelowTheTopRow();
		app.pref.score = 2000;
		canvas.playing = true;
		waitFor(() -> app.pref.highScores[1][2] == 2000);
		// A score above the record makes the ended game count as won.
		assertTrue(canvas.won && !canvas.lost);
	}

	private static void fillBelowTheTopRow() {
		freeze();
		for (int r = 1; r < canvas.boardHeight; r++)
			for (int c = 0; c < canvas.boardWidth; c++)
				canvas.board[r][c] = c < canvas.boardWidth - 1 ? 255 : 0;
	}
}
