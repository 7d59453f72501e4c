package com.torvenor.main;

import javax.swing.SwingUtilities;

/**
 * Executa construct() num thread proprio e depois finished() no thread
 * de eventos do Swing.
 */
public abstract class SwingWorker {

	private Thread thread = null;

	/**
	 * Trabalho feito no thread proprio
	 * 
	 * @return
	 */
	public abstract Object construct();

	/**
	 * Chamado no thread de eventos do Swing quando construct() termina
	 */
	public void finished() {
	}

	/**
	 * Interrompe o thread do trabalho
	 */
	public void interrupt() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Inicia o thread do trabalho
	 */
	public void start() {
		// A new thread is made on each start. interrupt only reaches the latest one.
		thread = new Thread(new Runnable() {
			public void run() {
				// The result is discarded. If construct throws, finished is never called.
				construct();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished();
					}
				});
			}
		});
		thread.start();
	}
}
