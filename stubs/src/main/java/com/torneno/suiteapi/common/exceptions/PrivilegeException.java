// Stand-in for the host platform's error for an action the user has no right to.
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
}
