package am4.almeidajr.util;

import am4.almeidajr.MyApplication;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks and conversions used by the forms and lists.
 */
public class Tools {

    private static final String TAG = Tools.class.getSimpleName();

    /**
     * The password as it is sent to the web service: its SHA-256 digest in lower-case hex, so the
     * typed password never leaves the device.
     */
    public static String criptografar(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Whether the whole text is a real date in the pattern (31/02/2000 is not). */
    public static boolean isThisDateValid(String date, String pattern) {
        if (date == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(date, position);
        return parsed != null && position.getIndex() == date.length();
    }

    /** Checks a CPF by its two check digits; the mask's dots and dash may be there or not. */
    public static boolean validateCPF(String cpf) {
        if (cpf == null) {
            return false;
        }
        String digits = cpf.replaceAll("[.\\-\\s]", "");
        if (!digits.matches("\\d{11}") || digits.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(digits, 9) == digits.charAt(9) - '0'
                && checkDigit(digits, 10) == digits.charAt(10) - '0';
    }

    private static int checkDigit(String digits, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (digits.charAt(i) - '0') * (length + 1 - i);
        }
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }

    /**
     * Name of the mall with this id: the current mall, or one stored on this device; "" when it is
     * neither.
     */
    public static String getShoppingById(int shoppingId) {
        if (Constants.SHOPPING != null && Constants.SHOPPING.getId() == shoppingId) {
            return Constants.SHOPPING.getName();
        }
        Shopping shopping = new DataManager(MyApplication.getAppContext()).getShoppingById(shoppingId);
        return shopping != null ? shopping.getName() : "";
    }

    /** The text without accents ("Alimentação" becomes "Alimentacao"). */
    public static String removeAccent(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
