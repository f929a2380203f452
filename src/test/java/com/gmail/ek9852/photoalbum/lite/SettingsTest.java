/*
 * Drives the settings screen (PhotoAlbumSettings hosting SettingsFragment) and the chooser and
 * picker activities it starts, then checks what each stores in the default SharedPreferences and
 * shows as preference titles and summaries. A typical test opens the screen and clicks a
 * preference with click(), which returns the intent started for a result. It builds that activity
 * with start(), checks a radio button or list row, and then either calls the fragment's
 * onActivityResult by hand or passes a picker's result back to its chooser with receiveResult,
 * because every activity here is built on its own. Local albums, music and playlists come from
 * MediaStoreProvider, registered over files written into the per-test temporary folder.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gmail.ek9852.photoalbum.lite.stubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A fresh folder for each test, holding the files the media store is registered over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SettingsFragment openSettings() {
        PhotoAlbumSettings activity = Robolectric.buildActivity(PhotoAlbumSettings.class).setup().get();
        // Idling the main looper runs work the screen posted during setup before any summary is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(Preference p, boolean summary) {
        // Returns null rather than throwing when a preference has no title or summary.
        CharSequence s = summary ? p.getSummary() : p.getTitle();
        return s == null ? null : s.toString();
    }

    /** Clicks a preference as a user would, and returns the activity that it started for a result. */
    private static Intent click(SettingsFragment f, Preference p) {
        p.performClick(f.getPreferenceScreen());
        // getNextStartedActivityForResult takes the intent off the activity's list, so each click
        // is matched with one call and later clicks do not see earlier intents.
        return shadowOf(f.getActivity()).getNextStartedActivityForResult().intent;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity with the given intent, so its views
        // exist for check() and findViewById.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Checking a radio button is the whole choice in the chooser activities; the tests expect the
     * choice to be stored, and the activity to finish, from this alone, with no OK press.
     */
    private static void check(Activity a, int id) {
        ((RadioButton) a.findViewById(id)).setChecked(true);
    }

    private static void waitForList(ListView list) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, until the adapter has rows, idling
        // the main looper each round so results loaded elsewhere reach the list. On timeout it
        // returns quietly, and the caller's count assertion reports the failure.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void clickRow(ListView list, int position) {
        // The row view is built from the adapter because the list is never laid out in the test;
        // performItemClick then runs the list's item-click handling for that position and id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /**
     * Writes the path's own UTF-8 bytes, so every file is non-empty and differs from the others,
     * and creates missing parent folders first.
     */
    private File media(String path) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(path.getBytes("UTF-8"));
        }
        return f;
    }

    @Test
    public void settingsScreenShowsEveryPreferenceWithItsSummary() {
        SettingsFragment f = openSettings();
        // These are the summaries with nothing stored: for example, the stay duration reads 4
        // seconds before any value is saved.
        assertEquals("Each photo stays 4 seconds", text(f.findPreference("pref_stayduration"), true));
        assertEquals("Local album", text(f.photoSourcePref, true));
        assertEquals("All albums", text(f.localAlbumPref, true));
        assertEquals("Latest first", text(f.localAlbumOrderingPref, true));
        assertEquals("List order", text(f.smbOrderingPref, true));
        assertEquals("Latest first", text(f.upnpOrderingPref, true));
        assertEquals("Latest upload first", text(f.picasaOrderingPref, true));
        assertEquals("Latest upload first", text(f.flickrOrderingPref, true));
        assertEquals("Single track", text(f.backgroundMusicPref, true));
        // The music choice stays disabled until pref_backgroundmusic_enable is switched on, as
        // videoAndMusicSwitchesEnableTheirDependents shows.
        assertFalse(f.backgroundMusicPref.isEnabled());
        assertEquals("Log in to Picasa", text(f.picasaPref, false));
        assertEquals("Log in to Instagram", text(f.instagramPref, false));
        assertEquals("Log in to Flickr", text(f.flickrPref, false));
    }

    @Test
    public void logInTitlesFollowTheStoredAccounts() {
        // Flickr is stored as logged in with source code 1, so the screen opens with log-out
        // wording, the account name as summary and Flickr as the source.
        prefs.edit().putBoolean("pref_enable_flickr", true).putString("pref_flickr_username", "ann")
                .putInt("pref_select_photosource", 1).commit();
        SettingsFragment f = openSettings();
        assertEquals("Log out of Flickr", text(f.flickrPref, false));
        assertEquals("ann", text(f.flickrPref, true));
        assertEquals("Flickr", text(f.photoSourcePref, true));
        // a log-in flow elsewhere flips the flag: the title follows at once
        prefs.edit().putBoolean("pref_enable_instagram", true).putString("pref_instagram_username", "bo").commit();
        assertEquals("Log out of Instagram", text(f.instagramPref, false));
    }

    @Test
    public void stayDurationSummaryFollowsTheChosenEntry() {
        SettingsFragment f = openSettings();
        Preference stay = f.findPreference("pref_stayduration");
        // Calls the change listener directly, as the list preference would, to see the summary it
        // sets; true means the value is accepted.
        assertTrue(stay.getOnPreferenceChangeListener().onPreferenceChange(stay, "8000"));
        assertEquals("Each photo stays 8 seconds", text(stay, true));
        // a value between two entries shows the entry below it; one below the first shows the first
        assertTrue(stay.getOnPreferenceChangeListener().onPreferenceChange(stay, "5000"));
        assertEquals("Each photo stays 4 seconds", text(stay, true));
        assertTrue(stay.getOnPreferenceChangeListener().onPreferenceChange(stay, "10"));
        assertEquals("Each photo stays 2 seconds", text(stay, true));
    }

    @Test
    public void unreadableStoredStayDurationFallsBackToFourSeconds() {
        // A non-numeric value forces the fallback: the screen shows 4 seconds and also rewrites
        // the stored value to "4000".
        prefs.edit().putString("pref_stayduration", "soon").commit();
        SettingsFragment f = openSettings();
        assertEquals("Each photo stays 4 seconds", text(f.findPreference("pref_stayduration"), true));
        assertEquals("4000", prefs.getString("pref_stayduration", null));
    }

    @Test
    public void videoAndMusicSwitchesEnableTheirDependents() {
        SettingsFragment f = openSettings();
        Preference video = f.findPreference("pref_video");
        // Video is on by default, so the first click turns it off and disables the sound and
        // early-end options; the second click turns it on and enables them again.
        video.performClick(f.getPreferenceScreen());
        assertFalse(prefs.getBoolean("pref_video", true));
        assertFalse(f.findPreference("pref_videosound").isEnabled());
        assertFalse(f.findPreference("pref_video_earlyend").isEnabled());
        video.performClick(f.getPreferenceScreen());
        assertTrue(f.findPreference("pref_videosound").isEnabled());
        assertTrue(f.findPreference("pref_video_earlyend").isEnabled());

        Preference music = f.findPreference("pref_backgroundmusic_enable");
        // Music starts off here, so the first click enables the music choice and the second
        // disables it again.
        music.performClick(f.getPreferenceScreen());
        assertTrue(f.backgroundMusicPref.isEnabled());
        music.performClick(f.getPreferenceScreen());
        assertFalse(f.backgroundMusicPref.isEnabled());
    }

    @Test
    public void photoSourceChooserOffersConfiguredSourcesAndStoresTheChoice() {
        // A stored SMB path and the Picasa flag make those two sources available; Flickr, UPnP and
        // Instagram have nothing stored and must be hidden.
        prefs.edit().putString("pref_smb_serverpath", "nas/photos").putBoolean("pref_enable_picasa", true).commit();
        SettingsFragment f = openSettings();
        Intent intent = click(f, f.photoSourcePref);
        PhotoSourceChooser chooser = start(PhotoSourceChooser.class, intent);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.choose_smb).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.choose_picasa).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.choose_flickr).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.choose_upnp).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.choose_instagram).getVisibility());

        // Checking SMB alone stores source 2, sets RESULT_OK and finishes the chooser.
        check(chooser, R.id.choose_smb);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(2, prefs.getInt("pref_select_photosource", 0));
        // The chooser's result does not reach the fragment on its own here, so onActivityResult is
        // called with request code 1 to refresh the source summary.
        f.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Windows share (SMB)", text(f.photoSourcePref, true));
    }

    @Test
    public void someLocalAlbumsArePickedFromTheMediaStore() throws Exception {
        // Two folders hold photos and a video. The .txt and .mp3 files must not make albums, so
        // the picker is expected to list only Holiday, with 3 items, and Pets.
        media("Holiday/a.jpg");
        media("Holiday/b.jpg");
        media("Holiday/c.mp4");
        media("Pets/d.png");
        media("Pets/notes.txt");
        media("Music/song.mp3");
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), tmp.getRoot());

        SettingsFragment f = openSettings();
        AlbumTypeChooser type = start(AlbumTypeChooser.class, click(f, f.localAlbumPref));
        // Checking the albums type starts AlbumPicker for a result instead of finishing the
        // chooser.
        check(type, R.id.choose_type_albums);
        Intent pick = shadowOf(type).getNextStartedActivityForResult().intent;
        // The controller is kept so the picker can be recreated further down.
        ActivityController<AlbumPicker> pickerController = Robolectric.buildActivity(AlbumPicker.class, pick).setup();
        AlbumPicker picker = pickerController.get();
        ListView list = picker.getListView();
        waitForList(list);
        assertEquals(2, list.getAdapter().getCount());
        View holiday = list.getAdapter().getView(0, null, list);
        assertEquals("Holiday", ((TextView) holiday.findViewById(R.id.line1)).getText().toString());
        assertEquals("3", ((TextView) holiday.findViewById(R.id.count)).getText().toString());
        assertEquals(new File(tmp.getRoot(), "Holiday").getAbsolutePath(),
                ((TextView) holiday.findViewById(R.id.line2)).getText().toString());

        picker.findViewById(R.id.okayButton).performClick();
        assertFalse("OK with nothing picked keeps the picker open", picker.isFinishing());
        // Row 1 is Pets, and this pick must survive the recreate below.
        clickRow(list, 1);
        // turning the device keeps the pick
        picker = pickerController.recreate().get();
        waitForList(picker.getListView());
        picker.findViewById(R.id.okayButton).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the chooser by hand; the chooser then stores the
        // selection.
        shadowOf(type).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // An album is stored as the decimal hashCode of its lower-cased absolute folder path;
        // SlideshowTest builds the Holiday key the same way.
        String pets = String.valueOf(new File(tmp.getRoot(), "Pets").getAbsolutePath().toLowerCase().hashCode());
        assertFalse(prefs.getBoolean("pref_localalbumall", true));
        assertEquals(Collections.singleton(pets), prefs.getStringSet("pref_localalbumselected", null));
        // Request code 3 refreshes the local album summary.
        f.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals("Selected albums", text(f.localAlbumPref, true));

        // choosing all albums again
        type = start(AlbumTypeChooser.class, click(f, f.localAlbumPref));
        // Checking all albums stores the flag at once, without a picker.
        check(type, R.id.choose_type_all);
        assertTrue(prefs.getBoolean("pref_localalbumall", false));
    }

    @Test
    public void eachOrderingIsStoredAndShownAndCancelLeavesIt() {
        SettingsFragment f = openSettings();
        // Each row holds the preference, the request code for onActivityResult, the radio button
        // to check, the preference key, the value that button stores, and the summary expected
        // afterwards.
        Object[][] cases = {
            {f.localAlbumOrderingPref, 5, R.id.choose_ordering_shuffle, "pref_localalbum_ordering", "3", "Shuffle"},
            {f.smbOrderingPref, 8, R.id.choose_ordering_shuffle, "pref_smb_ordering", "1", "Shuffle"},
            {f.upnpOrderingPref, 9, R.id.choose_ordering_oldest_first, "pref_upnp_ordering", "1", "Oldest first"},
            {f.picasaOrderingPref, 7, R.id.choose_ordering_shuffle, "pref_picasaalbum_ordering", "1", "Shuffle"},
            {f.flickrOrderingPref, 6, R.id.choose_ordering_random, "pref_flickralbum_ordering", "2", "Random"},
        };
        for (Object[] c : cases) {
            Preference pref = (Preference) c[0];
            Intent intent = click(f, pref);
            // The chooser class is read from the started intent, so one loop covers ordering
            // choosers of any class.
            Activity chooser = start(classOf(intent), intent);
            check(chooser, (Integer) c[2]);
            assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
            assertEquals((String) c[3], c[4], prefs.getString((String) c[3], null));
            f.onActivityResult((Integer) c[1], Activity.RESULT_OK, null);
            assertEquals((String) c[3], c[5], text(pref, true));

            // Second round: open the same chooser and cancel; the value and summary from the first
            // round must stay unchanged.
            chooser = start(classOf(intent), click(f, pref));
            chooser.findViewById(R.id.cancel).performClick();
            assertTrue(chooser.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
            f.onActivityResult((Integer) c[1], Activity.RESULT_CANCELED, null);
            assertEquals(c[4], prefs.getString((String) c[3], null));
            assertEquals(c[5], text(pref, true));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void musicTypeAndPlaylistAreChosen() throws Exception {
        File song = media("Music/song.mp3");
        media("Music/other.mp3");
        // The playlist file lists only song.mp3. The picker is expected to show one playlist,
        // named after the file, Evening.
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Music/Evening.m3u"))) {
            out.write("song.mp3\n".getBytes("UTF-8"));
        }
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), tmp.getRoot());
        prefs.edit().putBoolean("pref_backgroundmusic_enable", true).commit();

        SettingsFragment f = openSettings();
        assertTrue(f.backgroundMusicPref.isEnabled());
        Intent typeIntent = click(f, f.backgroundMusicPref);
        MusicTypeChooser type = start(MusicTypeChooser.class, typeIntent);
        // Checking the playlist type starts MusicPlaylistPicker for a result.
        check(type, R.id.choose_type_music_playlist);
        Intent pick = shadowOf(type).getNextStartedActivityForResult().intent;
        MusicPlaylistPicker picker = start(MusicPlaylistPicker.class, pick);
        ListView list = picker.getListView();
        waitForList(list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Evening", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.line1)).getText().toString());
        clickRow(list, 0);
        picker.findViewById(R.id.okayButton).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(type).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Type 2 is stored for a playlist, together with the content URI of playlist 1's members.
        assertEquals(2, prefs.getInt("pref_backgroundmusic_type", 0));
        assertEquals("content://media/external/audio/playlists/1/members", prefs.getString("pref_backgroundmusic", null));
        // Request code 2 refreshes the background music summary.
        f.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("Playlist", text(f.backgroundMusicPref, true));

        type = start(MusicTypeChooser.class, click(f, f.backgroundMusicPref));
        // Choosing all music stores type 0 at once, without a picker.
        check(type, R.id.choose_type_music_all);
        assertEquals(0, prefs.getInt("pref_backgroundmusic_type", 1));
        f.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("All music", text(f.backgroundMusicPref, true));
    }

    @Test
    public void smbShareIsEditedAndAnEmptyPathRemovesIt() {
        SettingsFragment f = openSettings();
        // Clicking the SMB preference opens an AlertDialog with path, user, password and domain
        // fields; its positive button saves all four.
        f.smbPref.performClick(f.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.smb_serverpath)).setText("nas/photos/2024");
        ((EditText) dialog.findViewById(R.id.smb_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.smb_password)).setText("secret");
        ((EditText) dialog.findViewById(R.id.smb_domain)).setText("HOME");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs anything the button posted before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("nas/photos/2024", prefs.getString("pref_smb_serverpath", null));
        assertEquals("ann", prefs.getString("pref_smb_username", null));
        assertEquals("secret", prefs.getString("pref_smb_password", null));
        assertEquals("HOME", prefs.getString("pref_smb_domain", null));
        // The summary becomes the server path, and the source summary switches to SMB once a path
        // is stored.
        assertEquals("nas/photos/2024", text(f.smbPref, true));
        assertEquals("Windows share (SMB)", text(f.photoSourcePref, true));

        f.smbPref.performClick(f.getPreferenceScreen());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening the dialog fills the fields from the stored values.
        assertEquals("ann", ((EditText) dialog.findViewById(R.id.smb_username)).getText().toString());
        ((EditText) dialog.findViewById(R.id.smb_serverpath)).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("pref_smb_serverpath", null));
        assertEquals("", text(f.smbPref, true));
        assertEquals("Local album", text(f.photoSourcePref, true));
    }
}
