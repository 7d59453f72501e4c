/*
 * Tests the main window and the timer. The first test builds the window on the Swing event thread
 * and presses Start. It then connects as a unit, expects its eight bytes echoed back, and waits
 * for the count label to show 1. It also checks that no repaint was requested off the event thread
 * and that Stop closes the unit's socket. The second test turns a TimerThreadClass on and off.
 */
package com.torvenor.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import TimerThread.TimerThreadClass;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class FrmMainTest {

	/**
	 * The window reads src/message.properties (porta 16500); Start listens on the chosen address, the list
	 * shows the unit (changed on the Swing event thread only), Stop closes.
	 */
	@Test
	public void windowStartsServerFromSettingsAndStopClosesIt() throws Exception {
		Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		// One-element arrays let the anonymous Runnables hand results back to the test thread.
		final FrmMain[] frmMain = new FrmMain[1];
		final List<String> offEventThread = new CopyOnWriteArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Records the name of any thread that asks for a repaint outside the event thread,
				// and the assertion after the count check expects none.
				RepaintManager.setCurrentManager(new RepaintManager() {
					public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
						if (!SwingUtilities.isEventDispatchThread()) {
							offEventThread.add(Thread.currentThread().getName());
						}
						super.addDirtyRegion(c, x, y, w, h);
					}
				});
				frmMain[0] = new FrmMain();
				frmMain[0].setVisible(true);
				// Chooses loopback only where a combo box offers it, so the connection below
				// reaches the listener.
				for (JComboBox comboBox : find(frmMain[0], JComboBox.class, null)) {
					if (((DefaultComboBoxModel) comboBox.getModel()).getIndexOf("127.0.0.1") >= 0) {
						comboBox.setSelectedItem("127.0.0.1");
					}
				}
				find(frmMain[0], AbstractButton.class, "Start").get(0).doClick();
			}
		});
		assertEquals("TorveNor v2.0", frmMain[0].getTitle());
		Socket unit = null;
		// The listener starts after the click, so a refused connection is retried every 100 ms,
		// and the 51st refusal fails the assertion.
		for (int i = 0; unit == null; i++) {
			try {
				unit = new Socket("127.0.0.1", 16500);
			} catch (java.net.ConnectException e) {
				assertTrue(i < 50);
				Thread.sleep(100);
			}
		}
		unit.setSoTimeout(10000);
		byte[] sync = new byte[] { (byte) 0xD0, 0, 2, 0, 7, 0, 0, 0 };
		unit.getOutputStream().write(sync);
		byte[] echo = new byte[8];
		new DataInputStream(unit.getInputStream()).readFully(echo);
		assertArrayEquals(sync, echo);
		final String[] count = new String[1];
		// Polls the label for up to about 20 seconds, reading it on the event thread.
		for (int i = 0; i < 200 && !"1".equals(count[0]); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					count[0] = frmMain[0].getjLabelCount().getText();
				}
			});
		}
		assertEquals("1", count[0]);
		assertEquals(new ArrayList<String>(), offEventThread);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(frmMain[0], AbstractButton.class, "Stop").get(0).doClick();
				frmMain[0].dispose();
				// Passing null restores the default repaint manager for later tests.
				RepaintManager.setCurrentManager(null);
			}
		});
		// A read of -1 means the server closed the unit's socket when Stop was pressed.
		assertEquals(-1, unit.getInputStream().read());
	}

	/** Timer ON / Timer OFF as the window drives the timer. */
	@Test
	public void timerEndsWhenTurnedOff() throws Exception {
		TimerThreadClass timerThreadClass = new TimerThreadClass();
		Thread thread = new Thread(timerThreadClass);
		timerThreadClass.setRunning(true);
		thread.start();
		Thread.sleep(200);
		assertTrue(thread.isAlive());
		timerThreadClass.setRunning(false);
		// Interrupting wakes the 10-second sleep, so the thread ends within the 2-second join.
		thread.interrupt();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	/**
	 * Walks the component tree depth first. A non-null text casts each match to AbstractButton, so
	 * text is only passed when searching for buttons.
	 */
	private static <T> java.util.List<T> find(Container container, Class<T> type, String text) {
		java.util.List<T> found = new java.util.ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)
					&& (text == null || text.equals(((AbstractButton) component).getText()))) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type, text));
			}
		}
		return found;
	}
}
