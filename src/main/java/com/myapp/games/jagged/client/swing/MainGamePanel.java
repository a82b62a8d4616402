/*
 * Builds the main game screen: a bar of flag toggles and a Done button on top, a scrollable sector
 * view in the center, a team panel on the left and a soldier info panel at the bottom. GUI events
 * go through a map from event type to listener functions, and the constructor registers handlers
 * for continuing a planned move, zooming and panning. Zooming changes the configured pixels per
 * tile, resizes the sector panel to the game surface, then pans so the point under the cursor
 * stays in place. Each draw refreshes the info panel with the selected soldier or a fallback.
 */
package com.myapp.games.jagged.client.swing;

import com.myapp.games.framework.awt.AWTGameRenderer;
import com.myapp.games.jagged.client.swing.components.SoldierInfoPanel;
import com.myapp.games.jagged.client.swing.components.TeamPanel;
import com.myapp.games.jagged.client.swing.utils.GuiInteractions;
import com.myapp.games.jagged.client.swing.utils.RenderUtil;
import com.myapp.games.jagged.client.swing.utils.SelectionModel;
import com.myapp.games.jagged.model.ClientCallback;
import com.myapp.games.jagged.model.GameClient;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Team;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.action.Action;
import com.myapp.games.jagged.model.action.Movement;
import com.myapp.games.jagged.util.Config;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import org.apache.log4j.Logger;

/**
 * GUI Panel. Displays the game window and adds buttons and soldier information panel.
 * 
 */

public class MainGamePanel extends AWTGameRenderer<SwingGame> implements GuiInteractions {
	private static final Logger logger = Logger.getLogger(MainGamePanel.class);
	
	private final SoldierInfoPanel soldierInfoPanel;
	/**
	 * Shared with the child panels through getSelectionModel, so hover, mode and ongoing movement
	 * are one state for the whole screen.
	 */
	private final SelectionModel selection = new SelectionModel();
	private final RenderUtil renderUtil = new RenderUtil();
	
	private final SectorPanel sectorPanel;
	
	//required for panning functionality
	private final JScrollPane sectorScrollPane;
	
	//map keys = event types, map values = listeners for that event type.
	private final Map<EventType, Set<Function<GuiEvent,Boolean>>> listeners = new LinkedHashMap<>();
	
	MainGamePanel(SwingGame game) {
		super(game);
		setLayout(new BorderLayout());
			
			add(getButtonsBarPanel(game), BorderLayout.NORTH);

			// The sector panel receives this panel as its GuiInteractions, so its input reaches
			// the listeners registered below through fireEvent.
			sectorPanel = new SectorPanel(this, game.getController(), game.getClient());
			game.getController().getWalkingDemo().setSectorPanel(sectorPanel);
			
			sectorScrollPane = new JScrollPane(sectorPanel);
			
			add(sectorScrollPane, BorderLayout.CENTER);
			
			add(createTeamPanel(), BorderLayout.WEST);
			JPanel bottom = new JPanel(new GridLayout());
			add(bottom, BorderLayout.SOUTH);
			// The final field is assigned inline here, inside the constructor as the language
			// requires.
			bottom.add(soldierInfoPanel = new SoldierInfoPanel(this));
		
		// Needs sectorPanel to exist already, since it reads and sets that panel's preferred size.
		resetPreferredSize();

		// Payload 0 is the soldier and payload 1 the target tile; a null soldier makes the event
		// count as not consumed.
		registerGuiEventListener(EventType.CONTINUE_PLANNED_MOVE, (GuiEvent e) -> {
			Soldier actor = (Soldier) e.getPayload(0);
			Tile destination = (Tile) e.getPayload(1);
			return actor != null && continuePlannedMovement(actor, destination);
		});

		registerGuiEventListener(EventType.ZOOM_SECTOR_VIEW, (GuiEvent e) -> {
			int zoomFactor = (int) e.getPayload(0);
			Point zoomCenterInGui = (Point) e.getPayload(1);

			zoomSectorView(zoomFactor, zoomCenterInGui);
			return true;
		});

		registerGuiEventListener(EventType.PAN_SECTOR_VIEW, (GuiEvent e) -> {
			int x = (int) e.getPayload(0);
			int y = (int) e.getPayload(1);

			panSectorView(x, y);
			return true;
		});
	}
	
