package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/**
 * Call 318: the content server turns a story's video link into a URL the player can stream.
 */
public class MppVideo extends MppServerBase
{
	private String mUrl;
	private String mVideoUrl = null;

	public MppVideo(ISupportProgress progress, String url)
	{
		super(progress);
		mUrl = url;
	}

	@Override
	public int getCallId()
	{
		return 318;
	}

	/**
	 * Null until the call succeeds.
	 */
	public String getVideoUrl()
	{
		return mVideoUrl;
	}

	@Override
	protected String ConstructURL()
	{
		return contentUrl("video") + "&url=" + encode(mUrl);
	}

	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		mVideoUrl = parseXml(data).getDocumentElement().getAttribute("url");
		return OK;
	}
}
