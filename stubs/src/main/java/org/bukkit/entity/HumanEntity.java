// Stand-in for the Paper server API: a human entity, of which a player is one.
package org.bukkit.entity;

public class HumanEntity {}
