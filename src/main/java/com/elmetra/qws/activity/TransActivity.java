/*
 * Shows one dialog per launch, picked by the "type" extra that the static start methods put on the
 * intent. onCreate dispatches to a show method, which reads a WarnInfo from the extras (or, for
 * the picture captcha, a usage code and a PictureCaptcha), builds a CustomDialog and shows it. All
 * dialogs share dismissListener, so closing the dialog finishes the activity; onDestroy dismisses
 * a dialog still open, releases the ringtone player and unregisters the receiver that finishes the
 * screen on "action_logout". A bind request is answered through grantDevicePrivs, after posting a
 * comment when one was typed, and the result is announced by local broadcasts once a bike list
 * reload succeeds. The static sInstance lets isPowerOffShowing report whether the power-off dialog
 * is on screen.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.contacts.WarnTool.WarnInfo;
import com.elmetra.qws.dao.MessageDao;
import com.elmetra.qws.event.BikeUnbindEvent;
import com.elmetra.qws.event.BindApplyEvent;
import com.elmetra.qws.event.MessageEvent;
import com.elmetra.qws.net.HttpTask;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.PictureCaptcha;
import com.elmetra.qws.model.PictureCaptchaModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.receiver.NotifyReceive;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.DecimalUtils;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.LocalBroadcast.BroadcastParam;
import com.elmetra.qws.utils.LocalBroadcast.OnEvent;
import com.elmetra.qws.view.NotificationHelper;
import com.elmetra.submarine.R;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the confirm and cancel buttons of the bind request dialog,
 * which onClick tells apart by their view tags.
 */
