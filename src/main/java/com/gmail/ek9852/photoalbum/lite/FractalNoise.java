/*
 * The constructor precomputes each octave's weight and the total of the weights. sampleFractal
 * adds the octaves and divides by that total, so the result stays normalised whatever h and the
 * octave count are.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Fractal Brownian motion over PerlinNoise: octaves of the noise, each lacunarity times finer and
 * weaker by lacunarity^-h, a fractional last octave counting in part. Samples lie in [0, 1].
 */
class FractalNoise extends PerlinNoise {
	private final float lacunarity;
	private final float octaves;
	private final float[] weights;
	private float weightSum;

	FractalNoise(float h, float lacunarity, float octaves) {
		this.lacunarity = lacunarity;
		this.octaves = octaves;
		// One slot beyond the whole octaves holds the fractional last octave. When octaves is a
		// whole number, that slot's share is 0.
		weights = new float[(int) octaves + 1];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = (float) Math.pow(lacunarity, -i * h);
			// Example: h 1, lacunarity 2 and octaves 2.5 give weights 1, 0.5 and 0.25, and
			// weightSum = 1 + 0.5 + 0.25 * 0.5 = 1.625.
			weightSum += i < (int) octaves ? weights[i] : weights[i] * (octaves - (int) octaves);
		}
	}

	/** The noise at (x, y) on the slice z. */
	float sampleFractal(float x, float y, float z) {
		float value = 0;
		int i;
		for (i = 0; i < (int) octaves; i++) {
			// z is added to y, so each slice is a shifted copy of the 2D noise, and z scales along
			// with x and y at every octave.
			value += noise2(x, y + z) * weights[i];
			x *= lacunarity;
			y *= lacunarity;
			z *= lacunarity;
		}
		value += noise2(x, y + z) * weights[i] * (octaves - (int) octaves);
		// Centres the normalised sum on 0.5 and clamps the result to [0, 1].
		return Math.max(0f, Math.min(1f, 0.5f + 0.5f * value / weightSum));
	}
}
