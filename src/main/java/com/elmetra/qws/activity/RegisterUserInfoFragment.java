/*
 * Collects a newly registered user's avatar, nickname, gender and birthday and submits them
 * through HttpMethods.updateUserProfile. Each row opens its own dialog, and the dialog writes its
 * value back into a TextView. Those TextViews, plus the avatar ImageView and its tag, are the
 * state that saveUserInfo reads. An avatar comes from ImageSelectDialog (camera or album), then
 * passes through ImageEditActivity, and the edited file is decoded into avatarView. When the host
 * RegisteActivity reports a partner type, profile data from the social SDK prefill the fields
 * through a Handler. Saving and skipping both open MainActivity and finish the host.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.contacts.InputValidator;
import com.elmetra.qws.event.LoginEvent;
import com.elmetra.qws.fragment.base.BaseFragment;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.login.ThirdInfoModel;
import com.elmetra.qws.model.login.UserInfoModel;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.params.user.UserInfoParams;
import com.elmetra.qws.ui.BirthdayPickerDialog;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.ui.ImageSelectDialog;
import com.elmetra.qws.utils.AppUtil;
import com.elmetra.qws.utils.BitmapUtil;
import com.elmetra.qws.utils.DateUtils;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.submarine.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * 注册后填写用户信息fragment
 */
