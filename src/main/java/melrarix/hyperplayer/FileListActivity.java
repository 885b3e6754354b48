/*
 * Lists recorded .ts files from a storage directory, plays a chosen file through MainActivity and
 * Native, and shows a control bar that hides itself, with play/pause, a seek bar and time labels.
 * onCreate binds the views and listeners and asks for storage permission on Android M and later.
 * updateList then picks the saved or default path, and flush rebuilds fileList and the ListView
 * adapter from getDataFromSdcard. Choosing a row opens the file and starts updateSeekbar, whose
 * timer thread polls Native.seek and passes position and duration to handler on the UI thread. The
 * controls share the flags isPause, isFilePlaying and canReplay, and backToLiveTv closes the file,
 * retunes the current channel and finishes.
 */
package melrarix.hyperplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Playback screen for recorded files, which hands control back to live TV through backToLiveTv.
 */
public class FileListActivity extends BaseActivity
{
    // 用于记录目录当前路径的textview
    TextView currentRecordPathTv;
    /**
     * Fallback directory, built in onCreate from external storage plus the def_record_path string,
     * used when no path was saved in preferences.
     */
    String defPath;
    RelativeLayout global;
    TextView text;
    TextView time;
    // 点击图标视频文件播放文件，点击图标文件夹打开文件夹
    ListView myListView;
    /**
     * Static, so it is shared by every instance. flush replaces it, and the adapter reads the
     * field on each call, so getCount and getView always see the newest list.
     */
    static public List<FileInfo> fileList = new ArrayList<FileInfo>();
    // 底部布局
    RelativeLayout bottom;
    // 顶部布局
    LinearLayout above;
    // 文件夹按钮
    ImageButton imgBtnFolder;
    // 暂停/播放按钮
    ImageButton imgBtnPause;
    // 视频播放总时间
    TextView tv_duration;
    // 正在播放的时刻
    TextView tv_hasPlayed;
    // 进度条
    SeekBar skBar;
    // 定时器，更新进度条
    Timer timer;
    // 支持的视频格式
    String[] supportVideoFormat = {".mp4", ".3gp", ".ts"};
    // 支持的音频格式
    String[] supportAudioFormat = {".mp3"};
    String sdpath;
    /**
     * Path of the row last chosen, reopened by the pause button when canReplay is set.
     */
    String url;
    EditText m_url;
    /**
     * 默认当前播放列表没有任何一个播放子项
     */
    int currentPos = -1;
    /**
     * listview是否打开标志
     */
    boolean isOpenList = false;
    /**
     * 进入底部控制按钮区域标志，默认隐藏控制按钮
     */
    boolean aboveOpen = false;
    /**
     * 播放／暂停标志，默认点击播放
     */
    boolean isPause = true;
    /**
     * 当前播放时刻
     */
    int currentPosition = 0;
    /**
     * 视频总时间
     */
    int duration = (int) Native.seek(-2);
    /**
     * 视频是否在播放
     */
    boolean isFilePlaying;
    // can replay
    boolean canReplay;
    /**
     * Created on the UI thread with the activity, so the timer thread's messages are handled here,
     * where touching views is allowed. It sets the seek bar's max to the duration before its
     * progress, so the progress fits the new range.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();
            currentPosition = data.getInt("currentPosition");
            duration = data.getInt("duration");
            skBar.setMax(duration);
            skBar.setProgress(currentPosition);
            tv_hasPlayed.setText(stringForTime(currentPosition));
            tv_duration.setText(stringForTime(duration));
        }
    };
    /**
     * Time message mark
     */
    protected static final int HIDE_BOTTOM = 1;

    /**
     * Shared buffer behind mFormatter; stringForTime clears it before each use.
     */
    StringBuilder mFormatBuilder = new StringBuilder();

    Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the polling thread while the screen is not visible. timer stays null until the
        // first updateSeekbar call.
        if (timer != null)
        {
            timer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.filemanager);
        currentRecordPathTv = (TextView) findViewById(R.id.tv_currentRecordPath);
        global = (RelativeLayout) findViewById(R.id.global);
        bottom = (RelativeLayout) findViewById(R.id.bottom);
        above = (LinearLayout) findViewById(R.id.above);
        imgBtnFolder = (ImageButton) findViewById(R.id.imgBtn_fileChoice);
        imgBtnPause = (ImageButton) findViewById(R.id.imgBtn_pause);
        imgBtnReturnTv = (ImageButton) findViewById(R.id.imgbtn_backToTV);
        myListView = (ListView) findViewById(R.id.list);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        tv_hasPlayed = (TextView) findViewById(R.id.tv_hasplayed);
        skBar = (SeekBar) findViewById(R.id.skBar);