public class TransActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Values of the "type" extra read in onCreate; any other value takes the default branch, such
     * as the Integer.MAX_VALUE set by buildDefaultIntent or the -1 read when the extra is missing.
     */
    public static final int TYPE_APPLY = 1;
    public static final int TYPE_UNBIND = 2;
    public static final int TYPE_CAPTURE_CLOSE = 3;
    public static final int TYPE_SIMPLE = 4;
    public static final int TYPE_POWER_OFF = 5;
    public static final int TYPE_MAIN_CONFIRM = 6;
    public static final int TYPE_PICTURE_CAPTCHA = 7;
    public static final int TYPE_NOTIFY_WARN = 99;
    public static final int TYPE_NOTIFY_DIALOG = 999;
    public static final int TYPE_MILEAGE_WARN = 8;
    public static final int TYPE_HOME_LOC_WARN = 10;
    
    /**
     * Set only by the power-off, warn and notify dialogs, and cleared on the dismiss of its own
     * dialog or when a notify shows no dialog. Read only by isPowerOffShowing.
     */
    private static TransActivity sInstance;
    
    /**
     * Copied from the intent in onCreate before dispatch; onClick and isPowerOffShowing compare it
     * with the constants above.
     */
    private int type;
    /**
     * The one dialog of this launch; onDestroy dismisses it again so it does not outlive the
     * activity.
     */
    private Dialog dialog;
    /**
     * Handle of the comment request started in submitComment.
     */
    protected HttpTask requestHandle;
    /**
     * Created only by playRingtone, which only the bind request calls, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Comment field of the bind request dialog; onClick reads it to decide whether a comment is
     * posted before the grant.
     */
    private EditText captchaEdit;
    
    /**
     * phone and nickname come from the bind request's addValAlt JSON; inputText holds the comment
     * read when the confirm button was pressed.
     */
    private String phone,nickname,inputText;
    /**
     * Parsed from the same JSON with 0 as the fallback for a missing key; submitComment sends both
     * with the comment.
     */
    private int requestorId,devId;
    private JSONObject applyJson;
    /**
     * Filled by showMileageDialog; endurance and distance are 0 when their keys are absent.
     */
    private JSONObject mileageJson;
    private double endurance, distance;
    
    /**
     * WarnInfo from the "param" extra; button handlers and clearUserCache read it after onCreate,
     * so it is set before any button can be pressed.
     */
    private WarnInfo param;
    
    
    /**
     * Shared by every dialog here: dismissing the dialog ends the activity and clears sInstance
     * when it still is this activity, so isPowerOffShowing stops reporting true.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (sInstance == TransActivity.this) {
                sInstance = null;
            }
            // Ties the activity's life to its dialog: a button that dismisses, a close icon, or a
            // back press where allowed all end the screen this way.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing, which matches no case and goes to the default branch.
        type = getIntent().getIntExtra("type", -1);
        switch (type) {
        case TYPE_APPLY:
            showApplyDialog();
            break;
        case TYPE_UNBIND:
            showOpenSettingsDialog();
            break;
        case TYPE_CAPTURE_CLOSE:
            showCaptureCloseDialog();
            break;
        case TYPE_SIMPLE:
            showInfoDialog();
            break;
        case TYPE_POWER_OFF:
            showPowerOffDialog();
            break;
        case TYPE_MAIN_CONFIRM:
            showWarnDialog();
            break;
        case TYPE_PICTURE_CAPTCHA:
            showPictureCaptchaDialog();
            break;
        case TYPE_MILEAGE_WARN:
            showMileageDialog();
            break;
        case TYPE_HOME_LOC_WARN:
            showHomeLocDialog();
            break;
        case TYPE_NOTIFY_WARN:
            showNotifyWarnDialog();
            break;
        case TYPE_NOTIFY_DIALOG:
            showNotifyDialog();
            break;
        default:
            // Unknown type: when the application holds no current fragment, LoaddingActivity is
            // started before this screen closes; otherwise the screen only closes.
            if (((BoltApplication) getApplication()).currentFragment == null) {
                startActivity(new Intent(context, LoaddingActivity.class));
            }
            finish();
            break;
        }
        
        // Registered after the dispatch, also on branches that already called finish; onDestroy
        // unregisters it.
        LocalBroadcast.getInstance().register(logoutReceiver);
    }
    
    /**
     * Needs no WarnInfo because the title and message are fixed. sInstance is set before the
     * dialog exists, which is why isPowerOffShowing checks the type before the dialog.
     */
    private void showPowerOffDialog() {
        sInstance = this;
        dialog = new CustomDialog.Builder(this)
                .setTitle("电门未关闭")
                .setMessage("电动车电门未关闭！")
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {

                                    }
                                }).create();
        dialog.show();
    }
    
    /**
     * Returns right after finish when the extra is missing, so no dialog is built. The button
     * hands param to MainActivity.handleWarn first, and the dismiss then finishes the activity
     * through dismissListener.
     */
    private void showWarnDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
            return;
        }
        sInstance = this;
        // A local notice (WarnInfo(custTitle, custDesc), as the kick-out notice) carries its text
        // in the cust fields.
        dialog = new CustomDialog.Builder(this)
                .setTitle(TextUtils.isEmpty(param.getTitle()) ? param.getCustTitle() : param.getTitle())
                .setMessage(TextUtils.isEmpty(param.getDescription()) ? param.getCustDesc() : param.getDescription())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener)
                .setPositiveButton("知道了",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        MainActivity.handleWarn(context, param);
                                        dialog.dismiss();
                                    }
                                }).create();
        dialog.show();
    }
    
    /**
     * Posts a notification for param and, when addValAlt asks for it, a dialog with up to two
     * buttons whose labels come from the same JSON.
     */
    private void showNotifyWarnDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
            return;
        }
        sInstance = this;
        
        try {
            // addValAlt must parse as a JSON object; when it does not, the catch below only prints
            // the trace, so neither notification nor dialog is shown.
            JSONObject json = new JSONObject(param.getAddValAlt());
            int showDialog = json.optInt("showdialog", -1);
            
            // Tapping the notification broadcasts to NotifyReceive with the WarnInfo and, under
            // "param", the same fixed id Integer.MAX_VALUE - 1 that the notification is shown
            // with.
            Intent pi = new Intent();
            pi.setClass(context, NotifyReceive.class);
            pi.putExtra("param", Integer.MAX_VALUE - 1);
            pi.putExtra("param_warn", param);
            // Request code 0 with FLAG_UPDATE_CURRENT: a matching PendingIntent that already
            // exists keeps its identity and takes the new extras, so a tap delivers the newest
            // warning.
            PendingIntent piIntent = PendingIntent.getBroadcast(context, 0,
                    pi, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.getInstance(context).show(Integer.MAX_VALUE - 1,
                    R.drawable.ic_launcher, param.getTitle(),
                    param.getDescription(), piIntent);
            // The dialog is built only when showdialog is exactly 1. Any other value, including a
            // missing key (read as -1), shows only the notification and closes this screen.
            if (showDialog == 1) {
                // optString with a null fallback gives null for a missing key; each button is
                // added only for a non-empty label, so a JSON with neither label builds a dialog
                // with no buttons.
                String okText = json.optString("oktext", null);
                String canceltext = json.optString("canceltext", null);
                CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setTitle(param.getTitle())
                .setMessage(param.getDescription())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener);
                
                if (!TextUtils.isEmpty(okText)) {
                    builder.setPositiveButton(okText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Marks the message read and updates the unread count before
                                    // handing the warning to MainActivity.
                                    clearUserCache();
                                    MainActivity.handleWarn(context, param);
                                    dialog.dismiss();
                                }
                            });
                }
                if (!TextUtils.isEmpty(canceltext)) {
                    builder.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            clearUserCache();
                            dialog.dismiss();
                        }
                    });
                }
                dialog = builder.create();
                dialog.show();
            } else {
                // Cleared by hand because no dialog exists whose dismissListener would clear it.
                sInstance = null;
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Same flow as showNotifyWarnDialog, except that OK opens the URI in param.getPage() and
     * cancel may drop a pending upgrade id.
     */
    private void showNotifyDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
            return;
        }
        sInstance = this;
        
        try {
            JSONObject json = new JSONObject(param.getAddValAlt());
            int showDialog = json.optInt("showdialog", -1);
            
            Intent pi = new Intent();
            pi.setClass(context, NotifyReceive.class);
            pi.putExtra("param", Integer.MAX_VALUE - 1);
            pi.putExtra("param_warn", param);
            PendingIntent piIntent = PendingIntent.getBroadcast(context, 0,
                    pi, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.getInstance(context).show(Integer.MAX_VALUE - 1,
                    R.drawable.ic_launcher, param.getTitle(),
                    param.getDescription(), piIntent);
            if (showDialog == 1) {
                String okText = json.optString("oktext", null);
                String canceltext = json.optString("canceltext", null);
                CustomDialog.Builder builder = new CustomDialog.Builder(this)
                .setTitle(param.getTitle())
                .setMessage(param.getDescription())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener);
                
                if (!TextUtils.isEmpty(okText)) {
                    builder.setPositiveButton(okText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    clearUserCache();
                                    // The intent carries only the parsed page as its data, with no
                                    // action or component set.
                                    Intent intent  = new Intent();
                                    intent.setData(Uri.parse(param.getPage()));
                                    
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                }
                if (!TextUtils.isEmpty(canceltext)) {
                    builder.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            clearUserCache();
                            dialog.dismiss();
                            // The upgrade id is removed only for codes 112 to 115 with a non-empty
                            // page whose query holds both bikeid and devid as digits; a page
                            // ending in ?bikeid=12&devid=34 calls removeUpgradeId(12, 34).
                            String code = param.getErrCode();
                            
                            if (("113".equals(code) || "114".equals(code)
                                    || "115".equals(code) || "112".equals(code))
                                    && !TextUtils.isEmpty(param.getPage())) {
                                Uri uri = Uri.parse(param.getPage());
                                
                                String bikeIdStr = uri.getQueryParameter("bikeid");
                                String devidStr = uri.getQueryParameter("devid");
                                
                                // The emptiness checks come first because isDigitsOnly accepts an
                                // empty string; isDigitsOnly then rejects signs and spaces before
                                // parseInt runs.
                                if (!TextUtils.isEmpty(bikeIdStr)
                                        && !TextUtils.isEmpty(devidStr)
                                        && TextUtils.isDigitsOnly(bikeIdStr)
                                        && TextUtils.isDigitsOnly(devidStr)) {
                                    UserInfoStorage
                                            .getInstance()
                                            .removeUpgradeId(
                                                    Integer.parseInt(bikeIdStr),
                                                    Integer.parseInt(devidStr));
                                }
                            }
                        }
                    });
                }
                dialog = builder.create();
                dialog.show();
            } else {
                sInstance = null;
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Plays the default notification sound once on the ring stream at full volume; any failure is
     * printed and the dialog is still shown.
     */
    private void playRingtone() {
        Uri path = getRingtoneUri();
        // Kept in a field so onDestroy can release it.
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setVolume(1.0F, 1.0F);
            mediaPlayer.setDataSource(this, path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Resolves the user's current default notification sound.
     */
    private Uri getRingtoneUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(this,
                RingtoneManager.TYPE_NOTIFICATION);
    }
    
    /**
     * Bind request: rings, fills the dialog from addValAlt and param.mcTs, and sends the confirm
     * and cancel buttons to onClick.
     */
    public void showApplyDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
        }
        playRingtone();
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_apply, null);
        TextView tvNickName = (TextView) dialogView
                .findViewById(R.id.tvUserName);
        TextView tvPhone = (TextView) dialogView.findViewById(R.id.tvPhone);
        TextView tvTime = (TextView) dialogView.findViewById(R.id.tvApplyTime);
        // Kept in a field because onClick reads the comment after the dialog has gone.
        captchaEdit = (EditText) dialogView.findViewById(R.id.etName);
        
        try {
            applyJson = new JSONObject(param.getAddValAlt());
            phone = applyJson.optString("phone", null);
            nickname = applyJson.optString("nickname", null);
            requestorId = applyJson.optInt("requestor", 0);
            devId = applyJson.optInt("devid", 0);
            
            tvPhone.setText(phone);
            tvNickName.setText(nickname);
            // mcTs is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
            // 1600000000 becomes 1600000000000 with no int overflow.
            tvTime.setText(DateUtils.formatDate(
                    new Date(param.mcTs * 1000L), "yyyy-MM-dd HH:mm"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        View btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        View btnCancel = dialogView.findViewById(R.id.btnCancel);
        
        // The tag marks the answer: onClick takes a non-null tag as accept (permission "1") and a
        // null tag as reject ("2").
        btnConfirm.setTag(true);
        btnCancel.setTag(null);
        
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // The close icon only dismisses, so no grant request is sent and the request stays
        // unanswered.
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Back may cancel this dialog, which also finishes the activity without an answer.
        dialog = new CustomDialog.Builder(this).setCancelable(false)
                .setCancelOnBack(true).setTransparentBackground().setOnDismissListener(dismissListener).setView(dialogView).create();
        dialog.show();
        
    }
    
    /**
     * Posts the comment for requestorId on devId. On success it sets RESULT_OK with the comment,
     * shows a toast and runs onSuccess; on failure onSuccess never runs.
     */
    private void submitComment(final String comment, final Runnable onSuccess) {
        UserInfoModel model = UserInfoStorage.getInstance().getUserInfo();
        
        final UserInfoParams params = new UserInfoParams(model.getUser_info());
        params.setComment(comment);

        // onSuccess is the grant request, so when the comment fails the bind answer is not sent
        // either.
        requestHandle = HttpMethods.getInstance(context).commentUser(requestorId, devId, comment,
                new HttpListener() {
            @Override
            public void onPrepare() {
                showLoading2();
            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 res = new ResultV2(result);
                if (res.checkSuccess(context)) {
                    Intent data = new Intent();
                    data.putExtra("param", comment);
                    setResult(Activity.RESULT_OK, data);
                    AppUtil.makeGeneralToast(context, "保存成功");
                    onSuccess.run();
                }
            }
        });
    }

    /**
     * Shown after startUnbindConfirm has broadcast action_logout; the text comes from the cust
     * fields and confirming opens the login flow.
     */
    public void showOpenSettingsDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
        }

        dialog = new CustomDialog.Builder(this)
                .setTitle(param.getCustTitle())
                .setMessage(param.getCustDesc())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(R.string.btn_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                LoginManager.login(context);
                            }
                        }).create();
        dialog.show();
    }
    
    /**
     * Confirming marks the message read and asks the camera screen to close through the
     * "action_close_capture" broadcast.
     */
    public void showCaptureCloseDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
        }

        dialog = new CustomDialog.Builder(this)
                .setTitle(param.getCustTitle())
                .setMessage(param.getCustDesc())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(R.string.btn_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                clearUserCache();
                                LocalBroadcast.getInstance().send(
                                        "action_close_capture");
                            }
                        }).create();
        dialog.show();
    }
    
    /**
     * Plain notice: confirming only marks the message read.
     */
    public void showInfoDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
        }

        dialog = new CustomDialog.Builder(this)
                .setTitle(param.getCustTitle())
                .setMessage(param.getCustDesc())
                .setCancelOnBack(false)
                .setCancelable(false)
                .setOnDismissListener(dismissListener)
                .setPositiveButton(R.string.btn_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                clearUserCache();
                            }
                        }).create();
        dialog.show();
    }
    
    /**
     * Stores the URL as the view's tag, then loads it with a failure drawable and a loading
     * placeholder.
     */
    private void loadCaptchaImage(ImageView vcImg, String url) {
        vcImg.setTag(url);
        ImageLoader.getInstance().loadWithErrorAndPlaceholder(context,
                url, R.drawable.ic_vc_failed, R.drawable.ic_vc_loadding,
                vcImg);
    }
    
    /**
     * Requests a new captcha for the same usage. On success the image and the edit's tag switch to
     * the new PictureCaptcha and old input is cleared; on failure the tag becomes null, which
     * makes confirm do nothing until a refresh succeeds.
     */
    private void refreshCaptcha(int usage, final EditText vcEdit, final ImageView vcImg) {
        HttpMethods.getInstance(context).requestPicCaptcha(usage, new HttpListener() {
            
            @Override
            public void onPrepare() {
                // Shows the loading image while the request runs.
                vcImg.setImageResource(R.drawable.ic_vc_loadding);
            }
            
            @Override
            public void onResult(String result) {
                ResultV2 res = new ResultV2(result);
                if (res.checkSuccess(context)) {
                    PictureCaptchaModel bikeRuntimeModel = JsonUtils
                            .parseJsonObject(res.getData(),
                                    PictureCaptchaModel.class);
                    
                    loadCaptchaImage(vcImg, bikeRuntimeModel.getPicture_captcha().getUrl());
                    vcEdit.setText(null);
                    vcEdit.setTag(bikeRuntimeModel.getPicture_captcha());
                } else {
                    vcEdit.setTag(null);
                    vcImg.setImageResource(R.drawable.ic_vc_failed);
                }
            }
        });
    }
    
    /**
     * Shows the remaining mileage and the distance from home, both read from addValAlt and
     * formatted to two decimal places by formatDecimal.
     */
    private void showMileageDialog() {
        param = (WarnInfo) getIntent().getSerializableExtra("param");
        if (param == null) {
            finish();
        }
        
        View view = getLayoutInflater().inflate(
                R.layout.dialog_mileage_warn, null);
        TextView tvMileageResidue = (TextView) view
                .findViewById(R.id.tvMileageResidue);
        TextView tvMileageHome = (TextView) view
                .findViewById(R.id.tvMileageHome);

        try {
            mileageJson = new JSONObject(param.getAddValAlt());
            endurance = mileageJson.optDouble("endurance", 0);
            distance = mileageJson.optDouble("distance", 0);
            
            tvMileageResidue.setText("剩余里程" + DecimalUtils.formatDecimal(endurance, 2)
                    + "公里");
            tvMileageHome.setText("离家里程" + DecimalUtils.formatDecimal(distance, 2) + "公里");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Unlike the notice dialogs, back and an outside touch are enabled here.
        dialog = new CustomDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .setCancelOnBack(true)
                .setCancelOnTouch(true)
                .setPositiveButton("我知道了", null)
                .setOnDismissListener(dismissListener)
                .create();
        dialog.show();
    }
    
    /**
     * Offers the home address screen; the close icon dismisses without opening it.
     */
    private void showHomeLocDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_set_homeloc_warn, null);
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog = new CustomDialog.Builder(context)
                .setView(view).setCancelable(false).setCancelOnBack(true).setCancelOnTouch(true)
                .setOnDismissListener(dismissListener)
                .setPositiveButton("设置家的地址", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starts the home address screen from this activity.
                        startActivity(new Intent(context, HomeSetActivity.class));
                    }
                })
                .create();
        dialog.show();
    }
    
    /**
     * Collects a picture captcha answer and returns it to the caller with setResult.
     */
    public void showPictureCaptchaDialog() {
        final int usage = getIntent().getIntExtra("param", -1);
        // -1 means the caller passed no usage; the screen closes with a toast and sets no result.
        if (usage == -1) {
            showToast("图像验证码用途为空！");
            finish();
        } else {
            PictureCaptcha captcha = (PictureCaptcha) getIntent().getSerializableExtra("param_url");
            captcha.setUsage(usage);

            View view = LayoutInflater.from(context).inflate(
                    R.layout.dialog_pic_vc, null);
            final EditText vcEdit = (EditText) view.findViewById(R.id.etVc);
            // The edit view's tag holds the current captcha; refreshCaptcha replaces it and the
            // confirm handler reads it.
            vcEdit.setTag(captcha);
            final ImageView vcImg = (ImageView) view.findViewById(R.id.ivPicVc);

            loadCaptchaImage(vcImg, captcha.getUrl());

            view.findViewById(R.id.btnReflashVc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshCaptcha(usage, vcEdit, vcImg);
                }
            });
            view.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag means the last refresh failed, so the press is ignored.
                    PictureCaptcha vc = (PictureCaptcha) vcEdit.getTag();
                    String inputText = vcEdit.getText().toString().trim();
                    if (vc == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(inputText)) {
                        showToast("请输入验证码");
                        return;
                    }
                    // The result carries the captcha with its usage and input, plus the channel
                    // the caller passed in, 0 when absent.
                    vc.setUsage(usage);
                    vc.setInput(inputText);
                    int channel = getIntent().getIntExtra("param_vc_channel", 0);
                    Intent reset = new Intent();
                    reset.putExtra("param", vc);
                    reset.putExtra("param_vc_channel", channel);
                    setResult(Activity.RESULT_OK, reset);
                    // setResult runs before finish, so the caller's onActivityResult receives
                    // RESULT_OK with this data.
                    finish();
                }
            });
            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog = new CustomDialog.Builder(context)
                    .setTransparentBackground()
                    .setView(view)
                    .setOnDismissListener(dismissListener)
                    .create();
            dialog.show();
        }
    }
    
    
    /**
     * Answers the bind request in param with perm, "1" to accept and "2" to reject. devid is read
     * as a string and parsed, requestor as an int; a missing key throws JSONException to the
     * caller.
     */
    private void unbindBike(String perm) throws JSONException {
        String applyStr = param.getAddValAlt();
        JSONObject applyObj = new JSONObject(applyStr);
        final int devId = Integer.parseInt(applyObj.getString("devid"));
        final int requestId = applyObj.getInt("requestor");
        HttpMethods.getInstance(this).grantDevicePrivs(devId, requestId, perm, "aa", param.getMsgIdAsLong(), new HttpListener() {
            
            @Override
            public void onResult(String res) {
                ResultV2 rs = new ResultV2(res);
                
                if (rs.checkSuccess(context)) {
                    // On success BindApplyEvent goes out at once, while the unbind event waits for
                    // a bike list reload in sendAndBroadcast.
                    LocalBroadcast.getInstance().sendWithParam("BindApplyEvent", new BindApplyEvent(devId));
                    sendAndBroadcast(devId, "action_bike_un_bind", new BikeUnbindEvent(3, devId));
                    // finish does not wait for the bike list request started just above.
                    finish();
                }
            }
            
            @Override
            public void onPrepare() {
                showLoading2();
            }
        });
    }
    
    /**
     * Reloads all bikes when bikeid is 0 or less, otherwise only that bike, and sends action with
     * param only when the reload succeeds.
     */
    private void sendAndBroadcast(int bikeid, final String action, final BroadcastParam param) {
        
        HttpListener listener = new HttpListener() {
            @Override
            public void onResult(String res) {
                ResultV2 rs = new ResultV2(res);
                if (rs.isSuccess(context)) {
                    LocalBroadcast.getInstance().sendWithParam(action, param);
                }
            }
            @Override
            public void onPrepare() {
            }
        };
        
        if (bikeid <= 0) {
            HttpMethods.getInstance(context).getBikeList(listener);
        } else {
            HttpMethods.getInstance(context).getBikeListForId(bikeid, listener);
        }
    }

    /**
     * Shared by the bind dialog's confirm and cancel buttons; onBackPressed runs before any
     * request is made.
     */
    @Override
    public void onClick(View v) {
        onBackPressed();
        
        switch (v.getId()) {
        }
        
        if (TYPE_APPLY == type) {
            Object object = v.getTag();
            // The message is marked read for both answers.
            clearUserCache();
            
            
            try {
                if (object != null) {
                    inputText = captchaEdit.getText().toString();
                    // An empty comment grants at once; otherwise the grant waits for submitComment
                    // to succeed.
                    if (TextUtils.isEmpty(inputText)) {
                        unbindBike("1");
                    } else {
                        submitComment(inputText, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    unbindBike("1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // A null tag comes from the cancel button, which rejects with "2".
                    unbindBike("2");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Finishes the screen on action_logout unless it is already finishing.
     */
    private OnEvent logoutReceiver = new OnEvent() {
        
        @Override
        public void onEvent(Context context, String action,
                BroadcastParam broadcastParam) {
            if (!isFinishing()) {
                if ("action_logout".equals(action)) {
                    finish();
                }
            }
        }
        
        @Override
        public String[] registerActions() {
            return new String[] { "action_logout" };
        }
    };
    
    /**
     * Dismisses a dialog still open so its window does not outlive the activity, whether it ends
     * by logout or by a button.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcast.getInstance().unregister(logoutReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    
    /**
     * 电车请求绑定
     * @param context
     * @param warnInfo
     */
    public static void startApply(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        // NEW_TASK lets these start methods be called from a context that is not an activity, such
        // as a receiver or service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_APPLY);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }
    
    /**
     * Builds a WarnInfo from plain fields and shows it as a bind request.
     */
    public static void startWithParams(Context context, String title,
            String description, String errCode, int mcType, int mcTs) {
        startApply(context, new WarnInfo(title, description, errCode, mcType,
                mcTs));
    }
    
    /**
     * 解绑通知 (push 62): 发出退出登录广播后提示，确认后去登录
     * 
     * @param warnInfo
     * @param context
     */
    public static void startUnbindConfirm(Context context, WarnInfo warnInfo) {
        // Sent first, so an open instance of this activity finishes through logoutReceiver before
        // the new one is launched.
        LocalBroadcast.getInstance().send("action_logout");

        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_UNBIND);
        intent.putExtra("param", warnInfo);

        context.startActivity(intent);
    }
    
    /**
     * 拍照时的提示 确认后关闭拍照
     * 
     * @param context
     * @param warnInfo
     */
    public static void startCaptureClose(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_CAPTURE_CLOSE);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }

    /**
     * 普通提示 不需要闹铃
     */
    public static void startInfo(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_SIMPLE);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }

    /**
     * Integer.MAX_VALUE matches no type constant, so this intent goes to the default branch of
     * onCreate, which may open LoaddingActivity and then closes.
     */
    public static Intent buildDefaultIntent(Context context) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", Integer.MAX_VALUE);
        return intent;
    }
    
    /**
     * 电动车电门未关提醒
     * 
     * @param context
     */
    public static void startPowerOff(Context context) {
        // Carries no WarnInfo; the power-off dialog needs none.
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_POWER_OFF);
        context.startActivity(intent);
    }
    
    /**
     * 通知提示 通知栏
     */
    public static void startNotifyWarn(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_NOTIFY_WARN);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }
    
    /**
     * 通知提示 对话框
     */
    public static void startNotifyDialog(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_NOTIFY_DIALOG);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }
    
    /**
     * 里程提醒
     */
    public static void startMileageWarn(Context context, WarnInfo warnInfo) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_MILEAGE_WARN);
        intent.putExtra("param", warnInfo);
        context.startActivity(intent);
    }
    
    /**设置家的地址**/
    public static void startHomeLocWarn(Context context, WarnInfo warn) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_HOME_LOC_WARN);
        intent.putExtra("param", warn);
        context.startActivity(intent);
    }
    
    /**图形验证码**/
    public static void startCaptchaForFragment(Fragment fragment, int usage, PictureCaptcha captcha, int channel, int requestCode) {
        // No NEW_TASK flag here, so the result comes back to the calling fragment under
        // requestCode.
        Intent intent = new Intent(fragment.getContext(), TransActivity.class);
        intent.putExtra("type", TYPE_PICTURE_CAPTCHA);
        intent.putExtra("param", usage);
        intent.putExtra("param_url", captcha);
        intent.putExtra("param_vc_channel", channel);
        fragment.startActivityForResult(intent, requestCode);
    }
    /**
     * Same extras as the fragment version, with the result returned to the activity.
     */
    public static void startCaptchaForActivity(Activity activity, int usage, PictureCaptcha captcha, int channel, int requestCode) {
        Intent intent = new Intent(activity, TransActivity.class);
        intent.putExtra("type", TYPE_PICTURE_CAPTCHA);
        intent.putExtra("param", usage);
        intent.putExtra("param_url", captcha);
        intent.putExtra("param_vc_channel", channel);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * TYPE_MAIN_CONFIRM routes to showWarnDialog.
     */
    public static void startWarnDialog(Context context, WarnInfo param) {
        Intent intent = new Intent(context, TransActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", TYPE_MAIN_CONFIRM);
        intent.putExtra("param", param);
        context.startActivity(intent);
    }
    
    /** 登录失效等提示，确认后回到主页面 */
    public static void startWarn(Context context, WarnInfo param) {
        startWarnDialog(context, param);
    }

    /** 电车请求绑定 (push 61) */
    public static void startBindApply(Context context, WarnInfo param) {
        startApply(context, param);
    }

    /** 硬弹窗 (push 99): notification, and the dialog its addval asks for */
    public static void startCloseWarn(Context context, WarnInfo param) {
        // Routed through TYPE_NOTIFY_WARN, whose OK button calls MainActivity.handleWarn.
        startNotifyWarn(context, param);
    }

    /** 拍照提示 (push 111): confirming closes the camera screen */
    public static void startPictureWarn(Context context, WarnInfo param) {
        startCaptureClose(context, param);
    }

    /** 固件升级 (push 112-115): notification, and the dialog whose OK opens the page link */
    public static void startOtaWarn(Context context, WarnInfo param) {
        // Routed through TYPE_NOTIFY_DIALOG, whose cancel button can also drop the pending upgrade
        // id.
        startNotifyDialog(context, param);
    }

    /** 电门未关提醒 (guard service) */
    public static void start(Context context) {
        startPowerOff(context);
    }

    /**
     * True only while the power-off instance's dialog is on screen; once it is dismissed,
     * dismissListener has set sInstance to null.
     */
    public static boolean isPowerOffShowing() {        
        // The type is checked before the dialog is touched. The notify types set sInstance before
        // any dialog is built and keep it when addValAlt does not parse, so the short-circuit keeps
        // those cases from reaching the dialog.
        return sInstance != null && TYPE_POWER_OFF == sInstance.type && sInstance.dialog.isShowing();
    }
    
    /**
     * Marks param's message read, decrements the new-message count of the logged-in user and
     * broadcasts the new count. It does nothing without a logged-in user, and any exception is
     * printed and swallowed, so the calling button handler goes on.
     */
    private void clearUserCache() {
        try {
            UserInfoModel model = app.getUserInfo();
            if (model != null) {
                MessageDao dao = new MessageDao(context);
                dao.markReadById(param.msgId);
                AppStorage.getInstance(context).decrementNewMessages(model.getUser_info().getUser_id());
                // The count is read back after the decrement and sent with "action_message", so
                // listeners receive the updated unread count.
                LocalBroadcast.getInstance().sendWithParam("action_message", new MessageEvent(AppStorage.getInstance(context).getNewMessages(model.getUser_info().getUser_id()), null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
