/*
 * Wraps a discovered device description as a list row and derives its title and descriptions from
 * that description instead of stored text. Equality and hashing delegate to the description, so
 * two items for the same description compare equal.
 */
package com.gmail.ek9852.photoalbum.lite;

public class DeviceItem extends BrowseItem {
	private final DeviceDescription device;
	
	public DeviceItem(int iconRes, DeviceDescription device) {
		super(iconRes);
		this.device = device;
	}
	
	@Override
	public String getTitle() {
		return toString();
	}
	
	@Override
	public String getDescription() {
		// A missing value shows as N/A instead of being null, which the adapter would hide.
		return (device.manufacturer == null) ? "N/A" : device.manufacturer;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	      return true;
	    if (obj == null)
	      return false;
	    // The exact-class check keeps equals symmetric with any subclass.
	    if (getClass() != obj.getClass())
	      return false;
	    DeviceItem other = (DeviceItem) obj;
		return device.equals(other.device );
    }
	
	@Override
	public String getDescription2() {
		return (device.manufacturerUrl == null) ? "N/A" : device.manufacturerUrl.toString();
	}
	
	public DeviceDescription getDevice() {
		return device;
	}
	
	public UpnpContentDirectoryClient getServer() {
		return device.getContentDirectory();
	}
	
	@Override
	public int hashCode() {
	    return device.hashCode();
	}
	
	@Override
	public String toString() {
		// Falls back to getDisplayName when no friendly name is set.
		return (device.friendlyName != null) ? device.friendlyName : device.getDisplayName();
	}
}
