/*
 * Help is longer than the screen and scrolls. '8' and DOWN each add one to the top line, '2' and
 * UP each take one away, and it stops at 1. Any of '5', fire or either soft key closes it.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ListsTest {
	static String title() {
		// The title is the text between the first row's start and end columns, both included.
		return String.valueOf(Univer.list, Univer.cl[0][1], Univer.cl[0][2] - Univer.cl[0][1] + 1).trim();
	}

	@Test
	public void helpScrollsAndAboutOpensAndBothClose() throws Exception {
		Phone.start(Phone.SOFT2);
		Phone.choose(Game.sp[4]);
		Phone.waitFor("help", () -> Game.reader && Univer.list != null);
		assertEquals("Помощь", title());
		assertFalse("longer than the screen", Univer.listLastLine);
		Phone.press('8', Phone.DOWN);
		assertEquals(3, Univer.listL);
		Phone.press('2');
		assertEquals(2, Univer.listL);
		Phone.press(Phone.UP, Phone.UP);
		assertEquals(1, Univer.listL);
		for (int key : new int[] {'5', Phone.FIRE, Phone.SOFT1, Phone.SOFT2}) {
			Phone.press(key);
			Phone.waitFor("the main menu", () -> Game.mainMenu);
			Phone.choose(Game.sp[5]);
			Phone.waitFor("about", () -> Game.reader && Univer.list != null);
			assertEquals("Об игре", title());
		}
	}
}
