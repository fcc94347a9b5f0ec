/*
 * Checked exception that BusinessTransactionService.locate declares for an id that matches no
 * business transaction; its constructors only pass message and cause to Exception.
 */
package com.pelvaro.cpbm.core.workflow.service;

public class NoSuchBusinessTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchBusinessTransactionException() {
		super();
	}

	public NoSuchBusinessTransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	public NoSuchBusinessTransactionException(String message) {
		super(message);
	}

	public NoSuchBusinessTransactionException(Throwable cause) {
		super(cause);
	}
}