	/**
	 * Submits the movement to the client's callback in full if it is possible, or cut down to the
	 * available AP if it is only technically possible; for example a planned path of 8 fields may
	 * run as a trimmed path of 5. Returns false when neither applies, when not even one step fits
	 * the AP, or when the destination or callback is missing.
	 */
	private boolean continuePlannedMovement(Soldier actor, Tile destination) {
		if (destination == null) {
			assert false;
			return false;
		}
		
		GameClient client              = getGame().getClient();
		ClientCallback callback        = client.getCallback();
		if (callback == null) {
			assert false;
			return false;
		}
		Movement   planned             = new Movement(getGame().getController(), actor, destination);
		Movement   execute             = null;
		
		if (planned.isPossible()) {
			execute = planned;
		} else if (planned.isPossibleTechnically()) {
			execute = planned.trimToAvailableAP();

			if (execute == null) {
				logger.debug("cannot move, not enough AP for a single step.");
				return false;
			}

			assert execute.isPossible() : execute;
			logger.debug("Insufficient AP to mv to " + destination + ". (" + planned.findPath().size()
					+ " fields) Continue with trimmed path of " + execute.findPath().size() + " fields.");
		}

		if (execute != null) {
			assert execute.isPossible() : execute;	//sanity check
			// The ongoing movement in the selection is cleared before the action is handed over.
			selection.setOngoingMovement(null, null);
			// The references differ only in the trimmed branch, where the trimmed move keeps the
			// full destination as its planned one.
			if (planned != execute) {
				execute.setPlannedDestination(planned.getDestination());
			}

			logger.debug("Submitting movement action: " + execute);
			callback.act(execute, client);
			adjustCursor();
			return true;
		}
		return false;
	}
	
