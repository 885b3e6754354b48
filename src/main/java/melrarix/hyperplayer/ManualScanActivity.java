/*
 * Screen for a manual DVB-T scan: the user types a frequency and picks a bandwidth from a spinner,
 * and the scan button passes both, with the spinner position, to SearchActivity. The bandwidth
 * value is read from arr by spinner position, so arr needs at least as many entries as the bandWs
 * string array. search runs a native scan through NativeDispatch and replaces MainActivity's
 * channel list, and its done callback hides the progress and calls endScan. endScan returns to
 * MainActivity and tunes the first channel that has video.
 */
package melrarix.hyperplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ManualScanActivity extends BaseActivity {

    /**
     * Bandwidth value for each spinner position, read by index in onItemSelected; position 2 gives
     * 8.
     */
    int[] arr = {6, 7, 8, 6, 6};
    EditText etFrequency;
    Spinner spBandwidth;
    Button btnScan;
    ImageButton imgbtnBack;
    int frequency;
    int bandwidth;
    int bandwidthPosition;
    ArrayAdapter spBandAdapter;
    /**
     * Sent to SearchActivity so it can tell a manual scan from another kind; set to true just
     * before the launch.
     */
    boolean isManualScan = false;
    private TextView tvCancel2;

    TextView tvChannelAcquired;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.manual_scan_layout);
        initView();
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty input, and text that Integer.parseInt in getLoadData rejects, such as a
                // number too large for an int, get the same toast.
                if (etFrequency.getText().toString().equals("")) {
                    Toast.makeText(ManualScanActivity.this, getResources().getString(R.string.input_frequency), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Parsed here once so bad input stops at the toast before any intent is built.
                    getLoadData();
                } catch (NumberFormatException e) {
                    Toast.makeText(ManualScanActivity.this, getResources().getString(R.string.input_frequency), Toast.LENGTH_SHORT).show();
                    return;
                }
                isManualScan = true;
                Intent intent = new Intent(ManualScanActivity.this, SearchActivity.class);
                // Holds the arr value from the last spinner selection.
                intent.putExtra("bandwidth", bandwidth);
                // The frequency extra is the parsed int, which input past the two checks above
                // always yields.
                intent.putExtra("frequency", getLoadData());
                intent.putExtra("isManualScan", isManualScan);
                intent.putExtra("bandwidthPosition", bandwidthPosition);
                startActivity(intent);
            }
        });

        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvCancel2 = (TextView) findViewById(R.id.cancel_tv2);
        tvCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initView() {
        imgbtnBack = (ImageButton) findViewById(R.id.imgbtn_back);
        etFrequency = (EditText) findViewById(R.id.et_frequency);
        spBandwidth = (Spinner) findViewById(R.id.sp_bandwidth);
        btnScan = (Button) findViewById(R.id.btn_scan);

        spBandAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.bandWs));
        spBandAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spBandwidth.setAdapter(spBandAdapter);
        spBandwidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Position indexes both arr and the string array, so the two must stay in the same
                // order.
                bandwidth = arr[position];
                bandwidthPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * scan channel
     */
    private void search() {
        // Shows a progress dialog, then clears MainActivity.m_channels and refills it with the
        // result of a DVB-T scan at frequency before saving the list.
        Util.show_progress(this, getString(R.string.scanning));
        new NativeDispatch(this) {
            @Override
            int run() {
                List<HYPERDVB_ChannelInfo> c = MainActivity.m_channels;
                c.clear();
                // Converted by a factor of 1000 before the native call, e.g. 8 becomes 8000.
                bandwidth *= 1000;
                // The return value is the number of channels found; each one is then read by index
                // 0 to size-1.
                int size = Native.scan_dvb(Native.DVB_MODE_DVBT, frequency, bandwidth);
                for (int i = 0; i < size; i++) {
                    HYPERDVB_ChannelInfo hyperChannelInfo = new HYPERDVB_ChannelInfo();
                    Native.channel_info(i, hyperChannelInfo);
                    c.add(hyperChannelInfo);
                    update_freq(frequency, c.size());
                }
                // The list is saved after every channel has been added, so it holds the full
                // result of this scan.
                MainActivity.save_channels();
                return 0;
            }

            @Override
            void done(int result) {
                Util.hide_progress();
                endScan();
            }
        };
    }

    void update_freq(final int freq, final int channel_count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns 0 for empty text without touching frequency; otherwise stores the parsed value in
     * frequency and returns it, throwing NumberFormatException for text such as 12a or a value
     * beyond the int range.
     */
    int getLoadData() {
        if (etFrequency.getText().toString().equals("")) {
            return 0;
        }
        frequency = Integer.parseInt(etFrequency.getText().toString());
        return frequency;
    }

    /**
     * Opens MainActivity and finishes this screen, then tunes the first channel whose audio_only
     * is 0, e.g. index 1 in a list of radio, TV, TV; nothing is tuned if every channel is
     * audio-only or the list is empty.
     */
    public void endScan() {
        Intent intent = new Intent(ManualScanActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        int size = MainActivity.m_channels.size();
        for (int i = 0; i < size; i++) {
            HYPERDVB_ChannelInfo hyperChannelInfo = MainActivity.m_channels.get(i);
            if (hyperChannelInfo.audio_only == 0) {
                Util.log("try to tune channel " + hyperChannelInfo.channel_name);
                MainActivity.tuneChannelProgress(getString(R.string.channel), i);
                break;
            }
        }
    }

}
