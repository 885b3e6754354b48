/*
 * Java side of the native player, made up mostly of native method declarations plus thin wrappers.
 * tune_dvb records the DVB mode, which dvb_statistics later uses to derive SNR. Statistics
 * requests go to MyReceiver.current while a Java receiver is set, and to native code otherwise.
 * The channel and EPG wrappers hand fixed 256-element arrays to native code and turn them into
 * fields of the passed info object.
 */
package melrarix.hyperplayer;

import android.content.res.Resources;

public class Native
{
    //============================== constant ==============================
    
    static final int STAT_SIGNAL_QUALITY = 0;
    /**
     * STAT_* codes are the cmd values passed to MyReceiver.statistics and native_statistics; the
     * two antenna codes are commands rather than readings.
     */
    static final int STAT_SIGNAL_STRENGTH = 1;
    static final int STAT_SIGNAL_LOCKED = 2;
    static final int STAT_BER = 3;
    static final int STAT_SNR = 4;
    static final int STAT_INBAND_POWER = 5;
    static final int STAT_ANTENNA_DISABLE = 6;
    static final int STAT_ANTENNA_ENABLE = 7;
    
    static final int AUDIO_MODE_NONE = 0;
    static final int AUDIO_MODE_LEFT = 1;
    static final int AUDIO_MODE_RIGHT = 2;
    static final int AUDIO_MODE_DUAL = 3;
    
    static final int CODEC_TYPE_AUDIO = 1;
    static final int CODEC_TYPE_SUBTITLE = 3;
    
    static final int DEVICEFX_ENABLE_USB = 1;
    static final int DEVICEFX_ENABLE_WIFI = 2;
    
    /**
     * DVB_MODE_* values are the mode argument of tune_dvb and lock_channel.
     */
    static final int DVB_MODE_NONE = 0;
    static final int DVB_MODE_DVBT = 1;
    static final int DVB_MODE_DVBS = 2;
    static final int DVB_MODE_DVBC = 3;
    static final int DVB_MODE_ATSC = 4;
    static final int DVB_MODE_DVBH = 5;
    static final int DVB_MODE_ISDB = 6;
    static final int DVB_MODE_TDMB = 7;
    static final int DVB_MODE_CMMB = 8;
    
    //============================== variable ==============================
    
    static int current_dvb_mode = DVB_MODE_NONE;
    
    //============================== wrapper to native function ==============================
    
    static native void set_lock(int key);
    
    static int tune_dvb(int mode, int freq, int bandwidth, int addr1, int addr2, int[] video_pids)
    {
        // The mode is recorded before the native call and kept even if tuning fails, so SNR
        // derivation follows the last requested mode.
        current_dvb_mode = mode;
        return native_tune_dvb(mode, freq, bandwidth, addr1, addr2, video_pids);
    }
    
    static native int native_tune_dvb(int mode, int freq, int bandwidth, int addr1, int addr2, int[] video_pids);
    
    public static boolean is_isdb_6m()
    {
        Resources res = MyApplication.context.getResources();
        String app_name = res.getString(R.string.app_name);
        
        Util.log("app_name = " + app_name);
        
        // True only when the app_name string resource equals one fixed name; the name is logged on
        // every call.
        return app_name.equals("TiVigo");
    }
    
    static int set_antenna(boolean onoff)
    {
        // Goes through dvb_statistics, so an antenna code reaches the active receiver or
        // native_statistics.
        return dvb_statistics(onoff ? STAT_ANTENNA_ENABLE : STAT_ANTENNA_DISABLE);
    }
    
    static int signal_quality()
    {
        return dvb_statistics(STAT_SIGNAL_QUALITY);
    }
    
    static int dvb_statistics(int index)
    {
        // Read once into a local, so the null check and the call use the same receiver.
        MyReceiver receiver = MyReceiver.current;
        
        // SNR is never asked of a receiver or native code. It is derived from signal quality
        // clipped to 0..100, doubled except in ISDB mode, plus 2, then divided by 5. Quality 40
        // gives 82 / 5 = 16 outside ISDB and 42 / 5 = 8 in ISDB; the largest possible result is
        // 40.
        if (index == STAT_SNR)
        {
            int signal_quality = Util.clip(dvb_statistics(STAT_SIGNAL_QUALITY), 0, 100);
            
            if (current_dvb_mode != DVB_MODE_ISDB) // not ISDB
                signal_quality *= 2;
            
            signal_quality += 2;
            return signal_quality / 5;
        }
        
        // A registered Java receiver takes priority over native statistics.
        if (receiver != null)
            return receiver.statistics(index);
        
        return native_statistics(index);
    }
    
    static native int native_statistics(int index);
    
    static native int wait_ready();
    
    static native int open_device(int index);
    
    static native int close_device();
    
    static native long record(String path);
    
    static native int snapshot(String path);
    
    static native int audio_language(int index, boolean get_type);
    
    static native int switch_audio_language(int index);
    
    static native long seek(long pts);
    
    static native long last_video_time();
    
    static native int play_pause(int pause);
    
    static native int set_display_mode(int mode);
    
    static native int set_hw_decoder(int module);
    
    static native int open_file(String file);
    
    static native int close_file();
    
    static native int set_audio_mode(int mode);
    
    static native int set_subtitle_enable(boolean enable);
    
    static native int set_devicefx(int flag);
    
    static native void log_line(String line);
    
    static native int channel_info(int index, HYPERDVB_ChannelInfo info, short[] channel_name_array, int[] probe_array);
    
    static int channel_info(int index, HYPERDVB_ChannelInfo info)
    {
        short[] channel_name_array = new short[256];
        int[] probe_array = new int[256];
        
        // size is the number of probe entries filled and must lie in 0..256, or the allocation or
        // the copy below throws.
        int size = channel_info(index, info, channel_name_array, probe_array);
        
        info.channel_name = Util.array_to_str(channel_name_array);
        
        info.probe = new int[size];
        System.arraycopy(probe_array, 0, info.probe, 0, size);
        
        // Returns the channel id from info, not the native result.
        return info.channel_id;
    }
    
    static native int scan_dvb(int index, int arg1, int arg2);
    
    static native int epg_info(int idx, int event_id, HYPERDVB_EPGInfo epg_info, short[] name_array, short[] description_array);
    
    static int epg_info(int idx, int event_id, HYPERDVB_EPGInfo epg_info)
    {
        short[] name_array = new short[256];
        short[] description_array = new short[256];
        
        // Native code fills both arrays, which are then converted to strings; the native result is
        // returned unchanged.
        int ret = epg_info(idx, event_id, epg_info, name_array, description_array);
        
        epg_info.name = Util.array_to_str(name_array);
        epg_info.description = Util.array_to_str(description_array);
        
        return ret;
    }
}
