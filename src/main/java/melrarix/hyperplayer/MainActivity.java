package melrarix.hyperplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends EGLActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener{
	private static Logger logger = LoggerFactory.getLogger("MainActivity");
	/**
	 * Message codes handled by m_handler. HIDE_CONTROLER, HIDE_MENU and HIDE_SIGNAL are posted
	 * with an AUTO_HIDE_TIMER delay. ALERT_TEXT and PROGRESS_TEXT carry the text to show as a
	 * String in msg.obj.
	 */
	protected  static final int HIDE_CONTROLER = 1;
	protected  static final int ALERT_TEXT = 2;
	protected static final int PROGRESS_TEXT = 3;
	protected static final int HIDE_MENU=4;
	protected static final int HIDE_SIGNAL=5;
	/**
	 * Auto-hide delay in milliseconds. With 8000, the controls disappear 8 s after the last
	 * hideControllerDelay call.
	 */
	static final int AUTO_HIDE_TIMER = 8000;
	

	View m_video;

	/**
	 * The running instance, assigned first in onCreate. Static helpers such as alert and
	 * tuneChannelProgress reach the handler, the progress dialog and checkDecoder through it, so
	 * they need onCreate to have run.
	 */
	static MainActivity This;

	/**
	 * Display size in pixels, filled by getScreenSize and read by every popup placement.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;

	/**
	 * Bar heights derived in getScreenSize: controlHeight is a ninth of the screen height and
	 * topHeight a tenth.
	 */
	static int controlHeight = 0;
	static int topHeight = 0;

	Context context;
	
    private static final String TAG = "MainActivity";
    private WifiBroadcastReceiver mWifiReceiver;
	private static final int MAX_SCAN_COUNT = 6;
	private static final String KEY_CONNECTED_WIFI = "connected_wifi";
	/**
	 * Tuner networks from the latest scan. initWifiList replaces the whole list and
	 * WifiListAdapter reads it live. It stays null until the first scan result arrives, and the
	 * adapter then reports zero rows.
	 */
	private List<WifiTuner> mWifiTunerList;
	/**
	 * Signal polling timer. A new one is made on each focus gain because a cancelled
	 * java.util.Timer cannot schedule again. It is cancelled on focus loss and before the file
	 * list opens.
	 */
	Timer noSignalTimer;
	PopupWindow radioWindow;
	private UsbDeviceReceiver mUsbReceiver;
	int[] languageArray = new int[4];
	ArrayAdapter languageAdapter;
	View controlView;
	View topView;
	View radioView;
	View menuView;
	View signalView;
	View decoderView;
	View recordPathView;
	View reminderView;
	PowerManager.WakeLock wakeLock;
	PopupWindow controler;
	PopupWindow topWindow;
	PopupWindow menu;
	PopupWindow mSoundWindow;
	PopupWindow signalWindow;
	PopupWindow remindWindow;

	View recordingView;
	private static PopupWindow recordingWindow;
	RecordPathAdapter pathAdapter;

	/**
	 * Set by onStop when the native file was closed. onStart checks it and retunes the current
	 * channel.
	 */
	boolean isStop;
	/**
	 * Tells whether the recording-time window is up. recording() uses it to choose between
	 * starting and stopping the timer display.
	 */
	private static boolean isRecordingShow;
	boolean isSubtitle;
	public static final String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Directory currently browsed in the record-path list. It starts at external storage, which
	 * getAllFiles also treats as the top level.
	 */
	public static String currDir = SDCard;//当前目录
	/**
	 * defPath is the fallback record directory. leseePath is read again from the "path" preference
	 * before each recording, so a newly saved choice takes effect on the next recording.
	 */
	String defPath;
	String leseePath;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	View antennaPowerView;

	ImageView img_radio;
	/**
	 * True while this activity owns playback. While it is false, onStop leaves the native file
	 * open and onDestroy leaves the device open, so the float service or the overlay-permission
	 * round trip can keep going.
	 */
	boolean isNotFloat = true;	

	/**
	 * Double-back-to-exit flag. The first back press sets it, and a helper thread clears it again
	 * after 3 s.
	 */
	private boolean backFlag = false;
	boolean isControllerShow = true;
	boolean isMenuShow = false;
	boolean isSignalShow = false;
	static boolean isRecord;
	boolean isSilent;
	boolean isLowBatteryShown = false;
	int level;
	private BatteryReceiver receiver;
	/**
	 * Directory last tapped in the record-path list. The OK button saves it. It stays null until a
	 * directory row is tapped.
	 */
	private String path = null;
	static String currentPath;
	TextView tvReminder;

	TextView tvAutoScan;
	TextView tvManualScan;
	TextView tvDecoder;
	TextView tvAntennaPower;

	TextView tvRecordPath;
	TextView tvAbout;

	TextView tvFrequency;
	TextView tvStrength;
	TextView tvQuality;
	TextView tvBer;
	TextView tvSnr;
	ProgressBar progressBar1;
	ProgressBar progressBar2;

	ImageButton bn_tv_signal;

	static ImageButton bn_record;
	int maxVolume = 0;
	int currentVolume = 0;
	AudioManager mAudioManager;
	SoundView mSoundView;
	/**
	 * Suffix number for recording file names. It is kept between recordings, so each search for a
	 * free name starts from the last number used.
	 */
	int capture_file_index = 1000;
	
	int displayFlag = 0;

	TextView tvRecordingTime;
	Chronometer timer;
	ImageButton bn_recordingtime;
 
	ImageButton bn_channels;
	ImageButton bn_epg;
	ImageButton bn_volume;
	ImageButton bn_open;
	ImageButton bn_floatwindow;
	ImageButton bn_setting;
	ImageButton bn_radio;

	ImageButton bn_subtitle;
	ImageButton bn_tongue;
	TextView bn_channel_name;

	RadioGroup rg_decoder;
	RadioButton rbtn_software;
	RadioButton rbtn_hardware;

	List<File> fileList = new ArrayList<File>();
	ListView lv_record;

	TextView tv_recordpath;
	TextView btn_recordOK;

	RadioGroup rg_antennaPower;
	RadioButton rbtn_offAntenna;
	RadioButton rbtn_onAntenna;
	
	TextView durationTextView;
	TextView playedTextView;

	AlertDialog dialogDecoder;
	AlertDialog dialogAntenna;
	AlertDialog dialogRecordPath;

	GestureDetector mGestureDetector;
	/**
	 * Touch positions for swipes on the radio image: x1 is taken on ACTION_DOWN and x2 on
	 * ACTION_UP.
	 */
	float x1 = 0, x2 = 0,y1 = 0,y2 = 0;

	/**
	 * Created as a field, so it binds to the thread that constructs the activity. Posting
	 * ALERT_TEXT or PROGRESS_TEXT lets background code reach the UI, and the delayed HIDE_*
	 * messages carry out the auto-hide timers.
	 */
	Handler m_handler = new Handler() {
		public void handleMessage(android.os.Message msg){
			switch(msg.what) {		
				case HIDE_CONTROLER:
					hideController();
					break;
				case ALERT_TEXT: {
					// Inflates the custom toast layout and shows the message for the long
					// duration, 150 px above the bottom edge.
					View parent = getLayoutInflater().inflate(R.layout.custom, null);
					TextView toast_text = (TextView)parent.findViewById(R.id.tvTextToast);
					toast_text.setText((String)msg.obj);
					Toast toast = new Toast(getApplicationContext());
					toast.setGravity(Gravity.BOTTOM, 0, 150);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(parent);
					toast.show();
					} break;	
				case PROGRESS_TEXT:
					// A progress update is dropped when no progress dialog is open.
					if (Util.mProgressDialog != null)
						Util.mProgressDialog.setMessage((String) msg.obj);
					break;
				case HIDE_MENU:
					hideMenu();
					break;
				case HIDE_SIGNAL:
					hideSignal();
					break;
				default:
					break;
			}
		super.handleMessage(msg);
	}

	};

	/**
	 * Starts or stops a recording. It needs signal quality above zero; otherwise it only shows a
	 * toast. It flips isRecord and toggles the timer window. If record("/") returns nonzero it
	 * calls record("") and stops the free-space timer; if it returns zero it starts that timer and
	 * records to a new .ts file. The button icon follows isRecord.
	 */
	private void recording() {

		leseePath = pref.getString("path", defPath);
		Log.i("testing","recording path: " + leseePath);	
		if (Native.signal_quality() > 0 ) {

			// Flipped before the window toggle, so setFlickerAnimation below sees the new value,
			// which is true when recording starts.
			isRecord = !isRecord;
			// A visible timer window means this press ends a recording, so the window is collapsed
			// and the pending controller auto-hide is cancelled.
			if (isRecordingShow) {
				hideRecordingTime();
				cancelDelayHide();
			} else {
				showRecordingTime();
				setFlickerAnimation(bn_recordingtime);
				timer.setBase(SystemClock.elapsedRealtime());//计时器清零  
				// Read right after setBase, the elapsed time is about 0 ms, so minute is 0 and the
				// format becomes "00:%s". An elapsed time of 00:42, for example, shows as
				// "00:00:42".
				int minute = (int) ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000 / 60);  
				timer.setFormat("0"+String.valueOf(minute)+":"+"%s");  
				timer.start();
			}

			if (Native.record("/") != 0) {
				Native.record("");
				stopTimer();
			} else {
				startTimer();
				File pathFile = new File(leseePath);
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}
				// The name is channel name + index + ".ts", for example "News1000.ts". If that
				// file exists the loop tries "News1001.ts", "News1002.ts" and so on until it finds
				// a free name.
				File file = new File(leseePath, "" + bn_channel_name.getText() + capture_file_index + ".ts");
				while (file.exists())
					file = new File(leseePath, "" + bn_channel_name.getText() + (++capture_file_index) + ".ts");
				// Uses the same directory, name and index that the existence check settled on.
				Native.record(leseePath + "/" + bn_channel_name.getText() + capture_file_index + ".ts");
			}
			//设置按钮图片
			if ( isRecord == true ) {
				bn_record.setImageDrawable(getResources().getDrawable(R.drawable.tvstoprecording));
			} else {
				bn_record.setImageDrawable(getResources().getDrawable(R.drawable.tvrecording));
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.recordNotice), Toast.LENGTH_SHORT).show();
		}
		// The controller auto-hide is re-armed on every press, including one refused for lack of
		// signal.
		hideControllerDelay();
	}
    /**
     * Channel most recently tuned. It is set inside tuneChannelProgress's run block and stays null
     * until the first tune. The subtitle, audio-language and float-window actions do nothing or
     * show a notice while it is null.
     */
    static HYPERDVB_ChannelInfo info;
	/**
	 * Scanned channels in list order. Swipes and the radio button walk this list by index, so its
	 * order decides which channel comes next.
	 */
	static List<HYPERDVB_ChannelInfo> m_channels = new ArrayList<HYPERDVB_ChannelInfo>();
	/**
	 * Index into m_channels, or -1 for no channel. It is written to the config file by
	 * save_channels.
	 */
	static int m_current_channel = -1;
	/**
	 * Copy of the index taken at each tune. The swipe searches move m_current_channel while they
	 * look, and they restore it from this copy when no match is found.
	 */
	static int current_audio_channel = -1;
	/**
	 * Audio track picked in the language dialog. Each tune resets it to -1, which opens the dialog
	 * with no row checked.
	 */
	private static int mCurrentAudioIndex = -1;
	static boolean isRadio;
	static String m_cfg_file;
	
	/**
	 * Writes the current index, then the channel count, then each channel's fields in a fixed
	 * order. load_channels reads them in exactly this order, so a field added here must be added
	 * there at the same position. Exceptions are only logged.
	 */
	static void save_channels()
	{
		try {

			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_cfg_file));
			out.writeInt(m_current_channel);
			out.writeInt(m_channels.size());
			for (HYPERDVB_ChannelInfo ch : m_channels) {
				out.writeInt(ch.dvb_mode);
				out.writeInt(ch.freq);
				out.writeInt(ch.bandw);
				out.writeInt(ch.schannel);
				out.writeUTF(ch.channel_name);
				out.writeInt(ch.channel_id);
				out.writeInt(ch.audio_only);
				out.writeInt(ch.encrypted);
				out.writeInt(ch.video_width);
				out.writeInt(ch.video_height);
				// The probe int array goes through Java serialization as one object rather than as
				// separate ints.
				out.writeObject(ch.probe);
			}
			out.close();
		}
		catch (Exception e) {
			Util.log("saving channel error: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the layout written by save_channels. If the file is missing, the exception comes
	 * before clear(), so the old list and index stay. If the file is cut short, the channels read
	 * before the failure remain in the list.
	 */
	static void load_channels() {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(m_cfg_file));
			m_current_channel = in.readInt();
			int count = in.readInt();
			Log.d("load_channels","channel count: " + count);
			HYPERDVB_ChannelInfo ch;
			// Cleared only after the header has been read, which is why a file that fails to open
			// leaves the previous list in place.
			m_channels.clear();
			for (int i = 0; i < count; i++) {
				ch = new HYPERDVB_ChannelInfo();
				ch.dvb_mode = in.readInt();
				ch.freq = in.readInt();
				ch.bandw = in.readInt();
				ch.schannel = in.readInt();
				ch.channel_name = in.readUTF();
				ch.channel_id = in.readInt();
				ch.audio_only = in.readInt();
				ch.encrypted = in.readInt();
				ch.video_width = in.readInt();
				ch.video_height = in.readInt();
				ch.probe = (int[])in.readObject();
				m_channels.add(ch);
			}
			in.close();
		}
		catch (Exception e) {
			Util.log("loading channel error: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 and changes nothing when i is outside the list, which includes any call on an
	 * empty list. Otherwise it returns 0 whatever the tune's outcome, which is reported only
	 * through the progress dialog and the pay-TV toast.
	 */
	static int tuneChannelProgress(String text, int i) {
		if (i < 0 || i >= m_channels.size()) return -1;		
		// Records the new index, takes the swipe restore copy and clears the audio-track choice
		// before tuning.
		m_current_channel = i;
		current_audio_channel = i;
		mCurrentAudioIndex = -1;
		// Saved before the tune starts, so a restart reopens this channel even if the tune is
		// interrupted.
		save_channels();
		Util.show_progress(This, text);
        new NativeDispatch(This) {
            int run() {
				// info changes only here, inside run, so it names the new channel only once this
				// block has executed.
				MainActivity.info = m_channels.get(i);
				Native.tune_dvb(MainActivity.info.dvb_mode, MainActivity.info.freq, MainActivity.info.bandw,
						MainActivity.info.schannel, MainActivity.info.channel_id, MainActivity.info.probe);
				Native.set_display_mode(0);
				This.checkDecoder();
                // The channel's encrypted flag is returned to done, where any nonzero value shows
                // the pay-TV toast before the progress dialog closes.
                return MainActivity.info.encrypted;
            }

            void done(int encrypted) {
				if (encrypted != 0) {
					Toast.makeText(This, R.string.pay_tv, Toast.LENGTH_SHORT).show();
				}
                Util.hide_progress();
            }
        };
		return 0;
	} 

	/**
	 * Offers the hardware decoder for pictures 1080 lines or taller. set_hw_decoder(-1) is used as
	 * a query here and in the decoder menu, where zero stands for software. Example: a 1920x1080
	 * channel on software gets the dialog; 720x576 does not. The dialog is built through
	 * runOnUiThread because this method is called from tuneChannelProgress's run block.
	 */
	private void checkDecoder() {
		if (info.video_height >= 1080 && Native.set_hw_decoder(-1)==0) {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT) 
						.setTitle(R.string.switch_decoder)
						.setMessage(R.string.switch_decoder_msg)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OK switches to hardware, and setHardwareDecoder retunes the
									// current channel so the switch takes effect.
									setHardwareDecoder(true);
								}
							})
						.setNegativeButton(android.R.string.cancel, null)
						.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});
		}
	}

	/**
	 * Posts the text to m_handler instead of showing a toast directly, so any thread can call it
	 * once onCreate has set This.
	 */
	static void alert(String msg) {
		Message mb = This.m_handler.obtainMessage();
		mb.what = ALERT_TEXT;
		mb.obj = msg;
		This.m_handler.sendMessage(mb);
	}

	int open_file(String path)
	{
		return Native.open_file(path);
	}

	/**
	 * MediaPlayer callbacks. They only close the progress dialog and log.
	 */
	public void onPrepared(MediaPlayer p) {
		Util.hide_progress();
		Util.log("onPrepared");
	}

	public boolean onError(MediaPlayer p, int what, int extra) {
		Util.hide_progress();
		Util.log("onError");
		// Returning false leaves the error unhandled, and MediaPlayer then calls onCompletion.
		return false;
	}

	public void onCompletion(MediaPlayer p) {
		Util.log("onCompletion");
	}

    /**
     * Request code 1 comes from the record button and retries recording() once granted. Code 2
     * comes from the record-path menu item and opens the path dialog. A denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    recording();
                } else {
                    Toast.makeText(this, "你拒绝了这个权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ( dialogRecordPath != null )
						dialogRecordPath.show();
                } else {
                    Toast.makeText(this, "你拒绝了这个权限", Toast.LENGTH_SHORT).show();
                }
        }
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 1 is the overlay permission screen; startFloatWindow is called only
			// when the permission was given there.
			case 1:
				if (Settings.canDrawOverlays(getBaseContext()))
					startFloatWindow();
				break;
		}
	}	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		logger.info("onCreate~~~");
		// Assigned before any other setup, so static helpers that reach the UI through This work
		// from here on.
		This = this;
		context = this;
		
        // The no-title feature has to be requested before any content view is set. The flags make
        // the window fullscreen, keep the screen on and turn it on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
		// Native setup runs before super.onCreate. The Wi-Fi type enables both USB and Wi-Fi devices
		// and registers no USB receiver. Other types enable USB only and register the USB receiver,
		// which onDestroy unregisters for the USB type.
		Native.wait_ready();
		if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_WIFI) {
			Native.set_devicefx(Native.DEVICEFX_ENABLE_USB | Native.DEVICEFX_ENABLE_WIFI);
		} else {
			Native.set_devicefx(Native.DEVICEFX_ENABLE_USB);
			mUsbReceiver = new UsbDeviceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			registerReceiver(mUsbReceiver, intentFilter);
		}
        super.onCreate(savedInstanceState);
		// The EGL surface is the whole content view and the anchor for every popup below.
		m_video = createEGLSurface(this);
		setContentView(m_video);

		// Config file in the app's private files directory, used by save_channels and
		// load_channels.
		m_cfg_file = getApplicationContext().getFilesDir().getAbsolutePath() + "/hyperplayer_config.bin";
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Screen-dim wake lock, held for the life of the activity and released in onDestroy.
		if (pm != null) wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HYPERSIP_APITest");
		if (wakeLock != null) wakeLock.acquire();

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Both values come from the music stream once. After this, currentVolume is tracked only
		// in this class.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mSoundView = new SoundView(this);
		mSoundWindow = new PopupWindow(mSoundView);

		getScreenSize();
	
		// initControl inflates the popup layouts and builds the dialogs. initView then looks up
		// child views inside those layouts, so the two must run in this order.
		initControl();

		initView();

		defPath= Environment.getExternalStorageDirectory() + File.separator + getString(R.string.def_record_path);
		pref = getSharedPreferences("path", 0);

		//获取所有文件列表
		pathAdapter = new RecordPathAdapter(MainActivity.this, R.layout.recordpathlistitem, fileList);
		// The adapter shows fileList, which getAllFiles refills in place before calling
		// notifyDataSetChanged.
		lv_record.setAdapter(pathAdapter);
		getAllFiles();

		// Tapping a directory row makes it currDir, shows it in the path label, sets path for the
		// OK button and lists its subdirectories. Rows that are not directories are ignored.
		lv_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = fileList.get(position);
				//如果选中的为目录，则选中的目录将仍作为父目录
				if (file.isDirectory()) {//点击的如果是文件夹
					currDir = file.getAbsolutePath();
					addDirText(file);
					getAllFiles();
				}
			}
		});

		// The label and currentPath start at the saved record path, or at defPath when none has
		// been saved.
		leseePath = pref.getString("path",defPath);
		tv_recordpath.setText(leseePath);
		currentPath = leseePath;

        // Runs once, when the main queue first goes idle after setup. By then the video view can
        // anchor popups, so the top bar and the control bar appear here. Returning false removes
        // the idle handler.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
				topWindow.showAtLocation(m_video, Gravity.TOP, 0,0);
				topWindow.update(0,0,screenWidth,topHeight);

                controler.showAtLocation(m_video, Gravity.TOP, 0,0);
                controler.update(0, screenHeight - controlHeight, screenWidth, controlHeight);
                return false;
            }
        });
        // A volume change from the sound slider pauses the auto-hide, applies the audio mode and
        // re-arms the auto-hide.
        mSoundView.setOnVolumeChangeListener(new SoundView.OnVolumeChangedListener() {
            
            @Override
            public void setYourVolume(int index) {
                cancelDelayHide();
                updateVolume(index);
                hideControllerDelay();
            }
        });

		// The radio image covers the video in radio mode, so a tap on it toggles the bars the way
		// a tap on the video does.
		img_radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isControllerShow ) {
					hideController();
					hideMenu();
					cancelDelayHide();
				} else {
					showController();
					hideControllerDelay();
				}
			}
		});

		// Swipe handling for the radio image, with a 50 px threshold. A leftward swipe looks back
		// from the current index for the nearest channel of the current kind and a rightward one
		// looks ahead. Radio mode matches audio_only == 1 and TV mode matches anything else.
		// Example: with [TV0, R1, TV2, R3], in radio mode at 3, a left swipe skips index 2 and
		// tunes 1.
		img_radio.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						x1 = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						x2 = event.getX();
						if (x1 - x2 > 50) {
							if ( isRadio ) {
								if (m_channels.isEmpty()) return true;
								// The search moves m_current_channel itself as it goes.
								// tuneChannelProgress sets the final index on success, and the
								// restore below undoes the movement on failure.
								while (m_current_channel > 0) {
									if (m_channels.get(m_current_channel - 1).audio_only == 1) {
										tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel - 1);
										return true;
									}
									m_current_channel--;
								}
								// The toast shows only when the search ran down to index 0 without
								// a match.
								if (m_current_channel == 0) {
									Toast.makeText(This, getResources().getString(R.string.first_channel), Toast.LENGTH_SHORT).show();
								}
								// No match was found, so the index goes back to the channel
								// actually playing.
								m_current_channel = current_audio_channel;
							}else {
								if (m_channels.isEmpty()) return true;
								while (m_current_channel > 0) {
									if (m_channels.get(m_current_channel - 1).audio_only != 1) {
										tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel - 1);
										return true;
									}
									m_current_channel--;
								}
								if (m_current_channel == 0) {
									Toast.makeText(This, getResources().getString(R.string.first_channel), Toast.LENGTH_SHORT).show();
								}
								m_current_channel = current_audio_channel;
							}
						} else if (x2 - x1 > 50) {
							if ( isRadio ){	
								if (m_channels.isEmpty()) return true;
								while (m_current_channel < m_channels.size()-1) {
									if (m_channels.get(m_current_channel + 1).audio_only == 1) {
										tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel + 1);
										return true;
									}
									m_current_channel++;
								}
								// The toast shows only when the search ran to the last index
								// without a match.
								if (m_current_channel == m_channels.size()-1) {
									Toast.makeText(This, getResources().getString(R.string.last_channel), Toast.LENGTH_SHORT).show();
								}
								m_current_channel = current_audio_channel;
							}else {
								if (m_channels.isEmpty()) return true;
								while (m_current_channel < m_channels.size()-1) {
									if (m_channels.get(m_current_channel + 1).audio_only != 1) {
										tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel + 1);
										return true;
									}
									m_current_channel++;
								}
								if (m_current_channel == m_channels.size()-1) {
									Toast.makeText(This, getResources().getString(R.string.last_channel), Toast.LENGTH_SHORT).show();
								}
								m_current_channel = current_audio_channel;
							}
						}
						break;
				}
				// Returning false lets the click listener still see a plain tap.
				return false;
			}
		});

		// Closes the signal panel and the menu and re-arms the auto-hide first. Entering radio
		// mode tunes the first audio-only channel and covers the screen with the radio window;
		// CENTER gravity is used on API 24 and later and NO_GRAVITY before. With no audio-only
		// channel it only shows a toast. Leaving radio mode tunes index 0 and removes the radio
		// window.
		bn_radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSignalShow) {
					signalWindow.dismiss();
					isSignalShow = !isSignalShow;
				}
				if (isMenuShow) {
					menu.dismiss();
					isMenuShow = !isMenuShow;
				}
				cancelDelayHide();
				hideControllerDelay();
				if (!isRadio) {
					int i = 0;
					for (i = 0; i < m_channels.size(); i++) {
						if (m_channels.get(i).audio_only == 1) {
							break;
						}
					}
					if (i < m_channels.size()) {
						tuneChannelProgress(getString(R.string.switch_to_radio), i);
						bn_radio.setImageDrawable(getResources().getDrawable(R.drawable.radio));
						isRadio = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							radioWindow.showAtLocation(m_video, Gravity.CENTER, 0, 0);
						} else {
							radioWindow.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
						}
						radioWindow.update(0, 0, screenWidth, screenHeight);
					} else {
						Toast.makeText(MainActivity.this, getResources().getString(R.string.no_audio_channel), Toast.LENGTH_SHORT).show();
					}
				}else{
					// Index 0 is tuned whatever its type. On an empty list tuneChannelProgress
					// returns -1, and the icon and flag still switch to TV.
					tuneChannelProgress(getString(R.string.switch_to_tv), 0);
					bn_radio.setImageDrawable(getResources().getDrawable(R.drawable.tv));
					isRadio = false;
					if (radioWindow != null && radioWindow.isShowing())
						radioWindow.dismiss();
				}
			}
		});

		// Gestures on the video surface. A confirmed single tap toggles the bars and panels. A
		// fling runs the same previous/next search as the radio-image swipe, but it also needs a
		// horizontal speed above 50 px/s.
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Util.log("onSingleTapConfirmed");
				if (isControllerShow) {
					hideController();
					hideMenu();
					cancelDelayHide();
					signalWindow.dismiss();
				} else {
					showController();
					hideControllerDelay();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Example: starting at x=400 and ending at x=300 at -800 px/s gives a 100 px
				// leftward move, which counts as a previous-channel fling.
				if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 50) {
					if (isRadio){
						if (m_channels.isEmpty()) return true;
						while(m_current_channel > 0) {
							if (m_channels.get(m_current_channel - 1).audio_only == 1) {
								tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel - 1);
								return true;
							}
							m_current_channel--;
						}
						if (m_current_channel == 0) {
							Toast.makeText(This, getResources().getString(R.string.first_channel), Toast.LENGTH_SHORT).show();
						}
						m_current_channel = current_audio_channel;
					}else{
						if (m_channels.isEmpty()) return true;
						while(m_current_channel > 0) {
							if (m_channels.get(m_current_channel - 1).audio_only != 1) {
								tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel - 1);
								return true;
							}
							m_current_channel--;
						}
						if (m_current_channel == 0) {
							Toast.makeText(This, getResources().getString(R.string.first_channel), Toast.LENGTH_SHORT).show();
						}
						m_current_channel = current_audio_channel;
					}
				} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 50) {
					if (isRadio){
						if (m_channels.isEmpty()) return true;
						while(m_current_channel < m_channels.size()-1) {
							if (m_channels.get(m_current_channel + 1).audio_only == 1) {
								tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel + 1);
								return true;
							}
							m_current_channel++;
						}
						if (m_current_channel == m_channels.size()-1) {
							Toast.makeText(This, getResources().getString(R.string.last_channel), Toast.LENGTH_SHORT).show();
						}
						m_current_channel = current_audio_channel;
					}else{
						if (m_channels.isEmpty()) return true;
						while(m_current_channel < m_channels.size()-1) {
							if (m_channels.get(m_current_channel + 1).audio_only != 1) {
								tuneChannelProgress(getResources().getString(R.string.channel_switching), m_current_channel + 1);
								return true;
							}
							m_current_channel++;
						}
						if (m_current_channel == m_channels.size()-1) {
							Toast.makeText(This, getResources().getString(R.string.last_channel), Toast.LENGTH_SHORT).show();
						}
						m_current_channel = current_audio_channel;
					}
				}
				return true;
			}
		});

		// The bars are hidden and their timer cancelled before the channel list opens.
		bn_channels.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDelayHide();
				hideController();
				startActivity(new Intent(MainActivity.this, ChannelsActivity.class));
			}
		});

		bn_epg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDelayHide();
				hideController();
				Intent intent = new Intent (MainActivity.this, EpgActivity.class);
				// The EPG screen receives the channel name shown in the top bar.
				intent.putExtra("currentChannelName", bn_channel_name.getText());
				startActivity(intent);
			}
		});

		// Toggles mute. updateVolume is passed the unchanged level only to apply the matching
		// native audio mode.
		bn_volume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDelayHide();
				isSilent = !isSilent;
				bn_volume.setImageResource(isSilent ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
				updateVolume(currentVolume);
				cancelDelayHide();
				hideControllerDelay();
			}
		});
		// A long press does the same mute toggle and returns true, so no click follows it.
		bn_volume.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				isSilent = !isSilent;
				bn_volume.setImageResource(isSilent ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
				updateVolume(currentVolume);
				cancelDelayHide();
				hideControllerDelay();
				return true;
			}
		});

		// On API 23 and later, storage permission is requested with code 1 when it is missing, and
		// onRequestPermissionsResult starts the recording once it is granted.
		bn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				int flag = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (flag!= PackageManager.PERMISSION_GRANTED){
					ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				}else{
					recording();
				}
                }else{
                    recording();
                }
			}
		});

		// Stops signal polling and closes the reminder and radio windows before leaving for the
		// file list, so they do not reappear over it. Polling restarts when this window regains
		// focus.
		bn_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDelayHide();
				hideController();
				noSignalTimer.cancel();
				if (remindWindow!=null && remindWindow.isShowing())
					remindWindow.dismiss();
				if (isRadio) {
					if (radioWindow!=null && radioWindow.isShowing())
						radioWindow.dismiss();
				}
				startActivity(new Intent(MainActivity.this, FileListActivity.class));
			}
		});

		bn_floatwindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before API 23 no overlay permission screen exists, so the float window starts
				// directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(getBaseContext())) {
						// Cleared before leaving for the overlay permission screen so onStop does
						// not close the native file. onActivityResult then calls startFloatWindow
						// for request code 1 once the permission is given.
						isNotFloat = false;
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 1);
					} else {
						startFloatWindow();
					}
				} else {
					startFloatWindow();
				}
			}
		});

		// Toggles the settings menu after closing the signal panel. Closing the menu also drops
		// its pending HIDE_MENU, but hideMenuDelay then posts a new one in either case.
		bn_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSignalShow) {
					signalWindow.dismiss();
					isSignalShow = !isSignalShow;
				}
				if (isMenuShow) {
					hideMenu();
					cancelDelayHide();
					m_handler.removeMessages(HIDE_MENU);
				} else {
					showMenu();
				}
				hideMenuDelay();
				if (signalWindow!=null && signalWindow.isShowing()) {
					signalWindow.dismiss();
				}
				hideControllerDelay();
			}
		});

		bn_tv_signal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// HIDE_SIGNAL is removed first, so only the newly posted one can hide the panel.
				// The closing path removes it again.
				m_handler.removeMessages(HIDE_SIGNAL);
				hideSignalDelay();
				if (isMenuShow) {
					menu.dismiss();
					isMenuShow = !isMenuShow;
				}
				if (isSignalShow) {
					m_handler.removeMessages(HIDE_SIGNAL);
					hideSignal();
				} else {
					showSignal();
				}
				// Each press on the signal button also re-arms the controller auto-hide.
				hideControllerDelay();
			}
		});

		// Does nothing until a channel has been tuned. Otherwise it flips native subtitles and the
		// icon to match isSubtitle.
		bn_subtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info == null)
					return;
				if (!isSubtitle) {
					Native.set_subtitle_enable(true);
					bn_subtitle.setImageResource(R.drawable.ic_subtitles_s);
					isSubtitle = !isSubtitle;
				}else {
					Native.set_subtitle_enable(false);
					bn_subtitle.setImageResource(R.drawable.ic_subtitles);
					isSubtitle = !isSubtitle;
				}
			}
		});

		// Index -1 with false asks for the number of audio languages. Each index with false
		// returns a fourcc id, shown as text by Util.fourcc_str. The index chosen in the dialog is
		// applied with true and remembered so the dialog opens with it checked.
		bn_tongue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(info == null) return;
				int count = Native.audio_language(-1, false);
				if (count <=0 ) return;

				CharSequence[] items = new CharSequence[count];
				for (int i = 0; i < count; i++) {
					int id = Native.audio_language(i, false);
					items[i] = Util.fourcc_str(id);
				}

				new android.app.AlertDialog.Builder(MainActivity.this, android.app.AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(R.string.audio_language)
					.setSingleChoiceItems(items, mCurrentAudioIndex, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Native.audio_language(which, true);
								mCurrentAudioIndex = which;
								dialog.dismiss();
							}
						})
					.create().show();
			}
		});

		// Both branches are empty. The decoder choice is applied only when the decoder dialog's OK
		// button is pressed.
		rg_decoder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == rbtn_software.getId()) {

				}else if(checkedId == rbtn_hardware.getId()) {

				}
			}
		});

		// Saves the last tapped directory under the "path" key. recording() reads that key, so the
		// choice applies from the next recording on.
		btn_recordOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					editor = getSharedPreferences("path",0).edit();
					editor.putString("path",path);
					editor.apply();
					dialogRecordPath.dismiss();
			}
		});

		// The reminder text can sit over the video, so a tap on it toggles the bars too.
		tvReminder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( isControllerShow ) {
					hideController();
					hideMenu();
					cancelDelayHide();
				} else {
					showController();
					hideControllerDelay();
				}
			}
		});

		// dvb scan start
        load_channels();
        // A dongle is present but there are no saved channels, so the country scan screen opens.
        if (isDongleAttach() && m_channels.size() == 0) {
            startActivity(new Intent(this, DigitScanByCountryActivity.class));
		}
		// Retunes the channel saved in the config file, but only when its index is within the
		// loaded list.
		int i = MainActivity.m_current_channel;
		if(i>=0 && i<m_channels.size())
		{
			tuneChannelProgress(getString(R.string.channel), MainActivity.m_current_channel);
		}
		UsbPermission.tryGetUsbPermission();
		// dvb scan end
	}


    /**
     * Each focus gain makes a new Timer whose task first runs after 1 s and then every 1 s on the
     * timer's own thread. The task reads native statistics and posts the window, signal-panel and
     * icon updates to the UI thread. Losing focus cancels it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            noSignalTimer = new Timer();
            TimerTask noSignalTask = new TimerTask() {
                @Override
                public void run() {
                    final SignalInfo signal = new SignalInfo();
                    // Strength and quality are clipped to 0..100, so a raw 120 shows as 100 and -5
                    // as 0. BER, SNR and power are kept raw.
                    signal.strength = Util.clip(Native.dvb_statistics(Native.STAT_SIGNAL_STRENGTH), 0, 100);
                    signal.quality = Util.clip(Native.dvb_statistics(Native.STAT_SIGNAL_QUALITY), 0, 100);
                    signal.ber = Native.dvb_statistics(Native.STAT_BER);
                    signal.snr = Native.dvb_statistics(Native.STAT_SNR);
                    signal.power = Native.dvb_statistics(Native.STAT_INBAND_POWER);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateWindows(signal);
                            updateSignal(signal);
                            updateUI(signal);
                        }
                    });

                }
            };
            noSignalTimer.schedule(noSignalTask, 1000, 1000);
            return;
        } else {
            noSignalTimer.cancel();
        }
    }


	/**
	 * Returns true outright when the check_dongle resource is false. It runs on every poll tick
	 * through updateWindows. So for the USB type with no matching USB device listed, it tries
	 * Native.open_device with DVB-T, ATSC and ISDB-T each second until one returns 0.
	 */
	private boolean isDongleAttach() {
		if (!getResources().getBoolean(R.bool.check_dongle))
			return true;
		if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_USB) {
			UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			if (deviceList != null) {
				for (UsbDevice device : deviceList.values()) {
					if (device.getVendorId() == 1165 && device.getProductId() == 37638) {
						return true;
					}
				}
			}
			int[] mods = {Native.DVB_MODE_DVBT, Native.DVB_MODE_ATSC, Native.DVB_MODE_ISDB};
			for (int mode : mods) {
				if (Native.open_device(mode) == 0) return true;
			}
		} else {
			// Any other type counts as attached only while the connected Wi-Fi SSID passes
			// WifiSupport.isWifiTuner.
			WifiInfo wifiInfo = WifiSupport.getConnectedWifiInfo(this);
			return wifiInfo != null && WifiSupport.isWifiTuner(wifiInfo.getSSID());
		}
		// Reached only for the USB type, when no listed device matched and no mode could be
		// opened.
		return false;
	}

	/**
	 * Picks the reminder in priority order: no dongle, then no channels, then no signal, else
	 * none. No signal needs quality at or below 0 and no video frame for over 3000 ms. With
	 * quality 0 but the last frame 1 s ago, the reminder is dismissed, so short dropouts do not
	 * flash the notice.
	 */
	private void updateWindows(SignalInfo signal) {
        if (!isDongleAttach()) {
            showNoDongle();
        } else if (m_channels.size() == 0) {
            showNoChannel();
        } else if (signal.quality <= 0 && Util.mclock() - Native.last_video_time() > 3000) {
            showNoSignal();
        } else {
            remindWindow.dismiss();
        }
    }

	/**
	 * Needs a tuned channel; otherwise it only shows a notice. If the -1 query reports hardware
	 * decoding, it switches to software first and shows a toast. It passes the tuning parameters
	 * to FloatService and clears isNotFloat before finish(), so onStop and onDestroy leave the
	 * native file and device to the service.
	 */
	public void startFloatWindow() {
		if (info != null) {
			if (Native.set_hw_decoder(-1) != 0) {
				Toast.makeText(This, R.string.auto_software_decoder, Toast.LENGTH_SHORT).show();
				setHardwareDecoder(false);
			}
			Intent intent = new Intent(This, FloatService.class);
			intent.putExtra("mode", info.dvb_mode);
			intent.putExtra("freq", info.freq);
			intent.putExtra("bandw", info.bandw);
			intent.putExtra("sid", info.channel_id);
			intent.putExtra("probe", info.probe);
			startService(intent);
			isNotFloat = false;
			finish();
		} else {
			Toast.makeText(This, getResources().getString(R.string.floatNotice),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inflates every popup layout and builds the decoder, antenna and record-path dialogs. The
	 * popups get no size here; each show call sets its position and size through update.
	 */
	void initControl()
    {
		controlView = getLayoutInflater().inflate(R.layout.controler_tv, null);
		controler = new PopupWindow(controlView);

		radioView = getLayoutInflater().inflate(R.layout.radio_playing, null);
		radioWindow = new PopupWindow(radioView);

		menuView = getLayoutInflater().inflate(R.layout.menu, null);
		menu = new PopupWindow(menuView);

		signalView = getLayoutInflater().inflate(R.layout.signal_detail, null);
		signalWindow = new PopupWindow(signalView);

		topView = getLayoutInflater().inflate(R.layout.extral, null);
		topWindow = new PopupWindow(topView);

		recordingView = getLayoutInflater().inflate(R.layout.recording_time, null);
		recordingWindow = new PopupWindow(recordingView);
		reminderView = getLayoutInflater().inflate(R.layout.reminder, null);
        remindWindow = new PopupWindow(reminderView);

        durationTextView = (TextView)controlView.findViewById(R.id.duration);
        playedTextView = (TextView)controlView.findViewById(R.id.has_played);

		decoderView = LayoutInflater.from(this).inflate(R.layout.decoder, null);
		recordPathView = LayoutInflater.from(this).inflate(R.layout.recordpath, null);
		antennaPowerView = LayoutInflater.from(this).inflate(R.layout.antennapower, null);

		// OK applies whichever decoder radio button is checked. Cancel does nothing.
		dialogDecoder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setView(decoderView)
			.setTitle(getResources().getString(R.string.decoder))
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setHardwareDecoder(rbtn_hardware.isChecked());
						}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
		dialogDecoder.setCanceledOnTouchOutside(true);

		// OK turns antenna power on or off to match the checked radio button.
		dialogAntenna = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setView(antennaPowerView)
			.setTitle(R.string.antenna_power)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setAntennaPower(rbtn_onAntenna.isChecked());
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.create();
		dialogAntenna.setCanceledOnTouchOutside(true);

		// This dialog has no buttons of its own. The OK text view inside its layout saves the path
		// and closes it.
		dialogRecordPath = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
			.setView(recordPathView)
			.setTitle(R.string.record_path)
			.create();
		dialogRecordPath.setCanceledOnTouchOutside(true);
	}

	/**
	 * 1 selects hardware and 0 software. The current channel is then retuned so the change takes
	 * effect; with no valid current index, tuneChannelProgress returns -1 and nothing is retuned.
	 */
	private void setHardwareDecoder(boolean state) {
		Native.set_hw_decoder(state ? 1 : 0);
		tuneChannelProgress(getResources().getString(R.string.switching_decoder), m_current_channel);
	}

	private int mDvbMode;
	/**
	 * mDvbMode caches the mode that was opened. With no current channel, DVB-T, ATSC, ISDB-T and
	 * T-DMB are tried in order and the first that returns 0 is kept; otherwise the current channel's
	 * dvb_mode is used.
	 */
	private void setAntennaPower(boolean state) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.setting));
		dialog.show();
		new NativeDispatch(this) {
			int run() {
				// Once a mode is cached, every later call reopens that mode even if the current
				// channel has changed.
				if (mDvbMode > 0) {
					Native.open_device(mDvbMode);
				}
				else if (m_channels.isEmpty() || m_current_channel < 0){
					int[] mods = {Native.DVB_MODE_DVBT, Native.DVB_MODE_ATSC, Native.DVB_MODE_ISDB, Native.DVB_MODE_TDMB};
					for (int mod : mods) {
						if (Native.open_device(mod) == 0) {
							mDvbMode = mod;
							break;
						}
					}
				} else {
					int mode = m_channels.get(m_current_channel).dvb_mode;
					Native.open_device(mode);
					mDvbMode = mode;
				}
				// Antenna power is set after the open attempts, whatever they returned.
				Native.set_antenna(state);
				return 0;
			}

			void done(int dummy) {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Chooses the signal icon from quality: 0 or below is none, 1–45 bad, 46–70 weak, above 70
	 * strong. A quality of 60, for example, shows weak. It then refreshes the channel name in the
	 * top bar, or blanks it when no valid channel is selected.
	 */
	void updateUI(SignalInfo signal) {
		if(Util.mProgressDialog != null)  return;//正在弹出progress dialog, 不要更新界面
        int q = signal.quality;
        if (q <= 0) {
            bn_tv_signal.setImageResource(R.drawable.tv_signal_none);
        } else if(q <= 45) {
            bn_tv_signal.setImageResource(R.drawable.tv_signal_bad);
        } else if(q <= 70){
            bn_tv_signal.setImageResource(R.drawable.tv_signal_weak);
        } else {
            bn_tv_signal.setImageResource(R.drawable.tv_signal_strong);
        }

        String channel_name = "";
        if (m_current_channel >= 0 && m_current_channel < m_channels.size()) {
            channel_name = m_channels.get(m_current_channel).channel_name;
        }
        bn_channel_name.setText(channel_name);
	}

	/**
	 * Example: on a 1920x1080 display, controlHeight = 1080/9 = 120 and topHeight = 1080/10 = 108.
	 * onConfigurationChanged calls this again after rotation.
	 */
	void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		
		controlHeight = screenHeight/9;
		topHeight = screenHeight/10;

	}

	/**
	 * Any pending hide is removed before a new one is posted, so only the latest call counts:
	 * calls at t=0 s and t=5 s hide the bars at t=13 s.
	 */
	void hideControllerDelay() {
		m_handler.removeMessages(HIDE_CONTROLER);
		m_handler.sendEmptyMessageDelayed(HIDE_CONTROLER, AUTO_HIDE_TIMER);
	}

	void cancelDelayHide() {
		m_handler.removeMessages(HIDE_CONTROLER);
	}

	/**
	 * Unlike hideControllerDelay, this does not remove earlier HIDE_MENU messages, so the oldest
	 * one still pending decides when the menu closes.
	 */
	void hideMenuDelay() {
		m_handler.sendEmptyMessageDelayed(HIDE_MENU, AUTO_HIDE_TIMER);
	}

	/**
	 * This does not remove earlier messages either. The signal button removes HIDE_SIGNAL itself
	 * before calling it.
	 */
	void hideSignalDelay() {
		m_handler.sendEmptyMessageDelayed(HIDE_SIGNAL, AUTO_HIDE_TIMER);
	}

	/**
	 * Returns early while the video view has no window token, since a popup cannot be shown
	 * without one. On 1920x1080 the top bar covers y 0–108 and the control bar starts at y 960
	 * with height 120.
	 */
	void showController() {
		if (m_video.getWindowToken() == null) return;
			topWindow.showAtLocation(m_video, Gravity.NO_GRAVITY, 0,0);
			topWindow.update(0,0,screenWidth,topHeight);

			controler.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
			controler.update(0,screenHeight-controlHeight,screenWidth,controlHeight);
		isControllerShow = true;
	}

	/**
	 * Also closes the menu, the signal panel and the volume popup, and it updates their flags, so
	 * one call clears every overlay attached to the controls.
	 */
	void hideController() {
		if (topWindow != null) {
			if (topWindow.isShowing()) {
				topWindow.dismiss();
			}
		}

		if (isMenuShow) {
			menu.dismiss();
			isMenuShow = !isMenuShow;
		}

		if (isSignalShow) {
			signalWindow.dismiss();
			isSignalShow = !isSignalShow;
		}

		if (controler!=null && controler.isShowing()){
			controler.dismiss();
		}
		if (mSoundWindow.isShowing()) {
			mSoundWindow.dismiss();
		}

		isControllerShow = false;
	}

	/**
	 * measure(0, 0) measures the menu without limits, giving its natural size. The menu is
	 * right-aligned just above the control bar: a 300x400 menu on 1920x1080 lands at x=1620,
	 * y=1080-400-120=560.
	 */
	void showMenu() {
		menuView.measure(0, 0);
		int width = menuView.getMeasuredWidth();// 获取测量后的宽度
		int height = menuView.getMeasuredHeight();// 获取测量后的高度

		menu.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
		menu.update(screenWidth-width,screenHeight - height - controlHeight, width, height);

		isMenuShow = true;
	}

	void hideMenu() {
		if (menu != null && menu.isShowing()) {
			menu.dismiss();
		}
		isMenuShow = false;
	}

	/**
	 * Left-aligned just above the control bar, with the same vertical formula as the menu.
	 */
	void showSignal() {
		signalView.measure(0, 0);
		int width = signalView.getMeasuredWidth();
		int height = signalView.getMeasuredHeight();
		int offsetY = screenHeight - height - controlHeight;

		signalWindow.showAtLocation(m_video, Gravity.NO_GRAVITY,0, 0);
		signalWindow.update(0, offsetY, width, height);
		isSignalShow = true;
	}

	/**
	 * The flag is cleared, so a HIDE_SIGNAL message that arrives after the panel was already hidden
	 * leaves it false.
	 */
	void hideSignal() {
		signalWindow.dismiss();
		isSignalShow = false;
	}

	/**
	 * Shown near the top-left corner at (20, 60) at the size its layout measures to.
	 */
	void showRecordingTime() {
		recordingWindow.showAtLocation(m_video, Gravity.LEFT|Gravity.TOP, 0, 0);

		recordingWindow.setAnimationStyle(R.anim.push_up_in);
		recordingView.measure(0, 0);
		int width = recordingView.getMeasuredWidth();
		int height = recordingView.getMeasuredHeight();
		int offsetX = 20;
		int offsetY = 60;
		recordingWindow.update(offsetX, offsetY, width, height);
		isRecordingShow = true;
	}

	/**
	 * Static, so mHandler's low-space path can call it too. The window is collapsed to zero height
	 * with the push-down animation rather than dismissed, and showRecordingTime resizes it back to
	 * its measured size.
	 */
	static void hideRecordingTime() {
		recordingWindow.setAnimationStyle(R.anim.push_down_out);
		recordingWindow.update(0,0,screenWidth, 0);
		isRecordingShow = false;
	}


	/**
	 * The text depends on the dongle type. The reminder is centred: a 400x100 view on 1920x1080
	 * sits at x=760, y=490.
	 */
	void showNoDongle() {
        if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_USB)
			tvReminder.setText(getResources().getString(R.string.no_dongle));
        else
			tvReminder.setText(getResources().getString(R.string.no_wifi_tuner));
		reminderView.measure(0,0);
		int width = reminderView.getMeasuredWidth();
		int height = reminderView.getMeasuredHeight();
		int offsetX = (screenWidth-width)/2;
		int offsetY = (screenHeight-height)/2;
		remindWindow.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
		remindWindow.update(offsetX,offsetY,width,height);
	}

    /**
     * Same centring as showNoDongle, with the no-channel text.
     */
    void showNoChannel() {
        tvReminder.setText(getResources().getString(R.string.no_channel));
        reminderView.measure(0,0);
        int width = reminderView.getMeasuredWidth();
        int height = reminderView.getMeasuredHeight();
        int offsetX = (screenWidth-width)/2;
        int offsetY = (screenHeight-height)/2;
        remindWindow.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
        remindWindow.update(offsetX,offsetY,width,height);
    }

    /**
     * The popup is skipped once the activity is finishing, since the polling timer can still post
     * updates after that point.
     */
    void showNoSignal() {
        tvReminder.setText(getResources().getString(R.string.no_signal));
        reminderView.measure(0,0);
        int width = reminderView.getMeasuredWidth();
        int height = reminderView.getMeasuredHeight();
        int offsetX = (screenWidth-width)/2;
        int offsetY = (screenHeight-height)/2;
		if (!isFinishing()) {
			remindWindow.showAtLocation(m_video, Gravity.NO_GRAVITY, 0, 0);
			remindWindow.update(offsetX, offsetY, width, height);
		}
    }

	/**
	 * Snapshot of one polling tick, filled on the timer thread and read on the UI thread.
	 */
	private static class SignalInfo {
		int ber;
		int snr;
		int strength;
		int quality;
		int power;
	}
	
	/**
	 * Shows the current channel's frequency with a "Khz" suffix, or 0 with no channel. Strength
	 * and quality read as 0% unless both are positive, but the bars always take the clipped
	 * values. BER is divided by 1,000,000, so a raw 2500 shows as 0.0025.
	 */
	void updateSignal(SignalInfo signal)
	{
		if(m_channels.size()>0 && m_current_channel >= 0 && m_current_channel != m_channels.size()) {
			int temp = m_channels.get(m_current_channel).freq;
			tvFrequency.setText(temp+"Khz");
		} else {
			tvFrequency.setText("0"+"Khz");
		}

        if(signal.strength > 0 && signal.quality > 0) {
            tvStrength.setText(String.valueOf(signal.strength+"%"));
            tvQuality.setText(String.valueOf(signal.quality+"%"));
        } else {
            tvStrength.setText(String.valueOf("0"+"%"));
            tvQuality.setText(String.valueOf("0"+"%"));
        }

		tvBer.setText(""+((float)signal.ber/1000000));
		tvSnr.setText(""+signal.snr);
		progressBar1.setProgress(signal.strength);
		progressBar2.setProgress(signal.quality);
	}

	/**
	 * Volume keys open the fixed 44x163 volume popup at the right edge if it is closed, step
	 * currentVolume by one within 0..maxVolume, and return true so the default handler does not
	 * see the key. With max 15, pressing up at 15 stays at 15. All other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean res = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				cancelDelayHide();
				if(!mSoundWindow.isShowing())
				{
					mSoundWindow.showAtLocation(m_video, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 15, 0);
					mSoundWindow.update(15, 0, 44, 163);
				}
				hideControllerDelay();

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (currentVolume < maxVolume) {
						currentVolume = currentVolume + 1;
					}
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
					if (currentVolume > 0) {
						currentVolume = currentVolume - 1;
					}
				}

				mSoundView.setIndex(currentVolume);
				updateVolume(currentVolume);
				res = true;
				break;
			default:
				res = super.onKeyDown(keyCode, event);
				break;
		}
		return res;
	}

	/**
	 * Does not set the stream volume. It only chooses audio mode none when muted and dual
	 * otherwise, then stores vol.
	 */
	void updateVolume(int vol) {
		Native.log_line("isSilent = " + isSilent);
		if (isSilent) Native.set_audio_mode(Native.AUDIO_MODE_NONE);
		else Native.set_audio_mode(Native.AUDIO_MODE_DUAL);
		currentVolume = vol;
	}

	/**
	 * The gesture detector sees each touch first; events it consumes stop here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mGestureDetector.onTouchEvent(ev))
			return true;

		return super.onTouchEvent(ev);
	}

	/**
	 * Recomputes the screen size and, if the bars are up, shows them again with the new geometry
	 * and restarts the auto-hide.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getScreenSize();
		if (isControllerShow) {
			hideController();
			showController();
			cancelDelayHide();
			hideControllerDelay();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * While recording, the view pulses from 10% to full opacity over 500 ms, reversing forever.
	 * Otherwise any running animation is cleared.
	 */
	public void setFlickerAnimation(View view) {
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		if (isRecord) {
			animation.setDuration(500);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			view.startAnimation(animation);
		} else {
			view.clearAnimation();
		}
	}

	/**
	 * Binds the fields to views inside the layouts inflated by initControl. The six menu entries
	 * route to this activity's onClick, and for the Wi-Fi type the antenna entry is relabelled as
	 * the Wi-Fi tuner entry.
	 */
	private void initView() {
		
		tvReminder = (TextView)reminderView.findViewById(R.id.tv_reminder);

		tvFrequency = (TextView)signalView.findViewById(R.id.tv_frequency);
		tvStrength = (TextView)signalView.findViewById(R.id.tv_progressRate1);
		tvQuality = (TextView)signalView.findViewById(R.id.tv_progressRate2);
		tvBer = (TextView)signalView.findViewById(R.id.tv_ber);
		tvSnr = (TextView)signalView.findViewById(R.id.tv_snr);
		progressBar1 = (ProgressBar) signalView.findViewById(R.id.progressBar1);
		progressBar1.setMax(100);
		progressBar2 = (ProgressBar) signalView.findViewById(R.id.progressBar2);
		progressBar2.setMax(100);

		bn_recordingtime = (ImageButton)recordingView.findViewById(R.id.flash);
		timer = (Chronometer)recordingView.findViewById(R.id.timer);

		bn_channel_name = (TextView)topView.findViewById(R.id.channel_name);

		img_radio = (ImageView) radioView.findViewById(R.id.img_radio);

		bn_radio = (ImageButton)controlView.findViewById(R.id.button0);
		bn_channels = (ImageButton)controlView.findViewById(R.id.button1);
		bn_epg = (ImageButton)controlView.findViewById(R.id.button2);
		bn_volume = (ImageButton)controlView.findViewById(R.id.button3);
		bn_record = (ImageButton)controlView.findViewById(R.id.button5);
		bn_open = (ImageButton)controlView.findViewById(R.id.button6);
		bn_floatwindow = (ImageButton)controlView.findViewById(R.id.button7);
		bn_setting = (ImageButton)controlView.findViewById(R.id.button8);
		bn_tv_signal = (ImageButton)controlView.findViewById(R.id.tv_signal);

		bn_subtitle = (ImageButton)topView.findViewById(R.id.subtitles);
		bn_tongue = (ImageButton)topView.findViewById(R.id.imgbtn_tongue);

		tvAutoScan = (TextView)menuView.findViewById(R.id.tv_autoScan);
		tvManualScan = (TextView)menuView.findViewById(R.id.tv_manualScan);
		tvDecoder = (TextView)menuView.findViewById(R.id.tv_decoder);
		tvAntennaPower = (TextView)menuView.findViewById(R.id.tv_antennaPower);
		tvRecordPath = (TextView)menuView.findViewById(R.id.tv_recordPath);
		tvAbout = (TextView)menuView.findViewById(R.id.tv_about);
		
		rg_decoder = (RadioGroup) decoderView.findViewById(R.id.rg_decoder);
		rbtn_software = (RadioButton) decoderView.findViewById(R.id.rbtn_software);
		rbtn_hardware = (RadioButton) decoderView.findViewById(R.id.rbtn_hardware);

		tv_recordpath = (TextView) recordPathView.findViewById(R.id.tv_recordpath);
		btn_recordOK = (TextView) recordPathView.findViewById(R.id.btn_recordOK);
		lv_record = (ListView) recordPathView.findViewById(R.id.lv_recordPath);

		rg_antennaPower = (RadioGroup) antennaPowerView.findViewById(R.id.rg_antennaPower);
		rbtn_offAntenna = (RadioButton) antennaPowerView.findViewById(R.id.rbtn_offAntenna);
		rbtn_onAntenna = (RadioButton) antennaPowerView.findViewById(R.id.rbtn_onAntenna);

		tvAutoScan.setOnClickListener(this);
		tvManualScan.setOnClickListener(this);
		tvDecoder.setOnClickListener(this);
		tvAntennaPower.setOnClickListener(this);
		tvRecordPath.setOnClickListener(this);
		tvAbout.setOnClickListener(this);
		if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_WIFI) {
			tvAntennaPower.setText(R.string.wifi_tuner);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_autoScan:
				startActivity(new Intent(MainActivity.this, DigitScanByCountryActivity.class));
				break;
			case R.id.tv_manualScan:
				startActivity(new Intent(MainActivity.this, ManualScanActivity.class));
				break;
			case R.id.tv_decoder:
				if (dialogDecoder != null) {
					dialogDecoder.show();
					// The dialog opens with the decoder the -1 query reports: nonzero checks
					// hardware, zero checks software.
					if (Native.set_hw_decoder(-1) != 0) {
						rbtn_hardware.setChecked(true);
					} else {
						rbtn_software.setChecked(true);
					}
				}
				break;
			case R.id.tv_antennaPower:
                // The USB type shows the antenna dialog. Other types list nearby Wi-Fi tuners and
                // start scanning.
                if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_USB) {
					if (dialogAntenna != null) {
						dialogAntenna.show();
					}
                } else {
                    showWifiListDialog();
                    startScanWifi();
                    initWifiList();
                }
				break;
			case R.id.tv_recordPath:
				// On API 23 and later, missing storage permission is requested with code 2, and
				// the grant handler opens the dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int flag = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (flag != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
					} else {
						if ( dialogRecordPath != null )
							dialogRecordPath.show();
					}
				} else {
					if ( dialogRecordPath != null )
						dialogRecordPath.show();
				}
				break;
			case R.id.tv_about:
				// The message combines the package's version name and version code.
				AlertDialog about = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(getResources().getString(R.string.about))
						.setIcon(R.mipmap.ic_launcher)
						.setMessage("Version " + getLocalVersionName(context) + " (" + getLocalVersion(context) + ")")
						.create();
				about.setCanceledOnTouchOutside(true);
				about.show();
				break;
		}
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public  int getLocalVersion(Context ctx) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
				.getPackageManager()
				.getPackageInfo(ctx.getPackageName(),0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public  String getLocalVersionName(Context ctx) {
		String versionName = "";
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
				.getPackageManager()
				.getPackageInfo(ctx.getPackageName(),0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Rebuilds the list for currDir: one entry for the parent directory, or storage itself at the
	 * top, then only the subdirectories. At the top level that entry equals currDir, so tapping it
	 * stays put. The sort runs over the whole list, parent entry included.
	 */
	public void getAllFiles() {
		fileList.clear();

		File fpath = new File(currDir);
		File lastPath;
		if (fpath.getAbsolutePath().equals(SDCard)) {//返回上一层目录
			lastPath = new File(SDCard);
		} else {
			lastPath = fpath.getParentFile();
		}
		//上一层目录作为列表中的返回项
		fileList.add(lastPath);
		if (fpath.isDirectory()) {//如果当前为目录非文件
			// listFiles returns null when the directory cannot be read, and then only the parent
			// entry is listed.
			File[] files = fpath.listFiles();//如果当前目录为空 那么files为 null
			if (files != null) {
				for (File file1 : files) {//遍历当前文件夹，把子目录放入List中
					if (file1.isDirectory()) {
						fileList.add(file1);//fileList里面存放着很多个File，每个File对应着一个路径
					}
				}
			}
		}
		sort();
		pathAdapter.notifyDataSetChanged();
	}

	// 排序
	private void sort() {
		// Directories come before files. Two of the same kind are ordered by File.compareTo, which
		// compares full path names.
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				if (file1.isDirectory() && file2.isDirectory()) {
					return file1.compareTo(file2);
				} else if (file1.isFile() && file2.isFile()) {
					return file1.compareTo(file2);
				} else {
					return file1.isDirectory() ? -1 : 1;//文件夹在前，文件文后
				}
			}
		});
	}

	/**
	 * Shows the path with a trailing slash, keeps the bare path as the tag and in path for the OK
	 * button, and mirrors it in currentPath.
	 */
	private void addDirText(File file) {
		tv_recordpath.setText(file.getAbsolutePath() + "/");
		tv_recordpath.setTag(file.getAbsolutePath());//记录当前目录的全路径 同时 赋值给path
		path = file.getAbsolutePath();
		currentPath = path;
	}


	private Timer mTimer ;
	private TimerTask mTimerTask;

	/**
	 * A new Timer each time: message 1 is first sent after 5 s and then every 5 s, to mHandler's
	 * free-space check.
	 */
	private void startTimer() {
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
		};
		mTimer.schedule(mTimerTask, 5000, 5000);//每五秒发送一次
	}
	/**
	 * Cancels the timer and its task; a cancelled Timer cannot be started again, so startTimer
	 * always makes a new one.
	 */
	private void stopTimer() {
		mTimer.cancel();//终止此计时器,放弃所有当前已安排的任务。
		mTimerTask.cancel();
	}


	/**
	 * Message 1 comes from startTimer while recording, every 5 s. Below 10 MB of free space,
	 * recording is stopped, the timer cancelled, the time window hidden and the button reset.
	 * mScanWifiRunnable is also posted on this handler.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1){
				long freeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
				String s = Formatter.formatFileSize(This, freeSpace);
				// 10 * 1024 * 1024 is 10,485,760 bytes. The check uses usable space on external
				// storage, not on the recording folder's own volume.
				if (freeSpace < 10 * 1024 * 1024) {
					AlertDialog.Builder builder = new AlertDialog.Builder(This);
					builder.setTitle("提示");
					builder.setMessage("sdcard剩余空间不足");
					builder.setCancelable(false);
					builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
						}
					});
					builder.show();
					isRecord = false;
					if (isRecord == false) {
						Native.record("");
						stopTimer();
					}
					hideRecordingTime();
					bn_record.setImageDrawable(getResources().getDrawable(R.drawable.tvrecording));
				}
			}
		}
	};

	/**
	 * After an onStop that closed the native file, the current channel is retuned. isNotFloat is
	 * set back to true, so the next stop closes the file again.
	 */
	@Override
	protected void onStart() {
		if (isStop) {
			tuneChannelProgress(getString(R.string.channel), m_current_channel);
		}
		isNotFloat = true;
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * The controller is shown 200 ms after resuming, giving the window time to get a token. The
	 * battery receiver is registered only while no low-battery warning is pending, and the Wi-Fi
	 * receiver only for the Wi-Fi type; onPause unregisters both.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		m_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showController();
			}
		}, 200);
		String channel_name = null;
		if (m_current_channel >= 0 && m_current_channel < m_channels.size()) {
			channel_name = m_channels.get(m_current_channel).channel_name;
		} else {
			channel_name = "";
		}
		bn_channel_name.setText(channel_name);
		IntentFilter intentFilter;
		if (!isLowBatteryShown) {
			intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			receiver = new BatteryReceiver();
			registerReceiver(receiver,intentFilter);
		}

		if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_WIFI){
			mWifiReceiver = new WifiBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			registerReceiver(mWifiReceiver, filter);
		}
	}
	
	/**
	 * Releases the wake lock and closes the open popups. The USB receiver is unregistered only for
	 * the USB type. The native device is closed and nativeQuit called only when playback is not
	 * passing to the float service.
	 */
	@Override
	protected void onDestroy() {
		Util.log("MainActivity.onDestroy()");
		if (wakeLock != null) wakeLock.release();
		if (menu.isShowing()) {
			menu.dismiss();
		}
		if (controler.isShowing()) {
			controler.dismiss();
			topWindow.dismiss();
		}

		if (mSoundWindow.isShowing()) {
			mSoundWindow.dismiss();
		}

		if (remindWindow.isShowing()) {
			remindWindow.dismiss();
		}
		m_handler.removeMessages(HIDE_CONTROLER);
		if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_USB) {
			unregisterReceiver(mUsbReceiver);
		}
		if (isNotFloat) {
			Native.close_device();
			nativeQuit();
		}
		super.onDestroy();
	}

	/**
	 * Closes the native file only when this activity owns playback, and marks the stop so onStart
	 * retunes.
	 */
	@Override
	protected void onStop() {
		if (isNotFloat) {
			Native.close_file();
			isStop = true;
		}
		super.onStop();
	}

	/**
	 * The battery receiver is unregistered only if it is still held; it sets itself to null after
	 * a warning. For the Wi-Fi type, pending scan retries are also removed.
	 */
	@Override
	protected void onPause() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
        if (MyApplication.dongleType == MyApplication.DONGLE_TYPE_WIFI) {
            unregisterReceiver(mWifiReceiver);
            mHandler.removeCallbacks(mScanWifiRunnable);
        }
		super.onPause();
    }

    /**
     * Counts the scans started since startScanWifi, up to MAX_SCAN_COUNT.
     */
    private int mScanCounter;
    /**
     * Stores the SSID under KEY_CONNECTED_WIFI in the "settings" preferences. commit writes
     * synchronously on the calling thread.
     */
    private void saveConnectedWifi(String ssid) {
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString(KEY_CONNECTED_WIFI, ssid).commit();
    }

    /**
     * Stops as soon as a tuner has been selected. Otherwise it starts a scan and reposts itself 2
     * s later while the counter is below 6, giving six scans over about 10 s. The removeCallbacks
     * call keeps only one copy queued.
     */
    private Runnable mScanWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSelectedWifi != null) return;
            WifiSupport.startScan(MainActivity.this);
            if (++mScanCounter < MAX_SCAN_COUNT) {
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Resets the counter so each opening of the list gets a full set of six scans.
     */
    private void startScanWifi() {
        mScanCounter = 0;
        mHandler.post(mScanWifiRunnable);
    }

    /**
     * Each batch of scan results rebuilds the tuner list and refreshes the open dialog.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                Log.i(TAG, "网络列表变化了");
                initWifiList();
            }
        }
    }

    /**
     * Runs the scan results through WifiSupport.noSameName, keeps only networks
     * WifiSupport.isWifiTuner accepts, and replaces mWifiTunerList as a whole. The adapter is told
     * to redraw if it already exists.
     */
    private void initWifiList() {
        List<ScanResult> scanResults = WifiSupport.noSameName(WifiSupport.getWifiScanResult(this));
        Log.i(TAG, "scanResults size " + scanResults.size());
        List<WifiTuner> wifiTunerList = new ArrayList<WifiTuner>();
        for (ScanResult scanResult : scanResults) {
            if (WifiSupport.isWifiTuner(scanResult.SSID)) {
                WifiTuner wifiTuner = new WifiTuner(scanResult.SSID, scanResult.level);
                wifiTunerList.add(wifiTuner);
            }
        }
        mWifiTunerList = wifiTunerList;
        if (mWifiListAdapter != null) mWifiListAdapter.notifyDataSetChanged();
    }

    private WifiListAdapter mWifiListAdapter;
    private ListView mWifiListView;
    private Dialog mWifiListDialog;
    private String mSelectedWifi;

    /**
     * The dialog and its adapter are built once and reused. Each call shows the dialog, redraws
     * the rows and sets a dismiss listener that stops the scan retries.
     */
    private void showWifiListDialog() {
        if (mWifiListDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_wifi_list, null);
            mWifiListDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.title_wifi_selection).setView(view).create();
            mWifiListAdapter = new WifiListAdapter();
            mWifiListView = (ListView) view.findViewById(R.id.wifi_list);
            mWifiListView.setAdapter(mWifiListAdapter);
            mWifiListView.setOnItemClickListener(mOnItemClickListener);
        }
        mWifiListDialog.show();
        mWifiListAdapter.notifyDataSetChanged();
        mWifiListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mHandler.removeCallbacks(mScanWifiRunnable);
            }
        });
    }

    /**
     * Connects to the tapped network and redraws, so the progress bar appears on that row.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            WifiTuner wifiTuner = mWifiTunerList.get(position);
            connectWifiTuner(wifiTuner.ssid);
            mWifiListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Setting mSelectedWifi stops further scan retries. The network is added with no password and
     * the no-password cipher type.
     */
    private void connectWifiTuner(String ssid) {
        Log.i(TAG, "Connect wifi tuner " + ssid);
        mSelectedWifi = ssid;
        WifiSupport.addNetWork(WifiSupport.createWifiConfig(ssid, "", WifiSupport.WifiCipherType.WIFICIPHER_NOPASS), getApplicationContext());
    }

    /**
     * One row of the tuner list: the SSID and the ScanResult signal level, shown with a "dB"
     * suffix.
     */
    private static class WifiTuner {
        String  ssid;
        int level;

        public WifiTuner(String ssid, int level) {
            this.ssid = ssid;
            this.level = level;
        }
    }

    /**
     * Reads mWifiTunerList directly on every call, so replacing that list followed by
     * notifyDataSetChanged is enough to update the rows.
     */
    private class WifiListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public WifiListAdapter() {
            inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public int getCount() {
            if (mWifiTunerList == null) return 0;
            return mWifiTunerList.size();
        }

        @Override
        public Object getItem(int position) {
            return mWifiTunerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. The progress bar is visible only on the row whose SSID
         * matches the selected tuner.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);
            }

            WifiTuner wifiTuner = mWifiTunerList.get(position);
            TextView ssid = (TextView) convertView.findViewById(R.id.ssid);
            TextView level = (TextView) convertView.findViewById(R.id.level);
            ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progress);

            ssid.setText(WifiSupport.trimSSID(wifiTuner.ssid));
            level.setText(wifiTuner.level + "dB");
            if (wifiTuner.ssid.equals(mSelectedWifi)) {
                bar.setVisibility(View.VISIBLE);
            } else {
                bar.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

	/**
	 * Acts only while signal quality is above zero. A level below 30 (for example 25) shows one
	 * non-cancelable notice, sets isLowBatteryShown and unregisters this receiver, so onResume
	 * does not register it again. A level of 30 or more clears the flag.
	 */
	class BatteryReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ) {
				if (Native.signal_quality() > 0) {
					level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					if (level < 30) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(getResources().getString(R.string.notice));
						builder.setMessage(getResources().getString(R.string.battery_low_please_charge));
						builder.setCancelable(false);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
						isLowBatteryShown = true;
						unregisterReceiver(receiver);
						receiver= null;
					} else {
						isLowBatteryShown = false;
					}
				}
			}
		}
	}

	public boolean onKeyDown1(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(This, "再按一次退出Lesee", Toast.LENGTH_SHORT).show();

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.onDestroy();
			}

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * An open menu is closed first. Otherwise the first press shows a toast and sets backFlag; a
	 * helper thread clears it after 3 s, and a second press within that time runs the default back
	 * handling, which finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (menu.isShowing()) {
			hideMenu();
			menu.dismiss();
		} else if(!backFlag) {
			Toast.makeText(this,getResources().getString(R.string.please_again_to_exit_app),Toast.LENGTH_SHORT).show();
			backFlag = true;
			new Thread() {
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					backFlag = false;
				}
			}.start();
		} else if (backFlag == true) {
			super.onBackPressed();
		}
	}


    /**
     * Registered only for a type other than Wi-Fi. Attaching a recognised dongle quits the native
     * side and kills the process; detaching only shows a toast.
     */
    class UsbDeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && isDongleAttach()) {
                nativeQuit();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.no_usb), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
