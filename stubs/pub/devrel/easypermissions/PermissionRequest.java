// Stand-in for EasyPermissions (pub.devrel.easypermissions), written for the support library: a
// request for permissions from an activity.
package pub.devrel.easypermissions;

import android.app.Activity;

public final class PermissionRequest {

    final Activity host;
    final int requestCode;
    final String[] perms;

    private PermissionRequest(Activity host, int requestCode, String[] perms) {
        this.host = host;
        this.requestCode = requestCode;
        this.perms = perms;
    }

    /**
     * Unlike the library's builder, this one takes no rationale, button text or theme.
     */
    public static final class Builder {
        private final Activity host;
        private final int requestCode;
        private final String[] perms;

        public Builder(Activity host, int requestCode, String... perms) {
            this.host = host;
            this.requestCode = requestCode;
            this.perms = perms;
        }

        public PermissionRequest build() {
            return new PermissionRequest(host, requestCode, perms);
        }
    }
}
