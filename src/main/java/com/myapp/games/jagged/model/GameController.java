package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.action.Action;
import com.myapp.games.jagged.model.action.ActionInterrupt;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Geometry;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Turn-based battle driver. Each updateModel tick either does nothing while the acting client
 * decides, hands a callback to the acting client, or advances the actions in execution.
 */
public class GameController {

  /**
   * used to allow client code to detect changes in the model, mainly applicable to {@link #getExecutedActions()}.
   */
  private int modCount = 0;
  /**
   * A single instance is shared by all turns. collectInput resets its done flag before each
   * handout.
   */
  private final Callback callback = new Callback();
  /**
   * Volatile because Callback.act writes it on a client thread and updateModel reads it.
   */
  private volatile State state = null;
  private static final Logger logger = Logger.getLogger(GameController.class);
  /**
   * all actions that are currently being executed. order is not important, its not a real queue.
   * filled by client input, finished or interrupted actions are removed.
   */
  private final List<Action> executedActions = new ArrayList<Action>();
  /**
   * Read-only live view. Callers see later additions and removals, but cannot modify the list
   * through it.
   */
  private final List<Action> executedActionsPublic = Collections.unmodifiableList(executedActions);
  private Map<Team, GameClient> clients = new HashMap<Team, GameClient>();
  private Map<GameClient, Team> clientsInverse = new HashMap<GameClient, Team>();
  /**
   * the current fixed game map, tile-based. map positions of participants are stored with them.
   */
  private Sector sector;
  /**
   * only this list establishes an order of participants.
   */
  private final List<Team> actOrder = new ArrayList<Team>();
  private final List<Team> teamsPublic = Collections.unmodifiableList(actOrder);
  /**
   * the team whose turn it is. null before the first turn, rotated when a team is done.
   */
  private Team actingTeam;
  private GameClient actingClient = null;
  private boolean started = false;
  private ActionInterrupt actionInterrupt;
  private Long currentGameTime = null;
  private WalkingDemo walkingDemo = new WalkingDemo(this);

  public GameController(Sector sector, Collection<Team> teams) {
    this.sector = sector;
    actOrder.addAll(teams);
  }

  /**
   * The battle is started lazily on the first tick. The winner check runs before any input
   * handling, so no turn is handed out once one realm remains.
   */
  public void updateModel(long gameTimeNow, long gameTimeUpdate) {
    currentGameTime = gameTimeNow;
    if (!started) {
      started = true;
      logger.info("first updateModel() call, starting battle.");
      startBattle();
    }

    final boolean gameOver = isWinnerDetermined();
    if (gameOver) {
      // gameOver
      logger.trace("game is over, nothing to do.");
      return;
    }

    // The acting client has neither sent an action nor declared done, so there is nothing to
    // execute yet.
    if (state == State.AWAIT_INPUT && !callback.isDone()) {
      // still waiting for input in that AI thing
      logger.trace("do nothing, awaiting input.");
      return;
    }

    // Locked because Callback.act adds actions from the client's thread.
    synchronized (executedActions) {
      // An empty list means every earlier action has finished. The same team is asked again unless
      // it declared done.
      if (executedActions.isEmpty()) {
        collectInput();
        return;
      }

      Iterator<Action> i = executedActions.iterator();
      while (i.hasNext()) {
        Action a = i.next();
        try {
          a.execute(gameTimeNow, gameTimeUpdate);
          if (a.isFinished()) {
            logger.debug("action was removed from the dispatcher: " + a);
            i.remove();
          }
        } catch (ActionInterrupt e) {
          actionInterrupt = e;
          logger.info("Action was interrupted. " + actionInterrupt.getMessage());
          a.onInterrupt(actionInterrupt);
          a.stopExecution();
          i.remove();
        }
      }

      // also update demo movements. usually nothing to do.
      walkingDemo.updateDemoMovements(gameTimeNow, gameTimeUpdate);

      // the following will happen when all actions have been executed, e.g. when everyone's just stopped walking.
      if (executedActions.isEmpty()) {
        // Nothing more is done on this tick. The next tick finds the list empty and collects
        // input.
        logger.debug("All actions in dispatcher are finished.");
        return;
      }
    }
  }

