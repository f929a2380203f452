package com.gmail.ek9852.photoalbum.lite;

class TransitionCallback implements TimelineListener {
    final CleanRenderer owner;

    TransitionCallback(CleanRenderer owner) {
        this.owner = owner;
    }

    /**
     * target and value are ignored. The target's video is played only when it is a video; otherwise
     * currentIndex stays on the old cell.
     */
    @Override
    public void onValueChanged(int target, float value) {
        if(owner.video.isActive()) {
            owner.video.uploadTexture(owner.textures[owner.currentIndex], owner.photos[owner.currentIndex].width, owner.photos[owner.currentIndex].height);
        }
        owner.stepDone = true;
        if (owner.photos[owner.targetIndex].isVideo) {
            owner.video.playVideo(owner.photos[owner.targetIndex].uri);
            owner.currentIndex = owner.targetIndex;
        }
    }
}
