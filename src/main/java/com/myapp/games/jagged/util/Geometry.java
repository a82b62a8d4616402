package com.myapp.games.jagged.util;

import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Realm;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.AStarAlgo;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.model.assets.Barrier;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Geometrical utility. Static only. No state.
 * 
 * Methods either return listed from Sector/Model or create new lists dynamically. (Cannot have it both)
 *
 */
public class Geometry {
	
	private static final double EQUAL_TOLERANCE = 1e-6;
	
	public static final double PI_TIMES_TWO = Math.PI * 2;
	
	
	/**
	 * Only when tiles are neighbours
	 * @param from
	 * @param to
	 * @return
	 */
	public static Location getNeighbourDirection(Tile from, Tile to){
		final int fromCol = from.getCol();
		final int toCol = to.getCol();
		final int fromRow = from.getRow();
		final int toRow = to.getRow();
		
		// Rows grow southwards and columns eastwards: from one row below to means to lies NORTH.
		// Equal tiles and tiles more than one step apart fall through to the exception.
		if (fromRow == toRow){
			if (fromCol == toCol - 1) return Location.EAST;
			if (fromCol == toCol + 1) return Location.WEST;
		}else if (fromRow == toRow + 1){
			if (fromCol == toCol) return Location.NORTH;
			if (fromCol == toCol - 1) return Location.NORTH_EAST;
			if (fromCol == toCol + 1) return Location.NORTH_WEST;
		}else if (fromRow == toRow - 1){
			if (fromCol == toCol) return Location.SOUTH;
			if (fromCol == toCol - 1) return Location.SOUTH_EAST;
			if (fromCol == toCol + 1) return Location.SOUTH_WEST;
		}
		
		throw new RuntimeException("not neighbours: from=" + from + ", to=" + to);
	}
	
	
	
	public static double getLineOfSightOpaqueness(List<Tile> lineOfSightTiles){
		final double opaque = getLineOfSightClearness( lineOfSightTiles);
		return 1d - opaque;
	}
	
	
	public static double getLineOfSightClearness(List<Tile> lineOfSightTiles){
		double opaque = 1;
		// Index 0 (the viewer's tile) and the last index (the target's tile) are skipped, so two
		// neighbouring tiles always give 1. Example: barriers 0.5 and 0.2 further out give 0.5 *
		// 0.8 = 0.4.
		final int limit = lineOfSightTiles.size() - 2;
		
		for (int i = 1; i <= limit; i++){
			Tile tile = lineOfSightTiles.get(i);
			Barrier barrier = tile.getBarrier();
			
			if (barrier != null){
				final double barrierOpaqueness = barrier.getOpaqueness();
				// Index 1 is the tile right next to the viewer. A barrier there below 0.9 is
				// ignored; at 0.9 or more it counts like any other.
				if (i == 1 && barrierOpaqueness < 0.9){
					// at the beginning, partial opaqueness is no deadly damage, soldier can fire over such a barrier
				}else{
					opaque *= ( 1d - barrierOpaqueness);
				}
			}
		}
		
		assert opaque >= 0 && opaque <= 1 : lineOfSightTiles + " " + opaque + " " + lineOfSightTiles; 
		return opaque;
	}
	
	
	
	public static double getLineOfSightClearness(Tile from, Tile to, Sector sector){
		return getLineOfSightClearness(getLineOfSightTiles(sector, from, to));
	}
	
	
	
	public static double getLineOfSightOpaqueness(Tile from, Tile to, Sector sector){
		return getLineOfSightOpaqueness(getLineOfSightTiles(sector, from, to));
	}
	
	public static double getBulletProofProbability(List<Tile> lineOfSightTiles){
		final double probability = getBulletPassProbability(lineOfSightTiles);
		return 1.0 - probability;
	}
	
	
	
