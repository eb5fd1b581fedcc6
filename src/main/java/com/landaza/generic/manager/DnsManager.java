package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static final String DNS_ZONE = "urls.config.example";
    private static DnsManager instance;

    // cached urls, defaults or from DNS
    private static Map<String, String> cache = new HashMap<>();

    // urls from a DNS.
    public static final String SERVER_URL = "serverUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    // number of attempts to retry
    private static final int retryCount = 10;

    private DnsManager() {}

    /**
     * Return an instance of DnsManager
     *
     * @return return instance of DnsManager
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Find the url for a key, from the cache and from the DNS TXT records
     *
     * @param context  activity context
     * @param urlKey   the key of the url to find
     * @param callback the callback which is called when the url is found or on error
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {

        // check if url is already in cache
        final boolean completionCalled = !TextUtils.isEmpty(cache.get(urlKey));
        if (completionCalled) {
            callback.onUrlFound(cache.get(urlKey));
        }
        // refresh list from DNS
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> urls) {
                if (urls.containsKey(urlKey) && !TextUtils.isEmpty(urls.get(urlKey))) {
                    updateCache(urls);
                    if (!completionCalled) {
                        callback.onUrlFound(urls.get(urlKey));
                    }
                } else {
                    if (!completionCalled) {
                        String message;
                        if (NetworkUtils.isConnected(context)) {
                            message = context.getString(R.string.dns_missing_url, urlKey, DNS_ZONE);
                            callback.onError(message, -2);
                        } else {
                            message = context.getString(R.string.networking_noInternet_message);
                            callback.onError(message, -1);
                        }
                    }
                }
            }
        };

        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, DNS_ZONE));
    }

    /**
     * Register default values for keys in case DNS is unreachable
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> data = new HashMap<>();

        if (!TextUtils.isEmpty("https://www.portal.example/login_site.php#creation?webViewMode=1")) {
            data.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1")) {
            data.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/")) {
            data.put(SERVER_URL, "https://www.portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/gestion/api/v1.1")) {
            data.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/oublie_login.php?webViewMode=1")) {
            data.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/meyclub_autoconnect.php")) {
            data.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.portal.example/page.php?id=-200")) {
            data.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        }

        updateCache(data);
    }


    /**
     * Add the given urls to the cache, over those cached under the same keys
     *
     * @param newDnsData the data used to update the application data
     */
    private static void updateCache(Map<String, String> newDnsData) {
        cache.putAll(newDnsData);
    }

    /**
     * AsyncTask that reads the TXT records of a DNS name and parses them into a key/value map.
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback cb) {
            mRefreshDnsCallback = cb;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String domain = params[0].second;
            if (domain == null) {
                return new HashMap<>();
            }
            List<String> txtRecords = lookupForTXT(params[0].first, domain, retryCount);
            if (txtRecords == null) {
                return new HashMap<>();
            }
            Map<String, String> dnsData = new HashMap<>();
            final String delimiter = "|";
            for (String txtRecord : txtRecords) {
                String[] txtTokenized = txtRecord.replace("\"", "").split("\\" + delimiter);
                if (txtTokenized.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + txtRecord);
                    continue;
                } else if (txtTokenized.length < 2) {
                    dnsData.put(txtTokenized[0], "");
                } else {
                    dnsData.put(txtTokenized[0], txtTokenized[1]);
                }
            }
            return dnsData;
        }

        @Override
        protected void onPostExecute(Map<String, String> dnsData) {
            super.onPostExecute(dnsData);

            mRefreshDnsCallback.onRefreshFinished(dnsData);
        }


        /**
         * Function to make a DNS request over TCP to get a list of TXT records.
         * Retries while no record is found.
         *
         * @param context    the context used to prepare the lookup
         * @param url        the DNS query in String
         * @param retryCount the number of retry
         * @return a List of String containing the content of each TXT, or null if the query is too short
         */
        private List<String> lookupForTXT(Context context, String url, int retryCount) {
            Lookup lookup;
            Log.i("DNS", "performLookup for " + url);

            if (url.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            Record[] records = null;
            List<String> dnsRecords = new ArrayList<>();
            Cache cache = new Cache();
            try {
                lookup = new Lookup(url, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);

                records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        dnsRecords.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();
            if (dnsRecords.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, url, retryCount - 1);
            }
            return dnsRecords;
        }
    }
}
