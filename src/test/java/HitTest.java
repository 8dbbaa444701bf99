import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class HitTest {
	@Test
	public void aHitScoresWithSoundAndHaloAndSheLeavesWithoutCost() throws Exception {
		Game game = Phone.start(Phone.SOFT1);
		Phone.newGame();
		int j = Phone.hitGirl();
		assertEquals(1, game.score);
		assertEquals("halo", -3, game.girlStopTime[j]);
		assertEquals(Player.STARTED, Snd2.snd2.players[game.girlImNum[j]].getState());
		int life = game.life;
		Phone.waitFor("her to leave", () -> !game.girlDraw[j]);
		assertEquals(life, game.life);
		Phone.waitFor("the HUD", () -> "009".equals(game.girlLeftS) && "001".equals(game.scoreS));
	}
}
