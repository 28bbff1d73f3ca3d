/*
 * Starts a UDP discovery thread whose SEARCH_DEVICE results go to the supplied handler, reusing
 * one that is still running; searching goes on until stopSearch stops and drops the thread.
 */
package com.zalvobex.printsdk.core.net;

import android.os.Handler;

import com.zalvobex.printsdk.core.Transport;

/**
 * 使用UDP广播发现WIFI打印机
 */
public class WifiTransport implements Transport{

    private Handler handler;
    private UdpDiscoveryThread discoveryThread;

    /**
     * @param handler UDP搜索结果处理器
     */
    public WifiTransport(Handler handler){
        this.handler = handler;
    }

    @Override
    public boolean startSearch(int timeout) {

        if(discoveryThread==null || discoveryThread.isStopped()){
            discoveryThread = new UdpDiscoveryThread(handler);
            discoveryThread.start();
        }

        // Returns true whether a new thread was started or one was already running.
        return true;
    }

    @Override
    public void stopSearch() {
        if(discoveryThread!=null){
            discoveryThread.stopDiscovery();
            discoveryThread = null;
        }
    }
}
