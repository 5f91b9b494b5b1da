/*
 * Walks the user through province, city and district lists by stacking AreaFragment instances in
 * one container, then returns the three chosen names to the caller. Each pick arrives in
 * onFragmentInteraction and is stored in selectedAreas by its level. It then opens the next level,
 * or at the district level finishes with RESULT_OK.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.cydero.seeklove2.bean.Area;
import com.cydero.seeklove2.fragment.AreaFragment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AreaSelectActivity extends AppCompatActivity implements AreaFragment.OnFragmentInteractionListener {

    /**
     * Kept so it can be hidden when a province is picked.
     */
    private Fragment rootFragment;
    /**
     * The most recent city-level fragment, which is hidden when a city is picked.
     */
    private Fragment cityFragment;
    /**
     * Keys are provName, cityName and districtName; going back and choosing again overwrites the
     * same key.
     */
    private Map selectedAreas = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        // level 1: province, 2: city, 3: district
        rootFragment = AreaFragment.newInstance("", 1);
        // The root is not put on the back stack, so Home finishes the activity once every added
        // level has been popped.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, rootFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                // Home steps back one level by undoing the last hide/add transaction.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                break;
        }
        return true;
    }

    @Override
    public void onFragmentInteraction(Area area) {
        if (area != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment;
            switch (area.getLevel()) {
                case 1:
                    selectedAreas.put("provName", area.getAreaName());
                    // Hiding and adding instead of replacing keeps the province list alive, and
                    // popping the back stack reverses both steps to show it again.
                    ft.hide(rootFragment);
                    fragment = AreaFragment.newInstance(area.getAreaName(), 2);
                    ft.add(R.id.content, fragment).addToBackStack(null).commit();
                    cityFragment = fragment;
                    break;
                case 2:
                    selectedAreas.put("cityName", area.getAreaName());
                    ft.hide(cityFragment);
                    fragment = AreaFragment.newInstance(area.getAreaName(), 3);
                    ft.add(R.id.content, fragment).addToBackStack(null).commit();
                    break;
                case 3:
                    selectedAreas.put("districtName", area.getAreaName());
                    Intent data = new Intent();
                    // HashMap is Serializable, so the caller receives e.g. {provName: P, cityName:
                    // C, districtName: D} under "addressInfo".
                    data.putExtra("addressInfo", (Serializable) selectedAreas);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
