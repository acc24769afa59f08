package com.fenvabex.libpromo.provider;

import androidx.core.content.FileProvider;

/**
 * Shares downloaded APKs with the package installer as content:// URIs. Declared in the manifest
 * with authority {@code <package>.apk.cache} and the paths in res/xml/apk_paths.xml (files/apk/,
 * where DownloadUtils saves them). A subclass of its own, so it can sit beside the app's other
 * FileProvider.
 */
public class ApkFileProvider extends FileProvider {
}
