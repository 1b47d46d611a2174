/*
 * Slides a menu in from the left and back out, switching the visibility of the container that
 * holds it.
 */
package com.obronor.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obronor.photogrid.R;

public class MenuAnimator {

    ViewGroup menuView   = null;
    Context   context    = null;

    public MenuAnimator(Context context, ViewGroup menuView) {

        this.context = context;
        this.menuView = menuView;
    }

    public void show() {
        menuView.setVisibility(View.VISIBLE);
        menuView.bringToFront();
        // Only the inner mMenu view is animated; the container itself just appears.
        ViewGroup mMenu = (ViewGroup) menuView.findViewById(R.id.mMenu);
        Animation animText = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        mMenu.setAnimation(animText);

    }

    public void hide() {
        ViewGroup mMenu = (ViewGroup) menuView.findViewById(R.id.mMenu);
        Animation animText = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        mMenu.setAnimation(animText);
        // The container is hidden right after the slide-out is set on its child.
        menuView.setVisibility(View.GONE);
    }

}
