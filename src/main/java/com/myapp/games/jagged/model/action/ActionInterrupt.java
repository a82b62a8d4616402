/*
 * Checked exception that stops an action's execution and carries the interrupted Action. The
 * enemy-related subclass adds the set of spotted soldiers, and EnemySpottedInterrupt builds its
 * message from that set's size, such as "3 enemies spotted.". The constructors are
 * package-private, so only code in this package raises them.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.Soldier;

import java.util.Set;

/**
 * Something interrupted action execution.
 * 
 * @see Action#execute(long, long)
 */
@SuppressWarnings("serial")
public class ActionInterrupt extends Exception {

	private Action interrupted;
	
	ActionInterrupt(Action interrupted, String message) {
		super(message);
		this.interrupted = interrupted;
	}
	
	public Action getAction() {
		return interrupted;
	}
	
	public static class EnemyRelatedInterruped extends ActionInterrupt {
		
		final Set<Soldier> spotted;

		EnemyRelatedInterruped(Action interrupted, String message, Set<Soldier> spotted) {
			super(interrupted, message);
			this.spotted = spotted;
		}
		
		public Set<Soldier> getSpotted() {
			return spotted;
		}
	}
	
	/**
	 * Enemy spotted.
	 */
	public static class EnemySpottedInterrupt extends ActionInterrupt.EnemyRelatedInterruped {
		
		EnemySpottedInterrupt(Action interrupted, Set<Soldier> spotted) {
			// spotted must not be null, because its size is read to build the message.
			super(interrupted, spotted.size() + " enemies spotted.", spotted);
		}
	}
}
