/*
 * Shows one parking photo whose file path arrives as the "extras" string extra, and lets the user
 * delete that file. onCreate starts LoadImage, which decodes a downsampled copy off the UI thread
 * and hands it to the ImageView in onPostExecute. The delete menu action asks for confirmation in
 * a dialog kept in alerta, and only a successful delete closes the screen.
 */
package am4.almeidajr.internals;

import am4.almeidajr.R;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;

public class InternalActivityParkingImageView extends Activity {

    private static final String TAG = InternalActivityParkingImageView.class.getSimpleName();
    private static final String ARGUMENTS_KEY = "extras";

    private ImageView imageContent;
    private AlertDialog alerta;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_parking);

        //CUSTOM ACTIONBAR
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(" Estacionamento");

        // Kept in a field because both the loader and the delete action read it; a missing extra
        // leaves it null.
        imagePath = getIntent().getStringExtra(ARGUMENTS_KEY);

        imageContent = findViewById(R.id.img_content);
        // The catch covers only starting the task; failures inside doInBackground are logged there
        // and never reach this alert.
        try {
            new LoadImage().execute(imagePath);
        } catch (Exception e) {
            Alert.show(this, false, "Erro ao carregar a imagem.", 1500);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared menu resource is reused: its next item gets a delete icon here and is handled
        // as delete in onOptionsItemSelected.
        menu.findItem(R.id.menu_next).setIcon(R.drawable.ic_delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_next:
                deletePicture(imagePath);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void deletePicture(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InternalActivityParkingImageView.this);
        builder.setMessage("Deseja excluir a foto?");

        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(path);
                // When the file is already gone or delete() returns false, only the dialog closes
                // and the screen stays open.
                if (file.exists()) {
                    if (file.delete()) {
                        InternalActivityParkingImageView.this.finish();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alerta.dismiss();
            }
        });
        // alerta is assigned before show(), so the No handler can dismiss this same dialog.
        alerta = builder.create();
        alerta.show();
    }

    private class LoadImage extends AsyncTask<String, Void, Void> {

        Bitmap imageBitmap;

        public LoadImage() {
            super();
            // The placeholder is decoded on the thread that creates the task, so onPostExecute
            // still has it to show if decoding the file throws.
            this.imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile);
        }

        @Override
        protected Void doInBackground(String... parameter) {
            String imagePath = parameter[0];

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder to shrink each side by about a factor of ten, so a 4000x3000 photo
            // decodes at a few hundred pixels per side instead of full size.
            options.inSampleSize = 10;
            options.inJustDecodeBounds = false;
            try {
                imageBitmap = BitmapFactory.decodeFile(imagePath, options);

                // Works on the already downsampled bitmap and the same path; if it throws,
                // imageBitmap keeps the plain decoded result.
                imageBitmap = CompomentUtil.AdjustPhotoTaken(imagePath, imageBitmap);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            // Runs on the UI thread after doInBackground finishes, which is why the view is
            // touched here and not in the background step.
            imageContent.setImageBitmap(this.imageBitmap);
        }
    }
}
