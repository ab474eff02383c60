package com.galranix.auvilink.texture;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.galranix.auvilink.utils.LogUtils;

/**
 * A render thread with its own EGL context drawing into a TextureView's SurfaceTexture: it sets
 * up EGL, calls initGLComponents once, then draw() in a loop until onPause.
 */
public abstract class TextureSurfaceRenderer implements Runnable {

	private static final String TAG = "TextureSurfaceRenderer";

	protected final SurfaceTexture texture;
	protected int width;
	protected int height;
	private volatile boolean running;

	private EGLDisplay eglDisplay;
	private EGLContext eglContext;
	private EGLSurface eglSurface;

	public TextureSurfaceRenderer(SurfaceTexture texture, int width, int height) {
		this.texture = texture;
		this.width = width;
		this.height = height;
		this.running = true;
		new Thread(this, TAG).start();
	}

	/** The texture the video is decoded into, or null until the GL thread has made it. */
	public abstract SurfaceTexture getVideoTexture();

	protected abstract void initGLComponents();

	protected abstract void deinitGLComponents();

	/** Draws one frame; true when something new was drawn and must be shown. */
	protected abstract boolean draw();

	public void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void onPause() {
		running = false;
	}

	@Override
	public void run() {
		initGL();
		initGLComponents();
		LogUtils.d(TAG, "GL thread started");
		while (running) {
			if (draw()) {
				EGL14.eglSwapBuffers(eglDisplay, eglSurface);
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				break;
			}
		}
		deinitGLComponents();
		deinitGL();
	}

	private void initGL() {
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
		int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0);
		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], texture, new int[]{EGL14.EGL_NONE}, 0);
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
	}

	private void deinitGL() {
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(eglDisplay, eglSurface);
		EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglTerminate(eglDisplay);
	}
}
