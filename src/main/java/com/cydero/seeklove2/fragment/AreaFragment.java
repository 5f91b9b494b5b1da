/*
 * Shows one level of the area tree as a plain text list and reports a tap back to the host
 * activity as an Area. Each instance reads the whole area.json asset in onCreate and lists the
 * names stored under its parent name. Any item picked from that list gets the level passed to
 * newInstance. The host must implement OnFragmentInteractionListener. AreaSelectActivityTest shows
 * the host stacking these lists: province, then city, then district.
 */
package com.cydero.seeklove2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cydero.seeklove2.bean.Area;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 列出parentName下一级的地区 (assets/area.json: 上级名称 -> 下级名称, 省份的上级为"")
 */
public class AreaFragment extends ListFragment {
    private static final String ARG_PARENT_NAME = "parentName";
    private static final String ARG_LEVEL = "level";

    private OnFragmentInteractionListener listener;

    /**
     * The arguments go in a Bundle so they survive when the system recreates the fragment.
     */
    public static AreaFragment newInstance(String parentName, int level) {
        AreaFragment fragment = new AreaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_NAME, parentName);
        args.putInt(ARG_LEVEL, level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails at attach time if the host activity does not implement the listener.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        try (InputStream in = getContext().getAssets().open("area.json")) {
            // With the delimiter \A, Scanner returns the whole stream as a single token. An empty
            // file makes next() throw, and the catch below then leaves the list empty.
            JSONObject areas = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // A parent name missing from the asset gives null here, so the loop adds nothing and
            // an empty list is shown.
            JSONArray children = areas.optJSONArray(getArguments().getString(ARG_PARENT_NAME));
            for (int i = 0; children != null && i < children.length(); i++) {
                names.add(children.getString(i));
            }
        } catch (Exception e) {
            // Any read or JSON failure is only logged, and the list is still built from whatever
            // names were gathered.
            e.printStackTrace();
        }
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped row's text becomes the area name, paired with this list's level.
        listener.onFragmentInteraction(new Area((String) l.getItemAtPosition(position), getArguments().getInt(ARG_LEVEL)));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Area area);
    }
}
