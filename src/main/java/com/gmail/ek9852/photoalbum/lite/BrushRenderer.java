/*
 * Runs the brush scene on one Timeline that is advanced every frame. renderStep schedules the two
 * brush layers, BrushFrame's slow zoom and the video start, and hands the BrushTask to the
 * timeline as event 1 at the end of the stay. The masks are drawn into two half-size textures
 * through one shared framebuffer. render then draws the previous photo through mask 0 and the
 * current one through mask 1, over white. loadTextures must run after setViewSize, because the
 * mask size and the cover coordinates come from the view size.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Paints each photo onto white paper with brush strokes: one BrushLayer sprays strokes into a mask
 * that hides the previous photo, another into a mask that reveals the next, and MaskedTextureProgram
 * draws both photos through their masks while BrushFrame slowly zooms them. BrushTask drives the
 * slideshow over the 9 photos.
 */
class BrushRenderer extends BaseRenderer {
	static final String NAME = "BrushRenderer";
	/** How long the brush takes to paint a photo in or out. */
	private static final long PAINT_MS = 2500;
	/** The rows, in pixels of the 128 x 128 brush set, between which each stroke lies. */
	final float[] brushCoords = { 0, 16, 32, 48, 64, 80, 96, 112, 128 };
	final float[] matrix = new float[16];
	private final float[] identity = new float[16];
	MaskFillProgram maskFillProgram;
	/** A quad per stroke of the brush set, x y z u v, TL BL BR TR. */
	FloatBuffer coordBuffer;
	int brushSetTexture;
	final Timeline timeline = new Timeline();
	/**
	 * The slot being painted in. renderStep passes it to the frame, and videoStart plays its
	 * video.
	 */
	int frameIndex;
	boolean wrapped;

	private MaskedTextureProgram photoProgram;
	private final BrushLayer[] layers = new BrushLayer[2];
	/** Target 0 hides the previous photo, target 1 reveals the current one. */
	private final int[] targets = new int[2];
	private int framebuffer;
	private int targetWidth;
	private int targetHeight;
	private BrushFrame frame;
	/**
	 * The zoomed-in end coordinates of the previous step, so the outgoing photo is held where its
	 * zoom stopped. Null before the first step.
	 */
	private float[] lastCoordinates;
	/**
	 * Slot of the outgoing photo, or -1 when no previous photo is drawn, as on the first step.
	 */
	private int previousIndex = -1;

	/** Plays the current photo's video once it is painted in. */
	private final ValueListener videoStart = new ValueListener() {
		@Override
		public void onValueChanged(int index, float value) {
			playVideo(frameIndex);
		}
	};

	BrushRenderer(Context context, SceneConfig config) {
		super(context, config, 9);
		// render passes this identity as the photos' matrix; the zoom comes from the texture
		// coordinates given to BrushFrame.
		Matrix.setIdentityM(identity, 0);
	}

	/** Sends what follows to the target's mask, at the mask's size. */
	void bindTarget(int slot) {
		// One framebuffer serves both masks. Attaching the slot's texture redirects it, so draws
		// after this land in that mask until another framebuffer is bound.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				targets[slot], 0);
		// The masks are half the view's size, so the viewport must shrink with them or the draws
		// would not fill the mask.
		GLES20.glViewport(0, 0, targetWidth, targetHeight);
	}

	/** The current photo's stay is over: the brush moves on to the next. */
	void postTask(BrushTask task) {
		timeline.scheduleEvent(2, 10, task);
	}

	/**
	 * Paints the current photo in after the delay, over the previous one when this is a
	 * transition, then tells the task (event 1) when its stay is over.
	 */
	void renderStep(BrushTask task, long delay, boolean transition) {
		// (frameIndex + 8) % 9 is the slot before, wrapping around: slot 0's previous photo is
		// slot 8.
		previousIndex = transition ? (frameIndex + 8) % 9 : -1;
		// Zoom 1 shows the full cover window. Zoom 0.85 shows a smaller window, so the photo ends
		// about 1/0.85 = 1.18 times larger.
		float[] start = coverCoordinates(frameIndex, 1f);
		float[] end = coverCoordinates(frameIndex, 0.85f);
		// The outgoing photo keeps the end window of the last step, so it stays still while it is
		// hidden. On the first step both pairs fall back to this photo's start.
		frame.setCoordinates(start, end, lastCoordinates == null ? start : lastCoordinates,
				lastCoordinates == null ? start : lastCoordinates);
		frame.setIndex(frameIndex);
		lastCoordinates = end;
		for (int i = 0; i < layers.length; i++) {
			layers[i].reset(!transition, i, i == 0);
			// Pushes progress 0 into each layer straight away, so the masks are at their start
			// before the delayed schedule begins.
			layers[i].onValueChanged(0, 0f);
		}
		long stay = getStayDuration();
		// With delay 0 and a 4000 ms stay, layer 0 paints from 0 to 2500 ms and layer 1 from 500
		// to 3000. The frame zooms from 0 to 7000, the video starts at 3000, and the task fires at
		// 7000.
		timeline.scheduleProgress(0, PAINT_MS, delay, layers[0]);
		timeline.scheduleProgress(0, PAINT_MS, delay + 500, layers[1]);
		timeline.scheduleProgress(0, PAINT_MS + 500 + stay, delay, frame);
		timeline.scheduleEvent(0, delay + PAINT_MS + 500, videoStart);
		timeline.scheduleEvent(1, delay + PAINT_MS + 500 + stay, task);
	}

