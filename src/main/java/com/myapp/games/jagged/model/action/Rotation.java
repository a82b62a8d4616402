/*
 * Turns a soldier in timed steps through a list of facing directions that ends at the target,
 * updating visibility after each step and interrupting when enemies come into view. Instances come
 * only from the static factories, which return null when the soldier already faces the target.
 * Explicit rotations cost the configured rotation AP, while implied ones, built for a Movement or
 * an Attack, cost none here.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;

import java.util.List;
import java.util.Set;

public class Rotation extends Action {
	private final boolean implied;
	/**
	 * Time shorter than one step, carried over from the previous call.
	 */
	private long lastExecutionRestTime = 0;
	/**
	 * Filled by the factories right after construction. executeImpl removes steps from its front.
	 */
	private List<Location> rotationSteps = null;

	private Rotation(final GameController controller, final Soldier actor, final boolean implied) {
		super(controller, actor);
		this.implied = implied;
	}

	@Override
	protected long executeImpl(final long gameTimeNow, final long gameTimeMillis) throws ActionInterrupt {
		assert !isFinished();
		final Soldier soldier = actor;
		// Example: with 100 ms steps, 30 ms carried and 250 ms given, there are 280 ms, enough for
		// two steps with 80 ms left. If steps remain, the 80 ms is stored and 0 is returned; if
		// the rotation finishes, the 80 ms is returned to the caller.
		long remainingGameTime = gameTimeMillis + lastExecutionRestTime;
		final long stepMillis = Config.get().getSoldierRotationstepTimeMillis();

		while(remainingGameTime >= stepMillis && rotationSteps.size() > 0) {
			final Location nextStep = rotationSteps.remove(0);
			assert nextStep != soldier.getFace();
			soldier.setFacingDirection(nextStep);
			soldier.setPosture(Soldier.Posture.STANDING);

			final Set<Soldier> spottedEnemies = getController().updateVisibilityMapping(soldier);
			if(spottedEnemies != null)
				throw new ActionInterrupt.EnemySpottedInterrupt(this, spottedEnemies);

			remainingGameTime -= stepMillis;
		}

		final long result;
		if(rotationSteps.isEmpty()) {
			setFinished();
			result = remainingGameTime;
		}
		else {
			assert remainingGameTime >= 0 : remainingGameTime;
			assert remainingGameTime < stepMillis : remainingGameTime;
			result = 0;
			lastExecutionRestTime = remainingGameTime;
		}
		return result;
	}

	@Override
	public long getApConsumption() {
		// Implied rotations are free here; a Movement already adds the rotation cost to its own
		// consumption.
		if(implied)
			return 0;
		return Config.get().getRotationApConsumption();
	}

	@Override
	public boolean isPossibleTechnically() {
		assert actor != null;
		assert !actor.isDead();
		return true;
	}

	public static Rotation rotateSoldierExplicitly(final GameController controller, final Soldier soldier, final Location desiredViewDirection) {
		final Location soldierFace = soldier.getFace();

		// Directions are compared by reference.
		if(soldierFace == desiredViewDirection)
			return null;

		final List<Location> rotationSteps = Geometry.getRotationSteps(soldierFace, desiredViewDirection);
		// The target is appended as the final step, so the list returned by Geometry must accept
		// additions.
		rotationSteps.add(desiredViewDirection);
		final Rotation rotation = new Rotation(controller, soldier, false);
		rotation.rotationSteps = rotationSteps;
		return rotation;
	}

	static Rotation createImplicitRotation(final Attack attack) {
		return createImplicitRotation(attack, attack.getAttackViewDirection());
	}

	static Rotation createImplicitRotation(final Movement movement) {
		return createImplicitRotation(movement, movement.getFirstStepViewDirection());
	}

	private static Rotation createImplicitRotation(final Action action, final Location actionStartDirection) {
		final Location facingDirection = action.actor.getFace();

		if(facingDirection == actionStartDirection)
			return null;

		final List<Location> rotationSteps = Geometry.getRotationSteps(facingDirection, actionStartDirection);
		rotationSteps.add(actionStartDirection);
		final Rotation rotation = new Rotation(action.getController(), action.actor, true);
		rotation.rotationSteps = rotationSteps;
		return rotation;
	}
}
