package com.telmelio.servermonitorplus.callback;

/**
 * Told by a protocol when one manual check has finished; protocolType names the protocol.
 */
public interface IUpdateFinishListener {

    void onFinish(String protocolType);
}
