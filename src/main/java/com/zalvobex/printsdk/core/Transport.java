/*
 * Discovers devices over one connection kind, started with a timeout and stopped on demand.
 */
package com.zalvobex.printsdk.core;

public interface Transport {
	
	boolean startSearch(int timeout);
	
	void stopSearch();
}
