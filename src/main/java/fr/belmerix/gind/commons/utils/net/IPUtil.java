package fr.belmerix.gind.commons.utils.net;

public class IPUtil {

    /** http://host:port, or https://host:securePort when securePort is not -1. */
    public static String createPrettyHost(String host, int port, int securePort) {
        return securePort != -1 ? "https://" + host + ":" + securePort : "http://" + host + ":" + port;
    }
}
