/*
 * Serializable record of one scanned DVB channel, filled in by Native.channel_info during a scan
 * and kept in MainActivity.m_channels.
 */
package melrarix.hyperplayer;

import java.io.Serializable;

class HYPERDVB_ChannelInfo implements Serializable {
    public int channel_id;
    public String channel_name;
    public int encrypted;
    public int dvb_mode;
    public int freq;
    public int bandw;
    public int audio_only;
    public int video_width;
    public int video_height;
    public int schannel;
    public int[] probe;
}
