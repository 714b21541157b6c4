/*
 * Drives the lost-bike flow through Robolectric, from the bike's map screen through the report
 * form, the published notice, the record list and the end of the search. Each test starts from the
 * fixture that screens.start() brings up, with one two-wheeled bike whose device last reported a
 * position slightly north-east of the phone's test location. The tests assert on both the screens
 * and the bike JSON that the fixture server keeps, and read that JSON back through lostRecord.
 * reportLost has to run before openMap whenever a test needs the help button to open the record
 * screen instead of the form, because openMap reads the bike from the cache that reportLost
 * refreshes. setUp and tearDown both reset the static test location and the geocoder places, so no
 * test sees another test's places.
 */
package com.elmetra.qws.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.model.bike.BikeFeatureModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BrandInfoModel;
import com.elmetra.qws.model.FindLostRecordModel;
import com.elmetra.qws.params.BikeInfoParams;
import com.elmetra.qws.params.ReportBikeLostParams;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static com.elmetra.qws.activity.BikeScreens.next;
import static com.elmetra.qws.activity.BikeScreens.returnResult;
import static com.elmetra.qws.activity.BikeScreens.text;
import static com.elmetra.qws.activity.BikeScreens.type;
import static com.elmetra.qws.activity.BikeScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 33-35: a bike reported lost from the map screen, its find-car record, and the end of the search. */
@RunWith(RobolectricTestRunner.class)
public class LostBikeTest {
    /**
     * LAT and LON are the phone's test location and the base for every offset in degrees used
     * below: the device sits 0.002 north-east of it and the geocoder place sits 0.0005 north of
     * it.
     */
    private static final double LAT = 31.2304, LON = 121.4737;

    private final BikeScreens screens = new BikeScreens();
    /**
     * Set in setUp and read by every helper; it is the fixture server's id for the bike.
     */
    private int bikeId;

