/*
 * Second variant of the scan screen, using a ScoreView bound to a ScoreColorLayout. onCreate wires
 * the back button and the score view to onClick, sets a ScanListAdapter2 and starts a scan.
 * Tapping the score view requests another scan, guarded by startScanTimer.
 */
package com.elmetra.qws.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elmetra.qws.R;
import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.view.ScoreColorLayout;
import com.elmetra.qws.view.ScoreView;

import java.util.Timer;

@Deprecated
public class ScanActivity2 extends BaseFragmentActivity implements View.OnClickListener {
    private Timer timer;
    private ListView listView;
    private ScanListAdapter2 adapter;
    private ScoreColorLayout scoreColorLayout;
    private ScoreView scoreView;

    private void startScanTimer() {
        // A new scan starts only when the inherited currentTask is absent or finished and timer is
        // null.
        if (currentTask == null || currentTask.isDone()) {
            if (timer == null) {
                taskManager.start();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Stops the score animation once the activity is finishing, so it does not keep running
        // after the screen is left.
        scoreView.stopAnimation();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();

        } else if (id == R.id.svScore) {
            startScanTimer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan2);
        listView = (ListView) findViewById(R.id.list);
        scoreColorLayout = (ScoreColorLayout) findViewById(R.id.layoutScoreColor);
        scoreView = (ScoreView) findViewById(R.id.svScore);
        scoreView.bindColorLayout(scoreColorLayout);

        findViewById(R.id.btnBack).setOnClickListener(this);
        scoreView.setOnClickListener(this);

        listView.setAdapter(adapter = new ScanListAdapter2(this, context));

        startScanTimer();
    }
}
