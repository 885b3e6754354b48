/*
 * Shows the TV or radio channels of MainActivity.m_channels in a full-screen list with an
 * all/favourites switch, and tunes the one the user picks. onCreate fills the list for the mode
 * given by MainActivity.isRadio, and the two header labels swap between the full list and its
 * marked subset, tracked by favoriteFlag. Favourite marks live in the "tv" and "radio" preferences
 * under "isMark" or "isAudioMark" plus the channel's index in m_channels. getChannels and
 * getAudioChannels read them back into new Channel objects on every call. Picking a row closes the
 * screen, asks MainActivity to tune that index and resets its recording state.
 */
package melrarix.hyperplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all TV or radio channels and the favourite ones.
 */
public class ChannelsActivity extends BaseActivity implements View.OnClickListener{

	private ListView channelListView;
	private LinearLayout globalLayout;
	private SharedPreferences pref;
	private SharedPreferences prefAudio;
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor editorAudio;
	/**
	 * Rows behind the list in TV mode; rebuilt on every tab switch, and holding only marked
	 * channels while the favourites tab is shown.
	 */
	List<Channel> channels; 
	/**
	 * Rows behind the list in radio mode, rebuilt the same way as channels.
	 */
	List<Channel> audioChannels;
	String currentChannelName;
	private TextView favorite,tvChannels;
	private RadioGroup radioGroup; 
	 /**
	  * True while the full list is shown and false while favourites are; each label's click acts
	  * only when it would change this, so a second tap on the active tab does nothing.
	  */
	 boolean favoriteFlag = true;
	 
