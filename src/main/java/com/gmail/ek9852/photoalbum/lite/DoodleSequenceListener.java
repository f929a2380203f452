/*
 * Drives the slide sequence from two timeline event types: type 1 ends a slot's stay and either
 * waits on its video, stops the sequence or schedules an advance; type 2 moves currentIndex to the
 * next slot and spawns it.
 */
package com.gmail.ek9852.photoalbum.lite;

class DoodleSequenceListener implements TimelineListener {
  final DoodleRenderer renderer;

  DoodleSequenceListener(DoodleRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public void onValueChanged(int type, float value) {
    switch (type) {
      // Type 1: while a video plays, poll every 30 units until it has finished,
      // then show it and check again after 1000.
      case 1:
        if (renderer.video.isActive()) {
          if(!renderer.video.isFinished()){
              renderer.animator.scheduleEvent(1, 30, this);
          }else{
              renderer.video.uploadTexture(renderer.textures[renderer.currentIndex],
                      renderer.photos[renderer.currentIndex].width,
                      renderer.photos[renderer.currentIndex].height);
              renderer.animator.scheduleEvent(1,1000/1, this);
          }
        } else {
          // When finish is requested, the sequence ends only at slot 8 or after a wrap; the break
          // leaves the switch, so no advance is scheduled.
          if(renderer.finishRequested)
          {
            if(renderer.currentIndex==8||renderer.cycleWrapped)
            {
              renderer.finished = true;
              break;
            }
          }

          renderer.scheduleAdvance(this);
        }
        break;
      case 2:
        int baseIndex = renderer.currentIndex;
        // Wrap example: from 8 the index becomes 0, pending events are cleared and the scene is
        // rebased on slot 8 before slot 0 spawns.
        renderer.currentIndex = (renderer.currentIndex + 1) % 9;
          if ((renderer.currentIndex) == 0) {
            renderer.cycleWrapped = true;
            renderer.animator.clearEvents();
            renderer.repositionDoodles(baseIndex);
          }
        renderer.spawnDoodle(this, 0);
        break;
      default:
        break;
    }
  }
}
