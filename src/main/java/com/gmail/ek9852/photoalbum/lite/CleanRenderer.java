/*
 * loadTextures builds the drawing layers and nine cells, then schedules the first transition with
 * a delta of 1000. scheduleTransition fits the target photo to the screen and sets zoom corners on
 * its cell. It then books three timeline entries: the cell's progress, a TransitionCallback at the
 * animation midpoint and the next SlideshowTickHandler tick. render advances the timeline by each
 * frame delta and draws every visible cell. TransitionCallback shares currentIndex, targetIndex
 * and stepDone with render to hand video from one cell to the next.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Slideshow renderer that animates photos through nine PhotoAlbumTransition cells driven by one
 * Timeline timeline.
 */
class CleanRenderer extends BaseRenderer {
    public static String rendererName = "CleanRenderer";

    private final static int TRANSITION_EVENT = 0;
    private final static int SLIDESHOW_EVENT = 1;
    private final static int LOADING_EVENT = 2;

    private final static int INTRO_DURATION = 5000;

    TextureRenderer clearLayer;
    SpotlightRenderer spotlightLayer;
    VignetteDrawer vignetteLayer;
    OverlayRenderer overlayLayer;
    StarRenderer starLayer;
    QuadRenderer quad;

    FadeTextureDrawer shadowLayer;

    private PhotoAlbumTransition pieces[] = new PhotoAlbumTransition[9];
    Timeline timeline = new Timeline();

    /**
     * Set by TransitionCallback while the timeline advances inside render; for the rest of that
     * frame no cell draws the video texture.
     */
    boolean stepDone;

    /**
     * The cell that receives video frames; TransitionCallback moves it to targetIndex only when
     * the target photo is a video.
     */
    int currentIndex = 0;
    int targetIndex;
    int transitionIndex;
    boolean wrapped;

    int shadowTexture;

    long elapsedTime = 0;
    int step = 0;
    public CleanRenderer(Context context, SceneConfig config) {
        super(context, config, 9);
    }

    /**
     * Only with videoFrame set does the cell draw the video texture and transform; otherwise it
     * draws its slot texture with a null transform.
     */
    private void updateCell(int index, boolean videoFrame) {
        int texture = textures[index];
        float[] transform = null;

        pieces[index].computeMatrix();
        if (videoFrame) {
            transform = video.getTransformMatrix();
            texture = video.getTextureId();
        }
        pieces[index].draw(texture, transform);
    }

    private void advanceTime(long delta) {
        timeline.advance(delta);
    }

    void scheduleStart(SlideshowTickHandler handler) {
        // Flags the target cell at INTRO_DURATION + 100 = 5100, and raises LOADING_EVENT on
        // handler after 10.
        timeline.scheduleFlag(pieces[targetIndex], INTRO_DURATION+100, false);
        timeline.scheduleEvent(LOADING_EVENT, 10, handler);
    }

    void scheduleTransition(SlideshowTickHandler handler, long delta) {
        int next = targetIndex;

        // compute the ratio of texture aspect_ratio / screen aspect_ratio
        float aspectRatio = getWidthScale(next) / getHeightScale(next);
        float screenRatio = (float) viewWidth / viewHeight;
        float correctWidth, correctHeight;
        if (screenRatio > aspectRatio) {
            // screen is wider than the photo
            correctWidth = 1.0f;
            correctHeight = aspectRatio/screenRatio;
        } else {
            // photo is wider than the screen
            correctWidth = screenRatio/aspectRatio;
            correctHeight = 1.0f;
        }

        float border = 0.1f;
        // Inset by border on each side: with correctWidth 1 and correctHeight 0.75, the corners
        // are (0.1, 0.075), (0.1, 0.675), (0.9, 0.675), (0.9, 0.075).
        float leftFrom[] = {(1.0f-(1.0f-border))*correctWidth, (1.0f-(1.0f-border))*correctHeight,
                (1.0f-(1.0f-border))*correctWidth,     (1.0f-border)*correctHeight,
                (1.0f-border)*correctWidth,     (1.0f-border)*correctHeight,
                (1.0f-border)*correctWidth, (1.0f-(1.0f-border))*correctHeight};
        // In the same example, (0, 0.25), (0, 1), (1, 1), (1, 0.25); these corners reach 1 on both
        // axes.
        float leftTo[] =  {1.0f-correctWidth, 1.0f-correctHeight,
                1.0f-correctWidth,     1.0f,
                1.0f,     1.0f,
                1.0f, 1.0f-correctHeight};
        // A coin flip chooses whether the cell moves from the inset corners outward or back in.
        if (random.nextBoolean()) {
            pieces[next].setCorners(leftFrom, leftTo);
        } else {
            pieces[next].setCorners(leftTo, leftFrom);
        }

        long duration = pieces[next].startAnimation();
        pieces[next].show();
        timeline.scheduleProgress(TRANSITION_EVENT,
                getStayDuration() + duration + 1000, delta, pieces[next]);
        // The swap fires halfway through the animation: with delta 1000 and a duration of 2000, it
        // falls at 2000.
        timeline.scheduleEvent(TRANSITION_EVENT, delta + duration/2, new TransitionCallback(this));
        // With a stay of 3000 and delta 1000, the next tick is due at 5000.
        timeline.scheduleEvent(SLIDESHOW_EVENT, 1000 + getStayDuration() + delta, handler);
    }

    private void initLayers() {
        clearLayer = new TextureRenderer(this);
        clearLayer.initialize();

        spotlightLayer = new SpotlightRenderer(this);
        spotlightLayer.initialize();

        vignetteLayer = new VignetteDrawer(this);
        vignetteLayer.init();

        overlayLayer = new OverlayRenderer(this);
        overlayLayer.init();

        starLayer = new StarRenderer(this);
        starLayer.initialize();

        quad = new QuadRenderer();
        quad.init();

        shadowLayer = new FadeTextureDrawer(this);
        shadowLayer.init();

        shadowTexture = loadBitmapTexture(R.raw.clean_shadow, GLES20.GL_CLAMP_TO_EDGE);

        // Cells are created last; render and scheduleTransition dereference them, so this must run
        // before startIntro.
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new PhotoAlbumTransition(this);
        }
    }

    private void startIntro() {
        scheduleTransition(new SlideshowTickHandler(this), 1000);
    }

    @Override
    public void loadTextures() {
        super.loadTextures();
        initLayers();
        startIntro();
    }

    @Override
    public void setViewSize(int width, int height) {
        super.setViewSize(width, height);
    }

    @Override
    public void render(long delta, boolean videoFrame) {
        // Cleared before the timeline advances, so a TransitionCallback run during that step can
        // stop the current cell from drawing video this frame.
        stepDone = false;

        elapsedTime += delta;

        // Clear the full viewport
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Update animation frame
        advanceTime(delta);

        for (int i = 0; i < 9; i++) {
            if (pieces[i].isVisible()) {
                // A cell gets the video frame only when it is currentIndex, videoFrame is set and
                // no callback ran this frame. After a swap, the old cell draws its slot texture,
                // which the callback just filled with the last video frame if video was active.
                updateCell(i, ((currentIndex == i)?videoFrame:false) & !stepDone);
            }
        }
    }

    @Override
    public void deleteTextures() {
        super.deleteTextures();
        clearLayer.release();
        spotlightLayer.release();
        vignetteLayer.release();
        overlayLayer.release();
        starLayer.release();
        quad.release();
        shadowLayer.release();
        int textures[] = {shadowTexture};
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }
}
