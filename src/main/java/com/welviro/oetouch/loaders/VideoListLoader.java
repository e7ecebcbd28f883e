/*
 * Loads video details in two steps: a GET of the video URL list from the service, then
 * YouTubeInfoManager to fetch info for those URLs. A failure in either step is stored in
 * loadError, and the result is null. A non-null result is cached and replayed on each start. After
 * a failed load, every start loads again.
 */
package com.welviro.oetouch.loaders;

import android.content.Context;

import com.welviro.oetouch.managers.YouTubeInfoManager;
import com.welviro.oetouch.model.VideoInfo;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.rest.NovoLoaderExtensions;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;

import java.util.Collections;
import java.util.List;

public class VideoListLoader extends android.support.v4.content.AsyncTaskLoader<List<VideoInfo>> implements NovoLoaderExtensions {

	private List<VideoInfo> videos;
	private Exception loadError;
	
	public VideoListLoader(Context context) {
		super(context);
	}
	
	@Override
	public List<VideoInfo> loadInBackground() {
		return loadVideos();
	}
	
	public List<VideoInfo> loadVideos() {
		List<String> videoUrls = fetchVideoUrls();
		// A failed URL request stops the load before the info lookup.
		if (loadError != null) {
			return null;
		}
		try {
			return YouTubeInfoManager.fetchVideoInfos(getContext(), videoUrls);
		}
		catch (Exception e) {
			loadError = e;
			return null;
		}
	}

	@Override
	public void deliverResult(List<VideoInfo> videos) {
		deliverVideos(videos);
	}

	public void deliverVideos(List<VideoInfo> videos) {
		if (isReset()) {
			return;
		}

		this.videos = videos;
		if (isStarted()) {
			super.deliverResult(this.videos);
		}
	}

	@Override
	protected void onStartLoading() {
		if (videos != null) {
			deliverVideos(videos);
		}
		else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();

		videos = null;
		loadError = null;
	}

	@Override
	public Exception getError() {
		return loadError;
	}

    private List<String> fetchVideoUrls() {
    	ObjectRequest request = ObjectRequest.GET("/v3/oetouch/videos", VideoUrlList.class);
    	NovoRestCall.Response<VideoUrlList> response = new NovoRestCall<VideoUrlList>(request).execute(getContext());
    	// Overwrites any earlier error, so a later successful request clears it.
    	loadError = response.error;
    	List<String> urls = (response.result != null) ? response.result.getVideoUrls() : null;
    	// A missing body or list becomes an empty list, so the info lookup always gets a non-null
    	// list.
    	if (urls == null) {	
    		urls = Collections.emptyList();
    	}
    	return urls;
	}

    @Override
    public PagingInfo getPagingInfo() {
        return null;
    }

    @Override
    public boolean loadMoreResults() {
        return false;
    }

    /**
     * The response body of the video request, with a single list of URLs.
     */
    public static class VideoUrlList {
    	private List<String> videoUrls;

		public List<String> getVideoUrls() {
			return videoUrls;
		}

		public void setVideoUrls(List<String> videoUrls) {
			this.videoUrls = videoUrls;
		}
    }
}
