/*
 * Fills the window with one fixed fisheye view in display mode 2, at Rx 324 and depth 1, drawn
 * with 0.0f as the fifth argument of DrawFisheye. Every input handler is empty and onDrawFrame
 * runs no scale or move step, so the view never changes after construction.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderWideAngleCorrect extends RenderFisheyeBase
{
	RenderWideAngleCorrect()
	{
		super();
		m_nDispMode = 2;
		
		m_Rx = 324;
		m_Ry = 0;
		m_Rz = 0;
		m_depth = 1.0f;		
	}
	
	public void onDrawFrame(GL10 gl, byte[] yuv, int yw, int yh)
	{
		//设置Fisheye的UV
		UpdateFisheye(yuv, yw, yh);
		
		DrawFisheye(m_left , m_top , m_nWndWidth , m_nWndHeight, 0.0f,  1, 0); //只绘制屏幕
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
	}
 
}
