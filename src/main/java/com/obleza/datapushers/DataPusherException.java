/*
 * Unchecked exception for pusher failures that carries a flag telling whether a failure status has
 * already been sent to the server.
 */
package com.obleza.datapushers;

public class DataPusherException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * False unless set by one of the two constructors that take it or by the setter, which can
	 * change it after construction.
	 */
	private boolean isStatusAlreadySentToServer;
	
	
	public DataPusherException(String message) {
		super(message);
		isStatusAlreadySentToServer = false;
	}	
	
	
	public DataPusherException(String message, Throwable inner) {
		super(message, inner);
		isStatusAlreadySentToServer = false;
	}
	
	
	public DataPusherException(Throwable inner) {
		super(inner);
		isStatusAlreadySentToServer = false;
	}
	
	public DataPusherException(Throwable inner, boolean isStatusAlreadySentToServer) {
		super(inner);
		setStatusAlreadySentToServer(isStatusAlreadySentToServer);
	}


	public DataPusherException(String message, Throwable inner, boolean isStatusAlreadySentToServer) {
		super(message, inner);
		setStatusAlreadySentToServer(isStatusAlreadySentToServer);
	}


	public boolean isStatusAlreadySentToServer() {
		return isStatusAlreadySentToServer;
	}


	public void setStatusAlreadySentToServer(boolean isStatusAlreadySentToServer) {
		this.isStatusAlreadySentToServer = isStatusAlreadySentToServer;
	}
}
