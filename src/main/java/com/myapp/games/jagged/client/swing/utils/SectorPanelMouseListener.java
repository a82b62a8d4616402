/*
 * Turns mouse input over the sector view into selection changes and GUI events. Mouse movement
 * records the hovered tile and soldier in the shared SelectionModel and, while a living soldier is
 * selected, previews an attack or a move towards the hovered tile. Clicks then act on that stored
 * state rather than on the click position, so mouseClicked depends on mouseMoved having run. Right
 * click cycles the mode, left click continues a planned move, submits an attack or selects an own
 * soldier. Middle-button drag pans and the wheel zooms, both as events fired through
 * GuiInteractions.
 */
package com.myapp.games.jagged.client.swing.utils;

import com.myapp.games.jagged.model.ClientCallback;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SectorPanelMouseListener extends MouseAdapter {

	private static final Logger logger = Logger.getLogger(SectorPanelMouseListener.class);

	/**
	 * Screen position of the last drag step; non-null only while a middle-button drag is under
	 * way.
	 */
	private Point draggingFrom = null;
	private final GameClient client;
	private final GuiInteractions interactions;
	private final GameController controller;
	private final SelectionModel selection;

	public SectorPanelMouseListener(GuiInteractions ggi, GameClient client, GameController controller) {
		this.client = client;
		this.controller = controller;
		this.interactions = ggi;
		this.selection = ggi.getSelectionModel();
	}

	public void mouseMoved(MouseEvent e){
		Point2D gamePosition = interactions.getRenderUtil().toGamePosition(e.getPoint());
		Tile hovered = this.controller.getSector().getTileSafe(gamePosition);
		// getTileSafe gives null outside the sector, and the hover state is then cleared.
		if (hovered == null){
			// moved outside of the sector
			this.selection.setHoveredTile(null);
			this.selection.setHoveredSoldier(null);
			this.interactions.adjustCursor();
			return;
		}
		else if (!hovered.equals(this.selection.getHoveredTile())){
			// Reached only when the tile changes, so the hover event fires once per tile, not on
			// every pixel of movement.
			Soldier soldier = hovered.getSoldier();
			this.selection.setHoveredTile(hovered);
			this.selection.setHoveredSoldier(soldier);
			this.interactions.fireEvent(GuiInteractions.EventType.SOLDIER_HOVERED);
		}

		Soldier selectedMember = this.selection.getSelectedMember();
		if (selectedMember == null){
			// no soldier selected -> nothing else to do here
			this.interactions.adjustCursor();
			return;
		}

		if (selectedMember.isDead()){
			// deselect if that soldier dies in between
			this.selection.setSelectedMember(null);
			this.selection.setOngoingAttack(null);
			return;
		}

		Tile selectedMemberTile = selectedMember.getTile();
		// Another tile is a target. In ATTACK mode only a soldier of a different realm yields an
		// attack, and any other tile clears it. In MOVE mode a preview is set only if the move is
		// technically possible; otherwise the previous preview stays.
		if (selectedMemberTile != hovered) {
			if (this.selection.getMode() == SelectionModel.SelectionMode.ATTACK){
				Soldier mouseSoldier = hovered.getSoldier();
				if (mouseSoldier != null && mouseSoldier.getRealm() != selectedMember.getRealm()) {
					Attack attack = new Attack(this.controller, selectedMember, mouseSoldier);
					this.selection.setOngoingAttack(attack);
				}
				else {
					this.selection.setOngoingAttack(null);
				}
			}
			else if (this.selection.getMode() == SelectionModel.SelectionMode.MOVE) {
				Movement m = new Movement(this.controller, selectedMember, hovered);
				if (m.isPossibleTechnically()) {
					this.selection.setOngoingMovement(selectedMember, hovered);
					logger.debug("Ongoing Path: " + m.findPath().stream().map(Tile::toPosString).collect(Collectors.joining(", ")));
				}
			}
			return;
		}

		// Hovering the selected soldier's own tile points an existing preview at that tile, if
		// that move is still possible.
		if (this.selection.hasOngoingMovement()){
			Soldier actor = this.selection.getOngoingMovementActor();
			Movement m = new Movement(this.controller, actor, hovered);
			if (m.isPossibleTechnically()){
				this.selection.setOngoingMovement(actor, hovered);
			}
		}

	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A second press during a drag cancels it; only the middle button starts one.
		if (this.draggingFrom != null){
			this.draggingFrom = null;
		}
		else if (e.getButton() == MouseEvent.BUTTON2){
			this.draggingFrom = e.getLocationOnScreen();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (this.draggingFrom != null){
			Point locationOnScreen = e.getLocationOnScreen();
			// Old minus new position, so dragging 10 pixels right gives deltaX -10; the origin
			// moves on each step, so deltas are incremental.
			int deltaX = this.draggingFrom.x - locationOnScreen.x;
			int deltaY = this.draggingFrom.y - locationOnScreen.y;
			this.interactions.fireEvent(GuiInteractions.EventType.PAN_SECTOR_VIEW, deltaX, deltaY);
			draggingFrom = locationOnScreen;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		draggingFrom = null;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int steps = e.getWheelRotation();
		if (steps == 0){
			 return;
		 }

		int currentPpt = Config.get().getPixelsPerTile();
		// Negative rotation zooms in by 20 percent, at least one pixel, capped at 300; positive
		// zooms out by 20 percent, at least one pixel, floored at 1. Example: 40 becomes 48 or 32,
		// and 3 zoomed in becomes 4.
		int zoomedPpt = steps < 0
				? Math.min(300, Math.max(currentPpt + 1, Geometry.round(1.2 * currentPpt)))
				: Math.max(1, Math.min(currentPpt -1, Geometry.round(0.8 * currentPpt)));
		// Already at a limit, so no event is sent.
		if (currentPpt == zoomedPpt){
			return;
		}
		interactions.fireEvent(GuiInteractions.EventType.ZOOM_SECTOR_VIEW,zoomedPpt, e.getPoint());
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		interactions.adjustCursor();
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}


	public void mouseClicked(MouseEvent e){
		// Uses the tile stored by mouseMoved; with no hovered tile the click is dropped without
		// logging.
		Tile tileUnderMousePos = selection.getHoveredTile();
		if (tileUnderMousePos == null){
			return;
		}
		SelectionModel.SelectionMode mode = this.selection.getMode();
		if (e.getButton() == MouseEvent.BUTTON3) {
			selection.toggleMode();
			interactions.adjustCursor();
			return;
		}
		else if (e.getButton() == MouseEvent.BUTTON1){
			ClientCallback callback = this.client.getCallback();
			if (mode == SelectionModel.SelectionMode.MOVE){
				if (this.selection.hasOngoingMovement()) {
					Soldier actor = this.selection.getOngoingMovementActor();
					Tile dest = this.selection.getOngoingMovementDestination();
					// Continues only when the preview belongs to the selected soldier, is still
					// possible and a handler accepted the event; otherwise the click falls through
					// to selection.
					if (actor == this.selection.getSelectedMember() &&
							new Movement(this.controller, actor, dest).isPossibleTechnically() &&
							this.interactions.fireEvent(GuiInteractions.EventType.CONTINUE_PLANNED_MOVE, actor, dest)){
						return;
					}
				}
				// else: fallback to select a soldier
			}
			else if (mode == SelectionModel.SelectionMode.ATTACK) {
				Attack activeAttack = this.selection.getOngoingAttack();
				if (callback != null && activeAttack != null && activeAttack.isPossible()){
					logger.debug("Submitting attack action: " + activeAttack);
					// Submits a copy and keeps the ongoing attack, so another click submits it
					// again.
					callback.act(new Attack(activeAttack), client);
					this.selection.setOngoingAttack(activeAttack);
					return;
				}
				// else: fallback to select a soldier
			}

			// fallback
			Soldier mousePosSoldier = tileUnderMousePos.getSoldier();
			if (mousePosSoldier != null) {

				Team team = this.controller.getTeam(this.client);
				// Only soldiers of the client's own team are selected; others fall through to the
				// warning.
				if (Objects.equals(team, mousePosSoldier.getTeam())) {
					selection.setSelectedMember(mousePosSoldier);
					this.selection.setOngoingAttack(null);
					Tile plannedDestination = mousePosSoldier.getPlannedDestination();
					Movement mv = null;
					// Restores the preview towards the soldier's planned destination when that
					// move is still possible; otherwise clears it.
					if (plannedDestination != null){
						Movement m = new Movement(this.controller, mousePosSoldier, plannedDestination);
						if (m.isPossibleTechnically()){
							mv = m;
						}
					}
					if (mv == null){
						this.selection.setOngoingMovement(null, null);
					}
					else {
						this.selection.setOngoingMovement(mousePosSoldier, plannedDestination);
					}
					logger.info("Soldier selected: " + mousePosSoldier);
					return;
				}
			}
		}
		// Reached by other buttons and by left clicks that neither moved, attacked nor selected an
		// own soldier.
		logger.warn("Received a mouse klick that was not handled " + e);
	}

}
