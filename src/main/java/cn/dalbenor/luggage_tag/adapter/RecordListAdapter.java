/*
 * Lists recorded audio clips, one row per Labels entry, and opens Activity_audioPlay for a tapped
 * row. The Labels fields map as follows: third is the name, fourth the duration, first the date,
 * and second the file path passed to the player.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.record_audio.Activity_audioPlay;
import cn.dalbenor.luggage_tag.model.Labels;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {
	List<Labels> records = new ArrayList<>();
	Context context;
	
	public RecordListAdapter(List<Labels> records, Context context) {
		this.records = records;
		this.context = context;
	}

	@Override
	public int getCount() {
		return (records == null ? 0 : records.size());
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		RecordHolder holder;
		
		// Views are inflated and cached only for new rows; recycled rows reuse their RecordHolder.
		if (convertView == null) 
		{
			convertView = View.inflate(context, R.layout.activity_record_list_item, null);
			holder = new RecordHolder();
			holder.rowLayout = convertView.findViewById(R.id.relativeLayout);
			holder.nameText = convertView.findViewById(R.id.tv_name);
			holder.durationText = convertView.findViewById(R.id.tv_long_time);
			holder.dateText = convertView.findViewById(R.id.tv_record_date);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (RecordHolder) convertView.getTag();
		}
		
		holder.nameText.setText(records.get(position).getThird());
		holder.durationText.setText(records.get(position).getFourth());		
		holder.dateText.setText(records.get(position).getFirst());

        holder.rowLayout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(context, Activity_audioPlay.class);
				// The player receives the clip's path under the "recordFilePath" extra. The
				// listener captures position, so the path is read from whatever entry holds that
				// index at tap time.
				intent.putExtra("recordFilePath", records.get(position).getSecond());
				context.startActivity(intent);
			}
		});
        
		return convertView;
	}

	class RecordHolder 
	{
		RelativeLayout rowLayout;
		TextView nameText, durationText, dateText;
	}
}
