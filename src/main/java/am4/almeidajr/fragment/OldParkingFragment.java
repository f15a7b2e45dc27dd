/*
 * Lists the picture files found in one fixed folder on external storage and opens a tapped file in
 * InternalActivityParkingImageView, passing its path. loadPictures rereads the folder and hands
 * the paths to populateListPicture; it runs on creation, on resume and after an activity result.
 * getOutputMediaFileUri gives a fixed file path inside the same folder.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.adapter.ParkingAdapter;
import am4.almeidajr.internals.InternalActivityParkingImageView;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.CompomentUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OldParkingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private File dir;
    private Uri fileUri;
    private List<String> pictureList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parking, container, false);

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Estacionamento", "Estacionamento");

        Shopping shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        // Fixed folder holding the pictures; loadPictures lists it and getOutputMediaFile builds
        // its path inside it.
        dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.example.mallapp/data/");

        pictureList = new ArrayList<>();

        MyApplication.mPicasso.load(shopping.getShopping_picture())
                .placeholder(R.drawable.ic_placeholder)
                .into((ImageView) view.findViewById(R.id.img_header_parking));

        listView = view.findViewById(R.id.list_pictures);

        loadPictures();

        return view;
    }

    /**
     * An empty list sets a null adapter, so no old rows remain.
     */
    public void populateListPicture(List<String> pictureList) {
        if (!this.pictureList.isEmpty()) {
            ParkingAdapter adapter = new ParkingAdapter(getActivity(), pictureList);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }

        listView.setOnItemClickListener(this);

        CompomentUtil.setListViewHeightBasedOnChildren(listView);
    }

    public void loadPictures() {

        // A missing or unreadable directory (or a file at that path) leaves the previous list and
        // adapter untouched.
        File[] files = dir.listFiles();
        if (!dir.exists() || files == null) {
            return;
        }
        pictureList.clear();

        // Each entry is a file path, in the order listFiles returns, which has no set order.
        for (File f : files) {
            pictureList.add(f.getPath());
        }

        populateListPicture(pictureList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // This path is replaced when loadPictures clears and relists the folder, unless the
            // folder cannot be read.
            pictureList.add(fileUri.getPath());
        }
        loadPictures();
    }

    @Override
    public void onClick(View view) {
        System.out.println("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending picture Uri under "file_uri".
        outState.putParcelable("file_uri", fileUri);
    }

    public Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    private File getOutputMediaFile() {
        // Create a storage directory if it does not exist
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(getActivity(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
            return null;
        }

        // The name is fixed, so each new picture overwrites the previous one at this path.
        String dest = dir.getPath() + File.separator + "Picture.jpg";

        return new File(dest);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), InternalActivityParkingImageView.class);
        // The viewer gets the file path string under "extras".
        intent.putExtra("extras", pictureList.get(position));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relisting on resume picks up files added while another screen was shown.
        loadPictures();
    }
}
