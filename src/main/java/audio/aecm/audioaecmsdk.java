/*
 * Loads the native aecmsdk library on class initialisation and exposes its routines as static
 * natives; except test, each takes an int mask first, and farend and nearend pass audio as byte
 * arrays plus a length.
 */
package audio.aecm;

/***
 * 
 * audio aecm
 * ***/
public class audioaecmsdk {
	static private int m_bLoaded = 0;
	static 
	{
		try
        {
			System.loadLibrary("aecmsdk");
			m_bLoaded = 1;
        }
        catch(UnsatisfiedLinkError e)
        {
        	// Failure is only printed, so the class still initialises and each native call later
        	// throws UnsatisfiedLinkError.
        	e.printStackTrace(System.out);
        	m_bLoaded = 0;
        }
	}
	static public native int test(String testString);
	static public native int create(	int 	sampleRate, 
										int 	channels, 
										String 	cfgfile1, 
										int 	delay,
										int 	thebufSize,
										int 	sleepflag);
	static public native int delete(int mask);
	static public native int farend(int mask, byte[] farend, int len);
	static public native int nearend(	int 	mask, 
										byte[] 	nearend, 
										byte[] 	out, 
										int 	len,
										int 	isfarendon);
	static public native int getdelay(int mask);
	static public native int getstate(int mask);
	static public native int getfreesize(int mask);
}
