package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Randomness;

import java.awt.geom.Point2D;

import org.apache.log4j.Logger;

/**
 * Each update finishes any rotation first, then moves the projectile, then calls impact once it
 * covers the distance.
 */
public class AttackExecutor {

	private static final Logger logger = Logger.getLogger(AttackExecutor.class);
	
	/**
	 * The source attack this object was created from. 
	 */
	private final Attack attack;
	
	/**
	 * Center of start tile. 
	 */
	private final Point2D startPosition;
	
	private final Point2D targetPosition;
	private final double distanceTotal;
	
	/**
	 * How much distance the projectile has travelled already,
	 * negative until the shot starts.
	 * @see #distanceTotal 
	 */
	private double distanceDone = -1;
	
	/**
	 * Rotate shooter towards target if necessary.
	 */
	private final Rotation rotation;
	/**
	 * Will the shoot hit the target?
	 */
	private final boolean hitsTarget;
	
	AttackExecutor(Attack attack) {
		this.attack = attack;
		
		// determine target
		Tile targetTile = attack.getTargetTile();
		double probability = attack.getHitProbability().getProbability();
		double dice = Randomness.nextDouble();
		if (dice <= probability) {
			// shoot target 
			this.hitsTarget = true;
			this.targetPosition = targetTile.getCenter();
		} else {
			// shoot past target
			this.hitsTarget = false;
			// For example, with a tile dimension of 10 each axis is offset by 5 to 10, so a miss
			// never lands on the tile's center.
			double half = 0.5 * targetTile.getDimension();
			// miss by half to one tile dimension on each axis
			double xOffset = half + Randomness.nextDouble()*half;
			double yOffset = half + Randomness.nextDouble()*half;
			// randomly hit right or left and up or down of target
			if (Randomness.nextDouble() < 0.5) {
				xOffset = -xOffset;
			}
			if (Randomness.nextDouble() < 0.5) {
				yOffset = -yOffset;
			}
			Point2D pos = targetTile.getCenter();
			this.targetPosition = new Point2D.Double(
					pos.getX() + xOffset, pos.getY() + yOffset);
		}
		
		this.startPosition = attack.getActingFrom().getCenter();
		this.distanceTotal = startPosition.distance(targetPosition);
		this.rotation = Rotation.createImplicitRotation(attack);
	}
	
	/**
	 * @see Action#execute(long, long)
	 */
	long update(long gameTimeNow, long gameTimeMillis) throws ActionInterrupt {
		// first make sure the rotation is finally done!
		gameTimeMillis = handleRotation(gameTimeNow, gameTimeMillis, rotation);
		// The rotation used all the time in this update, so the shot waits for the next update.
		if (gameTimeMillis == 0) {
			return 0;
		}

		// start now?
		if (distanceDone < 0) {
			Soldier actor = attack.getActor();
			actor.setPosture(Soldier.Posture.AIMING);
			logger.debug(actor.getName() + " attacks " + attack.getVictim().getName());
			distanceDone = 0;
		}
		
		// do some calcs
		double distanceUnitsPerSec = Config.get().getProjectileGameUnitsPerSecond();
		double distanceUnitsPerGameMilli = distanceUnitsPerSec / 1000;
		// For example, at 1000 units per second a 16 ms update moves the projectile 16 units.
		double updateDistance = distanceUnitsPerGameMilli * gameTimeMillis;
		
		// go on already
		distanceDone += updateDistance;
		
		// finished?
		if (distanceDone >= distanceTotal) {
			attack.impact();
			attack.setFinished();
		}
		
		// all done, just waiting to cycle out :) 
		return 0;
	}
	
	public Point2D getProjectilePosition() {
		if (distanceDone < 0) return null;
		
		// On the final update distanceDone can exceed distanceTotal, so the ratio is above 1 and
		// the point lies past the target.
		double ratio = distanceDone / distanceTotal;
		
		double sx = startPosition.getX();  
		double sy = startPosition.getY();
		double offsetX = (targetPosition.getX() - sx) * ratio;
		double offsetY = (targetPosition.getY() - sy) * ratio;  
		return new Point2D.Double(sx + offsetX, sy + offsetY);
	}
	
	public boolean isHitsTarget() {
		return hitsTarget;
	}
	
	public Point2D getTargetPosition() {
		return targetPosition;
	}
	
	/**
	 * Use the given rotation object to update it.
	 * 
	 * @param rotation may be null
	 * @return game time left
	 */
	static long handleRotation(long gameTimeNow, long gameTimeMillis, Rotation rotation)
			throws ActionInterrupt {
		// A null or finished rotation passes the whole time through unchanged.
		if (rotation == null || rotation.isFinished()) {
			return gameTimeMillis;
		}
		
		long restTime = rotation.execute(gameTimeNow, gameTimeMillis);
		assert restTime >= 0 : restTime;
		return restTime;
	}
}
