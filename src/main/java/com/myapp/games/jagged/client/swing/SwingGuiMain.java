/*
 * Builds a two-team game sector and opens it in a resizable Swing window. main creates a
 * SwingClient and an EnhancedBot, puts both into a maze sector, builds the controller from the
 * SectorBuilder, and passes controller and client to startGame. startGame wraps them in a
 * SwingGame and launches it through an AWTGameLauncher, whose layoutWindow override sets up the
 * JFrame. Two sector recipes are offered: a fixed 6x12 board with one soldier per team, and a
 * board sized from Config with three barrier rows that force a zigzag route.
 */
package com.myapp.games.jagged.client.swing;

import com.myapp.games.framework.awt.AWTGameLauncher;
import com.myapp.games.jagged.client.EnhancedBot;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Realm;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.assets.Bush;
import com.myapp.games.jagged.model.assets.Tree;
import com.myapp.games.jagged.model.assets.Wall;
import com.myapp.games.jagged.util.Config;

import java.awt.Dimension;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class SwingGuiMain {
    private static final Logger logger = Logger.getLogger(SwingGuiMain.class);

    public static void startGame(GameController controller, GameClient client) {
        logger.info("Creating game");

        SwingGame swingGame = new SwingGame(controller, client);
        new AWTGameLauncher(swingGame) {
            @Override
            protected void layoutWindow(JFrame window) {
                window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                window.setResizable(true);
                window.setTitle("Java Jagged");
                // The maximum size is set before pack, which then sizes the frame from its
                // contents' preferred sizes.
                window.setMaximumSize(new Dimension(1800, 900));
                window.setLocation(30, 30);
                window.pack();
            }
        }.launch();
    }

    public static void main(String[] args) {
        SwingClient client = new SwingClient();
        // The first client gets team A (GREEN) and the second team B (BLUE), so the bot plays
        // GREEN and the SwingClient plays BLUE.
        SectorBuilder builder = construct2PlayerGameWithMaze(new EnhancedBot(), client);
        GameController controller = builder.buildController();
        startGame(controller, client);
    }

    private static SectorBuilder construct2PlayerSimpleGame(GameClient clientA, GameClient clientB) {
        SectorBuilder builder = new SectorBuilder();
        builder.withRows(6);
        builder.withCols(12);
        // Each team gets exactly one soldier here, and no barriers are added.
        Team a = new Team(Realm.GREEN, "A");
        Team b = new Team(Realm.BLUE, "B");
        Soldier s = new Soldier();
        s.setName("Greeny");
        a.addMember(s);
        s = new Soldier();
        s.setName("Bluey");
        b.addMember(s);
        builder.withTeam(a, clientA);
        builder.withTeam(b, clientB);
        return builder;
    }

    private static SectorBuilder construct2PlayerGameWithMaze(GameClient clientA, GameClient clientB) {
        int defaultGameRows = Config.get().getDefaultGameRows();
        int defaultGameCols = Config.get().getDefaultGameCols();
        SectorBuilder builder = new SectorBuilder();
        builder.withRows(defaultGameRows);
        builder.withCols(defaultGameCols);
        // Integer division puts the barrier rows at a quarter, half and three quarters of the
        // height, e.g. 20 rows gives rows 5, 10 and 15.
        int firstBarrierRow = defaultGameRows / 4;
        // The first and third rows cover columns 0 to cols-6, leaving the last five columns open;
        // the second row below covers cols-1 down to 5, leaving columns 0 to 4 open. With 20
        // columns, walls fill 0..14 and trees fill 5..19, so the passage alternates sides.
        for (int i = 0; i < defaultGameCols - 5; i++) {
            builder.withBarrier(firstBarrierRow, i, new Wall());
        }
        int secondBarrierRow = defaultGameRows * 2 / 4;
        for (int i = defaultGameCols - 1; i >= 5; i--) {
            builder.withBarrier(secondBarrierRow, i, new Tree());
        }
        int thirdBarrierRow = defaultGameRows * 3 / 4;
        for (int i = 0; i < defaultGameCols - 5; i++) {
            builder.withBarrier(thirdBarrierRow, i, new Bush());
        }
        Team a = new Team(Realm.GREEN, "A");
        Team b = new Team(Realm.BLUE, "B");
        int lim = Config.get().getDefaultGameTeamSize();
        // Both teams get the same number of soldiers, named a0, a1, … and b0, b1, …; a team size
        // of zero leaves both teams empty.
        for (int i = 0; i < lim; i++) {
            Soldier s = new Soldier();
            s.setName("a" + i);
            a.addMember(s);
            s = new Soldier();
            s.setName("b" + i);
            b.addMember(s);
        }
        builder.withTeam(a, clientA);
        builder.withTeam(b, clientB);
        return builder;
    }

}
