/*
 * Carries up to three integers through the local broadcast, set by one of three constructors.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class ValueEvent extends LocalBroadcast.BroadcastParam {

    public static final int TYPE_PRIMARY = 1;
    public static final int TYPE_SECONDARY = 2;

    /**
     * Fields a constructor does not set stay 0, so new ValueEvent(5) gives first 5, second 0 and
     * third 0. first has no getter and is read directly.
     */
    public int first, second, third;

    public ValueEvent(int first) {
        this.first = first;
    }

    public ValueEvent(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public ValueEvent(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public int getSecond() {
        return second;
    }

    public int getThird() {
        return third;
    }
}
