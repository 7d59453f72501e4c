/*
 * Builds the Swing window that starts and stops the server through MainManagedBean and shows its
 * connected clients. initialize lays out the controls, puts them in the stopped state through
 * initStop, then loads the port, timeouts, database settings and command list from
 * src/message.properties. Start passes the chosen local IP, port, log level and timeouts to the
 * bean and calls initStart, whose worker rebuilds the client list every 15 seconds. Stop and
 * closing the window stop the server, and initStop interrupts that worker. The client list's
 * selection and popup menu drive per-client debug levels and command sending, while two more
 * buttons start and stop a TimerThreadClass thread.
 */
package com.torvenor.main;

import TimerThread.TimerThreadClass;

import com.torvenor.db.DAL;
import com.torvenor.server.GPRSClientThread;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class FrmMain extends JFrame {

	private static final long serialVersionUID = -3988202090759743500L;

	private JPanel			jPnlMain						= null;
	private JPanel			jPanelBottom					= null;
	private JLabel			jLabelCount						= null;

	private	TimerThreadClass timerThreadClass;
	/**
	 * Created during field initialization, which also creates timerThreadClass through its lazy
	 * getter; Timer ON replaces it with a fresh Thread over the same runnable on each press,
	 * because a Thread can be started only once.
	 */
	private Thread thread = new Thread(getTimerThreadClass());

	/**
	 * Shows how many rows the client list holds; the refresh in initStart rewrites it after each
	 * rebuild, so it reads 0 until the first refresh.
	 */
	public JLabel getjLabelCount() {
		if (jLabelCount == null) {
			jLabelCount = new JLabel();
			jLabelCount.setText("0"); 
		}
		return jLabelCount;
	}

	
	private JButton			jBtnStart						= null;
	private JList			jListContacts					= null;
	private DefaultListModel	jListContactsDefaultListModel	= null;
	private JPanel			jPanelRight						= null;
	private JScrollPane		jScrollPaneContacts				= null;
															
	private JButton			jBtnStop						= null;
	private JPopupMenu popupMenu = null;

	private MainManagedBean mainManagedBean = null;
	private JPanel	jPanel	= null;
	private JComboBox	jComboBox	= null;
	private JButton	jButton	= null;
	private JButton jButtonThread = null;
	private JButton jButtonThread2 = null;
	
	private JMenuItem itemEnviarComando = null;
	private Color[] colors = new Color[] { Color.BLACK, Color.BLUE, Color.CYAN, Color.DARK_GRAY, Color.GRAY,
			Color.GREEN, Color.LIGHT_GRAY,
			Color.MAGENTA, Color.ORANGE, Color.PINK,
			Color.RED, Color.WHITE, Color.YELLOW };
	private	DefaultListModel colorModel = null;
	private	ColorRenderer cellRenderer = null;
	
	private JPanel jPanel1 = null;
	private CustomDialog customDialog = null;
	/**
	 * Defaults used when message.properties is missing or lacks these keys; initProperties
	 * overwrites them, and the Start button passes them to the server.
	 */
	private int portNumber = 16500;
	private int timeout = 30000;
	private int timeoutMT20 = 30000;
	private int timeoutG103 = 30000;
	/**
	 * Set by each initStart and interrupted by initStop; null until the server is first started.
	 */
	private SwingWorker worker = null;
	private JPanel jPanel2 = null;
	private JPanel jPanel3 = null;
	private JComboBox jComboBox1 = null;
	private JComboBox jComboBoxIP = null;
	
	/**
	 * This is the default constructor
	 */
	public FrmMain() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		
		//Tamanho da janela
		this.setSize(new Dimension(500, 486));

		//Titulo
		this.setTitle("TorveNor v2.0");
		
		// The content pane is built first so every control exists; initStop then only toggles
		// them, and with no worker yet it has nothing to interrupt.
		this.setContentPane(getJPnlMain());
		
		//Funcionalidade para lidar com o "X" da janela
		this.addWindowListener(new WindowAdapter() {
			// Stops the server through the bean, then ends the JVM.
			public void windowClosing(WindowEvent e)
			{
				getMainManagedBean().stopServer();
				System.exit(0);
			}
		});
		
//		 Limpar lista de contactos
		initStop();
		
		initProperties();
		
	}

	/**
	 * The path is relative to the working directory, whose absolute form is printed. Numeric keys
	 * fall back to their defaults when absent.
	 */
	private void initProperties() {

		Properties props = new Properties();
		
		try {
			
			List<String> strings = new ArrayList<String>();
			String property;
			File f = new File("src/message.properties");
			System.out.println(f.getAbsolutePath());
			if(f.exists()) { 
				String key = null;
				FileInputStream fileInputStream = new FileInputStream ("src/message.properties");
				props.load(fileInputStream);
				fileInputStream.close();
				
				portNumber = Integer.parseInt(props.getProperty("porta", "16500"));
				timeout = Integer.parseInt(props.getProperty("timeout", "30000"));
				timeoutMT20 = Integer.parseInt(props.getProperty("timeoutMT20", "30000"));
				timeoutG103 = Integer.parseInt(props.getProperty("timeoutG103", "30000"));
				
				int i=1;
				// Collects comando_1, comando_2 and so on in order and stops at the first missing
				// index, so with comando_1, comando_2 and comando_4 only the first two are loaded.
				while(props.containsKey(key = "comando_"+i)) {
					property = props.getProperty(key);
					strings.add(property);
					i++;
				}
				
				// Database connection settings go to DAL as static values; a missing key passes
				// null.
				DAL.setServer(props.getProperty("servidor"));
				DAL.setPassword(props.getProperty("password"));
				DAL.setUsername(props.getProperty("utilizador"));
			} else {
				JOptionPane.showMessageDialog(this, "Falta o ficheiro \"message.properties\"");
			}
			
			// Reached after either branch, so a missing file yields a dialog with an empty command
			// array; an IOException while loading skips this line and leaves customDialog null.
			customDialog = new CustomDialog(strings.toArray(new String[strings.size()]), this);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		
	}

	/**
	 * This method initializes jPnlMain	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPnlMain() {
		// Border layout: start and stop controls along the bottom, the client list on the right,
		// debug-level and IP controls on the left, and an empty centre panel.
		if (jPnlMain == null) {
			jPnlMain = new JPanel();
			jPnlMain.setLayout(new BorderLayout());
			jPnlMain.add(getJPanelBottom(), "South");
			jPnlMain.add(getJPanelRight(), "East");
			jPnlMain.add(getJPanel(), "West");
			jPnlMain.add(getJPanel1(), "Center");
		}
		return jPnlMain;
	}

	/**
	 * This method initializes jPanelBottom	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelBottom() {
		if (jPanelBottom == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			jPanelBottom = new JPanel();
			jPanelBottom.setLayout(flowLayout);
			jPanelBottom.add(getJBtnStart(), null);
			jPanelBottom.add(getJBtnStop(), null);
			jPanelBottom.add(getJComboBox1(), null);
			jPanelBottom.add(getJButtonThread(), null);
			jPanelBottom.add(getJButtonThread2(), null);
		}
		return jPanelBottom;
	}

	/**
	 * This method initializes jBtnStart	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJBtnStart() {
		if (jBtnStart == null) {
			jBtnStart = new JButton();
			jBtnStart.setPreferredSize(new Dimension(62, 24));
			jBtnStart.setText("Start");
			jBtnStart.setToolTipText("Iniciar o servidor");
			jBtnStart.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// The index 0 to 4 of the Desligado to Trace combo becomes the server's
					// default log level, the same levels ListItemObject prefixes as blank, I, W, D
					// and T.
					int debugLogLevel = getJComboBox1().getSelectedIndex();
					
					// Port and timeouts come from initProperties; initStart then swaps the enabled
					// controls and begins the periodic list refresh.
					getMainManagedBean().startServer(getJComboBoxIP().getSelectedItem().toString(),
							getPortNumber(), debugLogLevel, timeout, timeoutMT20, timeoutG103);

					initStart();
				}
			});
		}
		return jBtnStart;
	}

	/**
	 * This method initializes jListContacts	
	 * 	
	 * @return javax.swing.JList	
	 */
	public JList getJListContacts() {
		if (jListContacts == null) {
			jListContactsDefaultListModel = new DefaultListModel();
			// The list is built on jListContactsDefaultListModel, but the next lines replace that
			// model with colorModel, which the refresh in initStart fills with ListItemObject rows
			// drawn by ColorRenderer.
			jListContacts = new JList(jListContactsDefaultListModel);

			colorModel = new DefaultListModel();
			jListContacts.setModel(colorModel);
			cellRenderer = new ColorRenderer();

			jListContacts.setCellRenderer(cellRenderer);
			// The popup is created here so popupMenu is non-null before the listener below can
			// show it.
			jListContacts.add(getJPopupMenu());
			jListContacts.addMouseListener(new MouseListener() {
				
				 public void mouseClicked(MouseEvent me) {
					 
					 // The menu opens only on a right click while at least one row is selected,
					 // since its action works on the selection.
					 if (SwingUtilities.isRightMouseButton(me) && !jListContacts.isSelectionEmpty()) {
						 
						 popupMenu.show(jListContacts, me.getX(), me.getY());
						 
					 }
				 }
	
				 	@Override
					public void mousePressed(MouseEvent e) {
						
					}
	
					@Override
					public void mouseReleased(MouseEvent e) {
						
					}
	
					@Override
					public void mouseEntered(MouseEvent e) {
						
					}
	
					@Override
					public void mouseExited(MouseEvent e) {
						
					}
	
			});
			
		}
		return jListContacts;
	}

	/**
	 * This method initializes jPanelRight	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelRight() {
		if (jPanelRight == null) {
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(1);
			jPanelRight = new JPanel();
			jPanelRight.setLayout(gridLayout);
			jPanelRight.setMinimumSize(new Dimension(100, 100));
			jPanelRight.add(getJScrollPaneContacts(), null);
		}
		return jPanelRight;
	}

	/**
	 * This method initializes jScrollPaneContacts	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPaneContacts() {
		if (jScrollPaneContacts == null) {
			jScrollPaneContacts = new JScrollPane(getJListContacts());
			jScrollPaneContacts.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			jScrollPaneContacts.setMinimumSize(new Dimension(208, 150));
			jScrollPaneContacts.setPreferredSize(new Dimension(208, 150));
		}
		return jScrollPaneContacts;
	}

	/**
	 * This method initializes jPopupMenu	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	public JPopupMenu getJPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();

			popupMenu.add(itemEnviarComando = new JMenuItem("Enviar comando"));

			itemEnviarComando.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The selection is read before the modal dialog opens, because setVisible
					// blocks here until the dialog is closed.
					Object[] selectedValues = getJListContacts().getSelectedValues();

					customDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					customDialog.setVisible(true);

					// Sends only when the dialog returns a command. Each selected client gets it
					// separately, and a false result from the bean, which it also returns while
					// the server is stopped, shows one message per refused client, with {1} the
					// client and {0} the command.
					if (customDialog.getComando() != null) {
						if (selectedValues != null && selectedValues.length > 0) {
							for (Object value : selectedValues) {
								ListItemObject listItemObject = (ListItemObject) value;

								if (!getMainManagedBean().sendCommand(listItemObject.getClientIdentification(),
										customDialog.getComando())) {
									JOptionPane.showMessageDialog(null,
											MessageFormat.format("{1} Não pode ser enviado o comando {0}, "
													+ "existe um comando pendente na lista de saída!",
											customDialog.getComando(), listItemObject.getClientIdentification()));
								}
							}
						}
					}
				}
			});
		}
		return popupMenu;
	}
	
	
	/**
	 * This method initializes jBtnStop	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJBtnStop() {
		if (jBtnStop == null) {
			jBtnStop = new JButton();
			jBtnStop.setPreferredSize(new Dimension(62, 24));
			jBtnStop.setText("Stop");
			jBtnStop.setToolTipText("Parar o servidor");
			jBtnStop.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// The bean does nothing if no server is running; initStop then restores the
					// stopped-state controls and interrupts the refresh worker.
					getMainManagedBean().stopServer();
					
					initStop();
				}
			});
		}
		return jBtnStop;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			// Left column: level combo, Ok button and client count on top, local IP choice below.
			jPanel.add(getJPanel2(), BorderLayout.NORTH);
			jPanel.add(getJPanel3(), BorderLayout.SOUTH);
		}
		return jPanel;
	}

	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboBox() {
		if (jComboBox == null) {
			jComboBox = new JComboBox();
			
			// Item order fixes the index read by getJButton, so positions 0 to 4 are the debug
			// levels sent to clients.
			jComboBox.addItem(makeObj("Desligado"));
			jComboBox.addItem(makeObj("Info"));
			jComboBox.addItem(makeObj("Warning"));
			jComboBox.addItem(makeObj("Debug"));
			jComboBox.addItem(makeObj("Trace"));
			
			jComboBox.setSize (100, 50); 
			
		}
		return jComboBox;
	}

	// This method returns an Object with a toString()
	// method that returns item
	private Object makeObj(final String item) {
		// Combo items are these anonymous objects; only their toString label is shown, and callers
		// read the selected index, never the item.
		return new Object() {
			public String toString() {
				return item;
			}
		};
	}

		
	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText("Ok");
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// Applies the left combo's index as the debug level of every selected client,
					// then clears the selection.
					Object[] selectedValues = getJListContacts().getSelectedValues();
					int debugLevel = getJComboBox().getSelectedIndex();

					if (selectedValues != null && selectedValues.length > 0) {

						for (Object value : selectedValues) {
							ListItemObject listItemObject = (ListItemObject) value;
							String clientIdentification = listItemObject.getClientIdentification();

							getMainManagedBean().setDebugLevel(clientIdentification, debugLevel);
						}

					}
					getJListContacts().clearSelection();
				}
			});
		}
		return jButton;
	}
	
	/**
	 * This method initializes jButtonThread	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonThread() {
		if (jButtonThread == null) {
			jButtonThread = new JButton();
			jButtonThread.setText("Timer ON");
			jButtonThread.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A new Thread is needed for each start; the running flag is set before start
					// so it is already true when the thread begins.
					thread = new Thread(getTimerThreadClass());
					getTimerThreadClass().setRunning(true);
					thread.start();
				}
			});
		}
		return jButtonThread;
	}

	
	/**
	 * This method initializes jButtonThread2	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButtonThread2() {
		if (jButtonThread2 == null) {
			jButtonThread2 = new JButton();
			jButtonThread2.setText("Timer OFF");
			jButtonThread2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clears the running flag and interrupts the thread, then join blocks the
					// event thread until the timer thread ends; the unstarted thread from field
					// initialization is not alive, so join returns at once.
					getTimerThreadClass().setRunning(false);
					
					try {
						thread.interrupt();
					} catch (Exception e1) {
					}
					try {
						thread.join();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}

			});
		}
		return jButtonThread2;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(new BorderLayout());
		}
		return jPanel1;
	}

	/**
	 * @param args
	 */
	public static void main(final String[] args) {
		
		// The frame is created and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				new FrmMain().setVisible(true);
			}
		});
	}
	 
	/**
	 * @return the jListContactsDefaultListModel
	 */
	public DefaultListModel getjListContactsDefaultListModel() {
		return jListContactsDefaultListModel;
	}
	
	/**
	 * Lazily creates the single bean that the buttons, the popup and the refresh share, so they
	 * all act on the same server.
	 */
	public MainManagedBean getMainManagedBean() {
		if (mainManagedBean == null)
			mainManagedBean = new MainManagedBean();

		return mainManagedBean;
	}

	/**
	 * @param mainManagedBean
	 *            the mainManagedBean to set
	 */
	public void setMainManagedBean(MainManagedBean mainManagedBean) {
		this.mainManagedBean = mainManagedBean;
	}
	/**
	 * This method initializes jPanel2	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			jPanel2 = new JPanel();
			jPanel2.setLayout(new FlowLayout());
			jPanel2.add(getJComboBox(), null);
			jPanel2.add(getJButton(), null);
			jPanel2.add(getjLabelCount(), null);
		}
		return jPanel2;
	}

	/**
	 * This method initializes jPanel3	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel3() {
		if (jPanel3 == null) {
			jPanel3 = new JPanel();
			jPanel3.setLayout(new FlowLayout());
			jPanel3.add(getJComboBoxIP(), null);
		}
		return jPanel3;
	}
	
	/**
	 * This method initializes jComboBox1	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboBox1() {
		if (jComboBox1 == null) {
			jComboBox1 = new JComboBox();
			jComboBox1.addItem(makeObj("Desligado"));
			jComboBox1.addItem(makeObj("Info"));
			jComboBox1.addItem(makeObj("Warning"));
			jComboBox1.addItem(makeObj("Debug"));
			jComboBox1.addItem(makeObj("Trace"));
		}
		return jComboBox1;
	}

	/**
	 * This method initializes jComboBoxIP with the sorted local addresses	
	 * 	
	 * @return javax.swing.JComboBox	
	 */

	private JComboBox getJComboBoxIP() {
		if (jComboBoxIP == null) {
			jComboBoxIP = new JComboBox();
			try {
				// Collects every address of every interface, loopback and IPv6 ones included, as
				// text.
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

				List<String> ipsLit = new ArrayList<String>();

				for (NetworkInterface netint : Collections.list(nets)) {
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses)) {
						
						ipsLit.add(inetAddress.getHostAddress());
					}
				}
				
				Collections.sort(ipsLit);
				
				for (String ip : ipsLit) {
					jComboBoxIP.addItem(ip);
				}

			} catch (SocketException e) {
			}
		}
		return jComboBoxIP;
	}

	/**
	 * @return the portNumber
	 */
	private int getPortNumber() {
		return portNumber;
	}

	/**
	 * @param portNumber the portNumber to set
	 */
	private void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * Enables the running-state controls, the mirror of initStop, then starts a worker whose doRun
	 * loops until interrupted, posting a list refresh and sleeping 15 seconds each round.
	 */
	public void initStart() {
		getJComboBox().setEnabled(true);
		getJComboBox1().setEnabled(false);
		getJBtnStop().setEnabled(true);
		getJButton().setEnabled(true);
		getJBtnStart().setEnabled(false);
		getJListContacts().setEnabled(true);

		worker = new SwingWorker() {

			@Override
			public Object construct() {

				return doRun();
			}

			@Override
			public void finished() {

			}

			public Object doRun() {

				for( ; ; ) {
					try {

						// Catches an interrupt from initStop that arrived outside sleep; an
						// interrupt during sleep throws directly, and both paths end the loop
						// through the catch.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
					
						// a lista, o contador e a selecção mudam no thread de eventos do Swing
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Runs on the event thread, so reading the selection and rewriting
								// colorModel happen where Swing expects. The selected index is
								// saved before the clear so it can be reapplied to the rebuilt
								// list.
								int indexSelected = jListContacts.getSelectedIndex();
								List<GPRSClientThread> gprsClientThreads = getMainManagedBean().getGprsClientThreads();

								colorModel.clear();
						
								if (gprsClientThreads.size() > 0) {

									// Keying by client identification collapses duplicates: two
									// threads reporting the same id yield one row, the later one
									// in list order.
									final Map<String, GPRSClientThread> currentClients = new HashMap<String, GPRSClientThread>();
									for (GPRSClientThread gprsClientThread : gprsClientThreads) {
								
										currentClients.put(gprsClientThread.getClientIdentification(), gprsClientThread);

									}

									if (currentClients.size() > 0) {
										Map<String, GPRSClientThread> mapToSort = new HashMap<String, GPRSClientThread>();

										for (String client : currentClients.keySet()) {
											GPRSClientThread gprsClientThread = currentClients.get(client);
									
											mapToSort.put(client, gprsClientThread);
										}

										// mapToSort holds the same entries as currentClients; rows
										// follow the iteration order of the map
										// MapUtils.sortByValue returns.
										Map<String, GPRSClientThread> mapSorted = MapUtils.sortByValue(mapToSort);
								
										for (String client : mapSorted.keySet()) {

											GPRSClientThread gprsClientThread = mapSorted.get(client);
											// Each row keeps the client id, its current debug
											// level for the prefix, and the thread name.
											ListItemObject listItemObject = new ListItemObject(client,
													gprsClientThread.getDebugLevel(),
												gprsClientThread.getName());

											colorModel.addElement(listItemObject);
											getJListContacts().ensureIndexIsVisible(
													colorModel.getSize() - 1);

										}
									}
						
								}
								// The count is the number of rows, that is distinct client
								// identifications, not raw threads.
								getjLabelCount().setText(String.valueOf(colorModel.getSize()));
						
								// The selection is restored by position, not by client, so after
								// the order changes the same index may mark another client; with
								// no prior selection the index is -1.
								if (jListContacts.getModel().getSize() >= indexSelected)
									jListContacts.setSelectedIndex(indexSelected);
							}
						});
						
						// Refresh period of 15 seconds; between rounds the list shows the previous
						// snapshot.
						Thread.sleep(15000);
					
					} catch (InterruptedException e) {
						// stop refreshing once initStop interrupts the worker
						break;
					}
				}
				return null;
			} // end method doRun
		};
		
		worker.start();
		
	}

	public void initStop() {
		getJComboBox().setEnabled(false);
		getJComboBox1().setEnabled(true);
		getJBtnStop().setEnabled(false);
		getJBtnStart().setEnabled(true);
		getJButton().setEnabled(false);
		getJListContacts().setEnabled(false);
		
		// worker is null until the first Start, so the call from initialize skips this.
		if (worker != null) {
			worker.interrupt();
		}
		
	}

	/**
	 * @return the timerThreadClass
	 */
	public	TimerThreadClass getTimerThreadClass()
	{
		// Lazy so the field initializer of thread, which runs before any constructor code, can
		// obtain the instance.
		if (timerThreadClass == null)
			timerThreadClass = new TimerThreadClass();
		return timerThreadClass;
	}

	/**
	 * @param timerThreadClass the timerThreadClass to set
	 */
	public	void setTimerThreadClass(TimerThreadClass timerThreadClass)
	{
		this.timerThreadClass = timerThreadClass;
	}

}  //  @jve:decl-index=0:visual-constraint="10,10"
