/*
 * A tool panel with a vertical button bar on its left and four content panels beside it: gallery,
 * frame, mask and sticker. Each button opens its panel, which is created on first use with the
 * same inset bounds and kept as a child afterwards. Callers pass listeners through the show
 * methods, which open the panel before setting the listener. The panel starts hidden, and
 * showPanel and hidePanel slide it in and out from the bottom.
 */
package com.obronor.menu;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obronor.lib.listener.ItemListener;
import com.obronor.photogrid.R;
import com.obronor.widget.ToolButton;
import com.mylib.gallery.GalleryListener;

public class ToolPanel extends RelativeLayout {

    RelativeLayout buttonBar;
    ToolButton     galleryButton, frameButton;

    GalleryPanel   galleryPanel;
    StickerPanel   stickerPanel;
    FramePanel     framePanel;
    MaskPanel      maskPanel;

    /**
     * left, top, width and height are pixels that place the panel inside container.
     */
    public ToolPanel(ViewGroup container, float left, float top, float width, float height) {
        super(container.getContext());
        // Pixels per dp: 1 dp converted to pixels, e.g. 2.0 on a screen at twice baseline density.
        float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                  1,
                                                  getContext().getResources().getDisplayMetrics());

        // Added before it is placed, because placeViewInParent picks its layout params class from
        // getParent(), which is null until this call; the sub-panels later read getLayoutParams()
        // for their size.
        container.addView(this);

        // At density 2, bandWidth is 10 px and buttonSize 80 px, so each button is 60 px square
        // with a 10 px margin.
        float bandWidth = 5 * density;
        float buttonSize = 40 * density;

        setBackgroundColor(Color.rgb(0x25, 0x52, 0x71));

        placeViewInParent(this, left, top, width, height);

        buttonBar = new RelativeLayout(getContext());
        buttonBar.setBackgroundColor(Color.rgb(0x25, 0x52, 0x71));

        // The bar is one button wide and spans the full panel height.
        placeView(buttonBar, 0, 0, buttonSize, height);
        addView(buttonBar);

