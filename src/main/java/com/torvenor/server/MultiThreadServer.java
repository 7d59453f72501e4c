/*
 * Listens on a configured address and port and accepts TCP connections on its own thread, handing
 * each socket to a new GPRSClientThread along with the three timeout values. Started client
 * threads go into a list. The command, log-level, removal and shutdown methods search or change
 * that list while holding this object's monitor, so adding and lookups do not interleave. The
 * accept loop keeps going until stopServer closes the socket or an I/O error clears the running
 * flag.
 */
package com.torvenor.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class MultiThreadServer extends Thread {

    /**
     * Initialization of Port
     */
    private int portNumber = 16500;
    /**
     * Loop flag for run. It is cleared by a bind failure, by an accept I/O error or by stopServer.
     */
    private boolean running = true;

    private int defaultLogLevel = 0;

    /**
     * Milliseconds: 1000 * 30 is 30 seconds. It serves as the accept wait and is also passed to
     * each client thread; the constructor replaces all three defaults.
     */
    private int timeout = 1000 * 30;
    private int timeoutMT20 = 1000 * 30;

    private int timeoutG103 = 1000 * 30;

    private String ip = "127.0.0.1";

    private List<GPRSClientThread> gprsClientThreads = null;

    static ServerSocket serverSocket = null;
    static Socket clientSocket = null;

    /**
     * Constructor
     */
    public MultiThreadServer(String ip, int portNumber, int defaultLogLevel, int timeout, int timeoutMT20, int timeoutG103) {

        this.ip = ip;

        this.portNumber = portNumber;

        this.defaultLogLevel = defaultLogLevel;

        this.timeout = timeout;

        this.timeoutMT20 = timeoutMT20;

        this.timeoutG103 = timeoutG103;

        gprsClientThreads = new ArrayList<GPRSClientThread>();

    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket();
            // Address reuse has to be set before bind to take effect. It lets the port be bound
            // again while an earlier connection is still in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            // A backlog of 0 makes the socket use the platform's default queue length.
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(this.ip), getPortNumber()), 0);
            // After this, accept blocks at most timeout milliseconds and then throws
            // SocketTimeoutException, so the loop checks running again instead of waiting forever.
            serverSocket.setSoTimeout(timeout);
        } catch (IOException e) {
            System.out.println(e);
            // Setup failed, so the loop below never runs and the thread ends.
            running = false;
        }
        while (running) {
            try {
                System.out.println("waiting for connections");
                clientSocket = serverSocket.accept();
                GPRSClientThread clientThread = new GPRSClientThread(clientSocket, this, getTimeout(), getTimeoutMT20(), getTimeoutG103());
                clientThread.start();
                // Adding under the monitor keeps the list from changing while a synchronized
                // method iterates it.
                synchronized (this) {
                    getGprsClientThreads().add(clientThread);
                }
            } catch (SocketTimeoutException e) {
                // accept timed out; keep waiting for connections
            } catch (IOException e) {
                System.out.println(e);
                // Also reached when stopServer closes the socket: the blocked accept fails and the
                // loop ends.
                running = false;
            }

        }
    }

    /**
     * Getter/Setter para o Port
     * 
     * @return
     */
    public int getPortNumber() {
        return portNumber;
    }

    /**
     * Seta a porta do Server
     * 
     * @param portNumber
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    /**
     * Finaliza o Server
     */
    public synchronized void stopServer() {
        try {
            serverSocket.close();
            // The count is read once before the loop. Each pass calls shutdownClient on whichever
            // thread is first in the list at that moment.
            int size = getGprsClientThreads().size();
            for (int i = 0; i < size; i++) {
                getGprsClientThreads().get(0).shutdownClient();
            }

            running = false;
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Remove a Thread do Cliente
     * 
     * @param gprsClientThread
     */
    public synchronized void removeGprsClientThread(GPRSClientThread gprsClientThread) {
        synchronized (this) {
            if (getGprsClientThreads().contains(gprsClientThread)) {
                getGprsClientThreads().remove(gprsClientThread);
            }
        }

    }

    /**
     * Seta o Nivel de Log, para execucao [LogLevel]
     * 
     * @param clientIdentification
     * @param debugLevel
     */
    public synchronized void setThreadLevel(String clientIdentification, int debugLevel) {
        // Does nothing for a null or blank identification or an empty list. Every thread whose
        // identification matches gets the new level, not only the first.
        if (clientIdentification != null && clientIdentification.trim().length() > 0 && (getGprsClientThreads() != null && getGprsClientThreads().size() > 0)) {
            synchronized (this) {
                for (GPRSClientThread gprsClientThread : getGprsClientThreads()) {
                    if (clientIdentification.equals(gprsClientThread.getClientIdentification())) {
                        gprsClientThread.setDebugLevel(debugLevel);
                    }
                }
            }
        }
    }

    /**
     * Envia comando ou Resposta de um Comando para ser enviado ao GPRS,
     * [Command]
     * 
     * @param clientIdentification
     * @param comando
     */
    public synchronized boolean sendCommand(String clientIdentification, String comando) {
        boolean returnValue = false;
        // Returns false when the identification is null or blank, the list is empty or no thread
        // matches. Otherwise it returns the first matching thread's send result, and later matches
        // are not tried.
        if (clientIdentification != null && clientIdentification.trim().length() > 0 && (getGprsClientThreads() != null && getGprsClientThreads().size() > 0)) {
            synchronized (this) {
                for (GPRSClientThread gprsClientThread : getGprsClientThreads()) {
                    if (clientIdentification.equals(gprsClientThread.getClientIdentification())) {
                        returnValue = gprsClientThread.sendCommand(comando);
                        break;
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Getter de Lista de Clientes Aguardando e ja conectados
     * 
     * @return
     */
    public synchronized List<GPRSClientThread> getGprsClientThreads() {
        return gprsClientThreads;
    }

    /**
     * Setter de Lista de Clietnes Aguardando e ja conectados
     * 
     * @param gprsClientThreads
     */
    public synchronized void setGprsClientThreads(List<GPRSClientThread> gprsClientThreads) {
        this.gprsClientThreads = gprsClientThreads;
    }

    /**
     * Retorna o Nivel de Debug default
     */
    public int getDefaultLogLevel() {
        return defaultLogLevel;
    }

    /**
     * Timeout para Conexao (fechar a conexao aberto)
     * 
     * @return
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Timeout para Conexao (fechar a conexao aberto)
     * 
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeoutMT20() {
        return timeoutMT20;
    }

    public int getTimeoutG103() {
        return timeoutG103;
    }

}
