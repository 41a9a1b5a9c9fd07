/*
 * Supplies every request builder with a new, empty argument map whose keys stay sorted.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import java.util.Map;
import java.util.TreeMap;

public class RequestFacade {

	public static Map<String, String> getArgs() {
	    TreeMap<String, String> args = new TreeMap<String, String>();

	    return args;
	}
}
