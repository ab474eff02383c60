/*
 * Shows planar YUV 4:2:0 video frames (a Y plane, then a quarter-size U plane, then a V plane)
 * with OpenGL ES 2.0, and saves the current frame as a JPEG. A producer thread hands frames to
 * SetYUV, which copies them into the static m_yuv buffer. On the GL thread, onDrawFrame calls
 * LoadYUV to move that frame into m_yuvUsed, uploads the three planes as luminance textures, and
 * draws a quad whose fragment shader converts the colour to RGB. Reset, AddScale and
 * AddCenterOffset set zoom and pan state, which AdjustRect turns into a viewport rectangle. The
 * static buffers are shared by every instance, and the lock on this guards both the frame handoff
 * and the snapshots taken by imageShort and saveImg.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.HttpDeviceImageBean;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.utils.BitMapUtils;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.SDcardUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for a GLSurfaceView; GLSurfaceView calls the three overridden callbacks on its GL
 * thread.
 */
public class OpenGLRender implements GLSurfaceView.Renderer {
	  
	    /**
	     * A single direct buffer is reused for every texture upload, so each plane must be copied
	     * into it just before its own glTexImage2D call.
	     */
	    private static ByteBuffer m_byteBuffer;        //用于缓冲渲染数据  
	    
	    private int m_program = 0;                //OpenGL程序句柄  
	    
	    private FloatBuffer m_bufSquareVertices;    //顶点坐标缓冲  
	    private FloatBuffer m_bufCoordVertices;        //片段坐标缓冲  
	    private int m_textureY;                    //Y纹理句柄  
	    private int m_textureU;                    //U纹理句柄  
	    private int m_textureV;                    //V纹理句柄  
	    /**
	     * A nonzero value means a frame is waiting in m_yuv that LoadYUV has not taken yet;
	     * LoadYUV sets it back to 0.
	     */
	    private int m_nWidth = 0;                //图片宽度  
	    private int m_nHeight = 0;                //图片高度  
	    /**
	     * Size of the frame held in m_yuvUsed; it stays 0 until the first LoadYUV, and the
	     * drawing, pan and snapshot paths test for that.
	     */
	    private int m_nWidthUsed = 0;            //图片宽度  
	    private int m_nHeightUsed = 0;            //图片高度  
	    
	    /**
	     * Frames counted since m_nLastTime, for the once-a-second frame-rate log in onDrawFrame.
	     */
	    private int m_nCount = 0;
	    private long m_nLastTime = 0;  
	    
	    private int m_nWndWidth = 0;            //窗口大小  
	    private int m_nWndHeight = 0;  
	    /**
	     * 0 picks the fill case and 1 the fit case in AdjustRect; any other value leaves the
	     * viewport as the whole window.
	     */
	    private int m_nDispMode = 0;        //大小适应   
	    /**
	     * Pan in window pixels; AdjustRect adds the x offset to the rectangle and subtracts the y
	     * offset.
	     */
	    private int m_xCenterOffset = 0;    
	    private int m_yCenterOffset = 0;
	    private float m_CurrentScale = 1.0f;            //当前的缩放倍数
	    private float m_CurrentMaxScale = 5;               //最大缩放倍数  
	    
	    /**
	     * Static, so every renderer instance writes into the same pending-frame array.
	     */
	    static byte[] m_yuv = null;            //原始YUV数据  
	    private static byte[] m_yuvUsed = null;        //用于渲染的YUV数据  
	    /**
	     * Scratch int array passed with the frame to BitMapUtils.createMyBitmap when a snapshot is
	     * made.
	     */
	    private static int[] m_rgbUsed  = null;
	    
	    private HttpDeviceImageBean deviceImageBean;
	    private Context mContext;
	    
