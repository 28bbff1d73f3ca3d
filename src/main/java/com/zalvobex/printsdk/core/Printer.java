/*
 * Defines the contract each transport-specific printer fulfils so PrintManager can switch among
 * them: support and state checks, connecting by address, printing with results sent to the set
 * callback, reading, disconnecting and closing.
 */
package com.zalvobex.printsdk.core;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;

public interface Printer {
	boolean isSupported();

	boolean isOpen();

	void setCallback(PrintCallback callback);

	boolean openAddress(String address);

	boolean isConnected();// 检查打印机是否是已连接状态

	boolean print(PrintParameters par, String address);

	void setReading(boolean open);

	void stopReading();

	DeviceInfo getDeviceInfo();// 获取连接设备的信息

	boolean isBusy();

	boolean disconnect();// 断开打印机连接

	void close();
}
