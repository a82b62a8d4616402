/*
 * Draws the sector grid as seen by one client's team. Each paint first refills the list of
 * line-of-sight tiles. It then draws, while holding the controller's lock, three layers in order:
 * the tile layer (backgrounds, barriers, selection marks, movement preview, dead bodies, attack
 * line), the moving objects (projectiles, spotting lines, soldiers with health and AP bars), and
 * the text overlays (names and a hovered-tile info box). Selection state comes from the
 * SelectionModel and drawing helpers from RenderUtil, both taken from the GuiInteractions passed
 * in. Several debug layers are switched by Config flags, which are read again on every paint.
 */
package com.myapp.games.jagged.client.swing;

import com.myapp.games.jagged.client.swing.utils.Colors;
import com.myapp.games.jagged.client.swing.utils.GuiInteractions;
import com.myapp.games.jagged.client.swing.utils.RenderUtil;
import com.myapp.games.jagged.client.swing.utils.SectorPanelMouseListener;
import com.myapp.games.jagged.client.swing.utils.SelectionModel;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Action;
import com.myapp.games.jagged.model.action.ActionInterrupt;
import com.myapp.games.jagged.model.action.Attack;
import com.myapp.games.jagged.model.action.AttackExecutor;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.model.action.MovementExecutor;
import com.myapp.games.jagged.model.assets.Barrier;
import com.myapp.games.jagged.util.BoundInt;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;
import com.myapp.games.jagged.util.Strings;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Paints a {@link Sector} in a Swing Panel.
 */
public class SectorPanel extends JPanel {

	private final static Logger logger = Logger.getLogger(SectorPanel.class);

	/**
	 * Drawing helper shared through GuiInteractions. Every shape here is handed to it in game
	 * (tile) units.
	 */
	private RenderUtil ru;

	/**
	 * Also the monitor that paint holds. Any code that synchronizes on the same controller, such
	 * as the game-logic step in SwingGame, cannot change the model while a frame is drawn.
	 */
	private final GameController controller;

	private SelectionModel selection;

	/**
	 * Tiles that will be visually affected by a bullet on its way.
	 * 
	 * Do not assume this to contain all affected tiles, it may also contain non-affected tiles.
	 */
	private final java.util.List<Tile> lineOfSightTiles = new ArrayList<>();

	/**
	 * Team of the client this panel was built for. It decides which enemies are drawn, which tiles
	 * count as undiscovered and when AP bars are shown.
	 */
	private final Team team;

	/**
	 * Cached once, but its flags are queried on every paint rather than stored here.
	 */
	private final Config config = Config.get();

	/**
	 * The team must resolve for the given client; this is checked only when assertions are
	 * enabled. One listener instance receives button, motion and wheel events, so any state it
	 * keeps is shared across all three.
	 */
	SectorPanel(GuiInteractions interactions, GameController controller, GameClient client) {
		this.controller = controller;
		this.selection = interactions.getSelectionModel();
		this.ru = interactions.getRenderUtil();
		this.team = controller.getTeam(client);
		assert team != null;
		MouseAdapter mouse = new SectorPanelMouseListener(interactions, client, controller);
		this.addMouseListener(mouse);
		this.addMouseMotionListener(mouse);
		this.addMouseWheelListener(mouse);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// The order matters: calculateBeforeRender fills lineOfSightTiles, which
		// getTileBackgroundColor reads during paintEnvironment, and each later layer paints over
		// the earlier ones.
		synchronized (controller) {
			calculateBeforeRender();
			paintEnvironment(g);
			paintMainObjects(g);
			paintOverlays(g);
		}
	}

