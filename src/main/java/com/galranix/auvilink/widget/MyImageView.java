/*
 * Image view that paints a blue horizontal bar for each VideoListBean, from its start pixel to its
 * end pixel, across the top 120 px.
 */
package com.galranix.auvilink.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.galranix.auvilink.bean.VideoListBean;
import com.galranix.auvilink.vscam.R;

import java.util.List;

/**
 * 绘制时间进度
 */
public class MyImageView extends ImageView {

    private Context mContext;
    private List<VideoListBean> mListBeans;

    public MyImageView(Context context, List<VideoListBean> listBeans) {
        super(context);
        this.mContext = context;
        mListBeans = listBeans;
    }

    /**
     * Leaves the list null, so onDraw paints only the normal image.
     */
    public MyImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (mListBeans != null && mListBeans.size() > 0) {
            for (int i = 0; i < mListBeans.size(); i++) {
                Paint paint = new Paint();
                paint.setColor(mContext.getResources().getColor(R.color.seek_blue));
                // Each bar runs from y 0 to 120 px; for example a bean with start 40 and end 90
                // fills the rectangle from x 40 to x 90.
                canvas.drawRect(mListBeans.get(i).getStartPixel(), 0, mListBeans.get(i).getEndPixel(), 120, paint);
            }
        }
        // The image is drawn after the bars, so opaque parts of it cover them.
        super.onDraw(canvas);
    }


}
