/*
 * Overlay blend that picks one formula for all three channels from the base color's summed
 * brightness. Below 1.5 it uses 2·base·blend, otherwise the screen-like form; results are clamped
 * to [0, 1].
 */
package org;

import org.op.tools.numbers.MathTools;

/**
 * Overlay blending
 */
public final class OverlayBlend implements BlendMode
{
	@Override
	public final void blend(float[] data0, float[] data1, float[] result) 
	{
		// For example, base (0.4, 0.5, 0.5) sums to 1.4, so the first branch runs, and channel 0
		// with blend 0.5 gives 0.4.
		if (data0[0]+data0[1]+data0[2] < 1.5f)
		{
			for(int i=0; i<3; i++)
				result[i] = MathTools.clamp(2 * data0[i] * data1[i], 0, 1);
		}
		else
		{
			for(int i=0; i<3; i++)
				result[i] = MathTools.clamp(1 - 2 * (1-data0[i]) * (1-data1[i]), 0, 1);
		}
	}
}
