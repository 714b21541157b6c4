/*
 * Lists the user's bound bikes in a RecyclerView, lets the user reorder them by long-press drag,
 * and opens a bike or the add-bike footer on tap. The order at start is kept as ids in
 * originalBikeIds. The adapter reports reordered lists through onBikesChanged, and finish compares
 * the two orders and, if they differ, uploads the new order before closing. onResume reloads bikes
 * from storage after returning from another screen and drops ids of bikes that are gone, so the
 * later comparison only covers bikes that still exist.
 */
package com.elmetra.qws.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.elmetra.qws.activity.base.BaseFragmentActivity;
import com.elmetra.qws.api.HttpMethods;
import com.elmetra.qws.api.ResultV2;
import com.elmetra.qws.api.account.UserInfoStorage;
import com.elmetra.qws.callback2.HttpListener;
import com.elmetra.qws.contacts.VibrationHelper;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.qws.model.bike.BikeSeq;
import com.elmetra.qws.utils.BikeInfoComparator;
import com.elmetra.qws.utils.HeaderBar;
import com.elmetra.qws.utils.LocalBroadcast;
import com.elmetra.qws.view.list.BikeListAdapter;
import com.elmetra.qws.view.list.DividerItemDecoration;
import com.elmetra.qws.view.list.RecyclerItemClickListener;
import com.elmetra.qws.view.list.SwipeDragCallback;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 车库管理
 */
public class MyGarageActivity extends BaseFragmentActivity implements BikeListAdapter.BikeListListener {

    HeaderBar titleBar = new HeaderBar();
    private List<BikeInfoModel> bikes;
    private RecyclerView recyclerView;
    private BikeListAdapter adapter;

    //记录开始时的车辆顺序
    private ArrayList<Integer> originalBikeIds;

