/*
 * Builds the SQLite helper for a context and, from its single connection source, one user DAO and
 * one shopping DAO, then exposes all three. The constructor opens both DAOs before returning, so
 * the getters never return null after construction. closeAllConnection closes the helper that both
 * DAOs share.
 */
package am4.almeidajr.connection;

import am4.almeidajr.connection.dao.ShoppingDAO;
import am4.almeidajr.connection.dao.UserDAO;

import android.content.Context;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ConnectionFactory {

	private DataBaseORM dataBaseORM;
	private UserDAO userDao;
	private ShoppingDAO shoppingDao;

	/**
	 * Any SQLException from setting up a DAO propagates, and no factory is returned.
	 */
	public ConnectionFactory(Context context) throws SQLException {
		dataBaseORM = new DataBaseORM(context);
		openConnectionUser();
		openConnectionShopping();
	}

	public DataBaseORM getDataBaseORM() {
		return dataBaseORM;
	}

	public ShoppingDAO getShoppingDao() {
		return shoppingDao;
	}

	public UserDAO getUserDao() {
		return userDao;
	}

	private void openConnectionUser() throws SQLException {
		userDao = new UserDAO(dataBaseORM.getConnectionSource());
	}

	private void openConnectionShopping() throws SQLException {
		shoppingDao = new ShoppingDAO(dataBaseORM.getConnectionSource());
	}

	public ConnectionSource getConnectionSource() {
		return dataBaseORM.getConnectionSource();
	}

	public void closeAllConnection() {
		dataBaseORM.close();
	}

}
