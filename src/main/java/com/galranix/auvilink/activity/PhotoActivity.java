/*
 * Shows the .jpg and .mp4 files of the JJhome folder on external storage as a grid grouped by date
 * and hour, and lets the user select and delete them. Once storage permissions are held, either at
 * once in checkPermission or later through onPermissionsGranted, getAlbums builds the album entry.
 * initGrid then loads PhotoInfo items with getPhotos, orders them, assigns sections and installs a
 * GridViewAdapter that shares the mSelectedPhotos list. The header's right button toggles edit
 * mode, setCheckedId and delCheckedId maintain selected positions, and delPhotos deletes those
 * files and rebuilds the grid. A TestEvent "list_view_item_click" arriving through EventBus
 * reloads the list; registration in initView is undone in onDestroy.
 */
package com.galranix.auvilink.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.adapter.GridViewAdapter;
import com.galranix.auvilink.bean.Album;
import com.galranix.auvilink.bean.PhotoInfo;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.FileUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.utils.Util;
import com.galranix.auvilink.utils.YMComparator;
import com.galranix.auvilink.vscam.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PhotoActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private GridView gridView;
    private ArrayList<Album> albums;
    /**
     * This list is kept in the same order as mPhotos, so a grid position indexes it directly when
     * ImagePagerActivity is opened.
     */
    private String[] urls;//存放所有图片的路径
    private ArrayList<PhotoInfo> mPhotos = new ArrayList<>();
    private GridViewAdapter gridViewAdapter;
    /**
     * The same list object is passed to every GridViewAdapter, so changes here appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Integer> mSelectedPhotos = new ArrayList<>();//里面存放的是选择要删的图片的mPhotos的下标
    /**
     * Because it is static, the counter keeps rising across rebuilds and across activity
     * instances, while sectionMap belongs to a single instance.
     */
    private static int section = 1;
    private HashMap<String, ImageView> hashMap = new HashMap<>();
    private LinearLayout ll_delete;
    private TextView common_header_right, tv_checked;
    private boolean isCheckedAll = false;
    /**
     * Maps a formatted date-and-hour string to its section number. It is never cleared, so a given
     * hour keeps its number across initGrid calls.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    private EventBus eventBus;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_photo);
    }

    @Override
    public void dealLogicBeforeInitView() {

    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.photo_album), 0);
        common_header_right = (TextView) findViewById(R.id.common_header_right);
        common_header_right.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.grid_view);
        checkPermission();
        eventBus = EventBus.getDefault();
        eventBus.register(this);
        ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
        tv_checked = (TextView) findViewById(R.id.tv_checked);
        tv_checked.setOnClickListener(this);
        TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this);

    }

    private void checkPermission() {
        // Both read and write storage are required; without them nothing is loaded and the request
        // below uses code 0.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            try {
                albums = getAlbums();
                initGrid();
            } catch (Exception e) {
                ToastUtils.show(getApplicationContext(), getResources().getString(R.string.sd_card_error));
            }
        } else {
            EasyPermissions.requestPermissions(
                    this,
                    getResources().getString(R.string.warm_album_permission),
                    0,
                    perms);
        }
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.common_header_left:
                this.finish();
                break;
            case R.id.common_header_right:
                // Edit mode toggles only when there is at least one item; isChecked is declared
                // further down in the class.
                if (mPhotos != null && mPhotos.size() > 0) {
                    isChecked = isChecked ? false : true;
                    if (isChecked) {
                        if (gridViewAdapter != null) {
                            common_header_right.setText(getResources().getString(R.string.cancel));
                            ll_delete.setVisibility(View.VISIBLE);
                            // Tells the adapter to show or hide its selection state to match the
                            // new edit mode.
                            gridViewAdapter.isDelete(isChecked);
                        }
                    } else {
                        if (gridViewAdapter != null) {
                            common_header_right.setText(getResources().getString(R.string.compile));
                            ll_delete.setVisibility(View.GONE);
                            gridViewAdapter.isDelete(isChecked);
                        }
                    }
                    if (gridViewAdapter != null) {
                        gridViewAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.tv_delete:
                delPhotos();
                break;
            case R.id.tv_checked:
                isCheckedAll = isCheckedAll ? false : true;
                if (isCheckedAll) {
                    // Select-all adds every index of mPhotos to the selection list; deselect-all
                    // empties it.
                    for (int i = 0; i < mPhotos.size(); i++) {
                        mSelectedPhotos.add(i);
                    }
                    tv_checked.setText(getResources().getString(R.string.dis_check_all));
                } else {
                    mSelectedPhotos.clear();
                    tv_checked.setText(getResources().getString(R.string.check_all));
                }
                gridViewAdapter.notifyDataSetChanged();
                break;
        }
    }

    /*
    * 删除图片和视频
    * */
    private void delPhotos() {
        int pos[] = new int[mSelectedPhotos.size()];
        for (int i = 0; i < mSelectedPhotos.size(); i++) {
            pos[i] = mSelectedPhotos.get(i);
        }
        // Each file is deleted by its index into the current mPhotos. This must happen before
        // initGrid replaces mPhotos, or the indices would point at the new list.
        for (int i = 0; i < mSelectedPhotos.size(); i++) {
            FileUtils.deleteFile(mPhotos.get(mSelectedPhotos.get(i)).getPath());
        }
        // Cleared before initGrid so the new adapter, which receives this same list, starts with
        // nothing selected.
        mSelectedPhotos.clear();
        initGrid();
        common_header_right.setText(getResources().getString(R.string.compile));
        tv_checked.setText(getResources().getString(R.string.check_all));
        isCheckedAll = false;
        ll_delete.setVisibility(View.GONE);
        // Flipping isChecked leaves edit mode, to match the header text and hidden delete bar set
        // above.
        isChecked = !isChecked;
    }

    public void setCheckedId(int pos) {
        // Ignores a position that is already selected, so repeated taps add it only once.
        if (!mSelectedPhotos.contains(pos)) {
            mSelectedPhotos.add(pos);
        }
    }

    public void delCheckedId(int pos) {
        if (mSelectedPhotos.contains(pos)) {
            for (int i = 0; i < mSelectedPhotos.size(); i++) {
                // get(i) unboxes to int for the comparison, and remove(i) removes by list position
                // rather than by value.
                if (mSelectedPhotos.get(i) == pos) {
                    mSelectedPhotos.remove(i);
                }
            }
        }
    }

    private void initGrid() {
        String album_dir = albums.get(0).mName;
        mPhotos = getPhotos(album_dir);
        urls = new String[mPhotos.size()];
        // Collections.sort is stable, so items that YMComparator treats as equal keep the reversed
        // directory-listing order.
        Collections.reverse(mPhotos);
        Collections.sort(mPhotos, new YMComparator());
        // urls is filled after sorting so urls[position] matches the grid position.
        for (int i = 0; i < mPhotos.size(); i++) {
            urls[i] = mPhotos.get(i).getPath();
        }
        // Sections are numbered in sorted order by time string. For example, with section at 1 and
        // times A, A, B: the first A gets 1 and section becomes 2, the second A reuses 1, and B
        // gets 2 and section becomes 3.
        for (PhotoInfo mGridItem : mPhotos) {
            String ymd = mGridItem.getTime();
            if (!sectionMap.containsKey(ymd)) {
                mGridItem.setSection(section);
                sectionMap.put(ymd, section);
                section++;
            } else {
                mGridItem.setSection(sectionMap.get(ymd));
            }
        }
        gridViewAdapter = new GridViewAdapter(this, mPhotos, mSelectedPhotos);
        gridView.setAdapter(gridViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0,
                                    View arg1, int position, long arg3) {
                // urls here is the field, so a click made after onEvent rebuilds the array opens
                // the refreshed list.
                imagePhotos(position, urls);
            }

        });
    }

    private void imagePhotos(int position, String[] urls) {
        Intent intent = new Intent(PhotoActivity.this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    boolean isChecked = false;
    int i = 0;

    public void onEvent(TestEvent testEvent) {
        if (testEvent.get_string().equals("list_view_item_click")) {
            testEvent.get_bundle();
            String album_dir = albums.get(0).mName;

            // Reloads and orders the items the same way initGrid does, then installs a new adapter
            // on the same selection list.
            mPhotos = getPhotos(album_dir);
            Collections.reverse(mPhotos);
            Collections.sort(mPhotos, new YMComparator());
            urls = new String[mPhotos.size()];
            for (int i = 0; i < mPhotos.size(); i++) {
                urls[i] = mPhotos.get(i).getPath();
            }

            GridViewAdapter listAdapter = new GridViewAdapter(PhotoActivity.this, mPhotos, mSelectedPhotos);
            gridViewAdapter = listAdapter;
            gridView.setAdapter(listAdapter);
        }
    }


    /*查找相册 的名字,封面 */
    public ArrayList<Album> getAlbums() {
        ArrayList<Album> albums = new ArrayList<Album>();

        ContentResolver cr = this.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        // The cursor is used only to test that the media query succeeded; its rows are not read
        // here.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        if (cursor != null) {
            cursor.moveToFirst();
            cursor.getCount();
            //取本地相册的路径
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JJhome/";
            //取相册路径的最后一个相册名
            String file_dir = Util.getDir(path);

            // albums was just created empty, so this check finds no match and the JJhome album is
            // added whenever the cursor is non-null.
            boolean in_albums = false;
            for (Album temp_album : albums) {
                if (temp_album.mName.equals(file_dir)) {
                    in_albums = true;
                    break;
                }
            }
            if (!in_albums) {
                Album album = new Album();
                album.mName = Util.getDir(path);
                // The count comes from MediaStore rows whose Util.getDir result equals this name,
                // for example "(3)".
                album.mNum = "(" + getPicNum(album.mName) + ")";
                // The cover URL is set to the folder path rather than to a single image.
                album.mCoverUrl = path;
                albums.add(album);
            }
            cursor.moveToNext();
            cursor.close();
        } else {
            albums = new ArrayList<Album>();
        }
        return albums;
    }

    public int getPicNum(String album_file_dir) {
        // The method walks every image row in MediaStore, reading fileNum rows, and counts those
        // in the given album. A null cursor or zero rows gives 0.
        int photo_num = 0;
        ContentResolver cr = this.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if (cursor != null) {
            cursor.moveToFirst();
            int fileNum = cursor.getCount();
            for (int counter = 0; counter < fileNum; counter++) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                String file_dir = Util.getDir(path);
                if (album_file_dir.equals(file_dir)) {
                    photo_num++;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return photo_num;
    }

    public String parseTimeToYMH(long milliseconds) {
        Locale.getDefault().getLanguage();
        java.text.DateFormat dateformat = null;
        // Combines the locale's long date format with its time format to build the key that
        // initGrid uses for sections.
        dateformat = android.text.format.DateFormat.getLongDateFormat(this);
        if (dateformat == null) {
            return "";
        }
        String date_string = dateformat.format(new Date(milliseconds));

        //获得系统时间
        java.text.DateFormat tformat = android.text.format.DateFormat.getTimeFormat(this);
        Date dt = new Date(milliseconds);
        // Minutes are set to 0, so two files from the same hour, for example at 14:05 and 14:37,
        // format to the same time text.
        dt.setMinutes(0);
        String time_string = tformat.format(dt);
        return date_string + " " + time_string;
    }

    public ArrayList<PhotoInfo> getPhotos(String album_dir) {
        ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();

        //取本地相册的路径

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JJhome/";
        File file = new File(path);
        // listFiles returns null when the folder is missing or unreadable, and the method then
        // returns an empty list.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                // .jpg and .mp4 files are handled the same way; other files and subfolders are
                // skipped.
                if (files[i].isFile() && (fileName.endsWith(".jpg"))) {
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setPath(path + fileName);
                    // The file name before the first dot is read as epoch milliseconds, so
                    // "123456.jpg" gives 123456.
                    long mill = getParseLong(fileName);
                    photoInfo.setStrName(mill + "");
                    String time = parseTimeToYMH(mill);
                    photoInfo.setTime(time);
                    photos.add(photoInfo);
                } else if (files[i].isFile() && (fileName.endsWith(".mp4"))) {
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setPath(path + fileName);
                    long mill = getParseLong(fileName);
                    photoInfo.setStrName(mill + "");
                    String time = parseTimeToYMH(mill);
                    photoInfo.setTime(time);
                    photos.add(photoInfo);
                }
            }
        }

        return photos;
    }

    private long getParseLong(String fileName) {
        String[] stringArr = fileName.split("\\.");
        // A name whose prefix is not a number throws NumberFormatException, which reaches the
        // caller's catch block.
        return Long.parseLong(stringArr[0]);
    }

    private boolean removePath(String path) {
        // Returns true only when the path was in hashMap, after removing it there and trying to
        // remove it from the selection.
        if (hashMap.containsKey(path)) {
            hashMap.remove(path);
            removeOneData(mSelectedPhotos, path);
            return true;
        } else {
            return false;
        }
    }

    private void removeOneData(ArrayList<Integer> mSelectedPhotos, String path) {
        for (int i = 0; i < mSelectedPhotos.size(); i++) {
            if (mSelectedPhotos.get(i).equals(path)) {
                mSelectedPhotos.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        try {
            // Runs the same loading as checkPermission once the user grants the permissions.
            albums = getAlbums();
            initGrid();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.sd_card_error));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The settings dialog appears only when a permission is permanently denied; otherwise
        // nothing happens and the grid stays empty.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRationale((String) getText(R.string.warm_album_permission))
                    .setPositiveButton((String) getText(R.string.btn_setting))
                    .build()
                    .show();
        }
    }
}
