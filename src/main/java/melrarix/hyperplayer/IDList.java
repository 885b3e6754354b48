/*
 * Loads the USB vendor and product id pairs from the device_filter XML resource into the list on
 * construction, and match reports whether a UsbDevice carries one of them.
 */
package melrarix.hyperplayer;

import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.util.AttributeSet;
import android.util.Xml;

import java.util.ArrayList;

class IDList extends ArrayList<ID>
{
    IDList()
    {
        XmlResourceParser xmlResourceParser = MyApplication.context.getResources().getXml(R.xml.device_filter);
        try
        {
            // The first next() moves past the document start; each loop pass then handles the
            // current event and advances at the end.
            xmlResourceParser.next();
            for(int eventType=xmlResourceParser.getEventType();eventType!=XmlResourceParser.END_DOCUMENT;eventType=xmlResourceParser.getEventType())
            {
                switch (eventType)
                {
                    case XmlResourceParser.START_TAG:
                        if(xmlResourceParser.getName().equals("usb-device"))
                        {
                            AttributeSet attributeSet= Xml.asAttributeSet(xmlResourceParser);
                            // Ids are parsed as decimal; a missing attribute or non-decimal text
                            // throws, which ends loading there but keeps the pairs already added.
                            int vendor_id=Integer.parseInt(attributeSet.getAttributeValue(null,"vendor-id"));
                            int product_id=Integer.parseInt(attributeSet.getAttributeValue(null,"product-id"));
                            add(new ID(vendor_id,product_id));
                        }
                        break;
                }
                xmlResourceParser.next();
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            // The parser is closed whether parsing finished or stopped on an exception.
            xmlResourceParser.close();
        }
    }
    /**
     * Linear scan that returns true on the first entry whose vendor and product ids both equal the
     * device's, false for an empty list.
     */
    boolean match(UsbDevice usbDevice)
    {
        for(ID id:this)
        {
            if(id.vid==usbDevice.getVendorId()&&id.pid==usbDevice.getProductId())
                return true;
        }
        return false;
    }
}
