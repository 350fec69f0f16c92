/*
 * MIDlet entry point: startApp builds a single GameCanvas on its first call, shows it and starts
 * its loop thread, and destroyApp stops the loop through canvas.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口 MIDlet：创建 GameCanvas，设为当前画面并启动其循环。
 */
public final class iApp extends MIDlet {
	static iApp app = null;
	GameCanvas canvas = null;

	public iApp() {
		app = this;
	}

	protected void startApp() {
		app = this;
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null)
			canvas.running = false;
	}
}
