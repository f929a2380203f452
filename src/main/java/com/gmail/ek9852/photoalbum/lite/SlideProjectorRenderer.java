package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * Image viewer that displays several images and transitions between them every few seconds with
 * panning and zooming. Does not do any work on that actual image, only draws the images on the
 * display as textures.
 */
class SlideProjectorRenderer extends BaseRenderer {
    public static String TAG = "SlideProjectorRenderer";
    /**
     * One scene node per photo, matching the 9 passed to the base class.
     */
    private SceneNode[] slides = new SceneNode[9]; // Each draw element
    Timeline timeline;

    // Scene node whose translation holds the current scroll position of the film strip.
    private SceneNode scroller = new SceneNode();
    // Vertex positions and texture coordinates for the quad of each slide:
    private FloatBuffer[] texCoordBuffers;
    // How many times to repeat each slide, so there's multiple slides per image:
    private int[] slideCounts = new int[9];
    /**
     * Slides of the current photo not yet scrolled past. It is added to the next advance so
     * scrolling lands in the next photo's run.
     */
    private int remainingCount = 0;
    // Mapping between slide ID and actual bitmap index:
    private int[] slideOwners;
    // Color curve index of each slide:
    private int[] imageIndices;
    // Index of the photo currently shown.
    int currentSlide;
    boolean completedCycle;
    // Current alpha of front photo, to transition between slide images.
    float currentAlpha;
    float blendAlpha; // Current blend amount for front photo, to transition between slide images.
    private ColorCurvesRenderer imageProgram;
    private QuadRenderer overlayProgram; 
    private BlurProgram blurProgram;
    private FloatBuffer[] spareBuffers = new FloatBuffer[9];
    private FloatBuffer quadBuffer;
    private int filmTexture;
    private int whiteTexture;
    private int frameTexture;
    private int framebuffer;
    private int depthBuffer;
    private float lastScroll;
    private int scrollPosition;
    private float cameraZ;

    // Dimensions of positioned slides:
    private static final float QUAD_WIDTH = 1.0f;
    /**
     * 0.5625 is 9/16, so a slide is 16:9.
     */
    private static final float QUAD_HEIGHT = 0.5625f;
    
    private static final float HALF_QUAD_WIDTH = QUAD_WIDTH / 2.0f;
    private static final float HALF_QUAD_HEIGHT = QUAD_HEIGHT / 2.0f;
    // Height to width ratio of a slide:
    private static final float QUAD_ASPECT = QUAD_HEIGHT / QUAD_WIDTH;
    /**
     * Only names are generated here, so a GL context must be current. Texture and depth storage
     * are sized later in setViewSize.
     */
    public SlideProjectorRenderer(Context context, SceneConfig cfg) {
        super(context, cfg, 9);
        timeline = new Timeline();
        int[] tempInt = new int[1];
        glGenTextures(1, tempInt, 0);
        this.frameTexture = tempInt[0];
        
        glGenRenderbuffers(1, tempInt, 0);
        this.depthBuffer = tempInt[0];

        glGenFramebuffers(1, tempInt, 0);
        this.framebuffer = tempInt[0];
    }

    /**
     * Builds the look-at matrix from the camera state the timeline animates.
     */
    private void updateCamera(long delta) {
        float[] pos = timeline.getPosition();
        float[] dir = timeline.getDirection();
        float[] up = timeline.getUpVector();
        Matrix.setLookAtM(viewMatrix, 0, 
                pos[0], pos[1], pos[2],
                dir[0], dir[1], dir[2],
                up[0], up[1], up[2]);
    }

