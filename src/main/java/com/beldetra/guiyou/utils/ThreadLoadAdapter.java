/*
 * Binds each article of an ArticleList to a row inflated from a given layout. Each row shows the
 * article's user, date, position and formatted content. Rows are reused through a ViewHolder
 * stored as the view's tag, so the child lookups run only when a row is first inflated.
 */
package com.beldetra.guiyou.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetra.guiyou.R;

public class ThreadLoadAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Article mArticle;
    private ArticleList mList;
    /**
     * This layout must contain the article_user, article_datetime, article_position and
     * article_content views.
     */
    private int layoutID;

    public ThreadLoadAdapter(Context context, ArticleList list, int layoutID) {
        mInflater = LayoutInflater.from(context);
        mList = list;
        this.layoutID = layoutID;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView userView;
        TextView datetimeView;
        TextView positionView;
        TextView contentView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled view without a holder tag is treated like a new one and replaced by a fresh
        // inflation.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(layoutID, null);

            TextView userView = (TextView) convertView.findViewById(R.id.article_user);
            TextView datetimeView = (TextView) convertView.findViewById(R.id.article_datetime);
            TextView positionView = (TextView) convertView.findViewById(R.id.article_position);
            TextView contentView = (TextView) convertView.findViewById(R.id.article_content);

            holder.userView = userView;
            holder.datetimeView = datetimeView;
            holder.positionView = positionView;
            holder.contentView = contentView;

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // mArticle is a shared field that is overwritten on every call, so it only holds the row
        // bound most recently.
        mArticle = mList.get(position);
        holder.userView.setText(mArticle.fmt_user);
        holder.datetimeView.setText(mArticle.fmt_datetime);
        holder.positionView.setText(mArticle.fmt_position);
        holder.contentView.setText(mArticle.fmt_content);

        return convertView;
    }
}
