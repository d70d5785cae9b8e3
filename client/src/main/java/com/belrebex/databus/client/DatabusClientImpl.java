package com.belrebex.databus.client;

import com.belrebex.databus.handler.Connector;
import com.belrebex.databus.handler.PacketChannel;
import com.belrebex.log.TVCategory;

import java.nio.ByteBuffer;

import org.apache.log4j.Category;

public class DatabusClientImpl 
	implements DatabusClient
{
	/** The Category to log to. */
    private static final Category logger =
		TVCategory.getInstance(DatabusClientImpl.class.getName());
	
	public int TIMEOUT = 10000;  // ms.
	
	private DatabusClientFactory factory = null;
	
	/** MultiplexingClient in order to send and receive request. */
	private MultiplexingClient mclient = null;
	
	/** status that the Databus client has connected to the Databus server. */
	private boolean isConnected = false;
	
	/** Represent a single request buffer */
	private ByteBuffer reqBuffer = null;
	
	/**  A lock is prevalent in multithreaded scenarios where exclusive interaction 
	 * is needed between threads */
	private Object reqMutex = null;
	
	/** Represent a single response buffer */
	private ByteBuffer respBuffer = null;
	
	/**  A lock is prevalent in multithreaded scenarios where exclusive interaction 
	 * is needed between threads */
	private Object respMutex = null;
	
	
	/** Set when a response has arrived before the request thread started waiting. */
	private boolean isReturned = false;
	
	/** Number of retries while waiting for the packet channel. */
	private final static int MAX_RETRY = 2;
	
	
	/**
	 *	set status of connection
	 */
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected; 
	}
	
	
	/**
	 *	Constructor should only be called by DatabusClientFactory
	 */
	private DatabusClientImpl(String remotehost, int port)
	{		
		// connect stores this in the factory before the constructor returns, so other threads can
		// reach the object from that point on.
		reqMutex = new Object();
		respMutex = new Object();
		
		mclient = MultiplexingClient.getInstance();
		// true means the connect attempt was started; the PacketChannel is mapped later, on the
		// selector thread.
		isConnected = mclient.connect(remotehost, port, this);
	}
	
	
	/**
	 *	create connection between databus client and Databus server
	 */
	protected static DatabusClient createInstance(DatabusClientFactory caller, String remotehost, int port)
	{
		DatabusClientImpl dbusclient = new DatabusClientImpl(remotehost, port);
		dbusclient.factory=caller;
		
		// An instance whose connect did not start is discarded and the caller gets null.
		if (!dbusclient.isConnected) return null;
		return dbusclient;
	}
	
	
	/**
	 *	Get the pending request buffer
	 */ 
	public ByteBuffer getRequest()
	{
		return this.reqBuffer;
	}
	
	
	/**
	 *	Send request to the multiplexingclient. Because a request is coming from 
	 * Databus client, and because it will do some changes with a response from 
	 * Databus server, we must guarantee thread-safe for it. To do this, a lock 
	 * object has been added to it. 
	 */
	public ByteBuffer sendRequest(ByteBuffer reqBuffer, int timeout)
	{	
		if (reqBuffer == null) return null;
		 
		// Holding reqMutex keeps one request and response in flight per client; reqBuffer is what
		// sendPacket later reads on the selector thread.
		synchronized(reqMutex)
		{
			this.reqBuffer = reqBuffer; 
			this.respBuffer = null;
			// A late response to an earlier request that timed out must not end this wait.
			isReturned = false;
			
			// Sending the data immediately
			
			DatabusClientFactory factory = DatabusClientFactory.getInstance();
			PacketChannel pc = factory.getPacketChannel(this);			
			int tryTimes = 0;
			// The channel is mapped asynchronously by connectionEstablished. The sleeps are 50 ms,
			// then 100 ms, so the wait is at most 150 ms before giving up.
			while (pc == null && tryTimes < MAX_RETRY)
			{
				try
				{
					Thread.sleep(50*(tryTimes + 1));
				}
				catch (InterruptedException ie)
				{
					// An interrupt only cuts the current sleep short; the retry count still
					// advances.
					ie.printStackTrace();
					if (logger.isDebugEnabled()) logger.debug("sendRequest(Object, int)" + ie);
				}
				catch (Exception ie)
				{
					ie.printStackTrace();
					if (logger.isDebugEnabled()) logger.debug("sendRequest(Object, int)" + ie);
				}
				
				pc = factory.getPacketChannel(this);
				if (pc != null) break;
				tryTimes++;
			}
			
			if (pc == null) {
				logger.error("DatabusClient is null, make sure the databus server has started.");
				this.reqMutex.notify();
				respBuffer = null;
			}
			else 
			{
				// Only queues the send on the selector thread and returns at once; the response
				// comes back through receiveResponse.
				mclient.sendRequest(mclient, pc);
				
				// Signal the Databus client that it can send another request to Databus server now.
				this.reqMutex.notify();
				
				// Get response from Databus server
				synchronized(respMutex)
				{
					// isReturned covers a response that arrived before this thread reached wait,
					// when the notify would otherwise be lost and the full timeout spent. It is
					// cleared so the next request starts clean.
					if (isReturned == false)
					{
						try
						{
							// Timeout is in milliseconds; 0 waits with no limit. On timeout
							// respBuffer stays null.
							respMutex.wait(timeout);
						}
						catch (InterruptedException ie)
						{
							logger.error("Interrupted while waite for respMutex", ie);
						}
						catch (Exception ie)
						{
							logger.error("Interrupted while waite for respMutex", ie);	
						}
					}
					isReturned = false;
				} // synchronized(respMutex)
			}
			
			// Null here means no channel, a timeout, or a response from a caller other than
			// MultiplexingClient.
			ByteBuffer response = this.respBuffer;
			
			// Clean up, before the next request may be stored
			this.reqBuffer = null;
			this.respBuffer = null;
			
			return response;
		} // synchronized(reqMutext)
	}
	
	
	/**
	 *	A default request to the Databus server, using the TIMEOUT value (10000ms by default).
	 */
	public ByteBuffer sendRequest(ByteBuffer reqBuffer)
	{
		// 10000 ms unless setTimeOut changed it.
		return this.sendRequest(reqBuffer, this.TIMEOUT);
	}
	
	
	/**
	 * Once MultiplexiingClient reads a response from databus server, it will
	 * send this response to Databus client. We must guarantee thread-safe for 
	 * this process because it will do some changes with the request from Databus 
	 * client. By doing this, a lock object is created for it. 
	 */
	public void receiveResponse(Object caller, ByteBuffer respObject)
	{
		// Only MultiplexingClient may deliver a response; any other caller clears respBuffer and
		// wakes nobody.
		if (caller instanceof MultiplexingClient)
		{
			// Set before entering respMutex, so the waiting thread sees it once it gets the lock
			// back.
			this.respBuffer = respObject;
			synchronized(respMutex)
			{
				isReturned = true; 
				respMutex.notify();
			}
		}
		else respBuffer = null;
	}
	
	
	/**
	 * Close the connection between databus Client and Databus server
	 */
	public void close()
	{
		this.setConnected(false);
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		// The connector and channel are looked up before factory.remove, which drops the mappings.
		Connector connector = factory.getConnector(this);
		
		PacketChannel channel = factory.getPacketChannel(this);
		boolean isSuccessful = factory.remove(this);
		
		if (channel != null) {
			channel.closeLater();
			channel = null;
		}
		else  {
			logger.error("Channel is null when try to close");
		}
		
		if (connector != null) {
			connector.closeLater();
		}
		else {
			logger.error("Connector is null when try to close");
		}
		
		this.factory = null;
		this.mclient = null;
		
		if (logger.isDebugEnabled()) {
			String msg = (isSuccessful == true ? "removed successfully":"removed failed") 
				+ " from DatabusClientFactory";
			logger.debug("close()." + msg);
		}
	}
	
	public boolean isConnected()
	{
		return this.isConnected;
	}
	
	public int getTimeOut()
	{
		return this.TIMEOUT;
	}
	
	public void setTimeOut(int timeout)
	{
		this.TIMEOUT = timeout;
	}
}
