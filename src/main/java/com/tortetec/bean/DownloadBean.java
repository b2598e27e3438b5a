package com.tortetec.bean;

/**
 * Download record held by the download screens. They only create and keep it; no field of it is
 * read or written anywhere, so it has none.
 */
public class DownloadBean {
}
