/*
 * Carries no data. Its ACTION constant alone identifies the broadcast.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.utils.LocalBroadcast;

public class InsurancePromptEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "InsurancePromptEvent";

}
