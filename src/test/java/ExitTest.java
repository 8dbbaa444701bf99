/*
 * Checks that the exit item of the main menu ends the game thread and removes the MIDlet's context
 * from MicroEmulator.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		Phone.choose(Game.sp[1]);
		Phone.waitFor("the game thread to end", () -> !game.thread.isAlive());
		assertNull(MIDletBridge.getMIDletContext(tr.instance));
	}
}
