/*
 * Adapter that shows each ignore-list string as one row, reusing recycled row views.
 */
package mobi.rennovik.installer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class IgnoreListAdapter extends BaseAdapter{
	public static final String TAG = "IgnoreListAdapter";
	private LayoutInflater inflater = null;
	private String[] ignoreList;
	private Activity activity;
	private int resID;
	
	@Override
	public int getCount() {
		return ignoreList.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself (a boxed Integer), not the ignore-list string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public IgnoreListAdapter(Activity activity, String[] ignoreList, int resId){
		this.ignoreList = ignoreList;
		resID = resId;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        this.activity = activity;
        
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			// Reuses a recycled row when given one; the title is reset on every call.
			convertView = inflater.inflate(resID, null);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.ignore_task_title);
		String ignoreItem = this.ignoreList[position];
		textView.setText(ignoreItem);
		return convertView;
	}

}
