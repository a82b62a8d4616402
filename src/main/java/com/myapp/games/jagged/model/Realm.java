package com.myapp.games.jagged.model;

import java.awt.Color;

/**
 * The side a team fights for. Teams of the same realm are allies.
 */
public enum Realm {
	GREEN("Green", Color.GREEN),
	BLUE("Blue", new Color(64, 128, 255));

	private final String name;
	private final Color color;

	Realm(String name, Color color) {
		this.name = name;
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		return color;
	}
}
