package com.lanmeren.dm.core;

/**
 * This is the common Exception REALM for the data migration engine; DMReaderException,
 * DMTransformerException and DMWriterException extend it.
 */
public class DMException extends Exception {

	/**
	 * Keep this value unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 6213497311542750211L;

	public DMException() {
		super();
	}

	public DMException(String message) {
		super(message);
	}

	public DMException(Throwable cause) {
		super(cause);
	}

	public DMException(String message, Throwable cause) {
		super(message, cause);
	}
}
