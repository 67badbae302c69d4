// Stand-in for Material Components' MaterialButton (the material AAR's resources need a newer Android
// framework than Debian's aapt links against): a Button that keeps an icon tint and draws its outline
// with the given stroke colour and width.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList iconTint;
    private ColorStateList strokeColor;
    private int strokeWidth;

    public MaterialButton(Context context) { this(context, null); }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public ColorStateList getIconTint() { return iconTint; }

    public void setIconTint(ColorStateList tint) {
        iconTint = tint;
        setCompoundDrawableTintList(tint);
    }

    public ColorStateList getStrokeColor() { return strokeColor; }

    public void setStrokeColor(ColorStateList color) { strokeColor = color; invalidate(); }

    public int getStrokeWidth() { return strokeWidth; }

    public void setStrokeWidth(int width) { strokeWidth = width; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokeColor == null || strokeWidth <= 0) return;
        strokePaint.setColor(strokeColor.getColorForState(getDrawableState(), strokeColor.getDefaultColor()));
        strokePaint.setStrokeWidth(strokeWidth);
        float inset = strokeWidth / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, strokePaint);
    }
}
