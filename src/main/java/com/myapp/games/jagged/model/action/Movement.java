/*
 * Moves a soldier along a sector path to a destination and prices the move in action points. Path,
 * walk distance, speed and AP cost are computed lazily on first access into one
 * PossibilityParameters snapshot, which every getter reads. A Movement built by trimToAvailableAP
 * reuses the original's actor values for a shorter prefix of the same path. Execution begins in
 * onStart, which creates the MovementExecutor that executeImpl and onInterrupt delegate to, so
 * those two depend on onStart having run first.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Movement extends Action {

	private MovementExecutor executionState;
	private final Tile destination;
	private PossibilityParameters possible;

	/**
	 * Snapshot of the actor's AP, agility and facing, plus the path costs derived from them, taken
	 * when first needed. A null path marks the move as impossible and sets the distance and AP
	 * fields to -1.
	 */
	private class PossibilityParameters {
		private final List<Tile> path;
		private final double walkDistance;
		private final double actorWalkPerMillis;
		private final double actorAgility;
		private final long apConsumption;
		private final long apConsumptionWithoutRotation;
		private final long apAvailable;
		private final boolean impliesRotation;
		private final boolean isPossibleTechnically;
		private final Location firstStepViewDirection;
		private final Location actorFacingDirection;

		PossibilityParameters() {
			assert actor != null;
			assert !actor.isDead();

			assert destination != null;
			final double defaultUnitsPerMilli = Config.get().getDistanceUnitsPerMilli();
			apAvailable = actor.getAP().getValue();
			actorAgility = actor.getAgility();
			actorFacingDirection = actor.getFace();

			// Walking speed scales linearly with agility: an agility of 1.5 walks 1.5 times the
			// configured default distance per millisecond.
			actorWalkPerMillis = defaultUnitsPerMilli * actorAgility;
			path = findPathImpl();

			if(path != null) {
				assert path.size() > 1 : path;
				assert actor.getTile() == path.get(0) : actor.getTile() + " " + path;
				isPossibleTechnically = true;

				walkDistance = Geometry.getTilesDistance(path);

				firstStepViewDirection = Geometry.getViewDirection(path.get(0), path.get(1));
				// The first step decides whether the soldier must turn before walking.
				// Objects.equals is used, so a null facing compares without error.
				impliesRotation = !Objects.equals(firstStepViewDirection, actorFacingDirection);

				apConsumptionWithoutRotation = Movement.getApsForDistance(actorAgility, walkDistance);
				// The rotation cost is added once on top of the walking cost. The cost without
				// rotation is kept separately because the executor charges interrupted walks from
				// it.
				apConsumption = apConsumptionWithoutRotation + (impliesRotation ? Config.get().getRotationApConsumption() : 0);
			}
			else {
				apConsumption = -1;
				apConsumptionWithoutRotation = -1;
				firstStepViewDirection = null;
				walkDistance = -1;
				isPossibleTechnically = false;
				impliesRotation = false;
			}
		}

		/** Create PossibilityParameters for a trimmed prefix of the original path, keeping the original's actor values */
		PossibilityParameters(final Movement original, final List<Tile> trimmedPath) {
			// Turning and facing values are copied rather than recomputed because the trimmed path
			// begins with the same first step as the original. Only the distance and AP cost are
			// recalculated for the shorter path.
			assert original.possible != null;
			actorAgility          = original.possible.actorAgility;
			actorWalkPerMillis    = original.possible.actorWalkPerMillis;
			apAvailable           = original.possible.apAvailable;
			impliesRotation        = original.possible.impliesRotation;
			firstStepViewDirection = original.possible.firstStepViewDirection;
			actorFacingDirection   = original.possible.actorFacingDirection;

			path                  = trimmedPath;

			if(trimmedPath != null) {
				assert trimmedPath.size() > 1 : trimmedPath;
				assert actor.getTile() == trimmedPath.get(0) ;
				isPossibleTechnically = true;

				walkDistance = Geometry.getTilesDistance(trimmedPath);

				apConsumptionWithoutRotation = Movement.getApsForDistance(actorAgility, walkDistance);
				apConsumption = apConsumptionWithoutRotation + (impliesRotation ? Config.get().getRotationApConsumption() : 0);
			}
			else {
				apConsumption = -1;
				apConsumptionWithoutRotation = -1;
				walkDistance = -1;
				isPossibleTechnically = false;
			}
		}
	}

	/**
	 * Optional final goal recorded on the actor while this movement runs. onStart prefers it over
	 * destination, so a trimmed movement can still record where the soldier was ultimately
	 * heading.
	 */
	private Tile plannedDestination = null;

	/** Create Movement of the actor towards destination; the path is calculated lazily */
	public Movement(final GameController controller, final Soldier actor, final Tile destination) {
		super(controller, actor);
		this.destination = destination;
	}

	/** Create Movement along precalculatedPath, a trimmed prefix of the original movement's path */
	private Movement(final Movement original, final List<Tile> precalculatedPath) {
		// The destination becomes the last tile of the trimmed path. The parameters are filled
		// eagerly here, so possible() never runs a fresh path search for this instance.
		super(original.getController(), original.actor);
		destination = precalculatedPath.get(precalculatedPath.size()-1);
		possible = new PossibilityParameters(original, precalculatedPath);
	}

	@Override
	public boolean isPossibleTechnically() {
		return  possible().isPossibleTechnically;
	}

	public Tile getDestination() {
		return destination;
	}

	double getActorWalkPerMilli() {
		return possible().actorWalkPerMillis;
	}

	@Override
	public long getApConsumption() {
		return possible().apConsumption;
	}

	/**
	 * Unlike the cached parameters, this reads the actor's current agility and excludes rotation.
	 * trimToAP uses it to price each growing prefix.
	 */
	private static long getApConsumption(final List<Tile> path, final Soldier actor) {
		assert path != null;
		assert path.size() >= 1;
		final double distance = Geometry.getTilesDistance(path);
		final long aps = getApsForDistance(actor.getAgility(), distance);
		assert aps >= 1;
		return aps;
	}

	/**
	 * For example, a distance of 3.5 at 2 AP per distance unit with agility 1.5 gives an exact
	 * cost of 3.5 × 2 / 1.5 ≈ 4.67, which becomes 5 AP. Higher agility lowers the cost
	 * proportionally.
	 */
	private static long getApsForDistance(final double agility, final double distance) {
		final double apPerDistanceUnit = Config.get().getApPerDistanceUnitWalked();
		final double apsExact = distance * apPerDistanceUnit / agility;
		/* Partial APs are rounded up */
		final double result = Math.ceil(apsExact);
		return (long) result;
	}

	Location getFirstStepViewDirection() {
		return possible().firstStepViewDirection;
	}

	public List<Tile> findPath() {
		return possible().path;
	}

	/**
	 * The path runs from the tile the action acts from. A null result from the sector means no
	 * route exists, and the integrity check runs only when assertions are enabled.
	 */
	private List<Tile> findPathImpl() {
		final Tile actTile = getActingFrom();
		final Point2D actPos = actTile.getCenter();
		assert actTile.getCenter().equals(actPos);

		final Sector sector = getController().getSector();
		final List<Tile> path = sector.getPath(actTile, destination);
		assert path == null || isIntegrityGiven(path);
		return path;
	}

	/**
	 * Throws instead of returning false when the path has fewer than two tiles, does not start on
	 * the acting tile, or has consecutive tiles that are not each other's neighbours. Returning
	 * true lets it sit inside an assert.
	 */
	private boolean isIntegrityGiven(final List<Tile> path) {
		if(path.size() < 2)
			throw new RuntimeException(path.toString());

		if(path.get(0) != actingFrom)
			throw new RuntimeException();

		for(int i=1; i<path.size(); i++) {
			final Tile tile1 = path.get(i-1);
			final Tile tile2 = path.get(i);
			if(!tile1.getNeighbours().contains(tile2))
				throw new RuntimeException();
			if(!tile2.getNeighbours().contains(tile1))
				throw new RuntimeException();
		}

		return true;
	}

	@Override
	public void onInterrupt(final ActionInterrupt cause) {
		executionState.interrupt(cause);
	}

	/**
	 * The executor is created here rather than in the constructor, so its start-tile check and its
	 * set of already visible enemies reflect the moment the move begins.
	 */
	@Override
	protected void onStart(final long gameTimeNow) {
		executionState = new MovementExecutor(this);
		final Tile commandedTo = plannedDestination != null ? plannedDestination : destination;
		assert commandedTo != null;
		actor.setPlannedDestination(commandedTo);
	}

	@Override
	protected void onFinish() {
		/* forget the planned destination once it has been reached */
		if(actor.getPlannedDestination() == actor.getTile())
			actor.setPlannedDestination(null);
	}

	public MovementExecutor getExecutionState() {
		return executionState;
	}

	@Override
	public long executeImpl(final long gameTimeNow, final long gameTimeMillis) throws ActionInterrupt {
		return executionState.update(gameTimeNow, gameTimeMillis);
	}

	/**
	 * Caps the move at the AP the actor had when the parameters were computed. It returns this
	 * unchanged when affordable, a shorter Movement along a prefix of the path when only part
	 * fits, or null when not even one step fits.
	 */
	public Movement trimToAvailableAP() {
		return trimToAP(possible().apAvailable);
	}

	/**
	 * Grows a prefix one tile at a time and stops at the first tile that would exceed the budget,
	 * keeping the prefix before it. For example, path A-B-C-D with prefixes costing 2, 4 and 6 AP
	 * (rotation included) and 5 AP available keeps A-B-C. A two-tile path has no shorter prefix,
	 * so it yields null when unaffordable.
	 */
	private Movement trimToAP(final long maxApToSpend) {
		if(!possible().isPossibleTechnically)
			return null;

		if(possible.apConsumption <= maxApToSpend)
			return this;

		if(possible.path.size()<=2)
			return null;

		/* It seems we don't have enough APs to walk to destination, so try to find longest possible walk */
		final List<Tile> trimmedPath = new ArrayList<>();

		trimmedPath.add(possible.path.get(0));
		trimmedPath.add(possible.path.get(1));

		/* rotation cost is added once, for the turn before the first step */
		final int rotationAps = possible.impliesRotation ? Config.get().getRotationApConsumption() : 0;
		long apNeeded = getApConsumption(trimmedPath, actor) + rotationAps;
		if(apNeeded > maxApToSpend) {
			assert verifyOneStepIsImpossible(apNeeded, maxApToSpend);
			return null;
		}

		final int size = possible.path.size();
		for(int i=2; i<size; i++) {
			trimmedPath.add(possible.path.get(i));
			apNeeded = getApConsumption(trimmedPath, actor) + rotationAps;
			if(apNeeded > maxApToSpend) {
				trimmedPath.remove(trimmedPath.size()-1);
				final Movement trim = new Movement(this, trimmedPath);
				assert trim.isPossible();
				assert findPath().containsAll(trim.findPath());
				return trim;
			}
		}

		// Reached only if every prefix, including the full path, fits the budget even though
		// apConsumption reported that it did not. The two costings are expected to agree.
		throw new RuntimeException("could not trim path. " + possible.path);
	}

	/**
	 * Assertion helper that builds a fresh Movement to the first step and asserts that it reports
	 * itself impossible. It always returns true so it can be wrapped in an assert.
	 */
	private boolean verifyOneStepIsImpossible(final long apNeeded, final long maxApToSpend) {
		final Movement movement = new Movement(getController(), actor, possible().path.get(1));
		assert !movement.isPossible() : "one step should take " + apNeeded + " APs. we have " + maxApToSpend + " APs. Thus, " +
				"the movement should not be possible: " + movement;
		return true;
	}

	@Override
	public String toString() {
		// Inserts the from and to tiles just before the last closing bracket of Action's text, so
		// the result keeps its bracketed form.
		final StringBuilder sb = new StringBuilder(super.toString());
		sb.insert(sb.lastIndexOf("]"), " from: " + actor.getTile() + " to:" + getDestination());
		return sb.toString();
	}

	/**
	 * Builds the parameters on first use with a double-checked lock on this instance. Trimmed
	 * movements arrive with the parameters already set.
	 */
	private PossibilityParameters possible() {
		if(possible == null) {
			synchronized (this) {
				if(possible == null) {
					possible = new PossibilityParameters();
				}
			}
		}

		return possible;
	}

	double getWalkDistance() {
		return possible().walkDistance;
	}

	long getApConsumptionWithoutRotation() {
		return possible().apConsumptionWithoutRotation;
	}

	public void setPlannedDestination(final Tile plannedDestination) {
		this.plannedDestination = plannedDestination;
	}
}
