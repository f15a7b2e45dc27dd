/*
 * Opens the app's SQLite database through OrmLite's Android open helper. The framework calls
 * onCreate when the database file is first made, which creates the user and shopping tables. It
 * calls onUpgrade when the stored version is lower than DATABASE_VERSION, which drops both tables.
 */
package am4.almeidajr.connection;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DataBaseORM extends OrmLiteSqliteOpenHelper {

	private static final String TAG = DataBaseORM.class.getSimpleName();

	private static final String DATABASE_NAME = "silent.db";
	/**
	 * Raising this number makes devices holding an older database run onUpgrade on next open.
	 */
	private static final int DATABASE_VERSION = 1;

	public DataBaseORM(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

		try {

			// createTableIfNotExists leaves an existing table untouched. A failure is only logged,
			// so if the user table fails the shopping table is never attempted, and the helper
			// still opens.
			TableUtils.createTableIfNotExists(connectionSource, User.class);
			Log.i(TAG, "onCreate -> createTable " + User.class.getSimpleName());

			TableUtils.createTableIfNotExists(connectionSource, Shopping.class);
			Log.i(TAG, "onCreate -> createTable " + Shopping.class.getSimpleName());

		} catch (SQLException sqlE) {
			Log.e(TAG, "onCreate -> createTable " + sqlE.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		try {


			// The true argument makes OrmLite ignore drop errors, such as a table that does not
			// exist.
			TableUtils.dropTable(connectionSource, User.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + User.class.getSimpleName());

			TableUtils.dropTable(connectionSource, Shopping.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + Shopping.class.getSimpleName());

		} catch (SQLException sqlE) {
			Log.e(TAG, "onUpgrade -> dropTable " + sqlE.getMessage());
		}

	}

	/**
	 * Delegates to the superclass, which closes the helper's connection source and database.
	 */
	@Override
	public void close() {
		super.close();
	}

}
