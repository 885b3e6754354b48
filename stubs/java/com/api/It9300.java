// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the bridge part every chip's Endeavour shares. No USB traffic: open finds a device_filter device
// in the UsbManager list. A tune locks at once when the broadcast has signal there: the engine
// stand-in sets signal to the broadcast's signal % at the frequency before it calls the receiver,
// and the chips' levels are full scale scaled by it. A reboot leaves the device to be opened and
// initialised again before it tunes.
package com.api;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class It9300
{
    protected static volatile boolean tuned;
    public static volatile int signal;
    
    protected long not_found = 0x06000001;
    protected int channel;
    boolean opened;
    public int antenna;
    
    public long open(UsbManager manager, Context context, int device_filter)
    {
        tuned = false;
        XmlResourceParser xml = context.getResources().getXml(device_filter);
        try
        {
            for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next())
            {
                if ((event != XmlResourceParser.START_TAG) || ! xml.getName().equals("usb-device"))
                    continue;
                int vid = Integer.parseInt(xml.getAttributeValue(null, "vendor-id"));
                int pid = Integer.parseInt(xml.getAttributeValue(null, "product-id"));
                for (UsbDevice device : manager.getDeviceList().values())
                {
                    if ((device.getVendorId() == vid) && (device.getProductId() == pid))
                    {
                        opened = true;
                        return 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return not_found;
    }
    
    public long init()
    {
        return opened ? 0 : not_found;
    }
    
    public long IT9300_writeRegisters(int chip, int address, int count, int[] values)
    {
        return 0;
    }
    
    public long IT9300_simplePidFilter_SetMode(int chip, int port, int mode)
    {
        return 0;
    }
    
    public long IT9300_simplePidFilter_ResetPidTable(int chip, int port)
    {
        return 0;
    }
    
    public long IT9300_simplePidFilter_RemovePid(int chip, int port, int index)
    {
        return 0;
    }
    
    public long IT9300_simplePidFilter_AddPid(int chip, int port, int pid, int index)
    {
        return 0;
    }
    
    public long IT9300_reboot(int chip)
    {
        opened = tuned = false;
        return 0;
    }
    
    public long set_Antenna(int on)
    {
        antenna = on;
        return 0;
    }
    
    protected long tune(int channel)
    {
        this.channel = channel;
        tuned = opened && signal > 0;
        return 0;
    }
    
    protected static int full(int value)
    {
        return tuned ? (value * signal + 50) / 100 : 0;
    }
}
