/*
 * Runs account and profile journeys for a signed-in user end to end, through real activities and a
 * ServerFixture whose server records every API path called and keeps user records. The UiSteps
 * helpers open a screen, tap and type into views, follow the activity each tap starts, wait on
 * conditions, and hand a finished activity's result back to its caller. The tests chain these
 * helpers in the order the app navigates. Assertions check three places: what the screens show,
 * what the server stored or was called with, and what UserInfoStorage holds on the device. Each
 * test starts a fresh fixture with one user signed in and stops it afterwards.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.view.ksw.SwitchButton;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static com.elmetra.qws.activity.UiSteps.awaitStarted;
import static com.elmetra.qws.activity.UiSteps.dialog;
import static com.elmetra.qws.activity.UiSteps.follow;
import static com.elmetra.qws.activity.UiSteps.open;
import static com.elmetra.qws.activity.UiSteps.returnResult;
import static com.elmetra.qws.activity.UiSteps.tap;
import static com.elmetra.qws.activity.UiSteps.text;
import static com.elmetra.qws.activity.UiSteps.toast;
import static com.elmetra.qws.activity.UiSteps.type;
import static com.elmetra.qws.activity.UiSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-10 from the profile screen of a signed-in user (against the server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * setUp creates this account and signs it in; the tests that change the password or phone sign
     * in again with the new values.
     */
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "secret12";

    /**
     * Holds the server, HTTP client and app context that the helpers below use; it is started and
     * stopped for each test.
     */
    private final ServerFixture fixture = new ServerFixture();

    @Before
    public void setUp() throws Exception {
        // Order matters: the server must run before the user is added, and the user must exist
        // before login.
        fixture.start();
        fixture.server.addUser(PHONE, "rider");
        fixture.login(PHONE, PASSWORD);
    }

    @After
    public void tearDown() {
        // Clears the test location that some tests set, then stops the fixture.
        AMapLocationClient.setTestLocation(null);
        fixture.stop();
    }

    /**
     * A condition for waitUntil that becomes true once the server has recorded any call to the
     * given path, including one made earlier in the test.
     */
    private Callable<Boolean> called(final String path) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return fixture.server.calls().contains(path);
            }
        };
    }

    /**
     * Signed out needs both: the HTTP client has no session and the stored user info is null, so a
     * half-finished logout keeps this false.
     */
    private Callable<Boolean> signedOut() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !fixture.http().isLoggedIn() && UserInfoStorage.getInstance().getUserInfo() == null;
            }
        };
    }

    /** The profile screen, opened with the avatar in the main screen's menu. */
    private UserInfoEditActivity2 profileScreen() throws Exception {
        // The avatar on the main screen leads to the profile; follow waits for that activity to
        // start and returns it.
        MainActivity main = open(MainActivity.class);
        tap(main, R.id.ivHead);
        return follow(UserInfoEditActivity2.class);
    }

    /**
     * Signs in through the login screen; the last assertion reads the phone number from
     * UserInfoStorage, so a login that reaches MainActivity without storing this user fails here.
     */
    private void signIn(String phone, String password) throws Exception {
        MainActivity main = open(MainActivity.class);
        tap(main, R.id.btnLogin);
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_login);
        awaitStarted(MainActivity.class);
        assertEquals(phone, UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * if there is none; it reaches the DatePicker inside the birthday dialog by type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void changePasswordSignsOutThenTheNewOneSignsIn() throws Exception {
        // The password change is reached from the main screen through settings, and the new
        // password is typed twice to fill the confirmation field.
        MainActivity main = open(MainActivity.class);
        tap(main, R.id.btnSet);
        SetActivity settings = follow(SetActivity.class);
        tap(settings, R.id.btnChangePassword);
        ChangePasswordActivity change = follow(ChangePasswordActivity.class);
        type(change, R.id.etOldPassword, PASSWORD);
        type(change, R.id.etNewPassword, "changed56");
        type(change, R.id.etAgainNewPassword, "changed56");
        tap(change, R.id.btnConfirm);
        // Confirming both changes the password and logs out, so the recorded calls must contain
        // both paths, in any order.
        waitUntil("signed out", signedOut());
        assertTrue(fixture.server.calls().containsAll(java.util.Arrays.asList("user/changepassword", "user/logout")));
        assertEquals("密码修改成功！", toast());
        // awaitStarted returns the intent of the next MainActivity, and its param_login extra
        // being true is what asks for a sign-in.
        assertTrue("main screen asks to sign in", awaitStarted(MainActivity.class).getBooleanExtra("param_login", false));

        // Signing in with the new password proves that the server took the change.
        signIn(PHONE, "changed56");
    }

    @Test
    public void changePhoneWithCodesToBothNumbersThenSignInWithTheNewOne() throws Exception {
        final String newPhone = "13900139000";
        UserInfoEditActivity2 profile = profileScreen();
        tap(profile, R.id.btnPhone);
        ChangePhoneActivity change = follow(ChangePhoneActivity.class);

        // First step: a code is sent to the current phone, and lastSmsCode reads the code the
        // server issued for that number so it can be typed into the dialog.
        tap(change, R.id.btnChangePhone);
        waitUntil("code to the current phone", called("user/requestsmsvc"));
        type(dialog(), R.id.etVC, fixture.server.lastSmsCode(PHONE));
        tap(dialog(), R.id.btnConfirm);
        ChangePhoneToServerActivity toNew = follow(ChangePhoneToServerActivity.class);

        type(toNew, R.id.etPhone, newPhone);
        tap(toNew, R.id.btnSendVc);
        // The second code is sent to the new number, so the test waits until the server has issued
        // one for it.
        waitUntil("code to the new phone", new Callable<Boolean>() {
            public Boolean call() {
                return fixture.server.lastSmsCode(newPhone) != null;
            }
        });
        type(toNew, R.id.etVC, fixture.server.lastSmsCode(newPhone));
        tap(toNew, R.id.btnConfirm);
        waitUntil("signed out after the change", signedOut());
        // After the change the old number finds no user on the server, while the old password
        // still signs in with the new number.
        assertNull(fixture.server.getUser(PHONE));
        assertTrue("main screen asks to sign in", awaitStarted(MainActivity.class).getBooleanExtra("param_login", false));

        signIn(newPhone, PASSWORD);
    }

    @Test
    public void nicknameBirthdayAndRealNameAreShownAgainAfterARestart() throws Exception {
        final UserInfoEditActivity2 profile = profileScreen();
        // An empty real name is shown as a placeholder text on its row.
        assertEquals("未填写", text(profile, R.id.tvRealName));

        tap(profile, R.id.btnNickName);
        type(dialog(), R.id.etNickName, "Speedy");
        tap(dialog(), R.id.btnPositive);
        // shown once the answer is stored; the birthday is sent with the stored profile
        waitUntil("nickname saved", new Callable<Boolean>() {
            public Boolean call() {
                return "Speedy".equals(text(profile, R.id.tvNickName));
            }
        });

        tap(profile, R.id.btnBirthday);
        // DatePicker.updateDate takes a zero-based month, so 4 is May and the row must show
        // 1990-05-01.
        find(dialog(), DatePicker.class).updateDate(1990, 4, 1);
        tap(dialog(), R.id.btnPositive);
        waitUntil("birthday shown", new Callable<Boolean>() {
            public Boolean call() {
                return "1990-05-01".equals(text(profile, R.id.tvBirthday));
            }
        });

        // the real name screen does not take the row's placeholder for a name
        tap(profile, R.id.btnRealName);
        final EditRealNameActivity realName = follow(EditRealNameActivity.class);
        // The edit field starts empty, so the placeholder text is never offered as a name.
        assertEquals("", text(realName, R.id.et));
        type(realName, R.id.et, "张三");
        tap(realName, R.id.btnRight);
        // The real name screen finishes after saving, and only then is its result handed to the
        // profile with returnResult, which updates the row.
        waitUntil("real name saved", new Callable<Boolean>() {
            public Boolean call() {
                return realName.isFinishing();
            }
        });
        returnResult(profile, realName);
        assertEquals("张三", text(profile, R.id.tvRealName));

        // The server record must hold all three values under these keys.
        JSONObject user = fixture.server.getUser(PHONE);
        assertEquals("Speedy", user.getString("nick_name"));
        assertEquals("1990-05-01", user.getString("birthday"));
        assertEquals("张三", user.getString("real_name"));

        // a new process reads the stored profile
        fixture.forgetApi();
        // After forgetApi, initialising UserInfoStorage again from the app context makes the next
        // profile screen read the stored profile as a new process would.
        UserInfoStorage.init(fixture.app);
        UserInfoEditActivity2 again = profileScreen();
        assertEquals("Speedy", text(again, R.id.tvNickName));
        assertEquals("1990-05-01", text(again, R.id.tvBirthday));
        assertEquals("张三", text(again, R.id.tvRealName));
    }

    @Test
    public void homeAddressIsSwitchedOnPickedOnTheMapAndSaved() throws Exception {
        // A fixed position with an empty place name: the city row shows city-district, and the
        // saved address is built from city, district, street and number.
        AMapLocation here = new AMapLocation("lbs");
        here.setLatitude(30.2741);
        here.setLongitude(120.1551);
        here.setProvince("浙江省");
        here.setCity("杭州市");
        here.setDistrict("西湖区");
        here.setStreet("文三路");
        here.setStreetNum("90号");
        here.setPoiName("");
        AMapLocationClient.setTestLocation(here);
        final UserInfoEditActivity2 profile = profileScreen();
        // A user with no home address sees a placeholder here.
        assertEquals("未设置", text(profile, R.id.tvHomeLoc));
        tap(profile, R.id.btnHomeLoc);
        final AddressHomeActivity addressHome = follow(AddressHomeActivity.class);
        SwitchButton homeSwitch = (SwitchButton) addressHome.findViewById(R.id.sbtnHomeAdr);
        assertFalse(homeSwitch.isChecked());
        // Turning the switch on is what the saved record's home_addr_switch of 1 checks below.
        homeSwitch.performClick();

        tap(addressHome, R.id.btnOpenMap);
        final HomeSetActivity homeSet = follow(HomeSetActivity.class);
        assertEquals("杭州市-西湖区", text(homeSet, R.id.tvCity));
        tap(homeSet, R.id.btnChoose);
        waitUntil("home set", new Callable<Boolean>() {
            public Boolean call() {
                return homeSet.isFinishing();
            }
        });
        returnResult(addressHome, homeSet);
        // The stored form joins city-district and street with &; the address screen shows it with
        // the & removed, and the profile row shows it as stored.
        String address = "杭州市-西湖区&文三路90号";
        assertEquals(address.replace("&", ""), text(addressHome, R.id.tvAddress));

        tap(addressHome, R.id.btnRight);
        // Saving is done once updateprofile has been called, and only then is the result handed
        // back to the profile.
        waitUntil("saved", called("user/updateprofile"));
        returnResult(profile, addressHome);
        assertEquals(address, text(profile, R.id.tvHomeLoc));

        JSONObject home = fixture.server.getUser(PHONE).getJSONObject("homeinfo");
        assertEquals(address, home.getString("homeaddr"));
        // Coordinates are compared within 1e-6, so small floating-point differences after storage
        // do not fail the test.
        assertEquals(30.2741, home.getDoubleValue("homelat"), 1e-6);
        assertEquals(120.1551, home.getDoubleValue("homelon"), 1e-6);
        assertEquals(1, home.getIntValue("home_addr_switch"));
    }

    @Test
    public void aSocialAccountIsLinkedAndUnlinked() throws Exception {
        UserInfoEditActivity2 profile = profileScreen();
        tap(profile, R.id.btnThirdLogin);
        ThirdLoginActivity third = follow(ThirdLoginActivity.class);
        // the links' answer sets the switches and closes the loading dialog
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("links loaded", new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        final SwitchButton sina = (SwitchButton) third.findViewById(R.id.sboxSina);

        // the phone's Weibo account signs in and is linked
        sina.performClick();
        waitUntil("linked", new Callable<Boolean>() {
            public Boolean call() {
                return sina.isChecked();
            }
        });
        // The first partner entry must be sina, with a non-empty account.
        JSONObject partner = fixture.server.getUser(PHONE).getJSONArray("partners").getJSONObject(0);
        assertEquals("sina", partner.getString("partner"));
        assertFalse(partner.getString("partner_account").isEmpty());

        sina.performClick();
        waitUntil("unlinked", new Callable<Boolean>() {
            public Boolean call() {
                // Unlinking waits for both the switch and the server call, so a switch that flips
                // before the request is made is not enough.
                return !sina.isChecked() && fixture.server.calls().contains("user/unbindpartnerrelation");
            }
        });
        assertTrue(fixture.server.getUser(PHONE).getJSONArray("partners").isEmpty());
    }

    @Test
    public void logOutFromTheAccountSettingsEndsTheSession() throws Exception {
        // The help variant of OptionActivity is the account page, and its button opens a second
        // OptionActivity that has the log-out button.
        OptionActivity myAccount = open(OptionActivity.class, new Intent(fixture.app, OptionActivity.class)
                .putExtra("param", OptionActivity.TYPE_HELP));
        tap(myAccount, R.id.btnAccountSet);
        OptionActivity accountSettings = follow(OptionActivity.class);
        tap(accountSettings, R.id.btnLogout);
        // Log-out asks for confirmation first, and the positive button carries it out.
        tap(dialog(), R.id.btnPositive);
        waitUntil("signed out", signedOut());
        assertTrue(fixture.server.calls().contains("user/logout"));
        assertEquals("退出成功！", toast());
        // The settings screen must close itself after signing out.
        assertTrue(accountSettings.isFinishing());
    }

    @Test
    public void anAvatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
        // A 300x200 single-colour PNG written to the cache directory is the picture that the album
        // returns.
        File picture = new File(fixture.app.getCacheDir(), "album.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserInfoEditActivity2 profile = profileScreen();
        tap(profile, R.id.ivHead);
        tap(dialog(), R.id.btnPhotoAlbum);
        // The first intent started after choosing the album must be ACTION_GET_CONTENT; its
        // result, carrying the file's Uri, is then delivered to the profile by hand.
        Intent album = UiSteps.started().get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen opens from that result, its right button confirms the crop, and handing
        // its result back to the profile leads to the upload.
        final ImageEditActivity crop = follow(ImageEditActivity.class);
        tap(crop, R.id.btnRight);
        returnResult(profile, crop);
        waitUntil("uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return "图片上传成功！".equals(toast());
            }
        });
        String icon = fixture.server.getUser(PHONE).getString("icon");
        // The server keeps the icon as a URL under its own host's file path, and the same URL must
        // reach the user info stored on the device.
        assertTrue(icon, icon.startsWith(fixture.server.getHost() + "file/"));
        assertEquals(icon, UserInfoStorage.getInstance().getUserInfo().getUser_info().getIcon());
    }
}
