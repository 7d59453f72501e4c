package com.torvenor.main;

/**
 * One row in the client list: identification, log level at the last refresh, and thread name.
 */
public class ListItemObject {
	
	/** The client identification. */
	private	String clientIdentification = null;
	
	private int debugLevel = 0;
	private	String threadName = null;
	
	/**
	 * Instantiates a new list item object.
	 *
	 * @param clientIdentification the client identification
	 * @param debugLevel the debug level
	 * @param threadName the thread name
	 */
	public ListItemObject(String clientIdentification, int debugLevel, String threadName) {
		super();
		this.clientIdentification = clientIdentification;
		this.debugLevel = debugLevel;
		this.threadName = threadName;
	}
	
	/**
	 * @return the client identification
	 */
	public	String getClientIdentification()
	{
		return clientIdentification;
	}
	

	/**
	 * Codes 0..4 follow the combo order Desligado, Info, Warning, Debug, Trace; any other value
	 * gets no prefix.
	 */
	public	String getPrefix()
	{
		String prefix = "";
		
		switch (debugLevel) {
	      case 0:
	        prefix = "";
	        break;
	      case 1:
	        prefix = "I ";
	        break;
	      case 2:
	        prefix = "W ";
	        break;
	      case 3:
	        prefix = "D ";
	        break;
	      case 4:
	    	prefix = "T ";
	        break;
		}

		return prefix;
	}
	/**
	 * @param clientIdentification the client identification to set
	 */
	public	void setClientIdentification(String clientIdentification)
	{
		this.clientIdentification = clientIdentification;
	}

	/**
	 * @return the debugLevel
	 */
	public	int getDebugLevel()
	{
		return debugLevel;
	}
	
	public String getThreadName() {
		return threadName;
	}
	public	void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}

}
