/*
 * Formats a factor from 0 to 1 as a percentage string with two decimals, and a point as its
 * bracketed coordinates.
 */
package com.myapp.games.jagged.util;

import java.awt.geom.Point2D;

/**
 * Utility to format type of things as strings
 *
 */
public class Strings {

	
	public static String formatFactor(double factor){
		assert factor >= 0 && factor <= 1;
		
		// Scales to hundredths of a percent; for example 0.12345 becomes 1235, which prints as
		// 12.35.
		long rounded = Math.round(factor * 100 * 100); // 2 prec
		
		long percent = rounded / 100;
		long fraction = rounded % 100;
		
		StringBuilder bui = new StringBuilder();
		
		bui.append(percent);
		bui.append(".");
		
		// Pads a one-digit fraction so that 105 prints as 1.05, not 1.5.
		if (fraction < 10){
			bui.append("0");
		}
		bui.append(fraction);
		
		return bui.toString();
	}
	
	public static String formatPoint(Point2D p){
		return "[" + p.getX() + ", " + p.getY() + "]";
	}
}
