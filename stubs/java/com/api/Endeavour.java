// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the MN88553 demodulator (ISDB-T, tuned by channel number).
package com.api;

public class Endeavour extends It9300
{
    public long MN88553H_EL_tuning(int channel, boolean[] locked)
    {
        long status = tune(channel);
        locked[0] = tuned;
        return status;
    }
    
    // level: 0..6, full scale 6
    public long MN88553H_EL_getMoninfo(int chip, boolean[] locked, int[] quality, int[] dBm, float[] ber, float[] post_ber, int[] level)
    {
        locked[0] = tuned;
        quality[0] = full(100);
        level[0] = full(6);
        return 0;
    }
}
