/*
 * Keeps a single login name and its password in a SQLite table, with the password DES-encrypted
 * and Base64-encoded into a BLOB. saveLogin empties the table before inserting, so at most one
 * login is stored. getLoginName reads the name back, and getPassword fetches that name's blob and
 * decrypts it. encrypt and decrypt both get their key from getSecretKey, which derives it from the
 * device's ANDROID_ID setting. A stored password therefore decrypts only while that setting has
 * the same value.
 */
package telvezo.app.usbcamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class LoginDatabase extends SQLiteOpenHelper {
	
	private static final String TABLE_NAME = "LOGINNAME";
	private static final String LOGIN_NAME_COLUMN = "NAME";
	private static final String PASSWORD_COLUMN = "PASSWD";
	/**
	 * Needed by getSecretKey to reach the content resolver for ANDROID_ID.
	 */
	private Context context = null;

	
	public LoginDatabase(Context context) {
		super(context, "iftcam.db", null, 1);
		this.context = context;
	}
	
	/**
	 * Creates LOGINNAME with an auto _id, a text name and a BLOB for the encoded password.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ");
		sb.append(TABLE_NAME);
		sb.append(" (");
		sb.append("_id INTEGER PRIMARY KEY, ");
		sb.append(LOGIN_NAME_COLUMN);
		sb.append(" TEXT, ");
		sb.append(PASSWORD_COLUMN);
		sb.append(" BLOB");
		sb.append(")");
		db.execSQL(sb.toString());
	}
	
	/**
	 * DBのバージョンが上がった場合の処理
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * ログイン情報を記録します。
	 * 既に他のログイン情報が登録されていた場合は上書きされます。
	 * パスワードはDESで暗号化して保存します。
	 * @param loginName ログインID
	 * @param passwd パスワード
	 * @return ログイン情報を保存できた場合はtrue
	 */
	public boolean saveLogin(String loginName, String passwd) {
		SQLiteDatabase db = getWritableDatabase();
		if (db != null && loginName != null && passwd != null) {
			// データは常に1つに制限します
			db.delete(TABLE_NAME, null, null);
			// DBに保存
			byte[] encPasswd = encrypt(passwd);
			// encrypt returns null on any exception, including a null key from getSecretKey.
			if (encPasswd != null) {
				ContentValues values = new ContentValues();
				values.put(LOGIN_NAME_COLUMN, loginName);
				values.put(PASSWORD_COLUMN, encPasswd);
				db.insert(TABLE_NAME, null, values);
			} else {
				return false;
			}
			
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * ログイン処理で利用されるログインIDを取得します。
	 * @return ログインIDが登録されている場合はその文字列を、登録されていない場合はnull
	 */
	public String getLoginName() {
		SQLiteDatabase db = getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append(LOGIN_NAME_COLUMN);
		sb.append(" FROM ");
		sb.append(TABLE_NAME);
		// Without a WHERE clause every row is read, and saveLogin keeps that to at most one.
		Cursor c = db.rawQuery(sb.toString(), null);
		
		String loginName = null;
		while(c.moveToNext()) {
			loginName = c.getString(0); // 0はログインIDのカラム
			if (loginName != null) {
				break; // 最初に見つかった時点でbreak
			}
		}
		return loginName;
	}
	
	
	/**
	 * ログインIDからパスワードを復号化して取り出します。
	 * パスワードはDESで復号化して取り出します。
	 * @param loginName ログインID
	 * @return ログインIDに対応するパスワード。ログインIDがnullだった場合はnull
	 */
	public String getPassword(String loginName) {
		if (loginName == null) return null;
		SQLiteDatabase db = getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append(PASSWORD_COLUMN);
		sb.append(" FROM ");
		sb.append(TABLE_NAME);
		sb.append(" WHERE ");
		sb.append(LOGIN_NAME_COLUMN);
		sb.append(" = ?");
		Cursor c = db.rawQuery(sb.toString(), new String[]{loginName});
		
		String passwd = null;
		while(c.moveToNext()) {
			byte[] blob = c.getBlob(0);
			// decrypt returns null on failure, and the loop then tries the next row with the same
			// name.
			passwd = decrypt(blob);
			if (passwd != null) {
				break;
			}
		}
		return passwd;
	}
	
	/**
	 * パスワードを暗号化します。
	 * @param enc 暗号化する文字列
	 * @return 暗号化した文字列。失敗した場合はnull
	 */
	private byte[] encrypt(String enc) {
		byte[] ret = null;
		try {
			SecretKey key = getSecretKey();
			byte[] enctext = enc.getBytes("UTF8");
			// decrypt must ask for the same "DES" transformation, or the bytes will not decrypt.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The stored bytes are Base64 text, not raw ciphertext; DEFAULT inserts line breaks,
			// and decode with DEFAULT accepts them.
			ret = Base64.encode(cipher.doFinal(enctext), Base64.DEFAULT);
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * パスワードを復号化します。
	 * @param decrypt 復号化する文字列
	 * @return 復号化した文字列。失敗した場合はnull
	 */
	private String decrypt(byte[] decrypt) {
		String strPassword = null;
		try{
			// If the key is null, cipher.init throws and the catch below returns null.
			SecretKey key = getSecretKey();

			// Base64.DecodeでBASE64デコードを行う
			byte[] encryptedPwdBytes = Base64.decode(decrypt, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);

			// 復号化処理
			// byte型の文字列に復号化される。
			byte[] decryptedPwdBytes = cipher.doFinal(encryptedPwdBytes);

			// byte型からString型へ変換する
			strPassword =  new String(decryptedPwdBytes, "UTF8");
		} catch (Exception e) {}
		return strPassword;
	}
	
	/**
	 * 暗号化・復号化のキーを生成します。
	 * @return 秘密鍵
	 */
	private SecretKey getSecretKey() {
		SecretKey key = null;
		try {
			// DESKeySpec uses only the first 8 bytes of the UTF-8 ANDROID_ID and throws if there
			// are fewer; that exception is caught and the key stays null.
			byte[] theKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF8");
			DESKeySpec desKeySpec = new DESKeySpec(theKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(desKeySpec);
		} catch (Exception e) {
		}
		return key;
	}
	


}
