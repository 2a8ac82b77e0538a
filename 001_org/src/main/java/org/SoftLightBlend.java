/*
 * Soft-light blend per channel: (1 − 2s)·b² + 2s·b, clamped. A blend value s of 0.5 returns the
 * base unchanged, so b = 0.3 gives 0.3.
 */
package org;

import org.op.tools.numbers.MathTools;

/**
 * Soft light blending
 */
public final class SoftLightBlend implements BlendMode
{
	@Override
	public final void blend(float[] data0, float[] data1, float[] result) 
	{
		for(int i=0; i<3; i++)
			result[i] = MathTools.clamp((1 - 2*data1[i]) * data0[i]*data0[i] + 2 * data1[i] * data0[i], 0, 1);
	}
}
