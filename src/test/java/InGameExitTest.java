/*
 * Checks that exit, chosen from the in-game menu opened by the second soft key, also ends the
 * thread and the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class InGameExitTest {
	@Test
	public void exitFromTheInGameMenuEndsTheMidlet() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		Phone.newGame();
		Phone.press(Phone.SOFT2);
		Phone.choose(Game.sp[1]);
		Phone.waitFor("the game thread to end", () -> !game.thread.isAlive());
		assertNull(MIDletBridge.getMIDletContext(tr.instance));
	}
}
