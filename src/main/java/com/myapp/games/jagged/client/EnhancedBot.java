/*
 * Battle client that picks one action per call. It first tries a realistic shot among the team's
 * possible attacks. If none is found, it tries a move: to a tile from which a good follow-up shot
 * is possible, toward visible or remembered enemies, or toward an undiscovered tile. If nothing is
 * found, it reports done. Per-call state (the attack map and the reachable-tile cache) is
 * refreshed before anything else. Last known enemy positions persist across calls and are updated
 * from visibility, incoming fire and kills.
 */
package com.myapp.games.jagged.client;

import com.myapp.games.jagged.model.ClientCallback;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.HitProbability;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;
import com.myapp.games.jagged.util.Randomness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;

public class EnhancedBot extends Bot{
    private static final Logger logger = Logger.getLogger(EnhancedBot.class);
    /**
     * The attack phase requires a probability strictly above this value. The follow-up attack
     * check after a move accepts a factor equal to it.
     */
    private static final double ATTACK_CONSIDER_THRESHOLD = 0.6d;

    // action-scope state
    private Map<Soldier, List<Attack>> attackableEnemiesMap;

    /**
     * Kept across calls. It is overwritten with every enemy visible to the team at the start of a
     * call and with shooters that hit us. Entries are removed only when our attack kills that
     * enemy.
     */
    private Map<Soldier, Tile> lastKnownEnemyPositions = new HashMap<>();

    /**
     * Each phase resets and restarts it, so debug messages report that phase's own elapsed
     * milliseconds.
     */
    private StopWatch stopWatch = new StopWatch();
    /**
     * Cleared on every call because positions and AP change between actions. Within one movement
     * search it avoids repeated reachability queries for the same soldier.
     */
    private Map<Soldier, List<Tile>> cachedReachableTiles = new HashMap<>();

    @Override
    protected void actInBattleImpl() throws ClientCallback.FlowInterrupted {
        // Must run first, because both later phases read the attack map and the cache refreshed
        // here.
        initializeAct();

        Attack a = shootOnEverythingWeCan();
        if ( a != null ){
            getCallback().act(a, this);
            return;
        }

        Movement mv = moveTowardsExpectedEnemyLocation();
        if ( mv != null ){
            getCallback().act(mv, this);
            return;
        }

        getCallback().done(this);
    }

    private void initializeAct(){
        stopWatch.reset();
        stopWatch.start();
        attackableEnemiesMap = getController().queryPossibleAttacks(team);
        // Overwrites the tile of each currently visible enemy. Enemies that are no longer visible
        // keep their older tile.
        team.getVisibleEnemiesStream()
                .forEach(enemy -> {
                    assert enemy.getTeam() != team : team + " is not interested in visibility of " + enemy;
                    assert !enemy.isDead() : enemy;
                    lastKnownEnemyPositions.put(enemy, enemy.getTile());
                });
        cachedReachableTiles.clear();

        if ( logger.isDebugEnabled() ){
            logger.debug(team.getName() + ": Initialized." +
                    " Enemies visible: " + team.getVisibleEnemies().size() +
                    ", attackable: " + attackableEnemiesMap.values().stream().distinct().count() +
                    ", last known positions: " + lastKnownEnemyPositions.size() +
                    " (" + stopWatch.getTime() + "ms)");
        }
    }

    private Attack shootOnEverythingWeCan() {
        stopWatch.reset();
        stopWatch.start();
        if (attackableEnemiesMap.isEmpty()) {
            if ( logger.isDebugEnabled() ){
                logger.debug(team.getName() + ": No attack is possible. (" + stopWatch.getTime() + "ms)");
            }
            return null;
        } else {
            // check potential attacks .. note that the same Attack object can occur several times
            Set<Attack> choices = new HashSet<>();
            attackableEnemiesMap.values().stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .forEach(attack -> {
                        // only consider attacks with a realistic chance of hitting
                        HitProbability probability = attack.getHitProbability();
                        // Strictly greater: an attack with probability exactly 0.6 is not
                        // considered.
                        if ( probability.getProbability() > ATTACK_CONSIDER_THRESHOLD ){
                            choices.add(attack);
                        }
                    });
            // With a single candidate there is nothing to rank. getBestChoice asserts it receives
            // more than one.
            switch ( choices.size() ){
                case 0:
                    logger.debug(team.getName() + ": No attack is realistic. (" + stopWatch.getTime() + "ms)");
                    return null;

                case 1:
                    // we have only one realistic shot, take it
                    return choices.iterator().next();

                default:
                    return getBestChoice(choices);
            }
        }
    }

