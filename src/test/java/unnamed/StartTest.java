/*
 * Starts the MIDlet through the Phone helpers to check the start screens and the language and
 * sound questions. It also checks that language, sound and high scores come back after a restart.
 * The last test loads the font class on its own with a short language file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

// The start, its screens and the language
public class StartTest {

	@After
	public void tearDown() {
		stop();
	}

	@Test
	public void firstStartAsksLanguageThenSoundAndLaterStartsSkipTheLanguage() {
		start(true, true);
		assertEquals(1, state());//splash, after the loading bar
		waitFor(() -> state() == 3);//title, by time
		waitFor(() -> state() == 4);//language question, by time
		// Before a language is picked, the English texts are loaded.
		assertEquals("LOADING...", app.font.texts[0]);
		press(DOWN);
		// DOWN then FIRE picks language 1.
		press(FIRE);
		assertEquals(1, app.pref.language);
		assertEquals("JOUER", app.font.texts[13]);
		assertEquals(5, state());
		press(FIRE);
		assertEquals(6, state());

		start(false, true);
		assertEquals("JOUER", app.font.texts[13]);
		waitFor(() -> state() != 1 && state() != 2 && state() != 3 && state() != 0);
		// A later start skips the language question and lands on the sound question, state 5.
		assertEquals(5, state());
	}

	@Test
	public void optionsLanguageLoadsItsTextsAndScorePanel() {
		toMenu();
		select(2);
		assertEquals(10, state());
		select(1);
		assertEquals(4, state());
		Object panel = canvas.images[17];
		select(2);
		assertEquals(10, state());
		assertEquals(2, app.pref.language);
		assertEquals("SPIELEN", app.font.texts[13]);
		// Changing language replaces the image in slot 17 with a new one.
		assertNotSame(panel, canvas.images[17]);
		assertTrue(canvas.images[17] != null);
	}

	@Test
	public void languageSoundAndHighScoresSurviveARestart() {
		start(true, true);
		waitFor(() -> state() == 4);
		select(3);
		select(1);
		assertEquals(6, state());
		app.pref.highScores[2][3] = 4321;
		start(false, true);
		assertEquals(3, app.pref.language);
		assertEquals("JUGAR", app.font.texts[13]);
		assertFalse(app.pref.soundOn);
		assertEquals(4321, app.pref.highScores[2][3]);
		// A slot never set keeps the default -1.
		assertEquals(-1, app.pref.highScores[0][0]);
	}

	@Test(timeout = 5000)
	public void aLanguageFileWithoutItsLastNewlineStillLoads() throws Exception {
		File dir = new File("target/short");
		new File(dir, "lang").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "lang/EN.txt"));
		out.write("LOADING...\nLAST".getBytes());
		out.close();
		// A class loader with no parent and the short file's directory first on its path loads
		// BitmapFont and Image anew, so the font reads this lang/EN.txt.
		URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(),
				BitmapFont.class.getProtectionDomain().getCodeSource().getLocation(),
				Image.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		Class font = loader.loadClass("unnamed.BitmapFont");
		String[] texts = (String[]) font.getField("texts").get(font.getConstructor(int.class).newInstance(0));
		assertEquals("LAST", texts[1]);
		// An entry the file does not reach, such as 54, is left empty.
		assertEquals("", texts[54]);
	}
}
