/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves): the app's choice of a cluster's look.
 */
package com.androidmapsextensions;

import java.util.List;

/** Gives the look of the cluster that groups these markers. */
public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
