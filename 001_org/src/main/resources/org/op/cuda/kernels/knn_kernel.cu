// K-nearest-neighbour weighted denoise of one frame.
// Args: input and output as packed BGR bytes, width, height, window radius,
// weight threshold, lerp threshold, noise = 1/s^2, lerpC. Blocks of 8x8 threads.

__device__ float3 pixelAt(const unsigned char* img, int x, int y, int w, int h)
{
    x = min(max(x, 0), w - 1);
    y = min(max(y, 0), h - 1);
    const unsigned char* p = img + (y * w + x) * 3;
    return make_float3(p[0] / 255.0f, p[1] / 255.0f, p[2] / 255.0f);
}

// mix of the weighted mean and the centre colour, as a byte
__device__ unsigned char blend(float sum, float sumWeights, float centre, float lerpQ)
{
    float mean = sum / sumWeights;
    return (unsigned char)(255.0f * __saturatef(mean + (centre - mean) * lerpQ) + 0.5f);
}

__device__ float colorDist(float3 a, float3 b)
{
    return (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y) + (b.z - a.z) * (b.z - a.z);
}

extern "C" __global__ void KNN(const unsigned char* src, unsigned char* dst, int w, int h, int radius,
    float weightThreshold, float lerpThreshold, float noise, float lerpC)
{
    const int x = blockDim.x * blockIdx.x + threadIdx.x;
    const int y = blockDim.y * blockIdx.y + threadIdx.y;
    if (x >= w || y >= h) return;

    const float invArea = 1.0f / (float)((2 * radius + 1) * (2 * radius + 1));
    float3 clr00 = pixelAt(src, x, y, w, h);
    float3 clr = make_float3(0, 0, 0);
    float sumWeights = 0, count = 0;
    for (int i = -radius; i <= radius; i++) {
        for (int j = -radius; j <= radius; j++) {
            float3 clrIJ = pixelAt(src, x + j, y + i, w, h);
            float wIJ = __expf(-(colorDist(clr00, clrIJ) * noise + (i * i + j * j) * invArea));
            clr.x += clrIJ.x * wIJ;
            clr.y += clrIJ.y * wIJ;
            clr.z += clrIJ.z * wIJ;
            sumWeights += wIJ;
            count += (wIJ > weightThreshold) ? invArea : 0;
        }
    }
    // blend back towards the centre where few neighbours are alike (edges)
    float lerpQ = (count > lerpThreshold) ? lerpC : 1.0f - lerpC;
    unsigned char* out = dst + (y * w + x) * 3;
    out[0] = blend(clr.x, sumWeights, clr00.x, lerpQ);
    out[1] = blend(clr.y, sumWeights, clr00.y, lerpQ);
    out[2] = blend(clr.z, sumWeights, clr00.z, lerpQ);
}
