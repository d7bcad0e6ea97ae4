package com.lanmeren.dm.core;

/**
 * This is the common Exception REALM for DMReader
 * @see DMException
 */
public class DMReaderException extends DMException {

	/**
	 * Keep this value unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4017099408957276110L;

	public DMReaderException() {
		super();
	}
	
	public DMReaderException(String message) {	
		super(message);
	}
	
	public DMReaderException(Throwable cause) {	
		super(cause);
	}
	
	public DMReaderException(String message, Throwable cause) {	
		super(message, cause);
	}
}
