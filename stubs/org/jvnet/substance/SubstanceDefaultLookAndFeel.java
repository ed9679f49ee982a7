/*
 * Stand-in for the Substance look and feel, which no registry here serves.
 */
package org.jvnet.substance;

public class SubstanceDefaultLookAndFeel extends SubstanceLookAndFeel {
}
