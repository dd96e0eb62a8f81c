/*
 * Walks the menus through the Phone helpers, checking each screen by the number state() returns.
 * It covers main menu wrapping and play, continuing an unfinished game, the in-game menu, high
 * scores, help and about scrolling, the more-games link, and exit with saving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import temp.DBlocksDeluxe;

// The menus
public class MenuTest {

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void mainMenuWrapsAndPlayStartsAGameOnTheChosenDifficultyAndStage() {
		toMenu();
		press(UP);
		// UP from the first entry wraps to the last, number 6.
		assertEquals(6, intField("selectedIndex"));//more games, exit
		press(DOWN);
		assertEquals(0, intField("selectedIndex"));
		newGame(3, 2);
		assertEquals(3, app.pref.difficulty);
		assertEquals(2, app.pref.stage);
		assertTrue(canvas.hardMode && canvas.playing);
		int blocks = 0;
		for (int c = 0; c < canvas.boardWidth; c++)
			if (canvas.board[canvas.boardHeight - 1][c] != 0)
				blocks++;
		assertEquals(5, blocks);//scattered blocks on the bottom row
	}

	@Test
	public void anUnfinishedGameIsOfferedAgainAndContinues() {
		toMenu();
		newGame(1, 1);
		// Lines and score are set by hand to show which one a continued game keeps: lines stay,
		// while score goes back to 0 as in GameProgress.clearScores.
		app.pref.lines = 7;
		app.pref.score = 300;
		press(SOFT_LEFT);
		assertEquals(17, state());
		press(DOWN);
		press(DOWN);
		press(DOWN);
		// Three DOWNs select the fourth entry of menu 17.
		press(FIRE);//back to the main menu
		assertEquals(6, state());
		Piece piece = canvas.fallingPiece;
		select(0);
		// With a game in progress, Play leads to state 12, where entry 0 continues it.
		assertEquals(12, state());
		select(0);//continue
		assertEquals(15, state());
		assertTrue(canvas.playing);
		// Continuing keeps the very same falling piece object.
		assertTrue(piece == canvas.fallingPiece);
		assertEquals(7, app.pref.lines);
		assertEquals(0, app.pref.score);
	}

	@Test
	public void pauseResumesTogglesSoundStartsAnewAndGoesBackKeepingARecord() {
		toMenu();
		newGame(1, 1);
		press(SOFT_LEFT);
		assertEquals(17, state());
		assertFalse(canvas.playing);
		select(0);
		assertEquals(15, state());
		assertTrue(canvas.playing);
		press(SOFT_LEFT);
		boolean sound = app.pref.soundOn;
		select(1);
		assertEquals(!sound, app.pref.soundOn);
		// A block placed by hand must be gone after the new game of entry 2.
		canvas.board[canvas.boardHeight - 1][0] = 255;
		select(2);
		assertEquals(15, state());
		assertEquals(0, blocks());
		press(SOFT_LEFT);
		// Leaving a lost game with a better score records it: 700 beats 100 in highScores[0][0],
		// the slot of difficulty 1 and stage 1.
		app.pref.highScores[0][0] = 100;
		app.pref.score = 700;
		canvas.lost = true;
		select(3);
		assertEquals(6, state());
		assertEquals(700, app.pref.highScores[0][0]);
		assertFalse(app.pref.inProgress);
	}

	@Test
	public void highScoresShowEachStageInTurn() {
		toMenu();
		app.pref.highScores[1][0] = 1500;
		select(1);
		assertEquals(11, state());
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		for (int stage = 1; stage <= 4; stage++) {
			// Painting each page before moving on draws every stage, including the 1500 score.
			canvas.paint(screen.getGraphics());
			press(SOFT_RIGHT);
			// Each SOFT_RIGHT moves to the next stage index, wrapping from 3 back to 0 on the
			// fourth press.
			assertEquals(stage % 4, intField("highScoreStage"));
		}
		press(SOFT_LEFT);
		assertEquals(6, state());
	}

	@Test
	public void helpAndAboutScrollWithinTheirLines() {
		toMenu();
		select(3);
		assertEquals(9, state());
		int lines = intField("pageLines"), shown = intField("visibleLines");
		assertTrue(lines > shown);
		app.font.texts[16] = "HELP \\PAGE\\1";//a title over three lines
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		press(UP);
		// scrollTop counts from 1, and UP at the top leaves it there.
		assertEquals(1, intField("scrollTop"));
		for (int i = 0; i < lines; i++)
			press(DOWN);
		assertEquals(lines, intField("scrollBottom"));
		// Scrolling past the end stops with the last line at the bottom: with 20 lines and 8
		// shown, scrollTop ends at 13.
		assertEquals(lines - shown + 1, intField("scrollTop"));
		press(SOFT_RIGHT);
		assertEquals(16, state());
		press(SOFT_RIGHT);
		assertEquals(9, state());
		press(SOFT_LEFT);
		select(4);
		assertEquals(8, state());
		press(DOWN);
		assertEquals(1, intField("scrollTop"));//the about text fits
		press(SOFT_LEFT);
		assertEquals(6, state());
	}

	@Test
	public void moreGamesHandsTheJadLinkToThePhoneAndIsAbsentWithoutIt() {
		// Collects the text of every message the emulator shows; the link handed to the phone
		// appears among them.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		toMenu();
		select(5);
		waitFor(() -> messages.size() > 0);
		assertTrue(((String) messages.lastElement()).endsWith("http://localhost/games"));

		// After this restart exlEnabled is false, so entry 5 no longer opens more games.
		start(false, false);
		assertFalse(canvas.exlEnabled);
		// FIRE is pressed until the start screens reach the main menu.
		while (state() != 6)
			press(FIRE);
		select(5);
		assertEquals(7, state());//exit, the last entry
	}

	@Test
	public void exitAsksAndYesSavesAndEndsTheMidlet() {
		toMenu();
		select(6);
		assertEquals(7, state());
		select(1);
		assertEquals(6, state());
		// A language set just before exiting must come back after the restart, so exit has to save
		// it.
		app.pref.language = 4;
		select(6);
		select(0);
		// Yes ends the MIDlet: the static instance is cleared and the emulator no longer runs it.
		assertNull(DBlocksDeluxe.instance);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DBlocksDeluxe);
		start(false, true);
		assertEquals(4, app.pref.language);
		assertEquals("GIOCA", app.font.texts[13]);
	}
}
