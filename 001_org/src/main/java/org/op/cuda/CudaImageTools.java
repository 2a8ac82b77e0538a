package org.op.cuda;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.io.IOException;

import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.runtime.JCuda;
import jcuda.runtime.cudaMemcpyKind;

public class CudaImageTools{

    /**
     * Creates a TYPE_3BYTE_BGR BufferedImage and copies the
     * interleaved BGR data of the given Pointer into it.
     *
     * @param destPtr Pointer to the BGR data
     * @param width The image width
     * @param height The image height
     * @return The BufferedImage
     */
    public static BufferedImage getBufferedImage3ByteBGR(
        Pointer destPtr, int width, int height)
    {
        // The raster's byte array is filled directly, so the source must hold at least
        // width*height*3 bytes in row order, three per pixel. For 640x480 that is 921600 bytes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte destData[] = getBgrBytes(image);
        JCuda.cudaMemcpy(Pointer.to(destData), destPtr, Sizeof.BYTE * width * height * 3, cudaMemcpyKind.cudaMemcpyHostToHost);
        return image;
    }

    /**
     * Return the underlying data array from the given image.
     *
     * @param image The image
     * @return The data array
     * @throws IllegalArgumentException If the underlying data buffer
     * of the given image is not a DataBufferByte
     */
    private static byte[] getBgrBytes(BufferedImage image)
    {
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        if (dataBuffer instanceof DataBufferByte)
        {
            DataBufferByte dataBufferByte = (DataBufferByte)dataBuffer;
            // This is the raster's own array, not a copy, so writes to it change the image.
            return dataBufferByte.getData();
        }
        throw new IllegalArgumentException(
            "Image does not contain a DataBufferByte");
    }
    
	/**
	 * Returns pinned host memory holding the image as BGR bytes. The caller must release it with
	 * cudaFreeHost, as CudaProcessor.freeResources does.
	 */
	public static Pointer getImage3ByteBGR(BufferedImage image) throws IOException{
	    BufferedImage bufferedImage = image;
	    // Other image types are drawn onto a new BGR image so the bytes always follow the 3-byte
	    // BGR layout.
	    if (image.getType() != BufferedImage.TYPE_3BYTE_BGR){
	        int w = image.getWidth();
	        int h = image.getHeight();
	        bufferedImage = new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);

	        Graphics2D g = bufferedImage.createGraphics();
	        g.drawImage(image,0,0,null);
	        g.dispose();
	    }

	    int w = bufferedImage.getWidth();
        int h = bufferedImage.getHeight();
        // Allocate page-locked memory on the host, which cuMemcpyHtoD uploads
        Pointer d_input = new Pointer();
        JCuda.cudaMallocHost(d_input, Sizeof.BYTE * w * h *3); 
        JCuda.cudaMemcpy(d_input, Pointer.to(getBgrBytes(bufferedImage)), Sizeof.BYTE * w * h *3, cudaMemcpyKind.cudaMemcpyHostToHost);
        return d_input;
	}

}
