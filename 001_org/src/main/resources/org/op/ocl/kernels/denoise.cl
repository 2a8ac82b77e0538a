// K-nearest-neighbour weighted denoise.
// Args: input image(s) (RGBA, normalized), output image (RGBA float), window radius,
// weight threshold, lerp threshold, noise = 1/s^2, lerpC.
// The filters pass s = strength * 0.05 / 400, so the colour distance is divided by 400^2:
// the weights are then those of the CUDA kernels, whose filters pass s = strength * 0.05.

__constant sampler_t smp = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

float colorDist(float4 a, float4 b) {
	float4 d = b - a;
	return (d.x * d.x + d.y * d.y + d.z * d.z) / 160000.0f;
}

// Weighted mean of the window (space and colour distance to the centre),
// blended back towards the centre where few neighbours are alike (edges).
float4 knnResult(float4 clr, float sumWeights, float count, float4 clr00, float lerpThreshold, float lerpC) {
	clr /= sumWeights;
	float lerpQ = (count > lerpThreshold) ? lerpC : 1.0f - lerpC;
	float4 res = mix(clr, clr00, lerpQ);
	res.w = 1.0f;
	return res;
}

__kernel void knn2d(__read_only image2d_t src, __write_only image2d_t dst, int radius,
		float weightThreshold, float lerpThreshold, float noise, float lerpC) {
	const int x = get_global_id(0);
	const int y = get_global_id(1);
	if (x >= get_image_width(dst) || y >= get_image_height(dst)) return;

	const float invArea = 1.0f / (float) ((2 * radius + 1) * (2 * radius + 1));
	float4 clr00 = read_imagef(src, smp, (int2) (x, y));
	float4 clr = (float4) 0.0f;
	float sumWeights = 0.0f;
	float count = 0.0f;
	for (int i = -radius; i <= radius; i++) {
		for (int j = -radius; j <= radius; j++) {
			float4 clrIJ = read_imagef(src, smp, (int2) (x + j, y + i));
			float w = exp(-(colorDist(clr00, clrIJ) * noise + (float) (i * i + j * j) * invArea));
			clr += clrIJ * w;
			sumWeights += w;
			count += (w > weightThreshold) ? invArea : 0.0f;
		}
	}
	write_imagef(dst, (int2) (x, y), knnResult(clr, sumWeights, count, clr00, lerpThreshold, lerpC));
}

// Three frames (previous, current, next); the result is for the current frame.
__kernel void knn3d3(__read_only image2d_t src0, __read_only image2d_t src1, __read_only image2d_t src2,
		__write_only image2d_t dst, int radius,
		float weightThreshold, float lerpThreshold, float noise, float lerpC) {
	const int x = get_global_id(0);
	const int y = get_global_id(1);
	if (x >= get_image_width(dst) || y >= get_image_height(dst)) return;

	const float invArea = 1.0f / (float) ((2 * radius + 1) * (2 * radius + 1));
	float4 clr00 = read_imagef(src1, smp, (int2) (x, y));
	float4 clr = (float4) 0.0f;
	float sumWeights = 0.0f;
	float count = 0.0f;
	for (int t = -1; t <= 1; t++) {
		for (int i = -radius; i <= radius; i++) {
			for (int j = -radius; j <= radius; j++) {
				int2 p = (int2) (x + j, y + i);
				float4 clrIJ = t < 0 ? read_imagef(src0, smp, p) : (t > 0 ? read_imagef(src2, smp, p) : read_imagef(src1, smp, p));
				float w = exp(-(colorDist(clr00, clrIJ) * noise + (float) (i * i + j * j + t * t) * invArea));
				clr += clrIJ * w;
				sumWeights += w;
				count += (w > weightThreshold) ? invArea / 3.0f : 0.0f;
			}
		}
	}
	write_imagef(dst, (int2) (x, y), knnResult(clr, sumWeights, count, clr00, lerpThreshold, lerpC));
}
