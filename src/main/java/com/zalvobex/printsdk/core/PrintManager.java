/*
 * Serves as the SDK's single entry point: a lazily created singleton that searches for printers
 * over BLE, classic Bluetooth, Wi-Fi or all three, and prints to a chosen device. startSearch
 * picks or builds a Transport that shares one main-looper DeviceFoundHandler, and that handler
 * fills devices and calls searchCallback. SearchTimeoutTask, posted on the same handler, ends the
 * search and reports the list. print stops any search, switches the active Printer to the one
 * matching the device's transport, and hands it the job. release closes everything and clears the
 * singleton, so the next getInstance builds a fresh manager.
 */
package com.zalvobex.printsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.SearchCallback;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.bluetooth2.BlePrinter;
import com.zalvobex.printsdk.core.bluetooth2.BleTransport;
import com.zalvobex.printsdk.core.bluetooth.ClassicPrinter;
import com.zalvobex.printsdk.core.bluetooth.ClassicTransport;
import com.zalvobex.printsdk.core.net.WifiTransport;
import com.zalvobex.printsdk.core.net.WifiPrinter;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {

	private static PrintManager instance;

	/**
	 * Holds the transport of the latest search; stopSearch and SearchTimeoutTask use it.
	 */
	Transport transport;

	private BlePrinter blePrinter;
	private WifiPrinter wifiPrinter;
	private ClassicPrinter classicPrinter;

	private BleTransport bleTransport;
	private WifiTransport wifiTransport;
	private ClassicTransport classicTransport;

	/**
	 * Built once from the individual transports, so it shares them with single-type searches.
	 */
	private TransportRouter routerTransport;

	/**
	 * A single static handler serves all transports and the timeout task; release clears it.
	 */
	private static DeviceFoundHandler handler;

	SearchCallback searchCallback;
	Runnable searchTimeout;
	/**
	 * Filled by DeviceFoundHandler under its lock and cleared at the start of each search.
	 */
	List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	/**
	 * The printer used by the latest print call; it stays null until then.
	 */
	private Printer printer;

	public static PrintManager getInstance() {
		if (instance == null) {
			instance = new PrintManager();
		}
		return instance;
	}

	private PrintManager() {
		searchTimeout = new SearchTimeoutTask(this);
	}

	private Handler getHandler() {
		DeviceFoundHandler current;
		synchronized (ClassicPrinter.class) {
			if (handler == null) {
				handler = new DeviceFoundHandler(PrintManager.this,
						Looper.getMainLooper());
			}
			current = handler;
		}
		return current;
	}

	/**
	 * Devices are the same only if both address and transport type match, so one address seen over
	 * two transports is listed twice.
	 */
	private boolean isDeviceListed(DeviceInfo device) {
		for (DeviceInfo tmp : devices) {
			if (tmp.getAddress().equals(device.getAddress())
					&& tmp.getTransType() == device.getTransType())
				return true;
		}
		return false;
	}

	public boolean startSearch(Context ctx, int timeoutms, TransType transType,
			SearchCallback callback) {
		// Timeouts under 2000 ms are replaced, not raised to the minimum: 1500 becomes 4000, while
		// 2000 is kept.
		if (timeoutms < 2000) {
			timeoutms = 4000;
		}
		this.searchCallback = callback;
		// Cancels the previous timeout and stops the previous transport without reporting, so an
		// earlier search cannot deliver its list after this one starts.
		stopSearch(false);
		devices.clear();
		getHandler().postDelayed(searchTimeout, timeoutms);
		// callback must not be null; it is used here without a check.
		searchCallback.startDevices();
		if (transType == TransType.TRANS_BLE) {
			if (bleTransport == null) {
				bleTransport = new BleTransport(getHandler());
			}
			transport = bleTransport;
		} else if (transType == TransType.TRANS_CLASSIC) {
			if (classicTransport == null) {
				classicTransport = new ClassicTransport(ctx, getHandler());
			}
			transport = classicTransport;
		} else if (transType == TransType.TRANS_WIFI) {
			if (wifiTransport == null) {
				wifiTransport = new WifiTransport(getHandler());
			}
			transport = wifiTransport;
		} else {
			// Any other TransType value searches all three transports through the router.
			if (routerTransport == null) {
				if (bleTransport == null) {
					bleTransport = new BleTransport(getHandler());
				}
				if (wifiTransport == null) {
					wifiTransport = new WifiTransport(getHandler());
				}
				if (classicTransport == null) {
					classicTransport = new ClassicTransport(ctx, getHandler());
				}
				routerTransport = new TransportRouter(bleTransport,
						wifiTransport, classicTransport);
			}
			transport = routerTransport;
		}
		// Passes on the transport's own result; the router always returns true.
		return transport.startSearch(timeoutms);
	}

	public void stopSearch(boolean report) {
		getHandler().removeCallbacks(searchTimeout);
		if (transport != null) {
			transport.stopSearch();
		}
		if (report) {
			if (searchCallback != null) {
				searchCallback.stopDevices(devices);
			}
		}
	}

	public DeviceInfo getConnectedDevice() {
		if (printer != null)
			return printer.getDeviceInfo();
		return null;
	}

	public void print(Context ctx, DeviceInfo device, PrintParameters par,
			PrintCallback callback) {
		// The error paths call callback without a check, so callback must not be null. The
		// null-parameter error has no task id, so it reports an empty string.
		if (par == null) {
			callback.printResult(States.ERROR, "", "打印参数不能为空");
			return;
		}
		if (device == null || TextUtils.isEmpty(device.getAddress())) {
			callback.printResult(States.ERROR, par.taskid, "设备地址不正确");
			return;
		}
		stopSearch(false);
		if (device.getTransType() == TransType.TRANS_WIFI) {
			if (wifiPrinter == null) {
				wifiPrinter = WifiPrinter.getInstance(ctx);
			}
			// A printer of a different kind is disconnected before switching. A printer of the
			// same kind is reused as is, since each kind comes from its own getInstance.
			if (printer != null && !(printer instanceof WifiPrinter)) {
				printer.disconnect();
			}
			// The Wi-Fi printer is given the address and did up front. BLE and classic printers
			// get the address only through print.
			wifiPrinter.setAddress(device.getAddress());
			wifiPrinter.setDid(device.getDid());
			printer = wifiPrinter;
		} else if (device.getTransType() == TransType.TRANS_BLE) {
			if (blePrinter == null) {
				blePrinter = BlePrinter.getInstance(ctx);
			}
			if (printer != null && !(printer instanceof BlePrinter)) {
				printer.disconnect();
			}
			printer = blePrinter;
		} else if (device.getTransType() == TransType.TRANS_CLASSIC) {
			if (classicPrinter == null) {
				classicPrinter = ClassicPrinter.getInstance(ctx);
			}
			if (printer != null && !(printer instanceof ClassicPrinter)) {
				printer.disconnect();
			}
			printer = classicPrinter;
		}
		printer.setCallback(callback);
		printer.print(par, device.getAddress());
	}

	/**
	 * Takes effect only while connected. The return value tells the caller whether the reading
	 * state was applied.
	 */
	public boolean readData(boolean open) {
		if (printer != null && printer.isConnected()) {
			printer.setReading(open);
			return true;
		} else {
			return false;
		}
	}

	public void stopReadData() {
		if (printer != null)
			printer.stopReading();
	}

	public boolean isBleSupported(Context ctx) {
		if (blePrinter == null) {
			blePrinter = BlePrinter.getInstance(ctx);
		}
		return blePrinter.isSupported();
	}

	public boolean isBleEnabled(Context ctx) {
		if (blePrinter == null) {
			blePrinter = BlePrinter.getInstance(ctx);
		}
		return blePrinter.isOpen();
	}

	public void disconnectPrinter() {
		if (printer != null)
			printer.disconnect();
	}

	/**
	 * Stops the timeout and the search before the handler reference is dropped. Callers that still
	 * hold this object keep a released manager, because getInstance will build a new one.
	 */
	public void release() {
		if (wifiPrinter != null) {
			wifiPrinter.close();
			wifiPrinter = null;
		}
		if (blePrinter != null) {
			blePrinter.close();
			blePrinter = null;
		}
		if (classicPrinter != null) {
			classicPrinter.close();
			classicPrinter = null;
		}
		printer = null;
		getHandler().removeCallbacks(searchTimeout);
		if (transport != null) {
			transport.stopSearch();
			transport = null;
		}
		devices.clear();
		wifiTransport = null;
		bleTransport = null;
		classicTransport = null;
		instance = null;
		handler = null;
	}

	/**
	 * Lets DeviceFoundHandler run the duplicate check from its own class.
	 */
	static boolean isListed(PrintManager manager, DeviceInfo device) {
		return manager.isDeviceListed(device);
	}
}
