// Stand-in for the Ping++ SDK's log switch; not the real SDK.
package com.pingplusplus.android;

public class PingppLog {
    public static boolean DEBUG = false;

    private PingppLog() {
    }
}
