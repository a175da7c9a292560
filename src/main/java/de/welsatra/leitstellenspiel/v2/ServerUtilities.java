/*
 * Holds the device id, the player's preferred game server and the list of known servers, each kept
 * in a static field and persisted in SharedPreferences. A server list is stored as a JSON array
 * whose entries are each a server's own JSON text. deserializeGameServers reads that same shape
 * back for both the stored list and the bundled fallback resource. Getters load from preferences
 * only while the static cache is empty, and setters update the cache before writing, so a read
 * after a write sees the new value at once.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class ServerUtilities {
    public static final String DEVICE_ID_PREFS_KEY = "device_id_key";

    public static final String GAME_SERVER = "PreferredGameServer";
    public static final String STORED_GAME_SERVERS = "StoredGameServer";
    public static final String UUID_KEY = "UUID";

    public static String UUID(Context context) {
        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);

        // The application context is used when there is one, so the device-id file is opened
        // through the long-lived context.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        SharedPreferences deviceIdPrefs = appContext.getSharedPreferences(DEVICE_ID_PREFS_KEY,
                Context.MODE_PRIVATE);

        // The id is looked up in the device-id file first and in the default preferences second.
        String uuid = deviceIdPrefs.getString(UUID_KEY, null);

        // Keep support for old UUID stored in the default SharedPreferences
        String oldUuid = defaultSettings.getString(UUID_KEY, null);

        // Always use UUID from device shared prefs, fall back on old UUID
        uuid = uuid != null ? uuid : oldUuid;

        if (uuid == null) {
            try {
                // With no stored id, the device's ANDROID_ID is used if it can be read, else a
                // random UUID; the new id is saved to the default preferences.
                uuid = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                Log.e("ServerUtilities", "Couldn't read android id", e);
            }
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }

            SharedPreferences.Editor prefsWrite = defaultSettings.edit();
            prefsWrite.putString(UUID_KEY, uuid);
            prefsWrite.apply();
        }

        // Write UUID into the device id prefs if it is not stored there yet
        if (deviceIdPrefs.getString(UUID_KEY, null) == null && uuid != null) {
            SharedPreferences.Editor deviceIdPrefsEditor = deviceIdPrefs.edit();
            deviceIdPrefsEditor.putString(UUID_KEY, uuid);
            deviceIdPrefsEditor.apply();
            BackupManager.dataChanged(context.getPackageName());
        }

        return uuid;
    }

    @Nullable
    public static GameServer getServerSuggestedByRegion(Context context) {
        // Returns the first server flagged for the region, or null if none is flagged or no list
        // is stored.
        GameServer[] servers = getAvailableServers(context);
        if (servers == null) {
            return null;
        }
        for (GameServer server : servers) {
            if (server.getSuggestedByRegionCode()) {
                return server;
            }
        }

        return null;
    }

    /**
     * Null until first read or set; once it holds a server, getPreferredServer never reads
     * preferences again.
     */
    private static GameServer preferredServer = null;

    public static void setLoginURLOnPreferredServer(Context context, String loginUrl) {
        GameServer server = getPreferredServer(context);

        // With no preferred server nothing is changed or saved.
        if (server != null) {
            server.setLoginUrl(loginUrl);
            setPreferredServer(context, server);
        }
    }

    public static void resetLoginURLOnPreferredServer(Context context) {
        GameServer server = getPreferredServer(context);

        if (server != null) {
            server.setLoginUrl(null);
            setPreferredServer(context, server);
        }
    }

    @Nullable
    public static GameServer getPreferredServer(Context context) {
        if (preferredServer == null) {
            preferredServer = readPreferredServer(context);
        }

        return preferredServer;
    }

    public static void setPreferredServer(Context context, GameServer server) {
        // The cache is updated first; if toJson throws, only the cache holds the new server and
        // the stored value keeps its previous content.
        preferredServer = server;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        try {
            editor.putString(GAME_SERVER, server.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    @Nullable
    private static GameServer readPreferredServer(Context context) {
        final String serverStringDefaultValue = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String serverString = preferences.getString(GAME_SERVER, serverStringDefaultValue);

        // A parse failure is logged and gives null, and since the cache stays null, the next
        // getPreferredServer call reads preferences again.
        try {
            return GameServer.CreateGameServerFromJson(serverString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Starts as an empty array so the first getAvailableServers call loads from preferences; it
     * becomes null when no list is stored.
     */
    private static GameServer[] availableServers = new GameServer[0];

    public static GameServer[] getAvailableServers(Context context) {
        // Reloads whenever the cache is null or empty, so after a failed load the next call tries
        // preferences again; with a null context the cache is returned as it is.
        if ((availableServers == null || availableServers.length == 0)
                && context != null) {
            availableServers = loadStoredServers(context);
        }

        return availableServers;
    }

    public static void setAvailableServers(Context context, GameServer[] servers) {
        // A null list is ignored, leaving both the cache and the stored list unchanged.
        if (servers == null) {
            return;
        }

        availableServers = servers;
        storeServers(context, servers);
    }

    /**
     * Sets the login URL on the matching server in memory only. Nothing is saved to prefs. Null
     * when no server matches or no list is stored.
     */
    public static GameServer overrideAndGetSuggestedServerForContinuity(Context context, String continuity, String continuityUrl) {
        GameServer[] servers = getAvailableServers(context);
        if (servers == null) {
            return null;
        }
        for (GameServer server : servers) {
            if (server.getId().equals(continuity)) {
                // The server object is shared with the static cache, so later getAvailableServers
                // calls see this login URL until the list is replaced.
                server.setLoginUrl(continuityUrl);
                return server;
            }
        }

        return null;
    }

    @Nullable
    public static GameServer[] loadStoredServers(Context context) {
        final String serverStringDefaultValue = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the empty default isn't a JSON array, so parsing fails and null
        // is returned.
        String serverString = preferences.getString(STORED_GAME_SERVERS, serverStringDefaultValue);

        return deserializeGameServers(serverString);
    }

    private static void storeServers(Context context, GameServer[] servers) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        try {
            JSONArray array = new JSONArray();

            for (GameServer server : servers) {
                // Each server is added as its own JSON string inside the array, the shape
                // deserializeGameServers expects.
                array.put(server.toJson().toString());
            }
            editor.putString(STORED_GAME_SERVERS, array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.apply();
    }

    @Nullable
    public static GameServer[] loadFallbackGameServers(Context context) {
        final InputStream inputStream = context.getResources().openRawResource(
                R.raw.fallback_game_servers);

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String text = "";
        try {
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // Lines are concatenated without their line breaks before parsing.
                text += line;
            }

            inputStream.close();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final GameServer[] source = deserializeGameServers(text);
        if (source == null) {
            return null;
        }

        final Locale locale = Locale.getDefault();

        Arrays.sort(source, new Comparator<GameServer>() {
            @Override
            public int compare(GameServer s1, GameServer s2) {
                // Each server gets a rank and lower ranks sort first: +1 if its country isn't
                // found in "US", +2 if the device language doesn't contain its language, +4 if the
                // device country doesn't contain its country; equal ranks sort by name. On a de_DE
                // device, a de_DE server ranks 1+0+0=1 and an en_US server ranks 0+2+4=6, so the
                // German server comes first; on an en_US device the en_US server ranks 0.
                Integer r1 = !"US".contains(s1.getLocale().getCountry()) ? 1 : 0;
                Integer r2 = !"US".contains(s2.getLocale().getCountry()) ? 1 : 0;

                r1 += locale.getLanguage().contains(s1.getLocale().getLanguage()) ? 0 : 2;
                r2 += locale.getLanguage().contains(s2.getLocale().getLanguage()) ? 0 : 2;

                r1 += locale.getCountry().contains(s1.getLocale().getCountry()) ? 0 : 4;
                r2 += locale.getCountry().contains(s2.getLocale().getCountry()) ? 0 : 4;

                if (r1 == r2) {
                    return s1.getName().compareTo(s2.getName());
                }
                return r1.compareTo(r2);
            }
        });

        return source;
    }

    @Nullable
    private static GameServer[] deserializeGameServers(String json) {
        try {
            List<GameServer> gameServers = new ArrayList<>();
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                // Entries for which CreateGameServerFromJson gives null are skipped, but a single
                // entry that throws makes the whole result null.
                GameServer server = GameServer.CreateGameServerFromJson(array.getString(i));

                if (server != null) {
                    gameServers.add(server);
                }
            }

            // An empty array "[]" gives an empty result, not null.
            return gameServers.toArray(new GameServer[gameServers.size()]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