		@Override
		protected void onCreate(Bundle arg0) {
			
			super.onCreate(arg0);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setContentView(R.layout.channellist);
			
			// Mode 0 is Context.MODE_PRIVATE; the two editors are kept for the activity's lifetime
			// and reused by every isMark and isAudioMark call.
			pref = getSharedPreferences("tv", 0);
			editor = pref.edit();
			prefAudio = getSharedPreferences("radio", 0);
			editorAudio = prefAudio.edit();
			
	        channelListView = (ListView) findViewById(R.id.channellist);
	        tvChannels = (TextView) findViewById(R.id.tvChannels);
	        favorite = (TextView) findViewById(R.id.favorite);
	        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
	        
	        globalLayout = (LinearLayout) findViewById(R.id.ll_global);
	        
	        tvChannels.setOnClickListener(this);
	        favorite.setOnClickListener(this);
	        
	        // Opens on the full list for the current mode, which matches favoriteFlag starting as
	        // true.
	        fillChannelView();
	        
	        Intent i = getIntent();
	    	currentChannelName = i.getStringExtra("currentChannelName");
	    	
	    	channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> arg0, View arg1,
											int pos, long arg3) {
										
										// The row position indexes whichever list the adapter
										// holds now (full or favourites), and getId returns the
										// m_channels index, so tuning works from either tab.
										ChannelsActivity.this.finish();
										
										if(MainActivity.isRadio){
											MainActivity.tuneChannelProgress(getResources().getString(
													R.string.channel_switching), audioChannels.get(pos)
													.getId());
										}else {
											MainActivity.tuneChannelProgress(getResources().getString(
													R.string.channel_switching), channels.get(pos)
													.getId());
										}
										
										// The flag is cleared first, so the check below always
										// passes before the recording time is hidden and the
										// record button gets its idle icon again.
										MainActivity.isRecord = false;
										
										if (!MainActivity.isRecord) {
											Native.record("");
										}
										MainActivity.hideRecordingTime();
										MainActivity.bn_record.setImageDrawable(ChannelsActivity.this
												.getResources().getDrawable(
														R.drawable.tvrecording));
									}
								});
	    	
	    	// Touching the area outside the list closes the screen; the layout is hidden before
	    	// finishing, as in onBackPressed.
	    	globalLayout.setOnClickListener(new View.OnClickListener() {

				

				@Override
				public void onClick(View arg0) {
					globalLayout.setVisibility(View.INVISIBLE);
					
					ChannelsActivity.this.finish();
					
				}
			});
	    	
		}
		
		@Override
		public void onBackPressed() {
			globalLayout.setVisibility(View.INVISIBLE);
			ChannelsActivity.this.finish();
		}

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.tvChannels:
				// Returns to the full list: swaps the tab background and label colours, then
				// rebuilds the same adapter fillChannelView builds for the current mode.
				if (!favoriteFlag) {
					Drawable draw=getResources().getDrawable(
							R.drawable.favorite_selected_all);
					radioGroup.setBackground(draw);
					
					favorite.setTextColor(getResources().getColor(R.color.orange));
					tvChannels.setTextColor(getResources().getColor(R.color.white));
					if(MainActivity.isRadio){
						audioChannels = getAudioChannels();
						final ChannelAdapter audioAdapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
				    			audioChannels);
						channelListView.setAdapter(audioAdapter);
						audioAdapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
							
							@Override
							public void sendBtnFavorite(View view, int position) {
								isAudioMark(audioChannels,position);
							}
						});
						
					}else{
						channels = getChannels();
						final ChannelAdapter adapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
								channels);
						channelListView.setAdapter(adapter);
						adapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
							
							@Override
							public void sendBtnFavorite(View view, int position) {
								isMark(channels,position);

							}
						});
					}
					favoriteFlag = true;
				}
				break;
			case R.id.favorite:
				// Switches to favourites; both the TV and radio favourite lists are rebuilt
				// whatever the mode, but only the one matching MainActivity.isRadio is shown.
				if (favoriteFlag) {
					Drawable draw=getResources().getDrawable(
							R.drawable.favorite_all_selected);
					radioGroup.setBackground(draw);
					favorite.setTextColor(getResources().getColor(R.color.white));
					tvChannels.setTextColor(getResources().getColor(R.color.orange));
					channels = getFavoriteChannels();
					
					 audioChannels = getAudioFavoriteChannels();
					if (!MainActivity.isRadio) {
					final ChannelAdapter adapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
								channels);
					channelListView.setAdapter(adapter);
					adapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
						
						@Override
						public void sendBtnFavorite(View view, int position) {
							// Every row here is marked, so the toggle can only unmark it; the row
							// is then dropped and the adapter refreshed, keeping the list in step
							// with the stored flags.
							isMark(channels,position);
							channels.remove(position);
							adapter.notifyDataSetChanged();
						}
					});
				}else{
					

						final ChannelAdapter audioAdapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
					    		audioChannels);
						channelListView.setAdapter(audioAdapter);
						audioAdapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
							
							@Override
							public void sendBtnFavorite(View view, int position) {
								// As in the TV case, the unmarked row leaves the favourites list
								// at once.
								isAudioMark(audioChannels,position);
								audioChannels.remove(position);
								audioAdapter.notifyDataSetChanged();
							}
					});	
				}
				favoriteFlag = false;
					
			}
			  
				
				break;

			default:
				break;
			}
		}
	 /* get marked tv channels*/
	 public List<Channel> getFavoriteChannels(){
		 // Filters a new getChannels result, so marks come from the "tv" preferences rather than
		 // from any list on screen; the result is empty when nothing is marked.
		 List<Channel> channelLista = getChannels();
		 List<Channel> channelListb = new ArrayList<Channel>();
		 for(int i = 0; i < channelLista.size(); i ++){
			 
			 if (channelLista.get(i).isMarkFlag()){
				 channelListb.add(channelLista.get(i));
			 }
		 }
		 return channelListb;
	 }
	 /* get radio mark channel*/
	 public List<Channel> getAudioFavoriteChannels(){
		 // Radio counterpart of getFavoriteChannels, reading marks from the "radio" preferences.
		 List<Channel> audioChannelLista = getAudioChannels();
		 List<Channel> audioChannelListb = new ArrayList<Channel>();
		 for(int i = 0; i < audioChannelLista.size(); i ++){
			 
			 if (audioChannelLista.get(i).isMarkFlag()){
				 audioChannelListb.add(audioChannelLista.get(i));
			 }
		 }
		 return audioChannelListb;
	 }
	 
	 /**
	  * Flips the mark of one row and persists it under "isMark" plus the m_channels index. The
	  * stored value decides, and the row's in-memory flag is only the default when no key exists.
	  * For example, stored true for index 5 sets the row false and writes isMark5=false. apply
	  * writes to disk asynchronously.
	  */
	 public void isMark(List<Channel> channels,int position){
		 int id = channels.get(position).getId();
			boolean markFlag = pref.getBoolean(
					"isMark" + id, channels.get(position).isMarkFlag());
			if(markFlag==false){
				channels.get(position).setMarkFlag(true);
				editor.putBoolean(
						"isMark" + id, channels.get(position).isMarkFlag());
			}else if(markFlag==true){
				channels.get(position).setMarkFlag(false);
				editor.putBoolean(
						"isMark" + id, channels.get(position).isMarkFlag());
			}
			editor.apply();
	 }
	 
	 public void isAudioMark(List<Channel> audioChannels ,int position){
		 
		 // Same toggle as isMark, against the "radio" preferences and the "isAudioMark" key
		 // prefix.
		 int id = audioChannels.get(position).getId();
			boolean markFlag = prefAudio.getBoolean(
					"isAudioMark" + id, audioChannels.get(position).isMarkFlag());
						if(markFlag==false){
							audioChannels.get(position).setMarkFlag(true);
							editorAudio.putBoolean(
									"isAudioMark" + id, audioChannels.get(position).isMarkFlag());
						}else if(markFlag==true){
							audioChannels.get(position).setMarkFlag(false);
							editorAudio.putBoolean(
									"isAudioMark" + id, audioChannels.get(position).isMarkFlag());
						}
						editorAudio.apply();
	 }
	 
	 public void fillChannelView() {

			// A row toggled here stays in the full list, so unlike the favourites tab no
			// notifyDataSetChanged follows the mark change.
			channelListView.setVisibility(View.VISIBLE);

		
			if(MainActivity.isRadio){
				audioChannels = getAudioChannels();
				final ChannelAdapter audioAdapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
		    			audioChannels);
				channelListView.setAdapter(audioAdapter);
				audioAdapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
					
					@Override
					public void sendBtnFavorite(View view, int position) {
						isAudioMark(audioChannels,position);
					}
				});
				
			}else{
				channels = getChannels();
				final ChannelAdapter adapter = new ChannelAdapter(ChannelsActivity.this, R.layout.channellisttem,
						channels);
				channelListView.setAdapter(adapter);
				adapter.setFavoriteListener(new ChannelAdapter.FavoriteListener() {
					
					@Override
					public void sendBtnFavorite(View view, int position) {
						isMark(channels,position);
					}
				});
			}
			

		}
	 /**
	  * Builds TV rows from m_channels entries whose audio_only is 0, using the entry's index as
	  * id; entries with any other audio_only value are left out. Each row's mark comes from
	  * "isMark" plus that index, defaulting to the Channel's initial flag. For example, m_channels
	  * holding tv, radio, tv gives rows with ids 0 and 2.
	  */
	 public List<Channel> getChannels() {
			List<Channel> channelList = new ArrayList<Channel>();
			int len = MainActivity.m_channels.size();
			for (int i = 0; i < len; i++) {
				if(MainActivity.m_channels.get(i).audio_only==0){
					Channel channel = new Channel();
					channel.setId(i);
					channel.setName(MainActivity.m_channels.get(i).channel_name);
					channelList.add(channel);
					channel.setMarkFlag(pref.getBoolean("isMark"+
							channel.getId(),
						channel.isMarkFlag()));
				}
			}
			return channelList;
		}
	 
	 /**
	  * Radio counterpart: only entries with audio_only equal to 1, with marks under "isAudioMark"
	  * plus the index in the radio preferences; tv, radio, tv gives one row with id 1.
	  */
	 public List<Channel> getAudioChannels(){
		 List<Channel> audioChannelList = new ArrayList<Channel>();
			int len = MainActivity.m_channels.size();
			for (int i = 0; i < len; i++) {
				if(MainActivity.m_channels.get(i).audio_only==1){
					Channel channel = new Channel();
					channel.setId(i);
					channel.setName(MainActivity.m_channels.get(i).channel_name);
					audioChannelList.add(channel);
					channel.setMarkFlag(prefAudio.getBoolean("isAudioMark"+
							channel.getId(),
						channel.isMarkFlag()));
				}
			}
			return audioChannelList;
		 
	 }
	
}
