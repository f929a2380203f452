/*
 * Generates smooth 2D gradient noise from random lattice tables. The constructor fills perm and
 * random gradients, shuffles perm, then mirrors its low entries into the upper half so summed
 * indices need no second wrap. noise2 puts x and y into lattice cells via setupCoordinate, hashes
 * the four corners through perm, dots each corner's gradient with the offset from that corner, and
 * blends the results with fade-weighted lerps.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.util.Random;

class PerlinNoise {
	private final int tableSize = 256;
	/**
	 * Equals 255; masking with it wraps indices into 0..255, which works only because tableSize is
	 * a power of two.
	 */
	private final int tableMask = tableSize - 1;
	/**
	 * Added to every coordinate so the int cast truncates a positive number, which acts as floor
	 * for inputs above -4096.
	 */
	private final int bias = 4096;
    
	/**
	 * Each table holds 514 entries: 256 generated ones plus 258 mirrored copies.
	 */
	int[] perm = new int[(tableSize + tableSize + 2)];
    float[][] gradients3 = new float[(tableSize + tableSize + 2)][3];
    float[][] gradients2 = new float[(tableSize + tableSize + 2)][2];
    float[] gradients1 = new float[(tableSize + tableSize + 2)];

    public PerlinNoise() {
        Random prng = new Random();
        int i, j, k;

        for (i = 0; i < tableSize; i++) {
            perm[i] = i;
            // nextInt(512) - 256 lies in -256..255, so dividing by 256 gives a component from -1.0
            // up to 0.99609375.
            gradients1[i] = (float) (prng.nextInt(tableSize + tableSize)
                                     - tableSize)
                            / tableSize;

            for (j = 0; j < 2; j++) {
                gradients2[i][j] = (float) (prng.nextInt(tableSize + tableSize)
                                            - tableSize)
                                   / tableSize;
            }
            normalize2(gradients2[i]);
            for (j = 0; j < 3; j++) {
                gradients3[i][j] = (float) (prng.nextInt(tableSize + tableSize)
                                            - tableSize)
                                   / tableSize;
            }
            normalize3(gradients3[i]);
        }

        // i enters at 256, so slots 255 down to 1 are each swapped with a random slot in 0..255.
        while (--i != 0) {
        	k = perm[i];
        	perm[i] = perm[j = prng.nextInt(tableSize)];
        	perm[j] = k;
        }

        // After this copy perm[k] equals perm[k & 255] for every k up to 513; noise2 needs that
        // because perm[index0] + index1 can reach 510.
        for (i = 0; i < tableSize + 2; i++) {
            perm[tableSize + i] = perm[i];
            gradients1[tableSize + i] = gradients1[i];
            for (j = 0; j < 2; j++)
                gradients2[tableSize + i][j] = gradients2[i][j];
            for (j = 0; j < 3; j++)
                gradients3[tableSize + i][j] = gradients3[i][j];
        }
        
        
    }

    /**
     * Smoothstep 3t^2 - 2t^3 maps 0, 0.5 and 1 to themselves with zero slope at both ends, so
     * neighbouring cells join without creases.
     */
    float fade(float t) {
        return (t * t * (3 - 2 * t));
    }

    public float noise2(float x, float y) {
    	NoiseCell nXCell = new NoiseCell();
    	NoiseCell nYCell = new NoiseCell();

        setupCoordinate(x, nXCell);
        setupCoordinate(y, nYCell);

        int u = perm[nXCell.index0];
        int v = perm[nXCell.index1];

        int u0v0 = perm[(u + nYCell.index0)];
        int u1v0 = perm[(v + nYCell.index0)];
        int u0v1 = perm[(u + nYCell.index1)];
        int u1v1 = perm[(v + nYCell.index1)];

        float i1 = fade(nXCell.fraction);
        float i2 = fade(nYCell.fraction);

        // fraction is the offset from the lower corner and fractionMinusOne the offset from the
        // upper one; at an integer input both fractions are 0, so p1 is 0, both fades are 0 and
        // noise2 returns 0.
        float p1 = dotGradient(nXCell.fraction, nYCell.fraction,
                gradients2[u0v0][0], gradients2[u0v0][1]);
        float p2 = dotGradient(nXCell.fractionMinusOne, nYCell.fraction,
                gradients2[u1v0][0], gradients2[u1v0][1]);

        float lower = lerp(i1, p1, p2);

        p1 = dotGradient(nXCell.fraction, nYCell.fractionMinusOne,
                gradients2[u0v1][0], gradients2[u0v1][1]);
        p2 = dotGradient(nXCell.fractionMinusOne, nYCell.fractionMinusOne,
                gradients2[u1v1][0], gradients2[u1v1][1]);

        float upper = lerp(i1, p1, p2);

        return lerp(i2, lower, upper);
    }

    /**
     * Returns t1 at t = 0 and t2 at t = 1; for example lerp(0.25, 2, 6) = 4 * 0.25 + 2 = 3.
     */
    float lerp(float t, float t1, float t2) {
        return (t2 - t1) * t + t1;
    }

    float dotGradient(float x1, float x2, float t1, float t2) {
        return x1 * t1 + x2 * t2;
    }

    /**
     * For example t = -0.25 gives t1 = 4095.75, index0 = 4095 & 255 = 255, index1 = 0, fraction
     * 0.75 and fractionMinusOne -0.25.
     */
    void setupCoordinate(float t, NoiseCell nCell) {
        // Determine the lower and upper array subscripts of the noise
        // coordinate. "tableMask" makes index0 and index1 wrap around when
        // they go past the end of the permutation table.
        float t1 = t + bias;
        nCell.index0 = ((int) t1) & tableMask;
        nCell.index1 = (nCell.index0 + 1) & tableMask;

        // Compute the fractional offset of the input value from the integer
        // offset.
        nCell.fraction = t1 - (int) t1;
        nCell.fractionMinusOne = nCell.fraction - 1.0f;
    }

    void normalize2(float[] v) {
        float t1 = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
        v[0] = v[0] / t1;
        v[1] = v[1] / t1;
    }

    void normalize3(float[] v) {
        float t1 = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] = v[0] / t1;
        v[1] = v[1] / t1;
        v[2] = v[2] / t1;
    }
}
