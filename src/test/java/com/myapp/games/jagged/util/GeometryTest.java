/*
 * Tests Geometry on a 5-row by 7-column sector with bushes at (1,1) and (1,4) and a wall at (3,3).
 * It covers the tiles on a line of sight, how much of that line is clear, how visibility falls off
 * with facing direction, and the shortest turn between directions.
 */
package com.myapp.games.jagged.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.assets.Bush;
import com.myapp.games.jagged.model.assets.Wall;

import java.util.List;

import org.junit.jupiter.api.Test;

class GeometryTest {
	private final Sector sector = new SectorBuilder().withRows(5).withCols(7)
			.withBarrier(1, 1, new Bush())
			.withBarrier(1, 4, new Bush())
			.withBarrier(3, 3, new Wall())
			.buildController().getSector();

	private Tile tile(int row, int col) {
		return sector.getTile(row, col);
	}

	@Test
	void lineOfSightIsClearedOnlyByWhatStandsBetween() {
		List<Tile> line = Geometry.getLineOfSightTiles(sector, tile(1, 0), tile(1, 6));
		// The line includes both end tiles: columns 0 through 6 give 7 tiles.
		assertEquals(7, line.size());
		assertEquals(tile(1, 0), line.get(0));
		assertEquals(tile(1, 6), line.get(6));

		// Row 0 holds no barriers, so the view along it is fully clear.
		assertEquals(1.0, Geometry.getLineOfSightClearness(tile(0, 0), tile(0, 6), sector), 1e-9);
		// the bush next to the viewer is looked over, the one further on hides 70%
		assertEquals(0.3, Geometry.getLineOfSightClearness(line), 1e-9);
		// The wall on row 3 blocks the view completely.
		assertEquals(0.0, Geometry.getLineOfSightClearness(tile(3, 0), tile(3, 6), sector), 1e-9);
	}

	@Test
	void visibilityFadesAwayFromTheFacingDirection() {
		Soldier s = new Soldier("s");
		s.setTileCentered(tile(2, 2));
		Tile east = tile(2, 5);

		// The target lies due east: facing 45 degrees off gives 0.85, 90 degrees off gives 0.65,
		// and anything further gives 0.
		double[] expected = {1.0, 0.85, 0.65, 0, 0};
		Location[] faces = {Location.EAST, Location.NORTH_EAST, Location.NORTH, Location.NORTH_WEST, Location.WEST};
		for (int i = 0; i < faces.length; i++) {
			s.setFacingDirection(faces[i]);
			assertEquals(expected[i], Geometry.getVisibiliyFactor(s, east, sector), 1e-9, faces[i].name());
		}
		s.setFacingDirection(Location.NORTH);
		// At 90 degrees off the factor is still above zero and row 2 holds no barrier, so the tile
		// counts as visible.
		assertTrue(Geometry.isTileVisible(s, east, sector));
		s.setFacingDirection(Location.SOUTH_EAST);
		// The diagonal from (2,2) to (4,4) passes through the wall at (3,3).
		assertFalse(Geometry.isTileVisible(s, tile(4, 4), sector), "behind the wall");
	}

	@Test
	void rotationTurnsTheShorterWay() {
		// The list holds only the directions between start and target, with neither end included.
		// NORTH to SOUTH_EAST turns through NORTH_EAST and EAST, three steps instead of five the
		// other way.
		assertEquals(List.of(Location.NORTH_EAST), Geometry.getRotationSteps(Location.EAST, Location.NORTH));
		assertEquals(List.of(Location.NORTH_EAST, Location.EAST), Geometry.getRotationSteps(Location.NORTH, Location.SOUTH_EAST));
		assertEquals(List.of(Location.SOUTH_EAST), Geometry.getRotationSteps(Location.EAST, Location.SOUTH));
	}
}
