/*
 * Stores one expiry time per purchase name in a SQLite table and moves it a fixed 30 days past the
 * caller's time each time a purchase is recorded. recordPurchase checks the current expiry with
 * getExpireDate, then either updates the row through extendExpiry or inserts a new one. A zero
 * expiry therefore stands for "no row". All times are epoch milliseconds passed in by the caller;
 * nothing here reads the clock.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingTermDatabase extends SQLiteOpenHelper {
	
	private static final String TABLE_NAME = "BILLING_TERM";
	private static final String PURCHASE_NAME_COLUMN = "PURCHASE_NAME";
	private static final String EXPIRE_DATE_COLUMN = "EXPIRE_DATE";
	/**
	 * 30 days in milliseconds; for example, curtime 1000 gives an expiry of 2592001000.
	 */
	private static final long ONE_MONTH_MILLIS = 2592000000L; // 1000*60*60*24*30

	public BillingTermDatabase(Context context) {
		super(context, "iftcam.db", null, 1);
	}
	
	
	/**
	 * Creates BILLING_TERM with an auto _id, a text name and a numeric expiry; SQLiteOpenHelper
	 * runs this only when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ");
		sb.append(TABLE_NAME);
		sb.append(" (");
		sb.append("_id INTEGER PRIMARY KEY, ");
		sb.append(PURCHASE_NAME_COLUMN);
		sb.append(" TEXT, ");
		sb.append(EXPIRE_DATE_COLUMN);
		sb.append(" NUMERIC");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * 購入記録を保存します。
	 * このメソッドを呼び出すと、TABLE_NAMEテーブルに1ヶ月後の有効期限で、
	 * PURCHASE_NAMEで指定された購入情報に対応したレコードを登録します。
	 * 既にPURCHASE_NAMEに対応したデータが登録されている場合は有効期限を処理時から1ヶ月後に更新します。
	 * @param purchaseName
	 * @param curtime 処理時の時間。1970年の0時からミリ秒で係数されたもの
	 * @return 処理が成功した場合はtrue
	 */
	public boolean recordPurchase(String purchaseName, long curtime) {
		boolean b = false;
		SQLiteDatabase db = getWritableDatabase();
		if (db != null && purchaseName != null) {
			// getExpireDate returns 0 both when no row matches and when the stored expiry is 0, so
			// either case takes the insert branch.
			if (getExpireDate(purchaseName) != 0L) { // 既にレコードが存在する場合は延長
				b = extendExpiry(purchaseName, curtime);
			} else { // データを登録
				long exptime = curtime + ONE_MONTH_MILLIS; // 1ヶ月後に設定
				ContentValues values = new ContentValues();
				values.put(PURCHASE_NAME_COLUMN, purchaseName);
				values.put(EXPIRE_DATE_COLUMN, exptime);
				db.insert(TABLE_NAME, null, values);
				// The insert's return value is not checked, so true only means the insert was
				// attempted.
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * 有効期限を延長します。
	 * @param purchaseName
	 * @param curtime 処理時の時間。1970年の0時からミリ秒で係数されたもの
	 * @return 延長処理が成功した場合はtrue
	 */
	public boolean extendExpiry(String purchaseName, long curtime) {
		boolean b = false;
		SQLiteDatabase db = getWritableDatabase();
		if (db != null && purchaseName != null) {
			// The new expiry counts from curtime, not from the old expiry, so an expiry of curtime
			// plus 10 days becomes curtime plus 30 days.
			long exptime = curtime + ONE_MONTH_MILLIS; // 1ヶ月後に設定
			ContentValues values = new ContentValues();
			values.put(EXPIRE_DATE_COLUMN, exptime);
			String whereClause = PURCHASE_NAME_COLUMN + " = ?";
			String[] whereArgs = {purchaseName};
			// This updates every row with this name, and true is returned even when no row
			// matched.
			db.update(TABLE_NAME, values, whereClause, whereArgs);
			b = true;
		}
		return b;
	}
	
	public long getExpireDate(String purchaseName) {
		if (purchaseName == null) return 0L;
		
		SQLiteDatabase db = getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append(EXPIRE_DATE_COLUMN);
		sb.append(" FROM ");
		sb.append(TABLE_NAME);
		sb.append(" WHERE ");
		sb.append(PURCHASE_NAME_COLUMN);
		sb.append(" = ?");
		Cursor c = db.rawQuery(sb.toString(), new String[]{purchaseName});
		
		// The loop keeps the last matching row's value; it stays 0 when nothing matches.
		long l = 0L;
		while(c.moveToNext()) {
			l = c.getLong(0);
		}
		return l;
	}

}
