/*
 * Builds the settings screen from R.xml.preferences, looks up each preference by key, and wires
 * click listeners that open chooser activities, confirmation dialogs or the Google account flow.
 * Choosers started for a result report back through onActivityResult, whose request code picks the
 * summary to refresh, while writes to the three service enable flags are caught by the
 * shared-preference listener. Summaries and titles are recomputed from the default
 * SharedPreferences on each call rather than kept in fields. onCreate must run first, since it
 * fills the preference fields that the listeners and update methods dereference.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Serves as the per-preference change listener for the stay duration, video and music enable
 * preferences, and as the store-wide listener used only for the Flickr, Picasa and Instagram
 * enable flags.
 */
public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	private static String logTag = "PhotoAlbumSettings";

	private ListPreference stayDurationPref;
	private Preference videoSoundPref;
	private Preference videoEarlyEndPref;
	private Preference videoPref;
	/**
	 * Fields without private are read by click listener classes such as PicasaClickListener, which
	 * compare the clicked preference with them by identity.
	 */
	Preference backgroundMusicPref;
	private Preference backgroundMusicEnablePref;
	Preference photoSourcePref;
	private Preference forceRotationPref;
	Preference localAlbumPref;
	Preference scenesPref;
	Preference sceneToScenePref;
	Preference daydreamPref;
	Preference localAlbumOrderingPref;
	Preference smbPref;
	Preference smbOrderingPref;
	Preference upnpPref;
	Preference upnpOrderingPref;
	Preference picasaPref;
	Preference picasaOrderingPref;
	Preference flickrPref;
	Preference instagramPref;
	Preference flickrOrderingPref;
	SmbDialog smbDialog = null;

	private static final String[] titleKeys = { "title" };
	
	/**
	 * Maps the stored music type to a summary; a missing value counts as 1 (single), and any value
	 * outside 0 to 2 leaves the current summary unchanged.
	 */
	private void updateMusicSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		switch(sp.getInt("pref_backgroundmusic_type", 1)){
		case 0:
			backgroundMusicPref.setSummary(R.string.choose_type_music_all);
			break;
		case 1:
			backgroundMusicPref.setSummary(R.string.choose_type_music_single);
			break;
		case 2:
			backgroundMusicPref.setSummary(R.string.choose_type_music_playlist);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Updates the summary text for the stay duration preference based on the
	 * supplied stayDuration.
	 * 
	 * @param stayDuration
	 *            A duration in milliseconds or a negative value
	 */
	private void updateStayDurationSummary(final int stayDuration) {
		final ListPreference pref = stayDurationPref;
		
		final String summary;
		// A negative duration clears the summary instead of naming an entry.
		if (stayDuration < 0) {
			summary = "";
		} else {
			final CharSequence[] entries = pref.getEntries();
			final CharSequence[] values = pref.getEntryValues();
			
			// Keeps the last index whose entry value is not above stayDuration, so with ascending
			// values it names the largest entry that fits: for values 2000, 4000, 8000 and a
			// duration of 5000, index 1 wins; below the first value index 0 stays.
			int finalIndex = 0;
			for (int i = 0; i < values.length; i++) {
				long intVal = Long.parseLong(values[i].toString());
				if(stayDuration >= intVal) {
					finalIndex = i;
				}
			}
			
			summary = pref.getContext().getString(R.string.pref_stayduration_summ, entries[finalIndex]);
		}
		pref.setSummary(summary);
	}
	
	/**
	 * Requests an auth token of type lh2 for the named Google account, with AccountTokenCallback
	 * as the completion callback.
	 */
	void authenticateAccount(final String accountName){
		Account account = new Account(accountName, "com.google");
		AccountManager am = AccountManager.get(getActivity());
		
		// Passing the activity lets AccountManager launch its own credential or permission prompt,
		// and a null handler delivers the callback on the main thread.
		AccountManagerFuture<Bundle> future = am.getAuthToken(account, "lh2", null/*options*/,
				getActivity(), new AccountTokenCallback(this), null /*handler*/);
		
		// A future already complete on return is passed to handlePicasaAuthToken right away.
		if(future.isDone())
			PhotoAlbumSettings.handlePicasaAuthToken(getActivity(), future);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, which otherwise finds nothing and leaves the
		// fields null.
		addPreferencesFromResource(R.xml.preferences);
		
		stayDurationPref = (ListPreference) findPreference("pref_stayduration");
		videoSoundPref = findPreference("pref_videosound");
		videoEarlyEndPref = findPreference("pref_video_earlyend");
		videoPref = findPreference("pref_video");
		// The video and music enable switches report to onPreferenceChange so their dependent
		// preferences are enabled or disabled live.
		videoPref.setOnPreferenceChangeListener(this);
		
		backgroundMusicEnablePref = findPreference("pref_backgroundmusic_enable");
		backgroundMusicEnablePref.setOnPreferenceChangeListener(this);
		
		backgroundMusicPref = findPreference("pref_backgroundmusic");
		
		photoSourcePref = findPreference("pref_select_photosource");
		localAlbumPref = findPreference("pref_select_localalbum");
		localAlbumOrderingPref = findPreference("pref_localalbum_ordering");
		scenesPref = findPreference("pref_select_scenes");
		sceneToScenePref = findPreference("pref_select_scene_to_scene");
		daydreamPref = findPreference("pref_daydream");
		forceRotationPref = findPreference("pref_force_rotation");
		smbPref = findPreference("pref_select_smb");
		smbOrderingPref = findPreference("pref_smb_ordering");
		upnpPref = findPreference("pref_select_upnp");
		upnpOrderingPref = findPreference("pref_upnp_ordering");		
		
		// Daydream settings exist from API 17 on; disable the preferences otherwise
		{
			Intent dreamSettingsIntent = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				dreamSettingsIntent = null;
			} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1){
				// At exactly API 17 the display settings screen stands in for the dream settings
				// screen, matching DaydreamClickListener.
				dreamSettingsIntent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
			} else {
				dreamSettingsIntent = new Intent(Settings.ACTION_DREAM_SETTINGS);
			}
			boolean settingsAvail = false;
			// resolveActivity returns null when no installed activity can handle the intent, which
			// is treated the same as having no intent at all.
			if(dreamSettingsIntent != null && dreamSettingsIntent.resolveActivity(getActivity().getPackageManager()) != null){
				settingsAvail = true;
			}
			if(!settingsAvail){
				daydreamPref.setTitle(R.string.pref_daydream_not_avail);
				daydreamPref.setEnabled(false);
				// The force rotation preference is disabled together with daydream when its
				// settings cannot be reached.
				forceRotationPref.setEnabled(false);
			} else {
				daydreamPref.setOnPreferenceClickListener(new DaydreamClickListener(this));
			}
		}
		
		picasaPref = findPreference("pref_enable_picasa");
		picasaOrderingPref = findPreference("pref_picasaalbum_ordering");
		instagramPref = findPreference("pref_enable_instagram");
		flickrPref = findPreference("pref_enable_flickr");
		flickrOrderingPref = findPreference("pref_flickralbum_ordering");
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Registering here lets onSharedPreferenceChanged refresh titles and the photo source
		// summary whenever an enable flag is written to the default store.
		sp.registerOnSharedPreferenceChangeListener(this);

		// stay duration
		int duration;
		// The duration is stored as a string; a missing value reads as 4000 and an unparseable one
		// also falls back to 4000.
		try {
			duration = Integer.parseInt(sp.getString(
					"pref_stayduration",
					"4000"));
		} catch (NumberFormatException e) {
			duration = 4000;
		}
		// Writing the parsed number back makes the list selection match the value the summary is
		// built from.
		stayDurationPref.setValue(String.valueOf(duration));
		stayDurationPref.setOnPreferenceChangeListener(this);
		updateStayDurationSummary(duration);

		//video
		{
			// Sound and early-end options follow the video switch, which defaults to on.
			boolean videoParam = sp.getBoolean("pref_video", true);
			videoSoundPref.setEnabled(videoParam);
			videoEarlyEndPref.setEnabled(videoParam);
		}
		//music
		{
			// The music choice follows the music enable switch, which defaults to off.
			boolean musicParam = sp.getBoolean("pref_backgroundmusic_enable", false);
			backgroundMusicPref.setEnabled(musicParam);
			backgroundMusicPref.setOnPreferenceClickListener(new MusicClickListener(this));
		}
		// Listeners such as PhotoSourceClickListener keep this fragment and compare the clicked
		// preference with the matching field before acting.
		photoSourcePref.setEnabled(true);
		photoSourcePref.setOnPreferenceClickListener(new PhotoSourceClickListener(this));
		
		localAlbumPref.setEnabled(true);
		localAlbumPref.setOnPreferenceClickListener(new AlbumTypeClickListener(this));
		
		localAlbumOrderingPref.setEnabled(true);
		localAlbumOrderingPref.setOnPreferenceClickListener(new AlbumOrderingClickListener(this));
		
		smbPref.setEnabled(true);
		smbPref.setOnPreferenceClickListener(new SmbDialogClickListener(this));
		
		smbOrderingPref.setEnabled(true);
		smbOrderingPref.setOnPreferenceClickListener(new SmbAlbumOrderingClickListener(this));
		
		scenesPref.setOnPreferenceClickListener(new ScenesPickerClickListener(this));
		sceneToScenePref.setOnPreferenceClickListener(new SceneToScenePickerClickListener(this));
		
		picasaPref.setEnabled(true);
		picasaPref.setOnPreferenceClickListener(new PicasaClickListener(this));
		instagramPref.setEnabled(true);
		instagramPref.setOnPreferenceClickListener(new InstagramClickListener(this));
		
		picasaOrderingPref.setEnabled(true);
		picasaOrderingPref.setOnPreferenceClickListener(new PicasaOrderingClickListener(this));
		
		flickrPref.setEnabled(true);
		flickrPref.setOnPreferenceClickListener(new FlickrClickListener(this));
		
		flickrOrderingPref.setEnabled(true);
		flickrOrderingPref.setOnPreferenceClickListener(new FlickrOrderingClickListener(this));
		
		upnpPref.setEnabled(true);
		upnpPref.setOnPreferenceClickListener(new UpnpClickListener(this));
		
		upnpOrderingPref.setEnabled(true);
		upnpOrderingPref.setOnPreferenceClickListener(new UpnpOrderingClickListener(this));
		
		//update summaries
		updateMusicSummary();
		// Summaries are filled once here from stored values; later updates come from
		// onActivityResult, the change listeners and the logout dialogs.
		updateLocalAlbumSummary();
		updateLocalAlbumOrderingSummary();
		updatePicasaStatus();
		updateInstagramStatus();
		updateFlickrStatus();
		updateFlickrOrderingSummary();
		updatePicasaOrderingSummary();
		updateUpnpOrderingSummary();
		updateSmbPathSummary();
		updateSmbOrderingSummary();
		updatePhotoSourceSummary();
	}

	@Override
	public boolean onPreferenceChange(final Preference p, final Object newValue) {
		// Only three keys are acted on; every change, including unlisted ones, is accepted by
		// returning true.
		final String key = p.getKey();
		if ("pref_stayduration".equals(key)) {
			try {
				// A ListPreference delivers its new value as a String.
				int i = Integer.parseInt((String)newValue);
				updateStayDurationSummary(i);
			} catch (NumberFormatException e) {
				// A value that fails to parse is only logged; it is still stored because the
				// method returns true.
				Log.e(logTag, "could not persist stay duration setting", e);
			}
		} else if ("pref_video".equals(key)) {
			// The new Boolean from the video switch enables or disables both dependent options
			// before it is stored.
			videoSoundPref.setEnabled((Boolean)newValue);
			videoEarlyEndPref.setEnabled((Boolean)newValue);
		} else if ("pref_backgroundmusic_enable".equals(key)) {
			backgroundMusicPref.setEnabled((Boolean)newValue);
		}
		
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled choosers change nothing, so only RESULT_OK triggers a refresh; the request
		// code tells which chooser returned, e.g. 2 from MusicClickListener, 7 from
		// PicasaOrderingClickListener.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == 2){
				updateMusicSummary();
			} else if(requestCode == 3) {
				updateLocalAlbumSummary();
			} else if(requestCode == 4){
				// Code 4 from UpnpClickListener refreshes the same summary as code 1 from
				// PhotoSourceClickListener.
				updatePhotoSourceSummary();
			} else if(requestCode == 5){
				updateLocalAlbumOrderingSummary();
			} else if(requestCode == 8){
				updateSmbOrderingSummary();
			} else if(requestCode == 6){
				updateFlickrOrderingSummary();
			} else if(requestCode == 7){
				updatePicasaOrderingSummary();
			} else if(requestCode == 9){
				updateUpnpOrderingSummary();
			} else if(requestCode == 10){
			} else if(requestCode == 11){
			} else if(requestCode == 1){
				updatePhotoSourceSummary();
			}
		}
	}

	/**
	 * Guarded against a detached fragment because it is also called from dialog listeners and the
	 * shared-preference callback, which may run when getActivity returns null.
	 */
	final void updatePhotoSourceSummary(){
		if(getActivity() != null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			int photoSource = sp.getInt("pref_select_photosource", 0);
			switch(photoSource){
			// Unknown values fall through to case 0 and show the local album; stored numbers map 0
			// local, 1 Flickr, 2 SMB, 3 UPnP, 4 Picasa, 5 Instagram.
			default:
			case 0:
				photoSourcePref.setSummary(R.string.local_album);
				break;
			case 4:
				photoSourcePref.setSummary(R.string.picasa);
				break;
			case 1:
				photoSourcePref.setSummary(R.string.flickr);
				break;
			case 2:
				photoSourcePref.setSummary(R.string.smb);
				break;
			case 3:
				photoSourcePref.setSummary(R.string.upnp);
				break;
			case 5:
				photoSourcePref.setSummary(R.string.instagram);
				break;
			}	
		}
	}
	
	final void updateSmbPathSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// No server path yet shows a blank summary.
		String path = sp.getString("pref_smb_serverpath", null);
		if(path != null){
			smbPref.setSummary(path);
		} else {
			smbPref.setSummary("");
		}
	}
	
	
	private void updateLocalAlbumSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A missing flag counts as all albums.
		boolean allAlbums = sp.getBoolean("pref_localalbumall", true);
		if(allAlbums) {
			localAlbumPref.setSummary(R.string.choose_type_all);
		} else {
			localAlbumPref.setSummary(R.string.choose_type_albums);
		}
	}
	
	private void updatePicasaOrderingSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Ordering is stored as a numeric string; a missing value reads as "0", an unparseable one
		// leaves the 0 default, and an unlisted number reaches default, which falls into case 0.
		int picasaAlbumOrdering = 0;
		try {
			picasaAlbumOrdering = Integer.parseInt(
					sp.getString("pref_picasaalbum_ordering", "0"));
		} catch(NumberFormatException e){
		}
		switch(picasaAlbumOrdering){
		default:
		case 0:
			picasaOrderingPref.setSummary(R.string.album_ordering_latest_upload_first);
			break;
		case 1:
			picasaOrderingPref.setSummary(R.string.album_ordering_shuffle);
			break;
		}		
	}
	
	/**
	 * Flickr has three orderings: 0 latest upload first, 1 oldest upload first, 2 random; parsing
	 * and fallbacks match the Picasa method.
	 */
	private void updateFlickrOrderingSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int picasaAlbumOrdering = 0;
		try {
			picasaAlbumOrdering = Integer.parseInt(
					sp.getString("pref_flickralbum_ordering", "0"));
		} catch(NumberFormatException e){
		}
		switch(picasaAlbumOrdering){
		default:
		case 0:
			flickrOrderingPref.setSummary(R.string.album_ordering_latest_upload_first);
			break;
		case 1:
			flickrOrderingPref.setSummary(R.string.album_ordering_oldest_upload_first);
			break;
		case 2:
			flickrOrderingPref.setSummary(R.string.album_ordering_random);
			break;
		}
	}
	
	/**
	 * UPnP uses the same three-way mapping and fallbacks, with latest first as the default.
	 */
	private void updateUpnpOrderingSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int picasaAlbumOrdering = 0;
		try {
			picasaAlbumOrdering = Integer.parseInt(
					sp.getString("pref_upnp_ordering", "0"));
		} catch(NumberFormatException e){
		}
		switch(picasaAlbumOrdering){
		default:
		case 0:
			upnpOrderingPref.setSummary(R.string.album_ordering_latest_first);
			break;
		case 1:
			upnpOrderingPref.setSummary(R.string.album_ordering_oldest_first);
			break;
		case 2:
			upnpOrderingPref.setSummary(R.string.album_ordering_random);
			break;
		}
	}
	
	/**
	 * SMB ordering is list order (0, also the fallback) or shuffle (1).
	 */
	private void updateSmbOrderingSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int smbAlbumOrdering = 0;
		try {
			smbAlbumOrdering = Integer.parseInt(
					sp.getString("pref_smb_ordering", "0"));
		} catch(NumberFormatException e){
		}
		switch(smbAlbumOrdering){
		default:
		case 0:
			smbOrderingPref.setSummary(R.string.album_ordering_list);
			break;
		case 1:
			smbOrderingPref.setSummary(R.string.album_ordering_shuffle);
			break;
		}		
	}
	
	/**
	 * A linked account shows a title offering to disable Picasa and the stored username as
	 * summary; otherwise the title offers to enable it and the summary is blank.
	 */
	final void updatePicasaStatus(){
		if(getActivity() != null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String username = sp.getString("pref_picasa_username", "");
			if(sp.getBoolean("pref_enable_picasa", false)){
				picasaPref.setTitle(R.string.pref_disable_picasa);
				picasaPref.setSummary(username);
			} else {
				picasaPref.setTitle(R.string.pref_enable_picasa);
				picasaPref.setSummary("");
			}
		}
	}	
	
	/**
	 * Mirrors updatePicasaStatus for the Instagram flag and username.
	 */
	final void updateInstagramStatus(){
		if(getActivity() != null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String username = sp.getString("pref_instagram_username", "");
			if(sp.getBoolean("pref_enable_instagram", false)){
				instagramPref.setTitle(R.string.pref_disable_instagram);
				instagramPref.setSummary(username);
			} else {
				instagramPref.setTitle(R.string.pref_enable_instagram);
				instagramPref.setSummary("");
			}
		}
	}
	
	/**
	 * Mirrors updatePicasaStatus for the Flickr flag and username.
	 */
	final void updateFlickrStatus(){
		if(getActivity() != null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String username = sp.getString("pref_flickr_username", "");
			if(sp.getBoolean("pref_enable_flickr", false)){
				flickrPref.setTitle(R.string.pref_disable_flickr);
				flickrPref.setSummary(username);
			} else {
				flickrPref.setTitle(R.string.pref_enable_flickr);
				flickrPref.setSummary("");
			}
		}
	}
	
	/**
	 * Local albums support four orderings, adding shuffle as 3; a missing or unparseable value
	 * shows latest first.
	 */
	private void updateLocalAlbumOrderingSummary(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int localAlbumOrdering = 0;
		try {
			localAlbumOrdering = Integer.parseInt(
					sp.getString("pref_localalbum_ordering", "0"));
		} catch(NumberFormatException e){
		}
		switch(localAlbumOrdering){
		default:
		case 0:
			localAlbumOrderingPref.setSummary(R.string.album_ordering_latest_first);
			break;
		case 1:
			localAlbumOrderingPref.setSummary(R.string.album_ordering_oldest_first);
			break;
		case 2:
			localAlbumOrderingPref.setSummary(R.string.album_ordering_random);
			break;
		case 3:
			localAlbumOrderingPref.setSummary(R.string.album_ordering_shuffle);
			break;
		}		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the three online-service enable flags matter here; for each, both the photo source
		// summary and the matching sign-in title are refreshed.
		if("pref_enable_flickr".equals(key)){
			updatePhotoSourceSummary();
			updateFlickrStatus();
		} else if("pref_enable_picasa".equals(key)){
			updatePhotoSourceSummary();
			updatePicasaStatus();
		} else if("pref_enable_instagram".equals(key)){
			updatePhotoSourceSummary();
			updateInstagramStatus();
		}
	}
}
