// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the TS reader, giving 80 null packets every 10 ms while a channel is tuned.
package com.api;

import java.util.Arrays;

public class Bus
{
    public static class Datagram
    {
        public static boolean getTs(byte[] buf, int[] len)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
            if (! It9300.tuned)
                return false;
            int n = Math.min(buf.length, 15040) / 188 * 188;
            Arrays.fill(buf, 0, n, (byte) 0xFF);
            for (int i = 0; i < n; i += 188)
            {
                buf[i] = 0x47;
                buf[i + 1] = 0x1F;
                buf[i + 3] = 0x10;
            }
            len[0] = n;
            return true;
        }
    }
}
