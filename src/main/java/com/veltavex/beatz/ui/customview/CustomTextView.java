/*
 * Text view whose font is loaded from assets when it is inflated with attributes. The first
 * CustomView styleable entry supplies the asset path, and the bundled default is used when it is
 * missing. The constructor without attributes leaves the default typeface untouched.
 */
package com.veltavex.beatz.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.veltavex.beatz.ViewAttrs;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
        applyTypeface(null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
    }

    /**
     * Runs after the superclass constructor, so setTypeface replaces any typeface the base view
     * applied from its own style.
     */
    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, ViewAttrs.Styleable.CustomView);
            String typefaceName = a.getString(0);
            Typeface typeface;
            // The path is relative to the assets folder, and createFromAsset throws if no such
            // asset exists.
            if (typefaceName != null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), typefaceName);
            } else {
                typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Century_Gothic_V1.ttf");
            }
            setTypeface(typeface);
            a.recycle();
        }
    }
}
