/*
 * Shows lost-tag records as numbered rows with the address, the tag name, the record's time as a
 * Date in the device locale, and the tag's cropped photo. Rows reuse their views through a
 * LostListHolder stored on the view's tag.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.LostRecord;
import cn.dalbenor.luggage_tag.util.UiUtils;

import java.util.List;

public class LostListAdapter extends BaseAdapter{
	Context context;
	List<LostRecord>items;
	public LostListAdapter(List<LostRecord> items,Context context){
		this.items=items;
		this.context=context;
	}
	@Override
	public int getCount() {
		// A null list shows as empty; getItem and getView index the list directly.
		return (items==null?0:items.size());
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LostListHolder lostListHolder;
		// Views are looked up once when the row is inflated and cached in the holder, so recycled
		// rows skip findViewById.
		if(convertView==null){
			convertView=View.inflate(context, R.layout.activity_lost_list_item,null); 
			lostListHolder=new LostListHolder();
			lostListHolder.locationLayout=convertView.findViewById(R.id.rl_location_infor);
			lostListHolder.addressText=convertView.findViewById(R.id.tv_address);
			lostListHolder.countText=convertView.findViewById(R.id.tv_count);
			lostListHolder.nameText=convertView.findViewById(R.id.tv_tag_name);
			lostListHolder.timeText=convertView.findViewById(R.id.tv_lost_time);
			lostListHolder.logoImage=convertView.findViewById(R.id.iv_devices_logo);
			convertView.setTag(lostListHolder);
		}else{
			 lostListHolder = (LostListHolder) convertView.getTag() ; 
		}
		lostListHolder.addressText.setText(items.get(position).addr);
		// The count is 1-based, so the first record shows "1".
		lostListHolder.countText.setText((position+1)+"");
		lostListHolder.nameText.setText(items.get(position).getTagName());
		// LostRecord.toDate supplies the Date; toLocaleString formats it with the default locale.
		lostListHolder.timeText.setText(items.get(position).toDate().toLocaleString());
		lostListHolder.logoImage.setImageBitmap(UiUtils.loadCropPhoto(context, items.get(position).mac));
		lostListHolder.locationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		return convertView;
	}
	class LostListHolder{
		RelativeLayout locationLayout;
		TextView addressText,countText,nameText,timeText;
		ImageView logoImage;
	}

}
