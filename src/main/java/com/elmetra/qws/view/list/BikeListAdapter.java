/*
 * Shows a list of bikes in a RecyclerView with one extra footer row after the last bike, and
 * applies reorder and removal gestures to the backing list. The footer is found by position alone:
 * the item count is the list size plus one, and getItemViewType marks the last position as the
 * footer. Move and swipe callbacks arrive through SwipeDragCallback.SwipeListener. They change the
 * shared list in place, pass the whole list to BikeListListener, and then notify the RecyclerView.
 */
package com.elmetra.qws.view.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetra.qws.image.ImageLoader;
import com.elmetra.qws.model.bike.BikeInfoModel;
import com.elmetra.submarine.R;

import java.util.Collections;
import java.util.List;

public class BikeListAdapter extends RecyclerView.Adapter implements SwipeDragCallback.SwipeListener {

    /**
     * Taken from the parent in createBikeViewHolder and used by bindBike for image loading, so it
     * is set before any row is bound.
     */
    private Context context;

    private List<BikeInfoModel> bikes;

    /**
     * Row type for bikes. The footer type below is compared against it in bindBike and in the
     * BikeViewHolder constructor.
     */
    private int VIEW_TYPE_ITEM = 0;

    public static int VIEW_TYPE_FOOT = 1;

    private BikeListListener listener;

    public interface BikeListListener {
        void onBikesChanged(List<BikeInfoModel> bikes);
    }

    /**
     * The list is kept by reference, so moves and swipes change the caller's list directly.
     */
    public BikeListAdapter(List<BikeInfoModel> bikes, BikeListListener listener) {
        this.bikes = bikes;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBikeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBike((BikeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer. An empty list still shows one footer row.
        return bikes.size() + 1;
    }

    public BikeViewHolder createBikeViewHolder(ViewGroup parent, int viewType) {

        this.context = parent.getContext();

        RecyclerView.ViewHolder holder;
        View view;
        // Footer rows inflate their own layout, and their holder leaves every view field null.
        if (viewType == VIEW_TYPE_FOOT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_foot, parent, false);
            holder = new BikeViewHolder(view, VIEW_TYPE_FOOT);
            return (BikeViewHolder) holder;
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_garage, parent, false);
        holder = new BikeViewHolder(view, VIEW_TYPE_ITEM);
        return (BikeViewHolder) holder;
    }

    public void bindBike(BikeViewHolder holder, int position) {
        // Footer rows are skipped because their holder has no child views. Bike rows map one to
        // one onto the list: with 3 bikes, positions 0 to 2 are bikes and 3 is the footer.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            BikeInfoModel bike = bikes.get(position );
            ImageLoader.getInstance().loadInto(context, bike.brand.channel_theme, holder.brandIcon);
            holder.nameText.setText(bike.name);
            if (bike.isMaster()) {
                holder.masterIcon.setVisibility(View.VISIBLE);
            } else {
                holder.masterIcon.setVisibility(View.GONE);
            }
            holder.bindDeviceText.setText(String.valueOf(bike.getBindedDeviceSize()));
            int protectDay = bike.getProtectDays();
            // A value of -1 is shown as 0 days.
            if (protectDay == -1) {
                protectDay = 0;
            }
            holder.protectDaysText.setText(String.valueOf(protectDay));
            holder.integrityText.setText(String.valueOf(bike.feature.integrity));
            String coverImg = bike.feature.cover_picture;
            if (coverImg == null || coverImg.length() <= 0) {
                // Default cover depends on the bike type
                if (bike.isMotoBike()) {
                    holder.coverImage.setImageResource(R.drawable.ic_not_image3);
                } else {
                    holder.coverImage.setImageResource(R.drawable.ic_not_image2);
                }
            } else {
                // A non-empty cover value is loaded through ImageLoader with the context saved
                // when the holder was created.
                ImageLoader.getInstance().loadInto(context, coverImg, holder.coverImage);
            }
            holder.bindPersonText.setText(String.valueOf(bike.user_count));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOT;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Drags that start from or land on the footer are ignored. This keeps the footer last and
        // keeps bikes.get away from the footer index.
        if (fromPosition == getItemCount() - 1 || toPosition == getItemCount() - 1) {
            return;
        }

        // Adjacent swaps shift every bike in between by one place and keep their order. Moving
        // from 0 to 2 in [A, B, C] gives [B, C, A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(bikes, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(bikes, i, i - 1);
            }
        }

        // The listener sees the list already reordered, before the RecyclerView is told about the
        // move.
        listener.onBikesChanged(bikes);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemSwiped(int position) {

        // The list shrinks first, so the removal notice matches the new item count.
        bikes.remove(position);

        listener.onBikesChanged(bikes);

        notifyItemRemoved(position);
    }


    /**
     * For the footer type, all fields stay null; only bike rows look up their child views.
     */
    public class BikeViewHolder extends RecyclerView.ViewHolder {

        private ImageView brandIcon;
        private TextView nameText;
        private ImageView masterIcon;
        private TextView bindDeviceText;
        private TextView protectDaysText;
        private TextView integrityText;
        private ImageView coverImage;
        private TextView bindPersonText;

        public BikeViewHolder(View view, int viewType) {
            super(view);
            if (viewType == VIEW_TYPE_FOOT) {
                return;
            }
            brandIcon = (ImageView) view.findViewById(R.id.iv_bike_brand);
            nameText = (TextView) view.findViewById(R.id.tv_bike_name);
            masterIcon = (ImageView) view.findViewById(R.id.iv_isMaster);
            bindDeviceText = (TextView) view.findViewById(R.id.tv_binding_dev);
            protectDaysText = (TextView) view.findViewById(R.id.tv_protectDays);
            integrityText = (TextView) view.findViewById(R.id.tv_integraty);
            coverImage = (ImageView) view.findViewById(R.id.iv_bike_bg);
            bindPersonText = (TextView) view.findViewById(R.id.tv_binding_person);
        }
    }
}
