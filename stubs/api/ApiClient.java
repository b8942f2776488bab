// Stand-in for an API client: disconnect marks it disconnected.
package api;

public class ApiClient {
    public boolean disconnected;

    public void disconnect(String reason) {
        disconnected = true;
    }
}
