/*
 * Holds the sector view's selection state: the selected soldier, the hovered tile and soldier, a
 * movement preview, an attack preview and a mode. Right clicks cycle the mode from MOVE to ATTACK
 * to NONE and back. The movement preview is an actor and destination pair that is either fully set
 * or fully null.
 */
package com.myapp.games.jagged.client.swing.utils;

import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Attack;

import org.apache.log4j.Logger;

public final class SelectionModel {

	private final static Logger logger = Logger.getLogger(SelectionModel.class);

	public static enum SelectionMode {
		MOVE, ATTACK, NONE;
	}

	private Soldier selectedMember;
	private Soldier ongoingMovementActor;
	private Tile ongoingMovementDestination;
	private Attack ongoingAttack;
	private SelectionMode mode = SelectionMode.MOVE;
	private Soldier hoveredSoldier = null;
	private Tile hoveredTile = null;

	/**
	 * Gives the start and end tile of the attack line, or null, and only in ATTACK mode. The
	 * ongoing attack's tiles take precedence; without one, the line runs from the selected
	 * soldier's tile to the hovered tile unless the two are equal.
	 */
	public Tile[] getAttackLineOfSight(){
		if (this.mode == SelectionMode.ATTACK){
			if (this.ongoingAttack != null){
				Tile actingFrom = this.ongoingAttack.getActingFrom();
				Tile targetTile = this.ongoingAttack.getTargetTile();
				if (actingFrom != null && targetTile != null){
					return new Tile[] {actingFrom, targetTile};
				}
			}
			else if (this.selectedMember != null && this.hoveredTile != null){
				Tile sTile = this.selectedMember.getTile();
				if (sTile != null && !this.hoveredTile.equals(sTile)){
					return new Tile[] {sTile, this.hoveredTile};
				}
			}
		}
		return null;
	}

	/**
	 * Each switch clears both previews, except that entering MOVE aims a new movement preview from
	 * the selected soldier at the hovered tile.
	 */
	public void toggleMode(){
		Soldier activeMember = getSelectedMember();
		switch (this.mode){
			case MOVE:
				this.mode = SelectionMode.ATTACK;
				this.setOngoingMovement(null, null);
				this.setOngoingAttack(null);
				break;
			case ATTACK:
				this.mode = SelectionMode.NONE;
				this.setOngoingAttack(null);
				this.setOngoingMovement(null, null);
				break;
			case NONE:
				this.mode = SelectionMode.MOVE;
				this.setOngoingAttack(null);
				this.setOngoingMovement(activeMember, activeMember == null ? null : hoveredTile);
				break;
		}
		logger.debug("Mode activated: " + this.mode);
	}

	public Soldier getSelectedMember() {
		return selectedMember;
	}

	public void setSelectedMember(Soldier newValue) {
		Soldier currentValue = selectedMember;
		this.selectedMember = newValue;
		// Selecting a different soldier, compared by identity, turns NONE into MOVE; other modes
		// stay.
		if (newValue != currentValue && mode == SelectionMode.NONE){
			this.mode = SelectionMode.MOVE;
		}
	}

	public void setOngoingMovement(Soldier soldier, Tile destination){
		// The pair rule is checked only when assertions are enabled.
		assert (soldier == null) == (destination == null) : "" + soldier + " " + destination;
		this.ongoingMovementDestination = destination;
		this.ongoingMovementActor = soldier;
	}

	public Tile getOngoingMovementDestination() {
		return ongoingMovementDestination;
	}

	public Soldier getOngoingMovementActor() {
		return ongoingMovementActor;
	}

	public boolean hasOngoingMovement(){
		// The actor alone decides; the asserts check that the destination matches.
		if (this.ongoingMovementActor == null){
			assert this.ongoingMovementDestination == null;
			return false;
		}
		else {
			assert this.ongoingMovementDestination != null;
			return true;
		}
	}

	public Attack getOngoingAttack() {
		return ongoingAttack;
	}

	public void setOngoingAttack(Attack attack){
		this.ongoingAttack = attack;
	}

	public SelectionMode getMode() {
		return mode;
	}

	public Tile getHoveredTile() {
		return hoveredTile;
	}

	public void setHoveredTile(Tile hoveredTile) {
		this.hoveredTile = hoveredTile;
	}

	public Soldier getHoveredSoldier() {
		return hoveredSoldier;
	}

	public void setHoveredSoldier(Soldier hoveredSoldier) {
		this.hoveredSoldier = hoveredSoldier;
	}
}
