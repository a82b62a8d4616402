/*
 * Shows one demo soldier for each direction in Location.DIRECTIONS, placed along the bottom rows
 * of the current sector and walking in its facing direction. drawSoldiersWalkingDemo creates the
 * soldiers on first draw and redraws them each call, using the demoPosture field and a magenta
 * label naming their facing. getExecutingMovement creates and starts one movement per facing.
 * updateDemoMovements advances those movements and replaces any finished one. Both maps are keyed
 * by Location, so each direction has at most one soldier and one movement, and setSectorPanel must
 * be called before drawing.
 */
package com.myapp.games.jagged.model;

import com.myapp.games.jagged.client.swing.SectorPanel;
import com.myapp.games.jagged.client.swing.utils.RenderUtil;
import com.myapp.games.jagged.model.action.ActionInterrupt;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Config;

import java.awt.Color;
import java.awt.Graphics;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

public class WalkingDemo {

	/**
	 * Given to every demo soldier; getExecutingMovement asserts it, so only soldiers created here
	 * may be passed there.
	 */
	static final String SOLDIER_WALK_DEMO_NAME = "foo";
	
	/**
	 * Keyed by the soldier's facing; filled by getExecutingMovement and replaced by
	 * updateDemoMovements once finished.
	 */
	private Map<Location, Movement> demoMovements =
			new EnumMap<>(Location.class);
	
	/**
	 * Created once per direction on first draw and reused on every later frame.
	 */
	private Map<Location, Soldier> demoSoldiers =
			new EnumMap<>(Location.class);
	
	private Soldier.Posture demoPosture = Soldier.Posture.WALKING;
	
	private GameController ctrl;
	private Config config = Config.get(); 
	
	private SectorPanel sectorPanel;
	
	private RenderUtil ru = new RenderUtil();
	
	WalkingDemo(GameController gameController) {
		this.ctrl = gameController;
	}
	
	/**
	 * Returns null while the demo flag is off, otherwise the cached movement for the soldier's
	 * current facing, building and starting it on first request.
	 */
	public Movement getExecutingMovement(Soldier soldier) {
		if (!config.getFlag(Config.Flag.DRAW_WALKING_DEMO)) {
			return null; 
		}
		
		assert soldier.getName().equals(WalkingDemo.SOLDIER_WALK_DEMO_NAME) : soldier;
		
		return demoMovements.computeIfAbsent(soldier.getFace(), x -> {
			
			// AP is refilled first because Action.execute refuses to start an action that
			// isPossible rejects, and that check includes AP.
			soldier.getAP().setToMax();
			soldier.getTeam().setUndiscoveredTiles(new HashSet<>());
			
			Location face = soldier.getFace();
			Tile tile = soldier.getTile();
			// The target is two tiles ahead in the facing direction; neither neighbour result is
			// checked, so both tiles must exist.
			Tile neighbour = tile.getNeighbour(face).getNeighbour(face);
			
			Movement m = new Movement(ctrl, soldier, neighbour);
			
			// interruptions are ignored in the demo
			Long currentGameTime = ctrl.getCurrentGameTime();
			try {
				// One millisecond is enough to pass the start checks in Action.execute; an
				// interrupt is ignored and the movement is still cached.
				m.execute(currentGameTime, 1);
			} catch (ActionInterrupt interrupt) {
			}
			
			return m;
		});
	}
	

	/**
	 * Advances every cached movement by gameTimeUpdate. A finished one is replaced, after a full
	 * AP refill, by a new movement for the same actor built from the finished one's acting-from
	 * tile.
	 */
	public void updateDemoMovements(long gameTimeNow, long gameTimeUpdate) {
		for (Location l : Location.DIRECTIONS) {
			Movement m = demoMovements.get(l);
			if (m != null) {
				try {
					if (m.isFinished()) {
						Soldier actor = m.getActor();
						actor.getAP().setToMax();
						// Both the map and the local m are replaced, so the new movement is the
						// one executed on this same pass.
						demoMovements.put(l, m = new Movement(ctrl, actor, m.getActingFrom()));
					}
					
					m.execute(gameTimeNow, gameTimeUpdate);
				} catch (ActionInterrupt interrupt) {
					// who cares
				}
			}
		}
	}


	/**
	 * With lastRow = rows - 1, a 20-row sector puts NORTH at row 19, column 0 and SOUTH at row 17,
	 * column 1; the columns used reach 14.
	 */
	public void drawSoldiersWalkingDemo(Graphics g) {
		Sector sector = ctrl.getSector();
		// A new Team is built on every call, but only soldiers created during this call get it,
		// since the lambda runs only for a direction with no soldier yet.
		Team foteam = new Team(Realm.BLUE, "test");
		
		int lastRow = sector.getRows() - 1;
		
	
		for (Location l : Location.DIRECTIONS) {
			int r;
			int c;
	
			switch (l) {
				case NORTH: 
					r = lastRow;
					c = 0;
					break;
				case SOUTH:
					r = lastRow - 2;
					c = 1;
					break;
				case EAST:
					r = lastRow;
					c = 2;
					break;
				case WEST:
					r = lastRow - 2;
					c = 4;
					break;
				case NORTH_EAST:
					r = lastRow;
					c = 5;
					break;
				case SOUTH_WEST:
					r = lastRow - 2;
					c = 9;
					break;
				case SOUTH_EAST:
					r = lastRow - 2;
					c = 10;
					break;
				case NORTH_WEST:
					r = lastRow;
					c = 14;
					break;
				
				// Reached only if DIRECTIONS holds a value other than the eight listed.
				default: throw new RuntimeException(String.valueOf(l));
			}
			

			Soldier s = demoSoldiers.computeIfAbsent(l, x -> {
				Soldier soldier = new Soldier(WalkingDemo.SOLDIER_WALK_DEMO_NAME);
				soldier.setTeam(foteam);
				soldier.setFacingDirection(x);
				soldier.setTile(null);
				soldier.setTileCentered(sector.getTile(r, c));
				return soldier;
			}); 
			
			// Posture is reapplied each frame, so a change to demoPosture shows on the next draw.
			s.setPosture(demoPosture);
			sectorPanel.drawSoldier(g, s);
			
			ru.drawTextOverlay(g, s.getFace().name(), s.getPosition(), Color.MAGENTA, null);
		}
	}

	/**
	 * Needed before drawSoldiersWalkingDemo, which draws each soldier through this panel.
	 */
	public void setSectorPanel(SectorPanel sectorPanel) {
		this.sectorPanel = sectorPanel;
	}
	
}
