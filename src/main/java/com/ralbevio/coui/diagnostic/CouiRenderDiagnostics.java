/*
 * Keeps process-wide static state: a public insertion-ordered sources map, plus a private status
 * map and a private log deque.
 */
package com.ralbevio.coui.diagnostic;

import java.util.LinkedHashMap;

import kotlin.collections.ArrayDeque;

public abstract class CouiRenderDiagnostics {
    public static final LinkedHashMap sources = new LinkedHashMap();
    private static final LinkedHashMap status = new LinkedHashMap();
    private static final ArrayDeque log = new ArrayDeque();
}
