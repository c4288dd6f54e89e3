// Stand-in for the host platform's content error IllegalRecursionException.
package com.torneno.suiteapi.content.exceptions;

public class IllegalRecursionException extends Exception {
}
