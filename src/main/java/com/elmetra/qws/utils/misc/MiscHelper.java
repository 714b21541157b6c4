/*
 * Holds one static, argument-free init method whose body performs no action when called.
 */
package com.elmetra.qws.utils.misc;

public class MiscHelper {

    public static void init() {
    }
}