	/**
	 * Calculate stuff that we need later on.
	 */
	private void calculateBeforeRender() {
		// Cleared on every paint so tiles from a previous hover or attack lose their highlight;
		// outside attack mode the list stays empty.
		this.lineOfSightTiles.clear();
		if (selection.getMode() == SelectionModel.SelectionMode.ATTACK) {
			java.util.List<Tile> lineOfSight = null;
			Attack a = selection.getOngoingAttack();
			// With no attack in progress, the preview runs from the selected soldier's tile to the
			// hovered tile. Nothing is added when either one is missing or both are the same tile.
			if (a == null) {
				Soldier s = selection.getSelectedMember();
				Tile mouseTile = selection.getHoveredTile();
				if (s != null && mouseTile != null) {
					Tile sTile = s.getTile();
					if (sTile != null && !mouseTile.equals(sTile)) {
						lineOfSight = Geometry.getLineOfSightTiles(controller.getSector(), sTile, mouseTile);
						if (lineOfSight != null) {
							lineOfSightTiles.addAll(lineOfSight);
						}
					}
				}
			} else {
				// With an attack in progress, the line runs from the attack's origin to its target
				// tile instead.
				if (a.getActingFrom() != null && a.getTargetTile() != null) {
					lineOfSight = Geometry.getLineOfSightTiles(controller.getSector(), a.getActingFrom(), a.getTargetTile());
				}
			}
			if (lineOfSight != null) {
				lineOfSightTiles.addAll(lineOfSight);
			}
		}
	}

