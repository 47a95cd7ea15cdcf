// Stand-in for the Paper server API: an event handler's priority.
package org.bukkit.event;

public enum EventPriority { NORMAL, MONITOR }