	    /**
	     * A full clip-space quad in triangle-strip order, fed to attribute 0 ("position").
	     */
	    final float[] m_squareVertices = {      // in counterclockwise order:  
	            -1.0f, -1.0f,                   // bottom left  
	            1.0f, -1.0f,                    // bottom right  
	            -1.0f, 1.0f,                    // top left  
	            1.0f, 1.0f,                     // top right  
	    };  
	    
	    /**
	     * Texture v is 1 at the bottom vertices and 0 at the top, so the first row of the frame
	     * shows at the top of the quad.
	     */
	    final float[] m_coordVertices = {0.0f, 1.0f,
	            1.0f, 1.0f,
	            0.0f, 0.0f,
	            1.0f, 0.0f
	    };  
	  
	    public OpenGLRender(int nDisplayMode, Context context) { 

	        // The buffers are static, so only the first instance allocates them and later
	        // instances reuse the same memory.
	        if (null == m_byteBuffer) {  
	            m_byteBuffer =  ByteBuffer.allocateDirect (4718592);
	        }  
	        if (null == m_yuv) {  
	            m_yuv = new byte[4718592];  
	        }  
	        if (null == m_yuvUsed) {  
	            m_yuvUsed = new byte[4718592];  
	        }  
	        if (null == m_rgbUsed) {  
	        	m_rgbUsed = new int[3145728]; 
	        } 
	        m_nDispMode = nDisplayMode;  
	        mContext  = context;
	        
	    }  
	  
	    //设置YUV渲染数据  
	    public int SetYUV(byte[] yuv, int nWidth, int nHeight) {  
	  
	        synchronized (this) {  
	            // A new frame is copied only after LoadYUV has taken the previous one; until then,
	            // incoming frames are dropped. The caller always gets 0.
	            if ((m_nWidth <= 0)) {  
	                // Size of a 4:2:0 frame: the Y plane plus two quarter planes, for example
	                // 640x480 gives 307200 + 2*76800 = 460800 bytes.
	                int nlen = nWidth * nHeight * 3 / 2;  
	                System.arraycopy(yuv, 0, m_yuv, 0, nlen);  
	                m_nWidth = nWidth;  
	                m_nHeight = nHeight;  
	            }  
	        }  
	        return 0;  
	    }  
	  
	    //重置缩放倍数和中心偏移  
	    public int Reset() {
	        m_CurrentScale = 1.0f;
	        m_xCenterOffset = 0;
	        m_yCenterOffset = 0;
	        return 0;
	    }  


	   //往中心点增量  
	    public int AddCenterOffset(int xOffset, int yOffset){
	    	// Before any frame has been drawn, there is no picture size to clamp against, so the
	    	// offset is taken as given.
	    	if ((m_nWidthUsed <= 0) || (m_nHeightUsed <= 0))
	    	{
	    		m_xCenterOffset += xOffset;
		        m_yCenterOffset += yOffset;

	    	}
	    	else
	    	{
	    		Rect rc = new Rect(0, 0, m_nWndWidth, m_nWndHeight);
		    	// Lays out the picture at the proposed offset, then shrinks the step so no picture
		    	// edge moves inside the window.
		    	rc = AdjustRect(rc, m_nWidthUsed, m_nHeightUsed,m_CurrentScale,m_xCenterOffset + xOffset,m_yCenterOffset + yOffset);
		        
		        // For example, if the proposed rectangle starts at left = 30, xOffset drops by 30
		        // so the left edge stays at 0.
		        if (rc.left > 0)  xOffset -= rc.left;
		        if (rc.right < m_nWndWidth) xOffset += m_nWndWidth - rc.right;
		        
		        // The y steps use the opposite signs because AdjustRect subtracts the y offset.
		        if (rc.bottom < m_nWndHeight) yOffset -= m_nWndHeight - rc.bottom;
		        if (rc.top > 0)  yOffset += rc.top;
		        
		        m_xCenterOffset += xOffset;
		        m_yCenterOffset += yOffset;
	    	}
	        
	        return 0;
	    }
	  
