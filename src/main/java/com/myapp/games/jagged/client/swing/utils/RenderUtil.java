/*
 * Draws the sector view in Swing and converts between game coordinates, measured in tile units,
 * and GUI pixels by multiplying with the configured pixels-per-tile value. That value is read on
 * every call, so drawing follows zoom changes at once. Soldier sprites are found on the class path
 * and scaled to the current tile size. When the image-cache flag is on, they are cached by file
 * name, and checkAndGetPixelsPerTileUnit runs before each sprite lookup to empty that cache once
 * the tile size has changed. Waypoint drawing is handed to a FootPrints helper built with this
 * instance.
 */
package com.myapp.games.jagged.client.swing.utils;

import ch.qos.logback.classic.pattern.LRUCache;

import com.myapp.games.jagged.model.Location;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts between game and gui coordinates and draws into the sector view.
 * Scaled images are kept in an lru cache that is cleared when the zoom level changes.
 */
public class RenderUtil {


	/**
	 * Scaled sprites keyed by file name, at most 256 entries; valid only for the pixels-per-tile
	 * value held in pixelsPerTileUnitForCache.
	 */
	private final Map<String, Image> imageCache = new LRUCache<>(256);
	/**
	 * Class-path URLs keyed by file name; never cleared, because where a file lives does not
	 * depend on zoom.
	 */
	private final Map<String, URL> resolvedImageFiles = new HashMap<>();

	/**
	 * Pixels-per-tile value the cached images were scaled for, seeded from the config in the
	 * constructor.
	 */
	private int pixelsPerTileUnitForCache;
	private Config config = Config.get();
	private FootPrints footPrints;


	public RenderUtil() {
		pixelsPerTileUnitForCache = config.getPixelsPerTile();
		footPrints = new FootPrints(this);
	}

	/**
	 * Example: centers (0,0) and (4,3) are 5 apart; with range 3 the ratio is 0.6, so the first
	 * colour runs to (2.4,1.8) and the second colour from there on.
	 */
	public void drawAttackLineInGameCoords(Graphics g, Tile fromTile, Tile toTile, double range, Color possibleDistance, Color impossibleDistance) {
		Point2D from = fromTile.getCenter();
		Point2D to = toTile.getCenter();
		double distance = from.distance(to);
		if (distance <= range){
			drawLineInGameUnits(g, from, to, possibleDistance);
		}
		else {
			// Only reached with distance above range, so distance is positive and the ratio is
			// below 1.
			double ratio = range/distance;
			double deltaX = to.getX() - from.getX();
			double deltaY = to.getY() - from.getY();
			Point2D endOfRange = new Point2D.Double(from.getX() + deltaX * ratio,
					from.getY() + deltaY * ratio);
			drawLineInGameUnits(g, from, endOfRange, possibleDistance);
			drawLineInGameUnits(g, endOfRange, to, impossibleDistance);
		}
	}

	/**
	 * Example: at 0.025 tile units per pixel, pixel (80,40) maps to (2.0,1.0); nothing is rounded,
	 * so the result can lie anywhere inside a tile.
	 */
	public Point2D toGamePosition(Point guiPosition) {
		double tileUnitsPerPixel = config.getTileUnitsPerPixel();
		double x = tileUnitsPerPixel * guiPosition.getX();
		double y = tileUnitsPerPixel * guiPosition.getY();
		return new Point2D.Double(x, y);
	}

	/**
	 * Example: at 40 pixels per tile, game position (2.5,1.0) becomes pixel (100,40).
	 */
	public Point toGuiPosition(Point2D gamePosition) {
		int pixelsPerTileUnit = config.getPixelsPerTile();
		int x = Geometry.round(pixelsPerTileUnit * gamePosition.getX());
		int y = Geometry.round(pixelsPerTileUnit * gamePosition.getY());
		return new Point(x, y);
	}

