/*
 * Lists trending keywords, each shown with a picture and its text. ArrayAdapter inflates or reuses
 * the row from the layout and text view ids passed to the constructor, and getView then fills it
 * from the keyword: the first post's original URL as the image and the tag as the text. Rows that
 * are CheckableLinearLayout also get the adapter's checked-change listener.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.view.widgetpool.common.CheckableLinearLayout;

public class TopKeywordAdapter extends ArrayAdapter<Post.TopKeyword>{
    protected Activity activity;
    private CheckableLinearLayout.OnCheckedChangeListener checkableListener;
    public TopKeywordAdapter(Activity context, int resource, int textViewResourceId){
        super(context, resource, textViewResourceId);
        this.activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and writes the item's toString into the
        // constructor's text view id. The fields below are set afterwards.
        View view = super.getView(position, convertView, parent);
        Post.TopKeyword item = getItem(position);
        ImageView img = (ImageView)view.findViewById(R.id.bc_trending_tag_image);
        TextView textView = (TextView) view.findViewById(R.id.bc_trending_tag_text);

        // A row needs a keyword with a tag and at least one post. Otherwise the image, text and
        // tag are cleared, so a reused row shows nothing from its previous keyword.
        if (item != null && item.tag != null && item.posts.size() > 0) {
            view.setTag(item.tag);
            img.setImageURI(item.posts.get(0).originalUrl);
            textView.setText(item.tag);
        } else {
            view.setTag(null);

            img.setImageDrawable(null);
            textView.setText("");
        }

        if (view instanceof CheckableLinearLayout) {
            ((CheckableLinearLayout)view).setOnCheckedChangeListener(checkableListener);
        }

        return view;
    }
}
