/*
 * A long kept between a min and a max, also usable as a Number. The factories check the starting
 * value and bounds and throw IllegalArgumentException if they are out of order. Later changes made
 * through plus, minus, setToMax, setToMin and setCurrentValue are clamped into range without
 * complaint. The bound setters refuse any bound that would leave the current value outside, so min
 * <= value <= max holds after every call.
 */
package com.myapp.games.jagged.util;

public class BoundInt extends Number {
	private long max = 100L;
	private long min = 0L;
	private long value = 0L;
	
	
	private BoundInt(final long currentValue, final long min, final long max){
		setAll(currentValue, min, max);
	}
	
	private void setAll(final long value, final long min, final long max){
		if (value < min)
			throw arg("cannot set value ("+value+") less than min ("+min+")");
		if (value > max)
			throw arg("cannot set value ("+value+") greater than max ("+max+")");
		if (min > max)
			throw arg("cannot set min ("+min+") greater than max ("+max+")");
		this.value = value;
		this.max = max;
		this.min = min;
	}
	
	public long plus(long add){
		return set(value+add);
	}
	public long minus(long subtract){
		return set(value-subtract);
	}
	public long setToMax(){
		return set(max);
	}
	public long setToMin(){
		return set(min);
	}
	/**
	 * Clamps instead of throwing: with min 0 and max 100, set(130) stores 100 and set(-5) stores
	 * 0; the stored value is returned.
	 */
	private long set(final long value){
		final long nextValue;
		if (value > max)
			nextValue = max;
		else if (value < min)
			nextValue = min;
		else 
			nextValue = value;
		this.value = nextValue;
		return this.value;
	}
	public long getMax() {
		return max;
	}
	/**
	 * Throws rather than clamping: with value 70, setMax(50) fails, so the value must be lowered
	 * before the max can drop.
	 */
	public void setMax(long newMax) {
		if (newMax < min)
			throw arg("cannot set max ("+newMax+") less than min ("+min+")");
		if (newMax < value)
			throw arg("cannot set max ("+newMax+") less than current ("+value+")");
		this.max = newMax;
	}
	public long getMin() {
		return min;
	}
	public void setMin(long newMin) {
		if (newMin > max)
			throw arg("cannot set min ("+newMin+") greater than max ("+max+")");
		if (newMin > value)
			throw arg("cannot set min ("+newMin+") greater than current ("+value+")");
		this.min = newMin;
	}
	public long getValue() {
		return value;
	}
	
	/**
	 * The value divided by max as a double, with no offset for min: value 25 with max 100 gives
	 * 0.25.
	 */
	public double getFillRatio(){
		double result = value;
		result/=max;
		return result;
	}
	
	public long setCurrentValue(final long currentValue){
		return set(currentValue);
	}
	@Override
	public int intValue() {
		// A narrowing cast that keeps only the low 32 bits of the long.
		return (int)value;
	}
	@Override
	public long longValue() {
		return value;
	}
	@Override
	public float floatValue() {
		return value;
	}
	@Override
	public double doubleValue() {
		return value;
	}
	/**
	 * Filled factories start the value at max, Empty factories start it at min, and ZeroMin
	 * factories fix min at 0.
	 */
	public static BoundInt createFilledZeroMin(final long max){
		return new BoundInt(max, 0L, max);
	};
	public static BoundInt createFilled(final long min, final long max){
		return new BoundInt(max, min, max);
	};
	public static BoundInt createEmptyZeroMin(final long max){
		return new BoundInt(0L, 0L, max);
	}
	public static BoundInt createEmpty(final long min, final long max){
		return new BoundInt(min, min, max);
	};
	public static BoundInt create(final long value, final long min, final long max){
		return new BoundInt(value, min, max);
	}
	@Override
	public String toString() {
		return String.valueOf(value)+"/"+max;
	}
	
	private IllegalArgumentException arg(final String message){
		return new IllegalArgumentException(message);
	}
	
}
