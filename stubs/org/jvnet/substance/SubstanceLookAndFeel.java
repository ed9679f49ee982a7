/*
 * Stand-in for the Substance look and feel, which no registry here serves.
 * A plain Metal look and feel with the static calls that PDUpdater.main makes;
 * painters and skins are taken and not drawn.
 */
package org.jvnet.substance;

import javax.swing.plaf.metal.MetalLookAndFeel;

import org.jvnet.substance.painter.WaveGradientPainter;
import org.jvnet.substance.skin.BusinessBlackSteelSkin;

public class SubstanceLookAndFeel extends MetalLookAndFeel {

    public static void setCurrentGradientPainter(WaveGradientPainter painter) {
    }

    public static void setSkin(BusinessBlackSteelSkin skin) {
    }
}
