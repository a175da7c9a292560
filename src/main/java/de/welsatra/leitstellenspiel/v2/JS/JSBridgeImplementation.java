/*
 * Produces a JavaScript helper that forwards mobileDirectBridgeCall(name, ...rest) to App[name],
 * passing rest as one JSON array string.
 */
package de.welsatra.leitstellenspiel.v2.JS;

public final class JSBridgeImplementation {

    public static String generateJSBridge() {
        String js = "";
        js += "function mobileDirectBridgeCall(funcId) {";
        js += "  var args = Array.prototype.slice.call(arguments);";
        // For example, mobileDirectBridgeCall('hideFAQButton', true) calls
        // App.hideFAQButton('[true]').
        js += "  App[funcId](JSON.stringify(args.slice(1)));";
        js += "}";

        return js;
    }
}
