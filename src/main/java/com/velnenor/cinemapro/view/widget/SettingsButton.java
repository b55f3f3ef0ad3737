/*
 * Shows a title and a value as one settings row, choosing a one-line or two-line child layout from
 * the style attribute. Every constructor reads the attributes, and onFinishInflate inflates the
 * layout. The setters keep their text in fields, so values set before inflation are applied then.
 */
package com.velnenor.cinemapro.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.cinemapro.R;

/**
 * Settings button view that show button with title and value.
 */
public class SettingsButton extends FrameLayout {

    /**
     * Matches the style attribute's integer; any other value selects the two-line layout.
     */
    private static final int STYLE_ONE_LINE = 0;

    private static final int STYLE_TWO_LINE = 1;

    private String mTitle;
    private String mValue;
    private int mStyle;
    /**
     * Resource id from the attributes, given to the value text view; 0 when the attribute is
     * absent.
     */
    private int mValueId;

    private TextView mTitleTextView;
    private TextView mValueTextView;

    public SettingsButton(Context context) {
        super(context);
        init(context, null);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsButton);
        // Indices within R.styleable.SettingsButton: 0 style, 1 title, 2 value, 3 value id
        mTitle = typedArray.getString(1);
        mValue = typedArray.getString(2);
        mStyle = typedArray.getInt(0, STYLE_ONE_LINE);
        mValueId = typedArray.getResourceId(3, 0);
        // Recycled once the four values are copied out.
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mStyle == STYLE_ONE_LINE) {
            // Inflates into this view, so either layout must provide children with the ids title
            // and value.
            inflate(getContext(), R.layout.view_settings_button_one_line, this);
        } else {
            inflate(getContext(), R.layout.view_settings_button_two_line, this);
        }
        mTitleTextView = findViewById(R.id.title);
        mValueTextView = findViewById(R.id.value);
        // The value view takes the configured id, so it is kept in a field rather than looked up
        // again by R.id.value.
        mValueTextView.setId(mValueId);
        mTitleTextView.setText(mTitle);
        mValueTextView.setText(mValue);
    }

    public void setTitle(String title) {
        mTitle = title;
        // Before inflation only the field changes; onFinishInflate applies it.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    public void setValue(String value) {
        mValue = value;
        if (mValueTextView != null) {
            mValueTextView.setText(value);
        }
    }

    /**
     * Does nothing before inflation; true selects the accent colour state list, false the primary
     * text one.
     */
    public void setTextColorEnabled(boolean enabled) {
        if (mValueTextView != null) {
            mValueTextView.setTextColor(getResources().getColorStateList(enabled? R.color.cinema_pro_color_state_accent_text : R.color.cinema_pro_color_state_primary_text, getContext().getTheme()));
        }
    }
}
