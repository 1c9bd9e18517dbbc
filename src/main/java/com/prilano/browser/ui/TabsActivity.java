package com.prilano.browser.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.R;
import com.prilano.browser.TabManager;

import java.util.ArrayList;
import java.util.List;

/** Open tabs: tap switches to the tab, long-press closes it. */
public final class TabsActivity extends AppCompatActivity {
    private ListView list;

    private void refresh() {
        List<String> rows = new ArrayList<>();
        for (TabManager.Tab tab : TabManager.INSTANCE.getTabs()) {
            // The title, else the URL; private tabs carry the badge in front.
            String label = tab.getTitle().isEmpty() ? tab.getUrl() : tab.getTitle();
            rows.add(tab.isPrivate() ? getString(R.string.private_tab_badge) + " · " + label : label);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);
        refresh();
        // Rows follow TabManager's order, so a position is a tab index. BrowserActivity attaches
        // the selected tab again when it resumes.
        list.setOnItemClickListener((p, v, i, id) -> {
            TabManager.INSTANCE.select(i);
            finish();
        });
        list.setOnItemLongClickListener((p, v, i, id) -> {
            TabManager.INSTANCE.close(i);
            refresh();
            return true;
        });
    }
}