    private Attack getBestChoice(Set<Attack> choices) {
        assert choices.size() > 1;
        Attack bestChoice;

        // among the most promising shots, prefer one that can kill the victim,
        // otherwise take the one with the highest chance of hitting

        // drill-down among hit-probabilities
        {
            TreeMap<Integer, List<Attack>> drilledDown = new TreeMap<>();
            choices.forEach(a -> {
                double probability = a.getHitProbabilityFactor();
                // Buckets are 0.05 wide. For example, 0.81 and 0.83 both give 16 and share a
                // bucket, while 0.86 gives 17.
                int clazz = (int) (probability * 20.0d);
                List<Attack> classAttacks = drilledDown.computeIfAbsent(clazz, k -> new ArrayList<>());
                classAttacks.add(a);
            });

            // The highest key holds the best-probability bucket. The map cannot be empty here
            // because choices has more than one entry.
            List<Attack> bestAttacks = drilledDown.lastEntry().getValue();
            bestChoice = null;
            for (Attack a : bestAttacks) {
                // Counts as a kill when the victim's health is at most the estimated damage, e.g.
                // health 20 against damage 25. The first such attack found in the bucket wins,
                // whatever its exact factor.
                if ( a.getVictim().getHealth().getValue() <= a.getEstimatedDamage() ){
                    //pick an almost-sure shot that can kill one-shot
                    bestChoice = a;
                    break;
                }
            }
            if ( bestChoice == null ){
                // not too many items, ok for now
                bestAttacks.sort(Comparator.comparingDouble(Attack::getHitProbabilityFactor));
                bestChoice = bestAttacks.get(bestAttacks.size() - 1);
            }
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(team.getName() + ": Checked " + choices.size() + " possible attacks. " +
                    choices.stream().map(Attack::getVictim).distinct().count() + " enemies can be attacked by "
                    + attackableEnemiesMap.size() + " members. Attacking with probability "
                    + bestChoice.getHitProbabilityFactor() +
                    " (" + stopWatch.getTime() + "ms)");
        }
        return bestChoice;
    }

    private Movement moveTowardsExpectedEnemyLocation() {
        stopWatch.reset();
        stopWatch.start();

        Movement result = null;

        // randomize team-mate ordering
        List<Soldier> members = new ArrayList<>(team.getMembers());
        // Members are shuffled so no one is always tried first. The shuffle's Random is seeded
        // from the shared Randomness source.
        Collections.shuffle(members, new Random(Randomness.nextLong()));

        StringBuilder message = new StringBuilder();

        // Fetched lazily from the team on the first member that passes the AP check, then reused
        // for the remaining members.
        Set<Soldier> known = null;

        moveMembersLoop:
        for (Soldier m : members) {
            // Members below 3 AP are skipped entirely, including every fallback below.
            if (m.getAP().getValue() < 3L) {
                // it doesn't make sense to consider a movement
                continue;
            }
            message.setLength(0);
            message.append(team.getName()).append(": ").append("Checking possible moves for ")
                    .append(m.getName()).append(": ");

            // first consider if we are one step from some position to be able to shoot a victim
            // if so, move there
            // if not, select target and go for it

            // get enemies and expected enemy locations
            known = known != null ? known : team.getVisibleEnemies();
            if (!known.isEmpty()) {
                // AP needed to turn and fire after moving. For example, a weapon cost of 4 plus a
                // rotation cost of 1 gives 5, and the member then needs at least 7 AP to try this
                // branch.
                long attackAps = m.getEquippedWeapon().getApConsumption() + Config.get().getRotationApConsumption();
                long mAps = m.getAP().getValue();
                if ( mAps > attackAps + 1L) {
                    GameController model = getController();
                    // Queried with attackAps so that, as the assert below expects, the move plus
                    // the shot fit in the member's AP.
                    List<Movement> possibleMoves = model.queryPossibleMoves(m, attackAps);
                    TreeMap<Double, Attack> possibleFollowUpAttacks = new TreeMap<>();
                    if (possibleMoves.isEmpty()) {
                        // we cannot move, let's try someone else
                    } else {
                        for (Soldier enemy : known) {
                            assert !enemy.isDead() : enemy;
                            for (Movement pm : possibleMoves) {
                                assert pm.isPossible();
                                // A hypothetical attack from the move's destination, evaluated
                                // without actually moving.
                                Attack pa = new Attack(model, m, enemy, pm.getDestination());
                                if (pa.isPossible()) {
                                    assert pa.getApConsumption() + pm.getApConsumption() <= mAps;
                                    // also check if accuracy is "ok"
                                    double probabilityFactor = pa.getHitProbabilityFactor();
                                    if (probabilityFactor >= ATTACK_CONSIDER_THRESHOLD) {
                                        // Keyed by probability factor, so of two candidates with
                                        // an equal factor only the later one is kept. lastEntry
                                        // then yields the highest factor.
                                        possibleFollowUpAttacks.put(probabilityFactor, pa);
                                    }
                                }
                            }
                        }
                        if (!possibleFollowUpAttacks.isEmpty()) {
                            Attack bestPossible = possibleFollowUpAttacks.lastEntry().getValue();
                            message.append("Moving to where we can shoot at ")
                                    .append(bestPossible.getVictim().getName())
                                    .append(".");
                            // Only the move is returned. The shot itself is not submitted here and
                            // is left to a later call's attack phase.
                            result = new Movement(model, m, bestPossible.getActingFrom());
                            // Exits the member loop directly, skipping this member's remaining
                            // fallbacks.
                            break;
                        }
                    }
                }
            }

            // move towards an enemy: first directly visible ones, then those only visible to the team,
            // then last known positions, finally some unexplored tile

            Set<Soldier> visible = m.getVisibleEnemies();
            for (Soldier enemy : visible) {
                assert !enemy.isDead() : enemy;
                assert enemy.getTeam() != team : enemy;
                result = getApproxMovementIfAvailable(m, enemy.getTile());
                if ( result != null ){
                    message.append("Move to directly visible enemy ")
                            .append(enemy.getName())
                            .append(".");
                    break moveMembersLoop;
                }
            }
            // The team-wide set includes the member's own visible enemies. Repeating them is cheap
            // because reachable tiles are cached per soldier.
            for (Soldier enemy : known) {
                assert !enemy.isDead() : enemy;
                assert enemy.getTeam() != team : enemy;
                result = getApproxMovementIfAvailable(m, enemy.getTile());
                if ( result != null ){
                    message.append("Move to indirectly visible enemy ")
                            .append(enemy.getName())
                            .append(".");
                    break moveMembersLoop;
                }
            }
            // These tiles may be stale. Dead enemies are expected to have been removed already by
            // notifyAttackSuccessful.
            for (Map.Entry<Soldier, Tile> e : lastKnownEnemyPositions.entrySet()) {
                Soldier enemy = e.getKey();
                assert !enemy.isDead() : enemy;
                assert enemy.getTeam() != team : enemy;
                result = getApproxMovementIfAvailable(m, e.getValue());
                if ( result != null ){
                    message.append("Move near last known position of ")
                            .append(enemy.getName())
                            .append(".");
                    break moveMembersLoop;
                }
            }
            result = getPathToRandomUnexploredTile(m);
            if ( result != null ){
                message.append("Move to random unexplored position: ")
                        .append(result.getDestination())
                        .append(".");
                // If even exploration gives no move, the next member is tried.
                break;
            }
        }

        if ( logger.isDebugEnabled() ) {
            if (result == null) {
                message.append("No move that is possible/clever was found.");
            }
            message.append(" (").append(stopWatch.getTime()).append("ms)");
            logger.debug(message.toString());
        }
        return result;
    }

