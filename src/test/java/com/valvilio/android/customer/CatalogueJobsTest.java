package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvilio.android.customer.home.view.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Catalogue jobs: browse (J18), test and package sheets (J20, J21), cart add/remove (J22), search (J23). */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    static List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void browse() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> true);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_tests);
        Backend.waitFor(() -> texts(main.getWindow().getDecorView(), new ArrayList<>()).contains("Basic Health Check"));
        System.out.println(texts(main.getWindow().getDecorView(), new ArrayList<>()));
    }
}
