/*
 * Creates one GameScene on first start, shows it and starts it; pause, destroy and quit forward to
 * that scene.
 */
package ToCARD3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScene;

public class ToCARD3_2 extends MIDlet {

	private ToCARD3_2 app = null;
	private GameScene gameScene = null;

	public ToCARD3_2() {
		app = this;
	}

	public final void startApp() {
		// startApp runs again after each resume, so the null check keeps the existing scene
		// instead of building another.
		if(gameScene == null) {
			gameScene = new GameScene(app);
			gameScene.attach(app);
			Display.getDisplay(this).setCurrent(gameScene);
			gameScene.start();
		}
	}

	public final void destroyApp(boolean unconditional) {
		gameScene.dispose();
	}

	public final void pauseApp() {
		gameScene.requestPause();
	}

	public final void quitApp() {
	  	app.destroyApp(false);
	   	app.notifyDestroyed();
	   	app = null;
	}
}