  /**
   * Places every team's soldiers, turns them towards the sector center, and computes initial
   * visibility and undiscovered tiles.
   */
  public void startBattle() {

	// place soldiers
    Map<Soldier, Tile> fieldPos = new HashMap<>();
    Set<Tile> free = new HashSet<>(sector.getTileList());
    for (Team team : actOrder) {
      Map<Soldier, Tile> teamPositions = Geometry.populateSector(team, sector, free);
      fieldPos.putAll(teamPositions);
      // Tiles given to earlier teams are removed from free, so later teams are placed only on
      // tiles still in it.
      free.removeAll(teamPositions.values());
    }
    double width = sector.getTotalWidth();
    double height = sector.getTotalHeight();
    // The center in sector coordinates, e.g. width 20 and height 10 give (10, 5).
    Point2D.Double sectorCenter2D = new Point2D.Double(width / 2.0, height / 2.0);
    Tile sectorCenter = sector.getTile(sectorCenter2D);
    fieldPos.forEach((soldier, tile) -> {
      soldier.setTileCentered(tile);
      Location oldFacingDirection = soldier.getFace();
      Location newFacingDirection = Geometry.getViewDirection(soldier.getTile(), sectorCenter);
      // This fires once per soldier whose facing changes. The event only bumps modCount.
      if (oldFacingDirection != newFacingDirection) {
        notifyEvent(GameEvent.VIEW_DIRECTION_CHANGED, this);
      }
      soldier.setFacingDirection(newFacingDirection);
    });

    // Runs in parallel. Each soldier writes only its own visible tiles and enemies.
    actOrder.parallelStream()
      .flatMap(t -> t.getMembers().parallelStream())
      .forEach(s -> {
        Set<Tile> tiles = queryVisibleTiles(s);
        Set<Soldier> enemies = tiles.parallelStream()
          .filter(Tile::hasSoldier)
          .filter(t -> t.getSoldier().isEnemy(s))
          .map(Tile::getSoldier)
          .collect(Collectors.toSet());
        s.setVisibleTiles(tiles);
        s.setVisibleEnemies(enemies);
      });

    // store all tiles that team's soldiers cannot see yet
    actOrder.parallelStream()
      .forEach(t -> {
        // Any tile the team's soldiers cannot see at the start counts as undiscovered.
        Set<Tile> unexplored = new HashSet<>(sector.getTileList());
        unexplored.removeAll(t.getVisibleTiles());
        t.setUndiscoveredTiles(unexplored);
      });
  }

  private void collectInput() {
    Team prevActingTeam = actingTeam;
    // The first call starts with the first team in actOrder.
    if (actingTeam == null) {
      actingTeam = actOrder.get(0);
      logger.info("First turn goes to team " + actingTeam.getName() + ".");
    } else {
      // prevTeam was set, so it's someone's turn. maybe he's done. rotate Team?
      if (callback.isDone()) {
        int i = actOrder.indexOf(actingTeam);
        // Wraps around, e.g. with 3 teams index 2 goes back to index 0.
        if (i == actOrder.size() - 1) {
          // rotate
          actingTeam = actOrder.get(0);
        } else {
          actingTeam = actOrder.get(i + 1);
        }
        logger.info("Next team's turn: " + actingTeam.getName());
      } else {
        logger.debug("Team " + actingTeam.getName() + " continues its turn.");
      }
    }

    // AP is refilled only when the acting team changes. A team continuing its turn keeps its spent
    // AP.
    if (prevActingTeam != actingTeam) {
      // new turn, re-initialize AP for all members of team.
      actingTeam.getMembers().forEach(m -> m.getAP().setToMax());
    }

    // here we must invoke the acting team's callback to make it act.
    logger.debug("collecting input for team: " + actingTeam);
    // Every team in actOrder needs a registered client, otherwise this is null.
    actingClient = clients.get(actingTeam);
    actingClient.setCallback(callback);

    // The state must be AWAIT_INPUT before the client thread starts. updateModel then waits
    // instead of executing.
    state = State.AWAIT_INPUT;

    // The reset must come before actInBattle. If it came after, a client calling done quickly
    // would have its flag cleared and the turn would never rotate.
    callback.done = false;
    actingClient.actInBattle();// acting starts asynchronously.
    return;
  }


