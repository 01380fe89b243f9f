package com.ralvetec.fakecall.rss;

/**
 * One item of the news feed; Utils.check_news keys it as title###desc###link.
 */
public class RssNew {
	public String title;
	public String desc;
	public String link;
}
