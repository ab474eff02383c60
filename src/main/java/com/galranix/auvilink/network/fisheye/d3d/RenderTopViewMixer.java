/*
 * Renders each video frame as a split layout: a large pane 0, two small panes 1 and 2, and a strip
 * pane 3 drawn through its own p2ptransdk handle, or one full-screen pane 4 instead. Each pane's
 * view angles live in m_RxSplit, m_RySplit and m_RzSplit. The touch callbacks change those angles,
 * the selection m_nCurSplit and the drag offsets, and onDrawFrame applies them every frame.
 * onCreate must run before drawing because it builds m_rcSplit and the handle, and onDelete frees
 * that handle.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import javax.microedition.khronos.opengles.GL10;

import p2ptran.sdk.p2ptransdk;

public class RenderTopViewMixer extends RenderFisheyeBase
{
	/**
	 * Per-pane state indexed 0 to 4, where 4 is full screen: m_flag and m_value hold the last
	 * onMove direction, and m_stateMove set to 1 makes onDrawFrame repeat that move every frame.
	 */
	int	m_value[] =new int[5];
	int	m_flag[] = new int[5];
	int	m_stateMove[]=new int[5];
	/**
	 * Handle from p2ptransdk.create, used only for pane 3; zero means none is held, which onDelete
	 * checks before freeing it.
	 */
	public int	m_hFisheye=0;
	int	m_nCurSplit=0;
	boolean m_bFullScreen=false;
	float m_depthFull=0;
	float	m_RxSplit[]=new float[5];
	float	m_RySplit[]=new float[5];
	float m_RzSplit[]=new float[5];
	MyRect m_rcSplit[]=new MyRect[5];
	boolean m_bEndDrag=false;
	/**
	 * Drag distances shown on the selected pane while a drag is in progress; onEndDrag folds them
	 * into that pane's angles and zeros them.
	 */
	float m_distH=0;
	float m_distV=0;

        RenderTopViewMixer()
        {
        	m_nDispMode=4;
        }

	public int DrawFullScreen()
	{
		// The live drag offset is added here but not stored, so the full-screen view follows the
		// finger without changing m_RxSplit[4] until onEndDrag.
		m_Rx=m_RxSplit[4]+m_distV;
	    	m_Ry=m_RySplit[4];
	    	m_Rz=m_RzSplit[4]+m_distH;
	    	m_depth=m_depthFull;
	    	if (m_stateMove[4]==1)
	    		Move(4,m_flag[4], m_value[4],1);
		DrawFisheye(m_rcSplit[4].left,m_rcSplit[4].top,m_rcSplit[4].width,m_rcSplit[4].height,0,1,1);
		return 0;
	}

	public int DrawSplit(int nIndex,int flag)
	{
		int bSelected=0;
		// Pane 0 is never highlighted, even when it is the current selection.
		if (m_nCurSplit==nIndex && m_nCurSplit!=0)
			bSelected=1;
		DrawFisheye(m_rcSplit[nIndex].left,m_rcSplit[nIndex].top,m_rcSplit[nIndex].width,m_rcSplit[nIndex].height,0,flag,bSelected);
		return 0;
	}

        /**
         * Draws pane 3 through the separate p2ptransdk handle with its own window and cut rate,
         * then frames its rectangle when pane 3 is selected.
         */
        public int DrawFisheye1(float Rx,float Ry,float Rz,float depth,int L,int T,int W,int H,float cutRate)
        {
    		int bSelected=0;
    		if (m_nCurSplit==3)
    			bSelected=1;
    		p2ptransdk.setwin(m_hFisheye,L,T,W,H,cutRate);
    		p2ptransdk.setview(m_hFisheye,Rx,Ry,Rz,m_depth);
    		p2ptransdk.drawimage(m_hFisheye,0);
    		if (bSelected==1)
    			p2ptransdk.drawframe(L,T,W,H);
    		return 0;
        }

	public void onDrawFrame(GL10 gl,byte[] yuv,int w,int h)
	{
		UpdateFisheye(yuv,w,h);
		ScaleFisheye();
		DragFisheye();
		MoveFisheye();
		CruiseFisheye();
		DownFisheye();
		DoubleClickFisheye();

	    	if (m_bFullScreen)
	    		DrawFullScreen();
	    	else
	    	{
			// Only panes 1 to 3 run continuous motion here, since onMove never starts it for pane
			// 0.
			for (int i=0;i<4;i++)
			{
				if ((i==1 || i==2 || i==3) && m_stateMove[i]==1)
		    		Move(i,m_flag[i], m_value[i],moveStep);
			}
		    	m_Rx=m_RxSplit[0];
		    	m_Ry=m_RySplit[0];
		    	m_Rz=m_RzSplit[0];
		    	m_depth=1.0f;
    		        // The large pane is drawn with a mask placed at the selected small pane's
    		        // angles, and the mask is switched off again before the small panes are drawn.
    		        if (m_nCurSplit==1 || m_nCurSplit==2)
    		        {
        		    	MaskFisheye(m_RxSplit[m_nCurSplit],m_RzSplit[m_nCurSplit],0,0);
        		    	EnableMaskFisheye(1);
    		        }
    			DrawSplit(0,1);

        		if (m_nCurSplit==1)
        		{
        			m_Rx=m_RxSplit[1]+m_distV;
        			m_Ry=m_RySplit[1];
        			m_Rz=m_RzSplit[1]+m_distH;
        		}
        		else
        		{
        			m_Rx=m_RxSplit[1];
        			m_Ry=m_RySplit[1];
        			m_Rz=m_RzSplit[1];
        		}
        		m_depth=0;
        		EnableMaskFisheye(0);
    			DrawSplit(1,0);

    			if (m_nCurSplit==2)
    			{
    				m_Rx=m_RxSplit[2]+m_distV;
    				m_Ry=m_RySplit[2];
    				m_Rz=m_RzSplit[2]+m_distH;
    			}
    			else
    			{
    				m_Rx=m_RxSplit[2];
    				m_Ry=m_RySplit[2];
    				m_Rz=m_RzSplit[2];
    			}
        		m_depth=0;
        		EnableMaskFisheye(0);
    			DrawSplit(2,0);

    			if (m_nCurSplit==3)
    			{
    				float angle=m_RzSplit[3]+m_distH;
    				// Pane 3's pan angle is passed in the second angle slot, with the first fixed
    				// at 0.
    				DrawFisheye1(0,angle,0,0,
    					m_rcSplit[3].left,m_rcSplit[3].top,m_rcSplit[3].width,m_rcSplit[3].height,0.2f);
    			}
    			else
    				DrawFisheye1(0,m_RzSplit[3],0,0,
    					m_rcSplit[3].left,m_rcSplit[3].top,m_rcSplit[3].width,m_rcSplit[3].height,0.2f);
	    	}
	}

	public void onDelete()
	{
		if (m_hFisheye!=0)
		{
			p2ptransdk.delete(m_hFisheye);
			// Zeroing the handle after delete keeps a second onDelete from freeing it again.
			m_hFisheye=0;
		}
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

		m_hFisheye=p2ptransdk.create(3);
		p2ptransdk.setcamera(m_hFisheye,0,180,0);
		// Layout traced for a 900x1600 window: w is 300 and y is 350, which centres a 900-wide
		// square; pane 3 is the 900x300 strip at y, pane 0 the 600x600 block below it, panes 1 and
		// 2 the 300x300 squares stacked to its right, and pane 4 the whole 900x900 square.
		int w=m_nWndWidth/3;
		int h=m_nWndHeight/3;
		int y=m_nWndHeight/2-m_nWndWidth/2;
		m_rcSplit[0]=new MyRect(m_left+0,y+0+m_top+w,w*2,w*2);
		m_rcSplit[1]=new MyRect(m_left+w*2,w+y+m_top,w,w);
		m_rcSplit[2]=new MyRect(m_left+w*2,w*2+y+m_top,w,w);
		m_rcSplit[3]=new MyRect(m_left+0,y+0+m_top,w*3,w);
		m_rcSplit[4]=new MyRect(m_left+0,y+0+m_top,w*3,w*3);
		// Panes 0 and 4 start at Rx 90; panes 1 and 2 start at Rx 140, with Rz 0 and 180
		// respectively.
		m_RxSplit[0]=90;
		m_RySplit[0]=0;
		m_RzSplit[0]=0;
		m_RxSplit[1]=140;
		m_RySplit[1]=0;
		m_RzSplit[1]=0;
		m_RxSplit[2]=140;
		m_RySplit[2]=0;
		m_RzSplit[2]=180;
		m_RxSplit[3]=0;
		m_RySplit[3]=0;
		m_RzSplit[3]=0;
		m_RxSplit[4]=90;
		m_RySplit[4]=0;
		m_RzSplit[4]=0;
	}

	public void onCruise(int bMoved)
	{
		// Because m_flag and m_value default to 0, cruising a pane that never got onMove pans it
		// by +moveStep per frame.
		for (int i=0;i<5;i++)
			m_stateMove[i]=bMoved;
	}

	public void onDown(float x,float y)
	{
		if (!m_bFullScreen)
		{
			// Flips the vertical axis so rows count from the bottom: with a height of 1600, a
			// touch at y 100 becomes 1499.
			y=m_nWndHeight-y-1;
			// Only panes 0 to 3 are hit-tested and the first containing rectangle wins; a touch
			// outside every pane keeps the current selection.
			for (int i=0;i<4;i++)
			{
		    		if (m_rcSplit[i].IsIn((int)x, (int)y))
		    		{
		    			m_nCurSplit=i;
		    		    	m_stateMove[ m_nCurSplit]=0;
		    			break;
		    		}
			}
	    	}
		else
		{
			m_stateMove[4]=0;
		}
	}

	public void onDoubleClick(float x,float y)
	{
		// Leaving full screen copies the angles back to the pane it was entered from, so changes
		// made in full screen persist.
		if (m_bFullScreen)
		{
			m_bFullScreen=false;
			m_RxSplit[m_nCurSplit]=m_RxSplit[4];
			m_RySplit[m_nCurSplit]=m_RySplit[4];
			m_RzSplit[m_nCurSplit]=m_RzSplit[4];
		}
		else
		{
		    	// Only panes 1 and 2 can be enlarged, and the full-screen zoom restarts at depth
		    	// 0.
		    	if (m_nCurSplit==1 || m_nCurSplit==2)
		    	{
		    		m_bFullScreen=true;
		    		m_RxSplit[4]=m_RxSplit[m_nCurSplit];
				m_RySplit[4]=m_RySplit[m_nCurSplit];
				m_RzSplit[4]=m_RzSplit[m_nCurSplit];
				m_depthFull=0;
		    	}
		}
	}

	public void onEndDrag(float distanceH,float distanceV)
	{
		if (m_bEndDrag)
		{
			int nCurSel=m_nCurSplit;
			if (m_bFullScreen)
				nCurSel=4;
			// Pane 0 cannot be dragged, so its drag is discarded.
			if (nCurSel==0)
			{
				m_distH=0;
				m_distV=0;
				m_bEndDrag=false;
				return;
			}
	    		m_RxSplit[nCurSel]+=distanceV;
	        	// Tilt is held between 90 and fRxMax.
	        	if (m_RxSplit[nCurSel]<90)
	        		m_RxSplit[nCurSel]=90;
	        	if (m_RxSplit[nCurSel]>m_var.fRxMax)
	        		m_RxSplit[nCurSel]=m_var.fRxMax;
	        	m_RzSplit[nCurSel]+=distanceH;
	        	// Rz wraps modulo 360: 358 plus 5 gives 3.
	        	if (m_RzSplit[nCurSel]>360)
	        		m_RzSplit[nCurSel] %=360;
	        	if (m_RzSplit[nCurSel]<0)
	        		m_RzSplit[nCurSel] =m_RzSplit[nCurSel]%360+360;
	        	m_distH=0;
	        	m_distV=0;
	        	m_bEndDrag=false;
	        }
	}

	public void onDrag(float distanceH,float distanceV)
	{
		m_distH=distanceH;
		m_distV=distanceV;
		m_bEndDrag=true;
	}

	/**
	 * Applies one step to a pane: flag 1 tilts Rx by a fixed 2 whatever the step, otherwise Rz
	 * pans by step, with value 1 lowering Rz. Pan wraps by snapping rather than modulo: 359 plus a
	 * step of 4 gives 363, which becomes 0.
	 */
	public void Move(int nCurSplit,int flag, int value,float step)
	{
		if (flag==1)
		{
			if (value==1)
				m_RxSplit[nCurSplit]+=2;
			else
			    	m_RxSplit[nCurSplit] -= 2;
		}
		else
		{
			if (value==1)
				m_RzSplit[nCurSplit] -= step;
			else
				m_RzSplit[nCurSplit] += step;
		}
		if (m_RxSplit[nCurSplit]<90)
		    	m_RxSplit[nCurSplit] =90;
		if (m_RxSplit[nCurSplit]>m_var.fRxMax)
		    	m_RxSplit[nCurSplit] =m_var.fRxMax;
		if (m_RzSplit[nCurSplit]>360)
			m_RzSplit[nCurSplit] =0;
		if (m_RzSplit[nCurSplit]<0)
			m_RzSplit[nCurSplit] =360;
	}

	public void onMove(int flag, int value)
	{
		int nCurSplit;
		if (m_bFullScreen)
			nCurSplit=4;
		else
			nCurSplit=m_nCurSplit;
		// Pane 0 never moves or starts continuous motion.
		if (nCurSplit!=0)
		{
			Move(nCurSplit,flag,value,moveStep);
		    	m_stateMove[nCurSplit]=1;
		    	m_flag[nCurSplit]=flag;
		    	m_value[nCurSplit]=value;
		}
	}

	public void onZoom(int value)
	{
		// Value 1 lowers depth, and 0.04 per call covers the 0 to 1 range in 25 calls; only the
		// full-screen view reads this depth.
		if (value==1)
	    	m_depthFull-=0.04f;
	    else
	    	m_depthFull+=0.04f;
	    if (m_depthFull>1.0f)
	    	m_depthFull=1.0f;
	    if (m_depthFull<0.0f)
	    	m_depthFull=0.0f;
	}
}
