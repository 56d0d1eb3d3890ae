// Stand-in for the Facebook SDK's ShareLinkContent: a link post (title, description, link, picture, tagged people).
package com.facebook.share.model;

import android.net.Uri;

import java.util.List;

/**
 * Unlike the SDK's ShareLinkContent, which extends ShareContent and is Parcelable, this holds
 * plain fields only and cannot be put into an Intent or Bundle.
 */
public final class ShareLinkContent
{
	private final String contentTitle;
	private final String contentDescription;
	private final Uri contentUrl;
	private final Uri imageUrl;
	private final List<String> peopleIds;

	private ShareLinkContent(Builder builder)
	{
		this.contentTitle = builder.contentTitle;
		this.contentDescription = builder.contentDescription;
		this.contentUrl = builder.contentUrl;
		this.imageUrl = builder.imageUrl;
		this.peopleIds = builder.peopleIds;
	}

	public String getContentTitle()
	{
		return contentTitle;
	}

	public String getContentDescription()
	{
		return contentDescription;
	}

	public Uri getContentUrl()
	{
		return contentUrl;
	}

	public Uri getImageUrl()
	{
		return imageUrl;
	}

	public List<String> getPeopleIds()
	{
		return peopleIds;
	}

	public static class Builder
	{
		private String contentTitle;
		private String contentDescription;
		private Uri contentUrl;
		private Uri imageUrl;
		private List<String> peopleIds;

		public Builder setContentTitle(String contentTitle)
		{
			this.contentTitle = contentTitle;
			return this;
		}

		public Builder setContentDescription(String contentDescription)
		{
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl)
		{
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl)
		{
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setPeopleIds(List<String> peopleIds)
		{
			this.peopleIds = peopleIds;
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
