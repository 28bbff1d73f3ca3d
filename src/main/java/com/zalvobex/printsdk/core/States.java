/*
 * Shared integer codes: ERROR and OK as print results, plus connection states and message what
 * values. Several values coincide (OK and CONNECTED are both 0), so a code's meaning depends on
 * where it is used.
 */
package com.zalvobex.printsdk.core;

public class States {
	public static final int ERROR = -1;
	public static final int OK = 0;
	
	public static final int CONNECTED = 0x00;
	public static final int NOT_CONNECTED = 0x01;
	public static final int DIS_CONNECTED = 0x02;
	
	public static final int READ_DATA = 0x03;
	public static final int SEARCH_DEVICE = 0x04;
	public static final int READ_TIMEOUT = 0x05;
	public static final int CHECK_TIME = 0x06;
	public static final int SEND_DATA = 0x07;
	
	public static final int CALLBACK_CONNECTED = 100;
}
