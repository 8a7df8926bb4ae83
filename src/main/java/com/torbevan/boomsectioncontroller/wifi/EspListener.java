/*
 * Callbacks for connection state, errors, raw bytes and parsed commands; getKey identifies a
 * listener for queued removal.
 */
package com.torbevan.boomsectioncontroller.wifi;

public interface EspListener {

	public void onClosed();

	public void onError(String msg);

	public void onCommand(String command);

	public void onConnecting();

	public void onConnected();

	public void onDisconnected();

	public Object getKey();

    void onReceiveEnded();

    public void onData(byte[] buf, int length);
}
