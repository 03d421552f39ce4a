/*
 * Lists alert sounds as radio rows. Each button's checked state is drawn from its Reading's
 * enabled flag. A tap enables only that Reading, previews its sound through SoundPlayer, records
 * it as the selection and redraws. Callers read the choice back with getSelected.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.model.AppConstants;
import cn.dalbenor.luggage_tag.model.Reading;
import cn.dalbenor.luggage_tag.util.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class RingingListAdapter extends BaseAdapter {
	List<Reading> ringings = new ArrayList<>();
	Context context;
	/**
	 * Null until a button is tapped or setSelected is called.
	 */
	Reading selected = null;

	public Reading getSelected() {
		return selected;
	}
	public void setSelected(Reading selected) {
		this.selected = selected;
	}
	
	public RingingListAdapter(List<Reading> ringings, Context context) {
		this.ringings = ringings;
		this.context = context;
	}

	@Override
	public int getCount() {
		return (ringings == null ? 0 : ringings.size());
	}

	@Override
	public Object getItem(int position) {
		return ringings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    RingingHolder holder;

	    if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ringing_list, null);
            holder = new RingingHolder();

	        holder.rowLayout = convertView.findViewById(R.id.relativeLayout);
	        holder.nameText = convertView.findViewById(R.id.tv_rings_name);
	        holder.selectButton = convertView.findViewById(R.id.rbtn_select_ringing);

	        convertView.setTag(holder);
	    } else {
	        holder = (RingingHolder) convertView.getTag();
	    }

        holder.nameText.setText(ringings.get(position).getLabel());
        // Set from the data on every bind so recycled rows don't keep a stale checked state.
        holder.selectButton.setChecked(ringings.get(position).isEnabled());

	    holder.selectButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View arg0) {
	            //First set all isEnabled flag in the ringings list to false except for the selected ringing which will be set to true.
	            for(Reading r : ringings)
                    r.setEnabled(false);

	            // With four sounds, tapping the third leaves only index 2 enabled.
	            ringings.get(position).setEnabled(true);

                //Play the selected ringing unless it is the no-ringtone entry.
                int selectedMedia = ringings.get(position).getValue();
                // The NO_RINGTONE entry can still be chosen, but it is not previewed.
                if(selectedMedia != AppConstants.NO_RINGTONE) {
                    SoundPlayer.playRingtone(selectedMedia, false);
                }

                setSelected(ringings.get(position));

	            // The redraw makes every radio button re-read its enabled flag, so only one stays
	            // checked.
	            notifyDataSetChanged();
	        }
	    });

	    return convertView;
	}
	
	class RingingHolder {
		RelativeLayout rowLayout;
		TextView nameText;
		RadioButton selectButton;
	}

}