	    public int AddScale(float fScale, PointF ptPos)   
	    {  
	    	float fOldMultiple = m_CurrentScale;
	        m_CurrentScale *= fScale;  
	        
	        // Clamping keeps the scale within 1 to the maximum of 5; dropping below 1 snaps back
	        // to 1 and re-centres the picture.
	        if (m_CurrentScale > m_CurrentMaxScale) m_CurrentScale = m_CurrentMaxScale;
	        
	        if (m_CurrentScale < 1)
	        {
	        	m_CurrentScale = 1;
	        	m_xCenterOffset = 0;
			    m_yCenterOffset = 0;
	        }  
	        else
	        {
	        	PointF ptWant = new PointF();
		        // The touch point measured from the picture's current centre, which is the window
		        // centre moved by the offset.
		        ptWant.x = ptPos.x - m_xCenterOffset-m_nWndWidth/2;
		        ptWant.y = ptPos.y - m_yCenterOffset-m_nWndHeight/2;
		        
		        PointF ptLeftTop = new PointF();
		        // Where that point lands after the zoom, for example 100 px from centre at scale 1
		        // lands at 200 px at scale 2.
		        ptLeftTop.x = ptWant.x * m_CurrentScale / fOldMultiple;
		        ptLeftTop.y = ptWant.y * m_CurrentScale / fOldMultiple;
		        
		        // Shifting by the difference (100 - 200 = -100 in that example) keeps the touched
		        // spot under the finger; the compound assignment narrows the float to int.
		        m_xCenterOffset += ptWant.x - ptLeftTop.x;
		        m_yCenterOffset += ptWant.y - ptLeftTop.y;

		        LogUtils.d("AddScale ", "Center:" + Float.toString(ptPos.x) +","+ Float.toString(ptPos.y));
	        }
	        return 0;  
	    }  
	      
