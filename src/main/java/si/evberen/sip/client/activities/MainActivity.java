package si.evberen.sip.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import java.util.List;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.LoginScreenActivity;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.PhonePickerManager;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.fragments.HistoryScreenFragment;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;
import si.evberen.sip.client.session.MySubscriptionSession;

/**
 * The launcher: sends the user to the login screen until an account is registered, then hosts the
 * screens in R.id.fragment_container with the sliding menu in a drawer.
 */
public class MainActivity extends FragmentActivity {

    public static final int LOGIN_REQUEST = 101;
    public static final int CALL_SCREEN_REQUEST = 100;
    public static final int CHOOSE_CONTACT_REQUEST = 103;

    private static FragmentActivity activity;

    private DrawerLayout drawerLayout;

    public static FragmentActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.fragment_container).getParent();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
        }

        if (savedInstanceState == null) {
            if (Engine.getInstance().isRegisteredCollection()) {
                showScreen(HistoryScreenFragment.newInstance());
            } else {
                startActivityForResult(new Intent(this, LoginScreenActivity.class), LOGIN_REQUEST);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EvberenSipClient.isAppVisible = true;
    }

    @Override
    protected void onPause() {
        EvberenSipClient.isAppVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer instance (after a logout) may already have taken the place.
        if (activity == this)
            activity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            toggleSlidingMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case LOGIN_REQUEST:
                if (resultCode == RESULT_OK) {
                    startService(new Intent(this, MainService.class));
                    getSlidingMenu().refresh();
                    showScreen(HistoryScreenFragment.newInstance());
                } else {
                    finish();
                }
                break;
            case CALL_SCREEN_REQUEST:
                // Back from a call: the menu may have been left open by the dialog that placed it.
                drawerLayout.closeDrawer(GravityCompat.START);
                break;
            case CHOOSE_CONTACT_REQUEST:
                if (resultCode == RESULT_OK && data != null) {
                    String number = data.getStringExtra("number");
                    int chatType = data.getIntExtra("chatType", 1);
                    MessagesScreenFragment fragment = MessagesScreenFragment.newInstance(number,
                            EvberenSipClient.resolveDisplayNameByNumber(number), chatType, 0);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, fragment, "messages_screen_fragment");
                    ft.addToBackStack(null);
                    ft.commit();
                    setTitle(getString(chatType == 1 ? R.string.messages_sms_tab : R.string.messages_im_tab));
                }
                break;
            case PhonePickerManager.PICK_PHONE_NUMBER:
                PhonePickerManager.getInstance().onActivityResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the screen in the fragment container and closes the menu.
     */
    public void showScreen(Fragment fragment) {
        getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void toggleSlidingMenu() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else
            drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Publishes offline, unregisters, stops MainService and the engine, and starts over at the login
     * screen.
     */
    public void onLogout() {
        Presence.logout();
        MySubscriptionSession.getInstance().releaseAllSessions();
        Engine.getInstance().sendMultipleUnRegister();
        stopService(new Intent(this, MainService.class));
        Engine.getInstance().stop();

        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        for (Account account : accounts)
            account.setAccountRegistered(false);
        EvberenSipClient.saveAllAccountPreferences(accounts);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private SlidingMenuFragment getSlidingMenu() {
        return (SlidingMenuFragment) getSupportFragmentManager().findFragmentByTag("sliding_menu");
    }
}
