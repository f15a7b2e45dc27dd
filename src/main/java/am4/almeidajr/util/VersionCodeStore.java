/*
 * Runs as an AsyncTask. doInBackground reads the installed versionName, downloads the store page
 * and pulls the published version out of it with STORE_VERSION. onPostExecute then runs on the
 * main thread, compares the two versions with compare and may show the update dialog. mContext
 * must be assigned before execute(), because both phases use it. installedVersion carries the
 * installed version from the background phase to the main-thread phase, and a null result from
 * doInBackground ends the task without a dialog.
 */
package am4.almeidajr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the installed version with the one published on the app's store page and, when the
 * store has a newer one, offers to open the store. The page is asked from the app's server (see
 * VolleyConnection), at the store page's path. Any failure just skips the offer.
 */
public class VersionCodeStore extends AsyncTask<Void, Void, String> {

    private static final String TAG = VersionCodeStore.class.getSimpleName();

    /**
     * Captures the first run of characters that are neither spaces nor '<' after the tag holding
     * itemprop="softwareVersion". For example, '<div itemprop="softwareVersion"> 2.3.1 </div>'
     * gives "2.3.1".
     */
    private static final Pattern STORE_VERSION = Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<\\s]+)\\s*<");

    public Context mContext;

    private String installedVersion;

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // This is read before the download, so a NameNotFoundException skips the network
            // request altogether.
            installedVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;

            // serverUrl keeps only the path and the query, so the request goes to the
            // R.string.ws_base_url server at /store/apps/details?id=<package>.
            URL page = new URL(VolleyConnection.serverUrl(mContext,
                    "https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 gives null, so no offer is made.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder html = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    html.append(line).append('\n');
                }
                reader.close();
                Matcher matcher = STORE_VERSION.matcher(html);
                return matcher.find() ? matcher.group(1) : null;
            } finally {
                connection.disconnect();
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            Log.w(TAG, "store version not read: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String storeVersion) {
        // Nothing is shown when either version is unknown, or when the store's version is the same
        // or older.
        if (storeVersion == null || installedVersion == null || compare(storeVersion, installedVersion) <= 0) {
            return;
        }
        // The dialog needs a live Activity window; an application context or a finishing Activity
        // cannot show it.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        Log.d(TAG, "installed " + installedVersion + ", store " + storeVersion);

        new AlertDialog.Builder(mContext)
                .setTitle("Nova vers\u00e3o dispon\u00edvel")
                .setMessage("A vers\u00e3o " + storeVersion + " do aplicativo est\u00e1 na loja. Deseja atualizar agora?")
                .setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + mContext.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "no store app: " + e.getMessage());
                        }
                    }
                })
                .setNegativeButton("Agora n\u00e3o", null)
                .show();
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"). */
    private static int compare(String a, String b) {
        // Parts that are missing count as 0, so "1.2" equals "1.2.0". For "1.10" against "1.9",
        // the first parts are both 1, then 10 > 9, so the result is 1.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int numberA = i < partsA.length ? number(partsA[i]) : 0;
            int numberB = i < partsB.length ? number(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String part) {
        // Keeps only the leading digits: "3-beta" gives 3, and "beta" gives 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
