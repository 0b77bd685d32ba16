// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), which no registry serves:
// only the members the app calls. The type of every ad handed to an AbstractAdListener.
package com.facebook.ads;

public interface Ad {
}
