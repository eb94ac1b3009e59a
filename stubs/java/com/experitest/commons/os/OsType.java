// Stand-in for a class of the maker's library, which can't be had here: only the members this project calls.
package com.experitest.commons.os;

import org.apache.commons.lang3.SystemUtils;

public enum OsType {
    WINDOWS, MAC, LINUX;

    public static OsType current() {
        return SystemUtils.IS_OS_WINDOWS ? WINDOWS : SystemUtils.IS_OS_MAC ? MAC : LINUX;
    }
}
