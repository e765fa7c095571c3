/*
 * Subclass of CoreBase that adds no members of its own.
 */
package app.compat;

import core.CoreBase;

public class CompatBase extends CoreBase {
}
