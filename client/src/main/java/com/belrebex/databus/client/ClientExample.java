package com.belrebex.databus.client;

import com.belrebex.databus.protocol.Commuter;
import com.belrebex.databus.util.ByteBufferUtil;

import java.nio.ByteBuffer;

/**
 * Example: sends a Commuter of the type and String data given on the command
 * line to the configured databus server and prints the data of the reply.
 */
public class ClientExample
{
	public static void main(String[] args)
	{
		DatabusClient client = ClientConnector.getInstance().getDatabusClient();
		ByteBuffer reply = null;
		if (client != null)
		{
			reply = client.sendRequest(ByteBufferUtil.toBuffer(new Commuter("1.0", args[0], args[1])));
			client.close();
		}
		if (reply == null)
		{
			System.out.println("No reply: make sure the databus server has started.");
			System.exit(1);
		}
		Object answer = ByteBufferUtil.toObject(reply);
		System.out.println(answer instanceof Commuter ? ((Commuter) answer).getData() : answer);
		System.exit(0);
	}
}
