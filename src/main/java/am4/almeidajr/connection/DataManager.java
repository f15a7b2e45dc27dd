/*
 * Offers one-call reads and writes of the locally stored user and shopping. Each public method
 * builds a fresh ConnectionFactory from the saved context, replacing the field, and runs its DAO
 * calls. It catches SQLException, logging or printing it, and returns null or nothing instead of
 * throwing. The store is treated as holding one current user whose linked shopping row is written
 * and deleted with it.
 */
package am4.almeidajr.connection;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private Context context;
    private ConnectionFactory connectionFactory;

    public DataManager(Context context) {
        this.context = context;
    }

    /**
     * The shopping row is deleted before the user row; if that delete throws, the user row stays.
     */
    public void logoutUser(User user) {
        try {
            connectionFactory = new ConnectionFactory(context);
            connectionFactory.getShoppingDao().delete(user.getShopping());
            connectionFactory.getUserDao().delete(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The current user is the first row of queryForAll. The result is null when the table is empty
     * or the query fails; with two rows, only the first is returned.
     */
    public User getUser() {
        List<User> listUser = null;
        try {

            connectionFactory = new ConnectionFactory(context);
            listUser = connectionFactory.getUserDao().queryForAll();

            if (!listUser.isEmpty())
                return listUser.get(0);

        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }
        return null;
    }

    public void insertUser(User user) {
        try {
            connectionFactory = new ConnectionFactory(context);
            // createOrUpdate inserts when no row has the user's id and updates otherwise, and the
            // status says which.
            Dao.CreateOrUpdateStatus status = connectionFactory.getUserDao().createOrUpdate(user);
            Log.e(TAG, user.getName() + (status.isCreated() ? " created" : " updated"));
            // The linked shopping is saved after the user, and only when one is set.
            if(user.getShopping() != null)
                connectionFactory.getShoppingDao().createOrUpdate(user.getShopping());
        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }
    }

    public void insertShopping(Shopping shopping) {
        try {
            connectionFactory = new ConnectionFactory(context);
            Dao.CreateOrUpdateStatus status = connectionFactory.getShoppingDao().createOrUpdate(shopping);
            Log.e(TAG, shopping.getName() + (status.isCreated() ? " created" : " updated"));
        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }
    }

    public User getUserById(int id) {

        User user = null;

        try {
            connectionFactory = new ConnectionFactory(context);
            // Null comes back both when no row has this id and when the query throws.
            user = connectionFactory.getUserDao().queryForId(id);
        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }

        return user;
    }

    public Shopping getShoppingById(int id) {

        Shopping shopping = null;

        try {
            connectionFactory = new ConnectionFactory(context);
            shopping = connectionFactory.getShoppingDao().queryForId(id);
        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }

        return shopping;
    }

    public Shopping getShopping() {

        Shopping shopping = null;

        try {
            connectionFactory = new ConnectionFactory(context);
            // Takes only the id of the current user's shopping and reloads that row, so the result
            // comes from the shopping table rather than the copy held on the user.
            shopping = connectionFactory.getShoppingDao().queryForId(getUser().getShopping().getId());
        } catch (SQLException sqlE) {
            Log.e(TAG, sqlE.getMessage());
        }

        return shopping;
    }

}
