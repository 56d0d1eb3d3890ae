// Stand-in for the Facebook SDK's Sharer: holds the Result a share dialog reports on success.
package com.facebook.share;

public interface Sharer
{
	final class Result
	{
		private final String postId;

		public Result(String postId)
		{
			this.postId = postId;
		}

		public String getPostId()
		{
			return postId;
		}
	}
}
