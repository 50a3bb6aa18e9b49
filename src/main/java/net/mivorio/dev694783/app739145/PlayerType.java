/*
 * Lists the ways the player gets its audio; STREAM is the only value.
 */
package net.mivorio.dev694783.app739145;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
