/*
 * Draws a single fisheye view twice, side by side, each copy in a half-width strip as tall as the
 * window is wide; only the left copy is drawn with bFront 1. The view angles live in
 * m_RxSplit/m_RySplit/m_RzSplit and are copied into the render angles at the start of every frame.
 * Only onMove and onZoom respond to input.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewSphereVR extends RenderFisheyeBase
{
	float m_RxSplit = 130;
	float m_RySplit = 0;
	float m_RzSplit = 0;
	
	RenderTopViewSphereVR()
	{
		super();

		m_nDispMode = 4;
		m_depth = 0;

	}
	
	public void onDrawFrame(GL10 gl, byte[] yuv, int yw, int yh)
	{
		int nWidthOneFive = m_nWndWidth /2;
		int nHeightOneFive = m_nWndHeight/ 2;
		// Centres the block vertically: for a 1080x1920 window each strip is 540x1080 and starts
		// 420 below m_top.
		int nTopOffset = nHeightOneFive - nWidthOneFive;
	
		m_Rx = m_RxSplit;
		m_Ry = m_RySplit;
		m_Rz = m_RzSplit;
		ScaleFisheye();
		MoveFisheye();
		CruiseFisheye();
		
		//设置Fisheye的UV
		UpdateFisheye(yuv, yw, yh);
		//左右两半各绘制一次
		DrawFisheye(m_left + 0, m_top + nTopOffset + 0, nWidthOneFive, nWidthOneFive * 2, 0.0f,  1, 0);
		DrawFisheye(nWidthOneFive + m_left, m_top + nTopOffset + 0, nWidthOneFive, nWidthOneFive * 2, 0.0f,  0, 0);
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
	}
	
	public void onDown(float x, float y)
	{
	}
	public void onCruise(int bMoved)
	{
	}
	
	public void onMove(int flag, int value)
	{
		if(flag == 1)
		{
			if(value == 1)
				m_RxSplit += 2.0f;
			else
				m_RxSplit -= 2.0f;
		}
		else
		{
			if(value == 1)
				m_RzSplit -= 4.0f;
			else
				m_RzSplit += 4.0f;
		}
		
		// Uses the same limits as the four-view renderer: Rx is clamped to 90..fRxMax, and Rz
		// jumps to 0 or 360 when it leaves that range.
		if(m_RxSplit < 90)
			m_RxSplit = 90;
		if(m_RxSplit > m_var.fRxMax)
			m_RxSplit = m_var.fRxMax;
		
		if(m_RzSplit  > 360)
			m_RzSplit  = 0;
		if(m_RzSplit  < 0)
			m_RzSplit  = 360;		
	}
	
	public void onDoubleClick(float x, float y)
	{
	}
		
	public void onEndDrag(float distanceH, float distanceV)
	{
	}

	public void onDrag(float distanceH, float distanceV)
	{
	}
	public void onZoom(int value)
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
