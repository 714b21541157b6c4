/*
 * Fetches the server's event list and shows a poster dialog for each qualifying event. loadEvents
 * calls fetchEvents, which waits 500 ms, requests checkActivity, parses the reply and hands the
 * events to showPosters. showPosters first reports the list to the listener, then loads a poster
 * image for each event that wants one, is available now and is not already held by
 * UserInfoStorage. A loaded image opens a dialog that is tracked in dialogs until dismissed.
 * filterEvents and filterNewEvents split an event list against a seed list.
 */
package com.elmetra.qws.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmetra.qws.activity.OptionActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.CheckEventModel;
import com.elmetra.qws.ui.CustomDialog;
import com.elmetra.qws.utils.CollectionUtils;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.utils.JsonUtils;
import com.elmetra.submarine.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventPosterManager {

    private Activity activity;

    private Listener listener;


    Target posterTarget;
    /**
     * Created on the first dialog shown, so getDialogs returns null until then. A dialog is added
     * after show() and removed again by its own dismiss listener.
     */
    private ArrayList<CustomDialog> dialogs;

    public EventPosterManager(final Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    public List<CustomDialog> getDialogs() {
        return dialogs;
    }

    /**
     * Returns null for null or empty input, otherwise a new list. An event is dropped only when it
     * shows an icon, is available now and is already in seeds. With seeds null, every event is
     * kept.
     */
    public List<CheckEventModel.Event> filterEvents(List<CheckEventModel.Event> events, List<CheckEventModel.Event> seeds) {
        if (events == null || events.isEmpty()) {
            return null;
        }

        List<CheckEventModel.Event> ev = new ArrayList<>();
        Date now = new Date();
        for (CheckEventModel.Event event : events) {
            if (!event.isShowIcon() || !event.isAvailable(now) || seeds == null || !CollectionUtils.containsItem(seeds, event)) {
                ev.add(event);
            }
        }
        return ev;
    }

    /**
     * Keeps only events that show an icon, are available now and are not in seeds, or all such
     * events when seeds is null. Null or empty raw gives null, not an empty list.
     */
    public List<CheckEventModel.Event> filterNewEvents(List<CheckEventModel.Event> seeds, List<CheckEventModel.Event> raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }

        List<CheckEventModel.Event> ev = new ArrayList<>();
        Date now = new Date();
        for (CheckEventModel.Event event : raw) {
            if (!event.isShowIcon()) {
                continue;
            }
            if (!event.isAvailable(now)) {
                continue;
            }
            if (seeds==null || !CollectionUtils.containsItem(seeds, event)) {
                ev.add(event);
            }
        }
        return ev;
    }

    /**
     * 请求海报
     */
    public void loadEvents() {
        fetchEvents(0);

    }


    /**
     * The Handler binds to the calling thread's Looper, so the request starts 500 ms later on that
     * thread. activityId 0 is the value loadEvents passes.
     */
    public void fetchEvents(final int activityId) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpMethods.getInstance(activity).checkActivity(activityId, new HttpListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onResult(String body) {
                        // The reply can arrive after the user has left the screen. Stopping here
                        // keeps a finishing activity from reaching the dialog code.
                        if (activity.isFinishing()) {
                            return;
                        }
                        ResultV2 result = new ResultV2(body);
                        // A failed result ends the call without reaching showPosters, so the
                        // listener is not told.
                        if (result.isSuccess(activity)) {
                            CheckEventModel checkEventModel = JsonUtils.parseJsonObject(result.getData(), CheckEventModel.class);
                            showPosters(checkEventModel.getAvailableEvents());
                        }
                    }
                });
            }
        }, 500);
    }

    private void showPosters(final List<CheckEventModel.Event> events) {
        if (activity.isFinishing()) {
            return;
        }
        // The listener receives the list before the empty check, so it can also be handed null or
        // an empty list.
        if (listener != null) {
            listener.onEvents(events);
        }
        if (events == null || events.isEmpty()) {
            return;
        }
        Date now = new Date();
        for (CheckEventModel.Event event : events) {
            // Both flags are checked against one shared timestamp, so every event in the pass is
            // judged at the same moment.
            if (event.isShowPoster() && event.isAvailable(now)) {
                if (!UserInfoStorage.getInstance().containsEvent(event)) {
                    loadPoster(activity, event);
                }
            }
        }
    }

    /**
     * 持有最后一个加载目标的强引用, 以免被回收
     */
    private void loadPoster(final Activity activity, final CheckEventModel.Event event) {
        // Each call replaces the field, so when several posters load at once only the newest
        // target keeps a reference here.
        posterTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bp, Picasso.LoadedFrom loadedFrom) {
                showPosterDialog(event, bp);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
        ImageLoader.getInstance().loadTarget(activity, event.poster, posterTarget);
    }

    private void showPosterDialog(final CheckEventModel.Event event, Bitmap bp) {
        // The image callback can come after the activity is finishing, and inflating or showing a
        // dialog then would use a dead window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_poster, null);
        ImageView adImageView = (ImageView) view.findViewById(R.id.ivAd);
        adImageView.setImageBitmap(bp);

        // The poster takes 4/5 of the screen width and keeps the bitmap's aspect ratio. On a 1080
        // px screen posterW is 864, and a 600x800 bitmap gives posterH = 800 * 864 / 600 = 1152.
        // Multiplying before dividing keeps integer precision.
        int posterW = DensityUtil.getInstance(activity).getScreenWidth() * 4 / 5;
        int posterH = bp.getHeight() * posterW / bp.getWidth();
        adImageView.setLayoutParams(new RelativeLayout.LayoutParams(posterW, posterH));

        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }

        // Built with back-key and cancel both disabled, so the close button and the poster tap
        // below are the ways the dialog offers to close it.
        final CustomDialog adDialog = new CustomDialog.Builder(activity).
                setCancelOnBack(false).
                setCancelable(false).
                setView(view).
                setTransparentBackground().
                create();

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both ways out record the event with addSeedEvent before or after dismissing.
                // Only the poster tap also opens the event's post URL in a web page.
                UserInfoStorage.getInstance().addSeedEvent(event);
                adDialog.dismiss();
            }
        });
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adDialog.dismiss();
                UserInfoStorage.getInstance().addSeedEvent(event);
                Intent intent = new Intent();
                intent.putExtra("param_title", "活动");
                String postUrl = event.getPostUrl(activity);
                intent.putExtra("param_url", postUrl);
                OptionActivity.startWebWithIntent(activity, intent);
            }
        });
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Android passes the dialog itself as dialogInterface, so this removes that same
                // CustomDialog and keeps the list limited to dialogs still open.
                dialogs.remove(dialogInterface);
            }
        });

        adDialog.show();
        dialogs.add(adDialog);
    }

    public interface Listener {
        void onEvents(List<CheckEventModel.Event> events);
    }
}
