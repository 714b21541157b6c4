/*
 * Shows the signed-in user's profile and lets each row be edited, either in a dialog here
 * (nickname, gender, birthday, avatar) or in a child screen started for a result (phone, real
 * name, ID card, linked accounts, home address). Dialog edits copy the stored user bean, change
 * one field and pass it to submitUserInfo. On success, submitUserInfo re-reads UserInfoStorage
 * into the userInfo field and repaints the matching row. For child screens, onActivityResult reads
 * UserInfoStorage or the userInfo field rather than the result intent and repaints just that row.
 * The header (avatar, blurred background, name, phone) is refreshed through the local broadcast
 * action_userinfo, which this activity both sends and listens for between onCreate and onDestroy.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.event.UserInfoEvent;
import com.elmetra.qws.image.BlurHelper;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.login.PartnerModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.ui.BirthdayPickerDialog;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.ImageSelectDialog;
import com.elmetra.qws.ui.LoginManager;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.BoltLogger;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

public class UserInfoEditActivity2 extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = "UserInfoEditActivity2";
    /**
     * Request codes for child screens, each matched by a case in onActivityResult. They must stay
     * distinct from ImageSelectDialog's album and camera codes, because those are handled only in
     * that switch's default branch.
     */
    public static final int REQUEST_IMAGE = 1;
    public static final int REQUEST_PHONE = 2;
    public static final int REQUEST_REAL_NAME = 3;
    public static final int REQUEST_ID_CARD = 4;
    private static final int REQUEST_THIRD_LOGIN = 5;
    public static final int REQUEST_GENDER = 6;
    private static final int REQUEST_HOME_LOC = 7;

    /**
     * Plain launch with no result delivery; use startForResult when the caller needs to learn that
     * the profile changed.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UserInfoEditActivity2.class);
        context.startActivity(intent);
    }

    /**
     * Starting through the fragment makes the RESULT_OK set after an edit arrive in that
     * fragment's onActivityResult with the given requestCode.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        FragmentActivity context = fragment.getActivity();
        Intent intent = new Intent(context, UserInfoEditActivity2.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Every code path that sets the avatar bitmap on headImage also sets this view to a blurred
     * copy of the same bitmap.
     */
    private ImageView headBgImage;
    private ImageView headImage;

    /**
     * Marks for the linked accounts keyed "qq", "wx" and "sina" in PartnerModel; only
     * refreshThirdLoginIcons changes their visibility.
     */
    private ImageView qqLoginIcon;
    private ImageView wxLoginIcon;
    private ImageView sinaLoginIcon;

    /**
     * phoneNumText and userNameText sit in the header and are filled by refreshHeaderInfo;
     * phoneText and the other text views are the editable rows.
     */
    private TextView phoneNumText;
    private TextView userNameText;
    private TextView nickNameText;
    private TextView sexText;
    private TextView birthdayText;
    private TextView localText;
    private TextView phoneText;
    private TextView idCardText;
    private TextView realNameText;
    /**
     * Banner that becomes visible only through showServiceDayAnimation.
     */
    private TextView serviceDayText;
    private TextView homeLocText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo2);
        headBgImage = (ImageView) findViewById(R.id.ivHeadBg);
        headImage = (ImageView) findViewById(R.id.ivHead);
        qqLoginIcon = (ImageView) findViewById(R.id.ivThirdLoginQQ);
        wxLoginIcon = (ImageView) findViewById(R.id.ivThirdLoginWX);
        sinaLoginIcon = (ImageView) findViewById(R.id.ivThirdLoginXL);
        phoneNumText = (TextView) findViewById(R.id.tvPhonenum);
        userNameText = (TextView) findViewById(R.id.tvUserName);
        nickNameText = (TextView) findViewById(R.id.tvNickName);
        sexText = (TextView) findViewById(R.id.tvSex);
        birthdayText = (TextView) findViewById(R.id.tvBirthday);
        localText = (TextView) findViewById(R.id.tvLocal);
        phoneText = (TextView) findViewById(R.id.tvPhone);
        idCardText = (TextView) findViewById(R.id.tvIdCard);
        realNameText = (TextView) findViewById(R.id.tvRealName);
        serviceDayText = (TextView) findViewById(R.id.tvServiceDay);
        homeLocText = (TextView) findViewById(R.id.tvHomeLoc);

        // The avatar and all row buttons share the single onClick below, which dispatches on view
        // id.
        findViewById(R.id.ivHead).setOnClickListener(this);
        findViewById(R.id.btnNickName).setOnClickListener(this);
        findViewById(R.id.btnSex).setOnClickListener(this);
        findViewById(R.id.btnBirthday).setOnClickListener(this);
        findViewById(R.id.btnLocal).setOnClickListener(this);
        findViewById(R.id.btnPhone).setOnClickListener(this);
        findViewById(R.id.btnIdCard).setOnClickListener(this);
        findViewById(R.id.btnRealName).setOnClickListener(this);
        findViewById(R.id.btnThirdLogin).setOnClickListener(this);
        findViewById(R.id.btnAccount).setOnClickListener(this);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.btnHomeLoc).setOnClickListener(this);

        HeaderBar.applyStatusBarPadding(context, findViewById(R.id.layoutHeader));

        // Registered here and removed in onDestroy, so broadcast-driven header refreshes reach the
        // views only while the activity is alive.
        LocalBroadcast.getInstance().register(userInfoListener);
        // loadAvatar, refreshHeaderInfo and the ID card click dereference userInfo, so they depend
        // on this being non-null.
        userInfo = app.getUserInfo();
        // Without a stored user, the user is asked to log in and the rows stay unfilled.
        if (userInfo != null) {
            refreshHeaderInfo(); //加载头像
            showUserInfo(userInfo);
        } else {
            new LoginManager().show(this).show();
        }

        // Disable the entries whose editing is restricted
        if (app.getFuncDisabledMessage("profile_icon") != null) {
            findViewById(R.id.ivHead).setEnabled(false);
        }

        if (app.getFuncDisabledMessage("profile_modifyphonenum") != null) {
            findViewById(R.id.btnPhone).setEnabled(false);
        }

        if (app.getFuncDisabledMessage("logout") != null) {
            findViewById(R.id.btnAccount).setEnabled(false);
        }

        if (app.getFuncDisabledMessage("profile_birthday") != null) {
            findViewById(R.id.btnBirthday).setEnabled(false);
        }

        if (app.getFuncDisabledMessage("profile_nickname") != null) {
            findViewById(R.id.btnNickName).setEnabled(false);
        }

        if (app.getFuncDisabledMessage("profile_gender") != null) {
            findViewById(R.id.btnSex).setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate; without it the listener could still be called
        // and touch this activity's views after it is destroyed.
        LocalBroadcast.getInstance().unregister(userInfoListener);
    }

    /**
     * Cached profile read by most handlers; it is replaced from UserInfoStorage after each
     * successful upload and on each action_userinfo broadcast.
     */
    private UserInfoModel userInfo;

    /**
     * Fills the editable rows from the given model, while the header is left to refreshHeaderInfo.
     * It also starts a network request that updates the linked-account marks when it answers.
     */
    private void showUserInfo(UserInfoModel userInfo) {
        refreshThirdLoginIcons(); //第三方登录
        nickNameText.setText(userInfo.getUser_info().getNick_name());
        sexText.setText(userInfo.showSex());
        birthdayText.setText(userInfo.showBirthday());
        // The location row is cleared here and filled only by a successful update of type 4.
        localText.setText(null);
        phoneText.setText(AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()));

        // A null or empty real name or ID card number shows a placeholder text instead. The ID
        // card is masked through AppUtil, but the real name is shown as stored.
        if (!TextUtils.isEmpty(userInfo.getUser_info().getReal_name())) {
            realNameText.setText(userInfo.getUser_info().getReal_name());
        } else {
            realNameText.setText("未填写");
        }

        if (!TextUtils.isEmpty(userInfo.getUser_info().getId_card_no())) {
            idCardText.setText(AppUtil.maskIdCard(userInfo.getUser_info().getId_card_no()));
        } else {
            idCardText.setText("未填写");
        }
    }

    /**
     * Reacts only to action_userinfo, which submitUserInfo sends after nickname, gender and avatar
     * updates. It refreshes the header from storage but leaves the rows as they are.
     */
    private LocalBroadcast.OnEvent userInfoListener = new LocalBroadcast.OnEvent() {

        public String[] registerActions() {
            return new String[]{"action_userinfo"};
        }

        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam extra) {
            if ("action_userinfo".equals(action)) {
                userInfo = UserInfoStorage.getInstance().getUserInfo();
                refreshHeaderInfo();
            }
        }
    };

    /**
     * Requires a non-null userInfo. With no icon URL, the default drawable is decoded
     * synchronously. Otherwise a Picasso Target loads the URL with the same drawable as
     * placeholder, and on failure falls back to decoding that default exactly as the empty case
     * does.
     */
    private void loadAvatar() {
        final int defaultAvatar = getDefaultAvatarRes();
        if (TextUtils.isEmpty(userInfo.getUser_info().getIcon())) {

            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), defaultAvatar);
            headImage.setImageBitmap(defaultIcon);
            headBgImage.setImageBitmap(BlurHelper.blurBitmap(context, defaultIcon, 10));
        } else {
            headImage.setTag(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    headImage.setImageBitmap(bitmap);
                    headBgImage.setImageBitmap(BlurHelper.blurBitmap(context, bitmap, 10));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), defaultAvatar);
                    headImage.setImageBitmap(defaultIcon);
                    headBgImage.setImageBitmap(BlurHelper.blurBitmap(context, defaultIcon, 10));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
            // The target is kept as the view's tag so it stays strongly referenced while loading
            ImageLoader.getInstance().loadWithPlaceholderTarget(context, userInfo.getUser_info().getIcon(), defaultAvatar,
                    (Target) headImage.getTag());
        }
    }

    /**
     * The header name shows the nickname, and the phone is masked the same way as the phone row.
     */
    private void refreshHeaderInfo() {
        loadAvatar();
        userNameText.setText(userInfo.getUser_info().getNick_name());
        phoneNumText.setText(AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()));
    }

    /**
     * With no user the man drawable is the fallback; otherwise the model supplies it through
     * getDefalutSexResid. A gender update calls loadAvatar again so this choice is re-evaluated.
     */
    private int getDefaultAvatarRes() {
        if (userInfo == null) {
            return R.drawable.ic_defalut_man;
        }
        return userInfo.getDefalutSexResid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case UserInfoEditActivity2.REQUEST_IMAGE:
                    uploadCroppedIcon(data);
                    break;
                case UserInfoEditActivity2.REQUEST_PHONE:
                    // Phone, real name, ID card and gender are re-read from UserInfoStorage, not
                    // taken from data. Phone and ID card go through the AppUtil masks, while the
                    // real name is shown unmasked.
                    UserInfoModel userInfoModel2 = UserInfoStorage.getInstance().getUserInfo();
                    phoneText.setText(AppUtil.maskPhoneNumber(userInfoModel2.getUser_info().getPhone_num()));
                    break;
                case UserInfoEditActivity2.REQUEST_REAL_NAME:
                    UserInfoModel userInfoModel3 = UserInfoStorage.getInstance().getUserInfo();
                    realNameText.setText(userInfoModel3.getUser_info().getReal_name());
                    break;
                case UserInfoEditActivity2.REQUEST_ID_CARD:
                    UserInfoModel userInfoModel4 = UserInfoStorage.getInstance().getUserInfo();
                    idCardText.setText(AppUtil.maskIdCard(userInfoModel4.getUser_info().getId_card_no()));
                    break;

                // Linked accounts are fetched again from the server rather than read from storage.
                case UserInfoEditActivity2.REQUEST_THIRD_LOGIN:
                    refreshThirdLoginIcons();
                    break;
                case UserInfoEditActivity2.REQUEST_GENDER:
                    UserInfoModel userInfoModel1 = UserInfoStorage.getInstance().getUserInfo();
                    sexText.setText(userInfoModel1.showSex());
                    break;
                case UserInfoEditActivity2.REQUEST_HOME_LOC:
                    // Reads the cached userInfo field. Android calls onResume after
                    // onActivityResult on return, and onResume sets this same row again from
                    // storage, or to the placeholder.
                    homeLocText.setText(userInfo.getUser_info().getHomeinfo().getHomeaddr());
                    break;
                default:
                    // Results of the avatar picker dialog
                    switch (requestCode) {
                        // Album and camera results from the avatar picker go to the image editor
                        // first; the editor's output returns as REQUEST_IMAGE and is uploaded by
                        // uploadCroppedIcon.
                        case ImageSelectDialog.REQUEST_ALBUM:
                        case ImageSelectDialog.REQUEST_CAMERA:
                            launchImageEditor(requestCode, data);
                            break;
                    }
                    break;
            }
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Reads the edited image File from the "param_img" extra and decodes it through BitmapUtil
     * with 500 and 500 as the size arguments. The bitmap is then sent Base64-encoded in the icon
     * field of a copy of the stored bean, as update type 5. A missing extra fails at
     * getAbsolutePath with a NullPointerException.
     */
    private void uploadCroppedIcon(Intent data) {
        File imageFile = (File) data.getSerializableExtra("param_img");
        Bitmap bitmap = BitmapUtil.decodeSampledFile(imageFile.getAbsolutePath(), 500, 500);
        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
        UserInfoModel.UserInfoBean userInfoBean = null;
        try {
            // Cloning leaves the stored bean untouched while one field is changed. If clone
            // throws, the stored bean itself is edited in place; birthday, nickname and gender
            // edits use the same pattern.
            userInfoBean = (UserInfoModel.UserInfoBean) userInfoModel.getUser_info().clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            userInfoBean = userInfoModel.getUser_info();
        }
        userInfoBean.setIcon(BitmapUtil.toBase64(bitmap));
        submitUserInfo(5, userInfoBean);
    }

    /**
     * Only the album branch reads a Uri from data.getData(). Either way, the editor's result comes
     * back to onActivityResult as REQUEST_IMAGE.
     */
    private void launchImageEditor(int requestCode, Intent data) {
        Intent intent;
        if (requestCode == ImageSelectDialog.REQUEST_CAMERA) {
            // Picture taken with the camera, not delivered in the result intent
            intent = ImageEditActivity.createIntent(context);
        } else {
            Uri uri = data.getData();
            intent = ImageEditActivity.createIntent(context, uri);
        }
        startActivityForResult(intent, UserInfoEditActivity2.REQUEST_IMAGE);
    }

    /**
     * Shows the fixed banner text with the show animation and posts hideServiceDayTask to run 3000
     * ms later on handler.
     */
    private void showServiceDayAnimation() {
        serviceDayText.setVisibility(View.VISIBLE);
        serviceDayText.setText("骑卫士已陪伴您365天");
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_sevday_show);
        serviceDayText.startAnimation(animation);
        handler.postDelayed(hideServiceDayTask, 3000);
    }

    /**
     * Run by hideServiceDayTask; the view is set to GONE before the gone animation is started on
     * it.
     */
    private void hideServiceDayAnimation() {
        serviceDayText.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_sevday_gone);
        serviceDayText.startAnimation(animation);
    }

    /**
     * Created during field initialisation, so it uses the Looper of the thread that constructs the
     * activity, which on Android is the main thread; the delayed hide therefore runs there.
     */
    Handler handler = new Handler();
    Runnable hideServiceDayTask = new Runnable() {
        @Override
        public void run() {
            hideServiceDayAnimation();
        }
    };
    /**
     * Kept as a field; the picker's album and camera results arrive in onActivityResult's default
     * branch.
     */
    private ImageSelectDialog avatarPicker;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ivHead) {
            avatarPicker = new ImageSelectDialog();
            avatarPicker.showDialog(this, "修改头像").show();
        } else if (viewId == R.id.btnPhone) {
            startActivityForResult(new Intent(context, ChangePhoneActivity.class), REQUEST_PHONE);
        } else if (viewId == R.id.btnSex) {
            selectGender();
        } else if (viewId == R.id.btnNickName) {
            editNickName();
        } else if (viewId == R.id.btnBirthday) {
            pickBirthday();
        } else if (viewId == R.id.ibtn_back) {
            finish();
        } else if (viewId == R.id.btnAccount) {
            // Logout needs confirmation, and the network call is made only from the positive
            // button's listener.
            new CustomDialog.Builder(context).setTitle(R.string.dialog_title_logout).
                    setMessage(getString(R.string.dialog_title_logout)).
                    setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    }).setNegativeButton(null).create().show();
        } else if (viewId == R.id.btnThirdLogin) {
            startActivityForResult(new Intent(context, ThirdLoginActivity.class), REQUEST_THIRD_LOGIN);
        } else if (viewId == R.id.btnRealName) {
            Intent intent = new Intent(context, EditRealNameActivity.class);
            // Passes the text currently shown in the real-name row.
            intent.putExtra("param", realNameText.getText().toString());
            startActivityForResult(intent, REQUEST_REAL_NAME);
        } else if (viewId == R.id.btnIdCard) {
            Intent intent = new Intent(context, EditIdCardActivity.class);
            // Passes the unmasked number from userInfo, since the row shows only the masked form;
            // this needs a non-null userInfo.
            intent.putExtra("param", userInfo.getUser_info().getId_card_no());
            startActivityForResult(intent, REQUEST_ID_CARD);
        } else if (viewId == R.id.btnHomeLoc) {
            Intent intent = new Intent(context, AddressHomeActivity.class);
            startActivityForResult(intent, REQUEST_HOME_LOC);
        }
    }

    /**
     * Shows loading on prepare and hides it on any response. Only a response that passes
     * checkSuccess leads to LoginManager.login.
     */
    private void logout() {
        helper = HttpMethods.getInstance(context).logout(new HttpListener() {
            public void onPrepare() {
                showLoading2();
            }

            public void onResult(String result) {
                hideLoading2();
                ResultV2 r2 = new ResultV2(result);
                if (r2.checkSuccess(context)) {
                    LoginManager.login(context);
                }
            }
        });
    }

    /**
     * Last date parsed from the birthday row. It is not reset between calls, so when the row is
     * empty or fails to parse, the previous value, or null, becomes the picker's start date and
     * the basis of the change check.
     */
    Date birthday = null;

    private void pickBirthday() {
        String birthText = birthdayText.getText().toString();

        if (!TextUtils.isEmpty(birthText)) {
            try {
                // A ParseException is swallowed and leaves birthday as it was.
                birthday = DateUtils.parseDate(birthText, "yyyy-MM-dd");
            } catch (ParseException e) {
            }
        }
        BirthdayPickerDialog dialog = new BirthdayPickerDialog(context, birthday, new BirthdayPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSelected(Date date) {
                // Example: with the row at 1990-05-01, a pick returning an equal Date sends
                // nothing, while a pick of 1990-05-02 is formatted back as "1990-05-02" and sent
                // as update type 3.
                if (!date.equals(birthday)) {
                    UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                    UserInfoModel.UserInfoBean userInfoBean = null;
                    try {
                        userInfoBean = (UserInfoModel.UserInfoBean) userInfoModel.getUser_info().clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        userInfoBean = userInfoModel.getUser_info();
                    }
                    userInfoBean.setBirthday(DateUtils.formatDate(date, "yyyy-MM-dd"));
                    // On success only the birthday row is repainted; this type sends no broadcast,
                    // so the header is not refreshed.
                    submitUserInfo(3, userInfoBean);
                }
            }
        });
        dialog.show();
    }

    /**
     * The input starts with the current row text. On confirm the input is trimmed, and a non-null
     * message from InputValidator is shown as a toast. Update type 1 is sent only when the trimmed
     * name differs from the row, so " Tom " against a row of "Tom" sends nothing.
     */
    private void editNickName() {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update_nickname, null);
        final EditText nickNameInput = (EditText) dialogView.findViewById(R.id.etNickName);
        nickNameInput.setText(nickNameText.getText());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oldNickname = nickNameText.getText().toString();
                String newNickname = nickNameInput.getText().toString().trim();

                String error = InputValidator.validateNickname(newNickname);
                if (error != null) {
                    AppUtil.makeGeneralToast(context, error);
                } else if (!oldNickname.equals(newNickname)) {
                    UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                    UserInfoModel.UserInfoBean userInfoBean = null;
                    try {
                        userInfoBean = (UserInfoModel.UserInfoBean) userInfoModel.getUser_info().clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        userInfoBean = userInfoModel.getUser_info();
                    }
                    userInfoBean.setNick_name(newNickname);
                    submitUserInfo(1, userInfoBean);
                    // This toast appears as soon as the request is started; the server answer is
                    // handled inside submitUserInfo.
                    AppUtil.makeGeneralToast(context, "修改成功");
                }
            }
        };
        new CustomDialog.Builder(context)
                .setTitle("修改昵称").setView(dialogView)
                .setNegativeButton(null).setPositiveButton(listener)
                .create().show();
    }

    /**
     * Built on first use and reused afterwards. Its listener reads storage on every click, so each
     * choice starts from the latest stored bean.
     */
    private CustomDialog genderDialog;

    private void selectGender() {
        if (genderDialog == null) {
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
                    UserInfoModel.UserInfoBean userInfoBean = null;
                    try {
                        userInfoBean = (UserInfoModel.UserInfoBean) userInfoModel.getUser_info().clone();
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                        BoltLogger.error(TAG, e);
                        userInfoBean = userInfoModel.getUser_info();
                    }
                    int viewId = v.getId();
                    // Cancel shares this listener and only closes the dialog.
                    if (viewId == R.id.btnMan) {
                        // The gender is sent as the string code of the pressed button. After
                        // upload, the row text comes from showSex on the re-read model.
                        userInfoBean.setGender("1");
                    } else if (viewId == R.id.btnWoman) {
                        userInfoBean.setGender("2");
                    } else {
                        genderDialog.dismiss();
                        return;
                    }
                    submitUserInfo(2, userInfoBean);
                    genderDialog.dismiss();
                }
            };
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_select_sex, null);
            dialogView.findViewById(R.id.btnMan).setOnClickListener(listener);
            dialogView.findViewById(R.id.btnWoman).setOnClickListener(listener);
            dialogView.findViewById(R.id.btnCancel).setOnClickListener(listener);
            genderDialog = new CustomDialog.Builder(context).setTitle("选择性别")
                    .setView(dialogView).create();
        }
        genderDialog.show();
    }

    /**
     * Uploads the edited profile; updateType tells which field changed:
     * 1 nickname, 2 gender, 3 birthday, 4 location, 5 avatar.
     */
    private void submitUserInfo(final int updateType, UserInfoModel.UserInfoBean requestParam) {
        // Loading is shown before getIconCallback, so the HttpListener's onPrepare is left empty.
        // The request itself is sent only from the Runnable handed to getIconCallback.
        final UserInfoParams params = new UserInfoParams(requestParam);
        showLoading2();
        params.getIconCallback(context, new Runnable() {
            @Override
            public void run() {
                HttpMethods.getInstance(context).
                        updateUserProfile(params, new HttpListener() {
                            public void onPrepare() {
                            }

                            public void onResult(String result) {
                                // Loading is hidden for every response. When checkSuccess fails,
                                // no row and no activity result change.
                                hideLoading2();
                                ResultV2 r2 = new ResultV2(result);
                                if (r2.checkSuccess(context)) {
                                    // userInfo is replaced from storage before any row is set, so
                                    // each case shows the value as stored after the update.
                                    userInfo = UserInfoStorage.getInstance().getUserInfo();
                                    switch (updateType) {
                                        case 5:
                                            AppUtil.makeGeneralToast(context, "图片上传成功！");
                                            // Types 5, 2 and 1 broadcast action_userinfo, which
                                            // reaches userInfoListener and refreshes the header.
                                            // Type 5 also loads the new icon URL straight into
                                            // both image views and ignores load failures.
                                            LocalBroadcast.getInstance().sendWithParam("action_userinfo", new UserInfoEvent());
                                            ImageLoader.getInstance().loadTarget(context, userInfo.getUser_info().getIcon(), new Target() {
                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    headImage.setImageBitmap(bitmap);
                                                    headBgImage.setImageBitmap(BlurHelper.blurBitmap(context, bitmap, 10));
                                                }

                                                @Override
                                                public void onBitmapFailed(Drawable errorDrawable) {

                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                }
                                            });
                                            break;
                                        case 2:
                                            LocalBroadcast.getInstance().sendWithParam("action_userinfo", new UserInfoEvent());
                                            sexText.setText(userInfo.showSex());
                                            // Reloads the avatar so the default drawable follows
                                            // the new gender when no icon URL is set.
                                            loadAvatar();
                                            break;
                                        case 3:
                                            birthdayText.setText(userInfo.showBirthday());
                                            break;
                                        case 1:
                                            nickNameText.setText(userInfo.getUser_info().getNick_name());
                                            LocalBroadcast.getInstance().sendWithParam("action_userinfo", new UserInfoEvent());

                                            break;
                                        case 4:
                                            localText.setText(userInfo.getUser_info().getLocation());
                                            break;
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("param", updateType);
                                    // Reached only on success; from then on the caller sees
                                    // RESULT_OK when this activity finishes.
                                    setResult(Activity.RESULT_OK);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Last parsed partner relation, replaced on each successful refreshThirdLoginIcons response.
     */
    private PartnerModel partnerModel;

    /**
     * Fetches the linked accounts from the server and hides loading on every response. When
     * isSuccess rejects the response, the three marks keep their current visibility.
     */
    private void refreshThirdLoginIcons() {
        helper = HttpMethods.getInstance(context).getPartnerRelation(new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String result) {
                hideLoading2();
                ResultV2 r2 = new ResultV2(result);
                if (r2.isSuccess(context)) {
                    partnerModel = JsonUtils.parseJsonObject(r2.getData(), PartnerModel.class);
                    boolean isQQ = partnerModel.getPartner("qq"); //qq第三方登录
                    boolean isWX = partnerModel.getPartner("wx"); //wx第三方登录
                    boolean isXL = partnerModel.getPartner("sina"); //xl第三方登录
                    // Each mark is VISIBLE when getPartner returns true for its key and GONE,
                    // taking no layout space, otherwise.
                    if (isQQ) {
                        qqLoginIcon.setVisibility(View.VISIBLE);
                    } else {
                        qqLoginIcon.setVisibility(View.GONE);
                    }

                    if (isWX) {
                        wxLoginIcon.setVisibility(View.VISIBLE);
                    } else {
                        wxLoginIcon.setVisibility(View.GONE);
                    }

                    if (isXL) {
                        sinaLoginIcon.setVisibility(View.VISIBLE);
                    } else {
                        sinaLoginIcon.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfoModel userInfoModel = UserInfoStorage.getInstance().getUserInfo();
        if (userInfoModel == null) {
            return;
        }
        if(!TextUtils.isEmpty(userInfoModel.getUser_info().getHomeinfo().getHomeaddr())){
            homeLocText.setText(userInfoModel.getUser_info().getHomeinfo().getHomeaddr());
        }else{
            homeLocText.setText("未设置");
        }
    }
}
