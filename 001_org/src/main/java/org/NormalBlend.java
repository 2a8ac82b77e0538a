package org;

/**
 * Normal blending
 * 
 * Cr = Cs
 */
public final class NormalBlend implements BlendMode
{
	/**
	 * The backdrop data0 is ignored and the source channels are copied.
	 */
	@Override
	public final void blend(float[] data0, float[] data1, float[] result) 
	{
		// Cr = Cs
		for(int i=0; i<3; i++)
			result[i] = data1[i];
	}
}
