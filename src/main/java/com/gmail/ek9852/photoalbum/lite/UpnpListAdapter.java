/*
 * Renders BrowseItem rows into the upnplist layout, recycling row views and caching their child
 * views in a ViewHolder stored as the view tag. Because rows are reused, getView resets every
 * visibility and padding it changes on each call.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UpnpListAdapter extends ArrayAdapter {

	private final int layoutId;
    private Context context;

	
	public UpnpListAdapter(Context context) {
		super(context, 0);
        this.layoutId=R.layout.upnplist;
        this.context = context;
	}

	/**
	 * A recycled row is returned unchanged; only a null view is inflated, with no parent.
	 */
	private View ensureView(View view) {
		// Ensure the view is available
		if (view==null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            view = inflater.inflate(layoutId, null);
        }
		return view;
	}
	
	/**
	 * The tag check lets a reused row skip the five findViewById lookups; a view tagged with
	 * anything else gets a new holder, which replaces its tag.
	 */
	private ViewHolder getHolder(View view) {
		ViewHolder holder = null;
		// Ensure view has a cached view holder for the view
		Object tag = view.getTag();
		if (tag != null && tag instanceof ViewHolder) {
			holder = (ViewHolder)tag;
		}
		else {
			holder = new ViewHolder();
	        holder.iconView = (ImageView)view.findViewById(R.id.icon);
	        holder.titleView = (TextView)view.findViewById(R.id.title);
	        holder.containerView = (RelativeLayout)view.findViewById(R.id.container);
	        holder.descriptionView = (TextView)view.findViewById(R.id.description);
	        holder.description2View = (TextView)view.findViewById(R.id.description2);
	        view.setTag(holder);
        }
		return holder;
	}
	
	/**
	 * Every item must be a BrowseItem with a non-null selectable flag.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Ensure view and holder
		view = ensureView(view);
		ViewHolder holder = getHolder(view);

		// Get the data item for this position
		BrowseItem item = (BrowseItem)getItem(position);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		// Populate holder view with content from item
		if (item.isSelectable()) {
			// Selectable rows hide the icon and take a 16-pixel left padding in its place; other
			// rows show the icon with zero left padding. Both branches set the padding because a
			// recycled row keeps the previous value.
			holder.iconView.setImageResource(android.R.color.transparent);
			holder.iconView.setVisibility(View.GONE);
			holder.containerView.setPadding(16, holder.containerView.getPaddingTop(), holder.containerView.getPaddingRight(), holder.containerView.getPaddingBottom());
		}
		else {
			holder.iconView.setImageResource(item.getIconRes());
			holder.iconView.setVisibility(View.VISIBLE);
			holder.containerView.setPadding(0, holder.containerView.getPaddingTop(), holder.containerView.getPaddingRight(), holder.containerView.getPaddingBottom());
		}
		holder.titleView.setText(item.getTitle());
		String desc = item.getDescription();
		// A null description hides its line, so DeviceItem's N/A keeps the line visible.
		if (desc == null) {
			holder.descriptionView.setVisibility(View.GONE);
		}
		else {
			holder.descriptionView.setVisibility(View.VISIBLE);
			holder.descriptionView.setText(desc);
		}
		desc = item.getDescription2();
		if (desc == null) {
			holder.description2View.setVisibility(View.GONE);
		}
		else {
			holder.description2View.setVisibility(View.VISIBLE);
			holder.description2View.setText(desc);
		}
		// Return completed view
		return view;
	}

}
