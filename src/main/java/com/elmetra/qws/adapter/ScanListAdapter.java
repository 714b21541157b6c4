/*
 * Backs a security-scan list in which each row wraps a SecurityScore and is drawn in one of four
 * layouts chosen by its viewType. Rows start as scan rows while checking runs; groupItems then
 * sorts them into an optimize section (negative deduct) and a done section, each led by a title
 * row. Score changes come in through updateScore (a new deduct for a named item) or applyBonus (a
 * tapped action button), and either marks a row resolved when its deduct reaches zero.
 * computeScore and countPending read the same list to give a total score and a count of rows still
 * needing work.
 */
package com.elmetra.qws.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetra.qws.adapter2.BaseListAdapter;
import com.elmetra.qws.model.SecurityScoreModel2;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class ScanListAdapter extends BaseListAdapter<ScanListAdapter.ScanItem> {

    /**
     * Receives taps on the optimize-row action buttons, which are not list items in their own
     * right.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * One listener is shared by every action button, so it tells rows apart by the position tag on
     * the tapped view, not by captured state.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                int id = v.getId();
                // getView stores the row position in each visible button's tag, so this unboxing
                // relies on that tag having been set first.
                int position = (Integer) v.getTag();
                // The parent is passed as null and the button's view id goes in as the id, so the
                // receiver can tell button1 from button2 by comparing ids.
                itemClickListener.onItemClick(null, v, position, id);
            }
        }
    };

    public ScanListAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScanItem item = getItemAt(position);
        int type = getItemViewType(position);
        View view = convertView;
        // Scan and done rows share the item_scan layout and holder; they differ only in which text
        // is shown and whether the progress bar can appear.
        if (ScanItem.TYPE_SCAN == type) {
            ScanViewHolder holder = null;
            // A recycled view is reused only if its tag holds the matching holder class, because
            // title rows carry no holder and optimize rows carry a different one.
            if (null != convertView && (convertView.getTag() instanceof ScanViewHolder)) {
                view = convertView;
                holder = (ScanViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.item_scan, null);
                holder = new ScanViewHolder(view);
                view.setTag(holder);
            }
            holder.icon.setImageResource(item.iconRes);
            holder.nameView.setText(item.checkingDesc);
            // Only the row at position 0 shows a spinning progress bar, marking it as the check
            // currently running.
            if (0 == position) {
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else if (ScanItem.TYPE_TITLE == type) {
            // Title rows are inflated fresh on every call and never recycled; the layout's root is
            // cast straight to a TextView.
            view = inflater.inflate(R.layout.item_scan_title, null);
            TextView titleView = (TextView) view;
            titleView.setText(item.title);
        } else if (ScanItem.TYPE_DONE == type) {
            ScanViewHolder holder = null;
            if (null != convertView && (convertView.getTag() instanceof ScanViewHolder)) {
                view = convertView;
                holder = (ScanViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.item_scan, null);
                holder = new ScanViewHolder(view);
                view.setTag(holder);
            }
            holder.icon.setImageResource(item.iconRes);
            // Done rows show the result description rather than the checking text used while
            // scanning.
            holder.nameView.setText(item.description);
            holder.progressBar.setVisibility(View.GONE);
        } else if (ScanItem.TYPE_OPTIMIZE == type) {
            OptimizeViewHolder holder = null;
            if (null != convertView && (convertView.getTag() instanceof OptimizeViewHolder)) {
                view = convertView;
                holder = (OptimizeViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.item_scan_optimize, null);
                holder = new OptimizeViewHolder(view);
                // Click listeners are attached only when a holder is first built. This works
                // because the position is read from the tag at click time, so a recycled button
                // reports the row it now shows.
                holder.button1.setOnClickListener(clickListener);
                holder.button2.setOnClickListener(clickListener);
                view.setTag(holder);
            }
            holder.icon.setImageResource(item.iconRes);
            holder.titleView.setText(item.description);
            holder.descView.setText(item.suggestionDesc);
            // With one action only button1 shows; with two or more both show, and any actions
            // beyond the second get no button.
            final int actionCount = item.securityScore.suggestions.actionButtonSize();
            if (1 == actionCount) {
                holder.button1.setVisibility(View.VISIBLE);
                holder.button1.setText(item.securityScore.suggestions.action_buttons[0].text);
                holder.button1.setTag(position);
                holder.button2.setVisibility(View.GONE);
            } else if (1 < actionCount) {
                holder.button1.setVisibility(View.VISIBLE);
                holder.button2.setVisibility(View.VISIBLE);
                holder.button1.setText(item.securityScore.suggestions.action_buttons[0].text);
                holder.button1.setTag(position);
                holder.button2.setText(item.securityScore.suggestions.action_buttons[1].text);
                holder.button2.setTag(position);
            } else {
                holder.button1.setVisibility(View.GONE);
                holder.button2.setVisibility(View.GONE);
            }
            // A resolved row keeps its buttons visible but disabled and shows the processed icon;
            // the else branch must reset all three, because recycled views carry the previous
            // row's state.
            if (item.isResolvedOptimize()) {
                holder.button1.setEnabled(false);
                holder.button2.setEnabled(false);
                holder.processedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.button1.setEnabled(true);
                holder.button2.setEnabled(true);
                holder.processedIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Finds the first row whose score item equals the given key, overwrites its deduct, and marks
     * it resolved if the new value is exactly 0. The key must not be null, since equals is called
     * on it.
     */
    public void updateScore(String item, SecurityScoreModel2.SecurityScore score) {
        List<ScanItem> scanItems = getItems();
        for (int index = 0; index < scanItems.size(); index ++) {
            ScanItem scanItem = scanItems.get(index);
            if (item.equals(scanItem.securityScore.item)) {
                scanItem.securityScore.deduct = score.deduct;
                if (0 == scanItem.securityScore.deduct) {
                    scanItem.markResolved();
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the bonus of action button number which to the row's deduct. For example, deduct -10
     * with bonus 10 gives 0 and the row is marked resolved, while bonus 5 leaves -5 and the row
     * unresolved.
     */
    public void applyBonus(int position, int which) {
        ScanItem item = getItemAt(position);
        SecurityScoreModel2.SecurityActionButton button = item.securityScore.suggestions.getActionButton(which);
        // A missing button adds 0, leaving the deduct unchanged.
        item.securityScore.deduct += ((null == button) ? 0 : button.bonus);
        if (0 == item.securityScore.deduct) {
            item.markResolved();
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the list in place: a row with a negative deduct becomes an optimize row, any other
     * becomes a done row, and a title row is placed in front of each non-empty group. The item
     * list must already be set, because it is iterated directly.
     */
    public void groupItems() {
        List<ScanItem> dones = new ArrayList<ScanItem>();
        List<ScanItem> optimizes = new ArrayList<ScanItem>();
        for (ScanItem item : items) {
            if (item.securityScore.deduct < 0) {
                item.viewType = ScanItem.TYPE_OPTIMIZE;
                optimizes.add(item);
            } else {
                item.viewType = ScanItem.TYPE_DONE;
                dones.add(item);
            }
        }
        // The header is inserted at index 0 so it comes before the group's rows; an empty group
        // gets no header at all.
        if (0 < dones.size()) {
            ScanItem item = new ScanItem();
            item.viewType = ScanItem.TYPE_TITLE;
            item.title = "已完成项：";
            dones.add(0, item);
        }
        if (0 < optimizes.size()) {
            ScanItem item = new ScanItem();
            item.viewType = ScanItem.TYPE_TITLE;
            item.title = "手动优化项：";
            optimizes.add(0, item);
        }
        // The optimize section goes first, so for two optimize rows and one done row the result is
        // [title, opt, opt, title, done].
        items.clear();
        items.addAll(optimizes);
        items.addAll(dones);
        notifyDataSetChanged();
    }

    /**
     * Counts every row that is neither a done row nor a resolved optimize row, so it goes down as
     * applyBonus or updateScore resolve optimize rows.
     */
    public int countPending() {
        int count = 0;
        for (int i = 0; i < getCount(); i ++) {
            ScanItem item = getItemAt(i);
            if (false == item.isDone()
                    && false == item.isResolvedOptimize()) {
                count ++;
            }
        }
        return count;
    }

    /**
     * Starts from 100 and adds each row's deduct, which is negative for a penalty. Deducts of -30,
     * -20 and -60 give -10, which is clamped to 0; there is no upper clamp.
     */
    public int computeScore() {
        int score = 100;
        if (null != items) {
            for (ScanItem item : items) {
                score += item.securityScore.deduct;
            }
        }
        if (0 > score) {
            score = 0;
        }
        return score;
    }

    /**
     * 列表项
     */
    public static class ScanItem {
        /**
         * View type codes returned by getItemViewType and compared in getView.
         */
        public static final int TYPE_SCAN = 0;
        public static final int TYPE_DONE = 1;
        public static final int TYPE_OPTIMIZE = 2;
        public static final int TYPE_TITLE = 3;
        /**
         * Shared with the model passed in, so changes made by updateScore and applyBonus write
         * straight into that SecurityScore.
         */
        public SecurityScoreModel2.SecurityScore securityScore;
        /**
         * Set to TYPE_SCAN by the score constructor and reassigned by groupItems; isDone and
         * isOptimize depend on it.
         */
        public int viewType;
        // 图标
        public int iconRes;
        // 扫描项名
        public String checkingDesc;
        public String description;
        public String suggestionDesc;
        public String title;
        /**
         * Only counts together with TYPE_OPTIMIZE; isResolvedOptimize ignores it for other row
         * types.
         */
        public boolean resolved = false;

        /**
         * Used for title rows; it creates an empty SecurityScore so methods that read
         * securityScore on every row do not meet a null.
         */
        public ScanItem() {
            securityScore = new SecurityScoreModel2.SecurityScore();
        }
        /**
         * Copies the display fields out of the score when the row is built, so later changes to
         * the score's texts are not reflected.
         */
        public ScanItem(SecurityScoreModel2.SecurityScore securityScore) {
            this.iconRes = securityScore.getIcon();
            this.checkingDesc = securityScore.checking_desc;
            this.description = securityScore.description;
            this.securityScore = securityScore;
            this.suggestionDesc = this.securityScore.suggestions.description;
            this.viewType = TYPE_SCAN;
        }

        public void markResolved() {
            resolved = true;
        }

        public boolean isDone() {
            return TYPE_DONE == viewType;
        }

        public boolean isOptimize() {
            return TYPE_OPTIMIZE == viewType;
        }

        public boolean isResolvedOptimize() {
            return (TYPE_OPTIMIZE == viewType) && resolved;
        }
    }

    /**
     * Holds the views of item_scan so recycled rows skip the findViewById lookups.
     */
    private class ScanViewHolder {
        // 图标
        public ImageView icon;
        // 扫描项名
        public TextView nameView;
        // 扫描进度条
        public ProgressBar progressBar;

        public ScanViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.ivScanIcon);
            nameView = (TextView) view.findViewById(R.id.tvScanName);
            progressBar = (ProgressBar) view.findViewById(R.id.pbarScan);
        }
    }

    /**
     * Holds the views of item_scan_optimize, including the two action buttons and the processed
     * marker.
     */
    private class OptimizeViewHolder {
        // 图标
        public ImageView icon;
        /**
         * Shows the result description.
         */
        public TextView titleView;
        // 扫描项描述
        public TextView descView;
        // 按钮1
        public TextView button1;
        // 按钮2
        public TextView button2;
        // 已处理图示
        public ImageView processedIcon;

        public OptimizeViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.ivScanIcon);
            titleView = (TextView) view.findViewById(R.id.tvScanResult);
            descView = (TextView) view.findViewById(R.id.tvScanResultDesc);
            button1 = (TextView) view.findViewById(R.id.btnSet1);
            button2 = (TextView) view.findViewById(R.id.btnSet2);
            processedIcon = (ImageView) view.findViewById(R.id.ivProcessed);
        }
    }
}
