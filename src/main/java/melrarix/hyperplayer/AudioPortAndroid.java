/*
 * Joins a caller with Android audio through two rings of eight preallocated frames. For output,
 * the caller takes a free frame with out_lock, fills it and commits it with out_unlock; OutThread
 * then writes committed frames to an AudioTrack. For input, InThread reads microphone frames into
 * the input ring, and the caller peeks with in_lock and releases with in_unlock. init allocates
 * the frames and starts whichever threads the dir bits select. close sets the shared terminate
 * flag and joins both threads.
 */
package melrarix.hyperplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioPortAndroid {
    static final int BUF_SIZE = 8;
    static final int IDX_MASK = BUF_SIZE - 1;
    byte m_out_buf[][];
    byte m_in_buf[][];
    volatile int m_out_put;
    volatile int m_out_get;
    volatile int m_in_put;
    volatile int m_in_get;
    int m_sample_rate;
    int m_channel_config;
    Thread m_out_thread;
    Thread m_in_thread;
    volatile boolean m_terminate;
    
    static final int AUDIO_DIR_IN = 1;
    static final int AUDIO_DIR_OUT = 2;
    
    
    byte[] out_lock() {
        // Returns the next free frame for the caller to fill, or null while all 8 slots hold
        // unplayed frames.
        if (m_out_put - m_out_get >= BUF_SIZE) return null;
        return m_out_buf[m_out_put & IDX_MASK];
    }
    
    int out_unlock() {
        ++ m_out_put;
        return 0;
    }

    byte[] in_lock() {
        if (m_in_put == m_in_get) return null;
        return m_in_buf[m_in_get & IDX_MASK];
    }
    
    int in_unlock() {
        ++ m_in_get;
        return 0;
    }

    int init(int audio_channels, int audio_sample_rate, int bytes_per_frame, int dir) {
        Util.log("AudioPortAndroid.init, channels = " + audio_channels + ", sample_rate = " + audio_sample_rate + ", frame_size = " + bytes_per_frame + ", dir = " + dir);
        // Every read and write moves a whole frame of bytes_per_frame bytes.
        m_in_buf = new byte[BUF_SIZE][bytes_per_frame];
        m_out_buf = new byte[BUF_SIZE][bytes_per_frame];
        m_sample_rate = audio_sample_rate;
        // Only a count of exactly 2 selects stereo; any other count is treated as mono.
        m_channel_config = audio_channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // Starting at 8 marks the output ring as full of the freshly allocated all-zero frames.
        // With put 8 and get 0, out_lock returns null until OutThread has played those frames,
        // which gives a lead-in of silence.
        m_out_put = BUF_SIZE;
        
        if ((dir & AUDIO_DIR_OUT) != 0) {
            m_out_thread = new OutThread();
            m_out_thread.start();
        }
        
        if ((dir & AUDIO_DIR_IN) != 0) {
            m_in_thread = new InThread();
            m_in_thread.start();
        }
        
        return 0;
    }

    int close() {
        Util.log("AudioPortAndroid.close");
        m_terminate = true;
        try {
            if (m_out_thread != null) {
                m_out_thread.join();
                m_out_thread = null;
            }
            if (m_in_thread != null) {
                m_in_thread.join();
                m_in_thread = null;
            }
        } catch (Exception e) {}
        
        return 0;
    }
    
    
    class InThread extends Thread {
    
        @Override
        public void run() {
            AudioRecord m_recorder = null;
            try {
                int min_buf_size = AudioRecord.getMinBufferSize(m_sample_rate, m_channel_config, AudioFormat.ENCODING_PCM_16BIT);
                m_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, m_sample_rate, m_channel_config, AudioFormat.ENCODING_PCM_16BIT, min_buf_size);
                m_recorder.startRecording();
                while (! m_terminate) {
                    // When the ring is full, the thread waits 10 ms and does not read from the
                    // recorder until the caller frees a slot.
                    if (m_in_put - m_in_get >= BUF_SIZE) { sleep(10); continue; }
                    byte buf[] = m_in_buf[m_in_put & IDX_MASK];
                    m_recorder.read(buf, 0, buf.length);
                    ++ m_in_put;
                }
                m_recorder.stop();
            } catch(Exception e) {
                // Without a recording, such as when the microphone may not be used, the input
                // ring stays empty.
                Util.log("AudioRecord failed: " + e);
            } finally {
                if (m_recorder != null) m_recorder.release();
            }
        }
    }

    class OutThread extends Thread {
    
        @Override
        public void run() {
            AudioTrack m_audio_track = null;
            try {
                int min_buf_size = AudioTrack.getMinBufferSize(m_sample_rate, m_channel_config, AudioFormat.ENCODING_PCM_16BIT);
                m_audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, m_sample_rate, m_channel_config, AudioFormat.ENCODING_PCM_16BIT, min_buf_size, AudioTrack.MODE_STREAM);
                m_audio_track.play();
                while (! m_terminate) {
                    // When no frame has been committed, the thread polls every 10 ms. Frames are
                    // played strictly in commit order.
                    if (m_out_get == m_out_put) { sleep(10); continue; }
                    byte buf[] = m_out_buf[m_out_get & IDX_MASK];
                    m_audio_track.write(buf, 0, buf.length);
                    ++ m_out_get;
                }
                m_audio_track.stop();
            } catch (Exception e) {
            } finally {
                if (m_audio_track != null) m_audio_track.release();
            }
        }
    }

}
