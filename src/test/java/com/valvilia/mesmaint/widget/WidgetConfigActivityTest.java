/*
 * Checks that the widget settings screen restyles widgets already on the home screen when saved,
 * and leaves them at their defaults when cancelled. Both tests place a widget through WidgetHost
 * and then call changeAndPress, which picks the dark theme and 40 % opacity before pressing one
 * button. They then read the widget's background and title views.
 */
package com.valvilia.mesmaint.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvilia.mesmaint.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {
    private final WidgetHost host = new WidgetHost();

    /** Opens the settings, picks the dark theme and 40 % opacity, and presses the button. */
    private WidgetConfigActivity changeAndPress(int button) {
        WidgetConfigActivity activity = Robolectric.setupActivity(WidgetConfigActivity.class);
        activity.<android.widget.RadioButton>findViewById(R.id.config_theme_dark).setChecked(true);
        activity.<SeekBar>findViewById(R.id.config_alpha).setProgress(40);
        // The label follows the seek bar, so progress 40 reads as 40%.
        assertEquals("40%", activity.<TextView>findViewById(R.id.config_alpha_value).getText().toString());
        activity.findViewById(button).performClick();
        // Either button must close the screen.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void saveAppliesThemeAndOpacityToPlacedWidgets() {
        int id = host.place(320, 300);
        changeAndPress(R.id.config_save);

        View view = host.view(id);
        ImageView background = view.findViewById(R.id.widget_bg);
        // SRC_ATOP tints the background image with the dark theme's color, keeping the image's own
        // shape.
        assertEquals(new PorterDuffColorFilter(0xFF1E2228, PorterDuff.Mode.SRC_ATOP), background.getColorFilter());
        // 40 % of 255 is 102, the image alpha the saved opacity gives.
        assertEquals(102, background.getImageAlpha());
        assertEquals(0xFFF1F3F5, ((TextView) view.findViewById(R.id.widget_title)).getCurrentTextColor());
        assertEquals(host.app.getString(R.string.widget_config_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStoresNothing() {
        int id = host.place(320, 300);
        changeAndPress(R.id.config_cancel);
        // Resizing makes the provider redraw from what is stored, so any value the cancel had kept
        // would show here.
        host.resize(id, 320, 300);

        ImageView background = host.view(id).findViewById(R.id.widget_bg);
        assertEquals(new PorterDuffColorFilter(host.app.getColor(R.color.widget_bg), PorterDuff.Mode.SRC_ATOP),
                background.getColorFilter());
        // 255 is full opacity, the default.
        assertEquals(255, background.getImageAlpha());
    }
}
