// Stand-in for the QuickSDK floating toolbar, which cannot be had here: a small solid button with a
// word, added to the activity's window manager without FLAG_NOT_TOUCH_MODAL. A tap switches to a
// new guest. Field names are the ones the game's activity reads by reflection.
package com.quicksdk.apiadapter.undefined.a;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quicksdk.User;

public class aa {

    /** The shown toolbar, null when hidden. */
    private static aa c;

    private View f;
    private WindowManager.LayoutParams g;
    private WindowManager h;

    public static void show(Activity activity) {
        hide();
        Button button = new Button(activity);
        button.setText("账号");
        button.setTextColor(Color.WHITE);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0, 51, 102)));
        background.addState(new int[0], new ColorDrawable(Color.rgb(0, 102, 204)));
        button.setBackground(background);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User.getInstance().switchAccount();
            }
        });
        aa bar = new aa();
        bar.f = button;
        bar.g = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        bar.g.gravity = Gravity.TOP | Gravity.START;
        bar.g.token = activity.getWindow().getDecorView().getWindowToken();
        bar.h = activity.getWindowManager();
        bar.h.addView(button, bar.g);
        c = bar;
    }

    public static void hide() {
        if (c != null) {
            c.h.removeView(c.f);
            c = null;
        }
    }
}
