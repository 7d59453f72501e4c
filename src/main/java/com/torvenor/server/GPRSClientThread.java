/*
 * Serves one tracking-device connection on its own thread and turns several text and binary
 * protocols into Position records. run polls the socket one byte at a time and cuts the stream
 * into frames: an 8-byte sync packet opened by a byte that isSyncStart accepts, or text ending at
 * a newline, after "$A", at ";" or inside "[...]". Text frames go to parseLine, whose prefix
 * checks pick a parse method and pass the result to savePosition, which stores it through DAL only
 * once a client identification exists. After a frame, run writes the one command queued by
 * sendCommand and, except for bracketed frames, one pending command fetched from DAL. Inactivity
 * longer than the active timeout, a read error or any runtime exception from parsing ends the
 * connection through shutdownClient, which also removes the thread from its MultiThreadServer.
 */
package com.torvenor.server;

import com.torvenor.db.DAL;
import com.torvenor.dto.Pendente;
import com.torvenor.dto.Position;
import com.torvenor.log.TorveNorLogFactory;
import com.torvenor.main.HexaUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * La classe GPRSClientThread implementa un thread per la gestione del
 * client GPRS.
 * 
 */
public class GPRSClientThread extends Thread implements Comparable<GPRSClientThread> {

	/**
	 * getClientIdentification stores this placeholder when no identification is set.
	 * setClientIdentification does not mark the client identified with it, and savePosition
	 * refuses to store under any id starting with "Identif".
	 */
	private static final String CONST_IDENTIFYING_STRING = "Identifying ...";
	/**
	 * Created by run from the socket streams and closed by shutdownClient.
	 */
	private DataInputStream is = null;
	private PrintStream os = null;
	private Socket clientSocket = null;
	/**
	 * These four flags are set together by setDebugLevel. Each logging call also checks the
	 * logger's own level, so both must allow a message.
	 */
	private boolean isTraceActive = false;
	private boolean isWarnActive = false;
	private boolean isInfoActive = false;
	private boolean isDebugActive = false;
	/**
	 * Stays null until a sync packet, an MT20 registration, a G103 login or an FL10 login supplies
	 * it. It is also the key for DAL pending commands and for saved positions.
	 */
	private String clientIdentification = null;
	private boolean clientIdentified = false;
	/**
	 * Starts at -1, which setDebugLevel treats as all flags off, but the constructor replaces it
	 * at once with the server default.
	 */
	private int debugLevel = -1;
	private MultiThreadServer multiThreadServer = null;
	private Log log = null;
	/**
	 * Single-slot queue. sendCommand fills it only when it is empty, and run clears it right after
	 * writing it to the device.
	 */
	private String comandoPendente = null;
	private DAL dal = null;
	/**
	 * The active inactivity limit in milliseconds. The default 60 * 500 is 30000 ms; the
	 * constructor replaces it, and the first frame of a protocol replaces it again with that
	 * protocol's limit.
	 */
	private int timeout = 60 * 500;
	private int timeoutMT20 = 60 * 500;
	private int timeoutG103 = 60 * 500;
	/**
	 * Not set by the constructor, so bracketed frames always switch the limit to 60 * 11000 =
	 * 660000 ms (11 minutes).
	 */
	private int timeoutFL10 = 60 * 11000;
	/**
	 * Each flag makes the timeout switch for its protocol happen only once per connection.
	 */
	private boolean mt20Enabled = false;
	private boolean g103Enabled = false;
	/**
	 * Sticky once parseLine sets it: every later line not starting with "1010", "1011", "1110" or
	 * "2020" is handled as G103, including lines starting with "PA$" or "[".
	 */
	private boolean isProtocolG103 = false;
	private boolean fl10Enabled = false;

