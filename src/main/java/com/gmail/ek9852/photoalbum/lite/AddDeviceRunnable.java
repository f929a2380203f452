/*
 * Adds one DeviceItem to the picker's deviceAdapter, skipping it when getPosition already finds an
 * equal item.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Adds a found device to the device list unless it is listed already.
 */
class AddDeviceRunnable implements Runnable {
	final UPnPPicker picker;
	final DeviceItem device;

	AddDeviceRunnable(UPnPPicker picker, DeviceItem device) {
		this.picker = picker;
		this.device = device;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// ArrayAdapter.getPosition compares with equals, so DeviceItem's equals decides what
		// counts as a duplicate.
		if (picker.deviceAdapter.getPosition(device) < 0) {
			picker.deviceAdapter.add(device);
		}
	}
}
