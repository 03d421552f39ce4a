/*
 * Custom title bar that inflates its layout into itself and keeps references to the left area, its
 * icon, the title and the right area. Screens change those views through the setters below instead
 * of finding them themselves.
 */
package cn.dalbenor.luggage_tag.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.luggage_tag.R;

/**
 * Title bar with a left button area, a title and a right area, inflated from actionbar_layout.
 */
public class ActionBar extends RelativeLayout {
    View leftLayout;
    ImageView leftImage;
    TextView titleText;
    View rightLayout;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this view as root attaches the layout's views as its children, which the
        // findViewById calls below rely on; if an id is missing from actionbar_layout, its field
        // stays null and the matching setter throws.
        LayoutInflater.from(context).inflate(R.layout.actionbar_layout, this);
        leftLayout = findViewById(R.id.rl_backToTagList);
        leftImage = findViewById(R.id.iv_actionbar_left);
        titleText = findViewById(R.id.tv_actionbar_title);
        rightLayout = findViewById(R.id.rl_actionbar_right);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setLeftGongOrVisibility(int visibility) {
        leftLayout.setVisibility(visibility);
    }

    /**
     * Takes the same values as the left variant; GONE also releases the area's space in the
     * RelativeLayout, while INVISIBLE keeps it.
     */
    public void setRightGongOrVisibility(int visibility) {
        rightLayout.setVisibility(visibility);
    }

    /**
     * resId is a drawable resource id; it changes only the icon, not the left area's click
     * handling.
     */
    public void setLeftImage(int resId) {
        leftImage.setImageResource(resId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * The clicked view is the left area, id rl_backToTagList.
     */
    public void setLeftLayoutListenner(View.OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }
}
