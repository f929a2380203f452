/*
 * Draws a photo transition in which a row of 12 vertical strips, two units wide and one tall,
 * bounce and turn about the Y axis over a tiled background. Each strip's first face shows the
 * current photo and its opposite face the previous one. loadTextures builds the GL objects and the
 * intro timeline. render advances the shared Timeline, sets the look-at camera and draws. Each
 * frame first draws slightly enlarged strips into a half-size offscreen texture handed to
 * depthBinder, then draws them blended. setViewSize must come before loadTextures, since the
 * offscreen texture size and the camera distance come from it.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class VerticalStripsRenderer extends BaseRenderer {
    public static String rendererName = "VerticalStripsRenderer";
    
    /**
     * Five floats per corner: the x, y and z of a 40-unit square at z = 0, then a pair running 0
     * to 40 that repeats the GL_REPEAT background texture loaded in initScene.
     */
    private static final float [] stripVertices = new float [] { -20.0f, 20.0f, 0.0f, 0.0f, 0.0f, -20.0f, -20.0f, 0.0f, 0.0f, 40.0f, 20.0f, -20.0f, 0.0f, 40.0f, 40.0f, 20.0f, 20.0f, 0.0f, 40.0f, 0.0f };
    
    /**
     * One animation per strip; index i also fixes the strip's slot in the row and its block in the
     * UV buffers.
     */
    private BounceAnimation [] strips;
    /**
     * Holds the strip animations, the camera pose and the scheduled photo and slideshow events;
     * render advances it once per frame.
     */
    Timeline timeline;
    int currentIndex;
    boolean wrapped;
    private FloatBuffer backgroundVertices;
    private FadeShaderProgram stripDrawer;
    private QuadRenderer backgroundDrawer;
    private EdgeFadeProgram quadDrawer;
    private GaussianBlurFilter depthBinder;
    /**
     * quadBuffer holds the strip geometry. The two strip buffers hold per-strip texture
     * coordinates, firstStripBuffer for the current photo and secondStripBuffer for the previous
     * one.
     */
    private int quadBuffer;
    private int firstStripBuffer;
    private int secondStripBuffer;
    private int backgroundTexture;
    private int depthTexture;
    private int framebuffer;
    /**
     * Chosen by setViewSize but copied into the timeline only by setupTimeline, so a later resize
     * moves the camera only when setupTimeline runs again.
     */
    private float cameraDistance;
    
    public VerticalStripsRenderer(final Context context, final SceneConfig config) {
        // drawScene and updateStripBuffers step back through texture slots modulo 9, the same
        // count passed here.
        super(context, config, 9);
        strips = new BounceAnimation [12];
        timeline = new Timeline();
    }
    
    /**
     * The timeline direction goes to setLookAtM as the target point, not as a vector;
     * setupTimeline sets it to the origin, the centre of the strip row.
     */
    private void updateCamera(final long delta) {
        final float [] position = timeline.getPosition();
        final float [] direction = timeline.getDirection();
        final float [] up = timeline.getUpVector();
        // viewMatrix holds this look-at camera; projectionMatrix holds the perspective set in
        // setViewSize.
        Matrix.setLookAtM(viewMatrix, 0, position[0], position[1], position[2], direction[0], direction[1], direction[2], up[0], up[1], up[2]);
    }
    
    // Lets the slideshow tick schedule the next transition
    static void scheduleNextTimeline(final VerticalStripsRenderer renderer, final SlideshowTimerTick slideshowTimerTick, final long stayDuration) {
        renderer.buildTimeline(slideshowTimerTick, stayDuration);
    }
    
    /**
     * clearEvents drops anything still queued, so each call schedules a single transition. The UVs
     * are recomputed from the current and previous slots' scales before any strip turns.
     */
    private void buildTimeline(final SlideshowTimerTick slideshowTimerTick, final long stayDuration) {
        timeline.clearEvents();
        updateStripBuffers();
        for (int i = 0; i < strips.length; ++i) {
            // At -180 degrees each strip's second quad, carrying the previous photo, faces the
            // camera; the turn to 0 brings the first quad, with the current photo, forward.
            strips[i].setRotation(-180.0f, new float[] { 0.0f, 1.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f });
            strips[i].setAmplitude(0.1f + random.nextFloat() * 0.05f);
            // Example: stayDuration 3000 and random 500 give a delay of 3500. The turn then starts
            // between 7800 and 8199 ms and ends 600 ms later, and the second progress and scale
            // phase starts at 8050.
            final long delay = stayDuration + random.nextInt(1000);
            timeline.scheduleProgress(1, 4500L, delay, strips[i]);
            timeline.scheduleScale(strips[i], 2500L, delay, 4, new float[] { 0.8f, 0.8f, 0.8f });
            timeline.scheduleRotation(strips[i], 600L, delay + 4300L + random.nextInt(400), 7, 0.0f, new float[] { 0.0f, 1.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f });
            timeline.scheduleProgress(0, 4500L, delay + 4550L, strips[i]);
            timeline.scheduleScale(strips[i], 2500L, delay + 4550L, 3, new float[] { 1.0f, 1.0f, 1.0f });
        }
        // PhotoStartTick is scheduled at 4500 ms and the passed tick at 5100 ms plus
        // getStayDuration plus stayDuration.
        timeline.scheduleEvent(0, 4500L, new PhotoStartTick(this));
        timeline.scheduleEvent(1, 5100L + this.getStayDuration() + stayDuration, slideshowTimerTick);
    }
    
    /**
     * Clears to white and draws the background. Next it renders the offscreen pass and hands it to
     * depthBinder, then draws every strip's first quad followed by every second quad. When
     * videoFrame is true, the first quads sample the video texture through its transform instead
     * of the current slot.
     */
    private void drawScene(final boolean videoFrame) {
        float [] uvTransform = null;
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Adding 9 keeps the operand non-negative, so slot 0 steps back to 8.
        final int prevIndex = (currentIndex - 1 + 9) % 9;
        final int prevTexture = textures[prevIndex];
        int curTexture = textures[currentIndex];
        if (videoFrame) {
            uvTransform = video.getTransformMatrix();
            curTexture = video.getTextureId();
        }
        drawBackground();
        // Identity in column-major order. Element 13 is the Y translation, which each strip sets
        // from getValue to shift it vertically.
        final float[] depthProjection = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        // Enlarges x and y by 5 percent, for the offscreen pass only.
        final float[] scaleMatrix = { 1.05f, 0.0f, 0.0f, 0.0f, 0.0f, 1.05f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        // First pass: render slightly enlarged strips into the half-size offscreen texture
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, depthTexture, 0);
        GLES20.glViewport(0, 0, viewWidth / 2, viewHeight / 2);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // The clear is transparent black, so offscreen texels outside the strips have alpha 0.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The two quads of a strip have opposite winding, so back-face culling leaves only the one
        // facing the camera.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        for (final BounceAnimation bounceAnimation : strips) {
            if (bounceAnimation.isVisible()) {
                depthProjection[13] = bounceAnimation.getValue();
                final float[] localMatrix = bounceAnimation.computeMatrix();
                // Chain: projection × view × Y shift × scale × strip local. The two face passes
                // below repeat it without the scale.
                Matrix.multiplyMM(tempMatrix, 0, scaleMatrix, 0, localMatrix, 0);
                Matrix.multiplyMM(modelMatrix, 0, depthProjection, 0, tempMatrix, 0);
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                // getStep is the strip's start in the UV buffers, set to i * 8 by setupTimeline.
                quadDrawer.draw(1.1f, quadBuffer, 0, firstStripBuffer, bounceAnimation.getStep(), GLES20.GL_TRIANGLE_FAN, 4, modelMatrix);
                quadDrawer.draw(1.1f, quadBuffer, 12, secondStripBuffer, bounceAnimation.getStep(), GLES20.GL_TRIANGLE_FAN, 4, modelMatrix);
            }
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // The offscreen result goes to depthBinder before the visible faces are drawn.
        depthBinder.apply(depthTexture);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        final float[] axis = new float[3];
        final float[] angle = new float[3];
        // Front faces show the current photo
        for (final BounceAnimation strip : strips) {
            if (strip.isVisible()) {
                depthProjection[13] = strip.getValue();
                final float[] localMatrix = strip.computeMatrix();
                final float rotation = strip.getRotation(axis, angle);
                Matrix.multiplyMM(modelMatrix, 0, depthProjection, 0, localMatrix, 0);
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                // Quad floats 0 to 11 are the front face with the current photo. The UV transform
                // is set only when the frame comes from video.
                stripDrawer.draw(rotation, 1.1f, quadBuffer, 0, firstStripBuffer, strip.getStep(), GLES20.GL_TRIANGLE_FAN, 4, modelMatrix, curTexture, uvTransform);
            }
        }
        // Back faces show the previous photo
        for (final BounceAnimation strip : strips) {
            if (strip.isVisible()) {
                depthProjection[13] = strip.getValue();
                final float[] localMatrix = strip.computeMatrix();
                final float rotation = strip.getRotation(axis, angle);
                Matrix.multiplyMM(modelMatrix, 0, depthProjection, 0, localMatrix, 0);
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                // The UV transform is null here because the previous photo always comes from a
                // texture slot, never from video.
                stripDrawer.draw(rotation, 1.1f, quadBuffer, 12, secondStripBuffer, strip.getStep(), GLES20.GL_TRIANGLE_FAN, 4, modelMatrix, prevTexture, null);
            }
        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
    
    private void advanceTimeline(final long delta) {
        timeline.advance(delta);
    }
    
    /**
     * Creates the shared geometry buffer and two dynamic UV buffers. quadBuffer is filled once;
     * the UV buffers get only storage here.
     */
    private void createBuffers() {
        final int[] buffers = new int[3];
        GLES20.glGenBuffers(3, buffers, 0);
        quadBuffer = buffers[0];
        firstStripBuffer = buffers[1];
        secondStripBuffer = buffers[2];
        // Eight x, y, z vertices. Floats 0 to 11 form a 1/6 by 1 rectangle wound counter-clockwise
        // as seen from +z, and floats 12 to 23 form the same rectangle wound the other way, so
        // culling shows one quad per side.
        final float[] buffer = { -0.083333336f, 0.5f, 0.0f, -0.083333336f, -0.5f, 0.0f, 0.083333336f, -0.5f, 0.0f, 0.083333336f, 0.5f, 0.0f, 0.083333336f, 0.5f, 0.0f, 0.083333336f, -0.5f, 0.0f, -0.083333336f, -0.5f, 0.0f, -0.083333336f, 0.5f, 0.0f };
        final FloatBuffer floatBuffer = ByteBuffer.allocateDirect(buffer.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floatBuffer.put(buffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadBuffer);
        // put left the position at the end, so it is rewound before the upload reads it.
        floatBuffer.position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.length * 4, floatBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, secondStripBuffer);
        // 384 bytes = 12 strips × 4 vertices × 2 floats × 4 bytes; updateStripBuffers fills it.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 384, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, firstStripBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 384, null, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    
    // Fills the texture coordinates of each strip for the previous and current photo
    private void updateStripBuffers() {
        // One 384-byte direct buffer serves both uploads; the flip after each fill sets the limit
        // to the 96 floats written.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(384).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The second buffer takes the previous slot's scales, matching prevTexture in drawScene.
        final float widthScale = this.getWidthScale((currentIndex - 1 + 9) % 9);
        // Across the row, u runs from 0.5 - aspect to 0.5 + aspect, and each strip takes a sixth
        // of aspect. With aspect 0.5 the row covers u 0 to 1 exactly and strip 0 spans 0 to 1/12.
        final float aspect = this.getHeightScale((currentIndex - 1 + 9) % 9) / widthScale;
        final float left = -2.0f / 2;
        for (int i = 0; i < 12; ++i) {
            // Vertex order follows the quad: left edge top (v 0) and bottom (v -1), then right
            // edge bottom and top. Because the second quad lists x in reverse with the same UVs, a
            // strip turned by 180 degrees shows its image unmirrored.
            buffer.put((0.5f + (i * 0.16666667f + left) * aspect));
            buffer.put(0.0f);
            buffer.put((0.5f + (i * 0.16666667f + left) * aspect));
            buffer.put(-1.0f);
            buffer.put((0.5f + ((i + 1) * 0.16666667f + left) * aspect));
            buffer.put(-1.0f);
            buffer.put((0.5f + ((i + 1) * 0.16666667f + left) * aspect));
            buffer.put(0.0f);
        }
        buffer.flip();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, secondStripBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buffer.limit() * 4, buffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // The position is rewound for the second fill. The limit stays at 96 from the flip, which
        // is exactly what the loop writes.
        buffer.position(0);
        // The first buffer takes the current slot's scales, matching curTexture in drawScene.
        final float currentWidthScale = this.getWidthScale(currentIndex);
        final float currentAspect = this.getHeightScale(currentIndex) / currentWidthScale;
        final float currentLeft = -2.0f / 2;
        for (int j = 0; j < 12; ++j) {
            buffer.put((0.5f + (j * 0.16666667f + currentLeft) * currentAspect));
            buffer.put(0.0f);
            buffer.put((0.5f + (j * 0.16666667f + currentLeft) * currentAspect));
            buffer.put(-1.0f);
            buffer.put((0.5f + ((j + 1) * 0.16666667f + currentLeft) * currentAspect));
            buffer.put(-1.0f);
            buffer.put((0.5f + ((j + 1) * 0.16666667f + currentLeft) * currentAspect));
            buffer.put(0.0f);
        }
        buffer.flip();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, firstStripBuffer);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, buffer.limit() * 4, buffer);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    
    /**
     * Creates the four programs, the background vertices and texture, the 12 strip animations, the
     * offscreen target and the vertex buffers; setupTimeline relies on the strips made here.
     */
    private void initScene() {
        (depthBinder = new GaussianBlurFilter(this)).init();
        (quadDrawer = new EdgeFadeProgram(this)).init();
        (backgroundDrawer = new QuadRenderer()).init();
        (stripDrawer = new FadeShaderProgram(this)).init();
        backgroundVertices = ByteBuffer.allocateDirect(VerticalStripsRenderer.stripVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        backgroundVertices.put(VerticalStripsRenderer.stripVertices).position(0);
        backgroundTexture = loadBitmapTexture(R.raw.vstrip_bg, GLES20.GL_REPEAT);
        for (int i = 0; i < strips.length; ++i) {
            strips[i] = new BounceAnimation(this);
        }
        this.createDepthTexture();
        this.createBuffers();
    }
    
    /**
     * Allocates an RGBA texture at half the view size with no initial data and attaches it to a
     * new framebuffer. If the framebuffer is incomplete, it throws a RuntimeException carrying the
     * status.
     */
    private void createDepthTexture() {
        final int[] buffers = new int[1];
        GLES20.glGenTextures(1, buffers, 0);
        depthTexture = buffers[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, viewWidth / 2, viewHeight / 2, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("depth texture");
        // A half-view-size texture is generally not a power of two, and OpenGL ES 2.0 needs
        // clamp-to-edge and a non-mipmap filter for such a texture to be complete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, buffers, 0);
        framebuffer = buffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, depthTexture, 0);
        final int glCheckFramebufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (glCheckFramebufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("failed to make complete framebuffer object " + glCheckFramebufferStatus);
        }
        video.finishTexture();
    }
    
    /**
     * Schedules the intro. Each strip starts hidden, edge-on at -90 degrees and scaled to 0.8.
     * After 700 ms plus up to 999 ms it becomes visible, turns to 0 over 300 ms and grows back to
     * 1.0 over 2500 ms.
     */
    private void setupTimeline() {
        timeline.setRotation(0.0f);
        // The camera sits on the z axis at the distance from setViewSize, looking at the origin
        // with Y up.
        timeline.setPosition(new float[] { 0.0f, 0.0f, cameraDistance });
        timeline.setUp(new float[] { 0.0f, 1.0f, 0.0f });
        timeline.setDirection(new float[] { 0.0f, 0.0f, 0.0f });
        final float[] pos = new float[3];
        for (int i = 0; i < strips.length; ++i) {
            // Strip i's UV block starts at i * 8, the 8 floats per strip that updateStripBuffers
            // writes.
            strips[i].setStep(i * 8);
            // Centres at -1 + i/6 + 1/12: strip 0 at about -0.917 and strip 11 at about 0.917, so
            // the 1/6-wide strips tile x from -1 to 1.
            pos[0] = -1.0f + i * 0.16666667f + 0.083333336f;
            pos[1] = 0.0f;
            pos[2] = 0.0f;
            strips[i].setTranslation(pos);
            strips[i].setScale(new float[] { 0.8f, 0.8f, 0.8f });
            strips[i].hide();
            strips[i].setRotation(-90.0f, new float[] { 0.0f, 1.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f });
            strips[i].setAmplitude(0.1f + random.nextFloat() * 0.05f);
            final long delay = 700L + random.nextInt(1000);
            timeline.scheduleProgress(0, 4500L, delay, strips[i]);
            timeline.scheduleRotation(strips[i], 300L, delay, 3, 0.0f, new float[] { 0.0f, 1.0f, 0.0f }, new float[] { 0.0f, 0.0f, 0.0f });
            timeline.scheduleFlag(strips[i], delay, true);
            timeline.scheduleScale(strips[i], 2500L, delay, 3, new float[] { 1.0f, 1.0f, 1.0f });
        }
        this.updateStripBuffers();
        // PhotoRepeatTick at 700 ms; the first SlideshowTimerTick at 700 ms plus getStayDuration
        // plus 2000 ms.
        timeline.scheduleEvent(0, 700L, new PhotoRepeatTick(this));
        timeline.scheduleEvent(1, 700L + this.getStayDuration() + 2000L, new SlideshowTimerTick(this));
    }
    
    private void drawBackground() {
        // The background has no model transform, so it stays fixed while the strips move.
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        backgroundDrawer.draw(backgroundVertices, GLES20.GL_TRIANGLE_FAN, 4, modelMatrix, backgroundTexture, null);
    }
    
    /**
     * Base textures come first, then the GL objects, then the timeline, which needs the strips and
     * buffers from initScene.
     */
    @Override
    public void loadTextures() {
        super.loadTextures();
        this.initScene();
        this.setupTimeline();
    }
    
    @Override
    public void setViewSize(final int width, final int height) {
        super.setViewSize(width, height);
        // A 25 degree vertical field of view: at distance 3.5 it spans about 1.55 units
        // vertically, and at 5.5 about 2.44, both covering the one-unit strip height.
        Matrix.perspectiveM(projectionMatrix, 0, 25.0f, width / (float)height, 0.1f, 20.0f);
        // Square views take the portrait distance.
        if (width > height) {
            cameraDistance = 3.5f;
        }
        else {
            cameraDistance = 5.5f;
        }
    }
    
    @Override
    public void render(final long delta, final boolean videoFrame) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The timeline advances before the camera update and the draw, so each frame shows the
        // state at the new time.
        this.advanceTimeline(delta);
        this.updateCamera(delta);
        this.drawScene(videoFrame);
    }
    
    /**
     * Releases the programs and the GL objects from initScene, createDepthTexture and
     * createBuffers; the counts 2, 1 and 3 match the arrays passed.
     */
    @Override
    public void deleteTextures() {
        super.deleteTextures();
        stripDrawer.release();
        backgroundDrawer.release();
        quadDrawer.release();
        depthBinder.release();
        GLES20.glDeleteTextures(2, new int[] { backgroundTexture, depthTexture }, 0);
        GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
        GLES20.glDeleteBuffers(3, new int[] { quadBuffer, secondStripBuffer, firstStripBuffer }, 0);
    }
}
