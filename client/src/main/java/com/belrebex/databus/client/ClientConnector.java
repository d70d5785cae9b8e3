/*
 * Hands out databus clients for the host and port read once from ClientConfig, with creation left
 * to the shared DatabusClientFactory.
 */
package com.belrebex.databus.client;

public class ClientConnector
{
	private DatabusClientFactory factory = null;
	private static ClientConnector instance = new ClientConnector();
	private ClientConfig config;
	private ClientConnector()
	{
		factory = DatabusClientFactory.getInstance();
		config = ClientConfig.getInstance();
	}
	
	public static ClientConnector getInstance()
	{
		return instance;
	}
	
	public DatabusClient getDatabusClient()
	{
		// Can return null when no connection is made, so callers must check the result.
		return factory.getDatabusClient(config.getHostName(), config.getPort());
	}
}
