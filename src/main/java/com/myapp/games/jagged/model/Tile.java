/*
 * Represents one grid cell at a fixed row and column with a given side length, which can hold one
 * soldier or a barrier. setOrigin precomputes a point for every Location, and setNeighbourMap
 * stores adjacent tiles by Location; each may run only once, and SectorBuilder calls both before
 * the sector is handed out. Before that, at, getNeighbour and getNeighbours find null tables.
 * Equality uses only row and column.
 */
package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.assets.Barrier;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Tile {
    private final int row;
    private final int col;
    private final double dimension;
    private Soldier soldier;
    private Barrier barrier;
    /**
     * Both lookup tables are indexed by Location ordinal.
     */
    private Point2D[] coordinatesLookupTable;
    private Tile[] neighbourLookupTable;
    private List<Tile> neighbours;


    public Tile(int row, int col, double dimension) {
        this.row = row;
        this.col = col;
        this.dimension = dimension;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean hasSoldier() {
        return soldier != null;
    }

    public boolean hasBarrier() {
        return barrier != null;
    }

    public Soldier getSoldier() {
        return soldier;
    }

    public Barrier getBarrier() {
        return barrier;
    }

    void setBarrier(Barrier barrier) {
        this.barrier = barrier;
    }

    /**
     * Called from Soldier.setTile so the soldier's tile and the tile's soldier stay in step.
     */
    void internalSetSoldier(Soldier soldier) {
        assert barrier == null : "cannot set a soldier to a tile with barrier: " + this;
        this.soldier = soldier;
    }

    /**
     * y grows southwards, so NORTH points keep y and SOUTH points add the full dimension. For
     * example, origin (3,2) with dimension 1.0 gives CENTER (3.5,2.5) and SOUTH_EAST (4,3). Every
     * Location needs a case, otherwise this throws.
     */
    void setOrigin(Point2D origin) {
        assert coordinatesLookupTable == null : "can only be set once";

        Location[] values = Location.values();
        coordinatesLookupTable = new Point2D.Double[values.length];
        double half = dimension / 2;
        for (Location l : values) {
            Point2D p;
            double x = origin.getX();
            double y = origin.getY();

            switch (l) {
                case NORTH_WEST:
                    p = new Point2D.Double(x, y);
                    break;
                case CENTER:
                    p = new Point2D.Double(x + half, y + half);
                    break;
                case NORTH:
                    p = new Point2D.Double(x + half, y);
                    break;
                case NORTH_EAST:
                    p = new Point2D.Double(x + dimension, y);
                    break;
                case EAST:
                    p = new Point2D.Double(x + dimension, y + half);
                    break;
                case SOUTH_EAST:
                    p = new Point2D.Double(x + dimension, y + dimension);
                    break;
                case SOUTH:
                    p = new Point2D.Double(x + half, y + dimension);
                    break;
                case SOUTH_WEST:
                    p = new Point2D.Double(x, y + dimension);
                    break;
                case WEST:
                    p = new Point2D.Double(x, y + half);
                    break;
                default:
                    throw new RuntimeException("unmapped: " + l.name());
            }
            coordinatesLookupTable[l.ordinal()] = p;
        }
    }

    public Point2D getOrigin() {
        return at(Location.NORTH_WEST);
    }

    public Point2D getCenter() {
        return at(Location.CENTER);
    }

    public Point2D at(Location viewDirection) {
        return coordinatesLookupTable[viewDirection.ordinal()];
    }

    public double getDimension() {
        return dimension;
    }

    /**
     * Directions missing from the map, including those off the grid, stay null in the lookup
     * table. The list follows the map's iteration order, which is unspecified for the HashMap that
     * Sector passes in.
     */
    void setNeighbourMap(Map<Location, Tile> map) {
        assert neighbourLookupTable == null : "can only be set once";
        assert neighbours == null : "can only be set once";
        neighbourLookupTable = new Tile[Location.values().length];
        neighbours = new ArrayList<>(8);
        map.forEach((location, tile) -> {
            neighbourLookupTable[location.ordinal()] = tile;
            neighbours.add(tile);
        });
        neighbours = Collections.unmodifiableList(neighbours);
    }

    public List<Tile> getNeighbours() {
        return neighbours;
    }

    /**
     * Returns null for CENTER and for any direction without a neighbour.
     */
    public Tile getNeighbour(Location direction) {
        return neighbourLookupTable[direction.ordinal()];
    }

    /**
     * A tile counts as blocked when it holds a soldier or a barrier.
     */
    public boolean isInaccessible() {
        return hasSoldier() || hasBarrier();
    }

    @Override
    public String toString() {
        String s = "[" + row + "," + col;
        if (hasSoldier()) {
            s += " " + getSoldier().getName();
        }
        if (hasBarrier()) {
            s += " " + getBarrier().getClass().getSimpleName();
        }
        return s + "]";
    }

    public String toPosString() {
        return "[" + row + "," + col + "]";
    }

    /**
     * Only row and column are compared, so equal-coordinate tiles from different sectors are
     * equal. The exact class check also keeps subclasses from being equal; hashCode uses the same
     * two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Tile tile = (Tile) o;
        return new EqualsBuilder()
                .append(this.row, tile.row)
                .append(this.col, tile.col)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(row)
                .append(col)
                .toHashCode();
    }
}
