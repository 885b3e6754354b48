/*
 * Shows a seven-day program guide for the channel currently selected in MainActivity. onCreate
 * labels seven radio buttons with weekday names starting from today and fills the list with
 * today's entries. Each radio click rebuilds the list and adapter for today plus that button's
 * offset. getEpgList reads entries from Native.epg_info one index at a time into one reused
 * HYPERDVB_EPGInfo and keeps those whose start falls on the requested Calendar weekday. Each kept
 * entry is wrapped as a Channel whose name is the formatted start time followed by the program
 * name. The back button and the channel name both return to MainActivity.
 */
package melrarix.hyperplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EpgActivity extends BaseActivity implements View.OnClickListener{

	ListView epglist;
	TextView currentChannelName;
	EpgAdapter adapter;
	List<Channel> epgChannels;
	
	ImageButton back;
	RadioButton radiobtn1,radiobtn2,radiobtn3,radiobtn4,radiobtn5,radiobtn6,radiobtn7;
	private int channelHour;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// The no-title request must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_epg);
		back = (ImageButton) findViewById(R.id.backToTV);
		currentChannelName = (TextView) findViewById(R.id.currentChannelName);
		radiobtn1 = (RadioButton) findViewById(R.id.rbtn1);
		radiobtn2 = (RadioButton) findViewById(R.id.rbtn2);
		radiobtn3 = (RadioButton) findViewById(R.id.rbtn3);
		radiobtn4 = (RadioButton) findViewById(R.id.rbtn4);
		radiobtn5 = (RadioButton) findViewById(R.id.rbtn5);
		radiobtn6 = (RadioButton) findViewById(R.id.rbtn6);
		radiobtn7 = (RadioButton) findViewById(R.id.rbtn7);
		
		// Offsets 0 to 6 label the buttons from today onward, so rbtn1 is always today.
		radiobtn1.setText(getWeek(0));
		radiobtn2.setText(getWeek(1));
		radiobtn3.setText(getWeek(2));
		radiobtn4.setText(getWeek(3));
		radiobtn5.setText(getWeek(4));
		radiobtn6.setText(getWeek(5));
		radiobtn7.setText(getWeek(6));
		back.setOnClickListener(this);
		
		// Tapping the channel name starts MainActivity and finishes this screen.
		currentChannelName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EpgActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		radiobtn1.setOnClickListener(this);
		radiobtn2.setOnClickListener(this);
		radiobtn3.setOnClickListener(this);
		radiobtn4.setOnClickListener(this);
		radiobtn5.setOnClickListener(this);
		radiobtn6.setOnClickListener(this);
		radiobtn7.setOnClickListener(this);
		Intent intent = getIntent();
		String channelName = intent.getStringExtra("currentChannelName");
		currentChannelName.setText(channelName);
		epglist = (ListView) findViewById(R.id.epglist);
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), the same scale getEpgList and totalDay
		// use.
		int today = calendar.get(Calendar.DAY_OF_WEEK);
		epgChannels = getEpgList(today);
		adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
		epglist.setAdapter(adapter);
	}
	/**
	 * Returns an empty list when MainActivity.m_current_channel is outside m_channels. Matching
	 * compares only the weekday, so entries seven days apart land in the same list.
	 */
	public List<Channel> getEpgList(int day) {
		List<Channel> channels = new ArrayList<Channel>();
		int current_channel = MainActivity.m_current_channel;
		if (current_channel >= MainActivity.m_channels.size()||current_channel<0) {
			return channels;
		}
		int id = MainActivity.m_channels.get(current_channel).channel_id;
		HYPERDVB_EPGInfo info = new HYPERDVB_EPGInfo();
		// index -1 queries the number of EPG entries
		int epgCount = Native.epg_info(id, -1,info);

		// Each call overwrites info in place; a count of 0 or less gives an empty list.
		for (int i=0; i<epgCount; i++) {
			Native.epg_info(id, i,info);
			Channel channel = new Channel();
			// info.time is in seconds and is widened to long before the multiply, because any
			// value above about 2,147,483 seconds would overflow int once multiplied by 1000.
			Date time = new Date(((long)info.time)*1000);
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(time);
			int wd = calendar.get(Calendar.DAY_OF_WEEK);
			
			channelHour = calendar.get(wd);
			// Formats in the device's default time zone, the same zone Calendar used to pick the
			// weekday.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			String s = sdf.format(time);
			if (day==wd) {
				channel.setName(s+" "+info.name);
				channels.add(channel);
			}
		}
		return channels;
	}
	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_WEEK);
		switch (v.getId()) {
		case R.id.rbtn1:
			epgChannels = getEpgList(today);
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn2:
			epgChannels = getEpgList(totalDay(today, 1));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn3:
			epgChannels = getEpgList(totalDay(today, 2));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn4:
			epgChannels = getEpgList(totalDay(today, 3));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn5:
			epgChannels = getEpgList(totalDay(today, 4));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn6:
			epgChannels = getEpgList(totalDay(today, 5));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.rbtn7:
			epgChannels = getEpgList(totalDay(today, 6));
			adapter = new EpgAdapter(EpgActivity.this, R.layout.epglistitem,epgChannels);
			epglist.setAdapter(adapter);
			break;
		case R.id.backToTV:
			finish();
			Intent intent = new Intent(EpgActivity.this,MainActivity.class);
			startActivity(intent);
			break;
		}
	}
	/**
	 * Maps today plus i to a localized weekday string. It would return null only if totalDay fell
	 * outside 1 to 7, which offsets 0 to 6 never produce.
	 */
	public String getWeek(int i){
		String week = null;
		Calendar calendar = Calendar.getInstance();
		int wd = calendar.get(Calendar.DAY_OF_WEEK);
		switch (totalDay(wd, i)) {
		case Calendar.SUNDAY:
			week = getResources().getString(R.string.sunday);
			break;
		case Calendar.MONDAY:
			week = getResources().getString(R.string.monday);
			break;
		case Calendar.TUESDAY:
			week = getResources().getString(R.string.tuesday);
			break;
		case Calendar.WEDNESDAY:
			week = getResources().getString(R.string.wednesday);
			break;
		case Calendar.THURSDAY:
			week = getResources().getString(R.string.thursday);
			break;
		case Calendar.FRIDAY:
			week = getResources().getString(R.string.friday);
			break;
		case Calendar.SATURDAY:
			week = getResources().getString(R.string.saturday);
			break;
		default:
			break;
		}
		return week;
	}
	/**
	 * Wraps day+i back into 1..7 when the sum is 8 to 14. For example, Friday (6) + 3 = 9, and 9-7
	 * = 2, which is Monday. Sums of 7 or less, or 15 or more, are returned unchanged.
	 */
	public int totalDay(int day,int i){
		int curDay = day+i;
		int totalDay = curDay;
		switch (curDay-7) {
		case 1:
			totalDay = 1;
			break;
		case 2:
			totalDay = 2;
			break;
		case 3:
			totalDay = 3;
			break;
		case 4:
			totalDay = 4;
			break;
		case 5:
			totalDay = 5;
			break;
		case 6:
			totalDay = 6;
			break;
		case 7:
			totalDay = 7;
			break;
		default:
			break;
		}
		return totalDay;
	}
}
