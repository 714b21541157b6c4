/*
 * Covers buying the tracking service under Robolectric against a server fixture: choosing a
 * product and a device, paying through the payment SDK, cancelling from the orders list, the
 * service status screen, and the shop's orders page. Orders are made and checked on the server
 * through the app's HTTP client, so tests assert both what the screens show and the stored order
 * status. The SDK's outcome comes from the static Pingpp.testPayResult. Tests set it before
 * paying, and tearDown puts it back to cancel.
 */
package com.elmetra.qws.shop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.activity.ALiActivity;
import com.elmetra.qws.activity.CreateOrderActivity;
import com.elmetra.qws.activity.MyOrderListActivity;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.activity.ServerStateActivity;
import com.elmetra.qws.activity.TbOrderListActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.ui.pay.PayServerActivityV2;
import com.elmetra.submarine.R;
import com.pingplusplus.android.PaymentActivity;
import com.pingplusplus.android.Pingpp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import static com.elmetra.qws.shop.ShopFixture.started;
import static com.elmetra.qws.shop.ShopFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying the tracking service, paying it and the orders list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceOrderTest {
    /**
     * A new fixture for each test method, as JUnit makes a new instance for every test.
     */
    private final ShopFixture shop = new ShopFixture();

    @Before
    public void setUp() throws Exception {
        // Every test starts from a bike with one device, named by shop.bikeId and shop.deviceId.
        shop.startWithBike();
    }

    @After
    public void tearDown() {
        // testPayResult is static and outlives the test, so it is reset to the cancel result; a
        // test that never sets it gets cancel.
        Pingpp.testPayResult = PaymentActivity.RESULT_CANCEL;
        shop.stop();
    }

    /**
     * The buy-service screen with the bike and device: the app's buy entries now open the web buy
     * page, so nothing in it starts this screen; it is opened with the extras it reads.
     */
    private CreateOrderActivity openBuyService() {
        // These are the two extras the screen reads; theBikesDeviceListScrollsToItsLastRow passes
        // only the bike.
        Intent intent = new Intent(shop.app, CreateOrderActivity.class)
                .putExtra("param_bike_id", shop.bikeId).putExtra("param_dev_id", shop.deviceId);
        return Robolectric.buildActivity(CreateOrderActivity.class, intent).setup().get();
    }

    @Test
    public void renewingTheServiceCreatesAnOrderAtTheListedPriceAndOpensPayment() throws Exception {
        shop.server.addProduct("One year", 12, 120);
        // The second product carries a 0.9 factor on a price of 200; the order below must cost
        // 180, that is 200 × 0.9.
        shop.server.addProduct("1", "Two years", 24, 200, 0.9);
        CreateOrderActivity buy = openBuyService();
        final GridView products = buy.findViewById(R.id.gridView);
        GridView devices = buy.findViewById(R.id.gridViewDes);
        // Products come from the server, so the test waits for both of them; the single device and
        // the first product start checked.
        waitUntil("the products", () -> products.getCount() == 2);
        assertEquals(1, devices.getCount());
        assertTrue(devices.isItemChecked(0));
        assertTrue(products.isItemChecked(0));

        // Position 1 chooses the second product, the 24-month one.
        products.performItemClick(null, 1, 1);
        buy.findViewById(R.id.btnOrderPay).performClick();
        final ShadowActivity shadow = shadowOf(buy);
        // The order is created before the payment screen starts, so the test waits for that launch
        // and reads the order id from its extra.
        waitUntil("the payment screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pay = started(buy, PayServerActivityV2.class);
        int orderId = pay.intent.getIntExtra("param_order_id", 0);
        JSONObject order = shop.server.getOrder(orderId);
        // The stored order must hold the discounted price, the checked device, the product's 24
        // months and status 0, which these tests treat as unpaid.
        assertEquals(180.0, order.getDoubleValue("price"), 0.001);
        assertEquals(shop.deviceId, order.getIntValue("device_id"));
        assertEquals(24, order.getIntValue("service_months"));
        assertEquals(0, order.getIntValue("status"));

        PayServerActivityV2 payScreen = Robolectric.buildActivity(PayServerActivityV2.class, pay.intent).setup().get();
        final TextView price = payScreen.findViewById(R.id.tv_price);
        // The pay screen loads the order itself, so its price text stays empty until that answer
        // is shown.
        waitUntil("the order", () -> price.getText().length() > 0);
        assertEquals("需支付：180元", price.getText().toString());
    }

    @Test
    public void anotherDeviceStartsWithNoProductChosen() throws Exception {
        shop.server.addProduct("One year", 12, 120);
        shop.server.registerDevice("SN2", "QR2", "T1");
        ServerFixture.Answer bound = new ServerFixture.Answer();
        shop.http().addDevice(shop.bikeId, "QR2", bound);
        ServerFixture.await(bound);
        // A second device, QR2, is registered and bound to the bike; refreshBikes makes the app
        // see both devices.
        shop.refreshBikes();
        CreateOrderActivity buy = openBuyService();
        final GridView products = buy.findViewById(R.id.gridView);
        GridView devices = buy.findViewById(R.id.gridViewDes);
        waitUntil("the first device's products", () -> products.getCount() == 1);
        ServerFixture.awaitAnswers();
        assertEquals(2, devices.getCount());
        assertTrue(devices.isItemChecked(0));
        assertTrue(products.isItemChecked(0));

        // the second device's list is still on its way: it shows no product yet, so none can be paid
        devices.performItemClick(null, 1, 1);
        // Switching devices empties the product list at once, so the pay click has no product and
        // must neither open a screen nor create an order.
        assertEquals(0, products.getCount());
        buy.findViewById(R.id.btnOrderPay).performClick();
        // Pending answers are let through before checking, so a late order request would show up
        // in shop.orders().
        ServerFixture.awaitAnswers();

        assertNull(shadowOf(buy).getNextStartedActivity());
        assertTrue(shop.orders().isEmpty());
    }

    @Test
    public void theBikesDeviceListScrollsToItsLastRow() throws Exception {
        // Nine more devices, SN2 to SN10, are bound, giving ten rows together with the fixture's
        // own device.
        for (int i = 2; i <= 10; i++) {
            shop.server.registerDevice("SN" + i, "QR" + i, "T1");
            ServerFixture.Answer bound = new ServerFixture.Answer();
            shop.http().addDevice(shop.bikeId, "QR" + i, bound);
            ServerFixture.await(bound);
        }
        shop.refreshBikes();
        Intent intent = new Intent(shop.app, CreateOrderActivity.class).putExtra("param_bike_id", shop.bikeId);
        CreateOrderActivity buy = Robolectric.buildActivity(CreateOrderActivity.class, intent).setup().get();
        GridView devices = buy.findViewById(R.id.gridViewDes);
        assertEquals(10, devices.getCount());

        // setSelection(9) must scroll the grid. Idling the main looper runs the pending layout,
        // after which the first visible row is past 0 and row 9 is last.
        devices.setSelection(9);
        ShadowLooper.idleMainLooper();
        assertTrue(devices.getFirstVisiblePosition() > 0);
        assertEquals(9, devices.getLastVisiblePosition());
    }

    @Test
    public void aDeviceWhoseServiceLapsedLongAgoCannotBeRenewedHere() throws Exception {
        shop.server.addProduct("One year", 12, 120);
        // The service ended 30 days ago. The device must be listed unchecked, with no products,
        // and the pay click must open nothing and create no order.
        shop.server.setServiceEnd(shop.deviceId, LocalDate.now().minusDays(30).toString());
        shop.refreshBikes();

        CreateOrderActivity buy = openBuyService();
        GridView devices = buy.findViewById(R.id.gridViewDes);
        buy.findViewById(R.id.btnOrderPay).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, devices.getCount());
        assertFalse(devices.isItemChecked(0));
        assertEquals(0, ((GridView) buy.findViewById(R.id.gridView)).getCount());
        assertNull(shadowOf(buy).getNextStartedActivity());
        assertTrue(shop.orders().isEmpty());
    }

    private int unpaidOrder(int productId, double price) throws Exception {
        ServerFixture.Answer answer = new ServerFixture.Answer();
        shop.http().createOrder(shop.bikeId, shop.deviceId, productId, price, 1, 1, "", price, answer);
        // Returns the order_id from the unwrapped JSON answer, or 0 if the key is absent; the
        // order stays unpaid until the server records a payment.
        return JSONObject.parseObject(new ResultV2(ServerFixture.await(answer)).getData()).getIntValue("order_id");
    }

    /** Pay button of the first row, Alipay, confirm: returns the intent that opened the payment SDK. */
    private Intent payFirstOrder(final PayServerActivityV2 pay) throws Exception {
        final TextView price = pay.findViewById(R.id.tv_price);
        // The price text appears once the order is loaded, so choosing a channel waits for it.
        // rbtn_zfb is the channel chosen, and the confirm dialog must be accepted before the SDK
        // activity starts for a result.
        waitUntil("the order", () -> price.getText().length() > 0);
        pay.findViewById(R.id.rbtn_zfb).performClick();
        pay.findViewById(R.id.btnPay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        waitUntil("the payment SDK", () -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        return started(pay, PaymentActivity.class).intent;
    }

    /** The SDK stand-in's screen runs and its result comes back to the payment screen. */
    private static void sdkAnswers(PayServerActivityV2 pay, Intent sdk) {
        // The SDK activity is only created, not resumed. Its result code and intent are passed to
        // the pay screen the way onActivityResult would receive them.
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(PaymentActivity.class, sdk).create().get());
        shadowOf(pay).receiveResult(sdk, answer.getResultCode(), answer.getResultIntent());
    }

    @Test
    public void aCancelledPaymentLeavesTheOrderUnpaidAndAPaidOneExtendsTheService() throws Exception {
        int product = shop.server.addProduct("One year", 12, 120);
        // The stored service end is read before paying, so the paid order can be shown to extend
        // it by exactly the product's 12 months.
        String end = shop.storedServiceEnd();
        int orderId = unpaidOrder(product, 120);
        MyOrderListActivity list = ShopFixture.openMyOrders();
        assertTrue(ShopFixture.row(list, 0).contains("待付款"));

        ((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.btn_pay).performClick();
        // The intent is kept so the list can later receive the pay screen's result for that same
        // request.
        ShadowActivity.IntentForResult opened = started(list, PayServerActivityV2.class);
        PayServerActivityV2 pay = Robolectric.buildActivity(PayServerActivityV2.class, opened.intent).setup().get();
        Intent sdk = payFirstOrder(pay);
        // The SDK's charge JSON must carry the order id, as a string, in order_no.
        assertEquals(String.valueOf(orderId), JSONObject.parseObject(sdk.getStringExtra(PaymentActivity.CHARGE)).getString("order_no"));
        sdkAnswers(pay, sdk);
        ShadowLooper.idleMainLooper();

        // cancelled: nothing reaches the server, the screen stays for another try
        assertFalse(pay.isFinishing());
        assertEquals(0, shop.server.getOrder(orderId).getIntValue("status"));
        assertTrue(ShopFixture.row(ShopFixture.openMyOrders(), 0).contains("待付款"));

        Pingpp.testPayResult = "success";
        sdk = payFirstOrder(pay);
        // The server records the payment before the SDK answers, because a success without that
        // record leaves the order unpaid, as failedOrUnconfirmedPaymentsLeaveTheOrderUnpaid shows.
        shop.server.paymentReceived(orderId);
        sdkAnswers(pay, sdk);
        final ShadowActivity payShadow = shadowOf(pay);
        waitUntil("the result page", () -> {
            // The result page only starts after more posted work, so each poll runs the main
            // looper for 100 ms.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return payShadow.peekNextStartedActivityForResult() != null;
        });
        Intent result = started(pay, OptionActivity.class).intent;
        // The URL doubles as the failure message, so a mismatch shows what was opened.
        assertTrue(result.getStringExtra("param_url"), result.getStringExtra("param_url").startsWith("pay/result?order_id=" + orderId + "&result=success"));
        assertEquals(Activity.RESULT_OK, payShadow.getResultCode());

        // Status 5 is what the server stores for a paid order; the end moves 12 months past its
        // earlier value.
        assertEquals(5, shop.server.getOrder(orderId).getIntValue("status"));
        assertEquals(LocalDate.parse(end).plusMonths(12).toString(), shop.storedServiceEnd());
        // The list refreshes only when it gets the pay screen's result, so that result is
        // delivered to it by hand.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, payShadow.getResultIntent());
        waitUntil("the paid order", () -> ShopFixture.row(list, 0).contains("已支付"));
    }

    @Test
    public void cancellingAnUnpaidOrderClosesIt() throws Exception {
        int orderId = unpaidOrder(shop.server.addProduct("One year", 12, 120), 120);
        final MyOrderListActivity list = ShopFixture.openMyOrders();

        ((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.btn_cancel).performClick();
        // The positive button of the cancel dialog confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        waitUntil("the closed order", () -> ShopFixture.row(list, 0).contains("已关闭"));

        // Status 6 is the closed status. The list returns request_reflash to its caller, and a
        // closed row hides both its pay and cancel buttons.
        assertEquals(6, shop.server.getOrder(orderId).getIntValue("status"));
        assertEquals("One year订单被取消", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("request_reflash", false));
        View row = ((ListView) list.findViewById(R.id.list)).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.btn_pay).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void failedOrUnconfirmedPaymentsLeaveTheOrderUnpaid() throws Exception {
        int orderId = unpaidOrder(shop.server.addProduct("One year", 12, 120), 120);
        // The pay link carries the order id, and fromLink returns the screen it opens.
        PayServerActivityV2 pay = shop.fromLink("qwsapp://pay?orderid=" + orderId, PayServerActivityV2.class);

        // the provider refuses: the failure page opens over the payment screen, which stays
        Pingpp.testPayResult = "fail";
        sdkAnswers(pay, payFirstOrder(pay));
        Intent failed = started(pay, OptionActivity.class).intent;
        assertTrue(failed.getStringExtra("param_url").contains("result=fail"));
        // A refused payment opens the failure page with result=fail, but the pay screen stays open
        // for another try.
        assertFalse(pay.isFinishing());

        // the SDK says paid but the provider's notice never came: the server keeps it unpaid
        Pingpp.testPayResult = "success";
        sdkAnswers(pay, payFirstOrder(pay));
        // The server's refusal arrives as a toast, so the test waits for any toast before reading
        // its text.
        waitUntil("the server's answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment has not arrived yet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shop.server.getOrder(orderId).getIntValue("status"));

        // an intent without an order closes at once
        PayServerActivityV2 none = Robolectric.buildActivity(PayServerActivityV2.class,
                new Intent(shop.app, PayServerActivityV2.class)).setup().get();
        // With no order extra, the screen closes right after setup and shows its error toast.
        assertTrue(none.isFinishing());
        assertEquals("订单信息出错!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceStatusShowsTheDaysLeftAndOffersRenewalUntilTheServiceIsOutOfUse() throws Exception {
        LocalDate end = LocalDate.now().plusDays(10);
        // The service ends 10 days from today; the screen must show that date and 10 days left in
        // orange.
        shop.server.setServiceEnd(shop.deviceId, end.toString());
        shop.refreshBikes();
        ServerStateActivity state = shop.fromLink("qwsapp://service?bikeid=" + shop.bikeId, ServerStateActivity.class);

        assertEquals(end.toString(), ((TextView) state.findViewById(R.id.tvServerDate)).getText().toString());
        TextView left = state.findViewById(R.id.tvServiceRemaining);
        assertEquals("10天", left.getText().toString());
        assertEquals(state.getResources().getColor(R.color.orange), left.getCurrentTextColor());
        state.findViewById(R.id.btnBuyServer).performClick();
        Intent buy = started(state, OptionActivity.class).intent;
        // Renewal opens the web buy page for the bike, not CreateOrderActivity.
        assertEquals("service/buy?bike_id=" + shop.bikeId, buy.getStringExtra("param_url"));

        // Twenty days past the end the service counts as expired: the screen says so, asks the
        // rider to call, and disables renewal.
        shop.server.setServiceEnd(shop.deviceId, LocalDate.now().minusDays(20).toString());
        shop.refreshBikes();
        state = shop.fromLink("qwsapp://service?bikeid=" + shop.bikeId, ServerStateActivity.class);
        assertEquals("已过期", ((TextView) state.findViewById(R.id.tvServiceRemaining)).getText().toString());
        assertEquals("请致电客户重新开通服务", ((TextView) state.findViewById(R.id.tvBuyService)).getText().toString());
        assertFalse(state.findViewById(R.id.btnBuyServer).isEnabled());
    }

    @Test
    public void theShopsOrdersAskForTheShopSignIn() throws Exception {
        MyOrderListActivity list = ShopFixture.fromMenu(R.id.btnMyOrder, MyOrderListActivity.class);
        // btnRight on the orders list opens the shop's orders page.
        list.findViewById(R.id.btnRight).performClick();
        TbOrderListActivity shopOrders = Robolectric.buildActivity(TbOrderListActivity.class,
                started(list, TbOrderListActivity.class).intent).setup().get();

        // the shop's sign-in stand-in refuses: the page stays on its sign-in button
        shopOrders.findViewById(R.id.btn_login).performClick();
        // The sign-in click's outcome may be posted, so the looper runs before checking that
        // nothing started and the page stayed open.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(shopOrders).getNextStartedActivity());
        assertFalse(shopOrders.isFinishing());

        // after a sign-in the shop's own orders page opens in the shop SDK's web view
        ALiActivity orders = Robolectric.buildActivity(ALiActivity.class, ALiActivity.createOrdersIntent(shop.app)).setup().get();
        assertEquals("淘宝订单", ((TextView) orders.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("about:blank", shadowOf((WebView) orders.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
