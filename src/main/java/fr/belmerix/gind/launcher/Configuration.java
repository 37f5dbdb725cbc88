/*
 * Wraps a map of settings, such as host and port entries, and returns that same map instance.
 */
package fr.belmerix.gind.launcher;

import java.util.Map;

public class Configuration {

    private final Map<String, Object> mapObjects;

    public Configuration(Map<String, Object> mapObjects) {
        this.mapObjects = mapObjects;
    }

    public Map<String, Object> getMapObjects() {
        return mapObjects;
    }
}
