/*
 * Keeps FAQ question and answer pairs in a single SQLite table. saveFaqs replaces the whole table
 * from a JSON array inside one transaction, and searchFaq returns the rows whose question contains
 * a given text. Each method opens the database itself and closes the helper when it finishes, so
 * no connection is held between calls.
 */
package com.miraro.chatbot.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.core.AppData;
import com.miraro.chatbot.faq.bean.FaqItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ list that the chat server sent last, kept for suggestions and for the offline bot.
 */
public class FaqDatabase extends SQLiteOpenHelper {

    public FaqDatabase() {
        // faq.db at version 1 is opened through the context held by AppData. onCreate runs only
        // when the file does not exist yet.
        super(AppData.getInstance().getContext(), "faq.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE faq (question TEXT, answer TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The FAQs whose question contains the text, in stored order.
     */
    public List<FaqItem> searchFaq(String text) {
        List<FaqItem> items = new ArrayList<FaqItem>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT question, answer FROM faq WHERE question LIKE ?", new String[]{"%" + text + "%"});
        try {
            while (cursor.moveToNext()) {
                items.add(new FaqItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
            close();
        }
        return items;
    }

    /**
     * Replaces all stored FAQs with the list's {question, answer} entries, in one transaction.
     */
    public void saveFaqs(JSONArray list) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete happens inside the transaction. A JSONException from a missing question
            // or answer skips setTransactionSuccessful, so endTransaction rolls the delete back
            // and the old FAQs stay.
            db.delete("faq", null, null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("question", item.getString("question"));
                values.put("answer", item.getString("answer"));
                db.insert("faq", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }
}
