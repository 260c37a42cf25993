/*
 * Process-wide registry of manager objects by name. It is backed by a ConcurrentHashMap, so
 * servlet threads can read while the console registers. A later setManager for a name replaces the
 * earlier one, getMananger returns null for a name never set, and callers cast the result
 * themselves.
 */
package com.norrelio.adapi.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The managers that the console hands to the servlets, by name.
 */
public class ManagerFactory {
	private static final ConcurrentHashMap<String, Object> s_managers = new ConcurrentHashMap<String, Object>();

	public static void setManager(String name, Object manager) {
		s_managers.put(name, manager);
	}

	public static Object getMananger(String name) {
		return s_managers.get(name);
	}
}
