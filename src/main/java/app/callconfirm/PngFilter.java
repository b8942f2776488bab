/*
 * Accepts file names that end in ".png", case-sensitively, for the cache cleanup in CallSettings.
 */
package app.callconfirm;

import java.io.File;
import java.io.FilenameFilter;

public final class PngFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return name.endsWith(".png");
    }
}
