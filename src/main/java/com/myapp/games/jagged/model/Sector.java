/*
 * Holds a rectangular grid of tiles indexed as tiles[row][col] and converts world coordinates into
 * tiles by dividing by the tile side length. It offers both checked lookups, which return null
 * off-grid, and unchecked ones. It also computes grid distance, neighbour maps and A* paths
 * between tiles. The side length stays 0.0 until setTileDimension is called, so coordinate lookups
 * and total sizes are only meaningful after the builder sets it.
 */
package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.action.AStarAlgo;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Sector {
    private Tile[][] tiles;
    private double tileDimension;

    /**
     *
     * @param tiles rows x cols
     */
    public Sector(Tile[][] tiles) {
        this.tiles = tiles;
    }

    public int getRows() {
        return tiles.length;
    }

    public int getCols() {
        // Reads the length of row 0, so the grid is assumed rectangular and non-empty; a zero-row
        // grid throws here.
        return tiles[0].length;
    }

    public Tile getTile(int r, int c) {
        // These assertions only check upper bounds and only run when assertions are enabled; a
        // negative index fails at the array access instead.
        assert r < tiles.length : "r: " + r + ", c: " + c + ", rows: " + tiles.length;
        assert c < tiles[r].length : "r: " + r + ", c: " + c + ", cols: " + tiles[r].length;
        return tiles[r][c];
    }

    /**
     * Math.floor maps negative coordinates to negative indices, so they return null instead of
     * truncating to 0. Example with dimension 1.0: (2.5, 1.2) gives row 1, col 2, and (-0.5, 1.2)
     * gives col -1 and null.
     */
    public Tile getTileSafe(Point2D position) {
        double x = position.getX();
        double y = position.getY();

        double row = y / tileDimension;
        double col = x / tileDimension;
        return getTileSafe((int) Math.floor(row), (int) Math.floor(col));
    }

    /**
     * Same conversion as getTileSafe but with no bounds check, so an off-grid position fails
     * inside getTile.
     */
    public Tile getTile(Point2D position) {
        double x = position.getX();
        double y = position.getY();

        double row = y / tileDimension;
        double col = x / tileDimension;
        return getTile((int) Math.floor(row), (int) Math.floor(col));
    }

    /**
     * Columns are checked against row 0's length, which relies on the grid being rectangular.
     */
    private Tile getTileSafe(int row, int col) {
        if (row < 0) return null;
        if (row >= tiles.length) return null;
        if (col < 0) return null;
        if (col >= tiles[0].length) return null;
        return getTile(row, col);
    }


    /**
     * The list comes from getTileList, which builds a fresh list on each call, so reversing it
     * leaves the grid untouched; the last tile of the last row comes first.
     */
    public List<Tile> getTileListReverse() {
        List<Tile> tileList = getTileList();
        Collections.reverse(tileList);
        return tileList;
    }

    public List<Tile> getTileList() {
        return getTileStream().collect(Collectors.toList());
    }

    public Stream<Tile> getTileStream() {
        // Flattens row by row, so the order is row-major: (0,0), (0,1), ... then (1,0).
        return Arrays.stream(tiles).flatMap(Arrays::stream);
    }


    /**
     * Straight lines return the cell count and anything else the Euclidean length. For example,
     * (0,0) to (0,3) gives 3, (0,0) to (3,4) gives 5.0, and one diagonal step gives about 1.414.
     */
    public double getDistance(Tile a, Tile b) {
        long vertical = Math.abs(a.getRow() - b.getRow());
        long horizontal = Math.abs(a.getCol() - b.getCol());

        if (vertical == 0) {
            return horizontal;
        } else if (horizontal == 0) {
            return vertical;
        } else {
            return Math.sqrt((vertical * vertical) + (horizontal * horizontal));
        }
    }

    /**
     * A null result passes the assertions, which only check that a returned path starts at a and
     * ends at b.
     */
    public List<Tile> getPath(Tile a, Tile b) {
        AStarAlgo algo = new AStarAlgo();
        List<Tile> path = algo.calculatePath(a, b);
        assert path == null || path.get(0).equals(a) : path;
        assert path == null || path.get(path.size() - 1).equals(b) : path;
        return path;
    }

    /**
     * Compares by identity, so a tile that is equal by row and column but belongs to another
     * sector yields false; an out-of-range tile yields null and also false.
     */
    public boolean tileIsContained(Tile tile) {
        int row = tile.getRow();
        int col = tile.getCol();
        return getTileSafe(row, col) == tile;
    }

    /**
     * Rows grow southwards and columns eastwards, so NORTH is row - 1 and EAST is col + 1;
     * directions off the grid give null.
     */
    private Tile getNeighbourTile(Tile tile, Location direction) {
        switch (direction) {
            case NORTH_WEST:
                return getTileSafe(tile.getRow() - 1, tile.getCol() - 1);
            case NORTH:
                return getTileSafe(tile.getRow() - 1, tile.getCol());
            case NORTH_EAST:
                return getTileSafe(tile.getRow() - 1, tile.getCol() + 1);
            case EAST:
                return getTileSafe(tile.getRow(), tile.getCol() + 1);

            case SOUTH_EAST:
                return getTileSafe(tile.getRow() + 1, tile.getCol() + 1);
            case SOUTH:
                return getTileSafe(tile.getRow() + 1, tile.getCol());
            case SOUTH_WEST:
                return getTileSafe(tile.getRow() + 1, tile.getCol() - 1);
            case WEST:
                return getTileSafe(tile.getRow(), tile.getCol() - 1);
            case CENTER:
                throw new RuntimeException("center is not a direction");
            default:
                throw new RuntimeException("unmapped: " + direction.name());
        }
    }

    /**
     * Off-grid directions are left out, so a corner tile gets at most three entries. The HashMap
     * gives no fixed iteration order.
     */
    Map<Location, Tile> calculateNeighbours(Tile tile) {
        Map<Location, Tile> result = new HashMap<>();
        Stream.of(Location.values())
                .filter(Location::isNeighbourPossible)
                .forEach(l -> {
                    Tile neighbourTile = getNeighbourTile(tile, l);
                    if (neighbourTile != null) {
                        result.put(l, neighbourTile);
                    }
                });
        return result;
    }

    void setTileDimension(double tileDimension) {
        this.tileDimension = tileDimension;
    }

    public double getTotalWidth() {
        return tileDimension * getCols();
    }

    public double getTotalHeight() {
        return tileDimension * getRows();
    }
}
