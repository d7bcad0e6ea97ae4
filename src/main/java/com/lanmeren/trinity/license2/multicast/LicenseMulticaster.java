/*
 * Joins a UDP multicast group and runs a daemon thread that reads text datagrams, each made of a
 * 36-character message id followed by a command. When a query names this instance's license uid,
 * it multicasts a reply under a fresh random id; when a reply naming that uid arrives, it records
 * the sender's address. Call configure before start, since start binds to the configured port and
 * joins the configured group. waitForReply then polls the flag the listener thread sets, and stop
 * closes the socket to unblock the listener.
 */
package com.lanmeren.trinity.license2.multicast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.UUID;

public class LicenseMulticaster implements Runnable {

	private boolean debug;
	private boolean running;
	public  volatile boolean listening;
	private MulticastSocket socket;
	private InetAddress groupAddress;
	private int port;
	private Thread thread;
	/**
	 * Holds the id this instance last sent; run drops any datagram whose first 36 characters equal
	 * it, so its own looped-back messages are ignored.
	 */
	private String lastMessageId;
	private String licenseUid;
	private boolean replyReceived;
	private InetAddress replyAddress;

	public LicenseMulticaster() {
		this.debug = false;
		this.running = false;
		this.listening = false;
		this.socket = null;
		this.groupAddress = null;
		this.port = 0;
		this.thread = null;
		this.lastMessageId = "";
		this.licenseUid = ""; //$NON-NLS-1$
		this.replyReceived = false;
		this.replyAddress = null;
	}

	public LicenseMulticaster(String licenseUid) {
		this();
		this.licenseUid = licenseUid;
	}
		public Thread getThread() {
			return this.thread;
		}

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		public void setLicenseUid(String uid) {
			this.licenseUid = uid;
		}

		public boolean isRunning() {
			// Both are needed: running is set before the thread exists, and thread stays non-null
			// until stop joins it.
			return ((this.thread != null) && this.running);
		}

		public void setLastMessageId(String id) {
			this.lastMessageId = id;
		}

