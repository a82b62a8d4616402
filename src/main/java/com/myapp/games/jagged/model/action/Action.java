package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;

import org.apache.log4j.Logger;

/**
 * A soldier action that lasts some time.
 *
 */
public abstract class Action {

	private static final Logger logger = Logger.getLogger(Action.class);
	
	/**
	 * The controller this action was created with.
	 */
	private final GameController controller;
	
	/**
	 * The soldier that is taking this action.
	 */
	protected final Soldier actor;
	
	/**
	 * The position from which the soldier will act, e.g. shoot. 
	 */
	final Tile actingFrom;
	
	/**
	 * The AP consumption, cached when the action starts.
	 * @see #execute(long, long) 
	 */
	private Long cachedApConsumption;
	
	/**
	 * When followed game rules this can only happen once.
	 */
	private boolean isStarted = false;
	
	/**
	 * When followed game rules this can only happen once.
	 */
	private boolean isFinished = false;
	
	/**
	 * Set when all execution needs to stop immediately and must not be continued.
	 * @see #stopExecution()
	 */
	private boolean isStopped = false;
	
	/**
	 * Actions are only executable when there were no changes in between.
	 * @see GameController#getModCount()
	 */
	private final int modCount;
	
	/**
	 * Create a new action.
	 * You can use it right now but it will be locked to its modCount by then.
	 * 
	 * @see GameController#getModCount()
	 */
	Action(GameController controller, Soldier actor, Tile actingFrom) {
		assert controller != null;
		this.controller = controller;
		// The action is bound to the modCount at creation. Any controller change before the first
		// execute makes that call throw IllegalStateException.
		this.modCount = controller.getModCount();
		assert actor != null;
		this.actor = actor;
		this.actingFrom = actingFrom;
	}
	
	/**
	 * Create a new action.
	 * You can use it right now but it will be locked to its modCount by then.
	 * 
	 * @see GameController#getModCount()
	 */
	Action(GameController controller, Soldier actor) {
		this(controller, actor, actor.getTile());
	}
	
	protected abstract long executeImpl(long gameTimeNow, long gameTimeMillis) throws ActionInterrupt;

	/**
	 * Execute the action a little further, according to the given game time resources. 
	 * This will set the final AP consumption on first start. 
	 * 
	 * @see #isFinished()
	 * @see #stopExecution()
	 * 
	 * @param gameTimeMillis not yet consumed game time since last update
	 * @return the not yet consumed time
	 * @throws ActionInterrupt when the execution was interrupted
	 */
	public final long execute(long gameTimeNow, long gameTimeMillis) throws ActionInterrupt {
		// The possibility and modCount checks run only on the first call. Later calls skip them.
		if (!isStarted) {
			if (!isPossible()) {
				throw new IllegalArgumentException(toString());
			}
			if (modCount != controller.getModCount()) {
				throw new IllegalStateException(modCount + " " + controller.getModCount());
			}
			
			logger.debug("starting action " + this);
			isStarted = true;
			// The AP cost is frozen at start, so setFinished deducts this value even if facing or
			// weapon change during execution.
			this.cachedApConsumption = getApConsumption();
			
			onStart(gameTimeNow);
		}
		
		// Reached after the start branch, so calling execute on a finished action still fails even
		// on its first call.
		if (isFinished) {
			// cannot execute twice, no matter if stopped
			throw new IllegalStateException("cannot execute twice: " + this);
		}
		
		if (isStopped) {
			throw new IllegalStateException("already stopped: " + this);
		}
		
		return executeImpl(gameTimeNow, gameTimeMillis);
	}
	
	/**
	 * Stopping neither finishes the action nor deducts AP. Any further execute throws
	 * IllegalStateException.
	 */
	public void stopExecution() {
		logger.debug("stopping action " + this);
		isStopped = true;
	}

	protected void onStart(long gameTimeNow) {
	}

	/**
	 * Must follow the start. Before it cachedApConsumption is null, and unboxing it throws
	 * NullPointerException.
	 */
	final void setFinished() {
		this.isFinished = true;
		actor.getAP().minus(cachedApConsumption);
		onFinish();
	}
	
	protected void onFinish() {
	}
	
	/**
	 * 
	 * @param cause the cause of interruption
	 *   
	 */
	public void onInterrupt(ActionInterrupt cause) {
	}

	/**
	 * Returns the total action ap consumption.
	 */
	public abstract long getApConsumption();
	
	public abstract boolean isPossibleTechnically();
	
	public boolean isPossibleByAP() {
		if (!isPossibleTechnically()) {
			return false;
		}
		
		long ap = actor.getAP().getValue();
		long consumption = getApConsumption();
		return ap >= consumption;
	}
	
	public final boolean isPossible() {
		// The technical check is repeated so that subclasses overriding isPossibleByAP still
		// require it.
		return isPossibleByAP() && isPossibleTechnically();
	}
	
	public Tile getActingFrom() {
		return actingFrom;
	}
	
	public final Soldier getActor() {
		return actor;
	}
	
	@Override
	public String toString() {
		// This needs the actor's tile to be non-null. For Attack it also triggers the lazy
		// possibility and hit-probability calculations.
		StringBuilder sb = new StringBuilder();
		
		// first make clear what this is
		sb.append(getClass().getSimpleName());
		sb.append("[actor: ").append(actor.getName()).append(" ");
		sb.append("r").append(actor.getTile().getRow())
				.append("c").append(actor.getTile().getCol()).append(" ");
		
		if (!isPossibleTechnically()) {
			sb.append("impossible ");
		} else {
			if (isPossible()) {
				sb.append("possible");
			} else {
				sb.append("AP insufficient");
			}
			
			sb.append(" (")
					.append(getApConsumption())
					.append("/")
					.append(actor.getAP().getValue())
					.append("AP) ");
		}
		
		if (actor.getTile() != actingFrom) {
			sb.append("acting from: ")
				.append("r").append(actingFrom.getRow()).append("c").append(actingFrom.getCol());
		}
		
		decorateToString(sb);
		
		if (isStarted) {
			sb.append(" started");
		}
		
		if (isFinished) {
			sb.append(" finished");
		}
		
		if (isStopped) {
			sb.append(" stopped");
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	protected void decorateToString(StringBuilder builder) {
	}

	public boolean isFinished() {
		return isFinished;
	}
	
	GameController getController() {
		return controller;
	}
}
