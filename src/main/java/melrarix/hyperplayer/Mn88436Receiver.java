/*
 * Wraps a USB tuner driven through the mn88436 Endeavour API as a MyReceiver. build() opens the
 * static m_demod once, and init() starts a reader thread that copies each transport-stream chunk
 * from Bus.Datagram into a 128-slot ring. A consumer drains the ring with lock() and then
 * unlock(). Tuning, which here covers ATSC only, statistics and PID filter commands go straight to
 * m_demod. m_put and m_get are the state shared between reader and consumer; init() makes this
 * instance MyReceiver.current and close() clears it.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.mn88436.Bus;
import com.api.mn88436.Endeavour;

public class Mn88436Receiver extends MyReceiver
{
    /**
     * Each slot holds its own exact-length copy of one chunk, so slots never share memory with the
     * reader's scratch buffer.
     */
    byte[][] m_buf;
    /**
     * m_put and m_get only grow and are masked on use. m_put - m_get is the unread count, and it
     * stays correct after int wraparound because 128 divides 2^32.
     */
    volatile int m_put;
    volatile int m_get;
    
    /**
     * BUF_SIZE must be a power of two and IDX_MASK must be BUF_SIZE - 1, so that & replaces
     * modulo; for example, counter 130 maps to slot 2.
     */
    static final int BUF_SIZE = 128;
    static final int IDX_MASK = 127;
    
    volatile boolean m_terminate;
    
    Thread m_thread = new Thread()
    {
        public void run()
        {
            // getTs leaves the chunk here and its length in tmp_len[0], and the copy below relies
            // on both.
            byte[] tmp = new byte[15040];
            int[] tmp_len = new int[1];
            
            // m_terminate is volatile, so a close() on another thread ends this loop once the
            // pending poll returns.
            while (! m_terminate)
            {
                // A false return skips straight to the next poll.
                if (! Bus.Datagram.getTs(tmp, tmp_len))
                    continue;
                
                // tmp is reused on every poll, so the chunk is copied out before it is queued.
                byte[] buf = new byte[tmp_len[0]];
                
                System.arraycopy(tmp, 0, buf, 0, tmp_len[0]);
                
                push_buf(buf);
            }
        }
    };
    
    void push_buf(byte[] buf)
    {
        // With 128 chunks unread, the new chunk is logged and dropped, so it never overwrites a
        // slot the consumer may be reading.
        if (m_put - m_get >= BUF_SIZE)
        {
            Util.log("buffer is full for Mn88436Receiver");
            return;
        }
        
        // The slot is stored before the volatile m_put advances, so a consumer that sees the new
        // count also sees the chunk.
        m_buf[m_put & IDX_MASK] = buf;
        m_put ++;
    }
    
    /**
     * Peeks at the oldest unread chunk without removing it, or returns null when the ring is
     * empty; the chunk stays in its slot until unlock().
     */
    byte[] lock()
    {
        if (m_put == m_get) // empty
            return null;
        
        return m_buf[m_get & IDX_MASK];
    }
    
    /**
     * Frees the chunk last returned by lock(). Call it only after lock() returned non-null, or
     * m_get runs past m_put. It always returns 0.
     */
    int unlock()
    {
        m_get ++;
        
        return 0;
    }
    
    Mn88436Receiver()
    {
        m_buf = new byte[BUF_SIZE][];
    }
    
    /**
     * Static, so every instance shares one opened device, and close() in this class leaves it open
     * for the next build().
     */
    static Endeavour m_demod = null;
    
    /**
     * Returns null when the device cannot be opened or initialised.
     */
    static Mn88436Receiver build()
    {
        Mn88436Receiver ret = new Mn88436Receiver();
        
        if (ret.init() != 0)
            return null;
        
        return ret;
    }
    
    int init()
    {
        // Opens the device only while m_demod is still null; later instances reuse it.
        if ((m_demod == null) && ((m_demod = build_receiver()) == null))
            return -1;
        
        m_terminate = false;
        
        // m_thread is created with the instance and a Thread can start only once, so init() may
        // run at most once per instance.
        m_thread.start();
        
        current = this;
        
        return 0;
    }
    
    int close()
    {
        // Does not wait for the reader, which stops after its pending getTs call returns.
        m_terminate = true;
        
        current = null;
        
        return 0;
    }
    
    static Endeavour build_receiver()
    {
        Context ctx = MyApplication.context;
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        Endeavour demod = new Endeavour();
        // Any nonzero open result returns null; two known codes get a specific log line first.
        long ret = demod.open(manager, ctx, R.xml.device_filter);
        
        if (ret == 0x07000001)
            Util.log("Device not found");
        else if (ret == 0x07000002)
            Util.log("PID or VID is wrong");
        
        if (ret != 0)
            return null;
        
        ret = demod.init();
        
        if (ret != 0)
        {
            Util.log("Endeavour init error = 0x" + Long.toHexString(ret));
            return null;
        }
        
        // After a successful init, fixed values are written to three registers at bridge index 0
        // before the device is returned.
        ret = demod.IT9300_writeRegisters(0, 0xdad8, 1, new int[] {0xd0});
        ret = demod.IT9300_writeRegisters(0, 0xdad3, 1, new int[] {0x1});
        ret = demod.IT9300_writeRegisters(0, 0xda4f, 1, new int[] {0x1});
        
        return demod;
    }
    
    /**
     * Handles only ATSC with video_pid 0. Returns 0 when locked and -1
     * otherwise, because the lock statistic is 1 or 0.
     */
    int lock_channel(int mode, int frequency, int bandwidth, int video_pid)
    {
        if ((mode == Native.DVB_MODE_ATSC) && (video_pid == 0))
        {
            long ret = m_demod.ATBM78X_MXL608_setChannel(frequency, bandwidth);
            
            if (ret != 0)
            {
                Util.log("ATBM78X_MXL608_setChannel error = 0x" + Long.toHexString(ret));
                return -1;
            }
            
            // The lock state is read after a fixed 1000 ms wait, so a successful tune takes at
            // least one second.
            Util.msleep(1000);
            return statistics(Native.STAT_SIGNAL_LOCKED) - 1;
        }
        
        return -1;
    }
    
    @Override
    int statistics(int cmd)
    {
        // With no device open, every command reports 0.
        if (m_demod == null)
            return 0;
        
        // Antenna commands return before the status query and yield the native call's result.
        if (cmd == Native.STAT_ANTENNA_DISABLE)
            return (int) m_demod.set_Antenna(0);
        else if (cmd == Native.STAT_ANTENNA_ENABLE)
            return (int) m_demod.set_Antenna(1);
        
        boolean[] fLocked = new boolean[1];
        double[] sBER = new double[1];
        int[] signalQualityP = new int[1];
        int[] dBm = new int[1];
        int[] image_Percentage = new int[1];
        int[] location_Percentage = new int[1];
        
        // One status call fills all six outputs, and the switch below picks one of them per cmd.
        m_demod.ATBM78X_MXL608_getStatus(fLocked, signalQualityP, dBm, image_Percentage, sBER, location_Percentage);
        
        switch (cmd)
        {
        case Native.STAT_SIGNAL_QUALITY:
            return image_Percentage[0];
            
        case Native.STAT_SIGNAL_STRENGTH:
            return dBm[0];
            
        case Native.STAT_SIGNAL_LOCKED:
            return fLocked[0] ? 1 : 0;
            
        case Native.STAT_BER:
            // Scales the error rate by one million and truncates; 2.5e-5 gives 25.
            return (int) (sBER[0] * 1000000);
            
        case Native.STAT_SNR:
            return location_Percentage[0];
        }
        
        // Unhandled commands, such as STAT_INBAND_POWER, give -1.
        return -1;
    }
    
    int pid_filter(int pid_idx, int enable, int pid)
    {
        Util.log("pid_filter, index = " + pid_idx + ", mode = " + enable + ", pid = " + pid);
        
        // enable carries the PID_* codes. The three negative codes control the filter, PID_REMOVE
        // frees slot pid_idx, and any other value, PID_ADD included, adds pid at slot pid_idx.
        switch (enable)
        {
        case PID_DISABLE:
            return (int) m_demod.IT9300_simplePidFilter_SetMode(0, 0, 0);
            
        case PID_ENABLE:
            return (int) m_demod.IT9300_simplePidFilter_SetMode(0, 0, 1);
            
        case PID_RESET:
            return (int) m_demod.IT9300_simplePidFilter_ResetPidTable(0, 0);
            
        case PID_REMOVE:
            return (int) m_demod.IT9300_simplePidFilter_RemovePid(0, 0, pid_idx);
        }
        
        return (int) m_demod.IT9300_simplePidFilter_AddPid(0, 0, pid, pid_idx);
    }
}
