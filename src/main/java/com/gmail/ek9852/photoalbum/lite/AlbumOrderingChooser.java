/*
 * Lets the user pick how local albums are ordered. The first radio change saves a numeric code as
 * a string under "pref_localalbum_ordering", returns RESULT_OK and closes; the cancel button uses
 * a CancelClickListener.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioGroup;

public class AlbumOrderingChooser extends Activity implements RadioGroup.OnCheckedChangeListener
{

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlbumOrderingChooser.this);
    	// Oldest first saves 1, random 2 and shuffle 3; any other checked id saves 0.
    	int ordering = 0;
		switch(checkedId)
		{
		case R.id.choose_ordering_oldest_first:
			ordering = 1;
			break;
		case R.id.choose_ordering_random:
			ordering = 2;
			break;
		case R.id.choose_ordering_shuffle:
			ordering = 3;
			break;
		}
		SharedPreferences.Editor email = prefs.edit();
    	
    	// The code is stored as a string, so readers must parse it. commit writes synchronously,
    	// before finish closes the activity.
    	email.putString("pref_localalbum_ordering", Integer.toString(ordering));
    	email.commit();
    	setResult(RESULT_OK);
		AlbumOrderingChooser.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTitle(R.string.album_ordering);
        setContentView(R.layout.choose_album_ordering);
        
        RadioGroup rdoType = (RadioGroup)findViewById(R.id.album_ordering);
        rdoType.setOnCheckedChangeListener(this);
        
        Button cancel = (Button)findViewById(R.id.cancel);
		OnClickListener cancelListener = new CancelClickListener(this);
		cancel.setOnClickListener(cancelListener);
    }
}
