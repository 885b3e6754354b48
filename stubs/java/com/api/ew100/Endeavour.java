// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the EW100 calls (ISDB-T, DVB-T, DVB-T2 with one PLP).
package com.api.ew100;

import com.api.It9300;

public class Endeavour extends It9300
{
    public long EW100_setIsdbtFrequency(int frequency, int bandwidth)
    {
        return tune(frequency);
    }
    
    public long EW100_setDvbtFrequency(int frequency, int bandwidth)
    {
        return tune(frequency);
    }
    
    public long EW100_setDvbt2Frequency(int frequency, int bandwidth)
    {
        return tune(frequency);
    }
    
    public long EW100_monitorDvbt2PLPs(int[] plp_ids, int[] count)
    {
        count[0] = 1;
        return 0;
    }
    
    public long EW100_switchDvbt2PLP(int plp)
    {
        return 0;
    }
    
    public long EW100_getIsdbtStatus(int[] dBm, boolean[] present, boolean[] locked, int[] quality, double[] ber, double[] ber_b, double[] ber_c, long[] errors, long[] errors_b, long[] errors_c)
    {
        return EW100_getDvbt2Status(dBm, present, locked, quality, ber, ber_b, errors, new int[1], new int[1]);
    }
    
    public long EW100_getDvbtStatus(int[] dBm, boolean[] present, boolean[] locked, int[] quality, double[] ber, double[] pre_ber, long[] errors, int[] quality_p, int[] power_p,
            int[] info1, int[] info2, int[] info3, int[] info4, int[] info5, int[] info6)
    {
        return EW100_getDvbt2Status(dBm, present, locked, quality, ber, pre_ber, errors, quality_p, power_p);
    }
    
    public long EW100_getDvbt2Status(int[] dBm, boolean[] present, boolean[] locked, int[] quality, double[] ber, double[] pre_ber, long[] errors, int[] quality_p, int[] power_p)
    {
        dBm[0] = full(20) - 90;
        present[0] = locked[0] = tuned;
        quality[0] = quality_p[0] = power_p[0] = full(100);
        return 0;
    }
}