	public static double getBulletPassProbability(List<Tile> lineOfSightTiles){
		double letThroughChance = 1;
		// Same walk as getLineOfSightClearness: the end tiles are skipped and a bullet-proof value
		// below 0.9 on the first tile is ignored.
		final int limit = lineOfSightTiles.size() - 2;
		
		for (int i = 1; i <= limit; i++){
			Tile t = lineOfSightTiles.get(i);
			Barrier barrier = t.getBarrier();
			if (barrier != null){
				if (i == 1 && barrier.getBulletProof() < 0.9){
					// at the beginning, partial bulletproof is no deadly damage, soldier can fire over such a barrier
				}else{
					letThroughChance *= (1.0 - barrier.getBulletProof());
				}
			}
		}
		
		assert letThroughChance >= 0 && letThroughChance <= 1 : lineOfSightTiles + " " + letThroughChance + " " + lineOfSightTiles; 
		return letThroughChance;
	}
	
	
	public static double getBulletProofProbability(Tile from, Tile to, Sector sector){
		return getBulletProofProbability(getLineOfSightTiles(sector, from, to));
	}
	
	
	
	public static double getBulletPassProbability(Tile from, Tile to, Sector sector){
		return getBulletPassProbability(getLineOfSightTiles(sector, from, to));
	}
	
	
	
	/**
	 * Returns a line of sight between two positions on a tile-grid. Line will also include
	 * the start and end points. Implementation uses a variation of the Bresenham algorithm.<br/>
	 * List order is from Tile from to Tile to
	 * @param sector
	 * @param from start position
	 * @param to end position
	 * @return line of sight between two positions on a tile-grid
	 */
	public static List<Tile> getLineOfSightTiles(Sector sector, Tile from, Tile to) {
		// Equal tiles would yield a single-tile list, which the sight and bullet methods treat as
		// fully clear.
		assert ! from.equals(to) : from;
		
        int x0 = from.getCol();
        int y0 = from.getRow();
        
        final int x1 = to.getCol();
        final int y1 = to.getRow();
        
        final int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        final int dy = Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1; 
        // Bresenham error term. A step may move x, y or both, so diagonal steps occur. Example
        // (0,0) to (3,1): dx=3, dy=1, err=2 gives tiles (0,0),(1,0),(2,1),(3,1).
        int err = dx - dy, e2;
        
        List<Tile> line = new LinkedList<>();
        
        while(true){
            // getTile takes row first, so y before x.
            line.add(sector.getTile(y0, x0));
            
            if (x0 == x1 && y0 == y1){
            	return line;
            }
            
            e2 = 2 * err;
            if (e2 > -dy) { 
            	err -= dy; 
            	x0 += sx; 
            }
            
            if (e2 < dx) { 
            	err += dx; 
            	y0 += sy; 
            }
        }
	}
	
	
	
	
	
	
	
	
	/**
	 * deletes the middle point if three points have the same directions
	 * @param path
	 */
	public static void deleteRedundandPoints(List<Point2D> path){
		assert path != null;
		
		int size = path.size();
		// <=2 no need to check
		if (size <= 2) return;
		
		
		// Middle is removed through the iterator, and the point after it is only peeked with
		// get(), so the iterator never skips it.
		final ListIterator<Point2D> iterator = path.listIterator();
		
		Point2D start = iterator.next();
		
		while(iterator.hasNext()){
			final Point2D middle = iterator.next();
			
			final int afterIndex = iterator.nextIndex();
			// Middle is the last point, so nothing follows it to compare with.
			if (afterIndex >= size) return;
			final Point2D end = path.get(afterIndex);
			
			// After a removal start stays the same, so a whole straight run collapses to its two
			// end points.
			if (isMiddlePointRedundant(start, middle, end)){
				iterator.remove();
				// Keeps the afterIndex check in step with the shrunken list.
				size--;
			}else{
				start = middle;
			}
		}
	}
	
	
	
	public static boolean isMiddlePointRedundant(Point2D start, Point2D middle, Point2D end){
		final double alpha1 = getAngleRad(start,  middle);
		final double alpha2 = getAngleRad(middle,  end);
		
		// Points going back the way they came differ by 180 degrees, so they are kept.
		return Math.toDegrees(Math.abs(alpha1-alpha2)) < EQUAL_TOLERANCE;
	}
	
	
	
	public static List<Point2D> translateToPoints(List<Tile> path){
		List<Point2D> points = path.stream()
					.map(Tile::getCenter)
					.collect(Collectors.toList());
		
		deleteRedundandPoints(points);
		// Holds only while the tile path never visits the same tile twice.
		assert new HashSet<Point2D>(points).size() == points.size() : "duplicates in list: " + points;
		return points;
	}
	
