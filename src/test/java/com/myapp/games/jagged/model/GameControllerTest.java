/*
 * Tests the controller's turns and combat with two idle clients that act only through their
 * callbacks, while playUntil advances game time. It checks that turns pass from team to team and
 * refill the AP, that a killing shot records the death and ends the game with a winner, and how
 * soldiers face at the start.
 */
package com.myapp.games.jagged.model;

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
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.Movement;

import java.util.List;

import org.junit.jupiter.api.Test;

class GameControllerTest {
	private final IdleClient clientA = new IdleClient();
	private final IdleClient clientB = new IdleClient();

	@Test
	void turnsRotateAndEachNewTurnRefillsTheAp() {
		GameController c = twoSoldiers(new SectorBuilder().withRows(5).withCols(5), clientA, clientB);
		Soldier a = soldier(c, 0);
		Soldier b = soldier(c, 1);

		playUntil(c, () -> awaitsInput(c, clientA));
		assertSame(c.getTeams().get(0), c.getActingTeam());
		assertEquals(25, a.getAP().getValue());

		// an action does not end the turn: the team goes on with the AP left
		clientA.getCallback().act(new Movement(c, a, c.getSector().getTile(0, 1)), clientA);
		playUntil(c, () -> awaitsInput(c, clientA));
		assertSame(c.getTeams().get(0), c.getActingTeam());
		// The step east costs 2 / 0.85 = 2.4 AP, rounded up to 3, and the turn adds 1.
		assertEquals(25 - 3 - 1, a.getAP().getValue(), "one step, and a turn from the centre to the east");

		clientA.getCallback().done(clientA);
		playUntil(c, () -> awaitsInput(c, clientB));
		assertSame(c.getTeams().get(1), c.getActingTeam());
		// Ending its turn takes the callback away from team A, so it cannot act during team B's
		// turn.
		assertNull(clientA.getCallback());
		assertEquals(25, b.getAP().getValue());

		clientB.getCallback().done(clientB);
		playUntil(c, () -> awaitsInput(c, clientA));
		// Team A gets its AP back at its next turn, though it spent 4 in the first one.
		assertEquals(25, a.getAP().getValue());
	}

	@Test
	void aKillingShotRemovesTheVictimAndDecidesTheWinner() {
		GameController c = twoSoldiers(new SectorBuilder().withRows(3).withCols(6), clientA, clientB);
		Soldier a = soldier(c, 0);
		Soldier b = soldier(c, 1);
		Team teamB = b.getTeam();
		playUntil(c, () -> awaitsInput(c, clientA));
		Tile victimTile = b.getTile();
		// The test weapon and top marksmanship set the shot up to kill. If b lived, no winner
		// would be found and playUntil would fail after 30 seconds.
		a.setEquippedWeapon(Weapon.getWeaponForTests(20));
		a.getMarksmanshipForEditing().setToMax();

		clientA.getCallback().act(new Attack(c, a, b), clientA);
		playUntil(c, c::isWinnerDetermined);

		assertTrue(b.isDead());
		assertTrue(teamB.getMembers().isEmpty());
		assertEquals(List.of(b), teamB.getDeadMembers());
		assertSame(teamB, b.getDeathStats().getTeamPlayedFor());
		assertSame(a, b.getDeathStats().getKilledBy());
		assertSame(victimTile, b.getDeathStats().getDiedAt());
		// The dead soldier leaves both its team's members and its tile.
		assertFalse(victimTile.hasSoldier());
		assertEquals(List.of(a.getTeam()), c.getWinners());
	}

	@Test
	void soldiersStartFacingTheSectorCentre() {
		// the window's sector, wider than tall
		GameController c = twoSoldiers(new SectorBuilder().withRows(16).withCols(25), clientA, clientB);
		// startBattle alone sets the facing; no game time has to pass.
		c.startBattle();

		assertEquals(Location.SOUTH_EAST, soldier(c, 0).getFace());
		assertEquals(Location.NORTH_WEST, soldier(c, 1).getFace());
	}
}
