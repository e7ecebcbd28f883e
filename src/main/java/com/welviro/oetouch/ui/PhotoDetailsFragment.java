/*
 * Shows one stored photo's timestamp, thumbnail and editable description, and lets the user email
 * it. Loader 0 reads the photo row by photoId and keeps its path in photoPath. Sending is a chain
 * of steps: the menu item starts a save task. A successful save launches an email intent with the
 * photo attached. When that activity returns with request code 0, a send task is started. Both
 * tasks report back through onTaskFinished, which routes each one by its operation id.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.EmailBuilder;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.navigation.ClearCallback;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.io.File;
import java.util.Date;

/**
 * Displays the details (caption) of a single photo.
 */
public class PhotoDetailsFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        TaskManager.TaskManagerCallbacks {

    /**
     * These operation ids tell onTaskFinished which task's result has arrived.
     */
    private static final int TASK_OP_EMAIL = 1;
    private static final int TASK_OP_SAVE = 2;

    @UIOutlet(R.id.title_view)
    private TextView titleView;
    @UIOutlet(R.id.photo_thumb_view)
    private ImageView thumbView;
    @UIOutlet(R.id.photo_desc_input)
    private EditText descriptionInput;

    /**
     * -1 means no photo; onCreateLoader then returns an empty cursor loader.
     */
    private long photoId = -1L;
    private String photoPath;

    public PhotoDetailsFragment() {
    }

    /**
     * Sets the ID of the photo whose details will be displayed.
     */
    public void setPhotoId(long pId) {
        photoId = pId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            photoId = savedInstanceState.getLong("photo_id", -1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the main layout.
        View root = createContentView(inflater, container, R.layout.page_photo_details);

        // Initialize image loader.
        int size = UIUtils.dpToPixels(128, getActivity());
        getImageLoader().setImageSize(size);

        // Show the keyboard.
        KeyboardUtils.showKeyboard(getContext(), descriptionInput);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load photo details if ID is set.
        if (photoId >= 0)
            getLoaderManager().initLoader(0, null, this);

        // Register for task callbacks.
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; photoPath and the description are read back from the loader.
        outState.putLong("photo_id", photoId);
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        // Set title and menu.
        state.setTitleResId(R.string.title_photo_details);
        state.setThemeId(R.menu.photo_details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Sending starts by saving the description; the email opens only after the save
            // succeeds.
            case R.id.menu_send_email:
                saveDescription();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Called when returning from the email activity.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the email intent; the result code is not checked, so sendPhoto runs
        // whenever that activity returns.
        if (requestCode == 0)
            sendPhoto();
    }

    // Supplies the save task for the current description.
    @Override
    public void onClearRequested(ClearCallback callback) {
        // Gives the save task for the typed description to the callback instead of starting it
        // here.
        String desc = descriptionInput.getText().toString();
        NovoTask task = PhotoManager.createSaveTask(photoId, desc);
        callback.submit(task, false, -1, -1);
    }

    // Loader callbacks.
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A negative id still gets an empty cursor loader, so onLoadFinished runs and the view is
        // filled with blanks.
        if (photoId >= 0)
            return PhotoManager.getPhotoLoader(getActivity(), photoId);
        else
            return NovoLoader.emptyCursorLoader(getContext());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Reset the display.
        titleView.setText(null);
        thumbView.setImageDrawable(null);
        descriptionInput.setText(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Extract the details from the row.
        String path = null;
        String desc = null;
        Date dt = null;
        // Columns 1–3 hold the path, the description and the timestamp in milliseconds; on an
        // empty cursor all three stay null, and a null date goes to the formatter.
        if (data.moveToFirst()) {
            path = data.getString(1);
            desc = data.getString(2);
            dt = new Date(data.getLong(3));
        }

        // Display the details.
        String tstamp = getResources().getString(R.string.msg_taken_time,
                DateFormatter.formatDate(dt));
        titleView.setText(tstamp);
        // The image is loaded at the 128 dp size set in onCreateView.
        getImageLoader().loadImage(path, thumbView);
        descriptionInput.setText(desc);

        // Keep the path for emailing the photo.
        photoPath = path;
    }

    // Called when a task finishes.
    @Override
    public void onTaskFinished(int opId, NovoTaskResult result) {
        // Results for any other operation id are ignored.
        switch (opId) {
            case TASK_OP_EMAIL:
                showSendError(result);
                break;
            case TASK_OP_SAVE:
                handleSaveResult(result);
                break;
        }
    }

    // Shows send errors.
    private void showSendError(NovoTaskResult result) {
        // A successful send needs no UI here, because the toast was already shown when the task
        // started.
        if (result.failed())
            OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
    }

    // Starts mailing the photo.
    private void handleSaveResult(NovoTaskResult result) {
        // If save failed, abort the email.
        if (result.failed()) {
            OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
            return;
        }

        // Start the email.
        emailPhoto();
    }

    // Saves changes.
    private void saveDescription() {
        // Saves the current text, not the loaded value; handleSaveResult then either shows the
        // error or continues to emailPhoto.
        String desc = descriptionInput.getText().toString();
        NovoTask task = PhotoManager.createSaveTask(photoId, desc);
        getTaskManager().startTask(task, TASK_OP_SAVE);
    }

    // Starts the activity to send to photo.
    private void emailPhoto() {
        // Do we have the info we need?
        if (StringUtils.isNullOrEmpty(photoPath))
            return;
        // Without a path or a signed-in user the email is skipped silently.
        User user = UserSessionManager.getUser();
        if (user == null)
            return;

        // Get the photo URI.
        Uri imageUri;
        String fileProvider = "content://com.johnstonesupply.oetouch.provider.fileProvider";
        // A path that is already a content URI from this provider is used unchanged.
        if (photoPath.startsWith(fileProvider)) {
            // Already a FileProvider URI.
            imageUri = Uri.parse(photoPath);
        }
        else if (Build.VERSION.SDK_INT <= 15) {
            // On API 15 and lower, the raw path is parsed as a Uri without FileProvider.
            imageUri = Uri.parse(photoPath);
        }
        else {
            try {
                // FileProvider.getUriForFile throws IllegalArgumentException for files outside its
                // configured paths; any throwable here shows a message and cancels the email.
                imageUri = FileProvider.getUriForFile(getContext(),
                        "com.johnstonesupply.oetouch.provider.fileProvider",
                        new File(photoPath));
            }
            catch (Throwable ex) {
                String msg = "This app does not have permission to email this photo.  " +
                             "Please retake the photo and try again.";
                OptionDialog.showErrorMessage(getFragmentManager(), -1, msg);
                return;
            }
        }

        // Display the email activity.
        String to = user.getFeedbackEmail();
        String subject = getResources().getString(R.string.send_photo_subject);
        // The body is built from the user and the description as currently typed.
        String body = EmailBuilder.buildBody(user, descriptionInput.getText());
        Intent intent = IntentFactory.createEmailIntent(to, subject, body, imageUri);
        // Request code 0 ties the return of this activity to sendPhoto in onActivityResult.
        startActivityForResult(intent, 0);
    }

    // Starts sending the photo to the server.
    private void sendPhoto() {
        // The send task is stamped with the current time.
        NovoTask task = PhotoManager.createSendTask(photoId, new Date());
        getTaskManager().startTask(task, TASK_OP_EMAIL);
        // The toast appears as soon as the task starts, before the result is known; failures
        // surface later through showSendError.
        showToastResource(R.string.toast_photo_sent);
    }
}
