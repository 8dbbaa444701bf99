/*
 * Loads one prefetched MIDI player per sound in soundStart and later plays them one at a time.
 * sound stops every started player, rewinds the chosen one and starts it. Load or play failures
 * are swallowed, so a missing player just stays silent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sound (MMAPI) and vibration (MIDP 2.0): sounds 0..3 the hits, 4 level done, 5 the menu tune.
public class Snd2 {
	static Snd2 snd2;
	Player[] players = new Player[Game.menuTune + 1];

	static void soundStart(Game game) {
		Snd2 s = new Snd2();
		for(int i = 0; i <= Game.menuTune; i++) {
			try {
				s.players[i] = Manager.createPlayer(game.getClass().getResourceAsStream("/s" + i + ".mid"), "audio/midi");
				s.players[i].prefetch();
			}
			catch(Exception e) {}
		}
		// Set only after every player has been tried, so soundStop and soundClose see either null
		// or the full array.
		snd2 = s;
	}

	static void sound(int i) {
		soundStop();
		try {
			Player p = snd2.players[i];
			// A loop count of -1 repeats the menu tune without end; every other sound plays once.
			p.setLoopCount(i == Game.menuTune ? -1 : 1);
			p.setMediaTime(0);
			p.start();
		}
		catch(Exception e) {}
	}

	static void soundStop() {
		if(snd2 == null) return;
		for(int i = 0; i <= Game.menuTune; i++) {
			try {
				if(snd2.players[i].getState() == Player.STARTED) snd2.players[i].stop();
			}
			catch(Exception e) {}
		}
	}

	static void soundClose() {
		if(snd2 == null) return;
		for(int i = 0; i <= Game.menuTune; i++) {
			try {
				snd2.players[i].close();
			}
			catch(Exception e) {}
		}
		// Once this is null, soundStop and soundClose return at once until soundStart runs again.
		snd2 = null;
	}

	static void vibro(int rep, int dur) {
		Display.getDisplay(tr.instance).vibrate(dur);
	}
}