	/**
	 * Costruttore del thread client GPRS.
	 * 
	 * @param clientSocket	l'oggetto socket relativo al client che ha avviato la connessione
	 * @param multiThreadServer l'oggetto relativo al server di riferimento
	 * @param timeout  il timeout espresso in millisecondi
	 * @param timeoutMT20	il timeout specifico del protocollo MT20 espresso in millisecondi
	 * @param timeoutG103	 il timeout specifico del protocollo G103 espresso in millisecondi
	 */
	public GPRSClientThread(Socket clientSocket,
			MultiThreadServer multiThreadServer, int timeout, int timeoutMT20, int timeoutG103) {
		this.clientSocket = clientSocket;
		this.multiThreadServer = multiThreadServer;
		// Sets the logging flags from the server default before run starts, so the first JOIN log
		// line already follows them.
		setDebugLevel(this.multiThreadServer.getDefaultLogLevel());
		this.timeout = timeout;
		this.timeoutMT20 = timeoutMT20;
		this.timeoutG103 = timeoutG103;
		// Each connection thread owns its own DAL instance.
		this.dal = new DAL();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {

			is = new DataInputStream(this.clientSocket.getInputStream());
			// Autoflush only flushes on println or on a written newline, hence the explicit flush
			// after each print below. "8859_1" writes each char 0–255 produced by hexToAscii or
			// buildSyncPackage as a single byte.
			os = new PrintStream(this.clientSocket.getOutputStream(), true,
			"8859_1");
			if (isInfoActive && getLog().isInfoEnabled()) {
				getLog().info(
						MessageFormat.format("JOIN {0}({1})",
								clientSocket.getInetAddress().getHostAddress(),
								clientSocket.getInetAddress().getHostName()));
			}

			boolean isRunning = true;
			// Accumulates the text frame being received and is replaced with an empty buffer after
			// each frame is parsed.
			StringBuffer lineBuffer = new StringBuffer();
			char lineFeed = '\n';

			// Time of the last received byte. The idle check at the bottom of the loop compares it
			// with timeout.
			long startTimeoutMainControl = System.currentTimeMillis();

			while (isRunning) {

				// available() is polled so that readByte is only called when a byte is already
				// buffered and never blocks the loop.
				if (is.available() > 0) {

					byte currentRead = is.readByte();

					startTimeoutMainControl = System.currentTimeMillis();

					// This test runs before any frame delimiter is checked. A lead byte arriving
					// anywhere, even inside a text line, therefore starts sync handling while
					// lineBuffer keeps what it had.
					if (isSyncStart(currentRead)) {
						byte[] cbuf = new byte[8];
						cbuf[0] = currentRead;
						if (isTraceActive && getLog().isTraceEnabled()) {
							getLog().trace(
									MessageFormat.format(
											"Início pacote sincronismo {0}",
											cbuf[0]));
						}

						boolean timeoutFlag = false;
						boolean readFlag = false;

						long startTimeoutSyncControl = System
						.currentTimeMillis();

						// Index of the next slot to fill. Byte 0 already holds the lead byte, so
						// slots 1 to 7 remain.
						int currentCbufPos = 1;

						boolean foundAll = false;

						while (!timeoutFlag && !readFlag) {
							// Keeps the outer idle clock from expiring while this inner loop waits
							// for the rest of the packet.
							startTimeoutMainControl = System
							.currentTimeMillis();

							// Stops as soon as slot 7 is filled and leaves any further bytes in
							// the stream for the main loop.
							while (is.available() > 0) {
								byte nextByte = is.readByte();
								cbuf[currentCbufPos] = nextByte;
								if (currentCbufPos == 7) {
									foundAll = true;
									break;
								}
								currentCbufPos++;
							}
							if (foundAll) {
								// getSyncDto returns null for a packet it cannot decode, and in
								// that case nothing is written back.
								SyncDto syncDto = getSyncDto(cbuf);
								if (syncDto != null) {
									// Replies with the same 8 bytes, which buildSyncPackage maps
									// one to one to chars.
									os.print(buildSyncPackage(cbuf));
									os.flush();
									if (isWarnActive
											&& getLog().isWarnEnabled()) {
										getLog().warn(syncDto.toString());
									}
									// The unit id decoded from bytes 4–7 becomes the client
									// identification in decimal, so 16 becomes "16".
									setClientIdentification(String.valueOf(syncDto.getSyncUnitId()));
									
									// A command queued with sendCommand goes out first, followed
									// by CRLF.
									if (this.getComandoPendente() != null) {
										os.print(this.getComandoPendente() + "\r\n");
										os.flush();
										this.setComandoPendente(null);
									}
									
									// Next comes at most one stored command from DAL. It is
									// written as stored, with no line end added, and then passed
									// to deletePendente.
									Pendente fetchPendente = dal.fetchPendente(clientIdentification);
									if (fetchPendente != null) {
										os.print(fetchPendente.getCommand());
										os.flush();
										dal.deletePendente(fetchPendente);
									}
								} else {
									if (isWarnActive
											&& getLog().isWarnEnabled()) {
										getLog()
										.warn(
												MessageFormat
												.format(
														"Falha no pacote de sincronismo {0}",
														this.clientIdentification));
									}
								}
								// Set on success and on failure alike, so a bad packet is consumed
								// and not retried.
								readFlag = true;
							} else {
								// Too much, let a little breath to another
								// Threads
								timeoutFlag = (System.currentTimeMillis() - startTimeoutSyncControl) > this.timeout;
								try {
									sleep(5);
								} catch (InterruptedException e) {
									if (getLog().isErrorEnabled()) {
										getLog().error(
												"InterruptedException: ", e);
									}
									// An interrupt also ends the connection.
									isRunning = false;
									if (isTraceActive() && getLog().isTraceEnabled()) {

										getLog().trace("MAIN LOOP STOPPED INSIDE CP:O3");
									}
								}
							}
						}
						// After a timed-out packet the main loop stops. shutdownClient runs once
						// more after the loop, whatever the log settings.
						if (timeoutFlag) {
							isRunning = false;
							if (isTraceActive() && getLog().isTraceEnabled()) {

								getLog().trace("MAIN LOOP STOPPED INSIDE CP:O2");
							}
							if (isInfoActive && getLog().isInfoEnabled()) {
								getLog().info(
										"Timeout");
								shutdownClient();
							}
						}
					} else if (lineFeed == currentRead) {
						// The '\n' stays in the string passed to parseLine, which strips CR and LF
						// itself where it needs to.
						lineBuffer.append((char) currentRead);
						parseLine(lineBuffer.toString(), os);
						// Commands follow the same order as for sync packets: the sendCommand slot
						// first, then one DAL pending command.
						if (this.getComandoPendente() != null) {
							os.print(this.getComandoPendente() + "\r\n");
							os.flush();
							this.setComandoPendente(null);
						}
						
						Pendente fetchPendente = dal.fetchPendente(clientIdentification);
						if (fetchPendente != null) {
							os.print(fetchPendente.getCommand());
							os.flush();
							dal.deletePendente(fetchPendente);
						}
						
						lineBuffer = new StringBuffer();
					} else if (lineBuffer.toString().endsWith("$A")) {
						if (!this.mt20Enabled) {
							// The first MT20 frame switches both the socket read timeout and the
							// idle limit to timeoutMT20.
							this.clientSocket.setSoTimeout(this.timeoutMT20);
							this.timeout = this.timeoutMT20;
							this.mt20Enabled = true;
						}
						lineBuffer.append((char) currentRead);
						parseLine(lineBuffer.toString(), os);
						if (this.getComandoPendente() != null) {
							os.print(this.getComandoPendente() + "\r\n");
							os.flush();
							this.setComandoPendente(null);
						}
						
						Pendente fetchPendente = dal.fetchPendente(clientIdentification);
						if (fetchPendente != null) {
							os.print(fetchPendente.getCommand());
							os.flush();
							dal.deletePendente(fetchPendente);
						}
						lineBuffer = new StringBuffer();
					} else if (lineBuffer.toString().endsWith(";")) {
						if (!this.g103Enabled) {
							this.clientSocket.setSoTimeout(this.timeoutG103);
							this.timeout = this.timeoutG103;
							this.g103Enabled = true;
						}
						parseLine(lineBuffer.toString(), os);
						if (this.getComandoPendente() != null) {
							os.print(this.getComandoPendente() + "\r\n");
							os.flush();
							this.setComandoPendente(null);
						}
						
						Pendente fetchPendente = dal.fetchPendente(clientIdentification);
						if (fetchPendente != null) {
							os.print(fetchPendente.getCommand());
							os.flush();
							dal.deletePendente(fetchPendente);
						}
						
						lineBuffer = new StringBuffer();
						lineBuffer.append((char) currentRead);
					} else if (lineBuffer.toString().startsWith("[")
							&& currentRead == ']') {
						lineBuffer.append((char) currentRead);
						if (!this.fl10Enabled) {
							this.clientSocket.setSoTimeout(this.timeoutFL10);
							this.timeout = this.timeoutFL10;
							this.fl10Enabled = true;
						}
						parseLine(lineBuffer.toString(), os);
						if (this.getComandoPendente() != null) {
							// On this path the queued command is hex text, and hexToAscii turns it
							// into raw chars before sending. No DAL pending command is fetched
							// here.
							os.print(hexToAscii(this.getComandoPendente()) + "\r\n");
							os.flush();
							this.setComandoPendente(null);
						}
						lineBuffer = new StringBuffer();
					} else {
						// Any other byte just extends the current frame.
						lineBuffer.append((char) currentRead);
					}
				} else {
					// Idle path: once no byte has arrived for longer than timeout, the code waits
					// one more second and closes only if still nothing is buffered. With the
					// default 30000 ms that is about 31 s of silence.
					if ((System.currentTimeMillis() - startTimeoutMainControl) > this.timeout
							&& is.available() == 0) {
						try {
							sleep(1000);
							if (is.available() == 0) {
								shutdownClient();
							}
						} catch (InterruptedException e) {
							if (getLog().isErrorEnabled()) {
								getLog()
								.error("InterruptedException: ", e);
							}
							shutdownClient();
						}
					}
				}

				// Too much, let a little breath to another Threads
				try {
					// Each pass reads at most one byte and then sleeps 5 ms, so text frames arrive
					// at about 200 bytes per second at most. Only the sync packet loop reads
					// several bytes per pass.
					sleep(5);
				} catch (InterruptedException e) {
					if (getLog().isErrorEnabled()) {
						getLog().error("InterruptedException: ", e);
					}
					isRunning = false;
					if (isTraceActive() && getLog().isTraceEnabled()) {

						getLog().trace("MAIN LOOP STOPPED OUTSIDE CP:O1");
					}
				}
			}

			if (isTraceActive() && getLog().isTraceEnabled()) {
				getLog().trace("  shutdownClient();");
			}

		} catch (IOException e) {
			if (getLog().isErrorEnabled()) {
				getLog().error("IOException: ", e);
			}
		} catch (RuntimeException e) {
			if (getLog().isErrorEnabled()) {
				getLog().error("RuntimeException: ", e);
			}
		}
		
		// Final cleanup for every exit path, with any error while closing ignored. shutdownClient
		// may already have run on the timeout or idle paths, so it can run twice.
		try { shutdownClient(); } catch(Exception e) {}
	}

