package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.obvalin.R;

/**
 * A text field with a floating label and an error line. Once the field holds text, its label
 * (the floating label text, or else the hint) is drawn small above it. An error set with setError
 * is drawn in red under the field instead of in a popup, and stays until the text is edited or
 * the error is cleared. With maxCharacters set, a "count / max" counter is drawn at the bottom
 * right, red once the text is longer.
 */
public class MaterialEditText extends AppCompatEditText {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int spacing;
    private final int labelColor;
    private final int errorColor;
    private CharSequence floatingLabelText;
    private CharSequence error;
    private int maxCharacters;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float smallText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        labelColor = ContextCompat.getColor(context, R.color.black_50);
        errorColor = ContextCompat.getColor(context, R.color.red);
        labelPaint.setTextSize(smallText);
        bottomPaint.setTextSize(smallText);
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    public CharSequence getFloatingLabelText() {
        return floatingLabelText;
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
        invalidate();
    }

    @Override
    public void setError(CharSequence error) {
        this.error = TextUtils.isEmpty(error) ? null : error;
        invalidate();
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        setError(error);
    }

    @Override
    public CharSequence getError() {
        return error;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Editing the field answers the error shown under it.
        if (error != null && lengthBefore + lengthAfter > 0) setError(null);
    }

    @Override
    public int getCompoundPaddingTop() {
        return super.getCompoundPaddingTop() + lineHeight(labelPaint) + spacing;
    }

    @Override
    public int getCompoundPaddingBottom() {
        return super.getCompoundPaddingBottom() + lineHeight(bottomPaint) + spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        if (getText() != null && getText().length() > 0 && !TextUtils.isEmpty(label)) {
            labelPaint.setColor(labelColor);
            canvas.drawText(label.toString(), left, getScrollY() + getPaddingTop() - labelPaint.ascent(), labelPaint);
        }
        float baseline = getScrollY() + getHeight() - getPaddingBottom() - bottomPaint.descent();
        if (error != null) {
            bottomPaint.setColor(errorColor);
            canvas.drawText(error.toString(), left, baseline, bottomPaint);
        }
        if (maxCharacters > 0) {
            int count = getText() == null ? 0 : getText().length();
            String counter = count + " / " + maxCharacters;
            bottomPaint.setColor(count > maxCharacters ? errorColor : labelColor);
            canvas.drawText(counter, right - bottomPaint.measureText(counter), baseline, bottomPaint);
        }
    }

    private static int lineHeight(Paint paint) {
        // TextView's constructor asks for the padding before this class's fields are set.
        if (paint == null) return 0;
        return (int) Math.ceil(paint.descent() - paint.ascent());
    }
}
