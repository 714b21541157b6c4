/*
 * Lets the signed-in user view and edit their profile. onCreate binds the views, greys out rows
 * whose feature flags are off, and fills the rows from the session's UserInfoModel. Taps go
 * through onClick either to an inline editor (nickname, gender and birthday dialogs) or to a child
 * activity started for a result. Inline edits and the avatar upload all build an
 * UpdateProfileParams with a numeric update type and pass it to updateProfile. On success,
 * updateProfile re-reads the session user and refreshes only the row for that type. An avatar
 * change chains three results: picker (10002 or 10003), then ImageEditActivity (1), then the
 * upload.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.c_2;
import com.b.a.a_2;
import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.ApiService;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.dialog.AvatarPicker;
import com.elmetra.qws.dialog.BirthdayPickerDialog;
import com.elmetra.qws.dialog.CustomDialog;
import com.elmetra.qws.dialog.SessionHelper;
import com.elmetra.qws.event.UserInfoEvent;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.params.UpdateProfileParams;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.submarine.R;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

public class UserInfoEditActivity extends BaseFragmentActivity implements View.OnClickListener {

    private HeaderBar titleBarHelper = new HeaderBar();
    /**
     * Created in onCreate and used by showUserInfo and the avatar branch of updateProfile. Both
     * pass headImage, the icon url and a callback that sets a rounded bitmap.
     */
    private a_2 imageLoader;
    private ImageView headImage;
    private TextView nicknameView;//昵称
    private TextView sexView;//性别
    private TextView birthdayView;//生日
    private TextView localView;//地区
    private TextView phoneView;//电话
    private TextView idCardView;//身份证
    private TextView realNameView;//真实姓名
    private TextView escrowAccountView;//托管账户
    /**
     * These row layouts carry the same ids as the click targets; applyFeatureToggles disables the
     * ones whose feature flag is off.
     */
    private LinearLayout headLayout, nicknameLayout, sexLayout, birthdayLayout, phoneLayout, thirdLoginLayout;
    /**
     * Label views that applyFeatureToggles recolors when their row is disabled; changePasswordView
     * is only disabled, never recolored.
     */
    private TextView changePasswordView, birthdayLabelView, headLabelView, sexLabelView, nicknameLabelView, phoneLabelView;
    /**
     * Built lazily by showSexDialog on first use and reused after that, so its listener and view
     * are created only once.
     */
    private CustomDialog sexDialog;
    /**
     * Snapshot of the session user, taken in onCreate and replaced after each successful update;
     * every editor passes it into UpdateProfileParams.
     */
    private UserInfoModel userInfo;
    /**
     * Last date parsed from the birthday row by pickBirthday. It persists across calls, so if the
     * row is empty or fails to parse, the previous value still seeds the picker.
     */
    Date birthday = null;
    /**
     * Recreated on each avatar tap; startImageEdit reads its camera uri, so it must still be the
     * instance whose dialog was shown.
     */
    private AvatarPicker avatarPicker;// 头像选择

    private void startImageEdit(int requestCode, Intent data) {
        // Forwards the chosen photo to ImageEditActivity under request code 1; onActivityResult
        // then hands that result to uploadAvatar.
        Intent intent = new Intent(this, ImageEditActivity.class);
        // 10003 is the camera request, its photo comes from the picker's own uri
        if (requestCode == 10003) {
            intent.setData(avatarPicker.getCameraUri());
        } else {
            // Any other code, here 10002, takes the picked image's uri from the result intent.
            intent.setData(data.getData());
        }
        startActivityForResult(intent, 1);
    }

    private void uploadAvatar(Intent data) {
        // Reads the edited file from the param_img extra and decodes it through
        // BitmapUtil.decodeSampledFile with 400 by 400 as the requested size. It then sends the
        // bitmap Base64-encoded as update type 5.
        File file = (File) data.getSerializableExtra("param_img");
        Bitmap bitmap = BitmapUtil.decodeSampledFile(file.getAbsolutePath(), 400, 400);
        updateProfile(new UpdateProfileParams(5, BitmapUtil.toBase64(bitmap), userInfo));
    }

    public static void launch(Fragment fragment, int requestCode) {
        // Entry point from a fragment. A non-null disabled message for "profile" from the
        // application is shown as a toast and the screen does not open. Null lets the screen start
        // for the fragment's request code, so the result goes back to that fragment.
        Activity activity = fragment.getActivity();
        String info = ((BoltApplication) activity.getApplication()).getFuncDisabledMessage("profile");
        if (info != null) {
            Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
        } else {
            fragment.startActivityForResult(new Intent(activity, UserInfoEditActivity.class), requestCode);
        }
    }

    private void showUserInfo(UserInfoModel userInfo) {
        // Fills the rows from the model. The region row is cleared because no field is read for it
        // here, and the phone number is passed through AppUtil.maskPhoneNumber before display.
        nicknameView.setText(userInfo.getUser_info().getNick_name());
        sexView.setText(userInfo.showSex());
        birthdayView.setText(userInfo.showBirthday());
        localView.setText(null);
        phoneView.setText(AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()));
        idCardView.setText(userInfo.getUser_info().getId_card_no());
        realNameView.setText(userInfo.getUser_info().getReal_name());
        // The overload that receives a loaded bitmap sets a rounded copy. The overload that
        // receives an error drawable is empty, so headImage keeps what it already showed.
        imageLoader.a(headImage, userInfo.getUser_info().getIcon(), new com.b.a.a.a.a<ImageView>() {
            @Override
            public void a(ImageView view, String url, Bitmap loadedImage, c_2 displayConfig, com.b.a.a.a.b loadedFrom) {
                view.setImageBitmap(BitmapUtil.toRoundBitmap(loadedImage));
            }

            @Override
            public void a(ImageView view, String url, Drawable errorDrawable) {

            }
        });
    }

    private void updateProfile(final UpdateProfileParams params) {
        // Sends one profile change and keeps the call in the inherited request field. When
        // ResultV2 reports success, the rows are refreshed from userSession rather than from
        // params. Only the row for params.updateType changes: 1 nickname, 2 gender, 3 birthday, 4
        // location, 5 avatar.
        request = ApiService.getInstance(context).updateProfile(params, new HttpListener() {
            @Override
            public void onPrepare() {
                showProgress();
            }

            @Override
            public void onResult(String response) {
                // Progress is shown in onPrepare and hidden before parsing, so it is hidden
                // whether the update succeeded or not.
                hideProgress();
                ResultV2 parser = new ResultV2(response);
                if (parser.isSuccess(context)) {
                    userInfo = userSession.getUserInfo();
                    switch (params.updateType) {
                        case 1:
                            nicknameView.setText(userInfo.getUser_info().getNick_name());
                            //单纯修改昵称通知其他页面刷新
                            LocalBroadcast.getInstance().sendWithParam("action_userinfo", new UserInfoEvent());
                            break;
                        case 2:
                            sexView.setText(userInfo.showSex());
                            break;
                        case 3:
                            birthdayView.setText(userInfo.showBirthday());
                            break;
                        case 4:
                            localView.setText(userInfo.getUser_info().getLocation());
                            break;
                        case 5:
                            showMessage("图片上传成功！");
                            //换头像成功通知其他页面刷新
                            LocalBroadcast.getInstance().sendWithParam("action_userinfo", new UserInfoEvent());
                            // Reloads the new icon url with the same rounded-bitmap callback that
                            // showUserInfo uses.
                            imageLoader.a(headImage, userInfo.getUser_info().getIcon(),
                                    new com.b.a.a.a.a<ImageView>() {
                                        @Override
                                        public void a(ImageView view, String url,
                                                      Bitmap loadedImage,
                                                      c_2 displayConfig,
                                                      com.b.a.a.a.b loadedFrom) {
                                            view.setImageBitmap(BitmapUtil.toRoundBitmap(loadedImage));
                                        }

                                        @Override
                                        public void a(ImageView view, String url,
                                                      Drawable errorDrawable) {
                                        }
                                    });
                            break;
                    }
                    // The caller gets RESULT_OK with the update type in the param extra; for
                    // example, a birthday change sends 3. A failed update leaves the result
                    // untouched.
                    Intent data = new Intent();
                    data.putExtra("param", params.updateType);
                    setResult(RESULT_OK, data);
                }
            }
        });
    }

    private void pickBirthday() {
        // Seeds the picker with the date shown in the row, parsed as yyyy-MM-dd; a parse error is
        // swallowed and the earlier seed is kept. Only a picked date that differs from the seed is
        // sent, as update type 3, formatted back to yyyy-MM-dd.
        String birthday_old = birthdayView.getText().toString();
        if (!TextUtils.isEmpty(birthday_old)) {
            try {
                birthday = DateUtils.parseDate(birthday_old, "yyyy-MM-dd");
            } catch (ParseException e) {
            }
        }
        new BirthdayPickerDialog(context, birthday,
                new BirthdayPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // Date.equals compares millisecond values, so re-picking exactly the
                        // seeded instant sends no request.
                        if (!date.equals(birthday)) {
                            UpdateProfileParams profileParams = new UpdateProfileParams(3, null,
                                    userInfo);
                            profileParams.birthday = DateUtils.formatDate(date,
                                    "yyyy-MM-dd");
                            updateProfile(profileParams);
                        }
                    }
                }).show();
    }

    private void editNickname() {
        //判断是否可以修改昵称
        if (!userInfo.funcEnable("profile_nickname")) {
            showMessage(userInfo.getFuncDisabledInfo());
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_nickname, null);
            final EditText et = (EditText) view.findViewById(R.id.etNickName);
            et.setText(nicknameView.getText());
            DialogInterface.OnClickListener b = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive button trims the input and shows InputValidator's message if it
                    // returns one. Otherwise it sends update type 1 only when the trimmed name
                    // differs from the row.
                    String old = nicknameView.getText().toString();
                    String nickname = et.getText().toString().trim();
                    String msg = InputValidator.validateNickname(nickname);
                    if (msg != null) {
                        showMessage(msg);
                    } else {
                        // For example, a row showing "abc" with input " abc " trims to an equal
                        // string, so no request is made.
                        if (!old.equals(nickname)) {
                            UpdateProfileParams profileParams = new UpdateProfileParams(1, null,
                                    userInfo);
                            profileParams.nickname = nickname;
                            updateProfile(profileParams);
                        }
                    }
                }
            };
            new CustomDialog.CustomDialogBuilder(context).setTitle("修改昵称").setView(view).setNegativeListener(null).setPositiveListener(b).create().show();
        }
    }

    private void showSexDialog() {
        // Man sends gender "1" and Woman sends "2", each as update type 2, and all three buttons
        // dismiss the dialog. No check skips the request when the chosen gender matches the
        // current one.
        if (sexDialog == null) {
            OnClickListener b = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btnMan) {
                        UpdateProfileParams profileParams = new UpdateProfileParams(2, null,
                                userInfo);
                        profileParams.gender = "1";
                        updateProfile(profileParams);
                        sexDialog.dismiss();
                    } else if (id == R.id.btnWoman) {
                            UpdateProfileParams profileParams = new UpdateProfileParams(2, null,
                                    userInfo);
                            profileParams.gender = "2";
                            updateProfile(profileParams);
                            sexDialog.dismiss();
                    } else if (id == R.id.btnCancel) {
                        sexDialog.dismiss();
                    }
                }
            };
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_sex, null);
            view.findViewById(R.id.btnMan).setOnClickListener(b);
            view.findViewById(R.id.btnWoman).setOnClickListener(b);
            view.findViewById(R.id.btnCancel).setOnClickListener(b);
            sexDialog = new CustomDialog.CustomDialogBuilder(context).setTitle("选择性别")
                    .setView(view).create();
        }
        sexDialog.show();
    }

    //功能权限判断
    private void applyFeatureToggles() {
        // Reads its own copy from the session; with no user, every row stays enabled. Each flag
        // that is off disables its row and greys its label with common_driver_color. onCreate
        // calls this before it assigns the userInfo field.
        UserInfoModel userInfo = userSession.getUserInfo();
        if (userInfo == null) {
            return;
        }
        //是否修改头像
        if (!userInfo.funcEnable("profile_icon")) {
            headLayout.setEnabled(false);
            headLabelView.setTextColor(getResources().getColor(R.color.common_driver_color));
        }
        //是否修改昵称
        if (!userInfo.funcEnable("profile_nickname")) {
            nicknameLayout.setEnabled(false);
            nicknameLabelView.setTextColor(getResources().getColor(R.color.common_driver_color));
        }
        //是否修改手机信息
        if (!userInfo.funcEnable("profile_modifyphonenum")) {
            phoneLayout.setEnabled(false);
            phoneLabelView.setTextColor(getResources().getColor(R.color.common_driver_color));
        }
        //是否修改登录密码
        if (!userInfo.funcEnable("profile_modifypassword")) {
            changePasswordView.setEnabled(false);
        }
        //是否修改性别
        if (!userInfo.funcEnable("profile_gender")) {
            sexLayout.setEnabled(false);
            sexLabelView.setTextColor(getResources().getColor(R.color.common_driver_color));
        }
        //是否修改生日
        if (!userInfo.funcEnable("profile_birthday")) {
            birthdayLayout.setEnabled(false);
            birthdayLabelView.setTextColor(getResources().getColor(R.color.common_driver_color));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. The picker codes go to startImageEdit and code 1
        // goes to uploadAvatar. Codes 2 to 4 refresh their row from the session. Code 5 passes a
        // non-null intent back to the caller and finishes.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10002:
                case 10003:
                    startImageEdit(requestCode, data);
                    break;
                case 1:
                    uploadAvatar(data);
                    break;
                case 2://修改手机号码
                    UserInfoModel userInfo = userSession.getUserInfo();
                    phoneView.setText(AppUtil.maskPhoneNumber(userInfo.getUser_info().getPhone_num()));
                    break;
                case 3://修改真实姓名
                    UserInfoModel userInfo1 = userSession.getUserInfo();
                    realNameView.setText(userInfo1.getUser_info().getReal_name());
                    break;
                case 4://修改身份证号
                    UserInfoModel userInfo2 = userSession.getUserInfo();
                    idCardView.setText(userInfo2.getUser_info().getId_card_no());
                    break;
                case 5://修改第三方登录信息
                    if (data != null) {
                        setResult(RESULT_OK, data);
                        this.finish();
                    }
                    break;
            }
            // Runs after the switch for every OK result, so the caller sees RESULT_OK even when no
            // profile update was made here.
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The phone, third-party login, real name and ID card screens use
        // request codes 2, 5, 3 and 4, matching the cases in onActivityResult. Real name and ID
        // card also receive the current row text in the param extra. Password change starts
        // without a result, and the region row does nothing.
        int id = v.getId();
        if (id == R.id.btnHead) {
            // onActivityResult routes codes 10002 and 10003 to startImageEdit, which reads this
            // instance's camera uri.
            avatarPicker = new AvatarPicker();
            avatarPicker.createDialog(this, "修改头像").show();
        } else if (id == R.id.btnPhone) {//修改手机号
            Intent i = new Intent(context, ChangePhoneActivity.class);
            startActivityForResult(i, 2);
        } else if (id == R.id.btnSex) {
            showSexDialog();
        } else if (id == R.id.btnNickName) {
            editNickname();
        } else if (id == R.id.btnBirthday) {
            pickBirthday();
        } else if (id == R.id.btnLocal) {

        } else if (id == R.id.btnChangePassword) {//修改登录密码
            Intent intent = new Intent(context, ChangePasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.btnThirdLogin) {//第三方登录信息
            Intent intent = new Intent(context, ThirdLoginActivity.class);
            startActivityForResult(intent, 5);
        } else if (id == R.id.btnRealName) {//真实姓名
            Intent intent = new Intent(context, EditRealNameActivity.class);
            intent.putExtra("param", realNameView.getText().toString());
            startActivityForResult(intent, 3);
        } else if (id == R.id.btnIdCard) {//身份证号
            Intent intent = new Intent(context, EditIdCardActivity.class);
            intent.putExtra("param", idCardView.getText().toString());
            startActivityForResult(intent, 4);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Views and listeners are bound before applyFeatureToggles touches
        // them, and the session user is read last. Without a user, SessionHelper.requireLogin is
        // called and the rows stay empty.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        titleBarHelper.bindActivityHeader(this);
        titleBarHelper.setTitleRes(R.string.title_user_info);
        titleBarHelper.setBackButton(this);
        // Must exist before showUserInfo runs at the end of onCreate, since it loads the avatar
        // there.
        imageLoader = new a_2(context);
        headImage = (ImageView) findViewById(R.id.ivHead);
        nicknameView = (TextView) findViewById(R.id.tvNickName);
        sexView = (TextView) findViewById(R.id.tvSex);
        birthdayView = (TextView) findViewById(R.id.tvBirthday);
        localView = (TextView) findViewById(R.id.tvLocal);
        phoneView = (TextView) findViewById(R.id.tvPhone);
        idCardView = (TextView) findViewById(R.id.tvIdCard);
        realNameView = (TextView) findViewById(R.id.tvRealName);
        escrowAccountView = (TextView) findViewById(R.id.tvEscrowAccount);
        phoneLabelView = (TextView) findViewById(R.id.Phone);
        birthdayLabelView = (TextView) findViewById(R.id.Birthday);
        sexLabelView = (TextView) findViewById(R.id.Sex);
        nicknameLabelView = (TextView) findViewById(R.id.NickName);
        headLabelView = (TextView) findViewById(R.id.tvHead);

        // These layouts share their ids with the click listeners set below, so disabling a row in
        // applyFeatureToggles acts on the same view that carries its listener.
        headLayout = (LinearLayout) findViewById(R.id.btnHead);
        nicknameLayout = (LinearLayout) findViewById(R.id.btnNickName);
        sexLayout = (LinearLayout) findViewById(R.id.btnSex);
        birthdayLayout = (LinearLayout) findViewById(R.id.btnBirthday);
        phoneLayout = (LinearLayout) findViewById(R.id.btnPhone);
        thirdLoginLayout = (LinearLayout) findViewById(R.id.btnThirdLogin);

        changePasswordView = (TextView) findViewById(R.id.btnChangePassword);

        // 头像
        findViewById(R.id.btnHead).setOnClickListener(this);
        // 昵称
        findViewById(R.id.btnNickName).setOnClickListener(this);
        // 性别
        findViewById(R.id.btnSex).setOnClickListener(this);
        // 生日
        findViewById(R.id.btnBirthday).setOnClickListener(this);
        // 地区
        findViewById(R.id.btnLocal).setOnClickListener(this);
        // 电话
        findViewById(R.id.btnPhone).setOnClickListener(this);
        // 身份证
        findViewById(R.id.btnIdCard).setOnClickListener(this);
        // 真实姓名
        findViewById(R.id.btnRealName).setOnClickListener(this);
        // 第三方登录
        findViewById(R.id.btnThirdLogin).setOnClickListener(this);
        findViewById(R.id.btnChangePassword).setOnClickListener(this);
        //功能权限判断
        applyFeatureToggles();

        userInfo = userSession.getUserInfo();
        if (userInfo != null) {
            showUserInfo(userInfo);
        } else {
            SessionHelper.requireLogin(context);
        }
    }

}
