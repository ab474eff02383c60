/*
 * Drives a native fisheye dewarping renderer from the p2ptransdk library and turns touch gestures
 * into view changes. Gesture code writes the static input fields (fling velocities, touch points,
 * pinch points, drag distances) and raises their flags. Once per frame, a subclass calls the
 * *Fisheye helpers. Each helper consumes its flag and forwards the input to an abstract hook such
 * as onMove or onZoom. The hooks change m_Rx, m_Ry, m_Rz and m_depth, which DrawFisheye hands to
 * the SDK. Setup runs InitFisheye and then CreateFisheye; each frame UpdateFisheye uploads the
 * image before drawing; teardown is DeleteFisheye and then ReleaseFisheye.
 */
package com.galranix.auvilink.network.fisheye.d3d;

import com.galranix.auvilink.utils.LogUtils;

import javax.microedition.khronos.opengles.GL10;

import p2ptran.sdk.ImageInfo;
import p2ptran.sdk.VariableInfo;
import p2ptran.sdk.p2ptransdk;

public abstract class RenderFisheyeBase {
	
	public static final float H_OFFSET_BASE = 1000.0F;
	public static final float SCALE_STEP = 0.1F;
	public static final float STEP_OFFSET = 5.0f;
	public static final float STEP_BASE_FAST = 200.0F;
	public static final float STEP_BASE_SLOW = 100.0F;
	
	public static float m_mode = 0;
	
	/**
	 * Static input fields are shared by every renderer instance. Each pending flag is cleared by
	 * the helper that consumes it, so a tap or pinch sample is delivered once.
	 */
	public static float  m_curOffsetX;
	public static float m_curOffsetY;

	
	public static boolean m_bUpdateFly   = false;
	public static float m_velocityX; 
	public static float m_velocityY; 
	/**
	 * Amount subtracted from the fling velocity each frame. MoveFisheye also lowers it by
	 * STEP_OFFSET per frame, so the deceleration weakens as the fling goes on.
	 */
	public static float m_scrollStep; 
	
	public static boolean m_bUpdateDown   = false;
	public static float m_nX; 
	public static float m_nY; 	
	
	public static boolean m_bUpdateDoubleClick   = false;
	public static float m_nDoubleX; 
	public static float m_nDoubleY; 
	
	public static boolean m_bUpdatDouble   = false;
	public static float m_nX1;
	public static float m_nY1;
	public static float m_nX2;
	public static float m_nY2;
	
	public static boolean m_bDrag = false;
	/**
	 * Raw drag distances; DragFisheye divides them by 10 before passing them to the hooks.
	 */
	public static float m_distanceH; 
	public static float m_distanceV; 
	public float moveStep = 0.3f;
	
	public int m_nWndWidth = 0;
	public int m_nWndHeight = 0;
	public int m_left = 0;
	public int m_top = 0;
	
	//fisheye 相关参数
	public int m_xEye = 0;
	public int m_yEye = 0;
	public int m_rEye = 0;
	/**
	 * Handle returned by p2ptransdk.create. A value of 0 means no view exists, which DeleteFisheye
	 * checks before deleting.
	 */
	public int m_hFisheye = 0; 
	/**
	 * Display mode passed to p2ptransdk.create, so subclasses set it before CreateFisheye runs.
	 */
	public int m_nDispMode = 0;
	public int m_nType = 0;
	public VariableInfo m_var = new VariableInfo();

	float m_Rx = 0;
	float m_Ry = 0;
	float m_Rz = 0;
	float m_depth = 0;
	float m_angle = 80;
	float m_RxCamera = 0;
	float m_RyCamera = 0;
	float m_RzCamera = 0;
	/**
	 * Pinch distance of the previous sample. A value of 0 means the next sample only sets a
	 * baseline.
	 */
	float m_baseValue=0;
	boolean m_bUpdateCruise=false;
	boolean m_bCruise = false;
	
	public int SetFisheye(int xEye,int yEye,int rEye)
	{
		m_xEye = xEye;
		m_yEye = yEye;
		m_rEye = rEye;
		return 0;
	}

	public int InitFisheye()
	{
		p2ptransdk.init(1);
		return 0;
	}
	
	public int ReleaseFisheye()
	{
		p2ptransdk.release();
		return 0;
	}
	
