package fhfisheye.sdk;

/**
 * Stand-in for the native GL fish-eye de-warp library used by OpenGLRenderFE and OpenGLDrawerFE
 * (the native library can't be had). Windows are handles from a counter; the GL drawing calls do
 * nothing and return success (0). snapshot returns the last frame given to update as grey RGBA,
 * scaled to the asked size, rows bottom-up as glReadPixels gives them.
 */
public class fhfisheyesdk {

	private static int nextWindow = 1;
	private static final java.util.Map<Integer, Integer> modes = new java.util.HashMap<Integer, Integer>();
	private static byte[] frame;
	private static int frameWidth, frameHeight;

	public static synchronized int init(int drawWidth, int drawHeight, int flag) {
		return 0;
	}

	public static synchronized int createWindow(int dispMode) {
		int hWin = nextWindow++;
		modes.put(hWin, dispMode);
		return hWin;
	}

	public static synchronized int destroyWindow(int hWin) {
		modes.remove(hWin);
		return 0;
	}

	public static synchronized int getDisplayMode(int hWin) {
		Integer mode = modes.get(hWin);
		return mode == null ? -1 : mode;
	}

	public static int setStandardCircle(int hWin, int x, int y, int radius) {
		return 0;
	}

	public static int setImagingType(int hWin, int type) {
		return 0;
	}

	public static synchronized int update(byte[] yuv420, int width, int height) {
		frame = yuv420;
		frameWidth = width;
		frameHeight = height;
		return 0;
	}

	public static int clear() {
		return 0;
	}

	public static int eyeLookAt(int hWin, float vDegrees, float hDegrees, float depth) {
		return 0;
	}

	public static int expandLookAt(int hWin, float hOffset) {
		return 0;
	}

	public static int draw(int hWin) {
		return 0;
	}

	public static synchronized byte[] snapshot(int x, int y, int width, int height) {
		byte[] rgba = new byte[width * height * 4];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int o = ((height - 1 - row) * width + col) * 4;
				byte grey = 0;
				if (frame != null && frameWidth > 0 && frameHeight > 0) {
					grey = frame[(row * frameHeight / height) * frameWidth + col * frameWidth / width];
				}
				rgba[o] = grey;
				rgba[o + 1] = grey;
				rgba[o + 2] = grey;
				rgba[o + 3] = (byte) 0xff;
			}
		}
		return rgba;
	}

	public static float getMaxZDepth(int hWin) {
		return -1.0f;
	}

	public static float getMaxVDegress(int hWin) {
		return -90.0f;
	}

	public static float getMinVDegress(int hWin) {
		return 0.0f;
	}

	public static float getMaxHDegress(int hWin) {
		return 180.0f;
	}

	public static float getMinHDegress(int hWin) {
		return -180.0f;
	}
}