        // Buttons stack down the bar at y = bandWidth + n * buttonSize: at density 2 that is 10,
        // 90, 170 and 250 px for gallery, frame, mask and sticker.
        galleryButton = new ToolButton(getContext(), bandWidth, bandWidth, buttonSize - 2
                                                                           * bandWidth,
                                       buttonSize - 2 * bandWidth, R.drawable.m_icon_gallery, 1);
        galleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleGallery();
            }
        });
        buttonBar.addView(galleryButton);

        frameButton = new ToolButton(getContext(),
                                     bandWidth,
                                     buttonSize + bandWidth,
                                     buttonSize - 2 * bandWidth,
                                     buttonSize - 2 * bandWidth,
                                     R.drawable.m_icon_frame,
                                     1);
        frameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleFrame();
            }
        });
        buttonBar.addView(frameButton);

        ToolButton maskButton = new ToolButton(getContext(),
                                               bandWidth,
                                               2 * buttonSize + bandWidth,
                                               buttonSize - 2 * bandWidth,
                                               buttonSize - 2 * bandWidth,
                                               R.drawable.m_icon_mask,
                                               1);
        maskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleMask();
            }
        });
        buttonBar.addView(maskButton);

        ToolButton stickerButton = new ToolButton(getContext(), bandWidth, 3 * buttonSize
                                                                           + bandWidth, buttonSize
                                                                                        - 2
                                                                                        * bandWidth,
                                                  buttonSize - 2 * bandWidth,
                                                  R.drawable.m_icon_sticker, 1);
        stickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSticker();
            }
        });
        buttonBar.addView(stickerButton);

        // Builds the gallery panel up front and then hides the whole tool panel, so it starts
        // hidden with the gallery in place; showGallery relies on that panel existing.
        toggleGallery();
        hidePanel();
        // Swallow touches so they do not reach the views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }

        });
    }

    public boolean isPanelVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Acts only from GONE, so an INVISIBLE panel is left as is; bringToFront puts it above its
     * siblings before it slides in.
     */
    public void showPanel() {
        if (getVisibility() == GONE) {
            bringToFront();
            setVisibility(VISIBLE);

            setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom));
        }
    }

    /**
     * The slide-out is set just before going GONE; from any other visibility nothing happens.
     */
    public void hidePanel() {
        if (getVisibility() == VISIBLE) {
            setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom));
            setVisibility(GONE);
        }
    }

    /**
     * Puts the back icon on the gallery button; toggleGallery restores the gallery icon when it
     * goes back.
     */
    public void resetGalleryIcon() {
        galleryButton.setIcon(R.drawable.aa_icon_back);
    }

    /**
     * If the gallery can go back one level it does so; otherwise it shows the gallery. In both
     * cases the gallery button is marked active.
     */
    public void toggleGallery() {
        if (galleryPanel == null) {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      1,
                                                      getContext().getResources()
                                                                  .getDisplayMetrics());
            // Inset to clear the 40 dp bar with 2 dp to spare on each side: at density 2 and a 600
            // x 300 px panel this gives x 84, y 4 and a size of 512 x 292 px.
            galleryPanel = new GalleryPanel(getContext(),
                                            42 * density,
                                            2 * density,
                                            getLayoutParams().width - 44 * density,
                                            getLayoutParams().height - 4 * density);
            addView(galleryPanel);
        }

        if (galleryPanel.canGoBack()) {
            galleryButton.setIcon(R.drawable.aa_icon_gallery);
            galleryPanel.goBack();
        }
        else {
            galleryPanel.show();
        }

        galleryButton.activate();
    }

    public void showGallery() {
        galleryPanel.show();
        galleryButton.activate();

    }

    /**
     * Same lazy creation and bounds as the gallery panel; it always shows the panel and activates
     * no button.
     */
    private void toggleSticker() {
        if (stickerPanel == null) {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      1,
                                                      getContext().getResources()
                                                                  .getDisplayMetrics());
            stickerPanel = new StickerPanel(getContext(),
                                            42 * density,
                                            2 * density,
                                            getLayoutParams().width - 44 * density,
                                            getLayoutParams().height - 4 * density);
            addView(stickerPanel);
        }

        stickerPanel.show();
    }

    /**
     * Like the sticker version, but it also activates the frame button.
     */
    public void toggleFrame() {
        if (framePanel == null) {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      1,
                                                      getContext().getResources()
                                                                  .getDisplayMetrics());
            framePanel = new FramePanel(getContext(),
                                        42 * density,
                                        2 * density,
                                        getLayoutParams().width - 44 * density,
                                        getLayoutParams().height - 4 * density);
            addView(framePanel);
        }

        framePanel.show();

        frameButton.activate();
    }

    /**
     * Same lazy creation and bounds as the other panels; no button is activated.
     */
    private void toggleMask() {
        if (maskPanel == null) {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      1,
                                                      getContext().getResources()
                                                                  .getDisplayMetrics());
            maskPanel = new MaskPanel(getContext(),
                                      42 * density,
                                      2 * density,
                                      getLayoutParams().width - 44 * density,
                                      getLayoutParams().height - 4 * density);
            addView(maskPanel);
        }

        maskPanel.show();
    }

    /**
     * The gallery toggle may go back one level rather than show afresh before the listener is set.
     */
    public void showGalleryImage(GalleryListener listener) {
        toggleGallery();
        galleryPanel.setGalleryListener(listener);
    }

    /**
     * The toggle comes first so the panel exists before the listener is set; on first use the
     * sticker panel is created only by that call.
     */
    public void showStickerImage(GalleryListener listener) {
        toggleSticker();
        stickerPanel.setGalleryListener(listener);
    }

    public void showMaskImage(GalleryListener listener) {
        toggleMask();
        maskPanel.setGalleryListener(listener);
    }

    public void showFrameImage(GalleryListener listener) {
        toggleFrame();
        framePanel.setGalleryListener(listener);
    }

    /**
     * The asset variants take an ItemListener instead of a GalleryListener and open the panel the
     * same way first.
     */
    public void showStickerAsset(ItemListener listener) {
        toggleSticker();
        stickerPanel.setItemListener(listener);
    }

    public void showMaskAsset(ItemListener listener) {
        toggleMask();
        maskPanel.setItemListener(listener);
    }

    public void showFrameAsset(ItemListener listener) {
        toggleFrame();
        framePanel.setItemListener(listener);
    }

    /**
     * Sets a size and a top-left offset inside this panel, truncating the float pixels to ints,
     * e.g. 79.5 becomes 79; the params are this RelativeLayout's own kind.
     */
    public void placeView(View view, float x, float y, float w, float h) {
        LayoutParams lps = new LayoutParams((int) w, (int) h);

        lps.leftMargin = (int) x;
        lps.topMargin = (int) y;

        view.setLayoutParams(lps);
    }

    /**
     * Picks the params class from this panel's parent, covering only RelativeLayout and
     * FrameLayout; for any other parent the view keeps its current params.
     */
    public void placeViewInParent(View view, float x, float y, float w, float h) {
        if (getParent() instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams((int) w, (int) h);

            lps.leftMargin = (int) x;
            lps.topMargin = (int) y;

            view.setLayoutParams(lps);
        }
        else if (getParent() instanceof FrameLayout) {
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams((int) w, (int) h);

            lps.leftMargin = (int) x;
            lps.topMargin = (int) y;

            view.setLayoutParams(lps);
        }
    }

}
