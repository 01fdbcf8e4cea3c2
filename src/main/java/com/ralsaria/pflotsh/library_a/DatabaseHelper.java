package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The places database that the place searches query. The places ship as the asset places.csv
 * (UTF-8, ';'-separated, one header line: name;name_de;name_en;is_in;latitude;longitude;population,
 * where is_in is a comma list such as "Zürich,Schweiz,Europa"); createDatabase copies them into the
 * table on first use.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "places.db";
    private static final String PLACES_ASSET = "places.csv";

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY, name TEXT, name_de TEXT, name_en TEXT, "
                + "is_in TEXT, latitude REAL, longitude REAL, population INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Fills the places table from the asset while it is empty; all rows go in in one transaction,
     * so a failed read leaves the table empty for the next try.
     */
    public void createDatabase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "places") > 0) return;
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getAssets().open(PLACES_ASSET), StandardCharsets.UTF_8));
        SQLiteStatement insert = db.compileStatement("INSERT INTO places (name, name_de, name_en, is_in, latitude, longitude, population) VALUES (?, ?, ?, ?, ?, ?, ?)");
        db.beginTransaction();
        try {
            // The first line is the header.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] fields = line.split(";", -1);
                insert.clearBindings();
                for (int i = 0; i < 4; i++) {
                    insert.bindString(i + 1, fields[i]);
                }
                insert.bindDouble(5, Double.parseDouble(fields[4]));
                insert.bindDouble(6, Double.parseDouble(fields[5]));
                insert.bindLong(7, Long.parseLong(fields[6]));
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insert.close();
            reader.close();
        }
    }

    /**
     * Opens the database; the callers then work on getWritableDatabase.
     */
    public void openDatabase() {
        getWritableDatabase();
    }
}
