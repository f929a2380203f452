package com.gmail.ek9852.photoalbum.lite;

/**
 * A ValueListener that the timeline calls: for events with the value 1, for animations with the
 * progress from 0 to exactly 1.
 */
interface TimelineListener extends ValueListener {
}
