/*
 * Opens a SQLite store, sat_customers.db at version 1, with two notification tables that share the
 * same columns and are created on first open. Each method opens the writable database itself, and
 * all but query close it before returning.
 */
package in.ralrerix.saravanacalltaxi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomerDatabaseHelper extends SQLiteOpenHelper {
    String transTableSql = "CREATE TABLE notification_trans (id INTEGER PRIMARY KEY,title_en TEXT,msg_en TEXT,title_ta TEXT,msg_ta TEXT,ext_json TEXT,insert_at TEXT,readmsg BOOLEAN);";
    String infoTableSql = "CREATE TABLE notification_info (id INTEGER PRIMARY KEY,title_en TEXT,msg_en TEXT,title_ta TEXT,msg_ta TEXT,ext_json TEXT,insert_at TEXT,readmsg BOOLEAN);";
    public CustomerDatabaseHelper(Context context) {
        super(context, "sat_customers.db", null, 1);

    }
    public void execute(String query){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
        db.close();
    }
    public long saveRecord(String tablename,ContentValues values){
        SQLiteDatabase db = getWritableDatabase();
        long rowId = 0;
        // A values set with an id updates that row and returns the count changed, 0 when no row
        // has that id. Without an id it inserts and returns the new row id, or -1 on failure.
        if (values.containsKey("id")){
            rowId=db.update(tablename, values,"id=?", new String[]{String.valueOf(values.get("id"))});
        } else {
            rowId=db.insert(tablename, null, values);
        }
        db.close();
        return rowId;
    }
    /**
     * The database stays open because the returned cursor reads from it; the caller closes the
     * cursor.
     */
    public Cursor query(String query){
        SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery(query,null);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(transTableSql);
        sqLiteDatabase.execSQL(infoTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public long clearTable(String tablename) {
        SQLiteDatabase db = getWritableDatabase();
        // The "1" clause makes delete report how many rows it removed; vacuum then shrinks the
        // file.
        long deletedRows = db.delete(tablename, "1", null);
        db.execSQL("vacuum");
        db.close();
        return deletedRows;
    }
}
