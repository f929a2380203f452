/*
 * Paints a brush-stroke wipe into one render target as a timeline value rises from 0 to 1. reset
 * must run before each transition; it picks the target slot, the background shade and one of three
 * stroke layouts (unrotated, rotated 90 degrees, or rotated 45 degrees), and zeroes the stored
 * progress. Each onValueChanged call paints only the steps between the previous and the current
 * value, so strokes build up in the target across calls.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;
import android.opengl.Matrix;

/** Paints brush-stroke transitions into one of the renderer's targets. */
class BrushLayer extends SceneNode implements TimelineListener {
	/**
	 * slot is the index passed to bindTarget; transitionType selects the switch branch below.
	 */
	private int slot, transitionType;
	/**
	 * Value from the previous call; steps at or below it have already been painted.
	 */
	private float lastProgress;
	private boolean darkBackground;
	final BrushRenderer renderer;
	
	public BrushLayer(BrushRenderer renderer){
		this.renderer = renderer;
	}
	
	@Override
	public void onValueChanged(int targetId, float value) {
		renderer.bindTarget(slot);

		if (value >= 1.0f) {
			// Transition finished, fill the target with the final colour
			if(darkBackground)
				GLES20.glClearColor(0, 0, 0, 1);
			else
				GLES20.glClearColor(1, 1, 1, 1);			
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		} else if (value == 0) {
			// At the start, fill the target with the opposite colour
			if(darkBackground)
				GLES20.glClearColor(1, 1, 1, 1);
			else
				GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		} else {
			GLES20.glEnable(GLES20.GL_BLEND);
			// Dark mode multiplies the white target by one minus the brush alpha, darkening it;
			// light mode adds the brush colour weighted by its alpha to the black target.
			if(darkBackground)
				GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			else
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

			// Spray as much paint as our time interval should cover
			int streams = 17;
			// 17 steps; for value 0.3 the loops reach t = 1/17 to 5/17 (about 0.294), so five
			// columns are covered.
			float stride = 1.0f / (float) streams;
			float aspect = (float) renderer.viewWidth / (float) renderer.viewHeight;
			// Forces aspect to at least 1, so 1280x720 and 720x1280 both give about 1.78.
			if (aspect < 1) {
				aspect = 1.0f / aspect;
			}
			float y1, y2;
			int idx, column;
			switch (transitionType) {
			case 1:
				// Strokes rotated 90 degrees run along the other axis, so the aspect factor is
				// inverted.
				aspect = 1.0f / aspect;

				column = 0;
				// column advances on every step, even skipped ones, so each column keeps its
				// position from -1 + 0.125 * column plus up to 0.25 of random jitter.
				for (float t = stride; t <= value; t += stride) {
					if(t > lastProgress){
						y1 = -1;
						// Stacks strokes from y = -1 until they pass 1; each stroke's height is
						// the difference of two adjacent brushCoords entries, divided by 128,
						// halved, then scaled by aspect and 0.7.
						while (y1 < 1) {
							idx = renderer.random.nextInt(renderer.brushCoords.length / 2);
							y2 = (renderer.brushCoords[idx + 1] - renderer.brushCoords[idx]) / 128.0f / 2.0f
									* aspect * 0.7f;
							Matrix.setIdentityM(renderer.matrix, 0);
							Matrix.translateM(renderer.matrix, 0, y1, column * 0.125f - 1
									+ 0.25f * renderer.random.nextFloat(), 0);
							Matrix.rotateM(renderer.matrix, 0, 90, 0, 0, 1);
							Matrix.scaleM(renderer.matrix, 0, 1, aspect, 1);
							renderer.maskFillProgram.drawQuad(renderer.coordBuffer, idx
									* 5 * 4, GLES20.GL_TRIANGLE_FAN, 4, renderer.matrix, renderer.brushSetTexture);
							y1 += y2;
						}
					}
					column++;
				}
				break;
			case 2:
				column = 0;
				for (float t = stride; t <= value; t += stride) {
					if(t > lastProgress){
						y1 = -1;
						while (y1 < 1) {
							idx = renderer.random.nextInt(renderer.brushCoords.length / 2);
							y2 = (renderer.brushCoords[idx + 1] - renderer.brushCoords[idx]) / 128.0f / 2.0f
									* aspect * 0.5f;
							Matrix.setIdentityM(renderer.matrix, 0);
							Matrix.rotateM(renderer.matrix, 0, 45, 0, 0, 1);
							Matrix.scaleM(renderer.matrix, 0, 1.414f, 1.414f, 1);
							Matrix.translateM(renderer.matrix, 0, column * 0.125f - 1
									+ 0.25f * renderer.random.nextFloat(), y1, 0);
							Matrix.scaleM(renderer.matrix, 0, 1, aspect,
									1);
							renderer.maskFillProgram.drawQuad(renderer.coordBuffer, idx
									* 5 * 4, GLES20.GL_TRIANGLE_FAN, 4, renderer.matrix, renderer.brushSetTexture);
							y1 += y2;
						}
					}
					column++;
				}
				break;
			case 0:
				column = 0;
				for (float t = stride; t <= value; t += stride) {
					if(t > lastProgress){
						y1 = -1;
						while (y1 < 1) {
							idx = renderer.random.nextInt(renderer.brushCoords.length / 2);
							y2 = (renderer.brushCoords[idx + 1] - renderer.brushCoords[idx]) / 128.0f / 2.0f
									* aspect * 0.5f;
							Matrix.setIdentityM(renderer.matrix, 0);
							Matrix.translateM(renderer.matrix, 0, column * 0.125f - 1
									+ 0.25f * renderer.random.nextFloat(), y1, 0);
							Matrix.scaleM(renderer.matrix, 0, 1, aspect,
									1);
							renderer.maskFillProgram.drawQuad(renderer.coordBuffer, idx
									* 5 * 4, GLES20.GL_TRIANGLE_FAN, 4, renderer.matrix, renderer.brushSetTexture);
							y1 += y2;
						}
					}
					column++;
				}
				break;
			default:
				break;
			}

			GLES20.glDisable(GLES20.GL_BLEND);
		}
		renderer.checkGlError("glDrawArrays");

		renderer.video.finishTexture();

		// Restores the viewport to the full view size after drawing into the target.
		GLES20.glViewport(0, 0, renderer.viewWidth, renderer.viewHeight);
		renderer.checkGlError("glDrawArrays");

		// Stored so the next call skips the steps already painted.
		lastProgress = value;
	}

	/**
	 * The first transition always uses layout 0; later ones pick one of the three layouts at
	 * random.
	 */
	public void reset(boolean first, int steps, boolean darkBackground) {
		if(first){
			transitionType = 0;
		}else{
			transitionType = renderer.random.nextInt(3);
		}
		lastProgress = 0;
		this.darkBackground = darkBackground;
		slot = steps;
	}
}
