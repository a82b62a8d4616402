/*
 * Finds a path of tiles with A*: calculatePath stores the endpoints under the object's lock, and
 * calc resets the shared maps, sorts the open list by walked plus straight-line distance, and
 * expands the best tile's walkable neighbours. It stops once a handled neighbour is the target,
 * and collectPath follows the recorded predecessors back to the start and reverses them. The
 * result is null when the target is blocked or the open list runs empty, and a one-tile list when
 * start equals target. setIgnoreSoldiers decides whether tiles holding soldiers count as blocked.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.util.Geometry;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AStarAlgo {

	/**
	 * Scores a tile as walked distance plus straight-line distance from its origin to the target's
	 * origin; walked 3 with 4 left scores 7 and sorts before walked 1 with 7 left, which scores 8.
	 * Scores closer than 0.001 count as equal, and every compared tile needs an entry in
	 * distancesFromStart.
	 */
	private class TileCmp implements Comparator<Tile> {

		@Override
		public int compare(Tile o1, Tile o2) {
			Point2D targetPos = targetTile.getOrigin();
			double targetStraight1 = targetPos.distance(o1.getOrigin());
			double targetStraight2 = targetPos.distance(o2.getOrigin());
			
			double alreadyWalked1 = distancesFromStart.get(o1);
			double alreadyWalked2 = distancesFromStart.get(o2);
			
			// A* heuristic:
			double distance1 = targetStraight1 + alreadyWalked1;
			double distance2 = targetStraight2 + alreadyWalked2;
			
			if (Math.abs(distance1 - distance2) < 0.001) {
				return 0;
			}
			
			if (distance1 < distance2) {
				return -1;
			}
			
			return 1;
		}
	}
	
	private TileCmp heuristic = new TileCmp();
	
	// input
	private Tile startTile; 
	private Tile targetTile;
	private boolean ignoreSoldiers = false;
	
	// position X is expected to be at way length of value distancesFromStart.get(X)  
	private final Map<Tile, Double> distancesFromStart = new HashMap<>();
	/**
	 * Open list of tiles still to expand; it is fully re-sorted on every loop pass.
	 */
	private final List<Tile> possibleTiles = new ArrayList<>();
	/**
	 * Best known predecessor of each reached tile; collectPath follows these links back to
	 * startTile.
	 */
	private final Map<Tile, Tile> previousTiles = new HashMap<>();
	
	public List<Tile> calculatePath(Tile fromTile, Tile toTile) {
		// The lock is needed because all search state sits in fields shared by every call on this
		// instance.
		synchronized (this) {
			this.startTile = fromTile;
			this.targetTile = toTile;
			
			return calc();
		}
	}
	
	private List<Tile> calc() {
		// Only the target is checked here; the start tile is never tested for barriers or
		// soldiers.
		if (!isTileWalkable(targetTile)) {
			// where do you want to be?!?
			return null;
		}

		distancesFromStart.clear();
		possibleTiles.clear();
		previousTiles.clear();
		
		distancesFromStart.put(startTile, Double.valueOf("0"));
		possibleTiles.add(startTile);
		
		if (targetTile == startTile) {
			return Collections.singletonList(startTile);
		}
		
		boolean found = false;
		
		while (!found) {
			if (possibleTiles.isEmpty()) {
				// failed to find a path
				return null;
			}
			
			// obtain next tile after heuristic
			possibleTiles.sort(heuristic);
			Tile bestGuess = possibleTiles.get(0);
			possibleTiles.remove(bestGuess);
			
			// fill set of free neigbours
			Set<Tile> neighbours = collectNeighbours(bestGuess);
			// handle each neighbour 
			for (Tile neighbour : neighbours) {
				// The loop ends the moment any neighbour update reaches the target, and the path
				// uses the predecessor recorded at that moment.
				if (handleNeighbour(neighbour, bestGuess)) {
					found = true;
					break;
				}
			}
		}
		
		return collectPath();
	}

	private boolean isTileWalkable(Tile t) {
		return !t.hasBarrier() &&
				(ignoreSoldiers || !t.hasSoldier());
	}

	/**
	 * Relies on an unbroken predecessor chain from target to startTile, which exists only after
	 * handleNeighbour has recorded the target.
	 */
	private List<Tile> collectPath() {
		List<Tile> path = new ArrayList<>();
		
		Tile t = targetTile;
		
		do {
			path.add(t);
			t = previousTiles.get(t);
		} while (t != startTile);
		
		path.add(t);
		
		// reverse path, the end is in the front
		java.util.Collections.reverse(path);
		return path;
	}

	/**
	 * A neighbour is kept only if it is walkable and Geometry finds no diagonal collision between
	 * from and it.
	 */
	private Set<Tile> collectNeighbours(Tile from) {
		return from.getNeighbours().stream()
				.filter(n ->
					// move only to *walkable* neighbours
					isTileWalkable(n) &&
					
					// and not through barrier corners
					!Geometry.isDiagonalCollision(from, n))
				.collect(Collectors.toSet());
	}
	
	/**
	 * @return target reached
	 */
	private boolean handleNeighbour(Tile hoodie, Tile prev) {
		Point2D prevAbsPos = prev.getOrigin();
		double prevWay = distancesFromStart.get(prev);
		
		double distance = hoodie.getOrigin().distance(prevAbsPos);
		
		// Walked length to the neighbour is the predecessor's length plus the origin-to-origin
		// step, so a walked 2.0 plus a step of 1.5 gives 3.5.
		double wayLength = distance + prevWay;

		Double oldLength = distancesFromStart.get(hoodie);
		// An equal length also replaces the predecessor, and a tile already in the open list is
		// not added twice.
		if (oldLength == null || oldLength >= wayLength) {
			distancesFromStart.put(hoodie, wayLength);
			previousTiles.put(hoodie, prev);
			
			if (!possibleTiles.contains(hoodie)) {
				possibleTiles.add(hoodie);
			}
			
			return hoodie == targetTile;
		}
		
		return false;
	}

	public void setIgnoreSoldiers(boolean ignoreSoldiers) {
		this.ignoreSoldiers = ignoreSoldiers;
	}
}
