package com.belrebex.databus.client;

import com.belrebex.databus.handler.Connector;
import com.belrebex.databus.handler.PacketChannel;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Keeps four maps so a client can be found from its Connector or PacketChannel and back; each pair
 * is written by one put and cleared by remove.
 */
public class DatabusClientFactory
{
	/** Use with <code>{@link Logger#isDebugEnabled()}</code>. */
	private static final Logger logger = Logger.getLogger(DatabusClientFactory.class);
	
	public final static int MAX_RETRY = 2;
	
	/** A single instance of DatabusClientFactory class  */
	private static DatabusClientFactory factory = new DatabusClientFactory();
	
	/** Databus client to connector */
	private Hashtable databusClient2Connector = null;
	/** Databus client to PacketChannel */
	private Hashtable databusClient2PacketChannel = null;
	/** Connector to databus client */
	private Hashtable connector2DatabusClient = null;
	/** PacketChannel to databus client */
	private Hashtable packetChannel2DatabusClient = null;
	
	/** Default Constructor  */
	private DatabusClientFactory()
	{
		databusClient2Connector = new Hashtable();
		databusClient2PacketChannel = new Hashtable();
		connector2DatabusClient = new Hashtable();
		packetChannel2DatabusClient = new Hashtable();
	}
	
	/**
	 *	Static method to return a single instance of DatabusClientFactory class.
	 * 
	 *	@return DatabusClientFactory
	 */
	public static synchronized DatabusClientFactory getInstance()
	{
		return factory;
	}
	
	/**
	 *	Connect to a Databus server that resides on a certain host
	 *	
	 * 	@param remotehost the host that a databus server resides
	 * 	@param port port number the databus server listens to
	 * 
	 * 	@return A connection between Databus client and Databus server
	 */
	public DatabusClient getDatabusClient(String remotehost, int port)
	{
		// Fallbacks used only for a null or blank host, or a negative port; port 0 is passed
		// through as given.
		String thehost = "localhost";
		int theport = 2904;
		
		if (logger.isDebugEnabled()) logger.debug("Connect to remote server: remotehost=" 
				+ remotehost + ", port=" + port);
		
		if (remotehost != null && remotehost.trim().length()>0)
		{
			thehost = remotehost;
		}
		
		if (port >= 0) 
		{
			theport = port;
		}
			
		DatabusClient dbusclient = null;
		// Failures are only logged at debug level, so callers get null both on an exception and on
		// a connect that did not start.
		try 
		{
			dbusclient = createDatabusClient(thehost, theport);
		}
		catch (NullPointerException ne)
		{
			if (logger.isDebugEnabled()) logger.debug("getDatabusClient(String, int):" + ne);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled()) logger.debug("getDatabusClient(String, int):" + e);
		}
		return dbusclient;
	}
	
	/**
	 *	Create a connection between the databus client and the databus server 
	 */
	private DatabusClient createDatabusClient(String remotehost, int port)
	{
		return DatabusClientImpl.createInstance(this, remotehost, port);
	}
	
	/**
	 *	Store a databus client and the connector pair. 
	 * 
	 *  @param dbusclient databus client
	 *  @param connector the connector object 
	 * 
	 *	@return true if the pair of the databus client and connector has been stored successfully
	 */
	public synchronized boolean put(DatabusClient dbusclient, Connector connector)
	{
		// Returns true only when the client had no connector before; a second put for the same
		// client replaces the entry and returns false.
		connector2DatabusClient.put(connector, dbusclient);
		if (databusClient2Connector.put(dbusclient, connector) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 *	Store a databus client and the packetchannel pair. 
	 * 
	 *  @param dbusclient databus client
	 *  @param pc the packetchannel object 
	 * 
	 *	@return true if the pair of the databus client and packetchannel has been stored successfully
	 */
	public synchronized boolean put(DatabusClient dbusclient, PacketChannel pc)
	{
		// Returns true only when the client had no channel before; a repeated put replaces it and
		// returns false.
		packetChannel2DatabusClient.put(pc, dbusclient);
		if (databusClient2PacketChannel.put(dbusclient, pc) == null) {
			return true;
		}
		return false;
	}
	
	/**
	 *	Touch DatabusClient by the Connector.  
	 *	
	 * 	@param connector connector object
	 * 
	 *  @return databus client
	 */
	public DatabusClient get(Connector connector)
	{
		// Reads without the factory lock; each Hashtable lookup is synchronized on its own.
		if (connector == null) { return null; }
		return (DatabusClient)connector2DatabusClient.get(connector);
	}
	
	/**
	 *	Touch DatabusClient by the PacketChannel.  
	 *	
	 * 	@param pc packetchannel object
	 * 
	 *  @return databus client
	 */
	public DatabusClient get(PacketChannel pc)
	{
		if (pc == null) { return null; }
		return (DatabusClient)packetChannel2DatabusClient.get(pc);
	}
	
	/**
	 *	Get Connector by DatabusClient
	 */
	public Connector getConnector(DatabusClient dbusclient)
	{
		if (dbusclient == null) { return null; }
		return (Connector) databusClient2Connector.get(dbusclient);
	}
	
	/**
	 *	Get PacketChannel by DatabusClient
	 */
	public PacketChannel getPacketChannel(DatabusClient dbusclient)
	{
		if (dbusclient == null) { return null; }
		return (PacketChannel) databusClient2PacketChannel.get(dbusclient);
	}
	
	/**
	 *	Remove the databus client together with its connector and packetchannel mappings
	 */
	public synchronized boolean remove(DatabusClient dbusclient)
	{
		// Both partners are read before the forward entries go, since afterwards the reverse keys
		// could not be found. Returns true for any non-null client, even one never stored.
		if (dbusclient == null) return false;
		Connector connector = getConnector(dbusclient);
		PacketChannel pc = getPacketChannel(dbusclient);
		
		databusClient2Connector.remove(dbusclient);
		databusClient2PacketChannel.remove(dbusclient);
		
		if (connector != null) {
			connector2DatabusClient.remove(connector);
		}
		if (pc != null) {
			packetChannel2DatabusClient.remove(pc);
		}
		
		return true;
	}
	
	/**
	 *	Release all resources
	 */
	public void close()
	{
		// Call only at shutdown: the maps are set to null, so any later put, get or remove throws
		// NullPointerException.
		databusClient2Connector.clear();
		databusClient2PacketChannel.clear();
		connector2DatabusClient.clear();
		packetChannel2DatabusClient.clear();
		
		databusClient2Connector = null;
		databusClient2PacketChannel = null;
		connector2DatabusClient = null;
		packetChannel2DatabusClient = null;
	}
}
