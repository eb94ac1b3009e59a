// Stand-in for a class of the maker's library, which can't be had here: only the members this project calls.
package com.experitest.cloudserver.api;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

public class CloudAuthenticationSimpleHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor {
}
