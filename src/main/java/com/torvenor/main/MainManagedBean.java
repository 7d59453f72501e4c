/*
 * Holds the single MultiThreadServer behind the window and records in isServerStarted whether it
 * runs, so start and stop each act only once per cycle. Debug-level changes, commands and client
 * lists are ignored, false or empty while stopped.
 */
package com.torvenor.main;

import com.torvenor.server.GPRSClientThread;
import com.torvenor.server.MultiThreadServer;

import java.util.ArrayList;
import java.util.List;

public class MainManagedBean {

	private MultiThreadServer multiThreadServer = null;

	private boolean isServerStarted = false;

	
	public boolean startServer (String iP, int portNumber, int defaultLogLevel, int timeout, int timeoutMT20,
			int timeoutG103) {



		// Returns true whether the server was started now or was already running.
		if (!isServerStarted) {

			multiThreadServer = new MultiThreadServer(iP, portNumber, defaultLogLevel, timeout, timeoutMT20,
					timeoutG103); // thread to start the server

			multiThreadServer.start();

			isServerStarted = true;

		}
		
		return isServerStarted;
	}
	
	
	public boolean stopServer() {

		if (isServerStarted) {
			
			try {
				// Asks the server to stop, interrupts it and waits up to 5 seconds; the flag is
				// cleared even if the thread is still alive after that.
				if (multiThreadServer.isAlive()) {
					multiThreadServer.stopServer();
					multiThreadServer.interrupt();
					multiThreadServer.join(5000);
				}
			} catch (InterruptedException e) {
				System.out.println(e.getMessage());
				// Restores the interrupt status cleared by the caught exception.
				Thread.currentThread().interrupt();
			}

			isServerStarted = false;
		}
		
		return !isServerStarted;
	}

	
	public void setDebugLevel(String clientIdentification, int debugLevel) {
		if (isServerStarted) {
			getMultiThreadServer().setThreadLevel(clientIdentification, debugLevel);
		}
	}
	
	
	public boolean sendCommand(String clientIdentification, String comando) {

		boolean returnValue = false;
		if (isServerStarted) {
			returnValue = getMultiThreadServer().sendCommand(clientIdentification, comando);
		}
		
		return returnValue;
	}

	/**
	 * @return the multiThreadServer
	 */
	private MultiThreadServer getMultiThreadServer() {
		return multiThreadServer;
	}

	/**
	 * @param multiThreadServer
	 *            the multiThreadServer to set
	 */
	public void setMultiThreadServer(MultiThreadServer multiThreadServer) {
		this.multiThreadServer = multiThreadServer;
	}

	
	/**
	 * Gets a copy of the gprs client threads (empty while the server is stopped).
	 * 
	 * @return the gprs client threads
	 */
	public synchronized List<GPRSClientThread> getGprsClientThreads() {
		List<GPRSClientThread> gprsClientThreads = new ArrayList<GPRSClientThread>();
		if (isServerStarted) {
			// The copy is made while holding the server's monitor, so it is consistent with any
			// code that also locks the server while changing its list.
			synchronized (getMultiThreadServer()) {
				gprsClientThreads.addAll(getMultiThreadServer().getGprsClientThreads());
			}
		}
		return gprsClientThreads;
	}

}
