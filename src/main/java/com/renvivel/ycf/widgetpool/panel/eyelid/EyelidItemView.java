package com.renvivel.ycf.widgetpool.panel.eyelid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;

/**
 * One cell of the eyelid grid: an image, a check indicator and a text label, all inflated from a
 * layout. Each setter changes only the visibility or selected state of one child, and the adapter
 * sets all of them on every bind.
 */
public class EyelidItemView extends RelativeLayout {
    private ImageView eyelidImage;
    private View checkView;
    private TextView textView;

    public EyelidItemView(Context context, OnClickListener addClickListener) {
        super(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children to this view.
        View rootView = mInflater.inflate(R.layout.eyelid_grid_item, this);
        bindViews(rootView);
    }

    private void bindViews(View view) {
        eyelidImage = (ImageView) view.findViewById(R.id.eyelidGridPhoto);
        checkView = view.findViewById(R.id.eyelidGridCheck);
        textView = (TextView) view.findViewById(R.id.eyelidGridText);
    }

    public void setImageChecked(boolean checked) {
        checkView.setSelected(checked);
    }

    public ImageView getEyelidImage() {
        return eyelidImage;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the check mark keeps its layout space and the cell does
     * not shift.
     */
    public void setCheckVisible(boolean visible) {
        if (visible) {
            checkView.setVisibility(VISIBLE);
        } else {
            checkView.setVisibility(INVISIBLE);
        }
    }


    /**
     * Uses GONE, so the hidden image gives up its space. The null guards skip the call if the
     * layout has no view with that id.
     */
    public void setImageVisible(boolean visible) {
        if (eyelidImage != null) {
            if (visible) {
                eyelidImage.setVisibility(VISIBLE);
            } else {
                eyelidImage.setVisibility(View.GONE);
            }
        }
    }


    public void setTextVisible(boolean visible) {
        if (textView != null) {
            if (visible) {
                textView.setVisibility(VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

}
