/*
 * Holds a range given as integers from 0 to 255 and stores it as fractions of 255. The
 * two-argument form puts mid halfway, e.g. MinMax(6, 250) gives min 0.0235, max 0.9804 and mid
 * 0.5020.
 */
package org.op.video.analyzer;

import java.io.Serializable;

public class MinMax implements Serializable {
	private static final long serialVersionUID = -2976701884150577309L;
	public final double min;
	public final double max;
	public final double mid;
	
	public MinMax(int min, int mid, int max ) {
		this.min = (double)min/255.0;
		this.max = (double)max/255.0;
		this.mid=(double)mid/255.0;
	}
	
	public MinMax(int min, int max ) {
		this.min = (double)min/255.0;
		this.max = (double)max/255.0;
		this.mid = this.min+(this.max-this.min)*0.5;
	}
}
