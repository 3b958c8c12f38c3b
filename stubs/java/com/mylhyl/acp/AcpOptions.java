// Stands in for Acp's com.mylhyl.acp.AcpOptions: the permissions of one request and the message
// shown when they are denied. The stand-in asks nothing, so the rationale is not kept.
package com.mylhyl.acp;

public class AcpOptions {
    final String[] permissions;
    final String deniedMessage;

    private AcpOptions(String[] permissions, String deniedMessage) {
        this.permissions = permissions;
        this.deniedMessage = deniedMessage;
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedMessage;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            deniedMessage = message;
            return this;
        }

        public Builder setRationalMessage(String message) {
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(permissions, deniedMessage);
        }
    }
}
