/*
 * Shows one product's image and lets the user replace it with a gallery pick or a camera capture,
 * then share it or upload it for the product. The displayed image comes from uploadUri, the
 * locally chosen image, ahead of imageUrl, the existing remote one; productId and imageUrl are
 * supplied through setImageInfo. Camera permission is requested with code 2, the picker result
 * returns through onActivityResult, and the upload runs as task 1, whose completion arrives in
 * onTaskFinished. All fields except photoUri are kept across recreation in the saved-instance
 * bundle, and a camera capture still held in uploadUri is deleted when the page is dismissed.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welviro.oetouch.PermissionHelper;
import com.welviro.oetouch.imaging.loader.ImageInfo;
import com.welviro.oetouch.imaging.loader.ImageUploadListener;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.managers.ProductManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductImageFragment extends BaseFragment implements
    View.OnClickListener, ImageUploadListener, TaskManager.TaskManagerCallbacks
{
  private String productId;
  private String imageUrl;
  /**
   * The Uri the image loader reports for the image it bound, set in onImageSelected and used for
   * sharing when no local image is pending; refreshImage clears it.
   */
  private Uri photoUri;
  /**
   * The local image chosen for upload, either a picked content Uri or the file the camera writes
   * to; null when nothing is pending.
   */
  private Uri uploadUri;
  /**
   * True only when uploadUri holds a camera capture that had content; discardCapturedImage deletes
   * the file only in that case.
   */
  private boolean fromCamera;
  /**
   * Set after a successful upload and cleared by each new pick; it hides the send menu item.
   */
  private boolean wasUploaded;

  @UIOutlet(R.id.image_view)   private ImageView imageView;
  @UIOutlet(R.id.upload_prd_btn) private Button uploadButton;

  public ProductImageFragment() {

  }

  public void setImageInfo(String productId, String imageUrl){
    this.productId = productId;
    this.imageUrl = imageUrl;
  }

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle state) {

  View v = createContentView(inflater, container, R.layout.page_prod_image, R.id.content_host);
    // Restores the fields written in onSaveInstanceState, so the keys here must stay in step with
    // that method.
    if (state != null) {
      productId = state.getString("prd_id");
      imageUrl = state.getString("img_url");
      String urlStr = state.getString("upld_url");
      if (urlStr != null) {
        uploadUri = Uri.parse(urlStr);
      }
      fromCamera = state.getBoolean("from_cam");
      wasUploaded = state.getBoolean("was_uploaded");
    }
    // Registers for onImageSelected so photoUri follows what the loader binds into imageView.
    getImageLoader().setListener(this);
    uploadButton.setOnClickListener(this);

    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (productId != null) {
      outState.putString("prd_id", productId);
    }
    if (imageUrl != null) {
      outState.putString("img_url", imageUrl);
    }
    if (uploadUri != null) {
      outState.putString("upld_url", uploadUri.toString());
    }
    outState.putBoolean("from_cam", fromCamera);
    outState.putBoolean("was_uploaded", wasUploaded);
  }

  @Override
  protected void configureToolbar(ActionBarState actionBarState) {
    actionBarState.setTitleResId(R.string.title_prod_image);
    actionBarState.setThemeId(R.menu.product_image);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registered before refreshImage so onTaskFinished receives results for task 1.
    getTaskManager().initManagerCallbacks(this);
    refreshImage();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem item = menu.findItem(R.id.menu_share);
    if (item != null) {
      // Share needs any image Uri; send needs a local image that has not been uploaded yet.
      item.setVisible(photoUri != null || uploadUri != null);
    }
    item = menu.findItem(R.id.menu_send);
    if (item != null) {
      item.setVisible(uploadUri != null && !wasUploaded);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int mid = item.getItemId();
    switch (mid) {
      case R.id.menu_share:
        shareImage();
        return true;
      case R.id.menu_send:
        uploadImage();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults)
  {
    switch (requestCode) {
      case 2: {
        // Code 2 is the camera request from choosePhotoSource; a denial still opens the picker,
        // only without the capture option.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.launchImagePicker(true);
        } else {
          this.launchImagePicker(false);
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On cancel or failure the pending local Uri is dropped; the displayed image is not reloaded
    // here.
    if (resultCode == getActivity().RESULT_OK) {
      // A null data Uri is passed on, which handlePickedImage treats as a possible camera capture
      // into uploadUri.
      handlePickedImage(data != null ? data.getData() : null);
    } else {
      uploadUri = null;
      resetNavigation();
    }
  }

  @Override
  public void onClearRequested(ClearCallback action) {
    // Both dismiss actions discard a camera capture held in uploadUri, and proceed is called
    // whatever the action.
    switch (action.getAction()) {
      case DismissToHome:
        discardCapturedImage();
        break;
      case DismissCurrent:
        discardCapturedImage();
        break;
    }
    action.proceed();
  }

  @Override
  public void onClick(View v) {
    choosePhotoSource();
  }

  //region ImageUploadListener Support

  @Override
  public void onImageSelected(ImageView imageView, ImageInfo info, boolean bound) {
    if (bound) {
      // photoUri reflects only what the loader actually bound, so sharing falls back to it only
      // when an image is on screen.
      photoUri = getImageLoader().getUri(info);
    } else {
      photoUri = null;
    }
    resetNavigation();
  }

  //endregion

  //region TaskManagerCallbacks

  @Override
  public void onTaskFinished(int taskId, NovoTaskResult result) {

    // Task id 1 is the id given by uploadImage; other ids are ignored.
    switch (taskId) {
      case 1:
        onUploadFinished(result);
        break;
    }
  }

  private void onUploadFinished(NovoTaskResult  result) {
    getContentHost().showContent();
    // Success marks the image as uploaded so the send item hides; failure keeps uploadUri, so send
    // stays available for another try.
    if (result.succeeded()) {
      wasUploaded = true;
      resetNavigation();
    } else {
      OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
    }
  }

  //endregion

  private void refreshImage() {
    // photoUri stays null until the loader reports the new binding through onImageSelected.
    photoUri = null;
    boolean isEmpty = true;
    // Priority is a pending local image, then the remote imageUrl, then a not-found picture when
    // the user may not upload; the page is marked empty only when uploads are allowed and no image
    // exists.
    if (uploadUri != null) {
      getImageLoader().loadImage(uploadUri.toString(), imageView);
      isEmpty = false;
    }
    else if (!StringUtils.isNullOrEmpty(imageUrl)) {
      getImageLoader().loadImage(imageUrl, imageView);
      isEmpty = false;
    } else {
      User user = UserSessionManager.getUser();
      if (user == null || !user.isPrdImageUploadAllowed()) {
        imageView.setImageResource(R.drawable.ic_not_found);
        isEmpty = false; // not really empty if not supported
      }
    }
    getContentHost().setIsEmpty(isEmpty);
  }

  private void shareImage() {
    Uri uri;
    boolean respectUri = false;
    // A local uploadUri is shared as is, while the loader's photoUri also gets a URI access grant
    // through IntentFactory.
    if (uploadUri != null) {
      uri = uploadUri;
    } else {
      uri = photoUri;
      respectUri = true;
    }
    if (uri == null) {
      return;
    }
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("image/*");
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    if (respectUri) {
      IntentFactory.grantUriAccess(intent, uri, false);
    }
    startActivity(Intent.createChooser(intent,
        getResources().getString(R.string.action_share)));
  }

  private void choosePhotoSource() {

    Context context = getActivity();
    // Granted camera access offers both camera and gallery, a requestable permission defers the
    // choice to onRequestPermissionsResult, and otherwise only the gallery is offered.
    int result = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CAMERA);
    if (result == PackageManager.PERMISSION_GRANTED) {
      launchImagePicker(true);
    }
    else if (PermissionHelper.canRequestPermission(2)) {
      requestPermissions(
          new String[]{Manifest.permission.CAMERA},
          2);
    } else {
      launchImagePicker(false);
    }
  }

  private void launchImagePicker(boolean useCamera) {

    List<Intent> baseIntents = new ArrayList<>();
    Intent baseIntent = new Intent(Intent.ACTION_GET_CONTENT);
    baseIntent.setType("image/*");
    baseIntents.add(baseIntent);

    if (useCamera) {
      // The capture target is created before launching, so handlePickedImage can later read
      // whatever the camera wrote there.
      uploadUri = PhotoManager.createImageUri(getContext());
      baseIntents.add(IntentFactory.createPhotoCaptureIntent(getContext(), uploadUri));
    }
    Activity activity = getActivity();
    PackageManager packageManager = activity.getPackageManager();
    List<Intent> intents = new ArrayList<>();
    // Each base intent is expanded into one explicit intent per activity that can handle it, so
    // the chooser lists every app on its own.
    for (Intent intent : baseIntents) {

      List<ResolveInfo> resolveInfoList =
          packageManager.queryIntentActivities(intent, 0);
      if (CollectionUtils.hasItems(resolveInfoList)) {
        for (ResolveInfo resolveInfo : resolveInfoList) {
          String packageName = resolveInfo.activityInfo.packageName;
          Intent targetIntent = new Intent(intent);
          targetIntent.setComponent(
              new ComponentName(packageName, resolveInfo.activityInfo.name));
          targetIntent.setPackage(packageName);
          intents.add(targetIntent);
        }
      }
    }
    Intent chooserIntent = null;
    // Example: two gallery apps and one camera app give three intents; the first becomes the
    // chooser target and the other two go in as initial intents. A single intent is started
    // directly, and with none nothing starts.
    switch (intents.size()) {
      case 0:
        break;
      case 1:
        chooserIntent = intents.get(0);
        break;
      default: {
        Intent target = intents.remove(0);
        chooserIntent = Intent.createChooser(target, "Select Photo");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(
            new Parcelable[intents.size()]));
        break;
      }
    }

    if (chooserIntent != null) {
      startActivityForResult(chooserIntent, 0);
    }
  }

  private void handlePickedImage(Uri pickedItem) {
    fromCamera = false;
    wasUploaded = false;
    // With no returned Uri the only possible image is a capture into uploadUri, so that file is
    // checked instead.
    if (pickedItem == null)
    {
      if (uploadUri != null) {
        boolean useCapturedFile = false;
        try {
          InputStream inputStream =
              getContext().getContentResolver().openInputStream(uploadUri);

          // Reading one byte checks that the capture file has content; an empty file or any
          // exception while opening or reading leaves useCapturedFile false and clears uploadUri.
          int result = inputStream.read();
          if (result != -1) {
            fromCamera = true;
          }
          inputStream.close();
          useCapturedFile = result != -1;
        }
        catch (Throwable e) {
        }

        if (!useCapturedFile) {
          uploadUri = null;
        }
      }
    } else {
      uploadUri = pickedItem;
    }
    refreshImage();
    resetNavigation();
  }

  private void uploadImage()
  {
    // Nothing is uploaded without a local image; the loading state lasts until onUploadFinished
    // shows the content again.
    if (uploadUri == null) {
      return;
    }
    getContentHost().showLoading();
    NovoTask task = ProductManager.uploadProductImage(productId, uploadUri);
    getTaskManager().startTask(task, 1);
  }

  private void discardCapturedImage() {
    // Picked images are left alone; only a camera capture held in uploadUri is deleted.
    if (uploadUri == null || !fromCamera) {
      return;
    }
    PhotoManager.deletePhoto(uploadUri, getContext());
    uploadUri = null;
  }
}
