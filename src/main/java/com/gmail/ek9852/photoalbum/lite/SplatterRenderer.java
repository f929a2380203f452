/*
 * Owns a Timeline that render() advances. splat() lays the current plank and schedules its
 * grow-in, its video start and event 1. onValueChanged polls the video, then either finishes or
 * moves the index on and splats again through event 2. render() draws the laid planks in list
 * order over a cleared canvas, each photo masked by the splatter texture.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Splats the photos one by one onto a canvas whose colour drifts (ColorWaveGenerator): each photo
 * is a plank, turned a little and laid at a random place, that grows in through a splatter mask
 * and stays under the ones that follow. Event 1 ends a photo's stay, event 2 lays the next.
 */
class SplatterRenderer extends BaseRenderer implements TimelineListener {
	static String tag = "SplatterRenderer";
	/** How long a plank takes to grow in. */
	private static final long SPLAT_MS = 800;
	/**
	 * Texture coordinates into the mask, one pair for each corner of the four-vertex fan drawn in
	 * render().
	 */
	private static final float[] MASK_COORDINATES = { 0, 0, 0, 1, 1, 1, 1, 0 };

	final Timeline timeline = new Timeline();
	int currentIndex;
	/**
	 * Set once the index has come back to 0, so a finish request can end the scene partway through
	 * a later pass.
	 */
	boolean wrapped;

	private final IndexHolder[] planks = new IndexHolder[9];
	/** The planks on the canvas, oldest first. */
	private final List<IndexHolder> laid = new ArrayList<IndexHolder>();
	private MaskedTextureRenderer photoRenderer;
	private FloatBuffer maskCoordinates;
	private int maskTexture;
	/**
	 * Total time rendered, which drives the canvas colour.
	 */
	private long elapsed;

	/** Plays the current photo's video once it has grown in. */
	private final ValueListener videoStart = new ValueListener() {
		@Override
		public void onValueChanged(int index, float value) {
			playVideo(currentIndex);
		}
	};

	SplatterRenderer(Context context, SceneConfig config) {
		super(context, config, 9);
	}

	/** Lays the current photo's plank, and ends its stay with event 1. */
	private void splat() {
		IndexHolder plank = planks[currentIndex];
		// Removing before adding moves a plank that was shown before to the end of the list, so it
		// is drawn last, over the others, and the list never holds more than nine.
		laid.remove(plank);
		laid.add(plank);
		// x falls in [-0.3, 0.3) and y in [-0.2, 0.2); z rises by 0.001 per plank in the list,
		// toward the camera on the positive z axis, so the fifth plank sits at 0.005.
		plank.setTranslation(new float[] { (random.nextFloat() - 0.5f) * 0.6f, (random.nextFloat() - 0.5f) * 0.4f,
				0.001f * laid.size() });
		plank.setRotation((random.nextFloat() - 0.5f) * 30f, new float[] { 0, 0, 1 }, new float[] { 0, 0, 0 });
		// Starts at a fifth of its size and grows to full size over SPLAT_MS.
		plank.setScale(new float[] { 0.2f, 0.2f, 1f });
		plank.show();
		timeline.scheduleScale(plank, SPLAT_MS, 0, 5, new float[] { 1f, 1f, 1f });
		timeline.scheduleEvent(0, SPLAT_MS, videoStart);
		timeline.scheduleEvent(1, SPLAT_MS + getStayDuration(), this);
	}

	@Override
	public void onValueChanged(int id, float value) {
		if (id == 1) {
			// Polls every 30 ms while a video plays, keeping its last frame once it has ended.
			if (video.isActive()) {
				if (video.isFinished()) {
					video.uploadTexture(textures[currentIndex], photos[currentIndex].width,
							photos[currentIndex].height);
				}
				timeline.scheduleEvent(1, 30, this);
				return;
			}
			// Example: with a finish asked for at index 4 in the first pass, planks go on being
			// laid up to index 8 before the scene ends.
			if (finishRequested && (currentIndex == 8 || wrapped)) {
				finished = true;
				return;
			}
			// The next plank is laid by event 2, 10 ms later, not from this call.
			timeline.scheduleEvent(2, 10, this);
		} else if (id == 2) {
			currentIndex = (currentIndex + 1) % 9;
			if (currentIndex == 0) wrapped = true;
			splat();
		}
	}

	@Override
	public void setViewSize(int width, int height) {
		super.setViewSize(width, height);
		Matrix.perspectiveM(projectionMatrix, 0, 25, (float) width / height, 0.1f, 20);
		// The camera sits on the z axis looking at the origin, farther back in portrait (5.5) than
		// in landscape (3.5).
		Matrix.setLookAtM(viewMatrix, 0, 0, 0, width > height ? 3.5f : 5.5f, 0, 0, 0, 0, 1, 0);
	}

	@Override
	public void loadTextures() {
		super.loadTextures();
		maskTexture = loadBitmapTexture(R.raw.splatter_mask, GLES20.GL_CLAMP_TO_EDGE);
		maskCoordinates = ByteBuffer.allocateDirect(MASK_COORDINATES.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		maskCoordinates.put(MASK_COORDINATES).position(0);
		photoRenderer = new MaskedTextureRenderer(this);
		photoRenderer.initialize();
		for (int i = 0; i < planks.length; i++) {
			planks[i] = new IndexHolder(this);
			planks[i].setIndex(i);
			// Planks start hidden; splat() shows each one when it is laid.
			planks[i].hide();
		}
		splat();
	}

	@Override
	public void render(long delta, boolean videoFrame) {
		elapsed += delta;
		timeline.advance(delta);
		// The colour argument starts at 1 and moves one step per minute: after 30 s it is 1.5.
		float[] canvas = ColorWaveGenerator.colorsAt(1f + elapsed / 60000f);
		GLES20.glClearColor(canvas[0], canvas[1], canvas[2], 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		for (IndexHolder plank : laid) {
			int i = plank.getIndex();
			// Only the current slot can take the video frame; older planks keep their photo
			// textures.
			boolean fromVideo = videoFrame && i == currentIndex;
			Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, plank.computeMatrix(), 0);
			Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
			photoRenderer.drawTexture(vertexBuffers[i], maskCoordinates, GLES20.GL_TRIANGLE_FAN, 4, modelMatrix,
					fromVideo ? video.getTextureId() : textures[i], fromVideo ? video.getTransformMatrix() : null,
					maskTexture);
		}
	}

	@Override
	public void deleteTextures() {
		super.deleteTextures();
		photoRenderer.release();
		GLES20.glDeleteTextures(1, new int[] { maskTexture }, 0);
	}
}
