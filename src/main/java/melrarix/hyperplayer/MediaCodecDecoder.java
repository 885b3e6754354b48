/*
 * Feeds compressed video frames into a MediaCodec that renders to a SurfaceView placed over
 * EGLActivity's own surface. build adds that view on the UI thread and waits until its surface
 * exists; reset then creates or reuses the codec and configures it for a MIME type and size. Each
 * frame is one prepare_frame, fill, commit_frame sequence sharing m_buffer_index, and output_frame
 * renders at most one decoded frame per call. close releases the codec and shows EGLActivity's
 * surface again.
 */
package melrarix.hyperplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

public class MediaCodecDecoder
{
    SurfaceView m_surface;
    MediaCodec m_decoder;
    /**
     * Input buffer index from the last prepare_frame, consumed by the next commit_frame.
     */
    int m_buffer_index;
    
    /**
     * The surface is created on the UI thread and surfaceCreated signals the event keyed by this
     * decoder, so build has to be called off the UI thread, which must stay free to create the
     * surface.
     */
    static MediaCodecDecoder build()
    {
        final MediaCodecDecoder decoder=new MediaCodecDecoder();
        EGLActivity.m_activity.runOnUiThread(new Runnable(){
            public void run()
            {
                SurfaceView surface=new SurfaceView(EGLActivity.m_activity);
                decoder.m_surface=surface;
                // The EGL surface is hidden while decoding so the codec's surface is the one seen.
                EGLActivity.m_surface.setVisibility(View.GONE);
                EGLActivity.m_layout.addView(surface);
                surface.getHolder().addCallback(new SurfaceHolder.Callback(){
                    public void surfaceCreated(SurfaceHolder holder)
                    {
                        Event.set_event(decoder);
                    }
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
                    {
                        
                    }
                    public void surfaceDestroyed(SurfaceHolder holder)
                    {
                        
                    }
                });
            }
        });
        Native.set_lock(0);
        /*
         wait until the surface has been created on the UI thread
        */
        Event.wait_event(decoder);
        Native.set_lock(1);
        return decoder;
    }
    int reset(String mime,int width,int height)
    {
        try
        {
            Util.log("MediaCodec format: "+mime+"/"+width+"/"+height);
            if(m_decoder==null)
            {
                // An unknown MIME type makes this throw, which the catch turns into -1.
                m_decoder=MediaCodec.createDecoderByType(mime);
                if (m_decoder == null)
                {
                    return -1;
                }
            }
            else
                m_decoder.reset();
            MediaFormat format=MediaFormat.createVideoFormat(mime,width,height);
            // Passing the view's surface makes the codec render decoded frames straight to the
            // screen.
            m_decoder.configure(format,
                m_surface.getHolder().getSurface(),
                null,/* crypto */
                0);/* flags */
            m_decoder.start();
            return 0;
        }
        catch(Exception e)
        {
            Util.log("Log.getStackTraceString(e) = "+Log.getStackTraceString(e));
            return -1;
        }
    }
    /**
     * Errors from stop and release are ignored, and the codec is released even when stop fails.
     * The codec is cleared either way, and the surface swap is undone on the UI thread.
     */
    int close()
    {
        if (m_decoder != null)
        {
            try
            {
                m_decoder.stop();
            }
            catch (Exception e)
            {
            }
            try
            {
                m_decoder.release();
            }
            catch (Exception e)
            {
            }
            m_decoder = null;
        }
        EGLActivity.m_activity.runOnUiThread(new Runnable(){
            public void run()
            {
                EGLActivity.m_layout.removeView(m_surface);
                EGLActivity.m_surface.setVisibility(View.VISIBLE);
            }
        });
        return 0;
    }
    ByteBuffer prepare_frame()
    {
        try
        {
            // Waits up to 100000 µs for a free input buffer; a negative index means none was free
            // and the caller gets null.
            m_buffer_index=m_decoder.dequeueInputBuffer(100000);
            if(m_buffer_index<0)
                return null;
            ByteBuffer[] buffers=m_decoder.getInputBuffers();
            return buffers[m_buffer_index];
        }
        catch(Exception e)
        {
            Util.log("Log.getStackTraceString(e) = "+Log.getStackTraceString(e));
            return null;
        }
    }
    void commit_frame(int size,long timestamp,int key)
    {
        try
        {
            // The timestamp is multiplied by 1000, e.g. 40 becomes 40000, and only bit value 8 of
            // key is passed on as the buffer flags.
            m_decoder.queueInputBuffer(m_buffer_index,0,size,
                timestamp*1000,key&8);
        }
        catch(Exception e)
        {
            Util.log("Log.getStackTraceString(e) = "+Log.getStackTraceString(e));
        }
    }
    int output_frame()
    {
        try
        {
            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            // Does not wait: a negative index is returned as-is, and a ready buffer is released
            // with rendering on so it is drawn to the surface.
            int index=m_decoder.dequeueOutputBuffer(info,0);
            if(index>=0)
                m_decoder.releaseOutputBuffer(index,true);
            return index;
        }
        catch(Exception e)
        {
            Util.log("Log.getStackTraceString(e) = "+Log.getStackTraceString(e));
            return -1;
        }
    }
}
