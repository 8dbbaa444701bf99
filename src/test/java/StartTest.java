/*
 * Answering yes turns sound on and starts the menu tune. With no saved game, the main menu has six
 * items and starts with a new game.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
	@Test
	public void yesStartsTheMenuTuneAndShowsTheMainMenu() throws Exception {
		Game game = Phone.start(Phone.SOFT1);
		assertTrue(Game.sound);
		Phone.waitFor("the menu tune", () -> Snd2.snd2 != null && Snd2.snd2.players[Game.menuTune].getState() == Player.STARTED);
		assertEquals("six items while no game is saved", 6, Univer.vm[0][2]);
		assertEquals("Новая игра", Univer.vmStr[Univer.vmStringIndex((byte) 0)]);
		assertNotNull(game.nl);
	}
}
