/*
 * Binds a list of File objects to rows built from one layout resource. A row is inflated only when
 * no recycled view is offered, and its icon and text views are cached in a holder kept as the
 * view's tag. Every row gets the same folder icon.
 */
package melrarix.hyperplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

// Lists record paths; the first row is shown as ".." (parent folder)
public class RecordPathAdapter extends ArrayAdapter {

    Context context;
    /**
     * Layout id passed to the superclass and reused here whenever a fresh row has to be inflated.
     */
    private int mResource;
    public RecordPathAdapter(Context context,int resource, List<File> objects){
        super(context,resource,objects);
        mResource =resource;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder mViewholder;
        if(convertView==null){
            convertView= LayoutInflater.from(getContext()).inflate(mResource,parent,false);
            mViewholder= new ViewHolder();
            mViewholder.iv_folder=(ImageView)convertView.findViewById(R.id.iv_folder);
            mViewholder.tv_record=(TextView)convertView.findViewById(R.id.tv_record);
            // Storing the holder in the tag is what lets the else branch cast getTag() for every
            // recycled row.
            convertView.setTag(mViewholder);
        }
        else{
            mViewholder=(ViewHolder)convertView.getTag();
        }
          File file=(File) getItem(position);
          mViewholder.iv_folder.setImageResource(R.drawable.filelist_dw);
          // Row 0 shows ".." whatever File sits at index 0, so that entry's own name is never
          // displayed.
          if(position==0){
              mViewholder.tv_record.setText("..");
          }
          else {
              mViewholder.tv_record.setText(file.getName());

          }
        return convertView;
    }
        class ViewHolder{
            TextView tv_record;
            ImageView iv_folder;
        }
    }
