/*
 * Applies the current theme's colors to kitchen views: backgrounds get the background color, icons
 * get the text color state list as tint, and text gets the highlight color.
 */
package com.ixtavex.ypos.terminal.kitchen;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixtavex.ypos.terminal.core.theme.ThemeResources;

public class KitchenColors {

    public static void tintBackground(View v) {
        v.setBackgroundColor(ThemeResources.getColor(ThemeResources.BACKGROUND_COLOR));
    }

    public static void tintIcon(AppCompatImageView imageView) {
        imageView.setImageTintList(ThemeResources.getColorStateList(ThemeResources.TEXT_COLOR));
    }

    public static void tintText(TextView textView) {
        textView.setTextColor(ThemeResources.getColor(ThemeResources.HIGHLIGHT_COLOR));
    }
}
