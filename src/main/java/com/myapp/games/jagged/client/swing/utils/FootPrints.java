/*
 * Draws a path of way points, given in game units, as alternating right and left footprints
 * through a RenderUtil. The caller sets graphics and colour through the chained setters and then
 * calls drawWayPoints. That call resets the per-path state and treats each pair of consecutive
 * points as a segment, caching its start, end, vector, length and angle in fields that the
 * per-segment drawing reads. Distance walked before a segment carries over, so the stride rhythm
 * continues across corners instead of restarting at each way point. A debug branch logs segment
 * angles at most once every ten seconds, and an older drawing variant sits behind the
 * drawOldFootPrints flag, which is false by default.
 */
package com.myapp.games.jagged.client.swing.utils;

import com.myapp.games.jagged.util.Geometry;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

class FootPrints {
	private static final Logger logger = Logger.getLogger(FootPrints.class);

	/**
	 * Heel-to-toe length of one print, in game units.
	 */
	private static final double FOOT_LENGTH = 0.18;
	/**
	 * Distance between consecutive prints, which alternate sides, so each side repeats every 0.66.
	 */
	private static final double STEP_LENGTH = 0.33;
	/**
	 * Sideways offset of each print from the path line.
	 */
	private static final double EXCENTRICITY = 0.13;

    private boolean drawOldFootPrints = false;
	private Point2D segmentStart;
	private Point2D segmentEnd;
	private double segmentAngle;
	private double segmentDistance;
	private double progressAtSegmentStart;
	private double distanceX;
	private double distanceY;
	private Point2D pointBeforeSegment;
	private Point2D pointAfterSegment;
	private RenderUtil renderUtil;
	private Graphics graphics;
	private Color color;
	/**
	 * Null until the first call, which therefore always opens a debug window.
	 */
	private Long nextDebugOutput = null;

	private boolean debugOutput = false;


	FootPrints(RenderUtil renderUtil) {
		this.renderUtil = renderUtil;
	}

	void drawWayPoints(List<Point2D> wayPoints) {
		long now = System.currentTimeMillis();
		// Opens the debug window for this single call at most once every 10 000 ms; the finally
		// block closes it even when drawing throws.
		if (nextDebugOutput == null || now > nextDebugOutput) {
			debugOutput = true;
			nextDebugOutput = now + 10_000;
		}
		try {
			// These fields persist between calls, so without the reset a new path would continue
			// from the last point and stride of the previous one.
			progressAtSegmentStart = 0;
			segmentStart = null;
			pointBeforeSegment = null;
			segmentEnd = null;
			drawWaypointsImpl(wayPoints);
		} finally {
			debugOutput = false;
		}
	}

	private void drawWaypointsImpl(List<Point2D> wayPoints) {
		int wayPointsSize = wayPoints.size();
		for (int i = 0; i < wayPointsSize; i++) {
			Point2D point = wayPoints.get(i);
			if (drawOldFootPrints) {
				renderUtil.drawCircleAtGamePosition(graphics, point, 3, null, Color.black);
			}
			if (segmentStart == null) {
				segmentStart = point;
			} else {
				segmentEnd = point;
				// Null for the last segment; only debug logging reads it.
				pointAfterSegment = i >= (wayPointsSize - 1) ? null : wayPoints.get(i + 1);
				segmentDistance = segmentStart.distance(segmentEnd);
				// Two equal consecutive points would give a length of 0; with assertions off, the
				// quota divisions by that length then yield infinite or NaN values.
				assert segmentDistance > 0 : segmentDistance;
				distanceX = segmentEnd.getX() - segmentStart.getX();
				distanceY = segmentEnd.getY() - segmentStart.getY();
				segmentAngle = Math.atan2(distanceY, distanceX);
				drawFootprintsForSegment();
				if (drawOldFootPrints) {
					drawFootprintsOld(graphics, Color.white, segmentStart, segmentEnd, progressAtSegmentStart);
				}
				// Accumulated path length up to the next segment's start, which sets where that
				// segment's first print falls.
				progressAtSegmentStart += segmentEnd.distance(segmentStart);
				pointBeforeSegment = segmentStart;
				segmentStart = segmentEnd;
			}
		}
	}

	private void drawFootprintsForSegment() {
		printDebugOutput();
		// we count the distance starting at the last stride position before progressAtSegmentStart:
		int stepsCompleted = (int) Math.floor(progressAtSegmentStart / STEP_LENGTH);
		double progress = 0 - (progressAtSegmentStart - STEP_LENGTH * stepsCompleted);
		double progressRight = progress + (stepsCompleted % 2 == 1 ? STEP_LENGTH : 0);
		drawOneSideFootPrints(progressRight, segmentAngle - Math.PI / 2);
		double progressLeft = progress + (stepsCompleted % 2 == 0 ? STEP_LENGTH : 0);
		drawOneSideFootPrints(progressLeft, segmentAngle + Math.PI / 2);
	}