	/** Texture coordinates, TL BL BR TR, that fill the view with slot i's photo, zoomed in by 1/zoom. */
	private float[] coverCoordinates(int i, float zoom) {
		// Example: a 4:3 photo (aspect 1.333) in a 16:9 view (1.778) is the narrower of the two,
		// so du = 0.5 * zoom and dv = 0.5 * zoom * 0.75. At zoom 1, u runs from 0 to 1 and v from
		// 0.125 to 0.875, cropping the top and bottom.
		float photoAspect = getWidthScale(i) / getHeightScale(i);
		float viewAspect = (float) viewWidth / viewHeight;
		float du = 0.5f * zoom * (photoAspect > viewAspect ? viewAspect / photoAspect : 1f);
		float dv = 0.5f * zoom * (photoAspect > viewAspect ? 1f : photoAspect / viewAspect);
		return new float[] { 0.5f - du, 0.5f - dv, 0.5f - du, 0.5f + dv, 0.5f + du, 0.5f + dv, 0.5f + du, 0.5f - dv };
	}

	private void createStrokeQuads() {
		// Nine row boundaries give 8 strokes, each 20 floats (4 vertices of x y z u v).
		int strokes = brushCoords.length - 1;
		float[] quads = new float[strokes * 20];
		for (int k = 0; k < strokes; k++) {
			// Each stroke is 16 rows, so length = 16 / 128 / 2 = 0.0625, and top and bottom step
			// through v by 0.125.
			float length = (brushCoords[k + 1] - brushCoords[k]) / 128f / 2f;
			float top = brushCoords[k] / 128f, bottom = brushCoords[k + 1] / 128f;
			// The quad's bottom edge sits at y 0 and it grows upward, so a stroke extends from the
			// point where it is placed. u covers the brush set's full width.
			float[] quad = {
					-0.09f, length, 0, 0, top,
					-0.09f, 0, 0, 0, bottom,
					0.09f, 0, 0, 1, bottom,
					0.09f, length, 0, 1, top };
			System.arraycopy(quad, 0, quads, k * 20, 20);
		}
		coordBuffer = ByteBuffer.allocateDirect(quads.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		coordBuffer.put(quads).position(0);
	}

	private void createTargets() {
		// Half the view's size, and at least 1, so that a zero-sized view still gets valid
		// textures.
		targetWidth = Math.max(1, viewWidth / 2);
		targetHeight = Math.max(1, viewHeight / 2);
		for (int i = 0; i < targets.length; i++) {
			targets[i] = newTexture(GLES20.GL_CLAMP_TO_EDGE);
			// Null data allocates the texture's storage without filling it.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, targetWidth, targetHeight, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		}
		// Unbinds so that no mask texture stays bound while it serves as a framebuffer attachment.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		framebuffer = ids[0];
	}

	@Override
	public void loadTextures() {
		// super runs first because renderStep needs the photo textures and quads. createTargets
		// and coverCoordinates read the view size set by setViewSize.
		super.loadTextures();
		brushSetTexture = loadBitmapTexture(R.raw.brush_set, GLES20.GL_CLAMP_TO_EDGE);
		createStrokeQuads();
		createTargets();
		maskFillProgram = new MaskFillProgram(this);
		maskFillProgram.init();
		photoProgram = new MaskedTextureProgram(this);
		photoProgram.init();
		frame = new BrushFrame(this);
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new BrushLayer(this);
		}
		// The first photo starts at once without a transition, so previousIndex is -1 and only
		// mask 1 is drawn.
		renderStep(new BrushTask(this), 0, false);
	}

	@Override
	public void render(long delta, boolean videoFrame) {
		// The timeline advances before drawing, so anything its callbacks change shows in this
		// same frame.
		timeline.advance(delta);
		// White is the paper that shows wherever both masks hide the photos.
		GLES20.glClearColor(1, 1, 1, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// Blending lets each masked photo's alpha show the paper, or the other photo, through it.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		if (previousIndex >= 0) {
			photoProgram.draw(frame.getBuffer(false), identity, textures[previousIndex], null, targets[0], targets[0]);
		}
		// The slot that the last renderStep set on the frame.
		int current = frame.getIndex();
		// When a video frame is ready, its texture and transform are used in place of the photo's
		// texture.
		photoProgram.draw(frame.getBuffer(true), identity,
				videoFrame ? video.getTextureId() : textures[current],
				videoFrame ? video.getTransformMatrix() : null, targets[1], targets[1]);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void deleteTextures() {
		// Frees the photos first, then the programs, masks, brush texture and framebuffer made in
		// loadTextures, so this must not run before loadTextures.
		super.deleteTextures();
		maskFillProgram.release();
		photoProgram.release();
		GLES20.glDeleteTextures(targets.length, targets, 0);
		GLES20.glDeleteTextures(1, new int[] { brushSetTexture }, 0);
		GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
	}
}
