package com.quinny898.app.customquicksettings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

public class IntentTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras nothing is shown.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            TextView v= new TextView(this);
            // Sized to the extra count and filled in keySet order.
            String lines[] = new String[extras.size()];
            int i=0;

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Each line reads like "String: name V: foo".
                // A null value has no class and reads "null: name V: null".
                lines[i] = (value == null ? "null" : value.getClass().getSimpleName()) + ": " + key + " V: " + value;
                i++;
            }
            // One line per extra.
            v.setText(TextUtils.join("\n", lines));
            setContentView(v);
        }
    }
}
