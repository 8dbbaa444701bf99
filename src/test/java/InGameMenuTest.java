/*
 * Goes through the in-game menu. Turning sound off stops the hit sound that is playing, and
 * vibration can be switched off the same way. Restarting the level resets lives to 4 and score to
 * 0. Saving to the main menu and continuing from there brings back the same score, lives and
 * nozzle.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class InGameMenuTest {
	@Test
	public void inGameMenuSwitchesRestartsAndSavesForContinue() throws Exception {
		Game game = Phone.start(Phone.SOFT1);
		Phone.newGame();
		// In play, '#' opens the in-game menu; sp[13] then returns to play.
		Phone.press('#');
		Phone.waitFor("the in-game menu", () -> Game.conMenu && Univer.vm != null);
		Phone.choose(Game.sp[13]);
		Phone.waitFor("play", () -> Game.game);

		int j = Phone.hitGirl();
		Player hit = Snd2.snd2.players[game.girlImNum[j]];
		Phone.press(Phone.SOFT2);
		Phone.choose(Game.sp[6]);
		assertFalse(Game.sound);
		assertNotEquals("sound off stops what plays", Player.STARTED, hit.getState());
		// sp[8] switches vibration off, as the check after returning to play shows.
		Phone.choose(Game.sp[8]);
		Phone.choose(Game.sp[13]);
		Phone.waitFor("play", () -> Game.game);
		assertFalse(Game.vibro);

		Phone.press('#');
		Phone.choose(Game.sp[23]);
		Phone.waitFor("the loader", () -> Game.loader);
		Phone.playLoaded();
		assertEquals(4, game.life);
		assertEquals(0, game.score);

		Phone.hitGirl();
		// '4' turns the nozzle one step, so the saved nozzle differs from its start and the check
		// at the end means something.
		Phone.press('4', '#');
		Phone.waitFor("the in-game menu", () -> Game.conMenu && Univer.vm != null);
		int score = game.score, life = game.life, nozzle = game.nozzleCur;
		Phone.choose(Game.sp[24]);
		Phone.waitFor("the main menu", () -> Game.mainMenu && Univer.vm != null);
		Phone.choose(Game.sp[13]);
		Phone.waitFor("the loader for level 1", () -> Game.loader && "Уровень 1".equals(game.loaderStr0));
		Phone.playLoaded();
		assertEquals(score, game.score);
		assertEquals(life, game.life);
		assertEquals(nozzle, game.nozzleCur);
	}
}
