/*
 * Shows a horizontal row of songs, each with cover art, name, duration, a play toggle and a use
 * button, and passes clicks to a listener. Each row's index is stored as a view tag at bind time,
 * so the one shared click handler knows which song was pressed. Play state lives in
 * playingPosition and selectedView. A play tap first stops any other playing row, then toggles the
 * tapped one, calling the listener's play or stop and animating the MusicButton through
 * setSelectedState. Outside code can also call setSelectedState(false) to reset the playing row.
 */
package com.daldanex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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

import com.daldanex.bean.Song;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.MusicButton;
import com.zenrafen.rxdrone.R;

import java.util.List;

public class LocationMusicAdapter extends RecyclerView.Adapter<LocationMusicAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Index of the row that is playing, or -1 when none is; bind compares against it so recycled
     * rows show the right play state.
     */
    int playingPosition = -1;
    Context context;
    List<Song> asessNodeVos;
    private LayoutInflater mInflater;

    OnItemClickListener mOnItemClickListener;

    private int viewWidth;
    private int viewHeight;
    /**
     * The play button last tapped and the only view setSelectedState acts on; while it is null
     * (before the first play tap) setSelectedState does nothing.
     */
    View selectedView;
    /**
     * Four placeholder covers, each bounded to its own minimum size once in the constructor and
     * reused for every row that has no album art.
     */
    Drawable music10,music11,music12,music13;

    public LocationMusicAdapter(Context context, List<Song> asessNodeVos, OnItemClickListener mOnItemClickListener) {
        this.context = context;
        this.asessNodeVos = asessNodeVos;
        music10=ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_10);
        music10.setBounds(0, 0, music10.getMinimumWidth(), music10.getMinimumHeight());
        music11=ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_11);
        music11.setBounds(0, 0, music11.getMinimumWidth(), music11.getMinimumHeight());
        music12=ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_12);
        music12.setBounds(0, 0, music12.getMinimumWidth(), music12.getMinimumHeight());
        music13=ContextCompat.getDrawable(UIUtils.getContext(), R.mipmap.music_13);
        music13.setBounds(0, 0, music13.getMinimumWidth(), music13.getMinimumHeight());
        addItemClickListener(mOnItemClickListener);
    }

    public void addItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * 数据的绑定
     *
     * @param asessNodeVos
     */
    public void setList(List<Song> asessNodeVos) {
        this.asessNodeVos = asessNodeVos;
        // Redraws every row because the whole list may be replaced; playingPosition is left as it
        // was.
        notifyDataSetChanged();
    }

    /**
     * Adapter的3个方法
     * 1.onCreateViewHolder
     * 2.onBindViewHolder
     * 3.getItemCount
     */

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        mInflater = LayoutInflater.from(viewGroup.getContext());
        final ViewHolder viewholder = new ViewHolder(mInflater.inflate(R.layout.item_music_ls, viewGroup, false));
        viewholder.bt_ok.setOnClickListener(this);
        viewholder.iv_play.setOnClickListener(this);

        // Measures the play button once before its first draw and stores its size in shared
        // fields, which are handed to MusicButton before it plays or stops. The listener removes
        // itself so it runs only once per holder.
        ViewTreeObserver vto = viewholder.iv_play.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewholder.iv_play.getViewTreeObserver().removeOnPreDrawListener(this);
                viewWidth = viewholder.iv_play.getMeasuredWidth();
                viewHeight = viewholder.iv_play.getMeasuredHeight();
                return true;
            }
        });
        return viewholder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewholder, int i) {
        Song song = asessNodeVos.get(i);
        // Only row 0 shows the spacer; recycled holders must hide it again, so both branches are
        // needed.
        if(i==0)
        {
            viewholder.space.setVisibility(View.VISIBLE);
        }else
        {
            viewholder.space.setVisibility(View.GONE);
        }
        if(song.album_id==null)
        {
            // Rows without album art cycle through the four placeholders by index, e.g. row 5
            // gives 5 % 4 = 1 and so music12.
            int xx=i%4;
            switch (xx)
            {
                case 0:
                    viewholder.iv_music.setImageDrawable(music13);
                    break;
                case 1:
                    viewholder.iv_music.setImageDrawable(music12);
                    break;
                case 2:
                    viewholder.iv_music.setImageDrawable(music11);
                    break;
                case 3:
                    viewholder.iv_music.setImageDrawable(music10);
                    break;
            }
        }else
        {
            // album_id is used as a file path and decoded into a bitmap for the cover.
            Bitmap bm = BitmapFactory.decodeFile(song.album_id);
            BitmapDrawable iconDrawable=new BitmapDrawable(bm);
            viewholder.iv_music.setImageDrawable(iconDrawable);
        }
        // Both branches are needed because holders are recycled; only the row equal to
        // playingPosition shows the selected state.
        if (i == playingPosition) {
            viewholder.iv_play.setSelected(true);
        } else {
            viewholder.iv_play.setSelected(false);
        }
        viewholder.tv_music_name.setText(song.songName);
        viewholder.tv_music_length.setText(DateUtil.getTime(song.duration));
        // The index is tagged on both buttons so onClick can find the row without keeping a
        // reference to the holder.
        viewholder.iv_play.setTag(R.id.tag_item, i);
        viewholder.bt_ok.setTag(R.id.tag_item, i);
    }

    /**
     * true starts the MusicButton animation and marks it selected; false hands it the measured
     * size, stops it, clears the selection and resets playingPosition to -1.
     */
    public void setSelectedState(boolean isSelected) {
        if (selectedView != null) {
            if (isSelected) {
                ((MusicButton) selectedView).playMusic();
                selectedView.setSelected(true);
            } else {
                ((MusicButton) selectedView).setViewWidthAndHeight(viewWidth, viewHeight);
                ((MusicButton) selectedView).stopMusic();
                selectedView.setSelected(false);
                playingPosition=-1;
            }
        }
    }

    @Override
    public int getItemCount() {
        return ListUtils.isEmpty(asessNodeVos) ? 0 : asessNodeVos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Space space;
        ImageView iv_music;
        MusicButton iv_play;
        TextView tv_music_name;
        TextView tv_music_length;
        Button bt_ok;

        public ViewHolder(@NonNull View view) {
            super(view);
            iv_music = view.findViewById(R.id.iv_music);
            iv_play = view.findViewById(R.id.iv_play);
            tv_music_name = view.findViewById(R.id.tv_music_name);
            tv_music_length = view.findViewById(R.id.tv_music_length);
            bt_ok = view.findViewById(R.id.bt_ok);
            bt_ok.setText(R.string.use);
            space=view.findViewById(R.id.space);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // The use button passes the tagged row index straight to the listener.
                mOnItemClickListener.onItem((int) v.getTag(R.id.tag_item));
                break;
            case R.id.iv_play:
                //停止上一个
                if (playingPosition >= 0 && playingPosition != (int) v.getTag(R.id.tag_item)) {
                    mOnItemClickListener.stop(playingPosition);
                    setSelectedState(false);
                }

                // Reassigned only after the previous button was stopped, so from here on
                // setSelectedState acts on the tapped button.
                selectedView = v;
                ((MusicButton) v).setViewWidthAndHeight(viewWidth, viewHeight);
                // A second tap on the playing row stops it. Any other tap makes that row
                // playingPosition before play is requested, so a later repeat tap matches.
                // Example: tap row 2 and it plays with playingPosition 2; tap row 2 again and it
                // stops with playingPosition -1.
                if (playingPosition == (int) v.getTag(R.id.tag_item)) {
                    mOnItemClickListener.stop(playingPosition);
                    setSelectedState(false);
                } else {
                    playingPosition = (int) v.getTag(R.id.tag_item);
                    mOnItemClickListener.play(playingPosition);
                    setSelectedState(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host: onItem for the use button, play and stop for the toggle, each given
     * the adapter row index.
     */
    public interface OnItemClickListener {
        void onItem(int position);

        void play(int position);

        void stop(int position);
    }
}