	/**
	 * tile list will internally be translated to midpoints and subjected to redundant point deletion.
	 * summing up the distance of all the points one-by-one.
	 * @param path
	 * @return in tiles over whole route
	 */
	public static double getTilesDistance(List<Tile> path){
		List<Point2D> points = translateToPoints(path);
		return getDistance(points);
	}
	
	
    public static double getDistance(List<Point2D> pointList) {
        double distance = 0.0;

        // Throws on an empty list; a single point gives 0.
        Point2D prev = pointList.get(0);
        for (int i = 1, s = pointList.size(); i < s; i++) {
            Point2D current = pointList.get(i);
            distance += prev.distance(current);
            prev = current;
        }

        return distance;
    }
    
    /**
     * A diagonal step counts as blocked when either orthogonal tile next to that corner is
     * inaccessible, so the path cannot cut a corner.
     */
    public static boolean isDiagonalCollision(Tile fromTile, Tile toNeighbour){
    	final Location l = Geometry.getNeighbourDirection(fromTile, toNeighbour);
    	if ( ! l.isDiagonal() ) return false;
    	
    	switch (l) {
    	
		case NORTH_WEST: {
			// top-left
			final Tile left = fromTile.getNeighbour(Location.WEST);
			final Tile upper = fromTile.getNeighbour(Location.NORTH);
			if (left.isInaccessible() || upper.isInaccessible()) return true;
		}break;
		
		case NORTH_EAST: {
			// top-right
			final Tile upper = fromTile.getNeighbour(Location.NORTH);
			final Tile right = fromTile.getNeighbour(Location.EAST);
			if (upper.isInaccessible() || right.isInaccessible()) return true;
		}break;
		
		case SOUTH_EAST: {
			// bottom-right
			final Tile right = fromTile.getNeighbour(Location.EAST);
			final Tile lower = fromTile.getNeighbour(Location.SOUTH);
			if (lower.isInaccessible() || right.isInaccessible()) return true;
		}break;
		
		case SOUTH_WEST: {
			// bottom-left
			final Tile left = fromTile.getNeighbour(Location.WEST);
			final Tile lower = fromTile.getNeighbour(Location.SOUTH);
			if (lower.isInaccessible() || left.isInaccessible()) return true;
		}break;
		
		default:
		} // sw

    	
    	return false;
    }
	
	
	public static Location getViewDirection(Tile from, Tile to){
		Point2D fromPos = from.getOrigin();
		Point2D toPos = to.getOrigin();
		return getViewDirection(fromPos, toPos);
	}
	
	
	public static Location getViewDirection(Point2D fromPos, Point2D toPos){
		final double angle = getAngle(fromPos, toPos);
		return Location.fromAngleRounded(angle);
	}
	
	
	public static int round(double d){
		return (int) Math.round(d);
	}
	
	/**
	 * @param actor
	 * @param to
	 * @param sector
	 * @return factor of visibility for given actor on given tile on given sector.<br/>
	 * value is either zero (not visible at all) or a value between 0 <= x <= 1.
	 */
	public static double getVisibiliyFactor(Soldier actor, Tile to, Sector sector){
		final Tile actorTile = actor.getTile();
		final Location facingDirection = actor.getFace();
		
		final List<Tile> lineOfSight = getLineOfSightTiles(sector, actorTile, to);
		final double clearness = getLineOfSightClearness(lineOfSight);
		
		final Location enemyDirection = getViewDirection(actorTile, to);
		final double viewDirectionExactness;
		
		// soldier looks directly on enemy: normal view factor
		if (facingDirection == enemyDirection){
			// no reduction
			viewDirectionExactness = 1;
		}else{

			final Location counterClockwiseNext = facingDirection.getCounterClockwiseNext();
			final Location clockwiseNext = facingDirection.getClockwiseNext();
			
			// One step away from the facing on either side.
			if (counterClockwiseNext == enemyDirection || clockwiseNext == enemyDirection){
				// less
				viewDirectionExactness = 0.85;
			}else{

				final Location counterCounter = counterClockwiseNext.getCounterClockwiseNext();
				final Location clockClock = clockwiseNext.getClockwiseNext();
				
				// Two steps away on either side. Anything further gives 0, invisible whatever the
				// clearness.
				if (counterCounter == enemyDirection || clockClock == enemyDirection){
					viewDirectionExactness = 0.65;
				}else{
					viewDirectionExactness = 0;
				}
				
			}
			
			
		}
		
		
		// Example: clearness 0.4, enemy one step off the facing direction: 0.4 * 0.85 = 0.34.
		double visible = clearness * viewDirectionExactness;
		visible = Math.min(1, visible);
		
		return visible;
	}
	
	
	/**
	 * @param soldier
	 * @param enemy
	 * @param sector
	 * @return factor of visibility for given soldier on given enemy on given sector.<br/>
	 * value is either zero (not visible at all) or a value between 0 <= x <= 1.
	 */
	public static double getVisibiliyFactor(Soldier soldier, Soldier enemy, Sector sector){
		return getVisibiliyFactor(soldier, enemy.getTile(), sector);
	}
	
