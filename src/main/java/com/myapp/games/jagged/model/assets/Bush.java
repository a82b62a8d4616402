/*
 * Obstacle that Barrier reports as height 0.5, opaqueness 0.7 and bulletproof 0.4.
 */
package com.myapp.games.jagged.model.assets;

public class Bush extends Barrier {

	public Bush() {
		super(50, 70, 40);
	}


}
