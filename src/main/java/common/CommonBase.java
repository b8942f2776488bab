package common;

/**
 * Base of app.names.NamedBase; declares no members.
 */
public abstract class CommonBase {
}
