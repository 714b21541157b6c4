/*
 * Defines the two integer lock codes, 1 for locked and 2 for unlock.
 */
package com.elmetra.qws.model.lock;

public class ControllerLockParams {
    public static final int LOCK_LOCKED = 1;

    public static final int LOCK_UNLOCK = 2;
}
