package com.belrebex.databus.client;

import com.belrebex.databus.Constants;
import com.belrebex.databus.handler.Connector;
import com.belrebex.databus.handler.ConnectorListener;
import com.belrebex.databus.handler.PacketChannel;
import com.belrebex.databus.handler.PacketChannelListener;
import com.belrebex.databus.io.ProtocolCodec;
import com.belrebex.databus.io.ProtocolCodecFacade;
import com.belrebex.databus.io.SelectorThread;
import com.belrebex.databus.util.PacketChannelManager;
import com.belrebex.log.TVCategory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Category;

/**
 * One shared instance whose SelectorThread carries every client connection; connector and channel
 * events are routed to each DatabusClient through the factory maps.
 */
public class MultiplexingClient 
	implements ConnectorListener, PacketChannelListener
{
	/** Number of attempts when trying to establish a connection using connector. */
	private static final int CONNECT_TRY_TIMES = 5;
	
	/** Databus Packet Channel Manager. */
	private static PacketChannelManager packetChannelManager = new PacketChannelManager( "client_packetChannel.log" );
	
	/** The Category of MultiplexingClient.  */
	private static final Category logger = TVCategory.getInstance( MultiplexingClient.class.getName() ); 
	
	public boolean DEBUG = Constants.DEBUG;
 	
	/** Instantiate a SelectorThread class. */
	private SelectorThread st;
	
	/** Instantiate MuliplexingClient class in itself. */
	private static MultiplexingClient mclient = new MultiplexingClient();
	
	private int connectionsEstablished = 0;
	private int connectionsFailed = 0;
	private int connectionsClosed = 0;
	
	
	
	/**
	 * Create a new MultiplexingClient and the associated SelectorThread 
	 */
	private MultiplexingClient()
	{	
		try 
		{
			// On failure the error is only logged and st stays null.
			st = new SelectorThread();	
		}
		catch (IOException e)
		{
			logger.error("MultiplexingClient()", e);
		}
		catch (Exception e)
		{
			logger.error("MultiplexingClient()", e);
		}	
	} 

	
	/** 
	 * Get a singleton MultiplexingClient Object
	 * 
	 * @return MultiplexingClient an instance of MultiplexingClient
	 */
	public static MultiplexingClient getInstance()
	{
		return mclient;
	}
	
	
	/**
	 * Establish a new connection to the specified remote host and port, using the 
	 * given selector. 
	 * 
	 * @param remotehost the host that the databus server resides on
	 * @param port port number that the databus server listens to 
	 * @param dbusclient the databus client that initiates to connect to the databus server
	 * 
	 * @return true if connection is established successfully, otherwise false
	 */
	public boolean connect(String remotehost, int port, DatabusClient dbusclient)
	{
		boolean isSuccessful = true;
		try 
		{
			// A port outside 0 to 65535 throws here and connect returns false.
			InetSocketAddress remotePoint = new InetSocketAddress(remotehost, port);
		
			// Establish a new connection to the specified host and port
			Connector connector = new Connector(st, remotePoint, this);
		
			// Store the mapping relation between dbusclient and connector.
			DatabusClientFactory factory = DatabusClientFactory.getInstance();
			// Stored before connector.connect() so connectionEstablished, which can run on the
			// selector thread, finds the client by its connector.
			factory.put(dbusclient, connector);
			connector.connect();
			
			if (logger.isInfoEnabled())
			{
				logger.info("[" + connector +"] Connecting...");
			}
		}
		catch (Exception e)
		{
			logger.error("Can not connect to the server:", e);
			DatabusClientFactory.getInstance().remove(dbusclient);
			isSuccessful = false;
		}
		// true only means the attempt started; the outcome arrives through connectionEstablished
		// or connectionFailed.
		return isSuccessful;
	}
		
	
	// *** ConnectorListener methods ***
	
	/**
	 * A new connection to a remote host was successfully established. 
	 * 
	 * @param connector the connector that requested the connection
	 * @param sc an open channel to a socket connected to the remote destination
	 */
	public void connectionEstablished(Connector connector, SocketChannel sc)
	{
		try 
		{
			// Socket receive and send buffers of 2048 bytes
			sc.socket().setReceiveBufferSize(2048);    
			sc.socket().setSendBufferSize(2048);
		
			// Create a new packetchannel
			PacketChannel pc = new PacketChannel(sc, st, new ProtocolCodecFacade(), this );
			
			// Establish a one-to-one relationship between databus client and connection
			DatabusClientFactory factory = DatabusClientFactory.getInstance();
			// The channel is created even when no client matches; it is then neither tracked nor
			// mapped, so sendRequest never finds it.
			DatabusClient dbusclient = factory.get(connector);
	
			/// Only a matched dbusclient is added to the PacketChannelManager
			if (dbusclient == null)
			{
				if (logger.isInfoEnabled())
				{
					logger.info("connectionEstablished() - Error: " + "MultiplexingClient::connectionEstablished() " 
						+ " No databus client matches connector (" + connector.toString() + ")");
				}
			}
			else
			{
				/// PacketChannelManager
				//
				packetChannelManager.update( pc );
				
				factory.put(dbusclient, pc);
			}
			
			// Counted whether or not a client matched.
			connectionsEstablished++;
			
			if (logger.isInfoEnabled())
			{
				logger.info("connectionEstablished() - [" + connector 
					+ "] Connected: " + sc.socket().getInetAddress()
					+ " (" + connectionsEstablished + ")");
			}
		}
		catch (Exception e)
		{
			logger.error("connectionEstablished(Connector,SocketChannel)", e);
		}
	}
	
	
	/** 
	 * An attempt to establish a connection to a remote host failed 
	 * 
	 * @param connector the connector that failed to establish a new connection
	 * @param cause the associated cause of the failed operation to establish 
	 * a new connection
	 */
	public void connectionFailed(Connector connector, Exception cause)
	{  
		logger.error("connectionFailed() - [" + connector + "] Warning: "+ cause );
		
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		DatabusClient dbusclient = factory.get(connector);
		
		// Null here when no client matches; a channel is mapped only on success, so it is usually
		// null as well.
		PacketChannel pc = factory.getPacketChannel(dbusclient);
		
		if (dbusclient != null) {
			dbusclient.setConnected(false);
		}
		
		/// PacketChannelManager
		packetChannelManager.remove( pc );
	}
	
	
	/**PacketListener read packet from PacketListener. */
	public void packetArrived( PacketChannel channel, ByteBuffer packet )
	{
		if (logger.isDebugEnabled()) {
			logger.debug("packetArrived() -  Received ByteBuffer = (" + packet + ")");
		}
		
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		DatabusClient dbusclient = factory.get(channel);
		// A channel that is not mapped, or no longer is since its client closed, gives a null
		// client, and the packet is dropped.
		if (dbusclient != null) {
			dbusclient.receiveResponse(this, packet);
		}
		
		/// PacketChannelManager
		packetChannelManager.update( channel );
	}	
	
	
	/** A socket error occurred */
	public void socketException( PacketChannel channel, Exception cause)
	{
		// PacketChannelManager
		packetChannelManager.remove( channel );
		
		logger.error("[" + channel.toString() + "] Error: ",  cause);
		
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		DatabusClient dbusclient = factory.get(channel);
		 
		if (dbusclient != null) {
			dbusclient.setConnected(false);
		}
		
		// PacketChannelManager
		packetChannelManager.remove( channel );
		
		// closeConnection calls client.close, which removes the factory mappings and schedules
		// closing of the channel and connector.
		this.closeConnection(channel);
	}
	
	/** The remote host disconnected while trying to read from its socket */
	public void socketDisconnected( PacketChannel channel ) 
	{
		// PacketChannelManager
		packetChannelManager.remove( channel );
		
		if (logger.isInfoEnabled())
		{
			logger.info("[" + channel.toString() + "] Disconnected.");
		}
		// connected is cleared inside client.close, not here.
		this.closeConnection(channel);
	}

	
	/** A packet has been sent */
	public void packetSent(PacketChannel channel, ByteBuffer packet) 
	{
		/// PacketChannelManager
		packetChannelManager.update( channel );
		
		try
		{
			// Reading resumes after each send so the server's response can be received.
			channel.resumeReading();
			// Go back to reading after a packet has been sent
		}
		catch (Exception ie)
		{
			ie.printStackTrace();
		}
	}

	
	/**
	 * Close connection when it's no longer used.
	 */
	private void closeConnection(PacketChannel pc)
	{
		// If pc is null, return directly.
		if (pc == null) return;
		
		if (logger.isDebugEnabled()) 
		{
			logger.debug("connectionClosed() - Warning: "
				+ "MultiplexingClient::connectionClosed(), connection closed.");
		}
		
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		DatabusClient client = factory.get(pc);
		if (client != null) {
			client.close();
		}
	}
	
	//*******************************************************************
	//
	//		SendRequest
	
	/**
	 * send packet through pc
	 * @param pc
	 */
	public void sendPacket(PacketChannel pc)
	{
		DatabusClientFactory factory = DatabusClientFactory.getInstance();
		// Runs on the selector thread through ClientReq, reading the request that
		// DatabusClientImpl.sendRequest stored.
		DatabusClient dbusclient = factory.get(pc);
		
		ByteBuffer packet = (dbusclient == null) ? null : dbusclient.getRequest();
		
		// The request may already be cleared, for example after a timeout, or its client closed;
		// then nothing is sent.
		if (packet == null) {
			return;
		}
		
		// Send packet via pc
		ProtocolCodec decoder = pc.getProtocolDecoder();
		ByteBuffer[] buffers;
		
		try
		{
			// One request may be encoded into several buffers, sent in order. If encoding fails
			// the waiting client gets no response until its timeout.
			buffers = decoder.encode(packet);
			for (int i = 0; i < buffers.length; i++)
			{
				pc.sendPacket(buffers[i]);
			}
		}
		catch (Exception e)
		{
			logger.error("sendPacket(PacketChannel), can not encoder the buffer.");
			return;
		}
	}
	
	/**
	 * Send request from databus client to databus server
	 * 
	 * @param multiPlexClient multiplexingclient
	 * @param pc PacketChannel
	 */
	public void sendRequest(MultiplexingClient multiPlexClient, PacketChannel pc)
	{
		// Wrapping the send in a Runnable for invokeLater keeps all channel I/O on the selector
		// thread instead of the caller's.
		class ClientReq implements Runnable 
		{
			private MultiplexingClient multiPlexClient = null;
			private PacketChannel pc = null;
			public ClientReq(MultiplexingClient multiPlexClient, PacketChannel pc)
			{
				this.multiPlexClient = multiPlexClient;
				this.pc = pc;
			}
			
			public void run() 
			{
				multiPlexClient.sendPacket(this.pc);
			}
		}
		
		st.invokeLater(new ClientReq(multiPlexClient, pc));
	}
	
}
