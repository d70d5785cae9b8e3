package com.belrebex.databus.client;

import com.belrebex.databus.util.Helper;

import java.util.Properties;

/**
 * Holds the server host and port read once from a properties file; the single instance is built
 * when the class loads.
 */
public class ClientConfig
{
	public static void main(String[] args) 
	{
		ClientConfig config = ClientConfig.getInstance();
		System.out.println(config.getHostName() + ":" + config.getPort());
		

	}
	/**
	 *	A single instance of ClientConfig class
	 */
	private static ClientConfig config = new ClientConfig();
	
	/*
	 *	hostname of databus server. 
	 */
	private String hostname = null;
	
	/*
	 *	port the Databus server listens to 
	 */
	private int port = 0;
	
	/*
	 *	the config file that contains server info, port, etc.
	 */
	private final static String CONFIG_FILE_NAME = "config/databusclient.properties";
	private final static String CONFIG_FILE_NAME2 = "databusclient.properties";
	
	/**
	 *	Private constructor only called within this class
	 */
	private ClientConfig()
	{
		// The path under config/ is tried first, then the bare file name; only when both return
		// null does construction fail.
		Properties props = Helper.loadProperties(CONFIG_FILE_NAME);
		if (props == null) {
			props = Helper.loadProperties(CONFIG_FILE_NAME2);
		}
		
		if (props == null) {
			throw new RuntimeException("Make sure databusclient.properties is under class path.");
		}
		this.hostname = props.getProperty("hostname", "127.0.0.1");

		// 11111 stays when the port value does not parse, e.g. "abc"; a negative number is kept as
		// parsed.
		port = 11111;
		String sPort = props.getProperty("port", "11111");
		try{
			port = Integer.parseInt(sPort);
		}catch(Exception ex){
		}
	}
	
	
	/**
	 *	Static method to return a single instance of ClientConfig class.
	 */
	public static ClientConfig getInstance()
	{
		return config;
	}
	
	
	/**
	 *	Get the hostname of Databus server 
	 */
	public String getHostName()
	{
		return this.hostname;
	}
	
	
	/**
	 *	Get the port the Databus server listens to.
	 */
	public int getPort()
	{
		return this.port;
	}
}
