/*
 * Estimates the chance that an attack hits its target tile by multiplying four factors that the
 * constructor computes once. The factors come from the line-of-sight tiles between source and
 * target, the range of the actor's equipped weapon, and the actor's marksmanship. All fields are
 * final, so an instance is a snapshot taken when it was built. The getters expose each factor so a
 * caller can show why a shot is good or bad, and instances sort by the combined probability.
 */
package com.myapp.games.jagged.model.action;

import com.myapp.games.jagged.model.Sector;
import com.myapp.games.jagged.model.Soldier;
import com.myapp.games.jagged.model.Tile;
import com.myapp.games.jagged.model.Weapon;
import com.myapp.games.jagged.util.Config;
import com.myapp.games.jagged.util.Geometry;
import com.myapp.games.jagged.util.Strings;

import java.awt.geom.Point2D;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class HitProbability implements Comparable<HitProbability> {
	private final List<Tile> lineOfSightTiles;
	private final double bulletProofPenalty;
	private final double clearnessPenalty;
	private final double distancePenalty;
	private final double marksmanshipPenalty;
	private final double probability;

	/**
	 * Both tiles must be non-null, or an IllegalArgumentException carrying the attack's text is
	 * thrown. The line-of-sight tiles are computed once and shared by the bullet-proof and
	 * clearness factors.
	 */
	HitProbability(final Attack attack) {

		final Tile from = attack.getActingFrom();
		final Tile to = attack.getTargetTile();
		final Sector sector = attack.getController().getSector();

		if(from == null || to == null)
			throw new IllegalArgumentException(String.valueOf(attack));

		final Point2D fromCenter = from.getCenter();
		final Point2D toCenter = to.getCenter();

		lineOfSightTiles = Geometry.getLineOfSightTiles(sector, from, to);

		bulletProofPenalty = calcBulletProofPenalty(lineOfSightTiles);
		clearnessPenalty = calcClearnessPenalty(lineOfSightTiles);
		distancePenalty = calcDistancePenalty(attack.getActor().getEquippedWeapon(), fromCenter.distance(toCenter));
		marksmanshipPenalty = calcMarksmanshipPenalty(attack.getActor());

		probability = calculateProbability();
	}

	/**
	 * A plain product of the four factors. For example, marksmanship 0.8, distance 0.9, clearness
	 * 1.0 and bullet-proof 0.75 give 0.8 × 0.9 × 1.0 × 0.75 = 0.54. Any zero factor, such as a
	 * target beyond weapon range, makes the whole result zero.
	 */
	private double calculateProbability() {
		double p = 1.0;
		p *= bulletProofPenalty;
		p *= clearnessPenalty;
		p *= distancePenalty;
		p *= marksmanshipPenalty;
		return p;
	}

	public double getProbability() {
		return probability;
	}

	public double getBulletProofPenalty() {
		return bulletProofPenalty;
	}

	public double getClearnessPenalty() {
		return clearnessPenalty;
	}

	public double getDistancePenalty() {
		return distancePenalty;
	}

	public double getMarksmanshipPenalty() {
		return marksmanshipPenalty;
	}

	public List<Tile> getLineOfSightTiles() {
		return lineOfSightTiles;
	}

	private static double calcMarksmanshipPenalty(final Soldier actor) {
		return actor.getMarksmanship();
	}

	/**
	 * Turns the chance that bullet-proof tiles block the line into a pass-through factor, so a
	 * blocking chance of 0.25 yields 0.75.
	 */
	private static double calcBulletProofPenalty(final List<Tile> lineOfSightTiles) {
		final double bulletProofProbability = Geometry.getBulletProofProbability(lineOfSightTiles);
		return 1 - bulletProofProbability;
	}

	/**
	 * Not graded: a line whose clearness falls below the configured threshold halves the chance,
	 * and anything at or above the threshold leaves it unchanged.
	 */
	private static double calcClearnessPenalty(final List<Tile> lineOfSightTiles) {
		double clearnessPenalty = 1.0d;
		final double clearness = Geometry.getLineOfSightClearness(lineOfSightTiles);
		final double threshold = Config.get().getClearToShootThreshold();

		if(clearness < threshold)
			clearnessPenalty = 0.5d;

		return clearnessPenalty;
	}

	/**
	 * The bands are fractions of the weapon range, and each boundary is inclusive. With range 10,
	 * distances up to 4 give 1.0, up to 6.5 give 0.9, up to 8.5 give 0.8 and up to 10 give 0.7.
	 * Anything farther gives 0.
	 */
	private static double calcDistancePenalty(final Weapon weapon, final double distance) {
		final double range = weapon.getRange();

		final double veryGoodRange = range *0.4;
		if(distance <= veryGoodRange)
			return 1.0;

		final double goodRange = range *0.65;
		if(distance <= goodRange)
			return 0.9;

		final double okayRange = range *0.85;
		if(distance <= okayRange)
			return 0.80;

		/* Still within weapon range */
		if(distance <= range)
			return 0.70d;

		return 0.0d;
	}


	@Override
	public String toString() {
		return "HitProbability:" + Strings.formatFactor(getProbability()) + " [mkr:" + Strings.formatFactor(marksmanshipPenalty)+", dst:" + Strings.formatFactor(distancePenalty) + ", clr:" + Strings.formatFactor(clearnessPenalty) + ", blk:" +
				Strings.formatFactor(bulletProofPenalty)+ ']';
	}

	/**
	 * Orders by the combined probability only, so two estimates with different factors but equal
	 * products compare as equal.
	 */
	@Override
	public int compareTo(final HitProbability o) {
		return new CompareToBuilder().append(getProbability(), o.getProbability()).toComparison();
	}
}
