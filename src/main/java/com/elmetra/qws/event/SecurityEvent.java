/*
 * Carries a type, an enabled flag and a level through the local broadcast under action_security.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class SecurityEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "action_security";

    private int type;
    private int level;
    private boolean enabled = false;

    /**
     * The arguments come in the order type, enabled, level, so callers must not swap the two int
     * values.
     */
    public SecurityEvent(int type, boolean enabled, int level) {
        this.type = type;
        this.level = level;
        this.enabled = enabled;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