		/**
		 * The group is resolved before the port is parsed, so a bad port string still leaves the
		 * new group address in place.
		 */
		public void configure(String group, String port) {
			try {
				this.groupAddress = InetAddress.getByName(group);
				this.port = Integer.parseInt(port);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void start() {
			try {
				// Bind socket to the IPv4 wildcard address
				InetSocketAddress bindSocket = new InetSocketAddress(InetAddress.getByName("0.0.0.0"), this.port);
				this.socket = new MulticastSocket(bindSocket);
				// This TTL applies only to this receiving socket; send opens its own socket.
				this.socket.setTimeToLive(5);
				this.socket.joinGroup(this.groupAddress);
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}

			// Reached only after the join succeeds, so a failed bind starts no listener thread.
			this.running = true;
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.start();
		}

		public void stop() {
			this.running = false;
			if (this.thread != null) {
				this.thread.interrupt();
				// Closing the socket makes the blocked receive in run throw, which lets join
				// return.
				if (this.socket != null) {
					this.socket.close();
				}
				try {
					this.thread.join();
				} catch (InterruptedException iex) {
				}
				this.thread = null;
				// run's own cleanup may already have nulled the socket.
				if (this.socket != null) {
					try {
						this.socket.leaveGroup(this.groupAddress);
						this.socket.close();
						this.socket = null;
					} catch (IOException ex) {
					}
				}
			}
		}

	    public void send(String messageID, String message) {
	        // The receiver skips the 36-character id and trims, which removes the separating
	        // space.
	        byte[] buffer = (messageID + " " + message).getBytes(); //$NON-NLS-1$
	        try {
	            MulticastSocket socket = new MulticastSocket();
	            DatagramPacket datagram =
	                new DatagramPacket(buffer, buffer.length,
	                                   this.groupAddress, this.port);
	            if (this.debug) {
		            System.out.println("Send reply text='" + message + "'"); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	            try {
	                socket.send(datagram);
	            } finally {
	                socket.close();
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }

	    }

	    /**
	     * Sleeps in 100 ms steps until the listener is about to block in receive, ignoring
	     * interrupts; it never returns if start failed.
	     */
	    public void waitForListening() {
	    	do {
	    		try {
	    			Thread.sleep(100);
	    		} catch (InterruptedException iex) {
	    		}
	    	} while (!this.listening);
	    }

	    public void run() {

	        int count;
	        // Datagrams longer than 1024 bytes are truncated.
	        byte[] buffer = new byte[1024];

	        count = 0;
	        while (this.running) {
	            DatagramPacket datagram =
	                new DatagramPacket(buffer, buffer.length);
		        try {
			        if (this.debug) {
			        	System.out.println("Wait for data packet..."); //$NON-NLS-1$
			        }
			        this.listening = true;
		            this.socket.receive(datagram);
		        } catch (IOException ex) {
		            ex.printStackTrace();
		        }
		        // After stop closes the socket, receive throws, and this check exits instead of
		        // handling the stale buffer.
		        if (!this.running) {
		        	break;
		        }
	            count++;
	            String text = new String(datagram.getData(), 0, datagram.getLength());
	            if (this.debug) {
	            	System.out.println("[" + count + "] " + "Receive text='" + text + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            }
	            if (!isForeign(text)) {
	            	continue;
	            }
	            if (text.length() < 36) {
	            	continue;
	            }
	            // For example, "<36-char id> ReplyLicenseUID=AB12" becomes "replylicenseuid=ab12",
	            // and substring(16) yields "ab12".
	            String message = text.substring(36).trim().toLowerCase();
	            // check if license uid query
	            if (message.startsWith("querylicenseuid")) { //$NON-NLS-1$
	            	// Both sides are lowercased, so the uid match ignores case; at least 17
	            	// characters ensures something follows "querylicenseuid=".
	            	if ((message.length() >= 17) && message.substring(16).equals(this.licenseUid.toLowerCase())) {
			            // The new id is stored before sending, so the reply is dropped when it
			            // loops back to this listener.
			            this.lastMessageId = UUID.randomUUID().toString();
			            send(this.lastMessageId, "ReplyLicenseUID=" + this.licenseUid); //$NON-NLS-1$
	            	}
	            } else if (message.startsWith("replylicenseuid")) { //$NON-NLS-1$
	            	if (message.length() >= 17) {
		            	if (message.substring(16).equals(this.licenseUid.toLowerCase())) {
		            		this.replyReceived = true;
		            		this.replyAddress = datagram.getAddress();
		            	} else {
		            		// A reply naming another uid clears a flag set by an earlier matching
		            		// reply.
		            		this.replyReceived = false;
		            	}
	            	}
	            }
	        }
	        if (this.socket != null) {
				try {
					this.socket.leaveGroup(this.groupAddress);
					this.socket.close();
					this.socket = null;
				} catch (IOException ex) {
				}
			}
	    }

	    // A message is foreign unless it starts with this instance's last sent message id
	    private boolean isForeign(String message) {
	    	if (message.length() < 36) {
	    		return true;
	    	}
	    	if (message.substring(0, 36).equals(this.lastMessageId)) {
	    		return false;
	    	} else {
	    		return true;
	    	}
	    }

	    public synchronized boolean waitForReply(int timeoutSeconds) {
	    	try {
			    // Checks the flag every 500 ms, so 3 seconds gives 6 checks; zero or a negative
			    // value returns false at once. The flag is not reset first, so an earlier reply
			    // counts.
			    for (int i = 0; i < timeoutSeconds * 2; i++) {
			    	Thread.sleep(500);
			    	if (this.replyReceived) {
			    		return true;
			    	}
			    }
	    	} catch (InterruptedException iex) {
	    		return false;
	    	}
	    	return false;
	    }

	    public String getReplyAddress() {
	    	// An empty string means no matching reply has been recorded.
	    	if (this.replyAddress == null) {
	    		return ""; //$NON-NLS-1$
	    	} else {
	    		return this.replyAddress.getHostAddress();
	    	}
	    }
}
