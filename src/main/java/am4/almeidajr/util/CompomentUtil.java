package am4.almeidajr.util;

import am4.almeidajr.GlobalVar;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpers shared by the screens: intents (share, e-mail, browser, map, dial, calendar), list and
 * keyboard handling, form checks, pictures and the local sign-out.
 */
public class CompomentUtil {

    private static final String TAG = CompomentUtil.class.getSimpleName();

    /** Items added to a paged list per click of its "more" button. */
    private static final int PAGE_SIZE = 5;

    /** Format of the dates the web service sends (the "T" form is read too). */
    private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Opens the share chooser with the text; subject is used by apps that take one (e-mail).
     * title is the chooser's title, "Compartilhar" when blank.
     */
    public static void Shared(Context context, String text, String title, String subject) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null && !subject.isEmpty()) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        start(context, Intent.createChooser(share, title != null && !title.isEmpty() ? title : "Compartilhar"));
    }

    /** Opens the e-mail apps with the subject and body filled in. */
    public static void sendEmail(Context context, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(email, "Enviar e-mail"));
    }

    /** Opens the calendar's new-event screen for an event of the web service (dates as it sends them). */
    public static void saveCalendar(Context context, String title, String location, String description,
                                    String dateFrom, String dateTo) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE);
        Date begin = format.parse(dateFrom.replace('T', ' '));
        Date end = format.parse(dateTo.replace('T', ' '));

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime())
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, description);
        start(context, intent);
    }

    public static Intent getBrowserIntent(String url) {
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** A map app at the point; the browser's map page when no map app is installed. */
    public static Intent getMapIntent(Context context, String longitude, String latitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("geo:%s,%s?q=%s,%s", latitude, longitude, latitude, longitude)));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = getBrowserIntent(String.format("https://maps.google.com/maps?q=%s,%s", latitude, longitude));
        }
        return intent;
    }

    public static Intent getEmailIntent(String email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
    }

    public static Intent getPhoneDialIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
    }

    public static int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void dismissKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sizes a list (ListView, ExpandableListView or GridView) inside a ScrollView to all its rows,
     * so the ScrollView scrolls the whole content. Call it after setAdapter.
     */
    public static void setListViewHeightBasedOnChildren(AbsListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }

        int columns = 1;
        if (listView instanceof GridView) {
            columns = Math.max(1, ((GridView) listView).getNumColumns());
        }
        int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width / columns, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int count = adapter.getCount();
        int totalHeight = 0;
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, item.getMeasuredHeight());
            if ((i + 1) % columns == 0 || i == count - 1) {
                totalHeight += rowHeight;
                rowHeight = 0;
            }
        }

        int rows = (count + columns - 1) / columns;
        if (rows > 1) {
            if (listView instanceof ListView) {
                totalHeight += ((ListView) listView).getDividerHeight() * (rows - 1);
            } else if (listView instanceof GridView) {
                totalHeight += ((GridView) listView).getVerticalSpacing() * (rows - 1);
            }
        }
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Page clickCount of the list (PAGE_SIZE items each, the first page is 1); 0 gives the whole
     * list.
     */
    public static <T> List<T> addDataList(List<T> list, int clickCount) {
        if (clickCount <= 0) {
            return new ArrayList<>(list);
        }
        int from = Math.min((clickCount - 1) * PAGE_SIZE, list.size());
        int to = Math.min(clickCount * PAGE_SIZE, list.size());
        return new ArrayList<>(list.subList(from, to));
    }

    /** Applies a mask ("#" = digit) to the field as the user types. */
    public static void applyMask(EditText field, String mask) {
        field.addTextChangedListener(Mask.insert(mask, field));
    }

    /**
     * True when a field is blank; the first blank field gets an error message.
     */
    public static boolean hasEditTextEmpty(List<? extends EditText> fields) {
        for (EditText field : fields) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Campo obrigat\u00f3rio");
                return true;
            }
        }
        return false;
    }

    public static void clearText(List<? extends EditText> fields) {
        for (EditText field : fields) {
            field.setText("");
        }
    }

    /** The picture cut to a circle (the diameter is its shorter side). */
    public static Bitmap getRoundedShape(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounded);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return rounded;
    }

    /** Turns a photo upright by the orientation the camera wrote in its EXIF data. */
    public static Bitmap AdjustPhotoTaken(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "no EXIF data in " + path + ": " + e.getMessage());
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Whether a Facebook session is open (never, while the Facebook SDK is not started). */
    public static boolean isLoggedInFacebook() {
        return FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null;
    }

    /** Whether a Twitter session is open. This build has no Twitter sign-in, so there is none. */
    public static boolean isLoggedInTwitter() {
        return false;
    }

    /**
     * Signs the user out on this device: removes the stored user (and its mall row), forgets its
     * token and its unread count.
     */
    public static void signOutUser(Context context, User user) {
        if (user != null) {
            new DataManager(context).logoutUser(user);
        }
        Constants.TOKEN_USER = null;
        Constants.COUNT_NOTIFICATION = 0;
        GlobalVar.setUser(null);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent + ": " + e.getMessage());
        }
    }
}
