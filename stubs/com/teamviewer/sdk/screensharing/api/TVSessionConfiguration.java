// Stand-in for the TeamViewer QuickSupport screen-sharing SDK (remote support): no remote support
// service is reached from here, so a session is never created and the caller is told so.
package com.teamviewer.sdk.screensharing.api;

public class TVSessionConfiguration {
    public final TVConfigurationID configurationId;
    public final String serviceCaseName;
    public final String serviceCaseDescription;

    TVSessionConfiguration(Builder builder) {
        configurationId = builder.configurationId;
        serviceCaseName = builder.serviceCaseName;
        serviceCaseDescription = builder.serviceCaseDescription;
    }

    public static class Builder {
        private final TVConfigurationID configurationId;
        private String serviceCaseName;
        private String serviceCaseDescription;

        public Builder(TVConfigurationID configurationId) {
            this.configurationId = configurationId;
        }

        public Builder setServiceCaseName(String name) {
            serviceCaseName = name;
            return this;
        }

        public Builder setServiceCaseDescription(String description) {
            serviceCaseDescription = description;
            return this;
        }

        public TVSessionConfiguration build() {
            return new TVSessionConfiguration(this);
        }
    }
}
