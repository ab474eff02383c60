/*
 * Shows a movable full-window view whose own angles are kept in m_myRx/m_myRy/m_myRz. Each frame,
 * those angles plus any live drag offset are copied into the render angles, with Ry clamped to the
 * m_var range. A double-click starts an animated zoom driven by m_state and m_step, and while
 * m_state is non-zero onMove and onZoom are ignored until onDown resets it. A horizontal onMove,
 * or onCruise, turns on continuous panning that bounces between fRyMin and fRyMax.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderWallSphere extends RenderFisheyeBase
{	
	boolean m_bEndDrag = false;
	float m_distY = 0, m_distX = 0;
	int m_value = 0;
	int m_flag = 1;
	int m_stateMove = 0;
	float m_step = 0.04f;
	/**
	 * Non-zero while the double-click zoom is active; it stays set after depth reaches its limit,
	 * until onDown clears it.
	 */
	int m_state = 0;	//自动缩放

	float m_myRx;
	float m_myRy;
	float m_myRz;
	
	RenderWallSphere()
	{
		super();
		
		m_nDispMode = 4;
		
		m_myRx = 90;
		m_myRy = 0;
		m_myRz = 0;
		m_depth = 1.0f;	

	}
	
	public void onCruise(int bMoved)
	{
		m_stateMove = bMoved;
	}
	
	public void onDrawFrame(GL10 gl, byte[] yuv, int yw, int yh)
	{
		//设置Fisheye的UV
		UpdateFisheye(yuv, yw, yh);
		//设置m_depth
 		if(m_state != 0)
		{
			m_depth += m_step;
			// Example: starting at depth 1 with step -0.04, depth reaches 0 after about 25 frames
			// and is then held there.
			if(m_step < 0 && m_depth <= 0)
				m_depth = 0;
			if(m_step > 0 && m_depth >= 1.0f)
				m_depth = 1.0f;
		}
		else
		{
			ScaleFisheye();
		}
		
		if(m_stateMove == 1)
		{
			// Continuous panning always passes flag 0, so it turns Ry only, in the direction held
			// in m_value.
			Cruise(0, m_value, moveStep);
		}
		//移动FisheyeUV
		DragFisheye();
		MoveFisheye();
		DownFisheye();
		CruiseFisheye();
		DoubleClickFisheye();
		
		m_Rx = m_myRx + m_distX;
		m_Ry = m_myRy + m_distY;
		m_Rz = m_myRz;
		if(m_Ry  < m_var.fRyMin)
			m_Ry  = m_var.fRyMin;
		if(m_Ry  > m_var.fRyMax)
			m_Ry = m_var.fRyMax;
		DrawFisheye(m_left, m_top, m_nWndWidth, m_nWndHeight, 0.0f,  1, 0); //只绘制屏幕
		
	}
	
	public void onDelete()
	{
		DeleteFisheye();
		ReleaseFisheye();
	}
	
	public void onCreate(GL10 gl, int x, int y, int w, int h)
	{		
		m_RxCamera = 0.0f;
		m_RyCamera = 180.0f;
		m_RzCamera = 0.0f;
		InitFisheye();
		CreateFisheye(gl, x, y, w, h);
		
		// The tilt range is narrowed to 80..100 after the base setup calls, so Move, Cruise and
		// onEndDrag keep m_myRx within it.
		m_var.fRxMax = 100.0f;
		m_var.fRxMin = 80.0f;
	}
	
	public void onDown(float x, float y)
	{
		m_state = 0;
		m_stateMove = 0;		
	}
	
	public void onDoubleClick(float x, float y)
	{
		if(m_state == 0)
		{
			m_state = 1;

			// With depth near zero the animation zooms toward 1; otherwise it zooms toward 0, by
			// 0.04 per frame.
			if(m_depth < 0.05)
			{
				m_step = 1.0f*0.04f;
			}
			else
			{
				m_step = -1.0f*0.04f;
			}
		}
	}
	
	public void Cruise(int flag, int value, float step)
	{
		if(flag == 1)
		{
			if(value == 1)
				m_myRx += 2.0f;
			else
				m_myRx -= 2.0f;
		}
		else
		{
			if(value == 1)
				m_myRy -= step;	
			else
				m_myRy += step;
		}		
		if(m_myRx < m_var.fRxMin)
			m_myRx = m_var.fRxMin;		
		if(m_myRx > m_var.fRxMax)
			m_myRx = m_var.fRxMax;		
		//到达边界后反向巡航
		if(m_myRy  < m_var.fRyMin)
		{
			// Reaching a bound flips m_value so the next step goes the other way: at fRyMin, value
			// -1 adds the step, and at fRyMax, value 1 subtracts it.
			m_myRy = m_var.fRyMin;
			m_value = -1;
		}
		if(m_myRy  > m_var.fRyMax)
		{
			m_myRy = m_var.fRyMax;
			m_value = 1;
		}
	}
	
	public void Move(int flag, int value, float step)
	{
		if(flag == 1)
		{
			if(value == 1)
				m_myRx += 2.0f;
			else
				m_myRx -= 2.0f;
		}
		else
		{
			if(value == 1)
				m_myRy -= step;	
			else
				m_myRy += step;
		}		
		if(m_myRx < m_var.fRxMin)
			m_myRx = m_var.fRxMin;		
		if(m_myRx > m_var.fRxMax)
			m_myRx = m_var.fRxMax;
		
		if(m_myRy  < m_var.fRyMin)
			m_myRy = m_var.fRyMin;
		if(m_myRy  > m_var.fRyMax)
			m_myRy = m_var.fRyMax;
	}
	
	public void onEndDrag(float distanceH, float distanceV)
	{
		if(m_bEndDrag)
		{
			m_myRx += distanceV;
			m_myRy += distanceH;
			if(m_myRx < m_var.fRxMin)
				m_myRx = m_var.fRxMin;
			if(m_myRx > m_var.fRxMax)
				m_myRx = m_var.fRxMax;
			if(m_myRy  < m_var.fRyMin)
				m_myRy = m_var.fRyMin;
			if(m_myRy  > m_var.fRyMax)
				m_myRy = m_var.fRyMax;
			m_distY = 0;
			m_distX = 0;
			m_bEndDrag = false;
		}
	}

	public void onDrag(float distanceH, float distanceV)
	{
		m_distY = distanceH;
		m_distX = distanceV;
		m_bEndDrag = true;
	}
	
	public void onMove(int flag, int value)
	{
		if(m_state == 0)
		{
			Move(flag, value, 2.0f);
			m_value = value;
			m_flag = flag;
			// Only a horizontal move (flag 0) starts continuous panning; a vertical move is a
			// single 2-degree step.
			if(m_flag == 0)
				m_stateMove = 1;
		}
	}
		
	public void onZoom(int value)
	{	
		if(m_state == 0)
		{
			if(value == 1)
			{
				m_depth -= 0.04f;
			}
			else
			{
				m_depth += 0.04f;
			}
		}
	}
}
