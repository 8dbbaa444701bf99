import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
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
		assertEquals(-1, Phone.indexOf(Game.sp[14]));
		about('2');
		assertTrue(Game.god2);
		Phone.choose(Game.sp[14]);
		Phone.choose(Game.sp[22]);
		Phone.waitFor("the loader for level 8", () -> Game.loader && "Уровень 8".equals(game.loaderStr0));
		assertEquals(7, game.level);
		Phone.playLoaded();

		game.score = 8 * 8 * 10 - 1;
		Phone.hitGirl();
		Phone.waitFor("the name input", () -> game.input);
		Phone.press('*');
		Phone.waitFor("the closing screen", () -> Game.loader && game.loadEnd);
		assertEquals(Game.sp[31], game.loaderStr0);
		Phone.press('5');
		Phone.waitFor("the main menu", () -> Game.mainMenu);
	}
}
