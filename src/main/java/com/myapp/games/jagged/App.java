/*
 * Builds a game of two one-soldier teams on a 50 by 50 sector, the first driven by an EnhancedBot
 * and the second by a Bot. It then drives the controller with a simulated clock until a winner is
 * determined and logs the winners.
 */
package com.myapp.games.jagged;

import com.myapp.games.jagged.client.Bot;
import com.myapp.games.jagged.client.EnhancedBot;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Realm;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;

import java.util.List;

import org.apache.log4j.Logger;

public class App {
    private static final Logger logger = Logger.getLogger(App.class);
    /**
     * Added to the game time on every update and also passed as the elapsed time, so after n
     * updates the game time is n * 10 ms.
     */
    private static final long GAME_TIME_STEP_MILLIS = 10;

    public static void main(String[] args) {
        logger.info("Creating game");
        Team a = new Team(Realm.GREEN, "A");
        Soldier sa = new Soldier();
        sa.setName("Alice");
        a.addMember(sa);

        Team b = new Team(Realm.BLUE, "B");
        Soldier sb = new Soldier();
        sb.setName("Bob");
        b.addMember(sb);

        GameController controller = new SectorBuilder()
                .withRows(50)
                .withCols(50)
                .withTeam(a, new EnhancedBot())
                .withTeam(b, new Bot())
                .buildController();
        logger.info("Starting game");
        // the first update starts the battle, the following ones play the turns: the game time advances in fixed
        // steps, as the window's game loop does in real time
        long gameTime = 0;
        while (!controller.isWinnerDetermined()) {
            gameTime += GAME_TIME_STEP_MILLIS;
            controller.updateModel(gameTime, GAME_TIME_STEP_MILLIS);
            // The loop never sleeps, so yielding gives other threads a chance to run between
            // updates.
            Thread.yield();
        }
        List<Team> winners = controller.getWinners();
        logger.info("Game over. winners: " + winners);
    }
}
