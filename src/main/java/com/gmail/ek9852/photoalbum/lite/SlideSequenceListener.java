/*
 * Drives the advance from one photo to the next. Event 1 is scheduled by scheduleSlide after the
 * stay time. It waits on any active video, ends the show if finishing was requested, or else fades
 * currentAlpha up over 500 ms. Event 2 then moves currentSlide on and calls scheduleSlide with
 * this same listener, which keeps the cycle going.
 */
package com.gmail.ek9852.photoalbum.lite;

class SlideSequenceListener implements TimelineListener {
    final SlideProjectorRenderer renderer;

    SlideSequenceListener(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        switch (count) {
            case 1:
                // Polls every 30 ms while a video plays. Once finished, its last frame is uploaded into this
                // photo's texture, then polling goes on.
                if (this.renderer.video.isActive()) {
                    if (!this.renderer.video.isFinished()) {
                        this.renderer.timeline.scheduleEvent(1, 30L, this);
                        break;
                    }
                    this.renderer.video.uploadTexture(this.renderer.textures[this.renderer.currentSlide],
                            this.renderer.photos[this.renderer.currentSlide].width,
                            this.renderer.photos[this.renderer.currentSlide].height);
                    this.renderer.timeline.scheduleEvent(1, 30L, this);
                    break;
                }
                // A requested finish only takes effect on the ninth photo (index 8) or once a full
                // cycle has completed.
                if (this.renderer.finishRequested && (this.renderer.currentSlide == 8 ||
                        this.renderer.completedCycle)) {
                    this.renderer.finished = true;
                    break;
                }
                this.renderer.timeline.scheduleProgress(0, 500L, 0L,
                        new AlphaListener(this));

                // The 510 ms delay lets the 500 ms fade complete before the slide changes.
                this.renderer.timeline.scheduleEvent(2, 510L, this);
                break;
            case 2:
                // Wraps over the nine photos: from 8 it goes to 0, which also marks a completed
                // cycle.
                this.renderer.currentSlide = ((this.renderer.currentSlide + 1) % 9);
                if (this.renderer.currentSlide == 0)
                    this.renderer.completedCycle = true;
                this.renderer.scheduleSlide(this, 0L);
                break;
        }
    }
}
