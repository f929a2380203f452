/*
 * Drives the animated switch between two photos by picking a transition style, preparing its
 * per-style state, and drawing the current frame through one of the renderer's layers.
 * startAnimation chooses the style from a fixed cycle, seeds positions, timing windows and sprite
 * motions, and asks view.timeline to report progress on a channel equal to the style number.
 * onValueChanged turns that progress into the state each style draws from: corners, depths, poses,
 * zoom or pan. draw then reads the shared mode and hands that state to the matching layer. Once
 * progress reaches 1, mode drops back to NO_ANIMATION and draw uses the plain layer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The mode field links the three phases: startAnimation sets it, onValueChanged clears it on
 * completion, and draw dispatches on it.
 */
class PhotoAlbumTransition extends SceneNode implements TimelineListener {
	/**
	 * Besides naming draw modes, these values are also passed as timeline channels, and
	 * onValueChanged switches on the same numbers.
	 */
	private static final int NO_ANIMATION =0;
	private static final int FACES_ANIMATION =1;
	private static final int POSTER_ANIMATION =2;
	private static final int CUBE_ANIMATION =3;
	private static final int STRIPES_ANIMATION =4;
	private static final int SLIDE_ANIMATION =5;
	/**
	 * Supplies viewport size, random source, timeline, layers, quad, shadow texture and the shared
	 * transitionIndex.
	 */
	final CleanRenderer view;

