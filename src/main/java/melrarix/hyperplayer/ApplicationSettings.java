/*
 * Holds a static table of TVCountrySetting entries, each pairing a hex value and a
 * TVCountrySetting constant with a display label naming a broadcast standard and a channel
 * bandwidth.
 */
package melrarix.hyperplayer;

public class ApplicationSettings {
    /**
     * Entries are kept in a fixed order. The DVB-T, ISDB and ATSC labels appear once with an F_
     * constant and again with an N_ constant. The hex value and the constant are passed to the
     * constructor exactly as written.
     */
    static TVCountrySetting dvb_settings[] = {
        new TVCountrySetting(0x56, TVCountrySetting.F_DTV_7_8M, "DVBT/T2 7/8M"),			//DVB
        new TVCountrySetting(0x56, TVCountrySetting.F_DTV_6M, "DVBT/T2 6M"),
        new TVCountrySetting(0x3d, TVCountrySetting.F_DTV_7M, "DVBT/T2 7M"),
        new TVCountrySetting(0x21, TVCountrySetting.F_DTV_8M, "DVBT/T2 8M"),
        new TVCountrySetting(0x01f9, TVCountrySetting.F_ISDB_6M, "ISDB"),
        new TVCountrySetting(0x01, TVCountrySetting.F_ATSC_6, "ATSC"),			//ATSC
        new TVCountrySetting(0x56, TVCountrySetting.N_DTV_7_8M, "DVBT/T1 7/8M"),			//DVB
        new TVCountrySetting(0x56, TVCountrySetting.N_DTV_6M, "DVBT/T1 6M"),
        new TVCountrySetting(0x3d, TVCountrySetting.N_DTV_7M, "DVBT/T1 7M"),
        new TVCountrySetting(0x21, TVCountrySetting.N_DTV_8M, "DVBT/T1 8M"),
        new TVCountrySetting(0x01f9, TVCountrySetting.N_ISDB_6M, "ISDB1"),
        new TVCountrySetting(0x01f9, TVCountrySetting.N_ISDB, "ISDB2"),
        new TVCountrySetting(0x01, TVCountrySetting.N_ATSC_6, "ATSC2"),			//ATSC
        new TVCountrySetting(0x01, TVCountrySetting.F_ISDB_8M, "ISDB_8M"),
    };
}
