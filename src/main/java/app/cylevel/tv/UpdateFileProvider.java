/*
 * Subclasses androidx FileProvider unchanged, so it can be registered as its own provider.
 */
package app.cylevel.tv;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
