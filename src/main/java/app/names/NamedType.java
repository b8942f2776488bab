package app.names;

/**
 * Declares no members of its own beyond those inherited from NamedBase.
 */
public abstract class NamedType extends NamedBase {
}