	@Override
	public void adjustCursor() {
		// Without a callback the client cannot act, so a wait cursor is shown instead of the
		// attack or default one.
		if (getGame().getClient().getCallback() == null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			return;
		}
		SelectionModel.SelectionMode mode = selection.getMode();
		Tile tileUnderMousePos = selection.getHoveredTile();
		if (mode == SelectionModel.SelectionMode.ATTACK && tileUnderMousePos != null) {
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	private JPanel createTeamPanel() {
		SwingGame game = getGame();
		return new TeamPanel(this, game.getClient(), game.getController());
	}
	
	private JPanel getButtonsBarPanel(SwingGame game) {
		// Two rows with the column count taken from the number of buttons, so these nine buttons
		// lay out in five columns.
		JPanel buttons = new JPanel(new GridLayout(2, 0));
			buttons.add(btn("Done", (e) -> {
				ClientCallback callback = game.getClient().getCallback();
				assert callback != null;
				callback.done(game.getClient());
			}));
			
			buttons.add(configToggleBtn("clearness", Config.Flag.DRAW_CLEARNESS_GRADIENT));
			buttons.add(configToggleBtn("visibility map", Config.Flag.DRAW_VISIBILITY_MAP));
			buttons.add(configToggleBtn("unexplored area", Config.Flag.DRAW_UNEXPLORED_TILES));
			buttons.add(configToggleBtn("ap bars", Config.Flag.DRAW_ALL_AP_BARS));
			buttons.add(configToggleBtn("all enemies", Config.Flag.DRAW_INVISIBLE_ENEMIES));
			buttons.add(configToggleBtn("walkdemo", Config.Flag.DRAW_WALKING_DEMO));
			buttons.add(configToggleBtn("autopilot", Config.Flag.USE_AUTOPILOT));
			buttons.add(configToggleBtn("view directions", Config.Flag.DRAW_VIEW_DIRECTIONS));
			
		return buttons;
	}
	
	private JButton btn(String title, ActionListener al) {
		JButton button = new JButton(title);
		button.addActionListener(al);
		return button;
	}
	
	private JButton configToggleBtn(String title, Config.Flag flag) {
		Config config = Config.get();
		// The Config instance is fetched once and captured by the listener.
		JButton btn = btn(title, (e) -> {
			// toggleFlag returns the new value; blue marks a set flag, and null falls back to the
			// default foreground.
			boolean flippedValue = config.toggleFlag(flag);
			Object source = e.getSource();
			if (source instanceof JComponent) {
				((JComponent) source).setForeground(flippedValue ? Color.blue : null);
			}						
		});
		btn.setToolTipText("Toggles flag " + flag.name());
		// The starting color matches the flag's current value.
		btn.setForeground(config.getFlag(flag) ? Color.blue : null);		
		return btn;
	}
	
	/**
	 * Sizes the sector panel to the game surface and then re-pins this panel's own preferred size;
	 * it returns early when the size has not changed.
	 */
	private void resetPreferredSize() {
		Dimension oldSize = sectorPanel.getPreferredSize();
		Dimension size = new Dimension(getGame().getSurfaceWidth(), getGame().getSurfaceHeight());
		if (size.equals(oldSize)) {
			return;
		}
		sectorPanel.setPreferredSize(size);
		sectorPanel.revalidate();
		
		// Clearing the preferred size first makes getPreferredSize compute it from the layout and
		// children again.
		setPreferredSize(null);
		Dimension myPreferredSize = getPreferredSize();
		setPreferredSize(myPreferredSize);
	}
	
	/**
	 * zoomFactor is the new pixels per tile, from 1 to 100 and different from the current one. The
	 * point under the cursor is turned into a game position before the scale changes and back
	 * afterwards; if it lands at gui (200,200) when the cursor was at (100,100), the view pans by
	 * (100,100).
	 */
	private void zoomSectorView(int zoomFactor, Point zoomCenterInGui) {
		int ppt = Config.get().getPixelsPerTile();
		assert zoomFactor > 0 && zoomFactor <= 100 && zoomFactor != ppt : zoomFactor + " " + ppt;
		
		logger.debug("zooming from " + ppt + " to " + zoomFactor + "px/tile.");
		
		Point2D  zoomCenterGamePos  = renderUtil.toGamePosition(zoomCenterInGui);
		Config.get().setPixelsPerTileUnit(zoomFactor);
		
		Point newGuiZoomCenter = renderUtil.toGuiPosition(zoomCenterGamePos);
		int offsetX = newGuiZoomCenter.x - zoomCenterInGui.x;
		int offsetY = newGuiZoomCenter.y - zoomCenterInGui.y;
		
		resetPreferredSize();
		// lay out the new size first, else the pan is held within the old one
		sectorScrollPane.validate();
		panSectorView(offsetX, offsetY);		
	}
	
	/**
	 * Moves the viewport by the delta, clamped between 0 and panel size minus viewport size. With
	 * a 1000-wide panel and a 400-wide viewport, x may reach at most 600, so 550 plus 100 becomes
	 * 600. A viewport wider than the panel gives a negative bound, and the max with 0 pins x at 0.
	 */
	private void panSectorView(int deltaX, int deltaY) {
		JViewport vp       = sectorScrollPane.getViewport();
		Point     currentPos = vp.getViewPosition();
		
		int spw = (int) sectorPanel.getPreferredSize().getWidth();
		int sph = (int) sectorPanel.getPreferredSize().getHeight();
		
		int availableWidth = spw - vp.getWidth();
		int availableHeight = sph - vp.getHeight();
		
		int newX = Math.max(0, Math.min(availableWidth, deltaX + (int)currentPos.getX()));
		int newY = Math.max(0, Math.min(availableHeight, deltaY + (int)currentPos.getY()));

		Point newPosition = new Point(newX, newY);
		// Skips setting the view position when clamping leaves it unchanged.
		if (!newPosition.equals(currentPos)) {
			logger.debug("dragging scrollPane viewPort. x = " + deltaX + ", y = " + deltaY);
			vp.setViewPosition(newPosition);
		}
	}

	@Override
	protected void drawGameObjects(Graphics g, SwingGame game) {
		// Without a selection, when the client's team is acting, the info panel shows the actor of
		// the team's only executed movement, if there is exactly one; otherwise it gets null.
		Soldier activeMember = selection.getSelectedMember();
		if (activeMember == null) {
			Team clientsTeam = game.getClient().getTeam();
			Team actingTeam = game.getController().getActingTeam();
			if (actingTeam == clientsTeam) {
				Set<Action> executedActionsForTeam = game.getController().getExecutedActions().stream()
						.filter(x -> x instanceof Movement)
						.filter(x -> x.getActor().getTeam() == clientsTeam)
						.collect(Collectors.toSet());
				
				if (executedActionsForTeam.size() == 1) {
					activeMember = executedActionsForTeam.iterator().next().getActor();
				}				
			}
		}
		soldierInfoPanel.setModel(activeMember);
	}

	@Override
	public void registerGuiEventListener(EventType e, Function<GuiEvent,Boolean> listener) {
		// The LinkedHashSet calls listeners in registration order and ignores the same listener
		// added twice.
		listeners.computeIfAbsent(e, (k)->new LinkedHashSet<>()).add(listener);
	}

	@Override
	public boolean fireEvent(GuiEvent e) {
		Set<Function<GuiEvent,Boolean>> consumers = listeners.get(e.getEventType());
		if (consumers == null) {
			return false;
		}
		boolean consumedAtLeasOnce = false;
		// Every listener runs, even after one has consumed the event; the result is true if any of
		// them did, and false when none is registered.
		for (Function<GuiEvent,Boolean> fun : consumers) {
			boolean consumed = fun.apply(e);
			consumedAtLeasOnce = consumedAtLeasOnce || consumed;
		}
		return consumedAtLeasOnce;
	}

	@Override
	public SelectionModel getSelectionModel() {
		return selection;
	}

	@Override
	public RenderUtil getRenderUtil() {
		return renderUtil;
	}
	
}
