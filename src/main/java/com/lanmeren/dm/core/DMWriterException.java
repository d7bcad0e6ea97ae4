/*
 * Exception for writer plug-ins; its constructors hand message and cause to DMException, and
 * DMWriter unwraps an SQLException cause from it for logging.
 */
package com.lanmeren.dm.core;

public class DMWriterException extends DMException {
    private static final long serialVersionUID = 4920923584867695404L;
	public DMWriterException() {
		super();
	}
	
	public DMWriterException(String message) {
		super(message);
	}

	public DMWriterException(Throwable cause) {
		super(cause);
	}

	public DMWriterException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
