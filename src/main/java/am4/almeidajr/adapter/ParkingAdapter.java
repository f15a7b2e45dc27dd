/*
 * Shows a list of stored photo files by path. Each row has a downsampled thumbnail, a delete pin
 * and a fixed caption. The adapter reads and changes the caller's path list directly: getView
 * decodes the file at each position, and deletePicture, fired from the pin, asks for confirmation,
 * deletes the file, removes its path and refreshes the list. The alerta field holds the dialog
 * built last so its negative button can close it.
 */
package am4.almeidajr.adapter;

import am4.almeidajr.R;
import am4.almeidajr.util.CompomentUtil;
import am4.danh32.fontify.TextView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

public class ParkingAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<String> pathList;
    /**
     * Dialog most recently shown by deletePicture; each call replaces it.
     */
    private AlertDialog alerta;

    public ParkingAdapter(Context context, List<String> pathList) {
        this.context = context;
        this.pathList = pathList;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pathList.size();
    }

    @Override
    public Object getItem(int position) {
        return pathList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflater.inflate(R.layout.item_list, parent, false);
        }

        ImageView imgPin = v.findViewById(R.id.pin);
        // The pin listener is set again on every bind, so a recycled row deletes the photo at its
        // current position rather than the one it first showed.
        imgPin.setImageResource(R.drawable.ic_pin_delete);
        imgPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePicture(position);
            }
        });

        ImageView imgContent = v.findViewById(R.id.img_content);
        imgContent.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds inSampleSize down to a power of two, so 10 acts as 8: a 4000x3000
        // photo decodes at 500x375.
        options.inSampleSize = 10;
        options.inJustDecodeBounds = false;
        Bitmap picBitmap = BitmapFactory.decodeFile(pathList.get(position), options);
        imgContent.setImageBitmap(CompomentUtil.AdjustPhotoTaken(pathList.get(position), picBitmap));

        TextView txtContent1 = v.findViewById(R.id.txt_content_1);
        txtContent1.setText("Visualizar foto");

        View txtContent2 = v.findViewById(R.id.txt_content_2);
        txtContent2.setVisibility(View.GONE);

        return v;
    }

    /**
     * Shows an alert asking whether to delete the taken picture
     *
     * @param position position of the picture in the list
     */
    public void deletePicture(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Deseja excluir a foto?");
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(pathList.get(position));
                if (file.exists()) {
                    // The path leaves the list only when the file existed and its deletion
                    // succeeded; otherwise the list keeps it and the refresh below redraws the
                    // same rows.
                    if (file.delete()) {
                        pathList.remove(position);
                    }
                }
                notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
            }
        });

        alerta = builder.create();
        alerta.show();
    }
}
