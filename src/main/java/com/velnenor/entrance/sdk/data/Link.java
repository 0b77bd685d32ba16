package com.velnenor.entrance.sdk.data;

import android.content.Context;
import android.net.Uri;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.sdk.ClientInfo;

import java.util.Collections;
import java.util.List;

/**
 * A link. Consists of a name and an URL.
 */
public class Link {
    /**
     * equals and hashCode use href only; name, rel, params and headers are ignored.
     */
    private String name;
    private String href;
    private String rel;
    private AdditionalLinkInfo params;
    /**
     * Either field may be null, for links deserialized without them or made with the two-argument
     * constructor. The four getters below then return an empty list.
     */
    private AdditionalLinkInfo headers;

    /**
     * Only for deserialization.
     */
    public Link() {
    }

    /**
     * @param url The url that the link points to
     */
    public Link(String url) {
        // Leaves rel, params and headers null.
        this(url, null);
    }

    /**
     * @param href The link
     * @param rel what the link leads to
     * @param requiredHeaders the required headers
     * @param requiredParams the required params
     */
    public Link(String href, String rel, List<String> requiredHeaders,
                List<String> requiredParams) {
        this.href = href;
        this.rel = rel;
        headers = new AdditionalLinkInfo();
        params = new AdditionalLinkInfo();
        headers.required = requiredHeaders;
        params.required = requiredParams;
    }

    /**
     * @param href The url that the link points to
     * @param rel what the link leads to
     */
    public Link(String href, String rel) {
        this.href = href;
        this.rel = rel;
    }

    /**
     * @return a name for the link
     */
    public String getName() {
        return name;
    }

    /**
     * @return the URI that the link points to
     */
    public String getHref() {
        // Never returns null, so getCompleteUrl and hasTemplates can use the result without a
        // check.
        return href == null ? "" : href;
    }

    /**
     * @return what the link leads to
     */
    public String getRel() {
        return rel;
    }

    public List<String> getRequiredParams() {
        return (params != null && params.required != null) ? params.required :
                Collections.<String>emptyList();
    }

    public List<String> getOptionalParams() {
        return (params != null && params.optional != null) ? params.optional :
                Collections.<String>emptyList();
    }

    public List<String> getRequiredHeaders() {
        return (headers != null && headers.required != null) ? headers.required :
                Collections.<String>emptyList();
    }

    public List<String> getOptionalHeaders() {
        return (headers != null && headers.optional != null) ? headers.optional :
                Collections.<String>emptyList();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((href == null) ? 0 : href.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Link other = (Link)obj;
        if (href == null) {
            if (other.href != null) {
                return false;
            }
        } else if (!href.equals(other.href)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the raw href, which may be null, unlike getHref.
        return href;
    }

    /**
     * Compiles the link by replacing all templates with given values. If the given value is
     * null the template will not be replaced.
     *
     * @return A complete url.
     */
    public Uri getCompleteUrl() {
        // Templates have the form "(key)". A key for which ClientInfo returns a value is replaced
        // by that value, and any other key stays in the URL unchanged.
        Uri uri;
        if(hasTemplates(getHref())) {
            String url = replaceTemplates(getHref());
            uri = Uri.parse(url);
        } else {
            uri = Uri.parse(getHref());
        }

        return uri;
    }

    private String replaceTemplates(String url) {

        // The loop finds "(" and then the next ")" after it, and the text between them is the key.
        // For example, "a/(k)/b" becomes "a/v/b" when ci.get("k") returns "v". After a replacement
        // the search resumes where the value was inserted. An unknown key moves the search to its
        // ")", and a "(" with no later ")" ends the loop.
        String delimStart = "(";
        String delimEnd = ")";

        Context context = null;
        String rootUrl = null;
        String apiKey = null;
        String clientName = null;

        // A new ClientInfo is built on each call from fixed arguments plus the application version
        // name.
        ClientInfo ci = new ClientInfo(context, rootUrl, apiKey, true, true, clientName,
                EntranceApplication.getApplicationVersionName());

        StringBuffer tempUrl = new StringBuffer(url);

        int start = tempUrl.indexOf(delimStart, 0);

        while (start != -1) {
            int end = tempUrl.indexOf(delimEnd, start);
            if (end == -1) {
                //Done
                start = -1;
            } else {
                tempUrl.substring(start, end + 1);
                String key = tempUrl.substring(start + 1, end);
                String value = ci.get(key);
                if ( value != null) {
                    tempUrl.replace(start,end+1,value);
                } else {
                    // Unknown template, continue searching after it
                    start = end;
                }
                start = tempUrl.indexOf(delimStart,start);
            }
        }
        return tempUrl.toString();
    }

    private boolean hasTemplates(String url) {
        // True when some "(" is followed later by a ")". For example, "x(y)z" matches and "x)y("
        // does not.
        return url.matches(".*\\(.*?\\).*");
    }

    private static class AdditionalLinkInfo {
        List<String> required;
        List<String> optional;
    }

}
