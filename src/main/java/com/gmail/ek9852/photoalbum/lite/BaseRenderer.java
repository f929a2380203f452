/*
 * Base of the GL slideshow scenes. The constructor takes photoCount photos and the video player
 * from the SceneConfig. loadTextures turns each photo's bitmap into a texture, plus a centred quad
 * whose aspect matches the photo, and subclasses draw these in render. The texture helpers for raw
 * resources (bitmaps, alpha-only PNGs, ETC1) all start from newTexture, which leaves the new
 * texture bound so the upload that follows targets it. Every GL call here needs the GL thread with
 * a current context.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * A scene: a fixed batch of photos, one per slot, shown with its own animation. The slideshow
 * calls setViewSize, then loadTextures, then render every frame, all on the GL thread. The scene
 * shows its batch and, once finishRequested is set, says it is done through finished.
 */
abstract class BaseRenderer {
	private static final String TAG = "BaseRenderer";

	final Context context;
	final Random random = new Random();
	/** The GL texture of each slot's photo. */
	final int[] textures;
	final PhotoItem[] photos;
	/** Each slot's quad, x y z u v, TL BL BR TR, centred and getWidthScale x getHeightScale big. */
	final FloatBuffer[] vertexBuffers;
	final float[] modelMatrix = new float[16];
	final float[] projectionMatrix = new float[16];
	final float[] viewMatrix = new float[16];
	/** Holds a partial product: multiplyMM's result must not overlap an operand. */
	final float[] tempMatrix = new float[16];
	int viewWidth;
	int viewHeight;
	/** Plays the slots' videos. */
	final VideoTexture video;
	/** Set by the slideshow: finish after this pass over the photos. */
	volatile boolean finishRequested;
	/** Set by the scene when it is done. */
	volatile boolean finished;

	BaseRenderer(Context context, SceneConfig config, int photoCount) {
		this.context = context;
		// loadTextures reads photos[i] for every slot below photoCount, so the array that
		// getPhotos returns is indexed up to that count.
		photos = config.getPhotos(photoCount);
		video = config.getVideo();
		textures = new int[photoCount];
		vertexBuffers = new FloatBuffer[photoCount];
	}

	/** The width of slot i's photo, its longer side being 1. */
	float getWidthScale(int i) {
		// Example: a 4000 x 3000 photo gives width 1 and height 0.75, while a 3000 x 4000 photo
		// gives width 0.75 and height 1. A square photo gives 1 on both sides.
		return photos[i].width >= photos[i].height ? 1f : (float) photos[i].width / photos[i].height;
	}

	/** The height of slot i's photo, its longer side being 1. */
	float getHeightScale(int i) {
		return photos[i].height >= photos[i].width ? 1f : (float) photos[i].height / photos[i].width;
	}

	/** How long each photo stays, in ms, from the setting "pref_stayduration". */
	int getStayDuration() {
		try {
			// A setting that is not an integer falls back to the same 4000 ms default.
			return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
					.getString("pref_stayduration", "4000"));
		} catch (NumberFormatException e) {
			return 4000;
		}
	}

	/** Starts the video of the slot's item, if it is a video. */
	void playVideo(int slot) {
		if (photos[slot].isVideo) {
			video.playVideo(photos[slot].uri);
		}
	}

	void checkGlError(String op) {
		int error;
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

	/** A new 2D texture, bound, with linear filtering and the wrap mode. */
	static int newTexture(int wrapMode) {
		int[] ids = new int[1];
		// The new texture stays bound to GL_TEXTURE_2D; upload, loadPngTexture and loadEtc1Texture
		// rely on this for their image calls.
		GLES20.glGenTextures(1, ids, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
		return ids[0];
	}

	private static int upload(Bitmap bitmap, int wrapMode) {
		int texture = newTexture(wrapMode);
		// Uploads into the texture that newTexture just bound; the bitmap's own config decides the
		// GL format.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		return texture;
	}

	private static Bitmap decodeRaw(Context context, int rawResId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the resource at its pixel size instead of scaling it for screen
		// density. ARGB_8888 keeps the alpha channel.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream in = context.getResources().openRawResource(rawResId);
		return BitmapFactory.decodeStream(in, null, options);
	}

	/** A texture from an image in res/raw, premultiplied ARGB. */
	int loadBitmapTexture(int rawResId, int wrapMode) {
		return loadBitmapTexture(context, rawResId, wrapMode);
	}

	static int loadBitmapTexture(Context context, int rawResId, int wrapMode) {
		Bitmap bitmap = decodeRaw(context, rawResId);
		int texture = upload(bitmap, wrapMode);
		// Once uploaded, the pixels live in GL, so the bitmap's memory is released at once.
		bitmap.recycle();
		return texture;
	}

	/** A texture from a PNG in res/raw in the given format; GL_ALPHA keeps only its alpha. */
	int loadPngTexture(int rawResId, int internalFormat) {
		Bitmap bitmap = decodeRaw(context, rawResId);
		// For GL_ALPHA an alpha-only copy is uploaded, so the texture holds a single channel. Any
		// other format uploads the decoded bitmap as it is.
		Bitmap pixels = internalFormat == GLES20.GL_ALPHA ? bitmap.extractAlpha() : bitmap;
		int texture = newTexture(GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, pixels, 0);
		// The extracted copy is a separate bitmap and is recycled on its own. When no copy was
		// made the check skips it, so the same bitmap is not recycled twice.
		if (pixels != bitmap) pixels.recycle();
		bitmap.recycle();
		return texture;
	}

	/** A texture from an ETC1 image (PKM) in res/raw. */
	int loadEtc1Texture(int rawResId, int wrapMode) {
		int texture = newTexture(wrapMode);
		InputStream in = context.getResources().openRawResource(rawResId);
		try {
			// Uploads into the texture that newTexture bound. GL_RGB with 5_6_5 is the fallback
			// format ETC1Util uses when the device cannot take ETC1 directly.
			ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, in);
			in.close();
		} catch (IOException e) {
			// After a read failure the texture is still returned, bound but without an image.
			Log.e(TAG, "cannot load ETC1 texture: " + e);
		}
		return texture;
	}

	public void loadTextures() {
		for (int i = 0; i < textures.length; i++) {
			textures[i] = upload(photos[i].bitmap, GLES20.GL_CLAMP_TO_EDGE);
			// Half sizes, because the quad is centred on the origin. A 4:3 landscape photo spans x
			// from -0.5 to 0.5 and y from -0.375 to 0.375.
			float w = getWidthScale(i) / 2, h = getHeightScale(i) / 2;
			// v is 0 on the top edge, which matches the bitmap's first row as texImage2D uploads
			// it, so the photo shows upright.
			float[] quad = {
					-w, h, 0, 0, 0,
					-w, -h, 0, 0, 1,
					w, -h, 0, 1, 1,
					w, h, 0, 1, 0 };
			// A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer
			// needs for client-side arrays. The position is reset to 0 after the put so drawing
			// starts at the first vertex.
			vertexBuffers[i] = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			vertexBuffers[i].put(quad).position(0);
		}
	}

	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// Kept for subclasses and their helpers, which size offscreen targets from these values
		// and set the viewport back to them.
		GLES20.glViewport(0, 0, width, height);
	}

	/** Draws a frame; delta is the time since the last frame in ms. */
	public abstract void render(long delta, boolean videoFrame);

	public void deleteTextures() {
		// Frees only the photo textures. Subclasses call this and then free their own extras.
		GLES20.glDeleteTextures(textures.length, textures, 0);
	}
}
