/*
 * Turns a release notes XML string into an AppReleaseNotes by walking it once with a pull parser.
 * Each recognised start tag has its text read, trimmed and handed to the matching adder. A flag
 * set by the whats-new start tag and cleared by its end tag sends section and feature text to the
 * what's-new lists instead of the main ones. Read errors surface as XmlPullParserException, the
 * only checked exception callers must handle.
 */
package com.velnenor.entrance.sdk.internal.uepserver;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the release notes document of an application from the UEP server:
 *
 * <pre>
 * &lt;release-notes&gt;
 *   &lt;title&gt;..&lt;/title&gt;
 *   &lt;section&gt;..&lt;/section&gt; &lt;feature&gt;..&lt;/feature&gt; &lt;screenshot&gt;url&lt;/screenshot&gt;
 *   &lt;whats-new&gt;&lt;section&gt;..&lt;/section&gt; &lt;feature&gt;..&lt;/feature&gt;&lt;/whats-new&gt;
 *   &lt;promo-image&gt;url&lt;/promo-image&gt;
 * &lt;/release-notes&gt;
 * </pre>
 *
 * Elements may come in any order and any number; unknown elements are skipped.
 */
public class UepReleaseNotesParser {
    private static final String TAG_TITLE = "title";
    private static final String TAG_SECTION = "section";
    private static final String TAG_FEATURE = "feature";
    private static final String TAG_SCREENSHOT = "screenshot";
    private static final String TAG_WHATS_NEW = "whats-new";
    private static final String TAG_PROMO_IMAGE = "promo-image";

    private final String mXml;

    public UepReleaseNotesParser(String xml) {
        mXml = xml;
    }

    /**
     * Parses mXml from the start on each call and builds a new result each time.
     */
    public AppReleaseNotes getAppReleaseNotes() throws XmlPullParserException {
        AppReleaseNotes notes = new AppReleaseNotes();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(mXml));
        // A single flag, not a depth counter: the first whats-new end tag clears it.
        boolean inWhatsNew = false;
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, so only tag events can match the
                // constants below.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (TAG_WHATS_NEW.equals(tag)) {
                        inWhatsNew = true;
                    } else if (TAG_TITLE.equals(tag)) {
                        // nextText leaves the parser on the element's end tag; an element holding
                        // child elements makes nextText throw.
                        notes.setTitle(parser.nextText().trim());
                    } else if (TAG_SECTION.equals(tag)) {
                        String text = parser.nextText().trim();
                        // Example: <whats-new><feature>A</feature></whats-new><feature>B</feature>
                        // adds A through addWhatsNewFeature and B through addFeature.
                        if (inWhatsNew) {
                            notes.addWhatsNewSection(text);
                        } else {
                            notes.addSection(text);
                        }
                    } else if (TAG_FEATURE.equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inWhatsNew) {
                            notes.addWhatsNewFeature(text);
                        } else {
                            notes.addFeature(text);
                        }
                    } else if (TAG_SCREENSHOT.equals(tag)) {
                        // Screenshots and promo images ignore the flag and are added the same way
                        // inside or outside whats-new.
                        notes.addScreenShot(parser.nextText().trim());
                    } else if (TAG_PROMO_IMAGE.equals(tag)) {
                        notes.addPromoDetailImage(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && TAG_WHATS_NEW.equals(tag)) {
                    inWhatsNew = false;
                }
                // Moves past the end tag that nextText stopped on; whats-new is never read with
                // nextText, so its end tag reaches the END_TAG branch above.
                event = parser.next();
            }
        } catch (IOException e) {
            // Keeps the method to one checked exception; the IOException's message is kept, but
            // not its cause.
            throw new XmlPullParserException("Unreadable release notes: " + e.getMessage());
        }
        return notes;
    }
}
