import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
	/**
	 * In About, the keys #, digit, 5 turn on one cheat and lead back to the main menu.
	 */
	static void about(int digit) throws Exception {
		Phone.choose(Game.sp[5]);
		Phone.waitFor("about", () -> Game.reader);
		Phone.press('#', digit, '5');
		Phone.waitFor("the main menu", () -> Game.mainMenu);
	}

	@Test
	public void aboutCheatsThenSelectLevelEightPlaysToTheEnd() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		about('7');
		assertTrue(Game.god3);
		about('8');
		assertTrue(Game.god1);
		about('1');
		assertTrue(Game.god4);
		// The item sp[14] is still absent here and appears only after the cheat on 2.
		assertEquals(-1, Phone.indexOf(Game.sp[14]));
		about('2');
		assertTrue(Game.god2);
		// the key that closes the name input, accepted with select, then cancelled with #
		for (int exit : new int[] {Phone.FIRE, '#'}) {
			Phone.choose(Game.sp[14]);
			Phone.choose(Game.sp[22]);
			Phone.waitFor("the loader for level 8", () -> Game.loader && game.loadEnd && "Уровень 8".equals(game.loaderStr0));
			// Levels count from 0, so the loader's "Уровень 8" is level 7.
			assertEquals(7, game.level);
			// one hit short of the end, also on the second pass where the score of the first one is kept
			game.score = 8 * 8 * 10 - 1;
			Phone.playLoaded();
			Phone.hitGirl();
			Phone.waitFor("the name input", () -> game.input);
			Phone.press(exit);
			Phone.waitFor("the closing screen", () -> Game.loader && game.loadEnd);
			assertEquals(Game.sp[31], game.loaderStr0);
			Phone.press('5');
			Phone.waitFor("the main menu", () -> Game.mainMenu);
			// The pause lets any late key or step act before the menu position and the thread are
			// checked.
			Thread.sleep(1000);
			assertEquals("the main menu at its top", 0, Univer.vmIndex);
			assertTrue("the game still running", game.thread.isAlive());
		}
	}
}
