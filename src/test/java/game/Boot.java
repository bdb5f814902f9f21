package game;

import java.io.File;

/** Boots game.GameMIDlet once, headless, inside MicroEmulator, on the test's own classes. */
final class Boot {
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
					new File("game.jad").getAbsolutePath(), "game.GameMIDlet" });
		}
	}

	/** Waits until the condition holds, up to ten seconds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
