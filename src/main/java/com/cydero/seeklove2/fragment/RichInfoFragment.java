/*
 * Shows one question as a page: a "current/total" counter, the title, one radio button per option
 * with the first pre-selected, and a button. The question JSON travels through the arguments as a
 * string and is parsed again in onCreateView. The button passes this page's index, the action it
 * was created with, and the chosen option's text to the host. The host must implement the listener
 * and decides, based on the action, whether to show the next page or finish.
 */
package com.cydero.seeklove2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.RegisterRichInformationActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一页一个问题: 标题, 选项, 下一步或完成
 */
public class RichInfoFragment extends Fragment {
    private static final String ARG_INDEX = "index";
    private static final String ARG_ACTION = "action";
    private static final String ARG_TOTAL_COUNT = "totalCount";
    private static final String ARG_QUESTION = "question";

    private OnFragmentInteractionListener listener;

    /**
     * The question is stored as its toString() text, because a Bundle cannot hold a JSONObject; it
     * must not be null.
     */
    public static RichInfoFragment newInstance(int index, int action, int totalCount, JSONObject question) {
        RichInfoFragment fragment = new RichInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_ACTION, action);
        args.putInt(ARG_TOTAL_COUNT, totalCount);
        args.putString(ARG_QUESTION, question.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rich_info, container, false);
        final int index = getArguments().getInt(ARG_INDEX);
        final int action = getArguments().getInt(ARG_ACTION);
        final RadioGroup optionGroup = view.findViewById(R.id.rg_options);
        Button actionButton = view.findViewById(R.id.btn_action);

        ((TextView) view.findViewById(R.id.tv_page)).setText((index + 1) + "/" + getArguments().getInt(ARG_TOTAL_COUNT));
        try {
            JSONObject question = new JSONObject(getArguments().getString(ARG_QUESTION));
            ((TextView) view.findViewById(R.id.tv_question)).setText(question.optString("title"));
            // A question with no "options" array throws here. The catch then skips the options and
            // the pre-selection.
            JSONArray options = question.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                RadioButton option = new RadioButton(getContext());
                option.setText(options.getString(i));
                // RadioGroup gives each added button an id. Both check() and
                // getCheckedRadioButtonId() rely on that id.
                optionGroup.addView(option);
            }
            // Pre-checking the first option means a click finds a checked button even if the user
            // never chose one.
            optionGroup.check(optionGroup.getChildAt(0).getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only ACTION_ON_DONE shows "完成"; every other action value shows "下一步".
        actionButton.setText(action == RegisterRichInformationActivity.ACTION_ON_DONE ? "完成" : "下一步");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton checked = optionGroup.findViewById(optionGroup.getCheckedRadioButtonId());
                // The answer is the option's text, not its position, so the host receives the same
                // string the server listed.
                listener.onFragmentInteraction(index, action, checked.getText().toString());
            }
        });
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int index, int action, String answer);
    }
}
