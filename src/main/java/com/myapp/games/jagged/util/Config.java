/*
 * Holds game-wide tuning values in one instance that is built eagerly and reached through get().
 * The constructor sets base rates and then derives the time, action-point and distance conversions
 * in order, so each derived field uses fields computed above it. Display flags live in a boolean
 * array indexed by each Flag's ordinal and filled from that Flag's default. toggleFlag and setFlag
 * lock on that array, while getFlag reads it without the lock.
 */
package com.myapp.games.jagged.util;

public class Config {
	/**
	 * Built during class initialization, so the constructor has finished before get() can return
	 * the instance.
	 */
	private static final Config singleton = new Config();

	/* the possible flags with their default values */
	public static enum Flag{
		DRAW_WALKING_DEMO(false),
		DRAW_CLEARNESS_GRADIENT(false),
		DRAW_VISIBILITY_MAP(false),
		DRAW_UNEXPLORED_TILES(false),
		DRAW_ALL_AP_BARS(false),
		DRAW_INVISIBLE_ENEMIES(false),
		USE_IMAGE_CACHE(true),
		USE_AUTOPILOT(false),
		DRAW_VIEW_DIRECTIONS(false);
		
		/**
		 * Copied into the flags array once by the constructor, which makes this the starting value
		 * only; runtime changes go to the array.
		 */
		private final boolean defaultValue;
		Flag(final boolean defaultValue){
			this.defaultValue = defaultValue;
		}
	}
	
	
	private int defaultGameRows, defaultGameCols, defaultGameTeamSize;

	/* world */
	private double apPerGameTimeSecond = 0.04;
	private double gameTimeSecondsPerAp;
	private int pixelsPerTileUnit = 45;
	private final int projectileCircleRadius = 2;
	private final double imageScaleFactor = 2.2;
	
	private double apPerGameTimeMilli, gameTimeMillisPerAp;
	
	/* soldier */
	private int rotationApConsumption = 1;
	private long soldierRotationstepTimeMillis;
	private double apPerDistanceUnitWalked = 2.0;
	private double repeatWalkingAnimationPerTileUnit = 2.0;
	/* calculated */
	private double distanceUnitsWalkedPerAp, gameDistanceWalkedPerGameTimeSecond, gameTimeSecondsPerDistanceUnitWalked;
	private double millisPerDistanceUnit, distanceUnitsPerMilli;
	private final double clearToShootThreshold = 0.25;
	private final double visibilityThreshold = 0.199;

	/* projectiles */
	private final double projectileGameUnitsPerSecond;
	
	/* flags */
	private final boolean[] flags;
	
	private Config(){
		/* world */
		setPixelsPerTileUnit(45);
		defaultGameRows = 16;
		defaultGameCols = 25;
		defaultGameTeamSize = 2;
		apPerGameTimeSecond = 0.04;		// take a ap refill each 25 seconds
		gameTimeSecondsPerAp = 1.0/apPerGameTimeSecond;
		/* calculated */
		distanceUnitsWalkedPerAp = 1.0/apPerDistanceUnitWalked;
		// With the defaults, 0.5 * 25 = 12.5 and 2.0 * 25 = 50.
		gameDistanceWalkedPerGameTimeSecond 	= distanceUnitsWalkedPerAp * gameTimeSecondsPerAp;
		gameTimeSecondsPerDistanceUnitWalked	= apPerDistanceUnitWalked * gameTimeSecondsPerAp;
		// The (long) cast truncates: 300 / 12.5 = 24 ms.
		soldierRotationstepTimeMillis = (long) (300.0/gameDistanceWalkedPerGameTimeSecond); 
		
		// Millisecond forms of the rates above: 0.00004 AP per ms, 25000 ms per AP, 0.0125
		// distance units per ms and 50000 ms per distance unit.
		apPerGameTimeMilli 	= apPerGameTimeSecond/1000.0;
		gameTimeMillisPerAp	= gameTimeSecondsPerAp*1000.0;
		distanceUnitsPerMilli = gameDistanceWalkedPerGameTimeSecond / 1000.0;
		millisPerDistanceUnit = gameTimeSecondsPerDistanceUnitWalked * 1000.0;
		
		/* projectiles */
		projectileGameUnitsPerSecond = gameDistanceWalkedPerGameTimeSecond * 3;
		/* flags */
		
		final Flag[] values = Flag.values();
		// Sized to the number of Flag constants, so every ordinal is a valid index.
		flags = new boolean[values.length];
		for (Flag f : values){
			flags[f.ordinal()] = f.defaultValue;
		}
	}
	/** returns a reference to the one instance of Config */
	public static Config get(){
		return singleton;
	}
	/** Number of rows of a default game */
	public int getDefaultGameRows() { return defaultGameRows; }
	/** Number of columns of a default game */
	public int getDefaultGameCols() { return defaultGameCols; }
	/** Default team size of a game */
	public int getDefaultGameTeamSize() { return defaultGameTeamSize; }
	
