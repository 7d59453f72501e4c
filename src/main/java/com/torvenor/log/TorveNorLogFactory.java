package com.torvenor.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fabrica dos Log do TorveNor (commons-logging, configurado em
 * commons-logging.properties e simplelog.properties).
 */
public final class TorveNorLogFactory {

	/**
	 * Retorna o Log com este nome
	 * 
	 * @param name
	 * @return
	 */
	public static Log getLog(String name) {
		// Passes straight to commons-logging. The name selects the logger that the properties
		// files configure.
		return LogFactory.getLog(name);
	}
}
