/*
 * Checks that toggleMode cycles a selection model from move to attack to no mode and back to move.
 * It also checks what each mode holds: the ongoing movement, and the line of sight from the
 * selected soldier's tile to the hovered tile.
 */
package com.myapp.games.jagged.client.swing.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.myapp.games.jagged.client.swing.utils.SelectionModel.SelectionMode;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;

import org.junit.jupiter.api.Test;

class SelectionModelTest {

	@Test
	void rightClicksCycleMoveAttackAndNoMode() {
		SelectionModel selection = new SelectionModel();
		Tile here = new Tile(0, 0, 1);
		Tile there = new Tile(0, 1, 1);
		Soldier s = new Soldier("s");
		s.setTile(here);
		selection.setSelectedMember(s);
		selection.setHoveredTile(there);
		selection.setOngoingMovement(s, there);
		assertEquals(SelectionMode.MOVE, selection.getMode());
		assertNull(selection.getAttackLineOfSight());

		selection.toggleMode();
		assertEquals(SelectionMode.ATTACK, selection.getMode());
		assertFalse(selection.hasOngoingMovement());
		// Here the line of sight is just the two neighbouring tiles, from the soldier's tile to
		// the hovered one.
		assertArrayEquals(new Tile[] {here, there}, selection.getAttackLineOfSight());

		selection.toggleMode();
		assertEquals(SelectionMode.NONE, selection.getMode());
		assertNull(selection.getAttackLineOfSight());

		selection.toggleMode();
		assertEquals(SelectionMode.MOVE, selection.getMode());
		assertSame(s, selection.getOngoingMovementActor());
		// Back in move mode, the movement from s to the hovered tile is there again, even though
		// attack mode had dropped it.
		assertSame(there, selection.getOngoingMovementDestination());

		// selecting another soldier leaves the no-mode
		selection.toggleMode();
		selection.toggleMode();
		selection.setSelectedMember(new Soldier("other"));
		assertEquals(SelectionMode.MOVE, selection.getMode());
	}
}
