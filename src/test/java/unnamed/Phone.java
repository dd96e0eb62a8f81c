package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import temp.DBlocksDeluxe;

import static org.junit.Assert.assertTrue;

// Starts the real MIDlet in MicroEmulator's device, with no window, from this class loader,
// and presses the phone's keys.
final class Phone {

	/**
	 * Soft key codes of this device.
	 */
	static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;
	static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static DBlocksDeluxe app;
	static GameCanvas canvas;

	// firstStart wipes the record stores; withJad hands the built JAD's attributes to the MIDlet
	static void start(boolean firstStart, boolean withJad) {
		// A running MIDlet is stopped first, so every start gets a fresh instance.
		stop();
		if (firstStart)
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		List<String> args = new ArrayList<String>();
		// File-backed records survive from one start to the next.
		args.add("--rms");
		args.add("file");
		// The test and the MIDlet share classes, so static fields such as Piece.random are the
		// same ones.
		args.add("--usesystemclassloader");
		args.add("temp.DBlocksDeluxe");
		if (withJad) {
			args.add("--propertiesjad");
			args.add("target/DBlocksDeluxe.jad");
		}
		Headless.main(args.toArray(new String[0]));
		app = DBlocksDeluxe.instance;
		canvas = app.MainCanvas;
	}

	// a later start, skipping splash and title, up to the main menu
	static void toMenu() {
		start(false, true);
		while (state() != 6) {
			// States 0 and 2 are waited out, not pressed through.
			waitFor(() -> state() != 0 && state() != 2);
			press(FIRE);
		}
	}

	// from the main menu: Play, a difficulty, a stage
	static void newGame(int difficulty, int stage) {
		select(0);
		// State 12 offers continue or a new game; item 1 is a new game.
		if (state() == 12)
			select(1);
		select(difficulty - 1);
		select(stage - 1);
		assertTrue(state() == 15 && canvas.fallingPiece != null);
	}

	// moves the menu cursor down to an item and selects it
	static void select(int item) {
		// The pause menu keeps its own cursor.
		String cursor = state() == 17 ? "pauseCursor" : "selectedIndex";
		// The menus wrap, so an item the menu lacks makes this loop forever.
		while (intField(cursor) != item)
			press(DOWN);
		press(FIRE);
	}

	// stops the game's clock, so that a test can set the board
	static void freeze() {
		canvas.playing = false;
		// Gives a tick already running time to finish.
		sleep(200);
	}

	static int blocks() {
		int n = 0;
		for (int r = 0; r < canvas.boardHeight; r++)
			for (int c = 0; c < canvas.boardWidth; c++)
				if (canvas.board[r][c] != 0)
					n++;
		return n;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void stop() {
		if (DBlocksDeluxe.instance != null) {
			// Stops the canvas loop before quitting.
			DBlocksDeluxe.instance.MainCanvas.running = false;
			DBlocksDeluxe.quitApp();
		}
	}

	static void press(int key) {
		hold(key);
		release(key);
	}

	static void hold(int key) {
		send(key, true);
	}

	static void release(int key) {
		send(key, false);
	}

	// the phone queues key events: waits until its event thread has handled them, or the MIDlet has ended
	private static void send(int key, boolean pressed) {
		// Once the MIDlet has ended, keys are dropped.
		if (DBlocksDeluxe.instance == null)
			return;
		if (pressed)
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		else
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the queued key events, so the countdown means the key was
		// handled.
		Display.getDisplay(app).callSerially(() -> done.countDown());
		// Also stops waiting when the key ended the MIDlet.
		waitFor(() -> done.getCount() == 0 || DBlocksDeluxe.instance == null);
	}

	static int state() {
		return intField("state");
	}

	static int intField(String name) {
		return ((Integer) field(canvas, name)).intValue();
	}

	static Object field(Object owner, String name) {
		try {
			// Only fields declared in the runtime class itself, not inherited ones.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(String method) {
		try {
			Method m = GameCanvas.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// the next random event is this one (GameCanvas.rollRandomEvent draws it among 6)
	static void nextEvent(final int event) {
		try {
			Field f = Piece.class.getDeclaredField("random");
			f.setAccessible(true);
			// Only draws among 6 are forced; other bounds stay random. The override lasts until
			// the next call.
			f.set(null, new Random() {
				public int nextInt(int n) {
					return n == 6 ? event : super.nextInt(n);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier condition) {
		// Fails after 20 s, polling every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	private static void delete(File file) {
		// A file or a missing path gives null, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		file.delete();
	}
}
