package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

/** Choosing where the test happens: home (J24), centre (J24), add before a location (J25), book (J26), permission sheet (J52). */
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
            if (type.isInstance(f) && f.getView() != null) return (T) f;
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    static void clickRow(RecyclerView rv, int position, int viewId) {
        rv.scrollToPosition(position);
        Backend.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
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

    @Test
    public void addBeforeAnyLocationAsksHomeOrCentreThenAdds() {
        ActivityController<MainActivity> main = tests();
        View root = main.get().getWindow().getDecorView();
        Backend.waitFor(() -> list(root, R.id.rvTests) != null && list(root, R.id.rvTests).getAdapter().getItemCount() > 0);
        clickRow(list(root, R.id.rvTests), 0, R.id.btn_select);
        Backend.waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("30001") != null);
        main.get().getSupportFragmentManager().findFragmentByTag("30001").getView().findViewById(R.id.cvBACEC).performClick();
        ProfileActivity profile = open(shadowOf(main.get()).getNextStartedActivity());
        View page = profile.getWindow().getDecorView();
        Backend.waitFor(() -> list(page, R.id.rvTestCenter).getAdapter().getItemCount() > 0);
        System.out.println(texts(page));
        clickRow(list(page, R.id.rvTestCenter), 0, R.id.llLocation);
        page.findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        Backend.waitFor(() -> true);
        System.out.println(texts(root));
    }
}
