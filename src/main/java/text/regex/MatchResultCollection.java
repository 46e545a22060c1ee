package text.regex;

import K3.a_2;

import java.util.Collection;

/**
 * Raw Collection, so elements are untyped at compile time.
 */
public interface MatchResultCollection extends Collection, a_2 {
}