  /**
   * Every change bumps modCount. ATTACK also forwards to the clients, and unknown events throw.
   */
  public void notifyEvent(final GameEvent event, final Object payload) {
    if (event == GameEvent.ATTACK) {
      modCount++;
      Attack attack = (Attack) payload;
      Soldier victim = attack.getVictim();
      Team victimTeam = victim.getTeam();
      // A dead victim's team is taken from its death stats. The victim is then dropped from every
      // enemy's visible enemies.
      if (victim.isDead()) {
        victimTeam = victim.getDeathStats().getTeamPlayedFor();
        assert victimTeam != null : victim;
        // @see javadocs of Soldier.visibleEnemies for what this means.
        getAllEnemySoldiersStream(victimTeam).parallel().forEach(soldier -> {
          soldier.getVisibleEnemies().remove(victim);
        });
      } else {
        assert victimTeam != null : victim;
      }

      // let client decide whatever to do.
      clients.get(victimTeam).notifyShotReceived(attack);
      // The attacker's client is notified only on a hit. The victim's client is notified either
      // way.
      if (attack.getExecutionState().isHitsTarget()) {
        Team actorTeam = attack.getActor().getTeam();
        clients.get(actorTeam).notifyAttackSuccessful(attack);
      }
    } else if (event == GameEvent.TILE_ASSIGNMENT) {
      modCount++;
    } else if (event == GameEvent.VIEW_DIRECTION_CHANGED) {
      modCount++;
    } else {
      throw new RuntimeException("unmapped: " + event);
    }
  }

  /**
   * updates which tiles are visible and which ones not, plus it detects which enemies are in view after a movement.
   *
   * @param actor who moved.
   * @return newly visible enemies, or null.
   */
  public Set<Soldier> updateVisibilityMapping(Soldier actor) {
    // note that we don't store a team's visible enemies globally, it's looked up when player wants to query possible
    // attacks.
    modCount++;
    // This copy is taken before the visible tiles are replaced, because the diff needs the old
    // set.
    Set<Tile> visibleTilesBefore = new HashSet<>(actor.getVisibleTiles());
    actor.setVisibleTiles(queryVisibleTiles(actor));
    Set<Tile> newlySpottedTiles = actor.getVisibleTiles().parallelStream()
      .filter(t -> visibleTilesBefore.contains(t) == false)
      .collect(Collectors.toSet());
    // Tiles are only ever removed from the team's undiscovered set, never re-added.
    actor.getTeam().getUndiscoveredTiles().removeAll(newlySpottedTiles);
    // look for enemies standing on the newly visible tiles.
    Set<Soldier> newlySpottedEnemies = newlySpottedTiles.stream()
      .filter(Tile::hasSoldier)
      .filter(t -> t.getSoldier().isEnemy(actor))
      .map(Tile::getSoldier)
      .peek(actor.getVisibleEnemies()::add)
      .collect(Collectors.toSet());
    // remove from this set all enemies that are currently known (also by other teammates)
    actor.getTeam().getMembers().stream()
      .filter(x -> x != actor)
      .flatMap(x -> x.getVisibleEnemies().stream())
      .distinct()
      .forEach(newlySpottedEnemies::remove);

    // that's it, actor does not know about enemies that are not visible, so remove them from here.
    actor.getVisibleEnemies().removeIf(e -> actor.getVisibleTiles().contains(e.getTile()) == false);

    // now housekeeping with enemies: update their visibleEnemies too. (when actor is standing on their tiles)
    getAllEnemySoldiersStream(actor).parallel().forEach(enemy -> {
      // Enemies whose view covers the actor's new tile now see the actor. All other enemies forget
      // it.
      if (enemy.getVisibleTiles().contains(actor.getTile())) {
        enemy.getVisibleEnemies().add(actor);
      } else {
        enemy.getVisibleEnemies().remove(actor);
      }
    });

    // Returns null rather than an empty set, so callers must null-check. The result excludes
    // enemies a teammate already sees.
    if (newlySpottedEnemies.isEmpty()) return null;
    return newlySpottedEnemies;
  }

