package com.lanmelix.utils;

public class CRC16 {

    /// <summary>
    /// CRC多形
    /// </summary>
    private final static int POLY = 0x8408;

    ///<Summary>
    ///CRC-16
    ///</Summary>
    ///<Param strName = "Bytes"> byte array</Param>
    ///<Param strName = "iLenth"> array length</Param>
    ///</Returns> CRC16 </Returns>
    public static int crc3(byte[] bytes, int Length, int initCrc)
   {
        int crcDevLast;
        crcDevLast = initCrc;

       for(int  i = 0;  i<Length;  i++)
       {
           // Negative bytes sign-extend here, which is harmless because the eight shifts only ever
           // test bits 0 to 7.
           int current = bytes[i];
           for(int j=0;  j<8;  j++)
           {
               if(((crcDevLast ^ current) & 1 ) != 0)
               {
                   // Since >> binds tighter than ^, this is (crcDevLast >> 1) ^ POLY. No final XOR
                   // is applied, and only the first Length bytes are read.
                   crcDevLast = crcDevLast >> 1 ^ POLY;
               }
            else
               {
                   crcDevLast = crcDevLast >> 1;
               }

               current = current >> 1;
           }

       }

        return crcDevLast;
    }

    // CRC16 with polynomial 0x1021 (MSB first) over the whole array
    public static int  crc(byte[] pData, int initVal)
    {
        int[] i = new int[1];
        i[0] = 0;
        while (i[0] < pData.length) {
            final int curByte = pData[i[0]];
            for (int j = 0; j < 8; j++)
            {
                boolean out1 = (((curByte >> (7 - j)) & 0x1) == 0x1);
                boolean out2 = (((initVal >> 15) & 0x1 ) == 0x1);
                // The int grows past 16 bits here, and the final mask keeps only the low 16. An
                // empty array returns initVal & 0xFFFF.
                initVal<<= 1;
                if (out1 ^ out2) initVal ^= 0x1021;
            }
            i[0]++;
        }
        return initVal & 0xFFFF;
    }

    /** Calc CCITT CRC16 */
    public static int calcCCITT(final byte[] bytes, final int pos, final int len, final int start) {
        int crc = start;
        // Only bytes[pos] up to bytes[pos + len - 1] are read, so pos + len must not exceed the
        // array length.
        for (int i = pos; i < pos + len; i++) {
            final byte b = bytes[i];
            for (int j = 0; j < 8; j++) {
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= 0x1021;
            }
        }
        return crc & 0xffff;
    }

    // Reflected CRC16 (polynomial 0x8408) over the whole array, final XOR 0xFFFF
    public static int   calcCCITT2(final byte[] bytes, final int pos, final int len, final int start) {
        int crc = start;
        int Poly = 0x8408;
        for (byte b : bytes) {
            for (int  j = 0; j < 8; j++) {
                if (((crc ^ b) & 0x01) != 0) {
                    crc = (crc >> 1) ^ Poly;
                } else {
                    crc = crc >> 1;
                }
                b >>= 1;
            }
        }
        // With start in 0..0xFFFF, shifting right and XOR with 0x8408 stay within 16 bits, so no
        // mask is needed.
        return crc ^ 0xffff;
    }

    /**
     * This gives the same result as calcCCITT2 for the same bytes and starting value.
     */
    public static int   crc2(final byte[] bytes,  /*[in]*/  final int nCount, /*[in]*/  final int nCRCInit/*[in]*/)
    {
        int Poly = 0x8408;       // CRC16 serial communication polynomial
        int crc = nCRCInit;
        for (byte b:bytes) {
            for(int j=0;  j<8;  j++)
            {
                if((((crc) ^ b) & 0x01) != 0)        //Using Polynomial 0x8408
                {
                    crc = (crc >> 1) ^ Poly;
                }
                else
                {
                    crc = (crc >> 1);
                }
                b >>= 1;
            }
        }
        crc ^= 0xFFFF;       // final XOR
        return (int )(crc);
    }

}
