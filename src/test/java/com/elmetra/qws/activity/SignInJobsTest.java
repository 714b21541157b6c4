/*
 * Runs the sign-in jobs end to end against the server fixture, driving the screens through the
 * UiSteps helpers. Every flow starts at loginScreen, which waits for the main screen's
 * startup-page call. That call is always the first entry in the server's call log, and some tests
 * assert on the exact order of the log. The tests cover registration with an SMS code, refusal of
 * an empty phone and of a wrong password, a password reset, and linking or signing up with a Weibo
 * account. They also cover a sign-in that needs a picture captcha. signIn and signOutFromProfile
 * repeat the user's own taps, so a flow that ends in one of them also proves the stored
 * credentials work.
 */
package com.elmetra.qws.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.elmetra.qws.activity.UiSteps.awaitStarted;
import static com.elmetra.qws.activity.UiSteps.dialog;
import static com.elmetra.qws.activity.UiSteps.follow;
import static com.elmetra.qws.activity.UiSteps.open;
import static com.elmetra.qws.activity.UiSteps.returnResult;
import static com.elmetra.qws.activity.UiSteps.tap;
import static com.elmetra.qws.activity.UiSteps.toast;
import static com.elmetra.qws.activity.UiSteps.type;
import static com.elmetra.qws.activity.UiSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4: sign in, sign in with a social account, register, forgot password (against the server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private static final String PHONE = "13800138000";
    private static final String PASSWORD = "secret12";

    private final ServerFixture fixture = new ServerFixture();

    @Before
    public void setUp() throws Exception {
        fixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * The condition is true once the server's call log holds this path at least once, so it also
     * stays true after later calls.
     */
    private Callable<Boolean> called(final String path) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return fixture.server.calls().contains(path);
            }
        };
    }

    /**
     * Reads the login state from the app's HTTP client, not from the screen, so it is true as soon
     * as the client holds a session.
     */
    private Callable<Boolean> signedIn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return fixture.http().isLoggedIn();
            }
        };
    }

    /** The login screen, opened with the main screen's login button once the main screen asked for its startup ad. */
    private LoginActivity loginScreen() throws Exception {
        MainActivity main = open(MainActivity.class);
        // Waiting here fixes the startup-page call as the first entry in the log before any tapped
        // request is made.
        waitUntil("the startup ad asked for", called("app/startuppage"));
        tap(main, R.id.btnLogin);
        return follow(LoginActivity.class);
    }

    /** On the login screen: phone, password, login; waits until the main screen is started. */
    private void signIn(String phone, String password) throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, password);
        tap(login, R.id.btn_login);
        // The sign-in counts as done only when the main screen is started. The stored profile must
        // then carry the same phone number that was typed.
        awaitStarted(MainActivity.class);
        assertTrue(fixture.http().isLoggedIn());
        assertEquals(phone, UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num());
    }

    /** Signs out from the main screen's profile screen, as a user does. */
    private void signOutFromProfile() throws Exception {
        MainActivity main = open(MainActivity.class);
        tap(main, R.id.ivHead);
        UserInfoEditActivity2 profile = follow(UserInfoEditActivity2.class);
        tap(profile, R.id.btnAccount);
        // The profile's account button asks for confirmation first, and only the dialog's positive
        // button signs out.
        tap(dialog(), R.id.btnPositive);
        waitUntil("signed out", new Callable<Boolean>() {
            public Boolean call() {
                return !fixture.http().isLoggedIn();
            }
        });
    }

    @Test
    public void registerWithTheSmsCodeThenSignOutAndSignInWithThatPassword() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.id.btn_reg);
        final RegisteActivity register = follow(RegisteActivity.class);

        // step 1: phone, password, the code the stand-in sent
        type(register, R.id.etPhone, PHONE);
        type(register, R.id.etPawword, PASSWORD);
        tap(register, R.id.btnSendVC);
        waitUntil("SMS code sent", called("user/requestsmsvc"));
        // Index 1 because index 0 holds the startup-page call: the phone is checked before the SMS
        // code is requested.
        assertEquals("user/checkpn", fixture.server.calls().get(1));
        // The code is the one the server recorded for this phone, so the test needs no real SMS.
        type(register, R.id.etVC, fixture.server.lastSmsCode(PHONE));
        tap(register, R.id.btn_reg);
        // Registration with a valid code signs the user in at once, before the profile step.
        waitUntil("registered and signed in", signedIn());

        // step 2: nickname and gender, saved to the profile
        tap(register, R.id.ll_nick_name);
        type(dialog(), R.id.etNickName, "Rider");
        tap(dialog(), R.id.btnPositive);
        tap(register, R.id.ll_sex);
        tap(dialog(), R.id.btnMan);
        tap(register, R.id.btn_save);
        awaitStarted(MainActivity.class);
        JSONObject user = fixture.server.getUser(PHONE);
        assertEquals("Rider", user.getString("nick_name"));
        // The man button is stored as gender "1"; the Weibo sign-up test relies on the same value.
        assertEquals("1", user.getString("gender"));

        // sign out from the profile screen, then sign in with the password chosen at registration
        signOutFromProfile();
        // The final sign-in can only pass if the password chosen at registration was saved on the
        // server.
        signIn(PHONE, PASSWORD);
    }

    @Test
    public void anEmptyPhoneIsRefusedBeforeSendingAndAWrongPasswordByTheServer() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        // The fixture's own login makes the first login call in the log. Logging out only in local
        // storage then leaves the app signed out for the screens.
        fixture.login(PHONE, PASSWORD);
        UserInfoStorage.getInstance().logout();

        LoginActivity login = loginScreen();
        type(login, R.id.et_account, "");
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);
        // The empty phone is refused with a toast on the screen, before any request is sent.
        assertEquals("用户名不能为空！", toast());

        type(login, R.id.et_account, PHONE);
        type(login, R.id.et_password, "wrong123");
        tap(login, R.id.btn_login);
        waitUntil("refused", new Callable<Boolean>() {
            public Boolean call() {
                return "Wrong phone number or password".equals(toast());
            }
        });
        // one sign-in reached the server (the fixture's), then this refused one
        assertEquals(2, Collections.frequency(fixture.server.calls(), "user/login"));
        assertFalse(fixture.http().isLoggedIn());
        assertNull(UiSteps.lastStarted(MainActivity.class));
        // After the refusal the login screen stays open and no main screen is started.
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordThenSignInWithTheNewOne() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_forget_pw);
        RetrievePasswordActivity retrieve = follow(RetrievePasswordActivity.class);

        type(retrieve, R.id.etPhone, PHONE);
        tap(retrieve, R.id.btnSendVC);
        waitUntil("SMS code sent", called("user/requestsmsvc"));
        type(retrieve, R.id.etVC, fixture.server.lastSmsCode(PHONE));
        tap(retrieve, R.id.btn_reg);
        // A correct code moves on to the new-password screen, where both fields must match.
        VCChangePasswordActivity change = follow(VCChangePasswordActivity.class);

        type(change, R.id.etNewPassword, "newpass34");
        type(change, R.id.etAgainNewPassword, "newpass34");
        tap(change, R.id.btn_reg);
        waitUntil("password reset", called("user/resetpassword"));
        waitUntil("told", new Callable<Boolean>() {
            public Boolean call() {
                return "修改密码成功！".equals(toast());
            }
        });
        // After the reset the main screen is started with the login request flag set, so the user
        // is sent back to sign in.
        assertTrue("main screen asks to sign in", awaitStarted(MainActivity.class).getBooleanExtra("param_login", false));

        // Signing in with the new password proves that the reset reached the server.
        signIn(PHONE, "newpass34");
    }

    @Test
    public void anUnlinkedSocialAccountLinksToARegisteredPhone() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        LoginActivity login = loginScreen();

        // an account the server does not know ("57") goes to registration with the partner's ids
        tap(login, R.id.iv_sina);
        final RegisteActivity register = follow(RegisteActivity.class);
        // The registration screen learns the partner platform and the partner account id from its
        // intent extras.
        assertEquals("sina", register.getIntent().getStringExtra("type"));
        String account = register.getIntent().getStringExtra("param_id");
        assertFalse(account.isEmpty());

        // the phone is registered already: the account is only linked and the login screen signs in with it
        type(register, R.id.etPhone, PHONE);
        tap(register, R.id.btnSendVC);
        waitUntil("SMS code sent", called("user/requestsmsvc"));
        type(register, R.id.etVC, fixture.server.lastSmsCode(PHONE));
        tap(register, R.id.btn_reg);
        // For a phone that is already registered, the registration screen only links the account
        // and closes, so its finishing marks the end of the step.
        waitUntil("linked", new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });
        assertEquals(account, fixture.server.getUser(PHONE).getJSONArray("partners").getJSONObject(0).getString("partner_account"));
        // Hands the closing registration screen's result back to the login screen, which then
        // signs in with the linked account.
        returnResult(login, register);
        awaitStarted(MainActivity.class);
        assertTrue(fixture.http().isLoggedIn());
        // The stored third-party login type shows that the session came from the Weibo account and
        // not from a password.
        assertEquals("sina", AppStorage.getInstance(fixture.app).getThirdLogin());
    }

    @Test
    public void aForgottenPasswordOfAnUnknownPhoneGetsNoCode() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.id.tv_forget_pw);
        RetrievePasswordActivity retrieve = follow(RetrievePasswordActivity.class);
        type(retrieve, R.id.etPhone, PHONE);
        tap(retrieve, R.id.btnSendVC);
        waitUntil("told", new Callable<Boolean>() {
            public Boolean call() {
                return "用户未注册！".equals(toast());
            }
        });
        // The exact log shows that only the phone check was made after startup; no SMS code was
        // requested for the unknown phone.
        assertEquals(Arrays.asList("app/startuppage", "user/checkpn"), fixture.server.calls());
    }

    @Test
    public void aNewPhoneSignsUpWithTheWeiboAccountGetsItsProfileAndLaterSignsInWithIt() throws Exception {
        LoginActivity login = loginScreen();
        tap(login, R.id.iv_sina);
        final RegisteActivity register = follow(RegisteActivity.class);
        // Signing up through a partner account asks for no password, so the password row is
        // hidden.
        assertEquals(View.GONE, register.findViewById(R.id.layoutPassword).getVisibility());
        final String account = register.getIntent().getStringExtra("param_id");

        type(register, R.id.etPhone, PHONE);
        tap(register, R.id.btnSendVC);
        waitUntil("SMS code sent", called("user/requestsmsvc"));
        type(register, R.id.etVC, fixture.server.lastSmsCode(PHONE));
        tap(register, R.id.btn_reg);
        // The stored third-party type becoming "sina" marks that the sign-up has finished and
        // signed in through the partner.
        waitUntil("registered and signed in with the partner", new Callable<Boolean>() {
            public Boolean call() {
                return "sina".equals(AppStorage.getInstance(fixture.app).getThirdLogin());
            }
        });
        assertTrue(fixture.http().isLoggedIn());
        assertEquals(account, fixture.server.getUser(PHONE).getJSONArray("partners").getJSONObject(0).getString("partner_account"));

        // the profile step shows the platform's name and picture and saves them
        final ImageView avatar = (ImageView) register.findViewById(R.id.iv_avater);
        waitUntil("profile filled with the platform's picture", new Callable<Boolean>() {
            public Boolean call() {
                // Each pass moves the clock 200 ms, so the image library's batched delivery can
                // hand the picture to the view.
                shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); // the image library hands over loaded pictures in 200 ms batches
                // The nickname must be filled, and the avatar must be a bitmap not created from
                // the default male resource, so the platform's picture is the one shown.
                return !UiSteps.text(register, R.id.tv_nick_name).isEmpty() && avatar.getDrawable() instanceof BitmapDrawable
                        && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_avater_male;
            }
        });
        String name = UiSteps.text(register, R.id.tv_nick_name);
        assertEquals("男", UiSteps.text(register, R.id.tv_sex));
        tap(register, R.id.btn_save);
        awaitStarted(MainActivity.class);
        JSONObject user = fixture.server.getUser(PHONE);
        assertEquals(name, user.getString("nick_name"));
        assertEquals("1", user.getString("gender"));
        // The saved icon is an address under the server's file path, so the platform's picture was
        // uploaded to the server and not stored as an outside link.
        assertTrue(user.getString("icon"), user.getString("icon").startsWith(fixture.server.getHost() + "file/"));

        // signed out, the same Weibo account signs in to the registered phone
        signOutFromProfile();
        login = loginScreen();
        tap(login, R.id.iv_sina);
        // The second tap on Weibo goes straight to the main screen, because the server now knows
        // the account.
        awaitStarted(MainActivity.class);
        assertTrue(fixture.http().isLoggedIn());
        assertEquals(PHONE, UserInfoStorage.getInstance().getUserInfo().getUser_info().getPhone_num());
        assertEquals(account, AppStorage.getInstance(fixture.app).getThirdLoginId());
        // The third-party account check runs once at sign-up and once at this sign-in.
        assertEquals(2, Collections.frequency(fixture.server.calls(), "user/checktpa"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSignInThatNeedsAPictureCaptchaGoesOnWithTheTypedAnswer() throws Exception {
        fixture.server.addUser(PHONE, "rider");
        fixture.server.requireCaptcha(true);
        LoginActivity login = loginScreen();
        type(login, R.id.et_account, PHONE);
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);

        // A login that needs a captcha opens a transparent activity whose dialog holds the picture
        // and the answer field.
        final TransActivity captcha = follow(TransActivity.class);
        // the dialog shows the server's picture (wider than its square placeholders) with the code drawn on it
        final ImageView picture = (ImageView) dialog().findViewById(R.id.ivPicVc);
        waitUntil("the captcha picture", new Callable<Boolean>() {
            public Boolean call() {
                // the image loader hands on its results in batches, after a delay on the app's clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // A picture wider than it is tall can only be the server's image, because the
                // placeholders are square.
                return picture.getDrawable() instanceof BitmapDrawable
                        && picture.getDrawable().getIntrinsicWidth() > picture.getDrawable().getIntrinsicHeight();
            }
        });
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        Set<Integer> colours = new HashSet<>();
        // Collects every distinct pixel colour; more than one shows that the code is drawn on a
        // ground of another colour.
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                colours.add(shown.getPixel(x, y));
            }
        }
        assertTrue("the code stands out from the ground", colours.size() > 1);
        type(dialog(), R.id.etVc, fixture.server.lastCaptchaAnswer());
        tap(dialog(), R.id.btnConfirm);
        // Confirming the typed answer closes the captcha screen at once, so the check needs no
        // wait.
        assertTrue(captcha.isFinishing());
        // The captcha screen's result goes back to the login screen, which sends the login again
        // with the answer.
        returnResult(login, captcha);
        awaitStarted(MainActivity.class);
        assertTrue(fixture.http().isLoggedIn());
        // Two login calls: the first is answered with the captcha demand, and the second with the
        // answer signs in.
        assertEquals(2, Collections.frequency(fixture.server.calls(), "user/login"));
    }
}
