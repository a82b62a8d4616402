package com.myapp.games.jagged.model;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 8 directions the center tile has neighbours. allows mapping whether you are northeast of there or west.
 */
public enum Location {
	/**
	 * CENTER has angle -1 and a null vector. fromAngleRounded never returns it.
	 */
	CENTER(false, false, -1, null, "X"),
	/**
	 * y grows downward, so 90° is SOUTH with vector (0,1) and 270° is NORTH.
	 */
	EAST(true, false, 0, new Point2D.Double(1,0),"E"),
	SOUTH_EAST(true, true, 45, new Point2D.Double(1,1), "SE"),
	SOUTH(true, false, 90, new Point2D.Double(0,1),"S"),
	SOUTH_WEST(true, true, 135, new Point2D.Double(-1,1), "SW"),
	WEST(true, false, 180, new Point2D.Double(-1,0),"W"),
	NORTH_WEST(true, true, 225, new Point2D.Double(-1,-1),"NW"),
	NORTH(true, false, 270, new Point2D.Double(0,-1),"N"),
	NORTH_EAST(true, true, 315, new Point2D.Double(1,-1),"NE");

	public static final List<Location> DIRECTIONS = Collections.unmodifiableList(Arrays.asList(
				EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST, NORTH, NORTH_EAST
			)
	);
	private  final boolean isNeighbourPossible;
	private  final boolean isDiagonal;
	/**
	 * angle in degrees (0..360) where angle=0 means east, angle=90 means south. -1 for center.
	 */
	private final double angle;

	private final double lowerBound; //inclusive lower bound of the angle range
	private final double upperBound; //exclusive upper bound of the angle range

    private final String shortCut;
    private final Point2D vector;

    /**
     * EAST is left out because its range straddles 0°. fromAngleRounded checks it separately
     * before this loop.
     */
    private static final List<Location> fromAngle = Collections.unmodifiableList(Arrays.asList(
            SOUTH_EAST,    //45°
            SOUTH,         //90°
            SOUTH_WEST,    //135°
            WEST,          //180°
            NORTH_WEST,    //225°
            NORTH,         //270°
            NORTH_EAST     //315°
        )
    );

	Location(boolean canHaveNeighbour, boolean isDiagonal, double angle, Point2D vector, String shortCut){
		this.isNeighbourPossible = canHaveNeighbour;
		this.isDiagonal = isDiagonal;
		this.vector = vector;
		this.angle = angle;
		this.shortCut = shortCut;
		// Each direction covers 45°, e.g. SOUTH at 90 spans 67.5 up to but not including 112.5.
		this.lowerBound = angle - 22.5;
		this.upperBound = angle + 22.5;
	}

	public boolean isDiagonal(){
		return this.isDiagonal;
	}

	public boolean isNeighbourPossible(){
		return this.isNeighbourPossible;
	}

	public double getAngle() {
		return angle;
	}

    public String getShortCut(){
        return this.shortCut;
    }

    /**
     * Returns null for CENTER.
     */
    public Location getClockwiseNext(){
		return Location.getClockwiseNext(this);
	}

    public Location getCounterClockwiseNext(){
        return Location.getCounterClockwiseNext(this);
    }

	/**
	 * get the next location when turning clockwise from parameter, e.g. EAST -> SOUTH_EAST.
	 * @return next Location when turning clockwise from param, null for CENTER.
	 */
	private static Location getClockwiseNext(Location l) {
		// Null in gives null out.
		if (l == null) return null;

		switch (l) {
			case EAST:
				return Location.SOUTH_EAST;
			case SOUTH_EAST:
				return Location.SOUTH;
			case SOUTH:
				return Location.SOUTH_WEST;
			case SOUTH_WEST:
				return Location.WEST;
			case WEST:
				return Location.NORTH_WEST;
			case NORTH_WEST:
				return Location.NORTH;
			case NORTH:
				return Location.NORTH_EAST;
			case NORTH_EAST:
				return Location.EAST;
            case CENTER:
                return null;
            default:
				throw new RuntimeException("unmapped enum value: " + l);
		}
	}

    private static Location getCounterClockwiseNext(Location l) {
        if (l == null) return null;

        switch (l) {
            case EAST:
                return Location.NORTH_EAST;
            case SOUTH_EAST:
                return Location.EAST;
            case SOUTH:
                return Location.SOUTH_EAST;
            case SOUTH_WEST:
                return Location.SOUTH;
            case WEST:
                return Location.SOUTH_WEST;
            case NORTH_WEST:
                return Location.WEST;
            case NORTH:
                return Location.NORTH_WEST;
            case NORTH_EAST:
                return Location.NORTH;
            case CENTER:
                return null;
            default:
                throw new RuntimeException("unmapped enum value: " + l);
        }
    }

    /**
	 * returns a {@link Location} like {@link Location#EAST}.
	 * you may want to rely on the output of {@link #isNeighbourPossible()}, but you're not forced to.
	 * @param angle expressed in degrees, similar to {@link #getAngle()}.
	 * @return the {@link Location} constant whose angle range contains the provided angle.
	 */
	public static Location fromAngleRounded(double angle){
        // Java's % keeps the sign, e.g. -90 becomes 270 (NORTH) and 400 becomes 40 (EAST).
        double angleToUse = (360+angle) % 360;// translate negative angles into the 0..360 range.

		// EAST covers [0, 22.5) and [337.5, 360), so it needs these two checks.
		if (angleToUse < EAST.upperBound) {
			return EAST;
		}
		if (angleToUse >= NORTH_EAST.upperBound) {
			return EAST;
		}
		for (Location l : fromAngle) {
			if (l.lowerBound <= angleToUse && l.upperBound > angleToUse) {
				return l;
			}
		}
		// Not reached for finite angles above -360. A NaN angle fails every comparison and ends up
		// here.
		throw new RuntimeException("unmapped: "+angleToUse);
	}

    public Point2D getVector() {
        return this.vector;
    }

    public static List<Location> getDirections(){
        return DIRECTIONS;
    }
}
