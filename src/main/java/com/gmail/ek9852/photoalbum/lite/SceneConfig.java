/*
 * Supplies a scene's content: a photo batch sized to the caller's slot count, and the one video
 * texture the scenes share.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * What a scene gets from the slideshow: its photos and the shared video player.
 */
interface SceneConfig {
	/** The photos of the scene's batch, one per slot; a short batch is repeated to fill them. */
	PhotoItem[] getPhotos(int count);

	VideoTexture getVideo();
}
