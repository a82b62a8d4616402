package com.myapp.games.framework.awt;

import javax.swing.JFrame;

/**
 * Opens a window for a game and runs its game loop until the game wants to exit.
 */
public class AWTGameLauncher {

	private final AWTGame game;

	public AWTGameLauncher(AWTGame game) {
		this.game = game;
	}

	/** arranges the window after the game's UI component was added; override to set title, size etc. */
	protected void layoutWindow(JFrame window) {
		window.pack();
	}

	/**
	 * Shows the window, then runs the game loop on the calling thread. Returns when the game exits or the player
	 * closes the window, with the window closed.
	 */
	public void launch() {
		JFrame window = new JFrame();
		// DISPOSE_ON_CLOSE makes a closed window undisplayable, and the loop below checks that to
		// stop when the player closes the window.
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.add(game.getUIComponent());
		layoutWindow(window);
		window.setVisible(true);

		long start = System.currentTimeMillis();
		long last = start;
		while (!game.isExitGame() && window.isDisplayable()) {
			long now = System.currentTimeMillis();
			// Passes the time since launch and the time since the previous step. On the first pass
			// both are the same small value.
			game.executeGameLogic(now - start, now - last);
			last = now;
			game.getUIComponent().repaint();
			try {
				Thread.sleep(game.getExecutionDelay());
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller can still see it. The window is
				// disposed after the loop either way.
				Thread.currentThread().interrupt();
				break;
			}
		}
		window.dispose();
	}
}
