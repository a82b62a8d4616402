/*
 * One soldier's entry in the team list: it shows name and health and uses its border colour to
 * signal hover, selection and whether a destination is planned. updateStyle reads the hovered and
 * selected soldiers from the shared SelectionModel, and for the hovered soldier it also writes
 * that soldier's planned move back as the ongoing movement.
 */
package com.myapp.games.jagged.client.swing.components;

import com.myapp.games.jagged.client.swing.utils.SelectionModel;
import com.myapp.games.jagged.model.GameController;
import com.myapp.games.jagged.model.Soldier;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class SoldierLabel extends JLabel {
	private static final Border standard = new LineBorder(Color.lightGray, 2, true);
	private static final Border blue = new LineBorder(Color.BLUE, 2, true);
	private static final Border darkRed = new LineBorder(Color.RED.darker(), 2, true);
	private static final Border red = new LineBorder(Color.RED, 2, true);
	private GameController controller;
	private SelectionModel sel;
	private final Soldier s;
	SoldierLabel(Soldier s, GameController controller, SelectionModel selectionModel) {
		this.controller = controller;
		this.sel = selectionModel;
		assert s != null;
		this.s = s;
		setBorder(standard);
	}

	@Override
	public String getText() {
		// The final field is still null while the JLabel constructor runs, so any getText call
		// from there lands here.
		if (s == null) {
			return "super constructor executing";
		}
		return s.getName() + " " + s.getHealth();
	}

	@Override
	public String toString() {
		return getText();
	}
	
	public Soldier getSoldier() {
		return s;
	}
	
	/**
	 * The result follows this table: selected and hovered gives red if a destination is planned,
	 * else blue. Selected only gives darkRed if planned, else standard. Hovered only gives darkRed
	 * if planned, else blue. Neither gives standard.
	 */
	public void updateStyle() {
		Border border = standard;
		boolean isHovered = s.equals(sel.getHoveredSoldier());
		boolean isSelected = s.equals(sel.getSelectedMember());
		if (isSelected) {
			if (isHovered) {
				if (s.hasPlannedDestination()) {
					border = red;
				} else {
					border = blue;
				}
			} else if (s.hasPlannedDestination()) {
				border = darkRed;
			}
		} else if (isHovered) {
			if (s.hasPlannedDestination()) {
				border = darkRed;
			} else {
				border = blue;
			}
		}
		// The borders are shared static instances, so a reference check is enough to skip an
		// unneeded setBorder.
		if (getBorder() != border) {
			setBorder(border);
		}
		// Only the hovered label touches the ongoing movement; when no label is hovered, the value
		// already in the selection model stays.
		if (isHovered) {
			if (s.hasPlannedDestination()) {
				sel.setOngoingMovement(s, s.getPlannedDestination());
			} else {
				sel.setOngoingMovement(null, null);
			}
		}

	}
}