    @Before
    public void setUp() throws Exception {
        // Must run first, because fixture.http() and fixture.server are used right after it.
        screens.start();
        // The last argument is the street that the report form pre-fills as the lost place, which
        // is asserted as "Renmin Square" in several tests.
        AMapLocationClient.setTestLocation(LAT, LON, "上海市", "上海市", "黄浦区", "Renmin Square");
        // Clears places left by an earlier test so that reverse geocoding here answers only from
        // places this test adds.
        GeocodeSearch.clearPlaces();
        BikeFeatureModel feature = new BikeFeatureModel();
        feature.type = BikeFeatureModel.TYPE_TWO_WHEELED;
        BrandInfoModel brand = new BrandInfoModel();
        brand.name = "Fenix";
        ServerFixture.Answer answer = new ServerFixture.Answer();
        screens.fixture.http().addBikeWithParams(new BikeInfoParams("Blue one", feature, brand), answer);
        // ServerFixture.await blocks until the HTTP answer arrives; answer.json is the failure
        // message if ResultV2 does not report success.
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(screens.fixture.app));
        // get(0) relies on this bike being the only one under that phone.
        bikeId = screens.fixture.server.bikesOf(BikeScreens.PHONE).get(0);
        int deviceId = screens.addDevice(bikeId, "QR100");
        // The device position is offset from the phone's location, so the bike's map and the
        // form's pre-filled place can come from different points.
        screens.fixture.server.reportPosition(deviceId, LAT + 0.002, LON + 0.002);
    }

    @After
    public void tearDown() throws Exception {
        // Passing null clears the static test location for later tests.
        AMapLocationClient.setTestLocation(null);
        GeocodeSearch.clearPlaces();
        screens.stop();
    }

    @Test
    public void lostBikeIsReportedFromTheMapWithPlaceTimeAndPhone() throws Exception {
        // The place parts city, city, district, street and number are concatenated into the
        // address asserted later; its last part ("Mall") does not appear in that address.
        GeocodeSearch.addPlace(LAT + 0.0005, LON, "上海市", "上海市", "黄浦区", "Nanjing Road", "12", "Mall");
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        LossCarInfoActivity info = next(map, LossCarInfoActivity.class);
        // Sending needs the fetched bike features, so this must finish before btnReleaseRevelation
        // is pressed.
        awaitFeatures(info);
        // The phone field starts out with the account phone.
        assertEquals(BikeScreens.PHONE, text(info, R.id.etPhone));
        assertEquals("Renmin Square", text(info, R.id.etLossDevLocation));

        // the time picker: yesterday 08:30
        info.findViewById(R.id.layoutLossTime).performClick();
        // The time row's click opens the picker as the newest dialog, which is why getLatestDialog
        // finds it.
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.timePicker);
        time.setCurrentHour(8);
        time.setCurrentMinute(30);
        picker.findViewById(R.id.btnPositive).performClick();
        // Builds the text the screen is expected to show: the picked day as yyyy-MM-dd plus "
        // 08:30". Locale.US keeps the digits ASCII whatever the device locale is.
        String lostTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 08:30";
        assertEquals(lostTime, text(info, R.id.tvLossTime));

        // the place: the map page, dragged a little north onto the mall
        info.findViewById(R.id.btnLossDevLocation).performClick();
        OptionActivity place = next(info, OptionActivity.class);
        // Lets the place page post its first address before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renmin Square", text(place, R.id.tvAddress));
        // A positive dy moves the finger 60 px downward. The address text then changes only after
        // reverse geocoding of the new map center, so waitFor polls until the street of the place
        // added at the start appears.
        drag(place.findViewById(R.id.map), 0, 60);
        waitFor("the address of the new place", () -> text(place, R.id.tvAddress).contains("Nanjing Road"));
        place.findViewById(R.id.btnRight).performClick();
        // The page must be finishing before returnResult hands its result back to the form.
        assertTrue(place.isFinishing());
        returnResult(place, info);
        assertEquals("上海市黄浦区Nanjing Road12", text(info, R.id.etLossDevLocation));

        type(info, R.id.etContact, "Li Lei");
        type(info, R.id.etPhone, "13900139000");
        info.findViewById(R.id.btnReleaseRevelation).performClick();
        // Sending is asynchronous. peekNextStartedActivity does not consume the start, so next()
        // can still take it.
        waitFor("the notice", () -> shadowOf(info).peekNextStartedActivity() != null);
        FindCarRevelationActivity notice = next(info, FindCarRevelationActivity.class);

        JSONObject bike = screens.fixture.server.getBike(bikeId);
        // The server sets lost_id on the bike to the report's id, so a positive value shows that a
        // record was created.
        int lostId = bike.getIntValue("lost_id");
        assertTrue(lostId > 0);
        JSONObject record = lostRecord(lostId);
        assertEquals(lostTime, record.getString("losttime"));
        assertEquals("13900139000", record.getString("phonenum"));
        assertEquals("Li Lei", record.getString("contact"));
        assertEquals("上海市黄浦区Nanjing Road12", record.getString("lostlocdesc"));
        // The stored latitude differs from LAT by more than 0.0001 degree, which shows that the
        // dragged place (0.0005 north), not the phone's location, was sent.
        assertTrue(Math.abs(record.getDoubleValue("lostlati") - LAT) > 0.0001);

        // share the notice: the page hands its share list to the app, which opens the system's share and keeps the link
        notice.findViewById(R.id.btnShare).performClick();
        WebView page = notice.findViewById(R.id.webView);
        // Share only asks the page for its share list through a javascript: URL. The test then
        // plays the page's part by calling the bridge's getMeta itself.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.nativeObj.getMeta('share'"));
        // The link the server is expected to keep; the app appends "&shareto=2" before saving it
        // as shareurl.
        String link = screens.fixture.server.getHost() + "web/lost?bikeid=" + bikeId + "&lostid=" + lostId + "&type=1";
        String picture = screens.fixture.server.getHost() + "file/blue.jpg";
        ((FindCarRevelationActivity.NativeObj) shadowOf(page).getJavascriptInterface("nativeObj")).getMeta("share",
                "[{\"shareto\":2,\"title\":\"Help me find Blue one\",\"icon\":\"" + picture + "\",\"url\":\"" + link + "\"}]");
        Intent chooser = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a newline and the icon URL; the link itself is not part of
        // it.
        assertEquals("Help me find Blue one\n" + picture, send.getStringExtra(Intent.EXTRA_TEXT));
        // The share URL reaches the server asynchronously, so the record is polled.
        waitFor("the shared link", () -> (link + "&shareto=2").equals(lostRecord(lostId).getString("shareurl")));

        // start the search: the record screen opens, and the notice, the form and the map learn of it
        notice.findViewById(R.id.btnStart).performClick();
        // next() consumes the record screen's start. The two returnResult calls then hand the
        // result back down the stack in order: notice to form, then form to map.
        next(notice, FindCarRecordActivity.class);
        returnResult(notice, info);
        assertTrue(info.isFinishing());
        returnResult(info, map);
        ImageView security = map.findViewById(R.id.ivSecurity);
        // Once the bike is lost, the map's security icon is built from the search drawable.
        assertEquals(R.drawable.ic_car_green_search, shadowOf(security.getDrawable()).getCreatedFromResId());
        assertTrue(UserInfoStorage.getInstance().getBikeInfo(bikeId).isLostCar());
        // While the bike is lost, the help button opens the record screen instead of the form.
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        assertEquals(FindCarRecordActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyContactPhoneIsRefusedBeforeSending() throws Exception {
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        LossCarInfoActivity info = next(map, LossCarInfoActivity.class);
        awaitFeatures(info);
        // Clears the phone that the form pre-filled.
        type(info, R.id.etPhone, "");
        info.findViewById(R.id.btnReleaseRevelation).performClick();
        // Lets the toast post before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("手机号不能为空！", ShadowToast.getTextOfLatestToast());
        // calls() lists the endpoint paths the server received, so no report request was made.
        assertFalse(screens.fixture.server.calls().contains("bike/reportbikelost"));
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void customRecordWithPhotoShowsInTheRecordList() throws Exception {
        // Makes the bike lost, so the help button goes to the record screen.
        reportLost();
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        records.findViewById(R.id.btnAddRecordMyself).performClick();
        AddCustomRecordActivity add = next(records, AddCustomRecordActivity.class);
        add.findViewById(R.id.ivCustom1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPhotoAlbum).performClick();
        // The pending result request is taken so that the result fed back later matches its
        // request code.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 40x30 red PNG is written to the cache directory so that the file URI handed back
        // can be decoded.
        File photo = new File(add.getCacheDir(), "seen.png");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImageEditActivity edit = next(add, ImageEditActivity.class);
        edit.findViewById(R.id.btnRight).performClick();
        // The storage permissions are granted before returnResult delivers the edited image to the
        // add screen.
        shadowOf(screens.fixture.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        returnResult(edit, add);
        // A String tag on the slot is the sign the test uses that a picture is attached.
        assertTrue(add.findViewById(R.id.ivCustom1).getTag() instanceof String);

        type(add, R.id.etCustomRecord, "Seen near the station");
        add.findViewById(R.id.btnRight).performClick();
        // Saving is asynchronous; the screen finishes only after the save.
        waitFor("the record to be saved", add::isFinishing);
        returnResult(add, records);
        ListView list = records.findViewById(R.id.list);
        // Item 0 has type -1 and the user's record sits at index 1, so the wait checks the type of
        // index 1.
        waitFor("the new record", () -> list.getAdapter().getCount() > 0
                && ((FindLostRecordModel.FindLostModel) list.getAdapter().getItem(1)).type == 4);
        FindLostRecordModel.FindLostModel first = (FindLostRecordModel.FindLostModel) list.getAdapter().getItem(0);
        assertEquals(-1, first.type);
        FindLostRecordModel.FindLostModel mine = (FindLostRecordModel.FindLostModel) list.getAdapter().getItem(1);
        assertEquals("Seen near the station", mine.desc);
        // The saved record carries exactly the one picture attached above.
        assertEquals(1, mine.pictureSize());
        // its picture opens big
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).findViewById(R.id.ivCustom1).performClick();
        ImgsActivity big = next(records, ImgsActivity.class);
        android.support.v4.view.ViewPager pager = big.findViewById(R.id.viewPage);
        // The viewer has one page per picture of the record.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void blankRecordIsRefusedAndOwnRecordIsDeleted() throws Exception {
        int lostId = reportLost();
        ServerFixture.Answer answer = new ServerFixture.Answer();
        // Adds an own record directly through the API, with an empty picture array, so that there
        // is one to delete. This is the single addfindlostrecord call that is counted after the
        // blank attempt.
        screens.fixture.http().addFindLostRecord(bikeId, lostId, "Seen at the bridge", new org.json.JSONArray(), answer);
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(screens.fixture.app));
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        records.findViewById(R.id.btnAddRecordMyself).performClick();
        AddCustomRecordActivity add = next(records, AddCustomRecordActivity.class);
        // Text made only of spaces counts as blank.
        type(add, R.id.etCustomRecord, "   ");
        add.findViewById(R.id.btnRight).performClick();
        assertEquals("内容不能为空或者都是空格!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The count is still 1 after the blank attempt, so the refused record sent nothing.
        assertEquals(1, java.util.Collections.frequency(screens.fixture.server.calls(), "bike/addfindlostrecord"));

        ListView list = records.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seen at the bridge", ((FindLostRecordModel.FindLostModel) list.getAdapter().getItem(1)).desc);
        // Kept so the wait below can detect the removal of exactly one row.
        int before = list.getAdapter().getCount();
        list.getChildAt(1).findViewById(R.id.btnDelCustom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        waitFor("the list without the record", () -> list.getAdapter().getCount() == before - 1);
        assertTrue(screens.fixture.server.calls().contains("bike/delfindlostrecord"));
        // After the delete, no row of the user's record type is left.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((FindLostRecordModel.FindLostModel) list.getAdapter().getItem(i)).type != 4);
        }
    }

    @Test
    public void keyboardDoneOnTheRecordTextLeavesTheRecordBeingWritten() throws Exception {
        reportLost();
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        records.findViewById(R.id.btnAddRecordMyself).performClick();
        AddCustomRecordActivity add = next(records, AddCustomRecordActivity.class);
        EditText content = add.findViewById(R.id.etCustomRecord);
        content.setText("Seen near the station");
        // the keyboard's action button: the editor action comes without a key event
        content.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(add.isFinishing());
        assertEquals("Seen near the station", text(add, R.id.etCustomRecord));
    }

    @Test
    public void reportAgainEditsTheSameLostRecord() throws Exception {
        int lostId = reportLost();
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        records.findViewById(R.id.btnReFindCarRevelation).performClick();
        LossCarInfoActivity info = next(records, LossCarInfoActivity.class);
        // The form loads the earlier report asynchronously; the contact it shows is the one
        // reportLost sent.
        waitFor("the reported contact", () -> text(info, R.id.etContact).equals("Li Lei"));
        awaitFeatures(info);
        // The place shows the earlier report's lostlocdesc, not a fresh geocode.
        assertEquals("Renmin Square", text(info, R.id.etLossDevLocation));
        type(info, R.id.etPhone, "13700137000");
        info.findViewById(R.id.btnReleaseRevelation).performClick();
        waitFor("the notice", () -> shadowOf(info).peekNextStartedActivity() != null);
        next(info, FindCarRevelationActivity.class);

        JSONObject bike = screens.fixture.server.getBike(bikeId);
        // The same lost_id with lost_count 1 shows that the report was edited rather than added.
        assertEquals(lostId, bike.getIntValue("lost_id"));
        assertEquals(1, bike.getIntValue("lost_count"));
        assertEquals("13700137000", lostRecord(lostId).getString("phonenum"));
    }

    @Test
    public void searchEndsWithTheFoundPlaceAndTheBikeIsNoLongerLost() throws Exception {
        int lostId = reportLost();
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        records.findViewById(R.id.btnFinishFindCar).performClick();
        OptionActivity found = next(records, OptionActivity.class);
        // The found page reverse-geocodes the phone's test location, which is in the same
        // district.
        waitFor("the address of the place", () -> text(found, R.id.tvAddress).contains("黄浦区"));
        found.findViewById(R.id.btnConfirm).performClick();
        // The found dialog appears asynchronously, after the page confirms with the server.
        waitFor("the found dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(found.isFinishing());

        JSONObject record = lostRecord(lostId);
        assertEquals(2, record.getIntValue("status"));
        assertTrue(record.getString("foundlocdesc").contains("黄浦区"));
        // foundlati equals LAT within 0.0001, so the found place comes straight from the phone's
        // location.
        assertEquals(LAT, record.getDoubleValue("foundlati"), 0.0001);

        returnResult(found, records);
        // After the search ends, the records screen swaps its operation buttons for the share
        // layout.
        assertEquals(View.VISIBLE, records.findViewById(R.id.layoutShare).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.layoutOperation).getVisibility());
        // The share of the found bike starts without a tap, once the result has arrived.
        waitFor("the share of the found bike", () -> shadowOf(records).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("My bike Blue one was found",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        returnResult(records, map);
        // Once the result reaches the map, the cached bike is no longer lost, its icon changes
        // back and the help button opens the report form again.
        assertFalse(UserInfoStorage.getInstance().getBikeInfo(bikeId).isLostCar());
        ImageView security = map.findViewById(R.id.ivSecurity);
        assertTrue(R.drawable.ic_car_green_search != shadowOf(security.getDrawable()).getCreatedFromResId());
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        assertEquals(LossCarInfoActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullPageOfRecordsAsksForNoSecondPage() throws Exception {
        int lostId = reportLost();
        // the report's two records and 18 of the user's: exactly one page of 20
        for (int i = 1; i <= 18; i++) {
            ServerFixture.Answer answer = new ServerFixture.Answer();
            screens.fixture.http().addFindLostRecord(bikeId, lostId, "Seen " + i, new org.json.JSONArray(), answer);
            assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(screens.fixture.app));
        }
        OptionActivity map = openMap();
        map.findViewById(R.id.ll_help_me_find_car).performClick();
        FindCarRecordActivity records = openRecords(map);

        // scrolled to the end of the list: all 20 are there, and the server has no more to give
        ListView list = records.findViewById(R.id.list);
        // Selecting the last row stands in for scrolling to the end of the list, which is when the
        // screen could ask for another page.
        list.setSelection(list.getAdapter().getCount() - 1);
        awaitRequests(records);
        int shown = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows of type -1 are skipped, so only the 20 records are counted.
            shown += ((FindLostRecordModel.FindLostModel) list.getAdapter().getItem(i)).type == -1 ? 0 : 1;
        }
        assertEquals(20, shown);
        // One getfindlostrecord call shows that a full page of 20 did not trigger a request for a
        // second page.
        assertEquals(1, java.util.Collections.frequency(screens.fixture.server.calls(), "bike/getfindlostrecord"));
    }

    /** The map screen of the bike, as the bike's location card opens it. */
    private OptionActivity openMap() throws Exception {
        // The bike comes from the app's cache, so its lost state is whatever the last refresh
        // stored.
        BikeInfoModel bike = UserInfoStorage.getInstance().getBikeInfo(bikeId);
        // A bare Activity serves only as the context that starts the map screen.
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        OptionActivity.startBikeDetail(card, bike);
        OptionActivity map = next(card, OptionActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** The record screen the help button opened, past its tips page and guide. */
    private FindCarRecordActivity openRecords(OptionActivity map) throws Exception {
        FindCarRecordActivity records = next(map, FindCarRecordActivity.class);
        // The record screen first starts another OptionActivity. It is consumed here so that later
        // next() calls see only later starts.
        assertEquals(OptionActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
        // Tapping the guide overlay dismisses it before the list is used.
        records.findViewById(R.id.layoutGuide).performClick();
        ListView list = records.findViewById(R.id.list);
        waitFor("the records", () -> list.getAdapter().getCount() > 0);
        return records;
    }

    /** A lost report made through the app's API, as the report screen sends it; returns its id. */
    private int reportLost() throws Exception {
        ReportBikeLostParams params = new ReportBikeLostParams();
        params.lostlati = LAT;
        params.lostlongi = LON;
        params.lostlocdesc = "Renmin Square";
        // A fixed string in the same yyyy-MM-dd HH:mm shape the form produces.
        params.losttime = "2024-05-01 08:30";
        params.contact = "Li Lei";
        params.phonenum = BikeScreens.PHONE;
        ServerFixture.Answer answer = new ServerFixture.Answer();
        screens.fixture.http().reportBikeLost(bikeId, params, answer);
        assertTrue(answer.json, new ResultV2(ServerFixture.await(answer)).isSuccess(screens.fixture.app));
        // Refreshing the bikes puts the lost state into UserInfoStorage, which openMap and the
        // help button read.
        screens.refreshBikes();
        // The id the server assigned to the report.
        return screens.fixture.server.getBike(bikeId).getIntValue("lost_id");
    }

    /** Waits for the bike's features the form fetched: sending needs them, and they show nowhere. */
    private static void awaitFeatures(LossCarInfoActivity info) throws Exception {
        // Reads the private field devFeature through reflection, so renaming that field breaks
        // this wait.
        Field features = LossCarInfoActivity.class.getDeclaredField("devFeature");
        features.setAccessible(true);
        waitFor("the bike features", () -> features.get(info) != null);
    }

    /** Waits for the screen's last request (the record page it asked for) to be answered. */
    private static void awaitRequests(Activity screen) throws Exception {
        // The private helper field of BaseFragmentActivity holds the screen's last HttpTask; the
        // wait ends when isFinished reports true.
        Field request = com.elmetra.qws.activity.base.BaseFragmentActivity.class.getDeclaredField("helper");
        request.setAccessible(true);
        waitFor("the record page", () -> ((com.elmetra.qws.net.HttpTask) request.get(screen)).isFinished());
    }

    /** The lost record as the server keeps it. */
    private JSONObject lostRecord(int lostId) {
        // Scans the bike's "lost" array for the matching lostid.
        JSONArray lost = screens.fixture.server.getBike(bikeId).getJSONArray("lost");
        for (int i = 0; i < lost.size(); i++) {
            if (lost.getJSONObject(i).getIntValue("lostid") == lostId) {
                return lost.getJSONObject(i);
            }
        }
        // A missing record fails the test and names the id.
        throw new AssertionError("no lost record " + lostId);
    }

    /** A finger drag over the view by (dx, dy) pixels from its middle. */
    private static void drag(View view, float dx, float dy) {
        // The drag starts at the view's middle, then four moves 20 ms apart each cover a quarter
        // of the way: for dy = 60, y grows by 15, 30, 45 and 60. The release comes at 100 ms at
        // the final point.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs the main-looper work that the touch events queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
