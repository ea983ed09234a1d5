/*
 * A list row that inflates its layout into itself and takes its title, icon, checked flag and
 * title colour from res-auto XML attributes, using defaults when built from code. The checked flag
 * shows only as a gray or white background, and updateContent fills the content and time fields
 * found during construction.
 */
package com.elvitro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvitro.nursery.R;

public class ChatListItemView extends RelativeLayout {
    private TextView mContent;
    private TextView mTime;
    private ImageView mImageView;
    private boolean mIsChecked;
    /**
     * Layout XML must use the res-auto prefix for name, src, checked and text_color, or the
     * defaults apply.
     */
    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public ChatListItemView(Context context) {
        this(context,null);
    }

    public boolean isChecked() {
        return mIsChecked;
    }
    public void setCheckedStatus(boolean isChecked) {
        // Flag and background are set together, so isChecked matches what the row shows.
        mIsChecked = isChecked;
        if (isChecked) {
            this.setBackgroundColor(Color.GRAY);
        } else {
            this.setBackgroundColor(Color.WHITE);
        }
    }
    public void updateContent(CharSequence content,String time) {
        // Works only after construction, since mContent and mTime are looked up last.
        mContent.setText(content);
        mTime.setText(time);
    }
    public ChatListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.chat_list_item_view,this);
        mImageView = (ImageView) view.findViewById(R.id.item_image);
        TextView textView = (TextView)view.findViewById(R.id.item_title);

        // Without attributes (code-created view) fall back to the defaults
        String name = attrs != null ? attrs.getAttributeValue(NAMESPACE,"name") : null;
        int src = attrs != null ? attrs.getAttributeResourceValue(NAMESPACE,"src",R.mipmap.ic_launcher) : R.mipmap.ic_launcher;
        boolean isChecked = attrs != null && attrs.getAttributeBooleanValue(NAMESPACE,"checked",false);
        int color = attrs != null ? attrs.getAttributeIntValue(NAMESPACE,"text_color",Color.WHITE) : Color.WHITE;
        // Unless checked is true, the row starts with a white background.
        setCheckedStatus(isChecked);
        textView.setTextColor(color);
        textView.setText(name);
        mImageView.setImageResource(src);

        mContent = (TextView) view.findViewById(R.id.item_content);
        mTime = (TextView) view.findViewById(R.id.item_time);
    }
}
