/*
 * Builds list rows for Channel items. Each newly inflated row stores a ViewHolder in its tag, and
 * recycled rows reuse it. On each bind the row shows a 1-based number and the channel name, uses a
 * highlight color when the channel id equals MainActivity.m_current_channel, and shows a favorite
 * icon chosen by isMarkFlag. A click on the favorite button reports the row position to the
 * registered listener and then rebinds the list.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ChannelAdapter extends ArrayAdapter<Channel> {
    private int resourceId;
    RelativeLayout layoutChannelListItem;
    Context context;
    FavoriteListener favoriteListener;

    public ChannelAdapter(Context context, int textViewResourceId,
            List<Channel> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        Channel channel = getItem(pos);
        final View view;
        final ViewHolder viewHolder;
        if (convertView == null) {// 在ConverView为空时
            // 通过LayoutInflater实例化布局文件，为了性能优化，在convertView空的时候，避免重复inflate布局文件。
            view = LayoutInflater.from(getContext()).inflate(resourceId,
                    parent, false);
            // 新建一个ViewHolder类的对象，通过findViewById获得布局中的各个控件。
            viewHolder = new ViewHolder();
            // The field is overwritten by each newly inflated row, so it refers only to the most
            // recently created row.
            layoutChannelListItem = view.findViewById(R.id.layoutChannelListItem);
            viewHolder.channelId = (TextView) view
                    .findViewById(R.id.channelId);
            viewHolder.channelName = (TextView) view
                    .findViewById(R.id.channelName);
            viewHolder.btnFavorite = (ImageButton) view
                    .findViewById(R.id.btnFavorite);
            // 把ViewHolder对象存储在View中，通过setTag的方法，通过getTag可以直接访问。
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        // Stores the row position under view ids so that code holding only the view can recover
        // its row.
        viewHolder.channelId.setTag(R.id.textChannelId, pos);
        viewHolder.channelName.setTag(R.id.textChannaelName, pos);
        viewHolder.btnFavorite.setTag(R.id.buttonFavorite, pos);
        // Numbers are by position, not by channel id; position 0 is shown as 1.
        viewHolder.channelId.setText("" + (pos + 1));  //頻道
        viewHolder.channelName.setText(channel.getName());   //頻道名稱
        Log.d("pratice", "Adapter" + MainActivity.m_current_channel);
        if(channel.getId() == MainActivity.m_current_channel){
            viewHolder.channelId.setTextColor(Color.parseColor("#a98352"));
            viewHolder.channelName.setTextColor(Color.parseColor("#a98352"));}
        else {
            viewHolder.channelId.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.channelName.setTextColor(Color.parseColor("#ffffff"));
        }
        if(channel.isMarkFlag()){
            viewHolder.btnFavorite.setImageResource(R.drawable.mark_cancel_selected);}
        else{
            viewHolder.btnFavorite.setImageResource(R.drawable.mark_normal_selected);
        }
        // A new listener is attached on every bind and captures the current pos, so a recycled row
        // reports the row it now shows.
        viewHolder.btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setFavoriteListener must have been called before any click, because the listener
                // is used here without a null check.
                favoriteListener.sendBtnFavorite(v, pos);
                // Rebinding every visible row updates the favorite icon after the listener changes
                // the mark flag.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    void setFavoriteListener(FavoriteListener favoriteListener){
        this.favoriteListener = favoriteListener;
    }

    interface FavoriteListener{
        void sendBtnFavorite(View view, int pos);
    }
    // 内部类，用于对控件的实例进行缓存
    static class ViewHolder {
        TextView channelId;
        TextView channelName;
        ImageButton btnFavorite;
    }
}
