/*
 * Shows the album screen, where a segment tab bar and a ViewPager of photo and video pages follow
 * each other and the user can select all, delete and share items. Selection lives in the
 * isSelected flag of FileInfo items in MainApplication's shared snapshot_list and record_list, so
 * each action reads or writes those lists and then signals MusicControlUtils. Deletion runs on a
 * worker thread that sends message codes to handleMessage, which shows or dismisses a progress
 * dialog. statePhoto is set on each page change and picks which list delete and share act on.
 */
package com.daldanex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.daldanex.adapter.AlbumPagerAdapter;
import com.daldanex.service.ScanLocationService;
import com.daldanex.utils.ListUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.SafeHandler;
import com.daldanex.view.OnTabSelectListener;
import com.daldanex.view.SegmentTabLayout;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.dialog.DeleteDialog;
import com.zenrafen.rxdrone.BaseActivity;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements Handler.Callback so that the PLAY_* codes queued through mHandler are acted on in
 * handleMessage.
 */
public class AlbumListActivity extends BaseActivity implements View.OnClickListener, IConstant, Handler.Callback {

    private static final String TAG = AlbumListActivity.class.getSimpleName();
    /**
     * Built once in initAdapter, which passes it the tab titles and the isShowAddMusic value read
     * from the launching intent.
     */
    AlbumPagerAdapter pagerAdapter;
    /**
     * True while selection mode is on. Only setSelectSwitchStatus and cancelSelectSwitchStatus
     * write it. The cancel button and onResume read it to decide whether to reset.
     */
    boolean isOpen;
    private boolean isRecord;


    RelativeLayout rlTitle;
    SegmentTabLayout stTabLayout;
    ViewPager vpContent;
    ImageView conBack;
    private ImageView select_all_photo;
    private ImageView select_all_video;
    ImageView shareRecod;
    private ImageView cancel_select;
    ImageView ivDel;
    private TextView text_photo;
    private TextView text_video;
    TextView wait_text;
    /**
     * Tab titles from the albume_title array. The same array feeds both the pager adapter and the
     * tab layout, so their page counts match.
     */
    String[] mTitles;

