/*
 * Holds one soldier's game state: identity, team, grid tile, continuous position, bounded stats,
 * posture, weapon, what it can see and a planned destination. setTeam and setTile keep two-way
 * links by calling the package-level internal methods of Team and Tile, so membership and
 * occupancy should change only through them. die records the death, moves the soldier to its
 * team's dead list and detaches it from its tile and team.
 */
package com.myapp.games.jagged.model;

import com.myapp.games.jagged.util.BoundInt;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class Soldier {

    public enum Posture {
        STANDING("img/crop/standing/"),
        AIMING("img/crop/standing_aiming/"),
        DEAD("img/crop/dead/"),
        WALKING("img/crop/walking_recropped/");

        public final String dirName;

        Posture(String dir) {
            this.dirName = dir;
        }
    }

    /**
     * Stays all-null until die fills it; setters are package-private so only model code writes it.
     */
    public static class DeathStats {
        private Tile diedAt = null;
        private Soldier killedBy = null;
        private Team teamPlayedFor = null;

        public Tile getDiedAt() {
            return diedAt;
        }

        public Soldier getKilledBy() {
            return killedBy;
        }

        void setDiedAt(Tile diedAt) {
            this.diedAt = diedAt;
        }

        void setKilledBy(Soldier killedBy) {
            this.killedBy = killedBy;
        }


        public Team getTeamPlayedFor() {
            return teamPlayedFor;
        }

        void setTeamPlayedFor(Team teamPlayedFor) {
            this.teamPlayedFor = teamPlayedFor;
        }
    }

    private static final Logger logger = Logger.getLogger(Soldier.class);

    private String name;
    private Team team;
    private final BoundInt health = BoundInt.createFilledZeroMin(100L);
    private final BoundInt agility = BoundInt.create(85L, 0L, 100L);
    private final BoundInt actionPoints = BoundInt.createEmptyZeroMin(25L);
    private final BoundInt marksmanship = BoundInt.create(85L, 0L, 100L);
    /**
     * The grid cell and the free point are kept separately; setTile leaves position unchanged, and
     * only setTileCentered updates both.
     */
    private Tile tile = null;
    private Point2D position = null;
    private Location facingDirection = null;
    private Posture posture = Posture.STANDING;

    private Weapon equippedWeapon = Weapon.getDefaultPistol();

    private DeathStats deathStats = new DeathStats();

    private Set<Soldier> visibleEnemies = new HashSet<>();
    private Set<Tile> visibleTiles = new HashSet<>();
    private Tile plannedDestination = null;


    public Soldier() {
    }

    public Soldier(String name) {
        setName(name);
    }

    public Tile getTile() {
        return tile;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The tile part is left out when the soldier has no tile, for example after death.
        return name + " " + (tile == null? "": tile + " ") + getAP().getValue() + "AP " + getHealth().getValue() + "HP";
    }

    public void setName(String name) {
        this.name = name;
    }

    public BoundInt getHealth() {
        return health;
    }

    public BoundInt getAP() {
        return actionPoints;
    }

    /**
     * The order matters. The tile and team are recorded before they are cleared, and memberDied
     * runs while the team is still set. memberDied already sets the team to null through
     * removeMember, so the later setTeam(null) has no effect.
     */
    public void die(Soldier killer) {
        health.setToMin();
        actionPoints.setToMin();
        setPosture(Posture.DEAD);
        deathStats.setDiedAt(getTile());
        deathStats.setKilledBy(killer);
        deathStats.setTeamPlayedFor(team);
        team.memberDied(this);
        setPlannedDestination(null);
        setTile(null);
        setTeam(null);

        String msg = "Soldier " + name + " died.";
        if (killer != null) {
            // Rewrites the trailing "died." so the message ends with the killer's toString, which
            // includes name, tile, AP and HP.
            msg = msg.replaceAll("died\\.$", " was killed by " + killer);
        }
        logger.info(msg);
    }

    public Team getTeam() {
        return team;
    }

    /**
     * Returns null for a soldier without a team, which includes every dead soldier.
     */
    public Realm getRealm() {
        if (team != null) {
            return team.getRealm();
        } else {
            return null;
        }
    }

    /**
     * The old team is left before the new one is joined, so setting the same team again removes
     * and re-adds the soldier instead of tripping the duplicate check in internalAddMember.
     */
    public void setTeam(Team team) {
        if (this.team != null) {
            this.team.internalRemoveMember(this);
        }
        this.team = team;
        if (team != null) {
            team.internalAddMember(this);
        }
    }

    /**
     * The old tile's link is cleared before the new one is set; Tile.internalSetSoldier asserts
     * the new tile has no barrier.
     */
    public void setTile(Tile tile) {
        if (this.tile != null) {
            this.tile.internalSetSoldier(null);
        }
        this.tile = tile;
        if (tile != null) {
            tile.internalSetSoldier(this);
        }
    }

    public void setTileCentered(Tile tile) {
        assert tile != null;
        setTile(tile);
        setPosition(tile.getCenter());
        assert position.equals(tile.getCenter()): tile + " " + position;
    }

    public Weapon getEquippedWeapon() {
        return equippedWeapon;
    }

    public void setEquippedWeapon(Weapon equippedWeapon) {
        this.equippedWeapon = equippedWeapon;
    }

    public Point2D getPosition() {
        return position;
    }

    public void setPosition(Point2D position) {
        this.position = position;
    }

    /**
     * Returns the fill ratio of the bounded value rather than the raw number; getMarksmanship does
     * the same.
     */
    public double getAgility() {
        return agility.getFillRatio();
    }

    public double getMarksmanship() {
        return marksmanship.getFillRatio();
    }

    /**
     * Dead means health sits at its minimum, which die sets.
     */
    public boolean isDead() {
        return health.getValue() == health.getMin();
    }

    public void setFacingDirection(Location facingDirection) {
        this.facingDirection = facingDirection;
    }



    public Location getFace() {
        return facingDirection;
    }

    public DeathStats getDeathStats() {
        return deathStats;
    }

    /**
     * Package-level access lets model code change the bounded value, while the public getter only
     * exposes its ratio.
     */
    BoundInt getMarksmanshipForEditing() {
        return marksmanship;
    }

    public Posture getPosture() {
        return posture;
    }

    /**
     * Returns early when the posture is unchanged.
     */
    public void setPosture(Posture posture) {
        if (posture == this.posture) {
            return;
        }
        this.posture = posture;


    }

    /**
     * Returns the live set; setVisibleEnemies and setVisibleTiles replace the reference rather
     * than the contents.
     */
    public Set<Soldier> getVisibleEnemies() {
        return visibleEnemies;
    }

    public Set<Tile> getVisibleTiles() {
        return visibleTiles;
    }


    void setVisibleTiles(Set<Tile> visibleTiles) {
        this.visibleTiles = visibleTiles;
    }

    void setVisibleEnemies(Set<Soldier> visibleEnemies) {
        this.visibleEnemies = visibleEnemies;
    }

    /**
     * Delegates to Team.isEnemy, which treats teams as enemies when their realms are different
     * objects.
     */
    public boolean isEnemy(Team soldierTeam) {
        assert team != null;
        assert soldierTeam != null;
        return team.isEnemy(soldierTeam);
    }

    /**
     * Reads the other soldier's team field directly; a dead soldier's team is null, which the
     * assertion guards against.
     */
    public boolean isEnemy(Soldier soldier) {
        assert !soldier.isDead();
        return isEnemy(soldier.team);
    }

    public void setPlannedDestination(Tile plannedDestination) {
        this.plannedDestination = plannedDestination;
    }

    public Tile getPlannedDestination() {
        return plannedDestination;
    }

    public boolean hasPlannedDestination() {
        return plannedDestination != null;
    }
}
