/*
 * Renders the fisheye as one rotatable view in display mode 3, turning pitch (m_myRx) and yaw
 * (m_myRy) from drags, flings and cruise, and animating depth on double-click. Each frame,
 * onDrawFrame uploads the image and advances either the depth animation or pinch zoom. It then
 * repeats a held horizontal move, runs the base gesture helpers, and draws with the live drag
 * offset added to the yaw.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewCylinder extends RenderFisheyeBase {
	
	boolean m_bEndDrag = false;
	float m_distY = 0;   
	int m_value = 0;
	int m_flag = 1;
	/**
	 * While this is 1, Move(0, m_value) runs every frame. A horizontal onMove or onCruise(1) sets
	 * it; onDown or onCruise(0) clears it.
	 */
	int m_stateMove = 0;
	float m_step = 0.04f; 
	/**
	 * Nonzero after a double-click: depth animates by m_step per frame, and onMove, onZoom and
	 * pinch are ignored until onDown resets it to 0.
	 */
	int m_state = 0;
	float m_myRx, m_myRy, m_myRz;
	
	RenderTopViewCylinder()
	{
		m_nDispMode = 3;

		m_myRx = 0.0f;
		m_myRy = 0.0f;
		m_myRz = 0.0f;
		m_depth = 1.0f;
	}

	@Override
	public void onDrawFrame(GL10 gl, byte[] data, int width, int height) {

		UpdateFisheye(data, width, height);
		
		if(m_state != 0)
		{
			// Example: from depth 1 with step -0.04, depth reaches 0 after about 25 frames and
			// then stays clamped.
			m_depth += m_step; 
			if(m_step < 0 && m_depth <= 0)
				m_depth = 0;
			if(m_step > 0 && m_depth >= 1)
				m_depth = 1.0F;
		}
		else
		{
			ScaleFisheye();
		}

		if(m_stateMove == 1)
		{
			Move(0, m_value, moveStep);
		}
		
		DragFisheye();
		CruiseFisheye();
		MoveFisheye();
		DownFisheye();
	    DoubleClickFisheye();
		
		m_Rx = m_myRx;
		m_Ry = m_myRy + m_distY;
		m_Rz = m_myRz;
		
		// Only the drawn yaw is wrapped here; m_myRy itself is wrapped in Move and onEndDrag.
		if (m_Ry < 0)
			 m_Ry = 360;
		 if (m_Ry > 360)
			 m_Ry = 0;

		DrawFisheye(m_left, m_top, m_nWndWidth, m_nWndHeight, 0.2f,1, 0);
		
	}
	
	@Override
	public void onDelete() {
		DeleteFisheye();
		ReleaseFisheye();
	}

	@Override
	public void onCreate(GL10 gl, int left, int top, int width, int height) {
    	m_RxCamera = 0;
    	m_RyCamera = 180;
    	m_RzCamera = 0;
    	
		InitFisheye();
		CreateFisheye(gl, left, top, width, height);
	}

	@Override
	public void onDrag(float distanceH, float distanceV) {
		m_distY = distanceH;   //拖动距离
		m_bEndDrag = true;
	}

	@Override
	public void onEndDrag(float distanceH, float distanceV) {
		  //drag
		   if(m_bEndDrag)
		   {
			   m_myRy += distanceH;
			   if(m_myRy < 0)
				     m_myRy = m_myRy % 360 + 360;
			   if(m_myRy > 360)
				     m_myRy %= 360;
		       m_distY = 0;

		       m_bEndDrag = false;
		   }
	}

	@Override
	public void onDown(float x, float y) {
		  m_state = 0;
		  m_stateMove = 0;
	}

	@Override
	public void onMove(int flag, int value) {
			   if(m_state == 0)
			   {
				   Move(flag, value, moveStep);
				   m_value = value;
				   m_flag = flag;
			       if(m_flag == 0)//水平方向
			       {
			           m_stateMove = 1;
			       }
			   }
		       
	}
	
	@Override
	public void onZoom(int value) {
		
		if(m_state==0)
		{
			if(value == 1)
				m_depth -= 0.04F;
			else
				m_depth+=0.04F;
		}
	}

	@Override
	public void onDoubleClick(float x, float y) {
		if(m_state==0)
		{
			m_state = 1;
			if(m_depth < 0.05)
				m_step = 0.04F;
			else
				m_step = -0.04F;		
		}
	}

	@Override
	public void onCruise(int bMoved) {
		m_stateMove = bMoved;
	}
	
	public void Move(int flag, int value, float step)
	{
		   if(flag == 1)
		   {
			   if(value == 1)
			   {
				   m_myRx -= 2;
			   }
			   else
			   {
				   m_myRx += 2;
			   }
		   }
		   else 
		   {
			   if(value == 1)
			   {
				   m_myRy -= step;
			   }
			   else
			   {
				   m_myRy += step;
			   }
		   }
		   
		   // Out-of-range angles jump to the other end instead of taking a remainder, so a pitch
		   // of -2 becomes 360.
		   if(m_myRx < 0)
			     m_myRx = 360;
		   if(m_myRx > 360)
			     m_myRx = 0;
			   if(m_myRy > 360)
			    	 m_myRy = 0;
			   if(m_myRy < 0)
				     m_myRy = 360;
	}

}
