/*
 * Checks Timeline's scheduling by driving its clock by hand with advance(ms) and recording what
 * each listener is told; it also checks Easing's curves and one PhotoAlbumTransition case. JUnit
 * makes a new instance for each test, so timeline and told start empty every time. recorder logs
 * name, id and value as one string, so a test compares the whole sequence with a single
 * assertEquals.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private final Timeline timeline = new Timeline();
    private final List<String> told = new ArrayList<String>();

    private ValueListener recorder(final String name) {
        return new ValueListener() {
            @Override
            public void onValueChanged(int id, float value) {
                told.add(name + id + "=" + value);
            }
        };
    }

    @Test
    public void animationRunsFromItsDelayAndEndsOnExactlyOne() {
        // Trace: after 400 ms nothing is told. At 750 ms, the run that starts at 500 and lasts
        // 1000 is at (750 − 500) / 1000 = 0.25. By 5750 it has ended and reports exactly 1.0, and
        // the last 16 ms report nothing more.
        timeline.scheduleProgress(7, 1000, 500, recorder("a"));
        timeline.advance(400);
        timeline.advance(350);
        timeline.advance(5000);
        timeline.advance(16);
        assertEquals("[a7=0.25, a7=1.0]", told.toString());
    }

    @Test
    public void eventsFireInTimeOrderAndMayScheduleAndClearWhileTold() {
        final ValueListener later = recorder("later");
        timeline.scheduleEvent(2, 20, recorder("dropped"));
        timeline.scheduleEvent(1, 10, new ValueListener() {
            @Override
            public void onValueChanged(int id, float value) {
                told.add("clear" + id);
                timeline.clearEvents();
                // This runs inside advance(30). Event 1 at 10 fires before event 2 at 20, although
                // it was scheduled after it, and the clear drops event 2. The event added here
                // still fires by the next advance, with value 1.0.
                timeline.scheduleEvent(3, 0, later);
            }
        });
        timeline.advance(30);
        timeline.advance(1);
        assertEquals("[clear1, later3=1.0]", told.toString());
    }

    @Test
    public void nodeAnimationsStartFromTheNodeAtTheirStart() {
        SceneNode node = new SceneNode();
        node.setTranslation(new float[] {1, 0, 0});
        timeline.scheduleTranslation(node, 1000, 100, 5, new float[] {3, 2, 0});
        timeline.scheduleScale(node, 200, 0, 0, new float[] {2, 2, 2});
        timeline.scheduleFlag(node, 50, false);
        timeline.advance(100);
        timeline.advance(500);
        float[] t = new float[3];
        node.getTranslation(t);
        // At 600 ms the translation is halfway from (1,0,0) to (3,2,0), so the start is the node's
        // own value, not the origin.
        assertArrayEquals(new float[] {2, 1, 0}, t, 1e-6f);
        timeline.advance(500);
        node.getTranslation(t);
        assertArrayEquals(new float[] {3, 2, 0}, t, 1e-6f);
        node.getScale(t);
        assertArrayEquals(new float[] {2, 2, 2}, t, 1e-6f);
        assertEquals(false, node.isVisible());
    }

    @Test
    public void cameraFollowsItsPath() {
        timeline.setPosition(new float[] {0, 0, 4});
        timeline.scheduleMove(1000, 0, 0, new float[] {0, 0, 3}, new float[] {0, 0, 2},
                new float[] {0, 0, 0}, new float[] {1, 0, 0}, 0, 90);
        timeline.advance(1000);
        assertArrayEquals(new float[] {0, 0, 2}, timeline.getPosition(), 1e-6f);
        assertArrayEquals(new float[] {1, 0, 0}, timeline.getDirection(), 1e-6f);
        // The position ends on the second point (0,0,2), the direction on the last vector, and
        // rotationAngle on the last argument, 90.
        assertEquals(90, timeline.rotationAngle, 1e-6f);
    }

    @Test
    public void easingCurvesStayNumbersAtTheirEndsAndBackInDipsFirst() {
        // a control point at x 0 or 1 makes the curve's slope zero at that end
        assertEquals(0, Easing.cubicBezier(0, 0, 0.5f, 0.5f, 1), 1e-6f);
        assertEquals(1, Easing.cubicBezier(1, 0.5f, 0, 1, 0.5f), 1e-6f);
        // style 17 is back ease-in: it dips below its start, where the in-out form is at its middle
        assertEquals(-0.0877f, Easing.ease(17, 0.5f), 1e-4f);
        assertEquals(0.5f, Easing.ease(19, 0.5f), 1e-6f);
    }

    @Test
    public void aVerticalSlideAfterAHorizontalOneDrawsItsShadowsUnturned() {
        // The config fills each photo slot with null and gives no video, so the scene is built
        // without any picture.
        CleanRenderer scene = new CleanRenderer(RuntimeEnvironment.getApplication(), new SceneConfig() {
            @Override
            public PhotoItem[] getPhotos(int count) {
                return new PhotoItem[count];
            }

            @Override
            public VideoTexture getVideo() {
                return null;
            }
        });
        PhotoAlbumTransition cell = new PhotoAlbumTransition(scene);
        // with this seed the first two slides of the cycle are horizontal, then vertical
        scene.random.setSeed(4096);
        float[] axis = new float[3];
        cell.startAnimation();
        assertEquals(-90, cell.shadowSprites[0].getRotation(axis, new float[3]), 0);
        cell.startAnimation();
        assertEquals(0, cell.shadowSprites[0].getRotation(axis, new float[3]), 0);
    }
}
