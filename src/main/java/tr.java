import javax.microedition.midlet.MIDlet;

// The MIDlet: the class the host starts. It creates the Game and hands it the screen.
public class tr extends MIDlet {
	static tr instance;
	static Game gameClass;

	protected void startApp() {
		if(gameClass != null) return;
		instance = this;
		gameClass = new Game();
		gameClass.game_start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		gameClass.soundClose();
	}

	static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
