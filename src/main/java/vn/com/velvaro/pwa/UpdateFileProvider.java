package vn.com.velvaro.pwa;

import androidx.core.content.FileProvider;

/**
 * Serves the ".updates" authority. Android keeps one provider per class, so the update folder
 * needs a class of its own beside the photos FileProvider.
 */
public final class UpdateFileProvider extends FileProvider {}
