// Stand-in for the Paper server API: a plug-in.
package org.bukkit.plugin;

public class Plugin {}
