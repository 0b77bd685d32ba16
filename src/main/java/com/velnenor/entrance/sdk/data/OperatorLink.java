package com.velnenor.entrance.sdk.data;

import com.velnenor.entrance.settings.EntrancePreferences;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

/**
 * The link to the operator of the device's network. It sits next to the root, at "operator",
 * and is asked with the SIM's network codes.
 */
public class OperatorLink extends Link {

    private static final String PATH = "operator";

    public OperatorLink() {
        super(resolve(EntrancePreferences.getRootUrl()), PATH,
                Collections.singletonList(Constants.Url.Header.API_KEY),
                Arrays.asList(Constants.Url.Parameter.MCC, Constants.Url.Parameter.MNC));
    }

    private static String resolve(String rootUrl) {
        return rootUrl == null ? null : URI.create(rootUrl).resolve(PATH).toString();
    }
}
