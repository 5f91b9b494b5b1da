/*
 * Runs RegisterRichInformationActivity under Robolectric, one question page at a time, against the
 * HTTP server that TestServer starts. Each test calls open(), which clears the AppUser singleton,
 * logs in a user with its own uid and starts the activity with the questions from
 * stubs/server/questions.json, cut down to the named keys if any are given. page() drains the main
 * looper and returns the one fragment that is not hidden, and answer() picks a radio option on it
 * and presses the action button. The tests then wait with TestServer.await for the toast that
 * follows the server's reply, and check where the activity went.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterRichInformationActivityTest {

    /**
     * StandInServer.start does nothing once a server is running, so the tests share its in-memory
     * users; each test therefore uses its own uid (31, 32, 33).
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** Started as the perfect-information page starts it, with the server's questions, or only those named. */
    private static RegisterRichInformationActivity open(int uid, String... only) throws Exception {
        // The singleton is cleared before parseUser, so AppUser is built for this test's
        // application rather than for a previous test's.
        TestServer.resetAppUser();
        // A minimal user with only an id and an empty ext, in the same msg shape that
        // StandInServer's perfectInfo reply uses.
        AppUser.getInstance().parseUser(new JSONObject("{\"msg\":{\"id\":" + uid + ",\"ext\":{}}}"));
        JSONObject questions = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/questions.json")), StandardCharsets.UTF_8));
        if (only.length > 0) {
            // The org.json copy constructor keeps only the named keys, so open(33, "hope_place")
            // leaves one question and the page counter reads 1/1.
            questions = new JSONObject(questions, only);
        }
        Intent intent = new Intent(LokApp.getInstance(), RegisterRichInformationActivity.class).putExtra("questions", questions.toString());
        // setup() takes the activity through create, start and resume, so the first page exists
        // before the test reads it.
        return Robolectric.buildActivity(RegisterRichInformationActivity.class, intent).setup().get();
    }

    /** The question page on show. */
    private static View page(RegisterRichInformationActivity activity) {
        // The looper is idled first, so fragment changes posted by the last click are committed
        // before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                // Fails if two pages are visible at once; the method returns null if none is.
                assertNull("one page at a time", shown);
                shown = fragment.getView();
            }
        }
        return shown;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Chooses the option at position and presses Next or Done. */
    private static void answer(RegisterRichInformationActivity activity, int position) {
        View page = page(activity);
        RadioGroup options = page.findViewById(R.id.rg_options);
        // The option is checked by the child view's id, so position indexes the RadioGroup's
        // children: 0 is the first option.
        options.check(options.getChildAt(position).getId());
        page.findViewById(R.id.btn_action).performClick();
    }

    @Test
    public void answersAreSentOnDoneThenMainOpens() throws Exception {
        RegisterRichInformationActivity activity = open(31);
        // The "/4" follows from the four questions in questions.json.
        assertEquals("1/4", text(page(activity), R.id.tv_page));
        assertEquals("您的交友目的是？", text(page(activity), R.id.tv_question));
        answer(activity, 2);
        answer(activity, 0);
        assertEquals("3/4", text(page(activity), R.id.tv_page));
        answer(activity, 1);
        assertEquals("第一次见面希望在哪里？", text(page(activity), R.id.tv_question));
        assertEquals("完成", text(page(activity), R.id.btn_action));
        answer(activity, 1);

        // The toast appears only after the server has answered the submission, which arrives
        // asynchronously on the main looper.
        TestServer.await(() -> "提交成功，正在为您匹配符合的对象...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The activity is still open when the toast shows; moving the looper clock forward 2500 ms
        // runs its delayed finish and the start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the server has the answers: it asks this user no more questions
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", "31");
        JSONObject[] user = new JSONObject[1];
        // StandInServer sends an empty questions object once it holds a purpose for the uid, so a
        // length of 0 shows that the answers were stored under 31.
        AppAsyncHttpHelper.httpsPost("/app/user/perfectInfo.php", params, (b, o) -> user[0] = (JSONObject) o);
        TestServer.await(() -> user[0] != null);
        assertEquals(0, user[0].getJSONObject("data").getJSONObject("questions").length());
    }

    @Test
    public void backShowsThePreviousQuestionAndSkipOpensMainWithoutSending() throws Exception {
        RegisterRichInformationActivity activity = open(32);
        // Two answers put page 3/4 on screen; img_back returns to 2/4, and each back press then
        // steps back one page.
        answer(activity, 0);
        answer(activity, 0);
        activity.findViewById(R.id.img_back).performClick();
        assertEquals("2/4", text(page(activity), R.id.tv_page));
        activity.onBackPressed();
        assertEquals("1/4", text(page(activity), R.id.tv_page));
        // A back press on the first page leaves it on 1/4.
        activity.onBackPressed();
        assertEquals("1/4", text(page(activity), R.id.tv_page));
        answer(activity, 0);
        assertEquals("2/4", text(page(activity), R.id.tv_page));

        // Skipping finishes the activity and opens MainActivity, and getLatestDialog is null, so
        // no progress dialog was opened for a submission.
        activity.findViewById(R.id.tv_ignore).performClick();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneQuestionIsAnsweredUnderItsKeyAndARefusalClosesTheDialog() throws Exception {
        RegisterRichInformationActivity activity = open(33, "hope_place");
        assertEquals("1/1", text(page(activity), R.id.tv_page));
        assertEquals("完成", text(page(activity), R.id.btn_action));

        // answerWith puts a fixed server on the same port. Its reply carries code 200 but result
        // 0, which the activity treats as a refusal, and it collects the request bodies in sent.
        List<String> sent = TestServer.answerWith("{\"code\":200,\"data\":{\"result\":0}}");
        try {
            answer(activity, 1);
            TestServer.await(() -> "提交失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.isFinishing());
            // The bodies are URL-decoded, so the option text matches as written; purpose is absent
            // because open() kept only hope_place.
            assertTrue(sent.get(0), sent.get(0).contains("hope_place=公园"));
            assertFalse(sent.get(0), sent.get(0).contains("purpose"));
        } finally {
            // start() stops the fixed server and starts StandInServer again, with a new, empty
            // user map.
            TestServer.start();
        }
    }
}
