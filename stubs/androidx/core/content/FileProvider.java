// Stand-in for androidx.core's FileProvider (stubs/, see README): shares files under the roots that the
// provider's android.support.FILE_PROVIDER_PATHS resource declares as content://authority/<root>/<path>,
// and opens them for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * No attachInfo checks here; androidx throws SecurityException when the provider is exported or
 * lacks grantUriPermissions.
 */
public class FileProvider extends ContentProvider {

    /** Root name to folder, as the paths resource lists them (cache-path, the only kind it uses). */
    private static Map<String, File> roots(Context c, String authority) throws IOException {
        Map<String, File> roots = new LinkedHashMap<>();
        PackageManager pm = c.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("no provider for " + authority);
        try (XmlResourceParser p = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            if (p == null) throw new IllegalArgumentException("no android.support.FILE_PROVIDER_PATHS for " + authority);
            for (int e = p.next(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlResourceParser.START_TAG || !"cache-path".equals(p.getName())) continue;
                String path = p.getAttributeValue(null, "path");
                roots.put(p.getAttributeValue(null, "name"),
                    new File(c.getCacheDir(), path == null ? "" : path).getCanonicalFile());
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        return roots;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            // The first root in document order wins here; androidx picks the root with the longest
            // matching path.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String rootPath = root.getValue().getPath();
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey())
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot resolve " + file, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        try {
            File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
            if (root != null) {
                File f = new File(root, String.join(File.separator, segments.subList(1, segments.size())))
                    .getCanonicalFile();
                if (f.getPath().startsWith(root.getPath() + File.separator)) {
                    // The mode argument is ignored and files always open read-only; androidx opens
                    // them in the mode asked for.
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("no shared file at " + uri);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    /**
     * Always null here; androidx derives a MIME type from the file extension.
     */
    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("No external inserts"); }

    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("No external deletes"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException("No external updates"); }
}
