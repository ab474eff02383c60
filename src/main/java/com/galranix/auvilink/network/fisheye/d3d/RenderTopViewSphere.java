/*
 * Draws one full-window view from its own angles m_myRx and m_myRz, adding the live drag offsets
 * each frame and committing them in onEndDrag. A double-click starts an animated zoom toward depth
 * 0 or 1, and while it runs the base scaling, onMove and onZoom are suppressed. onDown stops both
 * the animation state and continuous motion.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewSphere extends RenderFisheyeBase
{
	boolean m_bEndDrag=false;
	float m_distZ=0;
	float m_distX=0;
	int m_value=0;
	int m_flag=1;
	int m_stateMove=0;
	/**
	 * Per-frame depth change of the double-click animation; its sign picks the target, 0 or 1.
	 */
	float m_step=0.04f;
	int m_state=0;

	/**
	 * Committed view angles; onDrawFrame adds m_distX and m_distZ to them before drawing.
	 */
	float m_myRx;
	float m_myRy;
	float m_myRz;

	RenderTopViewSphere()
	{
		m_nDispMode=4;
        	m_myRx=90.0f;
        	m_myRy=0;
        	m_myRz=0;
        	m_depth=1.0f;
	}

	public void onDrawFrame(GL10 gl,byte[] yuv,int w,int h)
	{
		UpdateFisheye(yuv,w,h);
		// While m_state is set, the animation replaces base scaling and crosses from 0 to 1 in 25
		// frames at 0.04, then holds at the bound. m_state stays 1 afterwards, so onMove and
		// onZoom stay ignored until onDown clears it.
		if (m_state!=0)
		{
			m_depth+=m_step;
			if (m_step<0 && m_depth<=0)
				m_depth=0;
			if (m_step>0 && m_depth>=1.0f)
				m_depth=1.0f;
		}
		else
			ScaleFisheye();

		if (m_stateMove==1)
			Move(0,m_value,moveStep);

		DragFisheye();
		MoveFisheye();
		CruiseFisheye();
		DownFisheye();
		DoubleClickFisheye();

		m_Rx=m_myRx+m_distX;
		m_Ry=m_myRy;
		m_Rz=m_myRz+m_distZ;
		DrawFisheye(m_left,m_top,m_nWndWidth,m_nWndHeight,0,1,0);
	}

	public void onDown(float x,float y)
	{
		m_state=0;
		m_stateMove=0;
	}

	public void onDoubleClick(float x,float y)
	{
    		if (m_state==0)
    		{
        		m_state=1;
        		// Depth below 0.05 counts as zoomed out, so the animation heads to 1; otherwise it
        		// heads to 0.
        		if (m_depth<0.05)
        			m_step= 0.04f;
    			else
        			m_step= -0.04f;
    		}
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

	public void onCruise(int bMoved)
	{
		m_stateMove=bMoved;
	}

	public void Move(int flag, int value,float step)
	{
		if (flag==1)
		{
			if (value==1)
				m_myRx+=2.0f;
			else
			    	m_myRx -= 2.0f;
		}
		else
		{
			if (value==1)
				m_myRz -= step;
			else
				m_myRz += step;
		}
		if (m_myRx<90)
		    	m_myRx =90;
		if (m_myRx>m_var.fRxMax)
		    	m_myRx =m_var.fRxMax;
		if (m_myRz>360)
			m_myRz =0;
		if (m_myRz<0)
			m_myRz =360;
	}

	public void onEndDrag(float distanceH,float distanceV)
	{
		if (m_bEndDrag)
		{
	    		m_myRx+=distanceV;
	        	if (m_myRx<90)
	        		m_myRx=90;
	        	if (m_myRx>m_var.fRxMax)
	        		m_myRx=m_var.fRxMax;
	        	m_myRz+=distanceH;
	        	if (m_myRz>360)
	        		m_myRz %=360;
	        	if (m_myRz<0)
	        		m_myRz =m_myRz%360+360;
	        	m_distZ=0;
	        	m_distX=0;
	        	m_bEndDrag=false;
        	}
	}

	public void onDrag(float distanceH,float distanceV)
    	{
		m_distZ=distanceH;
		m_distX=distanceV;
		m_bEndDrag=true;
	}

    	public void onMove(int flag, int value)
	{
		if (m_state==0)
		{
			// Pans use a fixed step of 4 here; only a pan (flag 0) starts continuous motion, while
			// a tilt is applied once.
			Move(flag,value,4.0f);
				m_value=value;
			m_flag=flag;
			if (m_flag==0)
				m_stateMove=1;
		}
	}

	public void onZoom(int value)
	{
		if (m_state==0)
		{
			if (value==1)
		    	m_depth-=0.04f;
		    else
		    	m_depth+=0.04f;
		}
	}
}
