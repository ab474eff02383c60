/*
 * Renders the fisheye in display mode 3 either as two stacked panes or as one full-screen view,
 * each with its own pitch and yaw. Slots 0 and 1 of the per-view arrays belong to the panes and
 * slot 2 to the full-screen view; m_nCurSplit marks the pane that receives gestures. Each frame,
 * onDrawFrame uploads the image, runs the base gesture helpers, repeats held moves, and draws
 * either the full-screen view or both panes with the selected one outlined. A double-click
 * switches layouts, copying the selected pane's angles into slot 2 and back.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewCylinder2 extends RenderFisheyeBase {
	
	 int[] m_value = new int[3];
	 int[] m_flag = new int[3];
	 int[] m_stateMove = new int[3];
	boolean m_bEndDrag = false;
	
	float m_distY = 0;
	
	int m_nCurSplit = 0;
	boolean m_bFullScreen=false;
	
	float[] m_RxSplit = new float[3];
	float[] m_RySplit = new float[3];
	
	MyRect[] m_rcSplit = new MyRect[3];
	
	RenderTopViewCylinder2()
	{
		m_nDispMode = 3;
		
		for(int i = 0; i < 3;i++)
		{
			m_RxSplit[i]=150;
			// The initial yaws are 0, 180 and 360 degrees.
			m_RySplit[i]=180*(i);

			m_stateMove[i] = 0;
			m_value[i] = 0;
			m_flag[i] = 0;
		}
	}

	/**
	 * Draws slot 2 over the full square, outlined, with the live drag offset added to its yaw. It
	 * relies on onCreate having built m_rcSplit.
	 */
	public int DrawFullScreen()
	{

		if(m_stateMove[2] == 1)
		{
			Move(2, m_flag[2], m_value[2], moveStep);
		}
	
		m_Rx = m_RxSplit[2];
		m_Ry = m_RySplit[2] + m_distY;

		DrawFisheye(m_rcSplit[2].left, m_rcSplit[2].top, m_rcSplit[2].width, m_rcSplit[2].height, 0.2f,1, 1);
		
		return 0;
	}
	
	@Override
	public void onDrawFrame(GL10 gl, byte[] data, int width, int height) {
		UpdateFisheye(data, width, height);

		DragFisheye();
		MoveFisheye();
		CruiseFisheye();
		DownFisheye();
	    DoubleClickFisheye();
	    
	    if(m_bFullScreen)
	    {
	    	DrawFullScreen();
	    }
	    else
	    {
		    for(int j = 0; j < 2;j++)
		    {
		    	if(m_stateMove[j] == 1)
		    	{
		    		Move(j, m_flag[j], m_value[j], moveStep);
		    	}
		    }

		    int flag = 0;
		    int bSelected = 0;
		    float distY = 0.0f;
		    for(int i = 0; i < 2;i++)
		    {
		    	// Pane 0 is drawn with SDK flag 1 and pane 1 with flag 0. Only the selected pane
		    	// gets the outline and the live drag offset.
		    	if(i == 0)
		    		flag = 1;
		    	else 
		    		flag = 0;
		    	if(i == m_nCurSplit)
		    	{
		    		bSelected = 1;
		    		distY = m_distY;
		    	}
		    	else
		    	{
		    		bSelected = 0;
		    		distY = 0.0f;
		    	}
			    m_Rx = m_RxSplit[i];
				m_Ry = m_RySplit[i] + distY;
				
				DrawFisheye(m_rcSplit[i].left, m_rcSplit[i].top, m_rcSplit[i].width, m_rcSplit[i].height, 0.2f, flag,bSelected);
		    }
			
	    }
		
		return ;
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
		
		// Example: a 1080x1920 window gives W=540, H=960 and offset 420. Pane 0 is 1080x540 at
		// top+420, pane 1 is 1080x540 at top+960, and slot 2 is the 1080x1080 square covering
		// both.
		int W = m_nWndWidth/2;
		int H = m_nWndHeight/2;
		int nOffset = H - W;
		m_rcSplit[0] = new MyRect(m_left+0, top+nOffset+0, W*2, W); 
		m_rcSplit[1] = new MyRect(m_left+0, top+nOffset+0 + W, W*2, W); 
		m_rcSplit[2] = new MyRect(m_left+0, top+nOffset+0, W*2, W*2);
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
			   // The finished drag goes to slot 2 in full-screen mode, otherwise to the selected
			   // pane.
			   int nCurIndex = m_nCurSplit;
			   if(m_bFullScreen)
				   nCurIndex = 2;
		       m_RySplit[nCurIndex] += distanceH;
		       
		       if(m_RySplit[nCurIndex] < 0)
		    	   m_RySplit[nCurIndex] = m_RySplit[nCurIndex] % 360 + 360;
		       if(m_RySplit[nCurIndex] > 360)
		    	   m_RySplit[nCurIndex] %= 360;

		       m_distY = 0;

		       m_bEndDrag = false;
		   }
	}

	@Override
	public void onDown(float x, float y) {
		if(!m_bFullScreen)
		{
			// Flips the touch y so it is measured from the window's bottom edge before testing it
			// against the pane rectangles. A touch outside both panes keeps the current selection.
			float fy = m_nWndHeight - y-1;
			for(int i = 0; i < 2;i++)
			{
				if(m_rcSplit[i].IsIn((int)x, (int)fy))
				{
					m_nCurSplit = i;
					m_stateMove[m_nCurSplit] = 0;
					break;
				}
			}
		}
		else
			m_stateMove[2] = 0;
	}

	@Override
	public void onMove(int flag, int value) {
		int nCurIndex = m_nCurSplit;
		if(m_bFullScreen)
			   nCurIndex = 2;
		Move(nCurIndex, flag, value, moveStep);
		// Any fling direction is kept here: the stored flag and value are repeated every frame
		// until onDown hits this pane or onCruise(0) runs.
		m_stateMove[nCurIndex] = 1;
		m_flag[nCurIndex] = flag;
		m_value[nCurIndex] = value;
		
	}
	
	@Override
	public void onZoom(int value) {
		
	}

	@Override
	public void onDoubleClick(float x, float y) {
		if(m_bFullScreen)
		{
			m_bFullScreen = false;
			m_RxSplit[m_nCurSplit] = m_RxSplit[2];
			m_RySplit[m_nCurSplit] = m_RySplit[2];
		}
		else
		{
			m_bFullScreen = true;
			m_RxSplit[2] = m_RxSplit[m_nCurSplit];
			m_RySplit[2] = m_RySplit[m_nCurSplit];
		}
	}

	@Override
	public void onCruise(int bMoved) {
		// Starts or stops automatic motion on all three slots, each using its last stored flag and
		// value.
		for(int i = 0; i < 3; i++)
		{
			m_stateMove[i] = bMoved;
		}
	}
	public void Move(int nCurSplit, int flag, int value, float step)
	{
		   if(flag == 1)
		   {
			   if(value == 1)
			   {
				   m_RxSplit[nCurSplit] -= 2;
			   }
			   else
			   {
				   m_RxSplit[nCurSplit] += 2;
			   }
		   }
		   else 
		   {
			   if(value == 1)
			   {
				   m_RySplit[nCurSplit] -= step;
			   }
			   else
			   {
				   m_RySplit[nCurSplit] += step;
			   }
		   }
		   
		   // Angles outside 0..360 jump to the opposite end rather than wrapping by remainder.
		   if(m_RxSplit[nCurSplit] < 0)
			   m_RxSplit[nCurSplit] = 360;
		   if(m_RxSplit[nCurSplit] > 360)
			   m_RxSplit[nCurSplit] = 0;
			   if(m_RySplit[nCurSplit] > 360)
				   m_RySplit[nCurSplit] = 0;
			   if(m_RySplit[nCurSplit] < 0)
				   m_RySplit[nCurSplit] = 360;
	}

}
