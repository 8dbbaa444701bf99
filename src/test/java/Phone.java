import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

// Runs the game through tr in MicroEmulator headless and presses its keys as a player does.
class Phone {
	/**
	 * The key codes MicroEmulator sends for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	// the nozzle direction whose jet ends in girl window 0..3 (cw.png, ca.png)
	static final int[] AIM = {6, 10, 5, 11};

	static Game game;
	static final List<Integer> vibrations = new Vector<Integer>();

	// starts the MIDlet, waits out the logos and the title strip, answers the sound question
	static Game start(int answer) throws Exception {
		// With the system class loader the tests read the same Game and Univer statics as the
		// running MIDlet.
		Headless.main(new String[] {"--usesystemclassloader", "tr"});
		final Device device = DeviceFactory.getDevice();
		// Records the duration of every vibrate call before passing it to the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
		game = tr.gameClass;
		// logoStrY 5 is where the strip comes to rest.
		waitFor("the title strip at the top", () -> game.logostr != null && game.logoStrY == 5);
		press('5');
		waitFor("the sound question", () -> game.quest != null);
		press(answer);
		waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null);
		return game;
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			// A key is sent only once the menu has stopped sliding and the list is not being
			// repainted.
			waitFor("the screen to stand still", () -> Univer.vmDYI == 0 && !Univer.listRepaint);
			send(key);
			Thread.sleep(250);
			// In play the game resets key to 0 once it has read it.
			waitFor("the game to read the key", () -> !Game.game || game.key == 0);
		}
	}

	static void send(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	// moves to the item of the open menu that shows this string and chooses it
	static void choose(String item) throws Exception {
		waitFor("a menu with " + item, () -> Univer.vm != null && indexOf(item) >= 0);
		while (Univer.vmItem != indexOf(item)) press(DOWN);
		press(FIRE);
	}

	static String item(int i) {
		// A menu position maps through vmStringIndex to its text.
		return Univer.vmStr[Univer.vmStringIndex((byte) i)];
	}

	static int indexOf(String item) {
		// vm[vmIndex][2] is the item count of the open menu.
		for (int i = 0; i < Univer.vm[Univer.vmIndex][2]; i++) {
			if (item.equals(item(i))) return i;
		}
		return -1;
	}

	// New game, Start, past the loader into level 1
	static void newGame() throws Exception {
		choose(Game.sp[2]);
		choose(Game.sp[10]);
		playLoaded();
	}

	static void playLoaded() throws Exception {
		waitFor("the continue prompt", () -> Game.loader && game.loadEnd);
		press('5');
		waitFor("play", () -> Game.game);
	}

	// waits for a girl to stand in a window, turns the nozzle to her and fires until she is hit
	static int hitGirl() throws Exception {
		// Loops until the score changes; a girl may leave between the wait and standing(), hence
		// the continue.
		int score = game.score, j = -1;
		while (game.score == score) {
			assertTrue("lives left", game.life > 0);
			waitFor("a girl in a window", () -> standing() >= 0 || game.score != score);
			j = standing();
			if (j < 0) continue;
			int aim = AIM[game.girlWind[j]];
			while (game.nozzleCur != aim) press(game.nozzleCur < aim ? '6' : '4');
			// send skips press's 250 ms pause; the 50 ms sleep lets the game take the key before
			// key == 0 is tested.
			send('5');
			Thread.sleep(50);
			waitFor("the jet", () -> game.score != score || game.key == 0 && !game.nozzleFire);
		}
		return j;
	}

	static int standing() {
		for (int j = 0; Game.game && j < game.we; j++) {
			// Counts only a girl shown, not leaving, and not haloed (stop time -3).
			if (game.girlDraw[j] && !game.girlGo[j] && game.girlStopTime[j] >= 0) return j;
		}
		return -1;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each wait fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
