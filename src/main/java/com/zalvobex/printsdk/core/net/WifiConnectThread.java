/*
 * Opens a TCP connection to host on its own thread, optionally after a 3-second delay, and posts
 * CONNECTED or NOT_CONNECTED to the handler; getSocket returns the socket it created. close marks
 * the thread finished, turns off the failure message, interrupts it and closes the socket, so a
 * pending connect ends without being reported.
 */
package com.zalvobex.printsdk.core.net;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

public class WifiConnectThread extends Thread {
	private Socket socket;
	private String host;
	/**
	 * Static, so every instance connects to the same port.
	 */
	private static int port = 10001;
	private Handler handler;
	public boolean finished;
	private boolean delayStart;
	private boolean notifyOnFailure = true;

	public WifiConnectThread(boolean delayStart, String host, Handler handler) {
		this.delayStart = delayStart;
		this.host = host;
		this.handler = handler;
		this.finished = false;
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public void run() {
		if (this.delayStart) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A close during the delay interrupts the sleep and sets finished, so no connect is
		// attempted.
		if (finished)
			return;
		try {
			socket = new Socket();
			socket.setReuseAddress(true);
			PrintUtils.logDebug("start connect: " + host + ":" + port);
			// Gives up after 3000 ms.
			socket.connect(new InetSocketAddress(host, port), 3000);
			handler.sendEmptyMessage(States.CONNECTED);
		} catch (Exception e) {
			e.printStackTrace();
			if (notifyOnFailure)
				handler.sendEmptyMessage(States.NOT_CONNECTED);
		}
		finished = true;
	}

	public void close() {
		finished = true;
		notifyOnFailure = false;
		this.interrupt();

		if (this.socket != null) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
