/*
 * Drives a USB TV tuner through the Endeavour API and passes captured transport-stream chunks to a
 * consumer through a ring buffer. build() opens and configures the device once, keeping it in the
 * static m_demod shared by all instances, and assigns the instance to current. lock_channel stops
 * capture, tunes, and restarts the reading thread only when tuning succeeds. The thread copies
 * each chunk into push_buf, lock returns the oldest unread chunk without removing it, and unlock
 * releases it. statistics reads status according to the mode chosen at tuning, and pid_filter maps
 * filter actions onto hardware calls.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.api.ew300.Bus;
import com.api.ew300.Endeavour;

public class Ew300Receiver extends MyReceiver {
	static final int	EW100_MODE_ISDB	= 0;
	static final int	EW100_MODE_DVBT	= 1;
	static final int	EW100_MODE_DVBT2= 2;

	/**
	 * BUF_SIZE must stay a power of two so that IDX_MASK (127) turns the ever-growing counters
	 * into slot indices; for example, m_put 130 maps to slot 2.
	 */
	static final int	BUF_SIZE	= 128;
	static final int	IDX_MASK	= BUF_SIZE - 1;
	byte [][]			m_buf		= new byte[BUF_SIZE][];
	/**
	 * m_put is advanced only in push_buf and m_get only in unlock, so m_put - m_get is the queued
	 * count, kept between 0 and BUF_SIZE.
	 */
	volatile int		m_put;
	volatile int		m_get;
	int					m_mode;			//ISDB-T, DVB-T, DVB-T2
	static Endeavour	m_demod;
	ReadingThread		m_thread;
	
	void push_buf(byte [] pkt) {
		// Once 128 chunks are waiting, the new chunk is dropped and logged rather than overwriting
		// data the consumer has not read.
		if (m_put - m_get >= BUF_SIZE) {
        	Util.log("buffer is full for " + "Ew300Receiver");
		} else {
			// The slot is written before m_put moves on, so the consumer never sees a count ahead
			// of its packet.
			m_buf[m_put & IDX_MASK] = pkt;
			m_put++;
		}
	}

	/**
	 * Starts capture if needed, then returns the oldest chunk but leaves it queued, so each
	 * non-null result must be followed by unlock; null means nothing is waiting.
	 */
	byte [] lock() {
		isdbt_power_up();
		if (m_put == m_get) {
			return null;
		}
				
		return m_buf[m_get & IDX_MASK];
	}
	
	int unlock() {
		m_get++;
		return 0;
	}
		
	/**
	 * A thread is created only if none exists; clearing m_terminate afterward keeps an existing
	 * thread running.
	 */
	int isdbt_power_up() {
		if (m_thread == null) {
			m_thread = new ReadingThread();
			m_thread.start();
		}
		m_thread.m_terminate = false;

		return 0;
	}
	
	/**
	 * Joining before zeroing the counters means no push_buf from the old thread can run during the
	 * reset; queued chunks are discarded and exceptions from join are ignored.
	 */
	int isdbt_power_down() {
		if (m_thread != null) {
			m_thread.m_terminate = true;
			try {
				m_thread.join();
			} catch (Exception e) { }
			m_thread = null;

			Util.msleep(2000);
			m_put = m_get = 0;
		}
		return 0;
	}
	
	class ReadingThread extends Thread {
		volatile boolean m_terminate;

		@Override
		public void run() {
			// ts is a reused staging buffer, and getTs reports the filled length in size[0]; each
			// chunk is copied into its own array of exactly that length, because queued entries
			// must not share storage that the next read overwrites.
			byte [] ts = new byte[15040];
			int [] size = {0};
			
	        while(!m_terminate) {
	        	if (!Bus.Datagram.getTs(ts, size)) {
	        		continue;
	        	}
		    	byte [] pkt = new byte [size[0]];
		    	System.arraycopy(ts, 0, pkt, 0, size[0]);
		    	push_buf(pkt);
	        }
		}
	}
	
	/**
	 * Returns null when the device cannot be opened or initialized.
	 */
	static Ew300Receiver build() {
		Ew300Receiver w = new Ew300Receiver();
		int ret = w.init();
		if (ret != 0) {
			return null;
		}
		
		return w;
	}
	
	int init() {
		// The device is opened only once per process; later instances reuse the static handle.
		if (m_demod == null) {
			m_demod = build_receiver();
			if (m_demod == null) {
				return -1;
			}
		}
		current = this;
		return 0;
	}
	
	int close() {
		isdbt_power_down();
		
		current = null;
		
		return 0;
	}

	static Endeavour build_receiver()
	{	
	    Endeavour endeavour = new Endeavour();
		long status;
		UsbManager usbman = (UsbManager)MyApplication.context.getSystemService(Context.USB_SERVICE);
		// open returns 0 on success; two specific codes get a log message before the failure
		// return.
		status = endeavour.open( usbman, MyApplication.context, R.xml.device_filter);
        if(status == 0x06000001L)
    		Util.log("Device not found");
        else if(status == 0x06000002L)
    		Util.log("PID or VID is wrong");
		if(status != 0) {
    		return null;
		}
		
		status = endeavour.init();
	    if(status != 0) {
    		Util.log("Endeavour init error = 0x" + Long.toHexString(status));
	        return null;
	    }

        // These register writes run in this order after init succeeds, before the handle is
        // returned.
        int [] cv    = {0x000000D0};
        endeavour.IT9300_writeRegisters(0, 0x0000DAD8, 1, cv);
	    
		// Config chip for TS capturing.
	    cv[0] = 1;
	    endeavour.IT9300_writeRegisters(0, 0x0000DAD3, 1, cv);

	    // Enable MP2_IF
	    cv[0] = 1;
	    endeavour.IT9300_writeRegisters(0, 0x0000DA4F, 1, cv);

	    return endeavour;
	}
	
	/**
	 * If tuning fails, capture stays stopped.
	 */
	int lock_channel(int system, int freq, int bandwidth, int level)
	{
		isdbt_power_down();
		int ret = lock_channel0(system, freq, bandwidth, level);
		if (ret == 0) {
			isdbt_power_up();
		}
		
		return ret;
	}
	
	/**
	 * level selects the layer: ISDB-T accepts only 0, DVB-T accepts only 0, and for DVB-T2 it is a
	 * PLP index below the reported count; with 3 PLPs, levels 0 to 2 pass and level 3 returns -1.
	 */
	int lock_channel0(int system, int freq, int bandwidth, int level)
	{
	    long status;
		Endeavour demod = m_demod;
		
		if (system == Native.DVB_MODE_ISDB) {
			// ISDB-T
			m_mode = EW100_MODE_ISDB;
			
		    if (level != 0) {	//support only single layer
		    	return -1;
		    }
	    	status = demod.EW100_setIsdbtFrequency(freq, bandwidth);
		    if(status != 0) {
		    	Util.log("EW100_setIsdbtFrequency error = 0x" + Long.toHexString(status));
		        return -1;
		    }
		} else {		
			// try DVB-T first, fall back to DVB-T2
			m_mode = EW100_MODE_DVBT;
			status = demod.EW100_setDvbtFrequency(freq, bandwidth);
		    if(status != 0) {
		    	Util.log("EW100_setDvbtFrequency error = 0x" + Long.toHexString(status));
	    		status = demod.EW100_setDvbt2Frequency(freq, bandwidth);
			    if(status != 0) {
			    	Util.log("EW100_setDvbt2Frequency error = 0x" + Long.toHexString(status));
			        return -1;
			    }
				m_mode = EW100_MODE_DVBT2;
		    } else {
		    	// DVB-T tuned, so the PLP steps are skipped; a nonzero level still returns -1,
		    	// with the tuner tuned and m_mode set to DVB-T.
		    	return level != 0? -1: 0;
		    }
			
		    int[] plpIdList = new int[255];
	    	int[] size = {0};
	    	Util.log("plpSize[0] = " + size[0]);
	    	status = demod.EW100_monitorDvbt2PLPs(plpIdList, size);
		    if(status != 0) {
		    	Util.log("EW100_monitorDvbt2PLPs error = 0x" + Long.toHexString(status));
		        return -1;
		    }
		    if (level >= size[0]) {
		    	return -1;
		    }
		    
	    	status = demod.EW100_switchDvbt2PLP(level);
		    if(status != 0) {
		    	Util.log("EW100_switchDvbt2PLP error = 0x" + Long.toHexString(status));
		        return -1;
		    }
		}
		
		return 0;
	}
	
	@Override
	int statistics(int cmd) {
		Endeavour demod = m_demod;
		if (demod == null) {
			return 0;
		}

		int[] signalStrength_dBm={0};	
		boolean[] signalPresent = {false};
		boolean[] lock = {false};
		int[] snr={0};
		double[] postBER={0.0}, preBER={0.0};
		long[] packetError={0};
		int[] signalQuality={0}, signalPower_dBm={0};	
		int[] dvbtInfo1={0}, dvbtInfo2={0}, dvbtInfo3={0}, dvbtInfo4={0}, dvbtInfo5={0}, dvbtInfo6={0};
		double[] postBER_B={0.0}, postBER_C={0.0};
		long[] packetError_B={0}, packetError_C={0};
		
		switch(m_mode) {
		case EW100_MODE_DVBT:
			demod.EW100_getDvbtStatus(signalStrength_dBm, 
										signalPresent, lock, 
										snr, postBER, preBER,
										packetError, 
										signalQuality, signalPower_dBm, 
										dvbtInfo1, dvbtInfo2, dvbtInfo3,
										dvbtInfo4, dvbtInfo5, dvbtInfo6);
			break;
			
		case EW100_MODE_DVBT2:
			demod.EW100_getDvbt2Status(signalStrength_dBm, 
										signalPresent, lock, 
										snr, postBER, preBER,
										packetError, 
										signalQuality, signalPower_dBm);
			break;
			
		case EW100_MODE_ISDB:
			demod.EW100_getIsdbtStatus(signalStrength_dBm, signalPresent, lock, 
										snr, postBER, postBER_B, postBER_C, 
										packetError, packetError_B, packetError_C);
			
		    // The ISDB-T status call gives no quality or power, so both are derived from strength:
		    // -70 dBm gives (−70 + 90) × 5 = 100, and -90 dBm gives 0.
		    signalQuality[0] = signalPower_dBm[0] = ((signalStrength_dBm[0] + 90) * 5);
			break;
		}
		
		switch(cmd) {
		case Native.STAT_SIGNAL_QUALITY:
			return signalPower_dBm[0];
			
		case Native.STAT_SIGNAL_STRENGTH:
			return signalQuality[0];
			
		case Native.STAT_SIGNAL_LOCKED:
			return lock[0] ? 1 : 0;
			
		case Native.STAT_BER:
			// BER is scaled to errors per million and truncated; 2.5e-5 gives 25.
			return (int)(postBER[0] * 1000000.0);
			
		case Native.STAT_SNR:
			return snr[0];
		}

		// Any other command gives -1.
		return -1;
	}
	
	/**
	 * Returns the hardware status cast to int, or -1 for an unknown action; index is used only by
	 * remove and add.
	 */
	int pid_filter(int index, int action, int pid)
	{
		Util.log("pid_filter, index = " + index + ", mode = " + action + 
				", pid = " + pid);
	    long status;
		Endeavour demod = m_demod;
		
		switch(action)
		{
			case PID_DISABLE:	// close filter mode
				status = demod.IT9300_simplePidFilter_SetMode(0, 0, 0);
				break;
				
			case PID_ENABLE:	// open filter mode
				status = demod.IT9300_simplePidFilter_SetMode(0, 0, 1);
				break;
				
			case PID_RESET:	// reset table
				status = demod.IT9300_simplePidFilter_ResetPidTable(0, 0);
				break;
	
			case PID_REMOVE:	// remove entry at index
				status = demod.IT9300_simplePidFilter_RemovePid(0, 0, index);
				break;
				
			case PID_ADD:	// add pid at index
				status = demod.IT9300_simplePidFilter_AddPid(0, 0, pid, index);
				break;
				
			default:
				return -1;
			}
	
		return (int) status;
	}

}
