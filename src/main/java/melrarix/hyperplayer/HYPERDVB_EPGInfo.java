package melrarix.hyperplayer;

/**
 * Event record that Native.epg_info fills: start time in seconds since the epoch, title and
 * description.
 */
class HYPERDVB_EPGInfo {
    public int time;
    public String name;
    public String description;
}