	public static boolean isTileVisible(Soldier actor, Tile to, Sector sector){
		final double visibilityThreshold = Config.get().getVisibilityThreshold();
		final double visibilityFactor = Geometry.getVisibiliyFactor(actor, to, sector);
		// A factor equal to the threshold counts as visible.
		return visibilityFactor >= visibilityThreshold;
	}
	
	public static boolean isEnemyVisible(Soldier actor, Soldier enemy, Sector sector){
		final double visibilityThreshold = Config.get().getVisibilityThreshold();
		final double visibilityFactor = Geometry.getVisibiliyFactor(actor, enemy, sector);
		return visibilityFactor >= visibilityThreshold;
	}
	
	
	/**
	 * Determines all the rotation steps for the rotation from actual facing to destination facing without
	 * rotating forth and back.
	 * @param from
	 * @param to
	 * @return steps in rotation
	 */
	public static List<Location> getRotationSteps(Location from, Location to){
		if ( from == to ) throw new IllegalStateException("it makes no sense: " + from + " and " + to);
				
		final double fromAngle = from.getAngle();
		final double toAngle = to.getAngle();
		
		final boolean rotateClockwise;
		
		// Choose the shorter way round. At exactly 180 degrees apart the larger angle decides: 0
		// to 180 turns counter-clockwise, 180 to 0 turns clockwise.
		if (toAngle > fromAngle){
			// 90, 180 : cw
			// 90, 280 : ccw
			rotateClockwise = toAngle < fromAngle + 180;
		}else{
			// 180, 90 : ccw
			// 290, 90 : cw
			rotateClockwise = fromAngle >= toAngle + 180;
		}
		
		
		// Holds only the steps between the two facings; neither from nor to is in it.
		final List<Location> result = new ArrayList<>();
		
		Location n = next(from, rotateClockwise); // is allowed to equal to
		// Ends only because repeated next() reaches to again.
		while(n != to){
			result.add(n);
			n = next(n, rotateClockwise);
		}
		
		return result;
	}
	
	private static Location next(Location location, boolean clockwise){
		if (clockwise) return location.getClockwiseNext();
		return location.getCounterClockwiseNext();
	}
	
	public static Movement getApproximationMovement(Soldier actor, Tile destination, GameController model){
		return Geometry.getApproximationMovement(actor, destination, model, null);
	}
	
	
	