	    //加载YUV数据  
	    private void LoadYUV() {
	 
	        synchronized (this) {  
	            // Under the same lock as SetYUV, so a frame is never taken while it is half
	            // copied; clearing m_nWidth lets SetYUV accept the next one.
	            if (m_nWidth > 0){  
	            	int nlen = m_nWidth * m_nHeight * 3 / 2;  
	            	System.arraycopy(m_yuv, 0, m_yuvUsed, 0, nlen); 
	            	m_nWidthUsed = m_nWidth;  
	                m_nHeightUsed = m_nHeight;  
	                m_nWidth = 0;  
	                m_nHeight = 0;  
	            }  
	        }  
	    }  

	      
		@Override
		public void onDrawFrame(GL10 gl) {
			LoadYUV();
			// Nothing is drawn until the first frame has arrived.
			if (null ==m_yuvUsed || m_nWidthUsed == 0 || m_nHeightUsed == 0) return;

			long time = System.currentTimeMillis();
			// The first call always logs, because m_nLastTime starts at 0.
			if (time - m_nLastTime > 1000){
				m_nLastTime = time;
				LogUtils.i("GL", "FrameRate="+Integer.toString(m_nCount));
        		m_nCount = 0;
			}
			else {
				m_nCount++;
			}

			RenderYUV(m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
			// The viewport is set after the draw, so the new rectangle takes effect on the
			// following frame.
			Zoom(gl);

		}  
	  
		// 截图
		public void  imageShort(String dir, String bitName, String FirstName){
			// Returns silently when there is no external storage or no frame yet.
			if (!SDcardUtil.isHasSdcard()){
				return;
			}
			Bitmap mBitmap;
			// Builds the bitmap under the lock, so LoadYUV cannot overwrite m_yuvUsed during the
			// conversion.
			synchronized (this) {
				if (null ==m_yuvUsed || m_nWidthUsed == 0 || m_nHeightUsed == 0) return;
				mBitmap = BitMapUtils.createMyBitmap(m_rgbUsed, m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
			}
			LogUtils.d("savebmp", "imageShort"); 
			// 获得存储卡的路径
			String sdCardPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		
			String path = sdCardPath + dir;
			File path1 = new File(path);
			// The parts are joined as they are, so callers must supply the separators themselves.
			String filepath = path + bitName + FirstName;
			File file = new File(filepath);

			LogUtils.d("savebmp", "filepath" + filepath); 
			try {
				// 打开文件
				if (!path1.exists()) {
					path1.mkdirs();
				}
				if (!file.exists()) {
					file.createNewFile();
				} 
				FileOutputStream fOut = new FileOutputStream(file);
				try {
					// 将位图信息写进流中
					if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
						throw new IOException("compress");
					}
					fOut.flush();
				} finally {
					fOut.close();
				}
				// The success event carrying the bitmap is posted only when FirstName is
				// non-empty; saveImg passes "" and so gets no event.
				if(!TextUtils.isEmpty(FirstName)){
					TestEvent event = new TestEvent("com.auvilink.short.success");
					Bundle bundle = new Bundle();   
					bundle.putParcelable("photo_bitmap", mBitmap);
					event.set_bundle(bundle);
					EventBus.getDefault().post(event); 
				}
				// Asks the media scanner to index the new file so it shows up in gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				intent.setData(uri);
				mContext.sendBroadcast(intent);
			} catch (Exception e) {
				// Any failure, including a missing directory, removes the partly written file.
				file.delete();
				e.printStackTrace();
			}
		}
	
		public void saveImg(final String mDeviceUid) {
			
			if (TextUtils.isEmpty(mDeviceUid))  return;
			// Runs on a background thread so the conversion, file write and database work stay off
			// the caller's thread.
			new Thread()
			{
				@Override
				public void run() {
					CameraItem item = CameraManager.getCameraItem(mDeviceUid);
					// Stops when the device id has no camera entry.
					if (null == item) return;
					
					Bitmap mBitmap;
					synchronized (OpenGLRender.this) {
						if (null ==m_yuvUsed || m_nWidthUsed == 0 || m_nHeightUsed == 0) return;
						mBitmap = BitMapUtils.createMyBitmap(m_rgbUsed, m_yuvUsed, m_nWidthUsed, m_nHeightUsed);
					}
					
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					if (null != mBitmap) {
						// imageShort writes the JPEG to the path checked below; that file's
						// existence is the only sign that the write worked.
						imageShort("/JJhome/LastBmp/", mDeviceUid, "");
						String sdCardPath = Environment.getExternalStorageDirectory()
								.getAbsolutePath();
						String destFileName = sdCardPath + "/JJhome/LastBmp/"
								+ mDeviceUid;
						if (!new File(destFileName).exists()) {
							mBitmap.recycle();
							return;
						}
					
						// Records the saved file path for this device, replacing any earlier
						// record.
						deviceImageBean = new HttpDeviceImageBean();
						deviceImageBean.setDeviceId(mDeviceUid);
						deviceImageBean.setImageUrl((destFileName));
						LogUtils.d("savebmp", "String" + ByteUtils.bytesToHexString(os.toByteArray()).length()); 
						updateLastImgDB(deviceImageBean);
						mBitmap.recycle();
					}
					
				
				}
			}.start();
			
		}

		private void updateLastImgDB(HttpDeviceImageBean deviceImageBean){
		    	try {
					DbUtils db = DbUtils.create(mContext,"lastimg");
		        	db.configAllowTransaction(true);  
		    		db.configDebug(false);
		    		// An upsert by deviceId: look for a row, delete any match, then save the new
		    		// bean.
		    		HttpDeviceImageBean tmp = db.findFirst(Selector.from(HttpDeviceImageBean.class).where("deviceId", "=",deviceImageBean.getDeviceId()));
		    		 if (null == tmp) {
		    			 db.save(deviceImageBean);
		    		}else {
		    			 db.delete(HttpDeviceImageBean.class, WhereBuilder.b("deviceId", "==", deviceImageBean.getDeviceId()));
		    			 db.save(deviceImageBean);
		    		 }
		    			 // Reached only when no DbException was thrown, so the event signals a
		    			 // successful save and carries the device id.
		    			 TestEvent event = new TestEvent("com.auvilink.save.success");
							Bundle bundle = new Bundle();
							bundle.putString("deviceId", deviceImageBean.getDeviceId());
							event.set_bundle(bundle);
							EventBus.getDefault().post(event); 
						
				} catch (DbException e) {
					e.printStackTrace();
				} 
		    	
		    }
		
			// 截图信息
			protected void updateScreenImgDB(ScreenCaptureBean screenCaptureBean){
				try {
					DbUtils db = DbUtils.create(mContext,"captureimginfo");
		        	db.configAllowTransaction(true);  
		    		db.configDebug(false);
		    		// Same delete-then-save upsert as updateLastImgDB, in a separate database,
		    		// with no event posted.
		    		ScreenCaptureBean tmp = db.findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId", "=",screenCaptureBean.getDeviceId()));
		    		if (null == tmp) {
		    			db.save(screenCaptureBean);
		    		}else {
		    			db.delete(ScreenCaptureBean.class, WhereBuilder.b("deviceId", "==", screenCaptureBean.getDeviceId()));
		    			db.save(screenCaptureBean);
		    		}
				} catch (DbException e) {
					e.printStackTrace();
				} 
			
			}
			
	    @Override  
	    public void onSurfaceChanged(GL10 gl, int width, int height) {  
	    	// 创建纹理 - 为Y,U,V各创建一个纹理  

	        if (m_textureY != 0) {
	            // The old textures are freed before new ones are made, so a resize does not leak
	            // texture names.
	            GLES20.glDeleteTextures(3, new int[] {m_textureY, m_textureU, m_textureV}, 0);
	        }
	        int[] textures = new int[1];  
	        GLES20.glGenTextures(1, textures, 0);  
	        m_textureY = textures[0];  
	  
	        textures = new int[1];  
	        GLES20.glGenTextures(1, textures, 0);  
	        m_textureU = textures[0];  
	  
	        textures = new int[1];  
	        GLES20.glGenTextures(1, textures, 0);  
	        m_textureV = textures[0];  
        
	        // Vertex buffers are rebuilt here so the attribute pointers in RenderYUV always have
	        // valid native buffers.
	        m_bufSquareVertices = makeFloatBuffer(m_squareVertices);  
		    m_bufCoordVertices = makeFloatBuffer(m_coordVertices);  
		   
		    gl.glViewport(0, 0, 0, 0);    
		    // The window size feeds AdjustRect and the pan and zoom calculations.
		    m_nWndWidth = width;  
		    m_nWndHeight = height;  
	        }  

	    @Override  
		public void onSurfaceCreated(GL10 gl,EGLConfig config) {  
		    final String vertexShader =   
		            "attribute vec4 position;" +  
		            "attribute vec2 TexCoordIn;" +  
		            "varying vec2 TexCoordOut;" +  
		            "void main(void) {" +  
		            "gl_Position = position;" +  
		            "TexCoordOut = TexCoordIn;" +  
		            "}";  
		  
		    // The -0.5 centres chroma around zero; mat3 is column-major, so R = Y + 1.13983V, G =
		    // Y - 0.39465U - 0.58060V, B = Y + 2.03211U.
		    final String fragmentShader=   
		        "varying lowp vec2 TexCoordOut;" +  
		        "uniform sampler2D SamplerY;" +  
		        "uniform sampler2D SamplerU;" +  
		        "uniform sampler2D SamplerV;" +  
		        "void main(void) {" +  
		        "mediump vec3 yuv;" +  
		        "lowp vec3 rgb;" +  
		        "yuv.x = texture2D(SamplerY, TexCoordOut).r;" +  
		        "yuv.y = texture2D(SamplerU, TexCoordOut).r - 0.5;" +  
		        "yuv.z = texture2D(SamplerV, TexCoordOut).r - 0.5;" +  
		        "rgb = mat3( 1,        1,         1,      " +  
		        "      0,       -0.39465,   2.03211, " +  
		        "           1.13983, -0.58060,   0) * yuv;" +   
		        "gl_FragColor = vec4(rgb, 1);" +  
		        "}";  
		             
		  
		        // A compile or link failure yields program 0, which is logged and later used as
		        // is.
		        m_program = CreateProgram(vertexShader,fragmentShader); 
		        // 背景黑色  
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);  
		        // Gives a black screen until the first frame is drawn.
		        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);  
		         
