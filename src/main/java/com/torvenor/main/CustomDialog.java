/*
 * Shows a combo box of commands with OK and Cancel buttons. OK stores the selected item and hides
 * the dialog, while Cancel only hides it. getComando then returns the stored choice.
 */
package com.torvenor.main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialogo para escolher o comando a enviar as unidades.
 */
public class CustomDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds null unless OK was pressed since the dialog was last shown.
	 */
	private String comando = null;

	public CustomDialog(String[] comandos, FrmMain owner) {
		super(owner, "Enviar comando");
		// Declared final so the OK listener can read its selection.
		final JComboBox jComboBoxComandos = new JComboBox(comandos);
		JButton jButtonOk = new JButton("OK");
		jButtonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comando = (String) jComboBoxComandos.getSelectedItem();
				setVisible(false);
			}
		});
		JButton jButtonCancel = new JButton("Cancel");
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel jPanelButtons = new JPanel();
		jPanelButtons.add(jButtonOk);
		jPanelButtons.add(jButtonCancel);
		getContentPane().add(jComboBoxComandos, BorderLayout.CENTER);
		getContentPane().add(jPanelButtons, BorderLayout.SOUTH);
		// Packing before setLocationRelativeTo lets the dialog be centered on the owner at its
		// real size.
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void setVisible(boolean visible) {
		// Clearing the value on show makes a later Cancel return null rather than the command
		// picked earlier with OK.
		if (visible) {
			comando = null;
		}
		super.setVisible(visible);
	}

	/**
	 * @return o comando escolhido com OK, ou null
	 */
	public String getComando() {
		return comando;
	}
}
