/*
 * Drives the insurance screens under Robolectric against a server fixture. Products and banners
 * seeded on the server must appear on the insurance page. Orders placed through the app's HTTP
 * client must land under the right policy tab, before and after the server records payment. The
 * insurer's pay link must route back through InsuranceCallBack. Each test reaches a screen by
 * clicking, then rebuilds the started activity from its recorded intent, because Robolectric
 * records activity launches instead of running them.
 */
package com.elmetra.qws.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elmetra.qws.activity.InsuranceCallBack;
import com.elmetra.qws.activity.InsureListActivity;
import com.elmetra.qws.activity.MyInsureActivity2;
import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.ServerFixture;
import com.elmetra.qws.model.ProductsModel;
import com.elmetra.qws.params.SubmitOrderParams;
import com.elmetra.submarine.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elmetra.qws.shop.ShopFixture.started;
import static com.elmetra.qws.shop.ShopFixture.texts;
import static com.elmetra.qws.shop.ShopFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Insurance banners, products, policies and the payment callback link, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own fixture.
     */
    private final ShopFixture shop = new ShopFixture();

    @Before
    public void setUp() throws Exception {
        // Every test needs the bike that startWithBike leaves bound; insuranceOrder orders against
        // its shop.bikeId.
        shop.startWithBike();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the fixture is always stopped.
        shop.stop();
    }

    private MyInsureActivity2 openMyInsurance() throws Exception {
        final MyInsureActivity2 insure = ShopFixture.fromMenu(R.id.btnInsurance, MyInsureActivity2.class);
        final LinearLayout products = insure.findViewById(R.id.ll_insure_list);
        // The list is ready only when it has child views and they carry text; a child count alone
        // could pass before the rows are filled.
        waitUntil("the products", () -> products.getChildCount() > 0 && !texts(products).isEmpty());
        return insure;
    }

    /** An insurance order the rider placed for the product (order/submitorder with the insured person). */
    private int insuranceOrder(int productId) throws Exception {
        ProductsModel.ProductModel product = new ProductsModel.ProductModel();
        product.product_id = productId;
        // Price 99 matches the price the tests give their products when seeding them.
        product.price = 99;
        product.discount = 1;
        SubmitOrderParams person = new SubmitOrderParams();
        person.name = "Li Lei";
        person.id_no = "110101199001011234";
        person.id_type = SubmitOrderParams.IDTYPE_IDNO;
        person.pn = ShopFixture.PHONE;
        // The order is placed through the app's HTTP client, not the UI, and await blocks until
        // the server's answer arrives.
        ServerFixture.Answer answer = new ServerFixture.Answer();
        shop.http().createOrder(shop.bikeId, 0, product, person, answer);
        // ResultV2 unwraps the answer's data, which is parsed as JSON for order_id; fastjson's
        // getIntValue gives 0 when the key is absent.
        return JSONObject.parseObject(new ResultV2(ServerFixture.await(answer)).getData()).getIntValue("order_id");
    }

    /** The policy list opened by one of the status rows, with the list of each tab once loaded. */
    private InsureListActivity openPolicies(MyInsureActivity2 insure, int row) throws Exception {
        // The row's click only records the launch, so started() returns the intent and the list is
        // built from it with the row's extras.
        insure.findViewById(row).performClick();
        Intent intent = started(insure, InsureListActivity.class).intent;
        final InsureListActivity policies = Robolectric.buildActivity(InsureListActivity.class, intent).setup().get();
        // Ready means all five tab fragments exist, the activity has not closed itself, and tab
        // 0's list has at least one row, so every caller must have placed an order first.
        waitUntil("the policies", () -> tabs(policies).size() == 5 && !policies.isFinishing()
                && tabs(policies).get(0).getListAdapter() != null && tabs(policies).get(0).getListAdapter().getCount() > 0);
        return policies;
    }

    private static List<InsureListActivity.OrderListFragment> tabs(InsureListActivity policies) {
        List<InsureListActivity.OrderListFragment> out = new ArrayList<>();
        // Only the tab fragments are kept, in fragment-manager order; any other fragment the
        // activity holds is skipped.
        for (Fragment f : policies.getSupportFragmentManager().getFragments()) {
            if (f instanceof InsureListActivity.OrderListFragment) {
                out.add((InsureListActivity.OrderListFragment) f);
            }
        }
        return out;
    }

    /** Texts of the orders shown in the tab at the index. */
    private static List<String> tab(InsureListActivity policies, int index) {
        ViewPager pager = policies.findViewById(R.id.pager);
        InsureListActivity.OrderListFragment fragment = (InsureListActivity.OrderListFragment)
                pager.getAdapter().instantiateItem(pager, index);
        ListView list = fragment.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through getView with no recycled view, so rows outside the visible
            // area are read as well.
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    @Test
    public void productsAndBannersOfTheServerShowAndPoliciesShowUnderTheirStatus() throws Exception {
        shop.server.addInsuranceBanner(1, "", "insurance/summer");
        // addInsuranceProduct returns the product id; only the theft product is ordered later, and
        // the accident product only has to be listed.
        int theft = shop.server.addInsuranceProduct("Theft cover", "1", 12, 99, "Insurer A", 3000);
        shop.server.addInsuranceProduct("Accident cover", "2", 12, 30, "Insurer B", 10000);
        MyInsureActivity2 insure = openMyInsurance();

        List<String> shown = texts(insure.findViewById(R.id.ll_insure_list));
        // The message is the whole list of texts, so a failure shows what was actually on screen.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Theft cover", "Insurer A", "Accident cover", "Insurer B")));
        // the banner comes with its own answer, apart from the products'
        waitUntil("the banner", () -> insure.findViewById(R.id.viewPage) != null
                && ((ViewPager) insure.findViewById(R.id.viewPage)).getChildCount() > 0);
        ViewPager banner = insure.findViewById(R.id.viewPage);
        // One banner was seeded, so the pager must hold exactly one page; clicking it must pass
        // the banner's path to OptionActivity as param_url.
        assertEquals(1, banner.getAdapter().getCount());
        banner.getChildAt(0).performClick();
        assertEquals("insurance/summer", started(insure, OptionActivity.class).intent.getStringExtra("param_url"));

        int orderId = insuranceOrder(theft);
        // The same order moves from tab 1, the unpaid tab, to tab 3, the insured tab, once paid.
        // Each half checks that the other tab is empty.
        InsureListActivity toPay = openPolicies(insure, R.id.ll_wait_receive);
        assertEquals(1, ((TabHost) toPay.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(tab(toPay, 1).toString(), tab(toPay, 1).containsAll(Arrays.asList("Theft cover", "待付款", "保单未生效", "Li Lei")));
        assertTrue(tab(toPay, 3).isEmpty());

        // After the server records the payment, a fresh openPolicies reloads the list, and the
        // same order must now sit in tab 3.
        shop.server.paymentReceived(orderId);
        InsureListActivity insured = openPolicies(insure, R.id.ll_insuring);
        assertEquals(3, ((TabHost) insured.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(tab(insured, 3).toString(), tab(insured, 3).containsAll(Arrays.asList("Theft cover", "保障中")));
        assertTrue(tab(insured, 1).isEmpty());
    }

    @Test
    public void theInsurancePayLinkCompletesTheInsurancePayment() throws Exception {
        int product = shop.server.addInsuranceProduct("Theft cover", "1", 12, 99, "Insurer A", 3000);
        MyInsureActivity2 insure = openMyInsurance();
        insure.findViewById(R.id.rl_insure_item).performClick();
        OptionActivity productPage = Robolectric.buildActivity(OptionActivity.class,
                started(insure, OptionActivity.class).intent).setup().get();

        // the product page places the order and hands its payment to the app through the page bridge
        int orderId = insuranceOrder(product);
        WebView web = productPage.findViewById(R.id.webView);
        // The shadow keeps each JavaScript interface under the name it was added with, so
        // nativeObj returns the bridge object the page's script would call.
        Object bridge = shadowOf(web).getJavascriptInterface("nativeObj");
        // The bridge's class is only known at run time, so its method is found by reflection and
        // called with a JSON string, as the page would call it.
        Method pay = bridge.getClass().getDeclaredMethod("payPingAnInsurance", String.class);
        pay.setAccessible(true);
        pay.invoke(bridge, "{\"pay_url\":\"https://pay.example/insurance\",\"order_id\":" + orderId + "}");
        Intent payIntent = started(productPage, OptionActivity.class).intent;
        final OptionActivity payPage = Robolectric.buildActivity(OptionActivity.class, payIntent).setup().get();
        // The pay page loads the given pay_url with a query appended, so only the prefix up to '?'
        // is fixed.
        assertTrue(shadowOf((WebView) payPage.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("https://pay.example/insurance?"));

        // the insurer is paid, and its page sends the rider back through the app's link
        shop.server.paymentReceived(orderId);
        WebView payWeb = payPage.findViewById(R.id.webView);
        // A true result means the client handled the app link itself instead of loading it in the
        // WebView; the activity it starts is checked next.
        assertTrue(shadowOf(payWeb).getWebViewClient().shouldOverrideUrlLoading(payWeb, "qwsapp://insurance/pay"));
        Intent link = shadowOf(payPage).getNextStartedActivity();
        assertEquals(Uri.parse("qwsapp://insurance/pay"), link.getData());
        // resolveActivity goes through the manifest's intent filters, so this proves the link
        // reaches InsuranceCallBack, not only that some intent was sent.
        ResolveInfo handler = shop.app.getPackageManager().resolveActivity(link, 0);
        assertEquals(InsuranceCallBack.class.getName(), handler.activityInfo.name);
        // Once the callback runs, the pay page must finish with RESULT_OK and the orders list must
        // show the order as paid.
        Robolectric.buildActivity(InsuranceCallBack.class, link).setup();

        waitUntil("the pay page to close", payPage::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payPage).getResultCode());
        assertTrue(ShopFixture.row(ShopFixture.openMyOrders(), 0).containsAll(Arrays.asList("Theft cover", "已支付")));
    }

    @Test
    public void aLinkForAnotherAccountAsksToSignInToItFirst() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qwsapp://pay?userid=999"));
        // The link carries user id 999, which the test uses as an account other than the signed-in
        // one.
        InsuranceCallBack callBack = Robolectric.buildActivity(InsuranceCallBack.class, link).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("需要切换当前账户到您的帐户才能使用相关功能，请先登录您的帐户"));
        // The callback must stop at its dialog: it starts nothing and stays open until the
        // negative button is pressed.
        assertNull(shadowOf(callBack).getNextStartedActivity());
        assertFalse(callBack.isFinishing());
        dialog.findViewById(R.id.btnNegative).performClick();
        // The finish that follows the click can be posted, so the main looper is run before
        // checking.
        ShadowLooper.idleMainLooper();
        assertTrue(callBack.isFinishing());
    }

    /** The view drawn on top at the point (x, y) of the view: what the user sees there. */
    private static View shownAt(View view, int x, int y) {
        // A view that is not VISIBLE, or a point outside its bounds in its own coordinates, hits
        // nothing.
        if (view.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first because later children draw over earlier
            // ones, so the first hit is the topmost view.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // The point moves into the child's coordinates by adding the group's scroll and
                // subtracting the child's offset. For example, y 120 in a group scrolled by 40,
                // with a child whose top is 100, becomes 120 + 40 - 100 = 60.
                View top = shownAt(child, x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop());
                if (top != null) {
                    return top;
                }
            }
        }
        // No visible child covers the point, so the view itself is what shows there.
        return view;
    }

    @Test
    public void twoPoliciesAreSeenUnderTheirTab() throws Exception {
        // Two products with one unpaid order each, so tab 1 must list two rows.
        insuranceOrder(shop.server.addInsuranceProduct("Rider accident", "1", 12, 99, "Insurer B", 10000));
        insuranceOrder(shop.server.addInsuranceProduct("Theft cover", "1", 12, 99, "Insurer A", 3000));
        InsureListActivity policies = openPolicies(openMyInsurance(), R.id.ll_wait_receive);

        ViewPager pager = policies.findViewById(R.id.pager);
        // Unlike tab(), only the list's laid-out child views are read here, that is, the rows
        // actually on screen.
        ListView list = ((InsureListActivity.OrderListFragment) pager.getAdapter().instantiateItem(pager, 1)).getListView();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_insure_name);
            int[] at = new int[2];
            name.getLocationInWindow(at);
            // One pixel inside the name's top-left corner in window coordinates is tested. The
            // name counts as seen only if the hit test from the decor view lands on it, and not on
            // some view drawn over it.
            if (shownAt(policies.getWindow().getDecorView(), at[0] + 1, at[1] + 1) == name) {
                seen.add(name.getText().toString());
            }
        }
        assertEquals(2, seen.size());
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Rider accident", "Theft cover")));
    }
}
