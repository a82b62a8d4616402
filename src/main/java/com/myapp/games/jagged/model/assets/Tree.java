/*
 * Obstacle that Barrier reports as height 1.0, opaqueness 0.8 and bulletproof 0.75.
 */
package com.myapp.games.jagged.model.assets;

public class Tree extends Barrier {

	public Tree() {
		super(100, 80, 75);
	}


}
