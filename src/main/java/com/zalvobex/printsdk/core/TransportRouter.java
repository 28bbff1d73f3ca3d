/*
 * Combines three transports into one, so a single search covers BLE, Wi-Fi and classic Bluetooth
 * together. Each call reaches all three in a fixed order, so all three references must be
 * non-null.
 */
package com.zalvobex.printsdk.core;

import com.zalvobex.printsdk.core.bluetooth2.BleTransport;
import com.zalvobex.printsdk.core.bluetooth.ClassicTransport;
import com.zalvobex.printsdk.core.net.WifiTransport;

public class TransportRouter implements Transport{

	private BleTransport bleTransport;
	private WifiTransport wifiTransport;
	private ClassicTransport classicTransport;
	
	public TransportRouter(BleTransport bleTransport,
			WifiTransport wifiTransport, ClassicTransport classicTransport) {
		super();
		this.bleTransport = bleTransport;
		this.wifiTransport = wifiTransport;
		this.classicTransport = classicTransport;
	}

	@Override
	public boolean startSearch(int timeoutms) {
		// Each transport gets the same timeout. Their individual results are discarded and the
		// method always reports success.
		bleTransport.startSearch(timeoutms);
		wifiTransport.startSearch(timeoutms);
		classicTransport.startSearch(timeoutms);
		return true;
	}

	@Override
	public void stopSearch() {
		bleTransport.stopSearch();
		wifiTransport.stopSearch();
		classicTransport.stopSearch();
	}

}
