/*
 * Renders each unit in the list as its prefix, client identification and thread name in brackets,
 * with the foreground color taken from the unit's debug level.
 */
package com.torvenor.main;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Desenha as unidades da lista com a cor do seu nivel de debug.
 */
public class ColorRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	/** Desligado, Info, Warning, Debug, Trace */
	private static final Color[] COLORS = new Color[] { Color.BLACK, Color.BLUE, Color.ORANGE, Color.MAGENTA,
			Color.RED };

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Calling super first sets the default background, font and selection colors, so only the
		// text and foreground are overridden below.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ListItemObject) {
			ListItemObject listItemObject = (ListItemObject) value;
			setText(listItemObject.getPrefix() + listItemObject.getClientIdentification() + " ("
					+ listItemObject.getThreadName() + ")");
			int debugLevel = listItemObject.getDebugLevel();
			// Levels outside 0..4 keep the foreground set by super; for example, level 3 gives
			// magenta and level 5 leaves the default.
			if (debugLevel >= 0 && debugLevel < COLORS.length) {
				setForeground(COLORS[debugLevel]);
			}
		}
		return this;
	}
}
