package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// Jobs 3 and 15: the music, and the phone pausing the MIDlet
public class SoundTest {

	@After
	public void tearDown() {
		stop();
	}

	// a player that notes the calls it gets (this machine has no sound device)
	private static Vector playing() {
		final Vector calls = new Vector();
		canvas.midiPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				(proxy, method, args) -> {
					calls.addElement(method.getName());
					return null;
				});
		canvas.midiStream = null;
		return calls;
	}

	@Test
	public void yesPlaysTheTuneAndNoStopsIt() {
		toMenu();//the sound question answered yes
		assertTrue(app.pref.soundOn);
		Vector calls = playing();
		select(2);
		select(0);
		assertEquals(5, state());
		select(1);//no
		assertEquals(10, state());
		assertFalse(app.pref.soundOn);
		assertTrue(calls.contains("stop"));
		assertNull(canvas.midiPlayer);
		assertNull(canvas.midiStream);
		select(0);
		select(0);//yes
		assertTrue(app.pref.soundOn);
		assertNotNull(canvas.midiStream);//sound1.mid handed to the player
	}

	@Test
	public void thePhonePausingStopsTheMusicAndResumingPlaysItOutsideAGame() throws Exception {
		toMenu();
		Vector calls = playing();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(calls.contains("stop"));
		assertNull(canvas.midiPlayer);
		MIDletBridge.getMIDletAccess().startApp();
		assertNotNull(canvas.midiStream);
		assertEquals(6, state());

		newGame(1, 1);
		playing();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertNull(canvas.midiStream);
		assertEquals(15, state());
	}
}
