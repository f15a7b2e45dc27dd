/*
 * Hosts the main screen for the selected Shopping: a navigation drawer whose choices swap content
 * fragments through NavigationUtil, plus an action bar with share, search, notification and
 * external-link items. onCreate reads the Shopping, "redirect" and "segmentId" extras, loads the
 * stored user, and registers the Shopping id on the Parse installation before setting up the
 * drawer. A non-null redirect sends the first navigation to a given screen; it is then cleared so
 * that later drawer choices navigate normally. The shopping field is static, so it outlives a
 * single instance, and it is mirrored into Constants.SHOPPING.
 */
package am4.almeidajr;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fragment.AboutFragment;
import am4.almeidajr.fragment.CineFragment;
import am4.almeidajr.fragment.GastronomyFragment;
import am4.almeidajr.fragment.HomeShoppingFragment;
import am4.almeidajr.fragment.NavigationDrawerFragment;
import am4.almeidajr.fragment.NewsFragment;
import am4.almeidajr.fragment.ParkingFragment;
import am4.almeidajr.fragment.ServicesFragment;
import am4.almeidajr.fragment.StoresFragment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.promotion.PromoActivity;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.NavigationUtil;
import am4.almeidajr.util.OnBackPressedListener;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.parse.ParseInstallation;

public class HomeActivity extends FragmentActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**Class Name to LOG*/
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**Fragment managing the behaviors, interactions and presentation of the navigation drawer*/
	private NavigationDrawerFragment mNavigationDrawerFragment;
	
	/**
	 * Set through setOnBackPressedListener. When non-null, onBackPressed calls it if the current
	 * fragment did not consume the press.
	 */
	protected OnBackPressedListener onBackPressedListener;

	/**Shopping Model to get selected shopping*/
	private static Shopping shopping;
	/**
	 * Loaded from DataManager in onCreate. Null means no signed-in user, and the notification item
	 * then shows an alert instead of opening its screen.
	 */
	private User user;
	
	/**
	 * Screen key from the launching Intent. It is consumed once, then set to null, so it only
	 * shapes the first navigation.
	 */
	private String redirect;

	private NavigationUtil util = new NavigationUtil();
	
	/**
	 * Last fragment built by a drawer selection, and the one onBackPressed asks first. Positions 6
	 * and 9 leave it unchanged, so the navigateTo call after them receives whatever fragment was
	 * built before.
	 */
	private Fragment fragment;
	
	/**
	 * Passed on only with the "promo2" redirect.
	 */
	private String segmentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		
		redirect = getIntent().getStringExtra("redirect");	
		segmentId = getIntent().getStringExtra("segmentId");

		// The static shopping is replaced only when the extra is present; otherwise the value from
		// an earlier instance stays in use.
		Shopping s = (Shopping) getIntent().getSerializableExtra("extras");		
		if(s != null){
			shopping = s;
			Constants.SHOPPING = shopping;
		}

		// The drawer fragment comes from the layout, so it can be looked up right after
		// setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		
        DataManager dataManager = new DataManager(this);
		user= dataManager.getUser();
		// Publishes the loaded user globally. The debug line logs Gson's JSON form of it, which is
		// the text null when no user is stored.
		GlobalVar.setUser(user);
		Log.d("User/Home", new Gson().toJson(user));
		
		try {
			//Configures the Push notifications service to Shopping channel
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();			
			// A stored shopping_id is overwritten with the current Shopping id unless it equals
			// "9999"; when none is stored, it is always set. Any exception in this block is
			// reported by the catch below and not rethrown.
			if(installation.get("shopping_id")!=null){
					if(!"9999".equals(installation.get("shopping_id"))){			
						installation.put("shopping_id", String.valueOf(shopping.getId()));
					}
			}else{
				installation.put("shopping_id", String.valueOf(shopping.getId()));
			}

			// Persists asynchronously; onCreate does not wait for the save to finish.
			installation.saveInBackground();
		} catch (Exception e) {
			// The crash-report event carries the shopping name, the user name, or both, whichever
			// are non-null. When both are null it is sent with no attributes.
			if(shopping!=null && user ==null){
				Answers.getInstance().logCustom(new CustomEvent("Parse Shopping Error").putCustomAttribute("shopping",shopping.getName()));
			}
			else if(shopping==null && user !=null){
				Answers.getInstance().logCustom(new CustomEvent("Parse Shopping Error").putCustomAttribute("user",user.getName()));
			}
			else if(shopping!=null && user !=null){
				Answers.getInstance().logCustom(new CustomEvent("Parse Shopping Error").putCustomAttribute("user",user.getName()).putCustomAttribute("shopping",shopping.getName()));
			}else{
				Answers.getInstance().logCustom(new CustomEvent("Parse Shopping Error"));
			}

		}


		// Drawer setup comes after the Parse block, so it still runs when that block threw.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		getResources().getStringArray(R.array.nav_drawer_items);	
		FragmentManager fragmentManager = getSupportFragmentManager();		
		// Example: "promo2" with segmentId "3" opens Promo2Activity with that segment. An unlisted
		// key such as "x" falls to HomeShoppingFragment with the key passed along. "cinema" passes
		// an empty string instead of the key.
		if(redirect!=null){
			switch (redirect) {
			case "cinema":
				util.navigateTo(new CineFragment(), fragmentManager, shopping, "");
				
				break;
			case "promo1":
				util.navigateTo(new PromoActivity(), fragmentManager, shopping, redirect);				
				break;
			case "promo2":				
				util.navigateTo(new Promo2Activity(), fragmentManager, shopping, redirect, segmentId);
				break;
			case "news":
				util.navigateTo(new NewsFragment(), fragmentManager, shopping, redirect);	
				break;
			default:
				util.navigateTo(new HomeShoppingFragment(), fragmentManager, shopping, redirect);	
				break;
			}
			//Sets redirect to null to allow the selected of navigation bar
			redirect = null;
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {

		getResources().getStringArray(R.array.nav_drawer_items);		
		Bundle bundle = new Bundle();
		bundle.putSerializable("extras", shopping);

		switch (position) {
		case 0:
			fragment = new HomeShoppingFragment();
			break;
		case 1:
			fragment = new StoresFragment();
			break;
		case 2:
			fragment = new GastronomyFragment();
			break;
		case 3:
			fragment = new CineFragment();
			break;
		case 4:
			fragment = new ServicesFragment();
			break;
		case 5:
			fragment = new ParkingFragment();
			break;
		case 6:
		case 9:
			// Opens the companion app, or its store page when it is not installed
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.ajplace");
			if (launchIntent != null) {
				startActivity(launchIntent);
			} else {
				Uri uri = Uri.parse("market://details?id=com.ajplace");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			// After starting the other app, the method still goes on to the navigation below.
			break;
		case 7:
			fragment = new NewsFragment();
			break;
		case 8:
			fragment = new AboutFragment();
			break;
		}
				
		FragmentManager fragmentManager = getSupportFragmentManager();		
		// Same keys and targets as the redirect handling in onCreate, and the redirect is cleared
		// the same way.
		if(redirect!=null){
			switch (redirect) {
			case "cinema":
				util.navigateTo(new CineFragment(), fragmentManager, shopping, "");
				
				break;
			case "promo1":
				util.navigateTo(new PromoActivity(), fragmentManager, shopping, redirect);				
				break;
			case "promo2":					
				util.navigateTo(new Promo2Activity(), fragmentManager, shopping, redirect, segmentId);
				break;
			case "news":
				util.navigateTo(new NewsFragment(), fragmentManager, shopping, redirect);	
				break;
			default:
				util.navigateTo(new HomeShoppingFragment(), fragmentManager, shopping, redirect);	
				break;
			}

			//Sets redirect to null to allow the selected of navigation bar
			redirect = null;
		} else {
			// Usual path: the fragment picked above, with an empty redirect string.
			util.navigateTo(fragment, fragmentManager, shopping, "");
		}

	}

	/**
	 * Puts the action bar in standard mode with an empty title. It is called only when the drawer
	 * is closed.
	 */
	public void restoreActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.home, menu);
			restoreActionBar();				
		}
		
		// The badge is drawn only for a positive count. onResume invalidates the menu, so this
		// shared static is read again each time the activity returns.
		if(Constants.COUNT_NOTIFICATION>0){
        	// add item number badge to your action item with custom color
			ActionItemBadge.update(this, menu.findItem(R.id.btn_notify), getResources().getDrawable(R.drawable.ic_notification), Constants.ROSA, Constants.COUNT_NOTIFICATION);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) MyApplication.getAppContext()).resetBadgeCount();
		// Makes onCreateOptionsMenu run again after the badge count is reset, so the badge matches
		// the current count.
		HomeActivity.this.invalidateOptionsMenu();
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Shares a fixed promotional text with store links through CompomentUtil.Shared.
		case R.id.action_share:
			CompomentUtil.Shared(HomeActivity.this, "Quer ver as promo\u00e7\u00f5es que est\u00e3o acontecendo no shopping agora? \u00c9 s\u00f3 baixar o APP Exemplo Shopping e aproveitar! \nhttps://play.google.com/store/apps/details?id=com.example.shopping \nhttps://itunes.apple.com/br/app/exemplo-shopping/id0000000000?mt=8", "", ""); 
			break;
		case R.id.btn_search:			
			// Search receives the current Shopping under the "extras" key, the same key
			// HomeActivity reads.
			startActivity(new Intent(HomeActivity.this, SearchActivity.class).putExtra("extras", shopping));
		break;
		case R.id.btn_notify:
			// The notifications screen needs a signed-in user. Without one, a login-required alert
			// is shown instead.
			if(user!=null){
                startActivity(new Intent(this, NotificationActivity.class).putExtra("extras", shopping));
			}else{
				Alert.show(this, false, getString(R.string.login_required),3000);
			}
		break;
		case R.id.btn_spotify:
			// Opens a fixed web link with ACTION_VIEW.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/SPOTIFY_USER_ID?si=SPOTIFY_SHARE_ID")));
		break;
		}
		// Every item, handled or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the fragment held in the fragment field is asked, and only if it implements this
	 * interface.
	 */
	public interface IOnBackPressed {
	    /**
	     * If you return true the back press will not be taken into account, otherwise the activity will act naturally
	     * @return true if your processing has priority if not false
	     */
	    boolean onBackPressed();
	}
	
	public void setOnBackPressedListener(final OnBackPressedListener onBackPressedListener) {
	    this.onBackPressedListener = onBackPressedListener;
	}
	
	@Override
	public void onBackPressed() {
	    // Order: the current fragment first, then the registered listener, then legacyBackPressed.
	    // A true result from the fragment skips the other two.
	    boolean handled = false;
	    if (this.fragment instanceof IOnBackPressed) {
	        handled = ((IOnBackPressed) this.fragment).onBackPressed();
	    }
	    if (!handled) {
	        if (this.onBackPressedListener != null)
	            this.onBackPressedListener.doBack();
	        else this.legacyBackPressed();
	    }
	}
	
	public void legacyBackPressed() {
		// Sends the whole task behind other tasks, so the activity stays alive instead of
		// finishing.
		moveTaskToBack(true);
	}
	
	public void singOutUser(){
		// Sign-out is delegated to NavigationDrawerFragment.doSignOut.
		mNavigationDrawerFragment.doSignOut();
	}	

	
}
