/*
 * Models a vehicle security check as a list of scored items, each with a deduction and a problem
 * class, plus optional server-supplied text ranges for the overall score. The total starts at 100
 * and adds every item's deduct, and getScoreResult turns that total into a message, first through
 * score_ranges and then through built-in thresholds. getItemTypeCounts feeds both getShowType and
 * getScoreResult2, and both put safety problems ahead of optimisation ones. Each SecurityScore
 * maps its item key, one of the string constants at the end of the class, to a drawable resource
 * id in a normal or a warning form.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.submarine.R;

import java.io.Serializable;

public class SecurityScoreModel2 implements Serializable {
    private static final long serialVersionUID = -1816395216819672264L;

    public SecurityScore[] security_scores;
    public DisplaytxtItem[] score_ranges;

    /**
     * Counts only items with a negative deduct, split by security_class: index 0 holds safety
     * items, index 1 optimise items, and items of any other class are not counted. Items of class
     * 1, 2 and 1 with deducts -5, -3 and 0 give {1, 1}.
     */
    @JSONField(serialize = false)
    public int[] getItemTypeCounts() {
        int safetyCount = 0;
        int optimizeCount = 0;
        if (security_scores != null) {
            for (SecurityScore securityScore : security_scores) {
                if (securityScore.deduct < 0) {
                    if (securityScore.security_class == SecurityScore.SECURITY_CLASS_SAFETY) {
                        safetyCount += 1;
                    } else if (securityScore.security_class == SecurityScore.SECURITY_CLASS_OPTIMIZE) {
                        optimizeCount += 1;
                    }
                }
            }
        }
        return new int[]{safetyCount, optimizeCount};
    }

    /**
     * Adds each deduct to a base of 100 and floors the sum at 0, with no upper cap, so positive
     * deducts push it past 100. Deducts -30 and -10 give 60; deducts -70 and -50 give -20, which
     * is returned as 0. A null list gives 100.
     */
    @JSONField(serialize = false)
    public int getSecurityScore() {
        int safetyScore = 100;
        if (security_scores != null) {
            for (SecurityScore securityScore : security_scores) {
                safetyScore += securityScore.deduct;
            }
        }
        if (safetyScore < 0) {
            safetyScore = 0;
        }
        return safetyScore;
    }

    /**
     * Searches the list in order and returns the first entry whose item equals the key, or null
     * when nothing matches or the list is null.
     */
    public SecurityScore getSecurityScore(String item) {
        SecurityScore securityScore = null;
        if (security_scores != null) {
            for (SecurityScore securityScore1 : security_scores) {
                if (securityScore1.item.equals(item)) {
                    securityScore = securityScore1;
                    break;
                }
            }
        }
        return securityScore;
    }

    @JSONField(serialize = false)
    public String getScoreResult() {
        return getScoreResult(getSecurityScore());
    }

    /**
     * Returns 1 when at least one safety problem exists and 2 otherwise, whether or not there are
     * optimise problems.
     */
    @JSONField(serialize = false)
    public int getShowType() {
        int[] itemTypeCounts = getItemTypeCounts();
        if (itemTypeCounts[0] > 0) {
            return 1;
        }
        if (itemTypeCounts[1] > 0) {
            return 2;
        }
        return 2;
    }

    /**
     * Server ranges are checked in array order and the first one containing the score wins. Only
     * when none match, or score_ranges is null, are the fixed bands used: below 20, 20 to 59, 60
     * to 79, 80 to 99, and 100 or more. For example, 75 with no ranges yields the third message.
     */
    @JSONField(serialize = false)
    public String getScoreResult(int score) {
        if (score_ranges != null) {
            for (DisplaytxtItem item : score_ranges) {
                if (item.in(score)) {
                    return item.content;
                }
            }
        }
        String result = "";
        if (score < 20) {
            result = "琪琪已经哭晕在厕所T_T，求治愈";
        } else if (score < 60) {
            result = "及格尚未成功，同志仍需努力";
        } else if (score < 80) {
            result = "还有很多进步空间，已经超过了60%用户";
        } else if (score < 100) {
            result = "哎哟不错哦，已经超过了80％用户，继续加油";
        } else {
            result = "赞爆了，遥遥领先其他用户，继续保持哦。";
        }
        return result;
    }

    /**
     * Ignores the score while any problem is counted. Safety problems come first and their count
     * goes into the first message, then optimise problems into the second, so counts {0, 2}
     * produce the second message with 2. Only when there are no problems does it fall back to
     * getScoreResult(score).
     */
    @JSONField(serialize = false)
    public String getScoreResult2(int score) {
        int[] itemTypeCounts = getItemTypeCounts();
        if (itemTypeCounts[0] > 0) {
            return String.format("爱车有%d项安全问题,请尽快处理", itemTypeCounts[0]);
        }
        if (itemTypeCounts[1] > 0) {
            return String.format("爱车有%d项问题需要优化,请尽快处理", itemTypeCounts[1]);
        }
        return getScoreResult(score);
    }

    @JSONField(serialize = false)
    public int size() {
        return security_scores == null ? 0 : security_scores.length;
    }

    public static class DisplaytxtItem {
        public String range;
        public String content;

        // range is "min,max", both inclusive
        public boolean in(int score) {
            // Splits on the comma and parses both sides with Integer.parseInt, so "60,79" matches
            // 60 through 79. A range without a comma, or with non-numeric parts, throws, and the
            // exception is not caught inside getScoreResult.
            String[] split = range.split(",");
            int min = Integer.parseInt(split[0]);
            int max = Integer.parseInt(split[1]);
            if (score >= min && score <= max) {
                return true;
            }
            return false;
        }
    }

    public static class SecurityActionButton {
        public String text;
        public String path;
        public int bonus;
        public int action;
    }

    public static class Suggestions {
        public String description;
        public SecurityActionButton[] action_buttons;

        public int actionButtonSize() {
            return action_buttons == null ? 0 : action_buttons.length;
        }

        /**
         * Returns the first button whose action code equals the argument, or null when there are
         * no buttons or none match.
         */
        public SecurityActionButton getActionButton(int action) {
            if (actionButtonSize() > 0) {
                for (SecurityActionButton actionButton : action_buttons) {
                    if (actionButton.action == action) {
                        return actionButton;
                    }
                }
            }
            return null;
        }
    }

    public static class SecurityScore {
        public static final int SECURITY_CLASS_SAFETY = 1;// 安全问题
        public static final int SECURITY_CLASS_OPTIMIZE = 2; // 优化问题

        public String item;
        public String description;
        public String checking_desc;
        public int item_id;
        public int parent_id;
        public int type; // 2:有孩子
        /**
         * A negative value marks a problem: it lowers the total in getSecurityScore, is counted by
         * getItemTypeCounts and switches getIcon to the warning image.
         */
        public int deduct;
        public int security_class;

        public Suggestions suggestions;

        @JSONField(serialize = false)
        public boolean hasChild() {
            return type == 2;
        }

        /**
         * Picks the warning artwork for a negative deduct and the normal artwork otherwise, so a
         * deduct of 0 shows the normal icon.
         */
        @JSONField(serialize = false)
        public int getIcon() {
            if (deduct < 0) {
                return getWarnSecurityScoreImg();
            } else {
                return getSecurityScoreImg();
            }
        }

        /**
         * Maps the item key to a normal drawable id. Several keys share one image: hallfault with
         * brakefault, battstatus with dischgcurve, the two insurance keys, and the four riding
         * keys. Keys with no branch, systemsetting among them, yield 0.
         */
        @JSONField(serialize = false)
        private int getSecurityScoreImg() {
            if (PARKLOCATION.equals(item)) {
                return R.drawable.ic_scan_parking;
            } else if (TRINSURED.equals(item)) {
                return R.drawable.ic_scan_pilfer;
            } else if (DISCHGCURVE.equals(item)) {
                return R.drawable.ic_scan_discharge;
            } else if (CHGCURVE.equals(item)) {
                return R.drawable.ic_scan_charging;
            } else if (BATTERYPOWER.equals(item)) {
                return R.drawable.ic_scan_electricity;
            } else if (TPLINSURED.equals(item) || PAINSURED.equals(item)) {
                return R.drawable.ic_scan_insurance;
            } else if (CONTROLLERFAULT.equals(item)) {
                return R.drawable.ic_scan_controller;
            } else if (MOTORFAULT.equals(item)) {
                return R.drawable.ic_scan_motor;
            } else if (HALLFAULT.equals(item)) {
                return R.drawable.ic_scan_brake;
            } else if (BRAKEFAULT.equals(item)) {
                return R.drawable.ic_scan_brake;
            } else if (TURNFAULT.equals(item)) {
                return R.drawable.ic_scan_turn;
            } else if (GPS.equals(item)) {
                return R.drawable.ic_scan_gps;
            } else if (SERVICETERM.equals(item)) {
                return R.drawable.ic_scan_service;
            } else if (SECURITYSETTING.equals(item)) {
                return R.drawable.ic_scan_set;
            } else if (RAPIDACC.equals(item) || RAPIDDEC.equals(item) || OVERSPEED.equals(item) || RIDEBEHAVIOR.equals(item)) {
                return R.drawable.ic_scan_drive;
            } else if (TIREWEAR.equals(item)) {
                return R.drawable.ic_scan_tire;
            } else if (BATTSTATUS.equals(item)) {
                return R.drawable.ic_scan_discharge;
            } else if (COMMFAULT.equals(item)) {
                return R.drawable.ic_scan_commfault;
            } else if (CTRLVERIFYFAIL.equals(item)) {
                return R.drawable.ic_scan_controller_verify;
            } else if (BIKEPROFILE.equals(item)) {
                return R.drawable.ic_scan_bike_profile;
            } else if (USERPROFILE.equals(item)) {
                return R.drawable.ic_scan_user_profile;
            } else if (SECURITYDEVICE.equals(item)) {
                return R.drawable.ic_scan_device;
            }
            return 0;
        }

        /**
         * Keeps the same key order and grouping as getSecurityScoreImg and returns the warning
         * counterpart of each image, with 0 for unmatched keys. A key added to one method needs a
         * matching branch here, so that both icon states resolve.
         */
        @JSONField(serialize = false)
        private int getWarnSecurityScoreImg() {
            if (PARKLOCATION.equals(item)) {
                return R.drawable.ic_scan_parking_warn_big;
            } else if (TRINSURED.equals(item)) {
                return R.drawable.ic_scan_pilfer_warn_big;
            } else if (DISCHGCURVE.equals(item)) {
                return R.drawable.ic_scan_discharge_warn_big;
            } else if (CHGCURVE.equals(item)) {
                return R.drawable.ic_scan_charging_warn_big;
            } else if (BATTERYPOWER.equals(item)) {
                return R.drawable.ic_scan_electricity_warn_big;
            } else if (TPLINSURED.equals(item) || PAINSURED.equals(item)) {
                return R.drawable.ic_scan_insurance_warn_big;
            } else if (CONTROLLERFAULT.equals(item)) {
                return R.drawable.ic_scan_controller_big;
            } else if (MOTORFAULT.equals(item)) {
                return R.drawable.ic_scan_motor_big;
            } else if (HALLFAULT.equals(item)) {
                return R.drawable.ic_scan_brake_big;
            } else if (BRAKEFAULT.equals(item)) {
                return R.drawable.ic_scan_brake_big;
            } else if (TURNFAULT.equals(item)) {
                return R.drawable.ic_scan_turn_big;
            } else if (GPS.equals(item)) {
                return R.drawable.ic_scan_gps_warn_big;
            } else if (SERVICETERM.equals(item)) {
                return R.drawable.ic_scan_service_warn_big;
            } else if (SECURITYSETTING.equals(item)) {
                return R.drawable.ic_scan_set_warn_big;
            } else if (RAPIDACC.equals(item) || RAPIDDEC.equals(item) || OVERSPEED.equals(item) || RIDEBEHAVIOR.equals(item)) {
                return R.drawable.ic_scan_drive_warn;
            } else if (TIREWEAR.equals(item)) {
                return R.drawable.ic_scan_tire_warn;
            } else if (BATTSTATUS.equals(item)) {
                return R.drawable.ic_scan_discharge_warn_big;
            } else if (COMMFAULT.equals(item)) {
                return R.drawable.ic_scan_commfault_big;
            } else if (CTRLVERIFYFAIL.equals(item)) {
                return R.drawable.ic_scan_controller_verify_big;
            } else if (BIKEPROFILE.equals(item)) {
                return R.drawable.ic_scan_bike_profile_big;
            } else if (USERPROFILE.equals(item)) {
                return R.drawable.ic_scan_user_profile_big;
            } else if (SECURITYDEVICE.equals(item)) {
                return R.drawable.ic_scan_device_warn_big;
            }
            return 0;
        }
    }

    /**
     * Item keys compared against SecurityScore.item in the icon lookups and passed to
     * getSecurityScore(String).
     */
    public static final String PARKLOCATION = "parklocation";
    public static final String TRINSURED = "trinsured";
    public static final String BATTERYPOWER = "batterypower";
    public static final String CHGCURVE = "chgcurve";
    public static final String DISCHGCURVE = "dischgcurve";

    public static final String TPLINSURED = "tplinsured";
    public static final String PAINSURED = "painsured";

    public static final String CONTROLLERFAULT = "controllerfault";
    public static final String MOTORFAULT = "motorfault";
    public static final String HALLFAULT = "hallfault";
    public static final String BRAKEFAULT = "brakefault";
    public static final String TURNFAULT = "turnfault";
    public static final String GPS = "gps";
    public static final String SERVICETERM = "serviceterm";
    public static final String SECURITYSETTING = "securitysetting";
    public static final String SYSTEMSETTING = "systemsetting";
    public static final String BATTSTATUS = "battstatus";
    public static final String TIREWEAR = "tirewear";

    public static final String RAPIDACC = "rapidacc";
    public static final String RAPIDDEC = "rapiddec";
    public static final String OVERSPEED = "overspeed";
    public static final String RIDEBEHAVIOR = "ridebehavior";

    public static final String COMMFAULT = "commfault";
    public static final String CTRLVERIFYFAIL = "ctrlverifyfail";
    public static final String BIKEPROFILE = "bikeprofile";
    public static final String USERPROFILE = "userprofile";
    public static final String SECURITYDEVICE = "securitydevice";
}
