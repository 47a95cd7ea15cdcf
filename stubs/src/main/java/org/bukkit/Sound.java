// Stand-in for the Paper server API: the sounds that MelriRex plays.
package org.bukkit;

public enum Sound { BLOCK_CHEST_OPEN, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, UI_TOAST_CHALLENGE_COMPLETE }
