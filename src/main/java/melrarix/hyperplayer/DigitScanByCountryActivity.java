/*
 * Lets the user pick a country, or "others" plus a bandwidth, and starts SearchActivity with the
 * matching scan index. The country spinner lists the locales in table order followed by one
 * "others" entry, so every spinner position except the last maps straight onto locales. The
 * bandwidth row is shown only while "others" is selected. The scan button turns the selection into
 * the "position" extra and sends isAutoScan as true.
 */
package melrarix.hyperplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * The page of digital scan according to the different country
 */
public class DigitScanByCountryActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	ImageButton btnCancel;
	TextView tvCancel1;
	TextView tv_acquired;
	TextView tv_freq;
	Button bt_scan;
	LinearLayout llBandwidth;
	private ArrayAdapter adapter = null;
	/**
	 * Each entry pairs a locale, used only for its localised country name, with the index sent to
	 * the scan for that country; the spinner order follows this array.
	 */
	static MyLocale locales[] = {
		new MyLocale("en", "BW", 13),
		new MyLocale("es", "AR", 11),
		new MyLocale("en", "AU", 8),
		new MyLocale("pt", "BR", 10),
		new MyLocale("bg", "BG", 9),
		new MyLocale("en", "CA", 12),
		new MyLocale("es", "CL", 11),
		new MyLocale("zh", "CN", 9),
		new MyLocale("es", "CO", 7),
		new MyLocale("hr", "BA", 9),
		new MyLocale("cs", "CZ", 9),
		new MyLocale("es", "EC", 11),
		new MyLocale("fr", "FR", 6),
		new MyLocale("de", "DE", 6),
		new MyLocale("el", "GR", 6),
		new MyLocale("hi", "IN", 9),
		new MyLocale("id", "ID", 9),
		new MyLocale("fa", "IR", 9),
		new MyLocale("he", "IL", 9),
		new MyLocale("it", "IT", 6),
		new MyLocale("en", "JM", 7),
		new MyLocale("ms", "MY", 9),
		new MyLocale("es", "MX", 12),
		new MyLocale("my", "MM", 9),
		new MyLocale("nl", "NL", 9),
		new MyLocale("es", "PE", 11),
		new MyLocale("en", "PH", 11),
		new MyLocale("pl", "PL", 9),
		new MyLocale("pt", "PT", 6),
		new MyLocale("ro", "RO", 9),
		new MyLocale("ru", "RU", 9),
		new MyLocale("hbs", "RS", 9),
		new MyLocale("sl", "SL", 9),
		new MyLocale("zh", "SG", 9),
		new MyLocale("af", "ZA", 9),
		new MyLocale("es", "ES", 6),
		new MyLocale("th", "TH", 9),
		new MyLocale("en", "US", 12),
		new MyLocale("en", "GB", 9),
		new MyLocale("uk", "UA", 9),
		new MyLocale("vi", "VN", 9)
	};
	
	/**
	 * Set to true just before each scan is launched and never reset on this page.
	 */
	boolean isAutoScan = false;
	
	static class MyLocale
	{
		String language;
		String country;
		int dvb_index;
		
		MyLocale(String language, String country, int dvb_index)
		{
			this.language = language;
			this.country = country;
			this.dvb_index = dvb_index;
		}
	}
	
	String[] setCountryLanguage(){
		// Holds one entry more than locales: country names in the device's default language from
		// Locale.getDisplayCountry, then the "others" string, which the scan and selection code
		// recognise by its last position.
		String[] sl_default = new String[locales.length + 1];
		for(int i = 0; i < locales.length; i++)
		{
			sl_default[i] = new Locale(locales[i].language, locales[i].country).getDisplayCountry();
		}
		sl_default[locales.length] = getResources().getString(R.string.others);
		return sl_default;
	};
	
	ArrayAdapter arrayAdapter;
	ArrayAdapter widthAdapter;
	Spinner spCountry;
	Spinner spWidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.digit_scan_by_country_layout);
		// Runs before the adapters are set, because the lines below use spCountry and spWidth,
		// which initWidget binds.
		initWidget();
		String[] sl = setCountryLanguage();
		arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sl);
		arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spCountry.setAdapter(arrayAdapter);
		spCountry.setOnItemSelectedListener(this);
		
		// Bandwidth choices come from R.array.bandwidth; their position becomes the scan index
		// when "others" is chosen.
		widthAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.bandwidth));
		widthAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spWidth.setAdapter(widthAdapter);
	}
	
	void initWidget(){
		bt_scan = (Button)findViewById(R.id.bt_scan);
		llBandwidth = (LinearLayout)findViewById(R.id.ll_bandwidth);

		btnCancel = (ImageButton) findViewById(R.id.cancel);
		tvCancel1 = (TextView) findViewById(R.id.cancel_tv1);
		
		TextView tv = (TextView)findViewById(R.id.spCountryText);
		tv.setText(this.getString(R.string.country));
		
		spCountry = (Spinner) findViewById(R.id.spCountry);
		spWidth = (Spinner) findViewById(R.id.spWidth);
		
		// The cancel icon and its label both just close the page.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DigitScanByCountryActivity.this.finish();
			}
		});
		
		tvCancel1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DigitScanByCountryActivity.this.finish();
			}
		});
		
		bt_scan.setText(this.getString(R.string.scan));
		bt_scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// the last entry ("others") uses the bandwidth chosen by hand
				int index = spCountry.getSelectedItemPosition();
				// For example, the third country (position 2) sends 8 from locales, while the
				// final entry sends the bandwidth spinner's position instead.
				if(index == spCountry.getCount() - 1){
					index = spWidth.getSelectedItemPosition();
				}else{
					index = locales[index].dvb_index;
				}
				
				isAutoScan = true;
				// This page is not finished, so it stays under SearchActivity in the back stack.
				Intent search = new Intent(DigitScanByCountryActivity.this, SearchActivity.class);
				search.putExtra("position", index);
				search.putExtra("isAutoScan", isAutoScan);    
				startActivity(search);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> p, View v, int pos, long rowid) {
        // Reads the spinner's current selection rather than pos, with the same last-entry test the
        // scan button uses.
        if(spCountry.getSelectedItemPosition() == spCountry.getCount() - 1){
			llBandwidth.setVisibility(View.VISIBLE);
		}else{
			llBandwidth.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
