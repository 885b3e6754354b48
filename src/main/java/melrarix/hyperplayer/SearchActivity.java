/*
 * Runs a channel scan chosen by launch-intent extras and shows its progress. An auto scan walks
 * every bandwidth/frequency pair configured for the country at index "position"; a manual scan
 * tunes one frequency. Both hand the native work to a NativeDispatch whose run() opens the device,
 * empties and refills MainActivity.m_channels, and saves it. Meanwhile add_found and update_freq
 * post list growth and progress text to the UI thread. done() treats a negative value as a failed
 * device open; otherwise endScan returns to MainActivity and tunes the first TV channel found.
 */
package melrarix.hyperplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    TextView acquiredTvCountTv,acquiredRadioCountTv,currentFrequencyTv,currentWidthTv,progressRateTv;
    ListView acquiredTvListView,acquiredRadioListView;
    Button stopScanBtn;
    ProgressBar progressBar;
    /**
     * TV channels found by this scan. Items are added only inside add_found's UI-thread runnable,
     * and the TV adapter reads the list.
     */
    List<HYPERDVB_ChannelInfo> scanChannelList = new ArrayList<>();
    /**
     * Radio channels (audio_only == 1) found by this scan, filled the same way and read by the
     * radio adapter.
     */
    List<HYPERDVB_ChannelInfo> scanAudioChannelList = new ArrayList<>();

    RelativeLayout layoutProgressbar;
    BaseAdapter adapter, audioAdapter;
    Intent intentFromAuto,intentFromManual;

    /**
     * Both come from the intent. If both are false, onCreate starts no scan and the lists stay
     * empty.
     */
    boolean isAutoScan,isManualScan;
    /**
     * Set by the stop button. Only the auto-scan loop checks it, once before each frequency.
     */
    boolean scanFlag;
    /**
     * pos indexes ApplicationSettings.dvb_settings for auto scan. bandwidth holds MHz from the
     * intent until manualSearch rescales it to kHz. rate is the last percentage shown.
     */
    int rate,pos,bandwidth, bandwidthPosition, frequency;
    ImageButton imgBtn_backToScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_search);
        initView();

        intentFromAuto = getIntent();
        // Default 0 selects the first country entry when the extra is absent.
        pos = intentFromAuto.getIntExtra("position", 0);
        isAutoScan = intentFromAuto.getBooleanExtra("isAutoScan", false);

        if (isAutoScan) {
            loadData();
            autoSearch();
            showAcquiredTvList();
            showAcquiredRadioList();

        }

        // Read whether or not an auto scan started; these values matter only when isManualScan is
        // true.
        intentFromManual = getIntent();
        bandwidth = intentFromManual.getIntExtra("bandwidth", 0);
        frequency = intentFromManual.getIntExtra("frequency", 0);
        isManualScan = intentFromManual.getBooleanExtra("isManualScan", false);
        bandwidthPosition = intentFromManual.getIntExtra("bandwidthPosition", 0);

        if (isManualScan) {
            manualSearch();
            showAcquiredTvList();
            showAcquiredRadioList();
        }

    }

    private void initView(){
        imgBtn_backToScan = findViewById(R.id.imgbtn_backToScan);
        acquiredTvCountTv=(TextView) findViewById(R.id.tv_acquiredTvCount);
        acquiredRadioCountTv=(TextView) findViewById(R.id.tv_acquiredRadioCount);
        currentFrequencyTv=(TextView) findViewById(R.id.tv_currentFrequency);
        currentWidthTv=(TextView) findViewById(R.id.tv_currentWidth);
        acquiredTvListView =(ListView) findViewById(R.id.acquiredTvList);
        acquiredRadioListView =(ListView) findViewById(R.id.acquiredRadioList);
        stopScanBtn=findViewById(R.id.btn_stopScan);
        progressBar=findViewById(R.id.progressBar);
        progressRateTv=findViewById(R.id.tv_progressRate);
        layoutProgressbar = findViewById(R.id.layoutProgressBar);

               stopScanBtn.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       // Only raises the flag. The auto loop leaves before its next frequency,
                       // then still saves channels and returns 0, so done() proceeds as on a
                       // normal finish.
                       scanFlag = true;
                   }
               });

                   imgBtn_backToScan.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                           startActivity(intent);
                           finish();
                       }
                   });
    }

    private void loadData(){
            String[] names = null;
            TVCountrySetting[] dvb_settings = ApplicationSettings.dvb_settings;
            int size = dvb_settings.length;
            names = new String[size];
            for (int i = 0; i < names.length; i++) {
                names[i] = dvb_settings[i].country_name;
                if (names[i].equals("Brazil"))
                    names[i] = "Brazil";
                else if (names[i].equals("China"))
                    names[i] = "China";
            }

    }
    
    private void autoSearch(){
        new NativeDispatch(this) {
            @Override
            int run() {
                // Layout is the device id at index 0, then (bandwidth MHz, frequency kHz) pairs. For
                // {id, b1, f1, b2, f2} (length 5) the loop visits i = 1 and 3.
                int dtv_config[] = ApplicationSettings.dvb_settings[pos].dtv_config;
                // The max is the array length, so setProgress(i) uses the pair's index. For length
                // 5 the last pair leaves the bar at 3 of 5.
                progressBar.setMax(dtv_config.length);
                int count;
                int device_id = dtv_config[0];

                // On a negative result run() returns before the list is cleared, so stored
                // channels survive and done() shows the failure toast.
                if (Native.open_device(device_id)<0) {
                    Util.log("fail to open dtv device");
                    return -1;
                }
                        List<HYPERDVB_ChannelInfo> mChannels = MainActivity.m_channels;
                        // MainActivity's shared list is emptied, so a scan replaces earlier
                        // channels instead of appending to them.
                        mChannels.clear();
                        for (int i = 1; i < dtv_config.length; i += 2) {
                            // Checked between frequencies, not during scan_dvb, so a stop takes
                            // effect only after the current frequency's scan returns.
                            if (Util.progress_terminated || scanFlag)
                                break;
                            // The config's MHz value is multiplied by 1000 for scan_dvb (8 becomes
                            // 8000) and divided back for display.
                            int bandwidth = dtv_config[i] * 1000, freq = dtv_config[i + 1];
                            // Percentage from the pair's index before scanning it. For length 5, i
                            // = 1 gives 20 and i = 3 gives 60.
                            rate = (int) ((((float) i / dtv_config.length) * 100));
                            update_freq(freq, bandwidth / 1000, rate);
                            // The returned count bounds the indexes 0..count-1 that channel_info
                            // is then asked for.
                            count = Native.scan_dvb(device_id, freq, bandwidth);
                            for (int cnt = 0; cnt < count; cnt++) {
                                // A fresh object per channel, because the same reference goes into
                                // m_channels and a scan list. endScan later locates it in
                                // m_channels with indexOf.
                                HYPERDVB_ChannelInfo info = new HYPERDVB_ChannelInfo();
                                Native.channel_info(cnt, info);
                                mChannels.add(info);
                                add_found(info);
                            }
                            progressBar.setProgress(i);
                            // Posted after the add_found runnables for this frequency, so the
                            // counts it shows already include them.
                            update_freq(freq, bandwidth / 1000, rate);
                        }

                // Runs after a stop too, so a partial scan becomes the saved channel list.
                MainActivity.save_channels();
                return 0;

            }
            void done (int success)
            {
                Util.hide_progress();
                if (success < 0)
                {
                    Util.show_toast (SearchActivity.this, getString(R.string.failed_to_open_dev), false);
                    finish();
                } else {
                    endScan();
                }

            }
        };

    }

    private void manualSearch() {
        // The bar is fixed at 20 until the scan ends, when it is set to 100. Only the text
        // percentage moves per channel.
        progressBar.setMax(100);
        progressBar.setProgress(20);

        new NativeDispatch(this) {
            @Override
            int run() {
                int progressRate = 0;
                List<HYPERDVB_ChannelInfo> mChannels = MainActivity.m_channels;
                // From here the field holds kHz. Displays divide it back, and scan_dvb receives
                // the kHz value.
                bandwidth = bandwidth * 1000;
                // Device type chosen by the selected bandwidth entry
                int device_id = Native.DVB_MODE_NONE;
                // Any position outside 0–4 leaves device_id at DVB_MODE_NONE.
                if (bandwidthPosition == 0 || bandwidthPosition == 1 || bandwidthPosition == 2)
                    device_id = Native.DVB_MODE_DVBT;
                else if (bandwidthPosition == 3)
                    device_id = Native.DVB_MODE_ISDB;
                else if (bandwidthPosition == 4)
                    device_id = Native.DVB_MODE_ATSC;

                if ((Native.open_device(device_id)) < 0) {
                    Util.log("fail to open dtv device");
                    return -1;
                }
                // Cleared only after the device opens, as in the auto scan.
                mChannels.clear();

                // Shown before scan_dvb runs, with 20 as the initial percentage.
                update_freq(frequency, bandwidth / 1000, 20);
                int count = Native.scan_dvb(device_id, frequency, bandwidth);
                for (int item = 0; item < count; item++) {

                    progressRate = item + 1;

                    // Share of channels read so far. With count 4 the values are 25, 50, 75, 100.
                    // With count 0 the loop never runs, so no division by zero occurs.
                    progressRate = (int) ((((float) progressRate / count) * 100));
                    rate = progressRate;
                    update_freq(frequency, bandwidth / 1000, progressRate);
                    HYPERDVB_ChannelInfo info = new HYPERDVB_ChannelInfo();
                    Native.channel_info(item, info);
                    mChannels.add(info);
                    add_found(info);
                    // Posted after add_found, so the adapters are notified once the new channel is
                    // in its list.
                    update_freq(frequency, bandwidth / 1000, progressRate);
                }

                progressBar.setProgress(100);
                MainActivity.save_channels();
                return 0;

            }

            void done(int success) {
                if (success < 0) {
                    Util.show_toast(SearchActivity.this, getString(R.string.failed_to_open_dev), false);
                    finish();
                } else {
                    endScan();
                }
            }

        };
    }

    /**
     * audio_only == 1 goes to the radio list. Any other value counts as TV. The lists back the
     * adapters, so the scan's thread has the channel added on the UI thread, ahead of the
     * update_freq that notifies them.
     */
    private void add_found(final HYPERDVB_ChannelInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (info.audio_only == 1) {
                    scanAudioChannelList.add(info);
                } else {
                    scanChannelList.add(info);
                }
            }
        });
    }

    /**
     * Scan code calls this from run(), so the view updates are posted with runOnUiThread. In
     * manual mode the frequency and bandwidth arguments are ignored, the original intent extras
     * are shown instead, and the counts are not refreshed. The counts shown are the lists' sizes,
     * read on the UI thread, where the lists grow.
     */
    private void update_freq(int frequency, int bandwidth,int rate){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(isManualScan){
                    Intent intent = getIntent();
                    int frequency = intent.getIntExtra("frequency", 0);
                    int bandwidth = intent.getIntExtra("bandwidth", 0);

                    currentFrequencyTv.setText(frequency+"Khz");
                    currentWidthTv.setText(bandwidth+"MHz");
                    progressRateTv.setText(rate+"%");
                    adapter.notifyDataSetChanged();
                    audioAdapter.notifyDataSetChanged();
                }else {
                    currentFrequencyTv.setText(frequency + "Khz");
                    acquiredTvCountTv.setText(scanChannelList.size() + "");
                    acquiredRadioCountTv.setText(scanAudioChannelList.size() + "");
                    currentWidthTv.setText(bandwidth + "MHz");
                    progressRateTv.setText(rate + "%");
                    adapter.notifyDataSetChanged();
                    audioAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Success needs at least one TV channel. A scan that found only radio channels shows the
     * rescan toast and closes like an empty one.
     */
    private void endScan(){
        if(scanChannelList.size() !=0) {
            Intent intent = new Intent (this, MainActivity.class);
            startActivity (intent);
            finish ();
            // Index of the first TV channel in m_channels. It is the same object run() added
            // there, so indexOf matches it by identity.
            MainActivity.tuneChannelProgress(getString(R.string.channel), MainActivity.m_channels.indexOf(scanChannelList.get(0)));
        }else {
            Toast.makeText(this, getResources().getString(R.string.rescan), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The TV adapter counts scanChannelList directly, so each notifyDataSetChanged from
     * update_freq shows the newest entries.
     */
    private void showAcquiredTvList(){
        adapter=new BaseAdapter() {
            public int getCount(){
                return scanChannelList.size();
            }

            // Returns the position itself rather than the channel object.
            public Object getItem(int i){
                return  i;
            }

            public long getItemId(int i){
                return i;
            }

            public View getView(int i,View view, ViewGroup viewGroup){
                if(view==null){
                    view=getLayoutInflater().inflate(R.layout.scan_tv_item,viewGroup,false);
                }
               TextView tvChannelID = view.findViewById(R.id.tv_scan_Channel_id);
               TextView tvChannelName = view.findViewById(R.id.tv_scan_tvChannels);
                if (scanChannelList.get(i).channel_name != null) {
                    // Numbers rows from 1 by list position, not by any channel field.
                    tvChannelID.setText("" + (i + 1));
                    tvChannelName.setText(scanChannelList.get(i).channel_name);
                }

                return view;

            }
        };
        acquiredTvListView.setAdapter(adapter);
    }

    private void showAcquiredRadioList(){
        // Mirrors the TV adapter for scanAudioChannelList, using the audio row layout.
        audioAdapter=new BaseAdapter() {
            @Override
            public int getCount() {
                return scanAudioChannelList.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if(view==null){
                    view = getLayoutInflater().inflate(R.layout.scan_audio_item,viewGroup,false);
                }
              TextView tvAudioChannelCount = view.findViewById(R.id.tv_scan_audioChannelsId);
              TextView tvChannelName = view.findViewById(R.id.tv_scan_audioChannels);

                if (scanAudioChannelList.get(i).channel_name != null) {
                    tvChannelName.setText(scanAudioChannelList.get(i).channel_name);
                    // Numbering restarts at 1 for radio, independent of the TV list.
                    tvAudioChannelCount.setText("" + (i + 1));
                }
                return view;
            }
        };
        acquiredRadioListView.setAdapter(audioAdapter);
    }

}
