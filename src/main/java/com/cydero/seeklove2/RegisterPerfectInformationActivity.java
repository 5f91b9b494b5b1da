/*
 * Collects a new user's profile details and an optional avatar, submits them, and then moves on to
 * the question page or the main page. The avatar path starts at the photo dialog, which leads to
 * the camera (after the permission check) or the album. Both results go through a 1:1 crop that
 * writes into the shared imageUri, and the crop result uploads that file. Picker dialogs write the
 * chosen labels into the text views, and submitInfo turns those labels back into config values. A
 * successful submit saves the user, fetches the config again, then finishes all activities and
 * opens the next page on the main thread; each failure along the way dismisses the loading dialog
 * and shows a toast.
 */
package com.cydero.seeklove2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cj.lib.app.util.AppLog;
import com.cj.xinhai.show.pay.util.UmengUtil;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.util.ApplicationUtil;
import com.cydero.seeklove2.util.ImageHelper;
import com.cydero.seeklove2.widget.PhotoDialog;
import com.cydero.seeklove2.widget.PickerDialog;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 完善资料页包括：
 * 上传头像，
 * 完善个人详细资料，
 * 提交数据(成功后进入问题页 或者主页)
 */
public class RegisterPerfectInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared by the camera, album and crop steps: openCamera and pickFromAlbum create it,
     * cropImage always writes its output here whatever its input, and the crop result and the
     * later file cleanup both read it.
     */
    private Uri imageUri;

    private ImageButton backButton;
    private Button confirmButton;
    private TextView titleText;
    private TextView careerText, degreeText, earningText, heightText, marriedText;
    private ImageView photoImage;

    /**
     * Created with the activity, and used by onConfigResult to post its page change so that the
     * navigation runs through this handler's thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_perfect_infomation);
        pageName = "完善资料页";
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.header_img_btn_back);
        titleText = findViewById(R.id.header_tv_title);
        careerText = findViewById(R.id.tv_career_text);
        degreeText = findViewById(R.id.tv_degree_text);
        earningText = findViewById(R.id.tv_earning_text);
        heightText = findViewById(R.id.tv_height_text);
        marriedText = findViewById(R.id.tv_married_text);

        confirmButton = findViewById(R.id.footer_btn_confirm);
        photoImage = findViewById(R.id.img_photo);

        titleText.setText(getResources().getText(R.string.title_user_perfect_info));
        confirmButton.setText(getResources().getText(R.string.action_submit));
        ImageHelper.loadCircleImage("", photoImage, R.drawable.ic_photo_upload);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        careerText.setOnClickListener(this);
        degreeText.setOnClickListener(this);
        earningText.setOnClickListener(this);
        heightText.setOnClickListener(this);
        marriedText.setOnClickListener(this);
        photoImage.setOnClickListener(this);

        UmengUtil.onEventTimes(LokApp.getInstance(), "RegisterPerfectInformationActivity_init", "完善资料页初始化");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header back button leaves registration for the navigation page; onBackPressed
            // does the same after its default handling.
            case R.id.header_img_btn_back:
                LokApp.getInstance().removeActivity(this);
                ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
                break;
            case R.id.img_photo: // 上传照片
                showPhotoDialog();
                break;
            case R.id.tv_career_text: // 职业
                showCareerPicker();
                break;
            case R.id.tv_degree_text: // 学历
                showDegreePicker();
                break;
            case R.id.tv_earning_text: // 收入
                showEarningPicker();
                break;
            case R.id.tv_height_text: // 身高
                showHeightPicker();
                break;
            case R.id.tv_married_text: // 婚姻状况
                showMarriedPicker();
                break;
            case R.id.footer_btn_confirm:
                //提交
                UmengUtil.onEventTimes(LokApp.getInstance(), "RegisterPerfectInformationActivity_submit", "完善资料页点击提交");
                submitInfo();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes tie the steps together: 16 comes from openCamera, 18 from pickFromAlbum,
        // and 19 from cropImage, since both callers pass 19. A result other than RESULT_OK at any
        // step ends the flow without a message.
        switch (requestCode) {
            case 16://拍照
                // The camera saved its photo at imageUri, so the same Uri is both the crop source
                // and, through cropImage, the crop output.
                if (resultCode == RESULT_OK) {
                    //裁剪图片
                    cropImage(imageUri, 600, 600, 19);
                }
                break;

            case 18: // 从相册选择相片
                if (resultCode == RESULT_OK && data != null) {
                    // The album result carries the chosen image in data, and getUri turns it into
                    // the crop source, while the crop output still goes to imageUri.
                    cropImage(ApplicationUtil.getUri(RegisterPerfectInformationActivity.this, data), 600, 600, 19);
                }
                break;
            case 19: //裁剪结果
                // The cropped image sits at imageUri because cropImage set it as the output, so it
                // is uploaded from there and not from data.
                if (resultCode == RESULT_OK) {
                    // 上传
                    uploadAvatar(imageUri);
                }
                break;
        }
    }

    /**
     * 拍照或从相册中选择图片的对话框
     */
    private void showPhotoDialog() {
        new PhotoDialog(this).setTitle("选择图片").setItems(new String[]{"拍照", "相册"})
                .setOnActionClickListener(new PhotoDialog.OnActionClickListener() {
                    @Override
                    public void onActionClick(int which) {
                        // Index 0 is the first label given to setItems, the camera; any other
                        // index opens the album.
                        if (which == 0) {
                            requestCameraPermission();
                        } else {
                            pickFromAlbum();
                        }
                    }
                }).show();
    }

    /**
     * 从相册中选择图片
     */
    private void pickFromAlbum() {
        // The album pick does not use this Uri itself; it is created here so the crop that follows
        // has a file to write into.
        imageUri = ImageHelper.createOriginalImageUri();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 18);
    }

    /**
     * 打开摄像头
     */
    private void openCamera() {
        // Without external storage no output Uri is made and the camera is not started.
        if (ApplicationUtil.hasSDCard()) {
            imageUri = ImageHelper.createOriginalImageUri();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT set, the camera saves the full photo at imageUri and does not
            // return it in the result Intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraIntent, 16);
        } else {
            ApplicationUtil.showToast(this, "请求相机失败");
        }
    }

    /**
     * 上传头像
     *
     * @param avatarUri    头像的路径
     */
    private void uploadAvatar(Uri avatarUri) {
        // Precondition: avatarUri is a file Uri, since its path is opened below as a local file.
        // A null Uri shows a toast and uploads nothing.
        if (avatarUri == null) {
            ApplicationUtil.showToast(this, "系统发生了未知错误");
            return;
        }

        try {
            AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
            params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
            params.put("image", new File(avatarUri.getPath()));

            // The loading dialog is shown only after the file has been attached, so a
            // FileNotFoundException leaves no dialog open; onUploadResult dismisses it for every
            // reply.
            ApplicationUtil.createLoadingDialog(this).show();
            AppAsyncHttpHelper.httpsPost("/app/user/upload.php", params, new AsyncHttpHelper.OnHttpListener() {
                @Override
                public void onHttpListener(boolean b, Object o) {
                    onUploadResult(b, (JSONObject) o);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ApplicationUtil.showToast(this, "上传头像失败，请重新上传");
        }
    }

    /**
     * 上传头像结果返回
     *
     * @param bSuccess
     * @param object
     */
    private void onUploadResult(boolean bSuccess, JSONObject object) {
        // Dismissed first, so every branch below, whether success or error, leaves no loading
        // dialog behind.
        ApplicationUtil.dismissLoadingDialog();
        if (!bSuccess) {
            ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "网络连接不可用");
        } else {
            // A code other than 200 shows the server's desc text, or the default message when desc
            // is absent.
            if (object.optInt("code") != 200) {
                ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, object.optString("desc", "服务器君开小差啦"));
                return;
            }

            try {
                JSONObject data = object.getJSONObject("data");
                // getJSONObject and getInt throw when a key is missing, which lands in the catch
                // and asks for the avatar again.
                if (data.getInt("result") != 1) {
                    ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "上传头像失败，请重新上传");
                } else {
                    JSONObject msg = data.getJSONObject("msg");
                    final String imageUrl = msg.optString("head_image", "");

                    // Saving the avatar URL and deleting the cropped file run as a task on
                    // ApplicationUtil.executorService. The image load and toast below do not wait
                    // for that task, and the task reads imageUri when it runs.
                    ApplicationUtil.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppUser.getInstance().getUser().setAvatarUrl(imageUrl);
                            AppUser.getInstance().saveUser();
                            // The local crop file is removed only after a successful upload; every
                            // failure branch leaves it at imageUri.
                            ImageHelper.deleteCropImageByUri(imageUri);
                        }
                    });

                    ImageHelper.loadCircleImage(imageUrl, photoImage, R.drawable.ic_photo_upload);
                    ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "头像上传成功");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "上传头像失败，请重新上传");
            }
        }
    }

    /**
     * 裁剪图片
     *
     * @param uri
     * @param w
     * @param h
     */
    private void cropImage(Uri uri, int w, int h, int requestCode) {
        // Asks the system crop action for a 1:1 crop scaled to w by h, which is 600 by 600 from
        // both callers.
        Intent cropImageIntent = new Intent("com.android.camera.action.CROP");
        cropImageIntent.setDataAndType(uri, "image/*");

        cropImageIntent.putExtra("crop", "true");
        cropImageIntent.putExtra("aspectX", 1);
        cropImageIntent.putExtra("aspectY", 1);
        cropImageIntent.putExtra("outputX", w);
        cropImageIntent.putExtra("outputY", h);
        cropImageIntent.putExtra("scale", true);
        // Output always goes to imageUri and never to uri, and return-data false keeps the bitmap
        // out of the result Intent, so the crop result is read back from imageUri.
        cropImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        cropImageIntent.putExtra("return-data", false);
        cropImageIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropImageIntent.putExtra("noFaceDetection", true);
        startActivityForResult(cropImageIntent, requestCode);
    }

    /**
     * 显示选择职业的对话框
     */
    private void showCareerPicker() {
        // Each picker fills its attached label with the chosen entry. The config key used here
        // (job) must match the key submitInfo passes to getConfigValue for the same label.
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(careerText);
        pickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("job"));
        pickerDialog.setTitle(getResources().getString(R.string.career_picker_dialog_title));
        pickerDialog.show();
    }

    /**
     * 显示选择学历的对话框
     */
    private void showDegreePicker() {
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(degreeText);
        pickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("education"));
        pickerDialog.setTitle(getResources().getString(R.string.degree_picker_dialog_title));
        pickerDialog.show();
    }

    /**
     * 显示选择收入的对话框
     */
    private void showEarningPicker() {
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(earningText);
        pickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("income"));
        pickerDialog.setTitle(getResources().getString(R.string.earning_picker_dialog_title));
        pickerDialog.show();
    }

    /**
     * 显示选择身高的对话框
     */
    private void showHeightPicker() {
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(heightText);
        // Height is the only picker that uses the arrange variant of the lookup, and submitInfo
        // matches it with getArrangeConfigValue.
        pickerDialog.initData(LokApp.getInstance().getUserConfigManager().getArrangeConfigArray("height"));
        pickerDialog.setTitle(getResources().getString(R.string.height_picker_dialog_title));
        pickerDialog.show();
    }

    /**
     * 显示选择婚姻状态的对话框
     */
    private void showMarriedPicker() {
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.attachTargetLabel(marriedText);
        pickerDialog.initData(LokApp.getInstance().getUserConfigManager().getConfigArray("marry"));
        pickerDialog.setTitle(getResources().getString(R.string.married_picker_dialog_title));
        pickerDialog.show();
    }

    /**
     * 提交用户数据
     */
    private void submitInfo() {
        // When the limit flag is on for the user's sex and no avatar has been uploaded, submission
        // stops here with a prompt to upload one.
        if (isRegistrationLimited() && TextUtils.isEmpty(AppUser.getInstance().getUser().getAvatarUrl())) {
            ApplicationUtil.showToast(this, "请先上传头像!");
            return;
        }

        // Values are read from the labels that the pickers filled; a label the user never touched
        // sends whatever text it currently shows.
        String strUid = "" + AppUser.getInstance().getUser().getId();
        String strJob = careerText.getText() == null ? "" : careerText.getText().toString();
        String strEducation = degreeText.getText() == null ? "" : degreeText.getText().toString();
        String strIncome = earningText.getText() == null ? "" : earningText.getText().toString();
        String strHeight = heightText.getText() == null ? "" : heightText.getText().toString();
        String strMarry = marriedText.getText() == null ? "" : marriedText.getText().toString();

        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", strUid);
        // Each label goes back to the config manager under the same key its picker used, so the
        // request carries what getConfigValue returns for that label.
        params.put("job", LokApp.getInstance().getUserConfigManager().getConfigValue("job", strJob));
        params.put("education", LokApp.getInstance().getUserConfigManager().getConfigValue("education", strEducation));
        params.put("income", LokApp.getInstance().getUserConfigManager().getConfigValue("income", strIncome));
        params.put("height", LokApp.getInstance().getUserConfigManager().getArrangeConfigValue("height",strHeight));
        params.put("marry", LokApp.getInstance().getUserConfigManager().getConfigValue("marry", strMarry));
        params.put("sex", "" + AppUser.getInstance().getUser().getSex());
        params.put("image", ""); //这里为照片上传. 不填上传的为空

        // On success the loading dialog stays up through the config request, and it is dismissed
        // in onConfigResult or in whichever failure branch is reached.
        ApplicationUtil.createLoadingDialog(this).show();
        AppAsyncHttpHelper.httpsPost("/app/user/perfectInfo.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean b, Object o) {
                JSONObject object = (JSONObject) o;
                AppLog.d("****", "submitCompleteUserInfo.onHttpListener: " + object.toString());
                onSubmitResult(b, object);
            }
        });
    }

    /***
     * 检测是否开启注册限制，若开启，则需上传头像
     * @return
     */
    private boolean isRegistrationLimited() {
        String key="";
        // Sex 1 reads the man flag, and every other value, 0 included, reads the woman flag. For
        // example, sex 2 looks up limit_register with the key woman.
        boolean isMan = AppUser.getInstance().getUser().getSex() == 1;
        if(isMan){
            key="man";
        }else {
            key="woman";
        }
        // Only the value 1 counts as limited; before any config has come the value is null.
        return "1".equals(LokApp.getInstance().getUserConfigManager().getConfigValue("limit_register",key));
    }

    /**
     * 处理提交结果
     *
     * @param bSuccess
     * @param object
     */
    private void onSubmitResult(boolean bSuccess, JSONObject object) {
        // Every failure branch dismisses the loading dialog itself, because the success path keeps
        // it open for the next request.
        if (!bSuccess) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(this, "网络连接不可用");
        } else {
            if (object.optInt("code") != 200) {
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(this, object.optString("desc", "服务器君开小差啦"));
                return;
            }
            //提交完信息，保存用户信息，然后请求所需的所有配置信息，请求成功后进入问题页或主页
            try {
                JSONObject data = object.getJSONObject("data");
                // optInt gives 0 when result is missing, so only an explicit 1 counts as success;
                // a missing data object throws into the catch.
                int result = data.optInt("result");
                if (result == 1) {
                    saveUserAndFetchConfig(data);
                } else {
                    AppLog.e("****", "doCompleteUserInfo.result" + result);
                    ApplicationUtil.dismissLoadingDialog();
                    ApplicationUtil.showToast(this, "提交失败，请重新提交");
                }
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(this, "提交失败，请重新提交");
            }
        }
    }

    /**
     * 保存用户和获取所有配置信息的请求
     *
     * @param data
     */
    private void saveUserAndFetchConfig(final JSONObject data) {
        // The user is parsed, saved and marked logged in before the config request starts, so
        // these changes stay in place even if that request fails.
        AppUser.getInstance().parseUser(data);
        AppUser.getInstance().saveUser();
        AppUser.getInstance().setLogin(true);

        // data is captured as final so that onConfigResult can read its questions once the config
        // reply arrives.
        AppAsyncHttpHelper.httpsGet("/app/misc/config.php", null, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean b, Object o) {
                onConfigResult(b, (JSONObject) o, data);
            }
        });
    }

    /**
     * 处理获取所有配置信息成功后的结果
     *
     * @param bSuccess
     * @param object
     */
    private void onConfigResult(boolean bSuccess, JSONObject object, final JSONObject userJson) {
        if (!bSuccess) {
            ApplicationUtil.dismissLoadingDialog();
            ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "网络异常");
        } else {
            if (object.optInt("code") != 200) {
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "服务器君开小差啦");
                return;
            }

            try {
                JSONObject data = object.getJSONObject("data");
                // parseConfig loads the fetched config into the manager that the pickers and the
                // limit check read; a parse error lands in the catch below.
                LokApp.getInstance().getUserConfigManager().parseConfig(data);

                // Navigation is posted to the handler, so it runs after this callback returns, on
                // the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationUtil.dismissLoadingDialog();
                        // finishAllActivity runs before the next page is started, so the newly
                        // started page is not among the activities it closes.
                        LokApp.getInstance().finishAllActivity();
                        // 若有问题, 则需要先填写几个问题, 然后才能进入首页
                        JSONObject questions = userJson.optJSONObject("questions");
                        // A present, non-empty questions object is passed as a JSON string in the
                        // questions extra, which RegisterRichInformationActivity reads; a missing
                        // or empty object goes straight to the main page.
                        if (questions != null && questions.length() > 0) {
                            //跳转到完善问题页
                            Intent intent = new Intent(RegisterPerfectInformationActivity.this, RegisterRichInformationActivity.class);
                            intent.putExtra("questions", questions.toString());
                            startActivity(intent);
                        } else {
                            //直接跳到主页
                            UmengUtil.onEventTimes(LokApp.getInstance(), "RegisterPerfectInformationActivity2MainActivity", "完善资料页跳转到主页");
                            ApplicationUtil.jumpToActivity(RegisterPerfectInformationActivity.this, MainActivity.class, null);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ApplicationUtil.dismissLoadingDialog();
                ApplicationUtil.showToast(RegisterPerfectInformationActivity.this, "服务器君开小差啦");
            }
        }
    }

    // 请求相机权限
    private void requestCameraPermission() {
        // Request code 2 links this call to onRequestPermissionsResult, which opens the camera
        // only when the first result is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request waits for the dialog's Allow button;
            // Cancel closes the dialog without requesting anything.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setMessage("You need to allow access to Camera")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(RegisterPerfectInformationActivity.this,
                                        new String[]{Manifest.permission.CAMERA}, 2);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 2) {
            // A denied or empty result does nothing, and the photo stays as it was.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the activity is removed from the app's list
        // and the navigation page is opened.
        super.onBackPressed();
        LokApp.getInstance().removeActivity(this);
        ApplicationUtil.jumpToActivity(this, NavActivity.class, null);
    }

}
