package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.ArrayMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads what a skin overlays: the APKs holding its resources, the package name inside an overlay
 * APK, and which resources a target app lets skins replace.
 */
class OverlayExtractor {

    /**
     * Meta-data of the target app's application naming an xml resource that lists the resources
     * skins may replace, as {@code <item type="color" name="accent"/>} elements.
     */
    static final String META_DATA_OVERLAYABLE = "com.velnenor.runtimeskinning.OVERLAYABLE";

    private static final String TAG_ITEM = "item";
    private static final String TAG_MANIFEST = "manifest";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_PACKAGE = "package";
    private static final String MANIFEST_FILE = "AndroidManifest.xml";

    /**
     * @return resource name to resource type of every resource the target app lets skins
     *         replace; empty if it names none
     */
    static Map<String, String> getResourcesAllowedToOverlay(Resources targetResources,
            ApplicationInfo appInfo) throws XmlPullParserException, IOException {
        Map<String, String> allowed = new ArrayMap<>();
        int xmlId = appInfo.metaData != null ? appInfo.metaData.getInt(META_DATA_OVERLAYABLE) : 0;
        if (xmlId != 0) {
            XmlResourceParser parser = targetResources.getXml(xmlId);
            try {
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && TAG_ITEM.equals(parser.getName())) {
                        String name = parser.getAttributeValue(null, ATTR_NAME);
                        String type = parser.getAttributeValue(null, ATTR_TYPE);
                        if (name != null && type != null) {
                            allowed.put(name, type);
                        }
                    }
                }
            } finally {
                parser.close();
            }
        }
        return allowed;
    }

    /**
     * @param cookie the cookie the APK got when added to the resources' AssetManager
     * @return the package name in the manifest of that APK
     */
    static String getPackageName(Resources resources, int cookie)
            throws XmlPullParserException, IOException {
        XmlResourceParser parser = resources.getAssets().openXmlResourceParser(cookie,
                MANIFEST_FILE);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && TAG_MANIFEST.equals(parser.getName())) {
                    return parser.getAttributeValue(null, ATTR_PACKAGE);
                }
            }
        } finally {
            parser.close();
        }
        throw new XmlPullParserException("No manifest in overlay " + cookie);
    }

    /**
     * @return the APKs of the skin, base first, whose resources overlay the target app
     * @throws PackageManager.NameNotFoundException if the skin or the target isn't installed
     */
    static List<String> getSkinOverlayPaths(Context context, String skinPkg, String targetPkg)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Both must be installed for the skin to apply to the target.
        pm.getApplicationInfo(targetPkg, 0);
        ApplicationInfo skinInfo = pm.getApplicationInfo(skinPkg, 0);
        List<String> paths = new ArrayList<>();
        if (skinInfo.sourceDir != null) {
            paths.add(skinInfo.sourceDir);
        }
        if (skinInfo.splitSourceDirs != null) {
            Collections.addAll(paths, skinInfo.splitSourceDirs);
        }
        return paths;
    }
}
