/*
 * Builds a jQuery script that adds a server dropdown to the navbar with the preferred server
 * selected, and sends the chosen option's index to App.changeServer whenever the selection
 * changes.
 */
package de.welsatra.leitstellenspiel.v2.JS;

import android.content.Context;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class JSServerSelection {
    public static String generate(Context ctx){
        //which server is preferred?
        GameServer preferred = ServerUtilities.getPreferredServer(ctx);
        //what servers are available?
        GameServer[] servers = ServerUtilities.getAvailableServers(ctx);

        //create javascript
        String js = "";
        js += "$('.navbar-header').append(\"<div style='padding: 10px;'><select id='serverSelect'>";
        if (servers != null) {
            for (int i = 0; i < servers.length; i++) {
                GameServer s = servers[i];
                // The option value is the array index, which changeServer looks up again through
                // getAvailableServers(null), so both lookups must list servers in the same order.
                js += "<option " + ((preferred != null && preferred.equals(s)) ? "selected" : "") + " value='" + i + "' data-content='<img src=\\\"" + s.getFlag() + "\\\"/> " + s.getName() + "'></option>";
            }
        }
        js += "</select></div>\");";
        js += "$('#serverSelect').change(function() { App.changeServer($(this).children('option:selected').val());});";
        js += "$('#serverSelect').selectpicker();";

        return js;
    }
}
