/*
 * Shows a swipeable full-screen gallery of images whose file paths or content URIs arrive in the
 * fragment's argument bundle, opening at the tapped position. onActivityCreated reads the list,
 * the start position and a flag choosing URI or file-path mode, then builds the private pager
 * adapter and fills the counter and title. onPageSelected keeps mIndex, the counter and the title
 * in step as the user swipes. The shared useUri flag steers how pages load bitmaps, how the title
 * is found (a MediaStore query or the last path segment) and how the share intent is built.
 */
package com.zenrafen.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Util.FileUtil;
import com.bm.library.PhotoView;
import com.fh.hdutil.AppUtils;
import com.daldanex.utils.ImageLoader;
import com.daldanex.utils.ImageLoaderUtils;
import com.daldanex.utils.UIUtils;
import com.zenrafen.bean.BaseFragment;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 大图显示Fragment
 */
public class PhotoViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;

    private TextView tvCounter, tvTitle;
    private ImageView back;// 返回
    private ImageView share, del;// 分享、删除

    /**
     * 当前缩略图位置
     */
    private int mIndex = -1;
    /**
     * Null until onActivityCreated finds an argument bundle; onPageSelected checks for null before
     * using it.
     */
    private PhotoViewAdapter mAdapter;

    /**
     * 是否以uri方式加载图片
     */
    private boolean useUri = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo_view, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.photo_view_pager);
        tvCounter = (TextView) view.findViewById(R.id.photo_view_counter);
        tvTitle = (TextView) view.findViewById(R.id.photo_view_title);


        back = (ImageView) view.findViewById(R.id.photo_player_back);
        share = (ImageView) view.findViewById(R.id.photo_player_share);
        del = (ImageView) view.findViewById(R.id.photo_player_del);


        // 为ViewPager指定每个Item的间隔margin
        int mMarginPx = (int) (15 * getResources().getDisplayMetrics().density);

        // 15 dp converted to pixels with the display density, e.g. a density of 2.0 gives a 30 px
        // gap between pages.
        mViewPager.setPageMargin(mMarginPx);

        // Registers this fragment so that onPageSelected updates the counter, the title and mIndex
        // on every swipe.
        mViewPager.setOnPageChangeListener(this);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole hosting activity rather than only this fragment.
                getActivity().finish();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the page that onPageSelected last recorded in mIndex, which starts as the
                // bundle position.
                String filePath = mAdapter.getItem(mIndex);
                // In URI mode the string is already a content URI, so its MIME type comes from the
                // content resolver and the receiving app is granted read access.
                if (useUri) {
                    Uri uri = Uri.parse(filePath);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(getActivity().getContentResolver().getType(uri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareIntent, "分享"));
                    return;
                }
                // In file mode a path whose file no longer exists makes the tap do nothing.
                File file = new File(filePath);
                if (file.exists()) {
                    String fileType = AppUtils.getFileType(filePath);
                    shareFile(file, fileType);
                }
            }
        });

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The adapter needs the application context and setTitle needs the content resolver, so
        // nothing is set up without an activity.
        if (getActivity() == null) {
            return;
        }

        Bundle bundle = getBundle();

        if (bundle != null) {

            // The caller must supply "path_list", "position" and "uri_state"; a missing list gives
            // an empty pager because getCount treats null as zero.
            ArrayList<String> dataList = bundle.getStringArrayList("path_list");

            // 获取用户点击的是哪个缩略图
            mIndex = bundle.getInt("position");

            useUri = bundle.getBoolean("uri_state");

            mAdapter = new PhotoViewAdapter(getActivity().getApplicationContext(), dataList);
            mViewPager.setAdapter(mAdapter);

            // An out-of-range position, such as the default -1 or 5 with three images, leaves the
            // pager on its first page with no counter or title.
            if (mIndex >= 0 && mIndex < mAdapter.getCount()) {
                mViewPager.setCurrentItem(mIndex);
                // 设置图片下标
                setCounter(mIndex, mAdapter.getCount());

                String uriPath = mAdapter.getItem(mIndex);
                if (TextUtils.isEmpty(uriPath)) {
                    return;
                }

                // 设置标题
                setTitle(uriPath);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The adapter is null when no argument bundle was supplied, and then swipes change
        // nothing.
        if (mAdapter != null) {
            setCounter(position, mAdapter.getCount());
            setTitle(mAdapter.getItem(position));
            mIndex = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Frees the singleton loader that file-mode pages use to decode their bitmaps.
        ImageLoader.getInstance().release();
    }

    /**
     * 设置图片下标
     *
     * @param position 当前位置
     * @param count    图片数量
     */
    private void setCounter(int position, int count) {
        // The position is zero-based, so 1 is added: index 2 of 5 images is shown as the third of
        // five in the counter_format string.
        String counterText = getString(R.string.counter_format, new Object[]{
                position + 1, count});
        if (tvCounter != null) {
            tvCounter.setText(counterText);
        }
    }

    /**
     * Builds one PhotoView per page on demand from the shared path list and reads the outer useUri
     * flag to pick how each image loads.
     */
    private class PhotoViewAdapter extends PagerAdapter {

        private Context mContext;

        private List<String> dataList;

        PhotoViewAdapter(Context context, List<String> dataList) {
            this.mContext = context;
            this.dataList = dataList;
        }

        public String getItem(int position) {
            // Returns null past the end of the list or for a null list, which callers treat as no
            // image; negative positions are not checked here.
            return dataList == null || position >= dataList.size() ? null : dataList.get(position);
        }

        @Override
        public int getCount() {
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            PhotoView imageView = new PhotoView(mContext);



            imageView.enable();

            imageView.setAdjustViewBounds(true);

            // 加载照片
            String picPath = getItem(position);
            // FIT_CENTER is the default scale; a path containing "QJ" is drawn unscaled with
            // CENTER instead.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (picPath != null && picPath.contains("QJ")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }
            if (!TextUtils.isEmpty(picPath)) {
                // URI mode decodes the image at the screen size held in MainApplication, while
                // file mode takes a bitmap returned directly by ImageLoader.
                if (useUri) {
                    loadThumbs(imageView, Uri.parse(picPath), (int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
                } else {
                    loadThumbs(imageView, picPath);
                }
            } else {
                // An empty or null path shows the placeholder image.
                imageView.setImageResource(R.mipmap.camera_defaut);
            }

            // The same view must be added and returned, because isViewFromObject matches pages by
            // identity and destroyItem removes that object.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void loadThumbs(PhotoView imageView, String path) {
            Bitmap srcBitmap = ImageLoader.getInstance().loadImage(mContext, path);
            imageView.setImageBitmap(srcBitmap);
        }

        private void loadThumbs(PhotoView imageView, Uri uri, int pixelWidth,int pixelHeight) {

            ImageLoaderUtils.displayLoactionPicS(UIUtils.getContext(), uri, imageView, pixelWidth, pixelHeight);

        }

    }


    /**
     * 设置标题
     *
     * @param filePath 文件路径或图片uri
     */
    private void setTitle(String filePath) {
        String fileName;
        // An empty path or a missing title view returns early and leaves the previous title on
        // screen.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        if (tvTitle == null) {
            return;
        }
        // 获取标题
        if (useUri) {
            // This placeholder stays as the title when the MediaStore query finds no row.
            fileName = "JPG";
            Uri uri = Uri.parse(filePath);
            // parseId reads the trailing number of the content URI, e.g. a URI ending in /42 gives
            // 42, which is then matched against _ID in the external images table.
            long id = ContentUris.parseId(uri);
            Cursor cursor = null;
            String[] selectionArgs = new String[]{
                    String.valueOf(id)
            };
            String[] projection = {
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.TITLE,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.HEIGHT
            };
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.ImageColumns._ID + "=?",
                    selectionArgs,
                    null);
            // Takes the TITLE of the first matching row; the cursor is closed on both the found
            // and the empty branch.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // 名称
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
                // 地址
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                // 更新时间
                String strUpdateTime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED));

                // 文件大小
                long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            // Keeps only the part after the last separator, so a path such as /sdcard/DCIM/a.jpg
            // is shown as a.jpg.
            fileName = formatTitle(fileName);
        } else {
            fileName = formatTitle(filePath);
        }
        tvTitle.setText(fileName);

    }

    /**
     * Returns null for empty input, otherwise the last segment after File.separator; "/a/b/c.jpg"
     * splits into "", "a", "b", "c.jpg" and yields "c.jpg", while "/a/b/" yields "b" because split
     * drops trailing empty strings.
     */
    private String formatTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        if (text.contains(File.separator)) {
            String[] mArrText = text.split(File.separator);
            String title = mArrText[mArrText.length - 1];
            return title;
        }

        return text;
    }

    /**
     * 分享文件
     *
     * @param mFile 要分享的文件
     * @param type  文件类型
     */
    private void shareFile(File mFile, String type) {
        // 创建Intent对象
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // 设置Intent启动模式
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The read and write grants let the chosen app open the content URI it receives.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri mUri = null;
        // From API 24 a FileProvider content URI is built with the authority package name plus
        // ".fileProvider", which must match a declared provider, and FileUtil turns it into a
        // MediaStore URI; older versions share a plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            mUri = FileUtil.getMediaStoreUri(
                    getActivity().getApplicationContext(),
                    FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileProvider",
                            mFile),
                    mFile
            );
        } else {
            // 设置分享行为，这里我们使用的是URI的方式，所以我们使用Uri将文件路径转换成Uri对象
            mUri = Uri.fromFile(mFile);
        }

        // 设置Intent的数据类型
        shareIntent.setType(type);
        // The receiving app reads the image from this stream extra, with the MIME type taken from
        // AppUtils.getFileType.
        shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
        // 分享操作要使用一个Chooser供用户选择分享平台
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }

}
