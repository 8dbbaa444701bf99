/*
 * Answering no leaves sound off with no players loaded. Turning sound on loads them and starts the
 * menu tune, and turning it off stops the tune. vibro reaches the device only while vibration is
 * on; the vibrations list records each call that does.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest {
	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		Game game = Phone.start(Phone.SOFT2);
		assertFalse("no is silent", Game.sound);
		assertNull(Snd2.snd2);
		Phone.choose(Game.sp[3]);
		Phone.choose(Game.sp[7]);
		assertTrue(Game.sound);
		// Once sound is on, the first settings item becomes the one that turns it off.
		assertEquals(Game.sp[6], Phone.item(0));
		Phone.waitFor("the menu tune", () -> Snd2.snd2 != null && Snd2.snd2.players[Game.menuTune].getState() == Player.STARTED);
		Phone.choose(Game.sp[6]);
		assertFalse(Game.sound);
		assertNotEquals(Player.STARTED, Snd2.snd2.players[Game.menuTune].getState());

		Phone.choose(Game.sp[8]);
		Phone.choose(Game.sp[11]);
		Phone.choose(Game.sp[4]);
		Phone.waitFor("help", () -> Game.reader);
		assertFalse(Game.vibro);
		// With vibration off this call must leave the recorded vibrations empty.
		game.vibro(10, 200);
		assertTrue(Phone.vibrations.isEmpty());
		Phone.press('5');
		Phone.choose(Game.sp[3]);
		Phone.choose(Game.sp[9]);
		Phone.choose(Game.sp[11]);
		Phone.choose(Game.sp[5]);
		Phone.waitFor("about", () -> Game.reader);
		assertTrue(Game.vibro);
		game.vibro(10, 200);
		assertEquals(200, (int) Phone.vibrations.get(0));
	}
}
