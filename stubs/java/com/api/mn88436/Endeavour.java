// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the ATBM78x + MxL608 tuning and status calls (ATSC).
package com.api.mn88436;

import com.api.It9300;

public class Endeavour extends It9300
{
    {
        not_found = 0x07000001;
    }
    
    public long ATBM78X_MXL608_setChannel(int frequency, int bandwidth)
    {
        return tune(frequency);
    }
    
    public long ATBM78X_MXL608_getStatus(boolean[] locked, int[] quality_p, int[] strength, int[] quality, double[] ber, int[] errors)
    {
        locked[0] = tuned;
        quality_p[0] = strength[0] = quality[0] = full(100);
        return 0;
    }
}
