/*
 * Collects grid size, per-tile modifiers and team–client pairs, then builds a sector and a game
 * controller from them. buildSector runs in three fixed passes: create every tile with its origin,
 * wire neighbours once all tiles exist, then apply modifiers. buildController wraps the sector,
 * registers each client under its team in insertion order, and gives every client the controller.
 */
package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.assets.Barrier;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SectorBuilder {
    /**
     * Boxed so that "not set" is null; building without withRows and withCols fails when these are
     * unboxed.
     */
    private Integer rows;
    private Integer cols;
    /**
     * Nothing in this class changes it, so every sector built here uses a side length of 1.0.
     */
    private double tileDimension = 1.0D;
    private List<TileModifier> modifiers = new ArrayList<>();
    /**
     * A LinkedHashMap keeps teams in the order they were added, which is the order the controller
     * receives and registers them.
     */
    private Map<Team, GameClient> teamClients = new LinkedHashMap<>();

    public SectorBuilder() {
        reset();
    }

    public SectorBuilder withRows(int rows) {
        this.rows = Integer.valueOf(rows);
        return this;
    }

    public SectorBuilder withCols(int cols) {
        this.cols = Integer.valueOf(cols);
        return this;
    }

    /**
     * Clears size and modifiers but not the registered teams.
     */
    public SectorBuilder reset() {
        this.rows = null;
        this.cols = null;
        this.modifiers.clear();
        return this;
    }

    /**
     * Modifiers run only at build time, after neighbours are wired and in insertion order, so a
     * later modifier for the same tile runs after an earlier one.
     */
    SectorBuilder withTile(int row, int col, Consumer<Tile> tileModifier) {
        this.modifiers.add(new TileModifier(row, col, tileModifier));
        return this;
    }

    public SectorBuilder withBarrier(int row, int col, Barrier barrier) {
        withTile(row, col, (tile) -> tile.setBarrier(barrier));
        return this;
    }

    /**
     * Teams compare by name and realm, so a different Team object with the same name and realm is
     * also rejected as a duplicate.
     */
    public SectorBuilder withTeam(Team team, GameClient client) {
        if (teamClients.containsValue(client)) {
            throw new IllegalArgumentException();
        }
        if (teamClients.containsKey(team)) {
            throw new IllegalArgumentException();
        }
        teamClients.put(team, client);
        return this;
    }

    public GameController buildController() {
        Sector sector = buildSector();
        GameController controller = new GameController(sector, teamClients.keySet());
        teamClients.forEach(controller::registerGameClient);
        teamClients.values().forEach(x -> x.setController(controller));
        return controller;
    }

    private Sector buildSector() {
        Tile[][] tiles = new Tile[rows][cols];

        Sector sector = new Sector(tiles);
        sector.setTileDimension(tileDimension);

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // x comes from the column and y from the row; for example, r=2, c=3 at 1.0 gives
                // origin (3.0, 2.0).
                Point2D origin = new Point2D.Double((c * tileDimension), (r * tileDimension));
                Tile tile = new Tile(r, c, tileDimension);
                tile.setOrigin(origin);
                tiles[r][c] = tile;
            }
        }


        // This is a separate pass because calculateNeighbours reads the grid, and during the first
        // pass later cells are still null and would be dropped as neighbours.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Tile tile = sector.getTile(r, c);
                Map<Location, Tile> locationTileMap = sector.calculateNeighbours(tile);
                tile.setNeighbourMap(locationTileMap);
            }
        }

        // Coordinates are only checked here, through getTile, so an out-of-range modifier fails at
        // build time.
        this.modifiers.forEach((holder) -> holder.mod.accept(sector.getTile(holder.r, holder.c)));

        return sector;
    }

    private static class TileModifier {
        private final int r;
        private final int c;
        private final Consumer<Tile> mod;

        private TileModifier(int r, int c, Consumer<Tile> tileModifier) {
            this.r = r;
            this.c = c;
            this.mod = tileModifier;
        }
    }

}