    @Override
    public void notifyShotReceived(Attack attack) {
        Soldier actor = attack.getActor();
        Soldier victim = attack.getVictim();
        assert actor.getTeam() != team : actor + " team: " + team;
        // A dead victim no longer has a team, but its death stats must still name this team as the
        // one it played for.
        assert (victim.isDead() ? (victim.getTeam() == null && victim.getDeathStats().getTeamPlayedFor() == team) : victim.getTeam() == team)
                : attack + " - team: " + team;

        logger.debug(team.getName() + ": We are under fire - " + actor + " shot at " + victim + ".");

        // record last known position of enemy 'shooter'
        Tile tile = actor.getTile();
        // Remembers where the shooter stood, so later calls can move toward it through the
        // last-known-position fallback.
        lastKnownEnemyPositions.put(actor, tile);
    }

    @Override
    public void notifyAttackSuccessful(Attack attack) {
        Soldier actor = attack.getActor();
        Soldier victim = attack.getVictim();
        assert actor.getTeam() == team : actor + " team: " + team;
        assert (victim.isDead() ? (victim.getTeam() == null && victim.getDeathStats().getTeamPlayedFor() != team) : victim.getTeam() != team)
                : attack + " - team: " + team;

        logger.debug(team.getName() + ": We hit the enemy. " + actor + " shot at " + victim + ".");

        // Only a kill clears the memory; an enemy that was merely hit stays remembered.
        if ( victim.isDead() ){
            lastKnownEnemyPositions.remove(victim);
        }
    }

    private Movement getPathToRandomUnexploredTile(Soldier actor) {
        // move as far as reachable towards the first undiscovered tile

        Iterator<Tile> iterator = team.getUndiscoveredTiles().iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        Tile next = iterator.next();
        return getApproxMovementIfAvailable(actor, next);
    }

    private Movement getApproxMovementIfAvailable(Soldier actor, Tile destination) {
        GameController ctrl = getController();
        // Reachable tiles are queried at most once per soldier per call, because the cache is
        // cleared only in initializeAct.
        List<Tile> reachable = cachedReachableTiles.computeIfAbsent(actor, ctrl::queryReachableTiles);
        assert reachable != null;
        Movement proximity = Geometry.getApproximationMovement(actor, destination, ctrl, reachable);
        if ( proximity != null ){
            proximity = proximity.trimToAvailableAP();
        }
        return proximity;
    }
}
