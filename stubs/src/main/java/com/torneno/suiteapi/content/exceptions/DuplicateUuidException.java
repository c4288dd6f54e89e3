// Stand-in for the host platform's content error DuplicateUuidException.
package com.torneno.suiteapi.content.exceptions;

public class DuplicateUuidException extends Exception {
}
