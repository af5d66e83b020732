/*
 * Stand-in for the content provider of the sales app com.minedor.mobilesales, another program
 * that is not here. It holds the clients of stubs/clients.txt (a header line of Utils.T_CLIENT
 * field names, then one client a line, fields split by '|') and keeps each row that the
 * companion inserts. Only the members that PhoneReceiver calls do anything.
 */
package com.minedor.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CompanionProvider extends ContentProvider {
    public static final String CLIENTS_FILE = "stubs/clients.txt";

    private final List<Bundle> clients = new ArrayList<>();
    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        try {
            List<String> lines = Files.readAllLines(Paths.get(CLIENTS_FILE));
            String[] keys = lines.get(0).split("\\|");
            for (String line : lines.subList(1, lines.size())) {
                String[] values = line.split("\\|");
                Bundle client = new Bundle();
                for (int i = 0; i < keys.length && i < values.length; i++) {
                    client.putString(keys[i].trim(), values[i].trim());
                }
                clients.add(client);
            }
            return true;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CLIENTS_FILE, e);
        }
    }

    /** The selection is the caller's number; the client whose phone has the same digits comes back as the cursor's extras. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String digits = selection.replaceAll("\\D+", "");
        for (Bundle client : clients) {
            String phone = client.getString("N_PHONE", "");
            if (!digits.isEmpty() && phone.replaceAll("\\D+", "").equals(digits)) {
                MatrixCursor cursor = new MatrixCursor(new String[0]);
                cursor.setExtras(client);
                return cursor;
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return Uri.withAppendedPath(uri, values.getAsString("N_ID"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
