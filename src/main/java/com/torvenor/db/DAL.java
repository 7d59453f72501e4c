package com.torvenor.db;

import com.torvenor.dto.Pendente;
import com.torvenor.dto.Position;
import com.torvenor.log.TorveNorLogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;

/**
 * Acesso a base de dados (MariaDB): posicoes, unidades e comandos pendentes.
 */
public class DAL {

	/**
	 * These are static and shared by all instances. Set them before the first query, because
	 * getConnection reads them on every call.
	 */
	private static String server = null;
	private static String username = null;
	private static String password = null;

	private Log log = TorveNorLogFactory.getLog(DAL.class.getName());

	/**
	 * Seta o URL JDBC do servidor (chave "servidor")
	 * 
	 * @param server
	 */
	public static void setServer(String server) {
		DAL.server = server;
	}

	/**
	 * Seta o utilizador (chave "utilizador")
	 * 
	 * @param username
	 */
	public static void setUsername(String username) {
		DAL.username = username;
	}

	/**
	 * Seta a password (chave "password")
	 * 
	 * @param password
	 */
	public static void setPassword(String password) {
		DAL.password = password;
	}

	/**
	 * Each method opens its own connection here and closes it through try-with-resources. No
	 * connection is kept between calls.
	 */
	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection(server, username, password);
	}

	/**
	 * Grava a posicao da unidade
	 * 
	 * @param unitId
	 * @param position
	 */
	public void save(String unitId, Position position) {
		// A null position is ignored and nothing is written.
		if (position == null) {
			return;
		}
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO posicao (unitid, data, latitude, "
						+ "longitude, velocidade, rumo, altitude, satelites, razao, inputs, outputs, analog1, analog2) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			statement.setString(1, unitId);
			// getDate must not be null. A NullPointerException here is not caught by the
			// SQLException handler below.
			statement.setTimestamp(2, new Timestamp(position.getDate().getTime()));
			statement.setDouble(3, position.getLatitude());
			statement.setDouble(4, position.getLongitude());
			statement.setInt(5, position.getVelocidade());
			statement.setInt(6, position.getRumo());
			statement.setInt(7, position.getAltitude());
			statement.setInt(8, position.getSatelites());
			statement.setInt(9, position.getRazao());
			statement.setInt(10, position.getInputs());
			statement.setInt(11, position.getOutputs());
			statement.setDouble(12, position.getAnalogInput1());
			statement.setDouble(13, position.getAnalogInput2());
			statement.executeUpdate();
		} catch (SQLException e) {
			log.error("SQLException: ", e);
		}
	}

	/**
	 * Retorna o unitid da unidade com este IMEI, ou null
	 * 
	 * @param imei
	 * @return
	 */
	public String retrieveUnitId(String imei) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT unitid FROM unidade WHERE imei = ?")) {
			statement.setString(1, imei);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getString(1) : null;
			}
		} catch (SQLException e) {
			// Errors are logged and swallowed, so a database failure returns the same null as an
			// IMEI with no row.
			log.error("SQLException: ", e);
		}
		return null;
	}

	/**
	 * Retorna o comando pendente mais antigo da unidade, ou null
	 * 
	 * @param unitId
	 * @return
	 */
	public Pendente fetchPendente(String unitId) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT id, comando FROM pendente WHERE unitid = ? ORDER BY id LIMIT 1")) {
			statement.setString(1, unitId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? new Pendente(resultSet.getLong(1), resultSet.getString(2)) : null;
			}
		} catch (SQLException e) {
			// A failure here looks the same as having no pending command.
			log.error("SQLException: ", e);
		}
		return null;
	}

	/**
	 * Apaga o comando pendente (ja enviado)
	 * 
	 * @param pendente
	 */
	public void deletePendente(Pendente pendente) {
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("DELETE FROM pendente WHERE id = ?")) {
			statement.setLong(1, pendente.getId());
			statement.executeUpdate();
		} catch (SQLException e) {
			log.error("SQLException: ", e);
		}
	}
}
