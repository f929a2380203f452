/*
 * A list screen for browsing UPnP devices and choosing a selection. A fragment kept under the tag
 * "task" does the browsing and reports back through BrowseCallbacks. Each callback only posts a
 * runnable with runOnUiThread, so list updates run on the UI thread whichever thread calls in. The
 * refresh menu item and any preference change trigger reload. OK returns RESULT_OK once the
 * fragment saves the selection; Cancel returns RESULT_CANCELED. Listeners registered in onCreate
 * are unregistered in onDestroy.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.FragmentManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class UPnPPicker extends ListActivity implements OnSharedPreferenceChangeListener, OnClickListener, BrowseCallbacks{
	View okayButton, cancelButton;
	UpnpBrowseFragment browseFragment;
	Toast toast;
	/**
	 * Both adapters are built in onCreate; only deviceAdapter is installed as the list's adapter
	 * there.
	 */
	ArrayAdapter foundAdapter,deviceAdapter;
	/**
	 * Registered for CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver connectivityReceiver = new NetworkStateReceiver(this);
	
	@Override
	public void clear() {
		runOnUiThread(new ClearRunnable(this));
	}

	@Override
	public void addDevice(DeviceItem device) {
		runOnUiThread(new AddDeviceRunnable(this, device));
	}

	@Override
	public void showError(String errorMsg) {
		runOnUiThread(new ShowErrorRunnable(this, errorMsg));
	}

	@Override
	public void showEntries(ArrayList files) {
		runOnUiThread(new ShowEntriesRunnable(this, files));
	}

	@Override
	public void showLoading() {
		runOnUiThread(new ShowLoadingRunnable(this));
	}
	
	@Override
	public void onBackPressed(){
		// The activity handles back only when goBack returns true; on false the press is consumed.
		if(browseFragment.goBack()){
			super.onBackPressed();
		}
	}
	
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.okayButton:
			// When saveSelection returns false, the activity stays open and no result is set.
			if(browseFragment.saveSelection()){
				this.setResult(RESULT_OK);
				finish();
			}
			break;
		case R.id.cancelButton:
			this.setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The fullscreen flag is applied only on API 16 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					           WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        setContentView(R.layout.upnppicker);
        
        okayButton = findViewById(R.id.okayButton);
        okayButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        
        // reuse a previous task fragment if there is one
        FragmentManager fm = getFragmentManager();
        // After the activity is recreated, the fragment manager can still hold the fragment under
        // this tag; it is reused and told to reload.
        browseFragment = (UpnpBrowseFragment) fm.findFragmentByTag("task");
        
        this.deviceAdapter = new UpnpListAdapter(this);
        this.foundAdapter = new UpnpListAdapter(this);
        setListAdapter(deviceAdapter);
        
        if (browseFragment != null) {
        	browseFragment.reload();
        } else {
        	browseFragment = new UpnpBrowseFragment(this.getResources());
        	// Added under the same tag so a later onCreate finds it.
        	fm.beginTransaction().add(browseFragment, "task").commit();
        }
    	
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    	sharedPref.registerOnSharedPreferenceChangeListener(this);
    	IntentFilter connectivity = new IntentFilter();
        connectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivity);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upnppicker, menu);
        return true;
    }
    
    @Override
	public void onDestroy(){
    	super.onDestroy();
    	unregisterReceiver(connectivityReceiver);
    	PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item comes from the list's current adapter; the fragment decides what selecting it
		// does.
		Object item = l.getItemAtPosition(position);
		browseFragment.select(item);
		super.onListItemClick(l, v, position, id);
	}
    
    /* Handles item selections */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
    	    	// Cancels the previous toast so repeated refresh taps don't queue messages.
    	    	if(toast != null)
    	    		toast.cancel();
    	    	toast = Toast.makeText(this, 
    	    			R.string.info_searching,
    	    			Toast.LENGTH_SHORT);
    	    	toast.show();
            	browseFragment.reload();
            	break;
            default:
            break;
        }
        // Returns false even after handling refresh.
        return false;
    }
    
    @Override
	public void onResume(){
    	super.onResume();
    	toast = null;
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key change, whatever its value, triggers a full reload.
		browseFragment.reload();
	}
}
