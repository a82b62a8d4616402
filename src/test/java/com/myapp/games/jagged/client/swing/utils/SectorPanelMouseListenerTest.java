/*
 * Drives the sector panel's mouse listener with synthetic events on a 3 by 20 sector. Hovering a
 * tile previews a move or an attack onto it, a left click selects a soldier or carries out the
 * preview, and a right click switches the mode. Team A is an idle client whose turn the test ends
 * by hand, and team B is the Swing player.
 */
package com.myapp.games.jagged.client.swing.utils;

import static com.myapp.games.jagged.GameDriver.awaitsInput;
import static com.myapp.games.jagged.GameDriver.playUntil;
import static com.myapp.games.jagged.GameDriver.soldier;
import static com.myapp.games.jagged.GameDriver.twoSoldiers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.myapp.games.jagged.GameDriver.IdleClient;
import com.myapp.games.jagged.client.swing.SwingClient;
import com.myapp.games.jagged.client.swing.SwingGame;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Config;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

class SectorPanelMouseListenerTest {
	private final IdleClient clientA = new IdleClient();
	private final SwingClient player = new SwingClient();
	private final GameController c = twoSoldiers(new SectorBuilder().withRows(3).withCols(20), clientA, player);
	private final JComponent panel = new SwingGame(c, player).getUIComponent();
	private final GuiInteractions interactions = (GuiInteractions) panel;
	private final SectorPanelMouseListener listener = new SectorPanelMouseListener(interactions, player, c);

	private void hover(Tile tile) {
		// Mouse coordinates are the tile centre, in tile units, scaled by the configured pixels
		// per tile, so they depend on the zoom left in Config.
		int ppt = Config.get().getPixelsPerTile();
		int x = (int) (tile.getCenter().getX() * ppt);
		int y = (int) (tile.getCenter().getY() * ppt);
		// entering the tile is enough to preview the move or attack onto it
		listener.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false, MouseEvent.NOBUTTON));
	}

	private void click(int button) {
		// Every click carries position (0, 0), so what it acts on comes from the hover before it.
		listener.mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, button));
	}

	@Test
	void clicksSelectASoldierWalkItAndShoot() {
		playUntil(c, () -> awaitsInput(c, clientA));
		clientA.getCallback().done(clientA);
		playUntil(c, () -> awaitsInput(c, player));
		Soldier a = soldier(c, 0);
		Soldier b = soldier(c, 1);
		SelectionModel selection = interactions.getSelectionModel();

		hover(b.getTile());
		click(MouseEvent.BUTTON1);
		assertSame(b, selection.getSelectedMember());

		Tile destination = c.getSector().getTile(2, 17);
		hover(destination);
		assertSame(destination, selection.getOngoingMovementDestination());
		click(MouseEvent.BUTTON1);
		assertInstanceOf(Movement.class, c.getExecutedActions().get(0));
		playUntil(c, () -> awaitsInput(c, player));
		assertSame(destination, b.getTile());
		// From column 19 to column 17 is two steps, 2 × 2 / 0.85 = 4.7 AP, rounded up to 5.
		assertEquals(25 - 5, b.getAP().getValue());

		click(MouseEvent.BUTTON3);
		assertEquals(SelectionModel.SelectionMode.ATTACK, selection.getMode());
		// a is moved close to b, so that hovering a's tile previews an attack on it.
		a.setTileCentered(c.getSector().getTile(0, 15));
		hover(a.getTile());
		assertSame(a, selection.getOngoingAttack().getVictim());
		click(MouseEvent.BUTTON1);
		// The click hands the attack to the controller as its current action.
		assertInstanceOf(Attack.class, c.getExecutedActions().get(0));
		playUntil(c, () -> awaitsInput(c, player));
		// the shot, and a turn towards the north-west
		assertEquals(25 - 5 - 11, b.getAP().getValue());
	}
}
