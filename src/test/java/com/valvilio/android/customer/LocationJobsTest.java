package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Choosing where the test happens: centre page (J24), add before a location (J25), book from Home (J26). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationJobsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) return (T) f;
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The list (rvTests) of the shown page of that type. */
    static RecyclerView rows(FragmentActivity activity, Class<? extends Fragment> page) {
        Backend.waitFor(() -> find(activity.getSupportFragmentManager(), page) != null);
        return find(activity.getSupportFragmentManager(), page).getView().findViewById(R.id.rvTests);
    }

    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        Backend.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickRow(RecyclerView rv, int position, int viewId) {
        row(rv, position).findViewById(viewId).performClick();
    }

    static ActivityController<MainActivity> tests() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> true);
        ((BottomNavigationView) main.get().findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_tests);
        return main;
    }

    static ProfileActivity open(Intent intent) {
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** On the centre page: picks the centre at that row and continues. */
    static void pickCentre(ProfileActivity profile, int position) {
        View page = profile.getWindow().getDecorView();
        profile.findViewById(R.id.rbCEC).performClick();
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvTestCenter)).getAdapter().getItemCount() > position);
        clickRow(profile.findViewById(R.id.rvTestCenter), position, R.id.llLocation);
        page.findViewById(R.id.btnContinue).performClick();
    }

    /** A guest adds the first package on the Tests tab, picks centre or home in the sheet, then the first centre. */
    static ActivityController<MainActivity> centreChosenWithFirstPackage() {
        ActivityController<MainActivity> main = tests();
        RecyclerView packages = rows(main.get(), com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        clickRow(packages, 0, R.id.btn_select);
        ProfileActivity profile = chooseCentreInSheet(main.get());
        assertEquals(105, profile.getIntent().getIntExtra("reqAction", 0));
        pickCentre(profile, 0);
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        return main;
    }

    static ProfileActivity chooseCentreInSheet(MainActivity main) {
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("30001") != null);
        main.getSupportFragmentManager().findFragmentByTag("30001").getView().findViewById(R.id.cvBACEC).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    static String homeBar(Activity main) {
        return ((TextView) main.findViewById(R.id.tvHomeLocation)).getText().toString();
    }

    @Test
    public void addBeforeAnyLocationAsksHomeOrCentreThenAdds() {
        MainActivity main = centreChosenWithFirstPackage().get();
        assertEquals("CENTRE\n14, 100 Feet Road, Indiranagar, Bengaluru 560038", homeBar(main));
        assertEquals("1", ((TextView) main.findViewById(R.id.tvCartCount)).getText().toString());
    }

    @Test
    public void centreChosenFromTheHomeBarIsShownThere() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> true);
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        ProfileActivity profile = open(shadowOf(main.get()).getNextStartedActivity());
        pickCentre(profile, 1);
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertEquals("CENTRE\n7, 80 Feet Road, Koramangala, Bengaluru 560034", homeBar(main.get()));
    }

    @Test
    public void bookAppointmentFromHomeOpensTheTestPickerForTheCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.findViewById(R.id.flBookAppointment) != null);
        main.findViewById(R.id.flBookAppointment).performClick();
        ProfileActivity profile = chooseCentreInSheet(main);
        assertEquals(106, profile.getIntent().getIntExtra("reqAction", 0));
        pickCentre(profile, 0);
        Intent[] next = new Intent[1];
        Backend.waitFor(() -> (next[0] = shadowOf(profile).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(OrderActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(20001, next[0].getIntExtra("reqReqFragment", 0));
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, next[0]).setup().get();
        RecyclerView packages = rows(order, com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        assertTrue(texts(order.getWindow().getDecorView()).contains("Basic Health Check"));
    }
}
