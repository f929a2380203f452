/*
 * Timeline entry holding a start time and a duration, ordered by start time through the raw
 * Comparable interface; update takes an elapsed time and does nothing.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Sortable timeline entry
 */
class SortableEntry implements Comparable {
    /**
     * Entries order by startTime only. Equal starts compare as 0 whatever their duration.
     */
    final Timeline owner;
    public long startTime;
    public long duration;

    public SortableEntry(Timeline owner, final long startTime, final long duration) {
        this.owner = owner;
        this.startTime = startTime;
        this.duration = duration;
    }

    public void update(final long elapsed) {
    }

    public int compareStartTime(final SortableEntry rhs) {
        // Explicit comparisons avoid the overflow subtraction could cause, for example
        // Long.MIN_VALUE minus 1.
        return (startTime < rhs.startTime
                ? -1 : (startTime > rhs.startTime ? 1 : 0));
    }

    @Override
    public int compareTo(Object o) {
        // A non-SortableEntry argument throws ClassCastException, and null throws
        // NullPointerException inside compareStartTime.
        SortableEntry e = (SortableEntry) o;
        return compareStartTime(e);
    }
}
