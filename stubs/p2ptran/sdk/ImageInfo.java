package p2ptran.sdk;

/**
 * Stand-in for the device SDK's image description handed to the fisheye renderer (updateimage).
 */
public class ImageInfo {
    public int type;
    public int xEye;
    public int yEye;
    public int rEye;
    public int nWidth;
    public int nHeight;
    public int nWidthStep;
}
