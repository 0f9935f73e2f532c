/*
 * Single-choice list for a RecyclerView in which every row is a radio button. The adapter holds
 * the selected position. Binding checks only the row at that position and tags the row with its
 * position. A click reads the tag back, stores it as the selection, rebinds all rows so the old
 * one unchecks, then tells the listener. A starting selection outside the list simply checks no
 * row.
 */
package app.dialogs;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.widget.R;

import java.util.List;

class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.RadioViewHolder> implements View.OnClickListener {

    private final List<String> items;
    private int selected;
    private OnItemClickListener listener;

    RadioListAdapter(List<String> items, int selected) {
        this.selected = selected;
        this.items = items;
    }

    void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        selected = (Integer) v.getTag();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onItemClick(v, selected);
        }
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppCompatRadioButton radio = (AppCompatRadioButton) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pf_alert_dialog_android_style_radio_button_template, parent, false);
        // One listener, the adapter itself, is shared by every row.
        radio.setOnClickListener(this);
        return new RadioViewHolder(radio);
    }

    @Override
    public void onBindViewHolder(RadioViewHolder viewHolder, int position) {
        viewHolder.radioButton.setChecked(position == selected);
        viewHolder.radioButton.setText(items.get(position));
        // onClick reads this tag, so it has to be set on every bind because rows are recycled.
        viewHolder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class RadioViewHolder extends RecyclerView.ViewHolder {
        AppCompatRadioButton radioButton;

        RadioViewHolder(View itemView) {
            super(itemView);
            radioButton = (AppCompatRadioButton) itemView.findViewById(R.id.radio_button);
        }
    }
}
