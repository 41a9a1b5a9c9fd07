/*
 * Stand-in for android-maps-extensions (its published jar needs the real Play Services maps, which no registry usable from this build serves), with the setters the app calls that the published 2.4.0 lacks
 * (setMinMarkersInCluster, setMaxZoomLevel): how markers are grouped into clusters.
 */
package com.androidmapsextensions;

/**
 * Markers that fall in one square of clusterSize dp on the world map, at least
 * minMarkersInCluster of them, are shown as one cluster marker while the zoom is at most
 * maxZoomLevel.
 */
public class ClusteringSettings {

    ClusterOptionsProvider clusterOptionsProvider;
    double clusterSize = 180;
    int minMarkersInCluster = 2;
    int maxZoomLevel = 21;

    /**
     * Accepted for the app's call: this map always keeps every marker and works out which are
     * shown from the camera each time it is asked.
     */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider = provider;
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings setMinMarkersInCluster(int minMarkersInCluster) {
        this.minMarkersInCluster = minMarkersInCluster;
        return this;
    }

    public ClusteringSettings setMaxZoomLevel(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
        return this;
    }
}
