package com.torvenor.dto;

import java.util.Date;

/**
 * Posicao recebida de uma unidade GPS/GPRS (tabela posicao).
 */
public class Position {

	/**
	 * The date may be null here, but DAL.save calls getDate().getTime() and would throw.
	 */
	private Date date = null;
	private double latitude = 0;
	private double longitude = 0;
	private int velocidade = 0;
	private int rumo = 0;
	private int altitude = 0;
	private int satelites = 0;
	private int razao = 0;
	private int inputs = 0;
	private int outputs = 0;
	private double analogInput1 = 0;
	private double analogInput2 = 0;

	/**
	 * Contrutor
	 */
	public Position(Date date, double latitude, double longitude, int velocidade, int rumo, int altitude,
			int satelites, int razao, int inputs, int outputs, double analogInput1, double analogInput2) {
		// Values are stored as given, with no range checks. They are written to the posicao
		// columns in this order.
		this.date = date;
		this.latitude = latitude;
		this.longitude = longitude;
		this.velocidade = velocidade;
		this.rumo = rumo;
		this.altitude = altitude;
		this.satelites = satelites;
		this.razao = razao;
		this.inputs = inputs;
		this.outputs = outputs;
		this.analogInput1 = analogInput1;
		this.analogInput2 = analogInput2;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		// Returns the same Date object. A caller that changes it also changes this position.
		return date;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the velocidade
	 */
	public int getVelocidade() {
		return velocidade;
	}

	/**
	 * @return the rumo
	 */
	public int getRumo() {
		return rumo;
	}

	/**
	 * @return the altitude
	 */
	public int getAltitude() {
		return altitude;
	}

	/**
	 * @return the satelites
	 */
	public int getSatelites() {
		return satelites;
	}

	/**
	 * @return the razao
	 */
	public int getRazao() {
		return razao;
	}

	/**
	 * @return the inputs
	 */
	public int getInputs() {
		return inputs;
	}

	/**
	 * @return the outputs
	 */
	public int getOutputs() {
		return outputs;
	}

	/**
	 * @return the analogInput1
	 */
	public double getAnalogInput1() {
		return analogInput1;
	}

	/**
	 * @return the analogInput2
	 */
	public double getAnalogInput2() {
		return analogInput2;
	}
}
