/*
 * Color-burn blend per RGB channel: 1 − (1 − base) / blend, clamped to [0, 1]. A base of exactly 1
 * gives 1.
 */
package org;

import org.op.tools.numbers.MathTools;

/**
 * Color burn blending
 */
public final class ColorBurnBlend implements BlendMode
{
	@Override
	public final void blend(float[] data0, float[] data1, float[] result) 
	{
		for(int i=0; i<3; i++)
			result[i] = data0[i] == 1 ? 1 : MathTools.clamp(1 - (1-data0[i]) / data1[i], 0, 1);
	}
}
