/*
 * Listens for UDP datagrams on port 4000 and never stops, logging each payload as text and then
 * the sender, record count and status that DMPacket parses from it. Any exception prints its stack
 * trace and ends main.
 */
package com.lanmeren.dm.tester;

import com.lanmeren.dm.core.DMPacket;
import com.lanmeren.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.text.MessageFormat;

public class DMPacketTester
{
	private static Log log = Log.logFor(DMPacketTester.class);
	
	public static void main(String[] args)
	{
		try
		{
			Log.logToConsole(Log.MESSAGE);

			DatagramSocket socket = null;
			
			socket = new DatagramSocket(4000);
			
			log.message("UDP receiver starting...");

			// Longer datagrams are cut to these 1024 bytes. The same buffer and packet are reused
			// for every receive.
			byte[] rb = new byte[1024];
			DatagramPacket packet = new DatagramPacket(rb, rb.length);
			
			String message = "";
			int length=0;
			
			while (true)
			{
				socket.receive(packet);

				length = packet.getLength();
				
				if (length > 0)
				{
					message = new String(rb, 0, length);
					
					log.message("Received - Original text : " + message);
					
					DMPacket data = new DMPacket(message);
					String status = "";
					
					// Status 0 logs as "running" and 1 as "done". Any other value logs an empty
					// status.
					switch (data.getStatus())
					{
						case 0:
							status = "running";
							break;
						case 1:
							status = "done";
							break;
					}
					
					log.message(MessageFormat.format("Packet received from {0}:{1}, record count is {2}, status is {3}", packet.getAddress().getHostAddress(), packet.getPort(), data.getRecordCount(), status));

				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
