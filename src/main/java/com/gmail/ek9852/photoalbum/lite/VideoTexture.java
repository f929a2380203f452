/*
 * Plays a MediaPlayer into a SurfaceTexture that is backed by a GL_TEXTURE_EXTERNAL_OES texture,
 * and gives the drawing code that texture id and the frame's transform matrix. Callbacks from the
 * player and the SurfaceTexture only set flags, which are volatile where other threads may write
 * them; the GL thread turns them into state in update(). The calls go in this order: init once for
 * each context, then playVideo, then update before each draw, and finally uploadTexture, which
 * copies the last frame through a temporary framebuffer and stops playback. stop() clears active,
 * finished and hasFrame, so each new video starts with no frame.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Plays a slot's video into an external OES texture that the scenes draw in place of the slot's
 * still. When the scene moves on, uploadTexture() stops the video and keeps its last frame in the
 * slot's texture. Videos play only while the setting "pref_video" is on.
 */
class VideoTexture implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "VideoTexture";
	/** A quad over the whole target, x y z u v, with the frame's top at the target's row 0. */
	private static final float[] COPY_QUAD = {
			-1, -1, 0, 0, 1,
			-1, 1, 0, 0, 0,
			1, 1, 0, 1, 0,
			1, -1, 0, 1, 1 };

	private final Context context;
	private final float[] transform = new float[16];
	private final float[] identity = new float[16];
	private final FloatBuffer copyQuad;
	private int textureId;
	private SurfaceTexture surfaceTexture;
	private QuadRenderer copier;
	private MediaPlayer player;
	private volatile boolean active;
	private volatile boolean finished;
	/** The setting "pref_video_earlyend": the video ends as soon as the scene asks whether it has. */
	private boolean earlyEnd;
	private volatile boolean frameAvailable;
	private boolean hasFrame;

	VideoTexture(Context context) {
		this.context = context;
		Matrix.setIdentityM(transform, 0);
		Matrix.setIdentityM(identity, 0);
		// Four bytes per float, in native order as GL reads it. position(0) rewinds after the put
		// so that drawing starts at the first vertex.
		copyQuad = ByteBuffer.allocateDirect(COPY_QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		copyQuad.put(COPY_QUAD).position(0);
	}

	/** Makes the texture and its SurfaceTexture; on the GL thread, once for each new context. */
	void init() {
		// Any running player is dropped first, because its surface belongs to the SurfaceTexture
		// that is replaced below.
		stop();
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		textureId = ids[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (surfaceTexture != null) surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		copier = new QuadRenderer();
		copier.init();
	}

	/** Latches a new frame, on the GL thread before a scene draws; true when a video frame shows. */
	boolean update() {
		// updateTexImage needs the GL context current on the calling thread, so onFrameAvailable
		// only sets the flag and the frame is latched here.
		if (frameAvailable && surfaceTexture != null) {
			frameAvailable = false;
			surfaceTexture.updateTexImage();
			surfaceTexture.getTransformMatrix(transform);
			hasFrame = true;
		}
		// This stays false from stop until the first frame is latched, so until then the scene
		// keeps drawing the still.
		return active && hasFrame;
	}

	int getTextureId() {
		return textureId;
	}

	float[] getTransformMatrix() {
		return transform;
	}

	void playVideo(Uri uri) {
		stop();
		// stop has already run, so a null uri, a missing surface (init not yet called) or the
		// setting turned off still end any earlier video.
		if (uri == null || surfaceTexture == null
				|| !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_video", true)) {
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		earlyEnd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_video_earlyend", false);
		try {
			float volume = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_videosound", false) ? 1f : 0f;
			mp.setVolume(volume, volume);
			mp.setDataSource(context, uri);
			Surface surface = new Surface(surfaceTexture);
			mp.setSurface(surface);
			surface.release();
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			// prepareAsync returns at once, and playback starts in onPrepared.
			mp.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "cannot play " + uri + ": " + e);
			mp.release();
			return;
		}
		// player and active are set only after every setup step succeeds. After an exception
		// nothing is kept and isActive stays false.
		player = mp;
		active = true;
		Log.i(TAG, "playing " + uri);
	}

	/** Goes back to drawing into the default framebuffer, after a scene has drawn into its own. */
	void finishTexture() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/** A video has been started and not yet stopped. */
	boolean isActive() {
		return active;
	}

	/** The active video has played to its end, or failed, or ends early as the settings ask. */
	boolean isFinished() {
		// With earlyEnd on, this is true for the whole playback, even before the first frame.
		return finished || earlyEnd;
	}

	/** Stops the video, keeping its last frame in the texture of size width x height. */
	void uploadTexture(int texture, int width, int height) {
		// Without a latched frame the slot texture is left untouched, and only playback stops.
		if (hasFrame && copier != null) {
			int[] viewport = new int[4];
			// The viewport is saved here and restored below, because the copy needs a viewport of
			// width x height.
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			int[] fbo = new int[1];
			GLES20.glGenFramebuffers(1, fbo, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, texture, 0);
			GLES20.glViewport(0, 0, width, height);
			// The four vertices are drawn as a triangle fan that fills the attached 2D texture.
			copier.draw(copyQuad, GLES20.GL_TRIANGLE_FAN, 4, identity, textureId, transform);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glDeleteFramebuffers(1, fbo, 0);
			GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		}
		stop();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
			Log.i(TAG, "video stopped");
		}
		active = false;
		finished = false;
		hasFrame = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// This identity check ignores callbacks from a player that has already been replaced or
		// released.
		if (mp == player) mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) finished = true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "video error " + what + "/" + extra);
		if (mp == player) finished = true;
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		frameAvailable = true;
	}
}
