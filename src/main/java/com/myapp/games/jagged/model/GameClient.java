package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.action.Attack;

import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.log4j.Logger;

/**
 * Base class for one team's player. The controller assigns it a team and starts its turn on a
 * separate thread.
 */
public abstract class GameClient {

  private static final Logger logger = Logger.getLogger(GameClient.class);
  private GameController controller;
  /**
   * set by the controller while it is this client's turn, null otherwise.
   */
  private ClientCallback callback;
  protected Team team;

  protected GameClient() {}

  /**
   * Package-private, so only the controller hands out or clears the callback. Callback.act and
   * Callback.done both reset it to null.
   */
  void setCallback(ClientCallback callback) {
    this.callback = callback;
  }

  public ClientCallback getCallback() {
    return callback;
  }

  /**
   * invoked by the controller when its turn is up. acting runs on a separate thread.
   */
  final void actInBattle() {
    // Only checked with assertions enabled. collectInput sets the callback right before calling
    // this method.
    assert callback != null;
    // The thread lets updateModel keep ticking while the client thinks. The controller learns the
    // outcome by polling Callback state, never by joining this thread.
    final Thread thread=new Thread(() -> {
      if (logger.isDebugEnabled()) {
        String className = getClass().getSimpleName();
        logger.debug(team.getName() + ": Act starts. Impl: " + className);
      }
      LocalDateTime start = LocalDateTime.now();
      try {
        actInBattleImpl();
      } catch (ClientCallback.FlowInterrupted fi) {
        logger.info(team.getName() + ": Act interrupted because: " + fi.getMessage(), fi);
      }
      if (logger.isDebugEnabled()) {
        Duration d = Duration.between(start, LocalDateTime.now());
        logger.info(team.getName() + ": Act complete. (" + d.toMillis() + "ms)");
      }
    });
    thread.setName("Team-"+team.getName());
    thread.start();
  }

  protected abstract void actInBattleImpl() throws ClientCallback.FlowInterrupted;

  protected final GameController getController() {
    return controller;
  }

  /**
   * invoked only by {@link GameController}.
   */
  final void setController(GameController controller) {
    this.controller = controller;
    // The team comes from the controller's inverse map, so registerGameClient must already have
    // run for this client. Otherwise team stays null.
    team = controller.getTeam(this);
    assert team != null;
  }

  /**
   * override if you want to get notified about this happening
   * @param attack
   */
  public void notifyShotReceived(Attack attack) {
    // nop
  }
  /**
   * override if you want to get notified about this happening
   * @param attack
   */
  public void notifyAttackSuccessful(Attack attack) {
    // nop
  }

  public Team getTeam() {
    return team;
  }
}
