/*
 * Shows a received message as a floating window over other apps. It fills a layout with the image
 * and both texts, adds the view through WindowManager, and removes that same view when it is
 * tapped.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sb.sonicboomlibrary.R;

public class SBOverlayService {

    /**
     * Shows the message in a small window over other apps (SYSTEM_ALERT_WINDOW). A tap removes it.
     */
    public void showOverlayPopup(Context context, String shortMessage, String longMessage, Bitmap image) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // No parent is given because the view's size and position come from the WindowManager
        // params below.
        final View popup = LayoutInflater.from(context).inflate(R.layout.sb_overlay_popup, null);
        ((ImageView) popup.findViewById(R.id.sb_overlay_image)).setImageBitmap(image);
        ((TextView) popup.findViewById(R.id.sb_overlay_short)).setText(shortMessage);
        ((TextView) popup.findViewById(R.id.sb_overlay_long)).setText(longMessage);

        // Android 8 and later accept only TYPE_APPLICATION_OVERLAY for windows over other apps,
        // while older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener holds the same manager and view used in addView. Each call adds its
                // own window, and that window stays until it is tapped.
                windowManager.removeView(popup);
            }
        });
        windowManager.addView(popup, params);
    }
}
