package com.obronor.lib.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.obronor.lib.listener.ItemListener;
import com.obronor.lib.model.FrameList;
import com.obronor.lib.model.ImageLayer;
import com.obronor.canvas.LayoutCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames or covers of the list the canvas's record was shown in, as thumbnails from the photo
 * server; each loaded thumbnail also becomes its record's picture, so the records around the
 * current one have theirs when next and previous step to them, round the ends. A tap or step sends
 * the record (ImageLayer) at once when it has its picture, or else once the picture is loaded.
 */
public class LayoutPanel extends PanelHolder {
    final ItemListener     listener;
    final List<ImageLayer> frames;
    final String           baseUrl;
    int                    current;
    /** The record picked before its picture was loaded. */
    ImageLayer             wanted;

    public LayoutPanel(Context context, LayoutCanvas source, ViewGroup host, ItemListener listener) {
        super(context, host);
        this.listener = listener;
        ImageLayer layer = source.getLayer();
        FrameList group = layer == null ? null : layer.getGroup();
        frames = group == null ? new ArrayList<ImageLayer>() : group.frames;
        baseUrl = group == null ? "" : group.baseUrl;
        // The index of the canvas's record in its list, which next and previous step from.
        current = frames.indexOf(layer);

        // Each thumbnail is tagged with its ImageLayer, so a tap finds the record's index by that
        // tag.
        AssetStrip thumbnails = new AssetStrip(context, 46, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(frames.indexOf(v.getTag()));
            }
        });
        for (ImageLayer frame : frames) {
            // The thumbnail load also stores the picture on the record through loaded(frame), so a
            // record picked before its thumbnail arrives is sent when it arrives.
            UrlImageViewHelper.setUrlDrawable((ImageView) thumbnails.addImage(null, frame),
                                              baseUrl + frame.getImagePath(), loaded(frame));
        }
        root.addView(thumbnails);
    }

    private void select(int index) {
        current = index;
        ImageLayer frame = frames.get(index);
        if (frame.getBitmap() != null) {
            listener.onItemSelected(frame);
        }
        else {
            // Only the latest pick is remembered; an earlier pick whose picture arrives later is
            // stored on its record but not sent.
            wanted = frame;
            UrlImageViewHelper.loadUrlDrawable(getContext(), baseUrl + frame.getImagePath(),
                                               loaded(frame));
        }
    }

    /** Keeps the loaded picture on the record, and sends the record if it is the one wanted. */
    private UrlImageViewCallback loaded(final ImageLayer frame) {
        return new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView view, Bitmap bitmap, String url, boolean cached) {
                // A failed load leaves wanted set and sends nothing, so that pick is dropped.
                if (bitmap != null) {
                    frame.setBitmap(bitmap);
                    // Compared by identity, so only the record object last picked matches.
                    if (frame == wanted) {
                        wanted = null;
                        listener.onItemSelected(frame);
                    }
                }
            }
        };
    }

    public void nextLayout() {
        // With no list, next and previous do nothing.
        if (!frames.isEmpty()) {
            // Wraps at the end: with 5 records, index 4 steps to 0.
            select((current + 1) % frames.size());
        }
    }

    public void prevLayout() {
        if (!frames.isEmpty()) {
            // Adding size keeps the sum non-negative: with 5 records, index 0 steps back to 4.
            select((current + frames.size() - 1) % frames.size());
        }
    }
}
