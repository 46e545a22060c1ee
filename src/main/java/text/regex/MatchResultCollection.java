/*
 * Raw Collection subtype that also carries Kotlin's KMappedMarker and declares no members of its
 * own.
 */
package text.regex;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Collection;

public interface MatchResultCollection extends Collection, KMappedMarker {
}
