/*
 * Connects a game controller and client to the AWT game loop. Each logic tick updates the model
 * while holding the controller's lock, the same monitor SectorPanel holds while painting. The
 * visible component is one MainGamePanel created in the constructor, and the surface is the
 * sector's rows and columns times pixels per tile.
 */
package com.myapp.games.jagged.client.swing;

import com.myapp.games.framework.awt.AWTGame;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.util.Config;

import javax.swing.JComponent;

public class SwingGame extends AWTGame {

	/** The data holding class. */
	private final GameController model;

	private final GameClient client;

	private final Sector sector;

	private final MainGamePanel renderer;

	public SwingGame(GameController model, GameClient client) {
		super();
		setExecutionDelay(10);
		this.model = model;
		this.client = client;
		this.sector = model.getSector();
		// Created last, after the other fields are set, because the panel is given this object.
		// newRenderer is protected so a subclass can supply a different panel.
		renderer = newRenderer();
	}

	public int getSurfaceHeight() {
		// For example, 20 rows at 32 pixels per tile give a height of 640.
		return sector.getRows() * Config.get().getPixelsPerTile();
	}

	public int getSurfaceWidth() {
		return sector.getCols() * Config.get().getPixelsPerTile();
	}

	public JComponent getUIComponent() {
		return renderer;
	}

    /**
     * The game never asks the loop to exit by itself.
     */
    public boolean isExitGame() {
        return false;
    }


	protected void executeGameLogic(long gameTimeNow, long gameTimeDelta) {
		// Holding the controller while updating keeps a paint from seeing a half-updated model.
		synchronized (model) {
			model.updateModel(gameTimeNow, gameTimeDelta);
		}
	}

	public GameController getController() {
		return model;
	}

	public GameClient getClient() {
		return client;
	}

    protected MainGamePanel newRenderer() {
        return new MainGamePanel(this);
    }
}
