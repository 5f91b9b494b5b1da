/*
 * Walks a new user through up to four registration questions, passed in as a JSON string extra,
 * one RichInfoFragment page at a time, and then submits the answers. onCreate puts the questions
 * in order and builds the first page. onFragmentInteraction stores each answer, then either
 * creates or reshows the next page, or submits on the last page. currentIndex, fragments and
 * answers are shared state: pages are built lazily and kept, so stepping back and forward hides
 * and shows existing pages. Skipping, or a successful submit, opens the main page and finishes
 * this one.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cj.xinhai.show.pay.util.UmengUtil;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.fragment.RichInfoFragment;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRichInformationActivity extends AppCompatActivity implements View.OnClickListener, RichInfoFragment.OnFragmentInteractionListener {
    /**
     * Action codes handed to each page and reported back through onFragmentInteraction:
     * ACTION_ON_NEXT moves forward and ACTION_ON_DONE submits.
     */
    public static int ACTION_ON_NEXT = -1;
    public static int ACTION_ON_DONE = 1;

    /**
     * Pages built so far, indexed like questions; it grows only when the user moves past the last
     * page that has been built.
     */
    private List<Fragment> fragments;
    private List<JSONObject> questions;
    /**
     * Each question's place in the fixed order (0 purpose to 3 hope_place), under which its answer
     * is kept for submitAnswers.
     */
    private List<Integer> answerSlots;
    /**
     * Answers keyed by slot 0 to 3, which submitAnswers reads back.
     */
    private SparseArray<String> answers;

    /**
     * Index of the page being shown, used for both fragments and questions.
     */
    private int currentIndex = 0;
    /**
     * Holds 4 only until onCreate replaces it with the number of questions found, before the first
     * fragment is built.
     */
    private int totalCount = 4;

    private ImageView backImage;
    private TextView ignoreText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rich_info);

        backImage = findViewById(R.id.img_back);
        ignoreText = findViewById(R.id.tv_ignore);

        backImage.setOnClickListener(this);
        ignoreText.setOnClickListener(this);

        fragments = new ArrayList<>();
        questions = new ArrayList<>();
        answerSlots = new ArrayList<>();
        answers = new SparseArray<>();

        // 从传过来的Intent里获取问题
        Intent intent = getIntent();
        if (intent != null) {
            String strQuestions = intent.getStringExtra("questions");
            if (strQuestions != null) {
                try {
                    JSONObject jsonQuestions = new JSONObject(strQuestions);
                    JSONObject jsonPurpose = jsonQuestions.optJSONObject("purpose");
                    JSONObject jsonIdea = jsonQuestions.optJSONObject("idea");
                    JSONObject jsonHope = jsonQuestions.optJSONObject("hope");
                    JSONObject jsonHopePlace = jsonQuestions.optJSONObject("hope_place");

                    // Fixed order: purpose, idea, hope, hope_place, with absent keys left out.
                    // Answers are stored under each question's slot in this order, and
                    // submitAnswers maps slots 0 to 3 onto these keys.
                    if (jsonPurpose != null) {
                        questions.add(jsonPurpose);
                        answerSlots.add(0);
                    }
                    if (jsonIdea != null) {
                        questions.add(jsonIdea);
                        answerSlots.add(1);
                    }
                    if (jsonHope != null) {
                        questions.add(jsonHope);
                        answerSlots.add(2);
                    }
                    if (jsonHopePlace != null) {
                        questions.add(jsonHopePlace);
                        answerSlots.add(3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // 构造Fragment
        totalCount = questions.size();
        // With one question the first page already carries DONE, and with more it carries NEXT.
        // For example, only purpose and hope gives totalCount 2, with page 0 on NEXT and page 1 on
        // DONE. questions.get(0) needs at least one question.
        RichInfoFragment fragment = RichInfoFragment.newInstance(currentIndex, totalCount > 1 ? ACTION_ON_NEXT : ACTION_ON_DONE, totalCount, questions.get(0));
        // The first page replaces the container's content and is not put on the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        fragments.add(fragment);

        // 统计
        UmengUtil.onEventTimes(LokApp.getInstance(), "RegisterRichInformationActivity_init", "问题页初始化");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item pops the fragment back stack, which holds the later pages, and finishes
        // the activity once that stack is empty.
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                break;
        }

        return true;
    }

    @Override
    public void onFragmentInteraction(int index, int action, String answer) {
        // Answers are keyed by slot, so answering a page again overwrites its earlier answer.
        answers.put(answerSlots.get(index), answer);

        // Moving on hides the current page. If the next page was built earlier (after stepping
        // back), it is shown again; otherwise a new page is added on the back stack, with DONE
        // only for the last question. Example with three questions: NEXT from page 0 builds page 1
        // with NEXT, and NEXT from page 1 builds page 2 with DONE.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (action == ACTION_ON_NEXT) {
            fragmentTransaction.hide(fragments.get(currentIndex));
            currentIndex++;

            if (currentIndex < fragments.size()) {
                fragmentTransaction.show(fragments.get(currentIndex));
                fragmentTransaction.commit();
            } else {
                if (currentIndex < totalCount - 1) { // Next
                    RichInfoFragment fragment = RichInfoFragment.newInstance(currentIndex, ACTION_ON_NEXT, totalCount, questions.get(currentIndex));
                    fragments.add(fragment);
                    fragmentTransaction.add(R.id.content, fragment).addToBackStack(null).commit();
                } else { // Done
                    RichInfoFragment fragment = RichInfoFragment.newInstance(currentIndex, ACTION_ON_DONE, totalCount, questions.get(currentIndex));
                    fragments.add(fragment);
                    fragmentTransaction.add(R.id.content, fragment).addToBackStack(null).commit();
                }
            }
        } else if (action == ACTION_ON_DONE) { // 提交信息
            submitAnswers();
        }
    }

    /**
     * 提交答案
     */
    private void submitAnswers() {
        // Each slot's answer is sent under its fixed key; a slot whose question was absent or
        // never answered gives null from the SparseArray.
        final AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        params.put("purpose", answers.get(0)); //目的
        params.put("idea", answers.get(1)); //理念
        params.put("hope", answers.get(2)); //条件 希望
        params.put("hope_place", answers.get(3)); //活动地点 希望的相见的地点

        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/question.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean b, Object o) {
                // 处理提交结果
                if (!b) {
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(RegisterRichInformationActivity.this, "网络连接不可用");
                } else {
                    if (((JSONObject) o).optInt("code") != 200) {
                        ApplicationUtil.dismissLoadingDialog();
                        ApplicationUtil.showToast(RegisterRichInformationActivity.this, ((JSONObject) o).optString("desc", "服务器君开小差啦"));
                        return;
                    }

                    JSONObject data = ((JSONObject) o).optJSONObject("data");
                    if (data != null) {
                        // A missing result reads as -1, so only an explicit 1 counts as success.
                        int result = data.optInt("result", -1); //提交结果: 1成功
                        if (result == 1) {
                            ApplicationUtil.showToast(RegisterRichInformationActivity.this, "提交成功，正在为您匹配符合的对象...");

                            // 稍等片刻后进入主界面
                            ignoreText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationUtil.dismissLoadingDialog();
                                    navigateToMain();
                                }
                            }, 2500);
                        } else {
                            ApplicationUtil.dismissLoadingDialog();
                            ApplicationUtil.showToast(RegisterRichInformationActivity.this, "提交失败，请重新提交");
                        }
                    } else {
                        // A reply without data only dismisses the dialog and keeps the current
                        // page open.
                        ApplicationUtil.dismissLoadingDialog();
                    }
                }
            }
        });
    }

    /**
     * 跳转到主界面
     */
    private void navigateToMain() {
        UmengUtil.onEventTimes(LokApp.getInstance(), "RegisterRichInformationActivity2MainActivity", "问题页跳转到主页");
        ApplicationUtil.jumpToActivity(this, MainActivity.class, null); // 跳转到主界面
        // Finishing after the jump removes the question page, so back from the main page does not
        // return to it.
        finish();//结束问题页
    }

    /**
     * 显示前一个Fragment
     */
    private void showPreviousFragment() {
        // On the first page nothing happens; otherwise the current page is hidden and the previous
        // one shown, without touching the back stack.
        if (currentIndex != 0) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // 隐藏当前
            fragmentTransaction.hide(fragments.get(currentIndex));
            // 显示前一个
            currentIndex--;
            fragmentTransaction.show(fragments.get(currentIndex));
            // 提交改变
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                showPreviousFragment();
                break;
            // Skipping opens the main page without submitting any of the answers given so far.
            case R.id.tv_ignore:
                // 直接跳转到主界面
                navigateToMain();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling, so on the first page it does nothing and the
        // activity stays open.
        showPreviousFragment(); //显示前一个页面
    }
}
