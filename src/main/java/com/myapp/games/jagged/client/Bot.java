/*
 * Simple battle client that submits at most one action per call. It walks the team members in
 * order. For each member it submits the first offered attack, or failing that a random offered
 * move. The first member that acts ends the call. If no member can act, the client reports done
 * through the callback.
 */
package com.myapp.games.jagged.client;

import com.myapp.games.jagged.model.ClientCallback;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Randomness;

import java.util.List;

public class Bot extends GameClient {

    @Override
    protected void actInBattleImpl() throws ClientCallback.FlowInterrupted {
        for (Soldier s : team.getMembers()) {
            // Members after the first one that acts are not looked at in this call; each call
            // hands over a single action.
            boolean acted = act(s, getCallback());
            if (acted) {
                return;
            }
        }
        getCallback().done(this);
    }

    /**
     * Returns true once an action was handed to the callback. Returns false only when the soldier
     * has neither a possible attack nor a possible move.
     */
    private boolean act(Soldier s, ClientCallback cb) throws ClientCallback.FlowInterrupted {
        // check whether we can attack
        GameController controller = this.getController();
        List<Attack> possibleAttacks = controller.queryPossibleAttacks(s);
        if (possibleAttacks != null && !possibleAttacks.isEmpty()) {
            // simplest variant: use the first item
            Attack a = possibleAttacks.get(0);
            cb.act(a, this);
            return true;
        } else {
            // move randomly or do nothing
            List<Movement> possibleMoves = controller.queryPossibleMoves(s);
            if (possibleMoves.isEmpty()) {
                return false;
            } else {
                // The random index ranges over 0..size-1; the list is known to be non-empty here.
                Movement m = possibleMoves.get(Randomness.nextInt(possibleMoves.size()));
                cb.act(m, this);
                return true;
            }
        }
    }

}
