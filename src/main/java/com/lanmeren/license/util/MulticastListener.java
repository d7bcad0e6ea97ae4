/*
 * Joins a multicast group and, on a daemon thread, answers and records licence UID queries sent as
 * text datagrams made of a 36-character key, a space and a message. configure sets the group and
 * port. start binds the socket, joins the group and launches run, and stop clears running, waits
 * for the thread and leaves the group. A reply naming this UID sets replied and the sender
 * address, which waitForReply and getReplierAddress read.
 */
package com.lanmeren.license.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.UUID;

public class MulticastListener implements Runnable {
	private boolean verbose = false;
	private boolean running = false;
	public boolean ready = false;
	private MulticastSocket socket = null;
	private InetAddress group = null;
	private int port = 0;
	private Thread thread = null;
	private String sentUid = "";
	private String licenceUid = "";
	private boolean replied = false;
	private InetAddress replierAddress = null;

	public MulticastListener() {

	}

	public MulticastListener(String licenceUid) {
		this.licenceUid = licenceUid;
	}

	public Thread getThread() {
		return thread;
	}

	public void setVerbose(boolean v) {
		verbose = v;
	}

	public void setLicenceUid(String licenceUid) {
		this.licenceUid = licenceUid;
	}

	public boolean isRunning() {
		return (thread != null && running);
	}

	public void setSentUid(String sentUid) {
		this.sentUid = sentUid;
	}

	/**
	 * Errors in resolving the address or parsing the port are printed and leave the previous group
	 * or port in place.
	 */
	public void configure(String multicast_address, String port) {
		try {
			group = InetAddress.getByName(multicast_address);
			this.port = Integer.parseInt(port);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs configure first. A SocketException returns silently, so no thread starts and isRunning
	 * stays false.
	 */
	public void start() {
		try {
			InetSocketAddress socketAddr = new InetSocketAddress(port);
			socket = new MulticastSocket(socketAddr);
			socket.setTimeToLive(5);
			socket.joinGroup(group);
		} catch (SocketException ex) {
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		running = true;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
			if (socket != null) {
				try {
					socket.leaveGroup(group);
					socket.close();
					socket = null;
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Sends each time from a new unbound socket to the configured group and port.
	 */
	public void sendReply(String randomKey, String msgToSend) {
		byte[] buffer = (randomKey + " " + msgToSend).getBytes();

		try {
			MulticastSocket bcastServer = new MulticastSocket();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, port);
			if (verbose) {
				System.out.println("Send reply text='" + msgToSend + "'");
			}
			bcastServer.send(packet);
			bcastServer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void waitReady() {
		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		} while (!ready);
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		int cnt = 0;
		while (running) {
			DatagramPacket pack = new DatagramPacket(buf, buf.length);
			try {
				if (verbose) {
					System.out.println("Wait for data packet...");
				}
				ready = true;
				socket.receive(pack);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (running) {
				cnt++;
				String data = new String(pack.getData(), 0, pack.getLength());
				if (verbose) {
					System.out.println("[" + cnt + "] Receive text='" + data + "'");
				}
				if (isForeign(data)) {
					// The text after the key is trimmed and lower-cased. Its first 15 characters
					// name the command and the 16th, the separator, is skipped, so
					// querylicenseuid=abc gives abc.
					String dPart = data.substring(36).trim().toLowerCase();
					if (dPart.startsWith("querylicenseuid")) {
						if (dPart.length() >= 17) {
							String uuid = dPart.substring(16);
							if (uuid.equals(licenceUid.toLowerCase())) {
								// A new key is drawn before replying, so this listener's own
								// reply, when it comes back from the group, matches sentUid and is
								// skipped by isForeign.
								sentUid = UUID.randomUUID().toString();
								sendReply(sentUid, "ReplyLicenseUID=" + licenceUid);
							}
						}
					} else if (dPart.startsWith("replylicenseuid")) {
						if (dPart.length() >= 17) {
							String uuid = dPart.substring(16);
							if (uuid.equals(licenceUid.toLowerCase())) {
								replied = true;
								replierAddress = pack.getAddress();
							} else {
								// A reply for a different UID clears any earlier match.
								replied = false;
							}
						}
					}
				}
			} else {
				break;
			}
		}

		if (socket != null) {
			try {
				socket.leaveGroup(group);
				socket.close();
				socket = null;
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Only packets whose first 36 characters equal sentUid count as this listener's own; shorter
	 * packets count as foreign.
	 */
	private boolean isForeign(String data) {
		if (data.length() >= 36) {
			String key = data.substring(0, 36);
			if (key.equals(sentUid)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Checks every 500 ms, so 3 seconds gives 6 checks. Zero or negative seconds return false at
	 * once, and so does an interrupt.
	 */
	public synchronized boolean waitForReply(int seconds) {
		try {
			for (int i = 0; i < seconds * 2; i++) {
				Thread.sleep(500);
				if (replied) {
					return true;
				}
			}
		} catch (InterruptedException e) {
			return false;
		}

		return false;
	}

	public String getReplierAddress() {
		if (replierAddress == null) {
			return "";
		}
		return replierAddress.getHostAddress();
	}

}
