/*
 * Drives a USB demodulator through the Endeavour API and passes the transport-stream packets it
 * produces to a consumer through a ring of byte arrays with one producer and one consumer. build()
 * makes an instance whose init() opens the shared static demodulator once and sets the inherited
 * current field to this receiver. lock_channel stops the reading thread, tunes through
 * lock_channel0 and then restarts the thread. The thread copies each datagram from
 * Bus.Datagram.getTs into a new array and queues it with push_buf; the consumer peeks with lock()
 * and releases with unlock(). statistics and pid_filter pass status queries and PID filter
 * commands to the same demodulator.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.atbm78x.Bus;
import com.api.atbm78x.Endeavour;

public class Atbm78xReceiver extends MyReceiver {
    
    /**
     * Static, so every instance shares one opened device; close() leaves it open and the next
     * init() reuses it.
     */
    static Endeavour m_demod;
    /**
     * The size must stay a power of two so that masking with IDX_MASK wraps the index: 0x80 gives
     * 128 slots and mask 127.
     */
    static final int BUF_SIZE = 0x80;
    static final int IDX_MASK = BUF_SIZE - 1;
    byte m_buf[][] = new byte[BUF_SIZE][];
    /**
     * m_put and m_get only ever increase, and m_put - m_get is the number of queued packets. They
     * are volatile because the reading thread writes m_put while the consumer thread writes m_get.
     */
    volatile int m_put;
    volatile int m_get;
    ReadingThread m_thread;
    
    class ReadingThread extends Thread {
        volatile boolean m_terminate;

        @Override
        public void run() {
            // Reused for every read. Each result is copied into a new array of len[0] bytes so
            // that queued packets are never overwritten by the next read.
            byte buf[] = new byte[0x3ac0];
            int len[] = new int[1];
            while (! m_terminate) {
                boolean ok = Bus.Datagram.getTs(buf, len);
                // A failed read is retried on the next loop pass, and nothing is queued for it.
                if (! ok) continue;
                byte data[] = new byte[len[0]];
                System.arraycopy(buf, 0, data, 0, data.length);
                push_buf(data);
            }
        }
    }
    
    void push_buf(byte data[]) {
        // With 128 packets already queued the new packet is dropped, so a slow consumer loses data
        // rather than blocking the reader.
        if (m_put - m_get >= BUF_SIZE) {
            Util.log("buffer is full for Atbm78xReceiver");
            return;
        }
        // The counter is masked only when it indexes the array; for example m_put = 130 stores
        // into slot 2.
        m_buf[m_put & IDX_MASK] = data;
        ++ m_put;
    }

    /**
     * Returns the oldest packet without removing it, or null when the ring is empty. Call unlock()
     * only after a non-null result, once the packet has been consumed.
     */
    byte[] lock() {
        if (m_put == m_get) return null;
        return m_buf[m_get & IDX_MASK];
    }

    int unlock() {
        ++ m_get;
        return 0;
    }

    int isdbt_power_up() {
        if (m_thread == null) {
            m_thread = new ReadingThread();
            m_thread.start();
        }
        // Clearing the flag here lets a thread created in this call keep running. A second call
        // does not start a second thread.
        m_thread.m_terminate = false;
        return 0;
    }
    
    int isdbt_power_down() {
        if (m_thread != null) {
            // The flag is set before the join so that the loop ends after its current getTs call.
            // The counters are reset only after the join, so the reader can no longer write when
            // the queued packets are discarded.
            m_thread.m_terminate = true;
            try {
                m_thread.join();
            } catch (Exception e) {}
            m_thread = null;
            Util.msleep(2000);
            m_put = m_get = 0;
        }
        return 0;
    }

    /**
     * Returns null when init() cannot open the device, so callers must check the result.
     */
    static Atbm78xReceiver build() {
        Atbm78xReceiver self = new Atbm78xReceiver();
        return self.init() != 0 ? null : self;
    }

    int init() {
        if (m_demod == null) {
            m_demod = build_receiver();
            if (m_demod == null) return -1;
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
     * Opens the device through UsbManager using the device filter resource, then initialises it.
     * Each failure is logged and returns null. After a successful init, three IT9300 registers are
     * written with the fixed values shown.
     */
    static Endeavour build_receiver() {
        UsbManager manager = (UsbManager) MyApplication.context.getSystemService(Context.USB_SERVICE);
        Endeavour demod = new Endeavour();
        long status = demod.open(manager, MyApplication.context, R.xml.device_filter);
        if (status == 0x07000001) Util.log("Device not found");
        else if (status == 0x07000002) Util.log("PID or VID is wrong");
        if (status != 0) return null;
        status = demod.init();
        if (status != 0){ 
            Util.log("Endeavour init error = 0x" + Long.toHexString(status));
            return null;
        }
        demod.IT9300_writeRegisters(0, 0xdad8, 1, new int[] { 0xd0 });
        demod.IT9300_writeRegisters(0, 0xdad3, 1, new int[] { 1 });
        demod.IT9300_writeRegisters(0, 0xda4f, 1, new int[] { 1 });

        return demod;
    }

    /**
     * The reader is stopped first so the ring is emptied of packets from the previous channel. If
     * tuning fails, -1 is returned and the reader stays stopped.
     */
    int lock_channel(int proc, int freq, int bdw, int plp) {

        isdbt_power_down();

        if (lock_channel0(proc, freq, bdw, plp) < 0) {
            return -1;
        }

        isdbt_power_up();

        return 0;
    }

    /**
     * Tunes to freq and bdw, checks the lock, and reads the detected mode. Only for mode 3 does it
     * read the T2 PLP list and select the PLP at index plp. Any negative result counts as failure
     * in lock_channel.
     */
    int lock_channel0(int proc, int freq, int bdw, int plp) {
        Endeavour demod = m_demod;
        long err;
        
        err = demod.ATBM78X_MXL608_setChannel(freq, bdw);
        if (err != 0) return Util.error("ATBM78X_MXL608_setChannel error = 0x" + Long.toHexString(err));

        err = demod.ATBM78X_MXL608_ATBM78xSetAutoPLPT2();
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xSetAutoPLPT2 failed, error = 0x" + Long.toHexString(err));

        err = demod.ATBM78X_MXL608_ATBM78xSetDVBT2DisablePLPDecode();
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xSetDVBT2DisablePLPDecode failed, error = 0x" + Long.toHexString(err));

        int res[] = new int[1];
        err = demod.ATBM78X_MXL608_ATBM78xDVBTxSignalParamsLockCheck(res);
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xDVBTxSignalParamsLockCheck failed, error = 0x" + Long.toHexString(err));
        if (res[0] == 0) return Util.error("ATBM78X_MXL608_ATBM78xDVBTxSignalParamsLockCheck unlock");

        int mode[] = new int[1];
        err = demod.ATBM78X_MXL608_ATBM78xDVBTxModeDetected(mode);
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xDVBTxModeDetected failed, error = 0x" + Long.toHexString(err));
        Util.log("DVBTxMode[0] = " + mode[0]);

        // For any mode other than 3, plp 0 returns 0 (success), while plp 1 returns -1, which
        // lock_channel treats as failure.
        if (mode[0] != 3) return 0 - plp;

        //T2 mode
        int dvbt2_PlpNumber[] = new int[1], dvbt2_PlpIdList[] = new int[255];
        int dvbtMode[] = new int[1], dvbtChannelBW[] = new int[1], dvbtReserved[] = new int[1], dvbtLpCodeRate[] = new int[1], dvbtHpCodeRate[] = new int[1];
        int dvbtConstellation[] = new int[1], dvbtCpRatio[] = new int[1];

        int dvbt2SearchMode[] = new int[1], dvbt2C1Present[] = new int[1], dvbt2FefValidFlag[] = new int[1], dvbt2Reserved[] = new int[1];
        int dvbt2C1Primary[] = new int[1];
        int dvbt2PlpType[] = new int[1];
        int dvbt2MultiplexId[] = new int[1];
        int dvbt2PlpId[] = new int[1];
        int dvbt2PlpGroupId[] = new int[1];
        int dvbt2PlpFecType[] = new int[1];
        int dvbt2ModulationType[] = new int[1];
        int dvbt2PilotPattern[] = new int[1];
        int dvbt2GuardInterval[] = new int[1];
        int dvbt2OfdmBlockCount[] = new int[1];
        int dvbt2LockedPlpSelected[] = new int[1];

        err = demod.ATBM78X_MXL608_ATBM78xGetSignalParamsT2(
            dvbtMode, dvbtChannelBW, dvbtReserved, dvbtLpCodeRate, dvbtHpCodeRate,
            dvbtConstellation, dvbtCpRatio, dvbt2SearchMode, dvbt2C1Present,
            dvbt2FefValidFlag, dvbt2Reserved, dvbt2C1Primary, dvbt2PlpType,
            dvbt2_PlpNumber, dvbt2_PlpIdList,
            dvbt2MultiplexId, dvbt2PlpId, dvbt2PlpGroupId,
            dvbt2PlpFecType, dvbt2ModulationType, dvbt2PilotPattern,
            dvbt2GuardInterval, dvbt2OfdmBlockCount, dvbt2LockedPlpSelected);
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xGetSignalParamsT2 failed, error = 0x" + Long.toHexString(err));

        err = demod.ATBM78X_MXL608_ATBM78xSetDVBT2EnablePLPDecode();
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xSetDVBT2EnablePLPDecode failed, error = 0x" + Long.toHexString(err));

        // plp is an index into the reported PLP list. With 2 PLPs, plp 2 returns -1, and plp 1
        // selects dvbt2_PlpIdList[1].
        if (plp >= dvbt2_PlpNumber[0]) return -1;
        err = demod.ATBM78X_MXL608_ATBM78xSetPLPForMultiPLPDVBT2(dvbt2_PlpIdList[plp]);
        if (err != 0) return Util.error("ATBM78X_MXL608_ATBM78xSetPLPForMultiPLPDVBT2 failed, error = 0x" + Long.toHexString(err));

        return 0;
    }

    /**
     * Returns 0 when no device is open. Antenna items are handled before any status read. Every
     * other item triggers a fresh getStatus call and picks one field from it. An unknown item
     * returns -1.
     */
    @Override
    int statistics(int item) {
        Endeavour demod = m_demod;
        if (demod == null) return 0;
        switch(item) {
        case Native.STAT_ANTENNA_DISABLE:
            return (int) demod.set_Antenna(0);
        case Native.STAT_ANTENNA_ENABLE:
            return (int) demod.set_Antenna(1);

        default:
            break;
        }
        boolean lock[] = new boolean[] { false };
        int state[] = new int[] { 0 };
        int signal[] = new int[] { 0 };
        int quality[] = new int[] { 0 };
        double ber[] = new double[] { 0.0 };
        int pcr_err[] = new int[] { 0 };
        demod.ATBM78X_MXL608_getStatus(lock, state, signal, quality, ber, pcr_err);
        switch(item) { 
        case Native.STAT_SIGNAL_QUALITY:
            return quality[0];
        case Native.STAT_SIGNAL_STRENGTH:
            return signal[0];
        case Native.STAT_SIGNAL_LOCKED:
            return lock[0] ? 1 : 0;
        case Native.STAT_BER:
            // BER is scaled to parts per million and truncated by the cast; for example 0.0000025
            // becomes 2.
            return (int) (ber[0] * 1000000);
        case Native.STAT_SNR:
            return pcr_err[0];
        }
        return -1;
    }

    /**
     * The first two arguments to every IT9300 call are fixed at 0. idx names the PID table slot
     * for add and remove. The demodulator's status code is returned as an int, and an unknown ctl
     * returns -1.
     */
    int pid_filter(int idx, int ctl, int pid) {
        Endeavour demod = m_demod;
        long err;
        Util.log("pid_filter, index = " + idx + ", mode = " + ctl + ", pid = " + pid);
        switch(ctl) {
        case PID_DISABLE:
            err = demod.IT9300_simplePidFilter_SetMode(0, 0, 0);
            break;
        case PID_ENABLE:
            err = demod.IT9300_simplePidFilter_SetMode(0, 0, 1);
            break;
        case PID_RESET:
            err = demod.IT9300_simplePidFilter_ResetPidTable(0, 0);
            break;
        case PID_REMOVE:
            err = demod.IT9300_simplePidFilter_RemovePid(0, 0, idx);
            break;
        case PID_ADD:
            err = demod.IT9300_simplePidFilter_AddPid(0, 0, pid, idx);
            break;
        default:
            return -1;
        }
        return (int)err;
    }
}
