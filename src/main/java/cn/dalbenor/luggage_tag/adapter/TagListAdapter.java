/*
 * Binds each stored tag to a row showing its name, MAC, cropped photo, signal bars and connection
 * state. The live BleDevice for the tag's MAC, looked up in BleService, drives both the bars and
 * the state text; without one the bars are hidden and the tag reads as not connected. A tag whose
 * name equals BleService.getName() is given the next free "Luggage Tag N" and saved back. The
 * public editMode flag decides whether delete signs show and tap listeners are attached, and takes
 * effect when rows are next bound.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ble.BleDevice;
import cn.dalbenor.ble.BleService;
import cn.dalbenor.ble.ConnectionState;
import cn.dalbenor.luggage_tag.MainService;
import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.custom_control.CircleImageView;
import cn.dalbenor.luggage_tag.model.Tag;
import cn.dalbenor.luggage_tag.storage.TagDao;
import cn.dalbenor.luggage_tag.util.UiUtils;

import java.util.List;

/**
 * Adapter over the stored tags. It reads TagDao on every call instead of keeping a list, so rows
 * follow the store. In edit mode, tapping a row or its delete sign toggles the tag's
 * markedForDelete flag and swaps the sign's image.
 */
public class TagListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Read only in getView, so changing it alters rows only when they are bound again.
	 */
	public boolean editMode = false;

	public TagListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Returns the lowest "Luggage Tag N" with N at or above startInt that no stored tag uses,
	 * recursing with startInt + 1 on each clash and rereading the store each time. With tags 1 and
	 * 2 taken, generateDefaultName(1) returns "Luggage Tag 3".
	 */
	private String generateDefaultName(int startInt) {

		String name = "Luggage Tag " + startInt;

		List<Tag> tags = TagDao.getAllTags();

		for (Tag t : tags) {
			if (t.name.equals(name)) {
				name = generateDefaultName(startInt + 1);
				break;
			}
		}

		return name;

	}

	/**
	 * A level above 0 shows all five icons and lights the first level of them; 0 or below hides
	 * them all. For level 2, icons 1 and 2 are lit and 3 to 5 dim; a level above 5 shows all five
	 * dim.
	 */
	private void updateSignalIcons(BleDevice device, TagHolder holder, int level) {
		int visibility;
		if (level > 0)
			visibility = View.VISIBLE;
		else
			visibility = View.INVISIBLE;

		holder.signalIcon1.setVisibility(visibility);
		holder.signalIcon2.setVisibility(visibility);
		holder.signalIcon3.setVisibility(visibility);
		holder.signalIcon4.setVisibility(visibility);
		holder.signalIcon5.setVisibility(visibility);

		// Reset
		holder.signalIcon1.setImageResource(R.drawable.wuxianlianjie_01);
		holder.signalIcon2.setImageResource(R.drawable.wuxianlianjie_03);
		holder.signalIcon3.setImageResource(R.drawable.wuxianlianjie_05);
		holder.signalIcon4.setImageResource(R.drawable.wuxianlianjie_07);
		holder.signalIcon5.setImageResource(R.drawable.wuxianlianjie_09);

		// Update
		switch (level) {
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
		// Counts the store directly, treating a null result as no tags.
		return (TagDao.getAllTags() == null ? 0 : TagDao.getAllTags().size());
	}

	@Override
	public Object getItem(int position) {
		return TagDao.getAllTags().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TagHolder holder;

		// Views and the font are set up only when a row is first inflated; recycled rows reuse the
		// cached TagHolder.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_tag_list, null);
			holder = new TagHolder();
			holder.goMeLayout = convertView.findViewById(R.id.rl_go_me_view);
			holder.itemLayout = convertView.findViewById(R.id.rl_tag_list_item);
			holder.logoImage = convertView.findViewById(R.id.iv_devices_logo);
			holder.signalIcon1 = convertView.findViewById(R.id.iv_signalNumber_01);
			holder.signalIcon2 = convertView.findViewById(R.id.iv_signalNumber_02);
			holder.signalIcon3 = convertView.findViewById(R.id.iv_signalNumber_03);
			holder.signalIcon4 = convertView.findViewById(R.id.iv_signalNumber_04);
			holder.signalIcon5 = convertView.findViewById(R.id.iv_signalNumber_05);

			holder.nameText = convertView.findViewById(R.id.tv_tag_name);
			holder.macText = convertView.findViewById(R.id.tv_tag_mac);
			holder.stateText = convertView.findViewById(R.id.tv_tag_connection_state);
			holder.deleteButton = convertView.findViewById(R.id.ib_delete_sign);

			Typeface myFont = Typeface.createFromAsset(context.getAssets(), "HelveticaNeueLTStd MdCn.otf");
			holder.stateText.setTypeface(myFont);
			holder.macText.setTypeface(myFont);
			holder.nameText.setTypeface(myFont);

			convertView.setTag(holder);
		} else {
			holder = (TagHolder) convertView.getTag();
		}

		List<Tag> tags = TagDao.getAllTags();

		if (tags != null && position >= 0 && position < tags.size()) {

			final Tag tag = tags.get(position);

			BleDevice device = BleService.getDevice(tag.mac);
			// Without a live BleDevice the bars are hidden.
			if (device != null) {
				// The level comes from BleService.distanceToLevel with MainService's far and lost
				// RSSI thresholds.
				int level = BleService.distanceToLevel(MainService.farRssi, MainService.lostRssi, device.getRssi());
				updateSignalIcons(device, holder, level);
			} else {
				updateSignalIcons(null, holder, 0);
			}

			holder.macText.setText(tag.mac);

			// Saving the new name means the rename happens once per tag rather than on every bind.
			if (tag.name.equals(BleService.getName())) {
				tag.name = generateDefaultName(1);
				TagDao.updateTag(tag);
			}
			holder.nameText.setText(tag.name);

            holder.logoImage.setImageBitmap(UiUtils.loadCropPhoto(context, tag.mac));
			
			// GONE in normal mode removes the sign from the row's layout instead of leaving a
			// blank space.
			if(editMode) {
				holder.deleteButton.setVisibility(View.VISIBLE);
			}
			else {
				holder.deleteButton.setVisibility(View.GONE);
			}

			// A missing device, or any state but Connected, reads as not connected.
			if (device == null || device.getState() != ConnectionState.Connected) {
				holder.stateText.setText("Not connected");
				holder.stateText.setTextColor(Color.parseColor("#FF0000"));
			} else if (device.getState() == ConnectionState.Connecting) {
			} else if (device.getState() == ConnectionState.Connected) {
				// Only a live device in the Connected state gets the blue label.
				holder.stateText.setText("Connected");
				holder.stateText.setTextColor(Color.parseColor("#00AEEF"));
			} else if (device.getState() == ConnectionState.Disconnecting) {
			}

			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Each tap flips markedForDelete and stores it. The sign shows delete_circle when the
					// flag is false and delete when it is true. The image is changed only on a
					// tap, not on bind.
					if (tag.markedForDelete) {
						tag.markedForDelete = false;
						TagDao.updateTag(tag);
						holder.deleteButton.setBackgroundResource(R.drawable.delete_circle);
					} else {
						tag.markedForDelete = true;
						TagDao.updateTag(tag);
						holder.deleteButton.setBackgroundResource(R.drawable.delete);
					}
				}
			};
			
			// Row and sign share one listener, so tapping either toggles the same tag.
			if(editMode) {
				holder.itemLayout.setOnClickListener(clickListener);
				holder.deleteButton.setOnClickListener(clickListener);
			}
		}
		// A position with no stored tag (the store shrank since getCount) returns the row unbound.

		return convertView;
	}

	/**
	 * View cache for one row, kept on the row's view tag.
	 */
	class TagHolder {
		RelativeLayout goMeLayout;
		RelativeLayout itemLayout;
		TextView nameText, macText, stateText;
		CircleImageView logoImage;
		ImageView signalIcon1, signalIcon2, signalIcon3, signalIcon4, signalIcon5;
		ImageButton deleteButton;
	}
}
