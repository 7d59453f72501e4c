package com.torvenor.dto;

/**
 * Comando pendente na base de dados (tabela pendente) para uma unidade.
 */
public class Pendente {

	private long id = 0;

	private String command = null;

	/**
	 * Contrutor
	 * 
	 * @param id
	 * @param command
	 */
	public Pendente(long id, String command) {
		// There are no setters, so id still names the same row when deletePendente runs later.
		this.id = id;
		this.command = command;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}
}
