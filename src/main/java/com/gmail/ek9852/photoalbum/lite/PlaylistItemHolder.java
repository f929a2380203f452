/*
 * Per-row cache of a playlist item's title, radio button and name buffer; newView creates it and
 * stores it as the row's tag.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.database.CharArrayBuffer;
import android.widget.RadioButton;
import android.widget.TextView;

class PlaylistItemHolder {
    CharArrayBuffer nameBuffer;
    TextView title;
    RadioButton radio;

    final PlaylistPickerAdapter adapter;

    PlaylistItemHolder(PlaylistPickerAdapter adapter) {
        this.adapter = adapter;
    }
}
