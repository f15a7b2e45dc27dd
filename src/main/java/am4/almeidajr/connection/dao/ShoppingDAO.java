/*
 * OrmLite DAO for Shopping rows keyed by Integer. The connection source must be set before
 * initialize, which prepares the DAO for queries.
 */
package am4.almeidajr.connection.dao;

import am4.almeidajr.model.Shopping;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ShoppingDAO extends BaseDaoImpl<Shopping, Integer> {

    public ShoppingDAO(ConnectionSource connectionSource) throws SQLException {
        super(Shopping.class);
        setConnectionSource(connectionSource);
        initialize();
    }

}