	/**
	 * Later steps overpaint earlier ones, so barrier borders, the hover ticks and the attack line
	 * end up on top of the plain tiles.
	 */
	private void paintEnvironment(Graphics g) {
		Rectangle clip = g.getClipBounds();
		int w = (int) clip.getWidth();
		int h = (int) clip.getHeight();
		// paint the background
		g.setColor(Colors.unusedAreaBackground);
		// Fills only the clip rectangle, i.e. the area Swing asked to repaint, with the
		// unused-area colour before any tiles are drawn.
		g.fillRect(clip.x, clip.y, w, h);
		// paint tiles
		Sector sector = controller.getSector();
		sector.getTileStream().forEach(tile -> {
			Color backGround = getTileBackgroundColor(tile);
			if (config.getFlag(Config.Flag.DRAW_CLEARNESS_GRADIENT)) {
				// draw the clearness of the line of sight from the active tile
				Tile activeTile = null;
				if (selection.getSelectedMember() != null) {
					activeTile = selection.getSelectedMember().getTile();
				}
				if (activeTile == null) {
					// maybe in movement mode? take the origin as active tile
					Movement movementActor = controller.getMovementActor(team);
					if (movementActor != null) {
						activeTile = movementActor.getActor().getTile();
					}
				}
				// The gradient is skipped for the active tile itself and for barrier tiles.
				// Otherwise the normal background is drawn first, and a green fill whose alpha is
				// 64 times the clearness is drawn over it by the call below; for example,
				// clearness 0.5 gives alpha 32.
				if (activeTile != null && activeTile != tile && !tile.hasBarrier()) {
					java.util.List<Tile> line = Geometry.getLineOfSightTiles(sector, activeTile, tile);
					double clearness = Geometry.getLineOfSightClearness(line);
					ru.drawTileRectInGameUnits(g, tile, null, backGround);
					backGround = new Color(0, 255, 0, Geometry.round(64d * clearness));
				}
			}
			ru.drawTileRectInGameUnits(g, tile, Colors.tileBorder, backGround);
			// With the debug flag on, tiles this team has not discovered are crossed corner to
			// corner in red.
			if (config.getFlag(Config.Flag.DRAW_UNEXPLORED_TILES) && team.getUndiscoveredTiles().contains(tile)) {
				ru.drawLineInGameUnits(g, tile.at(Location.NORTH_EAST), tile.at(Location.SOUTH_WEST), Color.RED);
				ru.drawLineInGameUnits(g, tile.at(Location.SOUTH_EAST), tile.at(Location.NORTH_WEST), Color.RED);
			}
		});
		// draw barriers
		sector.getTileStream()
				// barriers
				.filter(Tile::hasBarrier)
				.forEach(tile -> {
					// Border only (null fill), drawn after every tile so that later tile borders
					// cannot overwrite it.
					ru.drawTileRectInGameUnits(g, tile, Colors.barrierBorderColor, null);
				});
		// mark the active soldier
		int pixelsPerTile = config.getPixelsPerTile();
		sector.getTileStream()
				// soldiers
				.filter(Tile::hasSoldier)
				// current selected soldier
				.filter(tile -> this.selection.getSelectedMember() == tile.getSoldier()).forEach(tile -> {
					Soldier s = tile.getSoldier();
					ru.drawTileRectInGameUnits(g, tile, Colors.activeSoldierBorder, null);
					if (this.selection.getMode() == SelectionModel.SelectionMode.ATTACK) {
						// draw circle with attack range for soldier
						double range = s.getEquippedWeapon().getRange();
						Color color = s.getRealm().getColor();
						// Alpha 10 makes the range circle a faint tint in the realm colour. Its
						// radius is weapon range times pixels per tile; for example, range 5 at 40
						// pixels gives 200.
						color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 10);
						ru.drawCircleAtGamePosition(g, s.getPosition(), range * pixelsPerTile, color, null);
					}
				});
		// paint movement path
		if (controller.getState() == GameController.State.AWAIT_INPUT && controller.getActingTeam() == team && selection.hasOngoingMovement()) {
			// A fresh Movement is built on every paint from the selection's actor and destination,
			// and is used only for this preview.
			Movement m = new Movement(controller, selection.getOngoingMovementActor(), selection.getOngoingMovementDestination());
			if (m.isPossibleTechnically()) {
				java.util.List<Tile> path = m.findPath();
				if (path != null) {
					for (Tile t : path) {
						if (t == m.getActingFrom()) {
							// don't mark the origin
							continue;
						}
						// Each path tile is tested as its own destination. Tinting stops at the
						// first tile the actor could not reach, so only the reachable part is
						// tinted, while the waypoint line below still spans the whole path.
						Movement copy = new Movement(controller, m.getActor(), t);
						if (!copy.isPossible()) {
							break;
						}
						Color color = new Color(Colors.possibleBackgroundOverlay.getRed(), Colors.possibleBackgroundOverlay.getGreen(),
								Colors.possibleBackgroundOverlay.getBlue(), 30);
						ru.drawTileRectInGameUnits(g, t, null, color);
					}
					// draw the path-lines
					java.util.List<Point2D> wayPointCoords = Geometry.translateToPoints(path);
					ru.drawWayPoints(g, wayPointCoords, Colors.movementPreviewColor);
				}
			}
		}
		// mark the corners of the tile the mouse is over
		Tile mt = selection.getHoveredTile();
		// Short ticks a quarter tile long run inward from each corner along both edges, framing
		// the hovered tile without a full border.
		if (mt != null) {
			// north
			ru.drawLineInGameUnits(g, mt.at(Location.NORTH_WEST), 0, 0.25, Colors.mouseTileBorder);
			ru.drawLineInGameUnits(g, mt.at(Location.NORTH_EAST), 0, 0.25, Colors.mouseTileBorder);
			// south
			ru.drawLineInGameUnits(g, mt.at(Location.SOUTH_WEST), 0, -0.25, Colors.mouseTileBorder);
			ru.drawLineInGameUnits(g, mt.at(Location.SOUTH_EAST), 0, -0.25, Colors.mouseTileBorder);
			// west
			ru.drawLineInGameUnits(g, mt.at(Location.NORTH_WEST), 0.25, 0, Colors.mouseTileBorder);
			ru.drawLineInGameUnits(g, mt.at(Location.SOUTH_WEST), 0.25, 0, Colors.mouseTileBorder);
			// east
			ru.drawLineInGameUnits(g, mt.at(Location.NORTH_EAST), -0.25, 0, Colors.mouseTileBorder);
			ru.drawLineInGameUnits(g, mt.at(Location.SOUTH_EAST), -0.25, 0, Colors.mouseTileBorder);
		}
		// paint dead bodies
		controller.getTeams().stream().flatMap(t -> t.getDeadMembers().stream()).forEach(d -> {
			Location facingDirection = d.getFace();
			Soldier.DeathStats deathStats = d.getDeathStats();
			Tile diedAt = deathStats.getDiedAt();
			Image image = ru.getSoldierImage(Soldier.Posture.DEAD, facingDirection);
			ru.drawImageAtGamePosition(image, diedAt.getCenter(), g);
		});
		if (this.selection.getMode() == SelectionModel.SelectionMode.ATTACK) {
			// draw the line of sight
			Tile[] attackLineOfSight = selection.getAttackLineOfSight();
			// The array is read as start and end tile. The selected member's weapon range chooses
			// between the possible and impossible preview colours.
			if (attackLineOfSight != null) {
				ru.drawAttackLineInGameCoords(g, attackLineOfSight[0], attackLineOfSight[1],
						selection.getSelectedMember().getEquippedWeapon().getRange(), Colors.attackPreviewPossible,
						Colors.attackPreviewImpossible);
			}
		}
	}

	/**
	 * Barrier tiles take the barrier colour with alpha scaled from opaqueness, so 0.5 gives about
	 * 128. Tiles on the line of sight have each channel raised by 1.2 and capped at 255, with
	 * alpha kept; for example, 200 becomes 240 and 230 is capped at 255.
	 */
	private Color getTileBackgroundColor(Tile t) {
		Color backGround = Colors.tileBackground;
		if (t.hasBarrier()) {
			int opaqueness = Geometry.round(255 * t.getBarrier().getOpaqueness());
			backGround = new Color(Colors.barrierBackground.getRed(), Colors.barrierBackground.getGreen(), Colors.barrierBackground.getBlue(),
					opaqueness);
		}
		if (lineOfSightTiles.contains(t)) {
			int red = backGround.getRed();
			int green = backGround.getGreen();
			int blue = backGround.getBlue();
			double factor = 1.2f;
			backGround = new Color(Math.min(255, Geometry.round(red * factor)), Math.min(255, Geometry.round(green * factor)),
					Math.min(255, Geometry.round(blue * factor)), backGround.getAlpha());
		}
		return backGround;
	}

	private void paintMainObjects(Graphics g) {
		// paint attack projectiles
		java.util.List<Action> executedActions = new ArrayList<>(controller.getExecutedActions());
		// Works on a copy of the executed-action list. Only unfinished attacks that already have
		// an execution state are drawn: a projectile circle when it has a position, and a cross at
		// the target coloured by whether the attack hits.
		executedActions.stream().filter(action -> action != null && !action.isFinished()).forEach(action -> {
					if (action instanceof Attack) {
						Attack a = (Attack) action;
						AttackExecutor executor = a.getExecutionState();
						if (executor == null) {
							return;
						}
						Point2D projectilePos = executor.getProjectilePosition();
						if (projectilePos != null) {
							int radius = config.getProjectileCircleRadius();
							ru.drawCircleAtGamePosition(g, projectilePos, radius, Colors.projectileBackground, Colors.projectileBorder);
						}
						// The cross is sized by the dimension of the attacker's tile in both
						// directions.
						ru.drawCrossInGameUnits(executor.getTargetPosition(), a.getActingFrom().getDimension(), a.getActingFrom().getDimension(),
								g, executor.isHitsTarget() ? Colors.successfulHitColor : Colors.missHitColor);
					}
				});
		// add lines for unveiled enemies
		ActionInterrupt interrupt = controller.getActionInterrupt();
		// When an action was interrupted because enemies came into view, half-transparent lines
		// (alpha 128) in the actor's realm colour link the actor to each spotted soldier.
		if (interrupt != null && interrupt instanceof ActionInterrupt.EnemySpottedInterrupt) {
			Set<Soldier> spotted = ((ActionInterrupt.EnemySpottedInterrupt) interrupt).getSpotted();
			assert !spotted.isEmpty();
			Point2D fromPos = interrupt.getAction().getActor().getPosition();
			Color c = interrupt.getAction().getActor().getTeam().getRealm().getColor();
			Color lineColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), 128);
			spotted.forEach(e -> {
				ru.drawLineInGameUnits(g, fromPos, e.getPosition(), lineColor);
			});
		}
		// Debug layer: lines in this team's colour from each member to every enemy it currently
		// sees.
		if (config.getFlag(Config.Flag.DRAW_VISIBILITY_MAP)) {
			Color teamColor = team.getRealm().getColor();
			// draw lines between this soldier and visible enemies
			team.getVisibleEnemiesMap().forEach((key, value) -> {
				Point2D memberPosition = key.getPosition();
				value.forEach(enemy -> {
					Point2D enemyPosition = enemy.getPosition();
					ru.drawLineInGameUnits(g, memberPosition, enemyPosition, teamColor);
				});
			});
		}
		// draw soldiers
		getSoldiersToDraw().forEach(soldier -> {
			drawSoldier(g, soldier);
		});
		if (config.getFlag(Config.Flag.DRAW_WALKING_DEMO)) {
			controller.getWalkingDemo().drawSoldiersWalkingDemo(g);
		}
	}

	/**
	 * With the flag set, the members of every team are returned; otherwise this team's own members
	 * plus those visible enemies that are not dead. A new stream is built on every call because a
	 * Stream can be consumed only once, and both paintMainObjects and paintOverlays use it.
	 */
	private Stream<Soldier> getSoldiersToDraw() {
		if (config.getFlag(Config.Flag.DRAW_INVISIBLE_ENEMIES)) {
			return controller.getTeams().stream().flatMap(team -> team.getMembers().stream());
		} else {
			return Stream.concat(team.getVisibleEnemies().stream().filter(x -> !x.isDead()), team.getMembers().stream());
		}
	}

	/**
	 * Overlays come last so names and the info box are never hidden by tiles or soldiers.
	 */
	private void paintOverlays(Graphics g) {
		// show the soldier names next to the soldiers
		getSoldiersToDraw().forEach(s -> {
			Color color = s.getRealm().getColor();
			Point2D sPosition = s.getPosition();
			g.setColor(color);
			int pixelsPerTile = config.getPixelsPerTile();
			// The name sits 10 pixels right of and below the soldier's position; for example,
			// position (2.5, 3) at 40 pixels per tile gives (110, 130).
			g.drawString(s.getName(), Geometry.round(sPosition.getX() * pixelsPerTile + 10), Geometry.round(sPosition.getY() * pixelsPerTile + 10));
		});
		// show information text about hovered tile
		Tile tile = selection.getHoveredTile();
		if (tile != null) {
			String cursorText;
			cursorText = getHoveredTitleText(tile);
			if (StringUtils.isNotBlank(cursorText)) {
				// The info box is anchored at the hovered tile's south-east corner.
				Point2D coords = tile.at(Location.SOUTH_EAST);
				ru.drawTextOverlay(g, StringUtils.strip(cursorText), coords, Colors.overlayForeground, Colors.overlayBackground);
			}
		}
	}

	/**
	 * Each piece of text starts with a newline, and the final strip removes the leading one.
	 * Movement and attack details appear only while the controller awaits input. Barrier stats,
	 * row and column, and the tile centre are always appended.
	 */
	private String getHoveredTitleText(Tile tile) {
		assert tile != null : "";
		String cursorText = "";
		if (controller.getState() == GameController.State.AWAIT_INPUT) {
			if (selection.hasOngoingMovement()) {
				Soldier actor = selection.getOngoingMovementActor();
				Tile dest = selection.getOngoingMovementDestination();
				Movement m = new Movement(controller, actor, dest);
				java.util.List<Tile> path = m.findPath();
				if (path != null) {
					// The AP cost is shown only when a path to the destination exists.
					cursorText += "\nAP: " + m.getApConsumption();
				}
			}
			Attack a = selection.getOngoingAttack();
			if (this.selection.getMode() == SelectionModel.SelectionMode.ATTACK) {
				if (a != null) {
					Soldier actor = a.getActor();
					// attack is possible
					if (a.isPossible()) {
						cursorText += "\nDamage:  " + a.getEstimatedDamage() + "\nAP:      " + a.getApConsumption() + "\nChance:  "
								+ Strings.formatFactor(a.getHitProbabilityFactor());
					} else if (!a.isPossibleTechnically()) {
						if (!a.getVictim().isDead()) {
							cursorText = "\nRange insufficient! ";
						}
					} else if (!a.isPossibleByAP()) {
						cursorText += "AP insufficient!";
					}
					// attach information about visibility
					if (StringUtils.isNotBlank(cursorText)) {
						cursorText += "\nVisibile:" + Strings.formatFactor(
								Geometry.getVisibiliyFactor(actor, a.getTargetTile(), controller.getSector()));
					}
				} else {
					Soldier activeMember = this.selection.getSelectedMember();
					// Without an ongoing attack, attack mode shows how clear the line from the
					// selected soldier to the hovered tile is.
					if (activeMember != null && activeMember.getTile() != tile) {
						java.util.List<Tile> lineOfSight = Geometry.getLineOfSightTiles(this.controller.getSector(), activeMember.getTile(), tile);
						cursorText += "\nClearness:" + Strings.formatFactor(Geometry.getLineOfSightClearness(lineOfSight));
					}
				}
			}
		}
		// append information about the tile if any barriers are on it
		if (tile.hasBarrier()) {
			Barrier barrier = tile.getBarrier();
			cursorText += "\nBulletproof: " + Strings.formatFactor(barrier.getBulletProof()) + "\nOpaque: " + Strings.formatFactor(barrier.getOpaqueness());
		}
		// add row and col itself
		cursorText += "\nTile: " + tile.getRow() + ", " + tile.getCol();
		cursorText += "\nPos: " + tile.getCenter() + "";
		// final touch: strip string
		return StringUtils.strip(cursorText);
	}

	/**
	 * Draw the soldier and a health bar above.
	 */
	public void drawSoldier(Graphics g, Soldier s) {
		Point2D sPos = s.getPosition();
		// ------------ draw health bar ------------
		BoundInt health = s.getHealth();
		double dim = s.getTile().getDimension();
		// Bars are sized from the tile dimension: one tile wide and a fifteenth of a tile high,
		// placed half a tile left of and 0.85 tiles above the soldier. For dimension 1 that is a 1
		// by about 0.067 bar at (x-0.5, y-0.85).
		double barDim = dim / 15;
		Point2D hBarPos = Geometry.add(sPos, -dim / 2, -dim * 0.85);
		// full fill for the damaged part
		ru.drawRectInGameUnits(g, null, Colors.healthBarDamaged, dim, barDim, hBarPos);
		// partial fill for the current health
		ru.drawRectInGameUnits(g, null, Colors.healthBarCurrent, dim * health.getFillRatio(), barDim, hBarPos);
		// outline
		ru.drawRectInGameUnits(g, Colors.healthBarBorder, null, dim, barDim, hBarPos);
		// draw AP bar
		if (controller.getActingTeam() == team || config.getFlag(Config.Flag.DRAW_ALL_AP_BARS)) {
			// Placed 1.2 bar heights below the health bar, leaving a gap of 0.2 bar heights.
			Point2D apBarPosition = Geometry.add(hBarPos, 0, barDim * 1.2);
			// full fill for the consumed part
			ru.drawRectInGameUnits(g, null, Colors.apBarConsumed, dim, barDim, apBarPosition);
			// partial fill for the current AP
			ru.drawRectInGameUnits(g, null, Colors.apBarCurrent, dim * s.getAP().getFillRatio(), barDim, apBarPosition);
			// frame
			ru.drawRectInGameUnits(g, Colors.healthBarBorder, null, dim, barDim, apBarPosition);
		}
		// ------------ load soldier image ------------
		Soldier.Posture posture = s.getPosture();
		Location face = s.getFace();
		Point2D pos = sPos;
		Image image;
		// The walking image is used only once the executing movement has covered a positive
		// distance. Before that, or with no executing movement, the soldier is shown standing. The
		// distance walked is passed on to pick the walking image.
		if (posture == Soldier.Posture.WALKING) {
			// check if the soldier is really moving
			double walkedDistanceTileUnits = -1;
			Movement mv = controller.getExecutingMovement(s);
			if (mv != null) {
				MovementExecutor mves = mv.getExecutionState();
				double distanceDone = mves.getDistanceDone();
				if (distanceDone > 0) {
					walkedDistanceTileUnits = distanceDone;
				}
			}
			if (walkedDistanceTileUnits <= 0) {
				// soldier has not done any movement, so draw him as standing
				image = ru.getSoldierImage(Soldier.Posture.STANDING, face);
			} else {
				// soldier has walked some movement, so we do some animation
				pos = getOffsetForWalkingImage(face, sPos);
				image = ru.getSoldierWalkingImage(face, walkedDistanceTileUnits);
			}
		} else {
			// draw the soldier in his current posture
			image = ru.getSoldierImage(posture, face);
		}
		ru.drawImageAtGamePosition(image, pos, g);
		// Debug line for facing: the vector from the tile centre to the tile's point in the facing
		// direction is doubled and drawn from the soldier's actual position. For example, a facing
		// point half a tile away gives a line one tile long.
		if (config.getFlag(Config.Flag.DRAW_VIEW_DIRECTIONS)) {
			// draw soldier line of sight direction
			Point2D origin = s.getTile().getCenter();
			Point2D toOrigin = s.getTile().at(s.getFace());
			double x = toOrigin.getX() - origin.getX();
			double y = toOrigin.getY() - origin.getY();
			Point2D from = s.getPosition();
			Point2D to = new Point2D.Double(from.getX() + 2 * x, from.getY() + 2 * y);
			ru.drawLineInGameUnits(g, from, to, s.getTeam().getRealm().getColor());
		}
	}

	/**
	 * Walking images need a per-direction nudge in tile units, each shifting the image up by
	 * roughly a quarter tile. A Location without a case throws.
	 */
	private Point2D getOffsetForWalkingImage(Location face, Point2D gamePosition) {
		// we have different image so have to fine tune
		double offX;
		double offY;
		// select the offset by Location of the soldier
		switch (face) {
			case EAST:
				offX = -0.06;
				offY = -0.27;
				break;
			case SOUTH_EAST:
				offX = -0.02;
				offY = -0.3;
				break;
			case SOUTH:
				offX = 0.0;
				offY = -0.32;
				break;
			case SOUTH_WEST:
				offX = 0.02;
				offY = -0.27;
				break;
			case WEST:
				offX = 0.03;
				offY = -0.28;
				break;
			case NORTH_WEST:
				offX = 0.0;
				offY = -0.26;
				break;
			case NORTH:
				offX = -0.4;
				offY = -0.22;
				break;
			case NORTH_EAST:
				offX = -0.06;
				offY = -0.22;
				break;
			default:
				throw new RuntimeException("unmapped: " + face);
		}
		return Geometry.add(gamePosition, offX, offY);
	}
}
