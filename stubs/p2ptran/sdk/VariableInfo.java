package p2ptran.sdk;

/**
 * Stand-in for the device SDK's fisheye view limits, filled by getvariables.
 */
public class VariableInfo {
    public float fRxMin;
    public float fRxMax;
    public float fRyMin;
    public float fRyMax;
    public float fRzMin;
    public float fRzMax;
}
