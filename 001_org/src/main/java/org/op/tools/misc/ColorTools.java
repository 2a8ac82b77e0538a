/*
 * Holds one fixed table of 35 AWT colors: five rows of six hues each, then a row of five
 * near-white tints.
 */
package org.op.tools.misc;

import java.awt.Color;

/**
 * The class has no methods or instance state; its only content is the static palette. The array is
 * final, but its elements can still be reassigned, so any code that changes an entry affects every
 * user of the table.
 */
public class ColorTools {
	  /** The <<Office 2007>> palette, used as the system palette.
	   */
	public static final Color[] PALETTE_OFFICE = {
	       new Color(0x4a82bd),
	       new Color(0xc6514a), 
	       new Color(0x9cba5a),  
	       new Color(0x8465a5),  
	       new Color(0x4aaec6),  
	       new Color(0xf79642), 

	       new Color(0xbdcfe7),
	       new Color(0xe7bab5), 
	       new Color(0xd6e3bd),  
	       new Color(0xcec3de),  
	       new Color(0xb5dfef),  
	       new Color(0xffd7b5), 

	       new Color(0x94b2d6),
	       new Color(0xde9694), 
	       new Color(0xc6d79c),  
	       new Color(0xb5a2c6),  
	       new Color(0x94cfde),  
	       new Color(0xffc38c), 

	       new Color(0x316194),
	       new Color(0x943431), 
	       new Color(0x739239),  
	       new Color(0x5a497b),  
	       new Color(0x31869c),  
	       new Color(0xe76d08), 

	       new Color(0x214163),
	       new Color(0x632421), 
	       new Color(0x4a6129),  
	       new Color(0x393052),  
	       new Color(0x215963),  
	       new Color(0x944900), 

	       new Color(0xdee7f7), // nearly white  
	       new Color(0xeff3de), //nearly white
	       new Color(0xe7e3ef), //nearly white
	       new Color(0xdeeff7), //nearly white
	       new Color(0xffebde), //nearly white
	     };
}