	/**
	 * 
	 * @param actor
	 * @param destination
	 * @param model
	 * @param areaToConsider previous committed movement
	 * @return closest possible destination if actual destination cannot be reached
	 */
	public static Movement getApproximationMovement(Soldier actor, Tile destination, GameController model, List<Tile> areaToConsider){
		// A null area means a fresh query of the reachable tiles; an empty area means no movement
		// at all.
		if (areaToConsider == null){
			areaToConsider = model.queryReachableTiles(actor);
		}
		if (areaToConsider.isEmpty()) return null;
		
		if (areaToConsider.contains(destination)){
			final Movement mv = new Movement(model, actor, destination); 
			assert mv.isPossible();
			return mv;
		}
		
		// calculate full path to destination
		
		AStarAlgo aStar = new AStarAlgo();
		List<Tile> path = aStar.calculatePath(actor.getTile(), destination);
		
		// The first search respects other soldiers. If it finds nothing, a second search ignores
		// them, so a blocked route still gives a direction to approach.
		if (path == null){
			aStar.setIgnoreSoldiers(true);
			path = aStar.calculatePath(actor.getTile(), destination);
		}
		
		if (path == null) return null;
		
		
		// now find closest tile on path to our destination that is still in global reachable area
		
		for (int i = path.size() - 1; i >= 0; i--){
			final Tile tile = path.get(i);
			if (areaToConsider.contains(tile)){
				final Movement mv = new Movement(model, actor, tile); 
				assert mv.isPossible();
				return mv;
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * @param team
	 * @param sector
	 * @param freeTiles
	 * @return map of soldier with a position for all the soldiers in <code>team</code> (assuming <code>freeTiles</code>
	 * is big enough for all of them)
	 */
	public static Map<Soldier, Tile> populateSector(Team team, Sector sector, Set<Tile> freeTiles){
		Map<Soldier, Tile> positions = new HashMap<>();
		
		Iterator<Soldier> iterator = team.getMembers().iterator();
		
		final int rows = sector.getRows();
		final int columns = sector.getCols();
		
		// GREEN fills row by row from the top-left corner and BLUE from the bottom-right. Members
		// beyond the free tiles get no entry, and freeTiles is not changed.
		if (team.getRealm().equals(Realm.GREEN)){
			
			for (int r = 0; r < rows && iterator.hasNext(); r++){
				for (int c = 0; c < columns && iterator.hasNext(); c++){
					Tile tile = sector.getTile(r, c);
					
					if (freeTiles.contains(tile)){
						positions.put(iterator.next(), tile);
					}
				}
			}
			
		}else if (team.getRealm().equals(Realm.BLUE)){
			
			for (int r = rows - 1; r >= 0 && iterator.hasNext(); r--){
				for (int c = columns - 1; c >= 0 && iterator.hasNext(); c--){
					Tile tile = sector.getTile(r, c);
					
					if (freeTiles.contains(tile)){
						positions.put(iterator.next(), tile);
					}
				}
			}
			
		}else{
			// Only GREEN and BLUE can be placed.
			throw new RuntimeException();
		}
		
		
		return positions;
	}
	
	
	
	


	/*
	 * trigonometric methods for 2d points
	 */

	
    /**
     * Offset the x/y point position of a point. Returns a new point which is
     * moved by the specified amount.
     * @param point
     * @param dx
     * @param dy
     * @return
     */
    public static Point2D add(Point2D point, double dx, double dy) {
        return new Point2D.Double(point.getX() + dx, point.getY() + dy);
    }
	
	
    /**
     * Offset the x/y point position of a point. Returns a new point which is
     * moved by the specified amount.
     * @param p1
     * @param p2
     * @return
     */
    public static Point2D add(Point2D p1, Point2D p2) {
        return new Point2D.Double(p1.getX() + p2.getX(), p1.getY() + p2.getY());
    }
	
    

    
    /**
     * Finds the angle in radians from first point to second point.
     * @param first
     * @param second
     * @return
     */
    public static double getAngleRad(Point2D first, Point2D second) {
        double dx = second.getX() - first.getX();
        double dy = second.getY() - first.getY();
        
        return Math.atan2(dy, dx);
    }
    
    public static double getAngleRadAbsolute(Point2D first, Point2D second){
    	double angleRad = getAngleRad(first, second);
    	return toAbsoluteRad(angleRad);
    }
    
    
    public static double toAbsoluteRad(double angleRad){
        // atan2 gives (-pi, pi]; adding 2pi and taking the remainder maps this to [0, 2pi).
        // Example: -pi/2 becomes 3pi/2.
        return (angleRad + PI_TIMES_TWO) % (PI_TIMES_TWO);
    }
    
    /**
     * Finds the angle in degrees from first point to second point. The range
     * of the angle is -180 to 180.
     * @param first
     * @param second
     * @return
     */
    public static double getAngle(Point2D first, Point2D second) {
        final double angleRad = getAngleRad(first, second);
        return Math.toDegrees(angleRad);
    }
    
    
    /**
     * Finds the angle in degrees from first point to second point. The range
     * of the angle is 0 to 360.
     * @param first
     * @param second
     * @return
     */
    public static double getAngleAbsolute(Point2D first, Point2D second) {
    	final double angleRadAbs = getAngleRadAbsolute(first, second);
        return Math.toDegrees(angleRadAbs);
    }
    
	
	
}