    /**
     * Randomize next slide, position and animation settings.
     */
    void scheduleSlide(SlideSequenceListener listener, long animationOffset) {
        float[] slideCenter = new float[3];
        // Set the scroll position to the next slide's position.
        int newSlush = random.nextInt(slideCounts[currentSlide]);
        int oldRemaining = remainingCount;
        remainingCount = slideCounts[currentSlide] - newSlush;
        currentAlpha = 1.0f;
        scrollPosition += oldRemaining + newSlush;
        // Keep the scroll position bounded so it doesn't become a precision problem when running for
        // a long time.
        if (scrollPosition >= slideOwners.length) {
            scrollPosition %= slideOwners.length;
            lastScroll -= slideOwners.length;
            scroller.getTranslation(slideCenter);
            slideCenter[1] -= slideOwners.length;
            scroller.setTranslation(slideCenter);
        }

        slideCenter[0] = 0;
        // First move to a point up to half a slide off target over 2500 ms, then settle on the
        // exact slide in 300 ms.
        slideCenter[1] = scrollPosition + (random.nextFloat() - 0.5f);
        slideCenter[2] = 0;
        timeline.scheduleTranslation(scroller, 0 + 2500, 0 + animationOffset, 
                7,
                slideCenter);
        slideCenter[1] = scrollPosition;
        timeline.scheduleTranslation(scroller, 300, 2500 + animationOffset, 
                7,
                slideCenter);
        // Count 1 reaches SlideSequenceListener once the stay duration after arrival has passed.
        timeline.scheduleEvent(1, 2500 + animationOffset + getStayDuration(), listener);
        // 100 ms after arrival the slide fades out while a white flash rises, both over 500 ms.
        // The flash falls back over 500 ms, starting 10 ms after it peaks.
        timeline.scheduleProgress(0, 500, 2500 + animationOffset + 100, 
                new InverseAlphaListener(this));
        // Starts loading the current photo at the moment the scroll settles.
        timeline.scheduleEvent(0, 2500 + animationOffset + 100, new SlideHoldListener(this));
        timeline.scheduleProgress(0, 500, 2500 + animationOffset + 100, 
                new BlendAlphaListener(this));
        timeline.scheduleProgress(0, 500, 2500 + animationOffset + 100 + 500 + 10,
                new InverseBlendAlphaListener(this));
        // Camera height is cameraZ lowered by up to 0.5.
        float height = cameraZ + -random.nextFloat() * 0.5f;
        timeline.scheduleMove(100, 2500 + animationOffset + 100 + 500 + 500 + 10 + 500, 
                7,
                new float[]{0, 0, height},
                new float[]{0, 0, height},
                new float[]{0, 0, 0},
                new float[]{0, 0, 0},
                0, 0);
    }
    
