/*
 * Presents one Resources view over an application's own resources and a list of overlay Resources,
 * answering each id-based lookup from an overlay when that id has been remapped and from the
 * original otherwise. The constructor builds a map once, from original ids to an overlay id paired
 * with the overlay Resources that owns it, limited to the name and type pairs the caller allows.
 * Each value getter then does one map lookup and forwards either the translated id to the overlay
 * or the untouched id to the original. Identifier and name lookups, attribute styling, display
 * metrics and configuration come from the original. Configuration changes are pushed to each
 * overlay that won an entry, then to the original, then to the inherited state.
 */
package com.velnenor.runtimeskinning;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The Resources class that keeps track of the original resources and the skins
 * that will be applied to the original resources.
 * <p/>
 * To get the correct resource we first check a map with skinned resources, if
 * there is a resource for a specific id it will be returned. If there is no
 * skinned resources for that id then we get the original resources.
 */
@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class SkinnedResources extends Resources {
    // The application's own resources. Every id without an overlay entry falls back to this, and
    // identifiers, names, metrics and configuration are read from it.
    private final Resources mOriginalResources;
    // Keyed by an id from the original resources. Each value holds the id that the same name and
    // type have in an overlay, together with that overlay's Resources. The map is fixed after
    // construction, so a lookup costs one map read.
    private final Map<Integer, Pair<Integer, Resources>> mIdMap;
    // Overlay Resources that supplied at least one entry of mIdMap, collected so
    // updateConfiguration can reach them. Because it is a set, an overlay that wins many entries
    // is stored once, and overlays that match nothing are left out.
    private final HashSet<Resources> mResources = new HashSet<>();

    /**
     * Creates a {@code SkinnedResources} with the original resources and the
     * resources to overlay onto the original ones.
     *
     * @param packageName the name of the skinned package
     * @param origResources actual resources from the application
     * @param resources the resources to overlay on top of the actual resources
     * @param resToOverlay a map of names and types to allow to overlay.
     * @hide
     */
    /* package */SkinnedResources(@NonNull String packageName, @NonNull Resources origResources,
                                  @NonNull List<Pair<String, Resources>> resources,
                                  @NonNull Map<String, String> resToOverlay) {
        // The superclass is built on the original AssetManager, metrics and configuration, so any
        // inherited method not overridden here reads the application's own assets.
        super(origResources.getAssets(), origResources.getDisplayMetrics(), origResources.getConfiguration());
        mOriginalResources = origResources;
        // mResources is filled as a side effect of building the map, so the map and the set agree
        // on which overlays are in use.
        mIdMap = createIdMap(packageName, resources, resToOverlay, mResources);
    }

    // Turns each allowed name and type pair into an original id and the overlay id that replaces
    // it. For example, take overlays [A, B] and an allowed entry "title" of type "string". If the
    // original has it as X and B has it as Y, X maps to (Y, B) and A is never asked. If only A has
    // it, the scan reaches index 0 and X maps to A's id. A pair unknown to the original or to
    // every overlay produces no entry, so that id falls back to the original.
    @NonNull
    private Map<Integer, Pair<Integer, Resources>> createIdMap(@NonNull String packageName,
                                                               @NonNull List<Pair<String, Resources>> overlaidResources,
                                                               @NonNull Map<String, String> allowedResourcesToOverlay,
                                                               @NonNull HashSet<Resources> resources) {
        final Map<Integer, Pair<Integer, Resources>> idmap = new ArrayMap<>();
        // With no allowed names or no overlays the map stays empty, and every lookup falls through
        // to the original.
        if (!allowedResourcesToOverlay.isEmpty() && !overlaidResources.isEmpty()) {
            for (Map.Entry<String, String> entry : allowedResourcesToOverlay.entrySet()) {
                String name = entry.getKey();
                String type = entry.getValue();
                // Resolved against the original using the skinned package name; getIdentifier
                // returns 0 when no resource with that name and type exists.
                int resId = mOriginalResources.getIdentifier(name, type, packageName);
                if (resId != 0) {
                    int length = overlaidResources.size();
                    // Walks from the end of the list, so a later overlay takes precedence over an
                    // earlier one for the same name, and the break stops at the first hit.
                    for (int i = length - 1; i >= 0; i--) {
                        Pair<String, Resources> pair = overlaidResources.get(i);
                        Resources res = pair.second;
                        // Each overlay is searched in its own package, taken from the pair's first
                        // element, because its ids are numbered separately from the original's.
                        int overlayResId = res.getIdentifier(name, type, pair.first);
                        if (overlayResId != 0) {
                            // Only an overlay that actually wins an entry joins the shared set.
                            resources.add(res);
                            idmap.put(resId, new Pair<>(overlayResId, res));
                            break;
                        }
                    }
                }
            }
        }
        return idmap;
    }

    /**
     * @hide
     */
    public boolean isSkinned(int id) {
        // True when the id comes from the original resources and an overlay replaces it. An id
        // numbered by an overlay is not a key, so it reports false.
        return mIdMap.get(id) != null;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        // Each getter below follows this pattern: one map lookup. On a hit, the overlay id goes to
        // the overlay's own Resources, so qualifiers and density are chosen by that overlay's
        // configuration. On a miss, the caller's id goes to the original unchanged, and a missing
        // resource raises NotFoundException from whichever side is asked.
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getText(p.first) : mOriginalResources.getText(id);
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // The quantity is handed over unchanged, and the plural form picked for it follows the
        // locale of whichever Resources answers.
        return p != null ? p.second.getQuantityText(p.first, quantity) : mOriginalResources.getQuantityText(id, quantity);
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getString(p.first) : mOriginalResources.getString(id);
    }

    @NonNull
    @Override
    public String getString(int id, Object... formatArgs) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getString(p.first, formatArgs) : mOriginalResources.getString(id, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getQuantityString(p.first, quantity, formatArgs) : mOriginalResources.getQuantityString(id, quantity, formatArgs);
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getQuantityString(p.first, quantity) : mOriginalResources.getQuantityString(id, quantity);
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // A map hit never consults the original, so if the overlay has no text for its id, def is
        // returned rather than the original text.
        return p != null ? p.second.getText(p.first, def) : mOriginalResources.getText(id, def);
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getTextArray(p.first) : mOriginalResources.getTextArray(id);
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getStringArray(p.first) : mOriginalResources.getStringArray(id);
    }

    @Override
    public int[] getIntArray(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getIntArray(p.first) : mOriginalResources.getIntArray(id);
    }

    @Override
    public TypedArray obtainTypedArray(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // On a hit the TypedArray comes from the overlay, so references held by its items resolve
        // against the overlay rather than the original.
        return p != null ? p.second.obtainTypedArray(p.first) : mOriginalResources.obtainTypedArray(id);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // Dimensions are converted with the DisplayMetrics of the answering Resources. Overlays
        // stay in step with the original because updateConfiguration forwards to every overlay in
        // mResources.
        return p != null ? p.second.getDimension(p.first) : mOriginalResources.getDimension(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getDimensionPixelOffset(p.first) : mOriginalResources.getDimensionPixelOffset(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getDimensionPixelSize(p.first) : mOriginalResources.getDimensionPixelSize(id);
    }

    @Override
    public float getFraction(int id, int base, int pbase) {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getFraction(p.first, base, pbase) : mOriginalResources.getFraction(id, base, pbase);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Nullable
    public Drawable getDrawable(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getDrawable(p.first) : mOriginalResources.getDrawable(id);
    }

    @Override
    @Nullable
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // The theme is forwarded as given, so theme attributes used by an overlay drawable are
        // resolved through that theme.
        return p != null ? p.second.getDrawable(p.first, theme) : mOriginalResources.getDrawable(id, theme);
    }

    @Override
    @Nullable
    public Drawable getDrawableForDensity(int id, int density) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getDrawableForDensity(p.first, density) : mOriginalResources.getDrawableForDensity(id, density);
    }

    @Override
    @Nullable
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getDrawableForDensity(p.first, density, theme) : mOriginalResources.getDrawableForDensity(id, density, theme);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Movie getMovie(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getMovie(p.first) : mOriginalResources.getMovie(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getColor(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getColor(p.first) : mOriginalResources.getColor(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getColor(p.first, theme) : mOriginalResources.getColor(id, theme);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Nullable
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getColorStateList(p.first) : mOriginalResources.getColorStateList(id);
    }

    @Override
    @Nullable
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getColorStateList(p.first, theme) : mOriginalResources.getColorStateList(id, theme);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getBoolean(p.first) : mOriginalResources.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getInteger(p.first) : mOriginalResources.getInteger(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getLayout(p.first) : mOriginalResources.getLayout(id);
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getAnimation(p.first) : mOriginalResources.getAnimation(id);
    }

    @Override
    public XmlResourceParser getXml(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.getXml(p.first) : mOriginalResources.getXml(id);
    }

    @Override
    public InputStream openRawResource(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // The stream is opened by whichever side answers, and the caller closes it.
        return p != null ? p.second.openRawResource(p.first) : mOriginalResources.openRawResource(id);
    }

    @Override
    public InputStream openRawResource(int id, TypedValue value) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.openRawResource(p.first, value) : mOriginalResources.openRawResource(id, value);
    }

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        return p != null ? p.second.openRawResourceFd(p.first) : mOriginalResources.openRawResourceFd(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        // outValue is filled in place, so the same hit-or-miss choice as in the getters decides
        // which Resources writes into it.
        if (p != null) {
            p.second.getValue(p.first, outValue, resolveRefs);
        } else {
            mOriginalResources.getValue(id, outValue, resolveRefs);
        }
    }

    @Override
    public void getValueForDensity(int id, int density, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        Pair<Integer, Resources> p = mIdMap.get(id);
        if (p != null) {
            p.second.getValueForDensity(p.first, density, outValue, resolveRefs);
        } else {
            mOriginalResources.getValueForDensity(id, density, outValue, resolveRefs);
        }
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        // getIdentifier asks the original with "string" as the default type. An unknown name gives
        // 0, which is never a key in mIdMap, so it goes on to the original lookup.
        int id = getIdentifier(name, "string", null);
        getValue(id, outValue, resolveRefs);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        // Styling is not remapped: attributes from the set are resolved by the original resources
        // only.
        return mOriginalResources.obtainAttributes(set, attrs);
    }

    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // Overlays are updated first, then the original, then this object's inherited state, so
        // each Resources that can answer a lookup sees the same configuration and metrics. An
        // overlay missing from mResources won no entries and is never asked.
        for (Resources res : mResources) {
            res.updateConfiguration(config, metrics);
        }
        mOriginalResources.updateConfiguration(config, metrics);
        super.updateConfiguration(config, metrics);
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        // Returns the original's metrics rather than the copy held by the superclass;
        // updateConfiguration refreshes both.
        return mOriginalResources.getDisplayMetrics();
    }

    @Override
    public Configuration getConfiguration() {
        return mOriginalResources.getConfiguration();
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // Ids handed to callers stay in the original's numbering, which is the numbering mIdMap is
        // keyed on.
        return mOriginalResources.getIdentifier(name, defType, defPackage);
    }

    @Override
    public String getResourceName(int resid) throws NotFoundException {
        // Expects an id in the original's numbering; an overlay id passed here is looked up in the
        // original, not the overlay.
        return mOriginalResources.getResourceName(resid);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        return mOriginalResources.getResourcePackageName(resid);
    }

    @Override
    public String getResourceTypeName(int resid) throws NotFoundException {
        return mOriginalResources.getResourceTypeName(resid);
    }

    @Override
    public String getResourceEntryName(int resid) throws NotFoundException {
        return mOriginalResources.getResourceEntryName(resid);
    }

    @Override
    public void parseBundleExtras(XmlResourceParser parser, Bundle outBundle) throws XmlPullParserException, IOException {
        // Bundle extras are parsed by the original resources only, with no overlay lookup.
        mOriginalResources.parseBundleExtras(parser, outBundle);
    }

    @Override
    public void parseBundleExtra(String tagName, AttributeSet attrs, Bundle outBundle) throws XmlPullParserException {
        mOriginalResources.parseBundleExtra(tagName, attrs, outBundle);
    }
}
