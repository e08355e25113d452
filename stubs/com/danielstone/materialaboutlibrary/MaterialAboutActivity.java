// Stand-in for material-about-library (not served here): shows the cards and their items as a
// scrolling list; tapping an item runs its click action.
package com.danielstone.materialaboutlibrary;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;
import com.danielstone.materialaboutlibrary.model.MaterialAboutCard;
import com.danielstone.materialaboutlibrary.model.MaterialAboutList;

public abstract class MaterialAboutActivity extends AppCompatActivity {

    protected abstract MaterialAboutList getMaterialAboutList(Context context);

    protected abstract CharSequence getActivityTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getActivityTitle());
        // Cards become plain rows in a ScrollView here, while the library shows them as cards in a
        // RecyclerView.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        MaterialAboutList list = getMaterialAboutList(this);
        if (list == null) return;
        for (MaterialAboutCard card : list.cards) {
            if (card.title != null) column.addView(text(card.title));
            for (final MaterialAboutItem item : card.items) {
                LinearLayout row = new LinearLayout(this);
                ImageView icon = new ImageView(this);
                if (item.icon != null) icon.setImageDrawable(item.icon);
                else if (item.iconRes != 0) icon.setImageResource(item.iconRes);
                row.addView(icon);
                LinearLayout texts = new LinearLayout(this);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.addView(text(item.text));
                if (item.subText != null) texts.addView(text(item.subText));
                row.addView(texts);
                if (item.onClickAction != null) {
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.onClickAction.onClick();
                        }
                    });
                }
                column.addView(row);
            }
        }
    }

    private TextView text(CharSequence s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setPadding(32, 16, 32, 16);
        return t;
    }
}
