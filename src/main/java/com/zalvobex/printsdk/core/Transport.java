package com.zalvobex.printsdk.core;

public interface Transport {
	
	boolean connect(int itimeout);
	
	void disconnect();
}
