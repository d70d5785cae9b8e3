/*
 * Contract for one server connection: sendRequest blocks until receiveResponse delivers the reply
 * or the timeout passes, while getRequest exposes the pending buffer for sending.
 */
package com.belrebex.databus.client;

import java.nio.ByteBuffer;

public interface DatabusClient
{
	public void setConnected(boolean status);
	public ByteBuffer getRequest();
	public ByteBuffer sendRequest(ByteBuffer reqBuffer, int timeout);
	public ByteBuffer sendRequest(ByteBuffer reqBuffer);
	public void receiveResponse(Object caller, ByteBuffer respObject);
	public void close();
	public boolean isConnected();
	public int getTimeOut();
	public void setTimeOut(int timeout);
}
