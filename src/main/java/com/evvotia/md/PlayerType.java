/*
 * Declares STREAM as the only player type, so its ordinal is always zero.
 */
package com.evvotia.md;

/** How podcasts are played; its ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}
