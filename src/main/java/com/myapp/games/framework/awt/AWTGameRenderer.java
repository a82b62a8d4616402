package com.myapp.games.framework.awt;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that draws its game's objects each time it paints.
 */
public abstract class AWTGameRenderer<G extends AWTGame> extends JPanel {

	private final G game;

	protected AWTGameRenderer(G game) {
		this.game = game;
	}

	public G getGame() {
		return game;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		drawGameObjects(g, game);
	}

	protected abstract void drawGameObjects(Graphics g, G game);
}
