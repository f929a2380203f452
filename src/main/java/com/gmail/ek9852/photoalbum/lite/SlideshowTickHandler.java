package com.gmail.ek9852.photoalbum.lite;

/**
 * Reacts to timeline events 1 and 2; all others are ignored.
 */
class SlideshowTickHandler implements TimelineListener {
    final CleanRenderer owner;

    SlideshowTickHandler(CleanRenderer cleanRenderer) {
        owner = cleanRenderer;
    }

    @Override
    public void onValueChanged(int event, float value) {
        switch (event) {
            case 1: {
                // Starts only once the video is finished or inactive, polling again every 30 ms.
                if (!owner.video.isActive() || owner.video.isFinished()) {
                    owner.scheduleStart(this);
                } else {
                    owner.timeline.scheduleEvent(1, 30L, this);
                }
                break;
            }
            case 2:
                // targetIndex cycles 0..8. Wrapping from 8 to 0 sets wrapped, so once finishing is
                // requested the next tick ends playback.
                if (owner.finishRequested && (owner.targetIndex == 8 || owner.wrapped)) {
                    owner.finished = true;
                    if (owner.video.isActive()) {
                        owner.video.uploadTexture(owner.textures[owner.currentIndex], owner.photos[owner.currentIndex].width, owner.photos[owner.currentIndex].height);
                    }
                } else {
                    owner.targetIndex = (owner.targetIndex + 1) % 9;
                    if (owner.targetIndex == 0)
                        owner.wrapped = true;
                    owner.scheduleTransition(this, 0L);
                }
                break;
        }
    }
}
