/*
 * Builds the body of one conversion report and, through the public constructor, checks stored
 * launch state to send activation or retention reports as a side effect. The enum gives the
 * conversion_type string, the constructor stamps times, app version and package name, and toString
 * turns the fields into the text that BuryingPoint signs and posts. SPUtils holds the launch time
 * recorded after a successful activation and flags for retention reports that succeeded, and later
 * constructions read both.
 */
package com.meltevia.layagame.modulebase.Utils;

import android.app.Activity;
import android.util.Log;

/**
 * Desc   :上报参数Body
 */

public class BuryPointBody {
    /**
     * Only the value string of each constant goes into the body, through getValue; for unknow that
     * string is "UNKNOW".
     */
    public enum ConversionType {
        activate("activate", "激活", "用户首次打开 app"),
        register("register", "注册", "用户产生注册行为"),
        retain("retain", "次留", "用户激活后次日内打开"),
        login("login", "登录", "用户完成登陆行为"),
        threeDayRetain("threeDayRetain", "3日留存", "用户在激活后3天内打开APP"),
        sevenDayRetain("sevenDayRetain", "7日留存", "用户在激活后7天内打开APP"),
        lottery("lottery", "抽奖", "用户点击抽奖按钮"),
        reEngage("reEngage", "用户唤醒", "打开app"),
        keyAction("keyAction", "关键行为", "用户关键行为"),
        unknow("UNKNOW", "未知", "未知");

        private final String value;
        private final String name;
        private final String desc;

        ConversionType(String value, String name, String desc) {
            this.value = value;
            this.name = name;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }
    }

    private String conversion_type;
    private String callback;
    private String timestamp;
    private String conversion_time;//转化发生时间戳
    private String app_version;
    private String app_packagename;

    /**
     * Each body built here runs the launch checks, so creating a report of any type can also send
     * an activation or retention report.
     */
    public BuryPointBody(Activity activity, ConversionType conversion_type, String callback) {
        this(activity, conversion_type, callback, true);
    }

    /**
     * The bodies of the activate and retention reports are built with checkLaunch false, so they
     * do not run the launch-state checks again.
     */
    private BuryPointBody(Activity activity, ConversionType conversion_type, String callback, boolean checkLaunch) {
        // The two time fields come from separate clock reads, so they can differ by a millisecond.
        this.conversion_type = conversion_type.getValue();
        this.callback = callback;
        this.timestamp = System.currentTimeMillis() + "";
        this.conversion_time = System.currentTimeMillis() + "";
        this.app_version = WindowHelper.getAppVersionName(activity);//获取的时对外的版本号 比如 1.0.1
        try {
            // If the lookup throws, the package name stays null and toString writes it as 'null'.
            this.app_packagename = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
        } catch (Exception e) {
            this.app_packagename = null;
        }
        // Nested bodies pass false here; without this return each nested body would run the same
        // checks and build another nested body, recursing without end.
        if (!checkLaunch) {
            return;
        }
        /**----------- 判断是否首次进入此游戏--------*/
        Long lastLaunchTime = (Long) SPUtils.get(activity, "", 0l);
        // Activation is tried whenever the lookup gives null, so a failed activation is sent again
        // on a later construction.
        if (lastLaunchTime == null) {
            Log.d(BuryingPoint.TAG, "BuryPointBody: 当前用户第一次进入游戏，开始激活,将时间戳放入");
            BuryPointBody activate_type = new BuryPointBody(activity, ConversionType.activate, "", false);
            BuryingPoint.Request(activate_type, new HttpRequestHelper.HttpRequestCallback() {
                @Override
                public void onSuccess(String result) {
                    Log.d(BuryingPoint.TAG, "onSuccess: " + result);
                    // Recording the launch time only on success keeps the branch above active
                    // until the server accepts an activation.
                    SPUtils.put(activity, "", System.currentTimeMillis());
                }

                @Override
                public void onFailure(Exception error) {
                    Log.d(BuryingPoint.TAG, "onFailure: " + error.getMessage());
                }
            });
        } else {
            /**----------- 判断是否为非首次游戏--------*/
            if (SPUtils.get(activity, ConversionType.retain.getValue(), false) == null) {
                long nowLaunchTime = System.currentTimeMillis();
                long days = WindowHelper.getDaysDifference(lastLaunchTime, nowLaunchTime);
                // The difference must be exactly 1: if getDaysDifference returns 2, no next-day
                // report is ever sent for this install.
                if (days == 1) {
                    BuryPointBody retain_type = new BuryPointBody(activity, ConversionType.retain, "", false);
                    BuryingPoint.Request(retain_type, new HttpRequestHelper.HttpRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(BuryingPoint.TAG, "onSuccess: " + result);
                            SPUtils.put(activity, ConversionType.retain.getValue(), true);
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(BuryingPoint.TAG, "onFailure: " + error.getMessage());
                        }
                    });
                }
            }
            // Same pattern as the next-day check, with its own flag so each retention report is
            // tracked on its own.
            if (SPUtils.get(activity, ConversionType.threeDayRetain.getValue(), false) == null) {
                long nowLaunchTime = System.currentTimeMillis();
                long days = WindowHelper.getDaysDifference(lastLaunchTime, nowLaunchTime);
                if (days == 3) {
                    BuryPointBody retain_type = new BuryPointBody(activity, ConversionType.threeDayRetain, "", false);
                    BuryingPoint.Request(retain_type, new HttpRequestHelper.HttpRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(BuryingPoint.TAG, "onSuccess: " + result);
                            SPUtils.put(activity, ConversionType.threeDayRetain.getValue(), true);
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(BuryingPoint.TAG, "onFailure: " + error.getMessage());
                        }
                    });
                }
            }

            // With a difference of 5, neither the 3-day nor the 7-day branch fires; only the exact
            // values 3 and 7 trigger a report.
            if (SPUtils.get(activity, ConversionType.sevenDayRetain.getValue(), false) == null) {
                long nowLaunchTime = System.currentTimeMillis();
                long days = WindowHelper.getDaysDifference(lastLaunchTime, nowLaunchTime);
                if (days == 7) {
                    BuryPointBody retain_type = new BuryPointBody(activity, ConversionType.sevenDayRetain, "", false);
                    BuryingPoint.Request(retain_type, new HttpRequestHelper.HttpRequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            Log.d(BuryingPoint.TAG, "onSuccess: " + result);
                            SPUtils.put(activity, ConversionType.sevenDayRetain.getValue(), true);
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(BuryingPoint.TAG, "onFailure: " + error.getMessage());
                        }
                    });
                }
            }
        }
    }

    @Override
    public String toString() {
        // This string is both the signed content and the posted body, for example
        // {conversion_type='retain', callback='', ...}.
        return "{" +
                "conversion_type='" + conversion_type + '\'' +
                ", callback='" + callback + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", conversion_time='" + conversion_time + '\'' +
                ", app_version='" + app_version + '\'' +
                ", app_packagename='" + app_packagename + '\'' +
                '}';
    }
}
