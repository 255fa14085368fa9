/*
 * Stand-in for the floating-window library (wei.mark.standout), which no registry here serves.
 * One floating window: the title bar that the flags ask for, a drop-down menu and the body that
 * the service fills.
 */
package wei.mark.standout.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

/**
 * Builds one floating window as a vertical column: a title bar (Menu, title, an optional Hide and
 * Close) when the decoration flag is set, then the body that the service fills, overlaid by a
 * hidden drop-down of the service's items. The constructor asks the service for flags, title,
 * items, body content and layout params in that order. Touches that no child takes drag the
 * window, kept on the screen when edge limits are set.
 */
public class Window extends FrameLayout {

    final StandOutWindow service;
    final int flags;
    public StandOutWindow.StandOutLayoutParams params;
    /** True while the window is meant to be on screen; false once hidden. */
    public boolean shown;
    /** True while the view is added to the window manager. */
    public boolean attached;
    float lastX, lastY;

    public Window(final StandOutWindow service, final int id) {
        super(service);
        this.service = service;
        flags = service.getFlags(id);

        LinearLayout content = new LinearLayout(service);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.parseColor("#37474F"));
        FrameLayout body = new FrameLayout(service);
        final ScrollView dropDown = new ScrollView(service);
        final LinearLayout dropDownItems = new LinearLayout(service);
        dropDownItems.setOrientation(LinearLayout.VERTICAL);
        dropDown.addView(dropDownItems);
        dropDown.setBackgroundColor(Color.WHITE);
        dropDown.setVisibility(GONE);

        if ((flags & StandOutFlags.FLAG_DECORATION_SYSTEM) != 0) {
            LinearLayout titleBar = new LinearLayout(service);
            titleBar.addView(button("Menu", new OnClickListener() {
                public void onClick(View v) {
                    dropDown.setVisibility(dropDown.getVisibility() == VISIBLE ? GONE : VISIBLE);
                }
            }));
            TextView title = button(service.getTitle(id), null);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            titleBar.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            if ((flags & StandOutFlags.FLAG_WINDOW_HIDE_ENABLE) != 0)
                titleBar.addView(button("Hide", new OnClickListener() {
                    public void onClick(View v) {
                        service.hide(id);
                    }
                }));
            titleBar.addView(button("Close", new OnClickListener() {
                public void onClick(View v) {
                    service.close(id);
                }
            }));
            content.addView(titleBar);
        }

        for (final StandOutWindow.DropDownListItem item : service.getDropDownItems(id)) {
            TextView row = new TextView(service);
            row.setText(item.description);
            row.setTextColor(Color.BLACK);
            row.setPadding(16, 16, 16, 16);
            row.setCompoundDrawablePadding(16);
            Drawable icon = service.getResources().getDrawable(item.icon);
            icon.setBounds(0, 0, 32, 32);
            row.setCompoundDrawables(icon, null, null, null);
            row.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dropDown.setVisibility(GONE);
                    item.action.run();
                }
            });
            dropDownItems.addView(row);
        }

        FrameLayout bodyAndMenu = new FrameLayout(service);
        bodyAndMenu.addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bodyAndMenu.addView(dropDown, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(bodyAndMenu, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(content);

        service.createAndAttachView(id, body);
        params = service.getParams(id, this);
    }

    /** A word on the title bar; with a listener it is a button. */
    TextView button(String text, OnClickListener listener) {
        TextView button = new TextView(service);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setSingleLine(true);
        button.setPadding(8, 12, 8, 12);
        if (listener != null)
            button.setOnClickListener(listener);
        return button;
    }

    /**
     * Reached only where no child took the touch: moves the window with the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) == 0)
            return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            params.x += (int) (event.getRawX() - lastX);
            params.y += (int) (event.getRawY() - lastY);
            if ((flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - params.width));
                params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - params.height));
            }
            service.updateViewLayout(this);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
