/*
 * Starts the app the way the launcher would, through the splash and the guide, and checks the main
 * screen's bike pages, a menu web page with its JS bridge, and the warning dialogs raised from the
 * application, all against the fixture server. setUp starts only the fixture, so each test begins
 * logged out and adds a user and logs in itself where it needs one. splash, launch and moveOn open
 * the splash with the resolved launcher intent and pump the main looper in 100 ms steps until it
 * finishes. openMainScreen marks the first open as done beforehand, so launch leads to
 * MainActivity rather than the guide. cardsShown and card read the child fragments of the app's
 * current page, and warning and confirm handle the TransActivity that the application starts to
 * show its dialog.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.contacts.WarnTool;
import com.elmetra.qws.fragment.AddDeviceCardFragment;
import com.elmetra.qws.fragment.AddLocatCardFragment;
import com.elmetra.qws.fragment.CarAddFragment;
import com.elmetra.qws.fragment.CarFragment;
import com.elmetra.qws.fragment.CarLocatCardFragment;
import com.elmetra.qws.fragment.CardCarFragment;
import com.elmetra.qws.fragment.IndustryMapFragment;
import com.elmetra.qws.fragment.WebFragment;
import com.elmetra.qws.image.ImageWorker;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.utils.AppStorage;
import com.elmetra.qws.utils.ThemeStorage;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.elmetra.qws.activity.BikeScreens.PASSWORD;
import static com.elmetra.qws.activity.BikeScreens.PHONE;
import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start flow from the launcher, the main screen's bike pages (job 20) and its web pages (job 43). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final BikeScreens screens = new BikeScreens();
    /**
     * Holds the last splash built, so a test can still inspect its logos after the main screen
     * opens.
     */
    private Activity splash;

    @Before
    public void setUp() throws Exception {
        // Only the fixture is started here, with no login.
        screens.fixture.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    /** The splash screen, opened through the app's MAIN/LAUNCHER intent. */
    private Activity splash() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(screens.fixture.app.getPackageName());
        ResolveInfo launcher = screens.fixture.app.getPackageManager().resolveActivity(intent, 0);
        // The component comes from the resolved launcher entry of the manifest, so the splash gets
        // the intent the system would deliver.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return this.splash = Robolectric.buildActivity(LoaddingActivity.class, intent).setup().get();
    }

    /** Opens the app through its MAIN/LAUNCHER intent and lets the splash run until it moves on. */
    private Activity launch() throws Exception {
        return moveOn(splash());
    }

    private static Activity moveOn(final Activity splash) throws Exception {
        waitFor("the splash to move on", () -> {
            // Each poll advances the paused main looper by 100 ms, so the splash's timed steps,
            // such as its countdown, run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        return splash;
    }

    private MainActivity openMainScreen() throws Exception {
        // Without this flag, launch leads to GuideActivity, as the first test shows.
        AppStorage.getInstance(screens.fixture.app).markNotFirstOpen();
        MainActivity main = next(launch(), MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A brand of the server stand-in with its channel, as the bike's brand the app sends. */
    private BrandInfoModel brand(String name, String channel) {
        BrandInfoModel brand = new BrandInfoModel();
        // Only brand_id is set; the name and channel are kept on the server under that id.
        brand.brand_id = screens.fixture.server.addBrand(name, channel, "4000100100", 0);
        return brand;
    }

    /** The cards (child fragments) of the page shown. */
    private List<Class<?>> cardsShown() {
        // Idling first lets pending fragment transactions commit before the child fragments are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = screens.fixture.app.currentFragment;
        List<Class<?>> cards = new ArrayList<>();
        for (Fragment card : page.getChildFragmentManager().getFragments()) {
            cards.add(card.getClass());
        }
        return cards;
    }

    private <T extends Fragment> T card(Class<T> type) {
        for (Fragment card : screens.fixture.app.currentFragment.getChildFragmentManager().getFragments()) {
            if (type.isInstance(card)) {
                return type.cast(card);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    @Test
    public void firstOpenGoesThroughTheGuideToTheMainScreen() throws Exception {
        GuideActivity guide = next(launch(), GuideActivity.class);
        ViewPager pages = (ViewPager) guide.findViewById(R.id.pager);
        // Jumps straight to the last page without smooth scrolling.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View enter = null;
        // The pager keeps several page views, and only the last page shows its enter button, so
        // the loop picks the visible one.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View button = pages.getChildAt(i).findViewById(R.id.ibtnToMain);
            if (button.getVisibility() == View.VISIBLE) {
                enter = button;
            }
        }
        assertNotNull("the last guide page has the enter button", enter);
        enter.performClick();

        assertFalse(AppStorage.getInstance(screens.fixture.app).isFirstOpen());
        assertTrue(guide.isFinishing());
        next(guide, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // With no bikes, the main screen's page is the add-bike fragment.
        assertTrue(screens.fixture.app.currentFragment instanceof CarAddFragment);
        // the next start skips the guide
        assertEquals(MainActivity.class.getName(),
                shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersStartupAdShowsOnTheNextStartAndATapOpensItsLinkOverTheMainScreen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 90x160 PNG is stored on the server as the ad picture; the countdown later shows "3",
        // matching the second argument.
        Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final String picture = screens.fixture.server.addFile("ad.png", png.toByteArray());
        screens.fixture.server.addStartupPage(picture, 3, 1, "https://ad.example/spring");
        openMainScreen();
        // The ad is stored only after the main screen starts. Both the stored page and the cached
        // image are awaited because the splash built next reads them at once.
        waitFor("the ad kept for the next start", () -> ThemeStorage.getInstance(screens.fixture.app).getStartupPage() != null
                && ImageWorker.getInstance(screens.fixture.app).isCached(picture));

        Activity splash = splash();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ivAd).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layoutCountDown).getVisibility());
        assertEquals("3", text(splash, R.id.tvCountDown));
        splash.findViewById(R.id.ivAd).performClick();
        // After the tap, the splash still moves on to MainActivity, which then opens the ad's link
        // in OptionActivity under param_url.
        MainActivity main = next(moveOn(splash), MainActivity.class);
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("https://ad.example/spring", ad.getStringExtra("param_url"));
    }

    @Test
    public void loggedOutTheMainScreenOffersToAddABikeWhichAsksForLogin() throws Exception {
        MainActivity main = openMainScreen();

        // Logged out, the pager holds a single page titled with the add-bike string.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pagerBikes)).getAdapter().getCount());
        assertEquals(main.getString(R.string.main_add_bike), text(main, R.id.tvTitle));
        assertTrue(cardsShown().contains(AddLocatCardFragment.class));
        // The add-device card asks for login first.
        card(AddDeviceCardFragment.class).getView().findViewById(R.id.cardCar).performClick();

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void loggedInEachBikeHasAPageWithItsNameAndTheCardsForItsDevices() throws Exception {
        screens.fixture.server.addUser(PHONE, "rider");
        screens.fixture.login(PHONE, PASSWORD);
        int red = screens.addBike("Red", new BikeFeatureModel(), brand("Red Works", "redworks"));
        screens.addDevice(red, "QR100");
        screens.addBike("Blue", new BikeFeatureModel(), brand("Blue Wheels", "bluewheels"));
        // the bike list fetches the themes of the bikes' channels, and the splash shows their logos
        waitFor("the channel themes", () -> ThemeStorage.getInstance(screens.fixture.app).getTheme("redworks") != null
                && ThemeStorage.getInstance(screens.fixture.app).getTheme("bluewheels") != null);

        MainActivity main = openMainScreen();
        for (int slot : new int[]{R.id.ivLogo1, R.id.ivLogo2}) {
            final ImageView logo = (ImageView) splash.findViewById(slot);
            assertEquals(View.VISIBLE, logo.getVisibility());
            // Logos load asynchronously, so the looper is pumped until a drawable is set.
            waitFor("the channel logo", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return logo.getDrawable() != null;
            });
        }
        ViewPager pager = (ViewPager) main.findViewById(R.id.pagerBikes);
        // One page per bike.
        assertEquals(2, pager.getAdapter().getCount());

        assertEquals("Red", text(main, R.id.tvTitle));
        assertTrue(screens.fixture.app.currentFragment instanceof CarFragment);
        List<Class<?>> cards = cardsShown();
        assertTrue(cards.toString(), cards.contains(CardCarFragment.class));
        assertTrue(cards.toString(), cards.contains(IndustryMapFragment.class));
        assertFalse(cards.toString(), cards.contains(AddLocatCardFragment.class));
        TextView bound = (TextView) card(CarLocatCardFragment.class).getView().findViewById(R.id.tvBindInfo);
        // Red has one bound device, so its bind info mentions 1.
        assertTrue(bound.getText().toString(), bound.getText().toString().contains("1"));

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blue", text(main, R.id.tvTitle));
        cards = cardsShown();
        // Blue has no device, so its page offers the add card instead of the location card.
        assertTrue(cards.toString(), cards.contains(AddLocatCardFragment.class));
        assertFalse(cards.toString(), cards.contains(CarLocatCardFragment.class));
    }

    @Test
    public void aWebPageOfTheMenuRunsAnAppLinkAndHandsTheTokenOnlyForItsKey() throws Exception {
        screens.fixture.server.addUser(PHONE, "rider");
        String token = screens.fixture.login(PHONE, PASSWORD);
        int red = screens.addBike("Red");
        MainActivity main = openMainScreen();

        main.findViewById(R.id.btnLeft).performClick();
        main.findViewById(R.id.btnIndustryMap).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started intent is not launched by itself, so the activity is built from it.
        OptionActivity option = Robolectric.buildActivity(OptionActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) option.findViewById(R.id.webView);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(screens.fixture.server.getHost()));

        // the JS bridge gives the login token to the page that carries the key it was given
        Object bridge = shadowOf(web).getJavascriptInterface(WebFragment.NATIVE_OBJ_NAME);
        Method getToken = bridge.getClass().getMethod("getToken", String.class);
        getToken.setAccessible(true);
        // The token is returned only for the qwskey carried by the loaded URL; any other key gets
        // an empty string.
        assertEquals(token, getToken.invoke(bridge, Uri.parse(loaded).getQueryParameter("qwskey")));
        assertEquals("", getToken.invoke(bridge, "another key"));

        // the page's share goes to the system's share, and the server learns it was shared to QQ
        Method getMeta = bridge.getClass().getMethod("getMeta", String.class, String.class);
        getMeta.setAccessible(true);
        // The event id in the shared URL is what the server records with the share result.
        getMeta.invoke(bridge, "share", "[{\"shareto\":3,\"title\":\"Ride with us\",\"url\":\""
                + screens.fixture.server.getHost() + "web/event?eventid=12\"}]");
        Intent chooser = shadowOf(option).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Ride with us", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        waitFor("the share result", () -> !screens.fixture.server.getUser(PHONE).getJSONArray("share_results").isEmpty());
        assertEquals("{\"eventid\":12,\"shareto\":3,\"result\":1}",
                screens.fixture.server.getUser(PHONE).getJSONArray("share_results").getJSONObject(0).toJSONString());

        // a qwsapp:// link of the page goes to the main screen, which opens the bike's security settings
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "qwsapp://goto?page=securitysetting&devid=" + red));
        Intent toMain = shadowOf(option).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        main.onNewIntent(toMain);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), settings.getComponent().getClassName());
        // The devid from the link becomes param_bike_id of the device position page.
        assertEquals(OptionActivity.TYPE_DEVICE_POSITION, settings.getIntExtra("param", -1));
        assertEquals(red, settings.getIntExtra("param_bike_id", -1));

        // qwsapp://close closes the page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "qwsapp://close");
        assertTrue(option.isFinishing());
    }

    /** Opens the warning dialog that was started from the application, as the system would. */
    private Dialog warning() {
        // The application shows warnings by starting TransActivity; building that activity shows
        // the dialog, which then becomes the latest dialog.
        Intent intent = shadowOf(screens.fixture.app).getNextStartedActivity();
        assertEquals(TransActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(TransActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's OK; returns the screen that opens. */
    private Intent confirm(Dialog dialog) {
        dialog.findViewById(R.id.btnPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is read from the application's starts, because the dialog belongs to
        // TransActivity, not to the main screen.
        return shadowOf(screens.fixture.app).getNextStartedActivity();
    }

    @Test
    public void aKickedOutUserConfirmsTheNoticeAndSeesTheMainScreenLoggedOut() throws Exception {
        screens.fixture.server.addUser(PHONE, "rider");
        screens.fixture.login(PHONE, PASSWORD);
        screens.addBike("Red");
        MainActivity main = openMainScreen();
        // The title and message that the kicked user's next answer carries.
        screens.fixture.server.kick(PHONE, "Signed out", "Used on another phone");

        // the next request (here: the page scrolled back to its top) gets the kick-out answer
        main.onRefresh();
        waitFor("the notice", () -> shadowOf(screens.fixture.app).peekNextStartedActivity() != null);
        Dialog notice = warning();
        assertEquals("Signed out", ((TextView) notice.findViewById(R.id.tvTitle)).getText().toString());
        Intent back = confirm(notice);

        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.onNewIntent(back);
        shadowOf(Looper.getMainLooper()).idle();
        // After the notice, the main screen falls back to the logged-out state: one add page, with
        // the login layout shown.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pagerBikes)).getAdapter().getCount());
        assertEquals(main.getString(R.string.main_add_bike), text(main, R.id.tvTitle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutLogin).getVisibility());
    }

    @Test
    public void aWarningThatPointsToAPageOpensItForItsBike() throws Exception {
        screens.fixture.server.addUser(PHONE, "rider");
        screens.fixture.login(PHONE, PASSWORD);
        screens.addBike("Red");
        int blue = screens.addBike("Blue");
        MainActivity main = openMainScreen();

        // WarnInfo(3, bike): the usage report page of the bike
        MainActivity.showWarnInfo(screens.fixture.app, new WarnTool.WarnInfo(3, String.valueOf(blue)));
        Intent back = confirm(warning());
        // The intent from the dialog switches the pager to the warned bike before the page is
        // opened.
        main.onNewIntent(back);

        assertEquals("Blue", text(main, R.id.tvTitle));
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionActivity.class.getName(), report.getComponent().getClassName());
        // The report page is an OptionActivity of TYPE_BIKE, with the warned bike's id.
        assertEquals(OptionActivity.TYPE_BIKE, report.getIntExtra("param", -1));
        assertEquals(blue, report.getIntExtra("param_bike_id", -1));
    }
}
