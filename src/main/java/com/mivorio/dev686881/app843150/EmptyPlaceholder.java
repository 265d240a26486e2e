/*
 * Empty class with no members, state or behaviour.
 */
package com.mivorio.dev686881.app843150;

public final class EmptyPlaceholder {
}