	/**
	 * The logging needs an open debug window, debug level enabled, and a segment start strictly
	 * inside one of the two unit squares whose lower corners are listed here; otherwise only the
	 * angles are computed.
	 */
	private void printDebugOutput() {
		boolean debug =
			debugOutput &&
			logger.isDebugEnabled() &&
			Stream.of(new Point2D.Double(12, 6), new Point2D.Double(20, 3))
				.anyMatch(p -> {
					double px = p.getX();
					double py = p.getY();
					double sx = segmentStart.getX();
					double sy = segmentStart.getY();
					return sx > px && sx < px + 1 &&
						sy > py && sy < py + 1
						;
				});
		if (debug) {
			logger.debug("--------------------------------------");
			logger.debug("segmentAngle: " + Math.toDegrees(Geometry.toAbsoluteRad(segmentAngle)) + "° " + "segmentStart: " + segmentStart + " segmentEnd: " + segmentEnd);
		}
		if (pointBeforeSegment != null) {
			double anglePrevLine = Geometry.getAngleRad(pointBeforeSegment, segmentStart);
			if (debug) {
				logger.debug("anglePrevLine = " + Math.toDegrees(Geometry.toAbsoluteRad(anglePrevLine)) + "° " + "pointBeforeSegment: " + pointBeforeSegment);
			}
		}
		if (pointAfterSegment != null) {
			double angleNextLine = Geometry.getAngleRad(segmentEnd, pointAfterSegment);
			if (debug) {
				logger.debug("angleNextLine = " + Math.toDegrees(Geometry.toAbsoluteRad(angleNextLine)) + "° " + "pointAfterSegment: " + pointAfterSegment);
			}
		}
	}

	/**
	 * Progress is measured from the segment start and may be negative, which covers the tail of a
	 * print begun on the previous segment. Each side advances by two strides because the other
	 * side fills in between. Clamping the heel to 0 and the toe to 1 cuts a print at the segment
	 * ends. For example, on a segment of length 1.0 with progress -0.1, only the part from 0 to
	 * 0.08 is drawn, and the earlier part was drawn on the previous segment.
	 */
	private void drawOneSideFootPrints(double progress, double angleOffset) {
		double offsetX = Math.cos(angleOffset) * EXCENTRICITY;
		double offsetY = Math.sin(angleOffset) * EXCENTRICITY;
		double limit = segmentDistance + STEP_LENGTH;
		while (progress < limit) {
			double heelQuotaTotal = progress / segmentDistance;
			double toeQuotaTotal = (progress + FOOT_LENGTH) / segmentDistance;
			double heelQuota = Math.max(0, heelQuotaTotal);
			double toeQuota = Math.min(1, toeQuotaTotal);
			double heelX = heelQuota * distanceX + offsetX;
			double heelY = heelQuota * distanceY + offsetY;
			Point2D heel = Geometry.add(segmentStart, heelX, heelY);
			double toeX = toeQuota * distanceX + offsetX;
			double toeY = toeQuota * distanceY + offsetY;
			Point2D toe = Geometry.add(segmentStart, toeX, toeY);
			// Skips prints lying wholly before the start (toe below 0) or wholly beyond the end
			// (heel above 1). The loop limit of length plus one stride can produce the latter.
			if (heelQuota <= 1 && toeQuota >= 0) {
				renderUtil.drawLineInGameUnits(graphics, heel, toe, color);
			}
			if (drawOldFootPrints) {
				// Marks prints cut at the segment start in red and prints cut at the end in green.
				if (heelQuotaTotal < 0 && toeQuotaTotal > 0) {
					renderUtil.drawCircleAtGamePosition(graphics, heel, 3, null, Color.red);
				}
				if (toeQuotaTotal > 1 && heelQuotaTotal < 1) {
					renderUtil.drawCircleAtGamePosition(graphics, toe, 3, null, Color.green);
				}
			}
			progress += 2 * STEP_LENGTH;
		}

	}

	/**
	 * Walks a single cursor one stride at a time and picks the side by step parity, with a 1.1
	 * times wider offset; it is drawn in the given colour on top of the current prints.
	 */
	private void drawFootprintsOld(Graphics graphics, Color lineColor, Point2D from, Point2D to, double progress) {
		assert !from.equals(to);
		final double excentr = EXCENTRICITY * 1.1;
		double footLength = FOOT_LENGTH;
		double stepLength = STEP_LENGTH;
		double distance = from.distance(to);
		assert distance > 0;
		double x = to.getX() - from.getX();
		double y = to.getY() - from.getY();
		double angle = Math.atan2(y, x);
		double angleR = angle - Math.PI / 2;
		double angleL = angle + Math.PI / 2;
		Point2D offsetL = new Point2D.Double(Math.cos(angleL) * excentr, Math.sin(angleL) * excentr);
		Point2D offsetR = new Point2D.Double(Math.cos(angleR) * excentr, Math.sin(angleR) * excentr);
		int steps = (int) Math.floor(progress / stepLength);
		double partialStep = progress - (stepLength * steps);
		double at = 0 - partialStep;
		while (at < distance + stepLength) {
			double heelQuota = Math.max(0, at / distance);
			double toeQuota = Math.min(1, (at + footLength) / distance);
			if (!(heelQuota > 1 || toeQuota < 0)) {
				Point2D offset = steps % 2 == 0 ? offsetR : offsetL;
				Point2D heel = Geometry.add(Geometry.add(from, heelQuota * x, heelQuota * y), offset);
				Point2D toe = Geometry.add(Geometry.add(from, toeQuota * x, toeQuota * y), offset);
				renderUtil.drawLineInGameUnits(graphics, heel, toe, lineColor);
			}
			at += stepLength;
			steps += 1;
		}

	}

	/**
	 * graphics and colour start null and must be set before drawWayPoints; each setter returns
	 * this so calls can be chained.
	 */
	FootPrints setGraphics(Graphics graphics) {
		this.graphics = graphics;
		return this;
	}

	FootPrints setColor(Color color) {
		this.color = color;
		return this;
	}

}
