/*
 * Sets the contract between the Swing components and the object that coordinates them. It covers
 * events typed by EventType that carry untyped payloads, listener registration per event type,
 * cursor adjustment, and access to the shared SelectionModel and RenderUtil. TeamPanel, for
 * example, fires SOLDIER_HOVERED and CONTINUE_PLANNED_MOVE through it and registers a
 * SOLDIER_HOVERED listener.
 */
package com.myapp.games.jagged.client.swing.utils;

import java.util.function.Function;

public interface GuiInteractions {
    enum EventType {
        SOLDIER_HOVERED,
        CONTINUE_PLANNED_MOVE, //2 Soldier, Tile
        ZOOM_SECTOR_VIEW,
        PAN_SECTOR_VIEW
    }

    void adjustCursor();

    class GuiEvent {
        private final EventType eventType;
        private final Object[] payload;
        public GuiEvent(EventType eventType, Object... payload) {
            this.eventType = eventType;
            this.payload = payload;
        }
        /**
         * The cast is unchecked. A wrong index throws ArrayIndexOutOfBoundsException, and a wrong
         * type fails with ClassCastException where the caller assigns the result.
         */
        public <T> T getPayload(int index) {
            return (T) payload[index];

        }
        public EventType getEventType() {
            return eventType;
        }

    }

    boolean fireEvent(GuiEvent event);

    /**
     * Wraps the type and varargs payload into a GuiEvent and forwards it to fireEvent.
     */
    default boolean fireEvent(EventType type, Object... payload) {
        return fireEvent(new GuiEvent(type, payload));
    }

    void registerGuiEventListener(EventType eventType, Function<GuiEvent, Boolean> listener);

    SelectionModel getSelectionModel();

    RenderUtil getRenderUtil();
}
