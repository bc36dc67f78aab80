/*
 * Runs the app after login: it builds the drawer from UserInfo.appPages and keeps one screen at a
 * time in main_fragment_layout. Screens come from two paths. setFragment maps an AppState to a
 * screen, and openPage maps a server page to a screen or another activity; both end in showScreen,
 * which clears the back stack before replacing the screen. The static instance lets other code
 * call setAppState, which does nothing when no activity exists. A state asked for after the
 * fragment state was saved is parked in GlobalData.changeAppState and replayed in onResume.
 */
package cards.baranka.presentation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import cards.baranka.R;
import cards.baranka.data.GlobalData;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.dataModels.ApiResponseGetAppPages;
import cards.baranka.data.local.AppPage;
import cards.baranka.data.local.UserInfo;
import cards.baranka.data.server.TaxiApi;
import cards.baranka.presentation.screens.AboutScreen;
import cards.baranka.presentation.screens.BrandWebViewScreen;
import cards.baranka.presentation.screens.CommentaryScreen;
import cards.baranka.presentation.screens.ContactsWebViewScreen;
import cards.baranka.presentation.screens.ExternalLinkScreen;
import cards.baranka.presentation.screens.MoneyErrorScreen;
import cards.baranka.presentation.screens.MoneyGetScreen;
import cards.baranka.presentation.screens.MoneyLoaderScreen;
import cards.baranka.presentation.screens.MoneyResultScreen;
import cards.baranka.presentation.screens.MoneyTakeScreen;
import cards.baranka.presentation.screens.NewsScreen;
import cards.baranka.presentation.screens.OutOfBarankaScreen;
import cards.baranka.presentation.screens.RequisitesScreenNew;
import cards.baranka.presentation.screens.RulesScreen;
import cards.baranka.presentation.screens.StartScreen;
import cards.baranka.presentation.screens.WebBannerScreen;
import cards.baranka.presentation.screens.main.MainScreen;
import cards.baranka.presentation.screens.referral.ReferralBonusesScreen;
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity;
import cards.baranka.presentation.utils.AppState;

