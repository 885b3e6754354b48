/*
 * Builds the list of channels an auto scan walks for a country or band setting. The constructor
 * keeps the name and turns the setting flag into dtv_config through band_plan. band_plan writes
 * the mode, then calls add_channels for each evenly spaced run of channels.
 */
package melrarix.hyperplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A country or band setting of the auto scan. dtv_config is its band plan: the DVB mode at index
 * 0, then (bandwidth in MHz, centre frequency in kHz) pairs, one a channel.
 */
class TVCountrySetting
{
    /**
     * The F_ and N_ codes share plans in pairs, with two exceptions: F_ISDB_8M has its own plan,
     * and N_ISDB takes the ISDB 6 MHz plan.
     */
    static final int F_DTV_7_8M = 1;
    static final int F_DTV_6M = 2;
    static final int F_DTV_7M = 3;
    static final int F_DTV_8M = 4;
    static final int F_ISDB_6M = 5;
    static final int F_ATSC_6 = 6;
    static final int F_ISDB_8M = 7;
    static final int N_DTV_7_8M = 8;
    static final int N_DTV_6M = 9;
    static final int N_DTV_7M = 10;
    static final int N_DTV_8M = 11;
    static final int N_ISDB_6M = 12;
    static final int N_ISDB = 13;
    static final int N_ATSC_6 = 14;
    
    String country_name;
    int dtv_config[];
    
    TVCountrySetting(int code, int flag, String name)
    {
        country_name = name;
        dtv_config = band_plan(flag);
    }
    
    static int[] band_plan(int flag)
    {
        List<Integer> plan = new ArrayList<Integer>();
        
        // A flag outside these cases leaves the list empty, so dtv_config gets neither a mode
        // entry nor channels.
        switch (flag)
        {
        case F_DTV_7_8M:
        case N_DTV_7_8M:
            plan.add(Native.DVB_MODE_DVBT);
            add_channels(plan, 7, 5, 12, 177500, 7000);
            add_channels(plan, 8, 21, 69, 474000, 8000);
            break;
            
        case F_DTV_6M:
        case N_DTV_6M:
            plan.add(Native.DVB_MODE_DVBT);
            add_channels(plan, 6, 14, 69, 473000, 6000);
            break;
            
        case F_DTV_7M:
        case N_DTV_7M:
            plan.add(Native.DVB_MODE_DVBT);
            add_channels(plan, 7, 6, 12, 184500, 7000);
            add_channels(plan, 7, 28, 69, 529500, 7000);
            break;
            
        case F_DTV_8M:
        case N_DTV_8M:
            plan.add(Native.DVB_MODE_DVBT);
            // Channels 21..69 give 49 pairs, the last at 474000 + 8000*48 = 858000 kHz, so
            // dtv_config holds 1 + 2*49 = 99 entries.
            add_channels(plan, 8, 21, 69, 474000, 8000);
            break;
            
        case F_ISDB_6M:
        case N_ISDB_6M:
        case N_ISDB:
            plan.add(Native.DVB_MODE_ISDB);
            add_channels(plan, 6, 14, 69, 473143, 6000);
            break;
            
        case F_ISDB_8M:
            plan.add(Native.DVB_MODE_ISDB);
            add_channels(plan, 8, 21, 69, 474000, 8000);
            break;
            
        case F_ATSC_6:
        case N_ATSC_6:
            plan.add(Native.DVB_MODE_ATSC);
            // These five low channels are not evenly spaced, so they are added one by one instead
            // of through add_channels.
            for (int freq : new int[] {57000, 63000, 69000, 79000, 85000})
            {
                plan.add(6);
                plan.add(freq);
            }
            add_channels(plan, 6, 7, 13, 177000, 6000);
            add_channels(plan, 6, 14, 51, 473000, 6000);
            break;
        }
        
        int[] ret = new int[plan.size()];
        
        for (int i = 0; i < ret.length; i ++)
            ret[i] = plan.get(i);
        
        return ret;
    }
    
    /**
     * Channels first..last, the first one centred at base kHz, each the next step kHz higher.
     */
    static void add_channels(List<Integer> plan, int bandwidth, int first, int last, int base, int step)
    {
        // n - first is 0 for the first channel, so base is its own centre. For example, first 5,
        // base 177500 and step 7000 put channel 12 at 177500 + 7000*7 = 226500 kHz.
        for (int n = first; n <= last; n ++)
        {
            plan.add(bandwidth);
            plan.add(base + step * (n - first));
        }
    }
}
