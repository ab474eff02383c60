/*
 * Shows the fisheye as a sphere (display mode 4) that the user can steer, zoom and flip in depth.
 * Gesture callbacks only change fields: m_state marks a running double-click depth animation,
 * m_stateMove marks a running cruise, and m_flag and m_value hold that cruise's axis and
 * direction. onDrawFrame advances these once per frame, then runs the base class update steps and
 * draws. onDown stops both the animation and the cruise.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderWideAngleSphere extends RenderFisheyeBase
{
	
	/**
	 * Cruise direction, where 1 means up or left. Cruise rewrites it at the Ry limits to reverse
	 * the sweep.
	 */
	int m_value = 0;
	/**
	 * Cruise axis: 1 moves Rx, any other value moves Ry.
	 */
	int m_flag = 1;
	int m_stateMove = 0;
	/**
	 * Depth change per frame during the double-click animation. Its sign chooses the direction.
	 */
	float m_step = 0.04f;
	int m_state = 0;
	
	RenderWideAngleSphere()
	{
		m_nDispMode = 4;
		m_Rx = 90.f;
		m_Ry = 0.f;
		m_Rz = 0;
		m_depth = 1;
	}
	
	
	@Override
	public void onCruise(int bMoved)
	{
		
	}
	
	@Override
	public void onDrawFrame(GL10 gl, byte[] yuv, int width, int height)
	{
		//get the data&&display--base class
		UpdateFisheye(yuv, width, height);
		//some gesture event
		if (m_state != 0)
		{
			// The depth moves by 0.04 per frame and is clamped to [0, 1]. For example, from depth
			// 1 with step -0.04 it reaches 0 after 25 frames and stays there until onDown clears
			// m_state.
			m_depth += m_step;
			if (m_step < 0.f && m_depth <= 0.f)
			{
				m_depth = 0.f;
			}
			if (m_step > 0.f && m_depth >= 1.f)
			{
				m_depth = 1.f;
			}
		}else{
			// Runs only while no depth animation is active, so the animation is not mixed with
			// base class scaling.
			ScaleFisheye();
		}
		if (m_stateMove == 1)
		{
			// A cruise moves Ry by 0.5 per frame, while onMove's first step moves it by 2.
			Cruise(m_flag, m_value, 0.5f);
		}
		MoveFisheye();
		CruiseFisheye();
		DownFisheye();
		DoubleClickFisheye();
		DrawFisheye(m_left, m_top, m_nWndWidth, m_nWndHeight, 0.f, 1, 0);
	}
	
	@Override
	public void onDelete()
	{
		DeleteFisheye();
		ReleaseFisheye();
	}
	
	@Override
	public void onCreate(GL10 gl, int left, int top, int width, int height)
	{
		/* Rotation Angle : On Screen*/
		m_RxCamera = 0.f;
		m_RyCamera = 180.f;
		m_RzCamera = 0;
		/* FishEye Init */
		InitFisheye();
		CreateFisheye(gl, left, top, width, height);
	}
	
	@Override
	public void onDown(float x, float y)
	{
		m_state = 0;
		m_stateMove = 0;
	}
	
	@Override
	public void onDoubleClick(float x, float y)
	{
		if (m_state == 0)
		{
			m_state = 1;
			// A depth under 0.05 counts as fully flattened, so the animation grows toward 1. Any
			// other depth shrinks toward 0.
			if (m_depth < 0.05)
			{
				m_step = 0.04f;
			}else{
				m_step = -0.04f;
			}
		}
	}
	/**
	 * Moves Rx by 2 whatever the step, or moves Ry by step, and then clamps both angles to the
	 * m_var limits. When Ry is clamped at its minimum, m_value becomes -1 so the next call adds to
	 * Ry. At the maximum it becomes 1 so the next call subtracts. A horizontal cruise therefore
	 * sweeps back and forth between the two limits.
	 */
	public void Cruise(int flag, int value, float step)
	{
		if (flag == 1)
		{
			if (1 == value)
			{//the up
				m_Rx += 2;
			}
			else
			{
				m_Rx -= 2;
			}
		}
		else
		{
			if (1 == value)
			{//the left
				m_Ry -= step;
			}
			else
			{
				m_Ry += step;
			}
		}
		if (m_Rx < m_var.fRxMin)
		{
			m_Rx = m_var.fRxMin;
		}
		if (m_Rx > m_var.fRxMax)
		{
			m_Rx = m_var.fRxMax;
		}
		if (m_Ry < m_var.fRyMin)
		{
			m_Ry = m_var.fRyMin;
			m_value = -1;
		}
		if (m_Ry > m_var.fRyMax)
		{
			m_Ry = m_var.fRyMax;
			m_value = 1;
		}
	}
	
	/**
	 * Does the same as Cruise but leaves m_value alone, so a single move stops at a limit instead
	 * of reversing.
	 */
	public void Move(int flag, int value, float step)
	{
		if (flag == 1)
		{
			if (1 == value)
			{//the up
				m_Rx += 2;
			}
			else
			{
				m_Rx -= 2;
			}
		}
		else
		{
			if (1 == value)
			{//the left
				m_Ry -= step;
			}
			else
			{
				m_Ry += step;
			}
		}
		if (m_Rx < m_var.fRxMin)
		{
			m_Rx = m_var.fRxMin;
		}
		if (m_Rx > m_var.fRxMax)
		{
			m_Rx = m_var.fRxMax;
		}
		if (m_Ry < m_var.fRyMin)
		{
			m_Ry = m_var.fRyMin;
		}
		if (m_Ry > m_var.fRyMax)
		{
			m_Ry = m_var.fRyMax;
		}
	}
	
	@Override
	public void onMove(int flag, int value)
	{
		// Moves are ignored while a depth animation runs. Otherwise one step of 2 is applied at
		// once, and the direction is stored so that each later frame keeps cruising.
		if (m_state == 0)
		{
			Move(flag, value, 2);
			m_value = value;
			m_flag = flag;
			m_stateMove = 1;
		}
	}
	
	@Override
	public void onEndDrag(float distanceH, float distanceV)
	{
		
	}
	
	@Override
	public void onDrag(float distanceH, float distanceV)
	{
		
	}
	
	@Override
	public void onZoom(int value)
	{
		// Zoom works only when no animation is running. A value of 1 lowers depth by 0.04, and any
		// other value raises it. No clamp is applied here.
		if (m_state == 0)
		{
			if (1 == value)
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