        global.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Removing the pending hide message and posting a new one restarts the 5 second
                // countdown from this touch.
                cancelDelayHide();
                hideBottomDelay();
                above.setVisibility(View.INVISIBLE);
                if (isFilePlaying)
                {
                    bottom.setVisibility(View.VISIBLE);
                    isFilePlaying = false;
                }
                else
                {
                    // A nonzero return from Native.play_pause(0) is treated as a failure to resume
                    // and leads back to live TV.
                    if (Native.play_pause(0) == 0)
                    {
                        bottom.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        backToLiveTv();
                    }
                    bottom.setVisibility(View.INVISIBLE);
                    isFilePlaying = true;
                }
            }
        });

        // Shows the path that MainActivity holds, not the directory that updateList lists.
        currentRecordPathTv.setText(MainActivity.currentPath);

        imgBtnFolder.setOnClickListener(new View.OnClickListener()
        {// 打开文件夹
            @Override
            public void onClick(View v)
            {
                cancelDelayHide();
                hideBottomDelay();
                if (!above.isShown())
                {
                    above.setVisibility(View.VISIBLE);
                }
                else
                {
                    above.setVisibility(View.INVISIBLE);
                }
            }
        });

        imgBtnPause.setOnClickListener(new View.OnClickListener()
        {// 播放，暂停
            @Override
            public void onClick(View v)
            {
                cancelDelayHide();
                hideBottomDelay();
                // isPause true means the button currently offers play, so this branch resumes and
                // restarts polling.
                if (isPause)
                {
                    // 正在播放
                    imgBtnPause.setImageResource(R.drawable.ic_media_pause);
                    Native.play_pause(0);
                    updateSeekbar();
                    isPause = false;
                    // Set by the timer when playback reached the end, so a play press after the
                    // end reopens the same file from the start.
                    if (canReplay)
                    {
                        open_file(url);
                        canReplay=false;
                    }
                }
                else
                {
                    // 正在暂停
                    imgBtnPause.setImageResource(R.drawable.ic_media_play);
                    Native.play_pause(1);
                    isPause = true;
                }
            }
        });

        imgBtnReturnTv.setOnClickListener(new View.OnClickListener()
        {
            // 返回
            @Override
            public void onClick(View v)
            {
                backToLiveTv();
            }
        });

        // Used only as the default value for the saved "path" preference.
        defPath = Environment.getExternalStorageDirectory() + "/" + getString(R.string.def_record_path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // Request code 1 must match the case handled in onRequestPermissionsResult, which
                // loads the list only if the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else
            {
                updateList();
            }
        }
        else
        {
            updateList();
        }
        // 视频播放
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Saved so getView can draw this row in the highlight color.
                currentPos = position;
                url = fileList.get(position).path;
                File file = new File(url);
                // A directory reloads the list from that path; a file is opened and polling
                // starts.
                if (file.isDirectory())
                {
                    flush(url);
                }
                else
                {
                    open_file(url);
                    updateSeekbar();
                }
                imgBtnPause.setImageResource(R.drawable.ic_media_pause);
                isPause = false;
                above.setVisibility(View.INVISIBLE);
                // Toggled for either kind of row, which changes what the next tap on the
                // background does.
                isFilePlaying = !isFilePlaying;
                cancelDelayHide();
                hideBottomDelay();
            }
        });

        myListView.requestFocus();
        // seekBar拖动，视频拖动
        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek, since the timer's own setProgress calls also land
                // here with fromUser false. Progress is in milliseconds because the bar's max is
                // the duration.
                if (fromUser)
                {
                    currentPosition = progress;
                    Native.seek(currentPosition);
                    tv_hasPlayed.setText(stringForTime(progress));
                }
            }
        });
    }

    private void updateList()
    {
        // 获取当前sd卡目录
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Preference file "path", key "path"; a saved value wins over defPath.
            sdpath = getSharedPreferences("path", MODE_PRIVATE).getString("path", defPath);
            flush(sdpath);
        }
        else
        {
            Toast.makeText(this, "can not find sdcard", Toast.LENGTH_LONG).show();
            // With no mounted storage the list is built from the root directory, which yields only
            // .ts files directly under it.
            flush("/");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was cancelled, so the list is loaded
                // only on an explicit grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    updateList();
                }
                break;
            default:
                break;
        }
    }

    // 实时更新进度条，单位毫秒
    void updateSeekbar()
    {
        // A new play or tap replaces the timer, so the one polling before is stopped first.
        if (timer != null)
        {
            timer.cancel();
        }
        // Polls with no delay and then every 10 ms on the Timer's own thread, so views are changed
        // only through handler or runOnUiThread.
        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                currentPosition = (int) Native.seek(-1);
                // While the user holds the thumb, the bar's own value is reported, so polling does
                // not snap the thumb back during a drag.
                if (skBar.isPressed())
                {
                    currentPosition = skBar.getProgress();
                }
                duration = (int) Native.seek(-2);
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putInt("currentPosition", currentPosition);
                data.putInt("duration", duration);
                msg.setData(data);
                // Ends playback within 100 ms of the end. Example: duration 60000 and position
                // 59950 give 60050 >= 60000. The duration > 0 check keeps a zero or unknown length
                // from counting as finished.
                if (currentPosition + 100 >= duration && duration > 0)
                {
                    canReplay = true;
                    Native.seek(duration);
                    Native.play_pause(1);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showBottom();
                            imgBtnPause.setImageResource(R.drawable.ic_media_play);
                        }
                    });
                    // Stops this polling after the current tick, leaving the player paused at the
                    // end until play is pressed again.
                    timer.cancel();
                    isPause = true;
                }
                handler.sendMessage(msg);
            }
        }, 0, 10);
    }

    void open_file(String url)
    {
        // All opening goes through the MainActivity instance held in MainActivity.This.
        MainActivity.This.open_file(url);
    }

    // 刷新
    public void flush(String path)
    {
        // The new list must be in place before the adapter is set, since the adapter reads
        // fileList directly.
        fileList = getDataFromSdcard(path);

        myListView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return fileList.size();
            }

            @Override
            public Object getItem(int position)
            {
                return position;
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup arg2)
            {
                // Reuses a recycled row view when the ListView supplies one, and inflates only
                // when it does not.
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(R.layout.simple_file_list, arg2, false);
                }
                text = (TextView) convertView.findViewById(R.id.text);
                text.setText(fileList.get(position).displayName);
                time = (TextView) convertView.findViewById(R.id.tv_time);
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                time.setText(format.format(fileList.get(position).time));
                TextView size = (TextView) convertView.findViewById(R.id.size);
                DecimalFormat df = new DecimalFormat("###.##");
                double f = fileList.get(position).fileSize;
                // Bytes to megabytes with at most two decimals. 1572864 bytes gives 1.5, shown as
                // "1.5MB"; 5242880 gives "5MB".
                size.setText(df.format(f / 1024 / 1024) + "MB");
                ImageView image = (ImageView) convertView.findViewById(R.id.img_icon);
                image.setBackground(getResources().getDrawable(R.drawable.ic_play));
                ImageButton imageDel = (ImageButton) convertView.findViewById(R.id.imgBtn_delete);
                // The row chosen last, at currentPos, is drawn in the highlight color and the
                // others in grey.
                if (currentPos == position)
                {
                    time.setTextColor(Color.parseColor("#a98352"));
                    text.setTextColor(Color.parseColor("#a98352"));
                    size.setTextColor(Color.parseColor("#a98352"));
                    notifyDataSetChanged();
                }
                else
                {
                    time.setTextColor(Color.parseColor("#A9A9A9"));
                    text.setTextColor(Color.parseColor("#A9A9A9"));
                    size.setTextColor(Color.parseColor("#A9A9A9"));
                }
                imageDel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FileListActivity.this);
                        builder.setTitle(FileListActivity.this.getResources().getString(R.string.caution));
                        builder.setMessage(FileListActivity.this.getResources().getString(R.string.do_you_want_to_delete));
                        builder.setCancelable(false);
                        builder.setPositiveButton(FileListActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // position is the row index fixed when this row was bound. The
                                // row's own path is deleted, and the row goes only when that
                                // succeeds.
                                File delFile = new File(fileList.get(position).path);
                                // The row is removed only when the file was really deleted, so the
                                // list keeps matching the directory.
                                if (delFile.delete())
                                {
                                    fileList.remove(position);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                        builder.setNegativeButton(FileListActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                return;
                            }
                        });
                        builder.show();
                    }
                });
                return convertView;
            }
        });
    }

    public List<FileInfo> getDataFromSdcard(String path)
    {
        // The directory path also becomes the window title.
        setTitle(path);
        File dir = new File(path);
        List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        File[] filesArray = dir.listFiles();
        // listFiles returns null when the path is not a readable directory, so the result is an
        // empty list.
        if (filesArray == null)
        {
            return fileInfoList;
        }
        List<FileInfo> folderList = new ArrayList<FileInfo>();
        for (File f : filesArray)
        {
            FileInfo fileInfo = getMovieInfo(f);
            // Only regular files are gathered; directories are skipped here.
            if (f.isFile())
            {
                folderList.add(fileInfo);
            }
        }
        Collections.sort(fileInfoList, compare_nocase);

        // Sorted by name ignoring case, so "b.ts" comes after "A.ts".
        Collections.sort(folderList, compare_nocase);
        for (FileInfo fileInfo : folderList)
        {
            // Only names ending in ".ts" are kept, in that sorted order; the match is
            // case-sensitive, so "x.TS" is left out.
            if (fileInfo.displayName.endsWith(".ts"))
            {
                fileInfoList.add(fileInfo);
            }
        }

        return fileInfoList;
    }

    /**
     * One row of the list, filled by getMovieInfo from a File.
     */
    public class FileInfo
    {
        /**
         * Drawable id chosen by getMovieInfo from the file extension, or the folder icon for a
         * directory.
         */
        int icon;
        long fileSize;
        // 显示的文件名
        String displayName;
        // 该文件的路径
        String path;
        // 文件修改时间
        long time;
    }

    /**
     * Case-insensitive name order used for sorting the file rows.
     */
    static Comparator<FileInfo> compare_nocase = new Comparator<FileInfo>()
    {
        @Override
        public int compare(FileInfo object1, FileInfo object2)
        {
            return object1.displayName.compareToIgnoreCase(object2.displayName);
        }
    };
    /**
     * 输入文件信息
     */
    private FileInfo getMovieInfo(File f)
    {
        FileInfo fileInfo = new FileInfo();
        // Extensions are checked with case-sensitive suffix matching, so "clip.MP4" gets the
        // other-file icon.
        if (f.isFile())
        {
            String fileName = f.getName();
            if (isVideoFormat(fileName))
            {
                fileInfo.icon = R.drawable.icon_movie;
            }
            else if (isAudioFormat(fileName))
            {
                // .mp3
                fileInfo.icon = R.drawable.icon_music;
            }
            else
            {
                fileInfo.icon = R.drawable.icon_other;
            }
        }
        else
        {
            fileInfo.icon = R.drawable.icon_folder;
        }
        fileInfo.displayName = f.getName();
        fileInfo.path = f.getPath();

        // Size in bytes and last modified time in epoch milliseconds, as File reports them.
        fileInfo.fileSize = f.length();
        fileInfo.time = f.lastModified();
        return fileInfo;
    }

    /**
     * 判断是不是支持的视频文件格式
     *
     * @param fileName 文件名
     * @return true 支持；false 不支持
     */
    public boolean isVideoFormat(String fileName)
    {
        if (fileName == null)
        {
            return false;
        }
        // Returns true at the first matching suffix, false for null or for no match.
        for (String e : supportVideoFormat)
        {
            if (fileName.endsWith(e))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是不是支持的音频文件格式
     *
     * @param fileName 文件名
     * @return true 支持；false 不支持
     */
    public boolean isAudioFormat(String fileName)
    {
        if (fileName == null)
        {
            return false;
        }
        // Same suffix test as isVideoFormat, against supportAudioFormat.
        for (String e : supportAudioFormat)
        {
            if (fileName.endsWith(e))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // The first back press only hides the top area and sets isOpenList. Nothing in this class
        // resets it, so every later press returns to live TV.
        if (!isOpenList)
        {
            above.setVisibility(View.INVISIBLE);
            isOpenList = true;
        }
        else
        {
            backToLiveTv();
        }
    }

    private String stringForTime(int timeMs)
    {
        // Example: 3725000 ms gives 3725 s, that is 1 h, 2 min and 5 s, shown as "1:02:05"; 65000
        // ms gives "01:05" because hours is 0.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Clears text from the previous call, since mFormatter appends into mFormatBuilder.
        mFormatBuilder.setLength(0);
        if (hours > 0)
        {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }
        else
        {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void hideBottomDelay()
    {
        // Hides both bars after 5 seconds unless cancelDelayHide removes the message first.
        mhandler.sendEmptyMessageDelayed(HIDE_BOTTOM, 5000);
        // MSG:Hide title and bottom
    }

    public void hideBottom()
    {
        above.setVisibility(View.INVISIBLE);
        bottom.setVisibility(View.INVISIBLE);
    }

    public void cancelDelayHide()
    {
        mhandler.removeMessages(HIDE_BOTTOM);
        // MSG: cancel hide title and bottom
    }

    public void showBottom()
    {
        bottom.setVisibility(View.VISIBLE);
    }

    /**
     * Created on the UI thread, so HIDE_BOTTOM is handled there and can change view visibility.
     */
    Handler mhandler = new Handler()
    {
        // MSG: Handler action
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case HIDE_BOTTOM:
                    hideBottom();
                    break;

            }
            super.handleMessage(msg);
        }
    };
    ImageButton imgBtnReturnTv;

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void backToLiveTv()
    {
        // Resumes the player before closing the file, then tunes MainActivity back to the current
        // channel before this screen finishes.
        Native.play_pause(0);
        Native.close_file();
        MainActivity.tuneChannelProgress(getString(R.string.channel), MainActivity.m_current_channel);
        global.setVisibility(View.INVISIBLE);
        finish();
    }
}
