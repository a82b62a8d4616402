/*
 * Tests an attack's range, AP cost and hit chance on a 4 by 14 sector. Row 1 has a tree at column
 * 3, row 2 a wall at column 3, and row 3 a bush right next to the shooter's column 0. Each attack
 * is built fresh after b is moved onto the chosen tile.
 */
package com.myapp.games.jagged.model.action;

import static com.myapp.games.jagged.GameDriver.soldier;
import static com.myapp.games.jagged.GameDriver.twoSoldiers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.jagged.GameDriver.IdleClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.assets.Bush;
import com.myapp.games.jagged.model.assets.Tree;
import com.myapp.games.jagged.model.assets.Wall;

import org.junit.jupiter.api.Test;

class AttackTest {
	private static final double MARKSMANSHIP = 0.85;

	private final GameController c = twoSoldiers(new SectorBuilder().withRows(4).withCols(14)
			.withBarrier(1, 3, new Tree())
			.withBarrier(2, 3, new Wall())
			.withBarrier(3, 1, new Bush()), new IdleClient(), new IdleClient());
	private final Soldier a = soldier(c, 0);
	private final Soldier b = soldier(c, 1);

	/** a shoots from the row's first tile at b on the given column */
	private Attack attack(int row, int col) {
		b.setTileCentered(c.getSector().getTile(row, col));
		return new Attack(c, a, b, c.getSector().getTile(row, 0));
	}

	@Test
	void aShotNeedsTheTargetInRangeAndApForShotAndTurn() {
		c.startBattle();
		a.getAP().setToMax();
		a.setFacingDirection(Location.EAST);

		Attack outOfRange = attack(0, 11);
		// isPossibleTechnically leaves the AP out, while isPossible also needs them. Here the
		// range alone rules the shot out.
		assertFalse(outOfRange.isPossibleTechnically());
		assertEquals(-1, outOfRange.getEstimatedDamage());

		Attack inRange = attack(0, 10);
		assertTrue(inRange.isPossible());
		assertEquals(20, inRange.getEstimatedDamage());
		// Facing east towards the target, the shot costs 10 AP with no turn.
		assertEquals(10, inRange.getApConsumption());

		a.setFacingDirection(Location.NORTH);
		a.getAP().setCurrentValue(10);
		Attack withTurn = attack(0, 10);
		assertEquals(11, withTurn.getApConsumption());
		assertTrue(withTurn.isPossibleTechnically());
		// Facing north, the turn to the east adds 1 AP. The 11 AP exceed the 10 left, so the shot
		// is technically possible but not affordable.
		assertFalse(withTurn.isPossible());
	}

	@Test
	void hitChanceFallsWithDistanceAndCover() {
		c.startBattle();

		// At three tiles the factor is the plain marksmanship. At six tiles it drops by a tenth,
		// and at ten tiles by three tenths.
		assertEquals(MARKSMANSHIP, attack(0, 3).getHitProbabilityFactor(), 1e-9);
		assertEquals(MARKSMANSHIP * 0.9, attack(0, 6).getHitProbabilityFactor(), 1e-9);
		assertEquals(MARKSMANSHIP * 0.7, attack(0, 10).getHitProbabilityFactor(), 1e-9);
		// a tree lets a quarter of the shots pass, and hides the target so much that the aim suffers
		assertEquals(MARKSMANSHIP * 0.9 * 0.25 * 0.5, attack(1, 6).getHitProbabilityFactor(), 1e-9);
		// The wall stops every shot.
		assertEquals(0, attack(2, 6).getHitProbabilityFactor(), 1e-9);
		// a low barrier right before the shooter is shot over
		assertEquals(MARKSMANSHIP * 0.9, attack(3, 6).getHitProbabilityFactor(), 1e-9);
	}
}
