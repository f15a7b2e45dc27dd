/*
 * Shows a shopping centre's floor maps. It requests the floor list, loads the first floor's image,
 * and lets the user pick another floor from a dropdown dialog. Each choice starts a SetImage task
 * that downloads the image with Picasso in the background into the shared bitmap field, which
 * onPostExecute then displays. Tapping the shown map stores that bitmap in the device's media
 * store and opens it in an external image viewer.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.EditText;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles the filter field clicks and focus and the network reply.
 */
public class IndoorMapsFragment extends Fragment implements View.OnClickListener , View.OnFocusChangeListener, OnTaskCompleted {

    private static final String TAG = IndoorMapsFragment.class.getSimpleName();

    /**
     * Last downloaded map image. SetImage writes it on a background thread; onPostExecute and the
     * map click read it on the UI thread.
     */
    private Bitmap bitmap;

    /**
     * Progress dialog
     */
    private Progress progress;

    /**
     * Componentes view
     */
    private ImageView mapContent;

    /**
     * Dialog dropdown filter search content
     */
    private EditText edtFilter;
    private Dialog dialog;

    /**
     * Map here is the nested class below, not java.util.Map. This holds the floors from the last
     * reply and stays empty until one arrives.
     */
    private List<Map> maps = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_indoor_maps, container, false);

        Shopping shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        edtFilter = view.findViewById(R.id.edt_filter);
        // Not focusable, so taps arrive as clicks; the focus listener is registered as well.
        edtFilter.setFocusable(false);
        edtFilter.setOnClickListener(this);
        edtFilter.setOnFocusChangeListener(this);

        mapContent = view.findViewById(R.id.map_content);
        mapContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No map has been downloaded yet: nothing to open.
                if (bitmap == null) return;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Each tap saves another copy through getImageUri before opening it.
                intent.setDataAndType(getImageUri(getActivity(), bitmap), "image/*");
                startActivity(intent);
            }
        });

        ImageView imageView = view.findViewById(R.id.img_header_indoor);
        // Header picture of the shopping centre, loaded through the application's shared Picasso
        // instance.
        MyApplication.mPicasso.load(shopping.getShopping_picture())
                .placeholder(R.drawable.ic_placeholder)
                .into(imageView);

        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);

        VolleyConnection volley = new VolleyConnection(getActivity());
        volley.delegate = this;
        // Sends the user token when set, otherwise the guest token; the reply arrives in
        // processFinish(JSONObject).
        volley.connWs(String.format("https://shoppings.example/api/shopping/%s/floors", shopping.getId()), Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        return view;
    }

    /**
     * Cria a dialog
     */
    private void dialog(final EditText edtFilter){
        // The dialog field is replaced before the empty check below, so with no floors a new
        // dialog is created but never shown.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LayoutInflater inflate = getActivity().getLayoutInflater();

        View view = inflate.inflate(R.layout.dialog_dropdown_layout, null);

        ListView listView = view.findViewById(R.id.list_item);

        List<String> strings = new ArrayList<>();

        // With no floors (or none received yet), no dialog is shown.
        if (maps.isEmpty()) {
            return;
        }

        // Floor labels in reply order; repeated labels appear repeatedly.
        for (Map map: maps) {
            strings.add(map.getFloor());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, strings);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String floor = (String) parent.getItemAtPosition(position);

                edtFilter.setText(floor);

                // Every floor with the chosen label starts its own download; with duplicate
                // labels, each finished task sets the image in turn.
                for (Map map: maps) {
                    if (map.getFloor().equals(floor)) {
                        new SetImage().execute(map.getMap());
                    }
                }

                dialog.dismiss();
            }
        });

        // Returning true consumes every key event; only the back key closes the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();
                return true;
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dialog(edtFilter);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            dialog(edtFilter);
        }
    }

    @Override
    public void processFinish(JSONObject output, String tag) {

        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        // Any reply with "error" or "code" shows the alert and stops, leaving the previous maps
        // unchanged.
        if(output.has("error") || output.has("code")) {
            progress.dismiss();
            Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);

            return;
        }

        // A JSONException partway through keeps the floors parsed so far.
        maps = new ArrayList<>();

        try {
            JSONArray jArrayMaps = output.getJSONArray("maps");

            for (int i = 0; i < jArrayMaps.length(); i++) {
                // Each element is parsed by Gson into the nested Map class, matching its fields by
                // name.
                maps.add((new Gson().fromJson(jArrayMaps.getString(i), Map.class)));
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // The loading dialog closes as soon as the first image download starts, not when it
        // finishes.
        populateList(maps);
        progress.dismiss();
    }

    @Override
    public void processFinish(JSONArray output, String tag) {}

    /**
     * Saves the bitmap as a new MediaStore image titled "Title" and returns its content URI so
     * another app's viewer can open it. Each call adds another image to the store.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Filled by Gson from each "maps" element: map is the image address loaded by SetImage, and
     * floor is the label shown in the dropdown.
     */
    private class Map {
        private int id;
        private String map;
        private String floor;

        public Map() {}

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getMap() {
            return map;
        }

        public void setMap(String map) {
            this.map = map;
        }

        public String getFloor() {
            return floor;
        }

        public void setFloor(String floor) {
            this.floor = floor;
        }
    }

    /**
     * Only the first floor is loaded on arrival; with no floors the map view stays empty.
     */
    private void populateList(List<Map> maps) {
        if (maps.isEmpty()) {
            return;
        }
        new SetImage().execute(maps.get(0).getMap());
    }

    /**
     * Picasso's get() blocks, so the download runs in doInBackground. On an IOException, bitmap
     * keeps its previous value and onPostExecute shows that again.
     */
    private class SetImage extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String src = params[0];

            try {
                bitmap = Picasso.with(getActivity())
                        .load(src)
                        .get();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mapContent.setImageBitmap(bitmap);
        }
    }
}
