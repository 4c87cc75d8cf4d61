/*
 * Chooses whether queued update notices show never, once per run, or on every login.
 */
package com.galvevo.booklinggear.update;

public enum UpdateMode {
    NONE,
    SESSION,
    WORLD_JOIN
}
