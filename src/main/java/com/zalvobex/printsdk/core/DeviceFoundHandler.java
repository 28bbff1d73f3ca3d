/*
 * Receives SEARCH_DEVICE messages on the main looper. Each carries a DeviceInfo, which is added to
 * PrintManager's device list and passed to the search callback, unless a device with the same
 * address and transport type is already listed.
 */
package com.zalvobex.printsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;

class DeviceFoundHandler extends Handler {

	final PrintManager manager;

	public DeviceFoundHandler(PrintManager printManager, Looper mainLooper) {
		super(mainLooper);
		manager = printManager;
	}
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case States.SEARCH_DEVICE:
			DeviceInfo device = (DeviceInfo) msg.obj;
			if (manager.searchCallback != null && !PrintManager.isListed(manager, device)) {
				synchronized (manager.devices) {
					manager.devices.add(device);
					manager.searchCallback.findDevices(device);
				}
			}
			break;
		}
	}

}
