package com.myapp.games.jagged.model;

/**
 * Every value must be handled in GameController.notifyEvent, which throws for any unmapped one.
 */
public enum GameEvent {
  /**
   * parameter is of class {@link com.myapp.games.jagged.model.action.Attack}
   */
  ATTACK,
  /**
   * parameter is of type {@link GameController}
   */
  VIEW_DIRECTION_CHANGED,
  /**
   * No payload is read, it only increments the controller's modCount.
   */
  TILE_ASSIGNMENT;
}
