/*
 * Fills a sticky-header photo grid. Each cell loads the image at the photo's path, shows a play
 * badge for paths not ending in .jpg and, in delete mode, shows a checkbox whose state comes from
 * the caller's selected-positions list. Headers group cells by the photo's section number and show
 * its time. Checkbox changes go to the hosting PhotoActivity, so the context must be that
 * activity.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galranix.auvilink.activity.PhotoActivity;
import com.galranix.auvilink.bean.PhotoInfo;
import com.galranix.auvilink.utils.ImageLoaderUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.Util;
import com.galranix.auvilink.vscam.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 设置选择图片的网格视图适配器
 */
public class GridViewAdapter extends BaseAdapter implements View.OnClickListener, StickyGridHeadersSimpleAdapter {
    // 显示第一次显示的图片标识
    private ImageLoadingListener animateFirstListener = new Util.AnimateFirstDisplayListener();
    private LayoutInflater mInflater;
    private String TAG = GridViewAdapter.class.getSimpleName();
    /**
     * Same list object the caller passed in; setPhotosList refills it in place.
     */
    private ArrayList<PhotoInfo> mPhotos;          //保存数据列表
    /**
     * Positions picked for deletion, owned by the caller. A null list reads as nothing selected.
     */
    private ArrayList<Integer> mSelectedPhotos;
    private boolean isDeleteMode = false;
    private Context context;

    public GridViewAdapter(Context ctx, ArrayList<PhotoInfo> mPhotos, ArrayList<Integer> mSelectedPhotos) {
        this.context = ctx;
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mPhotos = mPhotos;
        this.mSelectedPhotos = mSelectedPhotos;
    }

    /**
     * Clears and then copies, so passing the adapter's own list would leave it empty. The caller's
     * original list changes too.
     */
    public void setPhotosList(ArrayList<PhotoInfo> photos) {
        mPhotos.clear();
        mPhotos.addAll(photos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Null-safe, unlike getItem, getView and the header methods, which read the list directly.
        return mPhotos == null ? 0 : mPhotos.size();
    }

    @Override
    public Object getItem(int arg0) {
        return mPhotos.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_imageview, parent, false);
            holder = new ViewHolder();
            holder.mPic = (ImageView) convertView.findViewById(R.id.image_view);
            holder.mToggleButton = (CheckBox) convertView.findViewById(R.id.toggle_button);
            holder.mPlayLogo = (ImageView) convertView.findViewById(R.id.iv_play_logo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Logged on every cell bind.
        LogUtils.d(TAG, String.format(" poistion = %d", position));

        String ImgUrl = mPhotos.get(position).getPath();
        // Both branches load the same image, and only the play badge differs. The check is
        // not case-sensitive, so ".JPG" paths get no badge either.
        if (ImgUrl.toLowerCase(Locale.ROOT).endsWith(".jpg")) {
            ImageLoaderUtils.displayImg(ImgUrl, holder.mPic);
            holder.mPlayLogo.setVisibility(View.GONE);
        } else {
            ImageLoaderUtils.displayImg(ImgUrl, holder.mPic);
            holder.mPlayLogo.setVisibility(View.VISIBLE);
        }

        // The position is tagged before setChecked, so the listener left from the previous bind
        // reports this cell's position.
        if (isDeleteMode) {
            holder.mToggleButton.setVisibility(View.VISIBLE);
            holder.mToggleButton.setTag(position);
            if (isInSelectedDataList(position)) {
                holder.mToggleButton.setChecked(true);
            } else {
                holder.mToggleButton.setChecked(false);
            }
        } else {
            holder.mToggleButton.setVisibility(View.GONE);
        }

        // The cast needs the context to be a PhotoActivity.
        holder.mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((PhotoActivity) context).setCheckedId((Integer) buttonView.getTag());
                } else {
                    ((PhotoActivity) context).delCheckedId((Integer) buttonView.getTag());
                }
            }
        });

        return convertView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public long getHeaderId(int position) {
        // Cells are grouped under headers by this section number. Header text comes from the item
        // at the given position, so photos in one section should share a time.
        return mPhotos.get(position).getSection();
    }

    /**
     * Section header showing the photo's time.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_imageview_head, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.tv_head);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        mHeaderHolder.mTextView.setText(mPhotos.get(position).getTime());
        return convertView;
    }

    /**
     * Sets delete mode and returns it; the grid redraws only when the caller notifies it.
     */
    public boolean isDelete(boolean flag) {
        isDeleteMode = flag;
        return isDeleteMode;
    }

    /**
     * 判断当前的Item ID 是否已经加入删除集合里面
     */
    private boolean isInSelectedDataList(int selectedString) {
        // A null selection list counts as no selection. The elements are unboxed, so == compares
        // values.
        int len = 0;
        if (mSelectedPhotos != null) {
            len = mSelectedPhotos.size();
        } else {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (mSelectedPhotos.get(i) == selectedString) {
                return true;
            }
        }

        return false;
    }

    /**
     * Per-cell views, cached as the tag of the inflated view.
     */
    private class ViewHolder {
        ImageView mPic;
        CheckBox mToggleButton;
        ImageView mPlayLogo;
    }

    private static class HeaderViewHolder {
        TextView mTextView;
    }
}
