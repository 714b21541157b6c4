/*
 * Shows a card of insurance banners for one bike, taking the bike and a type flag from the
 * fragment arguments. onCreateView finds the views, subscribes to local broadcasts, requests the
 * bike's insurance activities and fills the prompt text from the insurance info held statically on
 * MainActivity. A non-empty result fills the pager with one clickable image per item. An empty or
 * failed result hides the banners, shows the ad image and lets refreshCardState either keep the
 * card as a login entry or ask the parent host to drop it. Opening a banner marks the list for a
 * reload on the next onResume.
 */
package com.elmetra.qws.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetra.qws.activity.LoginActivity;
import com.elmetra.qws.activity.MainActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.fragment.base.LocationFragment;
import com.elmetra.qws.fragment.base.MapCallback;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.InsuranceActivityModel;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.AdaptiveImageView;
import com.elmetra.submarine.R;

import java.util.List;

/**
 * When typeFlag is set, banner clicks and the prompt click both require login first; otherwise
 * they open their target URI directly.
 */
public class InsuranceFragment extends LocationFragment {

    private View insuranceLayout;
    private LinearLayout insurancePager;
    private TextView stateText;
    private BikeInfoModel bikeInfo;
    private LayoutInflater inflater;//布局填充器

    private List<InsuranceActivityModel.ListBean> insuranceList;
    /**
     * Read from the "type" argument; when true, clicks need login and an empty result keeps the
     * card visible instead of handing it back to the host.
     */
    private boolean typeFlag = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must be non-null and hold a BikeInfoModel under "param", since
        // loadInsurance reads its bike_id without a check.
        bikeInfo = (BikeInfoModel) args.getSerializable("param");
        typeFlag = getArguments().getBoolean("type", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.card_insurance, null);
        insuranceLayout = view.findViewById(R.id.layoutInsurances);
        insurancePager = (LinearLayout) view.findViewById(R.id.pagerInsurance);
        stateText = (TextView) view.findViewById(R.id.tvInsuranceState);
        // A separate inflater built from the fragment's context is kept for createInsuranceView,
        // which runs later inside the network callback.
        this.inflater = LayoutInflater.from(context);
        adImage = view.findViewById(R.id.ivAdInsurance);
        // Registered here and unregistered in onDestroyView, so prompt events only reach this
        // fragment while its views exist.
        LocalBroadcast.getInstance().register(eventReceiver);
        // The load and the prompt are independent: the prompt comes from shared state and shows at
        // once, while the banners arrive asynchronously.
        loadInsurance();
        refreshPrompt();
        return view;
    }

    /**
     * Ad image shown in place of the banners when the bike has no insurance activities or the
     * request fails; refreshCardState may turn it into a login entry.
     */
    private View adImage;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcast.getInstance().unregister(eventReceiver);
    }

    private void loadInsurance() {
        // The first argument is passed as 0 and the second selects the bike; the answer arrives in
        // onResult.
        HttpMethods.getInstance(context).queryInsuranceActivityByBike(0, bikeInfo.bike_id, new HttpListener() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onResult(String responseInfo) {
                // Drops a response that arrives after the fragment is no longer active, so its
                // views are not updated.
                if (!isActive()) {
                    return;
                }
                ResultV2 rs = new ResultV2(responseInfo);
                if (rs.isSuccess(context)) {
                    InsuranceActivityModel model = JsonUtils.parseJsonObject(rs.getData(), InsuranceActivityModel.class);
                    if (model.getList() != null && model.getList().size() != 0) {
                        insuranceLayout.setVisibility(View.VISIBLE); // 显示
                        // INVISIBLE rather than GONE keeps the ad's space in the layout while the
                        // banners are shown.
                        adImage.setVisibility(View.INVISIBLE); // 不显示
                        // With the banner layout VISIBLE, refreshCardState does nothing here; the
                        // call only has an effect in the empty and failure branches.
                        refreshCardState();
                        showInsurances(model.getList());

                    } else {
                        // An empty or missing list is handled like a failed request: banners
                        // hidden, ad shown, card state decided by refreshCardState.
                        insuranceLayout.setVisibility(View.GONE); // 不显示
                        adImage.setVisibility(View.VISIBLE); // 显示
                        refreshCardState();
                    }
                } else {
                    insuranceLayout.setVisibility(View.GONE); // 不显示
                    adImage.setVisibility(View.VISIBLE); // 显示
                    refreshCardState();
                }
            }
        });
    }


    /**
     * Des:切换广告页
     */
    private void refreshCardState() {
        // Runs only when no banners are shown. With typeFlag the card stays visible with the ad as
        // a login entry; otherwise the parent host removes the card at this card's location.
        if (insuranceLayout.getVisibility() == View.GONE) {
            // In this branch a tap on the ad opens login only for a logged-out user; a tap while
            // logged in does nothing.
            if (typeFlag) {
                insuranceLayout.setVisibility(View.VISIBLE);
                adImage.setVisibility(View.VISIBLE);
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!HttpMethods.getInstance(context).isLoggedIn()) {
                            startActivity(new Intent(context,LoginActivity.class));
                        }
                    }
                });
            } else {
                final MapCallback host = getParentHost();
                if (host != null) {
                    host.onStateChanged(getLocation());
                }
            }
        }
    }

    /**
     * Des: 显示保险提示文字
     *
     */
    private void refreshPrompt() {
        // Reads the prompt shared through MainActivity.insuranceInfo; null info or an empty
        // description hides the text, and the same check runs again on each InsurancePromptEvent.
        if (MainActivity.insuranceInfo == null
                || TextUtils.isEmpty(MainActivity.insuranceInfo.prompt.desc)) {
            stateText.setVisibility(View.GONE);
            return;
        }
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(MainActivity.insuranceInfo.prompt.desc);
        // The listener is set only for a non-empty URL and cleared otherwise, so a prompt
        // refreshed from a URL to none stops opening the old link.
        if (!TextUtils.isEmpty(MainActivity.insuranceInfo.prompt.url)) {
            stateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (typeFlag) {
                        if (!HttpMethods.getInstance(context).isLoggedIn()) {
                            startActivity(new Intent(context, LoginActivity.class));
                            return;
                        }
                    }
                    // The URL is read again at click time, so a prompt updated after this listener
                    // was set opens its newest URL.
                    MainActivity.openUri(context, Uri.parse(MainActivity.insuranceInfo.prompt.url));
                }
            });
        } else {
            stateText.setOnClickListener(null);
        }
    }


    @Override
    public int getLayoutWeight() {
        return Codes.TYPE_THIRD;
    }

    /**
     * Only InsurancePromptEvent leads to work: it re-runs refreshPrompt so the text follows
     * changes to the shared insurance info.
     */
    private LocalBroadcast.OnEvent eventReceiver = new LocalBroadcast.OnEvent() {
        @Override
        public void onEvent(Context context, String action, LocalBroadcast.BroadcastParam param) {
            if ("action_un_bind_device".equals(action)) {

            } else if ("InsurancePromptEvent".equals(action)) {
                refreshPrompt();
            }
        }

        @Override
        public String[] registerActions() {
            return new String[]{"action_un_bind_device", "InsurancePromptEvent"};
        }
    };
    /**
     * Set when a banner opens its URL; onResume then reloads the list once and clears the flag.
     */
    private boolean pendingReload = false;

    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {
            pendingReload = false;
            loadInsurance();
        }
    }

    private void showInsurances(final List<InsuranceActivityModel.ListBean> insurance) {
        insuranceList = insurance;
        // Rebuilds the pager from scratch on each result; views are added in list order.
        insurancePager.removeAllViews();
        if (insurance != null && !insurance.isEmpty()) {
            // 6 dp converted to pixels for the current screen density.
            final int marginTop = DensityUtil.getInstance(context).dp2px(6.0f);
            for (int i = 0; i < insurance.size(); i++) {
                final InsuranceActivityModel.ListBean itemModel = insurance.get(i);
                View v = createInsuranceView(itemModel);
                // Only items after the first get explicit params with a top margin, so two banners
                // are separated by one 6 dp gap and the first keeps no margin.
                if (i > 0) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = marginTop;
                    v.setLayoutParams(lp);
                }
                insurancePager.addView(v);
            }
        }
    }

    private View createInsuranceView(final InsuranceActivityModel.ListBean pic) {
        // Inflated without a parent and added to the pager by showInsurances.
        AdaptiveImageView imgView = (AdaptiveImageView) inflater.inflate(R.layout.item_img2, null);
        // The same drawable serves as placeholder while loading and as fallback when the picture
        // fails.
        ImageLoader.getInstance().loadWithErrorAndPlaceholder(context, pic.getPicture(),
                R.drawable.ad_insurance, R.drawable.ad_insurance, imgView);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeFlag) {
                    if (!HttpMethods.getInstance(context).isLoggedIn()) {
                        startActivity(new Intent(context, LoginActivity.class));
                        return;
                    }
                }
                MainActivity.openUri(context, Uri.parse(pic.getUrl()));
                // Flagging a reload lets onResume fetch the list again after the user returns from
                // the opened page.
                pendingReload = true;
            }
        });
        return imgView;
    }
}
