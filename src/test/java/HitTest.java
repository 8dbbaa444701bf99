/*
 * Checks a first jet, then a real hit. The hit adds one point, puts the halo on the girl (stop
 * time -3) and starts the sound numbered by her image. When she leaves afterwards no life is lost,
 * and the HUD shows 9 girls left and a score of 1.
 */
import java.util.stream.IntStream;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class HitTest {
	@Test
	public void aHitScoresWithSoundAndHaloAndSheLeavesWithoutCost() throws Exception {
		Game game = Phone.start(Phone.SOFT1);
		Phone.choose(Game.sp[2]);
		Phone.choose(Game.sp[10]);
		Phone.waitFor("the continue prompt", () -> Game.loader && game.loadEnd);
		// the jet reaches window 0 in the first frames, where the girls not yet shown are counted (girlWind 0)
		game.nozzleCur = Phone.AIM[0];
		Phone.send('5');
		Phone.waitFor("play", () -> Game.game);
		Phone.send('5');
		Phone.waitFor("the jet", () -> game.nozzleFire);
		Phone.waitFor("the jet to end", () -> !game.nozzleFire);
		// Only girls that are drawn and already haloed by this jet may have scored, so the score
		// must equal their count.
		assertEquals("only girls that are shown score", IntStream.range(0, game.we).filter(i -> game.girlDraw[i] && game.girlStopTime[i] == -3).count(), game.score);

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
