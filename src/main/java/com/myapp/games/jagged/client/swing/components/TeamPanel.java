/*
 * Lists the client's team members as a single column of SoldierLabels and turns mouse activity
 * over that column into selection changes and GUI events. A change of hovered soldier is stored in
 * the SelectionModel and fires SOLDIER_HOVERED; this panel's own listener for that event restyles
 * every label, which also lets the hovered label publish its planned move. A left click on an
 * unselected soldier selects it. A left click on the already selected soldier fires
 * CONTINUE_PLANNED_MOVE with that soldier and its planned destination. Labels are created once,
 * from the members present at construction.
 */
package com.myapp.games.jagged.client.swing.components;

import com.myapp.games.jagged.client.swing.utils.GuiInteractions;
import com.myapp.games.jagged.client.swing.utils.GuiInteractions.EventType;
import com.myapp.games.jagged.client.swing.utils.SelectionModel;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.Tile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class TeamPanel extends JPanel {
    private List<SoldierLabel> labels = new ArrayList<>();
    private final GameController controller;
    private final Team team;
    private final GuiInteractions interactions;
    private final SelectionModel selection;
    private JPanel labelsContainer;

    public TeamPanel(GuiInteractions interactions, GameClient client, GameController controller) {
        super(new BorderLayout());
        this.team = client.getTeam();
        this.controller = controller;
        this.selection = interactions.getSelectionModel();
        this.interactions = interactions;
        // Every time this event arrives, all labels recompute their borders, so both the old and
        // the new hovered label change.
        interactions.registerGuiEventListener(EventType.SOLDIER_HOVERED, guiEvent -> {
            labels.forEach(SoldierLabel::updateStyle);
            return true;
        });
        // The field must be assigned because getLabelAt resolves mouse points against this
        // container, which is where the listeners sit rather than on the labels.
        add(labelsContainer = createLabels());
    }

    private JPanel createLabels() {
        JPanel container = new JPanel(new GridLayout(0, 1));
        // Members are read only here; soldiers added to the team later get no label.
        for (Soldier s : team.getMembers()) {
            SoldierLabel label = new SoldierLabel(s, controller, selection);
            labels.add(label);
            container.add(label);
        }
        // One adapter instance receives both button and motion events.
        MouseAdapter ml = new MyMouseListener();
        container.addMouseListener(ml);
        container.addMouseMotionListener(ml);
        return container;
    }

    private class MyMouseListener extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            SoldierLabel at = getLabelAt(e);
            if (at != null) {
                updateHoveredSoldier(at.getSoldier());
            }
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Over a gap between labels no label is found and the previous hover remains; only
            // leaving the container clears it.
            SoldierLabel at = getLabelAt(e);
            if (at != null) {
                updateHoveredSoldier(at.getSoldier());
            }

        }

        @Override
        public void mouseExited(MouseEvent e) {
            updateHoveredSoldier(null);
        }

        private void updateHoveredSoldier(Soldier soldier) {
            // Comparing references keeps repeated moves inside the same label from firing the
            // event again.
            if (soldier != selection.getHoveredSoldier()) {
                selection.setHoveredSoldier(soldier);
                interactions.fireEvent(EventType.SOLDIER_HOVERED);
            }

        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Only the left button counts; other buttons are ignored.
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            SoldierLabel label = getLabelAt(e);
            if (label == null) {
                return;
            }

            Soldier labelSoldier = label.getSoldier();
            Soldier selectedSoldier = selection.getSelectedMember();
            // The first click only selects and restyles, and no event is fired; a planned move is
            // continued only by clicking the soldier that is already selected.
            if (labelSoldier != selectedSoldier) {
                selection.setSelectedMember(labelSoldier);
                labels.forEach(SoldierLabel::updateStyle);
                return;
            }
            // Without a planned destination, clicking the selected soldier does nothing.
            Tile target = labelSoldier.getPlannedDestination();
            if (target != null) {
                assert labelSoldier.getTile() != target
                        : "same planned destination as current position? " + target;
                interactions.fireEvent(EventType.CONTINUE_PLANNED_MOVE, labelSoldier, target);
            }
        }

        private SoldierLabel getLabelAt(MouseEvent e) {
            // getComponentAt returns the container itself for a point over no child, which the
            // instanceof check filters out.
            Component child = labelsContainer.getComponentAt(e.getPoint());
            if ((child != null) & (child instanceof SoldierLabel)) {
                return (SoldierLabel) child;
            }
            return null;
        }

    }
}
