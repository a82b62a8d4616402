/*
 * Holds constant AWT colours for the game view: tile and barrier fills, movement and attack
 * previews, projectiles and hit results, overlays, tile and soldier borders, and health and
 * action-point bars. A fourth constructor argument is alpha on a 0-255 scale, so those colours let
 * what is underneath show through.
 */
package com.myapp.games.jagged.client.swing.utils;

import java.awt.Color;

public class Colors {
    public static final Color unusedAreaBackground = new Color(192, 192, 192);
    public static final Color tileBackground = new Color(64, 64, 64);
    public static final Color barrierBackground = new Color(32, 32, 32);
    public static final Color movementPreviewColor = Color.black;
    /**
     * A possible attack shares black with the movement preview; an impossible one shows in dark
     * red.
     */
    public static final Color attackPreviewPossible = Color.black;
    public static final Color attackPreviewImpossible = new Color(200, 0, 0);
    public static final Color projectileBackground = Color.white;
    public static final Color projectileBorder = Color.black;
    public static final Color successfulHitColor = Color.green;
    public static final Color missHitColor = Color.red;

    public static final Color overlayForeground = Color.black;
    /**
     * Alpha 72 of 255 makes the overlay about 28% opaque.
     */
    public static final Color overlayBackground = new Color(255, 255, 255, 72);

    public static final Color tileBorder = new Color(74, 74, 74);
    public static final Color mouseTileBorder = new Color(0, 160, 160);
    public static final Color barrierBorderColor = Color.black;
    public static final Color activeSoldierBorder = Color.white;
    /**
     * The path border and the background overlay use the same green at alpha 127, about half
     * opaque.
     */
    public static final Color possiblePathBorder = new Color(0, 128, 0, 127);
    public static final Color possibleBackgroundOverlay = new Color(0, 128, 0, 127);
    /**
     * The bar colours use alpha 192, about 75% opaque, and the bar border uses 127.
     */
    public static final Color healthBarDamaged = new Color(255, 0, 0, 192);
    public static final Color healthBarCurrent = new Color(0, 128, 0, 192);
    public static final Color apBarConsumed = new Color(74, 74, 74, 192);
    public static final Color apBarCurrent = new Color(255, 255, 128, 192);
    public static final Color healthBarBorder = new Color(0, 0, 0, 127);

}
