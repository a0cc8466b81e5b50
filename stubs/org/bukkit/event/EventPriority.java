// Stand-in for the Bukkit/Paper server API (stubs/): only what ObroRia and the stand-in server call.
package org.bukkit.event;

/** Handlers are called in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
