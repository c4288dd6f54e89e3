// Stand-in for the host platform's content error InsufficientNameUniquenessException.
package com.torneno.suiteapi.content.exceptions;

public class InsufficientNameUniquenessException extends Exception {
}
