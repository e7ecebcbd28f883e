/*
 * Turns video page URLs into VideoInfo objects, one at a time and in input order. The video id is
 * taken from the v= query parameter, the Data API videos endpoint is queried with it, and the JSON
 * reply is read into YouTubeVideoDetails, which fills in the VideoInfo. URLs that do not match are
 * logged and skipped, as are videos whose request raises FileNotFoundException, while any other
 * failure propagates to the caller.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.util.Log;

import com.welviro.oetouch.model.VideoInfo;
import com.welviro.oetouch.model.YouTubeVideoDetails;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.util.CollectionUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeInfoManager
{
	private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";
	/** System property naming the YouTube Data API host, so the app can be pointed at another server. */
	public static final String YOUTUBE_URL_PROPERTY = "com.welviro.oetouch.youtubeBaseUrl";
	private static final String QUERY_FORMAT = "%s/youtube/v3/videos?id=%s&key=%s&part=snippet,contentDetails";
	/**
	 * The leading .* is greedy, so the last v= in the URL wins: watch?v=abc123&t=10 gives abc123.
	 */
	private static final String VIDEO_ID_PARSER = ".*v=([^&]*).*";
	
	public static List<VideoInfo> fetchVideoInfos(Context context, List<String> videoUrls) throws Exception
	{
		if (!CollectionUtils.hasItems(videoUrls))
		{
			return Collections.emptyList();
		}
		
		List<VideoInfo> resolvedVideoInfos = new ArrayList<VideoInfo>();
		Pattern pattern = Pattern.compile(VIDEO_ID_PARSER);
		
		for (String videoUrl : videoUrls)
		{
			Matcher matcher = pattern.matcher(videoUrl);
			if (matcher.matches())
			{
				String id = matcher.group(1);
				VideoInfo resolvedInfo = new VideoInfo();
				resolvedInfo.setVideoId(id);
				resolvedInfo.setVideoUrl(videoUrl);
				InputStream in = null;
				try
				{
					// The host comes from the system property when it is set, and otherwise
					// defaults to the public Google API host.
					URL url = new URL(String.format(QUERY_FORMAT, new Object[] { System.getProperty(YOUTUBE_URL_PROPERTY, "https://www.googleapis.com"), id, YOUTUBE_API_KEY }));
					URLConnection conn = url.openConnection();
					conn.connect();
					in = conn.getInputStream();
					YouTubeVideoDetails videoDetails = NovoSdk.getObjectMapper().readValue(in, YouTubeVideoDetails.class);
					videoDetails.fillInDetails(resolvedInfo);
				}
				catch (FileNotFoundException e)
				{
					// Skips the video without adding it to the results; the finally block still
					// closes the stream.
					continue;
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{ }
					}
				}
				// Only reached when the lookup succeeded, so every returned entry carries the
				// filled-in details.
				resolvedVideoInfos.add(resolvedInfo);
			}
			else
			{
				Log.e("YouTubeInfoManager", "Invalid YouTube URL: " + videoUrl);
			}
		}
		return resolvedVideoInfos;
	}
}
