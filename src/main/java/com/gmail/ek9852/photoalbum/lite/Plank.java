package com.gmail.ek9852.photoalbum.lite;

/** A photo of SplatterRenderer laid on the canvas: where it lies, turned and scaled. */
class Plank extends SceneNode {
}
