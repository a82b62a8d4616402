/*
 * Base for obstacle types: each of its three values is kept as a bounded integer from 0 to 100 and
 * read back as a fraction of 100, so 50 reads as 0.5.
 */
package com.myapp.games.jagged.model.assets;

import com.myapp.games.jagged.util.BoundInt;

public abstract class Barrier {
	private final BoundInt height = BoundInt.createEmptyZeroMin(100);
	private final BoundInt opaqueness = BoundInt.createEmptyZeroMin(100);
	private final BoundInt bulletproof = BoundInt.createEmptyZeroMin(100);
	
	/**
	 * Arguments outside 0 to 100 are clamped to the nearest bound, not rejected.
	 */
	protected Barrier(int height, int opaque, int bulletproof){
		this.height.setCurrentValue(height);
		opaqueness.setCurrentValue(opaque);
		this.bulletproof.setCurrentValue(bulletproof);
	}
	public double getHeight(){
		return height.getFillRatio();
	}
	public double getOpaqueness(){
		return opaqueness.getFillRatio();
	}
	public double getBulletProof(){
		return bulletproof.getFillRatio();
	}
}
