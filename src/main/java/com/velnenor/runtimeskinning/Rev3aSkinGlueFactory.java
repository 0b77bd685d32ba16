package com.velnenor.runtimeskinning;

/**
 * Factory for revision 3a of the skinning platform, which predates the overlay manager
 * service. Like revision 3, no device this build runs on carries it, so it never applies and the
 * helper goes on to the next factory.
 */
class Rev3aSkinGlueFactory extends Rev3SkinGlueFactory {
}
