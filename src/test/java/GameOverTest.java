/*
 * Reaches game over three times in one run. With no points the saved level reloads with four
 * lives. After a point the name input opens, and what is typed or cancelled lands in the records.
 */
import org.junit.Test;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.*;

public class GameOverTest {
	static Game game;

	static void loseAllLives() throws Exception {
		Phone.waitFor("the game-over screen", () -> Game.game && game.life <= 0 && game.girl != null);
		// The '5' is sent only after the game-over screen has shown for over a second.
		Thread.sleep(1100);
		Phone.press('5');
	}

	static String records() throws Exception {
		Phone.waitFor("the records", () -> Game.reader && Univer.list != null);
		String text = new String(Univer.list);
		Phone.press('5');
		Phone.waitFor("the main menu", () -> Game.mainMenu);
		return text;
	}

	@Test
	public void gameOverRestartsTheLevelOrTakesANameForTheRecords() throws Exception {
		game = Phone.start(Phone.SOFT2);
		Phone.newGame();
		loseAllLives();
		Phone.waitFor("the saved level again", () -> Game.loader && "Уровень 1".equals(game.loaderStr0));
		Phone.playLoaded();
		assertEquals(4, game.life);

		Phone.hitGirl();
		loseAllLives();
		Phone.waitFor("the name input", () -> game.input && Univer.ik != null);
		// '2' writes at position 0; the wait confirms the cursor has moved on to position 1 before
		// the arrow keys act.
		Phone.press('2');
		Phone.waitFor("the cursor to move on", () -> Univer.inputIndex == 1);
		// up at position 1 after up at position 0: the letters of position 1's own key
		Phone.press(Phone.UP, Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.UP, '*');
		assertThat(records(), startsWith(Game.sp[32] + "{|1. B.       1   {|2. empty    0   "));

		Phone.newGame();
		Phone.hitGirl();
		loseAllLives();
		Phone.waitFor("the name input", () -> game.input && Univer.ik != null);
		// '#' leaves the name unentered. The row then reads EMPTY, and with the same score of 1 it
		// ranks above the earlier B.
		Phone.press('#');
		assertThat(records(), startsWith(Game.sp[32] + "{|1. EMPTY    1   {|2. B.       1   {|3. empty    0   "));
	}
}