	public PhotoAlbumTransition(CleanRenderer view) {
		this.view = view;
		// These per-panel arrays must exist before the loop below fills them; each holds
		// NUM_PANELS (7) entries.
		borderCoords = new float[NUM_PANELS][8];
		highlightCoords = new float[NUM_PANELS][8];
		highlightSprites = new SceneNode[NUM_PANELS];
		borderSprites = new SceneNode[NUM_PANELS];
		shadowSprites = new SceneNode[NUM_PANELS];
		glowSprites = new SceneNode[NUM_PANELS];
		mode = NO_ANIMATION;
		// 32 bytes hold exactly 8 floats, the size of currentCorners written by getCornerBuffer.
		outBuffer = ByteBuffer.allocateDirect(32)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Each vertex is 5 floats, x, y, z, u, v, in triangle-fan order; draw later rewrites only
		// the u and v slots.
		final float[] rectangle = {
				-1, 1, 0, 0, 0,
				-1, -1, 0, 0, 1,
				1, -1, 0, 1, 1,
				1, 1, 0, 1, 0};
		// Same vertex layout but a larger quad, from -1.6 to 1 in x and -1 to 1.56 in y; it is the
		// geometry for every shadow draw.
		final float[] frameRectangle = {
				-1.6f, 1.56f, 0, 0, 0,
				-1.6f, -1, 0, 0, 1,
				1, -1, 0, 1, 1,
				1, 1.56f, 0, 1, 0};

		// highlightBuffers is sized by its field initializer, which runs before this constructor
		// body, so the loop covers all 7 panels.
		for (int i = 0; i < highlightBuffers.length; ++i) {
			highlightBuffers[i] = ByteBuffer.allocateDirect(rectangle.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			highlightBuffers[i].put(rectangle, 0, rectangle.length);
			// Rewinding leaves the buffer readable from its first float.
			highlightBuffers[i].position(0);

			borderBuffers[i] = ByteBuffer.allocateDirect(rectangle.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			borderBuffers[i].put(rectangle, 0, rectangle.length);
			borderBuffers[i].position(0);

			highlightSprites[i] = new SceneNode();
			borderSprites[i] = new SceneNode();
			shadowSprites[i] = new SceneNode();
			glowSprites[i] = new SceneNode();
		}

		frameBuffer = ByteBuffer.allocateDirect(frameRectangle.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		frameBuffer.put(frameRectangle, 0, frameRectangle.length);
		frameBuffer.position(0);
	}

	/**
	 * Set the corner coordinates of the rectangle before and after the
	 * transition for the interpolation.
	 * @param startRect corner coordinates of the rectangle before the transition
	 * @param endRect corner coordinates of the rectangle after the transition
	 */
	public void setCorners(float[] startRect, float[] endRect) {
		// Both arrays need at least 8 floats or arraycopy throws; currentCorners is reset to the
		// start so draw shows the start rectangle until progress arrives.
		System.arraycopy(startRect, 0, this.startCorners, 0,
				this.startCorners.length);
		System.arraycopy(startRect, 0, this.currentCorners, 0,
				this.currentCorners.length);
		System.arraycopy(endRect, 0, this.endCorners, 0, this.endCorners.length);
	}

	/**
	 * Four (x, y) corner pairs, interpolated from start to end on channel 0.
	 */
	private float[] startCorners = new float[8];
	private float[] currentCorners = new float[8];
	private float[] endCorners = new float[8];

	/**
	 * Magnification for CUBE_ANIMATION, reset to 1 at start and grown on channel 3.
	 */
	private float zoom;

	// positions and depths of the items
	private float[] basePositions = new float[6 * 3];
	/**
	 * Six items of (x, y, z); the faces layer draws these, and only z changes during the
	 * animation.
	 */
	private float[] animPositions = new float[6 * 3];
	/**
	 * x and y copy the base position; z is the target depth each item reaches at the end of its
	 * fade window.
	 */
	private float[] depths = new float[6 * 3];
	/**
	 * Per-item fraction of progress at which the depth ramp begins; fadeEnds gives where it
	 * reaches full depth.
	 */
	private float[] fadeStarts = new float[6];
	private float[] fadeEnds = new float[6];

	// for poses
	private float[][] startPoseTables = {
			{ 0,  0, 1.0f/3,  0,  0, 1.0f/3,  0,  0, 1.0f/3,
			  0,  0, 1.0f/3,  0,  0, 1.0f/3,  0,  0, 1.0f/3},
			{ -1, -1, 1.0f/6, -1, -1, 1.0f/6, -1, -1, 1.0f/6,
					 1,  1, 1.0f/6,  1,  1, 1.0f/6,  1,  1, 1.0f/6},
			{ -1, -1, 1.0f/6, -3.0f/4, -3.0f/4, 1.0f/6, -2.0f/4, -2.0f/4, 1.0f/6,
					 1,  1, 1.0f/6,	 1,  1, 1.0f/6,  1,  1, 1},
			{ -1, -0.33f, 0, -0.33f,  0.33f, 0,  0.33f, 1, 0,
			   2,  2, 0,  2,  2, 0, 2, 2,0},
			{ -1, -0.33f, 0, -0.33f,  0.33f, 0,  0.33f, 1, 0,
			   2,  2, 0,  2,  2, 0, 2, 2,0}
	};

	/**
	 * Five rows, index-aligned with startPoseTables, each giving six items as (x, y, z);
	 * startAnimation picks one row for the whole poster transition.
	 */
	private float[][] endPoseTables = {{0,1.0f,1.0f/3,  -1, 0,1.0f/3, 0,1.0f,1.0f/3, -1, 0,1.0f/3,0,1.0f,1.0f/3,-1,0,1.0f/3},
			{-1, 1, 1.0f/6, -1, 1, 1.0f/6, -1, 1, 1.0f/6,-1, 1, 1.0f/6,-1, 1, 1.0f/6,-1,1,1.0f/6},
			{-1, 0.85f, 1.0f/6, -3.0f/4, 0.90f, 1.0f/6, -2.0f/4, 0.95f, 1.0f/6,-3.0f/4, 1, 1.0f/6,-0.85f,1,1.0f/6,-1,1,1},
			{-1, -0.33f, 1, -0.33f,  0.33f, 1,  0.33f, 1, 1,
					2,  2, 0,  2,  2, 0, 2, 2,0},
			{-1, -0.33f, 1, -0.33f,  0.33f, 1,  0.33f, 1, 1,
					2,  2, 0,  2,  2, 0, 2, 2,0}};

	// start time of each item as a fraction of the animation
	private float[][] startTimeTables = {{0,0, 0.25f,0.25f, 0.45f,0.45f},
			{0,0.05f, 0.1f,0.5f, 0.55f,0.6f},
			{0,0.05f, 0.1f,0.4f, 0.45f,0.6f},
			{0,0.3f, 0.6f,0,0,0,},
			{0.6f,0.3f, 0,0,0,0}};

	/**
	 * Paired by row and item with startTimeTables; between those two fractions the item moves from
	 * its start pose to its end pose, and it holds before and after.
	 */
	private float[][] endTimeTables = {{0.3f,0.3f, 0.6f,0.6f, 1,1},
			{0.3f,0.325f, 0.35f,0.8f, 0.85f,0.9f},
			{0.3f,0.325f, 0.35f,0.7f, 0.75f,1},
			{0.3f,0.6f, 0.9f,0,0,0,},
			{0.9f,0.6f, 0.3f,0,0,0}};

	/**
	 * These reference the chosen table rows directly rather than copies.
	 */
	private float[] startPositions;
	private float[] endPositions;
	private float[] startTimes;
	private float[] endTimes;

	private float[] interpolatedPositions = new float[6 * 3];
	/**
	 * x and y pan for STRIPES_ANIMATION, each growing from 0 to 1.5 times the aspect ratio.
	 */
	private float[] panOffset = new float[2];

	private static final int NUM_PANELS = 7;
	/**
	 * Chosen at random per poster transition and passed straight to the overlay layer.
	 */
	private boolean mirrored;
	FloatBuffer[] highlightBuffers = new FloatBuffer[NUM_PANELS];
	FloatBuffer[] borderBuffers = new FloatBuffer[NUM_PANELS];
	/**
	 * Per panel, four (u, v) pairs in the unit square, filled by the slide setup and mapped into
	 * the current corners on each draw.
	 */
	float[][] borderCoords;
	float[][] highlightCoords;

	SceneNode[] highlightSprites;
	SceneNode[] borderSprites;
	SceneNode[] shadowSprites;
	SceneNode[] glowSprites;

	/**
	 * Current transition style; NO_ANIMATION until startAnimation runs and again after completion.
	 */
	private int mode;
	private FloatBuffer outBuffer;
	FloatBuffer frameBuffer;

	@Override
	public void onValueChanged(int channel, float value) {
		// Channel numbers match the mode constants scheduled in startAnimation, with 0 reserved
		// for corner position.
		switch (channel) {
		case 0: // position
			// Linear blend: start 0.2, end 0.6 and value 0.5 give 0.4.
			for (int i = 0; i < currentCorners.length; ++i) {
				currentCorners[i] = startCorners[i]
						+ (endCorners[i] - startCorners[i]) * value;
			}
			break;
		case 1: // depth
			// reset mode
			if (value >= 1) {
				// Completion ends the transition here, so draw falls back to the plain layer and
				// the depths are left as they were.
				mode = NO_ANIMATION;
				break;
			}

			for (int i = 0; i < 2*3; ++i) {
				// Maps progress into the item's own window: fadeStart 0.2, fadeEnd 0.6 and value
				// 0.4 give 0.5 before easing; the window is at least 0.25 wide as set in
				// startAnimation.
				float time = (value-fadeStarts[i])/(fadeEnds[i]-fadeStarts[i]);
				if (time < 0) time = 0;
				if (time > 1) time = 1;
				// smooth it out
				time = Easing.ease(2,  time);
				// Depth scales from 0 to the item's target; x and y keep their base values.
				animPositions[i*3+2] = time * depths[i*3 + 2];
			}
			break;
		case 2:// pose
			if (value >= 1) {
				mode = NO_ANIMATION;
				break;
			}

			for (int i = 0; i < 6; ++i) {
				// Same per-item window idea, but with the chosen pose row's start and end
				// fractions.
				float time = (value-startTimes[i])/(endTimes[i]-startTimes[i]);
				if (time < 0) time = 0;
				if (time > 1) time = 1;
				// smooth it out
				time = Easing.ease(2,  time);
				// Each of x, y and z is blended from start pose to end pose by the eased item
				// time.
				interpolatedPositions[i*3 + 0] = startPositions[i*3 + 0] + (endPositions[i*3 + 0]-startPositions[i*3 + 0])*time;
				interpolatedPositions[i*3 + 1] = startPositions[i*3 + 1] + (endPositions[i*3 + 1]-startPositions[i*3 + 1])*time;
				interpolatedPositions[i*3 + 2] = startPositions[i*3 + 2] + (endPositions[i*3 + 2]-startPositions[i*3 + 2])*time;
			}
			break;
		case 3:
			// reset mode
			if (value >= 1) {
				mode = NO_ANIMATION;
				break;
			}

			// zoom in
			float time = Easing.ease(2, value);
			if (time <= 0)
				time = 0;
			// The ratio is folded to at least 1, so portrait and landscape of the same shape zoom
			// alike.
			float aspectRatio = (float) view.viewWidth
					/ (float) view.viewHeight;
			if (aspectRatio < 1) {
				aspectRatio = 1 / aspectRatio;
			}
			// For 1920 by 1080 the ratio is about 1.78, so maxZoom is about 34.6 and zoom
			// approaches about 35.6 as progress nears 1.
			float maxZoom = aspectRatio * 20 - 1;
			zoom = 1 + maxZoom * time;

			break;
		case 4:
			// reset mode
			if (value >= 1) {
				mode = NO_ANIMATION;
				break;
			}
			// The vertical ramp completes at half the progress; at value 0.3, u is 0.6.
			float u = value/0.5f;
			if (u < 0) u = 0;

			float uTime = Easing.ease(6,  (u>1)?1:u);
			if (uTime <= 0) uTime = 0;

			// The horizontal ramp starts 0.05 later, so at value 0.3, v is 0.5; both hold at 1
			// after progress 0.55.
			float v = (value-0.05f)/0.5f;
			if (v < 0) v = 0;

			float vTime = Easing.ease(6, (v>1)?1:v);
			if (vTime <= 0) vTime = 0;
			float maxPan = 1.5f;
			aspectRatio = (float) view.viewWidth
					/ (float) view.viewHeight;
			if (aspectRatio < 1) {
				aspectRatio = 1 / aspectRatio;
			}
			// x uses the delayed ramp and y the earlier one, each scaled by 1.5 times the folded
			// aspect ratio.
			panOffset[0] = maxPan * aspectRatio * vTime;
			panOffset[1] = maxPan * aspectRatio * uTime;
			break;
		// Channel 5 only ends the mode; the panels' motion comes from the sprite translations
		// scheduled by startAnimation.
		case 5: // slide
			// reset mode
			if (value >= 1) {
				mode = NO_ANIMATION;
				break;
			}

		default:
			break;
		}
	}

	/**
	 * Render the current transition.
	 */
	public void draw(int texture, float[] matrix) {
		// Every branch except the slide passes the freshly filled corner buffer to its layer, with
		// the state that onValueChanged keeps current.
		switch (mode) {
		case NO_ANIMATION:
			view.clearLayer.draw(getCornerBuffer(), texture, matrix);
			break;
		case FACES_ANIMATION:
			view.spotlightLayer.draw(getCornerBuffer(), animPositions, texture, matrix);
			break;
		case POSTER_ANIMATION:
			view.overlayLayer.draw(getCornerBuffer(), mirrored, interpolatedPositions, texture, matrix);
			break;
		case CUBE_ANIMATION:
			view.starLayer.draw(getCornerBuffer(), zoom, texture, matrix);
			break;
		case STRIPES_ANIMATION:
			view.vignetteLayer.draw(getCornerBuffer(), panOffset, texture, matrix);
			break;
		case SLIDE_ANIMATION:

			float modelMatrix[] = new float[16];
			Matrix.setIdentityM(modelMatrix, 0);

			// Each of the 7 panels draws a translucent highlight, then its opaque border strip.
			for (int i = 0; i < borderBuffers.length; ++i) {
				// restore vertex positions
				float scaleX = currentCorners[4]-currentCorners[2];
				float scaleY = currentCorners[3]-currentCorners[1];
				float offsetX = currentCorners[0];
				float offsetY = currentCorners[1];
				for (int v = 0; v < 4; ++v) {
					// Index v*5+3 is the u slot and v*5+4 the v slot of vertex v; positions stay
					// untouched.
					borderBuffers[i].put(v * 5 + 3, borderCoords[i][v * 2 + 0] * scaleX + offsetX);
					borderBuffers[i].put(v * 5 + 4, borderCoords[i][v * 2 + 1] * scaleY + offsetY);
				}
				for (int v = 0; v < 4; ++v) {
					highlightBuffers[i].put(v * 5 + 3,
							highlightCoords[i][v * 2 + 0] * scaleX + offsetX);
					highlightBuffers[i].put(v * 5 + 4,
							highlightCoords[i][v * 2 + 1] * scaleY + offsetY);
				}

				GLES20.glEnable(GLES20.GL_BLEND);
				// With constant alpha 0.25 the highlight contributes a quarter of its color over
				// three quarters of what is already drawn.
				GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ONE_MINUS_CONSTANT_ALPHA);
				GLES20.glBlendColor(1, 1, 1, 0.25f);
				view.quad.draw(highlightBuffers[i], GLES20.GL_TRIANGLE_FAN, 4,
						highlightSprites[i].computeMatrix(), texture, matrix);
				// Blending is switched off so the border strip that follows is drawn opaque.
				GLES20.glDisable(GLES20.GL_BLEND);

				// render the frame
				view.quad.draw(borderBuffers[i], GLES20.GL_TRIANGLE_FAN, 4,
						borderSprites[i].computeMatrix(), texture, matrix);
			}

			/* Enable blending */
			GLES20.glEnable(GLES20.GL_BLEND);
			// This blend function expects source colors already multiplied by their alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			for (int i = 0; i < shadowSprites.length; ++i) {
				float[] translation = new float[3];
				// The glow sprite's x translation, animated from 1 to 0 in startAnimation, is
				// handed to the shadow layer as its first argument.
				glowSprites[i].getTranslation(translation);

				view.shadowLayer.draw(
						translation[0], frameBuffer, GLES20.GL_TRIANGLE_FAN, 4,
						shadowSprites[i].computeMatrix(),
						view.shadowTexture, null);

			}
			GLES20.glDisable(GLES20.GL_BLEND);

			break;
		default:
			break;
		}
	}

	/**
	 * Start the animation of switching image.
	 * @return duration of the animation in milliseconds
	 */
	public long startAnimation()
	{
		// Three seconds for every style except the slide, which raises this to five seconds.
		long duration = 3000;
		// Seven steps: slide twice, stripes, poster twice, faces, cube, then it repeats.
		int[] cycle = { SLIDE_ANIMATION,SLIDE_ANIMATION,
				STRIPES_ANIMATION,POSTER_ANIMATION,POSTER_ANIMATION,FACES_ANIMATION,CUBE_ANIMATION};
		// transitionIndex must be in 0..6; index 6 picks CUBE_ANIMATION and wraps the index back
		// to 0.
		mode = cycle[view.transitionIndex];
		++view.transitionIndex;
		view.transitionIndex %= cycle.length;

		// The numeric cases match the mode constants: 1 faces, 2 poster, 3 cube, 4 stripes, 5
		// slide.
		switch (mode) {
			case 3: {
				zoom = 1;
				// Progress for the zoom arrives on channel 3 over 3000 ms.
				view.timeline.scheduleProgress(CUBE_ANIMATION, 3000, 0, this);
				break;
			}
			case 1: {
				// randomize the position
				float right = (float) view.viewWidth
						/ (float) view.viewHeight;
				float left = -(float) view.viewWidth
						/ (float) view.viewHeight;

				// Item x spans the full visible width, from -w/h to w/h, while y spans -1 to 1.
				float width = right - left;
				float aspectRatio = 1;
				// Depth scale is w/h in landscape and 1 otherwise.
				if (view.viewWidth > view.viewHeight) {
					aspectRatio = (float) view.viewWidth
							/ (float) view.viewHeight;
				}
				for (int i = 0; i < 6; ++i) {
					basePositions[i * 3 + 0] = left + view.random.nextFloat()
							* width;
					basePositions[i * 3 + 1] = -1 + view.random.nextFloat() * 2;
					basePositions[i * 3 + 2] = 0;
					depths[i * 3 + 0] = basePositions[i * 3 + 0];
					depths[i * 3 + 1] = basePositions[i * 3 + 1];
					// The last item always gets the deepest target, twice the depth scale; the
					// others get up to one times it.
					if (i == 6 - 1) {
						depths[i * 3 + 2] = 2 * aspectRatio;
					} else {
						depths[i * 3 + 2] = view.random.nextFloat() * 1
								* aspectRatio;
					}

					animPositions[i * 3 + 0] = basePositions[i * 3 + 0];
					animPositions[i * 3 + 1] = basePositions[i * 3 + 1];
					animPositions[i * 3 + 2] = basePositions[i * 3 + 2];
					// The last item fades over the second half of progress; the others start in
					// [0, 0.5) and last 0.25 to 0.5.
					if (i == 6 - 1) {
						fadeStarts[i] = 0.5f;
						fadeEnds[i] = fadeStarts[i] + 0.5f;
					} else {
						fadeStarts[i] = view.random.nextFloat() * 0.5f;
						fadeEnds[i] = fadeStarts[i] + view.random.nextFloat()
								* 0.25f + 0.25f;
					}
				}
				view.timeline.scheduleProgress(FACES_ANIMATION, 3000, 0, this);
				break;
			}
			case 2: {
				// Mirroring and pose row are picked independently for each poster transition.
				mirrored = view.random.nextBoolean();
				int choice = view.random.nextInt(startPoseTables.length);
				startPositions = startPoseTables[choice];
				endPositions = endPoseTables[choice];
				startTimes = startTimeTables[choice];
				endTimes = endTimeTables[choice];
				// copy the start poses
				System.arraycopy(startPoseTables[choice], 0,
						interpolatedPositions, 0,
						interpolatedPositions.length);

				// interpolatedPositions was first filled with the start pose, so draws before the
				// first callback show that pose.
				view.timeline.scheduleProgress(POSTER_ANIMATION, 3000, 0, this);
				break;
			}

			case 4: {
				// Pan starts at zero so the first draws are unshifted.
				panOffset[0] = 0;
				panOffset[1] = 0;

				view.timeline.scheduleProgress(STRIPES_ANIMATION, 3000, 0, this);
				break;
			}

			case 5: {
				// Vertical lays panels out as columns across the width; otherwise they are rows
				// down the height.
				boolean vertical = view.random.nextBoolean();
				// Eight edges per row bound 7 panels: panel i spans entries i and i+1; in the
				// second row the last two panels span 1 to 1 and so have zero width.
				float[][] startOffsets = { { 0.00f, 0.15f, 0.45f, 0.70f,
						0.80f, 0.90f, 0.95f,	1.00f }, { 0.00f, 0.30f, 0.60f, 0.75f, 0.85f, 1.00f, 1f, 1f}};
				// These rows are not panel edges; each entry sets the second time argument of a
				// panel's translations.
				float[][] endOffsets = { { 0.00f, 0.30f, 0.45f, 0.55f, 0.67f,
						0.78f, 0.80f }, { 0.00f, 0.27f, 0.54f, 0.70f, 0.67f, 0.9f, 0.9f }};
				// Each entry sets the first time argument of a panel's translations.
				float[][] durations = { { 0.4f, 0.4f, 0.35f, 0.35f, 0.30f, 0.2f, 0.2f }, { 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.1f, 0.1f}};

				// The slide overrides the default duration.
				duration = 5000;
				int choice = view.random.nextInt(startOffsets.length);
				if (vertical)
				{
					// Set up the slide show.
					for (int i = 0; i < shadowSprites.length; ++i) {
						// For choice 0 and i = 2 the panel spans 0.45 to 0.70.
						float startOffset = startOffsets[choice][i];
						float endOffset = startOffsets[choice][i+1];
						// Column i takes u from startOffset to endOffset over the full v range.
						borderCoords[i][0] = startOffset;
						borderCoords[i][1] = 0;
						borderCoords[i][2] =  startOffset;
						borderCoords[i][3] = 1;
						borderCoords[i][4] = endOffset;
						borderCoords[i][5] = 1;
						borderCoords[i][6] = endOffset;
						borderCoords[i][7] = 0;

						// Centre x is the span midpoint mapped from 0..1 to -1..1: 0.45 to 0.70
						// gives 0.15 with x scale 0.25; the strip starts below at y -2.56 and
						// moves to y 0.
						SceneNode sprite = borderSprites[i];
						sprite.setTranslation(new float[] {
								((endOffset + startOffset)/2.0f)*2-1,
								-2.56f, 0
						});

						sprite.setScale(new float[] {
								endOffset-startOffset,
								1, 1
						});
						// For choice 0 and i = 1 the time arguments are 0.4*5000*0.7 = 1400 and
						// 0.30*5000*0.7 = 1050.
						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20, new float[] {
										((endOffset + startOffset)/2.0f)*2-1,
										0.0f, 0
								});

						// highlight
						highlightCoords[i][0] = startOffset;
						// The highlight covers the lowest fifth of the column's v range and moves
						// from y -1.36 to 1.2.
						highlightCoords[i][1] = 0;
						highlightCoords[i][2] = startOffset;
						highlightCoords[i][3] = 0.2f;
						highlightCoords[i][4] = endOffset;
						highlightCoords[i][5] = 0.2f;
						highlightCoords[i][6] = endOffset;
						highlightCoords[i][7] = 0;

						sprite = highlightSprites[i];
						sprite.setTranslation(new float[] {
								((endOffset + startOffset)/2.0f)*2-1,
								-1.3599999f, 0
						});

						sprite.setScale(new float[] {
								endOffset-startOffset,
								0.2f, 1
						});
						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20,
										new float[] {
												((endOffset + startOffset)/2.0f)*2-1,
												1.2f, 0
										}
								);

						// The shadow follows the same start, target and timing as the border
						// strip.
						sprite = shadowSprites[i];
						sprite.setTranslation(new float[] {
								((endOffset + startOffset)/2.0f)*2-1,
								-2.56f, 0
						});

						sprite.setScale(new float[] {
								endOffset-startOffset,
								1, 1
						});
						// Undoes the horizontal layout's turn, as the sprites are reused.
						sprite.setRotation(0, new float[] {0, 0, 1}, new float[] {0, 0, 0});

						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20,
										new float[] {
												((startOffset + endOffset)/2.0f)*2 - 1,
												0, 0
										});

						// Each glow starts at x 1 and is moved to 0; its first time argument is
						// 3*5000/10/2 = 750, and for choice 0 and i = 1 its second is 1050 + 750 =
						// 1800.
						sprite = glowSprites[i];
						sprite.setTranslation(new float[] {
							1, 0, 0
						});

						view.timeline.
								scheduleTranslation(sprite,
										3L * duration / 10L / 2L,
										(long)(endOffsets[choice][i] * duration * .7f + 0.3f * duration / 2.0f),
										2,
										new float[] {0, 0, 0}
								);

					}
				}else
				{
					for (int i = 0; i < shadowSprites.length; ++i) {
						float startOffset = startOffsets[choice][i];
						float endOffset = startOffsets[choice][i+1];

						// Row i takes v from startOffset to endOffset over the full u range.
						borderCoords[i][0] = 0;
						borderCoords[i][1] = startOffset;
						borderCoords[i][2] =  0;
						borderCoords[i][3] = endOffset;
						borderCoords[i][4] = 1;
						borderCoords[i][5] = endOffset;
						borderCoords[i][6] = 1;
						borderCoords[i][7] = startOffset;

						// Rows come in from x -2.56 to 0, centred at y = 1 - 2*mid, so the first
						// row sits at the top.
						SceneNode sprite = borderSprites[i];
						sprite.setTranslation(new float[] {
								-2.56f, 1-(endOffset + startOffset)/2.0f*2, 0
						});

						sprite.setScale(new float[] { 1, endOffset-startOffset, 1 });
						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20,
										new float[] {	0.0f, 1.0f-(endOffset + startOffset)/2.0f*2, 0 	});

						// highlight
						highlightCoords[i][0] = 1.0f-0.2f;
						// The highlight covers u 0.8 to 1 of the row and moves from x -1.36 to
						// 1.2.
						highlightCoords[i][1] = startOffset;
						highlightCoords[i][2] = 1.0f-0.2f;
						highlightCoords[i][3] = endOffset;
						highlightCoords[i][4] = 1;
						highlightCoords[i][5] = endOffset;
						highlightCoords[i][6] = 1;
						highlightCoords[i][7] = startOffset;

						sprite = highlightSprites[i];
						sprite.setTranslation(new float[] {
								-1.3599999f, 1-(endOffset + startOffset)/2.0f*2, 0	});

						sprite.setScale(new float[] { 0.2f, endOffset-startOffset, 1 });
						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20,
										new float[] {
												1.2f, 1-(endOffset + startOffset)/2.0f*2, 0 }
								);

						sprite = shadowSprites[i];
						sprite.setTranslation(new float[] {
								-2.56f, 1-(endOffset + startOffset)/2.0f*2, 0	});

						sprite.setScale(new float[] {	endOffset-startOffset, 1, 1  });
						// A -90 degree turn about z lays the shadow quad's x scale, the row
						// height, along the y axis.
						sprite.setRotation(-90, new float[] {0, 0, 1},new float[] {0, 0, 0} );
						view.timeline.
								scheduleTranslation(sprite,
										(long)(durations[choice][i]*duration*.7f),
										(long)(endOffsets[choice][i] * duration*.7f),
										20,
										new float[] {
												0, 1-(startOffset + endOffset)/2.0f*2, 0
										});

						// Same glow timing as in the vertical layout.
						sprite = glowSprites[i];
						sprite.setTranslation(new float[] { 1, 0, 0 });

						view.timeline
								.scheduleTranslation(sprite,
										3L * duration / 10L / 2L,
										(long)(endOffsets[choice][i] * duration * .7f + 0.3f * duration / 2.0f),
										2,
										new float[] {	0, 0, 0	}	);
					}
				}
				// set up the slide
				view.timeline.scheduleProgress(SLIDE_ANIMATION, 5000, 0, this);
				break;
			}
			case 0:
			default:
				break;
		}
		// Callers get 5000 for the slide and 3000 for every other style.
		return duration;
	}

	/**
	 * Refills the one shared buffer with the current corners and rewinds it, so each call
	 * overwrites what the previous caller received.
	 */
	public FloatBuffer getCornerBuffer() {
		outBuffer.position(0);
		outBuffer.put(currentCorners);
		outBuffer.position(0);
		return outBuffer;
	}
}
