/*
 * Subclasses the support library FileProvider under this package, adding no behavior.
 */
package net.mivorio.dev694783.app739145;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider
{
}
