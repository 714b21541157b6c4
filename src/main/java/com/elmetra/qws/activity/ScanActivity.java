/*
 * Older scan screen that lists scan results and drives a SimpleScoreView tied to a
 * ScoreColorLayout. onCreate looks up the views and makes this activity the click listener for the
 * score view, option button and back button. It then adds a 50dp footer and the ScanListAdapter,
 * and starts a scan at once. Tapping the score view asks for another scan, which startScanTimer
 * allows only when the inherited currentTask is absent or done.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.R;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.qws.view.ScoreColorLayout;
import com.elmetra.qws.view.SimpleScoreView;

import java.util.Timer;

@Deprecated
public class ScanActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Timer timer;
    private ListView listView;
    private ScanListAdapter adapter;
    private Button optionButton;
    private View scanTagView;
    private ProgressBar progressBar;
    private ScoreColorLayout scoreColorLayout;
    private TextView scanDescView, scanResultView;
    private SimpleScoreView scoreView;

    /**
     * Starts the inherited taskManager only if no task is in progress and timer is null, so
     * repeated taps during a scan start nothing.
     */
    private void startScanTimer() {
        if (currentTask == null || currentTask.isDone()) {
            if (timer == null) {
                taskManager.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();

        } else if (id == R.id.simpleScoreView) {
            startScanTimer();

        } else if (id == R.id.btnOption) {
            optionButton.getTag();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        listView = (ListView) findViewById(R.id.list);
        scanTagView = findViewById(R.id.layoutScanTag);
        scoreColorLayout = (ScoreColorLayout) findViewById(R.id.layoutScoreColor);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        scanDescView = (TextView) findViewById(R.id.tvScanDesc);
        scanResultView = (TextView) findViewById(R.id.tvScanResult);
        optionButton = (Button) findViewById(R.id.btnOption);
        scoreView = (SimpleScoreView) findViewById(R.id.simpleScoreView);

        scoreView.attachColorLayout(scoreColorLayout);
        scoreView.setOnClickListener(this);
        scoreView.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        // empty footer so the last item is not hidden at the bottom
        View empty = new View(context);
        // The height is converted from 50dp to pixels for the screen density, so the footer has
        // the same physical size on every device.
        empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.getInstance(context).dp2px(50)));
        // Added before setAdapter, which older Android versions require for header and footer
        // views.
        listView.addFooterView(empty);
        listView.setAdapter(adapter = new ScanListAdapter(this, context));

        // A scan starts as soon as the screen opens, without waiting for a tap.
        startScanTimer();
    }
}
