/*
 * Lazily builds one shared FractalNoise and samples it three times at the same time coordinate,
 * varying only the second argument, to return an {r, g, b} array.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.SystemClock;

public class ColorWaveGenerator
{
	private static FractalNoise model;
	private static FractalNoise getModel()
	{
		if(model == null)
			model = new FractalNoise(1.27f, 2.04f, 8.36f);
		return model;
	}

	public static float[] colorsAt(float elapsed)
	{
		// Uptime 200000 ms with elapsed 1 gives 200 × 0.01 = 2.0.
		float secs = SystemClock.uptimeMillis() / 1000.0f * 0.01f * elapsed;
		float r = getModel().sampleFractal( secs, 15.73f, 0.58f);
		float g = getModel().sampleFractal( secs, 63.94f, 0.58f);
		float b = getModel().sampleFractal( secs, 0.2f, 0.58f);
		return new float[] {r,g,b};
	}
}
