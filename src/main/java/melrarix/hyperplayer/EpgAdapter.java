/*
 * ArrayAdapter that renders each Channel as one row showing its name, reusing recycled rows
 * through a ViewHolder kept in the view's tag.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class EpgAdapter extends ArrayAdapter {
	private int mResourceId;
	Context context;

	public EpgAdapter(Context context, int resource, List<Channel> objects) {
		super(context, resource, objects);
		mResourceId = resource;
	}
	/**
	 * Holds the row's TextView so a recycled row skips findViewById.
	 */
	class ViewHolder {
		TextView epgProgramName;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter is raw, so getItem returns Object and needs the cast.
		Channel channel = (Channel) getItem(position);
		// Overwritten on every call with the parent's context.
		context = parent.getContext();
		View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			// attachToRoot is false because the ListView attaches returned rows itself.
			view = LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.epgProgramName = (TextView) view.findViewById(R.id.epgProgramName);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.epgProgramName.setText(channel.getName());
		
		return view;
	}
}