  /**
   * Both maps are updated together, so getTeam(client) and the team lookup stay inverse to each
   * other.
   */
  void registerGameClient(Team team, GameClient gameClient) {
    clients.put(team, gameClient);
    clientsInverse.put(gameClient, team);
  }


  // <ACTION RELATED ==================================================

  /**
   * returns a list of all actions currently in execution.
   *
   * @return read-only version of the list that the controller uses internally.
   */
  public List<Action> getExecutedActions() {
    return executedActionsPublic;
  }

  /**
   * determine the one action that the provided soldier is currently executing.
   * does similar stuff as {@link #getMovementActor(Team)}, but instead of issue an error, returns something possibly
   * unexpected: walking demo
   */
  public Movement getExecutingMovement(Soldier soldier) {
    // The demo soldier is identified by name only. The walking demo answers for it instead of
    // executedActions.
    if (soldier.getName().equals(WalkingDemo.SOLDIER_WALK_DEMO_NAME)) {
      // query walk demo
      return walkingDemo.getExecutingMovement(soldier);
    }
    List<Movement> movements = executedActions.stream()
      .filter(x -> x.isFinished() == false)// is still running
      .filter(x -> x instanceof Movement)// walking soldier
      .filter(x -> x.getActor().equals(soldier))// identify soldier
      .map(x -> (Movement) x)
      .collect(Collectors.toList());
    // Two running movements for one soldier throw.
    switch (movements.size()) {
      case 0:
        return null;
      case 1:
        return movements.iterator().next();
      default:
        throw new RuntimeException("moving the same soldier twice? " + movements);
    }
  }

  public Team getTeam(GameClient gameClient) {
    Team team = clientsInverse.get(gameClient);
    assert team != null;
    return team;
  }

  public Sector getSector() {
    return sector;
  }

  public List<Team> getTeams() {
    return teamsPublic;
  }

  private Stream<Team> getNonEmptyTeams() {
    return actOrder.stream().filter(t -> t.getMembers().isEmpty() == false);
  }

  /**
   * @return the distinct {@link Realm}s of all non-empty teams.
   */
  private Stream<Realm> getRemainingRealms() {
    // Distinct realms, so several non-empty teams of one realm count once.
    return getNonEmptyTeams().map(Team::getRealm).distinct();
  }

  public List<Team> getWinners() {
    // Needs exactly one remaining realm. isWinnerDetermined also returns true when every team is
    // empty.
    List<Realm> realms = getRemainingRealms().collect(Collectors.toList());
    assert realms.size() == 1 : "do not call this before isWinnerDetermined()";
    // determine who won
    Realm winnerRealm = realms.get(0);
    return actOrder.stream()
      .filter(t -> t.getMembers().isEmpty() == false)// not empty => members alive => winner.
      .filter(t -> t.getRealm().equals(winnerRealm))// and who's on his team => winner.
      .collect(Collectors.toList());
  }

  public boolean isWinnerDetermined() {
    // determine who is the remaining player. this tells us when to stop the game.
    long differentRealms = getRemainingRealms().count();
    // Fewer than 2 means one realm is left, or none when all teams are empty.
    return differentRealms < 2;
  }

  public ActionInterrupt getActionInterrupt() {
    return actionInterrupt;
  }

  /**
   * find all teams that are enemies of this team.
   */
  private Stream<Team> getAllEnemyTeamsStream(Team team) {
    // Any team of another realm is an enemy, and same-realm teams are allies.
    Realm realm = team.getRealm();
    return actOrder.stream().filter(t -> t.getRealm().equals(realm) == false);
  }

  private Stream<Soldier> getAllEnemySoldiersStream(Soldier soldier) {
    return getAllEnemySoldiersStream(soldier.getTeam());
  }

  private Stream<Soldier> getAllEnemySoldiersStream(Team team) {
    return getAllEnemyTeamsStream(team)
      .flatMap(t -> t.getMembers().stream());
  }

  /**
   * looks up visible enemies of that soldier and returns the ones that can be attacked.
   */
  public List<Attack> queryPossibleAttacks(Soldier soldier) {
    return soldier.getVisibleEnemies().stream()
      .map(ve -> new Attack(this, soldier, ve))
      .filter(Action::isPossible)
      .collect(Collectors.toList());
  }

