// Stand-in for the host platform's session: the module only passes one along.
package com.torneno.core.data;

public interface Session {
}
