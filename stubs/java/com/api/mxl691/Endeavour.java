// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the MxL691 calls.
package com.api.mxl691;

import com.api.It9300;

public class Endeavour extends It9300
{
    {
        not_found = 0x07000001;
    }
    
    public long MXL691_setChannel(int chip, int frequency, int bandwidth)
    {
        return tune(frequency);
    }
    
    public long MXL691_getStatus(int chip, double[] rf_level, int[] snr, boolean[] locked, boolean[] mpeg_locked, int[] ber_count, double[] ber)
    {
        locked[0] = mpeg_locked[0] = tuned;
        return 0;
    }
}
