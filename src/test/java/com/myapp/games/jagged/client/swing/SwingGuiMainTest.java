/*
 * Tests the Swing client end to end: the game window started by SwingGuiMain, the launcher's loop
 * ending when its window closes, and soldier images loading from a jar in a separate JVM. launch
 * blocks its calling thread until the loop ends, so the game loops run on daemon threads. The
 * tests poll for the window and the game state with await.
 */
package com.myapp.games.jagged.client.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.framework.awt.AWTGame;
import com.myapp.games.framework.awt.AWTGameLauncher;
import com.myapp.games.jagged.client.swing.components.SoldierLabel;
import com.myapp.games.jagged.client.swing.utils.RenderUtil;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Realm;
import com.myapp.games.jagged.model.Soldier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwingGuiMainTest {

	@Test
	void windowPlaysTeamAsTurnThenAwaitsThePlayerWithTeamBShown() throws Exception {
		Thread gameLoop = new Thread(() -> SwingGuiMain.main(new String[0]), "game loop");
		gameLoop.setDaemon(true);
		gameLoop.start();

		await(() -> findWindow().isPresent());
		JFrame window = findWindow().get();
		// The window's game panel is the first component of its content pane, and through it the
		// test reaches the controller and the player's client.
		MainGamePanel panel = (MainGamePanel) window.getContentPane().getComponent(0);
		GameController controller = panel.getGame().getController();
		GameClient player = panel.getGame().getClient();
		// Team A acts first, so this waits until its turn has passed and the player holds the
		// callback.
		await(() -> controller.getActingTeam() == player.getTeam() && player.getCallback() != null);
		assertEquals("B", player.getTeam().getName());

		List<String> labels = new ArrayList<>();
		for (SoldierLabel label : find(window, SoldierLabel.class)) {
			// Only the first word of each label is compared, in the order the depth-first search
			// in find returns them.
			labels.add(label.getText().split(" ")[0]);
		}
		assertEquals(List.of("b0", "b1"), labels);

		SectorPanel sectorPanel = find(window, SectorPanel.class).get(0);
		BufferedImage image = new BufferedImage(sectorPanel.getWidth(), sectorPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event thread, with the clip set to the whole image so the full
		// panel area is painted.
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = image.getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			sectorPanel.paint(g);
		});
		int blue = Realm.BLUE.getColor().getRGB();
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		// Only pixels exactly equal to the blue realm colour count.
		long bluePixels = Arrays.stream(pixels).filter(p -> p == blue).count();
		assertTrue(bluePixels > 0, "team B's soldiers are drawn");
		// Disposing makes the window undisplayable, which ends the launcher's loop on the daemon
		// thread.
		window.dispose();
	}

	@Test
	void closingTheWindowEndsTheGameLoop() throws Exception {
		JPanel ui = new JPanel();
		AWTGame game = new AWTGame() {
			@Override
			protected void executeGameLogic(long gameTimeNow, long gameTimeDelta) {
			}

			@Override
			public JComponent getUIComponent() {
				return ui;
			}

			@Override
			public boolean isExitGame() {
				// The game never asks to exit, so only closing the window can end the loop.
				return false;
			}
		};
		game.setExecutionDelay(10);
		Thread gameLoop = new Thread(() -> new AWTGameLauncher(game).launch(), "game loop");
		gameLoop.setDaemon(true);
		gameLoop.start();

		await(ui::isShowing);
		JFrame window = (JFrame) SwingUtilities.getWindowAncestor(ui);
		// The closing event triggers the frame's dispose-on-close. After that isDisplayable is
		// false, so the loop stops and launch returns.
		SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		gameLoop.join(5_000);
		assertFalse(gameLoop.isAlive(), "the game loop still runs");
	}

	/** loads a soldier image as the window does */
	public static class LoadSoldierImage {
		/**
		 * Runs in its own JVM, started by the jar test, so the image is looked up on the class
		 * path given there.
		 */
		public static void main(String[] args) {
			new RenderUtil().getSoldierImage(Soldier.Posture.STANDING, Location.SOUTH);
		}
	}

	@Test
	void soldierImagesAlsoLoadFromAJar(@TempDir Path dir) throws Exception {
		String image = Soldier.Posture.STANDING.dirName + Location.SOUTH.getShortCut() + ".png";
		Path jar = dir.resolve("images.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry(image));
			out.write(Files.readAllBytes(Path.of("target/classes", image)));
		}
		// the jar comes first on the class path, so the image is found in it
		String classPath = jar + File.pathSeparator + System.getProperty("java.class.path");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", classPath, LoadSoldierImage.class.getName())
				.redirectErrorStream(true).start();
		// The output, with errors merged in, is read to its end before waiting, so a full pipe
		// cannot block the child process. It also serves as the failure message.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	private static Optional<JFrame> findWindow() {
		// Frame.getFrames also returns frames left by earlier tests, so only a showing frame with
		// the game's title counts.
		return Stream.of(Frame.getFrames())
				.filter(f -> "Java Jagged".equals(f.getTitle()) && f.isShowing())
				.map(f -> (JFrame) f)
				.findFirst();
	}

	/**
	 * Collects matching components depth first, each parent before its children, in the order the
	 * containers hold them.
	 */
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Container) {
				result.addAll(find((Container) child, type));
			}
		}
		return result;
	}

	/**
	 * Polls every 50 ms and fails once 30 seconds pass without the condition holding.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "not reached in time");
			Thread.sleep(50);
		}
	}
}
