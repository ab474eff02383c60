/*
 * Draws the whole frame in a single window at a fixed view of Rx 324 and depth 1, and ignores user
 * input. Every gesture handler is empty, so only onCreate, onDrawFrame and onDelete do work.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewOrg extends RenderFisheyeBase
{
	RenderTopViewOrg()
	{
		m_nDispMode=0;
    		m_Rx=324.0f;
    		m_Ry=0.0f;
    		m_Rz=0.0f;
    		m_depth=1.0f;
	}

        public void onDrawFrame(GL10 gl,byte[] yuv,int w,int h)
        {
		// Each frame only uploads the image and draws it over the full window, with no scale, drag
		// or cruise processing.
		UpdateFisheye(yuv,w,h);
		DrawFisheye(m_left,m_top,m_nWndWidth,m_nWndHeight,0,1,0);
        }

        public void onDelete()
        {
		DeleteFisheye();
		ReleaseFisheye();
        }

        public void onCreate(GL10 gl,int L,int T,int W,int H)
        {
        	m_RxCamera=0.0f;
        	m_RyCamera=180.0f;
        	m_RzCamera=0.0f;

		InitFisheye();
		CreateFisheye(gl,L,T,W,H);
        }

        public void onDown(float x,float y)
        {}
        public void onDoubleClick(float x,float y)
        {}

        public void onCruise(int bMoved)
        {}

        public void onMove(int flag, int value)
        {}
        public void onEndDrag(float distanceH,float distanceV)
        {}
        public void onDrag(float distanceH,float distanceV)
        {}
        public void onZoom(int value)
	{}
}
