/*
 * A UDP socket that sends each packet's printed text form as one datagram to a configured host and
 * port. The no-argument DatagramSocket constructor binds it to any free local port. The host name
 * is resolved again on every send, and send failures are logged instead of thrown.
 */
package com.lanmeren.dm.util;

import com.lanmeren.dm.core.DMPacket;
import com.lanmeren.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

public class DMPacketSender extends DatagramSocket{
	
	private static Log log = Log.logFor(DMPacketSender.class);
	private int receiverPort;
	private String serverIP;
	

	public DMPacketSender(String server, int port) throws SocketException{
		this.serverIP = server;
		this.receiverPort = port;
		log.message(MessageFormat.format("UDP sender on address[{0}:{1}] created. ", this.getLocalAddress(), this.getLocalPort()));
	}
 
	public void send(DMPacket packet) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out);
		// print(Object) writes the packet's toString text in the platform default charset.
		ps.print(packet);
		byte[] message = out.toByteArray();
		try {
			DatagramPacket pack = new DatagramPacket(message, message.length,
			InetAddress.getByName(serverIP), receiverPort);
			super.send(pack);
			} catch (UnknownHostException e) {
		         e.printStackTrace();
		        log.warning(e.getMessage());
		} catch (IOException e) {
		         e.printStackTrace();
		        log.warning(e.getMessage());
		}
	}

	public int getReceiverPort() {
		return receiverPort;
	}

	/**
	 * The new port applies only to later send calls.
	 */
	public void setReceiverPort(int receiverPort) {
		this.receiverPort = receiverPort;
	}
 
}
