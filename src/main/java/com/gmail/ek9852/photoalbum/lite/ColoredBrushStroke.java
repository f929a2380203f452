/*
 * A brush stroke that also carries an RGB colour: setColor copies the first three components into
 * the stroke's own array, and getColor returns that array itself rather than a copy.
 */
package com.gmail.ek9852.photoalbum.lite;

class ColoredBrushStroke extends BrushStroke {
    final VintageBrushRenderer renderer;
    float[] color = new float[3];

    ColoredBrushStroke(VintageBrushRenderer renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    public void setColor(float[] color) {
        this.color[0] = color[0];
        this.color[1] = color[1];
        this.color[2] = color[2];
    }

    public float[] getColor() {
        return color;
    }
}
