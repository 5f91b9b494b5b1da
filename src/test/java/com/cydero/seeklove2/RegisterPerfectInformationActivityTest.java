/*
 * Tests the profile-completion page against the local test server: album and camera photos that
 * are cropped and uploaded, fields picked from the server config, the outcomes of submit, and both
 * back buttons. Each test first resets AppUser and waits for the "job" config, because LokApp
 * fetches the config asynchronously and the pickers would otherwise be empty. Tests that change
 * the server's answers or stop it start it again in a finally block, so later tests see the normal
 * server.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterPerfectInformationActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any LokApp config request has to be answered.
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        TestServer.resetAppUser();
        // await polls until the condition holds, here until the config fetched at startup has
        // arrived.
        TestServer.await(() -> LokApp.getInstance().getUserConfigManager().getConfigArray("job").length > 0);
    }

    /** A user from the earlier registration steps; sex 1 reads the "man" limit flag, 0 the "woman" one. */
    private static RegisterPerfectInformationActivity open(int uid, int sex) throws Exception {
        // The user is parsed, saved and marked logged in before the page is built, so the page
        // starts with this uid and sex.
        AppUser.getInstance().parseUser(new JSONObject("{\"msg\":{\"id\":" + uid + ",\"sex\":" + sex + ",\"ext\":{}}}"));
        AppUser.getInstance().saveUser();
        AppUser.getInstance().setLogin(true);
        return Robolectric.setupActivity(RegisterPerfectInformationActivity.class);
    }

    private static void clickDialogItem(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    private static String pick(Activity activity, int labelId, int position) {
        TextView label = activity.findViewById(labelId);
        // Tapping the label opens its picker. The returned text is whatever PickerDialog wrote
        // into the label.
        label.performClick();
        clickDialogItem(position);
        return label.getText().toString();
    }

    /** Picks the second entry of every field. */
    private static void pickFields(Activity activity) {
        pick(activity, R.id.tv_career_text, 1);
        pick(activity, R.id.tv_degree_text, 1);
        pick(activity, R.id.tv_earning_text, 1);
        pick(activity, R.id.tv_height_text, 1);
        pick(activity, R.id.tv_married_text, 1);
    }

    /** Photo → 相册 → crop, whose output file gets the given bytes; returns the crop request. */
    private static Intent cropFromAlbum(Activity activity, byte[] cropped) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.img_photo).performClick();
        // Row 1 of the photo dialog opens the album; row 0 opens the camera.
        clickDialogItem(1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album's reply carries a content Uri, and the page must answer it by starting a crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked for 600 pixels of output width.
        assertEquals(600, crop.getIntExtra("outputX", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop app runs, so the test writes the crop's output file itself before reporting
        // success.
        Files.write(new File(output.getPath()).toPath(), cropped);
        // The reply has no data, so the page must read the output file named in its own request.
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        return crop;
    }

    @Test
    public void albumPhotoIsCroppedUploadedSavedAndShown() throws Exception {
        RegisterPerfectInformationActivity activity = open(21, 1);
        ImageView photo = activity.findViewById(R.id.img_photo);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 600 by 600 JPEG, matching the requested crop size.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Intent crop = cropFromAlbum(activity, jpeg.toByteArray());

        // The avatar is drawn as a round bitmap only after the upload succeeds and ImageHelper
        // downloads the new URL.
        TestServer.await(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
        // loadUser reads the stored user, so the new URL has been saved, not just set in memory;
        // the path begins with the uid.
        String url = AppUser.getInstance().loadUser().getAvatarUrl();
        assertTrue(url, url.startsWith(activity.getString(R.string.server_url) + "/uploads/21_"));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // After the upload the crop output file is deleted.
        TestServer.await(() -> !new File(output.getPath()).exists());
    }

    @Test
    public void emptyCropIsRefusedByTheServer() throws Exception {
        RegisterPerfectInformationActivity activity = open(22, 1);
        // Zero bytes make the server refuse the upload: a failure toast appears and the avatar URL
        // stays empty.
        cropFromAlbum(activity, new byte[0]);
        TestServer.await(() -> "上传头像失败，请重新上传".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppUser.getInstance().getUser().getAvatarUrl());
    }

    /** The device's media scanner, which a camera intent with a file Uri asks for under a target below 30. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void cameraOpensOnceGrantedAndItsPhotoIsCropped() throws Exception {
        // Registered under MediaStore.AUTHORITY so resolver calls to the media store reach
        // MediaScanner.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        // Makes ApplicationUtil.hasSDCard() report true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RegisterPerfectInformationActivity activity = open(23, 1);
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.img_photo).performClick();
        clickDialogItem(0);
        // Choosing the camera only asks for permission, with request code 2; no capture is started
        // yet.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the grant is made and delivered by
        // hand.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture request uses code 16, and its reply is what starts the crop.
        assertEquals(16, camera.requestCode);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(photo, crop.getData());
        // The crop reads and writes the captured photo's own file Uri.
        assertEquals(photo, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void fieldsArePickedFromTheServerConfig() throws Exception {
        RegisterPerfectInformationActivity activity = open(24, 1);
        // Labels come in server order, so the second entries are 工程师, 大专 and 3000-5000元.
        assertEquals("工程师", pick(activity, R.id.tv_career_text, 1));
        assertEquals("大专", pick(activity, R.id.tv_degree_text, 1));
        assertEquals("3000-5000元", pick(activity, R.id.tv_earning_text, 1));
        // heights are listed in ascending order of their values
        assertEquals("150厘米", pick(activity, R.id.tv_height_text, 0));
        assertEquals("180厘米", pick(activity, R.id.tv_height_text, 3));
        // The third married entry is 丧偶.
        assertEquals("丧偶", pick(activity, R.id.tv_married_text, 2));
    }

    @Test
    public void submitSavesTheUserAndOpensTheQuestions() throws Exception {
        RegisterPerfectInformationActivity activity = open(25, 1);
        pickFields(activity);
        // Submit sends the request asynchronously, so the test waits for the next page to start.
        activity.findViewById(R.id.footer_btn_confirm).performClick();

        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterRichInformationActivity.class.getName(), next.getComponent().getClassName());
        // The "questions" extra is a JSON string with four entries, which
        // RegisterRichInformationActivity shows one per page.
        assertEquals(4, new JSONObject(next.getStringExtra("questions")).length());
        assertTrue(activity.isFinishing());
        // The loading dialog must be closed, and this page finished, once the next page starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Reloading from storage shows the submitted values were saved. Each second label maps to
        // "2", and the second height in ascending order maps to "160".
        TestServer.resetAppUser();
        assertTrue(AppUser.getInstance().isLogin());
        assertEquals("2", AppUser.getInstance().getUser().getJob());
        assertEquals("2", AppUser.getInstance().getUser().getEducation());
        assertEquals("2", AppUser.getInstance().getUser().getIncome());
        assertEquals("160", AppUser.getInstance().getUser().getHeight());
        assertEquals("2", AppUser.getInstance().getUser().getMarried());
    }

    @Test
    public void submitOpensMainOnceTheQuestionsAreAnswered() throws Exception {
        AsyncHttpHelper.RequestParams answers = new AsyncHttpHelper.RequestParams();
        answers.put("uid", "26");
        answers.put("purpose", "顺其自然");
        boolean[] answered = new boolean[1];
        // Answering the questions for uid 26 through the question endpoint beforehand makes its
        // submit go straight to MainActivity.
        AppAsyncHttpHelper.httpsPost("/app/user/question.php", answers, (b, o) -> answered[0] = b);
        TestServer.await(() -> answered[0]);

        RegisterPerfectInformationActivity activity = open(26, 1);
        pickFields(activity);
        activity.findViewById(R.id.footer_btn_confirm).performClick();
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void submitIsRefusedOrFailsWithAToast() throws Exception {
        // registration limit on for women: nothing is sent until she has an avatar
        RegisterPerfectInformationActivity woman = open(27, 0);
        woman.findViewById(R.id.footer_btn_confirm).performClick();
        assertEquals("请先上传头像!", ShadowToast.getTextOfLatestToast());
        // There is no dialog at all, so the check happens before any loading dialog or request.
        assertNull(ShadowDialog.getLatestDialog());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        cropFromAlbum(woman, jpeg.toByteArray());
        // Submitting again is only meaningful once the upload has saved a non-empty avatar URL.
        TestServer.await(() -> !AppUser.getInstance().getUser().getAvatarUrl().isEmpty());

        // the server refuses: the loading dialog closes
        TestServer.answerWith("{\"code\":200,\"data\":{\"result\":0}}");
        try {
            woman.findViewById(R.id.footer_btn_confirm).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            TestServer.await(() -> "提交失败，请重新提交".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(loading.isShowing());
        } finally {
            TestServer.start();
        }

        // server down, before any config has come: the loading dialog closes
        RegisterPerfectInformationActivity man = open(28, 1);
        // An empty config turns every limit flag off, so this submit goes out without an avatar.
        LokApp.getInstance().getUserConfigManager().parseConfig(new JSONObject());
        StandInServer.stop();
        try {
            man.findViewById(R.id.footer_btn_confirm).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            // With the server stopped, the request fails with a network toast, the dialog closes,
            // and the page stays open.
            TestServer.await(() -> "网络连接不可用".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(loading.isShowing());
            assertFalse(man.isFinishing());
        } finally {
            TestServer.start();
        }
    }

    @Test
    public void headerBackAndSystemBackLeaveForNav() throws Exception {
        RegisterPerfectInformationActivity header = open(29, 1);
        header.findViewById(R.id.header_img_btn_back).performClick();
        // This second page is built without open(), so it starts from the AppUser left by the
        // previous step.
        RegisterPerfectInformationActivity system = Robolectric.setupActivity(RegisterPerfectInformationActivity.class);
        system.onBackPressed();

        for (Activity activity : new Activity[]{header, system}) {
            assertTrue(activity.isFinishing());
            // Both the header back button and system back finish the page and open NavActivity.
            assertEquals(NavActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
