/*
 * Plays level 1 without scoring. The nozzle starts at 8 and moves one step per key. Each fire key
 * drains the water gauge, which then refills. A girl who leaves without being hit costs one life
 * and a 200 ms vibration.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
	@Test
	public void aimFireAndGirlsWhoLeaveDryCostALife() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		Phone.choose(Game.sp[2]);
		Phone.choose(Game.sp[10]);
		Phone.waitFor("the loader for level 1", () -> Game.loader && "Уровень 1".equals(game.loaderStr0));
		Phone.waitFor("the continue prompt", () -> game.loadEnd);
		assertEquals(Game.sp[13], game.loaderStr1);
		Phone.playLoaded();
		assertEquals("010", game.girlLeftS);
		assertEquals("000", game.scoreS);
		assertEquals(4, game.life);

		assertEquals(8, game.nozzleCur);
		Phone.press('4', Phone.LEFT);
		// From 8, '4' and LEFT each take one step down.
		assertEquals(6, game.nozzleCur);
		Phone.press('6', Phone.RIGHT, Phone.RIGHT);
		// From 6, '6' and two RIGHT presses make three steps up.
		assertEquals(9, game.nozzleCur);
		for (int key : new int[] {'5', Phone.FIRE, Phone.SOFT1}) {
			int water = game.nozzleLife;
			Phone.press(key);
			assertTrue("the gauge drains", game.nozzleLife < water);
		}
		int water = game.nozzleLife;
		Phone.waitFor("the gauge to refill", () -> game.nozzleLife > water);

		byte[] fires = game.fireAnim.clone();
		Phone.waitFor("the fires to flicker", () -> !java.util.Arrays.equals(fires, game.fireAnim));
		int[] standing = {-1};
		Phone.waitFor("a girl in a window", () -> (standing[0] = Phone.standing()) >= 0);
		int j = standing[0];
		assertTrue(game.girlWind[j] >= 0 && game.girlWind[j] < 4);
		// Remembers the vibration count, so the vibration read after she leaves is the first new
		// one.
		int life = game.life, vibrations = Phone.vibrations.size();
		Phone.waitFor("her to leave", () -> !game.girlDraw[j]);
		assertEquals(life - 1, game.life);
		assertEquals(200, (int) Phone.vibrations.get(vibrations));
	}
}
