/*
 * Lets the user pick an app language from a radio group and saves the choice through
 * LanguageHelper. The saved theme is applied first, then the layout is drawn edge to edge with
 * padding taken from the system bar and keyboard insets. Continue saves the tag of the checked
 * radio button as the language code, returns RESULT_OK to the caller and closes the activity.
 */
package com.solrivo.blooddonors.ui.language;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.solrivo.blooddonors.R;
import com.solrivo.blooddonors.ui.BaseActivity;
import com.solrivo.blooddonors.utils.LanguageHelper;
import com.solrivo.blooddonors.utils.ThemeHelper;

public class LanguageSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is inflated, so the saved theme is
        // already set when the layout is built.
        ThemeHelper.applyTheme(ThemeHelper.getSavedTheme(this));
        super.onCreate(savedInstanceState);
        // Both bars get a transparent colour, so the content draws behind them and the insets
        // listener below supplies the padding.
        EdgeToEdge.enable(this,
                SystemBarStyle.light(
                        ContextCompat.getColor(this, android.R.color.transparent),
                        ContextCompat.getColor(this, android.R.color.transparent)
                )
        );
        setContentView(R.layout.activity_language_selection);

        View root = findViewById(R.id.language_root);
        if (root != null) {
            // Bottom padding is the larger of the navigation bar and keyboard heights, so the
            // Continue button stays above an open keyboard; with bars.bottom 48 and ime.bottom 300
            // the padding is 300. Returning CONSUMED stops child views from applying the same
            // insets again.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime  = insets.getInsets(WindowInsetsCompat.Type.ime());
                int bottom  = Math.max(bars.bottom, ime.bottom);
                v.setPadding(bars.left, bars.top, bars.right, bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        RadioGroup radioGroupLanguages = findViewById(R.id.radioGroupLanguages);
        MaterialButton btnContinue = findViewById(R.id.btnContinue);

        btnContinue.setOnClickListener(v -> {
            int selectedId = radioGroupLanguages.getCheckedRadioButtonId();
            // NO_ID means no language is checked; the button then does nothing.
            if (selectedId != View.NO_ID) {
                RadioButton selectedRadioButton = findViewById(selectedId);
                // Each language radio button carries its language code as its view tag, and that
                // string is what gets saved.
                String langCode = selectedRadioButton.getTag().toString();
                LanguageHelper.saveLanguage(this, langCode);

                // RESULT_OK is set only on this path, so the caller can tell a saved choice from a
                // back press.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