/**
 * The app after login: a drawer with the pages of UserInfo.appPages and one screen at a time in
 * main_fragment_layout.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this object, so a
     * newer MainActivity created before the old one is destroyed keeps its reference.
     */
    private static MainActivity instance;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView navName;
    private TextView navId;

    /**
     * Server pages that got a drawer item, in menu order; each item's id is its index here, which
     * onNavItemSelected uses to find the page again.
     */
    private final List<ApiResponseGetAppPages.Page> menuPages = new ArrayList<>();
    /**
     * Card whose money screen opens for AppState.In; setFragment hands it to MoneyGetScreen.
     */
    private String selectedCardId = "";
    /**
     * Replaced each time AppState.Main is shown; other screens do not reset it, so it holds the
     * last MainScreen created.
     */
    private MainScreen mainScreen;
    /**
     * Screen last put in by showScreen, or found in the container after recreation; onBackPressed
     * picks its action by this screen's type.
     */
    private Fragment currentScreen;

    public static MainActivity getInstance() {
        return instance;
    }

    public static void setAppState(AppState state) {
        if (instance != null) {
            instance.setFragment(state);
        }
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setSelectedCardId(String id) {
        selectedCardId = id;
    }

    public MainScreen getMainScreen() {
        return mainScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Name and phone views live in the first drawer header; StartScreen also gets them through
        // setParams.
        View header = navigationView.getHeaderView(0);
        navName = header.findViewById(R.id.nav_name);
        navId = header.findViewById(R.id.nav_id);
        fillNavHeader();
        // Must run before the start screen is shown, because startWorkPage reads menuPages.
        fillNavMenu();
        navigationView.setNavigationItemSelectedListener(this::onNavItemSelected);

        // AboutScreen sets its text in show(), which needs its view.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered non-recursively, so only fragments of this activity's own manager reach
            // this callback.
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle s) {
                if (f instanceof AboutScreen) {
                    ((AboutScreen) f).show();
                }
            }
        }, false);

        // On first creation the start screen is shown; after recreation the fragment manager has
        // restored the screen itself, so only the reference is recovered.
        if (savedInstanceState == null) {
            setFragment(AppState.Start);
        } else {
            currentScreen = getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows a state that setFragment could not show while the state was saved; setFragment
        // then clears the field.
        AppState state = GlobalData.changeAppState;
        if (state != null) {
            setFragment(state);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void openNavDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setFragment(AppState state) {
        setFragment(state, null);
    }

    public void setFragment(AppState state, String url) {
        // popBackStackImmediate in showScreen throws once the state is saved, so the request is
        // stored for onResume instead; a later request overwrites an earlier one.
        if (getSupportFragmentManager().isStateSaved()) {
            // Applied in onResume.
            GlobalData.changeAppState = state;
            return;
        }
        // Cleared so onResume does not show the same state again.
        GlobalData.changeAppState = null;
        switch (state) {
            case Main:
                mainScreen = new MainScreen();
                showScreen(mainScreen);
                break;
            case In:
                // Gets the activity, its loader, result and error screens, and the selected card
                // before it is shown.
                MoneyGetScreen moneyGetScreen = new MoneyGetScreen();
                moneyGetScreen.setMainActivity(this);
                moneyGetScreen.setScreens(new MoneyLoaderScreen(), new MoneyResultScreen(), new MoneyErrorScreen());
                moneyGetScreen.setCardId(selectedCardId);
                showScreen(moneyGetScreen);
                break;
            case Out:
                showScreen(new MoneyTakeScreen());
                break;
            case Webbanner:
                showScreen(WebBannerScreen.Companion.instance(url));
                break;
            // Start and every state without its own case lead here; "startWork" is passed only
            // when startWorkPage holds.
            default:
                StartScreen startScreen = new StartScreen();
                startScreen.setParams(navName, navId, navigationView.getMenu(), startWorkPage() ? "startWork" : null);
                showScreen(startScreen);
                break;
        }
    }

    /**
     * Puts the screen alone into main_fragment_layout; screens pushed over the last one are dropped.
     */
    private void showScreen(Fragment screen) {
        FragmentManager fm = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new screen replaces
        // the base screen.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        currentScreen = screen;
        fm.beginTransaction()
                .replace(R.id.main_fragment_layout, screen)
                .commitAllowingStateLoss();
        // Closes the drawer so a screen chosen from the menu is not left covered.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private boolean startWorkPage() {
        // Needs both client info and a START_WORK page in the drawer; without client info the menu
        // is not checked.
        return UserInfo.INSTANCE.getClientInfo() != null && hasPage(AppPage.START_WORK);
    }

    private boolean hasPage(AppPage appPage) {
        for (ApiResponseGetAppPages.Page page : menuPages) {
            // Calling equals on the AppPage's type means a page with a null type never matches.
            if (appPage.getType().equals(page.getType())) {
                return true;
            }
        }
        return false;
    }

    private void fillNavHeader() {
        ApiResponseClientInfo.ClientInfo clientInfo = UserInfo.INSTANCE.getClientInfo();
        navName.setText(clientInfo != null ? clientInfo.getName() : "");
        navId.setText(UserInfo.INSTANCE.getPhone());
    }

    private void fillNavMenu() {
        Menu menu = navigationView.getMenu();
        menu.clear();
        menuPages.clear();
        // With no pages, or a null page list, the drawer holds only About, Rules and Logout.
        ApiResponseGetAppPages.Pages pages = UserInfo.INSTANCE.getAppPages();
        if (pages != null && pages.getPages() != null) {
            for (ApiResponseGetAppPages.Page page : pages.getPages()) {
                // A type that matches no AppPage other than NONE gets no item and no place in
                // menuPages.
                AppPage appPage = pageOfType(page.getType());
                if (appPage == AppPage.NONE) {
                    continue;
                }
                // The server's title is used first, and getLastTitle only when it is null.
                String title = page.getTitle() != null ? page.getTitle() : appPage.getLastTitle();
                // The id and the order both take the index the page is about to get: the third
                // kept page gets id 2 and order 2.
                menu.add(Menu.NONE, menuPages.size(), menuPages.size(), title);
                menuPages.add(page);
            }
        }
        // Fixed items follow the server pages: with four pages, About is at order 4, Rules at 5
        // and Logout at 6.
        menu.add(Menu.NONE, R.id.nav_about, menuPages.size(), R.string.menu_about);
        menu.add(Menu.NONE, R.id.nav_rules, menuPages.size() + 1, R.string.menu_rules);
        menu.add(Menu.NONE, R.id.nav_logout, menuPages.size() + 2, R.string.menu_logout);
    }

    private static AppPage pageOfType(String type) {
        // Returns the first match in declaration order; a null type matches nothing and gives
        // NONE.
        for (AppPage appPage : AppPage.values()) {
            if (appPage != AppPage.NONE && appPage.getType().equals(type)) {
                return appPage;
            }
        }
        return AppPage.NONE;
    }

    private boolean onNavItemSelected(MenuItem item) {
        // The fixed ids are checked before the range test that maps indexes to menuPages.
        int id = item.getItemId();
        if (id == R.id.nav_about) {
            showScreen(new AboutScreen());
        } else if (id == R.id.nav_rules) {
            showScreen(new RulesScreen());
        } else if (id == R.id.nav_logout) {
            // Logout calls TaxiApi.userLogout, then shows OutOfBarankaScreen in place of the
            // current screen.
            TaxiApi.userLogout();
            showScreen(new OutOfBarankaScreen());
        } else if (id >= 0 && id < menuPages.size()) {
            openPage(menuPages.get(id));
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the screen or activity that serves the page's type.
     */
    public void openPage(ApiResponseGetAppPages.Page page) {
        // URL data is built only when the page's data has a URL, and it carries that data's type
        // along.
        ApiResponseGetAppPages.Data data = page.getData();
        AppPage.Data urlData = data != null && data.getUrl() != null
                ? new AppPage.Data.UrlData(data.getUrl(), data.getType()) : null;
        // The lookup takes the page's type together with its analytics id, URL data and title; the
        // web screens below receive its result.
        AppPage appPage = AppPage.Companion.getAppPageByType(page.getType(), page.getAnalyticsId(), urlData, page.getTitle());
        switch (appPage) {
            // DASHBOARD and BALANCES go through setFragment, so the saved-state deferral applies
            // to them; other cases call showScreen or startActivity directly.
            case DASHBOARD:
                setFragment(AppState.Start);
                break;
            case BALANCES:
                setFragment(AppState.Main);
                break;
            case CASHBOX:
                startActivity(new Intent(this, OnlineCashActivity.class));
                break;
            case WITHDRAWALS:
                startActivity(new Intent(this, ClientTicketsActivity.class));
                break;
            case REQUISITES:
                showScreen(new RequisitesScreenNew());
                break;
            case REFERAL_BONUSES:
                showScreen(ReferralBonusesScreen.Companion.newInstance());
                break;
            case REFER_FRIEND:
                startActivity(new Intent(this, ReferralActivity.class));
                break;
            case START_WORK:
                ApiResponseClientInfo.ClientInfo clientInfo = UserInfo.INSTANCE.getClientInfo();
                // With no client info the extra is null, and ReferalActivity then loads an empty
                // string.
                Intent intent = new Intent(this, ReferalActivity.class);
                intent.putExtra(ReferalActivity.LOADING_URL, clientInfo != null ? clientInfo.getStartUrl() : null);
                startActivity(intent);
                break;
            case NEWS:
                showScreen(new NewsScreen());
                break;
            case CONTACTS:
                showScreen(ContactsWebViewScreen.Companion.instance(appPage));
                break;
            case BRAND_CUSTOM_MENU_PAGE:
                showScreen(BrandWebViewScreen.Companion.instance(appPage));
                break;
            case EXTERNAL_LINK:
            case LOAN:
            case DISCOUNT:
            case PROMO_INTERNAL:
                showScreen(ExternalLinkScreen.Companion.instance(appPage));
                break;
            // Types without a case, NONE among them, do nothing.
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Checks run in this order, so an open drawer always takes Back first.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout) instanceof CommentaryScreen) {
            super.onBackPressed();
        } else if (currentScreen instanceof OutOfBarankaScreen) {
            // Logged out: Back leaves as the screen's close button does.
            findViewById(R.id.out_of_baranka_button_close).performClick();
        } else if (currentScreen instanceof MoneyGetScreen) {
            // The money screen handles Back itself; only when backPressed returns true does the
            // activity switch, to Main when GlobalData.lastAppState is Main and otherwise to
            // Start.
            if (((MoneyGetScreen) currentScreen).backPressed()) {
                setFragment(GlobalData.lastAppState == AppState.Main ? AppState.Main : AppState.Start);
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (!(currentScreen instanceof StartScreen)) {
            setFragment(AppState.Start);
        } else {
            super.onBackPressed();
        }
    }
}
