/*
 * Drives the slideshow: a loader thread pulls photo batches from a PhotoSource into a one-slot
 * queue, and onDrawFrame on the GL thread turns each batch into a scene, renders it, and when it
 * finishes copies the screen for an effect before starting the next. pause and resume start and
 * stop the loader and music with no GL calls, and the surface callbacks only set flags that the
 * next frame acts on. Only the queue and the source's lock are shared with the loader.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the slideshow on the GL thread. A loader thread takes batches of photos from the source
 * chosen in "pref_select_photosource"; each batch plays in a fresh scene, and a scene is asked to
 * finish as soon as the next batch is ready.
 */
class MasterRenderer implements GLSurfaceView.Renderer, SceneConfig {
	static final String TAG = "MasterRenderer";
	/** The most photos a scene shows. */
	static final int BATCH_SIZE = 9;
	/** How long an effect between two scenes runs. */
	static final long EFFECT_MS = 2000;
	/** A quad over the whole view, x y z u v, showing a copy of the screen upright. */
	private static final float[] SCREEN_QUAD = {
			-1, -1, 0, 0, 0,
			-1, 1, 0, 0, 1,
			1, 1, 0, 1, 1,
			1, -1, 0, 1, 0 };
	/** How long the loader waits before it looks again for photos when there are none. */
	static final long RETRY_MS = 5000;

	private final Context context;
	private final PhotoGLSurfaceView view;
	private final VideoTexture video;
	/** The background music, from the first resume while "pref_backgroundmusic_enable" is on. */
	private MusicPlayer music;
	/**
	 * Holds one batch at most, so the loader blocks in put until the GL thread takes it; with
	 * next, at most two batches wait behind the running scene.
	 */
	private final BlockingQueue<Batch> loaded = new ArrayBlockingQueue<Batch>(1);

	private PhotoSource source;
	private Thread loader;
	private volatile boolean paused = true;
	/**
	 * -1 means no previous frame, so the next frame's delta is 0 rather than the time spent
	 * paused.
	 */
	private long lastFrame = -1;
	private int width;
	private int height;
	/**
	 * Set by onSurfaceChanged; the next frame rebuilds the running scene at the new size.
	 */
	private boolean rebuild;
	/**
	 * Set by onSurfaceCreated so the rebuild skips deleting textures the lost context already
	 * took.
	 */
	private boolean newContext;

	private BaseRenderer scene;
	/** How many batches the loader has named a scene for; on the loader thread only. */
	private int sceneIndex;
	private String sceneName;
	private PhotoItem[] batch;
	/**
	 * A batch taken from the queue while the current scene still runs; it starts once that scene
	 * reports finished.
	 */
	private Batch next;

	private RenderListener effect;
	private String effectName;
	private int effectIndex;
	private long effectTime;
	/** The finished scene's last frame, that the effect runs over. */
	private int lastFrameTexture;
	private QuadRenderer frameDrawer;
	private final FloatBuffer screenQuad;
	private final float[] identity = new float[16];

	/** The photos of one scene, and the scene that shows them. */
	private static class Batch {
		final String scene;
		final PhotoItem[] photos;

		Batch(String scene, PhotoItem[] photos) {
			this.scene = scene;
			this.photos = photos;
		}
	}

	MasterRenderer(Context context, PhotoGLSurfaceView view, boolean immersive) {
		this.context = context;
		this.view = view;
		video = new VideoTexture(context);
		screenQuad = ByteBuffer.allocateDirect(SCREEN_QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		screenQuad.put(SCREEN_QUAD).position(0);
		Matrix.setIdentityM(identity, 0);
	}

	/** The source chosen in the settings: 0 local, 1 Flickr, 2 SMB, 3 UPnP, 4 Picasa, 5 Instagram. */
	static PhotoSource createSource(Context context) {
		switch (PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_select_photosource", 0)) {
		case 1:
			return new FlickrPhotoSource(context);
		case 2:
			return new SmbMediaProvider(context.getApplicationContext());
		case 3:
			return new UpnpMediaProvider(context);
		case 4:
			return new PicasaPhotoSource(context);
		case 5:
			return new InstagramMediaProvider(context);
		default:
			return new LocalMediaProvider(context);
		}
	}

	@Override
	public PhotoItem[] getPhotos(int count) {
		PhotoItem[] slots = new PhotoItem[count];
		for (int i = 0; i < count; i++) {
			// Repeats the batch to fill every slot: a batch of 3 with count 5 gives items 0, 1, 2,
			// 0, 1. batch is never empty here, since the loader only queues non-empty batches.
			slots[i] = batch[i % batch.length];
		}
		return slots;
	}

	@Override
	public VideoTexture getVideo() {
		return video;
	}

	/** Takes a batch from the source: up to count items, fewer where the walk ends. */
	private PhotoItem[] loadBatch(boolean restart, int count) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Before the first onSurfaceChanged the size is 0, so the display's size bounds the photos
		// instead.
		int maxWidth = width > 0 ? width : metrics.widthPixels;
		int maxHeight = height > 0 ? height : metrics.heightPixels;
		List<PhotoItem> items = new ArrayList<PhotoItem>();
		// a loader stopped by pause() may still be finishing its batch when the next one starts
		synchronized (source) {
			// A restart closes the source and asks hasMore, which starts the walk again; null
			// means the source has nothing at all.
			if (restart) {
				source.close();
				if (!source.hasMore()) return null;
			}
			// An interrupt from pause ends the batch early with what was loaded so far.
			while (items.size() < count && !Thread.currentThread().isInterrupted()) {
				PhotoItem item = source.nextPhoto(maxWidth, maxHeight);
				if (item == null) break;
				Log.i(TAG, "loaded " + (item.isVideo ? "video " : "photo ") + item.uri + " " + item.width + "x" + item.height);
				items.add(item);
			}
		}
		return items.toArray(new PhotoItem[0]);
	}