    /**
     * Draws five slides centred on the scroller position. When the scroller moved this frame, they
     * are drawn offscreen and then blurred to the screen.
     */
    private void drawSlides(boolean videoFrame) {
        float[] slideCenter = new float[3];
        float[] mTmpMatrix = new float[16];
        scroller.getTranslation(slideCenter);
        // Draw partially transparent slides over, with a vertical offset depending on the
        // transitioning state:
        int firstSlide = (int) (slideCenter[1]);
        int heightSteps = 2;
        
        float currentScroll = slideCenter[1] - lastScroll;
        // Scrolling is measured against last frame's position, so a stationary strip skips the
        // offscreen pass.
        boolean scrolled = currentScroll != 0;
        
        // While scrolling, draw into the offscreen target so the frame can be blurred:
        if (scrolled) {
            bindOffscreenTarget();
            glClearColor(0, 0, 0, 1.0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }
        for (int i = -heightSteps; i <= heightSteps; i++) {
            // Example: -1 with 40 slides wraps to 39.
            int slide = wrapIndex((int) slideCenter[1] - i, slideOwners.length);
            int slideIndex = slideOwners[slide];
            float[] modelViewMatrix = new float[16];

            SceneNode slideNode = slides[slideIndex];
            Matrix.setIdentityM(mTmpMatrix, 0);
            // Position on-screen by slide ID and scroll position:
            Matrix.translateM(mTmpMatrix, 0, 0, (slideCenter[1] - firstSlide + i) * 0.5625f, 0);
            Matrix.setIdentityM(modelViewMatrix, 0);
            Matrix.scaleM(modelViewMatrix, 0, 0.95f, 0.95f, 1);
            int realTexture = textures[slideIndex];
            float[] coord = null;
            float[] matrix = slideNode.computeMatrix();
            // In a video frame the current photo comes from the video rather than the stored
            // texture.
            if (slideIndex == currentSlide && videoFrame) {
                coord = video.getTransformMatrix();
                realTexture = video.getTextureId();
            }
            // Result is projectionMatrix (the perspective from setViewSize) × viewMatrix (look-at) ×
            // mTmpMatrix × 0.95 scale × node matrix.
            Matrix.multiplyMM(tempMatrix, 0, modelViewMatrix, 0, matrix, 0);
            Matrix.multiplyMM(modelMatrix, 0, mTmpMatrix, 0, tempMatrix, 0);
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            // Only the slide at scrollPosition fades; the others stay opaque.
            float alpha = slide != scrollPosition ? 1.0f : currentAlpha;
            imageProgram.draw(texCoordBuffers[slideIndex], modelMatrix, alpha, 
                    imageIndices[slide], realTexture, coord);
            // The blend overlay only exists on the currently transitioning slide:
            glEnable(GL_BLEND);
            // Same chain without the 0.95 scale, so the frame overlays cover the whole quad around
            // the shrunken image.
            Matrix.multiplyMM(modelMatrix, 0, mTmpMatrix, 0, matrix, 0);
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
            if (blendAlpha != 0 && slide == scrollPosition) {
                // A constant-alpha blend mixes white in at blendAlpha regardless of texture alpha.
                glBlendFunc(GL_CONSTANT_ALPHA, GL_ONE_MINUS_CONSTANT_ALPHA);
                glBlendColor(1f, 1f, 1f, blendAlpha);
                overlayProgram.draw(quadBuffer, GL_TRIANGLE_FAN, 4, modelMatrix, whiteTexture, null);
            }
            // Premultiplied-alpha blending for the film-strip frame.
            glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            overlayProgram.draw(quadBuffer, GL_TRIANGLE_FAN, 4, modelMatrix, filmTexture, null);
            glDisable(GL_BLEND);
        }
        if (scrolled) {
            unbindOffscreenTarget();
            // Blur step is the scroll delta, capped at 1, divided by 9. Example: 0.45 gives 0.05.
            // The taps are symmetric, so a negative step blurs the same way.
            blurProgram.draw(frameTexture, Math.min(1, currentScroll) / 9);
        }
        // Becomes the baseline for the next frame's delta.
        lastScroll = slideCenter[1];
    }

    private void advanceTimeline(long delta) {
        timeline.advance(delta);
    }

    private int wrapIndex(int n, int length) {
        // Adding length before the second modulo keeps negative n non-negative.
        return ((n % length) + length) % length;
    }

    /**
     * Bind output to offscreen buffers, used to create {@link #frameTexture} as blur input.
     */
    private void bindOffscreenTarget() {
        // Attaches the texture and depth storage sized in setViewSize.
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, frameTexture,
                0);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER,
                depthBuffer);
    }

    private void unbindOffscreenTarget() {
        // Returns to the default framebuffer so the blur pass draws to the screen.
        glBindRenderbuffer(GL_RENDERBUFFER, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
    /**
     * Interleaved, 5 floats (20 bytes) per vertex; V = 0 at the top edge.
     */
    private static final float[] QUAD_VERTICES = {
            // X - Y - Z - U - V
            -HALF_QUAD_WIDTH, HALF_QUAD_HEIGHT, 0.0f, 0, 0,
            -HALF_QUAD_WIDTH, -HALF_QUAD_HEIGHT, 0.0f, 0, 1,
            HALF_QUAD_WIDTH, -HALF_QUAD_HEIGHT, 0.0f, 1, 1,
            HALF_QUAD_WIDTH, HALF_QUAD_HEIGHT, 0.0f, 1, 0,
    };
    /**
     * Initializes textures and programs.
     */
    private void initResources() {
        overlayProgram = new QuadRenderer();
        overlayProgram.init();
        imageProgram = new ColorCurvesRenderer();
        imageProgram.initialize(context);
        blurProgram = new BlurProgram(this);
        blurProgram.create();
        // The film frame is clamped so its edges do not bleed; the white texture may repeat.
        filmTexture = loadBitmapTexture(R.raw.film_strip, GL_CLAMP_TO_EDGE);
        whiteTexture = loadBitmapTexture(R.raw.white, GL_REPEAT);

        quadBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds so drawing starts at the first vertex.
        quadBuffer.put(QUAD_VERTICES).position(0);
        
        for (int i = 0; i < slides.length; i++) {
            slides[i] = new SceneNode();
        }
    }

    /**
     * Builds per-photo quads with centre-cropped texture coordinates, then lays out the
     * slide-to-photo mapping.
     */
    private void initSlides() {
        texCoordBuffers = new FloatBuffer[9];
        for (int i = 0; i < 9; i++) {
            // Vertex positions, then texture coordinates cropped to the aspect ratio of the quad.
            texCoordBuffers[i] = ByteBuffer.allocateDirect(80)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            float widthHeight = (getWidthScale(i) / getHeightScale(i));
            // Positions go at floats 0, 5, 10 and 15; u and v are written afterwards at 3, 8, 13
            // and 18.
            texCoordBuffers[i].put(new float[]{-0.5f, HALF_QUAD_HEIGHT, 0f}).position(5);
            texCoordBuffers[i].put(new float[]{-0.5f, -HALF_QUAD_HEIGHT, 0f}).position(10);
            texCoordBuffers[i].put(new float[]{0.5f, -HALF_QUAD_HEIGHT, 0f}).position(15);
            texCoordBuffers[i].put(new float[]{0.5f, HALF_QUAD_HEIGHT, 0f});
            // Crops vertically when the product is below 1. Example: ratio 1.0 gives 0.5625, so V
            // runs 0.21875 to 0.78125.
            if (widthHeight * QUAD_ASPECT < 1.0f){
                float top = (1.0f - widthHeight * QUAD_ASPECT) / 2.0f;
                texCoordBuffers[i].position(3);
                texCoordBuffers[i].put(new float[]{0.0f, top});
                texCoordBuffers[i].position(8);
                texCoordBuffers[i].put(new float[]{0.0f, top + widthHeight * QUAD_ASPECT});
                texCoordBuffers[i].position(13);
                texCoordBuffers[i].put(new float[]{1.0f, top + widthHeight * QUAD_ASPECT});
                texCoordBuffers[i].position(18);
                texCoordBuffers[i].put(new float[]{1.0f, top});
            } else {
                // Otherwise crops horizontally. Example: ratio 2.0 gives 1.125, so U runs about
                // 0.056 to 0.944.
                float leftright = (1.0f - 1.0f / (widthHeight * QUAD_ASPECT)) / 2.0f;
                texCoordBuffers[i].position(3);
                texCoordBuffers[i].put(new float[]{leftright, 0.0f});
                texCoordBuffers[i].position(8);
                texCoordBuffers[i].put(new float[]{leftright, 1.0f});
                texCoordBuffers[i].position(13);
                texCoordBuffers[i].put(new float[]{leftright + 1.0f / (widthHeight * QUAD_ASPECT), 1.0f});
                texCoordBuffers[i].position(18);
                texCoordBuffers[i].put(new float[]{leftright + 1.0f / (widthHeight * QUAD_ASPECT), 0.0f});
            }
        }

        // Each photo gets several consecutive slides, each with a random color curve.
        int slides = 0;
        for (int i = 0; i < 9; i++) {
            // 7 to 11 slides per photo, so 63 to 99 slides in total.
            slideCounts[i] = 7 + random.nextInt(5);
            slides += slideCounts[i];
        }
        slideOwners = new int[slides];
        imageIndices = new int[slides];
        int k = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < slideCounts[i]; j++) {
                // Colour curves are chosen per slide, so repeats of one photo can differ.
                imageIndices[k] = random.nextInt(ColorCurvesRenderer.curveCount);
                slideOwners[k] = i;
                k++;
            }
        }
        currentSlide = 0;
        scrollPosition = 0;
        remainingCount = 0;
        lastScroll = 0f;
        // Reset camera state:
        timeline.setRotation(0);
        timeline.setPosition(new float[]{0, 0, cameraZ});
        timeline.setUp(new float[]{0, 1, 0});
        timeline.setDirection(new float[]{0, 0, 0});
        timeline.setPositionTween(0.1f, new float[]{0.1f, 0.1f, 0.05f});
        // Schedule the first slide:
        scheduleSlide(new SlideSequenceListener(this), 1100);
    }


    @Override
    public void loadTextures() {
        super.loadTextures();
        // Runs after the base textures load, since initSlides reads per-photo scales.
        initResources();
        initSlides();
    }

    @Override
    public void setViewSize(int width, int height) {
        super.setViewSize(width, height);
        float viewAspect = (float) width / height;
        // 25° vertical field of view, near plane 0.1, far plane 20.
        Matrix.perspectiveM(projectionMatrix, 0, 25, viewAspect, 0.1f, 20);
        // Reset camera position since it may switch between landscape and portrait mode:
        if (width > height) {
            // The camera sits farther back in portrait so the 16:9 slides fit the narrower width.
            cameraZ = 1.8f;
        } else {
            cameraZ = 3.5f;
        }
        // Re-initialize texture, since it can change with screen rotation:
        glBindTexture(GL_TEXTURE_2D, frameTexture);
        // GLES 2.0 treats a non-power-of-two texture as complete only with a non-mipmap min filter
        // and clamped wrapping.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // Null data reallocates the texture at the new view size.
        glTexImage2D(
                GL_TEXTURE_2D,
                0,
                GL_RGBA,
                width,
                height,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                null);
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glBindRenderbuffer(GL_RENDERBUFFER, depthBuffer);
        glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER,
                depthBuffer);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glBindRenderbuffer(GL_RENDERBUFFER, 0);
    }

    /**
     * Clears, advances animation state, then draws with the updated camera.
     */
    @Override
    public void render(long delta, boolean videoFrame) {
        glClearColor(0, 0, 0, 1.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        
        advanceTimeline(delta);
        updateCamera(delta);
        drawSlides(videoFrame);
    }

    @Override
    public void deleteTextures() {
        super.deleteTextures();
        imageProgram.release();
        overlayProgram.release();
        blurProgram.release();
        // Frees the GL names made in the constructor and initResources.
        int[] textureToDelete = new int[]{frameTexture, filmTexture, whiteTexture};
        glDeleteTextures(textureToDelete.length, textureToDelete, 0);
        textureToDelete[0] = depthBuffer;
        glDeleteRenderbuffers(1, textureToDelete, 0);
        textureToDelete[0] = framebuffer;
        glDeleteFramebuffers(1, textureToDelete, 0);
    }
}
