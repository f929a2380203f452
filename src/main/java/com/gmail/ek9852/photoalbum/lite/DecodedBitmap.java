/*
 * Carries one decode's result: the bitmap, its EXIF rotation in degrees, and the source width and
 * height.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.graphics.Bitmap;

class DecodedBitmap {
    final ExifBitmapDecoder decoder;
    Bitmap bitmap;
    int rotation;
    int width;
    int height;

    DecodedBitmap(ExifBitmapDecoder decoder) {
        this.decoder = decoder;
    }
}
