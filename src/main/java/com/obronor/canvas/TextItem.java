/*
 * Draws one line of text centred in the item, with its size worked out at draw time from the
 * item's current height and width. The setters store a value and call refresh, which only
 * invalidates. The text is stroked in the shadow colour and then filled in the text colour on top.
 */
package com.obronor.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A line of text in its font and colour, outlined in its shadow colour; the text fills the
 * item's height unless it is too wide. Moved with the finger.
 */
public class TextItem extends ItemView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private int textColor = Color.WHITE, shadowColor = Color.BLACK, thickness = 1;

    public TextItem(Context context, String text, float x, float y, float w, float h) {
        super(context, "EDITTEXT", "EDITFONT", "EDITCOLOR", "EDITBWCOLOR");
        this.text = text;
        paint.setTextAlign(Paint.Align.CENTER);
        place(this, x, y, w, h);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        refresh();
    }

    public void setFont(Typeface face, String fontAssetPath) {
        paint.setTypeface(face);
        refresh();
    }

    public void setTextColor(int color) {
        textColor = color;
        refresh();
    }

    public void setShadowColor(int color) {
        shadowColor = color;
        refresh();
    }

    /** The thickness of the outline, not a font size. */
    public void setTextSize(int thickness) {
        this.thickness = thickness;
        refresh();
    }

    public void refresh() {
        invalidate();
    }

    @Override
    void drawItem(Canvas canvas) {
        // For example, a height of 100 gives 60; if the text then measures 300 in a 200-wide item,
        // the size scales to 40.
        paint.setTextSize(getHeight() * 0.6f);
        float width = paint.measureText(text);
        if (width > getWidth()) {
            paint.setTextSize(paint.getTextSize() * getWidth() / width);
        }
        // ascent is negative, so this baseline centres the glyphs vertically.
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke straddles the glyph edge, so about thickness px shows outside it, and the
        // later fill covers the inner half.
        paint.setStrokeWidth(thickness * 2);
        paint.setColor(shadowColor);
        canvas.drawText(text, getWidth() / 2f, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }
}
