/*
 * Tests how a movement finds its path, prices it in AP, trims it to the AP left, and stops when an
 * enemy comes into view. Each test begins with start, which plays until team A may act and then
 * places soldier a on a chosen tile facing east, with visibility recomputed there. Moves are
 * handed to the controller through the idle client's callback and played out with playUntil.
 */
package com.myapp.games.jagged.model.action;

import static com.myapp.games.jagged.GameDriver.awaitsInput;
import static com.myapp.games.jagged.GameDriver.playUntil;
import static com.myapp.games.jagged.GameDriver.soldier;
import static com.myapp.games.jagged.GameDriver.twoSoldiers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.jagged.GameDriver.IdleClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.assets.Wall;
import com.myapp.games.jagged.util.Geometry;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MovementTest {
	private final IdleClient clientA = new IdleClient();
	private final IdleClient clientB = new IdleClient();

	/** starts the battle and puts soldier a on the tile, facing east, with full AP */
	private GameController start(SectorBuilder sector, int row, int col) {
		GameController c = twoSoldiers(sector, clientA, clientB);
		playUntil(c, () -> awaitsInput(c, clientA));
		Soldier a = soldier(c, 0);
		a.setTileCentered(c.getSector().getTile(row, col));
		a.setFacingDirection(Location.EAST);
		// Visibility is recomputed for a's new tile, and the later checks on visible enemies rely
		// on it.
		c.updateVisibilityMapping(a);
		return c;
	}

	@Test
	void walkingCostsApByDistanceAndTurning() {
		GameController c = start(new SectorBuilder().withRows(3).withCols(6), 0, 0);
		Soldier a = soldier(c, 0);
		// Three straight tiles cost 3 × 2 / 0.85 = 7.1 AP, rounded up to 8. The two longer
		// diagonal steps come to 7 after the same division and rounding.
		Sector sector = c.getSector();

		// 2 AP a tile divided by the 0.85 agility, partial AP rounded up
		assertEquals(8, new Movement(c, a, sector.getTile(0, 3)).getApConsumption());
		// diagonal steps are longer, and turning to the first step costs 1 AP
		assertEquals(7 + 1, new Movement(c, a, sector.getTile(2, 2)).getApConsumption());

		// Carrying out the three-tile move spends the 8 AP priced above. a ends centred on the
		// tile, standing, with no planned destination left.
		clientA.getCallback().act(new Movement(c, a, sector.getTile(0, 3)), clientA);
		playUntil(c, () -> awaitsInput(c, clientA));
		assertSame(sector.getTile(0, 3), a.getTile());
		assertEquals(sector.getTile(0, 3).getCenter(), a.getPosition());
		assertEquals(Soldier.Posture.STANDING, a.getPosture());
		assertEquals(25 - 8, a.getAP().getValue());
		assertNull(a.getPlannedDestination());
	}

	@Test
	void aMoveTooLongForTheApIsTrimmedToTheLongestAffordablePart() {
		GameController c = start(new SectorBuilder().withRows(3).withCols(6), 0, 0);
		Soldier a = soldier(c, 0);
		a.getAP().setCurrentValue(5);
		Movement tooLong = new Movement(c, a, c.getSector().getTile(0, 5));

		assertFalse(tooLong.isPossible());
		assertTrue(tooLong.isPossibleTechnically());
		// With 5 AP, two tiles cost 4 / 0.85 = 4.7, rounded up to 5, and a third tile would bring
		// the cost to 8, so the trimmed move ends at column 2.
		Movement trimmed = tooLong.trimToAvailableAP();
		assertTrue(trimmed.isPossible());
		assertSame(c.getSector().getTile(0, 2), trimmed.getDestination());
		assertEquals(5, trimmed.getApConsumption());

		// A single tile already costs 3 AP, so with 1 AP there is no shorter move to trim to.
		a.getAP().setCurrentValue(1);
		assertNull(new Movement(c, a, c.getSector().getTile(0, 5)).trimToAvailableAP(), "not even one step");
	}

	@Test
	void pathsGoAroundBarriersWithoutCuttingTheirCorners() {
		GameController c = start(new SectorBuilder().withRows(3).withCols(5)
				.withBarrier(0, 2, new Wall()).withBarrier(1, 2, new Wall()), 0, 0);
		Soldier a = soldier(c, 0);
		Sector sector = c.getSector();

		// The walls at (0, 2) and (1, 2) leave only row 2 open in column 2.
		List<Tile> path = new Movement(c, a, sector.getTile(0, 4)).findPath();
		assertSame(sector.getTile(0, 0), path.get(0));
		assertSame(sector.getTile(0, 4), path.get(path.size() - 1));
		assertTrue(path.contains(sector.getTile(2, 2)), "through the gap: " + path);
		// Each consecutive pair of path tiles is checked, so no diagonal step passes a wall's
		// corner.
		for (int i = 1; i < path.size(); i++) {
			assertFalse(Geometry.isDiagonalCollision(path.get(i - 1), path.get(i)), path.toString());
		}
		assertFalse(new Movement(c, a, sector.getTile(1, 2)).isPossibleTechnically(), "onto a wall");
	}

	@Test
	void anEnemyComingIntoViewInterruptsTheWalkWhichCostsOnlyTheWalkedPart() {
		SectorBuilder sector = new SectorBuilder().withRows(5).withCols(9);
		// The wall fills row 1 from column 0 to column 5, which hides b at (0, 6) from a as a
		// walks along row 2.
		for (int col = 0; col <= 5; col++) {
			sector.withBarrier(1, col, new Wall());
		}
		GameController c = start(sector, 2, 0);
		Soldier a = soldier(c, 0);
		Soldier b = soldier(c, 1);
		b.setTileCentered(c.getSector().getTile(0, 6));
		c.updateVisibilityMapping(b);
		assertTrue(a.getVisibleEnemies().isEmpty(), "b stands behind the wall");

		// The whole way east to (2, 8) is 8 tiles, 16 / 0.85 = 18.8 AP, rounded up to the 19 named
		// below.
		clientA.getCallback().act(new Movement(c, a, c.getSector().getTile(2, 8)), clientA);
		playUntil(c, () -> awaitsInput(c, clientA));

		ActionInterrupt interrupt = c.getActionInterrupt();
		assertInstanceOf(ActionInterrupt.EnemySpottedInterrupt.class, interrupt);
		assertEquals(Set.of(b), ((ActionInterrupt.EnemySpottedInterrupt) interrupt).getSpotted());
		// b comes into view once a enters the first tile beyond the wall's end
		assertSame(c.getSector().getTile(2, 6), a.getTile());
		assertEquals(a.getTile().getCenter(), a.getPosition());
		assertTrue(a.getVisibleEnemies().contains(b));
		// 19 AP for the whole way, of which about 5.5 of 8 tiles were walked
		assertEquals(25 - 14, a.getAP().getValue());
	}
}
