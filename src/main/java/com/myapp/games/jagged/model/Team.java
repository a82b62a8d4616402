/*
 * Groups soldiers under a name and a realm, keeping a live member list and a dead member list,
 * each exposed through a read-only view. Membership changes run through Soldier.setTeam, which
 * calls back into internalAddMember and internalRemoveMember, so both sides stay linked.
 * Visibility queries merge what the living members can see. Two teams are enemies when their
 * realms are different objects.
 */
package com.myapp.games.jagged.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Team {
    private Realm realm;
    private final String name;
    private final List<Soldier> members = new ArrayList<>();
    /**
     * Read-only views of the live lists, so callers see later changes but cannot modify them.
     */
    private final List<Soldier> membersPublic = Collections.unmodifiableList(this.members);
    private final List<Soldier> deadMembers = new ArrayList<>();
    private final List<Soldier> deadMembersPublic = Collections.unmodifiableList(deadMembers);
    /**
     * Starts empty and is replaced as a whole by setUndiscoveredTiles, which hands callers the new
     * collection itself.
     */
    private Collection<Tile> undiscoveredTiles = new HashSet<>();

    public Team(Realm realm, String name) {
        this.realm = realm;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Soldier> getMembers() {
        return membersPublic;
    }

    /**
     * Goes through the soldier so both links update; a soldier in another team is first removed
     * from that team.
     */
    public void addMember(Soldier soldier) {
        soldier.setTeam(this);
    }

    private void removeMember(Soldier soldier) {
        soldier.setTeam(null);
    }

    void internalRemoveMember(Soldier soldier) {
        this.members.remove(soldier);
    }

    /**
     * contains uses Soldier's equals, which Soldier does not override, so this is an identity
     * check.
     */
    void internalAddMember(Soldier soldier) {
        if (this.members.contains(soldier)) {
            throw new IllegalArgumentException("already member of team");
        }
        this.members.add(soldier);
    }

    public Realm getRealm() {
        return realm;
    }

    /**
     * Equality uses name plus realm equality, so two Team objects with the same name and realm are
     * equal as map keys, as in SectorBuilder's team map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Team)) {
            return false;
        }
        Team team = (Team) o;
        return new EqualsBuilder()
                .append(this.name, team.name)
                .append(realm, team.realm)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(realm)
                .toHashCode();
    }

    public List<Soldier> getDeadMembers() {
        return deadMembersPublic;
    }

    /**
     * removeMember clears the soldier's team, which calls internalRemoveMember, before the soldier
     * joins the dead list.
     */
    void memberDied(Soldier soldier) {
        assert this.members.contains(soldier);
        assert !this.deadMembers.contains(soldier);
        removeMember(soldier);
        this.deadMembers.add(soldier);
        assert !this.members.contains(soldier);
    }

    @Override
    public String toString() {
        // Needs a non-null realm.
        return name + " - " + realm.getName();
    }

    public Map<Soldier, Set<Soldier>> getVisibleEnemiesMap() {
        return this.members.stream().collect(Collectors.toMap(t -> t, t -> t.getVisibleEnemies()));
    }

    /**
     * Matches by identity against the merged, de-duplicated stream of what living members can see.
     */
    public boolean isEnemyVisible(Soldier enemy) {
        assert realm != enemy.getTeam().getRealm();
        return getVisibleEnemiesStream().parallel().anyMatch(x -> x == enemy);

    }

    public Set<Soldier> getVisibleEnemies() {
        return getVisibleEnemiesStream().collect(Collectors.toSet());
    }

    /**
     * A member whose visible set is null contributes nothing. When assertions are on, every listed
     * enemy must still be alive, and distinct removes enemies seen by more than one member.
     */
    public Stream<Soldier> getVisibleEnemiesStream() {
        return this.members.parallelStream()
                .flatMap(s -> {
                    Set<Soldier> ve = s.getVisibleEnemies();
                    return ve == null? Stream.empty(): ve.stream();
                })
                .peek(s -> {
                    assert !s.isDead();
                })
                .distinct()
                ;
    }

    /**
     * Tiles compare by row and column, so the same cell seen by several members counts once.
     */
    public Set<Tile> getVisibleTiles() {
        return this.members.parallelStream()
                .flatMap(s -> s.getVisibleTiles().parallelStream())
                .distinct()
                .collect(Collectors.toSet());

    }

    public Collection<Tile> getUndiscoveredTiles() {
        return undiscoveredTiles;
    }

    void setUndiscoveredTiles(Collection<Tile> undiscoveredTiles) {
        this.undiscoveredTiles = undiscoveredTiles;
    }

    /**
     * Compares realms by identity, unlike equals. Two teams in the same realm object are never
     * enemies, and a team is never its own enemy.
     */
    public boolean isEnemy(Team team) {
        assert realm != null;
        assert team != null;
        assert team.realm != null;
        return realm != team.realm;
    }

    public boolean isEnemy(Soldier soldier) {
        assert !soldier.isDead();
        return isEnemy(soldier.getTeam());
    }


}
