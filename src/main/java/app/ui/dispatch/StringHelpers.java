/*
 * Static helpers that build strings, mix integer hash values, write log lines, fill maps and raise
 * the null-check exceptions; each method is independent and keeps no state.
 */
package app.ui.dispatch;

import options.Options;

import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.p0_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import entries.LinkEntry;
import entries.NamedEntry;

import coroutines.Accumulator;
import coroutines.Coroutines;

import nodes.Node;

import support.Strings;

import flows.Stream;

import util.Streams;

import sources.Source;

import text.StringUtils;

import checks.NullChecks;

public abstract class StringHelpers {
    /**
     * Adds i2 and i3 to the value p0_2.J returns for i; int overflow wraps.
     */
    public static int sumWithHash3(int i, int i2, int i3) {
        return p0_2.J(i) + i2 + i3;
    }

    public static int sumWithHash4(int i, int i2, int i3, int i4) {
        return p0_2.J(i) + i2 + i3 + i4;
    }

    /**
     * Example: "ab".hashCode() is 3105, so i=1 and i2=31 give (3105 + 1) * 31 = 96286.
     */
    public static int hashMix(int i, int i2, String str) {
        return (str.hashCode() + i) * i2;
    }

    /**
     * Consumes one element and touches its class, so a null element raises NullPointerException
     * and an exhausted iterator raises NoSuchElementException; otherwise the ClassCastException is
     * returned for the caller to throw.
     */
    public static ClassCastException unexpectedElement(Iterator<?> it) {
        it.next().getClass();
        return new ClassCastException();
    }

    /**
     * The int follows the text, e.g. (5, "id") gives "id5"; a null str fails in the StringBuilder
     * constructor.
     */
    public static String concatIntString(int i, String str) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String trimmedText(EditText editText) {
        return StringUtils.trim(editText.getText().toString()).toString();
    }

    /**
     * Mutates sb in place; a null message is appended as "null".
     */
    public static String appendErrorMessage(IOException iOException, StringBuilder sb) {
        sb.append(iOException.getMessage());
        return sb.toString();
    }

    /**
     * Parameter order differs from output order: ("w=", 3, 2, "h=") gives "w=3h=2".
     */
    public static String concatMixed4(String str, int i, int i2, String str2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    /**
     * Unlike the builder-based helpers, + concatenation turns a null argument into "null" instead
     * of failing.
     */
    public static String concatPair(String str, String str2) {
        return str + str2;
    }

    public static String concatTriple(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    /**
     * Mutates sb in place and returns its whole contents, not just the appended part.
     */
    public static String appendLongAndText(StringBuilder sb, long j, String str) {
        sb.append(j);
        sb.append(str);
        return sb.toString();
    }

    public static StringBuilder builderOfPair(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    /**
     * Output order is str, i, str2, i2, str3, e.g. ("(", ",", 1, 2, ")") builds "(1,2)".
     */
    public static StringBuilder builderOfMixed5(String str, String str2, int i, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static StringBuilder builderOfMixed5b(String str, String str2, String str3, int i, String str4) {
        return new StringBuilder(str).append(str2).append(str3).append(i).append(str4);
    }

    public static Node mergeThree(Node node, Node node2, Node node3) {
        return node.copy().merge(node2).merge(node3);
    }

    /**
     * Only source2 is combined, with a fresh Accumulator; source.getClass() makes a null source
     * fail at once with NullPointerException.
     */
    public static Stream mergeStreams(Source source, Source source2) {
        Accumulator accumulator = new Accumulator();
        source.getClass();
        return Coroutines.wrap(Streams.combine(source2, accumulator));
    }

    /**
     * Zero means the checked value was null; any non-zero flag returns normally. The trace is
     * trimmed using NullChecks' class name before the throw.
     */
    public static void throwIfNullFlag(int i) {
        if (i == 0) {
            NullPointerException nullPointerException = new NullPointerException();
            NullChecks.sanitizeStackTrace(nullPointerException, NullChecks.class.getName());
            throw nullPointerException;
        }
    }

    /**
     * An existing entry for the same key is replaced.
     */
    public static void putEntry(int i, int i2, Options options, HashMap hashMap, Integer num) {
        hashMap.put(num, new LinkEntry(i, i2, options));
    }

    /**
     * Finds the first NullChecks frame on the stack, skips every consecutive NullChecks frame, and
     * names the frame right after them as the method whose parameter str was null.
     */
    public static void throwNullParameter(int i, String str) {
        if (i == 0) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String name = NullChecks.class.getName();
            int i2 = 0;
            while (!stackTrace[i2].getClassName().equals(name)) {
                i2++;
            }
            while (stackTrace[i2].getClassName().equals(name)) {
                i2++;
            }
            StackTraceElement stackTraceElement = stackTrace[i2];
            NullPointerException nullPointerException = new NullPointerException(Strings.builderOf("Parameter specified as non-null is null: method ", stackTraceElement.getClassName(), ".", stackTraceElement.getMethodName(), ", parameter ").append(str).toString());
            NullChecks.sanitizeStackTrace(nullPointerException, NullChecks.class.getName());
            throw nullPointerException;
        }
    }

    public static void putNamedEntry(int i, String str, HashMap hashMap, String str2) {
        hashMap.put(str2, new NamedEntry(i, str));
    }

    /**
     * null passes; any other value throws ClassCastException.
     */
    public static void throwIfNotNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The third argument is the tag; the message is str followed by str2.
     */
    public static void logInfo(String str, String str2, String str3) {
        Log.i(str3, new StringBuilder(str).append(str2).toString());
    }

    /**
     * The fifth argument is the tag; the message joins the first four in order.
     */
    public static void logDebug(String str, String str2, String str3, String str4, String str5) {
        Log.d(str5, new StringBuilder(str).append(str2).append(str3).append(str4).toString());
    }

    public static void appendJoined(String str, String str2, String str3, StringBuilder sb) {
        sb.append(new StringBuilder(str).append(str2).append(str3).toString());
    }

    public static int hashMulAdd(int i, int i2, int i3) {
        return p0_2.J(i) * i2 + i3;
    }

    /**
     * Plain int sum that wraps on overflow, e.g. Integer.MAX_VALUE + 1 + 0 + 0 is
     * Integer.MIN_VALUE.
     */
    public static int sumFour(int i, int i2, int i3, int i4) {
        return i + i2 + i3 + i4;
    }
}
