/*
 * Runnable that, through the receiver's context, adds a log with code 2 and the current time for
 * each stored notification message id that has no log yet.
 */
package com.umeng.message;

import java.util.ArrayList;

class AppInstallReceiver$1 implements Runnable {
    final AppInstallReceiver receiver;
    
    AppInstallReceiver$1(final AppInstallReceiver receiver) {
        this.receiver = receiver;
    }
    
    @Override
    public void run() {
        final ArrayList<MsgLogStore.MsgLogIdType> msgLogIdTypes = MsgLogStore.getInstance(this.receiver.context).getMsgLogIdTypes();
        for (final MsgLogStore.MsgLogIdType msgLogIdType : msgLogIdTypes) {
            // Ids that already have a log are skipped, so a repeated run does not log them again.
            if (MsgLogStore.getInstance(this.receiver.context).getMsgLog(msgLogIdType.msgId) == null && msgLogIdType.msgType.equals("notification")) {
                MsgLogStore.getInstance(this.receiver.context).addLog(msgLogIdType.msgId, 2, System.currentTimeMillis());
            }
        }
    }
}
