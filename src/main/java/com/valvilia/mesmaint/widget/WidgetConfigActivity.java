/*
 * Shows the stored theme and opacity and mirrors the slider as a percent label. On save it writes
 * both through WidgetAppearance and re-renders every placed widget before closing; cancel closes
 * without writing.
 */
package com.valvilia.mesmaint.widget;

import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvilia.mesmaint.R;

import java.util.Locale;

/** The widget's settings: theme and background opacity, applied to every placed widget on save. */
public class WidgetConfigActivity extends AppCompatActivity {
    private RadioGroup themeGroup;
    private SeekBar alpha;
    private TextView alphaValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        themeGroup = findViewById(R.id.config_theme_group);
        alpha = findViewById(R.id.config_alpha);
        alphaValue = findViewById(R.id.config_alpha_value);

        // With nothing stored yet, this checks the light option.
        themeGroup.check(WidgetAppearance.isDark(this) ? R.id.config_theme_dark : R.id.config_theme_light);
        // The listener is attached before the stored value is set, so the label follows every
        // change.
        alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        alpha.setProgress(WidgetAppearance.opacityPercent(this));
        // Called directly because setProgress fires no change when the value equals the current
        // progress, for example a stored 0, which would leave the label unset.
        showAlpha(alpha.getProgress());

        findViewById(R.id.config_save).setOnClickListener(view -> save());
        findViewById(R.id.config_cancel).setOnClickListener(view -> finish());
    }

    private void showAlpha(int percent) {
        alphaValue.setText(String.format(Locale.US, "%d%%", percent));
    }

    private void save() {
        // The theme is dark only when the dark button is checked; any other state saves the light
        // theme.
        WidgetAppearance.save(this,
                themeGroup.getCheckedRadioButtonId() == R.id.config_theme_dark, alpha.getProgress());
        // Runs after the write, so the redraw reads the new values.
        MesCalendarWidgetProvider.renderAll(this);
        Toast.makeText(this, R.string.widget_config_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