  /**
   * looks up visible enemies of each team member and returns the ones that can be attacked.
   */
  public Map<Soldier, List<Attack>> queryPossibleAttacks(Team team) {
    // HashMap is not thread-safe, so the put inside the parallel loop is synchronized. Soldiers
    // with no possible attack get no entry.
    Map<Soldier, List<Attack>> result = new HashMap<>();
    team.getMembers().parallelStream().forEach(s -> {
      Set<Soldier> visibleEnemies = s.getVisibleEnemies();
      List<Attack> attackable = new ArrayList<>();
      for (Soldier candidate : visibleEnemies) {
        Attack a = new Attack(this, s, candidate);
        if (a.isPossible()) {
          attackable.add(a);
        }
      }
      if (attackable.isEmpty() == false) {
        synchronized (result) {
          result.put(s, attackable);
        }
      }
    });
    return result;
  }

  /**
   * crawling algorithm that tries to determine all directly or indirectly reachable tiles by an actor.
   *
   * @param actor
   * @param reserverdAps desired value to preserve after the movement is executed, or null for no limit.
   */
  public List<Movement> queryPossibleMoves(Soldier actor, Long reserverdAps) {
    // A null reserve means the whole AP may be spent. A negative reserve is rejected when
    // assertions are enabled.
    assert reserverdAps == null || reserverdAps >= 0;
    List<Movement> possibleMoves = new ArrayList<Movement>();
    Tile from = actor.getTile();
    Set<Tile> checkedTiles = new HashSet<Tile>();
    checkedTiles.add(from);
    // Flood fill outward from the start tile. The start is marked checked first, so it is never
    // offered as a destination.
    Set<Tile> tilesToCheck = new HashSet<Tile>(from.getNeighbours());

    while (true) {
      // process all neighbours of all tiles inspected, recursively.
      Iterator<Tile> tit = tilesToCheck.iterator();
      if (!tit.hasNext()) {
        return possibleMoves;
      }
      Tile candidate = tit.next();
      // Each tile is taken out before processing. tilesToCheck is a set, so a tile queued by two
      // neighbours is processed once.
      tit.remove();
      Movement movement = new Movement(this, actor, candidate);
      boolean possible = movement.isPossible();
      if (possible) {
        // the movement must also leave the reserved APs, if any.
        boolean considerCandidate = false;
        if (reserverdAps == null) {
          considerCandidate = true;
        } else {
          // Each destination's full cost is compared to the budget, e.g. AP 10 with reserve 4
          // allows a cost up to 6. A cost of 7 is rejected.
          long apConsumption = movement.getApConsumption();

          // determine available max.
          long maxApToSpend = actor.getAP().getValue() - reserverdAps;

          if (apConsumption <= maxApToSpend) {
            considerCandidate = true;
          }
        }

        // The search expands only through accepted tiles. A tile reachable only via a rejected
        // tile is never offered.
        if (considerCandidate) {
          possibleMoves.add(movement);
          // only add neighbours if candidate is deemed possible.
          candidate.getNeighbours().stream()
            .filter(tile -> checkedTiles.contains(tile) == false)//don't select neighbours again
            .forEach(tilesToCheck::add);// remember them for next processing round.
        }
      }
      // Rejected tiles are marked too, so they are not retried via another path.
      checkedTiles.add(candidate);// add tile to list of tiles to never waste another cycle on.

    }

  }

  public List<Movement> queryPossibleMoves(Soldier actor) {
    return queryPossibleMoves(actor, null);
  }

  public List<Tile> queryReachableTiles(Soldier actor) {
    return queryPossibleMoves(actor).stream()
      .map(Movement::getDestination)
      .collect(Collectors.toList());
  }

  /**
   * computes the tiles the actor can see from its current tile, including that tile itself.
   */
  private Set<Tile> queryVisibleTiles(Soldier actor) {
    // The actor's own tile is always included, whatever Geometry reports for it.
    return sector.getTileStream().parallel()
      .filter(tile -> actor.getTile() == tile || Geometry.isTileVisible(actor, tile, sector))
      .collect(Collectors.toSet());
  }