    /**
     * True until the first onResume, which follows onCreate with freshly loaded data, so that
     * first resume skips the reload.
     */
    private boolean skipResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_garage);

        // A null result is treated as an empty list so the adapter and the order check always have
        // a list to work on.
        bikes = UserInfoStorage.getInstance().getBoundBikes();

        if (bikes == null) bikes = new ArrayList<>();

        //给剩余车辆排序
        if(bikes.size()>1) {
            // Sorting happens before recordBikeIds, so the baseline order is the sorted order the
            // user first sees.
            Collections.sort(bikes,new BikeInfoComparator());
        }

        recordBikeIds();
        initRecyclerView();
    }

    /** 记录当前车辆id */
    private void recordBikeIds() {
        originalBikeIds = new ArrayList<Integer>();
        for (int i = 0; i < bikes.size(); i++) {
            originalBikeIds.add(bikes.get(i).bike_id);
        }
    }

    private void initRecyclerView() {
        titleBar.bindActivityHeader(this);
        titleBar.setTitle("");
        titleBar.setBackButton(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_bike_list);
        adapter = new BikeListAdapter(bikes, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        // SwipeDragCallback works on the adapter; drag moves go through it, and it reports the new
        // list back through onBikesChanged.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        //建立recyclerView和itemTouchHelper之间的联系
        itemTouchHelper.attachToRecyclerView(recyclerView);
        //添加监听器，实现拖拽操作开始的方法
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh) {
                // The footer row sits after the last bike at position bikes.size(), so this check
                // lets only bike rows be dragged; a 200 ms vibration marks the start of the drag.
                if (vh.getLayoutPosition() != bikes.size()) {
                    VibrationHelper.vibrate(MyGarageActivity.this, 200L);
                    itemTouchHelper.startDrag(vh);
                }
            }

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                if (vh.getItemViewType() == BikeListAdapter.VIEW_TYPE_FOOT) {
                    Intent intent = new Intent(MyGarageActivity.this, AddBikeActivity.class);
                    // Request code 2 is the one onActivityResult checks for the add-bike result.
                    startActivityForResult(intent, 2);

                } else {
                    // For any row other than the footer, the adapter position indexes straight
                    // into bikes.
                    int bikePosition = vh.getAdapterPosition();
                    BikeInfoModel bike = bikes.get(bikePosition);
                    DeviceInfoActivity2.startWithId(MyGarageActivity.this, bike.bike_id);
                }
            }
        });
    }

    /**
     * Overriding finish puts every close path, including back and closing after a bike was added,
     * through the order check.
     */
    @Override
    public void finish() {
        if (!isOrderChanged()) {
            super.finish();
        } else {
            // Each bike's current index becomes its sequence number; for example bikes with ids 9
            // then 4 give (9, 0) and (4, 1).
            final ArrayList<BikeSeq> seqs = new ArrayList<>();
            for (int i = 0; i < bikes.size(); i++) {
                BikeInfoModel bike = bikes.get(i);
                BikeSeq seq = new BikeSeq(bike.bike_id, i);
                seqs.add(seq);
            }

            HttpMethods methods = HttpMethods.getInstance(this);
            methods.sortBikes(seqs, new HttpListener() {
                @Override
                public void onPrepare() {

                }

                @Override
                public void onResult(String result) {
                    ResultV2 res  = new ResultV2(result);
                    // Only on success is the bike list fetched again, and then "action_sort_bike"
                    // is broadcast so other screens can pick up the new order; on failure nothing
                    // further happens.
                    if(res.isSuccess(MyGarageActivity.this)) {
                        //车辆顺序更新成功，需要排序
                        HttpMethods.getInstance(MyGarageActivity.this).getBikeList(new HttpListener() {
                            @Override
                            public void onPrepare() {

                            }

                            @Override
                            public void onResult(String result) {
                                LocalBroadcast.getInstance().send("action_sort_bike");
                            }
                        });
                    }
                }
            });
            // super.finish runs right after the request is started, so its callbacks run while the
            // screen is already closing.
            super.finish();

        }
    }

    @Override
    public void onBikesChanged(List<BikeInfoModel> bikes) {
        // Replacing the reference makes finish and isOrderChanged use the adapter's current order.
        this.bikes = bikes;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add-bike screen closes this one with RESULT_OK, and the call
        // goes through finish, so a changed order is uploaded too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }


    /** 判断车辆顺序是否改变 */
    private boolean isOrderChanged() {
        // Compares position by position over the length of originalBikeIds; for example an
        // original order 7, 4, 9 against current 4, 7, 9 differs at index 0 and returns true.
        // Bikes beyond that length are not compared.
        for (int i = 0; i < originalBikeIds.size(); i++) {
            int id = originalBikeIds.get(i);
            if (id != bikes.get(i).bike_id)
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!skipResume) {
            // Clearing and refilling keeps the same list object instead of assigning a new one.
            bikes.clear();
            List<BikeInfoModel> boundBikes = UserInfoStorage.getInstance().getBoundBikes();
            if (boundBikes != null) bikes.addAll(boundBikes);
            removeDeletedBikeIds();
            adapter.notifyDataSetChanged();
        } else {
            skipResume = false;
        }
    }

    /**
     * 去除已被删除的bikeId
     */
    private void removeDeletedBikeIds() {
        // For each original id with no matching bike, the id is removed and i is stepped back so
        // the entry that shifted into slot i is checked; for example ids 3, 8, 5 against bikes 3,
        // 5 remove 8 at i = 1, then check 5 at i = 1 again.
        for(int i=0;i<originalBikeIds.size();i++) {
            int bikeId = originalBikeIds.get(i);
            boolean isFind = false;
            for (int j=0;j<bikes.size();j++) {
                if (bikeId == bikes.get(j).bike_id) {
                    isFind = true;
                }
            }
            if (!isFind) {
                //说明找不到该车
                originalBikeIds.remove(originalBikeIds.indexOf(bikeId));
                i--;
            }
        }
    }
}