		        LogUtils.i("OpenGLRender", "onSurfaceCreated()");  
		        LogUtils.d("GL", "GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER));  
		        LogUtils.d("GL", "GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR));  
		        LogUtils.d("GL", "GL_VERSION = "  + gl.glGetString(GL10.GL_VERSION));  
		        LogUtils.i("GL", "GL_EXTENSIONS = " + gl.glGetString(GL10.GL_EXTENSIONS));  
		      
		}  
	  
	    private void Zoom(GL10 gl)  
	    {  
	    	Rect rc = new Rect(0, 0, m_nWndWidth, m_nWndHeight);
	    	// Fits the picture to the window for the display mode, then applies scale and pan.
	    	rc = AdjustRect(rc, m_nWidthUsed, m_nHeightUsed,m_CurrentScale,m_xCenterOffset,m_yCenterOffset);
	    	
	    	// rc.top is passed as the viewport's y, which OpenGL measures from the bottom of the
	    	// window.
	    	gl.glViewport(rc.left, rc.top, rc.width(), rc.height());
	    	
	    }

	  
	    private FloatBuffer makeFloatBuffer(float[] arr) {  
	        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length *4);  
	        // OpenGL reads the buffer in the device's byte order, so a direct buffer in native
	        // order is required.
	        bb.order(ByteOrder.nativeOrder());  
	        FloatBuffer fb = bb.asFloatBuffer();  
	        fb.put(arr);  
	        // Rewinds to 0 so OpenGL reads from the first vertex.
	        fb.position(0);
	        return fb;  
	    }  
	    
