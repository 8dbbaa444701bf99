/*
 * Opening the records before any game shows ten empty rows with a score of 0. It also leaves
 * record 1 of the top10 record store 100 bytes long.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class RecordsTest {
	@Test
	public void recordsShowTenEmptyRowsSavedToTop10() throws Exception {
		Phone.start(Phone.SOFT2);
		Phone.choose(Game.sp[12]);
		Phone.waitFor("the records", () -> Game.reader && Univer.list != null);
		String text = new String(Univer.list);
		assertTrue(text, text.startsWith(Game.sp[32] + "{|1. empty    0   {|2. empty    0   "));
		// The tenth row has no space after its number, so its name starts in the same column as
		// the others.
		assertTrue(text, text.contains("{|10.empty    0   }"));
		RecordStore rs = RecordStore.openRecordStore("top10", false);
		assertEquals(100, rs.getRecord(1).length);
		rs.closeRecordStore();
		Phone.press('5');
		Phone.waitFor("the main menu", () -> Game.mainMenu);
	}
}
