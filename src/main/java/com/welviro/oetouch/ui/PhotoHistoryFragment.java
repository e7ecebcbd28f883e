package com.welviro.oetouch.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.PermissionHelper;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.media.image.PhotoResizer;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main UI section that shows a list of all past and present photos.
 */
public class PhotoHistoryFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, SimpleCursorAdapter.ViewBinder,
               android.widget.AdapterView.OnItemClickListener,
               CheckableActionListView.OnCheckableActionListener, TaskManager.TaskManagerCallbacks
{
    @UIOutlet(R.id.title_view)
    private TextView titleView;

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    /**
     * Holds the file location handed to the camera. It is saved under "captured_uri" so it
     * survives the fragment being recreated while the camera is open, and it is cleared once the
     * result is handled.
     */
    private Uri capturedUri;
    /**
     * Destination for the resized copy of a capture. It is saved under "cropped_uri" alongside
     * capturedUri.
     */
    private Uri croppedUri;
    private SimpleCursorAdapter photoAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Request the standard "simple titled list" layout wrapped in a content host manager
        View view = createContentView(inflater, container, R.layout.simple_titled_list_checkable, R.id.content_host);

        // If we previously launched the camera (and got a path to the image file location),
        // restore it and take note that we're returning from the camera in onActivityResult.
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState. A missing key leaves
            // the field null.
            String capturedUriString = savedInstanceState.getString("captured_uri");
            if (capturedUriString != null)
            {
                capturedUri = Uri.parse(capturedUriString);
            }
            String croppedUriString = savedInstanceState.getString("cropped_uri");
            if (croppedUriString != null)
            {
                croppedUri = Uri.parse(croppedUriString);
            }
        }

        // Pad the bottom of the list so the last item can scroll up into view.
        int bottomPadding = UIUtils.dpToPixels(48, getActivity());
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottomPadding);

        // Set up the adapter for querying photos from the database.
        photoAdapter = createPhotoAdapter();
        listView.setAdapter(photoAdapter);
        listView.setOnItemClickListener(this);
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        titleView.setText(R.string.section_photo_hist);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_photos_found);
        contentHost.setEmptyImage(R.drawable.ic_photos_empty);
        contentHost.setContentSource(photoAdapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only non-null URIs are written, so on restore an absent key means nothing was pending.
        if (capturedUri != null)
        {
            outState.putString("captured_uri", capturedUri.toString());
        }
        if (croppedUri != null)
        {
            outState.putString("cropped_uri", croppedUri.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Start the loader that queries the photos in the background.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_photos);
        state.setThemeId(R.menu.photos);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_new_photo)
        {
            takePhoto();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the one launchCamera uses. The data intent is not read because the
        // camera writes the image to capturedUri.
        if (requestCode == 0)
        {
            handleCaptureResult(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // Code 2 matches the CAMERA request in takePhoto. Any other code goes to the superclass.
        if (requestCode != 2)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, as from an interrupted request, is treated the same as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            launchCamera();
        }
        else
        {
            showCameraDisallowed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Get the photo id from the tapped row and open its detail view.
        Cursor cursor = photoAdapter.getCursor();
        // If the position is not in the cursor, the tap is ignored. Column 0 is read as the photo
        // id.
        if (cursor != null && cursor.moveToPosition(position))
        {
            long photoId = cursor.getLong(0);
            // Negative ids never open a detail view.
            if (photoId >= 0)
            {
                openPhotoDetail(photoId);
            }
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        // Each case reads the column paired with that view in createPhotoAdapter's from/to arrays.
        // Returning true for every view, including unmatched ones, stops the adapter's default
        // binding.
        switch (view.getId())
        {
            case R.id.photo_thumb_view:
                String uriString = cursor.getString(columnIndex);
                getImageLoader().loadImage(uriString, (ImageView)view);
                break;

            case R.id.taken_time_view:
                // taken_time is read as epoch milliseconds, as java.util.Date expects.
                long takenTime = cursor.getLong(columnIndex);
                Date date = new Date(takenTime);
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                       DateFormat.SHORT);
                String timeString = dateFormat.format(date);
                Resources res = getResources();
                String formatString = res.getString(R.string.msg_taken_time, timeString);
                ((TextView)view).setText(formatString);
                break;

            case R.id.sent_time_view:
                long sentTime = cursor.getLong(columnIndex);
                String sentString;
                // A sent_time of zero or less means the photo was never sent.
                if (sentTime > 0)
                {
                    Date sendDate = new Date(sentTime);
                    DateFormat dtFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                                         DateFormat.SHORT);
                    String dateString = dtFormat.format(sendDate);
                    sentString = getResources().getString(R.string.msg_sent_time, dateString);
                }
                else
                {
                    sentString = getResources().getString(R.string.msg_not_sent);
                }
                ((TextView)view).setText(sentString);
                break;
        }
        return true;
    }

    @Override
    public void onCheckableActionsDismissed()
    {
        // Ignored
    }

    @Override
    public boolean onPrepareCheckableAction(Menu actionMenu, List<Integer> selectedRows)
    {
        return false;
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId, List<Integer> selectedRows)
    {
        switch (menuId)
        {
            case R.id.menu_delete:
                deleteSelectedPhotos(selectedRows);
                return true;

            default:
                return false;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        return PhotoManager.createPhotosLoader(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader)
    {
        photoAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor)
    {
        photoAdapter.swapCursor(cursor);
    }

    @Override
    public void onTaskFinished(int id, NovoTaskResult taskResult)
    {
        switch (id)
        {
            // Ids 1 and 2 are the ones passed to startTask by startCropTask and
            // deleteSelectedPhotos.
            case 1:
                onCropTaskResult(taskResult);
                break;

            case 2:
                onDeleteTaskResult(taskResult);
                break;
        }
    }

    /**
     * Processes the results from a save photo operation.
     * @param taskResult The task result object to process.
     */
    private void onCropTaskResult(NovoTaskResult taskResult)
    {
        if (taskResult.succeeded())
        {
            // Reload the photo list, then open the detail view for the new photo's id.
            getLoaderManager().restartLoader(0, null, this);
            getFragmentManager().executePendingTransactions();
            // The save task's value is read as the new photo's id. A null value is ignored by
            // openPhotoDetail.
            Long photoId = (Long)taskResult.getValue();
            openPhotoDetail(photoId);
        }
        else
        {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_capture_error,
                                          taskResult.getError());
        }
    }

    /**
     * Processes the results from a delete photos operation.
     * @param taskResult The task result object to process.
     */
    private void onDeleteTaskResult(NovoTaskResult taskResult)
    {
        // Only the delete path sets a loading state (deleteSelectedPhotos), so both outcomes must
        // clear it here.
        if (taskResult.succeeded())
        {
            getContentHost().showContent();
            showToastResource(R.string.toast_photos_deleted);
        }
        else
        {
            getContentHost().setContentLoadingFailed(R.string.title_delete_photo_error);
        }
    }

    /**
     * Creates the adapter for displaying photos in the list.  The adapter has a
     * view binder to handle data rows that match the adapter layout.
     * @return The new adapter for photos.
     */
    private SimpleCursorAdapter createPhotoAdapter()
    {
        // Column names pair with the view ids in "to" by position: uri goes to the thumbnail,
        // taken_time and sent_time go to their text views.
        String[] from = new String[]{"uri", "taken_time", "sent_time"};
        int[] to = new int[]{R.id.photo_thumb_view, R.id.taken_time_view, R.id.sent_time_view};

        // The cursor starts as null and is supplied when the loader finishes. Flags 0 turns off
        // the adapter's own requery and observer, leaving updates to the loader.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_photo,
                                                         null, from, to, 0);
        adapter.setViewBinder(this);
        return adapter;
    }

    /**
     * Starts a photo capture.  Before the camera is launched, make sure we have the
     * required permission.
     */
    private void takePhoto()
    {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            launchCamera();
        }
        else
        {
            // When the helper reports the permission can no longer be requested, the explanation
            // dialog is shown instead of a system prompt.
            if (PermissionHelper.canRequestPermission(2))
            {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            }
            else
            {
                showCameraDisallowed();
            }
        }
    }

    private void launchCamera()
    {
        FragmentActivity activity = getActivity();
        // resId stays 0 unless a step fails, so at most one error dialog is shown, naming the
        // first failure.
        int resId = 0;
        // A fresh target is created on each launch. Null means no storage location was available.
        capturedUri = PhotoManager.createImageUri(activity);
        if (capturedUri != null)
        {
            Intent chooserIntent = IntentFactory.createPhotoCaptureIntent(activity, capturedUri);
            if (chooserIntent != null)
            {
                startActivityForResult(chooserIntent, 0);
            }
            else
            {
                resId = R.string.msg_no_photo_capture;
            }
        }
        else
        {
            resId = R.string.msg_no_photo_storage;
        }

        if (resId != 0)
        {
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_capture_error,
                                          resId);
        }
    }

    /**
     * Posts an error dialog telling the user that the camera can't be used until permissions
     * are enabled.
     */
    private void showCameraDisallowed()
    {
        // Delay showing the dialog by posting it to the list view.
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                OptionDialog.showErrorMessage(getFragmentManager(), -1, R.string.photos_camera_disallowed);
            }
        });
    }

    /**
     * Handles posting the camera capture image to storage in an async save task.
     * @param resultCode The Activity result code returned with the result.
     */
    private void handleCaptureResult(int resultCode)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // We need to get a new URI for the resized image, then launch the async
            // task from the task manager.
            croppedUri = PhotoManager.createImageUri(getActivity());
            if (croppedUri != null)
            {
                // The capture is resized into croppedUri. On success the full-size file is deleted
                // and the resized copy is saved; on failure the original capture is saved instead.
                boolean resized = PhotoResizer.resize(capturedUri, croppedUri, 640, getContext());
                if (resized)
                {
                    if (capturedUri != null)
                    {
                        // The capture is a file provider URI, not a file path.
                        PhotoManager.deletePhoto(capturedUri, getContext());
                    }
                    startCropTask(croppedUri);
                }
                else
                {
                    startCropTask(capturedUri);
                }
                // Both URIs are cleared once the save task starts, so a later restore does not
                // bring back a capture that was already handled.
                capturedUri = null;
                croppedUri = null;
            }
            else
            {
                // No storage location was available for the image.
                OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_capture_error,
                                              R.string.msg_no_photo_storage);
            }
        }
        else
        {
            // Reset our captured URI reference to null (even if user canceled).
            capturedUri = null;
        }
    }

    /**
     * Starts an async task for saving a captured image to storage.
     * @param imageUri The URI of the image to save.
     */
    private void startCropTask(Uri imageUri)
    {
        NovoTask task = PhotoManager.createSavePhotoTask(imageUri);
        // Id 1 routes the result to onCropTaskResult.
        getTaskManager().startTask(task, 1);
    }

    /**
     * Opens the photo detail view for the given photo.
     * @param photoId The id of the photo to open.
     */
    private void openPhotoDetail(Long photoId)
    {
        // A null id, such as a task result without a value, opens nothing.
        if (photoId == null)
            return;

        PhotoDetailsFragment section = new PhotoDetailsFragment();
        section.setPhotoId(photoId);
        getNavigator().pushFromCurrent(section);
    }

    /**
     * Starts an async task to delete the photos of the given rows.
     * @param rowIndices The indices of the rows in the list of the loaded photos.
     */
    private void deleteSelectedPhotos(List<Integer> rowIndices)
    {
        Cursor cursor = photoAdapter.getCursor();
        if (cursor == null)
            return;

        List<Long> photoIds = new ArrayList<>();
        // Selected rows no longer in the cursor are skipped. Column 0 is the photo id.
        for (int idx : rowIndices)
        {
            if (cursor.moveToPosition(idx))
            {
                photoIds.add(cursor.getLong(0));
            }
        }

        // If no ids were collected, no loading state is shown and no task starts.
        if (CollectionUtils.hasItems(photoIds))
        {
            // The content host stays in the loading state until onDeleteTaskResult marks it loaded
            // or failed.
            getContentHost().showLoading();
            NovoTask task = PhotoManager.createDeletePhotosTask(photoIds);
            getTaskManager().startTask(task, 2);
        }
    }
}
