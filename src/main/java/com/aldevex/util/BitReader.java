/*
 * Unpacks a byte stream into values of any bit width, taking bits from the low end of each byte
 * first and filling the result from bit 0 upward. readBits fetches a new byte only once the
 * buffered one is used up, and counts each fetch so hasMoreData and getProgress can compare it
 * with the length passed to the constructor.
 */
package com.aldevex.util;

import java.io.IOException;
import java.io.InputStream;

public class BitReader
{
    private InputStream input;
    private int bufferedByte;
    private int bitsInBuffer;
    private long bytesRead;
    private long totalLength;

    public BitReader(InputStream input, long totalLength)
    {
        this.input = input;
        this.totalLength = totalLength;
    }

    // reads numBits bits, least significant bit first
    public int readBits(int numBits) throws IOException
    {
        int tempVal = 0;
        int valueStart = 0;

        while (numBits > 0)
        {
            if (bitsInBuffer == 0)
            {
                bufferedByte = input.read();
                bitsInBuffer = 8;
                bytesRead++;
            }

            int bitsToRead = numBits;
            if (bitsToRead > bitsInBuffer)
            {
                bitsToRead = bitsInBuffer;
            }

            // Example: with 0xB5 buffered and 8 bits left, numBits 3 masks with 0x07 and yields 5,
            // leaving 0x16 with 5 bits.
            tempVal |= (bufferedByte & (0xFF >> (8 - bitsToRead))) << valueStart;
            bufferedByte >>= bitsToRead;
            bitsInBuffer -= bitsToRead;
            valueStart += bitsToRead;
            numBits -= bitsToRead;
        }

        return tempVal;
    }

    public void reset()
    {
        // Drops leftover bits so the next read starts on a fresh byte; bytesRead is kept.
        bufferedByte = 0;
        bitsInBuffer = 0;
    }

    public boolean hasMoreData()
    {
        return (bytesRead < totalLength);
    }

    public double getProgress()
    {
        return (double) bytesRead / (double) totalLength;
    }

    public void close() throws IOException
    {
        input.close();
    }
}
