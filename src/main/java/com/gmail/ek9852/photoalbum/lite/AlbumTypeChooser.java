/*
 * Asks whether all local albums or only chosen ones are used. Picking the albums option opens
 * AlbumPicker with request code 1. Its result saves the chosen bucket ids under
 * "pref_localalbumselected" and sets "pref_localalbumall" to false. Any other option sets
 * "pref_localalbumall" to true at once. Each path ends by finishing this activity.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AlbumTypeChooser extends Activity implements RadioGroup.OnCheckedChangeListener
{

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, including backing out of the picker, returns RESULT_CANCELED and also
		// closes this chooser.
		if(requestCode == 1 && resultCode == RESULT_OK)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumTypeChooser.this);
			// AlbumPicker returns RESULT_OK only with a non-empty "album" array, so values has at
			// least one id here.
			String[] values = data.getStringArrayExtra("album");
			Set<String> albums = new HashSet<String>(Arrays.asList(values));
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("pref_localalbumall", false);
			// The old selection set is replaced, not merged, and duplicate ids fold into one.
			edit.putStringSet("pref_localalbumselected", albums);
			edit.commit();
			setResult(RESULT_OK);
		}
		else
			setResult(RESULT_CANCELED);
		
		AlbumTypeChooser.this.finish();
	}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	Intent intent;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumTypeChooser.this);
        switch(checkedId) {
        case R.id.choose_type_albums:
        	intent = new Intent(this, AlbumPicker.class);
        	startActivityForResult(intent, 1);
        	break;
        // Every id except the albums option counts as "all albums".
        default:
        	SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean("pref_localalbumall", true);
    		edit.commit();
        	setResult(RESULT_OK);
        	AlbumTypeChooser.this.finish();
        	break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.album_type);
        setContentView(R.layout.choose_album_type);
        
        RadioGroup rdoType = (RadioGroup)findViewById(R.id.album_type);
        rdoType.setOnCheckedChangeListener(this);
        
        Button cancel = (Button)findViewById(R.id.cancel);
		OnClickListener cancelListener = new CancelClickListener(this);
		cancel.setOnClickListener(cancelListener);
    }
}
