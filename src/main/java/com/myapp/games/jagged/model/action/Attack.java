/*
 * An Action in which the actor shoots at the tile the victim stood on when the attack was created.
 * Possibility, AP cost, distance, damage and view direction are computed once, on first use, into
 * PossibilityParameters, and the hit probability is cached the same way. When Action.execute
 * starts the attack, onStart creates an AttackExecutor; executeImpl hands every update to it, and
 * the executor calls impact and then setFinished when the projectile arrives. impact applies
 * damage or death and notifies the controller with GameEvent.ATTACK.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.GameEvent;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.Weapon;
import com.myapp.games.jagged.util.BoundInt;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;

import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * A mutable object that represents an attack action.
 * 
 */
public class Attack extends Action {

	private static final Logger logger = Logger.getLogger(Attack.class);

	private final Soldier victim;

	/** 
	 * Where the shot is heading to, taken from the victim's tile when the
	 * attack is created.
	 */
	private final Tile targetTile; 

	/**
	 * Cache if this attack were possible technically given all soldier
	 * parameters, i.e. not depending on AP.
	 */
	private PossibilityParameters possible = null;

	/**
	 * Built on first request from this attack and then reused.
	 */
	private HitProbability hitProbability = null;

	/**
	 * Null until onStart runs, so executeImpl, impact and any caller of getExecutionState depend
	 * on the attack having started.
	 */
	private AttackExecutor executionState = null;

	public Attack(GameController controller, Soldier actor, Soldier victim) {
		this(controller, actor, victim, actor.getTile());
	}

	/**
	 * The copy reads the victim's current tile as its target and gets fresh caches, with its
	 * modCount taken from the controller now.
	 */
	public Attack(Attack original) {
		this(original.getController(), original.actor, original.victim, original.actingFrom);
	}

	public Attack(GameController controller, Soldier actor, Soldier victim, Tile attackFrom) {
		super(controller, actor, attackFrom);
		this.victim = victim;
		this.targetTile = victim.getTile();
		// Acting from the victim's own tile would give a distance of zero, which
		// PossibilityParameters also asserts against.
		assert victim.getTile() != attackFrom;
	}

	@Override
	public boolean isPossibleTechnically() {
		return possible().possibleTechnically;
	}

	@Override
	public long getApConsumption() {
		return possible().totalApConsumption;
	}

	Location getAttackViewDirection() {
		return possible().attackViewDirection;
	}

	/**
	 * The weapon's damage, -1 if the attack is not possible technically.
	 */
	public long getEstimatedDamage() {
		return possible().estimatedDamage;
	}

	public HitProbability getHitProbability() {
		if (hitProbability == null) {
			synchronized (this) {
				if (hitProbability == null) {
					this.hitProbability = new HitProbability(this);
				}
			}
		}

		return hitProbability;
	}

	public double getHitProbabilityFactor() {
		return getHitProbability().getProbability();
	}

	public Tile getTargetTile() {
		return targetTile;
	}

	public Soldier getVictim() {
		return victim;
	}
	
	@Override
	protected void onStart(long gameTimeNow) {
		this.executionState = new AttackExecutor(this);
	}

	@Override
	protected void decorateToString(StringBuilder builder) {
		// Printing the attack builds and caches the hit probability as a side effect.
		builder
				.append("victim: ").append(victim.getName()).append(" (")
				.append(victim.getHealth().toString()).append("HP) ")
				.append("probability: ").append(getHitProbabilityFactor());
	}

	@Override
	protected long executeImpl(long gameTimeNow, long gameTimeMillis) throws ActionInterrupt {
		// Action.execute runs onStart before the first call here, so executionState is set by
		// then.
		return executionState.update(gameTimeNow, gameTimeMillis);
	}
	
	void impact() {
		// The executor's dice roll at start decided hit or miss; because execute will not start a
		// technically impossible attack, the damage here is the weapon damage.
		if (executionState.isHitsTarget()) {
			long damage = getEstimatedDamage();
			BoundInt health = victim.getHealth();
			long remaining = health.minus(damage);

			// The result of minus is taken as the health left; 20 HP minus 20 damage leaves 0 and
			// kills, with the actor passed as killer.
			if (remaining <= 0) {
				victim.die(actor);
				logger.info(actor.getName() + " killed " + victim.getName() + ".");
			} else {
				logger.info(actor.getName() + " caused " + damage + 
						" damage to " + victim.getName() + ".");
			}
		} else {
			logger.info(actor.getName() + " missed " + victim.getName() + ".");
		}
		
		// Sent for hits and misses alike, after any damage has been applied.
		getController().notifyEvent(GameEvent.ATTACK, this);
	}

	public AttackExecutor getExecutionState() {
		return executionState;
	}

	public double getDistance() {
		return possible().distanceToShoot;
	}

	/**
	 * Computed on the first call and kept; weapon, facing and distance are captured then, so later
	 * changes do not alter this attack's cost or possibility.
	 */
	public Attack.PossibilityParameters possible() {
		if (possible == null) {
			synchronized (this) {
				if (possible == null) {
					possible = new PossibilityParameters();
				}
			}
		}

		return possible;
	}

	private class PossibilityParameters {
		private final Weapon equippedWeapon;
		private final double weaponRange;
		private final long weaponApConsumption;
		private final long weaponDamage;
		
		private final long estimatedDamage;
		
		private final double distanceToShoot;
		private final boolean possibleTechnically;
		
		private final Location attackViewDirection;
		private final Location actorFacingDirection;
		private final boolean impliesRotation;
		
		private final long totalApConsumption;

		PossibilityParameters() {
			// the *given* soldier
			assert actor != null;

			// ensure origin tile is set
			assert actingFrom != null;
			assert targetTile != null;

			// take weapon from soldier 
			this.equippedWeapon = actor.getEquippedWeapon();
			
			// Without a weapon every stat is -1, so range -1 can never reach a positive distance
			// and the attack is technically impossible.
			if (this.equippedWeapon != null) {
				this.weaponRange = equippedWeapon.getRange();
				this.weaponApConsumption = equippedWeapon.getApConsumption();
				this.weaponDamage = equippedWeapon.getDamage();
			} else {
				// no weapon
				this.weaponDamage = -1;
				this.weaponRange = -1;
				this.weaponApConsumption = -1;
			}

			this.distanceToShoot = actingFrom.getOrigin().distance(targetTile.getOrigin());
			assert distanceToShoot > 0 : distanceToShoot + " " + actingFrom + " " + targetTile;
			// With range 10, a distance of 7.5 allows the shot and 10.5 does not.
			this.possibleTechnically = weaponRange >= distanceToShoot;
			
			if (this.possibleTechnically) {
				this.estimatedDamage = weaponDamage;
			} else {
				this.estimatedDamage = -1;
			}
			
			// check if shooting direction fits actor facing direction
			this.attackViewDirection = Geometry.getViewDirection(actingFrom, targetTile);
			this.actorFacingDirection = actor.getFace();
			// Turning costs extra AP when the direction to the target differs from the actor's
			// facing, so the default pistol costs 10 AP plus the configured rotation cost.
			this.impliesRotation = !Objects.equals(attackViewDirection, actorFacingDirection);
			this.totalApConsumption = weaponApConsumption
					+ (impliesRotation ? Config.get().getRotationApConsumption() : 0);
		}
	}
}
