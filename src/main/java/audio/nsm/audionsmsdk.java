/*
 * Loads the native nsmsdk library on class initialisation; create takes a sample rate, and delete
 * and process take an int inst, with process also taking input and output buffers and a size.
 */
package audio.nsm;

public class audionsmsdk {
	static private int m_bLoaded = 0;
	static 
	{
		try
        {
			System.loadLibrary("nsmsdk");
			m_bLoaded = 1;
        }
        catch(UnsatisfiedLinkError e)
        {
        	e.printStackTrace(System.out);
        	m_bLoaded = 0;
        }
	}
	static public native int create(int in_sampleRate);
	static public native int delete(final int inst);
	static public native int process(final int inst,byte[] inbuf,byte[] outbuf,int bufSize);
}
