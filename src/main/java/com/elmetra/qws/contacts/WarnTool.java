/*
 * Turns incoming push messages about bikes into local broadcasts, system notifications, warning
 * screens and saved message records. handleMessage parses the JSON into a WarnInfo and drops it
 * unless it belongs to the logged-in user, or it has no user id but does have a message id. It
 * then branches on errCode and finally, for msgtype 1 or 2, saves the message through MessageDao,
 * raises the unread count and broadcasts it. Several branches send an HTTP request first and act
 * only in its callback, so those effects happen later. WarnInfo is the Serializable payload that
 * the notification intents and screens carry.
 */
package com.elmetra.qws.contacts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.BindStateActivity;
import com.elmetra.qws.activity.DeviceUpgradeActivity;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.activity.MessageActivity;
import com.elmetra.qws.activity.NotifyReceiveActivity;
import com.elmetra.qws.activity.TransActivity;
import com.elmetra.qws.activity.WarningActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.BikeStatusEvent;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.BindApplyEvent;
import com.elmetra.qws.event.DevInfoEvent;
import com.elmetra.qws.event.InsureStatusEvent;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.event.OtaEvent;
import com.elmetra.qws.event.PlainEvent;
import com.elmetra.qws.event.RemoteControlEvent;
import com.elmetra.qws.event.ValueEvent;
import com.elmetra.qws.model.BindebModel;
import com.elmetra.qws.model.MessageModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.location.CarLocsModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.receiver.NotifyReceive;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WarnTool {
    
    /**
     * Value of handleMessage's action argument that makes it parse with the WarnInfo(String)
     * constructor; unbindBike also passes it as the BikeUnbindEvent mode.
     */
    public static final int MODE_SINGLE = 1;
    
    /**
     * Any action other than MODE_SINGLE takes the empty-constructor-plus-parseJsonUpdate path,
     * which reads the same keys into the same fields.
     */
    public static final int MODE_MULTI = 2;
    
    private static final String TAG = "WarnTool";
    
    /**
     * Used for HTTP calls, AppStorage, screen launches and building intents; it is held for the
     * object's lifetime.
     */
    private Context context;
    
    /**
     * Application instance used for HTTP singletons, ResultV2.isSuccess checks and the bound-bike
     * list.
     */
    private BoltApplication app;

    /**
     * Stores the MessageModel built from a message that has a message id, at the end of
     * handleMessage.
     */
    private MessageDao messageDao;

    /**
     * Supplies the alert type (1, 2 or 3 per the comment in handleMessage) for the codes handled
     * in the default branch.
     */
    private SettingsManager warnRules;
    
    /**
     * The application context must be a BoltApplication, or the casts throw ClassCastException.
     */
    public WarnTool(Context context) {
        this.context = context;
        this.app = (BoltApplication) context.getApplicationContext();
        this.warnRules = ((BoltApplication) context.getApplicationContext()).getSettingsManager();
        messageDao = new MessageDao(context);
    }
    
    /**
     * Runs for code 62 when addval is "1". It reloads the bike list, and only on a successful
     * result it broadcasts the unbind and the grant events. The main-dialog event with value 2 is
     * added only when UserInfoStorage still reports the bike through hasBindBike.
     */
    private void unbindBike(final int bikeId) {
        HttpMethods.getInstance(app).getBikeList(new HttpListener() {
            
            @Override
            public void onResult(String result) {
                ResultV2 rev = new ResultV2(result);
                if (rev.isSuccess(app)) {
                    LocalBroadcast.getInstance().sendWithParam("action_bike_un_bind", new BikeUnbindEvent(MODE_SINGLE, bikeId));
                    LocalBroadcast.getInstance().send("action_grant_sucess");
                    if (UserInfoStorage.getInstance().hasBindBike(bikeId)) {
                        LocalBroadcast.getInstance().sendWithParam("action_main_dialog", new ValueEvent(2, bikeId));
                    }
                }
            }
            
            @Override
            public void onPrepare() {
            }
        });
    }
    
    /**
     * Sends the broadcast only after a bike-list request succeeds, so receivers run once that
     * request has completed. The full list is loaded when bikeId is 0 or negative, and one bike
     * otherwise. For example, codes 41 and 42 pass -1 and a null param, so they load the whole
     * list and send a bare action_grant_sucess.
     */
    private void broadcastAfterQuery(final int bikeId, final String action, final LocalBroadcast.BroadcastParam param) {
        HttpListener listener = new HttpListener() {
            
            @Override
            public void onResult(String result) {
                ResultV2 rev = new ResultV2(result);
                if (rev.isSuccess(app)) {
                    // The cast relies on the code 22 branch, the only caller using this action,
                    // passing a DevInfoEvent. The name is filled in only when a stored
                    // BikeInfoModel exists for the bike.
                    if ("action_dev_info".equals(action)) {
                        BikeInfoModel model = UserInfoStorage.getInstance().getBikeInfo(bikeId);
                        if (model != null) {
                            ((DevInfoEvent) param).setName(model.name);
                        }
                    }
                    LocalBroadcast.getInstance().sendWithParam(action, param);
                }
            }
            
            @Override
            public void onPrepare() {
            }
        };
        // WarnInfo.getBikeId returns 0 for a devid it cannot use, so such messages also fall back
        // to the full list.
        if (bikeId <= 0) {
            HttpMethods.getInstance(app).getBikeList(listener);
        } else {
            HttpMethods.getInstance(app).getBikeListForId(bikeId, listener);
        }
    }
    
    /**
     * Used for codes 02 and 03. It queries the bike's location and, on success, broadcasts the ACC
     * state taken from the first runtime entry only; further entries are ignored.
     */
    private void refreshAcc(final WarnInfo info) {
        HttpMethods.getInstance(app).queryBikeLocationById(info.getBikeId(), new HttpListener() {
            
            @Override
            public void onResult(String result) {
                ResultV2 rev = new ResultV2(result);
                if (rev.isSuccess(app)) {
                    CarLocsModel model = JsonUtils.parseJsonObject(rev.getData(), CarLocsModel.class);
                    if (model.size() > 0) {
                        LocalBroadcast.getInstance().sendWithParam("action_acc", new BikeStatusEvent(model.runtime[0].bike_id, model.runtime[0].isAccOpened()));
                    }
                }
            }
            
            @Override
            public void onPrepare() {
            }
        });
        
    }
    
    /**
     * 付费服务提醒
     * */
    private void sendPayServer(final WarnInfo info) {
    	// Takes the bike id from DecimalUtils.parseBikeId on the raw devid, not from getBikeId.
    	// The action_pay_server broadcast fires whenever any result arrives, with no isSuccess
    	// check.
    	HttpMethods.getInstance(context).getBikeListForId(DecimalUtils.parseBikeId(info.getDevId()), new HttpListener() {
			
			@Override
			public void onResult(String result) {
				LocalBroadcast.getInstance().sendWithParam("action_pay_server", new PlainEvent());
			}
			
			@Override
			public void onPrepare() {
			}
		});
    }
    
    /**
     * 购买车险成功通知
     * */
    private void notifyInsureBought() {
        // The broadcast goes out at once, before either request returns; both listeners below
        // ignore their results.
        LocalBroadcast.getInstance().sendWithParam("action_buy_insure2", null);
        //更新用户信息
    	HttpMethods.getInstance(context).getUserInfo(new HttpListener() {
			public void onPrepare() {
			}
			
			public void onResult(String result) {
			}
		});
    	//更新车险状态
    	HttpMethods.getInstance(context).getInsuranceOrderByStatus(InsureStatusEvent.getStatusCodes(), new HttpListener() {
			public void onPrepare() {
			}
			
			public void onResult(String result) {
			}
		});
    }
    
    /**
     * Runs the whole pipeline for one push message and throws JSONException when msg is not a JSON
     * object. showBroadcast starts true only for messages with a message id. Most branches copy it
     * into showNotification to ask for the generic system notification at the end. The ACC branch
     * clears it after showing its own alert, so the generic notification is not added on top.
     */
    public void handleMessage(int action, String msg) throws JSONException {
        UserInfoModel loginUser = UserInfoStorage.getInstance().getUserInfo();
        // Without a logged-in user the message is dropped before parsing, so it is neither shown
        // nor saved.
        if (loginUser == null) {
            return;
        }
        boolean showBroadcast, showNotification;
        showBroadcast = showNotification = false;
        
        WarnInfo info = action == MODE_SINGLE ? new WarnInfo(msg) : new WarnInfo();
        
        if (action != MODE_SINGLE) {
            info.parseJsonUpdate(msg);
        }
        
        MessageModel messageModel = null;
        // hasMsgId is false for an empty id or "0". Only messages with a real id get a
        // MessageModel, so only they can be saved at the end.
        if(info.hasMsgId()) {
        	messageModel = new MessageModel(info);
        	showBroadcast = true;
        }
        
        /***************** 不是当前登录账号的消息不做处理 *****************************/
        int user1 = loginUser.getUser_info().getUser_id();
        int user2 = info.getUserId();
        // optInt yields 0 when userid is missing. For example, with user 57 logged in, userid 0
        // plus a message id is kept and saved under 57. Userid 0 without a message id, or userid
        // 88, makes the method return with nothing done.
        if (user1 != user2) {
	        if (user2 == 0 && messageModel != null) {//以当前用户保存为准
	        	messageModel.setUserid(user1);
	        } else {
	        	return;
        	}
        }
        // The explicit codes are tested first in this order. Anything unmatched reaches the final
        // else, which needs a stored bike and an alert type. MSG_10_ALT and MSG_20_ALT hold the
        // same strings as MSG_10 and MSG_20, so only the latter names are needed here.
        String errCode = info.getErrCode();
        if (WarnInfo.MSG_71.equals(errCode)) {
            sendPayServer(info);
            // Codes 71 and 72 show no alert of their own and rely on the generic notification when
            // the message has an id.
            showNotification = showBroadcast;
        } else if(WarnInfo.MSG_72.equals(errCode)) {
            notifyInsureBought();
            showNotification = showBroadcast;
        }else if (WarnInfo.MSG_22.equals(errCode)) {
            // Code 22 only broadcasts device info after the one-bike query; showNotification stays
            // false.
            broadcastAfterQuery(info.getBikeId(), "action_dev_info", new DevInfoEvent(info.getBikeId()));
        } else if (WarnInfo.MSG_43.equals(errCode)) {
            // Codes 43 and 23 behave the same: the warning is shown through MainActivity once the
            // bike-list request returns, whether or not it succeeded.
            HttpMethods.getInstance(app).getBikeList(new HttpListener() {
                
                @Override
                public void onResult(String result) {
                    MainActivity.showWarnInfo(context, info);
                }
                
                @Override
                public void onPrepare() {
                }
            });
        } else if (WarnInfo.MSG_23.equals(errCode)) {
            HttpMethods.getInstance(app).getBikeList(new HttpListener() {
                
                @Override
                public void onResult(String result) {
                    MainActivity.showWarnInfo(context, info);
                }
                
                @Override
                public void onPrepare() {
                }
            });
        } else if (WarnInfo.MSG_41.equals(errCode)) {
            broadcastAfterQuery(-1, "action_grant_sucess", null);
            showNotification = showBroadcast;
        } else if (WarnInfo.MSG_42.equals(errCode)) {
            broadcastAfterQuery(-1, "action_grant_sucess", null);
            // The fixed state string is wrapped into a ResultV2 for BindStateActivity. The bound
            // bike is removed from the application's list before the screen opens; with no bound
            // record, only the grant broadcast happens.
            ResultV2 rev = new ResultV2(String.format("{'state':'%s'}", "33"));
            BindebModel model = app.getBoundBike(info.getBikeId());
            if (model != null) {
                app.removeBoundBike(model);
                BindStateActivity.startForBind(context, rev, model, info.msgId);
            }
        } else if (WarnInfo.MSG_61.equals(errCode)) {
            // Code 61 broadcasts the request, opens the bind-apply screen and plays the default
            // sound, all synchronously.
            LocalBroadcast.getInstance().sendWithParam("BindApplyEvent", new BindApplyEvent(info.getBikeId()));
            TransActivity.startBindApply(context, info);
            AppUtil.playDefaultNotificationSound(app);
        } else if (WarnInfo.MSG_62.equals(errCode)) {
            TransActivity.startUnbindConfirm(context, info);
            // The unbind-confirm screen always opens, but the bike list is reloaded and unbind
            // events sent only when addval is exactly "1".
            if ("1".equals(info.getAddValAlt())) {
                this.unbindBike(info.getBikeId());
            }
        } else if (WarnInfo.MSG_63.equals(errCode)) {
            LoginManager.showNotice(context, info);
        } else if (WarnInfo.MSG_99.equals(errCode)) {
        	TransActivity.startCloseWarn(context, info);
        } else if (WarnInfo.MSG_111.equals(errCode)) {
        	TransActivity.startPictureWarn(context, info);
        } else if (WarnInfo.MSG_110.equals(errCode)) {
        	TransActivity.startHomeLocWarn(context, info);
        } else if (WarnInfo.MSG_13.equals(errCode) || WarnInfo.MSG_20.equals(errCode)) {
            // Codes 13 and 20 use DecimalUtils.parseBikeId. The location query, and the
            // remote-control broadcast after a successful reply, happen only for a positive id.
            // showNotification is set either way.
            int bikeid = DecimalUtils.parseBikeId(info.getDevId());
            if (bikeid > 0) {
	            HttpMethods.getInstance(context).queryBikeLocation(new int[] { bikeid }, new HttpListener() {
	                
	                @Override
	                public void onResult(String result) {
	                    ResultV2 rev = new ResultV2(result);
	                    if (rev.isSuccess(context)) {
	                        LocalBroadcast.getInstance().sendWithParam("RemoteControlAction", new RemoteControlEvent(info));
	                    }
	                }
	                
	                @Override
	                public void onPrepare() {
	                }
	            });
            }
            showNotification = showBroadcast;
        } else if (WarnInfo.MSG_14.equals(errCode)) {
            // A known bike gets its own notification with type Integer.MAX_VALUE; an unknown one
            // falls back to the generic notification.
            if (UserInfoStorage.getInstance().getBikeInfo(info.getBikeId()) != null) {
                showNotify(info.getDevId(), Integer.MAX_VALUE, R.drawable.ic_launcher, R.drawable.ic_launcher, info);
            } else {
                showNotification = showBroadcast;
            }
        } else if (WarnInfo.MSG_98.equals(errCode)) {
            AppStorage as = AppStorage.getInstance(context);
            // All three checks must hold: the test is started, its type is action_app_test, and
            // the bike id matches. Otherwise code 98 does nothing.
            if(as.isAppTestStarted() && "action_app_test".equals(as.getAppTestType()) && info.getBikeId() == as.getAppTestBikeId()) {
                this.showWarningActivity(R.drawable.ic_warn_app_test, info);
            }
        }else if(WarnInfo.MSG_112.equals(errCode)) {
            // The OTA screen opens at once, while the OTAEvent broadcast waits for the one-bike
            // query, so the screen is already open when it arrives.
            broadcastAfterQuery(info.getBikeId(), "OTAEvent", new OtaEvent(info.getBikeId(), errCode));
           TransActivity.startOtaWarn(context, info);
        } else if(WarnInfo.MSG_113.equals(errCode) || WarnInfo.MSG_114.equals(errCode) || WarnInfo.MSG_115.equals(errCode)) {
            // Codes 113–115 broadcast immediately and open the OTA screen only when
            // DeviceUpgradeActivity reports it is not resumed.
            LocalBroadcast.getInstance().sendWithParam("OTAEvent", new OtaEvent(info.getBikeId(), errCode));
            if(!DeviceUpgradeActivity.isUpgradeResumed()) {
                TransActivity.startOtaWarn(context, info);
            }
        } else {
            // Every remaining code requires a stored BikeInfoModel. Without one it only qualifies
            // for the generic notification.
            BikeInfoModel bi = UserInfoStorage.getInstance().getBikeInfo(info.getBikeId());
            if (bi != null) {
            	// 1: 忽略, 2: 通知栏提醒, 3: 弹窗提醒
            	int alertType = warnRules.resolveIconType(info);
                // For example, code "02" with addval "0" alerts. Code "03" with addval "1" on a
                // bike that is not lost stays silent. Code "03" on a lost bike alerts whatever
                // addval holds. An alert type of 1 always stays silent.
                if (WarnInfo.MSG_02.equals(errCode) || WarnInfo.MSG_03.equals(errCode)) {
                	this.refreshAcc(info);
                	boolean isLost = bi.isLostCar();
                	if (alertType != 1 && ("0".equals(info.getAddValAlt()) || isLost) && (WarnInfo.MSG_02.equals(errCode) || isLost)) {
                        switch (alertType) {
                        case 2:
                            showNotify(info.getDevId(), 3, R.drawable.ic_warn_acc, R.drawable.ic_warn_acc_small, info);
                            // Clearing showBroadcast matters because codes 02 and 03 then reach
                            // the final else of the chain below. That else copies the cleared
                            // value, so no generic notification repeats this alert.
                            showBroadcast = false;
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_acc, info);
                            showBroadcast = false;
                            break;
                        default:
                            break;
                        }
                    }
                	// This location query runs whether or not an alert was shown. It is keyed on
                	// parseBikeId of the raw devid and broadcasts the remote-control event on
                	// success.
                	String bikeIds = info.getDevId();
                	if(!TextUtils.isEmpty(bikeIds)) {
                    	HttpMethods.getInstance(context).queryBikeLocation(new int[]{DecimalUtils.parseBikeId(bikeIds)}, new HttpListener() {
							
							public void onPrepare() {}
							
							public void onResult(String result) {
								ResultV2 rev = new ResultV2(result);
			                    if (rev.isSuccess(context)) {
			                        LocalBroadcast.getInstance().sendWithParam("RemoteControlAction", new RemoteControlEvent(info));
			                    }
							}
						});
                    }

                }
                // Alert type 2 posts a notification and 3 opens the warning screen. Any other
                // value, including unlisted codes, falls back to the generic notification. Type 1
                // lands in the outer else below.
                if (alertType != 1) {
                    if (WarnInfo.MSG_01.equals(errCode)) {
                        switch (alertType) {
	                        case 2:
	                            // The second argument is passed to NotificationHelper as the type
	                            // and stored in the intents' "param" extra.
	                            showNotify(info.getDevId(), 0, R.drawable.ic_warn_vibration_notify, R.drawable.ic_warn_vibration_small, info);
	                            break;
	                        case 3:
	                            showWarningActivity(R.drawable.ic_warn_vibration, info);
	                            break;
	                        default:
	                            // Reached for alert types other than 1, 2 and 3.
	                            showNotification = showBroadcast;
	                            break;
                        }
                    } else if (WarnInfo.MSG_06.equals(errCode)) {
                        switch (alertType) {
	                        case 2:
	                            showNotify(info.getDevId(), 1, R.drawable.ic_warn_battery_small, R.drawable.ic_warn_battery_small, info);
	                            break;
	                        case 3:
	                            showWarningActivity(R.drawable.ic_warn_battery, info);
	                            break;
	                        default:
	                            showNotification = showBroadcast;
	                            break;
                        }
                    } else if (WarnInfo.MSG_04.equals(errCode) || WarnInfo.MSG_05.equals(errCode)) {
                        switch (alertType) {
	                        case 2:
	                            // Codes 04 and 05 share one type and one set of icons.
	                            showNotify(info.getDevId(), 2, R.drawable.ic_warn_remove_battery_small, R.drawable.ic_warn_remove_battery_small, info);
	                            break;
	                        case 3:
	                            showWarningActivity(R.drawable.ic_warn_remove_battery, info);
	                            break;
	                        default:
	                            showNotification = showBroadcast;
	                            break;
                        }
                    } else if(info.isCode08Or19()) {
                        switch (alertType) {
                        case 2:
                            // Type 3 is shared with the ACC alert for codes 02 and 03.
                            showNotify(info.getDevId(), 3, R.drawable.ic_warn_illegal_small, R.drawable.ic_warn_illegal_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_illegal, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    } else if(info.isCode07()) {
                        switch (alertType) {
                        case 2:
                            // Codes 07, 09 and 10 all post type 4 with the same icons and screen,
                            // so they differ only in the text WarnInfo carries.
                            showNotify(info.getDevId(), 4, R.drawable.ic_warn_dtc_small, R.drawable.ic_warn_dtc_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_dtc, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }else if(info.isCode09()) {
                        switch (alertType) {
                        case 2:
                            showNotify(info.getDevId(), 4, R.drawable.ic_warn_dtc_small, R.drawable.ic_warn_dtc_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_dtc, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }else if(WarnInfo.MSG_10.equals(errCode)) {
                        switch (alertType) {
                        case 2:
                            showNotify(info.getDevId(), 4, R.drawable.ic_warn_dtc_small, R.drawable.ic_warn_dtc_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_dtc, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }else if(WarnInfo.MSG_11.equals(errCode)) {
                        switch (alertType) {
                        case 2:
                            // Code 11 uses type 5 and code 12 uses type 6.
                            showNotify(info.getDevId(), 5, R.drawable.ic_warn_removed_alarm_small,R.drawable.ic_warn_removed_alarm_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_removed_alarm, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }else if(WarnInfo.MSG_12.equals(errCode)) {
                        switch (alertType) {
                        case 2:
                            showNotify(info.getDevId(), 6, R.drawable.ic_warn_switch_illegal_open_small,R.drawable.ic_warn_switch_illegal_open_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_switch_illegal_open, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }else if(info.isCode15()) {
                        switch (alertType) {
                        case 2:
                            // Code 15 uses Integer.MAX_VALUE-2, unlike MAX_VALUE for code 14 and
                            // MAX_VALUE-3 for the generic notification at the end.
                            showNotify(info.getDevId(), Integer.MAX_VALUE-2, R.drawable.ic_warn_sos_small,R.drawable.ic_warn_sos_small, info);
                            break;
                        case 3:
                            showWarningActivity(R.drawable.ic_warn_sos, info);
                            break;
                        default:
                            showNotification = showBroadcast;
                            break;
                        }
                    }
                    else {
                        showNotification = showBroadcast;
                    }
                } else {
                    // Even when the alert type says to ignore it, a message with an id still gets
                    // the generic notification below.
                    showNotification = showBroadcast;
                }
               
            } else {
                showNotification = showBroadcast;
            }
        }
        
        // Only msgtype 1 or 2 is shown and stored; other types leave nothing behind even if a
        // MessageModel was built.
        if (messageModel != null && (messageModel.msgtype == 1 || messageModel.msgtype == 2)) {

            // 需要发送系统通知的code
            if (showNotification && !MessageActivity.isForeground) {
                // While MessageActivity is in the foreground, both the notification and the unread
                // increment are skipped.
                this.showCustomNotify(info.getDevId(), Integer.MAX_VALUE - 3, R.drawable.ic_launcher, R.drawable.ic_launcher, info);
            }
            try {
                messageDao.save(messageModel);
                if (!MessageActivity.isForeground) {
                    AppStorage.getInstance(context).incrementNewMessages(loginUser.getUser_info().getUser_id());
                }
                // The count is read back after any increment, so the event carries the unread
                // total including this message.
                LocalBroadcast.getInstance().sendWithParam("action_message", new MessageEvent(AppStorage.getInstance(context).getNewMessages(loginUser.getUser_info().getUser_id()), messageModel));
                
            } catch (com.b.a.d.b e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds a broadcast intent to NotifyReceive and an activity intent to NotifyReceiveActivity,
     * each carrying the type and the serialized WarnInfo. It uses the plain title as both title
     * lines and the plain description as text.
     */
    private void showNotify(String bikeIds, int type, int iconId, int statusIconId, WarnInfo info) {
        BoltLogger.debug(TAG, "showNotify");
        Intent intent = new Intent();
        intent.setClass(context, NotifyReceive.class);
        intent.putExtra("param", type);
        intent.putExtra("param_warn", info);
        // Extras are not part of PendingIntent identity, so each call uses its own request code
        // to keep a separate PendingIntent holding this info.
        int requestCode = (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Two calls within one millisecond therefore share one intent holding the
        // later info. The int cast keeps only the low 32 bits of the time, which is still a valid
        // code.
        PendingIntent pt = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Intent noint = new Intent();
        noint.setClass(context, NotifyReceiveActivity.class);
        noint.putExtra("param", type);
        noint.putExtra("param_warn", info);
        // Reusing the same request code does not clash with pt, because activity and broadcast
        // PendingIntents are kept apart.
        PendingIntent pn = PendingIntent.getActivity(context, requestCode, noint, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationHelper.getInstance(context).show(bikeIds, type, iconId, statusIconId, info.getTitle(), info.getTitle(), info.getDescription(), pn, pt);
        AppStorage.getInstance(context).saveWarnRemindTime();
    }
    
    /**
     * Identical to showNotify except for the text: it prefers the message-centre title and
     * description, falling back to the plain ones. handleMessage calls it only for the generic
     * notification.
     */
    private void showCustomNotify(String bikeIds, int type, int iconId, int statusIconId, WarnInfo info) {
        BoltLogger.debug(TAG, "showNotify");
        Intent intent = new Intent();
        intent.setClass(context, NotifyReceive.class);
        intent.putExtra("param", type);
        intent.putExtra("param_warn", info);
        // Its own request code keeps a separate PendingIntent holding this info, as in showNotify.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pt = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Intent noint = new Intent();
        noint.setClass(context, NotifyReceiveActivity.class);
        noint.putExtra("param", type);
        noint.putExtra("param_warn", info);
        PendingIntent pn = PendingIntent.getActivity(context, requestCode, noint, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationHelper.getInstance(context).show(bikeIds, type, iconId, statusIconId, info.getNotifyTitle(), info.getNotifyTitle(), info.getNotifyDesc(), pn, pt);
        AppStorage.getInstance(context).saveWarnRemindTime();
    }
    
    /**
     * Passes the application instance to WarningActivity and records the remind time, as the two
     * notification paths do.
     */
    private void showWarningActivity(int iconId, WarnInfo info) {
        BoltLogger.debug(TAG, "showActivity");
        WarningActivity.showWarning(app, info, iconId);
        AppStorage.getInstance(context).saveWarnRemindTime();
    }
    
    /**
     * Parsed form of one push message. It is Serializable so it can travel in the "param_warn"
     * extra and be handed to screens. errCode selects the handling in handleMessage; devid gives
     * the bike; addval holds a code-specific extra value.
     */
    public static class WarnInfo implements Serializable {
        private static final long serialVersionUID = -9016150303539855367L;
        
        /**
         * After JSON parsing these are never null: missing keys become empty strings. The
         * hand-built constructors leave most of them null.
         */
        private String title, description, custTitle, custDesc, errCode, devId, addVal, page;
        
        public String msgId, mcTitle, mcDesc, mcUrl;
        
        public long mcTs;
        
        private int userId, action;
        
        public int msgType;
        
        public static final String MSG_01 = "01";// 震动警报
        
        public static final String MSG_02 = "02";
        
        public static final String MSG_03 = "03";
        
        public static final String MSG_04 = "04";// 拔电池警报
        
        public static final String MSG_05 = "05";// 断电池警报
        
        public static final String MSG_06 = "06";// 电池电量低警报
        
        public static final String MSG_07 = "07";// 故障码警报
        
        public static final String MSG_08 = "08";
        
        public static final String MSG_09 = "09";
        
        public static final String MSG_10 = "10";
        
        /**
         * Same value as MSG_10, so comparing against either matches the same code.
         */
        public static final String MSG_10_ALT = "10";
        
        public static final String MSG_11 = "11";// 车锁拆卸警报
        
        public static final String MSG_12 = "12";// 非法开钥匙警报
        
        public static final String MSG_13 = "13";
        
        public static final String MSG_14 = "14";
        
        public static final String MSG_15 = "15";// SOS
        
        public static final String MSG_16 = "16";
        
        public static final String MSG_17 = "17";
        
        public static final String MSG_18 = "18";
        
        public static final String MSG_19 = "19";
        
        /**
         * Same value as MSG_20.
         */
        public static final String MSG_20_ALT = "20";
        
        public static final String MSG_20 = "20";
        
        public static final String MSG_22 = "22";
        
        public static final String MSG_23 = "23";
        
        public static final String MSG_41 = "41";
        
        public static final String MSG_42 = "42";
        
        public static final String MSG_43 = "43";
        
        public static final String MSG_30 = "30";
        
        public static final String MSG_50 = "50";
        
        public static final String MSG_51 = "51";
        
        public static final String MSG_61 = "61";// (请求)绑定通知
        
        public static final String MSG_62 = "62";// (请求)解绑通知
        
        public static final String MSG_63 = "63";// (请求)登录通知
        
        public static final String MSG_71 = "71";// 欠费通知
        
        public static final String MSG_72 = "72";// 车险购买通知
        
        public static final String MSG_112 = "112";// OTA START
        
        public static final String MSG_113 = "113";// OTA
        
        public static final String MSG_114 = "114";// OTA
        
        public static final String MSG_115 = "115";// OTA
        
        public static final String MSG_98 = "98";// APP本地测试请求
        
        public static final String MSG_99 = "99";// 关闭硬弹窗
        
        public static final String MSG_110 = "110";
        
        public static final String MSG_111 = "111";
        
        public static final String MSG_1 = "1";
        
        public static final String MSG_0 = "0";
        
        /**
         * Missing keys default to "" for strings, 0 for userid and mcts, and -1 for action and
         * msgtype. A userid of 0 is what handleMessage treats as having no user. The error code
         * key is "errCode", unlike the lower-case keys around it.
         */
        public WarnInfo(String msg) throws JSONException {
            JSONObject json = new JSONObject(msg);
            this.title = json.optString("title");
            this.description = json.optString("description");
            this.custTitle = json.optString("custtitle");
            this.custDesc = json.optString("custdesc");
            this.userId = json.optInt("userid");
            this.devId = json.optString("devid");
            this.errCode = json.optString("errCode");
            this.addVal = json.optString("addval");
            this.action = json.optInt("action", -1);
            this.page = json.optString("page");
            this.msgId = json.optString("msgid");
            this.msgType = json.optInt("msgtype",-1);
            this.mcTitle = json.optString("mctitle");//messageCenterTitle
            this.mcDesc = json.optString("mcdesc");//messageCenterDescription
            this.mcUrl = json.optString("mcurl");
            this.mcTs = json.optLong("mcts", 0);//messageCenterCreateTimestamp
            
        }
        
        /**
         * Leaves every field null or zero; handleMessage fills it right after through
         * parseJsonUpdate.
         */
        public WarnInfo() {
            
        }
        
        /** 绑定车辆请求消息 */
        public WarnInfo(String nickname, String phone, String description, int userId, int bikeId) {
            // Packs the requester details and bike id into addVal as JSON and turns the
            // description, read as a "yyyy-MM-dd HH:mm" time, into seconds in mcTs. addVal is set
            // before the date is parsed, so a description that fails to parse leaves addVal filled
            // and mcTs at 0. errCode stays null, so every isCode check is false.
            try {
                JSONObject obj = new JSONObject();
                obj.put("nickname", nickname);
                obj.put("phone", phone);
                obj.put("devid", bikeId);
                obj.put("requestor", userId);
                this.addVal = obj.toString();
                this.mcTs = DateUtils.parseDate(description,"yyyy-MM-dd HH:mm").getTime()/1000;
            } catch (Exception e) {
            
            }
            
        }
        
        /** 本地消息 */
        public WarnInfo(String custTitle, String custDesc) {
            // Only the custom texts are set; errCode, devid and the message id stay null, so
            // hasMsgId is false.
            this.custTitle = custTitle;
            this.custDesc = custDesc;
        }
        
        /** 页面跳转消息 */
        public WarnInfo(int target, String devId) {
            // Targets 1 to 6 set action 1, a page name and the devid. Any other target leaves page
            // and devid null and action 0, unlike the -1 the JSON path uses when action is
            // missing.
            if(target == 1) {
                this.action = 1;
                this.page = "home";
                this.devId = devId;
            } else if(target == 2) {
                this.action = 1;
                this.page = "biketrace";
                this.devId = devId;
            } else if(target == 3) {
                this.action = 1;
                this.page = "bikeusagereport";
                this.devId = devId;
            } else if(target == 4) {
                this.action = 1;
                this.page = "servicestatus";
                this.devId = devId;
            } else if(target == 5) {
                this.action = 1;
                this.page = "securitysetting";
                this.devId = devId;
            } else if(target == 6) {
                this.action = 1;
                this.page = "my";
                this.devId = devId;
            }
        }
        
        /**
         * Overwrites every JSON-backed field, so a key missing from msg clears an earlier value to
         * "" or its default rather than keeping it.
         */
        public void parseJsonUpdate(String msg) throws JSONException {
            JSONObject json = new JSONObject(msg);
            this.errCode = json.optString("errCode");
            this.addVal = json.optString("addval");
            this.description = json.optString("description");
            this.title = json.optString("title");
            this.custTitle = json.optString("custtitle");
            this.custDesc = json.optString("custdesc");
            this.userId = json.optInt("userid");
            this.devId = json.optString("devid");
            this.action = json.optInt("action", -1);
            this.page = json.optString("page");
            this.msgId = json.optString("msgid");
            this.msgType = json.optInt("msgtype",-1);
            this.mcTitle = json.optString("mctitle");//messageCenterTitle
            this.mcDesc = json.optString("mcdesc");//messageCenterDescription
            this.mcUrl = json.optString("mcurl");
            this.mcTs = json.optLong("mcts", 0);//messageCenterCreateTimestamp
        }
        
        public String getTitle() {
            return title;
        }
        
        /**
         * Falls back to the plain title when mctitle is null or empty.
         */
        public String getNotifyTitle() {
            return TextUtils.isEmpty(mcTitle) ? title : mcTitle;
        }
        
        /**
         * Falls back to the plain description when mcdesc is null or empty.
         */
        public String getNotifyDesc() {
            return TextUtils.isEmpty(mcDesc) ? description : mcDesc;
        }
        
        public String getDescription() {
            return description;
        }
        
        public String getCustTitle() {
            return custTitle;
        }
        
        public String getCustDesc() {
            return custDesc;
        }
        
        public String getErrCode() {
            return errCode;
        }
        
        public String getAddVal() {
            return addVal;
        }
        
        /**
         * Returns the same value as getAddVal; handleMessage uses this getter for codes 02, 03 and
         * 62.
         */
        public String getAddValAlt() {
        	return addVal;
        }
        
        public int getUserId() {
            return userId;
        }
        
        public String getDevId() {
            return devId;
        }
        
        /**
         * @return 0为非法车架号
         * */
        public int getBikeId() {
            // For example, a devid that BikeInfoModel.isBikeid accepts is parsed as an int;
            // anything else, including null or "", gives 0. Some handleMessage branches use
            // DecimalUtils.parseBikeId on devid instead of this method.
            return BikeInfoModel.isBikeid(devId) ? Integer.parseInt(devId) : 0;
        }
        
        public boolean isCode01() {
            return MSG_01.equals(errCode);
        }
        
        public boolean isCode02Or03() {
            return (MSG_02.equals(errCode) || MSG_03.equals(errCode));
        }
        
        public boolean isCode04Or05() {
            return (MSG_05.equals(errCode) || MSG_04.equals(errCode));
        }
        
        public boolean isCode06() {
            return MSG_06.equals(errCode);
        }
        
        public boolean isCode08Or19() {
            return (MSG_08.equals(errCode) || MSG_19.equals(errCode));
        }
        
        public boolean isCode07() {
            return MSG_07.equals(errCode);
        }
        
        public boolean isCode98() {
            return MSG_98.equals(errCode);
        }
        
        public boolean isCode09() {
            return MSG_09.equals(errCode);
        }
        
        public boolean isCode15() {
            return MSG_15.equals(errCode);
        }
        
        public int getAction() {
            return action;
        }
        
        public String getPage() {
            return page;
        }
        
        /**
         * True for code 09 or 10; isDtcCode below matches code 07 just as isCode07 does.
         */
        public boolean isCode09Or10() {
            return MSG_09.equals(errCode) || MSG_10.equals(errCode);
        }
        
        public boolean isDtcCode() {
            return MSG_07.equals(errCode);
        }
        
        public boolean isCode14() {
            return MSG_14.equals(errCode);
        }

        /**
         * Only code 01 appends addval. For example, errCode "01" with addval "2" gives "012",
         * while "06" with any addval gives "06".
         */
        public String getErrCodeWithAddVal() {
            if(MSG_01.equals(errCode)) {
                return errCode+addVal;
            } else {
                return errCode;
            }
        }
        /**
         * For example, null, "" and "0" give false, while "17" gives true.
         */
        public boolean hasMsgId() {
            return !(TextUtils.isEmpty(msgId) || "0".equals(msgId));
        }

        /**
         * Returns 0 when msgId is null or not a valid long, so "abc" gives 0 even though hasMsgId
         * is true for it.
         */
        public long getMsgIdAsLong() {
            long lMsgId = 0;
            try {
                lMsgId = Long.parseLong(msgId);
            } catch (Exception e) {
            }
            return lMsgId;
        }
    }
}
