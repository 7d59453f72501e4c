package com.torvenor.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvenor.db.DAL;
import com.torvenor.main.HexaUtil;
import com.torvenor.main.ListItemObject;
import com.torvenor.main.MainManagedBean;
import com.torvenor.main.MapUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unidades ligadas ao servidor como o FrmMain o liga (MainManagedBean), e a base de dados.
 */
public class GPRSClientThreadTest {

	private static Properties props = new Properties();

	private MainManagedBean bean = null;
	private int port = 0;

	@BeforeClass
	public static void loadSettings() throws IOException {
		try (FileInputStream in = new FileInputStream("src/message.properties")) {
			props.load(in);
		}
		DAL.setServer(props.getProperty("servidor"));
		DAL.setPassword(props.getProperty("password"));
		DAL.setUsername(props.getProperty("utilizador"));
	}

	@Before
	public void start() throws Exception {
		start(30000);
	}

	private void start(int timeout) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		bean = new MainManagedBean();
		bean.startServer("127.0.0.1", port, 0, timeout, timeout, timeout);
	}

	@After
	public void stop() {
		bean.stopServer();
	}

	@Test
	public void syncPacketNamesUnitAndItsLinesAreStored() throws Exception {
		clean("9001");
		Socket unit = connect();
		byte[] sync = sync(9001);
		send(unit, sync);
		assertArrayEquals(sync, read(unit, 8));
		awaitUnit("9001");
		send(unit, "1010,20261210120000,-9.142,38.736,55,90,100,8,1,0,0\r\n"
				+ "1011,20261210120100,-9142000,38736000,55,90,100,8,1,0,0,1.5,2.5\r\n"
				+ "1110,20261210120200,-9.142,38.736,55,90,100,8,1\r\n"
				+ "2020,20261210120300,-9.142,38.736,55,90,100,8,1,0,0,0,0,0\r\n");
		awaitCount(4, "SELECT COUNT(*) FROM posicao WHERE unitid = ?", "9001");
		assertEquals(4, count("SELECT COUNT(*) FROM posicao WHERE unitid = ? AND latitude BETWEEN 38.73 AND 38.74"
				+ " AND longitude BETWEEN -9.15 AND -9.14", "9001"));
	}

	@Test
	public void g103LoginHeartbeatAndPosition() throws Exception {
		clean("G103A");
		mapImei("359586015829802", "G103A");
		Socket unit = connect();
		send(unit, "##,imei:359586015829802,A;\r\n");
		assertEquals("LOAD", text(read(unit, 4)));
		awaitUnit("G103A");
		send(unit, "359586015829802;\r\n");
		assertEquals("ON", text(read(unit, 2)));
		send(unit, "imei:359586015829802,tracker,2612101200,,F,120000.000,A,3844.1600,N,00908.5200,W,12.5,90,,0,0,0.00%,,;\r\n");
		awaitCount(1, "SELECT COUNT(*) FROM posicao WHERE unitid = ? AND velocidade = 12 AND longitude < -9.14", "G103A");
	}

	@Test
	public void mt20RegistrationAndPositions() throws Exception {
		clean("MT20A");
		mapImei("861001000000001", "MT20A");
		Socket unit = connect();
		String registration = "PA$861001000000001$20$A\r";
		send(unit, registration + "\n");
		assertEquals(registration, text(read(unit, registration.length())));
		awaitUnit("MT20A");
		send(unit, "PA$861001000000001$00$01$261210#120000#1#38.736#-9.142#55#90#100#1#0#3$A\r\n"
				+ "PA$861001000000001$D#261210#120100#1#38.736#-9.142#56#90#100#1#0#3$A\r\n");
		awaitCount(2, "SELECT COUNT(*) FROM posicao WHERE unitid = ? AND satelites = 15", "MT20A");
	}

	@Test
	public void fl10LoginAckAndPosition() throws Exception {
		clean("FL10A");
		Socket unit = connect();
		send(unit, "[\u00800001\u000bFL10A]");
		String login = "[\u00000001\u000c0FL10A][\u00f00100100002\u000bFL10A][\u00f00100100003\u000bFL10A]";
		assertEquals(login, text(read(unit, login.length())));
		awaitUnit("FL10A");
		send(unit, "[\u00f00002\u000bFL10A]");
		assertEquals("[\u00ff0002\u000bFL10A]", text(read(unit, 13)));
		send(unit, "[\u00900003(ONE120000A3844.1600N00908.5200W010.090101226)]");
		awaitCount(1, "SELECT COUNT(*) FROM posicao WHERE unitid = ? AND latitude > 38.73 AND longitude < -9.14"
				+ " AND satelites = 15 AND rumo = 90", "FL10A");
	}

	@Test
	public void pendenteWrittenAfterNextMessageAndDeleted() throws Exception {
		clean("9002");
		Socket unit = identified(9002);
		execute("INSERT INTO pendente (unitid, comando) VALUES (?, ?)", "9002", "PEND1");
		send(unit, "1010,20261210120000,-9.142,38.736,55,90,100,8,1,0,0\r\n");
		assertEquals("PEND1", text(read(unit, 5)));
		awaitCount(0, "SELECT COUNT(*) FROM pendente WHERE unitid = ?", "9002");
	}

	@Test
	public void commandWrittenAfterNextMessageAndSecondRefusedWhilePending() throws Exception {
		Socket unit = identified(9003);
		assertTrue(bean.sendCommand("9003", "CMD1"));
		assertFalse(bean.sendCommand("9003", "CMD2"));
		send(unit, "1010,20261210120000,-9.142,38.736,55,90,100,8,1,0,0\r\n");
		assertEquals("CMD1\r\n", text(read(unit, 6)));
	}

	@Test
	public void idleUnitDropped() throws Exception {
		bean.stopServer();
		start(1000);
		Socket unit = identified(9004);
		awaitNoUnit("9004");
		assertEquals(-1, unit.getInputStream().read());
	}

	@Test
	public void stopClosesServerAndUnits() throws Exception {
		Socket unit = identified(9005);
		bean.stopServer();
		assertEquals(-1, unit.getInputStream().read());
		try {
			new Socket("127.0.0.1", port).close();
			assertTrue("still listening", false);
		} catch (ConnectException e) {
		}
	}

	@Test
	public void setDebugLevelChangesThatUnitsLevel() throws Exception {
		identified(9006);
		identified(9007);
		bean.setDebugLevel("9006", 3);
		GPRSClientThread unit = findUnit("9006");
		assertTrue(unit.isDebugActive() && !unit.isTraceActive());
		assertEquals("D ", new ListItemObject("9006", unit.getDebugLevel(), unit.getName()).getPrefix());
		assertFalse(findUnit("9007").isInfoActive());
	}

	@Test
	public void unitsListSortedByIdentification() throws Exception {
		identified(9300);
		identified(9100);
		identified(9200);
		Map<String, GPRSClientThread> units = new HashMap<String, GPRSClientThread>();
		for (GPRSClientThread unit : bean.getGprsClientThreads()) {
			units.put(unit.getClientIdentification(), unit);
		}
		assertEquals(Arrays.asList("9100", "9200", "9300"), new ArrayList<String>(MapUtils.sortByValue(units).keySet()));
	}

	@Test
	public void badLinesStoreNothingAndUnitStaysConnected() throws Exception {
		clean("9008");
		Socket unit = connect();
		// before its sync packet the unit has no id: its X8 line is not stored
		send(unit, "1010,20261210120000,-9.142,38.736,777,90,100,8,1,0,0\r\n");
		byte[] sync = sync(9008);
		send(unit, sync);
		assertArrayEquals(sync, read(unit, 8));
		assertEquals(0, count("SELECT COUNT(*) FROM posicao WHERE velocidade = 777"));
		// X1 with a wrong field count stores nothing; the next good one is stored
		send(unit, "1011,20261210120100,-9142000,38736000,55\r\n"
				+ "1011,20261210120100,-9142000,38736000,55,90,100,8,1,0,0\r\n");
		awaitCount(1, "SELECT COUNT(*) FROM posicao WHERE unitid = ?", "9008");
		assertNotNull(findUnit("9008"));
	}

	@Test
	public void lineThatFailsToParseClosesUnitAndItLeavesTheList() throws Exception {
		Socket unit = identified(9009);
		send(unit, "1110,2026\r\n");
		assertEquals(-1, unit.getInputStream().read());
		awaitNoUnit("9009");
	}

	@Test
	public void serverWhosePortIsTakenEndsWithoutError() throws Exception {
		connect().close();
		bean.stopServer();
		MultiThreadServer.serverSocket = null; // as at the program's first Start
		final Throwable[] failure = new Throwable[1];
		try (ServerSocket taken = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
			MultiThreadServer server = new MultiThreadServer("127.0.0.1", taken.getLocalPort(), 0, 30000, 30000, 30000);
			server.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable e) {
					failure[0] = e;
				}
			});
			server.start();
			server.join(2000);
			assertFalse(server.isAlive());
			assertNull(failure[0]);
		}
	}

	@Test
	public void unitsListReadWhileUnitsConnect() throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread reader = new Thread() {
			public void run() {
				try {
					while (!isInterrupted()) {
						for (GPRSClientThread unit : bean.getGprsClientThreads()) {
							unit.getClientIdentification();
						}
					}
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		};
		reader.start();
		for (int i = 0; i < 30; i++) {
			connect();
		}
		for (int i = 0; i < 100 && bean.getGprsClientThreads().size() < 30; i++) {
			Thread.sleep(100);
		}
		reader.interrupt();
		reader.join();
		assertNull(failure[0]);
		assertEquals(30, bean.getGprsClientThreads().size());
	}

	@Test
	public void hexConversionsBothWays() {
		assertEquals("FA00D0", HexaUtil.toHexaString(HexaUtil.toByteArray("fa00d0")));
		assertEquals('\u00D0', HexaUtil.parseCharFromByte((byte) 0xD0));
	}

	private Socket identified(int unitId) throws Exception {
		Socket unit = connect();
		send(unit, sync(unitId));
		read(unit, 8);
		awaitUnit(String.valueOf(unitId));
		return unit;
	}

	private static byte[] sync(int unitId) {
		return new byte[] { (byte) 0xFA, 0, 1, 0, (byte) unitId, (byte) (unitId >> 8), (byte) (unitId >> 16),
				(byte) (unitId >> 24) };
	}

	private Socket connect() throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static void send(Socket socket, String text) throws IOException {
		send(socket, text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void send(Socket socket, byte[] bytes) throws IOException {
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	private static byte[] read(Socket socket, int length) throws IOException {
		byte[] bytes = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return bytes;
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	private GPRSClientThread findUnit(String clientIdentification) {
		for (GPRSClientThread unit : bean.getGprsClientThreads()) {
			if (clientIdentification.equals(unit.getClientIdentification())) {
				return unit;
			}
		}
		return null;
	}

	private void awaitUnit(String clientIdentification) throws InterruptedException {
		for (int i = 0; i < 100 && findUnit(clientIdentification) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("unit " + clientIdentification, findUnit(clientIdentification));
	}

	private void awaitNoUnit(String clientIdentification) throws InterruptedException {
		for (int i = 0; i < 100 && findUnit(clientIdentification) != null; i++) {
			Thread.sleep(100);
		}
		assertNull("unit " + clientIdentification, findUnit(clientIdentification));
	}

	private static void mapImei(String imei, String unitId) throws Exception {
		execute("REPLACE INTO unidade (imei, unitid) VALUES (?, ?)", imei, unitId);
	}

	private static void clean(String unitId) throws Exception {
		execute("DELETE FROM posicao WHERE unitid = ?", unitId);
		execute("DELETE FROM pendente WHERE unitid = ?", unitId);
	}

	private static void awaitCount(int expected, String sql, String... params) throws Exception {
		for (int i = 0; i < 100 && count(sql, params) != expected; i++) {
			Thread.sleep(100);
		}
		assertEquals(sql, expected, count(sql, params));
	}

	private static int count(String sql, String... params) throws Exception {
		try (Connection connection = connection(); PreparedStatement statement = prepare(connection, sql, params);
				ResultSet resultSet = statement.executeQuery()) {
			resultSet.next();
			return resultSet.getInt(1);
		}
	}

	private static void execute(String sql, String... params) throws Exception {
		try (Connection connection = connection(); PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, String... params) throws Exception {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			statement.setString(i + 1, params[i]);
		}
		return statement;
	}

	private static Connection connection() throws Exception {
		return DriverManager.getConnection(props.getProperty("servidor"), props.getProperty("utilizador"),
				props.getProperty("password"));
	}
}
