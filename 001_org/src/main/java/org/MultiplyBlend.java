/*
 * Multiplies each RGB channel of the two inputs and leaves any entries of the result past index 2
 * untouched.
 */
package org;

/**
 * Multiply blending
 */
public final class MultiplyBlend implements BlendMode
{
	@Override
	public final void blend(float[] data0, float[] data1, float[] result) 
	{
		// Cr = Cb*Cs
		for(int i=0; i<3; i++)
			result[i] = data0[i] * data1[i];
	}
}
