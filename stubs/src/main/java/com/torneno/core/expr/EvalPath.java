// Stand-in for the host platform's evaluation path: the host passes one through to each call.
package com.torneno.core.expr;

public class EvalPath {
}
