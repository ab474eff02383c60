/*
 * Draws one full-window view steered only by onMove and onZoom, which change the base m_Rx, m_Rz
 * and m_depth directly; the touch, drag and cruise handlers are empty. Each frame runs the base
 * scale, move and cruise steps before uploading the image and drawing it.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewRoam extends RenderFisheyeBase
{
	float m_hOffset=0;

	RenderTopViewRoam()
	{
		m_nDispMode=1;
        	m_Rx=-60.0f;
        	m_Ry=0;
        	m_Rz=0;
        	m_depth=0.0f;
	}

        public void onDrawFrame(GL10 gl,byte[] yuv,int w,int h)
        {
        	ScaleFisheye();
        	MoveFisheye();
        	CruiseFisheye();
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
	        m_RyCamera=0;
	        m_RzCamera=0;

		InitFisheye();
		CreateFisheye(gl,L,T,W,H);
        }
    	public void onDown(float x,float y)
    	{}
    	public void onDoubleClick(float x,float y)
    	{}

	public void onCruise(int bMoved)
	{}

	/**
	 * Tilt moves by 2 within fRxMin to fRxMax, and pan moves by 4 with a snap wrap: Rz at 2 minus
	 * 4 is -2, which becomes 360.
	 */
	public void onMove(int flag, int value)
	{
		if (flag==1)
		{
			if (value==1)
				m_Rx+=2;
			else
				m_Rx-=2;
		}
		else
		{
			if (value==1)
				m_Rz+=4;
			else
				m_Rz-=4;
		}

		if (m_Rx<m_var.fRxMin)
			m_Rx=m_var.fRxMin;
		if (m_Rx>m_var.fRxMax)
			m_Rx=m_var.fRxMax;
		if (m_Rz<0)
			m_Rz=360;
		if (m_Rz>360)
			m_Rz =0;
	}

	public void onEndDrag(float distanceH,float distanceV)
	{}

	public void onDrag(float distanceH,float distanceV)
	{}

	/**
	 * Unlike the mixer and sphere views, value 1 raises depth here.
	 */
	public void onZoom(int value)
	{
		if (value==1)
		    	m_depth+=0.04f;
		else
		    	m_depth-=0.04f;
	}
}
