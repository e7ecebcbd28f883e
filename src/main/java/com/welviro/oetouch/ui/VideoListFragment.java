/*
 * Loads a list of videos through a loader and shows each as a row with thumbnail, title and
 * length. Tapping a row opens that video through a vnd.youtube URI. onCreateView builds the
 * adapter with this fragment as its row binder and gives it to the content host, which switches
 * between loading, error and content states. onActivityCreated starts the loader, and its
 * callbacks replace the adapter's items and set the host state. bind fills each row through a view
 * holder kept in the row's tag.
 */
package com.welviro.oetouch.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.loaders.VideoListLoader;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * Video list page.
 */
public class VideoListFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<VideoInfo>>,
               AdapterView.OnItemClickListener, SimpleListAdapter.ViewBinder<VideoInfo> {

  @UIOutlet(R.id.list_view)
  private ListView videoList;

  private SimpleListAdapter<VideoInfo> videoAdapter;

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = createContentView(inflater, container, R.layout.simple_list, R.id.content_host);
    // Thumbnails are sized to 96 dp in device pixels, set before any row binds.
    int dimensionPixelSize = UIUtils.dpToPixels(96, getActivity());
    getImageLoader().setImageSize(dimensionPixelSize);

    videoAdapter = new SimpleListAdapter<>(getActivity(), R.layout.list_item_video_info, this);

    videoList.setOnItemClickListener(this);
    videoList.setAdapter(videoAdapter);

    ContentHost contentHost = getContentHost();
    // Captions and image for the empty and error states are set before loading begins.
    contentHost.setEmptyCaption(R.string.no_videos_found);
    contentHost.setEmptyImage(R.drawable.ic_videos_empty);
    contentHost.setErrorCaption(R.string.msg_videos_error);
    contentHost.setContentSource(videoAdapter);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader reuses an existing loader with id 0 if one survives, delivering its last result
    // instead of creating a new one.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  protected void configureToolbar(ActionBarState toolbar) {
    toolbar.setTitleResId(R.string.title_videos);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    VideoInfo item = videoAdapter.getItem(position);
    openVideo(item);
  }

//--- LOADER CALLBACKS

  @NonNull
  @Override
  public Loader<List<VideoInfo>> onCreateLoader(int id, Bundle args) {
    // Runs only when a new loader is created, so the loading state appears only then.
    getContentHost().showLoading();
    return new VideoListLoader(getActivity());
  }

  @Override
  public void onLoaderReset(@NonNull Loader<List<VideoInfo>> loader) {
    getContentHost().showContent();
    // The cast picks the list overload of setItems; null clears the rows.
    videoAdapter.setItems((List<VideoInfo>) null);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<List<VideoInfo>> loader,
                             List<VideoInfo> items) {
    // The error is read from the loader through NovoLoader; on error the current items stay and
    // the error state is shown.
    if (NovoLoader.getError(loader) == null) {
      videoAdapter.setItems(items);
      getContentHost().showContent();
    } else {
      getContentHost().showError();
    }
  }

//--- LIST VIEW ADAPTER

  @Override
  public void bind(View itemView, VideoInfo videoInfo, boolean selected) {
    // The holder is created on the first bind of a row view and reused from its tag afterwards.
    VideoViewHolder vh = (VideoViewHolder) itemView.getTag();

    if (vh == null) {
      vh = new VideoViewHolder(itemView);
      itemView.setTag(vh);
    }

    String imageUrl = videoInfo.getThumbnailUrl();
    String title = videoInfo.getTitle();
    String dur = videoInfo.getVideoLength();

    getImageLoader().loadImage(imageUrl, vh.thumbView);
    vh.titleView.setText(title);
    vh.durationView.setText(dur);
  }

  private void openVideo(VideoInfo info) {
    // The URI is the vnd.youtube scheme followed by the video id; startActivity throws
    // ActivityNotFoundException when nothing handles it.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + info.getVideoId()));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // No installed app handles this URI scheme; the tap is ignored.
    }
  }

//--- VIEW HOLDER

  private static class VideoViewHolder extends BaseViewHolder2 {
    @UIOutlet(R.id.vid_thumb_view)
    public ImageView thumbView;
    @UIOutlet(R.id.title_view)
    public TextView titleView;
    @UIOutlet(R.id.vid_time_view)
    public TextView durationView;

    public VideoViewHolder(View view) {
      super(view);
    }
  }
}