	public double getApPerGameTimeSecond() {		return apPerGameTimeSecond; }
	public double getGameTimeSecondsPerAp() {		return gameTimeSecondsPerAp; }
	
	public double getApPerGameTimeMilli() {			return apPerGameTimeMilli;	}
	public double getGameTimeMillisPerAp() {		return gameTimeMillisPerAp;	}
	public double getApPerDistanceUnitWalked() {	return apPerDistanceUnitWalked; }
	
	public double getDistanceUnitsWalkedPerAp() {	return distanceUnitsWalkedPerAp; }
	public double getGameDistanceWalkedPerGameTimeSecond() {	return gameDistanceWalkedPerGameTimeSecond; }
	public double getGameTimeSecondsPerDistanceUnitWalked() {	return gameTimeSecondsPerDistanceUnitWalked; }
	
	public long   getSoldierRotationstepTimeMillis() {		return soldierRotationstepTimeMillis; }
	public double getMillisPerDistanceUnit() {		return millisPerDistanceUnit; }
	public double getDistanceUnitsPerMilli() {		return distanceUnitsPerMilli; }
	/** game distance units the projectile will travel each second */
	public double getProjectileGameUnitsPerSecond() { return projectileGameUnitsPerSecond; }
	
	public double getClearToShootThreshold() { return clearToShootThreshold; }
	public double getVisibilityThreshold() { return visibilityThreshold; }
	public int getPixelsPerTile() { return pixelsPerTileUnit; }
	public void setPixelsPerTileUnit(final int pixelsPerTile) { 
		this.pixelsPerTileUnit = pixelsPerTile;
	}
	public int getProjectileCircleRadius() { return projectileCircleRadius; }
	/**
	 * Recomputed on each call from the current pixel size: 45 gives about 0.0222, and 0 gives
	 * Infinity because the division is done in double.
	 */
	public double getTileUnitsPerPixel() { return 1.0/pixelsPerTileUnit; }
	public double getImageScaleFactor() { return imageScaleFactor; }
	public int getRotationApConsumption() { return rotationApConsumption; }
	public double getRepeatWalkingAnimationPerTileUnit() { return repeatWalkingAnimationPerTileUnit; }
	
	public boolean getFlag(final Flag flag){
		return flags[flag.ordinal()];
	}
	/**
	 * switches the boolean flag to the other value
	 * @return the new value
	 */
	public boolean toggleFlag(final Flag flag){
		final int ordinal = flag.ordinal();
		final boolean flipped;
		// The read and the write sit under one lock, so two threads toggling at the same moment
		// can't both read the same old value and undo each other.
		synchronized (flags){
			flipped = !flags[ordinal];
			flags[ordinal] = flipped;
		}
		return flipped;
	}
	/** returns true in case it had to do anything */
	public boolean setFlag(final Flag flag, final boolean value){
		final int ordinal = flag.ordinal();
		// The comparison and the write share the lock, so the returned boolean tells whether this
		// call itself changed the flag.
		synchronized (flags){
			if (flags[ordinal] == value)
				return false;
			else
				flags[ordinal] = value;
		}
		return true;
	}
}
