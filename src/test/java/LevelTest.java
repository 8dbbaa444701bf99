/*
 * The score is set to 9 so one hit reaches 10, which loads level 2. Its level index is 1, and the
 * HUD then shows 30 girls left.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest {
	@Test
	public void tenPointsLoadLevelTwo() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		Phone.newGame();
		game.score = 9;
		Phone.hitGirl();
		Phone.waitFor("the loader for level 2", () -> Game.loader && "Уровень 2".equals(game.loaderStr0));
		Phone.playLoaded();
		assertEquals(1, game.level);
		assertEquals(10, game.score);
		Phone.waitFor("the HUD", () -> "030".equals(game.girlLeftS));
	}
}
