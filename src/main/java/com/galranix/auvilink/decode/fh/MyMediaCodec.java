package com.galranix.auvilink.decode.fh;

import com.galranix.auvilink.decode.MyHardwareDecoder;

/**
 * The hardware H.264 decoder under the name StreamItem uses: it is MyHardwareDecoder.
 */
public class MyMediaCodec extends MyHardwareDecoder {
}
