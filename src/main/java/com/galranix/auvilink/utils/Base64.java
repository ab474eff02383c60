/*
 * Encodes a string by XORing its default-charset bytes with a repeating key and then mapping each
 * three bytes to four characters of the standard Base64 alphabet; decoding reverses the mapping
 * and applies the same XOR. Both directions share the static alphabet and key arrays, so any
 * change to either must be made identically on the encoding and decoding side.
 */
package com.galranix.auvilink.utils;

public class Base64 {
    //加密字符串
    protected static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    //创建加密用字符数组
    protected static char[] locaCode = alphabet.toCharArray();
    //加密秘钥用字节数组,可以自己设置秘钥
    protected static char[] locaKey = "".toCharArray();;


    /**
    * 编码
    * @param value 要编码的内容
    * @return
    */
    public static String encodeData(String value) {
        //要加密的字符串长度
        int valueLenght = value.length();
        //创建加密用byte数组
        byte[] valueByteOld = value.getBytes();
        //定义新的加密byte数组
        byte[] valueByte = new byte[valueByteOld.length];
        //与秘钥异或，得到新的加密数组
        for(int i=0; i<valueByteOld.length; i++){
            // Byte i is combined with key character i modulo the key length, so the key repeats
            // across the input.
            valueByte[i]=(byte)(valueByteOld[i]^locaKey[i%locaKey.length]);
        }
        StringBuilder responseStrBuilder = new StringBuilder();
        // The bound is the string's char count, not the byte count; the two agree only when every
        // char encodes to a single byte.
        for(int i=0;i < valueLenght;i+=3){
            // The top six bits of the first byte select the first character; for the byte 0x4D,
            // (0x4D & 0xfc) >> 2 is 19, which is T.
            int index = (valueByte[i]  &  0xfc) >> 2;
            index = index&0x3f;
            responseStrBuilder.append(locaCode[index]); // 第一部分高6位
                
            index = (valueByte[i] & 0x03) << 4;
            // With only one byte left in the group, its low two bits shifted up by four form the
            // last index and encoding stops.
            if(i+1>=valueLenght) {
                responseStrBuilder.append(locaCode[index]);
                responseStrBuilder.append("");
                responseStrBuilder.append("");
                break;
            }
            index |= (valueByte[i + 1] & 0xf0) >> 4; //第二部分高四位
            responseStrBuilder.append(locaCode[index]);
            index = (valueByte[i + 1] & 0x0f) << 2;
            if(i+2>=valueLenght) {
                responseStrBuilder.append(locaCode[index]);
                responseStrBuilder.append("");
                break;
            }
            index |= (valueByte[i + 2] & 0xc0) >> 6; // 第三部分高两位
            responseStrBuilder.append(locaCode[index]);
            index = valueByte[i + 2] & 0x3f; // 第三部分低6位
            responseStrBuilder.append(locaCode[index]);
        }
        return responseStrBuilder.toString();
    }

    /**
    * 解码
     * @param value
     * @return
     */
    public static String decodeData(String value) {
        
        StringBuilder responseStrBuilder = new StringBuilder();
        int temp[] = new int[4];
        char[] valueByte = value.toCharArray();
        // Input is read in groups of four characters, so its length is expected to be a multiple
        // of four.
        for (int i = 0; i < valueByte.length; i += 4) {
            for (int n = 0; n < temp.length; n++) {
                // 0xff marks a character not found in the alphabet; such a position keeps that
                // value in the bit arithmetic below.
                temp[n] = 0xff;
            }
            for (int k = 0; k < 64; k++) {
                if(locaCode[k]==valueByte[i])temp[0] = k;
            }
            for (int k = 0; k < 64; k++) {
                if(locaCode[k]==valueByte[i+1])temp[1] = k;
            }
            for (int k = 0; k < 64; k++) {  
                if(locaCode[k]==valueByte[i+2])temp[2] = k;
            }
            for (int k = 0; k < 64; k++) {
                if(locaCode[k]==valueByte[i+3])temp[3] = k;
            }

            // The first output char joins all six bits of the first index with the top two bits of
            // the second.
            responseStrBuilder.append((char)(((temp[0] << 2) & 0xFC) | ((temp[1] >> 4) & 0x03)));
            // A padding character in the third or fourth position ends decoding after one or two
            // output chars of the group.
            if (valueByte[i + 2] == '=')break;
            responseStrBuilder.append((char)(((temp[1] << 4) & 0xF0) | ((temp[2] >> 2) & 0x0F)));
            if (valueByte[i + 3] == '=')break;
            responseStrBuilder.append((char)(((temp[2] << 6) & 0xF0) | (temp[3] & 0x3F)));
        }
        String sbString = responseStrBuilder.toString();
        
        //创建加密用byte数组
        byte[] pdata = sbString.getBytes();
        //定义新的加密byte数组
        byte[] dataByte = new byte[pdata.length];
        //与秘钥异或，还原数据
        for(int z=0; z<pdata.length; z++){
            // XORing again with the same repeating key undoes the step in encodeData byte for
            // byte.
            dataByte[z]=(byte)(pdata[z]^locaKey[z%locaKey.length]);
        }
        String newString = new String(dataByte);
        return newString;
    }
}
