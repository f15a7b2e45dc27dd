/*
 * Shows a mall's "about" screen. onCreateView inflates the layout and reads the mall from the
 * activity's "extras" extra. It then loads the header and logo images, opens a progress dialog and
 * requests that mall's about endpoint. VolleyConnection calls processFinish with the reply, which
 * closes the dialog, parses the description, opening hours, pictures, address and social networks
 * into the remote fields, and fills the views through buildScreen. onClick turns taps on the
 * contact details, buttons and social icons into intents, using the parsed data once it exists.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.internals.InternalActivityContactForm;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.ShoppingAddress;
import am4.almeidajr.model.ShoppingPicture;
import am4.almeidajr.model.ShoppingSocialMedia;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.TextView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment implements View.OnClickListener, OnTaskCompleted {

    private static final String TAG = AboutFragment.class.getSimpleName();

    // Tags - Requisicoes WS
    private static final String ABOUT_TAG = "about";

    /**
     * Static, so all instances share it; every findComponents call overwrites it with the current
     * activity's extra. onClick and buildScreen read it later.
     */
    private static Shopping shopping;
    /**
     * Stays null until processFinish parses a reply, which is why the contact cases in onClick
     * check it first.
     */
    private Shopping remoteShopping; // Shopping Remoto
    private ShoppingAddress remoteShoppingAddress; // Endereco Shopping Remoto
    private ShoppingSocialMedia remoteSocialMedia; // Redes Sociais Shopping Remoto

    private SliderLayout slider; // Lista de Imagens dos slides
    private View view;
    private TextView shoppingInformation; // Descricao Geral do Shopping
    private TextView shoppingBusinessTime; // Horario de funcionamento Shopping
    private TextView foodCourtBusinessTime; // Horario de Funcionamento da praca de alimentacao
    private TextView shoppingEmail, shoppingPhone, shoppingAddress; // Contato e Endereco do Shopping
    private Button contactButton, locationButton, siteButton;

    private Progress progress;
    private VolleyConnection connection;
    private String token;
    /**
     * Both lists are only appended to by processFinish and never cleared.
     */
    private List<ShoppingPicture> remotePictures; // Lista de Imagens Remota
    private List<String> remoteBusinessTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);

        // Registra a tela no Analytics
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Sobre", "Sobre");

        view = v;
        connection = new VolleyConnection(getActivity());
        // Replies from this connection come back through processFinish on this fragment.
        connection.delegate = this;

        // The user token is used when one is set; otherwise the guest token is used.
        token = (Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST);

        remotePictures = new ArrayList<>();
        remoteBusinessTime = new ArrayList<>();

        remoteShoppingAddress = new ShoppingAddress();
        // Both start empty and are replaced by the parsed objects. findComponents, called next,
        // sets shopping and the views, so it must run before shopping is read for the header image
        // and the request URL.
        remoteSocialMedia = new ShoppingSocialMedia();

        // Recuperando Componentes da tela
        findComponents();

        // Ouvinte dos botoes
        contactButton.setOnClickListener(this);

        // Imagem Header Shopping
        MyApplication.mPicasso.load(shopping.getShopping_picture()).placeholder(R.drawable.ic_placeholder).fit().into((ImageView) v.findViewById(R.id.img_header_about));

        // Imagem Logo Shopping
        MyApplication.mPicasso.load(Constants.SHOPPING.getLogo()).into((ImageView) v.findViewById(R.id.img_shopping_logo));

        // Progress Dialog
        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);

        // Requisicao WS
        connection.connWs(String.format("https://shoppings.example/api/shopping/%s/about", shopping.getId()), Request.Method.GET, null, token, ABOUT_TAG);

        // The view is returned before the reply arrives; its texts and slides are filled in later
        // by buildScreen.
        return v;
    }

    private void findComponents() {

        // The host activity's intent must carry a Shopping under "extras", as HomeActivity
        // receives it from the notification path.
        shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        shoppingInformation = view.findViewById(R.id.fragment_about_shopping_information);
        shoppingBusinessTime = view.findViewById(R.id.about_shopping_business_time);
        foodCourtBusinessTime = view.findViewById(R.id.about_food_court_business_time);
        // contactButton gets its listener in onCreateView; the other views get theirs here.
        contactButton = view.findViewById(R.id.about_contact_button);
        slider = view.findViewById(R.id.slider);

        shoppingAddress = view.findViewById(R.id.about_address); // Endereco Shopping
        shoppingEmail = view.findViewById(R.id.about_email); // Email Shopping
        shoppingPhone = view.findViewById(R.id.about_phone); // Telefone Shopping
        locationButton = view.findViewById(R.id.about_location_button); // Botao Localizacao no Mapa
        locationButton.setOnClickListener(this); // Ouvindo evento de clique
        siteButton = view.findViewById(R.id.about_site_link); // Botao Link para o site
        siteButton.setOnClickListener(this); // Ouvindo evento de clique
        shoppingEmail.setOnClickListener(this); // Ouvindo evento de clique
        shoppingPhone.setOnClickListener(this); // Ouvindo evento de clique
        shoppingAddress.setOnClickListener(this); // Ouvindo evento de clique
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // The social cases can only be reached after buildScreen, because enableSocialMediaButton
        // is what attaches this listener to those buttons.
        switch (v.getId()) {

            case R.id.btn_social_foursquare:
                // Foursquare
                intent = CompomentUtil.getBrowserIntent(remoteSocialMedia.getFoursquare());
                break;
            case R.id.btn_social_instagram:
                // Instagram
                intent = CompomentUtil.getBrowserIntent(remoteSocialMedia.getInstagram());
                break;
            case R.id.btn_social_youtube:
                // Youtube
                intent = CompomentUtil.getBrowserIntent(remoteSocialMedia.getYoutube());
                break;
            case R.id.btn_social_facebook:
                // Facebook
                intent = CompomentUtil.getBrowserIntent(remoteSocialMedia.getFacebook());
                break;
            case R.id.btn_social_twitter:
                // Twitter
                intent = CompomentUtil.getBrowserIntent(remoteSocialMedia.getTwitter());
                break;
            case R.id.about_contact_button:
                // Enviar Mensagem para o Shopping
                intent = new Intent(getActivity(), InternalActivityContactForm.class);
                // The contact form receives the Shopping from this screen's intent, not the parsed
                // remote copy.
                intent.putExtra("extras", shopping);
                break;
            // Longitude is passed before latitude, in that order, to getMapIntent.
            case R.id.about_location_button:
                // Intent para visualizar o mapa
                if (remoteShopping != null)
                    intent = CompomentUtil.getMapIntent(getActivity(), remoteShopping.getLongitude(), remoteShopping.getLatitude());
                break;
            case R.id.about_site_link:
                // Browser para abrir o Site da Loja
                if (remoteShopping != null)
                    intent = CompomentUtil.getBrowserIntent(remoteShopping.getDomain());
                break;
            case R.id.about_email:
                // Enviar e-mail para o Shopping
                if (remoteShopping != null)
                    intent = CompomentUtil.getEmailIntent(remoteShopping.getEmail());
                break;
            case R.id.about_phone:
                // Discar para o Shopping
                if (remoteShopping != null)
                    intent = CompomentUtil.getPhoneDialIntent(remoteShopping.getPhone());
                break;
            default:
                break;
        }
        // No intent for the address, nor for the mall's contacts before the "about" reply was read.
        if (intent != null)
            getActivity().startActivity(intent);
    }

    @Override
    public void processFinish(JSONObject json, String origin) {

        // The dialog is closed for every object reply, whatever its origin.
        progress.dismiss();

        // Only the reply tagged "about" is parsed; any other origin does nothing more.
        if (origin != null && origin.equals(ABOUT_TAG)) {

            Log.i(TAG, json.toString());

            try {

                Gson gson = new Gson();

                // The mall fields and the opening_hours array sit inside "content", while
                // pictures, address and social_networks sit at the top level. A missing key throws
                // and is printed, so buildScreen never runs and the screen keeps its layout
                // defaults.
                JSONObject jsonShopping = json.getJSONObject("content");
                JSONArray jsonOpeningHours = jsonShopping.getJSONArray("opening_hours");
                JSONArray jsonPictures = json.getJSONArray("pictures");
                JSONObject jsonAddress = json.getJSONObject("address");
                JSONObject jsonSocial = json.getJSONObject("social_networks");

                // Gson fills each model's fields from the JSON keys with matching names.
                remoteShopping = gson.fromJson(jsonShopping.toString(), Shopping.class);
                remoteShoppingAddress = gson.fromJson(jsonAddress.toString(), ShoppingAddress.class);
                remoteSocialMedia = gson.fromJson(jsonSocial.toString(), ShoppingSocialMedia.class);

                Log.i(TAG, remoteShopping.toString());
                Log.i(TAG, remoteShoppingAddress.toString());
                Log.i(TAG, remoteSocialMedia.toString());

                ShoppingPicture shoppingPicture;

                // Each picture is added to remotePictures, so a second reply would add its
                // pictures after the first set.
                for (int index = 0; index < jsonPictures.length(); index++) {
                    shoppingPicture = gson.fromJson(jsonPictures.get(index).toString(), ShoppingPicture.class);
                    remotePictures.add(shoppingPicture);
                }
                String businessTime;
                // Each opening-hours entry is read as a string and kept in server order, which
                // buildScreen relies on.
                for (int index = 0; index < jsonOpeningHours.length(); index++) {
                    businessTime = jsonOpeningHours.getString(index);
                    remoteBusinessTime.add(businessTime);
                }

                buildScreen();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Array replies are ignored; the about endpoint is handled only as an object.
     */
    @Override
    public void processFinish(JSONArray jsonArray, String origin) {
    }

    /**
     * Runs only after processFinish has parsed every part, so remoteShopping, the address and the
     * social media are all set. Only the networks the server reports get a visible button wired to
     * onClick.
     */
    private void buildScreen() {

        // In Java source the pattern "\\\\n" is the regex for a backslash followed by n. The
        // escaped break the server sends, such as "Open\nDaily" with a literal backslash, becomes
        // a real newline over two lines.
        shoppingInformation.setText(remoteShopping.getDescription().replaceAll("\\\\n", "\n"));

        // Entry 0 is the shopping's hours, entry 1 the food court's; a mall without a food court
        // sends only the first.
        if (remoteBusinessTime.size() > 0)
            shoppingBusinessTime.setText(remoteBusinessTime.get(0).replaceAll("\\\\n", "\n"));

        if (remoteBusinessTime.size() > 1)
            foodCourtBusinessTime.setText(remoteBusinessTime.get(1).replaceAll("\\\\n", "\n"));

        shoppingPhone.setText(remoteShopping.getPhone());

        shoppingEmail.setText(remoteShopping.getEmail());

        shoppingAddress.setText(buildAddressText());

        // Each picture becomes a slide captioned with its name. With no pictures, one slide made
        // from the intent's mall name and header picture is shown instead.
        if (remotePictures.size() > 0) {
            for (ShoppingPicture shoppingPicture : remotePictures) {
                TextSliderView textSliderView = new TextSliderView(getActivity());
                textSliderView.description(shoppingPicture.getName()).image(shoppingPicture.getFile()).setScaleType(BaseSliderView.ScaleType.Fit);
                // Each slide keeps its caption in a bundle under "extra".
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle().putString("extra", shoppingPicture.getName());
                slider.addSlider(textSliderView);
            }
        } else {
            TextSliderView textSliderView = new TextSliderView(getActivity());
            textSliderView.description(shopping.getName()).image(shopping.getShopping_picture()).setScaleType(BaseSliderView.ScaleType.Fit);
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle().putString("extra", shopping.getName());
            slider.addSlider(textSliderView);
        }

        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
        slider.setCustomAnimation(null);
        // Slides change automatically every 4000 ms.
        slider.setDuration(4000);

        // Configurando botoes
        if(remoteSocialMedia.hasFacebook()) enableSocialMediaButton(R.id.btn_social_facebook);

        if(remoteSocialMedia.hasFoursquare()) enableSocialMediaButton(R.id.btn_social_foursquare);

        if(remoteSocialMedia.hasInstagram()) enableSocialMediaButton(R.id.btn_social_instagram);

        if(remoteSocialMedia.hasTwitter()) enableSocialMediaButton(R.id.btn_social_twitter);

        if(remoteSocialMedia.hasYoutube()) enableSocialMediaButton(R.id.btn_social_youtube);
    }

    private void enableSocialMediaButton(int buttonId) {
            // The id is looked up in the fragment's root view, so this can only run once
            // onCreateView has stored it.
            ImageButton button = view.findViewById(buttonId);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
    }

    /**
     * Builds three lines: street, number and optional extra; then district and city; then zip
     * code. Example: "Main St", 100, "Block B", "Center", "Town", "12345" gives "Main St, 100 -
     * Block B\nCenter - Town\n12345".
     */
    private String buildAddressText() {
        StringBuilder addressBuilder = new StringBuilder();

        // A null extra drops the " - " part entirely, while a null in any other part is written as
        // the text "null".
        String aditional = remoteShoppingAddress.getAddress_additional() != null ? " - " + remoteShoppingAddress.getAddress_additional() : "";

        addressBuilder
                .append(remoteShoppingAddress.getAddress()).append(", ").append(remoteShoppingAddress.getAddress_number()).append(aditional).append("\n")
                .append(remoteShoppingAddress.getAddress_district()).append(" - ").append(remoteShoppingAddress.getCity()).append("\n")
                .append(remoteShoppingAddress.getZipcode());

        return addressBuilder.toString();
    }
}
