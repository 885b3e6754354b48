// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the ATBM78x + MxL608 calls (DVB-T/T2); the signal is always DVB-T.
package com.api.atbm78x;

public class Endeavour extends com.api.mn88436.Endeavour
{
    public long ATBM78X_MXL608_ATBM78xSetAutoPLPT2()
    {
        return 0;
    }
    
    public long ATBM78X_MXL608_ATBM78xSetDVBT2DisablePLPDecode()
    {
        return 0;
    }
    
    public long ATBM78X_MXL608_ATBM78xSetDVBT2EnablePLPDecode()
    {
        return 0;
    }
    
    public long ATBM78X_MXL608_ATBM78xSetPLPForMultiPLPDVBT2(int plp_id)
    {
        return 0;
    }
    
    public long ATBM78X_MXL608_ATBM78xDVBTxSignalParamsLockCheck(int[] locked)
    {
        locked[0] = tuned ? 1 : 0;
        return 0;
    }
    
    // 3 would be DVB-T2
    public long ATBM78X_MXL608_ATBM78xDVBTxModeDetected(int[] mode)
    {
        mode[0] = 1;
        return 0;
    }
    
    // params[13]: PLP count, params[14]: PLP id list (one PLP, id 0)
    public long ATBM78X_MXL608_ATBM78xGetSignalParamsT2(int[]... params)
    {
        params[13][0] = 1;
        return 0;
    }
}
