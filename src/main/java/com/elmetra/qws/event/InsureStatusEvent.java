/*
 * Builds an InsureStatusMark from an InsureStatusListModel and saves it through UserInfoStorage as
 * part of construction, so creating the event persists the mark. Status id 0 asks for a full
 * rebuild. Ids 8, 9 and 10 update the overdue, unclaimed and obligation counts one by one.
 */
package com.elmetra.qws.event;

import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.InsureStatusListModel;
import com.elmetra.qws.model.viewmodel.InsureStatusMark;
import com.elmetra.qws.utils.LocalBroadcast;

import java.util.ArrayList;
import java.util.List;

public class InsureStatusEvent extends LocalBroadcast.BroadcastParam {

    public static final String ACTION = "InsureStatusEvent";

    public static boolean containsInsureStatus(List<Integer> ids) {
        // True when the list holds 0 or any of 8, 9 or 10. For example, [3, 9] gives true and [3,
        // 4] gives false.
        return ids.contains(0) || ids.contains(8) || ids.contains(9) || ids.contains(10);
    }

    public static List<Integer> getStatusCodes() {
        // A new list of 8, 9 and 10 only. Passing it to the constructor takes the partial path
        // whenever a saved mark exists.
        List<Integer> codes = new ArrayList<>();
        codes.add(8);
        codes.add(9);
        codes.add(10);
        return codes;
    }

    public InsureStatusEvent(List<Integer> ids, InsureStatusListModel model) {
        InsureStatusMark mark = UserInfoStorage.getInstance().getInsureStatus();
        // The partial path needs both a saved mark and no 0 in ids. It overwrites only the listed
        // counts on the stored mark. For example, ids [9] changes only unclaimed, set from
        // getOrderCount(9).
        if (mark != null && !ids.contains(0)) {//部分刷新
            if (ids.contains(8))
                mark.setOverdue(model.getOrderCount(8));
            if (ids.contains(9))
                mark.setUnclaimed(model.getOrderCount(9));
            if (ids.contains(10))
                mark.setObligation(model.getOrderCount(10));
        } else {
            // Used when nothing is saved yet or when ids contains 0. In this case the whole mark
            // comes from the model.
            mark = model.toInsureStatusMark();
        }
        this.mark = mark;
        UserInfoStorage.getInstance().saveInsureStatus(this.mark);
    }

    public InsureStatusMark getMark() {
        return mark;
    }

    private InsureStatusMark mark;

}