    /**
     * Kept so that later PLAY_SUCCESS or PLAY_ERR messages can dismiss the dialog created for
     * PLAY_PROGRESS. It is null until the first delete starts.
     */
    private AlertDialog progressDialog;
    boolean isShowAddMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the layout is shown in a window without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_albumlist);

        wait_text = (TextView) findViewById(R.id.wait_text);
        conBack = findViewById(R.id.con_back);
        ivDel = findViewById(R.id.iv_del);
        shareRecod = findViewById(R.id.share_recod);
        rlTitle = findViewById(R.id.rl_title);
        stTabLayout = findViewById(R.id.st_tab_layout);
        vpContent = findViewById(R.id.vp_content);

        conBack.setOnClickListener(this);


        ivDel.setOnClickListener(this);
        shareRecod.setOnClickListener(this);
        // Order matters here. initView fills mTitles and the select-all views, which initAdapter
        // and its page listener then use. requestPermissions2 is called before initData checks the
        // permission state.
        initPhotoError();
        initView();
        requestPermissions2();
        initData();

    }

    /**
     * Missing storage permission only produces a toast. The adapter is built either way.
     */
    private void initData() {


        // Android 13 and later check READ_MEDIA_IMAGES. Older releases check
        // WRITE_EXTERNAL_STORAGE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int imgPermissionState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES);
            if (imgPermissionState != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(R.string.request_sdcard_permission);
            }
        } else {
            int readPermissionState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPermissionState != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.show(R.string.request_sdcard_permission);
            }
        }
        initAdapter();
    }

    /**
     * Routes clicks on the labels and icons to onClick. Both labels start with the select_all
     * text, matching selectedPhoto and selectedVideo starting as false.
     */
    private void initView() {
        mTitles = getResources().getStringArray(R.array.albume_title);
        text_photo = (TextView) findViewById(R.id.text_photo);
        text_video = (TextView) findViewById(R.id.text_video);
        cancel_select = (ImageView) findViewById(R.id.cancel_select);
        select_all_photo = findViewById(R.id.select_all_photo);
        select_all_video = findViewById(R.id.select_all_video);

        text_photo.setOnClickListener(this);
        text_video.setOnClickListener(this);
        cancel_select.setOnClickListener(this);
        select_all_photo.setOnClickListener(this);
        select_all_video.setOnClickListener(this);
        text_video.setText(R.string.select_all);
        text_photo.setText(R.string.select_all);
    }

    /**
     * Links the tab bar and the pager both ways. A tab tap moves the pager, and every page change
     * updates the tab and resets all selection.
     */
    private void initAdapter() {

        // Defaults to true when the extra is absent, as with intents built by startForResult,
        // which never set it.
        isShowAddMusic = getIntent().getBooleanExtra("isShowAddMusic", true);
        pagerAdapter = new AlbumPagerAdapter(this.getSupportFragmentManager(), mTitles, isShowAddMusic);

        vpContent.setAdapter(pagerAdapter);
        stTabLayout.setTabData(mTitles);
        stTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                vpContent.setCurrentItem(position);

            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {
                // statePhoto records the page for later delete and share calls. 0 means the photo
                // page; any other index means the video page.
                statePhoto = position;
                // Only the select-all icon for the visible page is shown.
                if (statePhoto == 0) {
                    select_all_photo.setVisibility(View.VISIBLE);
                    select_all_video.setVisibility(View.GONE);
                } else {
                    select_all_photo.setVisibility(View.GONE);
                    select_all_video.setVisibility(View.VISIBLE);
                }

                // Switching pages clears every selection in both shared lists and closes selection
                // mode, so selections made on one page do not carry over to the other.
                // changeNotify is then sent after the flags change.
                text_video.setText(R.string.select_all);
                text_photo.setText(R.string.select_all);
                select_all_photo.setImageResource(R.mipmap.img_uncheck);
                select_all_video.setImageResource(R.mipmap.img_uncheck);
                cancelSelectPhoto();
                cancelSelectRecord();
                cancelSelectSwitchStatus(false);
                selectedPhoto = false;
                selectedVideo = false;
                changeNotify();

                // Keeps the tab highlight in step when the page was changed by swiping rather than
                // by a tab tap.
                stTabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps up to two pages on each side of the current one alive, so switching tabs does not
        // rebuild the other page.
        vpContent.setOffscreenPageLimit(2);// 设置缓存
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.con_back:// 返回
                finish();
                break;
            case R.id.iv_del:// 删除
                // Repeat taps that AppUtils.isFastDoubleClick(1500) flags are dropped, so a quick
                // double tap cannot open two delete dialogs.
                if (AppUtils.isFastDoubleClick(1500)) {
                    return;
                }
                showDelDialog();
                break;
            case R.id.select_all_photo:
            case R.id.text_photo:
                // Each press flips the photo select-all state. On marks every item in
                // snapshot_list selected and off clears them all. Selection mode is opened in both
                // cases, and changeNotify follows the list change.
                selectedPhoto = !selectedPhoto;
                if (selectedPhoto) {
                    text_photo.setText(R.string.select_cancel);
                    select_all_photo.setImageResource(R.mipmap.img_checked);
                    allSelectPhoto();

                    setSelectSwitchStatus(true);
                    changeNotify();
                } else {
                    text_photo.setText(R.string.select_all);
                    select_all_photo.setImageResource(R.mipmap.img_uncheck);
                    cancelSelectPhoto();

                    setSelectSwitchStatus(true);
                    changeNotify();
                }
                break;
            case R.id.select_all_video:
            case R.id.text_video:
                // Same toggle as the photo case, applied to record_list.
                selectedVideo = !selectedVideo;
                if (selectedVideo) {
                    text_video.setText(R.string.select_cancel);
                    select_all_video.setImageResource(R.mipmap.img_checked);
                    allSelectRecord();

                    setSelectSwitchStatus(true);
                    changeNotify();
                } else {
                    text_video.setText(R.string.select_all);
                    select_all_video.setImageResource(R.mipmap.img_uncheck);
                    cancelSelectRecord();

                    setSelectSwitchStatus(true);
                    changeNotify();
                }
                break;

            case R.id.share_recod:
                // Same repeat-tap guard as the delete button, so one double tap does not open two
                // share choosers.
                if (AppUtils.isFastDoubleClick(1500)) {
                    return;
                }
                showShare();
                break;
            case R.id.cancel_select:
                // Works as a toggle for selection mode. When the mode is open, it clears both
                // lists, resets both select-all controls and closes the mode. When it is closed,
                // it only opens the mode and sends changeNotify.
                if (isOpen) {
                    text_video.setText(R.string.select_all);
                    text_photo.setText(R.string.select_all);
                    select_all_photo.setImageResource(R.mipmap.img_uncheck);
                    select_all_video.setImageResource(R.mipmap.img_uncheck);
                    selectedPhoto = false;
                    selectedVideo = false;
                    cancelSelectPhoto();
                    cancelSelectRecord();
                    cancelSelectSwitchStatus(false);
                } else {

                    setSelectSwitchStatus(true);
                    changeNotify();
                }
                break;
        }


    }

    /**
     * <br> Description: 显示删除弹框
     */
    private void showDelDialog() {
        // The dialog opens only if at least one list is non-empty and at least one item in either
        // list is selected. Otherwise a toast explains why and nothing else happens.
        if (ListUtils.isEmpty(MainApplication.getApplication().snapshot_list) && ListUtils.isEmpty(MainApplication.getApplication().record_list)) {
            ToastUtils.show(R.string.no_file);
            return;
        }
        boolean selectedPicsNull = true;
        boolean selectedVideosNull = true;
        int indexPhoto = -1;
        int indexVideo = -1;

        // Clears isLastSelected on every item while finding the highest selected index in each
        // list. For example, with photos 1, 3 and 4 selected, indexPhoto ends at 4 and only that
        // item is marked below.
        for (int i = 0; i < MainApplication.getApplication().snapshot_list.size(); i++) {
            MainApplication.getApplication().snapshot_list.get(i).setIsLastSelected(false);
            if (MainApplication.getApplication().snapshot_list.get(i).isSelected) {
                selectedPicsNull = false;
                indexPhoto = i;
            }
        }

        for (int i = 0; i < MainApplication.getApplication().record_list.size(); i++) {
            MainApplication.getApplication().record_list.get(i).setIsLastSelected(false);
            if (MainApplication.getApplication().record_list.get(i).isSelected) {
                selectedVideosNull = false;
                indexVideo = i;
            }
        }
        // Marks the final selected item in each list, so the worker thread can report success
        // once, when that item's file is removed, rather than once per file.
        if (indexPhoto != -1) {
            MainApplication.getApplication().snapshot_list.get(indexPhoto).setIsLastSelected(true);
        }
        if (indexVideo != -1) {
            MainApplication.getApplication().record_list.get(indexVideo).setIsLastSelected(true);
        }
        if (selectedPicsNull && selectedVideosNull) {
            ToastUtils.show(R.string.scan_file);
            return;
        }
        // The dialog receives both empty flags, but the delete itself touches only the list of the
        // current page, chosen by statePhoto when the worker runs.
        DeleteDialog deleteDialog = new DeleteDialog(AlbumListActivity.this, selectedPicsNull, selectedVideosNull, new DeleteDialog.DeleteDialogListener() {
            @Override
            public void on_delete_dialog_listener(boolean selectedPicsNull, boolean selectedVideosNull, boolean isDelete, int type) {
                // Declining does nothing. Confirming first queues PLAY_PROGRESS, so the progress
                // dialog is requested before the worker starts.
                if (!isDelete) return;
                Dbug.i(TAG, "progressDialog start");
                sendMessage(PLAY_PROGRESS);
                // The deletion runs off the main thread and reports back only through sendMessage,
                // never by touching views.
                Thread myThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (statePhoto == 0) {
                            if (!selectedPicsNull) {


                                // 按顺序遍历集合，如果当前项目被选中则删除
                                Iterator<FileInfo> iterator = MainApplication.getApplication().snapshot_list.iterator();
                                // Items that carry a content Uri are only collected here and
                                // removed from the list at once. They are deleted together in one
                                // batch call after the loop.
                                ArrayList<Uri> listPic = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    FileInfo photo = iterator.next();
                                    if (photo.isSelected) {

                                        if (photo.getUri() != null) {
                                            listPic.add(photo.getUri());
                                            iterator.remove(); // 删除当前项目
                                        } else {

                                            // Items without a Uri are deleted by file path and
                                            // also passed, with the same path, to
                                            // deleteVideoInAlbum. The list entry is dropped only
                                            // when the path delete returns true, so a file that
                                            // failed stays in the list.
                                            boolean result = FileUtil.deleteFileWithPath(photo.getPath());
                                            FileUtil.deleteVideoInAlbum(AlbumListActivity.this, photo.getPath(), false);

                                            if (result) {
                                                iterator.remove(); // 删除当前项目
                                                // Success is signalled only for the item marked
                                                // last. Earlier path deletions send nothing, while
                                                // each failure sends PLAY_ERR at once.
                                                if (photo.isLastSelected) {
                                                    sendMessage(PLAY_SUCCESS);
                                                    MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                                }
                                            } else {
                                                sendMessage(PLAY_ERR);
                                            }
                                        }
                                    }
                                }

                                // For the batch call, a result above zero is treated as success
                                // and anything else as failure, after which the rescan message is
                                // sent.
                                if (!listPic.isEmpty()) {//删除其他的uri
                                    int result = FileUtil.deleteVideoInAlbumUri(AlbumListActivity.this, listPic, false);
                                    if (result > 0) {
                                        sendMessage(PLAY_SUCCESS);
                                        MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                    } else {
                                        sendMessage(PLAY_ERR);
                                    }
                                }

                            }
                        } else {
                            // The video branch mirrors the photo branch on record_list, passing
                            // true instead of false as the last argument of both album delete
                            // calls.
                            if (!selectedVideosNull) {
                                // 按顺序遍历集合，如果当前项目被选中则删除
                                Iterator<FileInfo> iterator = MainApplication.getApplication().record_list.iterator();
                                ArrayList<Uri> listPic = new ArrayList<>();
                                while (iterator.hasNext()) {
                                    FileInfo photo = iterator.next();
                                    if (photo.isSelected) {

                                        if (photo.getUri() != null) {
                                            listPic.add(photo.getUri());
                                            iterator.remove(); // 删除当前项目
                                        } else {

                                            boolean result = FileUtil.deleteFileWithPath(photo.getPath());
                                            FileUtil.deleteVideoInAlbum(AlbumListActivity.this, photo.getPath(), true);

                                            if (result) {
                                                iterator.remove(); // 删除当前项目
                                                if (photo.isLastSelected) {
                                                    sendMessage(PLAY_SUCCESS);
                                                    MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                                }
                                            } else {
                                                sendMessage(PLAY_ERR);
                                            }

                                        }
                                    }
                                }

                                if (!listPic.isEmpty()) {//删除其他的uri

                                    int result = FileUtil.deleteVideoInAlbumUri(AlbumListActivity.this, listPic, true);
                                    if (result > 0) {
                                        sendMessage(PLAY_SUCCESS);
                                        MusicControlUtils.getInstance().sedScanMsg(AlbumListActivity.this);
                                    } else {
                                        sendMessage(PLAY_ERR);
                                    }
                                }
                            }
                        }
                    }
                });
                // start returns at once. The progress dialog stays up until a PLAY_SUCCESS or
                // PLAY_ERR message arrives.
                myThread.start();
            }
        }, 0, false);
        deleteDialog.show();
    }


    /**
     * Called from onResume, so it runs on every return to the screen. It starts
     * ScanLocationService with a cmd extra of 2000, then sends PLAY_SUCCESS, which only dismisses
     * a progress dialog if one exists.
     */
    private void initService() {
        Intent startIntent = new Intent("com.daldanex.service.scanlocation");
        startIntent.setClass(this, ScanLocationService.class);
        startIntent.putExtra("cmd", 2000);
        startService(startIntent);
        //加载数据
        sendMessage(PLAY_SUCCESS);
    }

    /**
     * <br> Description: 跳转查看照片和照片界面
     */
    public static void startForResult(Activity activity, int requestCode) {
        // Sets no isShowAddMusic extra, so initAdapter falls back to true.
        Intent intent = new Intent(activity, AlbumListActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity, boolean isShowAddMusic) {
        // Passes isShowAddMusic through the intent for initAdapter to read.
        Intent intent = new Intent(activity, AlbumListActivity.class);
        intent.putExtra("isShowAddMusic", isShowAddMusic);
        activity.startActivity(intent);
    }

    /**
     * <br> Description: 开启选中模式
     */
    public void setSelectSwitchStatus(boolean open) {
        // Changes the cancel icon only when opening. The open value is forwarded to
        // MusicControlUtils either way.
        isOpen = open;
        if (isOpen) {
            cancel_select.setImageResource(R.mipmap.cancel_all);

        }
        MusicControlUtils.getInstance().sedSelectSwitchStatusMsg(this, open);

    }

    /**
     * <br> Description: 关闭选中模式
     */
    public void cancelSelectSwitchStatus(boolean open) {
        // Changes the cancel icon only when closing. MusicControlUtils is always passed false,
        // whatever value the caller gave.
        isOpen = open;
        if (!isOpen) {

            cancel_select.setImageResource(R.mipmap.select);
        }
        MusicControlUtils.getInstance().cancelSelectSwitchStatusMsg(this, false);
    }

    /**
     * <br> Description: 获取选中模式
     */
    public boolean getSelectSwitchStatus() {
        return isOpen;
    }

    public void changeNotify() {
        // Forwarded through MusicControlUtils with this activity as context. In this class it is
        // called after the selection flags in the shared lists change.
        MusicControlUtils.getInstance().changeNotify(this);

    }

    /**
     * <br> Description: 分享
     */
    private void showShare() {
        // Same precondition as delete: an empty pair of lists, or no selected item at all, ends
        // with a toast.
        if (ListUtils.isEmpty(MainApplication.getApplication().snapshot_list) && ListUtils.isEmpty(MainApplication.getApplication().record_list)) {
            ToastUtils.show(R.string.no_file);
            return;
        }
        boolean selectedPicsNull = true;
        boolean selectedVideosNull = true;
        ArrayList<File> listPic = new ArrayList<>();//请求的是文件路径
        ArrayList<File> listVideo = new ArrayList<>();

        ArrayList<Uri> listPicUri = new ArrayList<>();//请求的是Uri
        ArrayList<Uri> listVideoUri = new ArrayList<>();
        boolean isHasUri = false;
        // Splits selected photos into Uri items and path items. A path item is kept only if its
        // file still exists. isHasUri becomes true when any selected item in either list has a
        // Uri.
        for (int i = 0; i < MainApplication.getApplication().snapshot_list.size(); i++) {
            if (MainApplication.getApplication().snapshot_list.get(i).isSelected) {
                selectedPicsNull = false;
                FileInfo fileInfo = MainApplication.getApplication().snapshot_list.get(i);

                if (fileInfo.getUri() != null) {

                    if (fileInfo.isSelected) {
                        listPicUri.add(fileInfo.getUri());
                    }
                    isHasUri = true;
                } else {
                    File file = new File(fileInfo.getPath());
                    if (fileInfo.isSelected && file.exists()) {
                        listPic.add(file);
                    }
                }
            }
        }

        // Same split for record_list, filling listVideoUri and listVideo.
        for (int i = 0; i < MainApplication.getApplication().record_list.size(); i++) {
            if (MainApplication.getApplication().record_list.get(i).isSelected) {
                selectedVideosNull = false;
                FileInfo fileInfo = MainApplication.getApplication().record_list.get(i);
                if (fileInfo.getUri() != null) {
                    if (fileInfo.isSelected) {
                        listVideoUri.add(fileInfo.getUri());
                    }
                    isHasUri = true;
                } else {
                    File file = new File(fileInfo.getPath());
                    if (fileInfo.isSelected && file.exists()) {
                        listVideo.add(file);
                    }
                }
            }
        }
        if (selectedPicsNull && selectedVideosNull) {
            ToastUtils.show(R.string.scan_file);
            return;
        }
        // Only what reached the lists is counted: a selected path item whose file is gone is not.
        int pictureSum = listPic.size() + listPicUri.size();//选中的图片数量
        int videoSum = listVideo.size() + listVideoUri.size();//选中的视频数量
        // Only the current page's selection is shared. On the photo page nothing happens when
        // pictureSum is 0, even if videos are selected, and the same holds the other way round.
        if (statePhoto == 0) {
            // One item goes out as a single ACTION_SEND. Two or more go out as one
            // ACTION_SEND_MULTIPLE.
            if (pictureSum == 1) {
                if (isHasUri) {
                    shareFile(listPicUri.get(0), "image/*");
                } else {
                    shareFile(listPic.get(0), "image/*");
                }
            } else if (pictureSum > 1) {
                // When Uris are present, path files are converted by getShareUris and appended, so
                // one list carries everything. For example, 2 existing files plus 1 Uri give
                // pictureSum 3 and a three-entry list sent as image/jpeg.
                if (isHasUri) {
                    listPicUri.addAll(getShareUris(listPic));
                    shareMultipleImageUri(listPicUri, "image/jpeg");
                } else {
                    shareMultipleImage(listPic, "image/jpeg");
                }
            }
        } else {
            if (videoSum == 1) {
                if (isHasUri) {
                    shareFile(listVideoUri.get(0), "video/*");
                } else {
                    // A single video file gets its MIME type from AppUtils.getFileType on the file
                    // name rather than a fixed wildcard.
                    File file = listVideo.get(0);
                    shareFile(file, AppUtils.getFileType(file.getName()));

                }
            } else if (videoSum > 1) {
                if (isHasUri) {
                    listVideoUri.addAll(getShareUris(listVideo));
                    shareMultipleImageUri(listVideoUri, "*/*");
                } else {
                    shareMultipleImage(listVideo, "*/*");
                }
            }
        }
    }

    /**
     * Converts each file to a shareable Uri and sends them all through one ACTION_SEND_MULTIPLE
     * chooser. The grant flags let the receiving app read the content Uris.
     */
    public void shareMultipleImage(ArrayList<File> listPic, String type) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);    //临时允许读写这个URI
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ArrayList<Uri> uris = new ArrayList<>();

        Environment.getExternalStorageDirectory();
        String AUTHORITY = File.separator;
        for (int i = 0; i < listPic.size(); i++) {
            Uri uri = null;
            // 判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // On Android 7 and later a FileProvider Uri is made with the package name plus
                // .fileProvider as its authority; getUriForFile throws if no provider with that
                // authority covers the file. FileUtil.getMediaStoreUri then takes that Uri and the
                // file to produce the Uri that is shared.
                Uri contentUri = FileProvider.getUriForFile(AlbumListActivity.this, this.getPackageName() + ".fileProvider", listPic.get(i));
                uri = FileUtil.getMediaStoreUri(getApplicationContext(), contentUri, listPic.get(i));

            } else {
                uri = Uri.fromFile(listPic.get(i));
            }
            uris.add(uri);
        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//发送多个文件
        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        intent.setType(type);
        startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * Same per-file conversion as shareMultipleImage, but returned instead of sent, so showShare
     * can merge path items into a Uri list. The output order follows the input list.
     */
    private ArrayList<Uri> getShareUris(ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(AlbumListActivity.this, this.getPackageName() + ".fileProvider", file);
                uris.add(FileUtil.getMediaStoreUri(getApplicationContext(), contentUri, file));
            } else {
                uris.add(Uri.fromFile(file));
            }
        }
        return uris;
    }

    /**
     * Sends already-built Uris unchanged. The caller chooses the MIME type.
     */
    public void shareMultipleImageUri(ArrayList<Uri> listPicUri, String type) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);    //临时允许读写这个URI
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);//发送多个文件
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listPicUri);

        intent.setType(type);
        startActivity(Intent.createChooser(intent, "Share"));
    }


    /**
     * 分享文件
     *
     * @param file 文件
     */
    private void shareFile(File file, String type) {
        // Single-file variant that sends one EXTRA_STREAM with ACTION_SEND. The Uri is built as in
        // shareMultipleImage, depending on the Android version.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);    //临时允许读写这个URI
        Uri imageUri = null;
        //判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(AlbumListActivity.this, this.getPackageName() + ".fileProvider", file);
            imageUri = FileUtil.getMediaStoreUri(getApplicationContext(), contentUri, file);

        } else {
            imageUri = Uri.fromFile(file);
        }
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 分享文件
     *
     * @param uri 文件uri路径
     */
    private void shareFile(Uri uri, String type) {
        // Shares a Uri item as it is, with no FileProvider step.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);    //临时允许读写这个URI

        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * <br> Description: 启用分享图片权限
     */
    private void initPhotoError() {
        // 替换为空的VM策略，以便分享file://路径
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    /**
     * Queues a message with the given code on mHandler. The delete worker thread uses this rather
     * than touching views itself.
     */
    private void sendMessage(int what) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    private final SafeHandler mHandler = new SafeHandler(this);//记得加载其他子线程发过来的消息后，需要及时的处理UI

    /**
     * Index of the current page, 0 (photos) until onPageSelected changes it. It is written on the
     * main thread and read by the delete worker thread.
     */
    private int statePhoto = 0;


    /**
     * Message codes. As final fields set to constants they are compile-time constants, which lets
     * handleMessage use them as switch labels.
     */
    public final int PLAY_PROGRESS = 0;
    public final int PLAY_SUCCESS = 1;
    public final int PLAY_ERR = 2;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PLAY_PROGRESS:
                Dbug.i(TAG, "progressDialog show");
                // A dialog is created only when none is showing, so repeated progress messages do
                // not stack dialogs. Selection mode is closed at the same time.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = showProgressDialog();
                    progressDialog.show();
                    cancelSelectSwitchStatus(false);
                }
                break;
            case PLAY_SUCCESS:
                Dbug.i(TAG, "progressDialog success");

                // Also reached from initService on every resume, where it just dismisses any
                // dialog left over.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            case PLAY_ERR:
                Dbug.i(TAG, "progressDialog err");

                // Failure closes the dialog and shows manage_failed. When several path deletions
                // fail, each one sends its own PLAY_ERR, so the toast can repeat.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), R.string.manage_failed, Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    /**
     * Current state of each page's select-all toggle. onClick flips it, and page changes, the
     * cancel button and onResume reset it.
     */
    private boolean selectedVideo = false;
    private boolean selectedPhoto = false;
    String share_pic = "";
    String share_rec = "";

    @Override
    protected void onResume() {
        // The rescan request goes out on every resume, before the base onResume runs.
        initService();
        super.onResume();
        // A selection left open when the user left the screen is cleared on return, matching the
        // reset done on a page change.
        if (isOpen) {
            text_video.setText(R.string.select_all);
            text_photo.setText(R.string.select_all);
            select_all_photo.setImageResource(R.mipmap.img_uncheck);
            select_all_video.setImageResource(R.mipmap.img_uncheck);
            selectedPhoto = false;
            selectedVideo = false;
            cancelSelectPhoto();
            cancelSelectRecord();
            cancelSelectSwitchStatus(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the worker is still deleting. In this
     * class only PLAY_SUCCESS or PLAY_ERR close it.
     */
    public AlertDialog showProgressDialog() {
        View view = View.inflate(this, R.layout.dialog_loading, null);
        TextView tvHint = view.findViewById(R.id.tv_hint);
        tvHint.setText(R.string.deleting_tip);

        return new AlertDialog.Builder(this, R.style.MyDialogStyle)
                .setCancelable(false)
                .setView(view).create();
    }

    /**
     * Clears isSelected on every item of the shared snapshot_list. It sends nothing, so callers
     * follow it with changeNotify or a select-switch call where the view must change.
     */
    public void cancelSelectPhoto() {
        for (int i = 0; i < MainApplication.getApplication().snapshot_list.size(); i++) {
            MainApplication.getApplication().snapshot_list.get(i).setSelected(false);
        }
    }

    /**
     * Clears isSelected on every item of the shared record_list. Like the photo version, it sends
     * no notification itself.
     */
    public void cancelSelectRecord() {
        for (int i = 0; i < MainApplication.getApplication().record_list.size(); i++) {
            MainApplication.getApplication().record_list.get(i).setSelected(false);
        }
    }

    /**
     * Select-all counterpart for record_list, used by the video toggle in onClick.
     */
    public void allSelectRecord() {
        for (int i = 0; i < MainApplication.getApplication().record_list.size(); i++) {
            MainApplication.getApplication().record_list.get(i).setSelected(true);
        }
    }

    /**
     * Select-all counterpart for snapshot_list, used by the photo toggle in onClick.
     */
    public void allSelectPhoto() {
        for (int i = 0; i < MainApplication.getApplication().snapshot_list.size(); i++) {
            MainApplication.getApplication().snapshot_list.get(i).setSelected(true);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the wait hint takes no layout space while hidden.
     */
    public void setWaitVisible(boolean isVisible) {
        if (isVisible) {
            wait_text.setVisibility(View.VISIBLE);
        } else {
            wait_text.setVisibility(View.GONE);
        }
    }
}
