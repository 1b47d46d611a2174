package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.obronor.lib.listener.ToolListener;
import com.obronor.canvas.TextItem;

import java.util.List;

/**
 * A text field and four buttons. Typing sends onTextChanged; each tap on Font, Color, Shadow or
 * Size steps to the next font, text colour, shadow colour or thickness (1 to 5) and sends it.
 */
public class TextPanel extends PanelHolder {
    final EditText field;
    /** Set while the field shows a text, which is no edit. */
    boolean        binding;
    /** The steps last sent; colour and shadow start at the editors' white on black. */
    int            fontIndex = -1, colorIndex, shadowIndex = 1, size = 1;

    public TextPanel(Context context, ViewGroup host, final ToolListener listener) {
        super(context, host);
        field = new EditText(context);
        field.setSingleLine();
        field.setTextColor(Color.WHITE);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!binding) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        // Width 0 with weight 1 gives the field an equal share of the row with the four weighted
        // buttons.
        root.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        final List<String> fonts = AssetStrip.listAssets(context, FontPanel.FOLDER);
        final int[] colors = AssetStrip.COLORS;
        addButton(root, "Font", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps after the last font file; the list is read once, when the panel is built.
                fontIndex = (fontIndex + 1) % fonts.size();
                listener.onFontChanged(fonts.get(fontIndex));
            }
        });
        addButton(root, "Color", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colour and shadow step through the same list on their own indexes, so both can
                // end up the same colour.
                colorIndex = (colorIndex + 1) % colors.length;
                listener.onColorChanged(colors[colorIndex]);
            }
        });
        addButton(root, "Shadow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shadowIndex = (shadowIndex + 1) % colors.length;
                listener.onShadowColorChanged(colors[shadowIndex]);
            }
        });
        addButton(root, "Size", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 1, 2, 3, 4, 5, then back to 1.
                size = size % 5 + 1;
                listener.onSizeChanged(size);
            }
        });
    }

    /** Shows the item's text; edits then go to the listener, which applies them to the item. */
    public void bindTextItem(TextItem item) {
        showText(item.getText());
    }

    /** Clears the field, so the next edit makes a new text item. */
    public void reset() {
        showText("");
    }

    private void showText(String text) {
        // Cleared right after setText, which runs the watcher synchronously.
        binding = true;
        field.setText(text);
        binding = false;
    }
}
