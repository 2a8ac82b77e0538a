/*
 * Checks CheckerComposite(0) on 10x10 RGBA rasters. The source is opaque in columns 0 to 4 and
 * transparent from column 5 on. The destination is a flat opaque colour.
 */
package org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class CheckerCompositeTest {

    /** a dashed outline where the source's alpha changes; elsewhere the destination's colour */
    @Test
    public void outlinesTheAlphaEdge() {
        WritableRaster src = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 10, 10, 4, null);
        WritableRaster dst = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 10, 10, 4, null);
        WritableRaster result = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, 10, 10, 4, null);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                src.setPixel(x, y, new int[] { 0, 0, 0, x < 5 ? 255 : 0 });
                dst.setPixel(x, y, new int[] { 10, 20, 30, 255 });
            }
        }
        new CheckerComposite(0).compose(src, dst, result);
        // A pixel away from the edge keeps the destination's colour but gets alpha 0.
        assertArrayEquals(new int[] { 10, 20, 30, 0 }, result.getPixel(2, 3, (int[]) null));
        for (int y = 1; y < 10; y++) {
            int[] edge = result.getPixel(5, y, (int[]) null);
            // Column 5 is the first transparent column; on rows 1 to 9 it must be opaque with a
            // first channel of 0 or 255.
            assertTrue(edge[3] == 255 && (edge[0] == 0 || edge[0] == 255));
        }
    }
}
