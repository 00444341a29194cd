/*
 * Shows a comment thread in which position 0 is the original comment, drawn with a fuller layout
 * that has rank and star rating, and every later position is a reply drawn with a smaller layout.
 * Two view types are declared so the list only hands back recycled views inflated from the
 * matching layout. Both layouts share one ViewHolder class, and reply rows leave tvRank and ivStar
 * null. setReplys replaces the data and addReply appends to it, and both refresh the list.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.ReplyEntity;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表适配器
 */
public class ReplyAdapter extends BaseAdapter {
    /**
     * 评论视图类型
     */
    private static final int TYPE_COMMENT = 0;
    /**
     * 回复视图类型
     */
    private static final int TYPE_REPLY = 1;
    /**
     * 视图类型数量
     */
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * 回复列表数据
     */
    private List<ReplyEntity> mReplys = new ArrayList<ReplyEntity>();
    /**
     * Activity对象
     */
    private BaseActivity mBaseActivity;
    /**
     * LayoutInflater
     */
    private LayoutInflater mInflater;

    /**
     * 构造函数
     *
     * @param baseActivity 上下文
     */
    public ReplyAdapter(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        mInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置评论列表数据
     *
     * @param replys 评论列表数据
     */
    public void setReplys(List<ReplyEntity> replys) {
        // The caller's list is kept by reference, so addReply later appends to that same object.
        this.mReplys = replys;
        notifyDataSetChanged();
    }

    /**
     * 添加评论
     *
     * @param reply 评论数据
     */
    public void addReply(ReplyEntity reply) {
        this.mReplys.add(reply);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mReplys.size();
    }

    public int getItemViewType(int position) {
        // For example, three entries give types 0, 1, 1: only the first row is drawn as the
        // comment.
        return position == 0 ? TYPE_COMMENT : TYPE_REPLY;
    }

    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0 and 1), so recycled
        // views never cross between the two layouts.
        return VIEW_TYPE_COUNT;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on the type split, which guarantees that convertView, when not null, came from
        // the same layout as the method being called.
        return getItemViewType(position) == TYPE_COMMENT ? getCommentView(position, convertView, parent) : getReplyView(position, convertView, parent);
    }

    public View getCommentView(int position, View convertView, ViewGroup parent) {
        // 第一次初始化界面
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_reply_comment, null);
            // 初始化界面控件
            holder.div = (DynamicImageView) convertView.findViewById(R.id.div);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvRank = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.ivStar = (ImageView) convertView.findViewById(R.id.iv_star);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        }
        // 获取UI组件
        ViewHolder holder = (ViewHolder) convertView.getTag();
        ReplyEntity item = mReplys.get(position);
        // 开始设置值
        mBaseActivity.addBroadcastView(holder.div);
        // An empty icon clears the image explicitly, so a recycled row does not show the previous
        // user's avatar.
        if (StringUtil.isEmpty(item.getIcon())) {
            holder.div.setImageBitmapNull();
        } else {
            holder.div.requestImage(item.getIcon());
        }
        holder.tvName.setText(item.getNickname());
        holder.tvRank.setText(item.getRank());
        holder.tvTime.setText(item.getPostDate());
        // A star value of 0 or less hides the image with INVISIBLE rather than GONE, so it still
        // takes its space and the row layout does not shift.
        if (item.getStar() > 0) {
            holder.ivStar.setVisibility(View.VISIBLE);
            // The rating image is set as the background, not the image source.
            holder.ivStar.setBackgroundResource(getStarImageResid(item.getStar()));
        } else {
            holder.ivStar.setVisibility(View.INVISIBLE);
        }
        holder.tvContent.setText(item.getContent());
        return convertView;
    }

    public View getReplyView(int position, View convertView, ViewGroup parent) {
        // 第一次初始化界面
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_reply_reply, null);
            // 初始化界面控件
            holder.div = (DynamicImageView) convertView.findViewById(R.id.div);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        }
        // 获取UI组件
        ViewHolder holder = (ViewHolder) convertView.getTag();
        ReplyEntity item = mReplys.get(position);
        // 开始设置值
        mBaseActivity.addBroadcastView(holder.div);
        // Reply rows clear or load the avatar the same way, for the same recycling reason.
        if (StringUtil.isEmpty(item.getIcon())) {
            holder.div.setImageBitmapNull();
        } else {
            holder.div.requestImage(item.getIcon());
        }
        holder.tvName.setText(item.getNickname());
        holder.tvTime.setText(item.getPostDate());
        holder.tvContent.setText(item.getContent());
        return convertView;
    }

    /**
     * @param star star
     * @return 返回INT
     */
    private int getStarImageResid(int star) {
        // Values 1 to 4 map to their own images, and every other value falls through to five
        // stars; callers only pass values above 0.
        return star == 1 ? R.drawable.ic_star_1 : star == 2 ? R.drawable.ic_star_2 : star == 3 ? R.drawable.ic_star_3
                : star == 4 ? R.drawable.ic_star_4 : R.drawable.ic_star_5;
    }

    /**
     * 列表项视图缓存
     */
    public static class ViewHolder {
        /**
         * 用户头像
         */
        public DynamicImageView div;
        /**
         * 评论用户名称
         */
        public TextView tvName;
        /**
         * 等级称呼
         */
        public TextView tvRank;
        /**
         * 时间
         */
        public TextView tvTime;
        /**
         * 评论星级
         */
        public ImageView ivStar;
        /**
         * 评论或者回复内容
         */
        public TextView tvContent;
    }
}
