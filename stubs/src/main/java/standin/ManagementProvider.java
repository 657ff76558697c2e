/*
 * Copies each call's string extras into a map for the shared BoardState and returns its answer
 * entries as Bundle strings.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board app's management provider (content://com.example.tv_block.management),
 * another program: answers from a BoardState.
 */
public final class ManagementProvider extends ContentProvider {
    public static volatile BoardState state = new BoardState();

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Map<String, String> values = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) values.put(key, extras.getString(key));
        }
        Bundle answer = new Bundle();
        for (Map.Entry<String, String> entry : state.call(method, values).entrySet()) {
            answer.putString(entry.getKey(), entry.getValue());
        }
        return answer;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
