/*
 * Animates up to nine photos as doodles on a notebook page: each slot is placed below the previous
 * one, revealed by a pencil-sketch effect, and followed by the camera. A Timeline (animator) holds
 * all motion: spawnDoodle schedules a slot's rotation and scale progress on its DoodleSprite, a
 * camera move, and events that DoodleRenderStepListener and DoodleSequenceListener handle to start
 * video and advance currentIndex. Each render call advances the timeline by delta, rebuilds the
 * view matrix from the animator's camera, then draws the paper and every visible slot.
 * loadTextures must run before render, since it creates the helpers, buffers and first spawn.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class DoodleRenderer extends BaseRenderer {
	/**
	 * Four vertices of five floats each, position then texture coordinates: a 40 by 40 quad whose
	 * 0 to 100 texture range repeats the notebook texture across it.
	 */
	private static final float[] NOTEBOOK_VERTICES = { -20, 20, 0, 0, 0,
			-20, -20, 0, 0, 100, 20, -20, 0, 100, 100, 20, 20, 0, 100, 0 };
	/**
	 * A thin vertical strip, 0.015625 wide and 40 tall, in the same five-float layout, drawn over
	 * the paper with blending.
	 */
	private static final float[] PINK_LINE_VERTICES =
        {-0.6078125f,20f,0,0,0,
            -0.6078125f,-20f,0,0,6400f,
            -0.5921875f,-20f,0,1f,6400f,
            -0.5921875f,20f,0,1f,0};
	public static String TAG = "DoodleRenderer";
	private ShadowTexturedQuad shadowRenderer;
	private QuadRenderer quadRenderer;
	private PenSketchDrawer pencilRenderer;
	/**
	 * One frame quad per slot, sized 1.2 times the slot's width and height scales, drawn by
	 * shadowRenderer around each photo.
	 */
	private FloatBuffer[] strokeBuffers = new FloatBuffer[9];
	private int notebookTexture;
	private int pencilTexture;
	private int colorBlendTexture;
	private int pinkLineTexture;
	private FloatBuffer notebookBuffer;
	private FloatBuffer pinkLineBuffer;
	private SceneNode notebookTransform;
	private DoodleSprite[] doodles = new DoodleSprite[9];
	/**
	 * Slot being spawned or shown, 0 to 8; DoodleSequenceListener advances it modulo 9.
	 */
	int currentIndex;
	/**
	 * Set once currentIndex wraps back to 0, meaning every slot has been used at least once.
	 */
	boolean cycleWrapped;
	Timeline animator = new Timeline();
	/**
	 * Camera distance from the paper for new moves; setViewSize replaces it with 1.8 for landscape
	 * or 3.5 otherwise, and the change applies from the next spawn or reset.
	 */
	private float cameraZ = 2.1f;

	public DoodleRenderer(Context context, SceneConfig sceneConfig) {
		super(context, sceneConfig, 9);
	}

	private void updateCamera(long delta) {
		float[] position = animator.getPosition();
		float[] target = animator.getDirection();
		float[] up = animator.getUpVector();
		Matrix.setLookAtM(viewMatrix, 0, position[0], position[1], position[2],
				target[0], target[1], target[2], up[0], up[1], up[2]);
	}

	/**
	 * Queues event type 2 after 10 time units; DoodleSequenceListener handles it by moving to the
	 * next slot and spawning it.
	 */
	void scheduleAdvance(DoodleSequenceListener listener) {
		animator.scheduleEvent(2, 1000 / 100, listener);
	}

	/**
	 * Places the doodle at currentIndex just below the previous slot, then queues its reveal, the
	 * camera move and the next sequence event. delay offsets the scheduled times; resetState
	 * passes 500 and advances pass 0.
	 */
	void spawnDoodle(DoodleSequenceListener listener, long delay) {
		DoodleSprite current;
		// Previous slot, wrapping: for currentIndex 0 it is slot 8.
		int targetIndex = (this.currentIndex - 1 + doodles.length) % 9;
		current = doodles[targetIndex];
		float[] ptranslation = new float[3];
		// nextFloat is in [0, 1), so the horizontal offset lies in [-0.15, 0.2).
		float xOffset = this.random.nextFloat() * 0.35000002f - 0.15f;
		current.getTranslation(ptranslation);
		float previousScale = getHeightScale(targetIndex);
		// New y is the previous y less half of each slot's height and a 0.2 gap, so slots stack
		// downward without overlap; previous y 0 and both heights 1 give -1.2.
		float motionVariation = ptranslation[1] - (0.5f * getHeightScale(this.currentIndex)) - 0.2f - (previousScale * 0.5f);
		current = doodles[this.currentIndex];
		current.setScale(new float[] { (1.0f), (1.0f), (1.0f) });
		current.setTranslation(new float[] { (xOffset), (motionVariation), 0 });
		// Random tilt in [-10, 10) about the z axis.
		float rotationStep = (this.random.nextFloat() - 0.5f) * 20.0f;
		current.setRotation(rotationStep, new float[] { (0.0f), (0.0f), (1.0f) }, new float[]{ (0.0f), (0.0f), (0) });
		// Both progress values start at 0, so the slot begins fully in its pencil-sketch state;
		// DoodleSprite maps timeline type 0 to rotation and type 1 to scale amount.
		current.setRotationAmount(0.0f);
		current.setScaleAmount(0.0f);
		current.show();
		// Rotation progress runs for 3500 from delay; scale progress starts 4000 after delay and
		// runs for 2500, and drawDoodles switches to the plain quad once it reaches 1.
		animator.scheduleProgress(0, 350 * 10, delay, current);
		animator.scheduleProgress(1, 250 * 10, delay + 40 * 100, current);
		// Moves the camera over 1500 to cameraZ in front of the new slot, aimed straight at it on
		// the paper plane.
		animator.scheduleMove(150 * 10, 0, 5, new float[]{(xOffset), (motionVariation), (cameraZ)},
							  new float[]{(xOffset), (motionVariation), (cameraZ)},
							  new float[]{(xOffset), (motionVariation), (0)},
                new float[]{(xOffset), (motionVariation), (0)},
							  0.0f, 0.0f);
		animator.scheduleEvent(0, 200 * 10, new DoodleRenderStepListener(this));
		// The sequence event fires after a reveal time of 2600 plus the stay duration, offset by
		// delay.
		delay += 20 * 130 + getStayDuration();
		animator.scheduleEvent(1, delay, listener);
	}

	/**
	 * With videoFrame set, the slot at currentIndex draws the video's texture and
	 * transform instead of its own texture.
	 */
	private void drawDoodles(boolean videoFrame) {
		for (int index = 0; index < doodles.length; ++index) {
			DoodleSprite doodle = doodles[index];
			if (!doodle.isVisible()) {
				continue;
			}
			int textureId = this.textures[index];
			float[] photoTransform = null;
			float[] transform = doodle.computeMatrix();
			if (index == this.currentIndex && videoFrame) {
				photoTransform = this.video.getTransformMatrix();
				textureId = this.video.getTextureId();
			}
			// Combines projectionMatrix, which holds the perspective from setViewSize, with viewMatrix,
			// the look-at from updateCamera, and the sprite transform.
			Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, transform, 0);
			Matrix.multiplyMM(this.modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
			float rotation = doodle.getRotation();
			float alpha = doodle.getScale();
			// scaleAmount below 1 means the reveal is still running, so the pencil drawer blends
			// the sketch textures over the photo; at exactly 1 the photo is drawn as a plain quad.
			if(alpha!=1.0f)
			{
				pencilRenderer.draw(this.vertexBuffers[index], this.modelMatrix,
						rotation, alpha, this.photos[index].width,
						this.photos[index].height, this.pencilTexture,
						this.colorBlendTexture, textureId, photoTransform);
			}else{
				quadRenderer.draw(this.vertexBuffers[index],
						GLES20.GL_TRIANGLE_FAN,
						4, this.modelMatrix,
						textureId, photoTransform);
			}
			// The frame is drawn with premultiplied-alpha blending, and blending is turned off
			// again so the next slot's photo draws opaque.
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			shadowRenderer.draw(this.strokeBuffers[index], this.modelMatrix,
					alpha);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}

	private void updateAnimator(long delta) {
		animator.advance(delta);
	}

	/**
	 * Rebases the scene when the slots wrap: the base slot's y is split into whole and fractional
	 * parts, e.g. -7.4 gives -7 and -0.4 since the cast truncates toward zero. The camera and its
	 * target move to the fractional y and every slot moves up by the whole part, so relative
	 * placement stays the same while y values stay near the origin.
	 */
	final void repositionDoodles(int baseIndex) {
		float[] position = new float[3];
		float[] values = new float[3];
		this.doodles[baseIndex].getTranslation(position);
		float integerPart = (int) position[1];
		float fractionalPart = position[1] - integerPart;
		// Stops the running camera tween before overwriting position and direction, then restores
		// the same tween settings that resetState uses.
		animator.stopPositionTween();
		float[] direction = animator.getDirection();
		values[0] = direction[0];
		values[1] = fractionalPart;
		values[2] = direction[2];
		animator.setDirection(values);
		float[] camPos = animator.getPosition();
		values[0] = camPos[0];
		values[1] = fractionalPart;
		values[2] = camPos[2];
		animator.setPosition(values);
		animator.setPositionTween(0.05f, new float[] { 0.0f, 0.0f, 0.5f });
		for (DoodleSprite doodle : doodles) {
			doodle.getTranslation(values);
			values[1] -= integerPart;
			doodle.setTranslation(values);
		}
	}

	private void loadResources() {
		this.quadRenderer = new QuadRenderer();
		this.quadRenderer.init();
		this.pencilRenderer = new PenSketchDrawer(this);
		this.pencilRenderer.init();
		this.shadowRenderer = new ShadowTexturedQuad(this);
		this.shadowRenderer.initialize(this.context);
		this.currentIndex = 0;
		// GL vertex pointers read native-order direct buffers; each float takes 4 bytes, and
		// position(0) rewinds after put so drawing starts at the first vertex. The Buffer cast
		// calls the base-class position method.
		this.notebookBuffer = ByteBuffer
				.allocateDirect(NOTEBOOK_VERTICES.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) this.notebookBuffer.put(NOTEBOOK_VERTICES)).position(0);
		this.pinkLineBuffer = ByteBuffer
				.allocateDirect(PINK_LINE_VERTICES.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) this.pinkLineBuffer.put(PINK_LINE_VERTICES)).position(0);
		// GL_REPEAT lets the 0 to 100 coordinates tile the paper texture.
		this.notebookTexture = loadBitmapTexture(R.raw.doodle_notebook,
				GLES20.GL_REPEAT);
		for (int i = 0; i < this.doodles.length; ++i) {
			this.doodles[i] = new DoodleSprite(this);
		}
		this.notebookTransform = new SceneNode();
		this.pencilTexture = loadPngTexture(R.raw.doodle_pencil_motion,
				GLES20.GL_ALPHA);
		this.colorBlendTexture = loadPngTexture(R.raw.doodle_color_blend,
				GLES20.GL_ALPHA);
		this.pinkLineTexture = loadBitmapTexture(R.raw.doodle_pink_line,
				GLES20.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Puts the camera at cameraZ on the z axis looking at the origin with y up, and the paper at
	 * the origin at unit scale, then spawns slot currentIndex after a delay of 500.
	 */
	private void resetState() {
		int index = this.currentIndex;
		animator.setRotation(0);
		animator.setPosition(new float[] { 0, 0f, cameraZ });
		animator.setUp(new float[] { 0, 1f, 0 });
		animator.setDirection(new float[] { 0, 0f, 0 });
		animator.setPositionTween(0.05f, new float[] { 0.0f, 0.0f, 0.5f });
		this.notebookTransform.setTranslation(new float[] { 0, 0, 0f });
		this.notebookTransform.setScale(new float[] {  1, 1, 1f });
		spawnDoodle(new DoodleSequenceListener(this), 500L);
	}

	/**
	 * Stroke quads depend only on the per-slot width and height scales, so they are built once per
	 * texture load.
	 */
	private void buildStrokeBuffers() {
		for (int i = 0; i < 9; i++) {
			float base = getWidthScale(i);
			float height = getHeightScale(i);
			strokeBuffers[i] = QuadFactory.createQuadBuffer(base * 1.2f,
					height * 1.2f, base, height);
		}
	}

	private void drawPaper() {
		float[] transform = this.notebookTransform.computeMatrix();
		Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, transform, 0);
		Matrix.multiplyMM(this.modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
		// Mode 6 is GL_TRIANGLE_FAN, the same mode used for the slots.
		this.quadRenderer.draw(this.notebookBuffer,
				6, 4,
				this.modelMatrix, this.notebookTexture, null);
		// The pink line is blended over the paper drawn just before it.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		this.quadRenderer.draw(this.pinkLineBuffer,
				6, 4,
				this.modelMatrix, this.pinkLineTexture, null);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Order matters: resetState uses the doodles and notebookTransform that loadResources creates,
	 * and schedules the first spawn on the animator.
	 */
	@Override
	public void loadTextures() {
		super.loadTextures();
		buildStrokeBuffers();
		loadResources();
		resetState();
	}

	@Override
	public void setViewSize(int width, int height) {
		super.setViewSize(width, height);
		// Vertical field of view of 25 degrees, aspect ratio from the view size, near plane 0.1
		// and far plane 20.
		Matrix.perspectiveM(projectionMatrix,0,25,(float)width/(float)height,0.1f,20);
		if(width>height)
		{
			cameraZ = 1.8f;
		}else{
			cameraZ = 3.5f;
		}
	}

	@Override
	public void render(long delta, boolean videoFrame) {
		GLES20.glClearColor(0.0F, 0.0F, 0f, 1.0F);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The timeline advances before the camera is read, so this frame shows the state after
		// delta.
		updateAnimator(delta);
		updateCamera(delta);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
		// With depth testing off, the paper drawn first stays behind, and later slots cover
		// earlier ones where they overlap.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		drawPaper();
		drawDoodles(videoFrame);
	}

	@Override
	public void deleteTextures() {
		super.deleteTextures();
		quadRenderer.release();
		pencilRenderer.release();
		shadowRenderer.release();
		// Deletes the four textures that loadResources loads.
		int[] textureIds = new int[] { notebookTexture, pencilTexture,
				colorBlendTexture, pinkLineTexture };
		GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
	}
}