	/**
	 * Metodi per il rilascio delle risorse e la chiusura della connessione.
	 */
	public void shutdownClient() {
		// Closes input, output and socket in that order, then removes this thread from the server.
		// If any close throws, the catch still performs the removal.
		try {
			if (isInfoActive && getLog().isInfoEnabled()) {
				getLog().info(
						MessageFormat.format("Shutdown client {0}",
								this.clientIdentification));
			}
			is.close();
			os.close();
			clientSocket.close();
			// This log line ignores isInfoActive and depends only on the logger level. It names
			// the calling thread, which is this thread when called from run.
			if (getLog().isInfoEnabled()) {
				getLog().info(
								MessageFormat.format(
										"Correct stop thread {0}",
										Thread.currentThread().getName()));
			}
			getMultiThreadServer().removeGprsClientThread(this);
			if (isInfoActive && getLog().isInfoEnabled()) {
				getLog().info(
						MessageFormat.format("Client shutdown {0}",
								this.clientIdentification));
			}
		}  catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
				.error(
								MessageFormat
										.format(
												"Abnormal stop in thread {0}",
												Thread
														.currentThread()
														.getName()));
			}
			getMultiThreadServer().removeGprsClientThread(this);
		}
	}

	private char[] buildSyncPackage(byte[] cs) {
		if (isTraceActive && getLog().isTraceEnabled()) {
			getLog().trace(
					MessageFormat.format("SyncPackage raw format {0}", String
							.valueOf(cs)));
		}

		// Converts each of the 8 received bytes to a char with HexaUtil.parseCharFromByte. run
		// writes the result back as the reply to a decodable packet.
		char[] chars = new char[8];
		chars[0] = HexaUtil.parseCharFromByte(cs[0]);
		chars[1] = HexaUtil.parseCharFromByte(cs[1]);
		chars[2] = HexaUtil.parseCharFromByte(cs[2]);
		chars[3] = HexaUtil.parseCharFromByte(cs[3]);
		chars[4] = HexaUtil.parseCharFromByte(cs[4]);
		chars[5] = HexaUtil.parseCharFromByte(cs[5]);
		chars[6] = HexaUtil.parseCharFromByte(cs[6]);
		chars[7] = HexaUtil.parseCharFromByte(cs[7]);
		if (isTraceActive && getLog().isTraceEnabled()) {
			getLog().trace(
					MessageFormat.format("SyncPackage RET format {0}", String
							.valueOf(chars)));
		}
		return chars;
	}

	private SyncDto getSyncDto(byte[] cs) {
		if (isTraceActive && getLog().isTraceEnabled()) {
			getLog().trace(
					"Convert to sync object");
		}
		// Reads the packet as little-endian fields: bytes 1,0 form the header, bytes 3,2 the sync
		// id and bytes 7..4 the unit id. Each field joins HexaUtil.toHexa text and parses it as
		// base 16. With two hex digits per byte, {FA,01,02,00,10,00,00,00} gives header "01FA" =
		// 506, sync id "0002" = 2 and unit id "00000010" = 16.
		SyncDto syncDto = null;
		try {
			// Throwing NumberFormatException reuses the catch below, so a null or wrong-length
			// array yields null, just like unparsable hex.
			if (cs == null || cs.length != 8) {
				throw new NumberFormatException();
			}
			StringBuffer syncHeader = new StringBuffer();
			StringBuffer syncId = new StringBuffer();
			StringBuffer syncUnit = new StringBuffer();
			syncHeader.append(HexaUtil.toHexa(cs[1]));
			syncHeader.append(HexaUtil.toHexa(cs[0]));
			if (isTraceActive && getLog().isTraceEnabled()) {
				getLog().trace(
						MessageFormat.format("syncHeader={0}", syncHeader
								.toString()));
			}
			syncId.append(HexaUtil.toHexa(cs[3]));
			syncId.append(HexaUtil.toHexa(cs[2]));
			if (isTraceActive && getLog().isTraceEnabled()) {
				getLog().trace(
						MessageFormat
								.format("syncId={0}", syncId.toString()));
			}
			syncUnit.append(HexaUtil.toHexa(cs[7]));
			syncUnit.append(HexaUtil.toHexa(cs[6]));
			syncUnit.append(HexaUtil.toHexa(cs[5]));
			syncUnit.append(HexaUtil.toHexa(cs[4]));
			if (isTraceActive && getLog().isTraceEnabled()) {
				getLog().trace(
						MessageFormat.format("syncUnit={0}", syncUnit
								.toString()));
			}
			// The casts keep only 16 bits: a header "FAFA" is 64250, which becomes -1286 as a
			// short.
			short headerValue = (short) Integer.parseInt(
					syncHeader.toString(), 16);
			short syncIdValue = (short) Integer.parseInt(syncId
					.toString(), 16);
			// Eight hex digits always fit in a long, so the unit id is never negative and is at
			// most FFFFFFFF = 4294967295.
			long unitIdValue = Long.parseLong(syncUnit.toString(),
					16);
			if (isTraceActive && getLog().isTraceEnabled()) {
				getLog()
						.trace(
								MessageFormat
										.format(
												"header={0,number,0}, syncID={1,number,0}, unitID={2,number,0}",
												headerValue, syncIdValue,
												unitIdValue));
			}
			syncDto = new SyncDto(headerValue, syncIdValue, unitIdValue);

		} catch (NumberFormatException e) {
			if (getLog().isErrorEnabled()) {
				getLog().error("NumberFormatException: ", e);
			}
		}
		return syncDto;
	}

	/**
	 * Metodo di parsing delle stringhe ricevute dal dispositivo GPS.
	 * @param line	la stringa letta dal socket
	 * @param out	lo stream di scrittura sul socket
	 * @return		il codice di ritorno dell'operazione
	 */
	private int parseLine(String line, PrintStream out) {
		int returnStatus = -1;
		if (isDebugActive && getLog().isDebugEnabled()) {
			getLog().debug(MessageFormat.format("[IN] {0}", line));
		}
		String typeLine = "untreated";
		// Prefix order decides the protocol. The four numeric prefixes are tested before the G103
		// catch-all, so a line starting "1010" and ending ";" is still parsed as X8.
		if (line.startsWith("1010")) {
			// CR and LF are removed before splitting so that the last comma field parses as a
			// number.
			line = line.replaceAll("\r", "");
			line = line.replaceAll("\n", "");
			typeLine = "X8 Position";
			Position position = parseX8(line);
			this.savePosition(position);
		} else if (line.startsWith("1011")) {
			line = line.replaceAll("\r", "");
			line = line.replaceAll("\n", "");
			typeLine = "X1 Position";
			Position position = parseX1(line);
			this.savePosition(position);
		} else if (line.startsWith("1110")) {
			line = line.replaceAll("\r", "");
			line = line.replaceAll("\n", "");
			typeLine = "PT Position";
			Position position = this.parsePT(line);
			this.savePosition(position);
		} else if (line.startsWith("2020")) {
			line = line.replaceAll("\r", "");
			line = line.replaceAll("\n", "");
			typeLine = "VT Position";
			Position position = parseVT(line);
			this.savePosition(position);
		} else if (this.isProtocolG103 || line.startsWith("imei") || line.startsWith("##") 
				|| line.endsWith(";")) {
			// A line ending in ';' is treated as G103 even without the "imei" or "##" prefix.
			this.isProtocolG103 = true;
			line = line.replaceAll("\r", "");
			line = line.replaceAll("\n", "");
			if (line.startsWith("##")) {
				// "##,imei:123456789012345,A;" splits into three fields. The second field minus
				// its first five characters is "123456789012345", which getUnitid looks up in DAL.
				// A second field shorter than five characters throws
				// StringIndexOutOfBoundsException.
				String[] split = line.split(",");
				String unitidunparsed = null;
				if (split.length>1) {
					unitidunparsed = split[1];
				}
				String unitid = null;
				if (unitidunparsed != null) {
					unitid = unitidunparsed.substring(5);
				}
				// The device is answered with "LOAD" before the identification lookup.
				out.print("LOAD");
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().debug(
							MessageFormat.format("[OUT] {0}", "LOAD"));
				}
				setClientIdentification(getUnitid(unitid));
			} else if (line.startsWith("imei")) {
				// Here the IMEI comes from the first field: "imei:123456789012345,tracker,..."
				// gives "123456789012345". A line without any comma leaves unitid null.
				String[] split = line.split(",");
				String unitidunparsed = null;
				if (split.length>1) {
					unitidunparsed = split[0];
				}
				String unitid = null;
				if (unitidunparsed != null) {
					unitid = unitidunparsed.substring(5);
				}
				setClientIdentification(getUnitid(unitid));
				// If the DAL lookup yields null, savePosition skips this position.
				Position position = this
					.parseG103Position(line);
				this.savePosition(position);
			} else if (line.length() == 16) {
				// Any other G103 line that is exactly 16 characters long after CR/LF removal is
				// answered with "ON". Other lengths get no reply.
				out.print("ON");
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().debug(
							MessageFormat.format("[OUT] {0}", "ON"));
				}
			}
		} else if (line.startsWith("PA$")) {
			typeLine = "MT20";
			
			// parseMT20 returns 1 to 5 for the known commands and -1 otherwise. A -1 matches no
			// case, so there is no reply and no position.
			int parseMT20 = this.parseMT20(line);
			if (isDebugActive && getLog().isDebugEnabled()) {
				getLog().debug(MessageFormat.format("CMD MT20 is {0}", parseMT20));
			}
			switch(parseMT20) {
			case 1:
				// Resp registro efetuado
				out.print(line);
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().trace(
							MessageFormat.format("[OUT] {0}", line));
				}
				// A registration is echoed back unchanged, and the second '$' field becomes the
				// id: "PA$123$20$..." yields unitid "123" before the DAL lookup.
				String[] split = line.split("\\$");
				String unitid = null;
				if (split.length>1) {
					unitid = split[1];
				}
				setClientIdentification(getUnitid(unitid));
				break;
			case 2:
				// resp auto on-off
				out.print(line);
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().trace(
							MessageFormat.format("[OUT] {0}", line));
				}
				break;
			case 3:
				// Request id
				out.print(line);
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().trace(
							MessageFormat.format("[OUT] {0}", line));
				}
				break;
			case 4:
				Position position = this.parseMT20Position(line, 4);
				this.savePosition(position);
				break;
			case 5:
				Position position2 = this.parseMT20Position(line, 5);
				this.savePosition(position2);
				break;
			}
			
		} else if (line.startsWith("[")) {
			typeLine = "FL10";
			
			// ascii2hex turns each character into two lowercase hex digits. Characters 2–3 of the
			// result are therefore the code of the character after '[', and that code selects the
			// branch: "5b90..." gives "90".
			String stringToHex = ascii2hex(line);
			String unitidHex = stringToHex.substring(2, 4);
			unitidHex = unitidHex.toLowerCase();
			
			if (isTraceActive && getLog().isTraceEnabled()) {
				getLog().debug(
						MessageFormat.format("[FL10 CMD] {0}", unitidHex.toUpperCase()));
				getLog().debug(
						MessageFormat.format("[FL10 str->hex] {0}", stringToHex.toUpperCase()));
			}
			
			if (unitidHex.equals("80")) {
				// Login
				int indexSplitHex = stringToHex.indexOf("0b");
				// Char code 11 in the text marks where the id starts, and the search for "0b"
				// finds the same spot in stringToHex. For hex "5b8001020b41425d" ('[', 0x80, 0x01,
				// 0x02, 0x0B, "AB", ']'), indexSplitHex is 8, dataSequence is "0102", unitidHex is
				// "4142" and the identification becomes "AB".
				int indexSplit = line.indexOf(11);
				
				unitidHex = stringToHex.substring(indexSplitHex + 2, stringToHex.length() - 2);
				String unitiAsc = line.substring(indexSplit + 1, line.length() - 1);
				
				setClientIdentification(unitiAsc);
				
				String dataSequence = stringToHex.substring(4, indexSplitHex);
				// Each reply is built as hex text wrapped in "5B"..."5D", the codes of '[' and
				// ']', then converted to raw chars. For the example above the first reply is
				// "5B0001020C3041425D".
				String stringSync = MessageFormat.format("5B{0}{1}{2}{3}5D", "00", dataSequence, "0C30", unitidHex);
				
				out.print(hexToAscii(stringSync.toUpperCase()));
				out.flush();
				
				// Two further fixed frames follow the login answer, each ending with the unit id
				// hex.
				stringSync = MessageFormat.format("5B{0}{1}{2}{3}5D", "F0", "30313030313030303032", "0B", unitidHex);
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().debug(
							MessageFormat.format("[FL10 trace] {0}", hexToAscii(stringSync.toUpperCase())));
				}
				out.print(hexToAscii(stringSync.toUpperCase()));
				out.flush();
				
				stringSync = MessageFormat.format("5B{0}{1}{2}{3}5D", "F0", "30313030313030303033", "0B", unitidHex);
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().debug(
							MessageFormat.format("[FL10 trace] {0}", hexToAscii(stringSync.toUpperCase())));
				}
				out.print(hexToAscii(stringSync.toUpperCase()));
				out.flush();
				
			} else if (unitidHex.equals("f0")) {
				// Frames with code f0 are answered with code FF, echoing the same sequence bytes
				// and id hex.
				int indexSplitHex = stringToHex.indexOf("0b");
				unitidHex = stringToHex.substring(indexSplitHex + 2, stringToHex.length() - 2);
				String dataSequence = stringToHex.substring(4, indexSplitHex);
				String stringSync = MessageFormat.format("5B{0}{1}{2}{3}5D", "FF", dataSequence, "0B", unitidHex);
				out.print(hexToAscii(stringSync.toUpperCase()));
				out.flush();
				if (isTraceActive && getLog().isTraceEnabled()) {
					getLog().debug(
							MessageFormat.format("[FL10 trace hex] {0}", stringSync));
					getLog().debug(
							MessageFormat.format("[FL10 trace ascii] {0}", hexToAscii(stringSync)));
				}
				
			} else if (unitidHex.equals("90")) {
				// Position
				
				int index = line.indexOf("(ONE");
				// The text after the "(ONE" marker has fixed widths: hhmmss, a validity char,
				// latitude as 2 degree digits plus 7 minute chars, N/S, longitude as 3 plus 7,
				// E/W, speed in 5 chars, heading in 2, then ddmmyy. A frame without the marker
				// stores nothing; a short one throws and ends the connection.
				if (index>-1) {
					index = index + 4;
					
					int hour = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int minute = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int second = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					
					String stringSatelite = line.substring(index, index+1);
					index++;
					int satelites = 0;
					// Only 'A' sets a satellite count, fixed at 15. Any other char gives 0.
					if (stringSatelite.equals("A")) {
						satelites = 15;
					}
					
					double latitude = Double.parseDouble(line.substring(index, index+2));
					index = index + 2;
					// Minutes become fractional degrees: "23" and "30.0000" give 23 + 30/60 =
					// 23.5, and a following 'S' makes it -23.5.
					latitude = latitude + (Double.parseDouble(line.substring(index, index+7))/60);
					index = index + 7;
					
					String mark = line.substring(index, index+1);
					index++;
					if (mark.equals("S")) {
						latitude = latitude * -1;
					}
					
					double longitude = Double.parseDouble(line.substring(index, index+3));
					index = index + 3;
					longitude = longitude + (Double.parseDouble(line.substring(index, index+7))/60);
					index = index + 7;
					
					mark = line.substring(index, index+1);
					index++;
					if (mark.equals("W")) {
						longitude = longitude * -1;
					}
					
					double knots = Double.parseDouble(line.substring(index, index+5));
					index = index + 5;
					
					// Converts knots to km/h: "010.0" gives 18.52, stored truncated as 18.
					double speed = knots * 1.852;
					
					int heading = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					
					int day = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int month = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int year = Integer.parseInt("20" + line.substring(index, index+2));
					index = index + 2;
					
					Calendar calendar = Calendar.getInstance();
					// Calendar months are zero-based, hence month - 1. The fields are read in the
					// JVM's default time zone, and the millisecond field keeps the value from
					// Calendar.getInstance().
					calendar.set(year, month - 1, day, hour, minute, second);
					Position position = new Position(calendar.getTime(), latitude, longitude,
							(int) speed, heading, 0, satelites, 0, 0, 0, 0d, 0d);
					this.savePosition(position);
				}
				
			} else if (unitidHex.equals("93")) {
				// Position
				
				int index = line.indexOf("(ITV");
				// Uses the same fixed layout as the code 90 branch, found after the "(ITV" marker.
				if (index>-1) {
					index = index + 4;
					
					int hour = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int minute = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int second = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					
					String stringSatelite = line.substring(index, index+1);
					index++;
					int satelites = 0;
					if (stringSatelite.equals("A")) {
						satelites = 15;
					}
					
					double latitude = Double.parseDouble(line.substring(index, index+2));
					index = index + 2;
					latitude = latitude + (Double.parseDouble(line.substring(index, index+7))/60);
					index = index + 7;
					
					String mark = line.substring(index, index+1);
					index++;
					if (mark.equals("S")) {
						latitude = latitude * -1;
					}
					
					double longitude = Double.parseDouble(line.substring(index, index+3));
					index = index + 3;
					longitude = longitude + (Double.parseDouble(line.substring(index, index+7))/60);
					index = index + 7;
					
					mark = line.substring(index, index+1);
					index++;
					if (mark.equals("W")) {
						longitude = longitude * -1;
					}
					
					double knots = Double.parseDouble(line.substring(index, index+5));
					index = index + 5;
					
					double speed = knots * 1.852;
					
					int heading = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					
					int day = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int month = Integer.parseInt(line.substring(index, index+2));
					index = index + 2;
					int year = Integer.parseInt("20" + line.substring(index, index+2));
					index = index + 2;
					
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, month - 1, day, hour, minute, second);
					Position position = new Position(calendar.getTime(), latitude, longitude,
							(int) speed, heading, 0, satelites, 0, 0, 0, 0d, 0d);
					this.savePosition(position);
				}
				
			}
		}

		if (isDebugActive && getLog().isDebugEnabled()) {
			getLog().debug(
					MessageFormat.format("Line type is {0}", typeLine));
		}
		return returnStatus;
	}

	public static String hexToAscii(String s) {
		// Turns each pair of hex digits into one char, so "5B41" becomes "[A". An odd length makes
		// charAt(i + 1) throw StringIndexOutOfBoundsException, and a non-hex digit makes hexToInt
		// throw IllegalArgumentException.
		int n = s.length();
		StringBuilder sb = new StringBuilder(n / 2);
		for (int i = 0; i < n; i += 2) {
			char a = s.charAt(i);
			char b = s.charAt(i + 1);
			sb.append((char) ((hexToInt(a) << 4) | hexToInt(b)));
		}
		return sb.toString();
	}

	private static int hexToInt(char ch) {
		// Accepts either letter case.
		if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
		if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
		if ('0' <= ch && ch <= '9') { return ch - '0'; }
		throw new IllegalArgumentException(String.valueOf(ch));
	}
	
	public static String ascii2hex(String palavra) {
		try {
			String outBuffer = "";
			String outBuffer2 = "";
			// Each char becomes two UTF-16BE bytes, and each byte becomes two lowercase hex
			// digits, so "[A" first gives "005b0041" and the loop below reduces it to "5b41".
			byte[] b = palavra.getBytes("UTF-16BE");
			for (int k=0; k < b.length;k++) {
				// Adding 256 and taking the remainder turns a signed byte such as -112 into 144,
				// written "90".
				String hex = Integer.toHexString((b[k] + 256) % 256);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				outBuffer = outBuffer + hex;
			}
			// di ogni gruppo di 4 cifre esadecimali (un carattere UTF-16) tiene solo il byte basso
			int ab = 1;
			for (int i = 0; i < outBuffer.length(); i++) {
				if (ab > 2) {
					outBuffer2 = outBuffer2 + outBuffer.charAt(i);
				}
				ab++;
				if (ab > 4) {
					ab = 1;
				}
			}
			return outBuffer2;
		} catch (UnsupportedEncodingException e) {
			// UTF-16BE is a charset every Java platform must support, so this path, which returns
			// null, is not expected to run.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Metodo per la raccolta dell'identificativo client.
	 * @param identification	il numero IMEI del dispositivo
	 * @return	l'unitid di riferimento
	 */
	private String getUnitid(String identification) {
		return dal.retrieveUnitId(identification);
	}
	
	private Position parseVT(String cmd) {
		String[] fields = cmd.split(",");
		// Field 1 is yyyyMMddHHmmss. Field 3 goes into the slot that parseMT20Position fills with
		// latitude, field 2 into the longitude slot, then fields 4–8 as integers. The count check
		// only logs and parsing continues, so fewer than 9 fields throws
		// ArrayIndexOutOfBoundsException, while extra fields are ignored.
		if (fields.length != 14) {
			getLog().
					error(
							"Invalid parameters count in protocol VT, 14 expected found " +
							fields.length);
		}

		int year = Integer.parseInt(fields[1].substring(0, 4));
		int month = Integer.parseInt(fields[1].substring(4, 6));
		int day = Integer.parseInt(fields[1].substring(6, 8));

		int hour = Integer.parseInt(fields[1].substring(8, 10));
		int minute = Integer.parseInt(fields[1].substring(10, 12));
		int second = Integer.parseInt(fields[1].substring(12, 14));

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute, second);
		
		Position position = new Position(calendar.getTime(),
				Float.parseFloat(fields[3]),
				Float.parseFloat(fields[2]),
				Integer.parseInt(fields[4]),
				Integer.parseInt(fields[5]), 
				Integer.parseInt(fields[6]),
				Integer.parseInt(fields[7]), 
				Integer.parseInt(fields[8]), 
				0, 
				0, 0d,
				0d);
		
		return position;
	}

	/**
	 * Metodo per la decodifica del protocollo MT20.
	 * @param cmd	la stringa ricevuta dal client
	 * @return		l'intero relativo al comando utilizzato
	 */
	private int parseMT20(String cmd) {
		String[] split = cmd.split("\\$");
		// Dispatches on the third '$' field: "20", "21" and "22" give 1–3. Otherwise a fourth
		// field "01" gives 4 and a third field starting "D#" gives 5. The fourth field is read
		// before the "D#" test, so a three-field line matching none of the codes throws
		// ArrayIndexOutOfBoundsException.
		if (split[2].equals("20")) {
			// Resp registro efetuado
			return 1;
		} else if (split[2].equals("21")) {
			// resp auto on-off
			return 2;
		} else if (split[2].equals("22")) {
			// Request id
			return 3;
		} else if (split[3].equals("01")) {
			// Position 
			return 4;
		} else if (split[2].startsWith("D#")) {
			// Position request
			return 5;
		} else {
			return -1;
		}
	}
	
	/**
	 * Metodo per la decodifica del protocollo MT20.
	 * @param cmd	la stringa ricevuta dal client
	 * @param type	l'intero relativo al comando utilizzato
	 * @return		l'oggetto relativo alla posizione
	 */
	private Position parseMT20Position(String cmd, int type) {
		// Type 4 reads the fifth '$' field and type 5 reads the third, each split on '#'. Type 5
		// has one extra leading item, so every index is one higher. The order is yyMMdd, HHmmss,
		// fix flag (1 gives 15 satellites), latitude, longitude, speed, heading, altitude, inputs,
		// outputs, reason. Any other type returns null.
		String[] fieldsaux = cmd.split("\\$");
		
		Position position = null; 
		
		String[] fields = null;
		if (type == 4 || type == 5) {
			
			int year = 0;
			int month = 0;
			int day = 0;

			int hour = 0;
			int minute = 0;
			int second = 0;

			double latitude = 0;
			double longitude = 0;
			
			int velocidade = 0;
			int rumo = 0;
			int altitude = 0;
			int satelites = 0;
			int razao = 0;
			int inputs = 0;
			int outputs = 0;
			// Analog inputs are never read and stay 0.
			int analogInput1 = 0;
			int analogInput2 = 0;
			
			if (type==4) {
				fields = fieldsaux[4].split("#");
				
				String datestr = fields[0];
				String timestr = fields[1];
				
				// A two-digit year is taken as 2000 + yy.
				year = 2000 + Integer.parseInt(datestr.substring(0, 2));
				month = Integer.parseInt(datestr.substring(2, 4));
				day = Integer.parseInt(datestr.substring(4, 6));

				hour = Integer.parseInt(timestr.substring(0, 2));
				minute = Integer.parseInt(timestr.substring(2, 4));
				second = Integer.parseInt(timestr.substring(4, 6));
				
				latitude = Double.parseDouble(fields[3]);
				longitude = Double.parseDouble(fields[4]);
				
				velocidade = (int) Double.parseDouble(fields[5]);
				rumo = (int) Double.parseDouble(fields[6]);
				altitude = (int) Double.parseDouble(fields[7]);
				satelites = Integer.parseInt(fields[2]) == 1 ? 15 : 0;
				// Razão
				razao = Integer.parseInt(fields[10]);
				inputs = Integer.parseInt(fields[8]);
				outputs = Integer.parseInt(fields[9]);
			} else if (type == 5) {
				fields = fieldsaux[2].split("#");
				
				String datestr = fields[1];
				String timestr = fields[2];
				
				year = 2000 + Integer.parseInt(datestr.substring(0, 2));
				month = Integer.parseInt(datestr.substring(2, 4));
				day = Integer.parseInt(datestr.substring(4, 6));

				hour = Integer.parseInt(timestr.substring(0, 2));
				minute = Integer.parseInt(timestr.substring(2, 4));
				second = Integer.parseInt(timestr.substring(4, 6));
				
				latitude = Double.parseDouble(fields[4]);
				longitude = Double.parseDouble(fields[5]);
				
				velocidade = (int) Double.parseDouble(fields[6]);
				rumo = (int) Double.parseDouble(fields[7]);
				altitude = (int) Double.parseDouble(fields[8]);
				satelites = Integer.parseInt(fields[3]) == 1 ? 15 : 0;
				// Razão
				razao = Integer.parseInt(fields[11]);
				inputs = Integer.parseInt(fields[9]);
				outputs = Integer.parseInt(fields[10]);
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, day, hour, minute, second);
					
			position = new Position(calendar.getTime(),
					latitude,
					longitude,
					velocidade,
					rumo,
					altitude, 
					satelites,
					razao, 
					inputs, 
					outputs, 
					analogInput1,
					analogInput2);
		}
		return position;
	}
	
	private Position parseG103Position(String cmd) {
		// Fields used: 1 reason text, 2 date as yyMMdd plus two more digits, 4 fix flag, 5 time
		// HHmmss, 7 and 9 coordinates in degree-minute form, 8 and 10 hemispheres, 11 speed, 12
		// optional heading. Without an "F" fix only the date, hour and minute are filled, and
		// everything else stays 0.
		String[] fields = cmd.split(",");
		
		int year = 0;
		int month = 0;
		int day = 0;

		int hour = 0;
		int minute = 0;
		int second = 0;

		double latitude = 0;
		double longitude = 0;
		
		int velocidade = 0;
		int rumo = 0;
		int altitude = 0;
		int satelites = 0;
		int razao = 0;
		int inputs = 0;
		int outputs = 0;
		int analogInput1 = 0;
		int analogInput2 = 0;
		
		String datestr = fields[2];

		year = 2000 + Integer.parseInt(datestr.substring(0, 2));
		month = Integer.parseInt(datestr.substring(2, 4));
		day = Integer.parseInt(datestr.substring(4, 6));

		// Hour and minute come from field 5 when it is present and non-empty; otherwise they stay
		// 0.
		if (fields.length > 5) {
			String datestrgmt = fields[5];
			if (datestrgmt.length() > 0) {
				hour = Integer.parseInt(datestrgmt.substring(0, 2));
				minute = Integer.parseInt(datestrgmt.substring(2, 4));
			}
		}
		
		// When digits 7–8 of the date field are "00" and the hour is below 24, the date moves back
		// one day, so day 01 of month 03 becomes the last day of February. A date field shorter
		// than 8 chars throws.
		if (Integer.parseInt(datestr.substring(6, 8)) == 0 && hour < 24) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
				// The date is rebuilt as yyyyMMdd text and parsed so that Calendar handles month
				// and year rollover. A ParseException leaves the date unchanged.
				Date utilDate = formatter.parse(MessageFormat.format("{0,number,0000}{1,number,00}{2,number,00}", year, month, day));
		
				Calendar cal = Calendar.getInstance();
				cal.setTime(utilDate);
				
				cal.add(Calendar.DAY_OF_MONTH, -1);
				
				day = cal.get(Calendar.DAY_OF_MONTH);
				month = cal.get(Calendar.MONTH) + 1;
				year = cal.get(Calendar.YEAR);
				
			} catch (ParseException e) {
			}
		}
		
		satelites = fields[4].equals("F") ? 15 : 0;
		
		if (satelites==15) {
			
			// Seconds are read only when there is a fix.
			second = Integer.parseInt(fields[5].substring(4, 6));
			
			String raw = fields[7];
			// Latitude layout "ddmm.ffff": degrees come from chars 0–1 and minutes from chars 2–3
			// and 5–8, with char 4 skipped. "2230.1234" gives 22 + 30.1234/60 ≈ 22.5021.
			int latInt = Integer.parseInt(raw.substring(0, 2));
			double latdouble = Double.parseDouble(
				MessageFormat.format("{0}.{1}{2}", 
					raw.substring(2,4),
					raw.substring(5,7),
					raw.substring(7,9))) / 60d;
			latitude = latInt + latdouble;
			if (fields[8].equals("S")) {
				latitude = latitude * -1;
			}
			
			raw = fields[9];
			// Longitude has three degree digits: "11400.5000" gives 114 + 0.5/60 ≈ 114.0083.
			int lonInt = Integer.parseInt(raw.substring(0, 3));
			double londouble = Double.parseDouble(
				MessageFormat.format("{0}.{1}{2}", 
					raw.substring(3,5),
					raw.substring(6,8),
					raw.substring(8,10))) / 60d;
			longitude = lonInt + londouble;
			if (fields[10].equals("W")) {
				longitude = longitude * -1;
			}
			
			velocidade = (int) Double.parseDouble(fields[11]);
			// An empty heading field leaves rumo at 0.
			if (fields[12].length() > 0) {
				rumo = (int) Double.parseDouble(fields[12]);
			}
			altitude = 0;
			
			String razaoText = fields[1];
			razao = convertRazao(razaoText);
			
			inputs = 0;
			outputs = 0;
			
		}

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute, second);
				
		Position position = new Position(calendar.getTime(),
				latitude,
				longitude,
				velocidade,
				rumo,
				altitude, 
				satelites,
				razao, 
				inputs, 
				outputs, 
				analogInput1,
				analogInput2);
		return position;
	}

	private int convertRazao(String text) {
		// Matches the reason text exactly and case-sensitively to codes 1–6. Any other text,
		// including an empty one, gives 99.
		if (text.equals("tracker")) {
		    return 1;
		} else if (text.equals("tracker work status")) {
		    return 2;
		} else if (text.equals("move")) {
		    return 3;
		} else if (text.equals("speed")) {
		    return 4;
		} else if (text.equals("help me")) {
		    return 5;
		} else if (text.equals("low battery")) {
		    return 6;
		} else {
			return 99;
		}
	}

	private Position parsePT(String cmd) {
		String[] fields = cmd.split(",");
		// Uses the same layout as parseVT with 9 fields expected. The count check only logs, and
		// parsing continues.
		if (fields.length != 9) {
			getLog().
					error(
							"Invalid parameters count in protocol PT, 9 expected found " +
							fields.length);
		}

		int year = Integer.parseInt(fields[1].substring(0, 4));
		int month = Integer.parseInt(fields[1].substring(4, 6));
		int day = Integer.parseInt(fields[1].substring(6, 8));

		int hour = Integer.parseInt(fields[1].substring(8, 10));
		int minute = Integer.parseInt(fields[1].substring(10, 12));
		int second = Integer.parseInt(fields[1].substring(12, 14));

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, minute, second);
		
		Position position = new Position(calendar.getTime(),
				Float.parseFloat(fields[3]),
				Float.parseFloat(fields[2]),
				Integer.parseInt(fields[4]),
				Integer.parseInt(fields[5]), 
				Integer.parseInt(fields[6]),
				Integer.parseInt(fields[7]), 
				Integer.parseInt(fields[8]), 
				0, 
				0, 0d,
				0d);
		
		return position;
	}

	private Position parseX1(String cmd) {
		String[] fields = cmd.split(",");
		Position position = null;
		// Accepts 11 or 13 fields; any other count logs and returns null. Coordinates arrive as
		// integers scaled by 1,000,000, so "-23550000" gives -23.55. With 13 fields the last two
		// are parsed as floats; with 11 they are 0.
		if (fields.length != 13 && fields.length != 11) {
			getLog().
					error(
							"Invalid parameters count in protocol X1, 13 or 11 expected found " +
							fields.length);
		} else {

			int year = Integer.parseInt(fields[1].substring(0, 4));
			int month = Integer.parseInt(fields[1].substring(4, 6));
			int day = Integer.parseInt(fields[1].substring(6, 8));

			int hour = Integer.parseInt(fields[1].substring(8, 10));
			int minute = Integer.parseInt(fields[1].substring(10, 12));
			int second = Integer.parseInt(fields[1].substring(12, 14));

			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, day, hour, minute, second);

			if (fields.length == 13) {
				position = new Position(calendar.getTime(), Float.parseFloat(fields[3]) / 1000000,
						Float.parseFloat(fields[2]) / 1000000, Integer
								.parseInt(fields[4]), Integer
								.parseInt(fields[5]), Integer
								.parseInt(fields[6]), Integer
								.parseInt(fields[7]), Integer
								.parseInt(fields[8]), Integer
								.parseInt(fields[9]), Integer
								.parseInt(fields[10]), Float
								.parseFloat(fields[11]), Float
								.parseFloat(fields[12]));
			} else if (fields.length == 11) {
				position = new Position(calendar.getTime(), Float.parseFloat(fields[3]) / 1000000,
						Float.parseFloat(fields[2]) / 1000000, Integer
								.parseInt(fields[4]), Integer
								.parseInt(fields[5]), Integer
								.parseInt(fields[6]), Integer
								.parseInt(fields[7]), Integer
								.parseInt(fields[8]), Integer
								.parseInt(fields[9]), Integer
								.parseInt(fields[10]), 0d, 0d);
			}
		}
		return position;
	}

	private Position parseX8(String cmd) {
		String[] fields = cmd.split(",");
		Position position = null;
		// Same structure as parseX1, but coordinates are used without scaling.
		if (fields.length != 13 && fields.length != 11) {
			getLog().
					error(
							"Invalid parameters count in protocol X1, 13 or 11 expected found " +
							fields.length);
		} else {
			int year = Integer.parseInt(fields[1].substring(0, 4));
			int month = Integer.parseInt(fields[1].substring(4, 6));
			int day = Integer.parseInt(fields[1].substring(6, 8));
			int hour = Integer.parseInt(fields[1].substring(8, 10));
			int minute = Integer.parseInt(fields[1].substring(10, 12));
			int second = Integer.parseInt(fields[1].substring(12, 14));
			Calendar calendar = Calendar.getInstance();
			calendar.set(year, month - 1, day, hour, minute, second);
			
			if (fields.length == 13) {
				position = new Position(calendar.getTime(), Float
						.parseFloat(fields[3]), Float.parseFloat(fields[2]),
						Integer.parseInt(fields[4]), Integer.parseInt(fields[5]),
						Integer.parseInt(fields[6]), Integer.parseInt(fields[7]),
						Integer.parseInt(fields[8]), Integer
								.parseInt(fields[9]), Integer
								.parseInt(fields[10]), Float
								.parseFloat(fields[11]), Float
								.parseFloat(fields[12]));
			} else if (fields.length == 11) {
				position = new Position(calendar.getTime(), Float.parseFloat(fields[3]),
						Float.parseFloat(fields[2]), Integer
								.parseInt(fields[4]), Integer
								.parseInt(fields[5]), Integer
								.parseInt(fields[6]), Integer
								.parseInt(fields[7]), Integer
								.parseInt(fields[8]), Integer
								.parseInt(fields[9]), Integer
								.parseInt(fields[10]), 0d, 0d);
			}
		}
		return position;
	}

	private void savePosition(Position position) {
		// Drops the position while the id is null or the placeholder. It reads the field directly,
		// so a null id is caught here too.
		if (this.clientIdentification == null || this.clientIdentification.startsWith("Identif")) {
			return;
		} else {
			dal.save(this.clientIdentification, position);
		}
	}

	/**
	 * Verifica se il byte ricevuto è l'inizio di un pacchetto di sincronismo (0xFA o 0xD0).
	 * 
	 * @param inputChar	il byte letto dal socket
	 * @return	true se il byte apre un pacchetto di sincronismo
	 */
	private boolean isSyncStart(byte inputChar) {
		String hexByteValue = HexaUtil.toHexa(inputChar);
		if ("FA".equalsIgnoreCase(hexByteValue) || "D0".equalsIgnoreCase(hexByteValue)) {
			return true;
		}
		return false;
	}
	
	public boolean isTraceActive() {
		return isTraceActive;
	}

	public synchronized void setTraceActive(boolean isTraceActive) {
		this.isTraceActive = isTraceActive;
	}

	public boolean isWarnActive() {
		return isWarnActive;
	}

	public void setWarnActive(boolean isWarnActive) {
		this.isWarnActive = isWarnActive;
	}

	public synchronized String getClientIdentification() {
		// Replaces null with the placeholder in the field itself. After any call, for example from
		// compareTo, the id is no longer null, and savePosition relies on the "Identif" prefix
		// test.
		if (this.clientIdentification == null) {
			this.clientIdentification = CONST_IDENTIFYING_STRING;
		}
		return this.clientIdentification;
	}

	private synchronized void setClientIdentification(String clientIdentification) {
		this.clientIdentification = clientIdentification;
		// Setting condition
		if (!this.isClientIdentified()) {
			if (!CONST_IDENTIFYING_STRING.equals(clientIdentification)) {
				this.setClientIdentified(true);
			}
		}
	}

	private MultiThreadServer getMultiThreadServer() {
		return multiThreadServer;
	}

	public boolean isClientIdentified() {
		return clientIdentified;
	}

	public void setClientIdentified(boolean clientIdentified) {
		this.clientIdentified = clientIdentified;
	}

	private Log getLog() {
		if (this.log == null) {
			this.log = TorveNorLogFactory.getLog(GPRSClientThread.class
					.getName());
		}
		return this.log;
	}

	public boolean isInfoActive() {
		return isInfoActive;
	}

	private void setInfoActive(boolean isInfoActive) {
		this.isInfoActive = isInfoActive;
	}

	public synchronized void setDebugLevel(int debugLevel) {
		// Resets all four flags and then enables them cumulatively: 1 enables info, 2 adds warn, 3
		// adds debug and 4 adds trace. Any other value, such as the initial -1, leaves all of them
		// off.
		this.debugLevel = debugLevel;
		synchronized(this) {
			setInfoActive(false);
			setWarnActive(false);
			setTraceActive(false);
			setDebugActive(false);
			switch(debugLevel) {
				case 1: {
					setInfoActive(true);
					setWarnActive(false);
					setDebugActive(false);
					setTraceActive(false);
				} break;
				case 2: {
					setInfoActive(true);
					setWarnActive(true);
					setDebugActive(false);
					setTraceActive(false);
				} break;
				case 3: {
					setInfoActive(true);
					setWarnActive(true);
					setDebugActive(true);
					setTraceActive(false);
				} break;
				case 4: {
					setInfoActive(true);
					setWarnActive(true);
					setDebugActive(true);
					setTraceActive(true);
				} break;
			}
		}
	}
	
	public boolean sendCommand(String comando) {
		// Accepts a command only if none is waiting: it returns true and fills the slot, or
		// returns false and leaves the earlier command in place. run writes it after the next
		// complete frame, followed by CRLF, or converted from hex for bracketed frames.
		boolean returnValue = false;
		synchronized(this) {
			if (this.getComandoPendente() == null) {
				this.setComandoPendente(comando);
				returnValue = true;
			}
		}
		return returnValue;
	}

	private String getComandoPendente() {
		return comandoPendente;
	}

	private void setComandoPendente(String comandoPendente) {
		this.comandoPendente = comandoPendente;
	}

	public boolean isDebugActive() {
		return isDebugActive;
	}

	public void setDebugActive(boolean isDebugActive) {
		this.isDebugActive = isDebugActive;
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * Ordina i client per identificazione (lista delle unita' connesse).
	 */
	public int compareTo(GPRSClientThread other) {
		// Orders by identification string. Unidentified clients all compare as the placeholder and
		// so tie each other, and the call fills a null id with the placeholder.
		return getClientIdentification().compareTo(other.getClientIdentification());
	}

	public void setTimeout(int timeout) {
		// Replaces the active limit. The first frame of MT20, G103 or the bracketed protocol later
		// overwrites it once.
		this.timeout = timeout;
	}

}
