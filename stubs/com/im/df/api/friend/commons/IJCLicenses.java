/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.friend.commons;

/** Licences of the application. There are none here, so licensed features stay locked. */
public final class IJCLicenses {

    private IJCLicenses() {
    }

    /** Always false: no visualization licence. */
    public static boolean hasVisualizationLicense() {
        return false;
    }
}
