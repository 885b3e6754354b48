/*
 * Drives a USB tuner through the mxl691 Endeavour API as a MyReceiver. A reader thread fills a
 * 128-slot ring with transport-stream chunks, which the consumer drains through lock() and
 * unlock(). close() reboots the device, joins the reader and clears the static m_demod, so the
 * next init() opens and initialises the device again. Tuning accepts any mode, and statistics
 * report only the lock state.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.mxl691.Bus;
import com.api.mxl691.Endeavour;

public class Mxl691Receiver extends MyReceiver
{
    byte[][] m_buf;
    /**
     * Free-running counters: their difference is the unread count, and masking with IDX_MASK picks
     * the slot, both surviving int wraparound.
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
                
                byte[] buf = new byte[tmp_len[0]];
                
                // tmp is reused on every poll, so each queued chunk gets its own exact-length
                // copy.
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
        // m_put advances after the slot store, so a consumer reading the volatile m_put also sees
        // the chunk.
        m_put ++;
    }
    
    /**
     * Peeks at the oldest chunk, or returns null when the ring is empty; the chunk stays in place
     * until unlock().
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
    
    Mxl691Receiver()
    {
        m_buf = new byte[BUF_SIZE][];
    }
    
    /**
     * Shared by all instances, and null between a close() and the next successful init().
     */
    static Endeavour m_demod = null;
    
    static Mxl691Receiver build()
    {
        Mxl691Receiver ret = new Mxl691Receiver();
        
        if (ret.init() != 0)
            return null;
        
        return ret;
    }
    
    int init()
    {
        // Reopens the device whenever the previous close() cleared it.
        if ((m_demod == null) && ((m_demod = build_endeavour()) == null))
            return -1;
        
        m_terminate = false;
        
        // A Thread starts only once, so init() runs once per instance.
        m_thread.start();
        
        current = this;
        
        return 0;
    }
    
    /**
     * The reboot goes to the shared device before the reader stops, and the reader is joined. A
     * rebooted device must be opened and initialised again, so m_demod is cleared for the next
     * init().
     */
    int close()
    {
        // If no device was ever opened, the reboot is skipped, and join() returns at once for a
        // reader that never started.
        if (m_demod != null)
            m_demod.IT9300_reboot(0);
        
        m_terminate = true;
        try
        {
            // Blocks until the reader's pending poll returns and the loop sees m_terminate. An
            // interrupt ends the wait early and is swallowed.
            m_thread.join();
        }
        catch (InterruptedException e)
        {
        }
        
        current = null;
        m_demod = null;
        
        return 0;
    }
    
    static Endeavour build_endeavour()
    {
        Context ctx = MyApplication.context;
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        Endeavour demod = new Endeavour();
        // Any nonzero open result returns null, with a log line for two known codes.
        long ret = demod.open(manager, ctx, R.xml.device_filter);
        
        if (ret != 0)
        {
            if (ret == 0x07000001)
                Util.log("Device not found");
            else if (ret == 0x07000002)
                Util.log("PID or VID is wrong");
            
            return null;
        }
        
        ret = demod.init();
        
        if (ret != 0)
        {
            Util.log("Endeavour init error = 0x" + Long.toHexString(ret));
            return null;
        }
        
        return demod;
    }
    
    int lock_channel(int mode, int frequency, int bandwidth, int video_pid)
    {
        // mode is not checked; only video_pid 0 is accepted.
        if (video_pid != 0)
            return -1;
        
        long ret = m_demod.MXL691_setChannel(0, frequency, bandwidth);
        
        if (ret != 0)
        {
            Util.log("MXL691_setChannel error = 0x" + Long.toHexString(ret));
            return -1;
        }
        
        Util.msleep(1000);
        // statistics gives 1 when locked, 0 when unlocked or -1 on a failed status read, so this
        // returns 0, -1 or -2.
        return statistics(Native.STAT_SIGNAL_LOCKED) - 1;
    }
    
    @Override
    int statistics(int cmd)
    {
        // With no device, every command gives 0.
        if (m_demod == null)
            return 0;
        
        double[] rfLevel = new double[1];
        int[] snr = new int[1];
        boolean[] locked = new boolean[1];
        boolean[] mpegLock = new boolean[1];
        int[] ber = new int[1];
        double[] BER = new double[1];
        
        // A failed status read gives -1 for every command.
        long rslt = m_demod.MXL691_getStatus(0, rfLevel, snr, locked, mpegLock, ber, BER);
        
        if (rslt != 0)
            return -1;
        
        // Only STAT_SIGNAL_LOCKED is answered; every other command, the antenna ones included,
        // gives -1.
        switch (cmd)
        {
        case Native.STAT_SIGNAL_LOCKED:
            return locked[0] ? 1 : 0;
        }
        
        return -1;
    }
    
    /**
     * pid carries either a filter control code or a real PID, and add chooses between adding and
     * removing a real PID.
     */
    int pid_filter(int pid_idx, int pid, int add)
    {
        Util.log("pid_filter, index = " + pid_idx + ", pid = " + pid + ", add = " + add);
        
        long rslt = 0;
        
        switch (pid)
        {
        case MyReceiver.PID_DISABLE:
            rslt = m_demod.IT9300_simplePidFilter_SetMode(0, 0, 0);
            break;
            
        case MyReceiver.PID_ENABLE:
            rslt = m_demod.IT9300_simplePidFilter_SetMode(0, 0, 1);
            break;
            
        case MyReceiver.PID_RESET:
            rslt = m_demod.IT9300_simplePidFilter_ResetPidTable(0, 0);
            break;
            
        // PID_REMOVE (0) and PID_ADD (1) are not cases here, so 0 and 1 are treated as PIDs; any
        // other negative value gives -1.
        default:
            if (pid < 0)
                return -1;
            
            if (add != 0)
                rslt = m_demod.IT9300_simplePidFilter_AddPid(0, 0, pid, pid_idx);
            else
                rslt = m_demod.IT9300_simplePidFilter_RemovePid(0, 0, pid_idx);
            break;
            
        }
        
        // The native result is narrowed to int.
        return (int) rslt;
    }
}
