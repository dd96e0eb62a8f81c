/*
 * Checks the random events by driving games through the Phone helpers. The first test starts each
 * of six events off a full bottom row holding a special cell, then checks the event's effect. The
 * second checks that easy ignores such a row and that hard starts an event when the gauge empties.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Random events
public class EventsTest {

	/**
	 * Same value as the special cell color used in Piece.draw.
	 */
	private static final int SPECIAL = 16756874;
	/**
	 * Every value a board cell may hold after an event; kept in ascending order because
	 * Arrays.binarySearch below needs a sorted array.
	 */
	private static final int[] CELLS = { 0, 255, 65280, 65535, 8530090, 12632256, 15532161, 16711680, SPECIAL, 16765440 };

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void onNormalARowWithASpecialCellStartsEachEventWithItsMessage() {
		toMenu();
		newGame(2, 1);
		for (int event = 0; event < 6; event++) {
			// Only the worm event, number 4, gets an extra block to eat.
			clearSpecialRow(event == 4);
			nextEvent(event);
			canvas.playing = true;
			waitFor(() -> canvas.messageShown);
			waitFor(() -> !canvas.messageShown);
			final Piece piece = canvas.fallingPiece;
			int x = piece.x, y = piece.y, blocks = blocks(), column = canvas.drillCol;
			switch (event) {
				case 0://left and right swapped
					hold(LEFT);
					waitFor(() -> piece.x > x);
					release(LEFT);
					// Only the three timed events get eventTimer set to 2 before the wait for
					// eventOver below.
					canvas.eventTimer = 2;
					break;
				case 1://other pieces
					Piece next = canvas.nextPiece;
					press(FIRE);
					waitFor(() -> canvas.nextPiece != next);
					assertTrue(canvas.nextPiece.getCells().length < 4);
					canvas.eventTimer = 2;
					break;
				case 2://FIRE off
					press(FIRE);
					assertTrue(piece.y <= y + 1);
					canvas.eventTimer = 2;
					break;
				case 3://drill
					waitFor(() -> !canvas.drillMode);
					// Rows are checked from 38 / tileSize down, so with a tileSize of 8 the check
					// begins at row 4.
					for (int r = 38 / canvas.tileSize; r < canvas.boardHeight; r++)
						assertEquals(0, canvas.board[r][column] + canvas.board[r][column + 1]);
					break;
				case 4://worm: it eats the block below it, then hits a stone
					press(FIRE);
					waitFor(() -> canvas.bombExploding);
					waitFor(() -> !canvas.bombExploding);
					assertFalse(canvas.wormMode);
					assertEquals(blocks - 1, blocks());
					break;
				case 5://hammer: three strikes
					waitFor(() -> !canvas.hammerMode);
					assertTrue(blocks() < blocks);
					break;
			}
			if (event < 3) {//the timed events end with "it is over"
				waitFor(() -> canvas.eventOver);
				assertEquals(47, ((Integer) call("messageIndex")).intValue());
				waitFor(() -> !canvas.eventOver);
			} else//drill, worm and hammer end by themselves
				assertFalse(canvas.eventOver);
			// No event may leave a value outside CELLS anywhere on the board.
			for (int r = 0; r < canvas.boardHeight; r++)
				for (int c = 0; c < canvas.boardWidth; c++)
					assertTrue(Arrays.binarySearch(CELLS, canvas.board[r][c]) >= 0);
			final Piece falling = canvas.fallingPiece;
			final int top = falling.y;
			// Waits for a new piece or a drop of this one, so the next event starts while play is
			// running.
			waitFor(() -> canvas.fallingPiece != falling || falling.y != top);
		}
	}

	@Test
	public void onHardTheEmptyGaugeStartsAnEventAndOnEasySpecialRowsDoNot() {
		toMenu();
		newGame(1, 1);
		clearSpecialRow(false);
		canvas.playing = true;
		// Waits until fewer blocks than three full rows remain, then gives an event time to show
		// before checking that none did.
		waitFor(() -> blocks() < canvas.boardWidth * 3);
		sleep(200);
		assertFalse(canvas.eventActive || canvas.messageShown);

		press(SOFT_LEFT);
		select(3);
		newGame(3, 1);
		nextEvent(2);
		// A countdown of 1 empties the gauge; once the message shows, it must be back at gaugeMax.
		canvas.gaugeCountdown = 1;
		waitFor(() -> canvas.messageShown);
		assertFalse(canvas.fireEnabled);
		assertEquals(canvas.gaugeMax, canvas.gaugeCountdown);
	}

	// a fresh piece above a few rows of blocks, the bottom one full and holding a special cell
	private static void clearSpecialRow(boolean wormFood) {
		freeze();
		for (int r = 0; r < canvas.boardHeight; r++)
			for (int c = 0; c < canvas.boardWidth; c++)
				canvas.board[r][c] = r > 13 && (r + c) % 3 != 0 ? 255 : 0;
		Arrays.fill(canvas.board[canvas.boardHeight - 1], 65280);
		canvas.board[canvas.boardHeight - 1][3] = SPECIAL;
		if (wormFood)
			canvas.board[3][5] = 255;
		canvas.fallingPiece.spawn();
	}
}
