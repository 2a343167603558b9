/*
 * Plain holder for one download's title, success flag and error report.
 */
package com.lanmeria.bible;

public class DownloadResult {
	public String title = null;
	public boolean success = false;
	public String errorReport = "";
}
