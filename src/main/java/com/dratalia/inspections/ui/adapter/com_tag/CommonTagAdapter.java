/*
 * RecyclerView adapter that shows a list of CommonTagEntity names in one of two layouts. A
 * constructor argument chooses the layout. Data comes in through setNewData, which also refreshes
 * the list. A tap on a row passes that row's entity to the registered ChildClickListener. In OTA
 * mode, each row also shows or hides a check mark from the entity's checked flag.
 */
package com.dratalia.inspections.ui.adapter.com_tag;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.List;

public class CommonTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int DEFAULT_TYPE = 0;
    public static final int OTA_TYPE = 1;


    private ChildClickListener mChildClickListener;
    private List<CommonTagEntity> mList;
    /**
     * Fixed at construction and 0 (DEFAULT_TYPE) for the no-argument constructor. Every row uses
     * the same layout, because the choice is made from this field rather than from a per-position
     * view type.
     */
    private int type;

    public CommonTagAdapter() {
    }

    public CommonTagAdapter(int type) {
        this.type = type;
    }

    /**
     * A null list is replaced by an empty one, so after this call mList is never null.
     */
    public void setNewData(List<CommonTagEntity> list) {
        mList = list == null ? new ArrayList<CommonTagEntity>() : list;
        notifyDataSetChanged();
    }

    /**
     * When no data has been set, a new empty list is returned without being stored, so items added
     * to it do not reach the adapter.
     */
    public List<CommonTagEntity> getData() {
        return mList == null ? new ArrayList<CommonTagEntity>() : mList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder viewHolder = null;
        if (type != OTA_TYPE) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_com_tag, viewGroup, false);
            viewHolder = new CommonTagViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ota, viewGroup, false);
            viewHolder = new CheckViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * The cast below is valid only because onCreateViewHolder chose the holder class from the same
     * type field. mList.get cannot see a null list here, because getItemCount reports 0 until data
     * is set.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        final CommonTagEntity entity = mList.get(i);
        if (type != OTA_TYPE) {
            CommonTagViewHolder viewHolder = (CommonTagViewHolder) holder;
            viewHolder.tvTag.setText(entity.getName());

            // The listener is read when the click happens, so a listener registered after binding
            // still receives clicks.
            viewHolder.tvTag.setOnClickListener((View v) -> {
                if (mChildClickListener != null) mChildClickListener.onChildItemClick(entity);
            });
        } else {
            CheckViewHolder viewHolder = (CheckViewHolder) holder;
            viewHolder.tvTag.setText(entity.getName());

            viewHolder.llContent.setOnClickListener((View v) -> {
                if (mChildClickListener != null) mChildClickListener.onChildItemClick(entity);
            });

            // INVISIBLE keeps the icon's space, so unchecked rows keep the same text alignment as
            // checked ones.
            viewHolder.ivCheck.setVisibility(entity.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public void setChildClickListener(ChildClickListener childClickListener) {
        mChildClickListener = childClickListener;
    }

    public interface ChildClickListener {
        public void onChildItemClick(CommonTagEntity entity);
    }


    static class CommonTagViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTag;

        public CommonTagViewHolder(View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tv_tag);
        }
    }

    static class CheckViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTag;
        private ImageView ivCheck;
        private LinearLayout llContent;

        public CheckViewHolder(View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tv_tag);
            ivCheck = itemView.findViewById(R.id.ivCheck);
            llContent = itemView.findViewById(R.id.llContent);
        }
    }
}
