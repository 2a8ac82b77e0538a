/*
 * The contract for blending two RGB float arrays into a result array.
 */
package org;

public interface BlendMode 
{
	void blend(float[] data0, float[] data1, float[] result);
}
