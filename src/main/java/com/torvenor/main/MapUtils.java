/*
 * Returns a copy of a map whose iteration order follows ascending values.
 */
package com.torvenor.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapUtils {

	/**
	 * Retorna um mapa ordenado pelos valores
	 * 
	 * @param map
	 * @return
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		// Collections.sort is stable, so entries with equal values keep the input map's order.
		Collections.sort(entries, Map.Entry.<K, V>comparingByValue());
		// Insertion order is kept, so {a=3, b=1} iterates as b, a.
		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> entry : entries) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
