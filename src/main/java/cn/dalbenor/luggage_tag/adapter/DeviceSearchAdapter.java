/*
 * Lists tags found by a scan so the user can add them. getView binds each Tag row, lighting signal
 * bars from the live BleDevice's RSSI and replacing a name equal to BleService.getName() with the
 * next unused "Luggage Tag N". Tapping the add area stores the tag and default settings through
 * TagDao and SettingsDao, marks it connected in BleService, then drops it from the list and
 * refreshes. The constructor's list is the one this adapter reads and removes from, so the
 * caller's list loses the added rows too.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.util.ByteUtil;
import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.custom_control.CircleImageView;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Settings2;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.SettingsDao;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearchAdapter extends BaseAdapter {
	String logTag = "DevicesSearchInforAdapter";
	final Context context;
	/**
	 * getCount treats a null list as zero rows.
	 */
	List<Tag> devices = new ArrayList<>();

	public DeviceSearchAdapter(List<Tag> devices, Context context) {
		this.devices = devices;
		this.context = context;
	}
	
	/**
	 * Finds the lowest free default name at or above startInt, checking both stored tags and the
	 * tags in this list. Each clash recurses with startInt + 1 and rereads the store; for example,
	 * with "Luggage Tag 1" and "Luggage Tag 2" taken, generateDefaultName(1) returns "Luggage Tag
	 * 3".
	 */
	private String generateDefaultName(int startInt){
		
		String name = "Luggage Tag " + startInt;
		
		List<Tag> tags = TagDao.getAllTags();
		
		// Scanned tags count too, so two new tags in the same list don't get the same name.
		tags.addAll(devices);
		
        for(Tag t: tags){
        	if(t.name.equals(name)){
        		name = generateDefaultName(startInt + 1);
        		break;
        	}
        }        
        
        return name;
		
	}
	
	/**
	 * Lights the first level bars and leaves the rest dim: level 3 gives icons 1 to 3 lit and 4 to
	 * 5 dim. Every icon is reset first because recycled rows keep their last images; levels
	 * outside 1 to 5, including 0, show all five dim.
	 */
	void updateSignalIcons(SearchHolder holder, int level){
		// Reset
		holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_01);
		holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_03);
		holder.signalIcon3.setImageResource(R.drawable.wuxianlianjie_05);
		holder.signalIcon4.setImageResource(R.drawable.wuxianlianjie_07);
		holder.signalIcon5.setImageResource(R.drawable.wuxianlianjie_09);

		// Update
		switch(level){
		case 1:
			holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_02);
			break;
		case 2:
			holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_02);
			holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_04);
			break;
		case 3:
			holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_02);
			holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_04);
			holder.signalIcon3.setImageResource(R.drawable.wuxianlianjie_06);
			break;
		case 4:
			holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_02);
			holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_04);
			holder.signalIcon3.setImageResource(R.drawable.wuxianlianjie_06);
			holder.signalIcon4.setImageResource(R.drawable.wuxianlianjie_08);
			break;
		case 5:
			holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_02);
			holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_04);
			holder.signalIcon3.setImageResource(R.drawable.wuxianlianjie_06);
			holder.signalIcon4.setImageResource(R.drawable.wuxianlianjie_08);
			holder.signalIcon5.setImageResource(R.drawable.wuxianlianjie_10);
			break;
		}
	}

	@Override
	public int getCount() {
		return (devices == null ? 0 : devices.size());
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return (position < 0 || position >= devices.size()) ? null : devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Same range guard as getItem; no row is built for a position outside the list.
		if(position < 0 || position >= devices.size())
			return null;

		SearchHolder holder;
		
		// New rows are inflated once and their views cached in a SearchHolder on the view's tag;
		// recycled rows reuse the holder, so the font is loaded only when a row is first inflated.
		if (convertView == null){
			convertView = View.inflate(context, R.layout.item_search_tag_list, null);
			holder = new SearchHolder();
			holder.nameRow = convertView.findViewById(R.id.rl_name_lastConnectTime);
			holder.addLayout = convertView.findViewById(R.id.rl_add);
			holder.logoImage = convertView.findViewById(R.id.iv_devices_logo);
			holder.signalIcon1 = convertView.findViewById(R.id.iv_signalNumber_01);
			holder.signalIcon2 = convertView.findViewById(R.id.iv_signalNumber_02);
			holder.signalIcon3 = convertView.findViewById(R.id.iv_signalNumber_03);
			holder.signalIcon4 = convertView.findViewById(R.id.iv_signalNumber_04);
			holder.signalIcon5 = convertView.findViewById(R.id.iv_signalNumber_05);
			
			holder.nameText = convertView.findViewById(R.id.tv_tag_name);
			holder.macText = convertView.findViewById(R.id.tv_tag_mac);
			
			Typeface myFont = Typeface.createFromAsset(context.getAssets(),"HelveticaNeueLTStd MdCn.otf");
			holder.macText.setTypeface(myFont);
			holder.nameText.setTypeface(myFont);
			
			convertView.setTag(holder);
		} else {
			holder = (SearchHolder) convertView.getTag();
		}

		final Tag tag = devices.get(position);
		// Looked up by MAC; the bar level comes from BleService.distanceToLevel using the far and
		// lost RSSI thresholds held in MainService.
		BleDevice device = BleService.getDevice(tag.mac);
		// Without a live BleDevice the bars show no signal.
		if(device != null){
			int level = BleService.distanceToLevel(MainService.farRssi, MainService.lostRssi, device.getRssi());
			updateSignalIcons(holder, level);
		} else {
			updateSignalIcons(holder, 0);
		}

		// The rename is made on the Tag object itself, so it sticks for later binds and is the
		// name stored if the tag is added.
		if(tag.name.equals(BleService.getName())) {
		    tag.name = generateDefaultName(1);
            holder.nameText.setText(tag.name);
        } else {
			holder.nameText.setText(tag.name);
		}
		
		holder.macText.setText(devices.get(position).mac);

        // The row image is the cropped photo UiUtils loads for this MAC.
        holder.logoImage.setImageBitmap(UiUtils.loadCropPhoto(context, tag.mac));
		
		holder.addLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tag already in the store is not inserted again or re-marked connected; the
				// settings step and the removal below still run.
				if(!TagDao.hasTag(tag.mac)){
					TagDao.insertTag(tag);
					BleService.setConnected(tag.mac, true);
				}

				// Defaults are written only when none exist, so existing settings for this MAC are
				// kept. The alert distance is 30 ft, stored in meters.
				if(!SettingsDao.hasSettings(tag.mac)){
					Settings2 settings = new Settings2();

					settings.mac = tag.mac;
					settings.alarmOnReturn = true;
					settings.alarmOnOutOfRange = true;
					settings.alertTime = 10;
					settings.alertDistance = ByteUtil.feetToMeters(30.0);
					settings.alertSound = AppConstants.DEFAULT_ALERT_SOUND;

					SettingsDao.insertSettings(settings);
				}
				
				// The row leaves this list whether or not it was newly inserted;
				// notifyDataSetChanged redraws the remaining rows.
				devices.remove(tag);
				notifyDataSetChanged();
				
				Toast.makeText(context,context.getString(R.string.add_tag_tag_is_added), Toast.LENGTH_SHORT).show();
				
			}
		});
		
		holder.nameRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}

	/**
	 * View cache for one row, kept on the row's view tag.
	 */
	class SearchHolder{
		RelativeLayout nameRow;
		RelativeLayout addLayout;
		TextView nameText, macText;
		CircleImageView logoImage;
		ImageView signalIcon1, signalIcon2, signalIcon3, signalIcon4, signalIcon5;
	}

}
