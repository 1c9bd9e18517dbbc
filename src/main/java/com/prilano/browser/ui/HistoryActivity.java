/*
 * Lists browsing history as title-over-URL rows beneath a button that empties it. refresh shows at
 * most the first 300 items of store.history() and runs on start and after clearing. A tap opens
 * the entry's URL in the browser screen and closes this one.
 */
package com.prilano.browser.ui;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.data.BrowserStore;

import java.util.ArrayList;
import java.util.Map;

/** History list (up to 300 entries); tap opens the entry. */
public final class HistoryActivity extends AppCompatActivity {
    private BrowserStore store;
    private ListView list;

    private void refresh() {
        // take keeps the first 300 items in store order; with fewer it returns them all, and with
        // an empty history the list is simply blank.
        Iterable<BrowserStore.Item> recent = CollectionsKt.take(store.history(), 300);
        ArrayList<Map<String, String>> rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recent, 10));
        for (BrowserStore.Item item : recent) {
            rows.add(MapsKt.mapOf(
                    new Pair<>("l1", item.getTitle()),
                    new Pair<>("l2", item.getUrl())));
        }
        SimpleAdapter adapter = new SimpleAdapter(this, rows,
                android.R.layout.simple_list_item_2, new String[]{"l1", "l2"},
                new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new BrowserStore(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Button clear = new Button(this);
        clear.setText("Clear history");
        // Clearing goes straight to the store with no confirmation, then refresh rebuilds the now
        // empty list.
        clear.setOnClickListener(v -> { store.clearHistory(); refresh(); });

        list = new ListView(this);
        root.addView(clear);
        root.addView(list);
        setContentView(root);
        refresh();

        // Position i indexes a fresh history() call; it stays below 300 because only that many
        // rows are ever shown.
        list.setOnItemClickListener((p, v, i, id) -> ListScreensKt.openInBrowser(this, store.history().get(i).getUrl()));
    }
}
