package com.velnenor.entrance.sdk.data;

import android.net.Uri;

import java.util.List;

/**
 * Implementation of Link that wraps an other Link adding a query parameter last_id.
 */
public class DialogDataLink extends Link {
    private static final String LAST_ID_QUERY_PARAMETER = "last_id";
    // the wrapped link to modify
    private Link template;
    // the href
    private String href;

    /**
     * Creates a link pointing to an url using a template.
     *
     * @param template the link to wrap
     * @param lastItemId the id to append in the query as LAST_ID_QUERY_PARAMETER
     */
    public DialogDataLink(Link template, Integer lastItemId) {
        this.template = template;
        if( lastItemId != null){
            // The template href must be a non-null URL. last_id is appended after any existing
            // query, for example "a?x=1" with id 7 becomes "a?x=1&last_id=7".
            Uri.Builder builder = Uri.parse(template.getHref()).buildUpon();
            builder.appendQueryParameter(LAST_ID_QUERY_PARAMETER, String.valueOf(lastItemId));
            this.href = builder.toString();
        } else {
            // With no id, the href is the template's unchanged. The parameter and header lists
            // always come from the template.
            this.href = template.getHref();
        }
    }

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public List<String> getRequiredParams() {
        return template.getRequiredParams();
    }

    @Override
    public List<String> getOptionalParams() {
        return template.getOptionalParams();
    }

    @Override
    public List<String> getRequiredHeaders() {
        return template.getRequiredHeaders();
    }

    @Override
    public List<String> getOptionalHeaders() {
        return template.getOptionalHeaders();
    }
}
