package com.gmail.ek9852.photoalbum.lite;

class TransitionCallback implements TimelineListener {
    final CleanRenderer owner;

    TransitionCallback(CleanRenderer owner) {
        this.owner = owner;
    }

    /**
     * target and value are ignored. The target photo is bound only when it is ready; otherwise
     * currentIndex stays on the old cell.
     */
    @Override
    public void onValueChanged(int target, float value) {
        if(owner.photoSource.isBound()) {
            owner.photoSource.unbind(owner.textures[owner.currentIndex], owner.photos[owner.currentIndex].width, owner.photos[owner.currentIndex].height);
        }
        owner.stepDone = true;
        if (owner.photos[owner.targetIndex].ready) {
            owner.photoSource.bind(owner.photos[owner.targetIndex].content);
            owner.currentIndex = owner.targetIndex;
        }
    }
}
