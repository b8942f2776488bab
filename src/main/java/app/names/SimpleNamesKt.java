package app.names;

public abstract class SimpleNamesKt extends NamedType {
    // Returns the part after the last '.', or the whole string if there is none.
    public static String substringAfterLastDot(String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "<this>");
        String str2 = str;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "missingDelimiterValue");
        // An empty string starts the search at -1, finds nothing and is returned unchanged.
        int lastIndexOf = str.lastIndexOf('.', str.length() - 1);
        if (lastIndexOf == -1) {
            return str2;
        }
        // Skips the dot itself: "a.b.C" gives "C", and a trailing dot in "a." gives "".
        int i = lastIndexOf + 1;
        int length = str.length();
        String substring = str.substring(i, length);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }
}
