/*
 * Binds FileInfo photos and videos into cards, taking each row's view type from the item. Each
 * image or video cover is loaded from the item's Uri, or from its file path when the Uri is null.
 * A selection mode, switched by setSelectSwitchStatus, shows check marks and shades selected
 * cards. In that mode a tap flips isSelected in the application-wide record_list or snapshot_list
 * at the tapped index, while the rebind reads the flag from the adapter's own list. The check mark
 * therefore follows the tap only when both lists hold the same FileInfo at that index. Outside
 * selection mode, taps, long presses and add-music taps go to the listener by position.
 */
package com.daldanex.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.util.ThumbLoader;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.ImageLoaderUtils;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.UIUtils;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private LayoutInflater mInflater;
    List<FileInfo> asessNodeVos;
    OnItemClickListener mOnItemClickListener;
    Activity context;
    /**
     * When true, taps toggle selection instead of reaching onItemClick, and add-music taps are
     * dropped.
     */
    boolean isShowSelect;
    /**
     * Chooses which shared list a selection tap toggles: record_list when true, snapshot_list
     * otherwise.
     */
    boolean isVideo;
    /**
     * Shows the add-music button on video rows only when true.
     */
    boolean isOpenAddMusic;
    private final int TYPE_PHOTO = 0;
    private final int TYPE_VIDEO = 1;

    public AlbumListAdapter(Activity context, List<FileInfo> asessNodeVos, OnItemClickListener mOnItemClickListener, boolean isVideo, boolean isOpenAddMusic) {
        this.context = context;
        this.isVideo = isVideo;
        this.isOpenAddMusic = isOpenAddMusic;
        this.asessNodeVos = asessNodeVos;
        // Clears the selected and last-selected flags on every item in place, so a new adapter
        // starts with nothing checked.
        for (int i = 0; i < asessNodeVos.size(); i++) {
            this.asessNodeVos.get(i).setSelected(false);
            this.asessNodeVos.get(i).setIsLastSelected(false);
        }
        addItemClickListener(mOnItemClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        if (asessNodeVos.get(position).isVideo()) {
            return TYPE_VIDEO;
        } else {
            return TYPE_PHOTO;
        }
    }

    public void addItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setList(List<FileInfo> asessNodeVos) {
        this.asessNodeVos = asessNodeVos;
        for (int i = 0; i < asessNodeVos.size(); i++) {
            this.asessNodeVos.get(i).setSelected(false);
            this.asessNodeVos.get(i).setIsLastSelected(false);
        }
        // Leaving selection mode may trigger its own full refresh, followed by the one below.
        setSelectSwitchStatus(false);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mInflater = LayoutInflater.from(parent.getContext());
        final ViewHolder viewholder = new ViewHolder(mInflater.inflate(R.layout.item_album_ls, parent, false));
        viewholder.iv_add_music.setOnClickListener(this);
        viewholder.ivImage.setOnClickListener(this);
        viewholder.ivImage.setOnLongClickListener(this);
        return viewholder;
    }

    public void setSelectSwitchStatus(boolean isShow) {
        // Returns early when the mode is unchanged, so no redundant full refresh happens.
        if (isShowSelect == isShow) {
            return;
        }
        isShowSelect = isShow;
        notifyDataSetChanged();

    }

    public void changeNotify() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumListAdapter.ViewHolder holder, int position) {
        // A null or empty list binds nothing.
        if (null == asessNodeVos || asessNodeVos.size() < 1) {
            return;
        }

        final FileInfo bean = asessNodeVos.get(position);
        if (isShowSelect) {
            holder.ivPhotoCheaked.setVisibility(View.VISIBLE);
            if (!bean.isSelected) {
                holder.ivPhotoCheaked.setImageResource(R.mipmap.img_uncheck);
                holder.vShadown.setVisibility(View.GONE);
                if (getItemViewType(position) == TYPE_PHOTO) {
                    // In selection mode an unchecked row also clears isLastSelected on the shared
                    // list entry at the same position, using snapshot_list or record_list by this
                    // row's view type.
                    MainApplication.getApplication().snapshot_list.get(position).setIsLastSelected(false);
                } else {
                    MainApplication.getApplication().record_list.get(position).setIsLastSelected(false);
                }
            } else {
                holder.ivPhotoCheaked.setImageResource(R.mipmap.img_checked);
                holder.vShadown.setVisibility(View.VISIBLE);
            }
        } else {
            holder.ivPhotoCheaked.setVisibility(View.GONE);
            holder.vShadown.setVisibility(View.GONE);
        }
        if (getItemViewType(position) == TYPE_PHOTO) {
            holder.iv_add_music.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.ll_buttom.setVisibility(View.GONE);
            Uri uri = bean.getUri();
            // Without a Uri the image is loaded from a file Uri built from the stored path; the
            // video branch does the same for covers.
            if (uri == null) {
                ImageLoaderUtils.displayLoactionPic(UIUtils.getContext(), Uri.fromFile(new File(bean.getPath())), holder.ivImage);
            } else {
                ImageLoaderUtils.displayLoactionPic(UIUtils.getContext(), uri, holder.ivImage);
            }
        } else {
            holder.ll_buttom.setVisibility(View.VISIBLE);
            holder.ivPlay.setVisibility(View.VISIBLE);
            if (isOpenAddMusic) {
                holder.iv_add_music.setVisibility(View.VISIBLE);
            } else {
                holder.iv_add_music.setVisibility(View.GONE);
            }
            // Duration and creation time come from the adapter's list at this position and are
            // formatted by DateUtil and AppUtils.
            holder.tv_length.setText(DateUtil.getTime(asessNodeVos.get(position).getDuration()));
            holder.tv_date.setText(AppUtils.formatDate(asessNodeVos.get(position).getCreateTime()));
            Uri uri = bean.getUri();
            if (uri == null) {
                ImageLoaderUtils.displayLoactionVideoCover(UIUtils.getContext(), Uri.fromFile(new File(bean.getPath())), holder.ivImage);
            } else {
                ImageLoaderUtils.displayLoactionVideoCover(UIUtils.getContext(), uri, holder.ivImage);
            }
        }
        // These tags carry the adapter position that onClick and onLongClick read back.
        holder.iv_add_music.setTag(R.id.tag_item, position);
        holder.ivImage.setTag(R.id.tag_item, position);
    }

    @Override
    public int getItemCount() {
        if (ListUtils.isEmpty(asessNodeVos)) {
            return 0;
        } else {
            return asessNodeVos.size();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (null != mOnItemClickListener) {
            mOnItemClickListener.onLongClick((int) view.getTag(R.id.tag_item));
        }
        // Returning true consumes the long press, so the card's click handler does not also fire
        // for it.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_music:
                if (null != mOnItemClickListener && !isShowSelect) {
                    mOnItemClickListener.onAddMusic((int) view.getTag(R.id.tag_item));
                }
                break;
            case R.id.ivImage:
                if (null != mOnItemClickListener) {
                    if (!isShowSelect) {//非编辑状态
                        mOnItemClickListener.onItemClick((int) view.getTag(R.id.tag_item));
                    } else {
                        if (isVideo) {
                            // Flips the flag at the tapped index; for example, tapping index 2 in
                            // a video album while record_list.get(2) is selected clears it, and
                            // notifyItemChanged then rebinds only that row.
                            if (MainApplication.getApplication().record_list.get((int) view.getTag(R.id.tag_item)).isSelected) {
                                MainApplication.getApplication().record_list.get((int) view.getTag(R.id.tag_item)).setSelected(false);
                            } else {
                                MainApplication.getApplication().record_list.get((int) view.getTag(R.id.tag_item)).setSelected(true);
                            }
                        } else {
                            if (MainApplication.getApplication().snapshot_list.get((int) view.getTag(R.id.tag_item)).isSelected) {
                                MainApplication.getApplication().snapshot_list.get((int) view.getTag(R.id.tag_item)).setSelected(false);
                            } else {
                                MainApplication.getApplication().snapshot_list.get((int) view.getTag(R.id.tag_item)).setSelected(true);
                            }
                        }
                        notifyItemChanged((int) view.getTag(R.id.tag_item));
                    }
                }
                break;
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);

        public void onAddMusic(int position);

        public void onLongClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        View vShadown;
        ImageView ivPlay;
        ImageView ivPhotoCheaked;
        CardView rlRoot;
        TextView tv_date;
        TextView tv_length;
        LinearLayout ll_buttom;
        ImageView iv_add_music;

        public ViewHolder(View view) {
            super(view);
            ivImage = (ImageView) view.findViewById(R.id.ivImage);
            vShadown = (View) view.findViewById(R.id.v_shadown);
            ivPhotoCheaked = (ImageView) view.findViewById(R.id.ivPhotoCheaked);
            ivPlay = (ImageView) view.findViewById(R.id.iv_play);
            rlRoot = (CardView) view.findViewById(R.id.rl_root);
            ll_buttom = (LinearLayout) view.findViewById(R.id.ll_buttom);
            iv_add_music = (ImageView) view.findViewById(R.id.iv_add_music);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_length = (TextView) view.findViewById(R.id.tv_length);

        }
    }

    /**
     * Builds a thumbnail path under the cache path's ".thumbnail" folder for this item's camera
     * directory. When that file exists it asks ThumbLoader to load it at 300 by 300 and shows the
     * bitmap stored under that path. It falls back to the default camera image when the file is
     * missing or no bitmap comes back.
     */
    private void getVideoThumb(ImageView holderThumb, FileInfo node) {
        String localThumbPath = AppUtils.splicingFilePath(PathUtil.CACHE_PATH, AppUtils.checkCameraDir(node), ".thumbnail", null) +
                File.separator + AppUtils.getVideoThumbName(node);
        if (AppUtils.checkFileExist(localThumbPath)) {
            ThumbLoader.getInstance().loadLocalThumbnail(UIUtils.getContext(), localThumbPath, 300, 300);
            Bitmap bmp = ThumbLoader.getInstance().getBitmap(localThumbPath);
            if (bmp != null) {
                holderThumb.setImageBitmap(bmp);
            } else {
                holderThumb.setImageResource(R.mipmap.camera_defaut);
            }
        } else {
            holderThumb.setImageResource(R.mipmap.camera_defaut);
        }
    }
}
