/*
 * Lists the ways the player gets tracks; STREAM is its only value.
 */
package com.elrizo.gospel;

/**
 * How the player gets its tracks. The screens read it in onStart; only STREAM is used.
 */
public enum PlayerMode {
    STREAM
}
