/*
 * Binds each model in a caller-owned list to a row inflated from the given layout, reusing any
 * recycled row the ListView passes in. getView reads one image and three texts from the model, and
 * for each it sets the content and chooses between VISIBLE and GONE. The adapter keeps no copy of
 * the list, so every count and lookup reads the caller's list as it is at that moment.
 */
package com.dorbevik.callnotes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevik.callnotes.R;
import com.dorbevik.callnotes.models.ListItem3Text1ImageModel;

import java.util.ArrayList;

/**
 * Shows each ListItem3Text1ImageModel in the given row layout. The list is the caller's own, so
 * refreshItems redraws the rows after the caller has changed or sorted it.
 */
public class ListItem3Text1ImageAdapter extends BaseAdapter {

    /**
     * Stored by reference, so getCount and getItem see the caller's edits at once; calling
     * refreshItems after each edit keeps the ListView's drawn rows in step with the count.
     */
    ArrayList<ListItem3Text1ImageModel> items;
    Context context;
    /**
     * Row layout resource; getView expects it to hold imageViewItem and the three text view ids it
     * looks up.
     */
    int layout;

    public ListItem3Text1ImageAdapter(ArrayList<ListItem3Text1ImageModel> items, Context context, int layout) {
        this.items = items;
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false lets the ListView add the row itself; a reused row
        // keeps the previous item's state until every view is set again below.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ListItem3Text1ImageModel item = items.get(position);

        ImageView imageView = view.findViewById(R.id.imageViewItem);
        imageView.setImageResource(item.getImage());
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // a string it can't parse.
        imageView.setBackgroundColor(Color.parseColor(item.getImageBackgroundColor()));
        // GONE rather than INVISIBLE, so a hidden image takes no space in the row.
        imageView.setVisibility(item.isImageShown() ? View.VISIBLE : View.GONE);

        setText(view, R.id.textViewItemTitle, item.getTitle(), item.isTitleShown());
        setText(view, R.id.textViewItemSubtitle, item.getSubtitle(), item.isSubtitleShown());
        setText(view, R.id.textViewItemText, item.getText(), item.isTextShown());
        return view;
    }

    /**
     * Sets the text even when hidden, so a reused row never keeps an old item's text.
     */
    void setText(View row, int id, String text, boolean isShown) {
        TextView textView = row.findViewById(id);
        textView.setText(text);
        textView.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }
}
