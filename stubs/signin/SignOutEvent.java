// Stand-in for a sign-out event: only the connection it concerns.
package signin;

public class SignOutEvent {
    /** The connection that was signed out; ActionRunnable casts it to apiclient.ClientConnection. */
    public Object connection;
}
