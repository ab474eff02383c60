/*
 * Loads the native agcsdk library on class initialisation and exposes its routines as static
 * natives that take an int mask, byte buffers and a length; create takes sample rate, channels,
 * target level and compression gain.
 */
package audio.agc;

public class audioagcsdk {
	static private int m_bLoaded = 0;
	static 
	{
		try
        {
			System.loadLibrary("agcsdk");
			m_bLoaded = 1;
        }
        catch(UnsatisfiedLinkError e)
        {
        	e.printStackTrace(System.out);
        	m_bLoaded = 0;
        }
	}
	static public native int create(int sampleRate, int channels, int target_level_dbfs, int compression_gain_db);
	static public native int delete(int mask);
	static public native int process(int mask, byte[] inbuf, byte[] outbuf, int len, int islevle);
	static public native int addnearend(int mask, byte[] inbuf, int len);
	static public native int addfarend(int mask, byte[] outbuf, int len);
}
