package com.myapp.games.framework.awt;

import javax.swing.JComponent;

/**
 * A game run by {@link AWTGameLauncher}: its logic is executed in a loop, with a pause between two runs.
 */
public abstract class AWTGame {

	/** pause in milliseconds between two runs of the game logic */
	private int executionDelay;

	public AWTGame() {
	}

	public void setExecutionDelay(int executionDelay) {
		this.executionDelay = executionDelay;
	}

	int getExecutionDelay() {
		return executionDelay;
	}

	/**
	 * @param gameTimeNow milliseconds since the game was launched
	 * @param gameTimeDelta milliseconds since the last run
	 */
	protected abstract void executeGameLogic(long gameTimeNow, long gameTimeDelta);

	/** the component that shows the game, repainted after each run of the game logic */
	public abstract JComponent getUIComponent();

	public abstract boolean isExitGame();
}
