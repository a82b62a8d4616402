/*
 * Shows the stats of the soldier passed to setModel, using labels that compute their text from the
 * current model each time Swing reads it. A large header holds name and team, a two-column grid
 * holds action points, health, agility and marksmanship, and a footer shows position plus the
 * destination of an ongoing movement taken from the shared SelectionModel. setModel only swaps the
 * reference and triggers no repaint itself, so new values appear the next time the labels are
 * painted.
 */
package com.myapp.games.jagged.client.swing.components;

import com.myapp.games.jagged.client.swing.utils.GuiInteractions;
import com.myapp.games.jagged.client.swing.utils.SelectionModel;
import com.myapp.games.jagged.model.Soldier;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SoldierInfoPanel extends JPanel {
    private Soldier model;
    private SelectionModel selection;

    public SoldierInfoPanel(GuiInteractions interactions) {
        super(new BorderLayout());
        selection = interactions.getSelectionModel();

        JPanel head = new JPanel(new GridLayout(1, 0));
        add(head, BorderLayout.NORTH);

        MyJLabel name = new MyJLabel(null, s -> "Soldier: '" + s.getName() + "' (" + s.getTeam() + ")");
        // The font grows by a factor of 2.5, e.g. a 12-point base becomes 30 points.
        name.setFont(name.getFont().deriveFont(2.5f * name.getFont().getSize()));
        head.add(name);

        JPanel grid = new JPanel(new GridLayout(0, 2));
        add(grid, BorderLayout.CENTER);
        grid.add(new MyJLabel("Action Pts.", Soldier::getAP));
        grid.add(new MyJLabel("Health Pts", Soldier::getHealth));
        grid.add(new MyJLabel("Agility", Soldier::getAgility));
        grid.add(new MyJLabel("Marksmanship", Soldier::getMarksmanship));

        add(new MyJLabel("Debug Information", soldier -> {
            // A soldier with no tile shows "-" instead of a position.
            String s = "Pos: " + (soldier.getTile() == null ? "-" : soldier.getTile().toPosString());
            // The comparison is by identity, so the destination is added only when this exact
            // soldier is the one whose movement the selection model is showing.
            if (selection.getOngoingMovementActor() == soldier) {
                s += " Headed to " + selection.getOngoingMovementDestination().toPosString();
            }
            return s;
        }), BorderLayout.SOUTH);
    }

    /**
     * A label whose text is pulled from the current model through the given function; a null title
     * means no titled border.
     */
    private class MyJLabel extends JLabel {
        private Function<Soldier, Object> textModel;

        MyJLabel(String title, Function<Soldier, Object> textModel) {
            if (title != null) {
                setBorder(new TitledBorder(title));
            }
            this.textModel = textModel;
        }

        @Override
        public String getText() {
            // The model is read once into a local, so one call uses a single soldier even if
            // setModel runs meanwhile.
            Soldier theModel = model;
            if (theModel != null) {
                Object applied = textModel.apply(theModel);
                if (applied != null) {
                    return applied.toString();
                }
            }
            // Shown both when no soldier is set and when the function yields null.
            return "-";
        }

    }

    public void setModel(Soldier soldier) {
        model = soldier;
    }
}
