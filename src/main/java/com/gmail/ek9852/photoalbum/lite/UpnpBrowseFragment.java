/*
 * Drives a two-level picker. At the root it lists media servers found by SSDP discovery; after a
 * device is chosen it browses that server's containers, reporting everything to the activity
 * through BrowseCallbacks. The back stack holds the albums that were opened; its top gives the
 * container shown, and "0" is used when it is empty. atRoot tells whether the device list or a
 * container is showing. Browses and discovery run as AsyncTasks that call the listener, which is
 * null while detached.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Stack;

public class UpnpBrowseFragment extends Fragment implements SsdpListener {
	
	/**
	 * Holds album ListItems in the order they were opened; the top is the container on screen.
	 */
	private Stack backStack = new Stack();
	private boolean atRoot;
	private DeviceItem currentDevice;
	SsdpClient discovery;
	private Activity activity;
	
	BrowseCallbacks listener;
	Resources resources;

	
	/** The framework rebuilds the picker's fragment with this; onAttach then gives the resources. */
	public UpnpBrowseFragment() {
		this(null);
	}

	public UpnpBrowseFragment(Resources resources) {
		atRoot = true;
		currentDevice = null;
		this.resources = resources;
	}
	
	/**
	 * Needs currentDevice to be set. A device without a content directory does nothing here, so
	 * the previous list stays on screen.
	 */
	private void browseContainer(String containerId) {
		UpnpContentDirectoryClient server = currentDevice.getServer();
		if (server != null) {
			BrowseRequest request = new BrowseRequest(this);
			request.server = server;
			request.containerId = containerId;
			(new BrowseTask(this)).execute(request);
		}
	}
	
	/**
	 * Any previous client is stopped and dropped before a new one is created and started.
	 */
	private void startDiscovery() {
		if (discovery != null) {
			discovery.stop();
			discovery = null;
		}
		discovery = new SsdpClient();
		(new DiscoverTask(this)).execute(new Void[0]);
	}
	
	/**
	 * Returns true only when already at the root with nothing to pop, meaning the caller may
	 * leave. Example: the stack [A, B] pops B and rebrowses A; [A] pops A and rebrowses "0"; an
	 * empty stack under a device returns to a cleared device list without rediscovery.
	 */
	public Boolean goBack() {
		if (backStack.empty()) {
			if (atRoot) return true;
			atRoot = true;
			if (listener != null)
				listener.clear();
			return false;
		}
		backStack.pop();
		browseContainer(backStack.empty() ? "0" : ((ListItem) backStack.peek()).getObjectId());
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			this.activity = activity;
			resources = activity.getResources();
			// The hosting activity must implement BrowseCallbacks, otherwise this cast throws.
			listener = (BrowseCallbacks)activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the back stack and current device across configuration changes, and
		// onAttach rebinds the listener and resources to the new activity.
		setRetainInstance(true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (discovery != null) {
			discovery.stop();
			discovery = null;
		}
		// With the listener null, results and device reports that check it are dropped.
		listener = null;
	}

	@Override
	public void onDeviceFound(SsdpResponse info) {
		// A location whose description cannot be obtained yields null, and the device is skipped.
		DeviceDescription desc = DeviceDescription.fromUrl(info.location);
		if (desc == null) return;
		if (listener != null) {
			DeviceItem item = new DeviceItem(R.drawable.ic_device, desc);
			listener.addDevice(item);
		}
	}
	
	/**
	 * A device shows loading and opens its root container "0". An album is pushed unless its
	 * object id equals the top's, so opening the same album twice does not stack it twice, and it
	 * is then browsed. Any other item, including a ListItem that is not an album, is ignored.
	 */
	public void select(Object item) {
		if (item instanceof DeviceItem) {
			DeviceItem device = (DeviceItem)item;
			if (listener != null)
				listener.showLoading();
			atRoot = false;
			currentDevice = device;
			browseContainer("0");
		}
		if (item instanceof ListItem) {
			ListItem listItem = (ListItem)item;
			if (listItem.isAlbum()) {
				if (backStack.isEmpty())
					backStack.push(listItem);
				else {
					if (!TextUtils.equals(((ListItem)backStack.peek()).getObjectId(), listItem.getObjectId()))
						backStack.push(listItem);
				}
				browseContainer(listItem.getObjectId());
			}
		}
	}
	
	/**
	 * At the root this clears the device list and rediscovers; otherwise it browses the top
	 * container, or "0", again.
	 */
	public void reload() {
		if (atRoot) {
			if (listener != null)
				listener.clear();
			startDiscovery();
		} else {
			if (currentDevice == null) return;
			String containerId = "0";
			if (!backStack.empty()) {
				ListItem top = (ListItem)(backStack.peek());
				if (top == null) return;
				containerId = top.getObjectId();
			}
			browseContainer(containerId);
		}
	}
	
	/**
	 * Returns false at the root or with no device. Otherwise it commits the device UDN, the top
	 * container id or "0", and photo source 3 synchronously.
	 */
	public boolean saveSelection() {
		if (atRoot) return false;
		if (currentDevice == null) return false;
		String udn = currentDevice.getDevice().udn;
		String containerId = "0";
		if (!backStack.empty()) {
			ListItem top = (ListItem)(backStack.peek());
			if (top == null) return false;
			containerId = top.getObjectId();
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("pref_upnp_udn", udn);
		ed.putString("pref_upnp_containerid", containerId);
		ed.putInt("pref_select_photosource", 3);
		ed.commit();
		
		return true;
	}
	
}