	/**
	 * Stores the window rectangle, creates the SDK view for m_nDispMode, then applies m_angle and
	 * the camera angles. Subclasses therefore set m_RxCamera..m_RzCamera first. The SDK's pan and
	 * zoom variables are read into m_var.
	 */
	public int CreateFisheye(GL10 gl,int left,int top,int width,int height)
	{
		m_left = left;
		m_top = top;
		m_nWndWidth = width;
		m_nWndHeight = height;
		
		//按显示模式创建显示窗口
		m_hFisheye = p2ptransdk.create(m_nDispMode);
		
		//设置视角
		p2ptransdk.setviewangle(m_hFisheye, m_angle);
		//设置位置
		p2ptransdk.setcamera(m_hFisheye, m_RxCamera, m_RyCamera, m_RzCamera);
		//获得平移、放大、缩小值
		p2ptransdk.getvariables(m_hFisheye, m_var);
		return 0;
	}
	
	public int DeleteFisheye()
	{
		if(m_hFisheye != 0)
		{
			p2ptransdk.delete(m_hFisheye);
		    m_hFisheye = 0;
		}
		return 0;
	}
	
	public int UpdateFisheye(byte[] yuv, int width, int height)
	{
		//把图像数据给opengl
		ImageInfo image = new ImageInfo();

		image.type = m_nType;
		image.xEye = m_xEye;
		image.yEye = m_yEye;
		image.rEye = m_rEye;
		image.nWidth = width;
		image.nHeight = height;
		//类型为0时每个像素占3个字节，行宽要*3
		if(m_nType==0)
			image.nWidthStep = width*3;
		else
			image.nWidthStep = width;

		p2ptransdk.updateimage(image,yuv);	
		return 0;

	}
	
	/**
	 * Sets the output window and crop rate, applies the current view angles and depth, draws, and
	 * outlines the window only when bSelected is 1.
	 */
	public int DrawFisheye(int L, int T, int W, int H, float cutRate,int flag, int bSelected)
	{
		p2ptransdk.setwin(m_hFisheye, L,  T,  W,  H, cutRate);
		
		p2ptransdk.setview(m_hFisheye, m_Rx, m_Ry, m_Rz, m_depth);
		
		//画图像
		p2ptransdk.drawimage(m_hFisheye,flag);
		if(bSelected == 1)
			p2ptransdk.drawframe(L, T, W, H);
		return 0;
	}
	
	public int MaskFisheye(float Rx, float Ry, float Rz, float depth)
	{
		p2ptransdk.setmask(m_hFisheye,Rx, Ry, Rz, depth);
		return 0;
	}
	
    public int EnableMaskFisheye(int bEnabled)
    {
    	p2ptransdk.enablemask(m_hFisheye,bEnabled);
    	return 0;
    }



    public int DoubleClickFisheye()
    {
    	if(m_bUpdateDoubleClick)
    	{
    		onDoubleClick(m_nDoubleX, m_nDoubleY);
    		m_bUpdateDoubleClick = false;
    	}
    	return 0;
    }

    public int DownFisheye()
    {
    	if(m_bUpdateDown)
    	{
    		onDown(m_nX, m_nY);
    		m_bUpdateDown = false;
    	}
    	return 0;
    }
    
    public int ScaleFisheye()
    {
    	if(m_bUpdatDouble)
    	{
    		float value =
    			(float)Math.sqrt((m_nX1-m_nX2)*(m_nX1-m_nX2)+(m_nY1-m_nY2)*(m_nY1-m_nY2));    //    sqrt(   (x1-x2)^2+(y1-y2)^2)
    		LogUtils.d("Fisheye", "value=" + value);
    		if(m_baseValue==0)
    		{
    			m_baseValue=value;
    		}
    		else 
    		{
    			// Compares with the previous sample, not with the pinch start. Example: 200 then
    			// 220 pixels gives ratio 1.1 and onZoom(1); equal distances zoom neither way.
    			// Depth is then clamped to 0..1 and the baseline moves to this sample.
    			float ratio = value/m_baseValue;
    			if(ratio > 1)
    			{
    				onZoom(1);
    			}
    			else if(ratio < 1)
    			{
    				onZoom(-1);
    			}
    			if(m_depth > 1)
    				m_depth = 1.0F;
    			if(m_depth < 0)
    				m_depth = 0;
    			m_baseValue=value;
    		}
    		m_bUpdatDouble = false;
    	}
    	
    	return 0;
    }
    
    public int CruiseFisheye()
    {
    	if(m_bUpdateCruise)
    	{
    		if(m_bCruise)
    			onCruise(1);
    		else
    			onCruise(0);
    		m_bUpdateCruise = false;
    	}
    	return 0;
    }
    
