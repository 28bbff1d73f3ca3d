/*
 * Posted by PrintManager with the search timeout. When it fires, it stops the current transport's
 * search and reports every device found so far.
 */
package com.zalvobex.printsdk.core;

class SearchTimeoutTask implements Runnable {

	final PrintManager manager;

	SearchTimeoutTask(PrintManager manager) {
		this.manager = manager;
	}
	@Override
	public void run() {
		if (manager.transport != null) {
			manager.transport.stopSearch();
		}
		if (manager.searchCallback != null) {
			manager.searchCallback.stopDevices(manager.devices);
		}
	}
	
}
