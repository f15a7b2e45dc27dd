/*
 * Shows the details of one Service passed as the "extras" serializable extra and offers the common
 * home menu actions. onCreate fills the name, description, shopping subtitle and a fixed header
 * image. The signed-in user is read once there and later gates the notification action. Menu
 * handling opens notifications, search, a Spotify page or a share sheet.
 */
package am4.almeidajr.internals;

import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Service;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.mikepenz.actionitembadge.library.ActionItemBadge;

public class InternalActivityService extends Activity {

    private Service service;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_service);

        //CUSTOM ACTIONBAR
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        // Cast without a check: every use below assumes the extra is a non-null Service.
        service = (Service) getIntent().getSerializableExtra("extras");

        // Read only here, so a login made after this screen opened is not seen by the notification
        // button until the activity is recreated.
        user = new DataManager(this).getUser();

        TextView txtName = findViewById(R.id.txt_internal_service_name);
        txtName.setText(service.getName());

        TextView txtDescription = findViewById(R.id.txt_content);
        // The regex matches a backslash followed by n as two plain characters, so stored text like
        // Open\nDaily, written with a real backslash, shows as two lines.
        txtDescription.setText(service.getDescription().replaceAll("\\\\n", "\n"));

        TextView txtSubtitle = findViewById(R.id.subtitle_intrenal);
        // The subtitle is the shopping name with the resource text appended directly; no separator
        // is added here.
        txtSubtitle.setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_service));

        ImageView imgHeader = findViewById(R.id.img_header_internal_service);
        imgHeader.setImageResource(R.drawable.servicos_header);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        // The badge is drawn only for a positive count; with zero the menu keeps its plain
        // notification icon.
        if (Constants.COUNT_NOTIFICATION > 0) {
            ActionItemBadge.update(
                    this,
                    menu.findItem(R.id.btn_notify),
                    getResources().getDrawable(R.drawable.ic_notification),
                    Constants.ROSA, Constants.COUNT_NOTIFICATION
            );
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_notify:
                // Notifications need the user loaded in onCreate; a guest gets a three second
                // login notice instead.
                if (user != null) {
                    startActivity(new Intent(this, NotificationActivity.class).putExtra("extras", Constants.SHOPPING));
                } else {
                    Alert.show(this, false, getString(R.string.login_required), 3000);
                }
                break;
            case R.id.btn_spotify:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/example-user")));
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.action_share:
                String subject = "";
                String content = "Quer ver as promoções que estão acontecendo no shopping agora? É só baixar o APP Exemplo e aproveitar! \n" +
                        "https://play.google.com/store/apps/details?id=com.example.app \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                // Shares the fixed promotional text with an empty subject.
                CompomentUtil.Shared(this, content, "", subject);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
