// Stand-in for the QuickSDK network layer, which cannot be had here and sends nothing: field c,
// null until init, holds the api request whose field a is the http client with its connect (p)
// and read (q) timeouts in ms, the fields that the game's activity sets by reflection.
package com.quicksdk.net;

public class Connect {

    private static final Connect INSTANCE = new Connect();

    private ApiRequest c;

    public static Connect getInstance() {
        return INSTANCE;
    }

    /** Readies the http client; called by init. */
    public void open() {
        if (c == null) {
            c = new ApiRequest();
        }
    }

    static class ApiRequest {
        private final HttpClient a = new HttpClient();
    }

    static class HttpClient {
        private int p = 30000;
        private int q = 30000;
    }
}