public class RegisterUserInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bound to rootView in initViews, so it is only usable after onCreateView has inflated the
     * layout.
     */
    HeaderBar titleBar = new HeaderBar();

    private View rootView;

    private TextView sexView;     //性别
    private TextView nickNameView;
    private TextView birthdayView;
    private Button saveButton;

    private ImageView avatarView;
    private TextView avatarText;
    private CustomDialog sexDialog;
    private ImageSelectDialog avatarDialog;
    /**
     * Camera output URI restored from saved state. It is read only when avatarDialog is null, for
     * example after the fragment was recreated while the camera app was open.
     */
    private Uri cameraUri;

    private LinearLayout sexLayout;
    private LinearLayout nickNameLayout;
    private LinearLayout birthdayLayout;

    /**
     * 选择图片的请求码
     */
    public static final int REQUEST_AVATAR = 1;

    private UserInfoModel userInfo;

    private UMShareAPI shareApi = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.activity_register_basic_info, null);
        shareApi = UMShareAPI.get(activity.getApplicationContext());
        userInfo = app.getUserInfo();
        // Brings back the camera URI saved by onSaveInstanceState, so a camera result that arrives
        // after recreation can still find its image.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }
        //第三方授权登录的接口
        if(((RegisteActivity) activity).hasPartnerType()){
            thirdPartyAuth(((RegisteActivity) activity).getType());
        }

        initViews();

        return rootView;
    }

    private void initViews() {
        titleBar.bindFragmentHeader(this, rootView);
        titleBar.setTitle("基本信息");
        titleBar.setBackButton(activity);

        // Skips the whole form: MainActivity opens and the host finishes without any profile
        // request.
        titleBar.setRightText("跳过",new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        });

        avatarView = (ImageView) rootView.findViewById(R.id.iv_avater);
        avatarText = (TextView) rootView.findViewById(R.id.tv_avater);
        nickNameView = (TextView) rootView.findViewById(R.id.tv_nick_name);
        nickNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_nick_name);

        sexView = (TextView) rootView.findViewById(R.id.tv_sex);
        sexLayout = (LinearLayout) rootView.findViewById(R.id.ll_sex);

        birthdayView = (TextView) rootView.findViewById(R.id.tv_birthday);
        birthdayLayout = (LinearLayout) rootView.findViewById(R.id.ll_birthday);

        saveButton = (Button) rootView.findViewById(R.id.btn_save);

        avatarView.setOnClickListener(this);
        avatarText.setOnClickListener(this);
        nickNameLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                saveUserInfo();
                break;
            case R.id.iv_avater:
            case R.id.tv_avater:
                avatarDialog = new ImageSelectDialog();
                avatarDialog.showDialog(this, "修改头像").show();
                break;
            case R.id.ll_birthday:
                showBirthdayPicker();
                break;
            case R.id.ll_nick_name:
                showNickNameDialog();
                break;
            case R.id.ll_sex:
                showSexDialog();
                break;
        }
    }

    /**
     * Builds UserInfoParams from the stored profile and overwrites icon, birthday, nickname and
     * gender with what is on screen. It then sends them with updateUserProfile, showing progress
     * until the response arrives.
     */
    private void saveUserInfo() {
        // Starts from the stored profile: a successful update writes every field of the params
        // into it, the home info among them.
        userInfo = app.getUserInfo();
        UserInfoParams apiParams = new UserInfoParams(userInfo == null ? null : userInfo.getUser_info());

        // A non-null tag means the avatar came from the image editor or the third-party profile,
        // not a default drawable. Only then is the bitmap Base64-encoded and sent as the icon.
        if (null != avatarView.getTag()) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) avatarView.getDrawable();
            if (null != bmpDrawable) {
                String base64 = BitmapUtil.toBase64(bmpDrawable.getBitmap());
                apiParams.setIcon(base64);
            }
        }

        apiParams.setBirthday(birthdayView.getText().toString());
        apiParams.setNick_name(nickNameView.getText().toString());
        // Only the exact text "男" maps to "1". Any other text, including "女" or an empty field, is
        // sent as "2".
        apiParams.setGender(sexView.getText().toString().equals("男") ? "1" : "2");

        HttpMethods.getInstance(activity).updateUserProfile(apiParams, new HttpListener() {
            @Override
            public void onPrepare() {
                showProgress();
            }

            @Override
            public void onResult(String result) {
                hideProgress();
                // Checks that the fragment is still attached before touching the activity, because
                // the response can arrive after the user has left.
                if (isAttached()) {
                    ResultV2 resultV2 = new ResultV2(result);
                    if (resultV2.checkSuccess(activity)) {
                        userInfo = app.getUserInfo();
                    }
                    // MainActivity is opened and the login event is broadcast whether or not
                    // checkSuccess passed. The check itself only decides whether the cached
                    // profile is re-read.
                    startActivity(new Intent(activity, MainActivity.class));
                    LocalBroadcast.getInstance().sendWithParam("action_login",new LoginEvent());
                    activity.finish();
                }
            }
        });
    }

    /**
     * Builds a new dialog on every call, prefilled with the nickname currently shown.
     */
    private void showNickNameDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.dialog_update_nickname, null);
        final EditText editText = (EditText) contentView.findViewById(R.id.etNickName);
        editText.setText(nickNameView.getText());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nickName = editText.getText().toString();
                String errorInfo = InputValidator.validateNickname(nickName);
                // A non-null result from validateNickname is an error message. It is shown as a
                // toast, and the field keeps its previous value.
                if (errorInfo != null) {
                    AppUtil.makeGeneralToast(activity, errorInfo);
                } else {
                    nickNameView.setText(nickName);
                }
            }
        };

        CustomDialog dialog = new CustomDialog.Builder(activity)
                .setTitle("修改昵称")
                .setView(contentView)
                .setNegativeButton(null)
                .setPositiveButton(listener)
                .create();
        dialog.show();
    }

    /**
     * The picked date is formatted as yyyy-MM-dd and passed through UserInfoModel.showBirthday.
     * The displayed result is the exact string that saveUserInfo later sends as the birthday.
     */
    private void showBirthdayPicker() {
        BirthdayPickerDialog.OnDateSetListener listener = new BirthdayPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSelected(Date date) {
                // A throwaway model that exists only so showBirthday can format the date. The
                // stored userInfo is not changed.
                UserInfoModel userInfoModel = new UserInfoModel();
                userInfoModel.setUser_info(new UserInfoModel.UserInfoBean());
                userInfoModel.getUser_info().setBirthday(DateUtils.formatDate(date, "yyyy-MM-dd"));
                birthdayView.setText(userInfoModel.showBirthday());
            }
        };
        BirthdayPickerDialog dialog = new BirthdayPickerDialog(activity, listener);
        dialog.show();

    }

    /**
     * The dialog is built once and reused. The listener refers to the sexDialog field, which is
     * already assigned before the dialog can be shown and clicked.
     */
    private void showSexDialog() {
        if (sexDialog == null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btnMan) {
                        sexView.setText(R.string.man);
                        //默认图片
                        if (null == avatarView.getTag()) {
                            avatarView.setImageResource(R.drawable.ic_default_avater_male);
                        }
                        sexDialog.dismiss();

                    } else if (id == R.id.btnWoman) {
                        sexView.setText(R.string.woman);
                        //默认图片
                        if (null == avatarView.getTag()) {
                            avatarView.setImageResource(R.drawable.ic_default_avater_female);
                        }
                        sexDialog.dismiss();

                    } else if (id == R.id.btnCancel) {
                        sexDialog.dismiss();
                    }
                }
            };

            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.dialog_select_sex, null);
            view.findViewById(R.id.btnMan).setOnClickListener(listener);
            view.findViewById(R.id.btnWoman).setOnClickListener(listener);
            view.findViewById(R.id.btnCancel).setOnClickListener(listener);

            sexDialog = new CustomDialog.Builder(activity)
                    .setTitle("选择性别")
                    .setView(view)
                    .create();
        }

        sexDialog.show();
    }

    @Override
    public String getTitle() {
        return "RegisteUserInfoFragment";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live dialog's URI. If no dialog was opened in this instance, the previously
        // restored cameraUri is saved again so it survives another recreation.
        outState.putParcelable("camera_uri", avatarDialog != null ? avatarDialog.getImageUri() : cameraUri);
    }

    /**
     * Resolves the source image URI, then sends it to ImageEditActivity. The edited result comes
     * back under REQUEST_AVATAR.
     */
    private void handleImageResult(int requestCode, Intent data) {
        Uri imageUri = null;
        // 10003: 拍照返回，其他: 从相册选择
        if (requestCode == ImageSelectDialog.REQUEST_CAMERA) {
            // The camera result intent is not used here. The URI comes from the dialog that
            // launched the camera, or from the restored value when the dialog is gone.
            imageUri = avatarDialog != null ? avatarDialog.getImageUri() : cameraUri;
        } else {
            // For an album pick, the chosen image's URI is carried in the result intent's data.
            imageUri = data.getData();
        }
        startActivityForResult(ImageEditActivity.createIntent(activity, imageUri), REQUEST_AVATAR);
    }

    /**
     * Reads the edited file from the param_img extra and decodes it with
     * BitmapUtil.decodeSampledFile, passing 400 and 400. Any exception, such as a missing extra,
     * shows a toast and leaves the avatar unchanged.
     */
    private void setAvatarFromFile(Intent result) {
        try {
            File imageFile = (File) result.getSerializableExtra("param_img");
            Bitmap bitmap = BitmapUtil.decodeSampledFile(imageFile.getAbsolutePath(), 400, 400);
            avatarView.setImageBitmap(bitmap);
            // Marks the avatar as user-chosen. This makes saveUserInfo upload it and stops the
            // gender dialog from replacing it.
            avatarView.setTag(true);

        } catch (Exception e) {
            AppUtil.makeGeneralToast(activity, "选择图片出错，请重新选择其他照片！");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, for example backing out of the camera, are ignored for
        // every request code.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_AVATAR:
                setAvatarFromFile(data);
                break;
            case ImageSelectDialog.REQUEST_ALBUM:
            case ImageSelectDialog.REQUEST_CAMERA:
                handleImageResult(requestCode, data);
                break;
        }

    }

    /**
     * Receives third-party profile data (what 0) from the auth callback. It applies the data as a
     * separate message on the looper of the thread that constructed the fragment.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                ThirdInfoModel myMap = (ThirdInfoModel) msg.obj;
                applyThirdInfo(myMap.nickname,myMap.gender,myMap.userimgurl);
            }
        }
    };

    /**
     * Maps the three recognised type strings to a SHARE_MEDIA value and asks UMShareAPI for that
     * platform's user info. On success, the returned map is wrapped in a ThirdInfoModel and posted
     * to the handler.
     */
    private void thirdPartyAuth(String type){
        SHARE_MEDIA dType = null;
        if(type.equals("qq")){
            dType = SHARE_MEDIA.QQ;
        }else if(type.equals("wx")){
            dType = SHARE_MEDIA.WEIXIN;
        }else if(type.equals("sina")){
            dType = SHARE_MEDIA.SINA;
        }else{
            // Any other type string ends here, and no SDK request is made.
            return;
        }
        final String platform = type;
        UMAuthListener umAuthListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> myMap) {
                hideProgress();
                // A completed call with a null map changes nothing on screen.
                if(myMap!=null){
                    ThirdInfoModel myThirdInfo = new ThirdInfoModel(platform,myMap);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = myThirdInfo;
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        };

        shareApi.getPlatformInfo(activity,dType,umAuthListener);

    }

    /**
     * 设置第三方登录后返回的用户基本信息值
     * @param nickname
     * @param gender
     * @param imgurl
     */
    private void applyThirdInfo(String nickname,String gender,String imgurl){
        ImageLoader.getInstance().loadInto(activity,imgurl,avatarView);
        avatarView.setTag(true);
        nickNameView.setText(nickname);
        // The gender text is shown exactly as the third party supplied it. saveUserInfo later
        // turns any value other than "男" into "2".
        sexView.setText(gender);
    }
}
