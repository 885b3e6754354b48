package melrarix.hyperplayer;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * VideoPortAndroid
 *   implements video port on Android
 */

public class VideoPortAndroid implements Camera.PreviewCallback
{
	Camera m_camera;
	MediaRecorder m_recorder;
   SurfaceView m_surface;
	int m_setting_width;
	int m_setting_height;
	int m_width;
	int m_height;
	int m_format;
	int m_fps;
	int m_rotation;
	// ring buffer of preview frames, indexed by m_put / m_get
	byte [][] m_buf = new byte [BUF_SIZE][];
	volatile int m_put;
	volatile int m_get;
	static final int BUF_SIZE = 8;
	/**
	 * Must equal BUF_SIZE - 1, so BUF_SIZE has to stay a power of two.
	 */
	static final int IDX_MASK = 7;

	/**
	 * onPreviewFrame(data, camera)
	 * called from camera when a preview frame is ready
	 */

	@Override
   public void onPreviewFrame(byte [] data, Camera camera)
   {
		// Drops the new frame once 8 are pending. The difference stays correct even after the int
		// counters wrap.
		if (m_put - m_get >= BUF_SIZE)
			return;
		m_buf [m_put & IDX_MASK] = data;
		m_put ++;
	}

	/**
	 * lock()
	 * get the data buffer
	 */

	byte [] lock()
	{
		// Returns the oldest pending frame without consuming it; unlock() advances past it.
		if (m_put == m_get)
			return null;
		return m_buf [m_get & IDX_MASK];
	}

	/**
	 * unlock()
	 * release the data buffer
	 */

	int unlock()
	{
		m_get ++;
		return 0;
	}

	/**
	 * init(surface, width, height, fps)
	 * initialize the camera
	 */

