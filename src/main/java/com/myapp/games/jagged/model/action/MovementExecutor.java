/*
 * Advances a started Movement through game time. Each update first lets an implicit rotation
 * toward the first step finish, then walks the actor from tile center to tile center at the
 * actor's speed, updating tile, facing and visibility as it goes. The remaining waypoints, the
 * distance walked and a carried rounding remainder persist between updates. Newly spotted enemies
 * raise an EnemySpottedInterrupt, and interrupt then snaps the actor to a tile center and charges
 * AP in proportion to the distance done.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class MovementExecutor {
	private static final Logger logger = Logger.getLogger(MovementExecutor.class);
	private final Movement movement;
	private final Rotation rotation;
	private final long apConsumptionTotal;
	private final List<Tile> path;
	/**
	 * Tile centers still to reach. The start point is dropped in the constructor and each reached
	 * point is removed, so the list is empty on arrival.
	 */
	private final List<Point2D> wayPointCoords;
	/**
	 * Read-only view over the same list, so callers see removals as they happen.
	 */
	private final List<Point2D> wayPointCoordsPublic;
	private final double distanceTotal;
	private double distanceDone;
	private double roundingError;
	/**
	 * Enemies that should not interrupt the walk. It is seeded with the team's visible enemies and
	 * extended with each batch that triggered an interrupt.
	 */
	private Set<Soldier> becameVisibleDuringExecution;

	MovementExecutor(final Movement movement) {
		this.movement = movement;
		path = movement.findPath();

		final Soldier actor = movement.getActor();
		assert actor.getTile().equals(path.get(0));
		assert actor.getPosition().equals(actor.getTile().getCenter());

		wayPointCoords = new LinkedList<>(Geometry.translateToPoints(path));
		wayPointCoordsPublic = Collections.unmodifiableList(wayPointCoords);
		assert actor.getPosition().equals(wayPointCoords.get(0));
		wayPointCoords.remove(0);

		distanceTotal = movement.getWalkDistance();
		apConsumptionTotal = movement.getApConsumptionWithoutRotation();
		distanceDone = 0;
		roundingError = 0;

		rotation = Rotation.createImplicitRotation(this.movement);

		becameVisibleDuringExecution = actor.getTeam().getVisibleEnemies();
	}

	public double getDistanceDone() {
		return distanceDone;
	}

	/**
	 * Returns the milliseconds left over once the movement finishes, or 0 while it is still under
	 * way. An interrupt found during the walk is thrown only after the facing has been updated.
	 */
	int update(final long gameTimeNow, long gameTimeMillis) throws ActionInterrupt {
		/* Process rotation before walk */
		gameTimeMillis = AttackExecutor.handleRotation(gameTimeNow, gameTimeMillis, rotation);
		// Zero means the rotation used up the whole time slice, so no walking happens in this
		// tick.
		if(gameTimeMillis == 0)
			return 0;

		Point2D lastKnownFrom = null;
		final Soldier actor = movement.getActor();
		ActionInterrupt interrupt = null;
		double restTime = gameTimeMillis;

		while(interrupt == null) {
			final Point2D curr = actor.getPosition();

			// Points equal to the current position are skipped, for example the center the actor
			// already stands on after a previous update ended exactly on it.
			while(!wayPointCoords.isEmpty() && wayPointCoords.get(0).equals(curr))
				wayPointCoords.remove(0);

			if(wayPointCoords.isEmpty()) {
				/* all way points reached, so the destination is reached */
				final Tile actorTile = actor.getTile();
				final Tile lastPathTile = path.get(path.size() - 1);
				assert  actorTile.equals(lastPathTile);
				assert actor.getPosition().equals(lastPathTile.getCenter());
				internalFinished();
				break;
			}

			/* head for the next way point */
			final Point2D nextWayPoint = wayPointCoords.get(0);
			assert !nextWayPoint.equals(curr) : "redundand point: " + curr + " " + nextWayPoint;

			if(actor.getPosture() != Soldier.Posture.WALKING)
				actor.setPosture(Soldier.Posture.WALKING);

			/* if next tile center not reached, advance toward it */
			final double distanceToNext = curr.distance(nextWayPoint);
			final double walkPerMilli = movement.getActorWalkPerMilli();
			// Distance for this slice: for example, 100 ms left at 0.02 units per ms gives 2
			// units, plus any remainder carried from the last tick.
			final double walkDistance = restTime * walkPerMilli + roundingError;

			// If the slice reaches past the next point, the actor lands on it, pays only the time
			// that segment needs, and loops with the rest. A tile-change interrupt ends the loop
			// through the while condition.
			if(walkDistance > distanceToNext) {
				/* we would pass the next point anyway, so just go there and spend the rest time on the following one */
				actor.setPosition(nextWayPoint);
				lastKnownFrom = curr;
				final double timeNeeded = distanceToNext / walkPerMilli;
				distanceDone += distanceToNext;
				interrupt = checkTileAssignment(); // maybe we touched a new tile coming from here
				restTime -= timeNeeded;
				roundingError = 0;
				continue;
			}
			else {
				// Otherwise the slice ends mid-segment. With 2 units to walk and 5 to the next
				// point the ratio is 0.4, so the actor moves 40% of the way along each axis.
				final double ratio = walkDistance / distanceToNext;
				/* move proportionally along the segment towards the next way point */
				final double offsetX = (nextWayPoint.getX() - curr.getX()) * ratio;
				final double offsetY = (nextWayPoint.getY() - curr.getY()) * ratio;

				final Point2D interimPos = new Point2D.Double(curr.getX() + offsetX, curr.getY() + offsetY);
				actor.setPosition(interimPos);
				lastKnownFrom = curr;
				distanceDone += walkDistance;

				interrupt = checkTileAssignment(); // maybe we touched a new tile coming from here

				final double distance = curr.distance(interimPos);
				// The gap between the intended and the actually covered distance comes only from
				// floating-point error and is carried into the next tick.
				roundingError = walkDistance - distance;
				break;
			}
		}

		/* walking animation phase */
		final double repeatPerTileUnit = Config.get().getRepeatWalkingAnimationPerTileUnit();
		final double tileUnitsWalkedSoFar = distanceDone + roundingError;
		final double overlap = tileUnitsWalkedSoFar % repeatPerTileUnit;
		assert overlap >= 0 && overlap < repeatPerTileUnit;

		/* view adjust */

		if(lastKnownFrom != null) {
			final Location face = Geometry.getViewDirection(lastKnownFrom, actor.getPosition());
			final Location oldFacingDirection = actor.getFace();
			actor.setFacingDirection(face);
			if(oldFacingDirection != face) {
				final Set<Soldier> spottedEnemies = movement.getController().updateVisibilityMapping(actor);
				if(spottedEnemies != null)
					throw new ActionInterrupt.EnemySpottedInterrupt(movement, spottedEnemies);
			}
		}

		if(interrupt != null)
			throw interrupt;
		// The cast truncates fractional milliseconds of the leftover time.
		return movement.isFinished() ? (int) restTime : 0;
	}

	/**
	 * Returns the interrupt rather than throwing it, so update can still adjust the facing. The
	 * tile is reassigned only when the position has crossed into another tile, and an interrupt is
	 * produced only for enemies not already seen during this walk.
	 */
	private ActionInterrupt checkTileAssignment() {
		final Soldier actor = movement.getActor();
		final GameController controller = movement.getController();
		final Point2D position = actor.getPosition();
		final Tile previousTile = actor.getTile();
		final Tile newTile = controller.getSector().getTile(position);
		if(newTile.equals(previousTile))
			return null;

		actor.setTile(newTile);
		final Set<Soldier> spottedAfterAssignment = controller.updateVisibilityMapping(actor);
		if(spottedAfterAssignment == null)
			return null;

		assert !spottedAfterAssignment.isEmpty();
		spottedAfterAssignment.removeIf(x -> becameVisibleDuringExecution.contains(x));

		if(spottedAfterAssignment.isEmpty())
			return null;

		// Add the newly spotted enemies to our list of spotted enemies. That way we don't interrupt this movement the next
		// time we call updatevisibilty
		becameVisibleDuringExecution.addAll(spottedAfterAssignment);
		return new ActionInterrupt.EnemySpottedInterrupt(movement, spottedAfterAssignment);
	}

	public List<Point2D> getWayPointCoords() {
		return wayPointCoordsPublic;
	}

	private void internalFinished() {
		assert movement.getActor().getPosition().equals(movement.getActor().getTile().getCenter());
		movement.getActor().setPosture(Soldier.Posture.STANDING);
		movement.setFinished();
	}

	/**
	 * Called through Movement.onInterrupt. Leaves the actor standing on the center of whichever
	 * tile holds its current position.
	 */
	void interrupt(final ActionInterrupt cause) {
		logger.debug("executionstate is interrupted due to " + cause);
		final Soldier actor = movement.getActor();
		final Sector sector = movement.getController().getSector();
		final Tile tile = sector.getTile(actor.getPosition());

		/* snap the actor to the center of the tile he is on */
		actor.setTileCentered(tile);
		actor.setPosture(Soldier.Posture.STANDING);

		/* charge appropiate 'fraction' of APs */
		final int apFraction = (int) Math.ceil(apConsumptionTotal * (distanceDone / distanceTotal));
		actor.getAP().minus(apFraction);
	}
}
