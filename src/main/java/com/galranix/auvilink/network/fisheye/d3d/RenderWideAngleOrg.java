/*
 * Shows the fisheye image in a fixed wide-angle view that ignores input. The constructor sets
 * display mode 0, the starting rotation and depth 1, and onCreate sets the camera angles before
 * initialising and creating the fisheye. Each frame uploads the YUV data and draws it across the
 * whole window. onDelete deletes and then releases the fisheye. Every gesture callback is empty,
 * so the view never changes after creation.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderWideAngleOrg extends RenderFisheyeBase
{
	RenderWideAngleOrg()
	{
		m_nDispMode = 0;
		// 90 * 3.6 is computed in double as 324.0 and then cast, so Rx starts at 324 rather than
		// the 90 used by the sphere view.
		m_Rx = (float) (90.f * 3.6);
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
		UpdateFisheye(yuv, width, height);
		// The upload has to come before the draw so that the frame shows the data just passed in.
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
		m_RxCamera = 0.f;
		m_RyCamera = 180.f;
		m_RzCamera = 0;
		InitFisheye();
		CreateFisheye(gl, left, top, width, height);
	}
	
	@Override
	public void onDown(float x, float y)
	{
		
	}
	
	@Override
	public void onDoubleClick(float x, float y)
	{
		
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
	public void onMove(int flag, int value)
	{
		
	}
	
	@Override
	public void onZoom(int value)
	{
		
	}
}
