import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs the game through tr in MicroEmulator headless and presses its keys as a player does.
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static Game game;

	// starts the MIDlet, waits out the logos and the title strip, answers the sound question
	static Game start(int answer) throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "tr"});
		game = tr.gameClass;
		waitFor("the title strip at the top", () -> game.logostr != null && game.logoStrY == 5);
		press('5');
		waitFor("the sound question", () -> game.quest != null);
		press(answer);
		waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null && Univer.vmDYI == 0);
		return game;
	}

	static void press(int key) throws Exception {
		waitFor("the menu to stand still", () -> Univer.vmDYI == 0);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(250);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) press(key);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
