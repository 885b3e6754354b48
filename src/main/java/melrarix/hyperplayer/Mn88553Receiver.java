/*
 * Drives a USB ISDB-T tuner through the com.api Endeavour API as a MyReceiver. init() opens the
 * static m_demod once, starts a thread that copies each transport-stream chunk from Bus.Datagram
 * into a 128-slot ring, and registers the instance as MyReceiver.current. The consumer reads the
 * oldest chunk with lock() and frees it with unlock(). Tuning first converts frequency to a
 * channel number; statistics and PID commands go straight to m_demod.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.Bus;
import com.api.Endeavour;

public class Mn88553Receiver extends MyReceiver
{
    byte[][] m_buf;
    /**
     * These are free-running counters masked by IDX_MASK. Their difference is the unread count,
     * which survives int wraparound because 128 divides 2^32.
     */
    volatile int m_put;
    volatile int m_get;
    
    static final int BUF_SIZE = 128;
    static final int IDX_MASK = 127;
    
    volatile boolean m_terminate;
    
    Thread m_thread = new Thread()
    {
        public void run()
        {
            byte[] tmp = new byte[15040];
            int[] tmp_len = new int[1];
            
            while (! m_terminate)
            {
                if (! Bus.Datagram.getTs(tmp, tmp_len))
                    continue;
                
                // tmp is reused on each poll, so the chunk is copied into its own exact-length
                // array before it is queued.
                byte[] buf = new byte[tmp_len[0]];
                
                System.arraycopy(tmp, 0, buf, 0, tmp_len[0]);
                
                push_buf(buf);
            }
        }
    };
    
    void push_buf(byte[] buf)
    {
        // With 128 chunks unread, the new chunk is dropped without a log line.
        if (m_put - m_get >= BUF_SIZE)
            return;
        
        m_buf[m_put & IDX_MASK] = buf;
        // m_put advances after the slot is stored, so a reader of the volatile m_put also sees the
        // chunk.
        m_put ++;
    }
    
    /**
     * Returns the oldest chunk, or null when the ring is empty; the chunk stays in its slot until
     * unlock().
     */
    byte[] lock()
    {
        if (m_put == m_get) // empty
            return null;
        
        return m_buf[m_get & IDX_MASK];
    }
    
    /**
     * Call only after lock() returned a chunk, so that m_get never passes m_put.
     */
    int unlock()
    {
        m_get ++;
        
        return 0;
    }
    
    Mn88553Receiver()
    {
        m_buf = new byte[BUF_SIZE][];
    }
    
    static Endeavour m_demod = null;
    
    static Mn88553Receiver build()
    {
        Mn88553Receiver ret = new Mn88553Receiver();
        
        if (ret.init() != 0)
            return null;
        
        return ret;
    }
    
    int init()
    {
        // m_demod is static and opened only while null, so instances share one device, and close()
        // leaves it open.
        if ((m_demod == null) && ((m_demod = build_receiver()) == null))
            return -1;
        
        m_terminate = false;
        
        // A Thread starts only once, so init() can run once per instance.
        m_thread.start();
        
        current = this;
        
        return 0;
    }
    
    int close()
    {
        // The reader exits after its pending poll returns; close() does not wait for it.
        m_terminate = true;
        
        current = null;
        
        return 0;
    }
    
    static Endeavour build_receiver()
    {
        Context ctx = MyApplication.context;
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        Endeavour demod = new Endeavour();
        long ret = demod.open(manager, ctx, R.xml.device_filter);
        
        // Any nonzero open result returns null, with a log line for two known codes.
        if (ret != 0)
        {
            if (ret == 0x06000001)
                Util.log("Device not found");
            else if (ret == 0x06000002)
                Util.log("PID or VID is wrong");
            
            return null;
        }
        
        ret = demod.init();
        
        if (ret != 0)
        {
            Util.log("Endeavour init error = 0x" + Long.toHexString(ret));
            return null;
        }
        
        // Fixed values are written to three registers at bridge index 0 before the device is
        // returned.
        ret = demod.IT9300_writeRegisters(0, 0xdad8, 1, new int[] {0xd0});
        ret = demod.IT9300_writeRegisters(0, 0xdad3, 1, new int[] {0x1});
        ret = demod.IT9300_writeRegisters(0, 0xda4f, 1, new int[] {0x1});
        
        return demod;
    }
    
    int lock_channel(int mode, int frequency, int bandwidth, int video_pid)
    {
        // Accepts only ISDB-T with video_pid 0.
        if ((mode != Native.DVB_MODE_ISDB) || (video_pid != 0))
            return -1;
        
        // Only 8000 and 6000 bandwidths are accepted; any other bandwidth gives -1.
        int channel = -1;
        
        // Integer division maps frequency to a channel number, counting from 21 at 474000 in steps
        // of 8000, or from 13 at 473143 in steps of 6000. For example, 482000 gives 22, 485000
        // also gives 22 because 11000 / 8000 truncates to 1, and 479143 at 6000 gives 14.
        if (bandwidth == 8000)
            channel = 21 + ((frequency - 474000) / bandwidth);
        else if (bandwidth == 6000)
            channel = 13 + ((frequency - 473143) / bandwidth);
        else
            return -1;
        
        boolean [] locked = new boolean[1];
        // The one-second wait comes before tuning, and the tuning call itself reports lock through
        // locked[0].
        Util.msleep(1000);
        
        long ret = m_demod.MN88553H_EL_tuning(channel, locked);
        
        // Returns 0 only when tuning succeeds and reports lock; otherwise it returns -1.
        return ((ret != 0) || (! locked[0])) ? (-1) : 0;
    }
    
    @Override
    int statistics(int cmd)
    {
        // With no device, every command gives 0.
        if (m_demod == null)
            return 0;
        
        boolean[] m_fLocked = new boolean[1];
        int[] m_SignalQuality = new int[1];
        int[] m_dBm = new int[1];
        float[] m_sBER = new float[1];
        float[] m_CNR = new float[1];
        int[] m_Pre_BER = new int[1];
        
        // One monitor call fills every output, and the switch picks one of them per cmd.
        m_demod.MN88553H_EL_getMoninfo(1, m_fLocked, m_SignalQuality, m_dBm, m_sBER, m_CNR, m_Pre_BER);
        
        switch (cmd)
        {
        // Example: m_Pre_BER 4 gives 68 for both quality and strength.
        case Native.STAT_SIGNAL_QUALITY:
        case Native.STAT_SIGNAL_STRENGTH:
            // quality and strength share the same scaled value
        	return (m_Pre_BER[0] * 17);
            
        case Native.STAT_SIGNAL_LOCKED:
            return m_fLocked[0] ? 1 : 0;
            
        case Native.STAT_BER:
            return (int) (m_CNR[0] * 1000000);
            
        // With m_Pre_BER 4, this gives 68 / 5 = 13 after integer division.
        case Native.STAT_SNR:
        	return (m_Pre_BER[0] * 17 / 5);
        }
        
        // Other commands, the antenna ones included, give -1.
        return -1;
    }
    
    int pid_filter(int pid_idx, int enable, int pid)
    {
        Util.log("pid_filter, index = " + pid_idx + ", mode = " + enable + ", pid = " + pid);
        
        // The three negative PID_* codes control the filter, PID_REMOVE frees slot pid_idx, and
        // any other value adds pid at slot pid_idx.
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
