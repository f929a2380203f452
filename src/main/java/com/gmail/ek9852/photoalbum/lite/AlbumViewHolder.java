/*
 * Per-cell holder for AlbumListAdapter. It keeps the title, path and count views, the check box,
 * and reusable text buffers, so binding a cell does not have to allocate new strings.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.database.CharArrayBuffer;
import android.widget.CheckBox;
import android.widget.TextView;

//Keep track of the views in each cell so we don't have to look them up every time
class AlbumViewHolder {
 final AlbumListAdapter adapter;
 TextView titleView;
 TextView pathView;
 TextView countView;
 CheckBox checkBox;
 /**
  * A CharArrayBuffer, the type that Cursor.copyStringToBuffer fills without creating a String.
  */
 CharArrayBuffer nameBuffer;
 /**
  * Holds the parent-directory text; bindView replaces it with a larger array when a path does not
  * fit.
  */
 char [] pathBuffer;
 
 AlbumViewHolder(AlbumListAdapter a) {adapter = a;}
}
