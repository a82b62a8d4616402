/*
 * Tests the main game panel against a real controller on a 3 by 20 sector, with team A played by
 * an idle client that the test ends by hand and team B by the Swing player. Turns advance through
 * nextPlayerTurn and game time through playUntil. Events go through the panel's fireEvent, whose
 * boolean result tells whether the panel took the event.
 */
package com.myapp.games.jagged.client.swing;

import static com.myapp.games.jagged.GameDriver.awaitsInput;
import static com.myapp.games.jagged.GameDriver.playUntil;
import static com.myapp.games.jagged.GameDriver.soldier;
import static com.myapp.games.jagged.GameDriver.twoSoldiers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.jagged.GameDriver.IdleClient;
import com.myapp.games.jagged.client.swing.utils.GuiInteractions.EventType;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.util.Config;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainGamePanelTest {
	private final IdleClient clientA = new IdleClient();
	private final SwingClient player = new SwingClient();
	private final GameController c = twoSoldiers(new SectorBuilder().withRows(3).withCols(20), clientA, player);
	private final MainGamePanel panel = (MainGamePanel) new SwingGame(c, player).getUIComponent();

	/**
	 * Ends the player's turn if it holds the callback. On the first call it does not, since team A
	 * acts first. Then team A's turn is ended, so each call leaves the player at the start of a
	 * fresh turn.
	 */
	private void nextPlayerTurn() {
		if (player.getCallback() != null) {
			player.getCallback().done(player);
		}
		playUntil(c, () -> awaitsInput(c, clientA));
		clientA.getCallback().done(clientA);
		playUntil(c, () -> awaitsInput(c, player));
	}

	@Test
	void aMoveTooFarWalksAsFarAsTheApAllowAndIsContinuedNextTurn() {
		nextPlayerTurn();
		Soldier b = soldier(c, 1);
		Tile destination = c.getSector().getTile(2, 0);

		assertTrue(panel.fireEvent(EventType.CONTINUE_PLANNED_MOVE, b, destination));
		playUntil(c, () -> awaitsInput(c, player));
		// 10 of the 19 tiles cost 24 of the 25 AP
		assertSame(c.getSector().getTile(2, 9), b.getTile());
		assertEquals(1, b.getAP().getValue());
		assertSame(destination, b.getPlannedDestination());
		assertFalse(panel.fireEvent(EventType.CONTINUE_PLANNED_MOVE, b, destination), "no AP for a step");

		nextPlayerTurn();
		assertTrue(panel.fireEvent(EventType.CONTINUE_PLANNED_MOVE, b, b.getPlannedDestination()));
		playUntil(c, () -> awaitsInput(c, player));
		assertSame(destination, b.getTile());
		assertNull(b.getPlannedDestination());
		// The remaining 9 tiles cost 9 × 2 / 0.85 = 21.2 AP, rounded up to 22, and reaching the
		// destination clears the planned move.
		assertEquals(25 - 22, b.getAP().getValue());
	}

	@Test
	void zoomingKeepsTheSpotUnderTheMouseAndPanningNeverShiftsTheSectorOffItsOrigin() throws Exception {
		JFrame window = new JFrame();
		window.add(panel);
		window.pack();
		JViewport viewport = Stream.of(panel.getComponents()).filter(x -> x instanceof JScrollPane)
				.map(x -> ((JScrollPane) x).getViewport()).findFirst().get();
		assertEquals(new Point(0, 0), viewport.getViewPosition());
		try {
			// zoom in from 45 to 54 px a tile at the bottom right corner of the 20x3 tiles
			SwingUtilities.invokeAndWait(() -> panel.fireEvent(EventType.ZOOM_SECTOR_VIEW, 54, new Point(890, 130)));
			// Validating on the event thread lays the scroll pane out again for the new sector
			// size before the view position is read.
			SwingUtilities.invokeAndWait(window::validate);
			// Zooming by 54 / 45 = 1.2 moves the spot under the mouse from (890, 130) to (1068,
			// 156), so the view is scrolled by the difference to keep that spot under the pointer.
			assertEquals(new Point(1068 - 890, 156 - 130), viewport.getViewPosition());

			// zoomed out, the sector is smaller than the view: a pan leaves it at its origin
			SwingUtilities.invokeAndWait(() -> panel.fireEvent(EventType.ZOOM_SECTOR_VIEW, 30, new Point(1068, 156)));
			SwingUtilities.invokeAndWait(window::validate);
			SwingUtilities.invokeAndWait(() -> panel.fireEvent(EventType.PAN_SECTOR_VIEW, 10, 10));
			assertEquals(new Point(0, 0), viewport.getViewPosition());
		} finally {
			// The zoom changes the pixel size held in the shared Config, so it is set back for the
			// other tests, which compute mouse positions from it.
			Config.get().setPixelsPerTileUnit(45);
			window.dispose();
		}
	}

	@Test
	void theSelectedSoldierIsStillPaintedAfterItsDeath() {
		nextPlayerTurn();
		Soldier b = soldier(c, 1);
		panel.getSelectionModel().setSelectedMember(b);
		b.die(soldier(c, 0));

		JFrame window = new JFrame();
		window.add(panel);
		window.pack();
		BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.paint(image.getGraphics());
		// The test passes if painting the panel with a dead soldier selected throws nothing; it
		// asserts nothing more.
		window.dispose();
	}
}