	int init(SurfaceView surface, int width, int height, int fps)
	{
		Util.log("VideoPortAndroid.init(), w = " + width + ", h = " + height +", fps = " + fps);
		m_surface = surface;
		m_setting_width = width;
		m_setting_height = height;
		// The front camera is looked up by its facing, since camera ids need not follow it.
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int id = 0; m_camera == null && id < Camera.getNumberOfCameras(); id ++) {
				Camera.getCameraInfo(id, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					m_camera = Camera.open(id);
			}
		} catch (Exception e) {}
		// If that open throws or finds none, falls back to the default camera.
		if (m_camera == null) {
			try {
				m_camera = Camera.open();
			} catch (Exception e) {}
		}
		if (m_camera == null)
			return Util.err_msg("Camera.open() failed");
		Camera.Parameters p = m_camera.getParameters();
		// A zero width, height or fps leaves the camera's current setting.
		if (width != 0 && height != 0)
			set_preview_size(p, width, height);
		if (fps != 0)
			set_frame_rate(p, fps);
		p.setPreviewFormat(ImageFormat.NV21);
		try {
			m_camera.setParameters(p);
		} catch(Exception e) {}
		try {
			m_camera.setPreviewDisplay(surface.getHolder());
		} catch (IOException e) {
			return Util.err_msg("setPreviewDisplay() failed");
		}
		// Reads back the values in force, since the camera may differ from those requested. The
		// supported size in force is the one restart_preview() restores.
		get_parameters();
		m_setting_width = m_width;
		m_setting_height = m_height;
		m_camera.setPreviewCallback(this);
		m_camera.startPreview();
		return 0;
	}

	int close()
	{
		if (m_camera != null) {
			m_camera.stopPreview();
			m_camera.setPreviewCallback(null);
			m_camera.release();
			m_camera = null;
		}
		return 0;
	}

	void get_parameters()
	{
		Camera.Parameters p = m_camera.getParameters();
		Size size = p.getPreviewSize();
		m_width = size.width;
		m_height = size.height;
		m_format = p.getPreviewFormat();
		m_fps = p.getPreviewFrameRate();
		Util.log("camera width = " + m_width + ", height = " + m_height + ", format = " + m_format + ", fps = " + m_fps);
	}

	int snapshot(String path, int res)
	{
		FileOutputStream opened = null;
		try {
			final FileOutputStream out = opened = new FileOutputStream(path);
			Camera.Parameters p = m_camera.getParameters();
			p.setPictureFormat(ImageFormat.JPEG);
			p.setRotation(m_rotation);
			p.setJpegQuality(100);
			set_picture_resolution(p, res);
			m_camera.setParameters(p);
			Camera.PictureCallback pCallback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte [] data, Camera camera)
				{
					try {
						out.write(data);
					} catch (Exception e) {}
					try {
						out.close();
					} catch (Exception e) {}
					// Preview is stopped by takePicture, so it is restarted here once the JPEG
					// arrives.
					restart_preview();
				}
			};
			m_camera.takePicture(null, null, pCallback);
			return 0;
		} catch(Exception e) {
			Util.log("Log.getStackTraceString(e) = " + Log.getStackTraceString(e));
			try {
				if (opened != null) opened.close();
			} catch (IOException x) {}
		}
		return -1;
	}

	int start_record(String path, int quality)
	{
		stop_record();
		try {
			m_recorder = new MediaRecorder();
			m_camera.stopPreview();
			// The camera must be unlocked before MediaRecorder can take it; stop_record() locks it
			// again.
			m_camera.unlock();
			m_recorder.setCamera(m_camera);
			m_recorder.setOrientationHint(m_rotation);
			m_recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			m_recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// The profile is applied after the sources, and the frame rate after the profile so it
			// overrides the profile's rate.
			m_recorder.setProfile(CamcorderProfile.get(quality));
			m_recorder.setVideoFrameRate(m_fps);
			m_recorder.setOutputFile(path);
			m_recorder.prepare();
			m_recorder.start();
			get_parameters();
			m_camera.setPreviewCallback(this);
			m_camera.startPreview();
			return 0;
		} catch(Exception e) {
			Util.log("Log.getStackTraceString(e) = " + Log.getStackTraceString(e));
			stop_record();
			return -1;
		}
	}

	/**
	 * Returns -1 when the recorder fails to stop, as after a recording too short to be valid.
	 */
	int stop_record()
	{
		int ret = 0;
		if (m_recorder != null) {
			try {
				m_recorder.stop();
			} catch (Exception e) {
				ret = -1;
			}
			m_recorder.reset();
			m_recorder.release();
			m_recorder = null;
			m_camera.lock();
			restart_preview();
		}
		return ret;
	}

	void restart_preview()
	{
		m_camera.stopPreview();
		Camera.Parameters p = m_camera.getParameters();
		// Restores the size chosen in init(), since recording or snapshot may have changed it.
		p.setPreviewSize(m_setting_width, m_setting_height);
		m_camera.setParameters(p);
		get_parameters();
		m_camera.setPreviewCallback(this);
		m_camera.startPreview();
	}

	// picks the supported preview size closest to width x height
	static void set_preview_size(Camera.Parameters p, int width, int height)
	{
		int diff = Integer.MAX_VALUE;
		int best_width = 320;
		int best_height = 240;
		for (Size size : p.getSupportedPreviewSizes()) {
			// Scores by width plus height distance, and ties keep the first listed. For 640x480,
			// 720x480 (80) beats 640x360 (120).
			int score = Math.abs(size.width - width) + Math.abs(size.height - height);
			if (score < diff) {
				diff = score;
				best_width = size.width;
				best_height = size.height;
			}
		}
		p.setPreviewSize(best_width, best_height);
	}

	// picks the supported picture size whose pixel count is closest to res
	static void set_picture_resolution(Camera.Parameters p, int res)
	{
		int best_width = 640;
		int best_height = 480;
		int diff = Integer.MAX_VALUE;
		for (Size size : p.getSupportedPictureSizes()) {
			// res is a pixel count. For 2,000,000, 1600x1200 (diff 80,000) beats 2048x1536.
			int score = Math.abs(size.width * size.height - res);
			if (score < diff) {
				best_width = size.width;
				best_height = size.height;
				diff = score;
			}
		}
		p.setPictureSize(best_width, best_height);
	}

	static void set_frame_rate(Camera.Parameters p, int fps)
	{
		// Kept as is when no rates are listed.
		int best_fps = fps;
		int diff_fps = Integer.MAX_VALUE;
		for (Integer value : p.getSupportedPreviewFrameRates()) {
			int score = Math.abs(value - fps);
			if (score < diff_fps) {
				diff_fps = score;
				best_fps = value;
			}
		}
		p.setPreviewFrameRate(best_fps);
	}
}
