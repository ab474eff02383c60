/*
 * Runs on the render thread of TextureSurfaceRenderer. initGLComponents builds a shader program
 * and an external OES texture, wrapped in a SurfaceTexture that the decoder gets through
 * getVideoTexture, which returns null until then. Each frame callback sets frameAvailable; draw
 * then latches that frame with updateTexImage and paints it over the whole view with the frame's
 * transform matrix.
 */
package com.galranix.auvilink.texture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the frames a MediaCodec renders into its external texture (getVideoTexture) onto the
 * TextureView, one full-view quad per new frame.
 */
public class VideoTextureSurfaceRenderer extends TextureSurfaceRenderer
		implements SurfaceTexture.OnFrameAvailableListener {

	private static final String VERTEX_SHADER =
			"attribute vec4 vPosition;\n"
			+ "attribute vec4 vTexCoord;\n"
			+ "uniform mat4 texMatrix;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  texCoord = (texMatrix * vTexCoord).xy;\n"
			+ "  gl_Position = vPosition;\n"
			+ "}\n";
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n"
			+ "precision mediump float;\n"
			+ "uniform samplerExternalOES texture;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(texture, texCoord);\n"
			+ "}\n";
	/**
	 * Four corners in clip space, drawn as a triangle strip, cover the whole viewport.
	 */
	private static final float[] SQUARE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	/**
	 * Four components per vertex, because vTexCoord is read as a vec4 and multiplied by texMatrix;
	 * only the xy of the product reach the fragment shader.
	 */
	private static final float[] TEX = {0f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f, 1f, 0f, 1f, 1f, 1f, 0f, 1f};

	/**
	 * volatile because the GL thread sets it and other threads read it through getVideoTexture.
	 */
	private volatile SurfaceTexture videoTexture;
	private final float[] videoTextureTransform = new float[16];
	/**
	 * Guarded by this: onFrameAvailable, which may run on another thread, sets it, and draw clears
	 * it.
	 */
	private boolean frameAvailable = false;
	private int program;
	private int textureId;
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	public VideoTextureSurfaceRenderer(Context context, SurfaceTexture texture, int width, int height) {
		super(texture, width, height);
	}

	@Override
	public SurfaceTexture getVideoTexture() {
		return videoTexture;
	}

	@Override
	protected void initGLComponents() {
		vertexBuffer = floats(SQUARE);
		textureBuffer = floats(TEX);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		// The SurfaceTexture is made on the GL thread, with the context current, around the
		// texture just generated; its listener is set before it is published, so the first frame's
		// callback is not missed.
		SurfaceTexture st = new SurfaceTexture(textureId);
		st.setOnFrameAvailableListener(this);
		videoTexture = st;
	}

	@Override
	protected void deinitGLComponents() {
		GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
		GLES20.glDeleteProgram(program);
		if (videoTexture != null) {
			videoTexture.release();
			videoTexture.setOnFrameAvailableListener(null);
		}
	}

	@Override
	protected boolean draw() {
		// Testing and clearing the flag together under the lock keeps a frame signalled after this
		// point for the next draw; returning false tells the loop not to swap buffers.
		synchronized (this) {
			if (!frameAvailable) {
				return false;
			}
			frameAvailable = false;
		}
		// updateTexImage has to run on the thread whose context owns the texture; the transform
		// matrix read next fixes the frame's orientation and crop.
		videoTexture.updateTexImage();
		videoTexture.getTransformMatrix(videoTextureTransform);
		// width and height can be changed by setSurfaceSize from another thread; the viewport uses
		// whatever values this frame sees.
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		int position = GLES20.glGetAttribLocation(program, "vPosition");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		int texCoord = GLES20.glGetAttribLocation(program, "vTexCoord");
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 4, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, videoTextureTransform, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		return true;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {
			frameAvailable = true;
		}
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer floats(float[] values) {
		// GL reads vertex data from direct buffers in native byte order at 4 bytes per float;
		// position(0) rewinds the buffer after the put.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
