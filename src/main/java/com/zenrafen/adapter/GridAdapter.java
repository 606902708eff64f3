/*
 * Adapter that shows GridItem entries as icon cells in a RecyclerView, with an image or icon text
 * per cell and a hidden title. Items are appended with addData and held in one list that binding,
 * counting and lookup all read. A single OnItemClickListener, if set, gets clicks from the image
 * view and the icon-text view with the holder's current position. Selection lives in each
 * GridItem's flag and is copied onto the image view when a cell is bound.
 */
package com.zenrafen.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrafen.bean.GridItem;
import com.zenrafen.rxdrone.R;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ViewHolder> {
    private String tag = getClass().getSimpleName();

    private List<GridItem> mGridItemList = new ArrayList<GridItem>();
    private OnItemClickListener mOnItemClickListener;

    /**
     * Appends without calling any notify method, so the RecyclerView shows the new item only after
     * a notify call or a later rebind.
     */
    public void addData(GridItem data) {
        mGridItemList.add(data);
    }

    /**
     * Returns the live backing list, so changes made through it change what the adapter binds and
     * counts.
     */
    public List<GridItem> getList() {
        return mGridItemList;
    }

    /**
     * Only clears the flags in the data; cells already on screen keep their selected look until
     * they are bound again.
     */
    public void cancelAllSelect() {
        for (int i = 0; i < mGridItemList.size(); i++) {
            mGridItemList.get(i).setSelected(false);
        }
    }

    public void clear() {
        if(mGridItemList != null)
            mGridItemList.clear();
    }

    /**
     * Positions at or past the end give null; for example, with 3 items, position 3 returns null
     * rather than throwing.
     */
    public GridItem getItem(int position) {
        if(mGridItemList != null && mGridItemList.size() > 0 && position < mGridItemList.size())
            return mGridItemList.get(position);
        else
            return null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivPicture;
        private TextView tvTitle;
        private TextView tvIcon;

        ViewHolder(View itemView) {
            super(itemView);
            ivPicture = (ImageView) itemView.findViewById(R.id.img_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.text_title);
            tvIcon = (TextView) itemView.findViewById(R.id.tv_icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves it to the RecyclerView to add the inflated cell to
        // its parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return (mGridItemList != null) ? mGridItemList.size() : 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Listeners are attached only if one was set before this bind, so setting the listener
        // later affects only cells bound afterwards.
        if (mOnItemClickListener != null) {
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it follows the holder's current place in the layout.
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, pos);
                }
            });

            holder.tvIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(v, pos);
                }
            });
        }

        if (mGridItemList != null) {
            GridItem grid = mGridItemList.get(position);
            if (grid != null) {
                // In icon-text mode the image is INVISIBLE rather than GONE, so it still takes its
                // space while the text view shows.
                if(grid.isShowIconText()){
                    holder.tvIcon.setVisibility(View.VISIBLE);
                    holder.ivPicture.setVisibility(View.INVISIBLE);
                    holder.ivPicture.setImageResource(R.mipmap.btn_translate);
                }
                else {
                    holder.tvIcon.setVisibility(View.INVISIBLE);
                    holder.ivPicture.setVisibility(View.VISIBLE);
                    holder.ivPicture.setImageResource(grid.getIconID());
                }
                holder.ivPicture.setSelected(grid.isSelected());
                holder.tvTitle.setText(grid.getTitleID());
                // The title text is set but the view is always hidden here.
                holder.tvTitle.setVisibility(View.GONE);
                holder.tvIcon.setText(grid.getIconText());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it follows the slot, not the item in it.
        return position;
    }

}
