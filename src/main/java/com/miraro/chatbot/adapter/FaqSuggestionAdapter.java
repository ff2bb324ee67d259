/*
 * Feeds a list of FAQ items to a list view, one simple text row per item. In each question it
 * bolds the first case-insensitive occurrence of the shared static queryText. The caller replaces
 * the whole list through setData, which redraws the rows.
 */
package com.miraro.chatbot.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.faq.bean.FaqItem;
import com.miraro.chatbot.utils.ChatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The FAQ suggestions under the input box; the part of each question that matches the typed
 * text (queryText) is bold.
 */
public class FaqSuggestionAdapter extends BaseAdapter {

    /**
     * Static, so every adapter instance shares one query. It is read each time a row is drawn, so
     * it takes effect at the next redraw, such as the one setData triggers.
     */
    public static String queryText;

    private Context context;
    private List<FaqItem> items = new ArrayList<FaqItem>();

    public FaqSuggestionAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<FaqItem> data) {
        items = data;
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        String question = items.get(position).getQuestion();
        SpannableString text = new SpannableString(question);
        if (!ChatUtil.isEmpty(queryText)) {
            // Both sides are lower-cased with Locale.ROOT so the match does not depend on the
            // device locale. For the question "How do I Reset?" and the query "reset", the match
            // starts at 9 and the bold span covers 9 to 14.
            int start = question.toLowerCase(Locale.ROOT).indexOf(queryText.toLowerCase(Locale.ROOT));
            if (start >= 0) {
                text.setSpan(new StyleSpan(Typeface.BOLD), start, start + queryText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(text);
        return view;
    }
}
