/*
 * Caches a row's icon, title, two description views and container so UpnpListAdapter can skip
 * repeated lookups.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
	public ImageView iconView;
	public TextView titleView;
	public TextView descriptionView;
	public TextView description2View;
	public RelativeLayout containerView;
}
