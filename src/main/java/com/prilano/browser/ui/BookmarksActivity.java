/*
 * Shows stored bookmarks as a two-line list of title over URL, rebuilt from the store by refresh
 * at start and after each removal. Tapping a row opens its URL in the browser screen and closes
 * this one; long-pressing deletes that bookmark by its URL.
 */
package com.prilano.browser.ui;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prilano.browser.data.BrowserStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Bookmark list: tap to open, long-press to remove. */
public final class BookmarksActivity extends AppCompatActivity {
    private BrowserStore store;
    private ListView list;

    private void refresh() {
        // Rows are built in store order, and the click handlers below look an index up in a fresh
        // bookmarks() call, so the two lists must line up.
        List<BrowserStore.Item> items = store.bookmarks();
        if (items.isEmpty()) Toast.makeText(this, "No bookmarks yet", Toast.LENGTH_SHORT).show();
        // collectionSizeOrDefault returns the list's size here, so rows is presized to one map per
        // bookmark.
        ArrayList<Map<String, String>> rows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (BrowserStore.Item item : items) {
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
        list = new ListView(this);
        setContentView(list);
        refresh();
        list.setOnItemClickListener((p, v, i, id) -> ListScreensKt.openInBrowser(this, store.bookmarks().get(i).getUrl()));
        // Returning true consumes the long press so it is not also handled as a tap.
        list.setOnItemLongClickListener((p, v, i, id) -> {
            store.removeBookmark(store.bookmarks().get(i).getUrl());
            refresh();
            return true;
        });
    }
}
