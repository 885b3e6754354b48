/*
 * Passes transport-stream data from a USB demodulator, opened through Endeavour, to a consumer
 * through a single-producer, single-consumer ring of 128 chunks. ReadingThread pulls datagrams
 * with Bus.Datagram.getTs, copies each into an exactly sized array and pushes it. The consumer
 * calls lock to peek at the oldest chunk and unlock to release it. lock_channel stops the reader,
 * tunes for ISDB-T, DVB-T or DVB-T2, and restarts the reader only if tuning succeeded. The
 * demodulator is static, so all instances share it, and it is opened once.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.ew100.Bus;
import com.api.ew100.Endeavour;

public class Ew100Receiver extends MyReceiver {
    /**
     * Must stay a power of two so that & IDX_MASK equals modulo: 128-1 = 127 keeps the low seven
     * bits.
     */
    static final int BUF_SIZE = 128;
    static final int IDX_MASK = BUF_SIZE - 1;

    byte[][]     m_buf = new byte[BUF_SIZE][];
    /**
     * Both counters only count up; put minus get is the fill level, which stays correct across int
     * overflow. Example: with put 130 and get 5, 125 chunks are queued and the next write goes to
     * slot 130 & 127 = 2.
     */
    volatile int m_put;
    volatile int m_get;

    static final int EW100_MODE_ISDB = 0,
                    EW100_MODE_DVBT = 1,
                    EW100_MODE_DVBT2 = 2;

    int         m_mode;

    static Endeavour m_demod;

    ReadingThread  m_thread;

    /**
     * When 128 chunks are queued the new chunk is dropped rather than blocking the reader.
     */
    void push_buf(byte[] buf) {
        if( (m_put-m_get)>=BUF_SIZE ) {
            Util.log("buffer is full for Ew100Receiver");
            return;
            }
        // The slot is written before m_put moves on, so the consumer never sees a count ahead of
        // its chunk.
        m_buf[m_put & IDX_MASK] = buf;
        m_put++;
        }

    /**
     * Also starts the reader if none is running. It returns null when the ring is empty, and the
     * returned chunk stays queued until unlock.
     */
    byte[] lock() {
        isdbt_power_up();
        if( m_put==m_get ) return null;
        return m_buf[m_get & IDX_MASK];
        }

    /**
     * Must follow a lock that returned a chunk; advancing m_get frees that slot for the producer.
     */
    int unlock() {
        ++m_get;
        return 0;
        }

    class ReadingThread extends Thread {
        /**
         * volatile so a flag set from another thread reaches the read loop.
         */
        volatile boolean m_terminate;

        public void run() {
            // 80 TS packets of 188 bytes
            byte[] buf = new byte[188*80];
            int[]         len = new int[1];

            while( m_terminate==false ) {
                // On a failed read the loop retries at once.
                if( Bus.Datagram.getTs(buf, len)==false ) continue;
                // Copies out because buf is reused by the next getTs.
                byte[] data = new byte[len[0]];
                System.arraycopy(buf, 0, data, 0, len[0]);
                push_buf(data);
                }
            }
        }

    /**
     * Starts a reader only when none exists; otherwise it just clears the stop flag.
     */
    int isdbt_power_up() {
        if( m_thread==null ) {
            m_thread = new ReadingThread();
            m_thread.start();
            }

        m_thread.m_terminate = false;

        return 0;
        }

    /**
     * Signals the reader, joins it, waits 2000 ms, then resets both counters. The reset comes
     * after the join so no producer is writing, and it discards anything still queued.
     */
    int isdbt_power_down() {
        if( m_thread!=null ) {
            m_thread.m_terminate = true;
            try { m_thread.join(); }
            catch( Exception e ) {}
            m_thread = null;

            Util.msleep(2000);
            m_put = m_get = 0;
            }
        return 0;
        }

    /**
     * Returns null when the demodulator cannot be opened or initialized.
     */
    static Ew100Receiver build() {
        Ew100Receiver recv = new Ew100Receiver();
        if( recv.init()!=0 ) return null;
        return recv;
        }

    /**
     * Opens the shared demodulator only on first use, then registers this instance as current;
     * returns -1 if opening fails.
     */
    int init() {
        if( m_demod==null ) {
            if( (m_demod=build_receiver())==null ) return -1;
            }
        current = this;
        return 0;
        }

    int close() {
        isdbt_power_down();
        current = null;
        return 0;
        }

    /**
     * Opens the device with the device_filter USB resource. Two open codes get specific log lines,
     * and any nonzero result from open or init yields null. It then writes three fixed IT9300
     * registers before returning the device.
     */
    static Endeavour build_receiver() {
        Endeavour demod;
        Context context = MyApplication.context;
        long rtn;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        demod = new Endeavour();

        rtn = demod.open(
                     usbManager,
                     context,
                     R.xml.device_filter);

        if( rtn==0x06000001L ) {
            Util.log("Device not found");
            }
        if( rtn==0x06000002L ) {
            Util.log("PID or VID is wrong");
            }
        if( rtn!=0 ) return null;

        if( (rtn=demod.init())!=0 ) {
            if( rtn!=0 )
                Util.log("Endeavour init error = 0x"+Long.toHexString(rtn));
            }
        if( rtn!=0 ) return null;

        rtn = demod.IT9300_writeRegisters(0x00, 0xdad8, 1, new int[] { 0xd0 } );
        rtn = demod.IT9300_writeRegisters(0x00, 0xdad3, 1, new int[] { 0x1 } );
        rtn = demod.IT9300_writeRegisters(0x00, 0xda4f, 1, new int[] { 0x1 } );

        return demod;
        }

    /**
     * The reader is stopped before tuning. It restarts only on a 0 result; on -1 it stays stopped.
     */
    int lock_channel(int mode, int freqKHz, int param, int plp) {
        isdbt_power_down();

        int ret=lock_channel0(mode, freqKHz, param, plp);
        if( ret==0 ) isdbt_power_up();
        return ret;
        }

    int lock_channel0(int mode, int freqKHz, int param, int plp) {
        long rtn;

        // Any mode other than ISDB-T tries DVB-T first, then DVB-T2.
        if( mode==Native.DVB_MODE_ISDB ) { // ISDB-T
            m_mode = EW100_MODE_ISDB;

            // ISDB-T accepts only PLP 0.
            if( plp!=0 ) return -1;

            if( 0!=(rtn=m_demod.EW100_setIsdbtFrequency(freqKHz, param)) ) {
                Util.log("EW100_setIsdbtFrequency error = 0x"+Long.toHexString(rtn));
                return -1;
                }
            }
        else  {
            m_mode = EW100_MODE_DVBT;
            if( 0==(rtn=m_demod.EW100_setDvbtFrequency(freqKHz, param)) ) {
                // When DVB-T tuning succeeds, any nonzero PLP is rejected and m_mode stays DVB-T.
                if( plp!=0 ) return -1;
                }
            else {
                Util.log("EW100_setDvbtFrequency error = 0x"+Long.toHexString(rtn));
                if( 0!=(rtn=m_demod.EW100_setDvbt2Frequency(freqKHz, param)) ) {
                    Util.log("EW100_setDvbt2Frequency error = 0x"+Long.toHexString(rtn));
                    return -1;
                    }
                // The DVB-T2 fallback lists the available PLPs; plp must be below their count, so
                // a count of 3 accepts 0 to 2.
                m_mode = EW100_MODE_DVBT2;
                int[]   PLPs = new int[255];
                int[]    plpSize = new int[1];
                Util.log("plpSize[0] = "+plpSize[0]);
                if(
                    0!=(rtn=m_demod.EW100_monitorDvbt2PLPs(PLPs, plpSize)) ) {
                    Util.log("EW100_monitorDvbt2PLPs error = 0x"+Long.toHexString(rtn));
                    return -1;
                    }

                if( plp>=plpSize[0] ) return -1;

                if(
                    0!=(rtn=m_demod.EW100_switchDvbt2PLP(plp)) ) {
                    Util.log("EW100_switchDvbt2PLP error = 0x"+Long.toHexString(rtn));
                    return -1;
                    }
                }
            }

        return 0;
        }

    @Override
    int statistics(int kind) {
        Endeavour demod;
        long rtn;

        if( (demod=m_demod)==null ) return 0;

        switch( kind ) {
        case Native.STAT_ANTENNA_DISABLE:
            rtn = demod.set_Antenna(0);
            return (int) rtn;
        case Native.STAT_ANTENNA_ENABLE:
            rtn = demod.set_Antenna(1);
            return (int) rtn;
            }

        int[]      ew100_sig = {0};
        boolean[] lock = {false};
        boolean[] ready = {false};
        int[]   quality = {0};
        double[]   snr = {0.0};
        double[]   PER = {0.0};
        long[]  BER = {0};

        int[] signal_lv = { 0 };
        int[] signal_lv_rf = { 0 };
        int[] s4 = { 0 };
        int[] s5 = { 0 };
        int[] s6 = { 0 };
        int[] s7 = { 0 };
        int[] s8 = { 0 };
        int[] s9 = { 0 };

        double[]   snr_ISDBT = {0.0};
        double[]   PER_ISDBT = {0.0};
        long[]  BER_ISDBT = {0};
        long[]  BER_PostVit = {0};

        switch( m_mode ) {
        case EW100_MODE_ISDB:
            demod.EW100_getIsdbtStatus(ew100_sig, lock, ready, quality, snr, snr_ISDBT, PER_ISDBT, BER, BER_ISDBT, BER_PostVit );
            // Scales the ISDB-T signal value by (sig + 90) * 5, so -70 gives 100 and -90 gives 0;
            // both level outputs get the same number.
            signal_lv[0] = signal_lv_rf[0] = (ew100_sig[0] + 90) * 5;
            break;
        case EW100_MODE_DVBT2:
            demod.EW100_getDvbt2Status(ew100_sig, lock, ready, quality, snr, PER, BER, signal_lv, signal_lv_rf );
            break;
        default:
            demod.EW100_getDvbtStatus(ew100_sig, lock, ready, quality, snr, PER, BER, signal_lv, signal_lv_rf, s4, s5, s6, s7, s8, s9);
            }

        switch( kind ) {
        case Native.STAT_SIGNAL_QUALITY:
            return signal_lv_rf[0];
        case Native.STAT_SIGNAL_STRENGTH:
            return signal_lv[0];
        case Native.STAT_SIGNAL_LOCKED:
            // Lock is reported from the ready flag, not from lock.
            return ready[0] ? 1 : 0;
        case Native.STAT_BER:
            return (int) (snr[0]*1000000);
        case Native.STAT_SNR:
            return quality[0];
        default:
            return -1;
            }
        }

    /**
     * The cmd constants come from MyReceiver. index is the PID table slot for add and remove, the
     * demodulator's result is narrowed to int, and an unknown cmd gives -1.
     */
    int pid_filter(int index, int cmd, int pid) {
        Util.log("pid_filter, index = "+index+", mode = "+cmd+", pid = "+pid);

        long ret = 0;
        switch( cmd ) {
        case PID_DISABLE:
            ret = m_demod.IT9300_simplePidFilter_SetMode(0, 0, 0);
            break;
        case PID_ENABLE:
            ret = m_demod.IT9300_simplePidFilter_SetMode(0, 0, 1);
            break;
        case PID_RESET:
            ret = m_demod.IT9300_simplePidFilter_ResetPidTable(0, 0);
            break;
        case PID_REMOVE:
            ret = m_demod.IT9300_simplePidFilter_RemovePid(0, 0, index);
            break;
        case PID_ADD:
            ret = m_demod.IT9300_simplePidFilter_AddPid(0, 0, pid, index);
            break;
        default:
            ret = -1;
            }

        return (int) ret;
        }

    }
