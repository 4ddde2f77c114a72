package com.welderio;

import java.io.IOException;

/**
 * Thrown by the query endpoint and the relay points when a query step fails.
 */
public class HareQLException extends IOException {

	private static final long serialVersionUID = 1L;

	public HareQLException(String message, Throwable cause) {
		super(message, cause);
	}
}
