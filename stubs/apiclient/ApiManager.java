// Stand-in for the API client manager that ActionRunnable's second constructor takes (and does not keep).
package apiclient;

public class ApiManager {
}
