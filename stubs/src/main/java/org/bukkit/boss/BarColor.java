// Stand-in for the Paper server API: a boss bar's colour.
package org.bukkit.boss;

public enum BarColor { YELLOW }
