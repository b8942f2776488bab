// Stand-in for an API client connection: its client and a resumed flag.
package apiclient;

import api.ApiClient;

public class ClientConnection {
    public ApiClient client;
    public boolean resumed;

    public void resume() {
        resumed = true;
    }
}
