/*
 * Shows music tracks as rows with a cycling icon, name, duration, a MusicButton play toggle and a
 * "use" button, and reports taps to an OnItemClickListener by adapter position read from view
 * tags. Only one row plays at a time: playingPosition and selectedView record it, setSelectedState
 * starts or stops that button, and onBindViewHolder restores the selected state on recycled rows.
 * The item count comes from the first list given to setList, while binding indexes the name and
 * duration lists, so those must be at least as long.
 */
package com.daldanex.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.MusicButton;
import com.zenrafen.rxdrone.R;

import java.util.List;

public class AddMusicAdapter extends RecyclerView.Adapter<AddMusicAdapter.ViewHolder> implements View.OnClickListener {
    private LayoutInflater mInflater;
    OnItemClickListener mOnItemClickListener;
    List<Integer> mVideoList;
    List<String> mVideoNameList;
    List<String> mVideoDurationList;
    /**
     * Adapter position of the playing row, or -1 when none.
     */
    int playingPosition = -1;
    /**
     * Last tapped play button; setSelectedState acts on this view, not on a position.
     */
    View selectedView;
    Drawable music10;
    Drawable music11;
    Drawable music12;
    Drawable music13;

    /**
     * Size of a play button, measured at the first pre-draw of the most recently created holder
     * and shared by all rows; it is handed to MusicButton before each play or stop.
     */
    private int viewWidth;
    private int viewHeight;

    public AddMusicAdapter(OnItemClickListener mOnItemClickListener) {
        // The four icons are loaded once, bounded to their minimum size and shared by every row.
        music10 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_10);
        music10.setBounds(0, 0, music10.getMinimumWidth(), music10.getMinimumHeight());
        music11 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_11);
        music11.setBounds(0, 0, music11.getMinimumWidth(), music11.getMinimumHeight());
        music12 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_12);
        music12.setBounds(0, 0, music12.getMinimumWidth(), music12.getMinimumHeight());
        music13 = ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_13);
        music13.setBounds(0, 0, music13.getMinimumWidth(), music13.getMinimumHeight());
        addItemClickListener(mOnItemClickListener);
    }

    public void setList(List<Integer> videoList, List<String> videoNameList, List<String> durationList) {
        this.mVideoList = videoList;
        this.mVideoNameList = videoNameList;
        this.mVideoDurationList = durationList;
        notifyDataSetChanged();
    }

    public void addItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        final ViewHolder viewholder = new ViewHolder(mInflater.inflate(R.layout.item_music_ls, parent, false));
        viewholder.bt_ok.setOnClickListener(this);
        viewholder.iv_play.setOnClickListener(this);
        ViewTreeObserver vto = viewholder.iv_play.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // The listener removes itself so the size is read once per holder; returning true
                // lets that draw go ahead.
                viewholder.iv_play.getViewTreeObserver().removeOnPreDrawListener(this);
                viewWidth = viewholder.iv_play.getMeasuredWidth();
                viewHeight = viewholder.iv_play.getMeasuredHeight();
                return true;
            }
        });
        return viewholder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The spacer shows only above the first row.
        if (position == 0) {
            holder.space.setVisibility(View.VISIBLE);
        } else {
            holder.space.setVisibility(View.GONE);
        }
        holder.tv_music_name.setText(mVideoNameList.get(position));
        // Icons rotate by position modulo 4; for example, position 6 gives 6 % 4 = 2 and so
        // music12.
        switch (position % 4) {
            case 0:
                holder.iv_music.setImageDrawable(music10);
                break;
            case 1:
                holder.iv_music.setImageDrawable(music11);
                break;
            case 2:
                holder.iv_music.setImageDrawable(music12);
                break;
            case 3:
                holder.iv_music.setImageDrawable(music13);
                break;
        }
        // Holders are reused, so the selected state is set on every bind, both on and off.
        if (position == playingPosition) {
            holder.iv_play.setSelected(true);
        } else {
            holder.iv_play.setSelected(false);
        }
        holder.tv_music_length.setText(mVideoDurationList.get(position));
        holder.iv_play.setTag(R.id.tag_item, position);
        holder.bt_ok.setTag(R.id.tag_item, position);
    }

    /**
     * Does nothing before any button is tapped. Stopping clears playingPosition to -1.
     */
    public void setSelectedState(boolean isPlay) {
        if (null != selectedView) {
            if (isPlay) {
                ((MusicButton) selectedView).playMusic();
                selectedView.setSelected(true);
            } else {
                ((MusicButton) selectedView).setViewWidthAndHeight(viewWidth, viewHeight);
                ((MusicButton) selectedView).stopMusic();
                selectedView.setSelected(false);
                playingPosition = -1;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (ListUtils.isEmpty(mVideoList)) {
            return 0;
        } else {
            return mVideoList.size();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_ok:
                mOnItemClickListener.onItem((int) view.getTag(R.id.tag_item));
                break;
            case R.id.iv_play:
                // Stops the previously tapped button first. setSelectedState(false) also resets
                // playingPosition to -1, so the earlier value is kept in previousPosition.
                int previousPosition = playingPosition;
                if (playingPosition >= 0) {//停止
                    setSelectedState(false);
                }
                selectedView = view;
                ((MusicButton) view).setViewWidthAndHeight(viewWidth, viewHeight);
                // Tapping the playing row again ends playback: with row 3 playing, a tap on row 3
                // matches previousPosition 3, so the code calls stop(3) and the button stays off.
                // A tap on row 5 instead stops row 3's button above, then plays 5.
                if (previousPosition == (int) view.getTag(R.id.tag_item)) {
                    mOnItemClickListener.stop(previousPosition);
                    setSelectedState(false);
                } else {//播放
                    playingPosition = (int) view.getTag(R.id.tag_item);
                    mOnItemClickListener.play(playingPosition);
                    setSelectedState(true);
                }
                break;
        }
    }

    public interface OnItemClickListener {
        public void play(int position);

        public void stop(int position);

        public void onItem(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_music;
        MusicButton iv_play;
        TextView tv_music_name;
        TextView tv_music_length;
        Button bt_ok;
        Space space;

        public ViewHolder(View view) {
            super(view);
            iv_music = (ImageView) view.findViewById(R.id.iv_music);
            iv_play = (MusicButton) view.findViewById(R.id.iv_play);
            tv_music_name = (TextView) view.findViewById(R.id.tv_music_name);
            tv_music_length = (TextView) view.findViewById(R.id.tv_music_length);
            bt_ok = (Button) view.findViewById(R.id.bt_ok);
            bt_ok.setText(R.string.use);
            space = (Space) view.findViewById(R.id.space);
        }
    }

}
