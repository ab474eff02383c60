/*
 * Renders one fisheye picture as four square views in a 2x2 grid, or as one enlarged view. Each of
 * five slots keeps its own rotation (Rx, Ry, Rz) and depth: slots 0–3 are the grid cells and slot
 * 4 is the full-screen view. Touch handlers pick the current cell, nudge or auto-move its angles,
 * zoom its depth, and hold a live drag offset that onEndDrag folds into the stored angles. Each
 * frame, onDrawFrame runs the base-class update steps and advances any auto-moving slots. It then
 * loads each slot's values into m_Rx/m_Ry/m_Rz/m_depth just before that slot's DrawFisheye call.
 * onCreate must run before onDrawFrame or a grid-mode onDown, because the cell rectangles are
 * built there.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

public class RenderTopViewSphere4 extends RenderFisheyeBase
{
	/**
	 * Per-slot auto-move state: while m_stateMove is 1, each frame calls Move with that slot's
	 * stored m_flag (1 tilts Rx, otherwise turns Rz) and m_value (the direction).
	 */
	int[] m_value = new int[5];
	int[] m_flag = new int[5];
	int[] m_stateMove = new int[5];
	int m_nCurSplit = 0;
	boolean m_bFullScreen = false; 
	/**
	 * Index 4 is left at zero by the constructor; onDoubleClick fills it from the current cell
	 * before full screen is shown.
	 */
	float[] m_RxSplit = new float[5];
	float[] m_RySplit = new float[5];
	float[] m_RzSplit = new float[5];
	float[] m_depthSplit = new float[5]; 
	MyRect[] m_rcSplit = new MyRect[5];

	/**
	 * Set by onDrag, so onEndDrag commits offsets only when a drag actually happened.
	 */
	boolean m_bEndDrag = false;
	float m_distX = 0, m_distZ = 0;
	
	RenderTopViewSphere4()
	{
		super();
		m_nDispMode = 4;

		for(int i=0; i<4; ++i)
		{
			m_RxSplit[i] = 140.0f;
			m_RySplit[i] = 0.0f;
			// All cells start at the same tilt but face 0, 90, 180 and 270 degrees around Rz.
			m_RzSplit[i] = 90.0f*i; 
			m_depthSplit[i] = 0.0f;
			m_stateMove[i] = 0;
			m_value[i] = 0;
			m_flag[i] = 0;
		}
	}
	
	/**
	 * The drag offsets go only into the shared render angles for this call, so the stored slot
	 * angles stay unchanged until onEndDrag commits them.
	 */
	public void DrawSplit(int nIndex, int x, int y, int w, int h, float nDistX, float nDistZ, int bFront, int bSelected)
	{	
		//改为只加旋转量，任何时候改变Rx,Rz, 还是改变了m_RxSplit, m_RzSplit,否则随着不停的转动，R*的值会非常大。
		m_Rx = m_RxSplit[nIndex] + nDistX;
		m_Ry = m_RySplit[nIndex];// 不进行上下移动
		m_Rz = m_RzSplit[nIndex] + nDistZ;
		
		m_depth = m_depthSplit[nIndex];
		
		DrawFisheye(x, y, w, h, 0.0f,  bFront, bSelected);
	}
	
	public int DrawFullScreen()
	{
		m_Rx = m_RxSplit[4] + m_distX;
		m_Ry = m_RySplit[4];// 不进行上下移动
		m_Rz = m_RzSplit[4] + m_distZ;
		
		m_depth = m_depthSplit[4];
		
		// Full-screen auto-move runs here because the per-cell loop in onDrawFrame is skipped in
		// this mode.
		if(m_stateMove[4] == 1)
			Move(4, m_flag[4], m_value[4], moveStep);
		
		DrawFisheye(m_rcSplit[4].left, m_rcSplit[4].top, m_rcSplit[4].width, m_rcSplit[4].height, 0.0f,  1, 1);
		return 0;
	}
	
	public void onDrawFrame(GL10 gl, byte[] yuv, int yw, int yh)
	{
		//设置Fisheye的 UV
		UpdateFisheye(yuv, yw, yh);
		//DragFisheye移动
		DragFisheye();
		DownFisheye();
		//设置m_depth
		ScaleFisheye();
		//移动FisheyeUV
		MoveFisheye();
		//自动巡航UV
		CruiseFisheye();
		DoubleClickFisheye();
		if(m_bFullScreen)
		{
			DrawFullScreen();
		}
		else
		{
			for(int i=0; i<4; ++i)
			{
				// Auto-move is applied to every cell before any cell is drawn, so each cell shows
				// this frame's updated angles.
				if(m_stateMove[i] == 1)
					Move(i, m_flag[i], m_value[i], moveStep);
			}
	
			for(int i=0; i<4; ++i)
			{
				int bFront = 0;
				// Only cell 0 is drawn with bFront set to 1; the selected cell alone gets
				// bSelected 1 and the drag offsets.
				if(i==0)
					bFront = 1;
				//只有当前选中的分屏加上拖动量
				float dx = 0, dz = 0;
				int bSelected = 0;
				if(i == m_nCurSplit)
				{
					dx = m_distX;
					dz = m_distZ;
					bSelected = 1;
				}
				DrawSplit(i, m_rcSplit[i].left, m_rcSplit[i].top, m_rcSplit[i].width, m_rcSplit[i].height, 
						dx, dz, bFront, bSelected);
			}
		}	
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
		
		final int nWidthOneFive = m_nWndWidth / 2;
		final int nHeightOneFive = m_nWndHeight/ 2 ;
		// Cells are squares of half the window width, centred vertically. For a 1080x1920 window
		// the side is 540 and nTopOffset is 960-540=420, so cells 2 and 3 start 960 below m_top
		// and slot 4 is 1080x1080 starting at 420.
		final int nTopOffset = nHeightOneFive - nWidthOneFive;
		//2x2 分屏，每个分屏是宽度一半的正方形，[4]为全屏
		m_rcSplit[0] = new MyRect(m_left + 0, nTopOffset +  + 0 + m_top, nWidthOneFive, nWidthOneFive);
		m_rcSplit[1] = new MyRect(m_left + nWidthOneFive, nTopOffset + 0  + m_top, nWidthOneFive, nWidthOneFive);
		m_rcSplit[2] = new MyRect(m_left + 0, nWidthOneFive + nTopOffset + m_top, nWidthOneFive, nWidthOneFive);
		m_rcSplit[3] = new MyRect(m_left + nWidthOneFive, nWidthOneFive + nTopOffset + m_top, nWidthOneFive, nWidthOneFive);
		m_rcSplit[4] = new MyRect(m_left + 0, nTopOffset + 0 + m_top, nWidthOneFive*2, nWidthOneFive*2);
	}
	
	public void onDown(float x, float y)
	{
		if(!m_bFullScreen)
		{
			// Flips y so it counts from the bottom edge before hit-testing the cells; a touch
			// outside every cell leaves the selection unchanged.
			y = m_nWndHeight - y - 1;
			for(int i=0; i<4; ++i)
			{
				if(m_rcSplit[i].IsIn((int)x, (int)y))
				{
					m_nCurSplit = i;
					m_stateMove[m_nCurSplit] = 0;		//设置状态，否则Down以后就自动移动了
					return;
				}
			}
		}
		else
		{
			// In full screen, any touch stops only slot 4's auto-move.
			m_stateMove[4] = 0;
		}
	}
	
	public void onCruise(int bMoved)
	{
		// Starts or stops auto-move for all five slots at once, using each slot's last stored flag
		// and value.
		for(int i=0; i<5; ++i)
		{
			m_stateMove[i] = bMoved;
		}
	}
	
	public void Move(int nCurSplit, int flag, int value, float step)
	{
		if(flag == 1)
		{
			if(value == 1)
				m_RxSplit[nCurSplit] += 2.0f;
			else
				m_RxSplit[nCurSplit] -= 2.0f;
		}
		else
		{
			if(value == 1)
				m_RzSplit[nCurSplit] -= step;	
			else
				m_RzSplit[nCurSplit] += step;
		}
		
		// Rx is clamped to 90..fRxMax, while Rz wraps: 358+4 gives 362, which resets to 0, and 2-4
		// gives -2, which resets to 360.
		if(m_RxSplit[nCurSplit] < 90)
			m_RxSplit[nCurSplit] = 90;		
		if(m_RxSplit[nCurSplit] > m_var.fRxMax)
			m_RxSplit[nCurSplit]  = m_var.fRxMax;		
		
		if(m_RzSplit[nCurSplit]  > 360)
			m_RzSplit[nCurSplit]  = 0;
		if(m_RzSplit[nCurSplit]  < 0)
			m_RzSplit[nCurSplit]  = 360;	
	}
	
	public void onMove(int flag, int value)
	{
		int nCurSplit;
		if(m_bFullScreen)
		{
			nCurSplit = 4;
		}
		else
		{
			nCurSplit = m_nCurSplit;
		}
		// Takes one immediate 4-degree step, then stores the flag and value so later frames keep
		// moving by moveStep until onDown or onCruise clears the state.
		Move(nCurSplit, flag, value, 4.0f);
		m_stateMove[nCurSplit] = 1;
		m_flag[nCurSplit] = flag;
		m_value[nCurSplit] = value;
	}
	
	public void onDoubleClick(float x, float y)
	{
		//进入/退出大场景
		if(m_bFullScreen)
		{
			//退出大场景
			m_bFullScreen = false;	
			
			// Leaving full screen copies the enlarged view's angles and depth back, so changes
			// made there persist in the selected cell.
			m_RxSplit[m_nCurSplit] = m_RxSplit[4];
			m_RySplit[m_nCurSplit] = m_RySplit[4];
			m_RzSplit[m_nCurSplit] = m_RzSplit[4];
			m_depthSplit[m_nCurSplit] = m_depthSplit[4];
		}
		else
		{
			//进入大场景
			m_bFullScreen = true;
			
			//需要复制n位置的信息到Full
			m_RxSplit[4] = m_RxSplit[m_nCurSplit];
			m_RySplit[4] = m_RySplit[m_nCurSplit];
			m_RzSplit[4] = m_RzSplit[m_nCurSplit];
			m_depthSplit[4] = m_depthSplit[m_nCurSplit];
		}
	}
		
	/**
	 * Acts only after onDrag. The offsets become permanent, Rx clamped like Move and Rz wrapped
	 * modulo 360, and are reset so they are not added twice.
	 */
	public void onEndDrag(float distanceH, float distanceV)
	{
		if(m_bEndDrag)
		{
			int nCurSel = m_nCurSplit;
			if(m_bFullScreen)
				nCurSel = 4;
			m_RxSplit[nCurSel] += distanceV;
			if(m_RxSplit[nCurSel] < 90)
				m_RxSplit[nCurSel] = 90;
			if(m_RxSplit[nCurSel] > m_var.fRxMax)
				m_RxSplit[nCurSel] = m_var.fRxMax;
			m_RzSplit[nCurSel] += distanceH;
			// Example: Rz 350 plus a drag of 30 gives 380, which is reduced to 20; 10 minus 40
			// gives -30, which -30 % 360 + 360 turns into 330.
			if(m_RzSplit[nCurSel] > 360)
				m_RzSplit[nCurSel] %= 360;
			if(m_RzSplit[nCurSel] < 0)
				m_RzSplit[nCurSel] = m_RzSplit[nCurSel] % 360 + 360;
			m_distZ = 0;
			m_distX = 0;
			m_bEndDrag = false;
		}
	}

	public void onDrag(float distanceH, float distanceV)
	{
		m_distZ = distanceH;
		m_distX = distanceV;
		m_bEndDrag = true;
	}
	public void onZoom(int value)
	{	
		int nCurSplit;
		if(m_bFullScreen)
		{
			nCurSplit = 4;
		}
		else
		{
			nCurSplit = m_nCurSplit;
		}
		// A value of 1 lowers depth and any other value raises it; the result is clamped to 0..1,
		// so 0.02 minus 0.04 becomes 0.
		if(value == 1)
			m_depthSplit[nCurSplit] -= 0.04f;
		else
			m_depthSplit[nCurSplit] += 0.04f;
		
		if(m_depthSplit[nCurSplit] >1)
			m_depthSplit[nCurSplit] = 1;
		if(m_depthSplit[nCurSplit] < 0)
			m_depthSplit[nCurSplit]= 0;
	}
}
