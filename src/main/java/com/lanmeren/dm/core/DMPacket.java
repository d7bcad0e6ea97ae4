/*
 * Carries a plugin's progress report: type, name, record count and a running or done status, plus
 * a separate text message. pack only stores the message and toString only returns it. The typed
 * fields are never written into the message or read from it.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;

public class DMPacket implements Serializable {
	
	private static final long serialVersionUID = -4448275541234218036L;

	public static int STATUS_RUNNING = 0;
	public static int STATUS_DONE    = 1;
	
	/**
	 * Key names for the four typed fields, followed by the three plugin type values.
	 */
	public static String PLUGIN_TYPE   = "pluginType";
	public static String PLUGIN_NAME   = "pluginName";
	public static String RECORD_COUNT  = "recordCount";
	public static String STATUS        = "status";
	
	public static String PLUGIN_TYPE_READER = "reader";
	public static String PLUGIN_TYPE_WRITER = "writer";
	public static String PLUGIN_TYPE_TRANSFORMR = "transformer";
	
	private String pluginType;
	private String pluginName;
	private long   recordCount;
	/**
	 * New packets start as STATUS_RUNNING (0); STATUS_DONE is 1.
	 */
	private int    status = STATUS_RUNNING;
	
	private String  message = null;
	
	public DMPacket()
	{
	}
	
	public DMPacket(String message) throws Exception
	{
		pack(message);
	}
	
	public String getPluginType() {
		return pluginType;
	}
	public void setPluginType(String pluginType) {
		this.pluginType = pluginType;
	}
	public String getPluginName() {
		return pluginName;
	}
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}
	public long getRecordCount() {
		return recordCount;
	}
	public void setRecordCount(long recordCount) {
		this.recordCount = recordCount;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}		
	
	public void pack(String message) throws Exception
	{
		this.message = message;
	}
	
	// PUBLIC METHODS ///////////////////////////////////////////////////////////////////
	public String toString()
	{
		// Returns null when no message was given through the constructor or pack.
		return message;
	}
}
