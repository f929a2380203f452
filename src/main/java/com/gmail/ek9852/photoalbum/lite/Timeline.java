/*
 * Keeps scheduled entries in an unsorted list. Each advance() gathers the entries whose start has
 * come, sorts them, tells them, and repeats until nothing new is due, so an entry scheduled with
 * zero delay from inside a listener runs in the same advance. A generation counter lets advance()
 * notice a clearEvents() made during a callback. The camera fields are set directly or by a
 * scheduled move, and read back through the getters, which apply drift and roll.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A scene's clock, camera and schedule. Times given when scheduling are relative to the clock,
 * which moves only through advance(). An entry runs from its start for its duration: it is told
 * the time elapsed at every advance, and once more with its whole duration at its end. Listeners
 * may schedule entries, and clear them, while they are being told.
 */
class Timeline {
	float[] position = new float[3];
	/** The point the camera looks at. */
	float[] direction = new float[3];
	float[] up = { 0, 1, 0 };
	/** The camera's roll about its view axis, in degrees. */
	float rotationAngle;

	/**
	 * Clock in milliseconds, since getPosition() divides it by 1000 to get seconds.
	 */
	private long now;
	private float tweenFactor;
	private float[] tweenAmplitude;
	private final List<SortableEntry> entries = new ArrayList<SortableEntry>();
	/**
	 * Raised by clearEvents(), so a running advance() can see that the schedule was cleared.
	 */
	private int generation;

	/** Tells the listener (id, 1) once, at its start. */
	private static class Event extends SortableEntry {
		final int id;
		final ValueListener listener;

		Event(Timeline owner, long start, long duration, int id, ValueListener listener) {
			super(owner, start, duration);
			this.id = id;
			this.listener = listener;
		}

		@Override
		public void update(long elapsed) {
			// Worked number: 300 of 1000 gives 0.3. The end call passes the whole duration and
			// gives 1, as does every call when the duration is 0.
			listener.onValueChanged(id, duration == 0 ? 1f : Math.min(1f, (float) elapsed / duration));
		}
	}

	private void add(SortableEntry entry) {
		entries.add(entry);
	}

	void advance(long delta) {
		now += delta;
		// Each entry is told at most once per advance, even when the loop below runs again.
		Set<SortableEntry> told = new HashSet<SortableEntry>();
		int gen = generation;
		while (true) {
			List<SortableEntry> due = new ArrayList<SortableEntry>();
			for (SortableEntry e : entries) {
				if (e.startTime <= now && !told.contains(e)) due.add(e);
			}
			if (due.isEmpty()) return;
			Collections.sort(due);
			for (SortableEntry e : due) {
				// a listener cleared the schedule: what was due before is dropped
				if (gen != generation) {
					gen = generation;
					// Starts over from the entries scheduled after the clear.
					break;
				}
				// Skips an entry that was taken off the schedule after due was built.
				if (!entries.contains(e)) continue;
				told.add(e);
				long elapsed = now - e.startTime;
				// The entry is removed before its final call, so an entry the listener schedules
				// then is kept. Example: start 100, duration 500 and now 700 give elapsed 600, so
				// the entry is removed and told 500.
				if (elapsed >= e.duration) {
					entries.remove(e);
					e.update(e.duration);
				} else {
					e.update(elapsed);
				}
			}
		}
	}

	void clearEvents() {
		entries.clear();
		generation++;
	}

	/** Tells the listener (id, 1) after the delay. */
	void scheduleEvent(int id, long delay, ValueListener listener) {
		// Start is now plus the delay, so a delay of 0 from within a listener runs in the same
		// advance.
		add(new Event(this, now + delay, 0, id, listener));
	}

	/** Tells the listener (id, progress) at every advance, from 0 to exactly 1 over the duration. */
	void scheduleProgress(int id, long duration, long delay, ValueListener listener) {
		add(new Event(this, now + delay, duration, id, listener));
	}

	/** Moves the node's translation to the target. */
	void scheduleTranslation(SceneNode node, long duration, long delay, int easing, float[] to) {
		add(new TranslationAnimation(this, node, now + delay, duration, easing, to));
	}

	/** Scales the node to the target. */
	void scheduleScale(SceneNode node, long duration, long delay, int easing, float[] to) {
		add(new ScaleAnimation(this, node, now + delay, duration, easing, to));
	}

	/** Shows or hides the node after the delay. */
	void scheduleFlag(SceneNode node, long delay, boolean visible) {
		add(new VisibilityAnimation(this, node, now + delay, visible));
	}

	/** Turns the node about the axis through the pivot to the angle. */
	void scheduleRotation(SceneNode node, long duration, long delay, int easing, float angle, float[] axis,
			float[] pivot) {
		add(new RotationAnimation(this, node, now + delay, duration, easing, angle, axis, pivot));
	}

	/** Moves the camera along quadratic Bezier curves through the control points. */
	void scheduleMove(long duration, long delay, int easing, float[] positionControl, float[] positionEnd,
			float[] directionControl, float[] directionEnd, float rollControl, float rollEnd) {
		add(new PathAnimation(this, now + delay, duration, easing, positionControl, positionEnd,
				directionControl, directionEnd, rollControl, rollEnd));
	}

	/** The camera position, drifting while a position tween is set. */
	float[] getPosition() {
		if (tweenAmplitude == null) return position;
		float[] drifted = new float[3];
		for (int i = 0; i < 3; i++) {
			// Each axis has its own phase offset i. Example: factor 0.5, now 500 ms and axis 0
			// give sin(pi/2) = 1, the full amplitude.
			drifted[i] = position[i] + tweenAmplitude[i]
					* (float) Math.sin(2 * Math.PI * tweenFactor * now / 1000.0 + i);
		}
		return drifted;
	}

	/** Lets the camera drift around its position, up to the amplitude, at factor cycles a second. */
	void setPositionTween(float factor, float[] amplitude) {
		tweenFactor = factor;
		// Cloned, so later changes to the caller's array do not change the drift.
		tweenAmplitude = amplitude.clone();
	}

	void stopPositionTween() {
		tweenAmplitude = null;
	}

	float[] getDirection() {
		// Returns the live array; changing it changes the camera.
		return direction;
	}

	/** The up vector turned by the roll about the view axis. */
	float[] getUpVector() {
		// With no roll, the live up array itself is returned, so changing it changes the camera.
		if (rotationAngle == 0) return up;
		float[] rotation = new float[16];
		// The view axis runs from the undrifted position to the look point.
		float[] axis = { direction[0] - position[0], direction[1] - position[1], direction[2] - position[2] };
		Matrix.setRotateM(rotation, 0, rotationAngle, axis[0], axis[1], axis[2]);
		float[] in = { up[0], up[1], up[2], 0 };
		float[] out = new float[4];
		Matrix.multiplyMV(out, 0, rotation, 0, in, 0);
		return new float[] { out[0], out[1], out[2] };
	}

	void setPosition(float[] p) {
		// Copies three values into the existing array, so the caller may reuse its own.
		System.arraycopy(p, 0, position, 0, 3);
	}

	void setDirection(float[] d) {
		System.arraycopy(d, 0, direction, 0, 3);
	}

	void setUp(float[] u) {
		System.arraycopy(u, 0, up, 0, 3);
	}

	void setRotation(float degrees) {
		rotationAngle = degrees;
	}
}
