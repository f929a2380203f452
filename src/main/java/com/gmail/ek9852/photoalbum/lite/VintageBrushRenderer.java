/*
 * Renders a photo slideshow scene. A background quad is drawn first, then coloured strokes, mask
 * strokes and photo layers, and finally a paper texture blended over the whole frame. loadTextures
 * builds the drawers, the shared quad buffer, the textures and every scene node, and then
 * resetScene places the camera and schedules the first animation. Each render advances the
 * timeline, rebuilds viewMatrix from the timeline's camera values and draws. Every draw reuses the
 * inherited tempMatrix and modelMatrix as scratch space for projection * view * model.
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

class VintageBrushRenderer extends BaseRenderer {
    public static String TAG = VintageBrushRenderer.class.getSimpleName();
    /**
     * RGB colours normalised to 0..1. layoutStrokes gives each coloured stroke one of them, picked
     * at random.
     */
    private static final float[][] PALETTE = {
            {241.0f / 255.0f, 156.0f / 255.0f, 187.0f / 255.0f},
            {255.0f / 255.0f, 255.0f / 255.0f, 0.0f / 255.0f},
            {128.0f / 255.0f, 192.0f / 255.0f, 222.0f / 255.0f},
            {154.0f / 255.0f, 205.0f / 255.0f, 50.0f / 255.0f},
            {171.0f / 255.0f, 39.0f / 255.0f, 79.0f / 255.0f}
    };
    /**
     * Four interleaved vertices of a unit quad centred at the origin, each stored as x, y, z, u,
     * v. The quad is drawn as a 4-vertex triangle fan.
     */
    private static final float[] QUAD_VERTICES = {
            -0.5f, 0.5f, 0.0f, 0.f, 0.f,
            -0.5f, -0.5f, 0.0f, 0.f, 1.f,
            0.5f, -0.5f, 0.0f, 1.f, 1.f,
            0.5f, 0.5f, 0.0f, 1.f, 0.f
    };
    /**
     * The photo slot being shown. Its layer is the parent of every stroke, and only its layer
     * samples video in a video frame.
     */
    int currentIndex;
    boolean wrapped;
    private int[] strokeTextures = new int[5];
    private int[] motionTexture = new int[1];
    private int paperTexture;
    private MotionMaskDrawer motionMaskDrawer;
    private VideoTextureDrawer layerDrawer;
    private ColoredBrushDrawer coloredBrushDrawer;
    private QuadRenderer quadProgram;
    private FloatBuffer vertexBuffer;
    private int backgroundTexture;
    /**
     * Camera z used when the scene is scheduled. setViewSize replaces it with 1.8 for landscape
     * views and 3.5 otherwise.
     */
    private float cameraDistance = 2.1f;
    /**
     * layoutStrokes splits each array in half, one half per axis. The 20 mask strokes give 10
     * slots per axis, and the 6 coloured strokes give 3.
     */
    BrushStroke[] strokes = new BrushStroke[20];
    ColoredBrushStroke[] coloredStrokes = new ColoredBrushStroke[6];
    SceneNode[] layers = new SceneNode[8];
    private SceneNode backgroundModel = new SceneNode();
    Timeline timeline = new Timeline();

    public VintageBrushRenderer(Context context, MasterRenderer renderer) {
        super(context, renderer, 8);
    }

    /**
     * In a video frame the layer draws the video texture with its transform. Otherwise the matrix
     * stays null and the photo texture is used.
     */
    private void drawLayer(int index, boolean videoFrame) {
        int texture = textures[index];
        float[] matrix = null;
        // Only in a video frame are the video texture and its transform matrix used; otherwise
        // matrix stays null.
        if (videoFrame) {
            matrix = video.getTransformMatrix();
            texture = video.getTextureId();
        }
        // The result is projection * view * model, so the two multiplies must stay in this order.
        float[] model = layers[index].computeMatrix();
        // viewMatrix holds the look-at from updateCamera, and projectionMatrix holds the perspective from
        // setViewSize. The result is projection * camera * model, so the order of the two
        // multiplies matters.
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, model, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        layerDrawer.draw(vertexBuffers[index], modelMatrix, texture, matrix);
    }

    /**
     * Camera position, target and up vector all come from the timeline, so advanceTimeline must
     * run first for the camera to reflect the current frame.
     */
    private void updateCamera(long delta) {
        float[] cameraPosition = timeline.getPosition();
        float[] cameraTarget = timeline.getDirection();
        float[] cameraUp = timeline.getUpVector();
        Matrix.setLookAtM(viewMatrix, 0,
                cameraPosition[0], cameraPosition[1], cameraPosition[2],
                cameraTarget[0], cameraTarget[1], cameraTarget[2],
                cameraUp[0], cameraUp[1], cameraUp[2]);
    }

    /**
     * Attaches every stroke to the current layer so that the strokes follow its transform. The
     * layer gets a random pose, and the camera, the strokes and two events are scheduled relative
     * to it.
     */
    void scheduleAnimation(SlideshowStepper step) {
        SceneNode current = layers[currentIndex];
        for (BrushStroke stroke : strokes) {
            stroke.setParent(current);
        }
        for (ColoredBrushStroke stroke : coloredStrokes) {
            stroke.setParent(current);
        }

        // A random tilt in the range -10 to 10 degrees. The translation below is within ±0.0625 on
        // x and y.
        float rotation = (random.nextFloat() - 0.5f) * 20.f;
        current.setScale(new float[]{1.f, 1.f, 1.f});
        current.setTranslation(new float[]{(random.nextFloat() - 0.5f) * 0.125f, (random.nextFloat() - 0.5f) * 0.125f, 0.f});
        current.setRotation(rotation, new float[]{0.f, 0.f, 1.f}, new float[]{0.f, 0.f, 0.f});
        current.show();
        float[] position = new float[3];
        current.getTranslation(position);
        // Keeps the camera over the layer's centre at cameraDistance, aimed at the layer in the z
        // = 0 plane. The negated layer rotation is passed as both the start and end values.
        timeline.scheduleMove(2500, 250, 5,
                new float[]{position[0], position[1], cameraDistance},
                new float[]{position[0], position[1], cameraDistance},
                new float[]{position[0], position[1], 0},
                new float[]{position[0], position[1], 0},
                -rotation, -rotation);

        // Every stroke starts between 1000 and 5999 ms and lasts between 1000 and 1499 ms, so the
        // last stroke ends by 7498 ms at most.
        layoutStrokes(false, 1000, 5000, 1000, 500);
        layoutStrokes(true, 1000, 5000, 1000, 500);
        // At 5000 ms a video item starts playing. After a further getStayDuration() ms the stepper
        // is fired.
        timeline.scheduleEvent(0, 5000, new StrokeFinishListener(this));
        timeline.scheduleEvent(1, 5000 + getStayDuration(), step);
    }

    /**
     * Coloured strokes are drawn first, then mask strokes, then layers. In a video frame, only the
     * current layer uses video.
     */
    private void drawStrokes(boolean videoFrame) {
        // Each stroke's model is multiplied into modelMatrix just before its own draw, because
        // modelMatrix is overwritten on every pass.
        for (ColoredBrushStroke stroke : coloredStrokes) {
            if (stroke.isVisible()) {
                float fadeIn = stroke.getFadeIn();
                float fadeOut = stroke.getFadeOut();
                float[] model = stroke.computeMatrix();
                int front = stroke.getFrontTexture();
                int back = stroke.getBackTexture();
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, model, 0);
                Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                coloredBrushDrawer.draw(vertexBuffer, modelMatrix, stroke.getColor(), fadeIn, back, fadeOut, front);
            }
        }

        for (BrushStroke stroke : strokes) {
            if (stroke.isVisible()) {
                float fadeIn = stroke.getFadeIn();
                float fadeOut = stroke.getFadeOut();
                float[] model = stroke.computeMatrix();
                int front = stroke.getFrontTexture();
                int back = stroke.getBackTexture();
                Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, model, 0);
                Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
                motionMaskDrawer.draw(vertexBuffer, modelMatrix, fadeIn, back, fadeOut, front);
            }
        }

        // Layers are drawn after the strokes, and only visible ones are drawn. Only the layer at
        // currentIndex can receive the video frame.
        for (int i = 0; i < layers.length; i++) {
            if (!layers[i].isVisible()) continue;
            drawLayer(i, i == currentIndex && videoFrame);
        }
    }

    /**
     * Gives each stroke a segment that joins a random slot on one edge of the photo to a random
     * end point on the opposite edge. Slots and end points are drawn from lists without
     * replacement, so no slot repeats on an axis.
     */
    private void layoutStrokes(boolean colorStrokes, long delayMin, int delayRange, long durationMin, int durationRange) {
        BrushStroke[] targets = colorStrokes ? coloredStrokes : strokes;
        int strokeCount = targets.length / 2;
        List<Integer> horizontalSlots = new ArrayList<>(strokeCount);
        List<Integer> horizontalEndPoints = new ArrayList<>(strokeCount);
        List<Integer> verticalSlots = new ArrayList<>(strokeCount);
        List<Integer> verticalEndPoints = new ArrayList<>(strokeCount);

        for (int i = 0; i < strokeCount; i++) {
            horizontalSlots.add(i);
            horizontalEndPoints.add(i);
            verticalSlots.add(i);
            verticalEndPoints.add(i);
        }
        int progIndex = currentIndex;
        float progScaleX = getWidthScale(progIndex);
        float progScaleY = getHeightScale(progIndex);
        // each stroke runs from a random slot to a random end point along one side of the photo
        for (BrushStroke stroke : targets) {
            float sx;
            float sy;
            float tx;
            float ty;
            float rz;
            int slot;
            int endPoint;
            // Once one axis list is empty the other axis is forced. Each list starts with
            // targets.length / 2 entries, so each axis is used exactly that many times.
            boolean horizontal = horizontalSlots.isEmpty() ? true : verticalSlots.isEmpty() ? false : !random.nextBoolean();
            if (horizontal) {
                // size is read before the slot is removed, which keeps it valid for the end-point
                // list, since that list still has the same length.
                int size = verticalSlots.size();
                int index = random.nextInt(size);
                slot = verticalSlots.get(index);
                verticalSlots.remove(index);
                index = random.nextInt(size);
                endPoint = verticalEndPoints.get(index);
                verticalEndPoints.remove(index);

                // This branch measures along x. With strokeCount 10, progScaleX 1.5 and slot 3
                // plus a fraction of 0.5, min = 3.5 / 10 * 1.5 = 0.525. Clamping keeps it inside
                // [progScaleY/16, progScaleX - progScaleY/16].
                float min = ((float) slot + random.nextFloat()) / (float) strokeCount * progScaleX;
                float max = ((float) endPoint + random.nextFloat()) / (float) strokeCount * progScaleX;

                min = Math.max(progScaleY / 4.f / 2.f / 2.f, Math.min(progScaleX - progScaleY / 4.f / 2.f / 2.f, min));
                max = Math.max(progScaleY / 4.f / 2.f / 2.f, Math.min(progScaleX - progScaleY / 4.f / 2.f / 2.f, max));

                // radian is the segment's angle to the edge. If |max - min| = progScaleY = 1, then
                // radian = π/4, sin is about 0.707 and tan is 1, so sx = 1.414 / 1.25, about 1.13.
                // If max equals min, radian is π/2 and sx = progScaleY.
                double radian = Math.atan(progScaleY / Math.abs(max - min));
                sx = progScaleY / (float) Math.sin(radian) / (0.25f / (float) Math.tan(radian) + 1.f);
                sy = sx / 4.f * progScaleX;

                // Converts the segment midpoint from 0..progScaleX into coordinates centred on the
                // photo.
                tx = (min + max - progScaleX) / 2.f;
                ty = 0;
                // Adding 90 makes a segment with no offset (max = min) run at 90 degrees. The
                // random extra 180 degrees reverses the stroke's direction.
                rz = (float) Math.atan((max - min) / progScaleY) * 180.f / 3.14f + 90.f;
                if (random.nextBoolean()) {
                    rz += 180;
                }
            } else {
                int size = horizontalSlots.size();
                int index = random.nextInt(size);
                slot = horizontalSlots.get(index);
                horizontalSlots.remove(index);
                index = random.nextInt(size);
                endPoint = horizontalEndPoints.get(index);
                horizontalEndPoints.remove(index);
                float min = ((float) slot + random.nextFloat()) / (float) strokeCount * progScaleY;
                float max = ((float) endPoint + random.nextFloat()) / (float) strokeCount * progScaleY;

                min = Math.max(progScaleX / 4.f / 2.f / 2.f, Math.min(progScaleY - progScaleX / 4.f / 2.f / 2.f, min));
                max = Math.max(progScaleX / 4.f / 2.f / 2.f, Math.min(progScaleY - progScaleX / 4.f / 2.f / 2.f, max));

                double radian = Math.atan(progScaleX / Math.abs(max - min));
                sx = progScaleX / (float) Math.sin(radian) / (0.25f / (float) Math.tan(radian) + 1.f);
                sy = sx / 4.f * progScaleY;

                tx = 0;
                ty = (min + max - progScaleY) / 2.f;
                rz = (float) Math.atan((max - min) / progScaleX) * 180.f / 3.14f + 0.f;
                if (random.nextBoolean()) {
                    rz += 180;
                }
            }
            if (!colorStrokes) {
                stroke.setScale(new float[]{sx, sy, 1.f});
            } else {
                // Coloured strokes are enlarged 1.2 times compared with mask strokes of the same
                // layout.
                stroke.setScale(new float[]{sx * 1.2f, sy * 1.2f, 1.f});
            }
            stroke.setTranslation(new float[]{tx, ty, 0.f});
            stroke.setRotation(rz, new float[]{0.f, 0.f, 1.f}, new float[]{0.f, 0.f, 0.f});

            stroke.show();
            stroke.setBackTexture(motionTexture[random.nextInt(motionTexture.length)]);
            stroke.setFrontTexture(strokeTextures[random.nextInt(strokeTextures.length)]);
            stroke.setFadeIn(0.f);
            stroke.setFadeOut(1.f);
            if (colorStrokes) {
                ((ColoredBrushStroke) stroke).setColor(PALETTE[random.nextInt(PALETTE.length)]);
            }

            // For example, with delayMin 1000 and a draw of 2300, the stroke starts at 3300.
            // Adding a duration of 1000 + 120 gives an endTime of 4420.
            long startTime = delayMin + random.nextInt(delayRange);
            long endTime = startTime + durationMin + random.nextInt(durationRange);

            timeline.scheduleProgress(0, endTime - startTime, startTime, stroke);
        }
    }

    private void advanceTimeline(long delta) {
        timeline.advance(delta);
    }

    /**
     * Needs a current GL context, because the drawers compile shaders and the loaders create
     * textures. Every stroke and layer node must exist before scheduleAnimation, which calls
     * setParent on all of them.
     */
    private void initResources() {
        coloredBrushDrawer = new ColoredBrushDrawer(this);
        coloredBrushDrawer.init();
        motionMaskDrawer = new MotionMaskDrawer(this);
        motionMaskDrawer.init();
        layerDrawer = new VideoTextureDrawer(this);
        layerDrawer.init();
        quadProgram = new QuadRenderer();
        quadProgram.init();

        // A direct buffer in native byte order holds the quad for GL. position(0) rewinds the
        // buffer after put, so reads start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES).position(0);

        currentIndex = 0;

        strokeTextures[0] = loadPngTexture(R.raw.stroke_1, GLES20.GL_ALPHA);
        strokeTextures[1] = loadPngTexture(R.raw.stroke_2, GLES20.GL_ALPHA);
        strokeTextures[2] = loadPngTexture(R.raw.stroke_3, GLES20.GL_ALPHA);
        strokeTextures[3] = loadPngTexture(R.raw.stroke_4, GLES20.GL_ALPHA);
        strokeTextures[4] = loadPngTexture(R.raw.stroke_5, GLES20.GL_ALPHA);
        motionTexture[0] = loadPngTexture(R.raw.stroke_motion, GLES20.GL_ALPHA);
        backgroundTexture = loadEtc1Texture(R.raw.vintage_background, GLES20.GL_CLAMP_TO_EDGE);
        paperTexture = loadBitmapTexture(R.raw.watercolor_paper_texture, GLES20.GL_CLAMP_TO_EDGE);

        for (int i = 0; i < layers.length; i++) {
            layers[i] = new SceneNode();
        }

        for (int i = 0; i < strokes.length; i++) {
            strokes[i] = new BrushStroke(this);
        }
        for (int i = 0; i < coloredStrokes.length; i++) {
            coloredStrokes[i] = new ColoredBrushStroke(this);
        }
    }

    private void resetScene() {
        // Puts the camera at (0, 0, cameraDistance), looking at the origin with y up. The
        // background quad is scaled to 2 by 2.
        int photoCount = currentIndex;
        timeline.setRotation((random.nextFloat() - 0.5f) * 20.f);
        timeline.setPosition(new float[]{0.f, 0.f, cameraDistance});
        timeline.setUp(new float[]{0.f, 1.f, 0.f});
        timeline.setDirection(new float[]{0.f, 0.f, 0.f});
        backgroundModel.setScale(new float[]{2.f, 2.f, 1.f});
        backgroundModel.setTranslation(new float[]{0.f, 0.f, 0.f});
        backgroundModel.show();
        timeline.setPositionTween(0.05f, new float[]{0.f, 0.f, 0.5f});
        scheduleAnimation(new SlideshowStepper(this));
    }

    @Override
    public void loadTextures() {
        // Order matters: resetScene schedules work on nodes that initResources creates.
        super.loadTextures();
        initResources();
        resetScene();
    }

    @Override
    public void setViewSize(int width, int height) {
        super.setViewSize(width, height);
        // Sets a 25 degree vertical field of view with the view's aspect ratio, a near plane of
        // 0.1 and a far plane of 20. For example, 1920 by 1080 gives an aspect of about 1.78 and a
        // cameraDistance of 1.8.
        Matrix.perspectiveM(projectionMatrix, 0, 25.f, (float) width / (float) height, 0.1f, 20.f);
        if (width > height) {
            cameraDistance = 1.8f;
        } else {
            cameraDistance = 3.5f;
        }
    }

    @Override
    public void render(long delta, boolean videoFrame) {

        // Clears to white with alpha 0, and also clears depth, before each frame.
        GLES20.glClearColor(1.f, 1.f, 1.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        advanceTimeline(delta);
        updateCamera(delta);

        // Depth testing and culling are off, so the draw order below alone decides what ends up on
        // top.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        drawPaper();
        drawStrokes(videoFrame);
        drawBackground();
    }

    private void drawBackground() {
        float[] modelMatrix = backgroundModel.computeMatrix();
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(this.modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        // ONE, ONE_MINUS_SRC_ALPHA adds the source to the destination scaled by (1 - source
        // alpha). Drawn last, this quad with paperTexture lies over everything already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        quadProgram.draw(vertexBuffer, GLES20.GL_TRIANGLE_FAN, 4, this.modelMatrix, paperTexture, null);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void drawPaper() {
        float[] modelMatrix = backgroundModel.computeMatrix();
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(this.modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        // Writes colour but not alpha, so destination alpha keeps the cleared value of 0 while
        // backgroundTexture fills the quad.
        GLES20.glColorMask(true, true, true, false);
        quadProgram.draw(vertexBuffer, GLES20.GL_TRIANGLE_FAN, 4, this.modelMatrix, backgroundTexture, null);
        GLES20.glColorMask(true, true, true, true);
    }

    @Override
    public void deleteTextures() {
        // Releases the four programs and then deletes the eight textures this class loaded itself.
        super.deleteTextures();
        coloredBrushDrawer.release();
        motionMaskDrawer.release();
        layerDrawer.release();
        quadProgram.release();
        int[] textures = new int[]{backgroundTexture, paperTexture};
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteTextures(strokeTextures.length, strokeTextures, 0);
        GLES20.glDeleteTextures(motionTexture.length, motionTexture, 0);
    }
}