	public void drawLineInGameUnits(Graphics g, Point2D from, Point2D to, Color color) {
		int pixelsPerTileUnit = config.getPixelsPerTile();
		int x1 = Geometry.round(from.getX() * pixelsPerTileUnit);
		int y1 = Geometry.round(from.getY() * pixelsPerTileUnit);
		int x2 = Geometry.round(to.getX() * pixelsPerTileUnit);
		int y2 = Geometry.round(to.getY() * pixelsPerTileUnit);
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawLineInGameUnits(Graphics g, Point2D position, double x, double y, Color c) {
		this.drawLineInGameUnits(g, position, Geometry.add(position, x, y), c);
	}

	/**
	 * h and w are in tile units, and each arm is centred on center, reaching half its length to
	 * either side.
	 */
	public void drawCrossInGameUnits(Point2D center, Number h, Number w, Graphics g, Color color) {
		int pixelsPerTileUnit = config.getPixelsPerTile();
		g.setColor(color);

		int centerX = Geometry.round(center.getX() * pixelsPerTileUnit);
		int upperY = Geometry.round((center.getY() - 0.5 * h.doubleValue()) * pixelsPerTileUnit);
		int lowerY = Geometry.round((center.getY() + 0.5 * h.doubleValue()) * pixelsPerTileUnit);
		g.drawLine(centerX, upperY, centerX, lowerY);

		int centerY = Geometry.round(center.getY() * pixelsPerTileUnit);
		int leftX = Geometry.round((center.getX() - 0.5 * w.doubleValue()) * pixelsPerTileUnit);
		int rightX = Geometry.round((center.getX() + 0.5 * w.doubleValue()) * pixelsPerTileUnit);
		g.drawLine(leftX, centerY, rightX, centerY);
	}

	public void drawTileRectInGameUnits(Graphics g, Tile t, Color border, Color fill) {
		double width = t.getDimension();
		double height = t.getDimension();
		Point2D origin = t.getOrigin();
		this.drawRectInGameUnits(g, border, fill, width, height, origin);
	}

	/**
	 * Example: at 40 pixels per tile, origin (1,2) and a 1 by 1 tile give a 40 by 40 pixel
	 * rectangle at (40,80).
	 */
	public void drawRectInGameUnits(Graphics g, Color border, Color fill, double width, double height, Point2D pos) {
		if (border == null && fill == null){
			return;
		}
		int pixelsPerTileUnit = config.getPixelsPerTile();
		int x = Geometry.round(pos.getX() * pixelsPerTileUnit);
		int y = Geometry.round(pos.getY() * pixelsPerTileUnit);
		int w = Geometry.round(width * pixelsPerTileUnit);
		int h = Geometry.round(height * pixelsPerTileUnit);

		// Fill goes first so the border is painted over its edge; either colour may be null to
		// skip that part.
		if (fill != null){
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		if (border != null){
			g.setColor(border);
			g.drawRect(x, y, w, h);
		}
	}

	public void drawCircleAtGamePosition(Graphics g, Point2D center, double radius, Color fillColor, Color borderColor) {
		if (center == null || (fillColor == null && borderColor == null)){
			return;
		}

		int pixelsPerTileUnit = config.getPixelsPerTile();
		// Radius is already in pixels and is not scaled. Example: center (1,1) at 40 pixels per
		// tile with radius 5 gives an oval box at (35,35) of size 10.
		int diameter = Geometry.round(radius * 2);
		// center is in game coordinates, radius in pixels.
		double x = center.getX() * pixelsPerTileUnit;
		double y = center.getY() * pixelsPerTileUnit;
		int xInt = Geometry.round(x - radius);
		int yInt = Geometry.round(y - radius);
		if (fillColor != null){
			g.setColor(fillColor);
			g.fillOval(xInt , yInt , diameter, diameter);
		}
		if (borderColor != null){
			g.setColor(borderColor);
			g.drawOval(xInt , yInt , diameter, diameter);
		}
	}

	public void drawTextOverlay(Graphics g, String text, Point2D pos, Color fg, Color bg) {
		assert StringUtils.isNotBlank(text);
		// Splits on line breaks with an optional carriage return on either side, so both LF and
		// CRLF text work.
		String[] split = text.split("\\r?\\n\\r?");
		// Takes the line with the most characters as the widest; text made only of line breaks
		// leaves no lines, and a RuntimeException is raised here.
		String longestLine = Stream.of(split).sorted((left,right) -> Integer.compare(right.length(), left.length())).findFirst().orElseThrow(RuntimeException::new);
		int pixelsPerTileUnit = config.getPixelsPerTile();
		int xPos = Geometry.round(pos.getX() * pixelsPerTileUnit);
		int yPos = Geometry.round(pos.getY() * pixelsPerTileUnit);
		int lineHeight = g.getFontMetrics().getHeight();
		int overlayWidth = g.getFontMetrics().stringWidth(longestLine);
		// drawString takes the baseline, so the first line moves down one line height to sit
		// inside the box that starts at yPos.
		int yCorrectedPos = yPos + lineHeight;
		if (bg != null){
			g.setColor(bg);
			// Background is padded 3 pixels left and right and 6 pixels in total height around all
			// lines.
			g.fillRect(xPos - 3, yPos, overlayWidth + 6, lineHeight * split.length + 6);
		}

		for (int i = 0; i < split.length; i++) {
			String s = split[i];
			g.setColor(fg);
			g.drawString(s, xPos, yCorrectedPos + (i * lineHeight));
		}
	}

	public void drawWayPoints(Graphics g, List<Point2D> wayPoints, Color color) {
		// Graphics and colour are set on the shared helper on every call before drawing.
		this.footPrints.setGraphics(g).setColor(color).drawWayPoints(wayPoints);
	}


	/**
	 * Uses the image's own pixel size, so the sprite must already be scaled.
	 */
	public void drawImageAtGamePosition(Image img, Point2D pos, Graphics g) {
		// the image is centered on the given position
		double width = img.getWidth(null);
		double height = img.getHeight(null);

		int pixelsPerTileUnit = config.getPixelsPerTile();
		double guiX = pos.getX() * pixelsPerTileUnit;
		double guiY = pos.getY() * pixelsPerTileUnit;
		g.drawImage(img,
				Geometry.round(guiX - (width * 0.5)),
				Geometry.round(guiY - (height * 0.5)),
				null);
	}


	public Image getSoldierWalkingImage(Location direction, double walkedTileUnits) {
		// Called first so a zoom change empties the cache before the lookup.
		this.checkAndGetPixelsPerTileUnit();

		// One walking cycle covers 0.8 tile units and is split over 9 frames.
		final double CYCLE_TILE_UNITS = 0.8;
		final int AVAILABLE_IMAGE_COUNT = 9;
		int cyclesCompleted = (int) Math.floor(walkedTileUnits / CYCLE_TILE_UNITS);
		double tileUnitsOfCompletedCycles = CYCLE_TILE_UNITS * cyclesCompleted;
		double fractionTileUnits = walkedTileUnits  - tileUnitsOfCompletedCycles;
		double normalized = Math.max(0, fractionTileUnits / CYCLE_TILE_UNITS);
		// Example: 1.0 walked units completes 1 cycle and leaves 0.2, which normalizes to 0.25,
		// giving index 2 and frame __03.png.
		int imageIndex = (int) Math.floor(normalized * AVAILABLE_IMAGE_COUNT);

		assert imageIndex >= 0 && imageIndex < AVAILABLE_IMAGE_COUNT : "" + walkedTileUnits + " " + CYCLE_TILE_UNITS + " " + imageIndex;

		// Index 0 to 8 becomes frame number 1 to 9, so the single-digit "__0" prefix fits every
		// frame.
		String fileName = Soldier.Posture.WALKING.dirName + direction.getShortCut() + "/" + direction.getShortCut() + "__0" + (1 + imageIndex) + ".png";
		return this.getImage(fileName);
	}


	public Image getSoldierImage(Soldier.Posture posture, Location facingDirection) {
		this.checkAndGetPixelsPerTileUnit();
		String fileName = posture.dirName + facingDirection.getShortCut() + ".png";
		return this.getImage(fileName);
	}


	private Image getImage(String imageFileName) {
		// With the flag off, every call reads and scales the file again.
		if (config.getFlag(Config.Flag.USE_IMAGE_CACHE)){
			// computeIfAbsent stores nothing when loading throws, so a failing file is retried on
			// the next call.
			return imageCache.computeIfAbsent(imageFileName, this::loadScaledImageResource);
		}
		else {
			return loadScaledImageResource(imageFileName);
		}
	}

	/**
	 * @param imageFileName will be resolved within the class path.
	 */
	private Image loadScaledImageResource(String imageFileName) {
		URL imageFile = this.resolveFileInClasspath(imageFileName);
		BufferedImage image;
		try {
			image = ImageIO.read(imageFile);
		}
		catch (IOException e){
			// Uses the URL as the message so the failing file can be identified.
			throw new RuntimeException(String.valueOf(imageFile), e);
		}
		double originalWidth = image.getWidth();
		double originalHeigth = image.getHeight();
		// Only the width drives the scale, so sprites are expected to be square.
		assert Math.abs(image.getWidth() - image.getHeight()) < 0.001 : "assuming images are equal in w and h";
		int pixelsPerTileUnit = this.checkAndGetPixelsPerTileUnit();
		double imageScaleFactor = config.getImageScaleFactor();
		// Scales the width to imageScaleFactor tiles. Example: a 64-pixel sprite with factor 1.5
		// at 40 pixels per tile gets 60/64 and becomes 60 by 60.
		double scaleFactorForScreen = (imageScaleFactor * pixelsPerTileUnit) / originalWidth;
		int width = Geometry.round(originalWidth * scaleFactorForScreen);
		int height = Geometry.round(originalHeigth * scaleFactorForScreen);
		Image scaledInstance = image.getScaledInstance(width,
				height,
				Image.SCALE_SMOOTH);
		assert scaledInstance != null && scaledInstance.getWidth(null) > 0 && scaledInstance.getHeight(null) > 0 : imageFile;
		return scaledInstance;
	}

	/**
	 * Returns the current pixels-per-tile value; when it differs from the one the cache was filled
	 * at, clears the cache and records the new value.
	 */
	private int checkAndGetPixelsPerTileUnit() {
		int pixelsPerTileUnit = config.getPixelsPerTile();
		if (pixelsPerTileUnitForCache != pixelsPerTileUnit){
			// cached images were scaled for the previous zoom level
			imageCache.clear();
			pixelsPerTileUnitForCache = pixelsPerTileUnit;
		}
		return pixelsPerTileUnit;
	}
	private URL resolveFileInClasspath(final String fileName) {
		return resolvedImageFiles.computeIfAbsent(fileName, name -> {
			try {
				// Searches only the system class loader and takes the first match.
				ClassLoader classLoader = ClassLoader.getSystemClassLoader();
				Enumeration<URL> resources = classLoader.getResources(name);
				if (!resources.hasMoreElements()){
					// Caught just below and wrapped again, so callers see a RuntimeException whose
					// cause carries this message.
					throw new RuntimeException("image not found. name='" + name + "'");
				}
				return resources.nextElement();
			}
			catch (Exception e){
				throw new RuntimeException(e);
			}
		});
	}


}
