/*
 * Lists lost-tag records beside a map in Activity_googleMap. Each row shows a record's time, date
 * and address, plus a mark when its checked flag is set. Tapping a row asks the activity to show
 * that record's location, then makes that record the only checked one and redraws, so the mark
 * moves to the tapped row.
 */
package cn.dalbenor.luggage_tag.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;
import cn.dalbenor.luggage_tag.activity.Activity_googleMap;
import cn.dalbenor.luggage_tag.model.LostRecord;

import java.util.List;

public class LostMapAdapter extends BaseAdapter {
    List<LostRecord> items ;
    Context context;
    Activity_googleMap mapActivity;
    public LostMapAdapter(List<LostRecord> items, Context context, Activity_googleMap mapActivity) {
        this.items = items;
        this.context = context;
        this.mapActivity = mapActivity;
    }

    /**
     * Sets checked on the record at selectPosition and clears it on all others; with 3 records,
     * selectPosition 1 leaves false, true, false. A position outside the list clears every flag.
     */
    void selectPosition(int selectPosition){
    	for (int i = 0; i < items.size(); i++) {
    		if(i==selectPosition){
    			items.get(selectPosition).checked = true;
    		}else {
    			items.get(i).checked = false;
    		}
		}
    }
    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LostMapHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_lost_list, null);
            holder = new LostMapHolder();

            holder.timeText = convertView.findViewById(R.id.tv_item_lost_list_time);
            holder.dateText = convertView.findViewById(R.id.tv_item_lost_list_date);
            holder.addressText = convertView.findViewById(R.id.tv_item_lost_list_address);
            holder.layout = convertView.findViewById(R.id.ll_lost_list);
            holder.selectedMark= convertView.findViewById(R.id.iv_map_lost_list_tag);
            convertView.setTag(holder);
        } else {
            holder = (LostMapHolder) convertView.getTag();
        }
        holder.timeText.setText(items.get(position).formatTime());
        holder.dateText.setText(items.get(position).formatDate());
        holder.addressText.setText(items.get(position).address);
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is marked.
        holder.selectedMark.setVisibility(items.get(position).checked?View.VISIBLE:View.INVISIBLE);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// showLocation runs first; if it throws, the exception is dropped before the
            	// selection changes, so the mark stays where it was and no redraw happens.
            	try {
            		mapActivity.showLocation(position);
            		selectPosition(position);
                    notifyDataSetChanged();
    			} catch (Exception e) {}
            }
        });
        return convertView;
    }

    class LostMapHolder {
        TextView timeText, dateText, addressText;
        LinearLayout layout;
        ImageView selectedMark;
    }
}
