package com.myapp.games.jagged.client.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.jagged.client.swing.components.SoldierLabel;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Realm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SwingGuiMainTest {

	@Test
	void windowPlaysTeamAsTurnThenAwaitsThePlayerWithTeamBShown() throws Exception {
		Thread gameLoop = new Thread(() -> SwingGuiMain.main(new String[0]), "game loop");
		gameLoop.setDaemon(true);
		gameLoop.start();

		await(() -> findWindow().isPresent());
		JFrame window = findWindow().get();
		MainGamePanel panel = (MainGamePanel) window.getContentPane().getComponent(0);
		GameController controller = panel.getGame().getController();
		GameClient player = panel.getGame().getClient();
		await(() -> controller.getActingTeam() == player.getTeam() && player.getCallback() != null);
		assertEquals("B", player.getTeam().getName());

		List<String> labels = new ArrayList<>();
		for (SoldierLabel label : find(window, SoldierLabel.class)) {
			labels.add(label.getText().split(" ")[0]);
		}
		assertEquals(List.of("b0", "b1"), labels);

		SectorPanel sectorPanel = find(window, SectorPanel.class).get(0);
		BufferedImage image = new BufferedImage(sectorPanel.getWidth(), sectorPanel.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			Graphics g = image.getGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			sectorPanel.paint(g);
		});
		int blue = Realm.BLUE.getColor().getRGB();
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		long bluePixels = Arrays.stream(pixels).filter(p -> p == blue).count();
		assertTrue(bluePixels > 0, "team B's soldiers are drawn");
		window.dispose();
	}

	private static Optional<JFrame> findWindow() {
		return Stream.of(Frame.getFrames())
				.filter(f -> "Java Jagged".equals(f.getTitle()) && f.isShowing())
				.map(f -> (JFrame) f)
				.findFirst();
	}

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

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "not reached in time");
			Thread.sleep(50);
		}
	}
}
