package app.names;

import kotlin.jvm.internal.Intrinsics;

public abstract class SimpleNamesKt extends NamedType {
    // Returns the part after the last '.', or the whole string if there is none.
    public static String substringAfterLastDot(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(str, "missingDelimiterValue");
        // An empty string starts the search at -1, finds nothing and is returned unchanged.
        int lastIndexOf = str.lastIndexOf('.', str.length() - 1);
        if (lastIndexOf == -1) {
            return str;
        }
        // Skips the dot itself: "a.b.C" gives "C", and a trailing dot in "a." gives "".
        String substring = str.substring(lastIndexOf + 1, str.length());
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }
}
