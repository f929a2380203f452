/*
 * Runs a slideshow over nine photo slots: each slide pans and zooms one photo in a random
 * direction while two line nodes sweep in one of four patterns picked by frameIndex % 4. The
 * scheduling methods fill a Timeline with translations, scales, progress callbacks and events.
 * Each render advances that timeline by the elapsed time, aims the camera from the timeline's
 * position, direction and up vector, and draws every visible photo. The line nodes are never
 * drawn: their scale and translation become six numbers passed to the photo shader. setupScene,
 * reached from loadTextures, reads cameraDistance and the view size, so it uses whatever
 * setViewSize last set.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

class FashionLineRenderer extends BaseRenderer {
  public static String NAME = "FashionLineRenderer";
  /**
   * Camera z distance set by setViewSize; setupScene places the camera here, looking at the
   * origin.
   */
  private float cameraDistance;
  private QuadRenderer background;
  boolean wrapped;
  private TextureEffectProgram photoDrawer;
  /**
   * One node per photo slot; drawPhotos pairs index i with textures[i] and vertexBuffers[i], and
   * frameIndex picks the slot being shown.
   */
  private SceneNode[] photoNodes = new SceneNode[9];
  /**
   * Two nodes whose animated translation and scale serve only as parameters for the photo shader.
   */
  private SceneNode[] lineNodes = new SceneNode[2];
  /**
   * Passed as the last argument of every photoDrawer.draw call; the local variable of the same
   * name in scheduleSlide is a separate value.
   */
  float scale = 1.0f;
  Timeline timeline = new Timeline();
  /**
   * Slot of the current photo; the line patterns, the animated photo node and both video listeners
   * read it.
   */
  int frameIndex;

  public FashionLineRenderer(Context context, SceneConfig config) {
    super(context, config, 9);
  }

  /**
   * The look-at result goes into viewMatrix; drawPhotos later multiplies it by the projection held
   * in projectionMatrix.
   */
  private void updateCamera(long delta) {
    final float[] position = timeline.getPosition();
    final float[] direction = timeline.getDirection();
    final float[] upVector = timeline.getUpVector();
    Matrix.setLookAtM(viewMatrix, 0, position[0], position[1], position[2], direction[0],
        direction[1], direction[2], upVector[0], upVector[1], upVector[2]);
  }

  // Entry points used by MessageHandler
  static void startOpening(FashionLineRenderer renderer, MessageHandler handler) {
    renderer.scheduleOpening(handler);
  }

  static void startSlide(FashionLineRenderer renderer, MessageHandler handler,
      long delay) {
    renderer.scheduleSlide(handler, delay);
  }

  /**
   * The line pattern is chosen by frameIndex % 4. scheduleSlide passes delay offsets in
   * the second number, so it reads as a start time and the first as a length.
   */
  private void scheduleOpening(MessageHandler handler) {
    SceneNode lineA = lineNodes[0];
    SceneNode lineB = lineNodes[1];
    // Cases 0 and 1 schedule the same motions; case 2 flips the y scale to +1 and case 3 animates
    // a horizontal scale of (1, 0) with its own positions.
    switch (this.frameIndex % 4) {
      case 0:
        // Line A moves and scales over 1500 ms starting at 1500, then moves again for 990 ms from
        // 3010, ending at 4000.
        timeline.scheduleTranslation(lineA, 1500, 1500, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline
            .scheduleScale(lineA, 1500, 1500, 7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 990, 3010, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        // The ScaleUpListener progress spans the whole 4000 ms opening from time 0.
        timeline.scheduleProgress(0,
            1500 + 1500 + 1000, 0, new ScaleUpListener(this));

        // Line B moves first, from 0 to 1500, then moves for 5000 − 1250 − 2240 − 10 = 1500 ms
        // from 1510 to 3010.
        timeline.scheduleTranslation(lineB, 1500, 0, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1500, 0, 7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 5000 - 1250 - 2240 - 10, 1500 + 10, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        break;
      case 1:
        timeline.scheduleTranslation(lineA, 1500, 1500, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline
            .scheduleScale(lineA, 1500, 1500, 7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 990, 3010, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleProgress(0,
            1500 + 1500 + 1000, 0, new ScaleUpListener(this));

        timeline.scheduleTranslation(lineB, 1500, 0, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1500, 0, 7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 5000 - 1250 - 2240 - 10, 1500 + 10, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        break;
      case 2:
        timeline.scheduleTranslation(lineA, 1500, 1500, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, 1500, 1500, 7, new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 990, 3010, 7,
            new float[] {0.0f, 0.0f, 0.0f});
        timeline.scheduleProgress(0,
            1500 + 1500 + 1000, 0, new ScaleUpListener(this));

        timeline.scheduleTranslation(lineB, 1500, 0, 7, new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1500, 0, 7, new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 5000 - 1250 - 2240 - 10, 1500 + 10, 7,
            new float[] {0.0f, 0.0f, 0.0f});
        break;
      case 3:
        timeline.scheduleTranslation(lineA, 1500, 1500, 7, new float[] {0.3f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, 1500, 1500, 7, new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 990, 3010, 7,
            new float[] {0.0f, 0.5f, 0.0f});
        timeline.scheduleProgress(0,
            1500 + 1500 + 1000, 0, new ScaleUpListener(this));

        timeline.scheduleTranslation(lineB, 1500, 0, 7, new float[] {0.6f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1500, 0, 7, new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 5000 - 1250 - 2240 - 10, 1500 + 10, 7,
            new float[] {0.0f, 0.5f, 0.0f});
        break;
    }
    // The done event at 4010 is scheduled 5 ms after the CameraUpdateListener event at 4005, which
    // copies a playing video's last frame into the current photo's texture before the handler is
    // reached.
    timeline.scheduleEvent(2, 1500 + 1500 + 1000 + 10,
        handler);
    timeline.scheduleEvent(0, 1500 + 1500 + 1000 + 5,
        new CameraUpdateListener(this));
  }

  private void scheduleSlide(MessageHandler handler, long delay) {
    /* fit the photo to the view and compute how far it can be panned */
    final float bitmapWidth = getWidthScale(frameIndex);
    final float bitmapHeight = getHeightScale(frameIndex);
    float translationX, translationY;
    float scale;
    float aspectRatio = (float) viewWidth / viewHeight;
    float bitmapAspectRatio = bitmapWidth / bitmapHeight;

    // Photo narrower than the view: its width is fitted and the overflow goes into translationY.
    // Example: a 1920×1080 view (aspect 1.78) and a square photo with width and height scale 1
    // give scale 1.78, so the width spans 1.78 units and translationY = 1.78 / 2 − 0.5 = 0.39,
    // half of how far the height exceeds the 1-unit view. A portrait view fits the width to 1 and
    // measures the overflow against 1 / aspect.
    if (aspectRatio > bitmapAspectRatio) {
      if (viewWidth > viewHeight) {
        // width > height
        scale = aspectRatio / bitmapWidth;
        translationX = 0;
        translationY = bitmapHeight / 2 * scale - 1.0f / 2.0f;
      } else {
        // height > width
        scale = 1.0f / bitmapWidth;
        translationX = 0;
        translationY = bitmapHeight / 2 * scale - 1.0f / aspectRatio / 2.0f;
      }
    } else {
      // Photo wider than the view: the height is fitted, to 1 in landscape or 1 / aspect in
      // portrait, and half the width overflow goes into translationX.
      if (viewWidth > viewHeight) {
        // width > height
        scale = 1.0f / bitmapHeight;
        translationX = bitmapWidth / 2 * scale - 0.5f * aspectRatio;
        translationY = 0;
      } else {
        // height > width
        scale = 1.0f / aspectRatio / bitmapHeight;
        translationX = bitmapWidth / 2 * scale - 0.5f;
        translationY = 0;
      }
    }

    /*
     * We need to do the following:
     * 1. pan the photo
     * 2. zoom in and out
     * 3. animate lines
     */
    int stayTime = getStayDuration() - 4000 + 1000 + 1250 + 10;
    // stayTime equals getStayDuration() − 1740. For a stay of 5000 that gives stayTime 3260 and
    // cameraAnimTime 11260, while the done event fires at delay + 7260, so the pan and zoom run
    // 4000 ms past it.
    int cameraAnimTime = stayTime + 4000 + 4000;
    // A coin flip picks between zooming in from the fitted scale to 1.2× and zooming out from 1.2×
    // back to it; the photo stays at or above its fitted size either way.
    if (random.nextBoolean()) {
      photoNodes[frameIndex].setScale(new float[] {scale, scale, 1.0f});
      timeline.scheduleScale(photoNodes[frameIndex], cameraAnimTime, delay,
          1,
          new float[] {scale * 1.2f, scale * 1.2f, 1.0f});
    } else {
      photoNodes[frameIndex]
          .setScale(new float[] {scale * 1.2f, scale * 1.2f, 1.0f});
      timeline.scheduleScale(photoNodes[frameIndex], cameraAnimTime, delay,
          1, new float[] {scale, scale, 1.0f});
    }

    // The pan starts at a randomly signed offset and ends at its opposite, so it crosses the full
    // overflow, for example from +0.39 to −0.39 in y.
    int translationSignX = random.nextBoolean() ? 1 : -1;
    int translationSignY = random.nextBoolean() ? 1 : -1;
    photoNodes[frameIndex]
        .setTranslation(new float[] {translationSignX * translationX, translationSignY * translationY, 0.0f});
    timeline.scheduleTranslation(photoNodes[frameIndex], cameraAnimTime, delay,
        5,
        new float[] {-translationSignX * translationX, -translationSignY * translationY, 0.0f});

    // Adding 9 before % keeps the index non-negative: frameIndex 0 hides slot 8.
    int previousIndex = (frameIndex - 1 + 9) % 9;
    photoNodes[previousIndex].hide();
    photoNodes[frameIndex].show();

    SceneNode lineA = lineNodes[0];
    SceneNode lineB = lineNodes[1];
    int switchSceneTime = 2000;
    // Line animations for this slide are offset from delay. Line B waits
    // switchSceneTime (2000) before it moves.
    switch (this.frameIndex % 4) {
      // In case 0, relative to delay, line A moves from 0 to 2000 and again from 2250 to 4250;
      // line B moves from 2000 to 3000 and from 4250 to 5250.
      case 0:
        // Each case first sets a line's starting pose directly and then schedules where it goes.
        lineA.setTranslation(new float[] {0.0f, 0.0f, 0.0f});
        lineA.setScale(new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineA, switchSceneTime, delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, switchSceneTime, delay, 7,
            new float[] {1.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, switchSceneTime, switchSceneTime + delay + 250,
            7, new float[] {1.0f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, switchSceneTime, switchSceneTime + delay + 250,
            7, new float[] {1.0f, -0.25f, 0.0f});
        // ScaleDownListener progress runs 4000 ms from delay in cases 0 and 1, but only 1500 ms in
        // cases 2 and 3.
        timeline.scheduleProgress(0,
            switchSceneTime + 2000, delay, new ScaleDownListener(this));

        lineB.setTranslation(new float[] {0.0f, 1.0f, 0.0f});
        lineB.setScale(new float[] {1.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {1.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {1.0f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {1.0f, -0.5f, 0.0f});
        break;
      case 1:
        lineA.setTranslation(new float[] {0.0f, 1.0f, 0.0f});
        lineA.setScale(new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 2000, delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, 2000, delay, 7,
            new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineA, switchSceneTime, switchSceneTime + delay + 250,
            7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleScale(lineA, switchSceneTime, switchSceneTime + delay + 250,
            7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleProgress(0,
            switchSceneTime + 2000, delay, new ScaleDownListener(this));

        lineB.setTranslation(new float[] {0.0f, 1.0f, 0.0f});
        lineB.setScale(new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {0.0f, -1.0f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {0.0f, -1.0f, 0.0f});
        break;
      case 2:
        lineA.setTranslation(new float[] {0.0f, 0.0f, 0.0f});
        lineA.setScale(new float[] {0.0f, 1.0f, 0.0f});
        // Case 2 animates line A's translation only, with no scale step.
        timeline.scheduleTranslation(lineA, 2000, delay, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleProgress(0,
            1500, delay, new ScaleDownListener(this));

        lineB.setTranslation(new float[] {0.0f, 0.0f, 0.0f});
        lineB.setScale(new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {0.0f, 1.0f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {0.0f, 1.0f, 0.0f});
        break;
      case 3:
        lineA.setTranslation(new float[] {0.0f, 0.5f, 0.0f});
        lineA.setScale(new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineA, 2000, delay, 7,
            new float[] {1.0f, 0.5f, 0.0f});
        timeline.scheduleScale(lineA, 2000, delay, 7,
            new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleProgress(0,
            1500, delay, new ScaleDownListener(this));

        lineB.setTranslation(new float[] {0.0f, 0.5f, 0.0f});
        lineB.setScale(new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {0.5f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay, 7,
            new float[] {1.0f, 0.0f, 0.0f});
        timeline.scheduleTranslation(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {1.0f, 0.5f, 0.0f});
        timeline.scheduleScale(lineB, 1000, switchSceneTime + delay + 2250,
            7, new float[] {1.0f, 0.0f, 0.0f});
        break;
    }

    // hand the current photo to the photo source
    timeline.scheduleEvent(0, delay,
        new LineSwapListener(this));

    // schedule for done
    timeline.scheduleEvent(1, stayTime + 4000 + delay,
        handler);
  }

  private void drawPhotos(boolean videoFrame) {
    final float[] translation = new float[3];
    final float[] scale = new float[3];
    float lineScale1;
    float lineScaleY1;
    float lineTranslate1;
    float lineScale2;
    float lineScaleY2;
    float lineTranslate2;

    lineNodes[0].getTranslation(translation);
    lineNodes[0].getScale(scale);
    lineScale1 = scale[0];
    lineScaleY1 = scale[1];
    // Each line becomes three numbers: x scale, y scale and −sy·ty − tx·sx. For translation (0.5,
    // 0.5) and scale (1, −1) the third is 0.5 − 0.5 = 0.
    lineTranslate1 = -scale[1] * translation[1] - translation[0] * scale[0];

    // The translation and scale arrays are reused for line B; line A's values are already copied
    // into locals.
    lineNodes[1].getTranslation(translation);
    lineNodes[1].getScale(scale);
    lineScale2 = scale[0];
    lineScaleY2 = scale[1];
    lineTranslate2 = -scale[1] * translation[1] - translation[0] * scale[0];

    // Hidden slots are skipped; scheduleSlide shows the current slot and hides the one before it.
    for (int i = 0; i < 9; i++) {
      final SceneNode node = photoNodes[i];
      if (node.isVisible()) {
        int textureId = textures[i];
        float[] stMatrix = null;
        // computeMatrix returns the node's own array, which the first multiplyMM below reads
        // before anything can overwrite it.
        final float[] localModelMatrix = node.computeMatrix();
        // Only the current photo, and only in a video frame, is drawn from video's texture
        // and mask matrix.
        if (i == frameIndex && videoFrame) {
          stMatrix = video.getTransformMatrix();
          textureId = video.getTextureId();
        }
        // The result is projection (projectionMatrix) × look-at (viewMatrix) × node matrix.
        Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, localModelMatrix, 0);
        Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, tempMatrix, 0);
        // stMatrix stays null for photos drawn from their own texture.
        photoDrawer.draw(vertexBuffers[i], GLES20.GL_TRIANGLE_FAN, 4, modelMatrix, textureId, stMatrix,
           lineScale1, lineScaleY1, lineTranslate1, lineScale2, lineScaleY2, lineTranslate2,
           this.scale);
      }
    }
  }

  private void advanceTimeline(long delta) {
    timeline.advance(delta);
  }

  /**
   * Must run before setupScene, because scheduleSlide dereferences photoNodes and lineNodes, which
   * hold null until filled here.
   */
  private void createObjects() {
    photoDrawer = new TextureEffectProgram(this);
    photoDrawer.init();
    background = new QuadRenderer();
    background.init();
    for (int i = 0; i < photoNodes.length; i++) {
      photoNodes[i] = new SceneNode();
    }
    for (int i = 0; i < lineNodes.length; i++) {
      lineNodes[i] = new SceneNode();
    }
  }

  /**
   * The camera starts on the z axis at cameraDistance, looking at the origin with y up.
   */
  private void setupScene() {
    timeline.setRotation(0.0f);
    timeline.setPosition(new float[] {0.0f, 0.0f, cameraDistance});
    {
      float[] up = {0.0f, 1.0f, 0.0f};
      timeline.setUp(up);
    }
    timeline.setDirection(new float[] {0.0f, 0.0f, 0.0f});
    // The first slide starts 1000 ms into the timeline, and a new MessageHandler receives its done
    // event.
    scheduleSlide(new MessageHandler(this), 1000);
  }

  @Override
  public void loadTextures() {
    // The base textures load first, then the drawing objects, then the scene that uses them.
    super.loadTextures();
    createObjects();
    setupScene();
  }

  @Override
  public void setViewSize(int width, int height) {
    super.setViewSize(width, height);
    // The vertical field of view is 25°, with near and far planes 0.1 and 20.
    Matrix.perspectiveM(projectionMatrix, 0, 25, (float) width / height, 0.1f, 20.0f);
    // At 25° the visible height at distance d is 2 · d · tan 12.5° ≈ 0.44 · d: about 1.02 units at
    // 2.3 and about 1.55 units at 3.5.
    if (width > height) {
      // width > height
      cameraDistance = 2.3f;
    } else {
      // height > width
      cameraDistance = 3.5f;
    }
  }

  @Override
  public void render(long delta, boolean videoFrame) {
    // Clears to opaque black along with the depth buffer before each frame.
    GLES20.glClearColor(0, 0.0f, 0.0f, 1);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    // The timeline advances first, so the camera and nodes drawn this frame reflect the new time.
    advanceTimeline(delta);
    updateCamera(delta);
    drawPhotos(videoFrame);
  }

  @Override
  public void deleteTextures() {
    // The base textures are released first, then both programs created in createObjects.
    super.deleteTextures();
    photoDrawer.release();
    background.release();
  }
}
