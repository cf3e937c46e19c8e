/*
 * Only one value exists, so any stored ordinal must be 0 to map back.
 */
package com.ixvelia.suaraheromobilelegend;

/**
 * The player types; PLAYER_TYPE extras carry the ordinal (0 = STREAM).
 */
enum PlayerType {
	STREAM
}
