package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The music, played by the phone's MIDI player, and the phone pausing the MIDlet
public class SoundTest {

	@After
	public void tearDown() {
		stop();
	}

	// the canvas's player is playing the tune
	private static Player playing() {
		assertEquals(Player.STARTED, canvas.midiPlayer.getState());
		return canvas.midiPlayer;
	}

	// the player is gone from the canvas and, a little later, still stopped
	private static void stopped(Player tune) {
		assertNull(canvas.midiPlayer);
		// Waits to show that the player does not start again later.
		sleep(500);
		assertNotEquals(Player.STARTED, tune.getState());
	}

	@Test
	public void yesPlaysTheTuneAndNoStopsIt() {
		toMenu();//the sound question answered yes
		assertTrue(app.pref.soundOn);
		Player tune = playing();
		select(2);
		select(0);
		// 5 is the sound question, reached from options.
		assertEquals(5, state());
		select(1);//no
		assertEquals(10, state());
		assertFalse(app.pref.soundOn);
		stopped(tune);
		select(0);
		select(0);//yes
		assertTrue(app.pref.soundOn);
		playing();
	}

	@Test
	public void thePhonePausingStopsTheMusicAndResumingPlaysItOutsideAGame() throws Exception {
		toMenu();
		Player tune = playing();
		MIDletBridge.getMIDletAccess().pauseApp();
		stopped(tune);
		MIDletBridge.getMIDletAccess().startApp();
		playing();
		assertEquals(6, state());

		newGame(1, 1);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// During a game, resuming brings no music back and the game stays on screen.
		assertNull(canvas.midiPlayer);
		assertEquals(15, state());
	}
}
