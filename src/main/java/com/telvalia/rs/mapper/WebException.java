package com.telvalia.rs.mapper;

/**
 * An error with the code and message to answer the caller with.
 */
public class WebException extends RuntimeException {

	private final int code;

	public WebException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
