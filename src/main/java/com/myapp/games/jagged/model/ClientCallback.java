package com.myapp.games.jagged.model;

import com.myapp.games.jagged.model.action.Action;

/**
 * The {@link GameController} provides a {@link ClientCallback} for this object at certain points of the flow.<br/>
 * If the flow ceases for whatever reason and will only continue if {@link GameClient#setCallback(ClientCallback)} is invoked again,
 * e.g. if your listener is not responding because it's AI think is taking longer than some threshold, you may receive
 * an {@link FlowInterrupted} exception.
 * Since this happens asynchronously, if this happens then you know {@link GameController} is already waiting for a
 * new callback object to be provided to {@link GameClient#setCallback(ClientCallback)}.
 */
public interface ClientCallback {
  /**
   * Send an action back to the dispatcher.
   */
  void act(Action action, GameClient client);

  /**
   * Call this method to notify the dispatcher that this player does not want to take any more actions this turn.<br/>
   * This will {@link GameClient#setCallback(ClientCallback)} automatically.
   */
  void done(GameClient client);

  /**
   * Checked exception, so actInBattleImpl must declare it. GameClient catches it on the act thread
   * and only logs it. Neither done nor act is called for the client at that point.
   */
  class FlowInterrupted extends Exception {
    public FlowInterrupted(String message) {
      super(message);
    }
  }
}