	private void load() {
		boolean restart = true;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				List<String> names = ScenesPicker.chosen(PreferenceManager.getDefaultSharedPreferences(context),
						"pref_scenes", ScenesPicker.SCENES);
				// Scenes are picked in turn: with 3 chosen, batches go to scenes 0, 1, 2, 0;
				// sceneIndex advances only when a batch is queued, so a retry keeps the same
				// scene.
				String name = names.get(sceneIndex % names.size());
				int count = photoCount(name);
				PhotoItem[] items = loadBatch(restart, count);
				boolean fromStart = restart;
				// the walk ended: start it again for the next batch
				restart = items == null || items.length < count;
				if ((items == null || items.length == 0) && !fromStart) {
					// the last batch took the walk's last item: start again at once
					continue;
				}
				// An empty fresh walk means the source has nothing; the loader sleeps and tries
				// again with restart still true.
				if (items == null || items.length == 0) {
					Log.i(TAG, "no photos to show; looking again in " + RETRY_MS + " ms");
					Thread.sleep(RETRY_MS);
				} else {
					// put blocks while a batch already waits; an interrupt there or in sleep ends
					// the loader.
					loaded.put(new Batch(name, items));
					sceneIndex++;
				}
			}
		} catch (InterruptedException e) {
			// paused
		}
	}

	/** Stops the background music for good, when the slideshow's view goes. */
	void stopMusic() {
		if (music != null) music.stop();
	}

	/** Stops the clock and the loader; on the GL thread, with no GL calls. */
	void pause() {
		paused = true;
		if (music != null) music.pause();
		if (loader != null) {
			// The old thread is dropped at once; it may still be inside loadBatch, which the lock
			// on source keeps apart from a new loader.
			loader.interrupt();
			loader = null;
		}
	}

	/** Starts the clock and the loader again; on the GL thread, with no GL calls. */
	void resume() {
		paused = false;
		lastFrame = -1;
		if (music != null) {
			music.play();
		} else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_backgroundmusic_enable", false)) {
			// Music is created on the first resume with the setting on; later resumes only call
			// play, and turning the setting off does not remove an existing player.
			music = new MusicPlayer(context, view);
		}
		if (loader == null) {
			if (source == null) {
				source = createSource(context);
			}
			loader = new Thread(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}, "PhotoLoader");
			loader.start();
		}
	}

	/** How many photos the scene of that name shows. */
	static int photoCount(String name) {
		return name.equals(VintageBrushRenderer.TAG) ? 8 : BATCH_SIZE;
	}

	/** Builds the scene that ScenesPicker.SCENES lists under the name. */
	private BaseRenderer createScene(String name) {
		if (name.equals(FashionLineRenderer.NAME)) return new FashionLineRenderer(context, this);
		if (name.equals(DoodleRenderer.TAG)) return new DoodleRenderer(context, this);
		if (name.equals(SlideProjectorRenderer.TAG)) return new SlideProjectorRenderer(context, this);
		if (name.equals(VerticalStripsRenderer.rendererName)) return new VerticalStripsRenderer(context, this);
		if (name.equals(VintageBrushRenderer.TAG)) return new VintageBrushRenderer(context, this);
		if (name.equals(BrushRenderer.NAME)) return new BrushRenderer(context, this);
		if (name.equals(SplatterRenderer.tag)) return new SplatterRenderer(context, this);
		return new CleanRenderer(context, this);
	}

	private void startScene(String name, PhotoItem[] photos, boolean sameScene) {
		batch = photos;
		sceneName = name;
		if (!sameScene) {
			StringBuilder shown = new StringBuilder();
			for (PhotoItem item : photos) {
				shown.append(' ').append(item.uri);
			}
			Log.i(TAG, "scene " + sceneName + " shows" + shown);
		}
		scene = createScene(sceneName);
		scene.setViewSize(width, height);
		scene.loadTextures();
	}

	/**
	 * Starts the next of the effects chosen in "pref_scene_to_scene" (all when none is), in turn,
	 * over a copy of what the screen shows.
	 */
	private void startEffect() {
		if (effect != null) endEffect();
		List<String> names = ScenesPicker.chosen(PreferenceManager.getDefaultSharedPreferences(context),
				"pref_scene_to_scene", SceneToScenePicker.EFFECTS);
		// Effects rotate across scenes: with two chosen, effectIndex 0, 1, 2 gives the first,
		// second, first.
		effectName = names.get(effectIndex++ % names.size());
		if (effectName.equals("CircleEffect")) {
			effect = new CircleEffect();
		} else if (effectName.equals("GlowLightEffect")) {
			effect = new GlowLightEffect();
		} else {
			effect = new FadeEffect();
		}
		lastFrameTexture = BaseRenderer.newTexture(GLES20.GL_CLAMP_TO_EDGE);
		// glCopyTexImage2D writes into the texture bound to GL_TEXTURE_2D, so this needs
		// newTexture to leave the new one bound; it copies the frame just drawn, before the
		// buffers swap.
		GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 0, 0, width, height, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		effect.start();
		effectTime = 0;
		Log.i(TAG, "effect " + effectName + " starts");
	}

	private void endEffect() {
		effect.stop();
		effect = null;
		GLES20.glDeleteTextures(1, new int[] { lastFrameTexture }, 0);
		Log.i(TAG, "effect " + effectName + " done");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// a new context: every GL object is made again; an effect under way is dropped with it
		video.init();
		frameDrawer = new QuadRenderer();
		frameDrawer.init();
		// No stop or glDeleteTextures is called, since those handles belonged to the lost context.
		effect = null;
		newContext = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		GLES20.glViewport(0, 0, width, height);
		rebuild = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = SystemClock.uptimeMillis();
		// delta is 0 while paused and on the first frame after resume; frames at 1000 and 1016 ms
		// give 16.
		long delta = paused || lastFrame < 0 ? 0 : now - lastFrame;
		lastFrame = now;
		boolean videoFrame = video.update();

		if (rebuild && scene != null) {
			// a fresh instance of the scene for the new surface; a lost context took its textures
			if (!newContext) scene.deleteTextures();
			startScene(sceneName, batch, true);
		}
		rebuild = false;
		newContext = false;
		if (scene == null) {
			// The first batch, or the first after a finished scene with nothing waiting, starts at
			// once with no effect of its own.
			Batch first = loaded.poll();
			if (first != null) {
				startScene(first.scene, first.photos, false);
			}
		} else if (next == null) {
			next = loaded.poll();
			if (next != null) {
				// The running scene is asked to wrap up now that its successor is ready; it keeps
				// rendering until it sets finished.
				scene.finishRequested = true;
			}
		}

		// during an effect the finished scene's last frame shows until halfway, then the next scene
		boolean showScene = scene != null && (effect == null || effectTime >= EFFECT_MS / 2);
		if (showScene) {
			scene.render(delta, videoFrame);
		} else {
			// With no scene and no effect the view is only cleared to black, until a batch
			// arrives.
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			if (effect != null) {
				frameDrawer.draw(screenQuad, GLES20.GL_TRIANGLE_FAN, 4, identity, lastFrameTexture, null);
			}
		}
		if (effect != null) {
			// effectTime advances after onFrame, so the first frame gets progress 0; progress is
			// capped at 1 and stands still while paused.
			effect.onFrame(Math.min(1f, (float) effectTime / EFFECT_MS), width, height, lastFrameTexture);
			if (effectTime >= EFFECT_MS || effect.isDone()) {
				endEffect();
			} else {
				effectTime += delta;
			}
		}
		if (showScene && scene.finished) {
			Log.i(TAG, "scene " + sceneName + " finished");
			// The effect starts before the scene is deleted, so the copy holds the finished
			// scene's final frame, with any running effect drawn over it this frame.
			startEffect();
			scene.deleteTextures();
			scene = null;
			if (next != null) {
				// The next scene starts now but stays hidden behind the copy until the effect's
				// halfway point.
				startScene(next.scene, next.photos, false);
				next = null;
			}
		}
	}
}
