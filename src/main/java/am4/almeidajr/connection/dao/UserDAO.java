/*
 * OrmLite DAO for User rows keyed by Integer, built in the same order: set the connection source,
 * then initialize.
 */
package am4.almeidajr.connection.dao;

import am4.almeidajr.model.User;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UserDAO extends BaseDaoImpl<User, Integer> {

    public UserDAO(ConnectionSource connectionSource) throws SQLException {
        super(User.class);
        setConnectionSource(connectionSource);
        initialize();
    }

}