    /**
     * Decays the fling velocity along its dominant axis and emits one onMove per whole 1000 units
     * left. Example: velocityX 3500 with step 200 becomes 3300, giving three onMove(0, -1) calls,
     * and the step drops to 195. Positive X maps to value -1, negative X to 1, positive Y to 1,
     * negative Y to -1.
     */
    public int MoveFisheye()
    {
    	int flag = 0;
    	int value = 0;
    	int scale = 1000;
    	int count = 0;

    	if(Math.abs(m_velocityX) > Math.abs(m_velocityY))
    	{
    		if(m_velocityX > 0)
    		{
    			m_velocityX -= m_scrollStep;

    			// The fling ends once the velocity crosses zero or the step has fallen below 5.
    			if(m_velocityX < 0 || m_scrollStep / 1000.0f < 0.005f)        //两个判断，哪个先到以哪个为结束条件
    			{
    				m_velocityX = 0;
    			}
    			// The cast is applied before dividing, so this is integer division truncating
    			// toward zero.
    			count = (int)m_velocityX / scale;
    			flag = 0;
    			value = -1;
    		}
    		else if(m_velocityX < 0)
    		{
    			m_velocityX += m_scrollStep;

    			if(m_velocityX > 0 || m_scrollStep / 1000.0f < 0.005f)   //两个判断，哪个先到以哪个为结束条件
    			{
    				m_velocityX = 0;
    			}
    			count = (int)(-m_velocityX) / scale;
    			flag = 0;
    			value = 1;
    		}
    	}
    	else
    	{
    		if(m_velocityY > 0)
    		{
    			m_velocityY -= m_scrollStep;

    			if(m_velocityY < 0 || m_scrollStep / 1000.0f < 0.005f) //两个判断，哪个先到以哪个为结束条件
    			{
    				m_velocityY = 0;
    			}
    			count = (int)m_velocityY / scale;
    			flag = 1;
    			value = 1;
    		}
    		else if(m_velocityY < 0)
    		{
    			m_velocityY += m_scrollStep;

    			if(m_velocityY > 0 || m_scrollStep / 1000.0f < 0.005f)        //两个判断，哪个先到以哪个为结束条件
    			{
    				m_velocityY = 0;
    			}
    			count = (int)(-m_velocityY) / scale;
    			flag = 1;
    			value = -1;
    		}
    	}

    	for(int i = 0; i < count; i++)
    	{
    		onMove(flag, value); 
    	}
    	// The step is lowered only while it is positive.
    	if(m_scrollStep > 0)
    		m_scrollStep -= STEP_OFFSET;
    	
    	return 0;
    }
	
	public int Snapshot(String bitName)
	{
		return 0;
	}
	
	public abstract void onDrawFrame(GL10 gl, byte[] data, int width, int height);
	public abstract void onDelete();
	
	public abstract void onCreate(GL10 gl, int left, int top, int width, int height);
	
	public abstract void onDrag(float distanceH, float distanceV);
	public abstract void onEndDrag(float distanceH, float distanceV);
	public abstract void onDown(float x, float y);
	/*
     * flag:   =0, h;     =1,  v
     * value:   =1, add;   =-1, minus;
     */
	public abstract void onMove(int flag, int value);
	/*
	 * value: =1, plus;   =-1, minus;
	 */
	public abstract void onZoom(int value);
	
	public abstract void onDoubleClick(float x, float y);
	/*
	 *  bMoved=0: stop;   =1: move 
	 */
	public abstract void onCruise(int bMoved);
	
    /**
     * Clears the fling, the pinch baseline and pending tap flags. Drag state and a pending pinch
     * sample are left as they are.
     */
    public int Reset()
    {

    	m_velocityX = 0.0f;
    	m_velocityY = 0.0f;
    	m_scrollStep = 0.0f;
    	m_baseValue = 0.0F;
    	m_bUpdateDoubleClick = false;
    	m_bUpdateDown = false;
    	return 0;
    }
    
    /**
     * Runs every frame. While a drag is active, it reports the distance divided by 10 through
     * onDrag; otherwise it calls onEndDrag, so subclasses must make onEndDrag act only once per
     * drag.
     */
    public int DragFisheye()
    {
    	if(!m_bDrag)
    	{
    		onEndDrag(m_distanceH / 10.0f, m_distanceV / 10.0f);
    	}
    	else
    	{
    		onDrag(m_distanceH / 10.0f, m_distanceV / 10.0f);
    	}
    	
    	return 0;
    }
}
