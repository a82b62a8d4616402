/*
 * Obstacle whose three Barrier values all read 1.0, the largest fraction Barrier can return.
 */
package com.myapp.games.jagged.model.assets;

public class Wall extends Barrier {

	public Wall() {
		super(100, 100, 100);
	}


}