  /**
   * see {@link #modCount}
   *
   * @return number of changes in the model state
   */
  public int getModCount() {
    return modCount;
  }

  /**
   * determine the one and only movement of the given team that is currently in execution, or null.
   */
  public Movement getMovementActor(Team team) {
    List<Action> actionList;
    // The lock keeps the snapshot consistent with concurrent act and updateModel changes.
    synchronized (executedActions) {
      actionList = executedActions.stream()
        .filter(x ->
          x instanceof Movement &&
            x.getActor().getTeam() == team)
        .collect(Collectors.toList());
    }
    int size = actionList.size();
    if (size == 0) return null;
    // Several movements per team fail here only with assertions enabled. Otherwise the first one
    // is returned.
    assert size == 1 : "we don't (yet) support multiple actions executed in parallel, so this indicates an error: " + actionList;
    return (Movement) actionList.get(0);// ensured the size of list is 1.
  }

  /**
   * @return the team whose turn it is
   */
  public Team getActingTeam() {
    return actingTeam;
  }

  public Long getCurrentGameTime() {

    return currentGameTime;
  }
  // </ACTION RELATED ==================================================

  public WalkingDemo getWalkingDemo() {

    return walkingDemo;
  }

  /**
   * describe the current state of the controller.
   * public getter will be non-synchronized, so getting state may be a bit outdated rather than up-to-date.
   *
   * @return current state in which the controller is.
   */
  public State getState() {
    return state;
  }

  public enum State {
    /**
     * controller is currently awaiting input from the acting client.<br/>
     * @see com.myapp.games.jagged.model.GameController.Callback#act(Action, GameClient)
     * receiving input will trigger a state transition to  {@link #EXECUTING_ACTIONS}.
     */
    AWAIT_INPUT,
    /**
     * the received actions are executed in slices via {@link GameController#updateModel(long, long)}.<br/>
     * input is collected again only after all executed actions are finished.
     */
    EXECUTING_ACTIONS,
  }

  /**
   * only one instance here, there is only one {@link GameController} after all.
   */
  private final class Callback implements ClientCallback {
    /**
     * Volatile because done() runs on the client thread and updateModel reads the flag.
     */
    private volatile boolean done = false;

    /**
     * receives an action from the acting client and queues it for execution in
     * {@link GameController#updateModel(long, long)}.
     */
    @Override
    public void act(Action action, GameClient client) {
      // check the arguments
      logger.debug("Received action: " +action +" from "+client);
      // Validation runs before anything is cleared, so a rejected call leaves the turn intact.
      checkArguments(action, client);

      // reset everything that was bound to the callback.

      logger.debug("Add input "+action+" to dispatcher list.");

      // Clearing actingClient allows one action per handed-out callback. A second act fails
      // checkArguments until collectInput hands out the callback again.
      client.setCallback(null);
      actingClient=null;
      actionInterrupt = null;

      synchronized (executedActions) {
        executedActions.add(action);
      }
      // Set after the add, so a tick that leaves AWAIT_INPUT already finds the action in the list.
      state = State.EXECUTING_ACTIONS;
    }
    /**
     * just to make sure, client can't take more definitions now, it must wait for turn to come again.
     */
    @Override
    public void done(GameClient client) {
      // Uses the acting team's client rather than the argument.
      clients.get(actingTeam).setCallback(null);
      logger.info("Team "+ actingTeam.getName()+"'s turn is done.");
      // Stays true until the next collectInput. The next empty-list tick then rotates to the next
      // team.
      done=true;
    }
    private void checkArguments(Action action, GameClient client) {
      if (action == null) {
        throw new IllegalArgumentException();
      }
      if (client == null) {
        throw new IllegalArgumentException();
      }
      // This compares against actingClient, which act clears, so a client that has not been handed
      // the callback is refused.
      if (client.equals(actingClient) == false) {
        throw new IllegalArgumentException("its " + actingTeam + "'s turn, not " + action.getActor().getTeam());
      }
      assert action.getActor().getTeam().equals(actingTeam) : actingTeam;
      if (done) {
        throw new IllegalStateException("You cannot act after saying you're done.");
      }
    }

    boolean isDone() {
      return done;
    }
  }
}
