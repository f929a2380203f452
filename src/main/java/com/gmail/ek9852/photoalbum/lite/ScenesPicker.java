/*
 * Shows the names as a multiple-choice list, restores the checks from the stored set, and rewrites
 * the whole set after every tap. chosen() reads that set back and turns it into the list of names
 * to play.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks which scenes play. The checked names are stored as a string set under "pref_scenes" as
 * soon as a row is tapped; none checked means every scene.
 */
public class ScenesPicker extends ListActivity {
	/** The scenes the slideshow can build, by their renderer names. */
	static final String[] SCENES = { "CleanRenderer", "FashionLineRenderer", "DoodleRenderer",
			"SlideProjectorRenderer", "VerticalStripsRenderer", "VintageBrushRenderer", "BrushRenderer",
			"SplatterRenderer" };

	/**
	 * Preference key holding the checked names; each subclass passes its own, so its choices are
	 * kept apart.
	 */
	final String key;
	final String[] names;

	/**
	 * Android creates an activity through its no-argument constructor; this one picks the scene
	 * list.
	 */
	public ScenesPicker() {
		this("pref_scenes", SCENES);
	}

	ScenesPicker(String key, String[] names) {
		this.key = key;
		this.names = names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		ListView list = getListView();
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A missing key reads as the empty default, so every row starts unchecked.
		Set<String> checked = PreferenceManager.getDefaultSharedPreferences(this)
				.getStringSet(key, new HashSet<String>());
		for (int i = 0; i < names.length; i++) {
			list.setItemChecked(i, checked.contains(names[i]));
		}
		// Set before any interaction, so leaving the screen in any way reports RESULT_OK.
		setResult(RESULT_OK);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rebuilds the set from every row's check state rather than toggling one name, so the
		// stored set always matches the screen.
		Set<String> checked = new HashSet<String>();
		for (int i = 0; i < names.length; i++) {
			if (l.isItemChecked(i)) {
				checked.add(names[i]);
			}
		}
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putStringSet(key, checked);
		ed.commit();
	}

	/** The checked names in list order; all of them when none of them is checked. */
	static List<String> chosen(SharedPreferences prefs, String key, String[] names) {
		Set<String> checked = prefs.getStringSet(key, new HashSet<String>());
		List<String> chosen = new ArrayList<String>();
		for (String name : names) {
			if (checked.contains(name)) chosen.add(name);
		}
		// Worked example: a stored {DoodleRenderer, OldName} gives [DoodleRenderer], since names
		// not in the list are ignored. A stored {OldName} gives every name, as an Arrays.asList
		// view that cannot grow or shrink.
		return chosen.isEmpty() ? Arrays.asList(names) : chosen;
	}
}
