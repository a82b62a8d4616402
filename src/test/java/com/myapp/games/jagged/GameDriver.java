package com.myapp.games.jagged;

import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Realm;
import com.myapp.games.jagged.model.SectorBuilder;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;

import java.util.function.BooleanSupplier;

/**
 * Drives a controller in fixed game time steps, as App's and the window's game loops do.
 */
public final class GameDriver {
	private static final long STEP_MILLIS = 10;
	/**
	 * Static, so game time keeps rising across controllers and tests in one JVM. It advances
	 * STEP_MILLIS per step, whatever the wall clock does.
	 */
	private static long gameTime = 0;

	/** a client that never acts by itself: the test acts through its callback */
	public static class IdleClient extends GameClient {
		@Override
		protected void actInBattleImpl() {
		}
	}

	/** builds the controller with team A (green, soldier "a") and team B (blue, soldier "b") */
	public static GameController twoSoldiers(SectorBuilder sector, GameClient clientA, GameClient clientB) {
		Team a = new Team(Realm.GREEN, "A");
		a.addMember(new Soldier("a"));
		Team b = new Team(Realm.BLUE, "B");
		b.addMember(new Soldier("b"));
		return sector.withTeam(a, clientA).withTeam(b, clientB).buildController();
	}

	public static Soldier soldier(GameController controller, int team) {
		return controller.getTeams().get(team).getMembers().get(0);
	}

	public static void playUntil(GameController controller, BooleanSupplier condition) {
		// A wall-clock deadline, so a condition that is never reached fails after 30 s instead of
		// hanging the build.
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("not reached in time");
			}
			gameTime += STEP_MILLIS;
			controller.updateModel(gameTime, STEP_MILLIS);
			// Gives other threads a chance to run between steps.
			Thread.yield();
		}
	}

	/** true when all actions are done and the client holds the callback, i.e. it may act */
	public static boolean awaitsInput(GameController controller, GameClient client) {
		// Both parts are needed: a client can hold the callback while its last action is still
		// being executed.
		return controller.getExecutedActions().isEmpty() && client.getCallback() != null;
	}
}
