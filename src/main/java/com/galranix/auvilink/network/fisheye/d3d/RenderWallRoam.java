/*
 * Renders a single movable full-window view in display mode 1, with the camera rotated -90 on X.
 * onMove and onZoom change the shared render angles and depth directly. Each frame runs the base
 * scale, move and cruise steps before updating the image and drawing it.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderWallRoam extends RenderFisheyeBase
{	
	float m_hOffset = 0f;
	
	RenderWallRoam()
	{
		super();
		m_nDispMode = 1;
		
		m_Rx = 90;
		m_Ry = 0;
		m_Rz = 90;
		m_depth = 0.0f;	
	}
	
	public void onDrawFrame(GL10 gl, byte[] yuv, int yw, int yh)
	{
		//设置m_depth
		ScaleFisheye();
		//移动FisheyeUV
		MoveFisheye();
		//自动巡航UV
		CruiseFisheye();
		//设置Fisheye的UV
		UpdateFisheye(yuv, yw, yh);
		DrawFisheye(m_left, m_top, m_nWndWidth, m_nWndHeight, 0.0f,  1, 0); //只绘制屏幕
		
	}
	
	public void onDelete()
	{
		DeleteFisheye();
		ReleaseFisheye();
	}
	
	public void onCreate(GL10 gl, int x, int y, int w, int h)
	{
		m_RxCamera = -90.0f;
		m_RyCamera = 0.0f;
		m_RzCamera = 0.0f;
		InitFisheye();
		CreateFisheye(gl, x, y, w, h);
	}
	
	public void onDown(float x, float y)
	{
	}
	public void onCruise(int bMoved)
	{
	}
	public void onDoubleClick(float x, float y)
	{
	}
	
	public void onMove(int flag, int value)
	{
		if(flag == 1)
		{
			if(value == 1)
				m_Rx += 2.0f;
			else
				m_Rx -= 2.0f;
		}
		else
		{
			if(value == 1)
				m_Rz -= 4.0f;
			else
				m_Rz += 4.0f;
		}
		
		// Both axes are clamped to the m_var ranges, so Rz stops at fRzMin or fRzMax instead of
		// wrapping as the sphere views do.
		if(m_Rx  < m_var.fRxMin)
			m_Rx  = m_var.fRxMin;
		if(m_Rx  > m_var.fRxMax)
			m_Rx  = m_var.fRxMax;
		if(m_Rz  < m_var.fRzMin)
			m_Rz  = m_var.fRzMin;
		if(m_Rz  > m_var.fRzMax)
			m_Rz  = m_var.fRzMax;
	}
	
	public void onEndDrag(float distanceH, float distanceV)
	{
	}

	public void onDrag(float distanceH, float distanceV)
	{
	}
	public void onZoom(int value)
	{	
		// A value of 1 subtracts 0.04 from depth; any other value adds 0.04.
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
