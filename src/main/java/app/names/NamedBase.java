/*
 * Declares an abstract subclass of CommonBase that adds no members.
 */
package app.names;

import common.CommonBase;

public abstract class NamedBase extends CommonBase {
}