	    //真正渲染的方法  
	    private void RenderYUV(byte[] yuv, int width, int height){  
	 
	        //更新Y纹理  
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);  
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureY);  
	        
	        // Luminance format puts each byte in the .r channel that the shader samples; the Y
	        // plane starts at offset 0 and is width x height.
	        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,  width,height, 0, GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE,makeByteBuffer(yuv, 0, yuv.length));  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);  
	              
	        //更新U纹理  
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);  
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureU);  
	        
	        // The U plane starts right after Y and is half size in each direction, for example
	        // offset 307200 for 640x480.
	        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width / 2, height / 2,0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,makeByteBuffer(yuv, width * height, yuv.length - width * height));  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);  
	             
	        //更新V纹理  
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);  
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textureV);  
	              
	        // The V plane follows U at 5/4 of the Y size, for example offset 384000 for 640x480.
	        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,width / 2, height / 2, 0, GLES20.GL_LUMINANCE,GLES20.GL_UNSIGNED_BYTE,makeByteBuffer(yuv, width * height * 5 / 4, yuv.length - width * height * 5 / 4));  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);  
	        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);  
	   
	        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);  
	        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);  
	        GLES20.glUseProgram(m_program);  
	        int ph = GLES20.glGetUniformLocation(m_program, "SamplerY");  
	        int ph_u = GLES20.glGetUniformLocation(m_program, "SamplerU");  
	        int ph_v = GLES20.glGetUniformLocation(m_program, "SamplerV");  
	      
	        // Attribute indices 0 and 1 match those bound to "position" and "TexCoordIn" in
	        // CreateProgram.
	        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, m_bufSquareVertices);  
	        GLES20.glEnableVertexAttribArray(0);  
	        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, m_bufCoordVertices);  
	        GLES20.glEnableVertexAttribArray(1);  
	        // Ties each sampler to the texture unit its plane was bound to: Y to unit 0, U to 1, V
	        // to 2.
	        GLES20.glUniform1i(ph, 0);  
	        GLES20.glUniform1i(ph_u, 1);  
	        GLES20.glUniform1i(ph_v, 2);  
	        // Four strip vertices make the two triangles of the quad.
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);  
	    }  
	    
	    private int CreateShader(int nType,String szSource){  
	          
	        int shader = GLES20.glCreateShader(nType);  
	        if (shader != 0)  
	        {  
	            GLES20.glShaderSource(shader, szSource);  
	            GLES20.glCompileShader(shader);  
	            int[] compiled = new int[1];  
	            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);  
	            // On a compile failure the log is written, the shader deleted and 0 returned.
	            if (compiled[0] == 0)  
	            {  
	                LogUtils.e("OpenGLRenderereFw2", "Could not compile shader " + nType + ":");  
	                LogUtils.e("OpenGLRenderereFw2",  GLES20.glGetShaderInfoLog(shader));  
	                GLES20.glDeleteShader(shader);  
	                shader = 0;  
	            }  
	        }  
	          
	        return shader;  
	    }  
	      
	    private int CreateProgram(String szVertex,String szFragment){  
	    int vertexShader = CreateShader(GLES20.GL_VERTEX_SHADER, szVertex);  
	    int pixelShader = CreateShader(GLES20.GL_FRAGMENT_SHADER, szFragment);  
	        
	    int program=0;  
	    program = GLES20.glCreateProgram();  
	    if (program != 0)  
	    {  
	    GLES20.glAttachShader(program, vertexShader);  
	    GLES20.glAttachShader(program, pixelShader);  
	    // Locations must be bound before linking; afterwards they are fixed to the indices
	    // RenderYUV uses.
	    GLES20.glBindAttribLocation(program, 0, "position");  
	    GLES20.glBindAttribLocation(program, 1, "TexCoordIn");  
	    GLES20.glLinkProgram(program);  
	            int[] linkStatus = new int[1];  
	            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);  
	            // On a link failure the log is written, the program deleted and 0 returned.
	            if (linkStatus[0] != GLES20.GL_TRUE)  
	            {  
	                LogUtils.e("OpenGLRenderereFw2", "Could not link program: ");  
	                LogUtils.e("OpenGLRenderere", GLES20.glGetProgramInfoLog(program));  
	                GLES20.glDeleteProgram(program);  
	                program = 0;  
	            }  
	    }  
	       
	    return program;  
	          
	    }  
	    
	  
	    private ByteBuffer makeByteBuffer(byte[] bs, int offset, int count) {  
	        // clear resets position and limit; put throws BufferOverflowException if count exceeds
	        // the capacity.
	        m_byteBuffer.clear();  
	        m_byteBuffer.order();  
	        m_byteBuffer.put(bs, offset, count);  
	        // glTexImage2D copies the data before it returns, which is what allows the next plane
	        // to overwrite this shared buffer.
	        m_byteBuffer.position(0);  
	        return m_byteBuffer;  
	    }  
	    
	    private Rect AdjustRect(Rect rc, int nWidthPic,int nHeightPic, float currentScale, int xOffset,int yOffset)
	    {
	    	int nWidthWnd,nHeightWnd,x_100,y_100,x_NewY,x_Level,y_Level,nWidth,nHeight;
	    	// x_100 and y_100 end up as half the drawn width and height at scale 1, and x_Level
	    	// and y_Level as the centre point.
	    	switch (m_nDispMode){
	    	case 0://等比例全屏
		 		 nWidthWnd = rc.right - rc.left;
			   	 nHeightWnd = rc.bottom - rc.top;
		    	 x_100 = nWidthWnd / 2;
		    	 y_100 = nHeightWnd / 2;
		    	 // Half-height the picture would need if it filled the window's width.
		    	 x_NewY = (x_100 * nHeightPic / nWidthPic);//等比例缩放时，x轴到达100%时，Y轴压缩结果
			    	 if (x_NewY < y_100)//Y轴不足
			    	 {
			    		 //Y轴铺满，X轴自适应
			    		 y_Level = y_100;
			    		 // Window too tall for that: height fills, width overflows. Window
			    		 // 500x1000 with a 640x480 picture gives a half-width of 666, rectangle
			    		 // 0..1332 by 0..1000.
			    		 x_Level = (y_100 * nWidthPic / nHeightPic);//根据高度自适应等比例宽度
			    		 y_100 = nHeightWnd;//  -> 100%Y = ClientHeight
			    		 x_100 = (nHeightWnd * nWidthPic / nHeightPic);// -> 100%X
			    		 
			    		 y_100 = nHeightWnd / 2;
			    		 x_100 = (y_100 * nWidthPic / nHeightPic) ;// -> 100%X
			    	 }else//X轴不足或相等
			    	 {
			    		 //X轴铺满，Y轴自适应
			    		 x_Level = x_100;
			    		 // Window 1000x500 with 640x480 gives x_NewY 375, y_Level 125 and
			    		 // rectangle 0..1000 by -250..500, filling the width.
			    		 y_Level = nHeightWnd - x_NewY;
			    		 x_100 = (nHeightWnd * nWidthPic / nHeightPic);// -> 100%X
			    		 
			    		 x_100 = nWidthWnd / 2;
			    		 y_100 = (x_100 * nHeightPic / nWidthPic);//根据宽度自适应等比例高度
			    	 }
			    	 // Scale grows the half sizes around the centre point, then the pan shifts the
			    	 // result.
			    	 rc.left =  x_Level - (int)(x_100 * currentScale) + xOffset;
			    	 rc.right =  x_Level + (int)(x_100 * currentScale) + xOffset;
			    	 rc.top = y_Level - (int)(y_100 * currentScale) - yOffset;
			    	 rc.bottom =  y_Level + (int)(y_100 * currentScale)  - yOffset;
		    	break;
	    	case 1://按比例适应窗口
	    		
	    		nWidthWnd = rc.right - rc.left;
		   	 	nHeightWnd = rc.bottom - rc.top;
		   	 	x_Level = nWidthWnd/2;
	    		y_Level = nHeightWnd/2;
	    		// Fit mode: the picture's width at full window height, for example 500*640/480 =
	    		// 666 for a 1000x500 window.
	    		nWidth = nHeightWnd * nWidthPic / nHeightPic;
	    		// 666 < 1000, so height fills and the picture is letterboxed: half sizes 333x250,
	    		// rectangle 167..833 by 0..500.
	    		if(nWidth < nWidthWnd){
	    			x_100 = nWidth/2;
	    			y_100 = nHeightWnd/2;
	    		}else{
	    			nHeight = nWidthWnd * nHeightPic / nWidthPic;
	    			y_100 = nHeight/2;
	    			x_100 = nWidthWnd/2;
	    		}
	    		
	    		 // Same scale and pan step as the fill case.
	    		 rc.left =  x_Level - (int)(x_100 * currentScale) + xOffset;
		    	 rc.right =  x_Level + (int)(x_100 * currentScale) + xOffset;
		    	 rc.top = y_Level - (int)(y_100 * currentScale) - yOffset;
		    	 rc.bottom =  y_Level+ (int)(y_100 * currentScale)  - yOffset;
	    		
	    		break;
	    	// Any other mode returns the window rectangle unchanged.
	    	default:
	    		break;
	    	}
	    	return rc;
	    }
	
}
